/*
 * Brings the pack's mods folder in line with a JSON manifest fetched over HTTP, whose "files"
 * entries each give a path, size and sha1. syncNow walks the entries in order, downloads every
 * file whose size or hash differs, deletes files the manifest no longer lists, and only then keeps
 * a copy of the manifest in the pack root. diskReady later reads that kept copy to check the
 * folder by size alone, with no network. A restart mark file in the pack root and a static flag
 * together record a restart request, and clearStaleRestart drops only a mark this session did not
 * set.
 */
package io.solvono;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/** Сверяет модпак в kolos-pack/mods с манифестом сервера и докачивает отличия. */
final class PackSync {
    /**
     * Used when kolos.pack.url is unset; each listed path is resolved against whichever manifest
     * URL is used, so the files sit beside it.
     */
    private static final String DEFAULT_URL = "https://modpack.example/mods/manifest.json";
    private static final String MANIFEST = "manifest.json";
    /**
     * Only the file's existence is read back, never its content.
     */
    private static final String RESTART_MARK = "restart-required";

    /** Set when this session asked for a restart, so its own mark is never taken for a stale one. */
    private static volatile boolean restartThisSession;

    private PackSync() {
    }

    /** Ход сверки для экрана загрузки. */
    interface Progress {
        /**
         * Called at most once per sync, just before the first download.
         */
        void title(String t);

        /**
         * done is the 1-based entry index; each entry is reported with false when checked, then
         * again with true when it has to be fetched.
         */
        void accept(String label, int done, int total, boolean downloading);

        /**
         * The share of the file's declared size read so far, sent only when that size is above
         * zero.
         */
        void percent(int p);
    }

    /**
     * Either failed, with the URL and message of the error, or a success whose wroteBytes says
     * whether a download, a deletion or a new kept manifest changed the disk.
     */
    static final class Result {
        final boolean failed;
        final String errorUrl;
        final String errorDetail;
        final boolean wroteBytes;

        private Result(boolean failed, String errorUrl, String errorDetail, boolean wroteBytes) {
            this.failed = failed;
            this.errorUrl = errorUrl;
            this.errorDetail = errorDetail;
            this.wroteBytes = wroteBytes;
        }
    }

    /**
     * The manifest comes from the kolos.pack.url property when it is set, so runs and tests can
     * point it at this machine. Any I/O error, a non-2xx status or a wrong hash ends the sync as
     * failed, naming the URL in flight.
     */
    static Result syncNow(Progress progress) throws InterruptedException {
        String manifestUrl = System.getProperty("kolos.pack.url", DEFAULT_URL);
        // url follows the request in flight, so the catch below names the file being fetched or
        // else the manifest URL.
        String url = manifestUrl;
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        Path mods = PackPaths.mods();
        try {
            byte[] manifest;
            // The raw bytes are kept so they can be compared byte for byte with the kept copy at
            // the end.
            try (InputStream in = get(client, url)) {
                manifest = in.readAllBytes();
            }
            JsonArray files = files(new String(manifest, StandardCharsets.UTF_8));
            Files.createDirectories(mods);
            // Holds normalized targets, so they match the paths Files.walk yields under mods in
            // removeUnlisted.
            Set<Path> listed = new HashSet<>();
            boolean wrote = false;
            for (int i = 0; i < files.size(); i++) {
                JsonObject file = files.get(i).getAsJsonObject();
                String path = file.get("path").getAsString();
                // Normalizing makes "sub/../a.jar" and "a.jar" the same entry, mods/a.jar.
                Path target = mods.resolve(path).normalize();
                listed.add(target);
                progress.accept(path, i + 1, files.size(), false);
                long size = file.get("size").getAsLong();
                String sha1 = file.get("sha1").getAsString();
                // The size is compared first so a file of the wrong length is never hashed; the
                // hex is compared ignoring case.
                if (Files.isRegularFile(target) && Files.size(target) == size
                        && sha1Hex(Files.readAllBytes(target)).equalsIgnoreCase(sha1)) {
                    continue;
                }
                // Nothing was fetched before this file, so the headline switches only once.
                if (!wrote) {
                    progress.title(PackDownloadScreen.TITLE_PACK);
                }
                progress.accept(path, i + 1, files.size(), true);
                url = URI.create(manifestUrl).resolve(path).toString();
                download(client, url, target, size, sha1, progress);
                // Reached only when download returned; a failed one throws into the catch.
                wrote = true;
            }
            // From here on a failure is not blamed on the last file's URL.
            url = manifestUrl;
            // Runs only after every entry is in place, so a sync that fails midway deletes
            // nothing.
            wrote |= removeUnlisted(mods, listed);
            Path kept = PackPaths.root().resolve(MANIFEST);
            // The manifest is kept last, so diskReady never sees a new manifest before all its
            // files are on disk.
            if (!Files.isRegularFile(kept) || !Arrays.equals(Files.readAllBytes(kept), manifest)) {
                Files.write(kept, manifest);
                wrote = true;
            }
            KolosLog.LOG.info("Kolos Loader: пак сверен, файлов {}, изменён={}", files.size(), wrote);
            return new Result(false, null, null, wrote);
        } catch (IOException e) {
            // getMessage can be null, so the exception's own string is the fallback detail.
            return new Result(true, url, Objects.toString(e.getMessage(), e.toString()), false);
        }
    }

