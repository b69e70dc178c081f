/*
 * Runs PluginExample's tasks from start to finish with parameters given as system properties. It
 * checks saved credentials, the early stop on an empty parameter, the license check output,
 * conversion of a report into a suppress file, and the analyze refusal. After each test every
 * pelsatec.* property except the core URL is cleared, so one test's parameters do not reach the
 * next.
 */
package com.pelsatec.example;

import com.google.gson.Gson;
import com.pelsatec.AnalyzerConfig;
import com.pelsatec.JsonProject;
import com.pelsatec.License;
import com.pelsatec.LicenseRegistration;
import com.pelsatec.PelsaTecInvoker;
import com.pelsatec.PvsJavaPluginConfig;
import com.pelsatec.ReturnCodes;
import com.pelsatec.warnings.JsonFormat;
import com.pelsatec.warnings.NavigationInfo;
import com.pelsatec.warnings.SuppressBase;
import com.pelsatec.warnings.SuppressBaseLoader;
import com.pelsatec.warnings.Warning;
import com.pelsatec.warnings.WarningLevel;
import com.pelsatec.warnings.WarningPosition;
import com.pelsatec.warnings.WarningsSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class PluginExampleTest {
    @TempDir
    Path project;

    @AfterEach
    void clearTaskParameters() {
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("pelsatec.") && !name.equals("pelsatec.core.url"))
                .forEach(System::clearProperty);
    }

    @Test
    void credentialsAreRefusedAndSaved() {
        System.setProperty("pelsatec.userName", "example user");
        System.setProperty("pelsatec.licenseKey", "EXAMPLE-KEY");
        // The registration is refused, yet the credentials are still saved to the global config.
        Exception exception = new PluginExample.CredentialsTask(project.toString()).run();

        assertEquals("Incorrect registration info.", exception.getMessage());
        AnalyzerConfig saved = AnalyzerConfig.getGlobalConfig();
        assertEquals("example user", saved.userName);
        assertEquals("EXAMPLE-KEY", saved.licenseKey);
    }

    @Test
    void emptyUserNameStopsBeforeTheCoreRuns() {
        // The empty userName fails in conversion. No .PVS-Studio folder appears, so nothing ran
        // past building the config.
        System.setProperty("pelsatec.userName", "");
        Exception exception = new PluginExample.CredentialsTask(project.toString()).run();

        assertEquals("There is no value specified for the plugin parameter named:pelsatec.userName", exception.getMessage());
        assertFalse(project.resolve(".PVS-Studio").toFile().exists());
    }

    @Test
    void licenseCheckParsesTheRefusal() {
        PluginExample.CredentialsTask task = new PluginExample.CredentialsTask(project.toString());
        // Builds the config from three blank configs and then sets the credentials on it directly.
        // The core is initialized before the license check runs.
        PvsJavaPluginConfig config = task.pvsJavaPluginConfig(task.projectFolderAbsolutePath(), task.pluginType(),
                AnalyzerConfig.blankConfig(), AnalyzerConfig.blankConfig(), AnalyzerConfig.blankConfig());
        config.userName = "NAME";
        config.licenseKey = "KEY";
        task.initJavaAnalyzerCore();
        PelsaTecInvoker.CheckLicenseInfoFromSeparateProcess info = PelsaTecInvoker.checkLicenseFromPelsaTecJar(config);

        // The check process exits with 0 but reports the license as invalid, and its last output
        // line is the License as JSON.
        assertEquals(0, info.exitCode);
        assertFalse(info.valid);
        assertEquals("Invalid", info.status);

        License license = new Gson().fromJson(info.processStdoutLines[info.processStdoutLines.length - 1], License.class);
        LicenseRegistration.sendLicenseRegistration("NAME", "KEY", license);
        // After registration is sent for the refused license, no file of that name exists in the
        // standard directory.
        assertFalse(new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, "30d59484437b42b").exists());
    }

    @Test
    void suppressTurnsReportIntoSuppressFile() throws IOException {
        // Two warnings, one with navigation info and one without, are written as a JSON report for
        // the suppress task.
        Warning first = new Warning("V6008", "Potential null dereference.", WarningLevel.LEVEL_1,
                new WarningPosition("/p/A.java", 10, 10, 1, 1, new NavigationInfo(1, 2, 3)));
        Warning second = new Warning("V6007", "Expression 'i < 10' is always true.", WarningLevel.LEVEL_2,
                new WarningPosition("/p/B.java", 3, 3, 1, 1, null));
        WarningsSet warnings = WarningsSet.createNew();
        warnings.add(first);
        warnings.add(second);
        Path report = project.resolve("report.json");
        try (BufferedWriter writer = Files.newBufferedWriter(report)) {
            new JsonFormat().write(null, warnings, writer);
        }
        Path output = project.resolve("suppress.json");
        System.setProperty("pelsatec.report", report.toString());
        System.setProperty("pelsatec.output", output.toString());

        // run returns null, and the suppress file it writes holds both warnings and suppresses
        // each.
        assertNull(new PluginExample.SuppressTask(project.toString()).run());
        SuppressBase base = new SuppressBaseLoader(output.toFile(), false).load();
        assertEquals(2, base.warnings.size());
        assertTrue(base.isSuppressed(first));
        assertTrue(base.isSuppressed(second));
    }

    @Test
    void suppressOfMissingReportFails() {
        System.setProperty("pelsatec.report", project.resolve("missing.json").toString());
        System.setProperty("pelsatec.output", project.resolve("suppress.json").toString());
        Exception exception = new PluginExample.SuppressTask(project.toString()).run();

        // A missing report makes the core return COMMON_ERROR, the message ends with that code,
        // and no output file is written.
        assertTrue(exception.getMessage().endsWith("Java analyzer return code: " + ReturnCodes.COMMON_ERROR), exception.getMessage());
        assertFalse(project.resolve("suppress.json").toFile().exists());
    }

    @Test
    void analyzeIsRefusedByTheStandIn() throws IOException {
        System.setProperty("pelsatec.verbose", "true");
        PluginExample.AnalyzeTask task = new PluginExample.AnalyzeTask(project.toString());
        // Initializes the core and builds the config the same way run does, so the core's return
        // code can be checked directly.
        task.initJavaAnalyzerCore();
        assertTrue(new File(AnalyzerConfig.PVS_JAVA_ANALYZER_CORE_EXECUTABLE).exists());
        PvsJavaPluginConfig config = task.pvsJavaPluginConfig(task.projectFolderAbsolutePath(), task.pluginType(),
                task.configFromProperties(), task.configFromBuildSystemScript(), task.globalConfig());

        assertEquals(ReturnCodes.INVALID_LICENSE, PelsaTecInvoker.runAnalyzerCoreProcess(line -> { }, config, task.jsonProject()));
        // The project description is written into the project folder with the module path and its
        // src/main/java sources.
        JsonProject written = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(project.toString(), JsonProject.FILENAME))), JsonProject.class);
        assertEquals(project.toString(), written.modules.get(0).path);
        assertTrue(written.modules.get(0).sources.contains(project.resolve("src/main/java").toString()));
        assertTrue(task.run().getMessage().endsWith("Java analyzer return code: " + ReturnCodes.INVALID_LICENSE));
    }
}
