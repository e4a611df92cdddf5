/*
 * Shows a progress screen while a pack sync runs on a background daemon thread, then picks the
 * next screen on the game thread. open() schedules the screen on the client thread, and init()
 * starts the worker only once. The worker passes a progress callback into PackSync.syncNow. The
 * callback writes volatile fields that extractRenderState reads every frame. When the sync
 * returns, finish runs on the game thread and shows an error, a restart prompt or the parent
 * screen; any throwable goes to the download error screen.
 */
package io.solvono;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Шторка загрузки пака в меню с прогрессом; закрыть по Esc нельзя. */
final class PackDownloadScreen extends Screen {
    static final String TITLE_PACK = "Качаю модпак Колос";
    static final String TITLE_CHECK = "Проверяю модпак Колос…";
    static final String TITLE_LOADER = "Обновляю Kolos Loader…";

    private final Screen parent;
    private final Runnable onUpToDate;
    /**
     * Written by the worker thread and read by the render thread. Volatile makes each write
     * visible without locking, though the three texts may briefly come from different updates.
     */
    private volatile String headline = TITLE_CHECK;
    private volatile String fileText = "подключаюсь к modpack.example…";
    private volatile String pctText = "0%";
    private volatile int percent;
    /**
     * Set on the first init so that any later call to init does not start a second download
     * thread.
     */
    private volatile boolean started;

    private PackDownloadScreen(Screen parent, Runnable onUpToDate) {
        super(Component.literal(TITLE_PACK));
        this.parent = parent;
        this.onUpToDate = onUpToDate;
    }

    /** Открываем шторку на главном потоке игры. */
    static void open(Minecraft mc, Screen parent, Runnable onUpToDate) {
        mc.execute(() -> mc.setScreenAndShow(new PackDownloadScreen(parent, onUpToDate)));
    }

    @Override
    protected void init() {
        if (!started) {
            started = true;
            Thread t = new Thread(this::runSync, "kolos-loader-download");
            // A daemon thread, so an unfinished download does not keep the JVM alive on exit.
            t.setDaemon(true);
            t.start();
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int cx = width / 2;
        int mid = height / 2;
        graphics.centeredText(font, headline, cx, mid - 36, 0xFFF0E6C8);
        graphics.centeredText(font, fileText, cx, mid - 14, 0xFFD0D0D0);
        graphics.centeredText(font, pctText, cx, mid + 4, 0xFFB8E986);
        // The bar is at most 420 wide and keeps a 40-pixel margin on each side; for example, a
        // width of 300 gives a bar of 220 at x = 40.
        int barW = Math.min(420, width - 80);
        int x = (width - barW) / 2;
        int y = mid + 22;
        graphics.fill(x, y, x + barW, y + 10, 0xFF202020);
        // Clamped to 0..barW; for example, barW 420 and percent 37 give 420*37/100 = 155 pixels of
        // green.
        int fill = Math.max(0, Math.min(barW, barW * percent / 100));
        graphics.fill(x, y, x + fill, y + 10, 0xFF6FBF4B);
    }

    private void runSync() {
        try {
            PackSync.Result result = PackSync.syncNow(new PackSync.Progress() {
                @Override
                public void title(String t) {
                    // Null or blank titles are ignored, so the headline keeps its last value.
                    if (t != null && !t.isBlank()) headline = t;
                }

                @Override
                public void accept(String label, int done, int total, boolean downloading) {
                    // A total of zero or less yields 0% instead of dividing by zero; for example,
                    // done 3 of total 8 gives 300/8 = 37.
                    int pct = total <= 0 ? 0 : Math.min(100, done * 100 / total);
                    percent = pct;
                    String verb = downloading ? "скачиваю" : "проверяю";
                    fileText = verb + " " + (label == null ? "…" : label);
                    pctText = pct + "%  ·  " + done + " / " + total;
                }

                @Override
                public void percent(int p) {
                    // Clamped into 0..100, and the text then drops the done/total counts until the
                    // next accept call.
                    percent = Math.max(0, Math.min(100, p));
                    pctText = percent + "%";
                }
            });
            // syncNow returns on this worker thread, so the result is handed to the game thread
            // before any screen changes.
            Minecraft.getInstance().execute(() -> finish(result));
        } catch (Throwable t) {
            KolosLog.LOG.warn("Kolos Loader: загрузка оборвалась: {}", t.toString());
            Minecraft.getInstance().execute(() -> RestartPrompt.showDownloadError(
                    "https://modpack.example/mods/manifest.json", t.toString()));
        }
    }

    /**
     * The checks run in this order. A failed sync shows the error. A restart already required this
     * session, or bytes written, shows the updated prompt. With a callback, the screen goes back
     * to the parent (or stays here if the parent is null) and then runs the callback. Otherwise, a
     * missing fabric-api with the pack on disk asks for a restart. Anything else returns to the
     * parent.
     */
    private void finish(PackSync.Result result) {
        if (result.failed) {
            RestartPrompt.showDownloadError(result.errorUrl, result.errorDetail);
            return;
        }
        if (PackSync.needsRestartThisSession() || result.wroteBytes) {
            RestartPrompt.showUpdated();
            return;
        }
        if (onUpToDate != null) {
            if (minecraft != null) minecraft.setScreenAndShow(parent != null ? parent : this);
            onUpToDate.run();
            return;
        }
        // fabric-api not loaded while the pack is ready on disk is taken to mean the pack mods
        // were not picked up this session.
        if (!FabricLoader.getInstance().isModLoaded("fabric-api") && PackSync.diskReady()) {
            RestartPrompt.showNeedInject();
            return;
        }
        if (minecraft != null && parent != null) minecraft.setScreenAndShow(parent);
    }
}
