// Stand-in for the game's version (the host is not served here).
package net.minecraft;

@FunctionalInterface
public interface WorldVersion {
    String name();
}
