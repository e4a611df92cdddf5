package io.solvono;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * При входе на сервер — только уведомление о перезапуске, если пак обновился за сессию.
 */
final class JoinHook {
    private JoinHook() {
    }

    static void register() {
        // Acts only when the pack changed during this session. Otherwise the join proceeds
        // untouched.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (PackSync.needsRestartThisSession()) {
                RestartPrompt.showUpdated();
            }
        });
        KolosLog.LOG.info("Kolos Loader: вход разрешён, если пак актуален");
    }
}
