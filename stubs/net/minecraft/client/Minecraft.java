// Stand-in for the game client (the host is not served here): one screen at a time, a task queue
// run on the game thread, and the connection, world, server and player that the mod reads.
package net.minecraft.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.impl.launch.knot.KnotMixins;
import net.minecraft.CrashReport;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public ClientLevel level;

    private final User user;
    private final Window window = new Window(854, 480);
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private CrashReport delayedCrash;
    private volatile boolean running = true;

    public Minecraft(User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** With no screen and no world, the title screen is shown, as the game does. */
    public void setScreenAndShow(Screen screen) {
        if (screen == null && level == null) {
            screen = new TitleScreen();
        }
        gui.screen = screen;
        if (screen != null) {
            screen.init(this, window.width(), window.height());
        }
    }

    /** The stand-in server takes every join at once; JOIN fires when the player is in. */
    public void join(ServerData server) {
        connection = new ClientPacketListener(this);
        currentServer = server;
        level = new ClientLevel();
        setScreenAndShow(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, this);
    }

    public void disconnect(Screen next, boolean transferring) {
        connection = null;
        currentServer = null;
        level = null;
        setScreenAndShow(next);
    }

    public void delayCrash(CrashReport report) {
        if (KnotMixins.head(Minecraft.class, "delayCrash", report)) {
            return;
        }
        delayedCrash = report;
    }

    public void emergencySaveAndCrash(CrashReport report) {
        if (KnotMixins.head(Minecraft.class, "emergencySaveAndCrash", report)) {
            return;
        }
        // Unlike the game, no world is saved and no crash-reports file is written; the report only
        // goes to standard error.
        System.err.println("---- Minecraft Crash Report ----\n" + report.getTitle());
        report.getException().printStackTrace();
        System.exit(-1);
    }

    /** One pass of the game loop: a delayed crash goes off, then the queued tasks run. */
    public void tick() throws InterruptedException {
        if (delayedCrash != null) {
            emergencySaveAndCrash(delayedCrash);
        }
        for (Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS); task != null; task = tasks.poll()) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("Error executing task on Client");
                e.printStackTrace();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    public static final class Gui {
        private Screen screen;

        public Screen screen() {
            return screen;
        }
    }
}
