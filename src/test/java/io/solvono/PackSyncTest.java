/*
 * Drives syncNow directly against a served folder: repeat syncs, a file dropped from the manifest,
 * a served file that does not match its hash, and the restart mark of the current session.
 */
package io.solvono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the pack jobs rest on. */
class PackSyncTest {
    @TempDir
    static Path dir;
    static StandInServer server;

    /**
     * One server and one game serve all tests; each test rewrites the served pack first.
     */
    @BeforeAll
    static void start() throws Exception {
        server = TestGame.serve(dir.resolve("server"));
        TestGame.start(dir.resolve("game"));
    }

    @Test
    void secondSyncWritesNothingAndDroppedFileIsRemoved() throws Exception {
        TestGame.pack(dir.resolve("server"), Map.of("a.jar", new byte[] {1}, "b.jar", new byte[] {2}));
        assertTrue(TestGame.sync().wroteBytes);
        // The second sync finds every file matching, so nothing is written.
        assertFalse(TestGame.sync().wroteBytes);

        // Dropping b.jar from the manifest makes the next sync delete it and count that as a
        // write.
        TestGame.pack(dir.resolve("server"), Map.of("a.jar", new byte[] {1}));
        assertTrue(TestGame.sync().wroteBytes);
        assertTrue(Files.exists(PackPaths.mods().resolve("a.jar")));
        assertFalse(Files.exists(PackPaths.mods().resolve("b.jar")));
        assertTrue(PackSync.diskReady());
    }

    @Test
    void wrongHashFailsAndLeavesNoFile() throws Exception {
        TestGame.pack(dir.resolve("server"), Map.of("c.jar", new byte[] {3}));
        // Overwrites the served file after its hash went into the manifest, so the download fails
        // its SHA-1 check.
        Files.write(dir.resolve("server/mods/c.jar"), new byte[] {4});

        PackSync.Result result = TestGame.sync();
        assertTrue(result.failed);
        // The error names the file URL, not the manifest URL.
        assertEquals("http://127.0.0.1:" + server.port() + "/mods/c.jar", result.errorUrl);
        assertFalse(Files.exists(PackPaths.mods().resolve("c.jar")));
        // Neither the target nor the part file is left.
        assertFalse(Files.exists(PackPaths.mods().resolve("c.jar.part")));
    }

    @Test
    void restartMarkOfThisSessionIsNotStale() {
        // Mark then clear in the same session: the mark must survive both in memory and on disk.
        PackSync.markRestartRequired();
        PackSync.clearStaleRestart();
        assertTrue(PackSync.needsRestartThisSession());
        assertTrue(Files.exists(PackPaths.root().resolve("restart-required")));
    }
}
