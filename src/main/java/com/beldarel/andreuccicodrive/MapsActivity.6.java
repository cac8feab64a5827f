package com.beldarel.andreuccicodrive;

import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.autovelox.AutoveloxItem;
import com.beldarel.andreuccicodrive.guidance.NavigationInstruction;
import com.beldarel.andreuccicodrive.guidance.RouteInstruction;
import com.beldarel.andreuccicodrive.guidance.RouteItem;
import com.beldarel.andreuccicodrive.util.ItemList;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Activity that receives location, sensor, marker-click and map-ready callbacks, and drives spoken
 * guidance from each new fix.
 */
public class MapsActivity extends FragmentActivity implements SensorEventListener, LocationListener, MapboxMap.OnMarkerClickListener, OnMapReadyCallback {

    private static final String TAG = "MapsActivity";

    public static String currentRoad;
    public static String currentCity;
    public static String currentAddress;
    public static String currentCountry;

    /**
     * Runs on a java.util.Timer thread. Any Throwable is caught because an uncaught exception
     * would end the Timer's thread and stop all later updates.
     */
    private class LocationUpdateTask extends TimerTask {
        @Override
        public void run() {
            // The field is overwritten even with null. Callers of updateNavigation must not reach
            // it while lastLocation is null.
            lastLocation = MapsActivity.getLastKnownLocation();
            if (lastLocation != null) {
                try {
                    onNewLocation(lastLocation);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }

    private MapboxMap mapboxMap;

    private Location lastLocation;

    private NavigationInstruction nextInstruction;
    private NavigationInstruction currentInstruction;

    private ItemList<RouteItem> routeSteps;

    private boolean instructionsEnabled;

    private int accuracyIndex;
    private boolean tiltEnabled;
    private boolean isMuted;
    private RouteInstruction currentNote;
    private RouteItem currentStep;
    private RouteInstruction previousNote;

    private LinearLayout gpsLayout;

    private TextView gpsAlertText;

    String[] labels;
    Drawable arrowRound;
    Drawable arrowNorthLeft;
    Drawable arrowNorthRight;
    Drawable arrowSouthLeft;
    Drawable arrowKeepLeft;
    Drawable arrowIcon;
    Drawable arrowStraight;
    Drawable arrowDrawable;
    Drawable arrowUTurn;

    private double[] speedFactors;

    private boolean recalculating;

    private long lastUpdateTime;
    private int currentRouteIndex;
    private double bestDistance;
    private int stepIndex;
    private ArrayList<Double> accuracySamples;


    private synchronized void updateNavigation() {
        // Location.getSpeed() is 0 both when stopped and when the fix has no speed, so guidance
        // never advances while the vehicle is stationary.
        if (lastLocation.getSpeed() == 0) return;
        if (recalculating) return;
        // Speed in km/h divided by 10. For example, 20 m/s is 72 km/h, giving l = 7.2 and l² =
        // 51.84. l² is the speed-dependent base of every trigger distance below.
        double l = lastLocation.getSpeed() * 3600 / 1000 / 10;
        Log.d(TAG, String.format("speed km/h: %.2f", l));

        checkRouteDeviation(lastLocation);

        // Counts navigation updates. The weak-GPS banner is shown only from the 20th update on, so
        // early fixes after start-up never raise it.
        this.currentRouteIndex++;
        if (this.tiltEnabled) {
            // View changes must happen on the UI thread. The runnable reads lastLocation when it
            // runs, which may already be a newer fix than the one used for this update.
            this.runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    Log.d(TAG, String.format("horizontalAccuracy %f, %f", lastLocation.getAccuracy(), lastLocation.getSpeed() * 3600 / 1000));
                    // Any single reading worse than 12 m shows the banner immediately, without
                    // touching the rolling window.
                    if (lastLocation.getAccuracy() > 12) {
                        long ts = System.currentTimeMillis() / 1000;
                        if (MapsActivity.this.currentRouteIndex >= 20) {
                            if (MapsActivity.this.gpsLayout.getVisibility() == View.GONE && ts - MapsActivity.this.lastUpdateTime > 60) {
                                MapsActivity.this.lastUpdateTime = ts;
                            }
                            MapsActivity.this.gpsAlertText.setText(MapsActivity.this.getString(R.string.maps_weak_gps_val, lastLocation.getAccuracy()));
                            MapsActivity.this.gpsLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // rolling window of the last five accuracy readings
                        double accuracy2;
                        if (MapsActivity.this.accuracySamples.size() < 5) {
                            MapsActivity.this.accuracyIndex++;
                            MapsActivity.this.accuracySamples.add(Double.valueOf(lastLocation.getAccuracy()));
                            MapsActivity.this.gpsLayout.setVisibility(View.GONE);
                        } else {
                            MapsActivity.this.accuracyIndex++;
                            double total = 0.0;
                            for (Double item : MapsActivity.this.accuracySamples) {
                                total += item;
                            }
                            // Dividing by 5 is valid because the list stops growing at exactly
                            // five entries.
                            double average = total / 5.0;
                            if (average > 8.0) {
                                Log.d(TAG, "avg horizontalAccuracy" + lastLocation.getAccuracy());
                                if (MapsActivity.this.currentRouteIndex >= 20) {
                                    MapsActivity.this.gpsLayout.getVisibility();
                                    MapsActivity.this.gpsLayout.setVisibility(View.VISIBLE);
                                }
                                accuracy2 = average;
                            } else {
                                MapsActivity.this.gpsLayout.setVisibility(View.GONE);
                                accuracy2 = average / 2.0;
                            }
                            // accuracyIndex reaches 5 while the window fills and is reset here
                            // before the write. Slots are then overwritten in order 0..4. The
                            // average above is taken before this store, so it covers the previous
                            // five readings, not the current one.
                            if (MapsActivity.this.accuracyIndex >= 5) {
                                MapsActivity.this.accuracyIndex = 0;
                            }
                            MapsActivity.this.accuracySamples.set(MapsActivity.this.accuracyIndex, Double.valueOf(lastLocation.getAccuracy()));

                            Log.d(TAG, "accuracy " + accuracy2 + " avg:" + average);
                        }
                    }
                }
            });

            double s = lastLocation.getSpeed() * 1;
            if (this.currentNote != null) {
                RouteInstruction currentNote2 = this.currentNote;
                int advance = PreferencesHelper.getInt("NOTE_ADVANCE", 0);
                // distance at which a note is dictated, growing with speed and the configured advance
                double noteBase = l * l + 10.0;
                // Threshold = base + speed × per-level factor × (advance + 1). At 20 m/s with
                // advance 0 and a factor of 3, that is 51.84 + 10 + 60 = 121.84 m. getLevel() must
                // be a valid index into speedFactors.
                double noteThreshold = noteBase + lastLocation.getSpeed() * speedFactors[currentNote2.getLevel()] * (advance + 1.0);
                double noteDistance = lastLocation.distanceTo(currentNote2.location);
                Log.d(TAG, String.format("distanza dalla nota: %s (%s), %.2f, %.2f, %.2f", currentNote2.toString(), currentNote2.detailText(), Double.valueOf(noteDistance), Double.valueOf(noteThreshold), Double.valueOf(s)));
                // A note that has already been spoken is tracked until it is passed, then the next
                // sibling, the child, or the next navigation state takes its place. Siblings and
                // children are flagged as spoken, so they are only tracked and never dictated by
                // this method.
                if (currentNote2.spoken) {
                    Log.d(TAG, String.format("spoken: %s (%s), %.2f, %.2f", currentNote2.toString(), currentNote2.detailText(), Double.valueOf(noteDistance), Double.valueOf(noteThreshold)));
                    if (currentNote2.getLevel() <= 1) {
                        // For levels 0 and 1, the note is kept while approaching or within 1.5
                        // seconds of travel of it.
                        if (noteDistance <= this.bestDistance || noteDistance <= 1.5 * s) {
                            this.bestDistance = noteDistance;
                            return;
                        } else {
                            this.bestDistance = Double.MAX_VALUE;
                            if (currentNote2.next != null) {
                                this.currentNote = currentNote2.next;
                                this.currentNote.spoken = true;
                                return;
                            } else if (currentNote2.child != null) {
                                this.currentNote = currentNote2.child;
                                this.currentNote.spoken = true;
                                return;
                            } else {
                                advanceNavigationState();
                                RouteInstruction currentNote3 = this.currentNote;
                                if (currentNote3 != null) {
                                    // After advancing, the new note gets half the lead of the
                                    // first note: (advance/2 + 0.5) is (advance + 1)/2. With
                                    // advance 0 the factor is 0.5 instead of 1. Execution then
                                    // falls through, so the new note can be dictated in this same
                                    // update.
                                    noteThreshold = noteBase + lastLocation.getSpeed() * speedFactors[currentNote3.getLevel()] * (advance / 2.0 + 0.5);
                                    noteDistance = lastLocation.distanceTo(this.currentNote.location);
                                    Log.d(TAG, String.format("distanza dalla nota: %s (%s), %.2f, %.2f", currentNote3.toString(), currentNote3.detailText(), Double.valueOf(noteDistance), Double.valueOf(noteThreshold)));
                                }
                            }
                        }
                    } else if (noteDistance <= this.bestDistance && noteDistance >= 1.5 * s) {
                        this.bestDistance = noteDistance;
                        return;
                    } else {
                        this.bestDistance = Double.MAX_VALUE;
                        if (currentNote2.next != null) {
                            this.currentNote = currentNote2.next;
                            this.currentNote.spoken = true;
                            return;
                        } else if (currentNote2.child != null) {
                            this.currentNote = currentNote2.child;
                            this.currentNote.spoken = true;
                            return;
                        } else {
                            advanceNavigationState();
                            RouteInstruction currentNote3 = this.currentNote;
                            if (currentNote3 != null) {
                                noteThreshold = noteBase + lastLocation.getSpeed() * speedFactors[currentNote3.getLevel()] * (advance / 2.0 + 0.5);
                                noteDistance = lastLocation.distanceTo(this.currentNote.location);
                                Log.d(TAG, String.format("distanza dalla nota: %s (%s), %.2f, %.2f", currentNote3.toString(), currentNote3.detailText(), Double.valueOf(noteDistance), Double.valueOf(noteThreshold)));
                            }
                        }
                    }
                }
                RouteInstruction currentNote4 = this.currentNote;
                // Removed and verbose notes are skipped. This loop ends only if
                // advanceNavigationState eventually replaces currentNote with a usable note or
                // null.
                while (currentNote4 != null && (currentNote4.removed || currentNote4.verbose)) {
                    Log.d(TAG, String.format("removed: %b, %s (%s), %.2f, %.2f", Boolean.valueOf(currentNote4.verbose), currentNote4.toString(), currentNote4.detailText(), Double.valueOf(noteDistance), Double.valueOf(noteThreshold)));
                    this.previousNote = currentNote4;
                    advanceNavigationState();
                    currentNote4 = this.currentNote;
                    if (currentNote4 != null) {
                        noteThreshold = noteBase + lastLocation.getSpeed() * speedFactors[currentNote4.getLevel()] * (advance / 2.0 + 0.5);
                        noteDistance = lastLocation.distanceTo(this.currentNote.location);
                        Log.d(TAG, String.format("distanza dalla nota: %s (%s), %.2f, %.2f", currentNote4.toString(), currentNote4.detailText(), Double.valueOf(noteDistance), Double.valueOf(noteThreshold)));
                    }
                }
                if (currentNote4 != null) {

                    showRouteProgress((int) noteDistance, buildInstructionText(currentNote, lastLocation.getSpeed() / 3600.0F * 1000.0F), currentNote);

                    // Inside the threshold, the note is dictated once and then marked spoken.
                    // bestDistance starts from the dictation distance so the spoken branch can
                    // detect passing.
                    if (noteDistance < noteThreshold) {

                        Log.d(TAG, String.format("dettatura dalla nota: %s (%s), %.2f, %.2f, s=%.2f", currentNote4.toString(), currentNote4.detailText(), Double.valueOf(noteDistance), Double.valueOf(noteThreshold), Double.valueOf(l)));

                        if (!this.isMuted) {
                            speakNote(currentNote4, l);
                        }

                        previousNote = currentNote4;

                        currentNote4.spoken = true;
                        this.bestDistance = noteDistance;
                        // When the current step is a NavigationInstruction, guidance moves on
                        // immediately after dictation instead of waiting to pass the note.
                        if (currentStep instanceof NavigationInstruction) {
                            this.bestDistance = Double.MAX_VALUE;
                            advanceNavigationState();
                        }
                    } else if (s <= 2.0d || noteDistance - this.bestDistance <= 0.5 * s) {
                        Log.d(TAG, String.format("distanza dalla nota: %s, %.2f, %.2f", currentNote4.toString(), Double.valueOf(noteDistance), Double.valueOf(noteThreshold)));
                        this.bestDistance = noteDistance;
                    } else {
                        Log.d(TAG, String.format("Mi sto allontanando: %s (%s), %.2f, %.2f, s=%.2f", currentNote4.toString(), currentNote4.detailText(), Double.valueOf(noteDistance), Double.valueOf(noteThreshold), Double.valueOf(s)));

                        // With accuracy worse than 35 m, moving away is not trusted as having
                        // passed the note.
                        if (lastLocation.getAccuracy() > 35.0) {
                            Log.d(TAG, "GPS scarso, forse galleria " + lastLocation.getAccuracy());
                            this.bestDistance = noteDistance;
                        } else if (currentNote4.trigger.isPassedBy(lastLocation)) {
                            Log.d(TAG, String.format("Note After: %s (%s), %.2f, %.2f, s=%.2f", currentNote4.toString(), currentNote4.detailText(), Double.valueOf(noteDistance), Double.valueOf(noteThreshold), Double.valueOf(l)));
                            int nearestStepIndex = findNearestStepIndex(this.lastLocation);
                            // An index equal to the list size means no step was found, so
                            // stepIndex is left as it is.
                            if (nearestStepIndex < this.routeSteps.size()) {
                                this.stepIndex = nearestStepIndex;
                                this.bestDistance = Double.MAX_VALUE;
                            } else {
                                this.bestDistance = noteDistance;
                            }
                        } else {
                            this.bestDistance = noteDistance;
                        }
                    }
                }
            } else if (this.currentInstruction != null) {
                // Dictation distance is l² + 10 m + 5 seconds of travel, and the forget distance
                // is l² + 30 m. At 20 m/s these are 161.84 m and 81.84 m.
                double instructionPrimaDismetto = l * l + 10.0 + lastLocation.getSpeed() * 5.0f;
                double instructionDopoDimentico = l * l + 30.0;
                double instructionDistance = lastLocation.distanceTo(this.currentInstruction.location);
                Log.d(TAG, String.format("distanza dall'istruzione: %s, %.2f, %.2f, %.2f", this.currentInstruction.text, Double.valueOf(instructionDistance), Double.valueOf(instructionPrimaDismetto), Double.valueOf(this.bestDistance)));
                if (this.currentInstruction.spoken) {
                    if (this.currentInstruction.type == NavigationInstruction.LOCATION_ARRIVAL) {
                        speak(getString(R.string.maps_destination_reached));

                        MapsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onStopNavigation(null);
                            }
                        });

                        return;
                    } else if (instructionDistance < instructionDopoDimentico) {
                        advanceNavigationState();
                        this.bestDistance = Double.MAX_VALUE;
                    } else if (instructionDistance > this.bestDistance) {
                        advanceNavigationState();
                        this.bestDistance = Double.MAX_VALUE;
                    } else {
                        this.bestDistance = instructionDistance;
                    }
                } else if (this.currentInstruction.highlighted) {
                    advanceNavigationState();
                    this.bestDistance = Double.MAX_VALUE;
                } else if (instructionDistance < instructionPrimaDismetto) {
                    // Only the text before the first "/" is spoken. The four turn labels below
                    // replace it with localized phrases.
                    int indexOfbar = this.currentInstruction.text.indexOf("/");
                    String textToTells = this.currentInstruction.text;
                    if (indexOfbar > -1) {
                        textToTells = textToTells.substring(0, indexOfbar);
                    }
                    if (textToTells == null) {
                        textToTells = this.currentInstruction.text;
                    }
                    Log.d(TAG, "nextInstruction " + textToTells + " " + this.currentInstruction.label);
                    if (this.currentInstruction.label != null) {
                        if (this.currentInstruction.label.equals("TURN_LEFT")) {
                            textToTells = getString(R.string.maps_turn_left);
                        } else if (this.currentInstruction.label.equals("TURN_RIGHT")) {
                            textToTells = getString(R.string.maps_turn_right);
                        } else if (this.currentInstruction.label.equals("SHARP_LEFT")) {
                            textToTells = getString(R.string.maps_sharp_left);
                        } else if (this.currentInstruction.label.equals("SHARP_RIGHT")) {
                            textToTells = getString(R.string.maps_sharp_right);
                        }
                    }
                    Log.d(TAG, String.format("dettatura1 istruzione: %s, %.2f, %.2f, %.2f", textToTells, Double.valueOf(instructionDistance), Double.valueOf(instructionPrimaDismetto), Double.valueOf(l)));
                    if (!this.isMuted && this.instructionsEnabled) {
                        speak(textToTells);
                    }
                    // The instruction is marked spoken even when muted or disabled, so muting
                    // skips it rather than postponing it.
                    this.currentInstruction.spoken = true;
                    this.bestDistance = instructionDistance;
                } else if (s <= 2.0d || instructionDistance - this.bestDistance <= s * 0.5) {
                    showRouteProgress((int) instructionDistance, this.currentInstruction.text, this.currentInstruction);
                    this.bestDistance = instructionDistance;
                } else {
                    Log.d(TAG, String.format("Mi sto allontanando %s, %.2f, %.2f, s=%.2f, %.2f", this.currentInstruction.text, Double.valueOf(instructionDistance), Double.valueOf(instructionPrimaDismetto), Double.valueOf(s), Double.valueOf(this.bestDistance)));
                    // Speed cameras are dropped as soon as the distance grows, with no passed-by
                    // check.
                    if (this.currentInstruction instanceof AutoveloxItem) {
                        Log.d(TAG, String.format("Autovelox after: %s, %.2f, %.2f, s=%.2f", this.currentInstruction.text, Double.valueOf(instructionDistance), Double.valueOf(instructionPrimaDismetto), Double.valueOf(l)));
                        advanceNavigationState();
                    } else if (this.currentInstruction.trigger.isPassedBy(this.lastLocation)) {
                        Log.d(TAG, String.format("Instruction After: %s, %.2f, %.2f, s=%.2f", this.currentInstruction.text, Double.valueOf(instructionDistance), Double.valueOf(instructionPrimaDismetto), Double.valueOf(l)));
                        int nearestStepIndex2 = findNearestStepIndex(this.lastLocation);
                        if (this.lastLocation.getAccuracy() > 35.0) {
                            Log.d(TAG, String.format("GPS scarso, forse galleria %f", lastLocation.getAccuracy()));

                        } else if (nearestStepIndex2 < this.routeSteps.size()) {
                            this.stepIndex = nearestStepIndex2;
                        } else {
                            this.bestDistance = instructionDistance;
                        }

                        // Runs after every branch above, so the next instruction's approach always
                        // starts fresh.
                        this.bestDistance = Double.MAX_VALUE;
                    } else {
                        this.bestDistance = instructionDistance;
                    }
                }
            }
            if (this.nextInstruction != null) {
                double instructionDistance2 = lastLocation.distanceTo(this.nextInstruction.location);
                // Early warning distance is l² + 80 m + 6 seconds of travel. At 20 m/s that is
                // 251.84 m, so it fires before the regular dictation distance.
                double instructionPrimaDismetto2 = l * l + 80.0 + lastLocation.getSpeed() * 6.0f;
                if (this.nextInstruction.highlighted) {
                    this.nextInstruction = null;
                } else if (this.nextInstruction.dismissed) {
                    this.nextInstruction = null;
                } else if (instructionDistance2 < instructionPrimaDismetto2) {
                    int indexOfbar = this.nextInstruction.text.indexOf("/");
                    String textToTells = this.nextInstruction.text;
                    if (indexOfbar > -1) {
                        textToTells = textToTells.substring(0, indexOfbar);
                    }
                    if (textToTells == null) {
                        textToTells = this.nextInstruction.text;
                    }
                    Log.d(TAG, "nextInstruction " + textToTells);
                    if (this.nextInstruction.label != null) {
                        if (this.nextInstruction.label.equals("TURN_LEFT")) {
                            textToTells = getString(R.string.maps_turn_left);
                        } else if (this.nextInstruction.label.equals("TURN_RIGHT")) {
                            textToTells = getString(R.string.maps_turn_right);
                        } else if (this.nextInstruction.label.equals("SHARP_LEFT")) {
                            textToTells = getString(R.string.maps_sharp_left);
                        } else if (this.nextInstruction.label.equals("SHARP_RIGHT")) {
                            textToTells = getString(R.string.maps_sharp_right);
                        }
                    }
                    Log.d(TAG, String.format("dettatura1 istruzione: %s, %.2f, %.2f, %.2f", textToTells, Double.valueOf(instructionDistance2), Double.valueOf(instructionPrimaDismetto2), Double.valueOf(l)));
                    // Rounded down to tens of metres, for example 257 m becomes 250 m.
                    int alertDistance = ((int) Math.floor(instructionDistance2 / 10.0)) * 10;
                    // At a rounded distance of 30 m or less, nothing is said, but the warning is
                    // still dismissed below.
                    if (alertDistance > 30) {
                        String info = String.format("%s, %s %d %s %s", VoiceStrings.caution, getString(R.string.tra), Integer.valueOf(alertDistance), getString(R.string.metri), textToTells);

                        if (!this.isMuted && this.instructionsEnabled) {
                            speak(info);
                        }
                    }
                    // Whether or not it was spoken, the early warning is given at most once.
                    this.nextInstruction.dismissed = true;
                    this.nextInstruction = null;
                }
            }
        }
    }
}
