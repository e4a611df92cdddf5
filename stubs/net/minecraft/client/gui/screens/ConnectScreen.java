// Stand-in for the game's connecting screen (the host and the game's server are not served here):
// the join succeeds at once.
package net.minecraft.client.gui.screens;

import net.fabricmc.loader.impl.launch.knot.KnotMixins;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    public ConnectScreen() {
        super(Component.literal("Connecting to the server..."));
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, TransferState transfer) {
        if (KnotMixins.head(ConnectScreen.class, "startConnecting", parent, minecraft, address, data, quickPlay, transfer)) {
            return;
        }
        minecraft.setScreenAndShow(new ConnectScreen());
        minecraft.join(data);
    }
}
