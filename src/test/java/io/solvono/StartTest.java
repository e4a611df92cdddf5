/*
 * Sets up a game folder holding AutoModpack jars, folders and config, the loader's own jar,
 * another mod and a restart mark from an earlier session, starts the game once, and checks what
 * the start removed and kept, then how AutoModpackStrip.tryRemove behaves on later calls.
 */
package io.solvono;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: the start, with the pack folder in fabric.addMods, on a client that still has AutoModpack. */
class StartTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        Files.write(mods.resolve("automodpack-fabric-4.0.jar"), TestGame.modJar("automodpack"));
        // A disabled AutoModpack jar is expected to go too.
        Files.write(mods.resolve("automodpack-old.jar.disabled"), new byte[1]);
        // The loader's own jar has automodpack in its name but must survive.
        Files.write(mods.resolve("kolos-loader-1.5.1-no-automodpack.jar"), TestGame.modJar("kolos-loader"));
        Files.write(mods.resolve("sodium.jar"), TestGame.modJar("sodium"));
        Files.createDirectories(dir.resolve("automodpack/modpacks"));
        Files.createDirectories(dir.resolve("config/automodpack"));
        Files.writeString(dir.resolve("config/automodpack-client.json"), "{}");
        // A restart mark left by an earlier session.
        Files.createDirectories(dir.resolve("kolos-pack/mods"));
        // Left over from an earlier session; the start must clear it since this session set no
        // mark.
        Files.writeString(dir.resolve("kolos-pack/restart-required"), "");
        // The pack's mods folder is handed to Fabric as extra mods, as a real launch does.
        System.setProperty("fabric.addMods", dir.resolve("kolos-pack/mods").toString());
        TestGame.start(dir);
    }

    @Test
    void startRemovesAutoModpackAndClearsStaleRestartMark() {
        assertFalse(Files.exists(dir.resolve("mods/automodpack-fabric-4.0.jar")));
        assertFalse(Files.exists(dir.resolve("mods/automodpack-old.jar.disabled")));
        assertFalse(Files.exists(dir.resolve("automodpack")));
        assertFalse(Files.exists(dir.resolve("config/automodpack")));
        assertFalse(Files.exists(dir.resolve("config/automodpack-client.json")));
        assertTrue(Files.exists(dir.resolve("mods/kolos-loader-1.5.1-no-automodpack.jar")));
        assertTrue(Files.exists(dir.resolve("mods/sodium.jar")));
        assertFalse(PackSync.needsRestartThisSession());
    }

    @Test
    void afterCleanRemovalOnlyAReturnedJarStartsAnotherPass() throws Exception {
        Path config = dir.resolve("config/automodpack-client.json");
        // The config comes back while no AutoModpack jar does.
        Files.writeString(config, "{}");
        AutoModpackStrip.tryRemove();
        // With no jar back, the pass is skipped and the config stays.
        assertTrue(Files.exists(config), "the flag skips a pass while no jar is back");

        Path jar = dir.resolve("mods/automodpack-fabric-4.0.jar");
        // A returned jar starts another pass, which removes both the jar and the config.
        Files.write(jar, new byte[1]);
        AutoModpackStrip.tryRemove();
        assertFalse(Files.exists(jar));
        assertFalse(Files.exists(config));
    }
}
