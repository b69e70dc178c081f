/*
 * Holds a single warning in a flat JSON form mapped by @SerializedName, with one nested Position
 * per location. The constructor turns a Warning into this form. It maps the level to 1–3 or 0,
 * clamps a negative CWE to 0, copies the first position's navigation hashes to the top-level hash
 * fields, and converts each position that has a file. parse goes the other way: it reads one JSON
 * string, replaces missing positions with an empty array, and computes any zero line hash from the
 * matching line text with Warning.getHashCodePVS.
 */
package com.pelsatec.warnings;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RawJson {

    public static final Gson GSON_CONFIG = new Gson();

    public RawJson(@NotNull Warning w) {
        // Line texts are set to empty strings, because a Warning carries only line hashes, which
        // are copied from navigation below.
        this.projects = null;
        this.prevLine = "";
        this.currLine = "";
        this.nextLine = "";
        this.code = w.code;
        this.message = w.message;
        this.falseAlarm = w.falseAlarm;
        // Clamps a negative CWE to zero; for example, -1 is stored as 0.
        this.cwe = Math.max(w.cwe, 0 );

        // Only LEVEL_1 to LEVEL_3 map to 1–3; every other level becomes 0.
        switch (w.level) {
            case LEVEL_1:
                this.level = 1;
                break;
            case LEVEL_2:
                this.level = 2;
                break;
            case LEVEL_3:
                this.level = 3;
                break;
            default:
                this.level = 0;
                break;
        }

        // With no positions, the array holds a single default Position, and the top-level hashes
        // keep their default of 0.
        if(w.positions.isEmpty()) {
            this.positions = new Position[]{new Position(WarningPosition.DEFAULT)};
        } else {
            // The top-level hashes come from the first position even if the filter below drops
            // that position for lacking a file.
            w.getFirstPosition().ifPresent(firstPosition -> {
                if (firstPosition.navigation == null) {
                    this.prevLineHash = 0;
                    this.currLineHash = 0;
                    this.nextLineHash = 0;
                } else {
                    this.prevLineHash = firstPosition.navigation.previousLine;
                    this.currLineHash = firstPosition.navigation.currentLine;
                    this.nextLineHash = firstPosition.navigation.nextLine;
                }
            });

            // Positions with a null file are dropped, so the array can be empty even when the
            // warning has positions.
            this.positions = w.positions.stream()
                    .filter(p -> p.file != null)
                    .map(Position::new)
                    .toArray(Position[]::new);
        }

        // sast is set, trimmed, only for a non-blank id; otherwise it stays null, and Gson omits
        // null fields by default.
        if (StringUtils.isNotBlank(w.sastId))
            this.sast = w.sastId.trim();
    }

    @NotNull
    public static RawJson parse(@NotNull String errorInfoLine) {
        RawJson result = GSON_CONFIG.fromJson(errorInfoLine, RawJson.class);

        // Ensures callers can iterate positions even when the JSON had no "positions" property.
        if (result.positions == null) {
            result.positions = new Position[0];
        }

        // A stored non-zero hash wins over the text. For example, a currLineHash of 0 with
        // currLine "x" becomes getHashCodePVS("x"), while a missing line text leaves the hash at
        // 0.
        if((0 == result.currLineHash) && (result.currLine != null))
            result.currLineHash = Warning.getHashCodePVS(result.currLine);
        if((0 == result.prevLineHash) && (result.prevLine != null))
            result.prevLineHash = Warning.getHashCodePVS(result.prevLine);
        if((0 == result.nextLineHash) && (result.nextLine != null))
            result.nextLineHash = Warning.getHashCodePVS(result.nextLine);

        return result;
    }

    /**
     * A single location with its row and column range and the hashes of the surrounding lines.
     */
    public static class Position {
        public Position(@NotNull WarningPosition p) {
            final int rowBegin = p.line;
            // A null file is written as an empty string, not omitted.
            this.filePath = p.file!=null ? p.file : "";
            // Holds only the starting line, even when rowEnd is after rowBegin.
            this.lineNumbers = new int[]{ rowBegin };
            this.rowBegin = rowBegin;
            this.rowEnd = p.endLine;
            this.columnBegin = p.column;
            this.columnEnd = p.endColumn;

            // Without navigation, all three hashes are 0.
            this.hashPrev = (p.navigation == null) ? 0 : p.navigation.previousLine;
            this.hashCurr = (p.navigation == null) ? 0 : p.navigation.currentLine;
            this.hashNext = (p.navigation == null) ? 0 : p.navigation.nextLine;
        }

        /**
         * True only when all four coordinates are positive; for example, rows 5..5 with column 0
         * give false.
         */
        public boolean isExtendedFormat() {
            return this.rowBegin > 0 && this.rowEnd > 0 && this.columnBegin > 0 && this.columnEnd > 0;
        }

        @SerializedName("file")     public String  filePath = "";
        @SerializedName("lines")    public int []  lineNumbers;
        @SerializedName("rowBegin") public int     rowBegin;
        @SerializedName("rowEnd")   public int     rowEnd;
        @SerializedName("columnBegin") public int  columnBegin;
        @SerializedName("columnEnd") public int    columnEnd;
        @SerializedName("hashPrev") public long    hashPrev;
        @SerializedName("hashCurr") public long  hashCurr;
        @SerializedName("hashNext") public long  hashNext;
    }

    @SerializedName("code")           public String    code = "";
    @SerializedName("message")        public String    message = "";
    @SerializedName("falseAlarm")     public boolean   falseAlarm;
    @SerializedName("level")          public int       level;
    @SerializedName("prevLineHash")   public long      prevLineHash;
    @SerializedName("currLineHash")   public long      currLineHash;
    @SerializedName("nextLineHash")   public long      nextLineHash;
    @SerializedName("prevLine")       public String    prevLine;
    @SerializedName("currLine")       public String    currLine;
    @SerializedName("nextLine")       public String    nextLine;
    @SerializedName("positions")      public Position[]positions;
    @SerializedName("cwe")            public int       cwe;
    @SerializedName("sastId")         public String    sast;
    @SerializedName("projects")       public String    projects = "";
}
