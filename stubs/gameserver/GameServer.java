// Stand-in for the game's server: answers every path the app calls, on 127.0.0.1 at a free port.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Local game server for runs and tests. Replies come from the data files next to this class; a
 * "{base}" in them becomes this server's own address. Event and register requests are recorded.
 */
public class GameServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final HttpServer server;
    private final String endpoint;
    private final List<String> recorded = new ArrayList<>();
    private final Map<String, String> links = new HashMap<>();
    private volatile boolean crossSell = true;

    private GameServer(HttpServer server) {
        this.server = server;
        this.endpoint = "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server on a free port, served by daemon threads. */
    public static GameServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        GameServer game = new GameServer(http);
        http.createContext("/", game::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gameserver");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return game;
    }

    /** "127.0.0.1:port", the value for Config.ENDPOINT. */
    public String getEndpoint() {
        return endpoint;
    }

    public void stop() {
        server.stop(0);
    }

    /** Every event.php and register.php request so far, as "path?k=v&k=v" with decoded values. */
    public synchronized List<String> getRecorded() {
        return new ArrayList<>(recorded);
    }

    /** Off: the three cross-sell endpoints answer {"status":0}. */
    public void setCrossSell(boolean on) {
        crossSell = on;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String raw = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parse(raw);
            if ("POST".equals(ex.getRequestMethod())) {
                params.putAll(parse(body));
            }
            String base = "http://" + endpoint;
            switch (path) {
                case "":
                    send(ex, 200, TEXT, "ok");
                    break;
                case "quiz_update.php":
                case "quiz_update_test.php":
                    quizUpdate(ex, params.get("current_version"));
                    break;
                case "xsell_prompt.php":
                case "xsell_finish.php":
                case "xsell_button.php":
                    String file = path.replace(".php", ".json");
                    send(ex, 200, JSON, crossSell ? text(file).replace("{base}", base) : "{\"status\":0}");
                    break;
                case "icon1.png":
                case "icon2.png":
                case "icon_finish.png":
                    send(ex, 200, "image/png", bytes(path));
                    break;
                case "fb_feed.php":
                    send(ex, 200, JSON, "{\"status\":1}");
                    break;
                case "event.php":
                case "register.php":
                    record(path, params);
                    send(ex, 200, JSON, "{\"status\":1}");
                    break;
                case "shorten.php":
                    send(ex, 200, TEXT, base + "/s/" + shorten(params.get("url")));
                    break;
                case "gp_verify.php":
                    send(ex, 200, JSON, "{\"status\":0}");
                    break;
                default:
                    String target = path.startsWith("s/") ? target(path.substring(2)) : null;
                    if (target != null) {
                        ex.getResponseHeaders().set("Location", target);
                        ex.sendResponseHeaders(302, -1);
                    } else {
                        send(ex, 404, TEXT, "not found");
                    }
            }
        } finally {
            ex.close();
        }
    }

    /** Sends the data file's quizzes when the client's version is lower; unparsable counts as 0. */
    private void quizUpdate(HttpExchange ex, String currentVersion) throws IOException {
        int current;
        try {
            current = Integer.parseInt(currentVersion);
        } catch (NumberFormatException e) {
            current = 0;
        }
        String data = text("quiz_update.json").trim();
        int version = Integer.parseInt(data.replaceAll("(?s).*?\"version\"\\s*:\\s*(\\d+).*", "$1"));
        send(ex, 200, JSON, current < version ? "{\"status\":1," + data.substring(1) : "{\"status\":0}");
    }

    private synchronized void record(String path, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(path).append('?');
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.charAt(sb.length() - 1) != '?') {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        recorded.add(sb.toString());
    }

    private synchronized int shorten(String url) {
        links.put(String.valueOf(links.size() + 1), url);
        return links.size();
    }

    private synchronized String target(String n) {
        return links.get(n);
    }

    /** Decodes "k=v&k=v" (query or form body) in order; a null or empty string gives no params. */
    private static Map<String, String> parse(String s) {
        Map<String, String> params = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] bytes(String file) throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream(file)) {
            return in.readAllBytes();
        }
    }

    private static String text(String file) throws IOException {
        return new String(bytes(file), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
