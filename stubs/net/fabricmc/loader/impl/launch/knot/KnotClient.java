// Stand-in for Fabric Loader's client launcher (the host is not served here). It finds the mods,
// applies their mixins, starts the stand-in game, calls the client entrypoints and runs the game
// loop on the main thread, printing the open screen as text and reading a player's commands.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

public final class KnotClient {
    private KnotClient() {
    }

    public static void main(String[] args) throws Exception {
        Minecraft mc = launch(args);
        Thread input = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    mc.execute(() -> command(mc, command));
                }
            } catch (IOException ignored) {
            }
        }, "console");
        input.setDaemon(true);
        input.start();
        String shown = "";
        while (mc.isRunning()) {
            String text = screenText(mc.gui.screen());
            if (!text.equals(shown)) {
                System.out.println(text);
                shown = text;
            }
            mc.tick();
        }
        System.exit(0);
    }

    /** Everything up to the title screen: mods, mixins, the game, the client entrypoints. */
    public static Minecraft launch(String... args) throws Exception {
        Path gameDir = Path.of(option(args, "--gameDir", ".")).toAbsolutePath().normalize();
        Map<String, String> versions = new LinkedHashMap<>();
        List<JsonObject> loaded = new ArrayList<>();
        Enumeration<URL> found = KnotClient.class.getClassLoader().getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            JsonObject mod = modJson(found.nextElement().openStream());
            loaded.add(mod);
            versions.put(mod.get("id").getAsString(), mod.get("version").getAsString());
        }
        List<Path> places = new ArrayList<>(List.of(gameDir.resolve("mods")));
        for (String place : System.getProperty("fabric.addMods", "").split(File.pathSeparator)) {
            if (!place.isBlank()) {
                places.add(Path.of(place));
            }
        }
        // Jars in the mods folder or named in fabric.addMods only add their id and version to
        // FabricLoader in this stub; only classpath mods in loaded get their mixins and client
        // entrypoints applied, unlike Fabric Loader, which loads jar mods in full.
        for (Path place : places) {
            for (Path jar : jars(place)) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry entry = zip.getEntry("fabric.mod.json");
                    if (entry != null) {
                        JsonObject mod = modJson(zip.getInputStream(entry));
                        versions.put(mod.get("id").getAsString(), mod.get("version").getAsString());
                    }
                }
            }
        }
        new FabricLoader(gameDir, versions);
        for (JsonObject mod : loaded) {
            for (JsonElement config : list(mod, "mixins")) {
                KnotMixins.apply(config.getAsString());
            }
        }
        Minecraft mc = new Minecraft(new User(option(args, "--username", "Player")));
        for (JsonObject mod : loaded) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            // Only the client entrypoints are called here; Fabric Loader also runs each mod's main
            // entrypoints before the client ones, and this stub skips them.
            for (JsonElement entrypoint : entrypoints == null ? List.<JsonElement>of() : list(entrypoints, "client")) {
                ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance())
                        .onInitializeClient();
            }
        }
        mc.setScreenAndShow(new TitleScreen());
        return mc;
    }

    /** One thing a player does, typed as a line; runs on the game thread. */
    public static void command(Minecraft mc, String line) {
        String[] words = line.trim().split(" ", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        Screen screen = mc.gui.screen();
        switch (words[0]) {
            case "connect" -> ConnectScreen.startConnecting(screen, mc, ServerAddress.parseString(arg),
                    new ServerData(arg, arg), false, null);
            case "click" -> {
                Button button = screen == null ? null : screen.buttons().stream()
                        .filter(b -> b.getMessage().getString().equals(arg)).findFirst().orElse(null);
                if (button == null) {
                    System.out.println("no button: " + arg);
                } else {
                    button.onPress();
                }
            }
            case "esc" -> {
                if (screen != null && screen.shouldCloseOnEsc()) {
                    screen.onClose();
                }
            }
            case "disconnect" -> {
                if (mc.getConnection() == null) {
                    System.out.println("not connected");
                } else {
                    mc.getConnection().onDisconnect(new DisconnectionDetails(Component.literal(arg)));
                }
            }
            case "crash" -> mc.delayCrash(new CrashReport(arg, new IllegalStateException(arg)));
            case "quit" -> mc.stop();
            default -> System.out.println("commands: connect HOST[:PORT], click LABEL, esc, disconnect REASON, crash TITLE, quit");
        }
    }

    /** The open screen as a player reads it: its title, the text it draws and its buttons. */
    public static String screenText(Screen screen) {
        if (screen == null) {
            return "== in game ==";
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0);
        return "== " + screen.getTitle().getString() + " ==\n" + String.join("\n", graphics.lines());
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }

    private static JsonObject modJson(InputStream in) throws IOException {
        try (in) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static Iterable<JsonElement> list(JsonObject json, String name) {
        return json.has(name) ? json.getAsJsonArray(name) : List.of();
    }

    /** A folder gives its .jar files, a jar itself; anything else gives none. */
    private static List<Path> jars(Path place) throws IOException {
        if (Files.isDirectory(place)) {
            try (Stream<Path> list = Files.list(place)) {
                return list.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
            }
        }
        return Files.isRegularFile(place) ? List.of(place) : List.of();
    }
}
