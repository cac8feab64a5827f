/*
 * Part of the TomTom stand-in (StubServer): GET /search/2/search/{query}.json?key=&limit=&lat=&lon= answers the
 * places of a list whose name, street or town hold every word of the query, nearest to lat/lon first, in TomTom's
 * JSON (summary.query; results[]: type, address, position, poi).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Search implements HttpHandler {
    private static final String[] ADDRESS = {null, null, "streetName", "streetNumber", "municipality", "countryCode"};

    private final StubServer server;
    /** type; poi name; street; number; municipality; country code; lat; lon */
    private final List<String[]> places = new ArrayList<>();

    Search(StubServer server, File list) throws IOException {
        this.server = server;
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) places.add(line.split(";", -1));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = server.params(ex);
        if (params == null) return;
        String path = ex.getRequestURI().getRawPath();
        String query = StubServer.decode(path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.json$", ""));
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");

        List<String[]> found = new ArrayList<>();
        for (String[] place : places) {
            String text = (place[1] + " " + place[2] + " " + place[3] + " " + place[4]).toLowerCase(Locale.ROOT);
            boolean all = true;
            // A place matches only when every query word is a substring of its name, street,
            // number or town, whereas TomTom's search is fuzzy and tolerates misspelt queries.
            for (String word : words) all &= text.contains(word);
            if (all) found.add(place);
        }
        // Given lat and lon, matches are ordered purely by distance, where TomTom uses the
        // position to bias its relevance ranking.
        if (params.containsKey("lat") && params.containsKey("lon")) {
            final double lat = Double.parseDouble(params.get("lat")), lon = Double.parseDouble(params.get("lon"));
            Collections.sort(found, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return Double.compare(distance(a, lat, lon), distance(b, lat, lon));
                }
            });
        }
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 10;
        found = found.subList(0, Math.min(limit, found.size()));

        StringBuilder json = new StringBuilder("{\"summary\":{\"query\":").append(StubServer.quote(query))
                .append("},\"results\":[");
        for (int k = 0; k < found.size(); k++) {
            String[] place = found.get(k);
            if (k > 0) json.append(',');
            json.append("{\"type\":").append(StubServer.quote(place[0])).append(",\"address\":{");
            String sep = "";
            for (int i = 2; i < ADDRESS.length; i++) {
                if (place[i].isEmpty()) continue;
                json.append(sep).append('"').append(ADDRESS[i]).append("\":").append(StubServer.quote(place[i]));
                sep = ",";
            }
            json.append("},\"position\":{\"lat\":").append(place[6]).append(",\"lon\":").append(place[7]).append('}');
            if (!place[1].isEmpty()) json.append(",\"poi\":{\"name\":").append(StubServer.quote(place[1])).append('}');
            json.append('}');
        }
        StubServer.send(ex, 200, json.append("]}").toString());
    }

    /** Squared equirectangular distance, enough to order places. */
    private static double distance(String[] place, double lat, double lon) {
        double dLat = Double.parseDouble(place[6]) - lat;
        double dLon = (Double.parseDouble(place[7]) - lon) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLon * dLon;
    }
}
