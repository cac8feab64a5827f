/*
 * Drives SettingsActivity in the running app. The first test reaches it from the map screen after
 * answering the text-to-speech data check. It flips two switches and moves three seek bars, and
 * checks that the switches land in PreferencesHelper. It then plays the test voice, opens about
 * and help, and rebuilds the screen to see the choices restored. The second test sends the logs
 * and polls the Parse server until exactly one AndroidLog row for this device appears.
 */
package com.beldarel.andreuccicodrive;

import static com.beldarel.andreuccicodrive.AccountTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;
import android.widget.Switch;

import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opened from the map screen once its voice is ready: the choices persist, the test voice speaks, about and help open. */
    @Test
    public void settingsPersistAndTheTestVoiceSpeaks() throws Exception {
        // speechService is a static field of MainApplication, so it is shut down before the map
        // screen builds its own voice.
        if (MainApplication.speechService != null) {
            MainApplication.speechService.shutdown(); // an earlier test's voice
        }
        MapsActivity map = (MapsActivity) Start.launch();
        Intent ttsCheck;
        // Drains the map's queue of started activities until the TTS data-check request turns up;
        // any intents started before it are discarded.
        while (!TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals((ttsCheck = shadowOf(map).getNextStartedActivity()).getAction())) { }
        // Answers the check as passed, as the engine would, and the idle that follows gives the
        // map time to set up its voice before settings is opened.
        shadowOf(map).receiveResult(ttsCheck, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        Start.idle(1000);
        map.goToSetting(null);

        // The screen is built from the intent that started() takes from the map, so it opens as
        // the map's goToSetting launched it.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, started(map, SettingsActivity.class)).setup();
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.switchIndicazioni).performClick();
        settings.findViewById(R.id.switchAutovelox).performClick();
        ((SeekBar) settings.findViewById(R.id.seekBarVoiceVolume)).setProgress(4);
        ((SeekBar) settings.findViewById(R.id.seekBarVoiceSpeed)).setProgress(8);
        ((SeekBar) settings.findViewById(R.id.seekBarNoteAdvance)).setProgress(2);
        // The default passed is true, so an absent key would also read true; false proves the
        // click was stored.
        assertFalse(PreferencesHelper.getBoolean("FLAG_INSTRUCTIONS", true));
        assertFalse(PreferencesHelper.getBoolean("FLAG_AUTOVELOX", true));

        // After the test voice runs, the last spoken text must be the fixed test phrase, and the
        // music stream volume must equal the volume seek bar's 4.
        settings.onTestVolume(null);
        assertEquals("Destra 5, sinistra 3", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(4, ((AudioManager) settings.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        settings.onAbout(null);
        // The return value is ignored here: the call only requires that the activity was started.
        started(settings, AboutActivity.class);
        settings.onHelp(null);
        started(settings, ScreenSlideActivity.class);

        // The first screen is destroyed, and the second is built with no intent. The switch and
        // seek-bar values read below can therefore only come from stored preferences.
        controller.pause().stop().destroy();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.switchIndicazioni)).isChecked());
        assertEquals(8, ((SeekBar) again.findViewById(R.id.seekBarVoiceSpeed)).getProgress());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seekBarNoteAdvance)).getProgress());
    }

    @Test
    public void sendLogUploadsTheLogsToTheServer() throws Exception {
        // The network-state permission is granted before the screen is built; the upload is
        // expected to go through with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The start time is set one second back, so a row created right at the click still passes
        // the createdAt filter.
        Date start = new Date(System.currentTimeMillis() - 1000);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.onSendLog(null);

        ParseQuery<ParseObject> sent = ParseQuery.getQuery("AndroidLog").whereGreaterThan("createdAt", start)
                .whereExists("noteLogfile").whereEqualTo("device", MainApplication.getDeviceModel());
        int found = 0;
        // Polls about every 100 ms for up to 50 rounds, roughly 5 s, and stops as soon as any row
        // is counted. Because exactly 1 is asserted, a second upload seen in the same count fails
        // the test.
        for (int i = 0; i < 50 && found == 0; i++) {
            Start.idle(100);
            found = sent.count();
        }
        assertEquals(1, found);
        // The row must carry a logfile attachment with at least one byte.
        assertTrue(sent.getFirst().getParseFile("logfile").getData().length > 0);
    }
}
