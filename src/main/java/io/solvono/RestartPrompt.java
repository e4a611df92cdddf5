/*
 * Opens full-screen notices: update installed, pack downloaded but not loaded, or download failed.
 * Each public method clears the static showing flag and then calls openMessage or openError. Those
 * return early if the flag is already set, and otherwise set it. show hands the screen to the game
 * thread, and disconnects first when a world or connection is active. Leaving a notice for the
 * title screen clears the flag again.
 */
package io.solvono;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Экраны «Перезапустите игру» и ошибки загрузки обновления. */
final class RestartPrompt {
    private static volatile boolean showing;

    private RestartPrompt() {
    }

    static void showUpdated() {
        // Recorded before any screen work, so the session is flagged even if the screen cannot
        // open.
        PackSync.markRestartRequired();
        showing = false;
        openMessage(
                "Обновление Kolos установлено.",
                "Перезапустите Minecraft.",
                "Новые файлы уже на диске. Игра подхватит их после рестарта."
        );
    }

    static void showNeedInject() {
        showing = false;
        openMessage(
                "Модпак Колос уже скачан.",
                "Перезапустите Minecraft, чтобы загрузить моды.",
                "Рестарт подключит kolos-pack через fabric.addMods. Повторно качать ничего не нужно."
        );
    }

    static void showDownloadError(String url, String detail) {
        // Null or blank values fall back to the default manifest address and a "no response" text,
        // so the message is never empty.
        String safeUrl = url == null || url.isBlank() ? "https://modpack.example/mods/manifest.json" : url;
        String safeDetail = detail == null || detail.isBlank() ? "нет ответа" : detail;
        showing = false;
        // Also passed to KolosErrors.loaderError; the on-screen text below adds advice to check
        // the connection.
        KolosErrors.loaderError(
                "Kolos Loader: не удалось скачать обновление",
                "Адрес: " + safeUrl + " (" + safeDetail + ")"
        );
        openError(
                "Kolos Loader: не удалось скачать обновление",
                "Адрес: " + safeUrl + " (" + safeDetail + "). Это не «не удалось загрузить ресурсы». Проверьте интернет и зайдите снова."
        );
    }

    /** Экран с просьбой перезапуска (печатается и в консоль). */
    private static void openMessage(String l1, String l2, String l3) {
        // Skips only while showing is still set; the public callers clear it just before calling.
        if (showing) return;
        showing = true;
        System.out.println("Kolos Loader: " + l1 + " " + l2);
        show(new RestartRequiredScreen(l1, l2, l3));
    }

    private static void openError(String title, String body) {
        if (showing) return;
        showing = true;
        System.out.println("Kolos Loader: " + title);
        System.out.println("Kolos Loader: " + body);
        show(new ErrorScreen(title, body));
    }

    private static void show(Screen screen) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Nothing is shown if no client instance exists yet.
            if (mc == null) return;
            // Queued onto the client thread so callers on other threads can use it.
            mc.execute(() -> {
                try {
                    // With neither a connection nor a level, the screen is set directly. Otherwise
                    // disconnect is given the screen as the place to land afterwards.
                    if (mc.getConnection() == null && mc.level == null) {
                        mc.setScreenAndShow(screen);
                    } else {
                        // В мире сначала отключаемся, затем показываем экран.
                        mc.disconnect(screen, false);
                    }
                } catch (Throwable t) {
                    // Failures inside the queued task are only logged, so the client thread keeps
                    // running.
                    KolosLog.LOG.warn("Kolos Loader: экран не открылся: {}", t.toString());
                }
            });
        } catch (Throwable t) {
            KolosLog.LOG.warn("Kolos Loader: нет клиента для экрана: {}", t.toString());
        }
    }

    /**
     * Three centered lines with restart and menu buttons. Esc goes through onClose to a fresh
     * title screen rather than back to the previous screen.
     */
    static final class RestartRequiredScreen extends Screen {
        private final String line1;
        private final String line2;
        private final String line3;

        private RestartRequiredScreen(String l1, String l2, String l3) {
            super(Component.literal(l1));
            line1 = l1;
            line2 = l2;
            line3 = l3;
        }

        @Override
        protected void init() {
            int cx = width / 2;
            int y = height / 2 + 16;
            // The buttons sit below the text, 240 wide and centered: restart at mid+16 (its
            // handler may end the JVM), and menu 26 pixels lower.
            addRenderableWidget(Button.builder(
                    Component.literal("Перезапустить Minecraft"),
                    b -> PackRelauncher.restartAfterUpdate()).bounds(cx - 120, y, 240, 20).build());
            addRenderableWidget(Button.builder(
                    Component.literal("В меню"),
                    b -> goTitle()).bounds(cx - 120, y + 26, 240, 20).build());
        }

        @Override
        public boolean shouldCloseOnEsc() {
            return true;
        }

        @Override
        public void onClose() {
            goTitle();
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            int cx = width / 2;
            int mid = height / 2;
            graphics.centeredText(font, line1, cx, mid - 36, 0xFFF0E6C8);
            graphics.centeredText(font, line2, cx, mid - 20, 0xFFF0E6C8);
            graphics.centeredText(font, line3, cx, mid - 4, 0xFFC8C8C8);
        }

        /**
         * Clears showing so that a later notice can open.
         */
        private void goTitle() {
            showing = false;
            if (minecraft != null) {
                minecraft.setScreenAndShow(new TitleScreen());
            }
        }
    }

    /** Экран ошибки с кнопкой «В меню». */
    private static final class ErrorScreen extends Screen {
        private final String body;

        private ErrorScreen(String title, String body) {
            super(Component.literal(title));
            this.body = body;
        }

        @Override
        protected void init() {
            // Clears showing before opening a fresh title screen, as goTitle does; Esc keeps the
            // default close.
            addRenderableWidget(Button.builder(Component.literal("В меню"), b -> {
                showing = false;
                if (minecraft != null) {
                    minecraft.setScreenAndShow(new TitleScreen());
                }
            }).bounds(width / 2 - 100, height / 2 + 40, 200, 20).build());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            graphics.centeredText(font, getTitle(), width / 2, height / 2 - 30, 0xFFFF5555);
            int y = height / 2 - 10;
            // The body is wrapped to the window width minus 80 and drawn 12 pixels per line,
            // starting 20 pixels below the red title.
            for (FormattedCharSequence line
                    : font.split(Component.literal(body), width - 80)) {
                graphics.centeredText(font, line, width / 2, y, 0xFFDDDDDD);
                y += 12;
            }
        }
    }
}
