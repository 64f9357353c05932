/*
 * Stand-in for the panel's own server, which can't be had here. Written from the app's calls alone
 * (Api.kt, Imagenes.kt, Queue.kt and MainActivity), with the JDK alone:
 *   POST /api/login   {"password": key}: 200 and a session cookie when key is the one given at the
 *                     start, 401 otherwise.
 *   GET  /priv/<path> with that cookie: the file <path> of the data folder, 404 when there is none;
 *                     401 without the cookie.
 *   POST /api/outbox  with that cookie: keeps the body as one line of outbox.jsonl in the data
 *                     folder and answers 200; 401 without the cookie.
 * Run: java stubs/PanelServer.java PORT FOLDER KEY
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PanelServer {
    private static final String COOKIE = "panel_session";

    private PanelServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        System.out.println("Panel server stand-in on port " + server.getAddress().getPort() + ", serving " + args[1]);
    }

    /** Starts the server on port (0 takes a free one) and returns it, running. */
    public static HttpServer start(int port, Path folder, String key) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        Set<String> sessions = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);

        server.createContext("/api/login", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(ex.getRequestMethod()) || !key.equals(password(body))) {
                text(ex, 401, "no");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
            answer(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        });

        server.createContext("/priv/", ex -> {
            if (!sessions.contains(session(ex))) {
                text(ex, 401, "no");
                return;
            }
            Path file = root.resolve(ex.getRequestURI().getPath().substring("/priv/".length())).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                text(ex, 404, "not found");
                return;
            }
            String name = file.getFileName().toString();
            String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            answer(ex, 200, type, Files.readAllBytes(file));
        });

        server.createContext("/api/outbox", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!sessions.contains(session(ex)) || !"POST".equals(ex.getRequestMethod())) {
                text(ex, 401, "no");
                return;
            }
            synchronized (sessions) {
                Files.write(root.resolve("outbox.jsonl"), (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        });

        server.createContext("/", ex -> text(ex, 404, "not found"));
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void text(HttpExchange ex, int code, String text) throws IOException {
        answer(ex, code, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The value of the session cookie that the request carries, or "". */
    private static String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String p = pair.trim();
                if (p.startsWith(COOKIE + "=")) return p.substring(COOKIE.length() + 1);
            }
        }
        return "";
    }

    /** The string value of "password" in the JSON object that the app posts, or null. */
    private static String password(String json) {
        int i = json.indexOf("\"password\"");
        if (i < 0) return null;
        i = json.indexOf('"', json.indexOf(':', i + 10) + 1);
        if (i < 0) return null;
        StringBuilder value = new StringBuilder();
        for (i = i + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return value.toString();
            if (c != '\\') { value.append(c); continue; }
            char e = json.charAt(++i);
            switch (e) {
                case 'b': value.append('\b'); break;
                case 'f': value.append('\f'); break;
                case 'n': value.append('\n'); break;
                case 'r': value.append('\r'); break;
                case 't': value.append('\t'); break;
                case 'u': value.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                default: value.append(e);
            }
        }
        return null;
    }
}
