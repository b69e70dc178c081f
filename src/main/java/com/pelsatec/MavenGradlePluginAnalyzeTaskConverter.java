/*
 * Converts plugin task parameters for analysis. It takes every analyzer config field that carries
 * an option annotation, prefixes that field's name to form a parameter name, and reports the
 * field's declared type as the parameter's value type.
 */
package com.pelsatec;

import java.lang.reflect.Field;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MavenGradlePluginAnalyzeTaskConverter extends TaskParameterConverter {

    public MavenGradlePluginAnalyzeTaskConverter(@NotNull TaskParametersProvider taskParametersProvider) {
        super(taskParametersProvider);
    }

    @Override
    protected @NotNull Set<String> getTaskParametersNames() {
        return addPrefixToTaskParametersNames(getAnalyzerConfigFieldsWithOptionAnnotation()
                .map(Field::getName));
    }

    @Override
    protected @NotNull Class<?> getParameterValueType(@NotNull String taskParameterName) {
        return getAnalyzerConfigFieldWithOptionAnnotation(taskParameterName).getType();
    }
}
