// Replacement for the GPX writer's route (obfuscated name): a GPX <rte> with a name and extension values.
package com.b.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class g {
    private h info;
    private final Map<String, String> extensions = new LinkedHashMap<String, String>();

    public void a(h info) {
        this.info = info;
    }

    public void a(String key, String value) {
        extensions.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("  <rte>\n");
        if (info != null && info.name != null)
            xml.append("    <name>").append(e_2.escape(info.name)).append("</name>\n");
        if (!extensions.isEmpty()) {
            xml.append("    <extensions>\n");
            for (Map.Entry<String, String> e : extensions.entrySet())
                xml.append("      <").append(e.getKey()).append('>').append(e_2.escape(e.getValue())).append("</").append(e.getKey()).append(">\n");
            xml.append("    </extensions>\n");
        }
        return xml.append("  </rte>\n").toString();
    }
}
