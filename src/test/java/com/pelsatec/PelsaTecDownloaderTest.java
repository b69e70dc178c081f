package com.pelsatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class PelsaTecDownloaderTest {
    @Test
    void installsTheCoreOnce(@TempDir Path empty) throws IOException {
        File core = new File(AnalyzerConfig.PVS_JAVA_ANALYZER_CORE_EXECUTABLE);
        String coreUrl = System.getProperty("pelsatec.core.url");
        Files.deleteIfExists(core.toPath());
        try {
            System.setProperty("pelsatec.core.url", empty.toUri().toString());
            PelsaTecException missing = assertThrows(PelsaTecException.class, PelsaTecDownloader::initCore);
            assertTrue(missing.getMessage().contains(empty.toUri() + "/" + BuildInfo.VERSION + "/pvs-studio.jar"), missing.getMessage());
            assertFalse(core.exists());

            System.setProperty("pelsatec.core.url", coreUrl);
            PelsaTecDownloader.initCore();
            assertArrayEquals(Files.readAllBytes(Paths.get("target", "stub-core", BuildInfo.VERSION, "pvs-studio.jar")),
                    Files.readAllBytes(core.toPath()));

            System.setProperty("pelsatec.core.url", empty.toUri().toString());
            PelsaTecDownloader.initCore();
            assertTrue(core.exists());
        } finally {
            System.setProperty("pelsatec.core.url", coreUrl);
        }
    }
}
