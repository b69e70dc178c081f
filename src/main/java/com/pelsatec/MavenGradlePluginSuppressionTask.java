/*
 * Builds the suppression task, which turns an analyzer report file into a suppress file by passing
 * the task parameters "report", "output" and "convert" to the analyzer config fields srcConvert,
 * dstConvert and convert. checkAnalyzerConfigContainsFieldsWithNames must run first: it checks
 * that these fields exist and then fills the shared static map that the nested converter uses to
 * translate parameter names. The user never passes "convert". The converter reports it as present
 * and always gives it the value "toSuppress", while the other names go to the wrapped provider.
 */
package com.pelsatec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Task that creates a suppress file from the report
 */
public interface MavenGradlePluginSuppressionTask extends MavenGradlePluginTask {
    @Override
    default @NotNull
    String commandExampleMessage() {
        // Maven tasks get the flag "-D" and Gradle tasks "-P", so a Maven usage line shows both
        // parameters as quoted "-D…=path" arguments after the task name.
        final String pluginTaskParameterStartFlag = pluginTaskParameterStartFlag();
        final String doubleQuotes = "\"";
        return "Invalid command format. Usage: " + taskName() + " "
                + doubleQuotes + pluginTaskParameterStartFlag + TaskParameterConverter.addPrefix(REPORT_TASK_PARAMETER_NAME) + "=/path/to/report.json" + doubleQuotes + " "
                + doubleQuotes + pluginTaskParameterStartFlag + TaskParameterConverter.addPrefix(OUTPUT_TASK_PARAMETER_NAME) + "=/path/to/suppress_base.json" + doubleQuotes;
    }

    String REPORT_TASK_PARAMETER_NAME = "report";
    String OUTPUT_TASK_PARAMETER_NAME = "output";
    String ANALYZER_CONFIG_CONVERT_FIELD_NAME = "convert";
    /**
     * These names are what the converter treats as this task's parameters. getTaskParametersNames
     * adds the prefix to each one before use.
     */
    String[] taskParametersNames = {
            REPORT_TASK_PARAMETER_NAME,
            OUTPUT_TASK_PARAMETER_NAME,
            ANALYZER_CONFIG_CONVERT_FIELD_NAME,
    };

    String ANALYZER_CONFIG_SRC_CONVERT_FIELD_NAME = "srcConvert";
    String ANALYZER_CONFIG_DST_CONVERT_FIELD_NAME = "dstConvert";
    //If contains field "convert" we need to initialize field ANALYZER_CONFIG_CONVERT_FIELD_NAME, that didn't initialized in task options
    String[] analyzerConfigFieldsNamesInitializedInTask = {
            ANALYZER_CONFIG_SRC_CONVERT_FIELD_NAME,
            ANALYZER_CONFIG_DST_CONVERT_FIELD_NAME,
            ANALYZER_CONFIG_CONVERT_FIELD_NAME
    };

    /**
     * Throws at the first field missing from AnalyzerConfig, before the map is touched. The puts
     * go through the overriding put, so the keys are stored with the prefix. Calling this again
     * only overwrites the same three entries.
     */
    static void checkAnalyzerConfigContainsFieldsWithNames() {
        for (String fieldName : analyzerConfigFieldsNamesInitializedInTask) {
            if (!TaskParameterConverter.analyzerConfigNonStaticFieldsNames.contains(fieldName)) {
                throw new PelsaTecException("Class AnalyzerConfig does not contain a field named " + fieldName);
            }
        }
        taskParametersNamesMapToAnalyzerConfigFieldsNames.put(REPORT_TASK_PARAMETER_NAME, ANALYZER_CONFIG_SRC_CONVERT_FIELD_NAME);
        taskParametersNamesMapToAnalyzerConfigFieldsNames.put(OUTPUT_TASK_PARAMETER_NAME, ANALYZER_CONFIG_DST_CONVERT_FIELD_NAME);
        taskParametersNamesMapToAnalyzerConfigFieldsNames.put(ANALYZER_CONFIG_CONVERT_FIELD_NAME, ANALYZER_CONFIG_CONVERT_FIELD_NAME);
    }

    /**
     * Compared by equals with the names given to the converter, so those names must already carry
     * the prefix.
     */
    String taskParameterInitializedInCode = TaskParameterConverter.addPrefix(ANALYZER_CONFIG_CONVERT_FIELD_NAME);
    /**
     * Only put adds the prefix; get is not overridden. Lookups must therefore pass names that
     * already carry the prefix, as the converter's callers do.
     */
    Map<String, String> taskParametersNamesMapToAnalyzerConfigFieldsNames = new HashMap<String, String>() {
        @Override
        public String put(final String key, final String value) {
            return super.put(TaskParameterConverter.addPrefix(key), value);
        }
    };

    class SuppressionTaskParameterConverter extends TaskParameterConverter {
        public SuppressionTaskParameterConverter(@NotNull final TaskParametersProvider taskParametersProvider) {
            super(taskParametersProvider);
        }

        @Override
        public boolean hasTaskParameterWithName(@NotNull final String taskParameterName) {
            // Reported as present even though no provider supplies it, so conversion always fills
            // the convert field.
            if (taskParameterName.equals(taskParameterInitializedInCode)) {
                return true;
            } else {
                return taskParametersProvider.hasTaskParameterWithName(taskParameterName);
            }
        }

        @Nullable
        @Override
        public String getTaskParameterValue(@NotNull final String taskParameterName) {
            if (taskParameterName.equals(taskParameterInitializedInCode)) {
                // Fixed value for convert, which tells the analyzer config to convert to a
                // suppress file.
                return "toSuppress";
            } else {
                return taskParametersProvider.getTaskParameterValue(taskParameterName);
            }
        }

        @Override
        protected @NotNull
        Set<String> getTaskParametersNames() {
            return addPrefixToTaskParametersNames(Arrays.stream(taskParametersNames));
        }

        @NotNull
        @Override
        protected String mapTaskParameterNameToCommandLineArgumentName(@NotNull final String taskParameterName) {
            // Example: the prefixed "report" maps to "srcConvert". The prefix is added again
            // before the superclass builds the command-line argument name. Until the map is
            // filled, get returns null here.
            final String analyzerConfigFieldName = taskParametersNamesMapToAnalyzerConfigFieldsNames.get(taskParameterName);
            return super.mapTaskParameterNameToCommandLineArgumentName(addPrefix(analyzerConfigFieldName));
        }

        @Override
        protected @NotNull
        Class<?> getParameterValueType(@NotNull final String taskParameterName) {
            // The name is a String, so this is always String.class, and every parameter of this
            // task is read as a string.
            return taskParameterName.getClass();
        }
    }
}
