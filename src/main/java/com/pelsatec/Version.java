/*
 * Exposes the build version taken from BuildInfo.VERSION.
 */
package com.pelsatec;

import org.jetbrains.annotations.NotNull;

public final class Version {
    private Version() {
    }

    @NotNull
    public static String getActualVersion() {
        return BuildInfo.VERSION;
    }
}
