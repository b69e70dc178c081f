/*
 * Writes a set of warnings as plain text lines, one main line per warning, skipping false alarms.
 * Each main line holds the level label, the code and the message, which gets a CWE prefix when a
 * CWE is set. Warnings with positions put the first position before the label and add a "see also"
 * line for each further position in a different file or on a different line.
 */
package com.pelsatec.warnings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ErrorfileFormat implements WarningsOutput {
    @Override
    public @NotNull String[] names() { return new String[] { "errorfile" }; }

    @Override
    public @NotNull String[] extensions() { return new String[] { "err" }; }

    @Override
    public void write(@Nullable String projectPath,
                      @NotNull WarningsSet warnings,
                      @NotNull BufferedWriter writer) throws IOException {
        for (Warning w: warnings) {
            if(w.falseAlarm) continue;

            // Picks one of the three labels according to the warning's level.
            final String type = w.level.match("error", "warning", "note");

            String securityPrefix = "";
            // A CWE of 0 means no prefix; for example, 476 gives "[CWE-476] " ahead of the
            // message.
            if (w.cwe != 0)
                securityPrefix = String.format("[CWE-%d] ", w.cwe);

            final String message = String.format("%s%s", securityPrefix, w.message);

            // Without positions the line carries no location, as in "error: CODE message".
            if (w.positions.isEmpty()) {
                writer.write(String.format("%s: %s %s%n", type, w.code, message));
                continue;
            }

            final List<WarningPosition> positions = w.positions;
            // The first position, printed through its own string form, leads the main line.
            writer.write(String.format("%s: %s: %s %s%n", positions.get(0), type, w.code, message));

            for (WarningPosition position: positions.subList(1, positions.size())) {
                // Extra positions with the same file and line as the first are skipped, so the
                // same location is not printed twice.
                if (position.line != positions.get(0).line || !Objects.equals(position.file, positions.get(0).file))
                    writer.write(String.format("%s: see also%n", position));
            }
        }
    }
}
