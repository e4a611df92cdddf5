/*
 * Holds multiplayer connections back until the pack is ready. cancelAndHandle checks a connect
 * request when it is made, while poll runs repeatedly on the client thread to catch a
 * ConnectScreen that is already showing. Both apply the same checks in the same order: clear a
 * stale restart marker when fabric-api or pack discovery is present, ask for a restart if the pack
 * changed this session, ask for Install+Play when fabric-api is missing but the pack is on disk,
 * and otherwise open the download screen. Only cancelAndHandle with fabric-api passes a callback
 * that resumes the original connection.
 */
package io.solvono;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Блокирует вход в мультиплеер, пока пак не скачан и не подставлен (или нужен Install+Play). */
public final class ConnectGate {
    /** Пропуск перехвата на время продолжения подключения после скачивания пака. */
    static volatile boolean passthrough;

    private ConnectGate() {
    }

    /** @return true — переход в мир отменён (подменяем прогресс/подтверждение) */
    public static boolean cancelAndHandle(
            Screen parent,
            Minecraft mc,
            ServerAddress address,
            ServerData data,
            boolean quickPlay,
            TransferState transfer
    ) {
        // While resumeConnect is starting the connection itself, the request must pass untouched.
        // Otherwise the resumed call would be caught again and reopen the download screen.
        if (passthrough) {
            return false;
        }

        boolean fabricApi = FabricLoader.getInstance().isModLoaded("fabric-api");
        if (fabricApi || PackRelauncher.alreadyDiscoveringPack()) {
            PackSync.clearStaleRestart();
        }

        if (PackSync.needsRestartThisSession()) {
            RestartPrompt.showUpdated();
            return true;
        }

        // Нет fabric-api, но пак на диске готов — просим Install+Play.
        if (!fabricApi && PackSync.diskReady()) {
            RestartPrompt.showNeedInject();
            return true;
        }

        // Without fabric-api the download screen gets no continuation, so finishing the download
        // does not connect the player.
        if (!fabricApi) {
            PackDownloadScreen.open(mc, parent, null);
            return true;
        }

        // The original arguments are captured so that the same connection can be started once the
        // download finishes.
        PackDownloadScreen.open(mc, parent, () -> resumeConnect(parent, mc, address, data, quickPlay, transfer));
        return true;
    }

    // Периодическая проверка открытого ConnectScreen из наблюдателя окна.
    static void poll(Minecraft mc) {
        if (passthrough || mc == null) {
            return;
        }
        if (!(mc.gui.screen() instanceof ConnectScreen)) {
            return;
        }

        boolean fabricApi = FabricLoader.getInstance().isModLoaded("fabric-api");
        if (fabricApi || PackRelauncher.alreadyDiscoveringPack()) {
            PackSync.clearStaleRestart();
        }

        if (PackSync.needsRestartThisSession()) {
            RestartPrompt.showUpdated();
            return;
        }
        if (!fabricApi && PackSync.diskReady()) {
            // Unlike in cancelAndHandle, a connection may already be open here, so it is dropped
            // before the prompt replaces the screen.
            if (mc.getConnection() != null) {
                mc.disconnect(mc.gui.screen(), false);
            }
            RestartPrompt.showNeedInject();
            return;
        }
        if (!fabricApi) {
            if (mc.getConnection() != null) {
                mc.disconnect(mc.gui.screen(), false);
            }
            // The download screen gets a new title screen as its parent, not the ConnectScreen it
            // replaces.
            PackDownloadScreen.open(mc, new TitleScreen(), null);
        }
    }

    private static void resumeConnect(
            Screen parent,
            Minecraft mc,
            ServerAddress address,
            ServerData data,
            boolean quickPlay,
            TransferState transfer
    ) {
        // The flag is set only for the duration of the call and reset in finally, even if
        // startConnecting throws, so later attempts are intercepted again. It is volatile so that
        // the change is seen across threads.
        passthrough = true;
        try {
            ConnectScreen.startConnecting(parent, mc, address, data, quickPlay, transfer);
        } finally {
            passthrough = false;
        }
    }
}
