// Stand-in for the game's connection listener (the host is not served here): the server dropping
// the client ends here, and the game shows the reason.
package net.minecraft.client.multiplayer;

import net.fabricmc.loader.impl.launch.knot.KnotMixins;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.DisconnectionDetails;

public abstract class ClientCommonPacketListenerImpl {
    protected final Minecraft minecraft;

    protected ClientCommonPacketListenerImpl(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onDisconnect(DisconnectionDetails details) {
        if (KnotMixins.head(ClientCommonPacketListenerImpl.class, "onDisconnect", details)) {
            return;
        }
        minecraft.disconnect(new Screen(details.reason()) {
        }, false);
    }
}
