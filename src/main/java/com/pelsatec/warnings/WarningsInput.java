package com.pelsatec.warnings;

import java.io.BufferedReader;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WarningsInput {
    @NotNull String[] names();

    @NotNull String[] extensions();

    /**
     * @return the warnings read, or null when the report's version is newer than the one supported
     */
    @Nullable WarningsSet read(@NotNull BufferedReader reader,
                               @Nullable BiConsumer<Integer, Integer> funcOutputAboutIncorrectVersion);
}
