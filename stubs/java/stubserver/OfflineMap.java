/*
 * Part of the TomTom stand-in (StubServer), standing in for the host of the offline maps that the Parse "Map" rows'
 * mapPath names: GET /maps/{name}-{anything}.zip answers a zip of {name}/{name}.map and {name}/graph-data.osm-gh/,
 * the GraphHopper 0.5 graph of the road network as the app's offline routing loads it. No map renderer reads the
 * .map here, so it is empty. "Range: bytes=N-" gets 206 with Content-Range, a start at or past the end 416.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OfflineMap implements HttpHandler {
    /** The Range header of each request, null where there was none. */
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final File osm, work;
    private final Map<String, byte[]> zips = new HashMap<>();

    OfflineMap(File osm, File work) {
        this.osm = osm;
        this.work = work;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String file = new File(ex.getRequestURI().getPath()).getName();
        if (file.indexOf('-') < 1 || !file.endsWith(".zip")) {
            StubServer.error(ex, 404, "No such map");
            return;
        }
        byte[] zip = zip(file.substring(0, file.indexOf('-')));
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        int start = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
        if (start >= zip.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (zip.length - 1) + "/" + zip.length);
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, zip.length - start);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(zip, start, zip.length - start);
        }
    }

    private synchronized byte[] zip(String name) throws IOException {
        if (!zips.containsKey(name)) {
            File graph = new File(work, "offline-gh");
            Routing.graph(osm, graph, true).close();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                out.putNextEntry(new ZipEntry(name + "/" + name + ".map"));
                for (File f : graph.listFiles()) {
                    out.putNextEntry(new ZipEntry(name + "/graph-data.osm-gh/" + f.getName()));
                    out.write(Files.readAllBytes(f.toPath()));
                }
            }
            zips.put(name, bytes.toByteArray());
        }
        return zips.get(name);
    }
}
