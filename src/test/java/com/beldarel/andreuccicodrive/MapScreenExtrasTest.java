/*
 * Covers the map screen's side screens and modes under Robolectric: the car session handled
 * through connectionManager, the welcome with its licence page, the help tour, about and purchase.
 * Start.launch opens the map screen, and AccountTest.started pulls each expected intent off its
 * queue, consuming any it skips.
 */
package com.beldarel.andreuccicodrive;

import static com.beldarel.andreuccicodrive.AccountTest.started;
import static com.beldarel.andreuccicodrive.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.beldarel.andreuccicodrive.billing.PurchaseActivity;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.beldarel.andreuccicodrive.views.MirrorLinkApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Car mode, the help tour, the welcome with the licence agreement, about and the purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenExtrasTest {

    @Test
    public void carSessionTurnsTheScreenToLandscapeAndBack() throws Exception {
        MapsActivity map = (MapsActivity) Start.launch();
        map.connectionManager.sessionChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, map.getRequestedOrientation());
        assertEquals("MirrorLink is connected", ShadowToast.getTextOfLatestToast());
        map.connectionManager.sessionChanged(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, map.getRequestedOrientation());

        // the car's service drops and comes back: a map screen opened then follows the car too
        MirrorLinkApplication app = (MirrorLinkApplication) map.getApplication();
        // The stub is a private field of MirrorLinkApplication, so it is read by reflection and
        // triggered, and then connectService is called again; a map screen launched after that
        // must still react to session changes.
        Field disconnected = MirrorLinkApplication.class.getDeclaredField("disconnectStub");
        disconnected.setAccessible(true);
        ((com.c.b_2) disconnected.get(app)).a();
        app.connectService();
        MapsActivity again = (MapsActivity) Start.launch();
        again.connectionManager.sessionChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.getRequestedOrientation());
    }

    @Test
    public void welcomeHelpTourAboutAndPurchase() throws Exception {
        MapsActivity map = (MapsActivity) Start.launch();

        // the first open shows the welcome, whose last page is the licence agreement
        Welcome welcome = Robolectric.buildActivity(Welcome.class, started(map, Welcome.class)).setup().get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
        // Welcome has one page more than the help texts, so count minus one is the agreement page;
        // idling lets the pager build that page before its buttons are looked up.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(R.id.notagreeButton).performClick();
        // Each default is the opposite of the expected value, so each assertion proves the flag
        // was written: refusing stores false and keeps the welcome open, and agreeing stores true
        // and closes it.
        assertFalse(PreferencesHelper.getBoolean("AGREEMENT_ACCEPTED", true));
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.agreeButton).performClick();
        assertTrue(PreferencesHelper.getBoolean("AGREEMENT_ACCEPTED", false));
        assertTrue(welcome.isFinishing());

        // the help tour shows one tip at a time; a click on the shade moves on
        map.findViewById(R.id.buttonHelp).performClick();
        // The tour opens on the speedometer tip; clicking the tip's parent, the shade, detaches it
        // and brings up the level tip.
        View tip = shown(map, map.getString(R.string.helptour_speedometer));
        ((View) tip.getParent()).performClick();
        assertFalse(tip.isAttachedToWindow());
        shown(map, map.getString(R.string.helptour_level));

        map.onAboutSelected(null);
        started(map, AboutActivity.class);

        // The test expects the label to read unpaid even after onPurchase.
        map.onBuy(null);
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, started(map, PurchaseActivity.class)).setup().get();
        purchase.onPurchase(null);
        assertEquals(purchase.getString(R.string.purchase_unpaid), text(purchase, R.id.purchaseState));
    }

    /**
     * Searches the whole window for views carrying the text and demands exactly one, so a tip that
     * is still attached, or shown twice, fails.
     */
    private static View shown(MapsActivity map, String text) {
        ArrayList<View> found = new ArrayList<View>();
        map.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }
}
