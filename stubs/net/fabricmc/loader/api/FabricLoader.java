// Stand-in for Fabric Loader's FabricLoader (the host is not served here): the game folder and the
// mods that the stand-in launcher found, by id and version.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public FabricLoader(Path gameDir, Map<String, String> versions) {
        this.gameDir = gameDir;
        // Built-in mods such as minecraft are not listed, unlike Fabric Loader.
        versions.forEach((id, version) -> mods.put(id, () -> () -> () -> version));
        instance = this;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
