package com.pelsatec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents task parameter storage which can be used in conversions.
 */
public interface TaskParametersProvider {
    /**
     * Returns whether a parameter with the specified name exists.
     *
     * @param parameterName the name of the parameter.
     * @return {@code true} if parameter with the specified name exists.
     */
    boolean hasTaskParameterWithName(@NotNull String parameterName);

    /**
     * Returns the parameter value stored with the specified name.
     *
     * @param parameterName the parameter name to get value of.
     * @return the value of the parameter or {@code null}.
     */
    @Nullable
    String getTaskParameterValue(@NotNull String parameterName);
}
