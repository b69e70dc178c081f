package com.pelsatec.warnings;

import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;

/**
 * The warnings of a report, in the order they were added.
 */
public final class WarningsSet extends LinkedHashSet<Warning> {
    private static final long serialVersionUID = 1L;

    private WarningsSet() {
    }

    @NotNull
    public static WarningsSet createNew() {
        return new WarningsSet();
    }
}
