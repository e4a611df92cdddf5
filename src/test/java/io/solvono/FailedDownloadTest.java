/*
 * Serves a manifest that still lists fabric-api.jar after the file itself is deleted, joins, and
 * checks the error screen and the CONNECT report posted to the errors endpoint.
 */
package io.solvono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import example.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: a download that fails shows the error screen with the failing URL and reports it. */
class FailedDownloadTest {
    @Test
    void missingFileShowsErrorWithUrlAndIsReported(@TempDir Path dir) throws Exception {
        StandInServer server = TestGame.serveFabricApiPack(dir);
        // The manifest keeps its entry, so the sync asks for the file and the server answers 404.
        Files.delete(dir.resolve("server/mods/fabric-api.jar"));
        TestGame game = TestGame.start(dir.resolve("game"));

        game.type("connect localhost");
        game.await(() -> game.screenText().contains("не удалось скачать обновление"));
        // The file URL PackSync resolves from the manifest URL; the screen shows it with the
        // status detail in brackets.
        String url = "http://127.0.0.1:" + server.port() + "/mods/fabric-api.jar";
        assertTrue(game.screenText().contains("Адрес: " + url + " (HTTP 404)"), game.screenText());

        JsonObject report = TestGame.report(server);
        // Every field a report must carry, whatever its type.
        for (String field : List.of("player", "mc", "loader", "ts", "type", "server", "message", "reason", "stacktrace")) {
            assertTrue(report.has(field), field);
        }
        assertEquals("CONNECT", report.get("type").getAsString());
        assertEquals("Tester", report.get("player").getAsString());
        assertEquals("1.5.1", report.get("loader").getAsString());
        // The reason holds the failing URL as well as the screen does.
        assertTrue(report.get("reason").getAsString().contains(url));
    }
}
