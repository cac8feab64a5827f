/*
 * Stand-in for TomTom's Search and Routing web APIs, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver. GET /search/2/search/{query}.json answers from the place list stubs/data/places.csv
 * (Search); GET /routing/1/calculateRoute/{lat,lon:lat,lon...}/json computes routes with GraphHopper 0.5 over the
 * road network stubs/data/roads.osm (Routing). A key given at start must match each request's key parameter.
 * GET /maps/{name}-{anything}.zip serves the offline map of the same network that MapDownloadTask fetches (OfflineMap).
 * Standalone: mvn -q compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.arguments=PORT[,KEY]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    public static final File DATA = new File("stubs/data");

    private final HttpServer http;
    final String key;
    /** The offline-map downloads. */
    public final OfflineMap maps;

    /** Port 0 picks a free port; graphs are built under work. */
    public StubServer(int port, File work, String key) throws IOException {
        this.key = key;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/search/2/search/", new Search(this, new File(DATA, "places.csv")));
        http.createContext("/routing/1/calculateRoute/", new Routing(this, new File(DATA, "roads.osm"), work));
        http.createContext("/maps/", maps = new OfflineMap(new File(DATA, "roads.osm"), work));
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The query parameters, decoded; null when the key doesn't match and a 403 has been sent. */
    Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        if (key != null && !key.equals(params.get("key"))) {
            error(ex, 403, "Invalid key");
            return null;
        }
        return params;
    }

    static String decode(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    static void error(HttpExchange ex, int code, String description) throws IOException {
        send(ex, code, "{\"error\":{\"description\":" + quote(description) + "}}");
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), new File("target/stub-server"),
                args.length > 1 ? args[1] : null);
        System.out.println("TomTom stand-in listening on " + server.getUrl());
    }
}
