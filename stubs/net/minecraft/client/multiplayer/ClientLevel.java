// Stand-in for the game's client world (the host is not served here): only whether one is loaded.
package net.minecraft.client.multiplayer;

public final class ClientLevel {
}
