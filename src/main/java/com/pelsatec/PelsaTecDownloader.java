/*
 * Installs the analyzer core jar for this build's version at its fixed install path, unless a file
 * already exists there. The base URL comes from the pelsatec.core.url system property or a
 * built-in default, and the version and the file name are appended to it. Any existing file counts
 * as installed and is neither checked nor replaced.
 */
package com.pelsatec;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * Installs the analyzer core of this version when it is not installed yet.
 */
public final class PelsaTecDownloader {
    private static final String CORE_URL_PROPERTY = "pelsatec.core.url";
    private static final String DEFAULT_CORE_URL = "https://analyzer-vendor.example/pvs-studio-java";

    private PelsaTecDownloader() {
    }

    public static void initCore() {
        final File core = new File(AnalyzerConfig.PVS_JAVA_ANALYZER_CORE_EXECUTABLE);
        if (core.exists()) {
            return;
        }
        final String url = System.getProperty(CORE_URL_PROPERTY, DEFAULT_CORE_URL) + "/" + BuildInfo.VERSION + "/" + core.getName();
        // The download goes to a .part file that is moved over the target only after the copy
        // completes, so a failed download never leaves a partial file at the core's path.
        final File part = new File(core.getPath() + ".part");
        try {
            FileUtils.copyURLToFile(new URL(url), part);
            Files.move(part.toPath(), core.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            FileUtils.deleteQuietly(part);
            throw new PelsaTecException("Unable to download the Java analyzer core from " + url, e);
        }
    }
}
