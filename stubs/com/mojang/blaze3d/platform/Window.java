// Stand-in for the game's window (the host is not served here): only its size, which screens lay
// out against; nothing is rendered.
package com.mojang.blaze3d.platform;

public record Window(int width, int height) {
}
