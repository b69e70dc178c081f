/*
 * Removes warnings that duplicate another by applying pairwise predicates. Each predicate tests a
 * kept warning against a candidate, and a match marks the candidate for removal. byLine and
 * byPosition rank codes by their order in the given names: a later-listed code is dropped when an
 * earlier-listed one shares its location. Filters are added by chaining before removeFrom runs
 * them all.
 */
package com.pelsatec.warnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;

import org.jetbrains.annotations.NotNull;

public class WarningsDuplicates { // Removes possible duplicates
    private final List<BiPredicate<Warning, Warning>> mFilters = new ArrayList<>();

    /**
     * With names ("V501", "V502"), only a V501 first and a V502 second can match. The reverse
     * order, the same code twice, or an unlisted code return false. byLine compares the file and
     * start line of the first positions only. Otherwise any pair of fully equal positions with a
     * non-null file matches.
     */
    private static boolean filterPosition(Warning warning1, Warning warning2, boolean byLine, List<String> names) {
        if (warning1.positions.isEmpty() || warning2.positions.isEmpty()) {
            return false;
        }
        int index1 = names.indexOf(warning1.code);
        int index2 = names.indexOf(warning2.code);
        if (index1 == -1 || index2 == -1 || index1 >= index2) {
            return false;
        }

        if (byLine) {
            WarningPosition pos1 = warning1.positions.get(0);
            WarningPosition pos2 = warning2.positions.get(0);
            return pos1.file != null && pos1.file.equals(pos2.file) && pos1.line == pos2.line;
        } else {
            for (int i = 0; i < warning1.positions.size(); ++i) {
                for (int j = 0; j < warning2.positions.size(); ++j) {
                    WarningPosition pos1 = warning1.positions.get(i);
                    WarningPosition pos2 = warning2.positions.get(j);
                    if (pos1.file != null && pos1.equals(pos2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public WarningsDuplicates byLine(@NotNull String... names) {
        mFilters.add((warning1, warning2) -> filterPosition(warning1, warning2, true, Arrays.asList(names)));
        return this;
    }

    public WarningsDuplicates byPosition(@NotNull String... names) {
        mFilters.add((warning1, warning2) -> filterPosition(warning1, warning2, false, Arrays.asList(names)));
        return this;
    }

    public WarningsDuplicates add(@NotNull BiPredicate<Warning, Warning> filter) {
        mFilters.add(filter);
        return this;
    }

    /**
     * Removals are gathered and applied after the loop, so the set is not changed while it is
     * iterated. A warning marked for removal can therefore still cause others to be removed.
     * Identity, not equals, keeps a warning from being tested against itself.
     */
    public void removeFrom(@NotNull WarningsSet warnings) {
        List<Warning> removed = new ArrayList<>();
        for (Warning warning : warnings) {
            if (warning.positions.isEmpty()) {
                continue;
            }

            warnings
                    .stream()
                    .filter(w -> warning != w)
                    .filter(w -> !w.positions.isEmpty())
                    .filter(warning2 -> mFilters.stream().anyMatch(conflict -> conflict.test(warning, warning2)))
                    .forEach(removed::add);
        }
        warnings.removeAll(removed);
    }
}
