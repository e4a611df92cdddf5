/*
 * Reports client failures as JSON to an HTTP error API. Crashes, loader errors, disconnects and
 * uncaught exceptions all go through submit; the uncaught ones arrive through the default handler
 * that init installs. submit applies rate limits kept in static maps and counters, then builds the
 * payload from game state that each getter reads defensively. It hands the payload to a single
 * daemon thread, which posts to each endpoint in turn with one delayed retry pass. Throwables are
 * caught at each step, so reporting does not throw into the code that reports.
 */
package io.solvono;

import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.SharedConstants;
import net.minecraft.WorldVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.DisconnectionDetails;

/**
 * Отправляет ошибки клиента на API ошибок: {@code POST /api/errors}.
 */
public final class KolosErrors {
    /**
     * Endpoints are tried in order, and the first 2xx response stops the loop. The kolos.errors.url
     * property, when set, is the only endpoint, so runs and tests stay on this machine.
     */
    private static final List<String> ENDPOINTS = List.of(
            "https://mcserver.example/api/errors",
            "https://203.0.113.10.sslip.io/api/errors"
    );
    /**
     * Sent as the server field when no current server address is known, for example on the title
     * screen or when the client instance is unavailable.
     */
    private static final String DEFAULT_SERVER = "mcserver.example";

    /**
     * Character limit for the stacktrace field. MAX_FRAMES caps the number of "at" lines across
     * the whole cause chain.
     */
    private static final int MAX_STACK = 6000;
    private static final int MAX_FRAMES = 40;

    /** Не чаще одного отчёта одного типа за интервал (мс). */
    private static final long TYPE_GAP_MS = 5 * 60 * 1000L;
    /** Дубли по сигнатуре — дольше. */
    private static final long COALESCE_MS = 10 * 60 * 1000L;
    /** Лимит на сессию, чтобы не спамить API. */
    private static final int SESSION_LIMIT = 40;
    /** Минимальная пауза между любыми HTTP-отчётами. */
    private static final long MIN_SEND_GAP_MS = 15_000L;

