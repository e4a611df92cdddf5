package io.solvono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import example.StandInServer;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.CrashReport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: a crash is reported through the game's crash hooks; a second report within 15 s is not. */
class CrashReportTest {
    @Test
    void crashIsReportedAndNextErrorWithin15sIsDropped(@TempDir Path dir) throws Exception {
        StandInServer server = TestGame.serve(dir);
        TestGame game = TestGame.start(dir.resolve("game"));

        // The loop is not run after this: the next tick would end the process, as the game's does.
        game.mc.delayCrash(new CrashReport("Ticking screen", new IllegalStateException("boom")));
        // The report is taken from the errors API that serve pointed the mod at.
        JsonObject report = TestGame.report(server);
        assertEquals("CRASH", report.get("type").getAsString());
        assertEquals("Ticking screen", report.get("message").getAsString());
        assertEquals("boom", report.get("reason").getAsString());
        assertTrue(report.get("stacktrace").getAsString().startsWith("java.lang.IllegalStateException: boom"));

        // An uncaught exception right after the crash; the one-second poll must find no second
        // report.
        Thread thread = new Thread(() -> {
            throw new IllegalArgumentException("second");
        });
        thread.start();
        thread.join();
        assertNull(server.reports.poll(1, TimeUnit.SECONDS));
    }
}
