package io.solvono;

import java.nio.file.Path;

import net.minecraft.client.gui.screens.ConnectScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: the window watcher replaces a connect screen opened without Fabric API by the download. */
class WatcherTest {
    @Test
    void connectScreenWithoutFabricApiBecomesDownload(@TempDir Path dir) throws Exception {
        TestGame game = TestGame.start(dir);
        // Set directly, not through startConnecting, so ConnectScreenMixin is passed by and only
        // the watcher can swap the screen.
        game.mc.setScreenAndShow(new ConnectScreen());
        game.await(() -> game.screen() instanceof PackDownloadScreen);
    }
}
