// Replacement for the GPX writer's document (obfuscated name): a GPX 1.1 file with its routes and tracks;
// toString gives its XML.
package com.b.a.a;

import java.util.ArrayList;
import java.util.List;

public class e_2 {
    private String creator = "";
    private String version = "1.1";
    private final List<g> routes = new ArrayList<g>();
    private final List<i> tracks = new ArrayList<i>();

    public void a(String creator) {
        this.creator = creator;
    }

    public void b(String version) {
        this.version = version;
    }

    public void a(g route) {
        routes.add(route);
    }

    public void a(i track) {
        tracks.add(track);
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"")
                .append(escape(version)).append("\" creator=\"").append(escape(creator)).append("\">\n");
        for (g route : routes)
            xml.append(route);
        for (i track : tracks)
            xml.append(track);
        return xml.append("</gpx>\n").toString();
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
