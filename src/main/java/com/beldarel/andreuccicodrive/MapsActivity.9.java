package com.beldarel.andreuccicodrive;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.AddressListAdapter;
import com.beldarel.andreuccicodrive.util.Analytics;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.beldarel.andreuccicodrive.util.TourGuide;
import com.beldarel.andreuccicodrive.views.DelayAutoCompleteTextView;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.parse.ui.ParseLoginBuilder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimerTask;

public class MapsActivity extends FragmentActivity
        implements SensorEventListener, LocationListener, MapboxMap.OnMarkerClickListener, OnMapReadyCallback {

    // === Constants ===
    private static final int PARSE_LOGIN_REQUEST_CODE = 60;

    // === Singletons / services ===
    public static String analyticsApiKey;
    public static String currentRoad;
    public static String currentAddress;
    public static String currentCity;

    // === Map / overlay state ===
    private MapboxMap mapboxMap;
    private Marker startMarker, finishMarker;
    private int currentLevel;
    private int currentStepId;
    private int retryCount;
    private com.beldarel.andreuccicodrive.guidance.RouteInstruction currentStep2;

    // === Network / parsing ===
    private ArrayList<com.parse.ParseObject> pendingParseObjects = new ArrayList<>();

    // === Routing / polylines ===
    private HashMap<Polyline, Route2> polylineData;
    private Route2 activeRoute;
    private ArrayList<Polyline> routePolylines;
    private LatLng destinationLatLng;
    private Address lastAddress;

    // === Mode / UI flags ===
    private boolean tiltEnabled;
                private boolean isNavigationStarting;
                private boolean isMuted;
    private int homeWorkType;
    private Dialog activeDialog;

    // === Utilities / helpers ===
    private TourGuide helpDialog;
    private TourGuide helpHandlerAlternate;

    // === Views used in editing & stop flows ===
    private DelayAutoCompleteTextView originField;
    private DelayAutoCompleteTextView destinationField;
    private TextView addressLabel;
    private TextView distanceTimeLabel;

    // === Snapshot panels ===
    private LinearLayout bottomPanel, duringNavigationPanel, bottomLayout;
    private View addressPanel, routePanel;

    // === Buttons / navigation elements ===
    private ImageButton helpButton, micButton, stopButton;

    // === Instruction & UI components ===
    private TextView instructionText, distanceLabel, etaLabel;
    private ImageView arrowImage, alertIconView;

    // === Markers & icons used in stop logic ===
    Icon markerIcon2, keepLeftIcon, keepRightIcon, lightIcon, crossIcon, divideIcon, markerIcon9;
    Icon cautionIcon, advisoryIcon, genericIcon, level0Icon, level1Icon, level2Icon, level3Icon, level4Icon;
    Icon attentionIcon;
    IconFactory iconFactory;
    // Drawables for instruction arrows
    Drawable arrowRound, arrowNorthLeft, arrowNorthRight, arrowSouthLeft, arrowSouthRight, arrowKLeft, arrowIcon, arrowDrawable, arrowStraight, arrowTightRight;

    String[] labels;

    // === Background task ===
    private class LocationUpdateTask extends TimerTask {
        /**
         * This runs on the Timer thread. Anything thrown while handling a location is caught and
         * printed, because an uncaught throwable would end the Timer's thread and stop all later
         * updates.
         */
        public void run() {
            lastLocation = getLastKnownLocation();
            if (lastLocation != null) {
                try {
                    onNewLocation(lastLocation);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    // === Instruction formatting (context-sensitive voice/instruction text) ===
    private String buildInstructionText(com.beldarel.andreuccicodrive.guidance.RouteInstruction instr, double distance) {
        String text = "";
        // The mode is re-read from preferences on every call, defaulting to index 0.
        // createNoteIcon relies on currentLevel set here.
        currentLevel = mapIndexToCode(PreferencesHelper.getInt2("LEVEL", 0));
        int level;
        if (instr.link != null) {
            text = instr.link.getLabel(currentLevel, distance);
            level = instr.link.number;
        } else {
            text = instr.formatByMode(currentLevel, distance);
            level = instr.getLevel();
        }

        // With a link present, child and next are cleared on the instruction object itself, so the
        // checks below ignore them. The change also persists for anyone else holding this
        // instruction.
        if (instr.link != null) {
            instr.child = null;
            instr.next = null;
        }

        // Decide caution prefix based on level weighting
        switch (currentLevel) {
            case 0:
                // Mode 0 gives null (nothing to say) only for a step of level 4 or more whose
                // child and next, where present, are level 3 or more, and only when the current
                // step's level-10 exception doesn't apply. Every other case returns the text
                // unchanged.
                if (level >= 4 &&
                    (instr.child == null || instr.child.getLevel() >= 3) &&
                    (instr.next == null || instr.next.getLevel() >= 3) &&
                    (currentStep2 == null ||
                        !((currentStep2.getLevel() == 10 && level == 3) ||
                          (currentStep2.getLevel() == 10 && instr.child != null && instr.child.getLevel() == 3) ||
                          (currentStep2.getLevel() == 10 && instr.next != null && instr.next.getLevel() == 3)))) {
                    break;
                }
                return text;
            case 1: case 2: case 3: return text;
            case 4: case 5:
                // The caution prefix is added when the level falls sharply from the current step.
                // From below 6 a drop of more than 1 counts, from 6–9 a drop of more than 2, and
                // from 10 any level of 3 or less. For example, 5 to 3 gets the prefix, but 8 to 6
                // does not.
                if (currentStep2 != null &&
                    (((currentStep2.getLevel() < 6) && (currentStep2.getLevel() - level > 1)) ||
                     ((currentStep2.getLevel() > 5 && currentStep2.getLevel() < 10) && (currentStep2.getLevel() - level > 2)) ||
                     (currentStep2.getLevel() == 10 && level <= 3))) {
                    text = VoiceStrings.caution + " " + text;
                }
                return text;
            case 7:
                // Linked labels containing "T", "1" or "2" are spoken as is, and so are steps
                // below level 4. Otherwise the text of the child or the next step is used if that
                // step is below 4, and failing both the result is null.
                if ((instr.link != null && (text.contains("T") || text.contains("1") || text.contains("2"))) || level < 4) {
                    return text;
                }
                if (instr.child != null && instr.child.getLevel() < 4) {
                    return instr.child.formatByMode(currentLevel, distance);
                } else if (instr.next != null && instr.next.getLevel() < 4) {
                    return instr.next.formatByMode(currentLevel, distance);
                }
                break;
            case 8:
                // The "Frena" prefix takes priority over the caution prefix. It needs a step below
                // 3 after a current step above 3, with more than 30 m still to go. The caution
                // rule here is stricter at level 10 than in modes 4–5: level below 3, not 3 or
                // less.
                if (currentStep2 != null && level < 3 && currentStep2.getLevel() > 3 && distance > 30d) {
                    return "Frena " + text;
                } else if (currentStep2 != null && level <= 3 &&
                        (((currentStep2.getLevel() < 6) && (currentStep2.getLevel() - level > 1)) ||
                         ((currentStep2.getLevel() > 5 && currentStep2.getLevel() < 10) && (currentStep2.getLevel() - level > 2)) ||
                         (currentStep2.getLevel() == 10 && level < 3))) {
                    text = VoiceStrings.caution + " " + text;
                }
                return text;
            default: break;
        }
        return null;
    }

    // === Stop navigation confirmation ===
    public void onStopNavigationConfirmation(View clickedView) {
        // Stopping is refused while navigation is starting. onStopNavigation repeats the check for
        // direct callers.
        if (isNavigationStarting) { Log.d("MapsActivity", "navigation is starting"); return; }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_confirmation_stop);
        dialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() { public void onClick(View v){ dialog.dismiss(); }});
        dialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){ dialog.dismiss(); onStopNavigation(null);} });
        dialog.show();
    }

    public void onStopNavigation(View v) {
        Log.d("MapsActivity", "onStopNavigation");
        if (isNavigationStarting) { Log.d("MapsActivity", "navigation is starting"); return; }
        Analytics.sendEvent("event_cancel_navigation", null);
        saveUserStats();
        tiltEnabled = false;
        isMuted = false;
        TextView buttonPause = ((TextView) MapsActivity.this.findViewById(R.id.buttonPause));
        buttonPause.setText(R.string.maps_pause);
        // The pending objects are cleared only after a successful background save. On failure they
        // stay queued for a later attempt.
        if (this.pendingParseObjects.size() > 0) {
            com.parse.ParseObject.saveAllInBackground(this.pendingParseObjects, new com.parse.SaveCallback() {
                public void done(com.parse.ParseException e) {
                    if (e == null) pendingParseObjects.clear(); else e.printStackTrace();
                }
            });
        }
        // Both fields stay disabled while their text is reset and are re-enabled only by the 300
        // ms delayed task at the end.
        destinationField.setEnabled(false);
        destinationField.setText("");
        originField.setEnabled(false);
        originField.setText(getString(R.string.maps_currentposition));
        micButton.setImageDrawable(getResources().getDrawable(R.drawable.microfono));

        // The polyline must be removed before activeRoute is nulled below, because after that the
        // reference is gone.
        if (activeRoute != null && activeRoute.polyline != null) {
            activeRoute.polyline.remove();
        }
        clearRouteOverlays(true);
        activeRoute = null;
        tiltEnabled = false;

        bottomPanel.setVisibility(View.GONE);
        duringNavigationPanel.setVisibility(View.GONE);
        helpButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        addressPanel.setVisibility(View.VISIBLE);
        routePanel.setVisibility(View.VISIBLE);
        originField.postDelayed(new Runnable(){ public void run(){ originField.setEnabled(true); destinationField.setEnabled(true);} },300);
    }

    public void showRouteProgress(final int badSteps, final String speakedText, final Object obj) {
        // The body is posted to the UI thread, so this may be called from the Timer thread.
        // activeRoute is rechecked inside because it can be cleared before the post runs.
        this.instructionText.post(new Runnable() {
            public void run() {
                if (activeRoute == null) return;
                if (activeRoute.name == null || activeRoute.name.equals("")) {
                    if (finishMarker != null) {
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale, with five decimals per coordinate.
                        String postos = String.format(Locale.US, "%.5f, %.5f", finishMarker.getPosition().getLatitude(), finishMarker.getPosition().getLongitude());
                        addressLabel.setText(postos);
                    } else
                        addressLabel.setText(getString(R.string.maps_destination));
                } else
                    addressLabel.setText(activeRoute.name);

                if (activeRoute.steps != null) {
                    currentStepId = 0;
                    // This sums the lengths of the steps from index retryCount to the end, so
                    // currentStepId ends up as the remaining distance in metres. For example,
                    // lengths 500, 300 and 200 with retryCount 1 give 500.
                    for (int i = MapsActivity.this.retryCount; i < activeRoute.steps.size(); i++) {
                        currentStepId += activeRoute.steps.get(i).length;
                    }
                }

                double meters = (double) activeRoute.distanceMeters;
                int km;
                Double duration = activeRoute.durationSeconds;
                // The ETA assumes the route's average speed holds for the rest of the trip: total
                // metres divided by total seconds. For example, 10000 m in 600 s gives 16.67 m/s,
                // so 500 m remaining takes 30 s.
                double mps = meters / duration;
                Double seconds = currentStepId / mps;
                Calendar cal = Calendar.getInstance();
                // Adding the remaining seconds to now gives the arrival clock time shown in
                // etaLabel.
                cal.add(Calendar.SECOND, seconds.intValue());
                seconds /= 60;
                String min;
                // Beyond 60 minutes the label switches to hours plus leftover minutes. For
                // example, 150 min becomes 2.5 h and shows "2 ore 30 min".
                if (seconds > 60) {
                    seconds /= 60;
                    double tmp = seconds.intValue();
                    double minini = seconds - tmp;
                    min = seconds.intValue() + (seconds.intValue() > 1 ? " ore " : " ora ") + (int) (minini * 60) + " min";
                } else
                    min = seconds.intValue() + " min";
                // Over 999 m the distance shows as whole kilometres, truncated: 1999 m shows "1
                // Km".
                if (currentStepId > 999) {
                    km = currentStepId / 1000;
                    distanceTimeLabel.setText(km + " Km");
                } else {
                    distanceTimeLabel.setText(currentStepId + " m");
                }
                distanceTimeLabel.setText(distanceTimeLabel.getText() + "     " + min);
                // HH gives a 24-hour clock.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                etaLabel.setText(getString(R.string.eta) + " " + sdf.format(cal.getTime()));
                if (speakedText != null) {
                    if (badSteps < 1000) {
                        distanceLabel.setText(String.format("%s %d m", "", (long) badSteps));
                        instructionText.setText(speakedText);
                    } else {
                        // Integer division happens before the assignment, so 2500 m shows "2 Km".
                        double km2 = badSteps / 1000;
                        distanceLabel.setText(String.format("%s %d Km", "", (long) km2));
                        instructionText.setText(speakedText);
                    }
                } else {
                    distanceLabel.setText("");
                    instructionText.setText("");
                }
                if (obj != null) {
                    if (obj instanceof com.beldarel.andreuccicodrive.guidance.Instruction2) {
                        com.beldarel.andreuccicodrive.guidance.Instruction2 instr = (com.beldarel.andreuccicodrive.guidance.Instruction2) obj;
                        // The label checks below can replace the roundabout arrow. A label that
                        // matches none of them leaves whatever arrow was last set.
                        if (instr.type == com.beldarel.andreuccicodrive.guidance.Instruction2.ROUNDABOUT) arrowImage.setImageDrawable(arrowRound);
                        if (instr.label.equals("TURN_LEFT"))
                            arrowImage.setImageDrawable(arrowNorthLeft);
                        else if (instr.label.equals("TURN_RIGHT"))
                            arrowImage.setImageDrawable(arrowNorthRight);
                        else if (instr.label.equals("SHARP_LEFT"))
                            arrowImage.setImageDrawable(arrowSouthLeft);
                        else if (instr.label.equals("SHARP_RIGHT"))
                            arrowImage.setImageDrawable(arrowSouthRight);
                        else if (instr.label.equals("KEEP_LEFT") || instr.label.equals("BEAR_LEFT"))
                            arrowImage.setImageDrawable(arrowKLeft);
                        else if (instr.label.equals("KEEP_RIGHT") || instr.label.equals("BEAR_RIGHT"))
                            arrowImage.setImageDrawable(arrowIcon);
                        alertIconView.setVisibility(View.GONE);
                    } else {
                        // Any object that is not an Instruction2 is cast to RouteInstruction, so
                        // other types throw here.
                        com.beldarel.andreuccicodrive.guidance.RouteInstruction instr = (com.beldarel.andreuccicodrive.guidance.RouteInstruction) obj;
                        Icon icon = createNoteIcon(instr);
                        if (icon == null) {
                            alertIconView.setVisibility(View.GONE);
                        } else {
                            alertIconView.setImageBitmap(icon.getBitmap());
                            alertIconView.setVisibility(View.VISIBLE);
                        }
                        // Direction 0 means straight, -1 means left, and any other value means
                        // right. Level then picks the arrow: 0 is one case, 1–3 another, and 4 or
                        // more a third.
                        if (instr.getDirection() == 0)
                            arrowImage.setImageDrawable(arrowStraight);
                        else if (instr.getDirection() == -1) {
                            if (instr.getLevel() == 0)
                                arrowImage.setImageDrawable(arrowDrawable);
                            else if (instr.getLevel() <= 3)
                                arrowImage.setImageDrawable(arrowSouthLeft);
                            else
                                arrowImage.setImageDrawable(arrowNorthLeft);
                        } else {
                            if (instr.getLevel() == 0)
                                arrowImage.setImageDrawable(arrowTightRight);
                            else if (instr.getLevel() <= 3)
                                arrowImage.setImageDrawable(arrowSouthRight);
                            else
                                arrowImage.setImageDrawable(arrowNorthRight);
                        }
                    }
                }
            }
        });
    }

    private Icon getSpeedCamIcon(com.beldarel.andreuccicodrive.autovelox.AutoveloxItem item) {
        return iconFactory.fromResource(R.drawable.speedcam);
    }

    private Icon createNoteIcon(com.beldarel.andreuccicodrive.guidance.RouteInstruction instr) {
        // Mode 8 has its own icon set, and an unmatched level yields null, which hides the alert
        // icon. Every other mode falls back to genericIcon.
        if (currentLevel == 8) {
            switch (instr.getLevel()) {
                case 0: return level0Icon; case 1: return level1Icon; case 2: return level2Icon; case 3: return level3Icon; case 4: return level4Icon;
                case 5: return attentionIcon; case 6: return markerIcon2; case 7: return keepLeftIcon; case 8: return keepRightIcon;
                case 9: return lightIcon; case 10:
                    if (instr.sign.getValue() < 1) return crossIcon; else return divideIcon;
                default: break;
            }
            return null;
        }
        switch (instr.getLevel()) {
            case 0: return level0Icon;
            case 1: return markerIcon9;
            case 2: return cautionIcon; case 3: return cautionIcon;
            case 4: return advisoryIcon; case 5: return advisoryIcon;
            case 10: return crossIcon;
            default: return genericIcon;
        }
    }

    // === Swap endpoints ===
    public void onSwapAddress(final View view) {
        if (isNavigationStarting) { Log.d("MapsActivity", "navigation is starting"); return; }
        Analytics.sendEvent("event_swap_address", null);
        destinationField.setEnabled(false);
        originField.setEnabled(false);
        String tmp = destinationField.getText().toString();
        destinationField.setText(originField.getText().toString());
        originField.setText(tmp);
        // The markers are swapped together with the field texts, so the start and finish markers
        // keep matching the origin and destination fields.
        Marker tmpMarker = startMarker; startMarker = finishMarker; finishMarker = tmpMarker;
        if (activeRoute != null) activeRoute.polyline.remove();
        if (polylineData != null) polylineData.clear();
        if (routePolylines != null) routePolylines.clear();
        activeRoute = null; tiltEnabled = false;
        destinationField.setEnabled(true); originField.setEnabled(true);
        // A new route is requested only if a finish marker exists after the swap.
        if (finishMarker != null) requestRoute(3, false);
    }

    // === Map menu actions ===
    public void onSavedMap(MenuItem menuItem){ startActivityForResult(new Intent(this, AddressActivity.class), 255); }
    public void onSavedRoutes(MenuItem menuItem){ startActivityForResult(new Intent(this, SavedRouteActivity.class), 256); }
    public void onRecentAddresses(MenuItem menuItem){ startActivityForResult(new Intent(this, AddressActivity.class).putExtra("viewType", 3), 255); }
    public void onClickMenuLevel(MenuItem menuItem){ onCurrentLevel(null); }
    public void onClickMenuHome(MenuItem menuItem){ showHomeWorkDialog(0); }
    public void onClickMenuWork(MenuItem menuItem){ showHomeWorkDialog(1); }

    private void showHomeWorkDialog(final int type){
        ((DrawerLayout)findViewById(R.id.mainActivityDrawerLayout)).closeDrawer(Gravity.LEFT);
        // Type 0 is home and 1 is work, as passed by the menu handlers.
        homeWorkType = type;
        AddressListAdapter adapter = new AddressListAdapter(this, 2);
        Address item = adapter.findByType(type);
        // A latitude of -1 marks a saved home or work address as unset, so the selection dialog
        // opens instead of placing a marker.
        if (item == null || item.getLatitude() == -1) {
            activeDialog = new Dialog(this);
            final Dialog dialog = activeDialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.activity_home_work_select);
            dialog.findViewById(R.id.gotopersonaladdresses).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ dialog.dismiss(); Intent i = new Intent(MapsActivity.this, AddressActivity.class); i.putExtra("type", type); startActivityForResult(i, 255); } });
            if (type == 0){ dialog.findViewById(R.id.homeText).setVisibility(View.VISIBLE); dialog.findViewById(R.id.workText).setVisibility(View.GONE); } else { dialog.findViewById(R.id.homeText).setVisibility(View.GONE); dialog.findViewById(R.id.workText).setVisibility(View.VISIBLE); }
            activeDialog.show();
        } else {
            addMarker(new LatLng(item.getLatitude(), item.getLongitude()), item.getName());
        }
    }

    /**
     * Nothing happens unless lastAddress is set. activeDialog must be the dialog opened by
     * showHomeWorkDialog.
     */
    public void goHomeWorkAddress(View target){ if (lastAddress != null){ addMarker(destinationLatLng, lastAddress.getName()); activeDialog.dismiss(); } }

    public void onCancelAddress(View view){ Analytics.sendEvent("event_cancel_address", null); onStopNavigation(view); }

    // === Help dialog ===
    public void onHelp(View view){ Analytics.sendEvent("event_help", null); if (!tiltEnabled) helpDialog.showNext(); else helpHandlerAlternate.showNext(); }

    // === Level selection ===
    public void onLevelSelected(View view){ Analytics.sendEvent("event_menu_level", null); startActivity(new Intent(this, LevelActivity.class)); }

    // === Account/authentication ===
    public void onAccountSelected(View view){
        startActivityForResult(new ParseLoginBuilder(MapsActivity.this)
                .setParseLoginEnabled(true)
                .setAppLogo(R.mipmap.ic_launcher)
                .setParseLoginButtonText("Login")
                .setParseSignupButtonText(getString(R.string.parse_signup))
                .setParseLoginHelpText(getString(R.string.password_reset_text))
                .setParseLoginInvalidCredentialsToastText(getString(R.string.parse_invalid_credential))
                .setParseLoginEmailAsUsername(true)
                .setParseSignupSubmitButtonText(getString(R.string.parse_signup))
                .setFacebookLoginEnabled(true)
                .setFacebookLoginButtonText(getString(R.string.facebook_login))
                .setFacebookLoginPermissions(Arrays.asList("user_status", "email"))
                .setTwitterLoginEnabled(true)
                .setTwitterLoginButtontext(getString(R.string.twitter_login))
                .build(), PARSE_LOGIN_REQUEST_CODE);
        ((DrawerLayout)findViewById(R.id.mainActivityDrawerLayout)).closeDrawer(Gravity.LEFT);
    }

    public void onDownloadMapsSelected(MenuItem menuItem){ startActivity(new Intent(this, DownloadMapsActivity.class)); }
    public void onSettingsSelected(MenuItem menuItem){ startActivity(new Intent(this, SettingsActivity.class)); }
    public void onAboutSelected(MenuItem menuItem){ startActivity(new Intent(this, AboutActivity.class)); }

    // === Save route dialog ===
    public void onSaveRoute(View view){
        // Saving needs an active route, because the waypoints come from activeRoute.
        if (activeRoute == null) return;
        Analytics.sendEvent("event_save_path", null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_save_route);
        dialog.show();
        dialog.findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ dialog.cancel(); } });
        // The timestamp is milliseconds since the epoch. Type 0 is always used for routes saved
        // here.
        dialog.findViewById(R.id.saveHomeWorkAddress).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ String address = ((EditText) dialog.findViewById(R.id.textAddress)).getText().toString(); SavedRoute route = new SavedRoute(); route.setName(address); route.setTimestamp(new Date().getTime()); route.setWaypoints(activeRoute.getCoordinatesString()); route.setType(0); route.save(); dialog.dismiss(); } });
    }
}
