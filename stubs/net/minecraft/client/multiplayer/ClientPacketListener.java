// Stand-in for the game's play connection (the host and the game's server are not served here):
// it records what the client sends.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    public record Sent(Identifier channel, byte[] bytes) {
    }

    private final List<Sent> sent = new CopyOnWriteArrayList<>();

    public ClientPacketListener(Minecraft minecraft) {
        super(minecraft);
    }

    public void send(Identifier channel, byte[] bytes) {
        sent.add(new Sent(channel, bytes));
    }

    public List<Sent> sent() {
        return sent;
    }
}
