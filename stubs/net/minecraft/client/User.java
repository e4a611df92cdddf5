// Stand-in for the game's signed-in player (the host and sign-in are not served here).
package net.minecraft.client;

public final class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
