package io.solvono;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: a join without Fabric API and no pack on disk downloads the pack and asks for a restart. */
class DownloadTest {
    @Test
    void joinDownloadsPackThenAsksForRestart(@TempDir Path dir) throws Exception {
        TestGame.serveFabricApiPack(dir);
        TestGame game = TestGame.start(dir.resolve("game"));

        game.type("connect localhost");
        // Both waits run in order, so the download screen must appear before the restart prompt.
        game.await(() -> game.screen() instanceof PackDownloadScreen);
        game.await(() -> game.screen() instanceof RestartPrompt.RestartRequiredScreen);

        assertTrue(game.screenText().contains("Перезапустите Minecraft."), game.screenText());
        assertTrue(Files.isRegularFile(dir.resolve("game/kolos-pack/mods/fabric-api.jar")));
        // The kept manifest and the file sizes match after the download.
        assertTrue(PackSync.diskReady());
        assertTrue(PackSync.needsRestartThisSession());
    }
}
