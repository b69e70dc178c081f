/*
 * Holds an immutable source location: file, line range, column range and optional navigation info.
 * The public constructor trims the file and rejects impossible ranges. INVALID_POSITION is built
 * by the private constructor with -1 values, bypassing that check, and serves as a sentinel that
 * callers compare by reference. equals and hashCode ignore navigation. getFile expands a leading
 * root mark into the configured root path.
 */
package com.pelsatec.warnings;

import com.pelsatec.AnalyzerConfig;
import com.pelsatec.PelsaTecException;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WarningPosition {
    public final @Nullable String file; // file path, possibly with source tree root start mark
    public final int line;
    public final int endLine;
    public final int column;
    public final int endColumn;

    public static final String SOURCE_TREE_ROOT_MARK = "|?|";

    /**
     * The file is null and every line and column is 1; callers borrow its fields as default line
     * and column values.
     */
    public static final WarningPosition DEFAULT = new WarningPosition(null, 1, 1, 1, 1, null);
    public static final WarningPosition INVALID_POSITION = new WarningPosition();

    public final @Nullable NavigationInfo navigation;

    private WarningPosition() {
        file = null;
        line = -1;
        endLine = -1;
        column = -1;
        endColumn = -1;
        navigation = null;
    }

    /**
     * StringUtils.trim leaves null as null. Lines and columns must be at least 1, and endLine must
     * not be before line. On a one-line range the column must not pass endColumn. For example, (f,
     * 3, 3, 5, 2) throws, while (f, 3, 4, 5, 2) is accepted.
     */
    public WarningPosition(@Nullable String f, int line, int endLine, int column, int endColumn, @Nullable NavigationInfo navigation) {
        this.file = StringUtils.trim(f);
        this.line = line;
        this.endLine = endLine;
        this.column = column;
        this.endColumn = endColumn;
        this.navigation = navigation;

        if (this.line <= 0 ||
            this.endLine < this.line ||
            this.column <= 0 ||
            this.endColumn <= 0 ||
            (this.line == this.endLine &&
                this.column > this.endColumn)
        )
            throw new PelsaTecException("Invalid source file position");
    }

    @Override public String toString() {
        if (file == null)
            return "(unknown file)";
        return file + ':' + line;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, without navigation, so equal positions hash equally.
        return (column | endColumn * 10 | line * 100 | endLine * 1000) ^ (file == null ? 0 : file.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof WarningPosition))
            return false;
        WarningPosition other = (WarningPosition)o;
        return Objects.equals(this.file, other.file) &&
                this.line == other.line && this.endLine == other.endLine &&
                this.column == other.column && this.endColumn == other.endColumn;
    }

    public boolean isOnSameLine(@NotNull WarningPosition other) {
        boolean onSameLine = (line == other.line) && (endLine == other.endLine);
        // Two null files compare only by line range; a null file never matches a non-null one.
        if (file == null && other.file == null) {
            return onSameLine;
        }
        return file != null && file.equals(other.file) && onSameLine;
    }

    @Nullable
    public String getFile(@NotNull AnalyzerConfig config) {
        if (file == null) {
            return null;
        }
        if (!file.startsWith(SOURCE_TREE_ROOT_MARK)) {
            return file;
        }
        // The root falls back to projectPath and is concatenated with no separator added. For
        // example, "/home/p" and "|?|/src/a.c" give "/home/p/src/a.c".
        String root = config.sourceTreeRoot == null ? config.projectPath : config.sourceTreeRoot;
        String fileWithoutSourceTreeRootMark = file.substring(SOURCE_TREE_ROOT_MARK.length());
        return root + fileWithoutSourceTreeRootMark;
    }
}
