/*
 * Holds every analyzer setting as a nullable public field, where null means unset, and builds the
 * final configuration by layering sources. Values come from picocli options, the global settings
 * file and a credentials file in a per-user standard directory. mergeAndNormalizeAfterMerge
 * combines sources by priority by reflectively copying all non-static fields.
 * fillEmptySettingsInLocalAndGlobalConfig then fills the remaining gaps with defaults. The config
 * can then be written as JSON to a temporary args file and turned into a command line that
 * launches the analyzer core jar with that file. saveToStandardPath writes back only the
 * credentials.
 */
package com.pelsatec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import picocli.CommandLine;

/**
 * Analyzer settings. A null field is not set.
 */
public class AnalyzerConfig extends AbstractConfig {
    public enum LaunchMode { CORE, GRADLE, MAVEN, IDEA }

    /**
     * Per-user base directory for the credentials and global settings files: under APPDATA on
     * Windows and under the home directory's .config folder elsewhere.
     */
    public static final String PVS_JAVA_STANDARD_DIRECTORY = PvsOSUtils.isWindows()
            ? Utils.joinPath(System.getenv("APPDATA"), "PVS-Studio-Java")
            : Utils.joinPath(System.getProperty("user.home"), ".config", "PVS-Studio-Java");
    public static final String PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH = Utils.joinPath(PVS_JAVA_STANDARD_DIRECTORY, "global.json");
    public static final String PVS_JAVA_ANALYZER_CORE_EXECUTABLE = Utils.joinPath(PVS_JAVA_STANDARD_DIRECTORY, BuildInfo.VERSION, "pvs-studio.jar");
    private static final String PVS_JAVA_LICENSE_FILE_STANDARD_PATH = Utils.joinPath(PVS_JAVA_STANDARD_DIRECTORY, "license.json");
    /**
     * One pretty-printing Gson instance reads the credentials file and writes both the credentials
     * and the args files; with Gson's defaults, null fields are left out of the written JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The only field that is not null by default, so even a blank config carries CORE.
     */
    public LaunchMode launchMode = LaunchMode.CORE;

    public String projectPath = null;
    public String projectType = null;
    @CommandLine.Option(names = "--source-tree-root")
    public String sourceTreeRoot = null;
    @CommandLine.Option(names = "--verbose")
    public Boolean verbose = null;
    public Boolean checkLicense = null;
    public String traceLogFileName = null;

    /**
     * Two spellings of the user name option; normalize copies username into userName when userName
     * is null or empty.
     */
    @CommandLine.Option(names = "--username")
    public String username = null;
    @CommandLine.Option(names = "--user-name")
    public String userName = null;
    /**
     * Two names for the same key; normalize copies serialNumber into licenseKey when licenseKey is
     * null or empty.
     */
    @CommandLine.Option(names = "--serial-number")
    public String serialNumber = null;
    @CommandLine.Option(names = "--license-key")
    public String licenseKey = null;

    @CommandLine.Option(names = "--convert")
    public String convert = null;
    @CommandLine.Option(names = "--src-convert")
    public String srcConvert = null;
    @CommandLine.Option(names = "--dst-convert")
    public String dstConvert = null;

    @CommandLine.Option(names = "--threads")
    public Integer threadsNum = null;
    @CommandLine.Option(names = "--timeout")
    public Integer timeout = null;
    @CommandLine.Option(names = "--java")
    public String javaPath = null;
    @CommandLine.Option(names = "--jvm-arguments")
    public List<String> jvmArguments = null;

    protected AnalyzerConfig() {
    }

    @NotNull
    public static AnalyzerConfig blankConfig() {
        return new AnalyzerConfig();
    }

