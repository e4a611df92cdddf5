// Stand-in for the game's server address (the host is not served here).
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    /** HOST or HOST:PORT; the game's default port when none is given. */
    public static ServerAddress parseString(String address) {
        // A port that is not a number throws here; the game returns an invalid address instead.
        int colon = address.lastIndexOf(':');
        return colon < 0 ? new ServerAddress(address, 25565)
                : new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }
}
