/*
 * Sends an analytics event as a Parse object named after the action, carrying the given fields
 * plus installation id, platform, country and timezone, and queues it with saveEventually.
 */
package com.beldarel.andreuccicodrive.util;

import com.parse.ParseInstallation;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Analytics {

    public static void sendEvent(final String action, HashMap<String,String> params) {

        ParseObject o = new ParseObject(action);
        // A caller's map is changed in place, and the four added keys overwrite caller values with
        // the same names.
        if(params == null)
            params = new HashMap<>();

        params.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        params.put("platform", "android");
        params.put("country", Locale.getDefault().getCountry());
        params.put("timezone",TimeZone.getDefault().getDisplayName());

        for(Map.Entry<String,String> e : params.entrySet())
            o.put(e.getKey(), e.getValue());

        o.saveEventually();

    }

}
