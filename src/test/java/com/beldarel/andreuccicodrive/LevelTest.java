/*
 * Checks that the level screen and the map screen's level dialog store LEVEL and update their
 * labels, with advanced gated behind login. Users come from AccountTest.newUser and signIn, so a
 * live Parse server is needed. The @After logout lets every test start without a session, which is
 * what makes advanced ask for login.
 */
package com.beldarel.andreuccicodrive;

import static com.beldarel.andreuccicodrive.AccountTest.started;
import static com.beldarel.andreuccicodrive.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The driving level is stored as LEVEL: base 0, advanced 1 (only when logged in), expert 2. */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void levelScreenStoresExpert() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        LevelActivity level = Robolectric.buildActivity(LevelActivity.class).setup().get();
        // Expert needs no login: one click stores 2 and closes the screen.
        level.findViewById(R.id.layoutExpert).performClick();
        assertEquals(2, PreferencesHelper.getInt("LEVEL", 0));
        assertTrue(level.isFinishing());
    }

    /** Logged out, advanced opens the account screen asking for login, which closes once logged in; then advanced is stored. */
    @Test
    public void advancedAsksForLoginThroughTheAccountScreen() throws Exception {
        String email = AccountTest.newUser("Bruno", 7, 2000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        LevelActivity level = Robolectric.buildActivity(LevelActivity.class).setup().get();
        // Logged out, advanced stores nothing and keeps the screen open, showing a dialog instead.
        level.findViewById(R.id.layoutAvanzato).performClick();
        assertFalse(level.isFinishing());
        // Idling the main looper runs any work queued by the click before the started queue is
        // read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent ask = started(level, AccountActivity.class);
        assertTrue(ask.getBooleanExtra("asklogin", false));
        // With the asklogin extra, the account screen starts the sign-in screen itself and
        // finishes once the login result comes back.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, ask).setup().get();
        Intent login = started(account, ParseLoginActivity.class);
        shadowOf(account).receiveResult(login, shadowOf(AccountTest.signIn(login, email, "secret")).getResultCode(), null);
        assertTrue(account.isFinishing());
        assertEquals(email, ParseUser.getCurrentUser().getString("name"));

        // With a session now open, the same click stores 1 and closes the screen.
        level.findViewById(R.id.layoutAvanzato).performClick();
        assertEquals(1, PreferencesHelper.getInt("LEVEL", 0));
        assertTrue(level.isFinishing());
    }

    @Test
    public void mapScreenDialogStoresTheLevelAndItsLabels() throws Exception {
        MapsActivity map = (MapsActivity) Start.launch();
        // A fresh install starts at base, labelled level_base, before any choice.
        assertEquals(map.getString(R.string.level_base), text(map, R.id.textLevelNumber));

        assertEquals(2, choose(map, R.id.setExpert));
        assertEquals(map.getString(R.string.level_expert), text(map, R.id.textLevelNumber));
        assertEquals(0, choose(map, R.id.setBase));
        assertEquals(map.getString(R.string.level_base), text(map, R.id.textLevelNumber));
        assertEquals(map.getResources().getStringArray(R.array.levels)[0], text(map, R.id.textLevel));

        // logged out, advanced asks for login first and keeps the level
        assertEquals(0, choose(map, R.id.setAvanzato));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.title_login_required), shadowOf(ask).getTitle().toString());
        // Here the login request goes from the map straight to the sign-in screen, not through the
        // account screen as on the level screen.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started(map, ParseLoginActivity.class);
    }

    /**
     * Opens the level dialog from the speedometer view and presses one of its buttons. It returns
     * LEVEL with -1 as the default, so an unwritten value cannot pass for base 0.
     */
    private static int choose(Activity map, int button) {
        map.findViewById(R.id.levelSpeedometerView).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return PreferencesHelper.getInt("LEVEL", -1);
    }
}