    /** The kept manifest exists and every file it lists is in the pack folder with its size. */
    static boolean diskReady() {
        // Checks sizes only, not hashes; any I/O error or malformed manifest counts as not ready.
        try {
            Path kept = PackPaths.root().resolve(MANIFEST);
            if (!Files.isRegularFile(kept)) {
                return false;
            }
            for (JsonElement element : files(Files.readString(kept))) {
                JsonObject file = element.getAsJsonObject();
                Path path = PackPaths.mods().resolve(file.get("path").getAsString());
                if (!Files.isRegularFile(path) || Files.size(path) != file.get("size").getAsLong()) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    static void markRestartRequired() {
        // The flag is set before the disk write, so this session still asks for a restart even
        // when writing the mark fails.
        restartThisSession = true;
        try {
            Files.createDirectories(PackPaths.root());
            Files.writeString(mark(), "restart");
        } catch (IOException e) {
            KolosLog.LOG.warn("Kolos Loader: отметка перезапуска не записана: {}", e.toString());
        }
    }

    /** The mark on disk keeps asking for a restart in a later session started without the pack. */
    static boolean needsRestartThisSession() {
        return restartThisSession || Files.exists(mark());
    }

    static void clearStaleRestart() {
        // A mark set by this session is kept; PackSyncTest checks that mark-then-clear leaves it.
        if (restartThisSession) {
            return;
        }
        try {
            Files.deleteIfExists(mark());
        } catch (IOException e) {
            KolosLog.LOG.warn("Kolos Loader: старая отметка перезапуска не снята: {}", e.toString());
        }
    }

    private static Path mark() {
        return PackPaths.root().resolve(RESTART_MARK);
    }

    private static JsonArray files(String manifest) {
        return JsonParser.parseString(manifest).getAsJsonObject().getAsJsonArray("files");
    }

    /**
     * A status outside 200..299 closes the body and throws "HTTP " plus the code, e.g. "HTTP 404",
     * which becomes errorDetail; otherwise the caller owns and closes the stream.
     */
    private static InputStream get(HttpClient client, String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build();
        HttpResponse<InputStream> res = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            res.body().close();
            throw new IOException("HTTP " + res.statusCode());
        }
        return res.body();
    }

    /**
     * The bytes go to a .part file that is moved into place only when whole and matching, so a
     * broken download never stands under the real name.
     */
    private static void download(HttpClient client, String url, Path target, long size, String sha1,
                                 Progress progress) throws IOException, InterruptedException {
        Files.createDirectories(target.getParent());
        // mods/a.jar is written as mods/a.jar.part in the same folder.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        MessageDigest digest = sha1();
        try (InputStream in = get(client, url); OutputStream out = Files.newOutputStream(part)) {
            byte[] buf = new byte[64 * 1024];
            long done = 0;
            // Streams 64 KiB at a time into both the file and the digest; with a 200000-byte file,
            // after 65536 bytes percent gets 65536*100/200000 = 32.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                done += n;
                // Guards against dividing by zero for an empty file.
                if (size > 0) {
                    progress.percent((int) (done * 100 / size));
                }
            }
        }
        // Checked after both streams are closed; on a mismatch the part file is deleted so nothing
        // is left behind.
        if (!HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(sha1)) {
            Files.deleteIfExists(part);
            throw new IOException("SHA-1 не совпал");
        }
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Walks mods recursively and collects the unlisted regular files before deleting any, so
     * nothing is removed while the walk is open; folders stay, and true means at least one file
     * went.
     */
    private static boolean removeUnlisted(Path mods, Set<Path> listed) throws IOException {
        List<Path> stale;
        try (Stream<Path> walk = Files.walk(mods)) {
            stale = walk.filter(Files::isRegularFile).filter(p -> !listed.contains(p)).toList();
        }
        for (Path p : stale) {
            Files.delete(p);
        }
        return !stale.isEmpty();
    }

    private static String sha1Hex(byte[] bytes) {
        return HexFormat.of().formatHex(sha1().digest(bytes));
    }

    /**
     * A new digest on each call, as MessageDigest keeps state between updates; every Java platform
     * must provide SHA-1, so the catch is not expected to run.
     */
    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
