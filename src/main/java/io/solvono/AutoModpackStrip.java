/*
 * Removes files belonging to the automodpack mod from the game directory at startup: matching jars
 * in mods, the top-level automodpack folder, and any config entry whose name contains that word.
 * tryRemove runs every deletion step and then rechecks the disk. It writes a flag file under the
 * loader's config folder only when all steps succeeded and nothing is left. On later launches, the
 * flag plus a clean recheck make tryRemove return before deleting anything, and a leftover jar
 * brings back the full pass.
 */
package io.solvono;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Удаляет AutoModpack с клиента: jar'ы в mods, его папки и конфиги.
 * После успешной чистки пишет флаг, чтобы не перебирать mods каждый запуск.
 */
final class AutoModpackStrip {
    /**
     * Only the existence of this flag file is ever checked; the text written into it is never read
     * back.
     */
    private static final String FLAG = "automodpack-removed.flag";

    private AutoModpackStrip() {}

    static void tryRemove() {
        Path gameDir = PackPaths.gameDir();
        Path flag = flag();

        // Уже чистили и диск пуст — не трогаем папку mods каждый запуск
        if (Files.isRegularFile(flag) && !anyAutomodpackLeft(gameDir)) {
            return;
        }

        // The steps are combined with &= rather than &&, so every deletion step still runs after
        // an earlier one has failed.
        boolean ok = true;
        ok &= deleteMatchingJars(gameDir.resolve("mods"));
        ok &= deleteTree(gameDir.resolve("automodpack"));
        ok &= deleteTree(gameDir.resolve("config").resolve("automodpack"));
        // This also catches loose files such as an automodpack json directly in config. The folder
        // handled on the previous line is already gone by now, and deleteTree returns true for a
        // missing path.
        ok &= deleteIfNameContains(gameDir.resolve("config"), "automodpack");

        // The recheck catches a jar that survived or reappeared even though every step returned
        // true. A failed flag write is ignored, so the next launch simply runs the pass again.
        if (ok && !anyAutomodpackLeft(gameDir)) {
            try {
                Files.createDirectories(flag.getParent());
                Files.writeString(flag, "removed", StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
            KolosLog.LOG.info("Kolos Loader: AutoModpack снят с клиента");
        } else {
            KolosLog.LOG.info("Kolos Loader: AutoModpack ещё на диске, повторим позже");
        }
    }

    private static Path flag() {
        return FabricLoader.getInstance()
                .getConfigDir()
                .resolve("kolos-loader")
                .resolve(FLAG);
    }

    /**
     * Only the mods folder and the top-level automodpack folder are rechecked; config leftovers
     * don't count. If mods can't be listed, it is treated as holding nothing.
     */
    private static boolean anyAutomodpackLeft(Path gameDir) {
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> list = Files.list(mods)) {
                if (list.anyMatch(AutoModpackStrip::looksLikeAutomodpack)) {
                    return true;
                }
            } catch (IOException ignored) {
            }
        }
        return Files.exists(gameDir.resolve("automodpack"));
    }

    /**
     * Returns true when mods is missing, and false when the folder can't be listed or any one jar
     * can't be deleted. The listing is collected into a list before deleting, and the remaining
     * jars are still tried after a failure.
     */
    private static boolean deleteMatchingJars(Path mods) {
        if (!Files.isDirectory(mods)) return true;
        boolean ok = true;
        try (Stream<Path> list = Files.list(mods)) {
            for (Path p : list.filter(AutoModpackStrip::looksLikeAutomodpack).toList()) {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    ok = false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return ok;
    }

    /**
     * The match is made on the lowercased file name, so needle must be given in lowercase. Each
     * matching entry, file or folder, goes through deleteTree, and one failure makes the result
     * false without stopping the loop.
     */
    private static boolean deleteIfNameContains(Path configDir, String needle) {
        if (!Files.isDirectory(configDir)) return true;
        boolean ok = true;
        try (Stream<Path> list = Files.list(configDir)) {
            for (Path p : list.toList()) {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (n.contains(needle)) {
                    ok &= deleteTree(p);
                }
            }
        } catch (IOException e) {
            return false;
        }
        return ok;
    }

    /**
     * A missing root counts as success. Sorting by name count in descending order puts
     * root/a/b.json before root/a and root/a before root. Entries at the same depth can't contain
     * each other, so their relative order doesn't matter.
     */
    private static boolean deleteTree(Path root) {
        if (!Files.exists(root)) return true;
        try (Stream<Path> walk = Files.walk(root)) {
            boolean ok = true;
            // Сначала самые глубокие пути, чтобы папки были пусты к моменту удаления
            for (Path p : walk.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    ok = false;
                }
            }
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A name containing kolos-loader is never matched, so this loader's own jar survives even if
     * its name also mentions automodpack. The accepted endings cover active jars, disabled jars
     * and partial downloads. For example, automodpack-fabric.JAR matches after lowercasing, while
     * automodpack.zip does not.
     */
    private static boolean looksLikeAutomodpack(Path p) {
        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.contains("kolos-loader")) return false;
        if (!name.contains("automodpack")) return false;
        return name.endsWith(".jar") || name.endsWith(".jar.disabled") || name.endsWith(".part");
    }
}
