// Stand-in for Fabric Loader's Version (the host is not served here).
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
    String getFriendlyString();
}
