/*
 * Path and directory helpers built on java.nio Paths, used to locate the settings, credentials and
 * args files.
 */
package com.pelsatec;

import java.io.File;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

public final class Utils {
    private Utils() {
    }

    @NotNull
    public static String joinPath(@NotNull final String first, @NotNull final String... more) {
        return Paths.get(first, more).toString();
    }

    @NotNull
    public static String absolutePath(@NotNull final String path) {
        // Resolves the path against the working directory and removes . and .. segments; e.g.
        // a/../b becomes the working directory followed by /b.
        return Paths.get(path).toAbsolutePath().normalize().toString();
    }

    @NotNull
    public static String absolutePath(@NotNull final String base, @NotNull final String child) {
        return absolutePath(joinPath(base, child));
    }

    public static void createDirectoriesToFile(@NotNull final File file) {
        final File directory = file.getAbsoluteFile().getParentFile();
        // Does nothing when the parent already exists or when the file has no parent; a failed
        // mkdirs raises a PelsaTecException.
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new PelsaTecException("Unable to create the directory " + directory);
        }
    }
}
