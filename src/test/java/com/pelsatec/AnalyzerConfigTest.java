/*
 * Checks that AnalyzerConfig merges several configs with the first non-null value winning, fills
 * unset values from the global settings file and built-in defaults, reloads saved credentials, and
 * builds the core's command line along with its temporary JSON config file.
 */
package com.pelsatec;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class AnalyzerConfigTest {
    @Test
    void mergeTakesFirstSetValueAndFillsAliases() {
        AnalyzerConfig properties = AnalyzerConfig.blankConfig();
        properties.username = "user";
        properties.threadsNum = 2;
        properties.projectPath = "project/../project";
        AnalyzerConfig script = AnalyzerConfig.blankConfig();
        script.threadsNum = 4;
        script.timeout = 10;
        script.licenseKey = "KEY";
        script.verbose = false;
        AnalyzerConfig global = AnalyzerConfig.blankConfig();
        global.timeout = 20;
        global.javaPath = "/opt/java";
        global.serialNumber = "SERIAL";
        global.verbose = true;

        // Merge order is properties, script, global. threadsNum 2 comes from the first; timeout 10
        // comes from script because properties left it null; verbose false from script beats
        // global true; javaPath is set only in global.
        AnalyzerConfig merged = AnalyzerConfig.mergeAndNormalizeAfterMerge(properties, script, global);
        assertEquals(Integer.valueOf(2), merged.threadsNum);
        assertEquals(Integer.valueOf(10), merged.timeout);
        assertEquals(Boolean.FALSE, merged.verbose);
        assertEquals("/opt/java", merged.javaPath);
        // username set on properties comes out as userName, and "project/../project" is normalized
        // to the absolute path of "project".
        assertEquals("user", merged.userName);
        assertEquals("KEY", merged.licenseKey);
        assertEquals(Paths.get("project").toAbsolutePath().toString(), merged.projectPath);

        // With only the global config merged, serialNumber fills the unset licenseKey.
        assertEquals("SERIAL", AnalyzerConfig.mergeAndNormalizeAfterMerge(global).licenseKey);
    }

    @Test
    void globalSettingsFillWhatIsNotSet() throws IOException {
        Path globalJson = Paths.get(AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH);
        Files.createDirectories(globalJson.getParent());
        // Writes a global config at the standard path. The finally block deletes it, which the
        // null threadsNum check after it confirms.
        Files.write(globalJson, "{\"threads\": 3, \"timeout\": 60, \"jvm-arguments\": [\"-Xss4m\"]}".getBytes());
        try {
            AnalyzerConfig global = AnalyzerConfig.getGlobalConfig();
            assertEquals(Integer.valueOf(3), global.threadsNum);
            assertEquals(Collections.singletonList("-Xss4m"), global.jvmArguments);

            AnalyzerConfig config = AnalyzerConfig.blankConfig();
            config.threadsNum = 8;
            // Filling keeps the local threadsNum 8, takes timeout 60 and the JVM arguments from
            // the global file, and defaults verbose and checkLicense to false and javaPath to the
            // running JVM's bin/java.
            AnalyzerConfig.fillEmptySettingsInLocalAndGlobalConfig(config);
            assertEquals(Integer.valueOf(8), config.threadsNum);
            assertEquals(Integer.valueOf(60), config.timeout);
            assertEquals(Collections.singletonList("-Xss4m"), config.jvmArguments);
            assertEquals(Boolean.FALSE, config.verbose);
            assertEquals(Boolean.FALSE, config.checkLicense);
            assertEquals(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), config.javaPath);
        } finally {
            Files.delete(globalJson);
        }
        assertNull(AnalyzerConfig.getGlobalConfig().threadsNum);
    }

    @Test
    void savedCredentialsComeBackWithTheGlobalConfig() {
        AnalyzerConfig credentials = AnalyzerConfig.blankConfig();
        credentials.userName = "saved user";
        credentials.licenseKey = "SAVED-KEY";
        credentials.threadsNum = 5;
        // The saved config holds both credentials and a thread count, but reading it back gives
        // only the credentials; threadsNum stays null.
        credentials.saveToStandardPath();

        AnalyzerConfig global = AnalyzerConfig.getGlobalConfig();
        assertEquals("saved user", global.userName);
        assertEquals("SAVED-KEY", global.licenseKey);
        assertNull(global.threadsNum);
    }

    @Test
    void commandLineAndConfigFile(@TempDir Path project) throws IOException {
        AnalyzerConfig config = AnalyzerConfig.blankConfig();
        config.projectPath = project.toString();
        config.javaPath = "/opt/java";
        config.jvmArguments = Collections.singletonList("-Xmx1g");
        config.srcConvert = "report.json";
        // The temporary config file is placed in .PVS-Studio under the project, so the project
        // directory is created first.
        config.createProjectDirectory();

        String cfg = config.getPathForTempArgsConfigJsonFile();
        assertEquals(project.resolve(".PVS-Studio").toString(), new File(cfg).getParent());
        // Expected order: java path, the user's JVM arguments, the two add-opens flags, -jar with
        // the core location (target/classes here), then --cfg with the temporary file.
        assertEquals(Arrays.asList("/opt/java", "-Xmx1g", PelsaTecInvoker.ADD_OPENS_JDK_FLAG,
                PelsaTecInvoker.NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT, "-jar",
                new File("target/classes").getAbsolutePath(), "--cfg", cfg),
                config.getCommandLineForRunJavaCoreWithTempCfgFileCreation());

        // Reads the written config back with Gson: it carries srcConvert and the JVM arguments,
        // and its launch mode is CORE.
        AnalyzerConfig written = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(cfg))), AnalyzerConfig.class);
        assertEquals("report.json", written.srcConvert);
        assertEquals(config.jvmArguments, written.jvmArguments);
        assertEquals(AnalyzerConfig.LaunchMode.CORE, written.launchMode);

        // Wrapping the config for the Gradle plugin sets launch mode GRADLE, and copy keeps
        // javaPath.
        PvsJavaPluginConfig pluginConfig = new PvsJavaPluginConfig(config, PvsJavaPluginConfig.Plugin.GRADLE, project.toString());
        assertEquals(AnalyzerConfig.LaunchMode.GRADLE, pluginConfig.launchMode);
        assertEquals("/opt/java", pluginConfig.copy().javaPath);
    }
}
