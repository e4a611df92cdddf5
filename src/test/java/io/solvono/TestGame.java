package io.solvono;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The stand-in game started as its launcher starts it, with its loop run on the test thread. */
final class TestGame {
    final Minecraft mc;

    private TestGame(Minecraft mc) {
        this.mc = mc;
    }

    static TestGame start(Path gameDir) throws Exception {
        // Tester is the player name the error reports carry.
        return new TestGame(KnotClient.launch("--gameDir", gameDir.toString(), "--username", "Tester"));
    }

    /** What a player types at the launcher's console. */
    void type(String command) {
        // Handed to the game, so the command runs during a later tick in await.
        mc.execute(() -> KnotClient.command(mc, command));
    }

    /** Runs the game loop until the condition holds, 10 s at most. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // nanoTime, so a change of the wall clock does not move the deadline.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out on " + screenText());
            }
            // The game only advances here, so nothing typed takes effect until await is called.
            mc.tick();
        }
    }

    Screen screen() {
        return mc.gui.screen();
    }

    String screenText() {
        return KnotClient.screenText(screen());
    }

    /** Serves the folder and takes error reports on loopback, and points the mod at both. */
    static StandInServer serve(Path folder) throws IOException {
        // Port 0 takes any free port; port() gives the one bound.
        StandInServer server = new StandInServer(folder, 0);
        // System properties are global, so the last serve in a JVM decides where both syncs and
        // reports go.
        System.setProperty("kolos.pack.url", "http://127.0.0.1:" + server.port() + "/mods/manifest.json");
        System.setProperty("kolos.errors.url", "http://127.0.0.1:" + server.port() + "/api/errors");
        return server;
    }

    /** Serves a pack of one mod, Fabric API, from dir/server. */
    static StandInServer serveFabricApiPack(Path dir) throws Exception {
        pack(dir.resolve("server"), Map.of("fabric-api.jar", modJar("fabric-api")));
        return serve(dir.resolve("server"));
    }

    static JsonObject report(StandInServer server) throws InterruptedException {
        // Waits up to 10 s; a report that arrives later fails the test.
        String body = server.reports.poll(10, TimeUnit.SECONDS);
        assertNotNull(body, "no report arrived");
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** A served pack: the files in mods/ and a manifest with their SHA-1 and size. */
    static void pack(Path folder, Map<String, byte[]> files) throws Exception {
        // The manifest sits in mods/ beside the files, so its URL is /mods/manifest.json and
        // listed names resolve next to it.
        Path mods = Files.createDirectories(folder.resolve("mods"));
        JsonArray list = new JsonArray();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(mods.resolve(file.getKey()), file.getValue());
            JsonObject entry = new JsonObject();
            entry.addProperty("path", file.getKey());
            // Lower-case hex; PackSync compares ignoring case anyway.
            entry.addProperty("sha1", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(file.getValue())));
            entry.addProperty("size", file.getValue().length);
            list.add(entry);
        }
        JsonObject manifest = new JsonObject();
        manifest.add("files", list);
        Files.writeString(mods.resolve("manifest.json"), manifest.toString());
    }

    /** A mod jar as the game finds it: a fabric.mod.json with its id. */
    static byte[] modJar(String id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            // Only what a mod jar needs to be found: schema version, id and version.
            zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"version\":\"1.0.0\"}").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static PackSync.Result sync() throws InterruptedException {
        // Progress is ignored; only the Result is checked.
        return PackSync.syncNow(new PackSync.Progress() {
            @Override
            public void title(String t) {
            }

            @Override
            public void accept(String label, int done, int total, boolean downloading) {
            }

            @Override
            public void percent(int p) {
            }
        });
    }
}
