package io.solvono;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: a join without Fabric API while the pack is already on disk asks for a restart to load it. */
class PackOnDiskTest {
    @Test
    void joinAsksForRestartToLoadThePack(@TempDir Path dir) throws Exception {
        TestGame.serveFabricApiPack(dir);
        TestGame game = TestGame.start(dir.resolve("game"));
        // The pack is synced before the join, so nothing is downloaded and only the restart is
        // asked for.
        TestGame.sync();

        game.type("connect localhost");
        game.await(() -> game.screen() instanceof RestartPrompt.RestartRequiredScreen);
        assertTrue(game.screenText().contains("Модпак Колос уже скачан."), game.screenText());
    }
}
