/*
 * Throws from an unnamed-by-game thread called "Render thread" that nothing catches, and checks
 * the EXCEPTION report with the exception as message and the thread name as reason.
 */
package io.solvono;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import example.StandInServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: an exception that no thread catches is reported. */
class UncaughtExceptionTest {
    @Test
    void uncaughtExceptionIsReported(@TempDir Path dir) throws Exception {
        StandInServer server = TestGame.serve(dir);
        TestGame.start(dir.resolve("game"));

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "Render thread");
        thread.start();
        // Waits up to 10 s for the report to arrive.
        JsonObject report = TestGame.report(server);
        assertEquals("EXCEPTION", report.get("type").getAsString());
        assertEquals("java.lang.IllegalStateException: boom", report.get("message").getAsString());
        assertEquals("thread=Render thread", report.get("reason").getAsString());
    }
}
