/*
 * Writes each warning that is not a false alarm as one text line: level label, code, optional
 * "[CWE-n] " prefix, message, then the positions list.
 */
package com.pelsatec.warnings;

import java.io.BufferedWriter;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextFormat implements WarningsOutput {
    @Override @NotNull
    public String [] names () {
        return new String[]{"txt", "text"};
    }

    @Override @NotNull
    public String [] extensions () {
        return new String[]{"txt"};
    }
    
    @Override
    public void write (@Nullable String projectPath, @NotNull WarningsSet warnings, @NotNull BufferedWriter writer) throws IOException {
        for (Warning w : warnings) {
            if (w.falseAlarm) {
                continue;
            }
            // The four-argument match gives each of the four levels its own label, unlike the
            // tasks format.
            String type = w.level.match("Fail", "High", "Medium", "Low");

            String securityPrefix = "";
            if (w.cwe != 0) {
                securityPrefix = String.format("[CWE-%d] ", w.cwe);
            }


            // The positions list is printed by List.toString, so each entry shows as "file:line"
            // or "(unknown file)", e.g. "[a.c:10, a.c:12]".
            writer.write(String.format("%s: %s %s %s%n",
                type,
                w.code,
                String.format("%s%s", securityPrefix, w.message),
                w.positions));
        }
    }
}
