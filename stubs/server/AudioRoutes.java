/*
 * Stands in for the cloud service's file storage, where download links point — not app code.
 *
 * GET /audio/<name>?expires=<ms since the epoch> answers the bytes of a file FILES names
 * (audio/mpeg with its Content-Length; a Range of bytes=<from>-[<to>] gets 206 with
 * Content-Range, a range starting past the end 416), 400 once the link has expired, 404 for a
 * name FILES does not hold. A file's bytes are made up from its name and length. A test may stop
 * the next transfer of a file part way (STOPS): it then waits for sHold to open, or without sHold
 * breaks off there, as a server failing mid-transfer. RANGES records each request's Range header.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The audio files of the stub server. */
public final class AudioRoutes {
    private static final String PATH = "/audio/";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** File name to length in bytes; route groups put their files here. */
    public static final Map<String, Integer> FILES = new ConcurrentHashMap<String, Integer>();

    /** File name to the byte its next transfer stops at; tests put these. */
    public static final Map<String, Integer> STOPS = new ConcurrentHashMap<String, Integer>();

    /** While set, a stopped transfer waits until it opens; while null, it breaks off. */
    public static volatile CountDownLatch sHold;

    /** The Range header of each file request ("" without one), in order. */
    public static final List<String> RANGES = new CopyOnWriteArrayList<String>();

    private AudioRoutes() {
    }

    static void register(HttpServer server) {
        server.createContext(PATH, AudioRoutes::file);
    }

    /** @return the link to a file that works until the given time */
    public static String url(String name, long expires) {
        return StubServer.BASE + PATH + name + "?expires=" + expires;
    }

    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        String expires = StubServer.params(exchange.getRequestURI().getRawQuery()).get("expires");
        Integer length = FILES.get(name);
        if (length == null) {
            StubServer.send(exchange, 404, "text/plain", "no such file");
            return;
        }
        if (expires == null || !expires.matches("\\d+")
                || Long.parseLong(expires) < System.currentTimeMillis()) {
            StubServer.send(exchange, 400, "text/plain", "the link has expired");
            return;
        }
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        RANGES.add(range == null ? "" : range);
        Integer stop = STOPS.remove(name);
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            from = Long.parseLong(matcher.group(1));
            if (matcher.group(2).length() > 0) {
                to = Math.min(to, Long.parseLong(matcher.group(2)));
            }
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                StubServer.send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(matcher != null && matcher.matches() ? 206 : 200,
                to - from + 1);
        int seed = name.hashCode();
        byte[] buffer = new byte[8192];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long at = from; at <= to; ) {
                if (stop != null && at >= stop) {
                    CountDownLatch hold = sHold;
                    if (hold == null) {
                        return;
                    }
                    out.flush();
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    stop = null;
                }
                int count = (int) Math.min(buffer.length, to - at + 1);
                if (stop != null) {
                    count = (int) Math.min(count, stop - at);
                }
                for (int i = 0; i < count; i++) {
                    buffer[i] = (byte) (seed + at + i);
                }
                out.write(buffer, 0, count);
                at += count;
            }
        }
    }
}
