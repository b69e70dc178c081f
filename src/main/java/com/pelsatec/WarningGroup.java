package com.pelsatec;

import org.jetbrains.annotations.NotNull;

/**
 * The group of a warning by its number: V001-V099 are the analyzer's own messages,
 * V5xxx are OWASP warnings, V6xxx are the Java general analysis warnings.
 */
public enum WarningGroup {
    UNKNOWN, FAILS, GA, OWASP;

    @NotNull
    public static WarningGroup byCode(final int code) {
        if (code >= 1 && code <= 99) {
            return FAILS;
        } else if (code >= 5000 && code <= 5999) {
            return OWASP;
        } else if (code >= 6000 && code <= 6999) {
            return GA;
        }
        return UNKNOWN;
    }
}
