/*
 * Joins once for all tests with Fabric API in the game's mods and the pack already synced, so the
 * join goes through to a connection, then checks the hello packet, the in-world disconnect report
 * and the 64-character limit of the hello codec.
 */
package io.solvono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import example.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: a join with Fabric API and the pack up to date resumes and says hello to the server. */
class HelloTest {
    @TempDir
    static Path dir;
    static StandInServer server;
    static TestGame game;
    static ClientPacketListener connection;

    @BeforeAll
    static void join() throws Exception {
        Files.createDirectories(dir.resolve("game/mods"));
        // With Fabric API present the join is not turned into a pack download.
        Files.write(dir.resolve("game/mods/fabric-api.jar"), TestGame.modJar("fabric-api"));
        server = TestGame.serveFabricApiPack(dir);
        game = TestGame.start(dir.resolve("game"));
        // The pack is brought up to date before joining, so no download or restart prompt comes
        // first.
        TestGame.sync();

        game.type("connect localhost");
        game.await(() -> game.mc.getConnection() != null);
        // Kept so the tests read the packets sent on this join even after a later test drops it.
        connection = game.mc.getConnection();
    }

    @Test
    void joinSendsHelloWithModVersion() {
        // Exactly one packet, the hello, is sent on join.
        assertEquals(1, connection.sent().size());
        ClientPacketListener.Sent hello = connection.sent().get(0);
        assertEquals("kolos:hello", hello.channel().toString());
        assertEquals("1.5.1", HelloSender.HelloPayload.CODEC.decode(new RegistryFriendlyByteBuf(hello.bytes())).version());
    }

    @Test
    void droppedInWorldIsReportedAsDisconnect() throws Exception {
        // A disconnect while a world is loaded is reported as DISCONNECT, with the kick message
        // and the server address.
        game.type("disconnect Вы забанены");
        game.await(() -> game.mc.getConnection() == null);
        JsonObject report = TestGame.report(server);
        assertEquals("DISCONNECT", report.get("type").getAsString());
        assertEquals("Вы забанены", report.get("message").getAsString());
        assertEquals("localhost", report.get("server").getAsString());
    }

    @Test
    void helloVersionIsCappedAt64Characters() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        HelloSender.HelloPayload.CODEC.encode(buf, new HelloSender.HelloPayload("v".repeat(64)));
        assertEquals("v".repeat(64), HelloSender.HelloPayload.CODEC.decode(new RegistryFriendlyByteBuf(buf.toByteArray())).version());
        // 65 characters is one over the limit, so encoding throws.
        assertThrows(IllegalArgumentException.class, () -> HelloSender.HelloPayload.CODEC.encode(
                new RegistryFriendlyByteBuf(), new HelloSender.HelloPayload("v".repeat(65))));
    }
}
