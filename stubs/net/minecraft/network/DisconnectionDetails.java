// Stand-in for the game's disconnect details (the host is not served here).
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public record DisconnectionDetails(Component reason) {
}
