/*
 * Resolves the pack folders under the game directory reported by Fabric Loader: the root is
 * gameDir/kolos-pack and mods is its mods subfolder.
 */
package io.solvono;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class PackPaths {
    public static final String DIR = "kolos-pack";

    private PackPaths() {
    }

    public static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    public static Path root() {
        return gameDir().resolve(DIR);
    }

    public static Path mods() {
        return root().resolve("mods");
    }
}