    /**
     * One daemon thread runs all posts in order. Slow endpoints delay later reports but never
     * block the game thread, and the thread does not keep the JVM alive on exit.
     */
    private static final ScheduledExecutorService SENDER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "kolos-errors-sender");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Last-accepted timestamps, keyed by report type and by signature. Entries are added only for
     * accepted reports and never removed, so with the session limit each map holds at most 40
     * entries.
     */
    private static final Map<String, Long> lastByType = new ConcurrentHashMap<>();
    private static final Map<String, Long> lastBySig = new ConcurrentHashMap<>();
    /**
     * Count of reports accepted this session and the time of the last one. Both change only inside
     * synchronized submit.
     */
    private static volatile int sessionSent;
    private static volatile long lastSendAt;

    private KolosErrors() {
    }

    /** Глобальный перехват необработанных исключений на клиенте. */
    public static void init() {
        try {
            Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            // Skips the install when the current handler is already a CaptureHandler, so repeated
            // init calls don't stack wrappers.
            if (!(prev instanceof CaptureHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new CaptureHandler(prev));
            }
        } catch (Throwable ignored) {
        }
    }

    public static void crash(String title, Throwable t) {
        // The reason is the throwable's message, or its toString when the message is null or
        // blank.
        submit("CRASH", title == null ? "client crash" : title, reasonText(t), t, "");
    }

    public static void loaderError(String title, String body) {
        submit("CONNECT", title == null ? "loader error" : title, body, null, "");
    }

    /**
     * Uses the reason component's text and falls back to the details' toString when that is blank.
     * The type is DISCONNECT when a level is loaded and CONNECT otherwise. An empty reason
     * produces a message such as "connect without reason".
     */
    public static void disconnected(DisconnectionDetails details) {
        String reason = details != null && details.reason() != null
                ? details.reason().getString() : "";
        if (reason.isBlank() && details != null) {
            try {
                reason = details.toString();
            } catch (Throwable ignored) {
            }
        }
        String type = inGame() ? "DISCONNECT" : "CONNECT";
        submit(type, reason.isBlank() ? type.toLowerCase() + " without reason" : reason, reason, null, "");
    }

    /**
     * Reports the exception, then passes it to whatever handler was the default before, so earlier
     * handling still runs.
     */
    private static final class CaptureHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler prev;

        CaptureHandler(Thread.UncaughtExceptionHandler prev) {
            this.prev = prev;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            try {
                submit(
                        "EXCEPTION",
                        error == null ? "exception" : error.toString(),
                        "thread=" + thread.getName(),
                        error,
                        thread == null ? "" : thread.getName()
                );
            } catch (Throwable ignored) {
            }
            // Failures thrown by the previous handler are swallowed so they can't escape the
            // uncaught-exception handler.
            if (prev != null) {
                try {
                    prev.uncaughtException(thread, error);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Filters run in this order: a cap of 40 reports per session, a 15 s gap between any two
     * reports, 5 min per type, then 10 min per signature. Timestamps and the counter are updated
     * before the payload is built, so a report dropped later still uses its slot. It is synchronized
     * so that two threads reporting at once can't both pass the limits. All errors are swallowed,
     * because this runs inside crash handling.
     */
    private static synchronized void submit(String type, String message, String reason, Throwable t, String thread) {
        try {
            long now = System.currentTimeMillis();
            if (sessionSent >= SESSION_LIMIT) {
                return;
            }
            if (now - lastSendAt < MIN_SEND_GAP_MS) {
                return;
            }
            // For example, two EXCEPTION reports 20 s apart pass the 15 s global gap, but the
            // second is dropped by the 5 min type limit.
            Long prevType = lastByType.get(type);
            if (prevType != null && now - prevType < TYPE_GAP_MS) {
                return;
            }
            // If the signature is null because building it threw, only the session, global-gap and
            // type limits apply.
            String sig = signature(type, message, t);
            if (sig != null) {
                Long prevSig = lastBySig.get(sig);
                if (prevSig != null && now - prevSig < COALESCE_MS) {
                    return;
                }
            }
            lastByType.put(type, now);
            if (sig != null) {
                lastBySig.put(sig, now);
            }
            lastSendAt = now;
            sessionSent++;

            enqueue(payloadJson(type, message, reason, t, thread));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Joins the type, the first 150 characters of the message and, when a throwable is given, its
     * top frame cut to 120 characters. An example is
     * EXCEPTION|java.lang.NullPointerException|com.x.Foo.bar(Foo.java:10).
     */
    private static String signature(String type, String message, Throwable t) {
        try {
            String head = type + "|" + cut(message == null ? "" : message, 150);
            if (t != null) {
                StackTraceElement[] stack = t.getStackTrace();
                if (stack != null && stack.length > 0 && stack[0] != null) {
                    head += "|" + cut(stack[0].toString(), 120);
                }
            }
            return head;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Message and reason are cut to 4000 characters each. Without a stack trace, the thread name
     * is sent in the stacktrace field, and with neither the field is still sent as an empty
     * string.
     */
    private static String payloadJson(String type, String message, String reason, Throwable t, String thread) {
        JsonObject o = new JsonObject();
        o.addProperty("player", playerName());
        o.addProperty("mc", mcVersion());
        o.addProperty("loader", loaderVersion());
        o.addProperty("ts", Instant.now().toString());
        o.addProperty("type", type);
        o.addProperty("server", currentServer());
        o.addProperty("message", cut(message, 4000));
        o.addProperty("reason", cut(reason, 4000));
        String stack = t != null ? stacktrace(t) : "";
        if (!stack.isEmpty()) {
            o.addProperty("stacktrace", cut(stack, MAX_STACK));
        } else if (thread != null && !thread.isBlank()) {
            o.addProperty("stacktrace", "thread: " + thread);
        } else {
            o.addProperty("stacktrace", "");
        }
        return o.toString();
    }

    private static List<String> endpoints() {
        String url = System.getProperty("kolos.errors.url");
        return url == null || url.isBlank() ? ENDPOINTS : List.of(url);
    }

    private static void enqueue(String payload) {
        SENDER.execute(() -> send(payload, true));
    }

    /**
     * Tries each endpoint until one answers with a 2xx status. If none does and retry is true, one
     * more pass is scheduled 2 s later on the same thread. That pass doesn't schedule another, so
     * a payload gets at most two passes.
     */
    private static void send(String payload, boolean retry) {
        boolean ok = false;
        for (String endpoint : endpoints()) {
            if (post(endpoint, payload)) {
                ok = true;
                break;
            }
        }
        if (!ok && retry) {
            try {
                SENDER.schedule(() -> {
                    for (String endpoint : endpoints()) {
                        if (post(endpoint, payload)) {
                            break;
                        }
                    }
                }, 2, TimeUnit.SECONDS);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Builds a new HttpClient for each post and follows normal redirects. Any exception, including
     * a timeout, counts as failure, and only a final status from 200 to 299 counts as delivered.
     */
    private static boolean post(String url, String payload) {
        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(12))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "SolvoNo/" + loaderVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return res.statusCode() >= 200 && res.statusCode() < 300;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A loaded level is taken to mean the player is in a world.
     */
    private static boolean inGame() {
        try {
            Minecraft mc = Minecraft.getInstance();
            return mc != null && mc.level != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * This getter, like mcVersion and loaderVersion, returns an empty string on null or on any
     * exception, so the payload always has a string for these fields.
     */
    private static String playerName() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getUser() == null) {
                return "";
            }
            String name = mc.getUser().getName();
            return name == null ? "" : name;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String mcVersion() {
        try {
            WorldVersion v = SharedConstants.getCurrentVersion();
            return v != null && v.name() != null ? v.name() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String loaderVersion() {
        try {
            Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer("kolos-loader");
            if (mod.isEmpty()) {
                return "";
            }
            return mod.get().getMetadata().getVersion().getFriendlyString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String currentServer() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                return DEFAULT_SERVER;
            }
            ServerData data = mc.getCurrentServer();
            if (data == null || data.ip == null || data.ip.isBlank()) {
                return DEFAULT_SERVER;
            }
            return data.ip;
        } catch (Throwable ignored) {
            return DEFAULT_SERVER;
        }
    }

    private static String reasonText(Throwable t) {
        if (t == null) {
            return "";
        }
        String message = t.getMessage();
        return message != null && !message.isBlank() ? message : t.toString();
    }

    /**
     * Writes the throwable and then each cause, with each one's toString followed by its frames.
     * Frames are counted across the whole chain, so a 30-frame exception leaves 10 frames for its
     * cause, and the walk stops at 40. The result is also cut to MAX_STACK characters.
     */
    private static String stacktrace(Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            int frames = 0;
            for (Throwable cur = t; cur != null && frames < MAX_FRAMES; cur = cur.getCause()) {
                pw.append(cur.toString()).append('\n');
                StackTraceElement[] stack = cur.getStackTrace();
                if (stack == null) {
                    break;
                }
                for (StackTraceElement el : stack) {
                    if (el != null) {
                        pw.append("\tat ").append(el.toString()).append('\n');
                    }
                    if (++frames >= MAX_FRAMES) {
                        break;
                    }
                }
            }
            return cut(sw.toString(), MAX_STACK);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Null becomes an empty string, and longer text keeps its first max characters. For example, a
     * 5000-character message cut to 4000 keeps characters 0 to 3999.
     */
    private static String cut(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max);
    }
}
