/*
 * Checks two small screens under Robolectric. CustomDialog, launched with a mapName extra, must
 * finish on either button and hand that same extra back, with RESULT_OK for yes and
 * RESULT_CANCELED for no. HomeWorkSelect, launched with addressType 0, shows the home caption,
 * hides the work one, and stays open when its address button is clicked with nothing entered.
 */
package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens open with their layouts, and their buttons reach the handlers the layouts name. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Builds a new CustomDialog on every call, so the yes and no checks share no state. It clicks
     * the given button, requires the screen to be finishing with mapName echoed back, and returns
     * the dialog so the caller can read the result code.
     */
    private CustomDialog confirm(int button) {
        Intent intent = new Intent().putExtra("mapName", "it");
        CustomDialog dialog = Robolectric.buildActivity(CustomDialog.class, intent).setup().get();
        dialog.findViewById(button).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("it", shadowOf(dialog).getResultIntent().getStringExtra("mapName"));
        return dialog;
    }

    @Test
    public void customDialogAnswersWithTheLaunchExtras() {
        assertEquals(Activity.RESULT_OK, shadowOf(confirm(R.id.btnYes)).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm(R.id.btnNo)).getResultCode());
    }

    @Test
    public void homeWorkSelectShowsTheAskedCaptionAndStaysOpenWithNoAddress() {
        // addressType 0 is the value that must select the home caption, as the two visibility
        // checks below require.
        Intent intent = new Intent().putExtra("addressType", 0);
        HomeWorkSelect screen = Robolectric.buildActivity(HomeWorkSelect.class, intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.homeText).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.workText).getVisibility());
        screen.findViewById(R.id.gotopersonaladdresses).performClick();
        assertFalse(screen.isFinishing());
    }
}
