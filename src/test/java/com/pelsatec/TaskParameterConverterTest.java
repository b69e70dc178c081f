/*
 * Checks that task parameter converters map pelsatec.* parameters onto AnalyzerConfig fields, and
 * reject empty values and unknown names.
 */
package com.pelsatec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TaskParameterConverterTest {
    /**
     * Builds a provider from alternating name and value arguments, so it expects an even count.
     */
    static TaskParametersProvider parameters(String... namesAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return new TaskParametersProvider() {
            @Override
            public boolean hasTaskParameterWithName(@NotNull String parameterName) {
                return map.containsKey(parameterName);
            }

            @Override
            public @Nullable String getTaskParameterValue(@NotNull String parameterName) {
                return map.get(parameterName);
            }
        };
    }

    @Test
    void analyzeTaskParameters() {
        // Strings are copied, "true" becomes Boolean, "4" becomes Integer, and the semicolon list
        // is split into two entries; other names are ignored and fields not given stay null.
        AnalyzerConfig config = new MavenGradlePluginAnalyzeTaskConverter(parameters(
                "pelsatec.sourceTreeRoot", "/src",
                "pelsatec.verbose", "true",
                "pelsatec.threadsNum", "4",
                "pelsatec.jvmArguments", "-Xmx1g;-Dkey=value",
                "other.parameter", "ignored")).convert();

        assertEquals("/src", config.sourceTreeRoot);
        assertEquals(Boolean.TRUE, config.verbose);
        assertEquals(Integer.valueOf(4), config.threadsNum);
        assertEquals(Arrays.asList("-Xmx1g", "-Dkey=value"), config.jvmArguments);
        assertNull(config.timeout);

        // "false" gives Boolean.FALSE rather than null.
        assertEquals(Boolean.FALSE, new MavenGradlePluginAnalyzeTaskConverter(parameters("pelsatec.verbose", "false")).convert().verbose);
    }

    @Test
    void emptyValueAndUnknownName() {
        // A present but empty value throws, and the message names the parameter.
        PelsaTecException empty = assertThrows(PelsaTecException.class,
                () -> new MavenGradlePluginAnalyzeTaskConverter(parameters("pelsatec.timeout", "")).convert());
        assertEquals("There is no value specified for the plugin parameter named:pelsatec.timeout", empty.getMessage());

        PelsaTecException unknown = assertThrows(PelsaTecException.class,
                () -> new MavenGradlePluginAnalyzeTaskConverter(parameters()).getParameterValueType("pelsatec.nothing"));
        assertEquals("No mapping found for plugin parameter named: pelsatec.nothing", unknown.getMessage());
        assertThrows(PelsaTecException.class, () -> TaskParameterConverter.addPrefix("pelsatec.verbose"));
    }

    @Test
    void suppressionTaskParametersMapToConvertFields() {
        // The field check runs first, as SuppressTask's constructor does. report maps to
        // srcConvert, output maps to dstConvert, and convert is set to "toSuppress".
        MavenGradlePluginSuppressionTask.checkAnalyzerConfigContainsFieldsWithNames();
        AnalyzerConfig config = new MavenGradlePluginSuppressionTask.SuppressionTaskParameterConverter(parameters(
                "pelsatec.report", "report.json", "pelsatec.output", "suppress.json")).convert();

        assertEquals("report.json", config.srcConvert);
        assertEquals("suppress.json", config.dstConvert);
        assertEquals("toSuppress", config.convert);
    }
}
