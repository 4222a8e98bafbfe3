/*
 * Stand-in for the IPTV panel (Xtream-style API), for trying the app and for its tests:
 *   java stubs/panel/PanelServer.java PORT DATA_DIR
 * Listens on 127.0.0.1. DATA_DIR holds account.txt ("user password"), live_streams.json,
 * games.json, xmltv.xml, streams/ID.ts and any plain files (logos). In the JSON and XML files,
 * ${ORIGIN} becomes this server's address and ${TODAY} today's UTC date (yyyyMMdd).
 * A request that carries action= is the API, whatever its path.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class PanelServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Panel on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, Path data) throws IOException {
        Path dir = data.toAbsolutePath().normalize();
        String[] account = Files.readString(dir.resolve("account.txt")).trim().split("\\s+");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String origin = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            try {
                handle(ex, dir, account, origin);
            } catch (RuntimeException e) {
                send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, Path dir, String[] account, String origin) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        String[] live = path.split("/");
        boolean isLive = path.startsWith("/live/") && live.length == 5;
        // A request without action to any path other than /xmltv.php or a /live/ stream is served
        // as a plain file with no login check. So a bare login call to player_api.php gets a file
        // or a 404 here, where an Xtream-style panel answers with the account's user_info.
        boolean needsLogin = q.containsKey("action") || path.equals("/xmltv.php") || isLive;
        String user = isLive ? live[2] : q.get("username");
        String password = isLive ? live[3] : q.get("password");
        if (needsLogin && !(account[0].equals(user) && account[1].equals(password))) {
            send(ex, 401, "{\"user_info\":{\"auth\":0}}".getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        Path file;
        if (q.containsKey("action")) {
            // Every action is answered from a file named after it, so get_live_streams reads
            // live_streams.json. Filter parameters that an Xtream-style panel honours, such as
            // category_id, have no effect here.
            file = dir.resolve(q.get("action").replaceFirst("^get_", "") + ".json");
        } else if (path.equals("/xmltv.php")) {
            file = dir.resolve("xmltv.xml");
        } else if (isLive) {
            file = dir.resolve("streams").resolve(live[4]);
        } else {
            file = dir.resolve(path.substring(1)).normalize();
        }
        if (!file.startsWith(dir) || file.equals(dir.resolve("account.txt")) || !Files.isRegularFile(file)) {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        String name = file.getFileName().toString();
        byte[] body = Files.readAllBytes(file);
        if (name.endsWith(".json") || name.endsWith(".xml")) {
            String today = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
            body = new String(body, StandardCharsets.UTF_8).replace("${ORIGIN}", origin)
                    .replace("${TODAY}", today).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, body, name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".xml") ? "application/xml" : "application/json");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
