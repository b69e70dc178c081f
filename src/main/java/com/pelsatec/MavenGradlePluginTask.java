/*
 * Sets the shared contract for the Maven and Gradle analyzer tasks. Implementers supply the task
 * name, project root, plugin type, parameter converter and exception handling. The defaults derive
 * the command-line flag and the messages, and merge the configs from task properties, build script
 * and global settings into a PvsJavaPluginConfig that is used to run the analyzer.
 */
package com.pelsatec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MavenGradlePluginTask {
    @NotNull
    String taskName();

    @NotNull
    String projectRootFolder();

    @NotNull
    PvsJavaPluginConfig.Plugin pluginType();

    @Nullable
    Exception executeTaskAndGetException(@NotNull PvsJavaPluginConfig config, @NotNull JsonProject buildSystemProjectIR);

    default @NotNull
    String taskFailedMessage() {
        // Used as the generic failure message, built from the task's own name.
        return "PVS-Studio " + taskName() + " task failed";
    }

    default @NotNull
    String pluginTaskParameterStartFlag() {
        final PvsJavaPluginConfig.Plugin pluginType = this.pluginType();
        final String flag;
        // MAVEN gives "-D" and GRADLE gives "-P". Any other value, such as IDEA, throws, so only
        // the two build-system plugins can build usage messages.
        switch (pluginType) {
            case MAVEN:
                flag = "D";
                break;
            case GRADLE:
                flag = "P";
                break;
            default:
                throw new PelsaTecException("Incorrect plugin type: " + pluginType);

        }
        return "-" + flag;
    }

    default void initJavaAnalyzerCore() {
        PelsaTecDownloader.initCore();
    }

    default @NotNull
    String commandExampleMessage() {
        // An empty string makes printExampleMessage print nothing, so tasks without a usage
        // message stay silent.
        return "";
    }

    default void printExampleMessage() {
        final String exampleMessage = commandExampleMessage();
        if (exampleMessage.isEmpty()) return;
        final String newLine = System.lineSeparator();
        // Blank lines around the message set it apart from the build tool's output.
        System.out.println(newLine + exampleMessage + newLine);
    }

    default @NotNull
    String projectFolderAbsolutePath() {
        return Utils.absolutePath(projectRootFolder());
    }

    /**
     * @return null if task is completed without exception errors; exception with the error message if an exception error occurred while the task was being completed
     */
    @Nullable
    Exception taskException(@Nullable final PelsaTecException innerException);

    /**
     * @return empty Json project
     */
    default @NotNull
    JsonProject jsonProject() {
        // By default the task has no build-system project data.
        return JsonProject.EMPTY;
    }

    @NotNull
    TaskParameterConverter taskParameterConverter();

    /**
     * @return blank config by default
     */
    default @NotNull
    AnalyzerConfig configFromBuildSystemScript() {
        return AnalyzerConfig.blankConfig();
    }

    /**
     * @return global analyzer config
     */
    default @NotNull
    AnalyzerConfig globalConfig() {
        return AnalyzerConfig.getGlobalConfig();
    }


    /**
     * @return config converted from the task parameters
     */
    default @NotNull
    AnalyzerConfig configFromProperties() {
        // Delegates to the task's converter, so the parameter names and values come from whatever
        // converter the implementer returns.
        return taskParameterConverter().convert();
    }

    default PvsJavaPluginConfig pvsJavaPluginConfig(
            @NotNull final String projectPath,
            @NotNull final PvsJavaPluginConfig.Plugin plugin,
            @NotNull final AnalyzerConfig configFromPluginProperties,
            @NotNull final AnalyzerConfig configFromBuildSystemScript,
            @NotNull final AnalyzerConfig globalConfig
    ) throws PelsaTecException {
        // IDEA is refused before any merging, so this path only makes Maven or Gradle configs.
        if (plugin == PvsJavaPluginConfig.Plugin.IDEA)
            throw new PelsaTecException("Invalid value specified for plugin: " + plugin);

        // All three sources go into one merge that also normalizes the result. The argument order
        // is the one AnalyzerConfig.mergeAndNormalizeAfterMerge expects.
        final AnalyzerConfig configFromPluginPropertiesMergedWithConfigFromBuildscript = AnalyzerConfig.mergeAndNormalizeAfterMerge(
                configFromPluginProperties, configFromBuildSystemScript, globalConfig);
        return new PvsJavaPluginConfig(configFromPluginPropertiesMergedWithConfigFromBuildscript, plugin, projectPath);
    }

    default @NotNull
    PelsaTecException pelsaTecExceptionForRunAnalyzerProcessFromMavenOrGradlePlugins(final int result, @NotNull final PvsJavaPluginConfig config) {
        // The message carries the full command line joined with spaces and the analyzer's numeric
        // return code, so the failed run can be repeated by hand.
        return new PelsaTecException("Running the Java analyzer failed." + System.lineSeparator() + "Command line: " + String.join(" ", config.getCommandLineForRunJavaCoreWithTempCfgFileCreation()) + System.lineSeparator() + "Java analyzer return code: " + result);
    }
}
