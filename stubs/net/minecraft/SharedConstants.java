// Stand-in for the game's constants (the host is not served here): its version is the stand-in's.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return () -> "stand-in";
    }
}
