// Stand-in for the game's formatted line of text (the host is not served here): plain text only.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
