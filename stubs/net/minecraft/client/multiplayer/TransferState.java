// Stand-in for the game's server-transfer state (the host is not served here).
package net.minecraft.client.multiplayer;

public final class TransferState {
}
