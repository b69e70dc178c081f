/*
 * Tests the warnings package: analyzer-core JSON lines are parsed into Warning objects and
 * converted back, reports are written in JSON, text, tasks, errorfile and HTML form, and JSON
 * reports are read back with a version check. It also covers suppress-file matching, duplicate
 * removal, turning exceptions into warnings, and level ordering. Small builders make warnings with
 * fixed navigation hashes. Three shared constants, GA, OWASP and FAIL, give one warning for each
 * report section that the HTML test checks.
 */
package com.pelsatec.warnings;

import com.pelsatec.PelsaTecAnalyzerFailedException;
import com.pelsatec.PelsaTecCoreStartupException;
import com.pelsatec.PelsaTecEmptyLicenseException;
import com.pelsatec.PelsaTecException;
import com.pelsatec.PelsaTecLicenseException;
import com.pelsatec.PelsaTecTimeoutException;
import com.pelsatec.WarningGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class WarningsTest {
    /**
     * Positions are attached in the order given. With none, the list stays empty, as FAIL relies
     * on.
     */
    static Warning warning(String code, String message, WarningLevel level, WarningPosition... positions) {
        Warning w = new Warning(code, message, level);
        w.addSourcePositions(Arrays.asList(positions));
        return w;
    }

    /**
     * Every position built here carries navigation hashes 1, 2 and 3. The suppress file in
     * suppressBase stores the same CodePrev, CodeCurrent and CodeNext, so these positions match
     * it.
     */
    static WarningPosition at(String file, int line) {
        return new WarningPosition(file, line, line, 1, 1, new NavigationInfo(1, 2, 3));
    }

    /**
     * CWE 476 shows up as [CWE-476] in the text outputs and as a CWE definitions link in the HTML.
     */
    static final Warning GA = warning("V6008", "Potential null dereference.", WarningLevel.LEVEL_1,
            at("/p/A.java", 10), at("/p/A.java", 12)).setCwe(476);
    /**
     * The angle brackets in the message let the HTML test check escaping. The sastId puts this
     * warning in the OWASP section.
     */
    static final Warning OWASP = warning("V5305", "Hard-coded <password>.", WarningLevel.LEVEL_2, at("/p/B.java", 3))
            .setSastId("OWASP-2.10");
    static final Warning FAIL = warning("V061", "Unable to start.", WarningLevel.LEVEL_0);

    /**
     * The tests compare ArrayList copies of the set against the order the warnings were added.
     */
    static WarningsSet report(Warning... warnings) {
        WarningsSet set = WarningsSet.createNew();
        set.addAll(Arrays.asList(warnings));
        return set;
    }

    /**
     * The try block closes the BufferedWriter before the StringWriter is read. Without that,
     * buffered text would be missing from the result. The output file argument is null.
     */
    static String write(WarningsOutput output, WarningsSet warnings) throws IOException {
        StringWriter out = new StringWriter();
        try (BufferedWriter writer = new BufferedWriter(out)) {
            output.write(null, warnings, writer);
        }
        return out.toString();
    }

    @Test
    void coreWarningLineBecomesWarningAndBack() {
        RawJson raw = RawJson.parse("{\"code\":\"V6008\",\"message\":\"Potential null dereference.\",\"level\":1,"
                + "\"cwe\":476,\"sastId\":\" OWASP-5.1 \",\"currLine\":\"x.foo();\",\"projects\":\"app,lib\","
                + "\"positions\":[{\"file\":\"/p/A.java\",\"lines\":[10,0]}]}");
        Warning w = new Warning(raw);

        assertEquals(WarningLevel.LEVEL_1, w.level);
        assertEquals(WarningGroup.GA, w.getGroup());
        assertEquals(Arrays.asList(at("/p/A.java", 10), at("/p/A.java", 1)), w.positions);
        assertEquals(Warning.getHashCodePVS("x.foo();"), w.positions.get(0).navigation.currentLine);
        // Only the first position gets the hash of currLine; the second has no navigation.
        assertNull(w.positions.get(1).navigation);
        assertEquals("OWASP-5.1", w.sastId);
        assertEquals(Arrays.asList("app", "lib"), w.projects);

        // Converting back turns LEVEL_1 into 1 and keeps the CWE, the line hash and the first
        // position's path and row.
        RawJson back = new RawJson(w);
        assertEquals(1, back.level);
        assertEquals(476, back.cwe);
        assertEquals(Warning.getHashCodePVS("x.foo();"), back.currLineHash);
        assertEquals("/p/A.java", back.positions[0].filePath);
        assertEquals(10, back.positions[0].rowBegin);

        // extended positions keep their rows and columns
        Warning extended = new Warning(RawJson.parse("{\"code\":\"V6001\",\"positions\":[{\"file\":\"/p/A.java\","
                + "\"lines\":[5],\"rowBegin\":5,\"rowEnd\":6,\"columnBegin\":3,\"columnEnd\":8,\"hashCurr\":7}]}"));
        // The expected position has null navigation while the parsed one holds hashCurr 7. This
        // comparison therefore depends on position equality leaving navigation out.
        assertEquals(new WarningPosition("/p/A.java", 5, 6, 3, 8, null), extended.positions.get(0));
        assertEquals(7, extended.positions.get(0).navigation.currentLine);
    }

    @Test
    void coreWarningLineErrors() {
        // For a code such as V6008, an empty positions array or an empty lines array must throw,
        // each with its own message.
        PelsaTecException noPositions = assertThrows(PelsaTecException.class,
                () -> new Warning(RawJson.parse("{\"code\":\"V6008\",\"positions\":[]}")));
        assertEquals("'positions' for a warning cannot be empty", noPositions.getMessage());
        PelsaTecException noLines = assertThrows(PelsaTecException.class,
                () -> new Warning(RawJson.parse("{\"code\":\"V6008\",\"positions\":[{\"file\":\"A.java\",\"lines\":[]}]}")));
        assertEquals("'lines' for a position cannot be empty", noLines.getMessage());

        // the analyzer's own messages may have no position; unknown codes are not checked
        assertTrue(new Warning(RawJson.parse("{\"code\":\"V061\"}")).positions.isEmpty());
        // With an unrecognised code, an empty lines array is dropped without an error, leaving no
        // positions.
        assertTrue(new Warning(RawJson.parse("{\"code\":\"Note\",\"positions\":[{\"lines\":[]}]}")).positions.isEmpty());
    }

    @Test
    void jsonReportRoundTrip() throws IOException {
        WarningsSet warnings = report(GA, OWASP, FAIL);
        String json = write(new JsonFormat(), warnings);

        // A null callback is passed, so nothing is reported about the version.
        WarningsSet read = new JsonFormat().read(new BufferedReader(new StringReader(json)), null);
        assertEquals(new ArrayList<>(warnings), new ArrayList<>(read));
        // Navigation survives the JSON round trip: the current-line hash of 2 set by at comes
        // back.
        assertEquals(2, read.iterator().next().positions.get(0).navigation.currentLine);
    }

    @Test
    void jsonReportOfNewerVersionIsNotRead() {
        List<Integer> versions = new ArrayList<>();
        // A report of version 3 is newer than the supported 2. The callback receives (3, 2) and
        // read returns null.
        WarningsSet read = new JsonFormat().read(new BufferedReader(new StringReader("{\"version\":3,\"warnings\":[]}")),
                (found, supported) -> versions.addAll(Arrays.asList(found, supported)));
        assertNull(read);
        assertEquals(Arrays.asList(3, 2), versions);
    }

    @Test
    void textTasksAndErrorfileLeaveFalseAlarmsOut() throws IOException {
        Warning falseAlarm = warning("V6001", "Identical sub-expressions.", WarningLevel.LEVEL_1, at("/p/C.java", 1));
        falseAlarm.falseAlarm = true;
        WarningsSet warnings = report(GA, OWASP, FAIL, falseAlarm);

        // LEVEL_1 prints as High, LEVEL_2 as Medium and LEVEL_0 as Fail. The false alarm is
        // missing from all three outputs.
        assertEquals(String.format("High: V6008 [CWE-476] Potential null dereference. [/p/A.java:10, /p/A.java:12]%n"
                + "Medium: V5305 Hard-coded <password>. [/p/B.java:3]%n"
                + "Fail: V061 Unable to start. []%n"), write(new TextFormat(), warnings));
        // The tasks format uses the first position. Other lines are listed as "Check lines: 10,
        // 12.". LEVEL_1 and LEVEL_0 map to err and LEVEL_2 to warn.
        assertEquals(String.format("/p/A.java\t10\terr\tV6008 [CWE-476] Potential null dereference. Check lines: 10, 12.%n"
                + "/p/B.java\t3\twarn\tV5305 Hard-coded <password>.%n"
                + "pvs-studio\t1\terr\tV061 Unable to start.%n"), write(new TasksFormat(), warnings));
        // In the errorfile format, each extra position gets its own "see also" line.
        assertEquals(String.format("/p/A.java:10: error: V6008 [CWE-476] Potential null dereference.%n"
                + "/p/A.java:12: see also%n"
                + "/p/B.java:3: warning: V5305 Hard-coded <password>.%n"
                + "error: V061 Unable to start.%n"), write(new ErrorfileFormat(), warnings));
    }

    @Test
    void htmlPutsEachGroupInItsSection() throws IOException {
        String html = write(new SimpleHTMLOutput(), report(GA, OWASP, FAIL));
        // Each heading must come before its code and before the next heading: fails first, then
        // GA, then OWASP.
        int[] order = {
                html.indexOf("Fails/Info"), html.indexOf(">V061<"),
                html.indexOf("General Analysis (GA)"), html.indexOf(">V6008<"),
                html.indexOf(">OWASP<"), html.indexOf(">V5305<")};
        for (int i = 1; i < order.length; ++i) {
            // Only the earlier index is checked for being found. The later one is greater than it,
            // so it is found too.
            assertTrue(order[i - 1] >= 0 && order[i - 1] < order[i], html);
        }
        assertTrue(html.contains("Hard-coded &lt;password&gt;."));
        assertTrue(html.contains("https://cwe.mitre.org/data/definitions/476.html"));
        // An empty report still renders, with a placeholder message.
        assertTrue(write(new SimpleHTMLOutput(), report()).contains("No messages generated"));
    }

    @Test
    void suppressBase(@TempDir Path dir) throws IOException {
        Warning numbers = warning("V6007", "Expression 'i < 10' is always true.", WarningLevel.LEVEL_2, at("/q/A.java", 4));
        File file = dir.resolve("suppress.json").toFile();
        // The second entry stores "i < _" where the warning says "i < 10". The test expects a
        // match, so numbers are not compared literally.
        Files.write(file.toPath(), ("{\"version\":1,\"warnings\":["
                + "{\"FileName\":\"A.java\",\"ErrorCode\":\"V6008\",\"Message\":\"Potential null dereference.\","
                + "\"CodePrev\":1,\"CodeCurrent\":2,\"CodeNext\":3},"
                + "{\"FileName\":\"A.java\",\"ErrorCode\":\"V6007\",\"Message\":\"Expression 'i < _' is always true.\","
                + "\"CodePrev\":1,\"CodeCurrent\":2,\"CodeNext\":3}]}").getBytes());
        SuppressBase base = new SuppressBaseLoader(file, false).load();

        assertTrue(base.isSuppressed(GA));
        assertTrue(base.isSuppressed(numbers));
        // the line may move; the file name, code, message and the lines around it must stay
        assertTrue(base.isSuppressed(warning("V6008", "Potential null dereference.", WarningLevel.LEVEL_1, at("/other/A.java", 40))));
        // Changing only the current-line hash from 2 to 5 breaks the match.
        assertFalse(base.isSuppressed(warning("V6008", "Potential null dereference.", WarningLevel.LEVEL_1,
                new WarningPosition("/p/A.java", 10, 10, 1, 1, new NavigationInfo(1, 5, 3)))));
        // OWASP's code V5305 has no entry in the file.
        assertFalse(base.isSuppressed(OWASP));

        // A suppress file that does not exist loads as an empty base with version 1, not as an
        // error.
        SuppressBase missing = new SuppressBaseLoader(dir.resolve("none.json").toFile(), false).load();
        assertTrue(missing.warnings.isEmpty());
        assertEquals(1, missing.version);
    }

    @Test
    void duplicatesByLineAndByPosition() {
        Warning first = warning("V6001", "a", WarningLevel.LEVEL_1, new WarningPosition("/p/A.java", 5, 5, 1, 4, null));
        Warning sameLine = warning("V6002", "b", WarningLevel.LEVEL_1, new WarningPosition("/p/A.java", 5, 5, 6, 9, null));
        Warning otherLine = warning("V6002", "c", WarningLevel.LEVEL_1, new WarningPosition("/p/A.java", 6, 6, 1, 4, null));
        Warning samePosition = warning("V6003", "d", WarningLevel.LEVEL_1, new WarningPosition("/p/A.java", 5, 5, 1, 4, null));

        WarningsSet byLine = report(first, sameLine, otherLine);
        new WarningsDuplicates().byLine("V6001", "V6002").removeFrom(byLine);
        assertEquals(Arrays.asList(first, otherLine), new ArrayList<>(byLine));

        WarningsSet byPosition = report(samePosition, sameLine, first);
        // samePosition was added before first, yet it is the one removed. In both cases the
        // warning whose code is listed first in the arguments stays.
        new WarningsDuplicates().byPosition("V6001", "V6003").removeFrom(byPosition);
        assertEquals(Arrays.asList(sameLine, first), new ArrayList<>(byPosition));
    }

    @Test
    void warningFromException() {
        // Each analyzer exception type maps to its own code. The timeout exception also gets a
        // fixed message.
        assertEquals("V062", new Warning(new PelsaTecCoreStartupException("no core")).code);
        Warning timeout = new Warning(new PelsaTecTimeoutException());
        assertEquals("V063", timeout.code);
        assertEquals("Analysis aborted by timeout.", timeout.message);
        assertEquals("Trial", new Warning(new PelsaTecEmptyLicenseException("no license")).code);
        // Licence and analyzer-failure exceptions give an empty code.
        assertEquals("", new Warning(new PelsaTecLicenseException("bad license")).code);
        assertEquals("", new Warning(new PelsaTecAnalyzerFailedException("failed")).code);

        // Any other exception becomes V061 in the fails group. The message is the exception's
        // string plus a period, and the stack trace names the cause.
        Warning other = new Warning(new IllegalStateException("boom", new PelsaTecException("cause")));
        assertEquals("V061", other.code);
        assertEquals(WarningGroup.FAILS, other.getGroup());
        assertEquals("java.lang.IllegalStateException: boom.", other.message);
        assertTrue(other.stacktrace.contains("caused by com.pelsatec.PelsaTecException: cause"));
    }

    @Test
    void warningLevels() {
        // LEVEL_0 ranks highest. decrease stays at LEVEL_3 and at LEVEL_0, and increase stays at
        // LEVEL_1.
        assertTrue(WarningLevel.LEVEL_0.isHigherThan(WarningLevel.LEVEL_1));
        assertTrue(WarningLevel.LEVEL_3.isLowerThan(WarningLevel.LEVEL_2));
        assertFalse(WarningLevel.LEVEL_2.isHigherThan(WarningLevel.LEVEL_2));
        assertEquals(WarningLevel.LEVEL_3, WarningLevel.LEVEL_3.decrease());
        assertEquals(WarningLevel.LEVEL_1, WarningLevel.LEVEL_1.increase());
        assertEquals(WarningLevel.LEVEL_0, WarningLevel.LEVEL_0.decrease());
        // match returns the argument at the level's index: LEVEL_0 picks the first and LEVEL_2 the
        // third.
        assertEquals("first", WarningLevel.LEVEL_0.match("first", "second", "third"));
        assertEquals("medium", WarningLevel.LEVEL_2.match("fatal", "high", "medium", "low"));
    }
}
