/*
 * Runs PelsaTecDownloader.initCore against a source missing the file, a server that breaks off
 * mid-download, the configured source, and an already installed core.
 */
package com.pelsatec;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
        // Keeps the configured URL so the finally block can restore it, and deletes the core to
        // force a download.
        String coreUrl = System.getProperty("pelsatec.core.url");
        Files.deleteIfExists(core.toPath());
        try {
            System.setProperty("pelsatec.core.url", empty.toUri().toString());
            // A file URL to an empty folder fails; the message holds the URL with the version and
            // jar name appended, and the core stays absent.
            PelsaTecException missing = assertThrows(PelsaTecException.class, PelsaTecDownloader::initCore);
            assertTrue(missing.getMessage().contains(empty.toUri() + "/" + BuildInfo.VERSION + "/pvs-studio.jar"), missing.getMessage());
            assertFalse(core.exists());

            // The local server announces a chunk longer than the bytes it sends and then closes,
            // so the copy fails midway; the core must still not exist afterwards.
            try (ServerSocket server = new ServerSocket(0)) {
                new Thread(() -> {
                    try (Socket client = server.accept()) {
                        client.getInputStream().read(new byte[4096]);
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\npartial"
                                .getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException ignored) {
                    }
                }).start();
                System.setProperty("pelsatec.core.url", "http://localhost:" + server.getLocalPort());
                assertThrows(PelsaTecException.class, PelsaTecDownloader::initCore);
                assertFalse(core.exists());
            }

            System.setProperty("pelsatec.core.url", coreUrl);
            PelsaTecDownloader.initCore();
            // With the configured source the installed core matches, byte for byte, the file under
            // target/stub-core for this version.
            assertArrayEquals(Files.readAllBytes(Paths.get("target", "stub-core", BuildInfo.VERSION, "pvs-studio.jar")),
                    Files.readAllBytes(core.toPath()));

            System.setProperty("pelsatec.core.url", empty.toUri().toString());
            // Pointing back at the empty source still succeeds, because an existing core skips the
            // download.
            PelsaTecDownloader.initCore();
            assertTrue(core.exists());
        } finally {
            System.setProperty("pelsatec.core.url", coreUrl);
        }
    }
}
