/*
 * Stand-in for the stories library's backend server (story groups, rich HTML pages,
 * media files, tracking), for tests and the example on this machine.
 * It serves only what its data folder holds and what it was sent.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoriesServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir;
    private final List<String> events = new ArrayList<>();

    private StoriesServer(HttpServer http, ExecutorService pool, File dataDir) {
        this.http = http;
        this.pool = pool;
        this.dataDir = dataDir;
    }

    public static StoriesServer start(int port, File dataDir) {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        StoriesServer server = new StoriesServer(http, pool, dataDir);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            byte[] body = readAll(ex.getRequestBody());
            File file;
            if (method.equals("POST") && path.startsWith("/stories/")
                    && (file = find("stories", path.substring(9), ".json")) != null) {
                String host = baseUrl().substring(0, baseUrl().length() - 1);
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                send(ex, 200, "application/json; charset=utf-8", utf8(json.replace("{host}", host)));
            } else if (method.equals("GET") && path.startsWith("/html/")
                    && (file = find("html", path.substring(6), ".html")) != null) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
            } else if (method.equals("GET") && path.startsWith("/media/")
                    && (file = find("media", path.substring(7), "")) != null) {
                String name = file.getName();
                String type = name.endsWith(".png") ? "image/png"
                        : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
                send(ex, 200, type, Files.readAllBytes(file.toPath()));
            } else if (method.equals("POST") && path.equals("/track")) {
                synchronized (events) {
                    events.add(new String(body, StandardCharsets.UTF_8));
                }
                send(ex, 200, "application/json", utf8("{}"));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", utf8("not found"));
            }
        } finally {
            ex.close();
        }
    }

    // The file data/{dir}/{name}{ext} if the name is allowed and the file exists, else null.
    // Names are letters, digits, '-' and '_'; media names (empty ext) may also hold dots, not "..".
    private File find(String dir, String name, String ext) {
        boolean ok = ext.isEmpty()
                ? name.matches("[A-Za-z0-9._-]+") && !name.contains("..")
                : name.matches("[A-Za-z0-9_-]+");
        File file = new File(new File(dataDir, dir), name + ext);
        return ok && file.isFile() ? file : null;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 means an empty body with Content-Length 0 (0 would mean chunked)
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
