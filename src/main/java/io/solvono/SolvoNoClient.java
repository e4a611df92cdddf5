/*
 * Client entry point that Fabric calls at startup. It installs error reporting first and strips
 * leftover automodpack files. It then clears a stale restart marker when fabric-api or pack
 * discovery is present, and registers the join hooks only when fabric-api is loaded. Finally it
 * starts a background thread that keeps having the client thread check for a connect screen.
 */
package io.solvono;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public class SolvoNoClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        boolean fabricApi = FabricLoader.getInstance().isModLoaded("fabric-api");

        // Отчёты об ошибках клиента — с первой секунды, до любой логики пака.
        KolosErrors.init();

        // Runs on every launch, so an AutoModpack jar that comes back is removed again.
        AutoModpackStrip.tryRemove();

        KolosLog.LOG.info(
                "Kolos Loader 1.5.1: клиент готов, fabric-api={}, addMods={}, модов={}",
                fabricApi,
                PackRelauncher.alreadyDiscoveringPack(),
                FabricLoader.getInstance().getAllMods().size()
        );

        if (fabricApi || PackRelauncher.alreadyDiscoveringPack()) {
            PackSync.clearStaleRestart();
        }

        // The join hooks use fabric-api networking classes, so they are registered only when
        // fabric-api is loaded. Each registration is wrapped separately so that one failing
        // doesn't stop the other.
        if (fabricApi) {
            try {
                JoinHook.register();
            } catch (Throwable t) {
                KolosLog.LOG.warn("Kolos Loader: хук входа не встал: {}", t.toString());
            }
            try {
                HelloSender.register();
            } catch (Throwable t) {
                KolosLog.LOG.warn("Kolos Loader: приветствие серверу не встало: {}", t.toString());
            }
        }

        // Окно пака: проверка экрана выполняется в главном потоке Minecraft через execute.
        startWindowWatcher();
    }

    /**
     * The thread first waits for the client and its window, up to 400 tries 50 ms apart, which is
     * about 20 s. It then queues ConnectGate.poll every 250 ms until it is interrupted.
     */
    private static void startWindowWatcher() {
        Thread t = new Thread(() -> {
            Minecraft mc = null;
            for (int i = 0; i < 400; i++) {
                try {
                    mc = Minecraft.getInstance();
                    if (mc != null && mc.getWindow() != null) {
                        break;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Polling is skipped only when no client instance was obtained during the wait.
            if (mc == null) {
                return;
            }
            Minecraft client = mc;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(250);
                    // poll reads and replaces screens, so it is queued onto the client thread
                    // instead of running here. Any other exception from queueing is ignored and
                    // the loop keeps going.
                    client.execute(() -> ConnectGate.poll(client));
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable ignored) {
                }
            }
        }, "kolos-loader-window");
        // A daemon thread, so the endless loop doesn't keep the JVM running after the game closes.
        t.setDaemon(true);
        t.start();
    }

}
