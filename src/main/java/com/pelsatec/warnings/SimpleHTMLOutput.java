/*
 * Renders warnings as a standalone XHTML page containing a single table. write emits the head and
 * opens the table, then sorts each warning into one of three sets by group: GA, OWASP, or
 * everything else. It then writes the header row and calls printTableBody. printTableBody prints
 * the groups in a fixed order (Fails/Info, GA, OWASP), each under a highlighted caption row. The
 * group sets are instance fields that write fills, so printTableBody depends on write having
 * grouped the warnings first.
 */
package com.pelsatec.warnings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleHTMLOutput implements WarningsOutput {
    @Override
    public @NotNull String[] names() { return new String[] { "html" }; }

    @Override
    public @NotNull String[] extensions() { return new String[] { "html" }; }

    /**
     * Column widths in percent, used by both the header and the data cells.
     */
    private final int DEFAULT_CWE_COLUMN_WIDTH = 6;
    private final int DEFAULT_OWASP_COLUMN_WIDTH = 9;
    private final int DEFAULT_MESSAGE_COLUMN_WIDTH = 65;
    /**
     * Filled by write from warnings whose group is neither GA nor OWASP.
     */
    private final WarningsSet mInfo = WarningsSet.createNew();
    private final WarningsSet mGA = WarningsSet.createNew();
    private final WarningsSet mOWASP = WarningsSet.createNew();

    /**
     * Returns "" for null. The ampersand is replaced first so the entities added by later steps
     * are not escaped again; for example, "<" becomes "&lt;" and not "&amp;lt;".
     */
    private String EscapeHtml(final @Nullable String src) {
        if (src == null)
            return "";
        String str = src.replaceAll("&", "&amp;");
        str = str.replaceAll("\"", "&quot;");
        str = str.replaceAll("<", "&lt;");
        str = str.replaceAll(">", "&gt;");
        return str;
    }

    /**
     * %% produces a literal percent sign in the format string, and the three %d take the widths 6,
     * 9 and 65. The SAST header uses the OWASP width.
     */
    private void printTableCaption(final @NotNull BufferedWriter writer) throws IOException {
        writer.write(String.format(new StringBuilder()
                        .append("    <caption style=\"font-weight: bold;background: #fff;color: #000;border: none !important;\">MESSAGES</caption>%n")
                        .append("    <tr style=\"background: black; color: white;\">%n")
                        .append("      <th style=\"width: 30%%;\">Location</th>%n")
                        .append("      <th style=\"width: 5%%;\">Code</th>%n")
                        .append("      <th style=\"width: %d%%;\">CWE</th>%n")
                        .append("      <th style=\"width: %d%%;\">SAST</th>%n")
                        .append("      <th style=\"width: %d%%;\">Message</th>%n")
                        .append("    </tr>")
                        .toString(),
                    DEFAULT_CWE_COLUMN_WIDTH,
                    DEFAULT_OWASP_COLUMN_WIDTH,
                    DEFAULT_MESSAGE_COLUMN_WIDTH));
    }

    void printMessages(final @NotNull BufferedWriter writer,
                       final @NotNull WarningsSet warnings,
                       final @NotNull String caption) throws IOException {
        // An empty group prints nothing, not even its caption row.
        if(warnings.isEmpty())
            return;
        // The caption row spans all five columns. The caption is inserted without escaping.
        writer.write(String.format(new StringBuilder()
                        .append("    <tr style='background: lightcyan;'>%n")
                        .append("      <td colspan='5' style='color: red; text-align: center; font-size:1.2em;'>%s</td>%n")
                        .append("    </tr>%n")
                        .toString(),
                caption));

        for(final Warning w : warnings) {
            // Without a first position, wp stays null: the title shows "File Not Found!" and the
            // visible name and line are empty.
            WarningPosition wp = null;
            if(w.getFirstPosition().isPresent())
                wp = w.getFirstPosition().get();

            final StringBuilder warning_str = new StringBuilder(String.format(
                    new StringBuilder()
                            .append("    <tr>%n")
                            .append("      <td style='width: 30%%;'><div title=\"%s\">%s %s</div></td>%n") // Location
                            .append("      <td style='width: 5%%;'><a target=\"_blank\" href='%s'>%s</a></td>%n") // Code
                            .toString(),
                    wp != null ? EscapeHtml(wp.file) : "File Not Found!",
                    (wp != null && wp.file != null) ? (new File(wp.file)).getName() : "",
                    (wp != null) ? "(" + wp.line + ')' : "",
                    w.getVivaUrl().isPresent() ? w.getVivaUrl().get() : "Page Not Found!", w.code)
            );

            // A non-zero CWE such as 476 is shown as a "CWE-476" link. Zero produces an empty
            // cell, which keeps five cells in every row.
            if(w.cwe != 0) {
                warning_str.append(
                        String.format("      <td style='width: %d%%;'><a target=\"_blank\" href='%s'>%s</a></td>%n",
                                DEFAULT_CWE_COLUMN_WIDTH,
                                w.getUrlCWE().isPresent() ? w.getUrlCWE().get() : "Page Not Found!",
                                String.format("CWE-%d", w.cwe))
                );
            } else {
                warning_str.append(String.format("      <th style=\"width: %d%%;\"></th>%n", DEFAULT_CWE_COLUMN_WIDTH));
            }

            //SAST-related
            if (!StringUtils.isBlank(w.sastId)) {
                // Unlike the other cells, no line break follows here, so the next cell starts on
                // the same line of the output.
                warning_str.append(String.format("      <td style='width: %d%%;'>%s</td>", DEFAULT_OWASP_COLUMN_WIDTH, w.sastId));
            } else {
                warning_str.append(String.format("      <th style=\"width: %d%%;\"></th>%n", DEFAULT_OWASP_COLUMN_WIDTH));
            }

            // The message cell width is 65 - 9 = 56 percent, while its header column is 65
            // percent.
            warning_str.append(
                    String.format(
                            new StringBuilder()
                                    .append("      <td style='width: %d%%;'>%s</td>%n") // Message
                                    .append("    </tr>%n")
                                    .toString(),
                            DEFAULT_MESSAGE_COLUMN_WIDTH - DEFAULT_OWASP_COLUMN_WIDTH,
                            EscapeHtml(w.message))
            );
            // Each row is written in one call, after all five cells are built.
            writer.write(warning_str.toString());
        }
    }

    /**
     * The group order is fixed here, regardless of the order of the input set.
     */
    void printTableBody(final @NotNull BufferedWriter writer) throws IOException {
        printMessages(writer, mInfo, "Fails/Info");
        printMessages(writer, mGA, "General Analysis (GA)");
        printMessages(writer, mOWASP, "OWASP");
    }

    @Override
    public void write( final @Nullable String projectPath,
                       final @NotNull WarningsSet warnings,
                       final @NotNull BufferedWriter writer) throws IOException {
        // Written whether or not there are warnings. %% in the table style yields "100%".
        writer.write(String.format(new StringBuilder()
                .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">%n")
                .append("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\">%n")
                .append("<head>%n")
                .append("  <title>Messages</title>%n")
                .append("  <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />%n")
                .append("  <style type=\"text/css\">%n")
                .append("    td {%n")
                .append("      padding: 0;%n")
                .append("      text-align: left;%n")
                .append("      vertical-align: top;%n")
                .append("    }%n")
                .append("%n")
                .append("    legend {%n")
                .append("      color: blue;%n")
                .append("      font: 1.2em bold Comic Sans MS Verdana;%n")
                .append("      text-align: center;%n")
                .append("    }%n")
                .append("  </style>%n")
                .append("</head>%n")
                .append("<body>%n")
                .append("  <table style=\"width: 100%%; font: 12pt normal Century Gothic;\">%n")
                .toString()
        ));

        // An empty set writes plain text inside the table, with no header row.
        if(warnings.isEmpty()) {
            writer.write(String.format("No messages generated%n"));
        } else { // Collecting results by group
            for (final Warning w : warnings) {
                // The default branch sends every group other than GA and OWASP to the Fails/Info
                // set.
                switch (w.getGroup()) {
                    case GA:
                        this.mGA.add(w);
                        break;
                    case OWASP:
                        this.mOWASP.add(w);
                        break;
                    default:
                        this.mInfo.add(w);
                }
            }
            printTableCaption(writer);
            printTableBody(writer);
        }
        // The closing tags are always written, so the page is complete in both branches.
        writer.write(String.format(new StringBuilder()
                .append("  </table>%n")
                .append("</body>%n")
                .append("</html>%n")
                .toString()
        ));
    }
}
