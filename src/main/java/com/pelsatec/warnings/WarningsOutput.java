/*
 * Contract for one report format: names and extensions identify the format, and write emits a
 * warnings set to a writer, given an optional project path.
 */
package com.pelsatec.warnings;

import java.io.BufferedWriter;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WarningsOutput {
    @NotNull String[] names();

    @NotNull String[] extensions();

    void write(@Nullable String projectPath,
               @NotNull WarningsSet warnings,
               @NotNull BufferedWriter writer) throws IOException;
}
