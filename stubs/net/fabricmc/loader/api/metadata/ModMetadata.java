// Stand-in for Fabric Loader's ModMetadata (the host is not served here).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

@FunctionalInterface
public interface ModMetadata {
    Version getVersion();
}
