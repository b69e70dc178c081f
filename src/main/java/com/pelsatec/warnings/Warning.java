/*
 * Holds one analyzer diagnostic: code, level, CWE and SAST ids, source positions, message,
 * optional stacktrace, project names and favorite/false-alarm flags. Instances come from parsed
 * JSON, which also validates positions, from a code, message and level, or from a Throwable whose
 * type picks the code. Helpers build documentation links, the numeric code and group, and the
 * multi-line summaries the output formats use. Static helpers also normalise a source line and
 * hash it so it can be compared independently of whitespace, numbers and suppression markers.
 * Every add and set method returns this so calls can be chained.
 */
package com.pelsatec.warnings;

import com.google.common.base.Strings;
import com.pelsatec.AnalyzerConfig;
import com.pelsatec.PelsaTecAnalyzerFailedException;
import com.pelsatec.PelsaTecCoreStartupException;
import com.pelsatec.PelsaTecEmptyLicenseException;
import com.pelsatec.PelsaTecException;
import com.pelsatec.PelsaTecLicenseException;
import com.pelsatec.PelsaTecTimeoutException;
import com.pelsatec.WarningGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Warning {
    public static final String ERROR_INFO_FIELD_SEPARATOR = "<#~>";
    public static final char RAW_FILE_LINES_SEPARATOR = (char)0;
    /**
     * These fixed messages have no positions, because the three-argument constructor passes
     * INVALID_POSITION and addSourcePosition drops it.
     */
    public static final Warning NO_ISSUES = new Warning(
            "", "Congratulations! PVS-Studio has not found any issues in your source code!", WarningLevel.LEVEL_1
    );
    public static final Warning NO_BEST = new Warning("", "Analyzer was unable to select any interesting warnings. Consider inspecting full analysis report for some warnings that the analyzer could have missed.", WarningLevel.LEVEL_1);
    public static final Warning NO_SOURCES_FOUND = new Warning("", "No sources were found.", WarningLevel.LEVEL_1);
    public static final Warning REMOTE_TOOLCHAIN = new Warning("", "Analysis under remote toolchains is not supported. Please select a local toolchain to start the analysis.", WarningLevel.LEVEL_0);

    public static Warning noFreeLicenseMessage(@NotNull String filePath) {
        return new Warning("V009", "To use free version of PVS-Studio, source code files are required to start with a special comment.", WarningLevel.LEVEL_0,
            new WarningPosition(filePath, WarningPosition.DEFAULT.line, WarningPosition.DEFAULT.endLine, WarningPosition.DEFAULT.column, WarningPosition.DEFAULT.endColumn, NavigationInfo.EMPTY));
    }

    public static Warning updateMessage(@NotNull String latestVersion) {
        return new Warning("Update", String.format("A newer version of PVS-Studio is available (%s)", latestVersion), WarningLevel.LEVEL_1);
    }

    public static Warning monthExpirationMessage(long daysLeft) {
        return new Warning("Renew", String.format("Your license will expire in %s days. Click 'Renew' to learn more or contact us at support@analyzer-vendor.example.", daysLeft), WarningLevel.LEVEL_1);
    }

    public static Warning modelBuildFailedMessage(@NotNull String moduleName, String messageEx) {
        return new Warning("V061", String.format("Unable to start the analysis on '%s' module. By cause: '%s'.", moduleName, messageEx), WarningLevel.LEVEL_0);
    }

    public @NotNull String code = "";
    /**
     * A value of 0 means no CWE: the output formats then omit the "[CWE-n] " prefix and getUrlCWE
     * returns empty.
     */
    public int cwe = 0;
    public @Nullable String sastId = null;
    public @NotNull WarningLevel level = WarningLevel.LEVEL_0;
    public @NotNull List<WarningPosition> positions = new ArrayList<>();
    public @NotNull String message = "";
    public @Nullable List<String> stacktrace = null;
    public final @NotNull List<String> projects = new ArrayList<>();
    public boolean favorite = false;
    public boolean falseAlarm = false;

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Warning))
            return false;
        Warning otherWarning = (Warning) other;
        return cwe == otherWarning.cwe &&
               code.equals(otherWarning.code) && Objects.equals(sastId, otherWarning.sastId) &&
               level == otherWarning.level &&
               positions.equals(otherWarning.positions) &&
               message.equals(otherWarning.message) &&
               Objects.equals(stacktrace, otherWarning.stacktrace) &&
               favorite == otherWarning.favorite && falseAlarm == otherWarning.falseAlarm;
    }

    @Override
    public int hashCode() {
        // A warning with no positions hashes its code together with the constant 1.
        return Objects.hash(code, positions.isEmpty() ? 1: positions.get(0));
    }

    public Warning(@NotNull RawJson rawJson) {
        this.code = rawJson.code;
        this.message = rawJson.message;
        this.falseAlarm = rawJson.falseAlarm;

        // JSON levels 1 to 3 map directly; 0 and any other value become LEVEL_0.
        switch (rawJson.level) {
            case 1:
                this.level = WarningLevel.LEVEL_1;
                break;
            case 2:
                this.level = WarningLevel.LEVEL_2;
                break;
            case 3:
                this.level = WarningLevel.LEVEL_3;
                break;
            default:
                this.level = WarningLevel.LEVEL_0;
        }

        // These codes are not "V" plus digits but still need their positions parsed.
        boolean codeNotNumber = this.code.equalsIgnoreCase("RENEW") || this.code.equalsIgnoreCase("UPDATE") || this.code.equalsIgnoreCase("TRIAL");
        // For "V501", the text after the first character is "501", which gives
        // WarningGroup.byCode(501). Any other unrecognised code skips the whole block below and
        // keeps no positions, CWE, SAST id or projects.
        @NotNull WarningGroup warningGroup = !(this.code.isEmpty()) && NumberUtils.isDigits(this.code.substring(1)) ? WarningGroup.byCode( Integer.parseInt(this.code.substring(1))) : WarningGroup.UNKNOWN;

        if (codeNotNumber || warningGroup != WarningGroup.UNKNOWN) {
            // V004 stops here with only code, message, level and the false-alarm flag set.
            if ("V004".equals(this.code)) {
                return;
            }

            // Fails without positions are permitted
            if (warningGroup != WarningGroup.FAILS && rawJson.positions.length == 0) {
                throw new PelsaTecException("'positions' for a warning cannot be empty");
            }

            // The extended format is decided once from the first position and then applied to
            // every position.
            boolean isExtendedFormat = rawJson.positions.length > 0 && rawJson.positions[0].isExtendedFormat();

            for (int i = 0; i < rawJson.positions.length; ++i) {
                RawJson.Position position = rawJson.positions[i];

                @NotNull String filePath = position.filePath;
                if (filePath == null) {
                    throw new PelsaTecException("Invalid source file position, file field is null");
                }

                @NotNull int[] linesNumbers = position.lineNumbers;
                if (linesNumbers.length == 0) {
                    throw new PelsaTecException("'lines' for a position cannot be empty");
                }
                for (int lineNumber : linesNumbers) {
                    int correctLineNumber = lineNumber == 0 ? 1 : lineNumber;
                    positions.add(new WarningPosition(filePath,
                            isExtendedFormat ? position.rowBegin : correctLineNumber,
                            isExtendedFormat ? position.rowEnd : correctLineNumber,
                            isExtendedFormat ? position.columnBegin : WarningPosition.DEFAULT.column,
                            isExtendedFormat ? position.columnEnd : WarningPosition.DEFAULT.endColumn,
                            isExtendedFormat ? new NavigationInfo(position) : ((i == 0 && linesNumbers[0] == lineNumber) ? new NavigationInfo(rawJson) : null)
                    ));
                }
            }

            this.cwe = rawJson.cwe;
            // A blank SAST id is ignored; otherwise surrounding whitespace is trimmed.
            if (StringUtils.isNotBlank(rawJson.sast))
                this.sastId = rawJson.sast.trim();
            // The comma-separated list is split as is, so "a, b" yields "a" and " b".
            if (rawJson.projects != null)
                this.projects.addAll(Arrays.asList(rawJson.projects.split(",")));
        }
    }
    public Warning() {}

    public Warning(@NotNull String n, @NotNull String msg, @NotNull WarningLevel lvl, @NotNull WarningPosition sourcePosition) {
        this.code = n;
        this.level = lvl;
        this.message = msg;
        addSourcePosition(sourcePosition);
    }

    public Warning(@NotNull String n, @NotNull String msg, @NotNull WarningLevel lvl) {
        this(n, msg, lvl, WarningPosition.INVALID_POSITION);
    }

    /**
     * PelsaTecException messages are used bare, while other exceptions use toString with the class
     * name. For example, an IOException saying "disk full" becomes "java.io.IOException: disk
     * full.". A null or empty message becomes "Unhandled exception." and a missing final period is
     * appended.
     */
    public static String messageFromException(Throwable e) {
        @Nullable String message = (e instanceof PelsaTecException) ? e.getMessage() : e.toString();
        if (Strings.isNullOrEmpty(message)) {
            message = "Unhandled exception";
        }
        if (!message.endsWith(".")) {
            message += '.';
        }

        return message;
    }

    public Warning(@NotNull Throwable e) {
        // Starts as V061. The first matching exception type then swaps the code, and the license
        // and analyzer-failure cases clear it.
        this("V061", messageFromException(e), WarningLevel.LEVEL_0, WarningPosition.INVALID_POSITION);
        if (e instanceof PelsaTecCoreStartupException) {
            this.code = "V062";
        } else if (e instanceof PelsaTecTimeoutException) {
            this.code = "V063";
        }
        else if (e instanceof PelsaTecEmptyLicenseException) {
            this.code = "Trial";
        }
        else if (e instanceof PelsaTecLicenseException) {
            this.code = "";
        } else if (e instanceof PelsaTecAnalyzerFailedException) {
            this.code = "";
        }
        addStacktrace(e);
    }

    /**
     * Replaces any earlier stacktrace. It walks the cause chain and stops at null or at an
     * exception already seen, so a cyclic chain cannot loop forever. For e caused by c the list
     * holds e's frames, then "caused by " plus c, then c's frames.
     */
    public Warning addStacktrace(Throwable e) {
        Map<Throwable, Boolean> exceptions = new HashMap<>();
        stacktrace = new ArrayList<>();
        @Nullable Throwable exception = e;
        while (exception != null && !exceptions.containsKey(exception)) {
            exceptions.put(exception, true);
            for (StackTraceElement element : exception.getStackTrace()) {
                stacktrace.add(element.toString());
            }

            if (exception.getCause() != null) {
                stacktrace.add("caused by " + exception.getCause());
            }

            exception = exception.getCause();
        }
        return this;
    }

    public Optional<String> getVivaUrl() {
        // These comparisons are case-sensitive, unlike the ignore-case check in the JSON
        // constructor.
        if (this.code.equals("Renew")) {
            return Optional.of("https://analyzer-vendor.example/en/renewal/");
        } else if (this.code.equals("Update")) {
            return Optional.of("https://analyzer-vendor.example/en/pvs-studio/download/");
        } else if (this.code.equals("Trial")) {
            return Optional.of("https://analyzer-vendor.example/en/pvs-studio/try-free/");
        }
        // The numeric code is padded to three digits, so V9 gives "v009" and V501 gives "v501".
        // The result is empty when the code is not "V" followed by digits.
        return this.getCode().map(c -> String.format("https://analyzer-vendor.example/en/docs/warnings/v%03d/", c));

    }

    public Optional<String> getUrlCWE() {
        return (this.cwe == 0) ? (Optional.empty()) : Optional.of("https://cwe.mitre.org/data/definitions/" + this.cwe + ".html");
    }

    public static Optional<Integer> getCode(@NotNull String name) {
        // isNumeric is false for an empty string, so a bare "V" gives empty.
        if (name.startsWith("V") && StringUtils.isNumeric(name.substring(1))) {
            return Optional.of(Integer.valueOf(name.substring(1)));
        } else {
            return Optional.empty();
        }
    }

    public Optional<Integer> getCode() {
        return getCode(this.code);
    }

    /**
     * Entries are "base name:line" when any position's file differs from the first, and plain line
     * numbers otherwise. Duplicates are removed before joining. The result is kept only if a comma
     * remains, i.e. at least two distinct entries. For example, a.c:10 and a.c:12 give "10, 12",
     * while two positions on a.c:10 give empty.
     */
    public Optional<String> getAdditionalLinesString() {
        if (positions.size() > 1) {
            String res;
            Function<WarningPosition, String> mapper;
            if (positions.stream().anyMatch(pos -> !Objects.equals(pos.file, positions.get(0).file))) {
                mapper = pos -> String.format("%s:%d", pos.file == null ? "" : new File(pos.file).getName(), pos.line);
            } else {
                mapper = pos -> String.valueOf(pos.line);
            }

            res = positions.stream()
                    .map(mapper)
                    .distinct()
                    .collect(Collectors.joining(", "));
            if (res.contains(",")) {
                return Optional.of(res);
            }
        }

        return Optional.empty();
    }

    /**
     * Returns true for zero or one position, and false when the first file is null.
     */
    public boolean isSameAdditionalLinesFile() {
        if (positions.size() > 1) {
            String first = positions.get(0).file;
            return first != null && positions.stream().allMatch(pos -> first.equals(pos.file));
        }

        return true;
    }

    public Warning addSuffix(@NotNull String suffix) {
        // The asserts only run when the JVM enables assertions; the two texts are joined with one
        // space.
        assert this.message.endsWith(".");
        assert suffix.endsWith(".");
        this.message = String.format("%s %s", this.message, suffix);
        return this;
    }

    public Warning addSourcePosition(@NotNull WarningPosition warningPosition) {
        if (warningPosition != WarningPosition.INVALID_POSITION)
            this.positions.add(warningPosition);
        return this;
    }

    public Warning addSourcePositions(@NotNull Iterable<WarningPosition> warningPositions) {
        for (WarningPosition position : warningPositions) {
            addSourcePosition(position);
        }
        return this;
    }

    public Warning setLevel(WarningLevel l) {
        this.level = l;
        return this;
    }

    public Warning setCwe(int value) {
        this.cwe = value;
        return this;
    }

    public Warning setSastId(String value) {
        this.sastId = value;
        return this;
    }

    @Nullable
    public String getFile(@NotNull AnalyzerConfig config) {
        if (positions.isEmpty())
            return null;
        return positions.get(0).getFile(config);
    }

    /**
     * Accepts "V" or "v" followed by three or four digits, e.g. "V501" or "v1001"; "V50" and
     * "V50a" are rejected.
     */
    public static boolean isAnalyzerErrorCode(@NotNull String errStr) {
        int length = errStr.length();
        if (length != 4 && length != 5) {
            return false;
        }
        if (errStr.charAt(0) != 'V' && errStr.charAt(0) != 'v') {
            return false;
        }
        for (int i = 1; i <= 3; i++) {
            if (!Character.isDigit(errStr.charAt(i)))
                return false;
        }
        if (length == 5) {
            return Character.isDigit(errStr.charAt(4));
        } else {
            return true;
        }
    }

    public static int getHashCodePVS(@NotNull String msg) {
        boolean continueSearch = true;
        // Repeatedly strips a trailing "//-" marker whose rest, after trimming the end, is an
        // analyzer code. For example, "x = 1; //-V501 //-V502" becomes "x = 1; ". The loop stops
        // at the first last marker that is not followed by a code.
        while (continueSearch) {
            continueSearch = false;
            int index = msg.lastIndexOf("//-");
            if (index != -1) {
                String subStr = msg.substring(index + 3);
                subStr = StringUtils.stripEnd(subStr, null);
                continueSearch = isAnalyzerErrorCode(subStr);

                if (continueSearch) {
                    msg = msg.substring(0, index);
                }
            }
        }

        long sum = 0;
        for (int i = 0; i < msg.length(); ++i) {
            char cur = msg.charAt(i);
            // Only ASCII characters other than space and tab count, so "a b" and "ab" hash the
            // same.
            if (cur < 0x80 && cur != ' ' && cur != '\t') {
                // These steps rotate the 32-bit sum left by one and XOR in the character. For
                // "ab": 0 becomes 97, then 97 shifted gives 194, and 194 XOR 98 gives 160.
                boolean hiBit = (sum & 0x80000000L) != 0;
                sum <<= 1;
                sum ^= cur;
                if (hiBit) {
                    sum ^= 1;
                }
                sum &= 0xffffffffL;
            }
        }
        return (int)sum;
    }

    @NotNull
    public static String removeTrailingComments(@NotNull String line) {
        boolean isInsideString = false;
        // The loop stops one short of the end so that i + 1 is always a valid index. A quote
        // preceded by a backslash does not toggle string state, so in s = "a//b"; // c only the
        // second "//" cuts, leaving s = "a//b"; .
        for (int i = 0; i < line.length() - 1; ++i) {
            if (line.charAt(i) == '\"' && (i == 0 || line.charAt(i - 1) != '\\')) {
                isInsideString = !isInsideString;
            } else if (!isInsideString && line.charAt(i) == '/' && line.charAt(i + 1) == '/') {
                return line.substring(0, i);
            }
        }
        return line;
    }

    @NotNull
    public static String fixErrorString(@NotNull String line) {
        StringBuilder res = new StringBuilder();
        // Each run of digits collapses to one '_' and each run of space characters to one ' '; the
        // inner loops move i to the run's last character. For example, "int  x = 42; // n" becomes
        // "int x = _; // n", and removing the comment and trimming leaves "int x = _;".
        for (int i = 0; i < line.length(); ++i) {
            char cur = line.charAt(i);
            if (Character.isDigit(cur)) {
                for (; i < line.length() - 1; ++i) {
                    if (!Character.isDigit(line.charAt(i + 1)))
                        break;
                }
                cur = '_';
            } else if (Character.isSpaceChar(cur)) {
                for (; i < line.length() - 1; ++i) {
                    if (!Character.isSpaceChar(line.charAt(i + 1)))
                        break;
                }
                cur = ' ';
            }

            res.append(cur);
        }
        return removeTrailingComments(res.toString()).trim();
    }

    @NotNull
    public Optional<WarningPosition> getFirstPosition() {
        return this.positions.stream().findFirst();
    }

    @NotNull public WarningGroup getGroup() {
        // A code that is not "V" plus digits is looked up as group 0.
        return WarningGroup.byCode(getCode().orElse(0));
    }

    @NotNull public static String getPositionsString(List<WarningPosition> positions) {
        return positions
                .stream()
                .filter(pos -> pos.file != null)
                .map(pos -> pos.line < 0 ? (new File(pos.file).getName()) : String.format("%s(%d)", new File(pos.file).getName(), pos.line))
                .collect(Collectors.joining(", "));
    }

}
