// Replacement for the GPX writer's track (obfuscated name): a GPX <trk> with a name, a description and one segment
// of points.
package com.b.a.a;

import java.util.ArrayList;
import java.util.List;

public class i {
    private String name;
    private String description;
    private final List<l> points = new ArrayList<l>();

    public void a(l point) {
        points.add(point);
    }

    public void a(String name) {
        this.name = name;
    }

    public void b(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("  <trk>\n");
        if (name != null)
            xml.append("    <name>").append(e_2.escape(name)).append("</name>\n");
        if (description != null)
            xml.append("    <desc>").append(e_2.escape(description)).append("</desc>\n");
        xml.append("    <trkseg>\n");
        for (l p : points)
            xml.append("      <trkpt lat=\"").append(p.latitude).append("\" lon=\"").append(p.longitude).append("\"/>\n");
        return xml.append("    </trkseg>\n  </trk>\n").toString();
    }
}
