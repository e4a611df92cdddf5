/*
 * Relaunches the game as a new JVM process, optionally pointing fabric.addMods at the pack's mods
 * folder, and then exits the current one. restartAfterUpdate chooses between a plain restart and
 * one with the pack folder. restartJvm builds the command and starts it in the game directory with
 * inherited console streams. The command is copied from the running process's own command line
 * when available; otherwise it is rebuilt from JVM properties. If the start fails, the updated
 * prompt is shown so the player can restart by hand.
 */
package io.solvono;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Перезапуск JVM автоматически, при неудаче просим игрока самого. */
final class PackRelauncher {
    private PackRelauncher() {
    }

    static boolean alreadyDiscoveringPack() {
        String prop = System.getProperty("fabric.addMods", "");
        // A substring match on the folder name, so "-Dfabric.addMods=/game/kolos-pack/mods" gives
        // true.
        return prop.contains(PackPaths.DIR);
    }

    /** Пак на диске или уже подключён — перезапуск с папкой пака в fabric.addMods. */
    static void restartAfterUpdate() {
        // Only when the pack is neither on disk nor already discovered is null passed. Any
        // existing -Dfabric.addMods is then dropped from the copied arguments.
        if (!PackSync.diskReady() && !alreadyDiscoveringPack()) {
            restartJvm(null);
            return;
        }
        restartWithPackFolder();
    }

    static void restartWithPackFolder() {
        restartJvm(PackPaths.mods().toAbsolutePath().normalize());
    }

    private static void restartJvm(Path packMods) {
        System.out.println("Kolos Loader: перезапускаю игру…");
        KolosLog.LOG.info("Kolos Loader: relaunch addMods={}", packMods);
        try {
            List<String> cmd = buildCommand(packMods);
            // Only the first eight tokens are logged, which keeps long classpaths out of the log.
            KolosLog.LOG.info("Kolos Loader: cmd {}", String.join(" ", cmd.stream().limit(8).toList()));
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(PackPaths.gameDir().toAbsolutePath().toFile());
            pb.inheritIO();
            pb.start();
            // Reached only after the child has started; it keeps the inherited console while this
            // JVM ends.
            System.exit(0);
        } catch (Throwable t) {
            KolosLog.LOG.warn("Kolos Loader: автоперезапуск не вышел: {}", t.toString());
            System.out.println("Kolos Loader: закройте игру и запустите снова.");
            try {
                // showUpdated clears the showing flag first, so the prompt can open again. Its
                // failures are swallowed because this process is still running.
                RestartPrompt.showUpdated();
            } catch (Throwable ignored) {
            }
        }
    }

    private static List<String> buildCommand(Path packMods) {
        String addMods = packMods == null ? null : "-Dfabric.addMods=" + packMods;
        Optional<String> command = ProcessHandle.current().info().command();
        Optional<String[]> argv = ProcessHandle.current().info().arguments();
        // This path needs both the command and the arguments from ProcessHandle, and a command
        // that looks like a java binary. Otherwise the fallback below is used.
        if (command.isPresent() && argv.isPresent() && looksLikeJava(command.get())) {
            List<String> cmd = new ArrayList<>();
            cmd.add(command.get());
            boolean replaced = false;
            for (String arg : argv.get()) {
                // Each existing addMods argument is replaced in place by the new value, or dropped
                // when addMods is null.
                if (arg.startsWith("-Dfabric.addMods=")) {
                    if (addMods != null) {
                        cmd.add(addMods);
                        replaced = true;
                    }
                    continue;
                }
                cmd.add(arg);
            }
            if (addMods != null && !replaced) {
                // Inserted right after the executable, so it sits among the JVM options ahead of
                // the main class.
                cmd.add(1, addMods);
            }
            return cmd;
        }

        // Запасной путь: собираем команду из свойств текущей JVM.
        List<String> cmd = new ArrayList<>();
        // getInputArguments holds only JVM options, so the classpath and main class are added from
        // system properties below.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        boolean replaced = false;
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-Dfabric.addMods=")) {
                if (addMods != null) {
                    cmd.add(addMods);
                    replaced = true;
                }
                continue;
            }
            cmd.add(arg);
        }
        if (addMods != null && !replaced) {
            // Appended while the list still holds only JVM options, ahead of -cp.
            cmd.add(addMods);
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        String sun = System.getProperty("sun.java.command");
        if (sun != null && !sun.isBlank()) {
            // sun.java.command is split on spaces into the main class and its arguments; when it
            // is absent or blank, KnotClient is used as the main class.
            cmd.addAll(List.of(sun.split(" ")));
        } else {
            cmd.add("net.fabricmc.loader.impl.launch.knot.KnotClient");
        }
        return cmd;
    }

    /**
     * Decides by name only; for example, "C:\jdk\bin\javaw.exe" matches through the "\java" check.
     */
    private static boolean looksLikeJava(String command) {
        String lower = command.toLowerCase(Locale.ROOT);
        return lower.endsWith("java")
                || lower.endsWith("java.exe")
                || lower.contains("/java")
                || lower.contains("\\java");
    }
}