    @NotNull
    public static Field[] getNonStaticFields(@NotNull final Class<?> aClass) {
        final List<Field> fields = new ArrayList<>();
        for (Class<?> c = aClass; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields.toArray(new Field[0]);
    }

    protected void fillNonStaticFieldsFrom(@NotNull final AnalyzerConfig other) {
        copyFieldsFrom(other, true);
    }

    /**
     * With withNulls false only set values are copied, so unset fields in other leave this
     * config's values in place; a reflective access failure becomes a PelsaTecException naming the
     * field.
     */
    private void copyFieldsFrom(@NotNull final AnalyzerConfig other, final boolean withNulls) {
        for (Field field : getNonStaticFields(AnalyzerConfig.class)) {
            try {
                final Object value = field.get(other);
                if (withNulls || value != null) {
                    field.set(this, value);
                }
            } catch (IllegalAccessException e) {
                throw new PelsaTecException("Unable to copy the setting " + field.getName(), e);
            }
        }
    }

    @NotNull
    public AnalyzerConfig copy() {
        final AnalyzerConfig config = new AnalyzerConfig();
        config.fillNonStaticFieldsFrom(this);
        return config;
    }

    /**
     * @param configs the configs in order of priority: each setting takes the first value set
     */
    @NotNull
    public static AnalyzerConfig mergeAndNormalizeAfterMerge(@NotNull final AnalyzerConfig... configs) {
        final AnalyzerConfig result = blankConfig();
        // Walks from lowest to highest priority so that later copies overwrite earlier ones,
        // leaving the first non-null value; e.g. configs (threadsNum=4) and (threadsNum=8,
        // timeout=30) give threadsNum 4 and timeout 30.
        for (int i = configs.length - 1; i >= 0; --i) {
            result.copyFieldsFrom(configs[i], false);
        }
        result.normalize();
        return result;
    }

    /**
     * Fills userName and licenseKey from their alternate spellings when they are null or empty,
     * and makes projectPath absolute and normalized against the working directory.
     */
    public void normalize() {
        if (StringUtils.isEmpty(userName)) {
            userName = username;
        }
        if (StringUtils.isEmpty(licenseKey)) {
            licenseKey = serialNumber;
        }
        if (projectPath != null) {
            projectPath = Utils.absolutePath(projectPath);
        }
    }

    /**
     * @return the global settings and the saved credentials
     */
    @NotNull
    public static AnalyzerConfig getGlobalConfig() {
        final AnalyzerConfig config = blankConfig();
        // Only these five settings are taken from the global file; the others stay null here.
        if (GlobalConfig.existsOnStandardPath()) {
            final GlobalConfig globalConfig = GlobalConfig.readFromStandardPath();
            config.threadsNum = globalConfig.threadsNum;
            config.verbose = globalConfig.verbose;
            config.timeout = globalConfig.timeout;
            config.javaPath = globalConfig.javaPath;
            config.jvmArguments = globalConfig.jvmArguments;
        }
        final File licenseFile = new File(PVS_JAVA_LICENSE_FILE_STANDARD_PATH);
        // The credentials file is applied last, so any non-null field it holds overrides the value
        // just taken from the global file.
        if (licenseFile.exists()) {
            try (Reader reader = Files.newBufferedReader(licenseFile.toPath(), StandardCharsets.UTF_8)) {
                config.copyFieldsFrom(GSON.fromJson(reader, AnalyzerConfig.class), false);
            } catch (IOException e) {
                throw new PelsaTecException("Couldn't read license file", e);
            }
        }
        return config;
    }

    @Override
    public void saveToStandardPath() {
        // Writes only userName and licenseKey, replacing the whole credentials file; its directory
        // is created first.
        final File licenseFile = new File(PVS_JAVA_LICENSE_FILE_STANDARD_PATH);
        Utils.createDirectoriesToFile(licenseFile);
        final JsonObject credentials = new JsonObject();
        credentials.addProperty("userName", userName);
        credentials.addProperty("licenseKey", licenseKey);
        try (Writer writer = Files.newBufferedWriter(licenseFile.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(credentials, writer);
        } catch (IOException e) {
            throw new PelsaTecException("Couldn't write to license file", e);
        }
    }

    public static void fillEmptySettingsInLocalAndGlobalConfig(@NotNull final AnalyzerConfig config) {
        // The given config takes priority over the global settings, and the merged, normalized
        // values are copied back without nulls: locally set fields stay, unset ones are filled,
        // and projectPath and the name and key aliases come back normalized.
        config.copyFieldsFrom(mergeAndNormalizeAfterMerge(config, getGlobalConfig()), false);
        // Defaults for settings that no source set; threadsNum and timeout may still remain null.
        if (config.verbose == null) {
            config.verbose = false;
        }
        if (config.checkLicense == null) {
            config.checkLicense = false;
        }
        if (config.javaPath == null) {
            // Falls back to the java executable of the JVM running this code.
            config.javaPath = Utils.joinPath(System.getProperty("java.home"), "bin", "java");
        }
        if (config.jvmArguments == null) {
            config.jvmArguments = new ArrayList<>();
        }
    }

    public void createProjectDirectory() {
        // Creates the directory for the args file; the writer in
        // getCommandLineForRunJavaCoreWithTempCfgFileCreation does not create it and fails if it
        // is missing.
        Utils.createDirectoriesToFile(new File(getPathForTempArgsConfigJsonFile()));
    }

    @NotNull
    public String getPathForTempArgsConfigJsonFile() {
        // Resolves args.json in the directory of JsonProject.FILENAME, relative to projectPath, as
        // an absolute normalized path; projectPath must be set.
        return Utils.absolutePath(projectPath, Utils.joinPath(new File(JsonProject.FILENAME).getParent(), "args.json"));
    }

    /**
     * Writes this config to the temporary config file.
     *
     * @return the command line that runs the Java analyzer core with that file
     */
    @NotNull
    public List<String> getCommandLineForRunJavaCoreWithTempCfgFileCreation() {
        final String cfgFile = getPathForTempArgsConfigJsonFile();
        try (Writer writer = Files.newBufferedWriter(Paths.get(cfgFile), StandardCharsets.UTF_8)) {
            // Serializes this whole config, so the core reads its settings from this file rather
            // than from command-line arguments.
            GSON.toJson(this, writer);
        } catch (IOException e) {
            throw new PelsaTecException("Unable to save the analyzer config file", e);
        }
        final List<String> commandLine = new ArrayList<>();
        // javaPath must already be set, as fillEmptySettingsInLocalAndGlobalConfig ensures; user
        // JVM arguments come before the add-opens flag and -jar so the JVM applies them.
        commandLine.add(javaPath);
        if (jvmArguments != null) {
            commandLine.addAll(jvmArguments);
        }
        commandLine.add(PelsaTecInvoker.ADD_OPENS_JDK_FLAG);
        commandLine.add(PelsaTecInvoker.NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT);
        commandLine.add("-jar");
        commandLine.add(getJavaCoreExecutableJar().getAbsolutePath());
        commandLine.add("--cfg");
        commandLine.add(cfgFile);
        return commandLine;
    }

    /**
     * @return the jar of the Java analyzer core: the one this code runs from
     */
    @NotNull
    protected File getJavaCoreExecutableJar() throws PelsaTecException {
        try {
            // Takes the location of the code source that loaded this class, which is the jar or
            // directory the current code runs from, and converts it from a URL to a file.
            return new File(AnalyzerConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new PelsaTecException("Unable to find the Java analyzer core", e);
        }
    }
}
