/*
 * Drives the login, profile and logout paths of the map drawer and the account screen under
 * Robolectric against a live Parse server, with users made fresh per test by newUser. The static
 * helpers signIn, started, text and serverUser are shared with the other tests. signIn fills the
 * Parse sign-in screen, started pulls a started intent off an activity's queue, and serverUser
 * reads the stored user back through MapsActivityTest.parse. The @After logout keeps each test
 * from inheriting a session.
 */
package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login through the sign-in screen, the profile with points and kms, logout; device and server counters meet. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void drawerLogsInShowsTheProfileAndLogsOut() throws Exception {
        String email = newUser("Anna", 120, 34000);
        MapsActivity map = (MapsActivity) Start.launch();
        map.openDrawer(null);
        map.findViewById(R.id.loginButton).performClick();
        Intent login = started(map, ParseLoginActivity.class);

        ParseLoginActivity refused = signIn(login, email, "wrong");
        assertFalse(refused.isFinishing());
        assertEquals(map.getString(R.string.parse_invalid_credential), ShadowToast.getTextOfLatestToast());

        // Hands the sign-in screen's result code back to the map as the result of the login
        // intent, as the system would when that screen finishes; the drawer then loads the
        // profile.
        shadowOf(map).receiveResult(login, shadowOf(signIn(login, email, "secret")).getResultCode(), null);
        Start.idle(1000);
        assertEquals("Anna", text(map, R.id.textUsername));
        assertEquals("120", text(map, R.id.pointsTextView));
        // The drawer shows kms in thousands, so 34000 gives "34", whereas the account screen shows
        // its 7000 as is.
        assertEquals("34", text(map, R.id.kmsTextView));
        assertEquals(View.GONE, map.findViewById(R.id.loginButton).getVisibility());

        map.findViewById(R.id.exitButton1).performClick();
        assertEquals(null, ParseUser.getCurrentUser());
        assertEquals(View.VISIBLE, map.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void accountScreenShowsTheProfileAndLogsOut() throws Exception {
        ParseUser.logIn(newUser("Dario", 55, 7000), "secret");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("Dario", text(account, R.id.textUsername));
        assertEquals("55", text(account, R.id.pointsTextView));
        assertEquals("7000", text(account, R.id.kmsTextView));

        account.findViewById(R.id.exitButton).performClick();
        assertEquals(null, ParseUser.getCurrentUser());
        assertEquals("n.a.", text(account, R.id.pointsTextView));
        assertEquals(View.VISIBLE, account.findViewById(R.id.loginButton).getVisibility());
    }

    /** The map screen's start and saveUserStats keep the larger of the device's and the server's counters on both. */
    @Test
    public void deviceAndServerCountersMeet() throws Exception {
        String email = newUser("Carla", 120, 30000);
        ParseUser.logIn(email, "secret");
        PreferencesHelper.putInt("USER_POINTS", 150);
        PreferencesHelper.putInt("USER_KMS", 10000);

        // Launching reconciles both ways. The server's 30000 kms beat the device's 10000, so the
        // device takes 30000. The device's 150 points beat the server's 120, so the server takes
        // 150.
        MapsActivity map = (MapsActivity) Start.launch();
        assertEquals(30000, PreferencesHelper.getInt("USER_KMS", 0));
        assertEquals(150, serverUser(email).getInt("points"));

        // A later rise on the device to 45000 reaches the server only through saveUserStats, and
        // the idle gives the upload time to land.
        PreferencesHelper.putInt("USER_KMS", 45000);
        map.saveUserStats();
        Start.idle(2000);
        assertEquals(45000, serverUser(email).getInt("kms"));
    }

    /** Signs up a user with a profile on the server and leaves nobody logged in; the password is "secret". */
    static String newUser(String name, int points, int kms) throws Exception {
        // A random UUID makes each email unique, so repeated runs do not clash with an account
        // already on the server.
        String email = name.toLowerCase() + "-" + UUID.randomUUID() + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.put("name", name);
        user.put("points", points);
        user.put("kms", kms);
        // signUp leaves the new user logged in, so the logout lets each test choose when to log
        // in.
        user.signUp();
        ParseUser.logOut();
        return email;
    }

    /** Fills the sign-in screen started by intent and presses its login button; returns the screen once it answers. */
    static ParseLoginActivity signIn(Intent intent, String email, String password) throws Exception {
        // Clearing toasts first stops an older toast from ending the wait loop early.
        ShadowToast.reset();
        // every device has an id, which the profile records; Robolectric's has none until set
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ParseLoginActivity screen = Robolectric.buildActivity(ParseLoginActivity.class, intent).setup().get();
        // The fields and the button are found by position, with email, password and login as
        // children 0 to 2 of the layout's root, so a reordered sign-in layout breaks this helper.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(email);
        ((EditText) form.getChildAt(1)).setText(password);
        form.getChildAt(2).performClick();
        // Waits at most 100 rounds of 100 ms, about ten seconds, and stops once the screen
        // finishes, which means success, or a toast appears, which means failure.
        for (int i = 0; i < 100 && !screen.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Start.idle(100);
        }
        return screen;
    }

    /** The next activity of the given class that from started, skipping others. */
    static Intent started(Activity from, Class<?> screen) {
        // Each call removes intents from the queue, so any it skips are gone for later calls; if
        // no intent of the class is left, it throws AssertionError.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The user as the server holds it, read through the REST API with the master key. */
    static JSONObject serverUser(String email) throws Exception {
        // The where clause is JSON, URL-encoded for the query string; getJSONObject(0) throws when
        // no user matches.
        String where = URLEncoder.encode("{\"username\":\"" + email + "\"}", "UTF-8");
        return MapsActivityTest.parse("GET", "/users?where=" + where, null).getJSONArray("results").getJSONObject(0);
    }
}

