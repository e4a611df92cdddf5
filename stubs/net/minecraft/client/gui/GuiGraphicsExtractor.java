// Stand-in for the game's draw list (the host and its renderer are not served here): it keeps the
// text drawn, in order; fills are not rendered.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GuiGraphicsExtractor {
    private final List<String> lines = new ArrayList<>();

    /**
     * Position and color are dropped, unlike the game's draw.
     */
    public void centeredText(Font font, String text, int x, int y, int color) {
        lines.add(text);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, text.text(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public List<String> lines() {
        return lines;
    }
}
