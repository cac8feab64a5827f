/*
 * Settings screen for voice guidance. onCreate copies stored preferences into switches and seek
 * bars, each handler writes one control's value back through PreferencesHelper, and onDestroy
 * saves the three bars a final time. The screen can also speak a sample phrase at the current
 * volume and speed. It can upload the system log and the note log to Parse from a background
 * thread.
 */
package com.beldarel.andreuccicodrive;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.beldarel.andreuccicodrive.guidance.LogFile;
import com.beldarel.andreuccicodrive.util.LogManager;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.beldarel.andreuccicodrive.util.ThreadUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsActivity extends BaseActivity {

    private Switch instructionsSwitch;
    private Switch autoveloxSwitch;
    private Switch levelBaseSwitch;
    private RelativeLayout levelBaseLayout;
    private SeekBar voiceSpeedBar;
    private SeekBar voiceVolumeBar;
    private SeekBar noteAdvanceBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Only the two switches get listeners in code; the other handlers take a View so they can
        // serve as click callbacks.
        instructionsSwitch = (Switch) findViewById(R.id.switchIndicazioni);
        instructionsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInstructions(v);
            }
        });
        autoveloxSwitch = (Switch) findViewById(R.id.switchAutovelox);
        autoveloxSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAutovelox(v);
            }
        });
        voiceVolumeBar = (SeekBar)findViewById(R.id.seekBarVoiceVolume);
        voiceSpeedBar =  (SeekBar)findViewById(R.id.seekBarVoiceSpeed);
        noteAdvanceBar = (SeekBar)findViewById(R.id.seekBarNoteAdvance);

        levelBaseLayout = (RelativeLayout) findViewById(R.id.layoutLevelBase);
        levelBaseSwitch = (Switch)findViewById(R.id.switchLevelBase);

        // the base level option is hidden unless the build name starts with "safe"
        if (!"".startsWith("safe")) {
            levelBaseLayout.setVisibility(View.GONE);
        }

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The volume bar spans the music stream's own range, so its progress is used unchanged as
        // the stream volume index in speak().
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        voiceVolumeBar.setMax(max);

        // Defaults when nothing is stored: both flags on, level 0, volume 10, speed 5, note
        // advance 0.
        instructionsSwitch.setChecked(PreferencesHelper.getBoolean("FLAG_INSTRUCTIONS", true));
        autoveloxSwitch.setChecked(PreferencesHelper.getBoolean("FLAG_AUTOVELOX", true));
        // The switch is checked exactly when the stored LEVEL is 0, matching the mapping
        // onLevelBase writes.
        levelBaseSwitch.setChecked(PreferencesHelper.getInt("LEVEL",0) == 0);

        voiceVolumeBar.setProgress(PreferencesHelper.getInt("VOICE_VOLUME", 10));
        voiceSpeedBar.setProgress(PreferencesHelper.getInt("VOICE_SPEED", 5));
        noteAdvanceBar.setProgress(PreferencesHelper.getInt("NOTE_ADVANCE", 0));
    }

    public void onAbout (View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }



    public void onHelp (View view) {
        startActivity(new Intent(this, ScreenSlideActivity.class));
    }

    public void onInstructions(View view) {
        PreferencesHelper.putBoolean("FLAG_INSTRUCTIONS", instructionsSwitch.isChecked());
    }

    public void onNoteAdvance(View v) {
        PreferencesHelper.putInt("NOTE_ADVANCE", noteAdvanceBar.getProgress());
    }

    public void onAutovelox(View v) {
        PreferencesHelper.putBoolean("FLAG_AUTOVELOX", autoveloxSwitch.isChecked());
    }

    public void onVoiceVolume(View v) {

    }

    public void onVoiceSpeed(View v) {
        PreferencesHelper.putInt("VOICE_SPEED", voiceSpeedBar.getProgress());
    }

    public void onLevelBase(View v) {
        // Checked stores level 0, unchecked level 1; no other value is written here.
        if (levelBaseSwitch.isChecked())
            PreferencesHelper.putInt("LEVEL", 0);
        else
            PreferencesHelper.putInt("LEVEL", 1);
    }

    public void onTestVolume(View v) {
        // Bar values are stored first because speak() reads volume and speed back from
        // preferences, not from the bars.
        PreferencesHelper.putInt("VOICE_SPEED", voiceSpeedBar.getProgress());
        PreferencesHelper.putInt("VOICE_VOLUME", voiceVolumeBar.getProgress());
        speak("Destra 5, sinistra 3");
    }

    private void speak(String s) {
        // With no stored volume this check sees 0 and the stream volume is left as it is;
        // otherwise the music stream is set to the stored value, flag 0 showing no volume UI.
        if (PreferencesHelper.getInt("VOICE_VOLUME", 0) != 0) {
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, PreferencesHelper.getInt("VOICE_VOLUME", 10), 0);
        }
        // Speaking is skipped while the app's speech service is not set.
        if (MainApplication.speechService != null)
            MainApplication.speechService.speak(s, PreferencesHelper.getInt("VOICE_SPEED",5));
    }

    public void onSendLog(View view) {
        // Runs off the UI thread since it exports, reads and uploads logs.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                byte[] log = null;
                try {
                    LogManager.getInstance().setPackageName("com.beldarel.andreuccicodrive");
                    LogManager.getInstance().exportLog();
                    // If export or read throws, log stays null and the placeholder below is sent.
                    log = LogManager.getInstance().readLog();
                } catch (IOException e) {
                } catch (InterruptedException e) {
                }
                // Both uploaded files are named after the current date in year.month.day form, so
                // they share one name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                LogFile logFile = LogFile.getInstance();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    logFile.readLog(baos);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Without a system log (logcat not exported) a placeholder is sent, as for the notes.
                if (log == null) {
                    log = "No log".getBytes();
                }
                final ParseFile logParseFile = new ParseFile(sdf.format(new Date())+".txt", log);
                if (baos.size() == 0) {
                    // Writes the 8 bytes of "No notes" so the notes file is never empty.
                    baos.write("No notes".getBytes(), 0, 8);
                }

                final ParseFile noteParseFile = new ParseFile(sdf.format(new Date())+".txt", baos.toByteArray());

                // The uploads are chained: the notes file is saved once the log file's save
                // finishes, and only then is an AndroidLog record made pointing at both files and
                // the device model; saveEventually lets that record be stored later if it cannot
                // be sent now.
                logParseFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        noteParseFile.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                ParseObject obj = new ParseObject("AndroidLog");
                                obj.put("logfile", logParseFile);
                                obj.put("device", MainApplication.getDeviceModel());
                                obj.put("noteLogfile", noteParseFile);
                                try {
                                    obj.saveEventually();
                                } catch (Exception e1) {
                                        e1.printStackTrace();
                                }
                            }
                        });
                      }
                });

                // Shown at once, before the uploads finish; showMessageDialog moves it onto the UI
                // thread.
                showMessageDialog("Invio Log", "Log Inviato. Grazie per la collaborazione");

            }
        });
    }


    @Override
    public void onDestroy() {
        // Volume and note advance are otherwise stored only by onTestVolume and onNoteAdvance, so
        // leaving the screen is when slider moves get saved.
        PreferencesHelper.putInt("VOICE_SPEED", voiceSpeedBar.getProgress());
        PreferencesHelper.putInt("VOICE_VOLUME", voiceVolumeBar.getProgress());
        PreferencesHelper.putInt("NOTE_ADVANCE", noteAdvanceBar.getProgress());
        super.onDestroy();
    }
    /**
     * Takes a View, so it is a separate method from the no-argument onBackPressed and only closes
     * the screen when bound as a click handler.
     */
    public void onBackPressed(View view)
    {
        finish();
    }
}
