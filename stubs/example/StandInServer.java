// Stand-in for the two servers the mod talks to, which cannot be had here: the pack host (the files
// of a folder over GET, such as mods/manifest.json and the files it lists) and the errors API
// (POST /api/errors, each body printed on one line and answered 204). Loopback only.
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class StandInServer {
    /** The error reports received, in order. */
    public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

    private final HttpServer server;

    public StandInServer(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/errors", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(body.replace('\n', ' '));
            reports.add(body);
            answer(exchange, 204, null);
        });
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = exchange.getRequestMethod().equals("GET") && file.startsWith(root) && Files.isRegularFile(file);
            answer(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : null);
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** FOLDER [PORT]: serves FOLDER and takes error reports on 127.0.0.1:PORT (8099 by default). */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8099);
        System.out.println("serving " + Path.of(args[0]).toAbsolutePath() + " on http://127.0.0.1:" + server.port());
    }
}
