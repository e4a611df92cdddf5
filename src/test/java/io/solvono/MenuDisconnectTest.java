/*
 * Checks that a disconnect before any world is loaded is reported to the errors endpoint as
 * CONNECT with the server's message.
 */
package io.solvono;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import example.StandInServer;

import java.nio.file.Path;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: a server that drops the client before any world is loaded is reported as CONNECT. */
class MenuDisconnectTest {
    @Test
    void droppedOnMenuIsReportedAsConnect(@TempDir Path dir) throws Exception {
        StandInServer server = TestGame.serve(dir);
        TestGame game = TestGame.start(dir.resolve("game"));

        // A fresh listener on the started game, with no connect and no world, so its disconnect
        // counts as one on the menu.
        new ClientPacketListener(game.mc).onDisconnect(new DisconnectionDetails(Component.literal("Сервер переполнен")));
        JsonObject report = TestGame.report(server);
        assertEquals("CONNECT", report.get("type").getAsString());
        assertEquals("Сервер переполнен", report.get("message").getAsString());
    }
}
