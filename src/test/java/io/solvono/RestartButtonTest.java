package io.solvono;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: the restart button; when the new game cannot start, this one stays and asks again. */
class RestartButtonTest {
    @Test
    void failedRelaunchShowsThePromptAgain(@TempDir Path dir) throws Exception {
        Path gameDir = dir.resolve("game");
        TestGame game = TestGame.start(gameDir);
        RestartPrompt.showUpdated();
        game.await(() -> game.screen() instanceof RestartPrompt.RestartRequiredScreen);
        Screen first = game.screen();

        // The new process is started in the game folder; without one it cannot start.
        try (Stream<Path> walk = Files.walk(gameDir)) {
            // Reverse order deletes children before their folders.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        assertTrue(Files.notExists(gameDir));
        game.type("click Перезапустить Minecraft");
        // A new prompt instance, not the first one, shows the prompt was opened again after the
        // failed launch.
        game.await(() -> game.screen() instanceof RestartPrompt.RestartRequiredScreen && game.screen() != first);
    }
}
