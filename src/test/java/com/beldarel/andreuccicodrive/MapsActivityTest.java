/*
 * Launches the map screen from the launcher against a live Parse server whose config is set for
 * the test, and holds the REST helpers the other tests use. setServerConfig and parse read the
 * server address and keys from server/config.json, relative to the working directory, and call the
 * REST API with the master key.
 */
package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void launcherStartsTheMapScreenWithTheServersConfig() throws Exception {
        // A latest_version of 163 in the server config is expected to raise the dialog titled
        // newversion_title.
        setServerConfig("{\"latest_version\": 163}");
        try {
            MapsActivity activity = (MapsActivity) Start.launch();

            assertNull(shadowOf(activity).getLastRequestedPermission());
            // onMapReady hides the splash and opens the welcome on the first open
            assertEquals(View.GONE, activity.findViewById(R.id.splashView).getVisibility());
            boolean welcome = false;
            // Drains every started intent and looks for Welcome among them, since other screens
            // may have started first.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                welcome |= Welcome.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName());
            }
            assertTrue(welcome);
            boolean newVersion = false;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                newVersion |= activity.getString(R.string.newversion_title).equals(((ShadowAlertDialog) Shadow.extract(d)).getTitle().toString());
            }
            assertTrue(newVersion);
            assertEquals(activity.getResources().getStringArray(R.array.levels)[0], ((TextView) activity.findViewById(R.id.textLevel)).getText().toString());
        } finally {
            // The Delete operation removes the key again, even when the test fails, so later
            // launches see no latest_version.
            setServerConfig("{\"latest_version\": {\"__op\": \"Delete\"}}");
        }
    }

    /** Sets config keys on the Parse server through its REST API with the master key. */
    static void setServerConfig(String params) throws Exception {
        // Config params go under "params" in a PUT, and the server's answer must carry "result":
        // true.
        assertTrue(parse("PUT", "/config", "{\"params\": " + params + "}").getBoolean("result"));
    }

    /** A call to the Parse server's REST API with the master key. */
    static JSONObject parse(String method, String path, String body) throws Exception {
        JSONObject server = new JSONObject(new String(Files.readAllBytes(Paths.get("server/config.json")), "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.getString("serverURL") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", server.getString("appId"));
        c.setRequestProperty("X-Parse-Master-Key", server.getString("masterKey"));
        // The body and its JSON content type are sent only when body is non-null, as for a GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response; getInputStream throws on error statuses, so a failed call fails the test.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
