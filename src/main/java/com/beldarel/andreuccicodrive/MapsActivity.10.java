package com.beldarel.andreuccicodrive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldarel.andreuccicodrive.adapter.AddressListAdapter;
import com.beldarel.andreuccicodrive.guidance.RouteInstruction;
import com.beldarel.andreuccicodrive.speech2.SpeechService;
import com.beldarel.andreuccicodrive.util.Analytics;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.beldarel.andreuccicodrive.util.ShareHelper;
import com.beldarel.andreuccicodrive.util.ThreadUtils;
import com.beldarel.andreuccicodrive.views.DelayAutoCompleteTextView;
import com.image.loader.ImageLoader;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements SensorEventListener, LocationListener, MapboxMap.OnMarkerClickListener, OnMapReadyCallback {
    public static String currentAddress;
    public static String currentRoad;
    public static String analyticsApiKey;
    private DelayAutoCompleteTextView originField;
    private DelayAutoCompleteTextView destinationField;
    private TextView usernameView;
    private ImageView userImageView;
    private ParseUser currentUser;
    private Marker startMarker;
    private Marker finishMarker;
    private ArrayList<LatLng> waypoints;
    private Route activeRoute;
    private boolean homeSaveMode;
    private int homeWorkType;
    private LinearLayout bottomPanel;
    private MapboxMap map;
    private boolean tiltEnabled;
    private boolean isMuted;
    private LatLng lastLatLng;
    String[] labels;
    IconFactory iconFactory;
    Drawable arrowKLeft;
    Drawable arrowIcon;
    Drawable drawableS;
    Drawable arrowDrawable;
    Drawable drawableU;
    int[][] colorTable;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 255:
                ((DrawerLayout) findViewById(R.id.mainActivityDrawerLayout)).closeDrawer(Gravity.LEFT);

                if (resultCode == RESULT_OK) {
                    LatLng position = data.getExtras().getParcelable("pos");

                    String address = data.getStringExtra("name");
                    homeSaveMode = false;
                    // The picked position is kept in lastLatLng so that onSaveHomeWorkRoute can
                    // store it later.
                    lastLatLng = position;

                    addMarker(position, address);
                }
                break;
            case 256:
                ((DrawerLayout) findViewById(R.id.mainActivityDrawerLayout)).closeDrawer(Gravity.LEFT);

                if (resultCode == RESULT_OK) {
                    // Overlays are cleared before the empty check, so an empty waypoint string
                    // still removes the previous route.
                    clearRouteOverlays(true);
                    String waypointsString = data.getStringExtra("waypoints");
                    if (waypointsString.length() == 0) {
                        return;
                    }
                    // The extra holds "lat,lng" pairs separated by semicolons, each side parsed as
                    // a double.
                    String[] coords = waypointsString.split(";");
                    waypoints = new ArrayList<LatLng>();
                    for (String coord : coords) {
                        String[] po = coord.split(",");
                        LatLng point = new LatLng(Double.parseDouble(po[0]), Double.parseDouble(po[1]));
                        waypoints.add(point);
                    }

                    // Markers go on the first and last points before those points are trimmed from
                    // the list.
                    startMarker = map.addMarker(new MarkerOptions().position(waypoints.get(0)).title("Partenza").icon(iconFactory.fromResource(R.drawable.start)));
                    finishMarker = map.addMarker(new MarkerOptions().position(waypoints.get(waypoints.size() - 1)).title("Arrivo").icon(iconFactory.fromResource(R.drawable.finish_flag)));

                    // the first and last points are the start and finish markers
                    if (waypoints.size() > 0) waypoints.remove(waypoints.size() - 1);
                    if (waypoints.size() > 0) waypoints.remove(0);

                    requestRoute(1, true);
                }
                break;
            case 0:
                // Any result code other than 1 leads to the prompt to install voice data instead
                // of starting speech.
                if (resultCode == 1) {
                    initTextToSpeech();
                } else {
                    showTtsNotEnabledDialog();
                }
                break;
            // Coming back with this code reloads the profile shown in the drawer.
            case 60:
                loadUserProfile();
                break;
        }
    }

    /**
     * Null text is ignored, and the volume change and speech run off the calling thread.
     */
    private void speak(final String text) {
        Log.d("MapsActivity", "speak: " + text);
        if (text != null) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // -1 marks an unset volume; the stream volume is changed only when a value was
                    // stored, so the fallback of 10 on the next line is never reached.
                    if (PreferencesHelper.getInt2("VOICE_VOLUME", -1) != -1) {
                        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, PreferencesHelper.getInt2("VOICE_VOLUME", 10), 0);
                    }

                    // Text is dropped silently while speech has not been initialised yet.
                    if (MainApplication.appState != null) {
                        MainApplication.appState.speak(text, PreferencesHelper.getInt2("VOICE_SPEED", 5));
                    }
                    Log.d("MapsActivity", "spoken");
                }
            });
        }
    }

    private class LocationUpdateTask extends TimerTask {
        /**
         * Everything is caught here, because an exception escaping a TimerTask ends its Timer
         * thread and stops all further location updates.
         */
        @Override
        public void run() {
            lastLocation = getLastKnownLocation();
            if (lastLocation != null) {
                try {
                    onNewLocation(lastLocation);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void onShareRoute(View view) {

        Analytics.sendEvent("event_share_path", null);

        // With no active route, nothing happens beyond the analytics event.
        if (activeRoute != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.route_name));
// Set an EditText view to get user input
            final EditText input = new EditText(this);
            // 0x00000001 is InputType.TYPE_CLASS_TEXT, a plain single-line text field.
            input.setInputType(0x00000001);
            alert.setView(input);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    final String routeName = input.getText().toString();

                    AlertDialog.Builder alert5 = new AlertDialog.Builder(MapsActivity.this);

                    alert5.setTitle(getResources().getString(R.string.codrive_gpx));

                    // Positive shares the route in CoDrive format, negative as GPX; both use the
                    // name typed in the first dialog.
                    alert5.setPositiveButton("CoDrive", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ShareHelper shareHelper = new ShareHelper(MapsActivity.this);
                            shareHelper.shareRoute(activeRoute.getCoordinatesString(), routeName);
                        }
                    });
                    alert5.setNegativeButton("GPX", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            // Logged-out users are named "anonymous" in the GPX file.
                            String username = "anonymous";
                            if (currentUser != null) username = currentUser.getUsername();
                            ShareHelper shareHelper = new ShareHelper(MapsActivity.this);

                            shareHelper.shareGpxRoute(activeRoute.getCoordinatesString(), routeName, username);
                        }
                    });

                    alert5.show();
                }
            });

            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

            alert.show();
        }

    }

    private void initTextToSpeech() {

        // Speech starts 500 ms after the call, and any failure is reported as non-fatal instead of
        // crashing the screen.
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The context must be set before getInstance builds the speech service.
                    SpeechService.setContext(MainApplication.getAppContext());
                    MainApplication.appState = com.beldarel.andreuccicodrive.speech2.SpeechService.getInstance(new com.beldarel.andreuccicodrive.speech2.SpeechService.SpeechCallback() {
                        @Override
                        public void onReady() {
                            // A device language the engine rejects is only logged; the EULA text
                            // is still loaded 100 ms later.
                            try {
                                Log.d("MapsActivity", "TTS initialized. Default locale " + Locale.getDefault().getLanguage());
                                MainApplication.appState.setLanguage(Locale.getDefault().getLanguage());
                            } catch (Exception e) {
                                Log.e("MapsActivity", "TTS no locale set", e);
                            }
                            ThreadUtils.runDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EulaHelper.loadEulaText(MapsActivity.this);
                                }
                            }, 100);
                        }

                        @Override
                        public void onError2() {
                            Log.e("MapsActivity", "TTS error");
                            MainApplication.reportError(new RuntimeException("TTS Error"), false);
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                    MainApplication.reportError(t, false);
                }
            }

        }, 500);
    }

    private void speakNote(RouteInstruction n, double distanceMeters) {
        String s = buildInstructionText(n, distanceMeters);
        Log.d("MapsActivity", "speak note: " + s);
        speak(s);
    }

    public void showAlert(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainApplication.showAlert(MapsActivity.this, title, msg);
            }
        });
    }


    private void showNewVersionDialog() {
        try {
            AlertDialog.Builder builder;
            // The Material dialog theme exists only from API 21, so older devices use the default
            // builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(getResources().getString(R.string.newversion_title))
                    .setMessage(getResources().getString(R.string.newversion_message))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.codrive"));
                            // Opens the store page in a new task.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // Parses a decimal coordinate or a degrees/minutes/seconds one with an optional hemisphere letter
    private double parseCoordinate(String coordinate) {
        coordinate = coordinate.replace(",", ".");

        if (coordinate.indexOf(".") != -1) {
            return Double.parseDouble(coordinate);
        }

        // Degree signs and apostrophes are stripped, so the branches below choose the layout by
        // the count of the remaining characters.
        coordinate = coordinate.replace("\u00b0", "").replace("'", "");
        int offset = 0;
        int sign = 1;
        // A leading minus sets the sign and shifts every field start by one character.
        if (coordinate.startsWith("-")) {
            offset = 1;
            sign = -1;
        }
        String degrees, minutes, seconds, hemisphere = null;
        // Seven characters are read as two-digit degrees plus a hemisphere letter when the last
        // character sorts after '9', and otherwise as three-digit degrees with no letter.
        if (coordinate.length() == 7 + offset) {
            if (coordinate.charAt(coordinate.length() - 1) > '9') {
                degrees = coordinate.substring(offset, 2);
                minutes = coordinate.substring(offset + 2, 2);
                seconds = coordinate.substring(offset + 4, 2);
                hemisphere = coordinate.substring(offset + 6, 1);
            } else {
                degrees = coordinate.substring(offset, 3);
                minutes = coordinate.substring(offset + 3, 2);
                seconds = coordinate.substring(offset + 5, 2);
            }
        } else if (coordinate.length() == 8 + offset) {
            degrees = coordinate.substring(offset, 3);
            minutes = coordinate.substring(offset + 3, 2);
            seconds = coordinate.substring(offset + 5, 2);
            hemisphere = coordinate.substring(offset + 7, 1);
        } else if (coordinate.length() == 6 + offset) {
            degrees = coordinate.substring(offset, 2);
            minutes = coordinate.substring(offset + 2, 2);
            seconds = coordinate.substring(offset + 4, 2);
        } else {
            degrees = coordinate.substring(offset, 1);
            minutes = coordinate.substring(offset + 2, 2);
            seconds = coordinate.substring(offset + 4, 2);
        }

        // Minutes count 1/60 and seconds 1/3600 of a degree, so 45, 30 and 36 give 45 + 0.5 + 0.01
        // = 45.51.
        double d = Double.parseDouble(degrees) + Double.parseDouble(minutes) / 60.0 + Double.parseDouble(seconds) / (60.0 * 60.0);
        d *= sign;

        // A "W" or "S" hemisphere flips the result again, after the minus sign has already been
        // applied.
        if ("W".equals(hemisphere.toUpperCase()) || "S".equals(hemisphere.toUpperCase())) {
            d *= -1;
        }

        return d;
    }

    /**
     * Clears both address fields when the start/destination box replaces the destination prompt.
     */
    public void hideWhereToLayout(View view) {
        View sDialog = findViewById(R.id.startDestinationBox);
        View whereDialog = findViewById(R.id.whereToBox);
        sDialog.setVisibility(View.VISIBLE);
        destinationField.setText("");
        originField.setText("");
        whereDialog.setVisibility(View.GONE);
    }

    /**
     * Swaps back to the destination box, hides the bottom panel and stops the running navigation.
     */
    public void hideStartingNavigationLayout(View view) {
        View sDialog = findViewById(R.id.startDestinationBox);
        View whereDialog = findViewById(R.id.whereToBox);
        sDialog.setVisibility(View.GONE);
        whereDialog.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.GONE);
        onStopNavigation(view);
    }

    /**
     * Views are looked up again and listeners set again on every opening, and the profile is
     * reloaded each time.
     */
    public void openDrawer(View view) {
        ((DrawerLayout) findViewById(R.id.mainActivityDrawerLayout)).openDrawer(Gravity.LEFT);

        usernameView = (TextView) findViewById(R.id.textUsername);
        userImageView = (ImageView) findViewById(R.id.userImageView);

        ((ImageView) findViewById(R.id.drawerButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer(view);
            }
        });

        ((Button) findViewById(R.id.loginButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAccountSelected(view);
            }
        });

        loadUserProfile();
    }

    public void onSaveHomeWorkRoute(View view) {
        // Saving needs a position picked beforehand; without one the tap does nothing.
        if (lastLatLng != null) {

            Analytics.sendEvent("event_save_home_work", null);

            AddressListAdapter addressListAdapter = new AddressListAdapter(this, 2);
            // The home or work entry matching homeWorkType is overwritten with the last picked
            // position and the current time.
            Address address = addressListAdapter.findByType(homeWorkType);
            address.setTimestamp(new Date().getTime());
            address.setLongitude(lastLatLng.getLongitude());
            address.setLatitude(lastLatLng.getLatitude());
            address.save();

            homeSaveMode = false;


            // After saving, the save panel replaces the navigation selector.
            findViewById(R.id.saveHomePanel).setVisibility(View.VISIBLE);
            findViewById(R.id.selectNavigationPanel).setVisibility(View.GONE);


        }
    }

    public void onPauseNavigation(View view) {
        // isMuted and tiltEnabled always flip together and hold opposite values, and the button
        // label names the action the next tap performs.
        if (isMuted) {
            ((TextView) findViewById(R.id.buttonPause)).setText(R.string.maps_pause);
            tiltEnabled = true;
            isMuted = false;
        } else {
            ((TextView) findViewById(R.id.buttonPause)).setText(R.string.maps_start);
            tiltEnabled = false;
            isMuted = true;
        }
        Analytics.sendEvent("event_pause", null);


    }

    public void toggleDuringNavigationView(View view) {
        View panel = findViewById(R.id.duringNavigationPanel);
        ImageView button = (ImageView) findViewById(R.id.toggleDuringButton);
        if (panel.getVisibility() == View.VISIBLE) {
            findViewById(R.id.containerPreNavBottons).setVisibility(View.GONE);
            panel.setVisibility(View.GONE);
            button.setImageResource(R.drawable.uparrow);
        } else {
            findViewById(R.id.containerPreNavBottons).setVisibility(View.VISIBLE);
            panel.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.downarrow);
            findViewById(R.id.selectNavigationPanel).setVisibility(View.GONE);
        }
    }


    public void goToSetting(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }


    public void closeDrawer(View view) {
        ((DrawerLayout) findViewById(R.id.mainActivityDrawerLayout)).closeDrawer(Gravity.LEFT);
    }


    private void showTtsNotEnabledDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(VoiceStrings.caution)
                .setMessage(getString(R.string.tssnotenabled))
                .setPositiveButton(R.string.enabletts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            Intent intent = new Intent();
                            intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * Connected MirrorLink forces landscape; disconnecting forces portrait rather than restoring
     * the earlier orientation.
     */
    private void setMirrorLinkMode(boolean isOn) {
        if (isOn) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Toast.makeText(MapsActivity.this, "MirrorLink is connected", Toast.LENGTH_LONG).show();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Nothing happens when the drawer's username view is not in the layout.
     */
    private void loadUserProfile() {
        usernameView = (TextView) findViewById(R.id.textUsername);
        if (usernameView == null) return;

        // The cached user fills the drawer at once; the callback fills it again with the fetched
        // data, and a failed fetch leaves the cached values.
        clearRoute();
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        currentUser = (ParseUser) parseObject;
                        clearRoute();
                    }
                }
            });
        }
        doNothing();

    }

    /**
     * Fills the drawer from the logged-in user or, when logged out, from locally stored counters.
     */
    public void clearRoute() {
        userImageView = (ImageView) findViewById(R.id.userImageView);
        TextView pointsView = (TextView) findViewById(R.id.pointsTextView);
        TextView kmsView = (TextView) findViewById(R.id.kmsTextView);
        TextView rankView = (TextView) findViewById(R.id.rankTextView);
        // Counters start at zero so a failure while reading the user leaves zeros instead of stale
        // numbers.
        pointsView.setText("0");
        kmsView.setText("0");
        rankView.setText("0");

        if (ParseUser.getCurrentUser() != null) {
            ParseUser user = ParseUser.getCurrentUser();

            try {
                usernameView = (TextView) findViewById(R.id.textUsername);
                findViewById(R.id.loginButton).setVisibility(View.GONE);
                pointsView.setText(user.get("points").toString());
                // Distance is kept in metres and shown as whole kilometres via integer division:
                // 12 345 shows as 12.
                kmsView.setText(String.format("%d", user.getInt("kms") / 1000));
                rankView.setText(String.format("%d", user.getInt("rank")));
                String username = user.getString("name");
                // An empty display name falls back to the account username.
                if (username.compareTo("") == 0) {
                    username = user.getString("username");
                }

                findViewById(R.id.buyButton).setVisibility(View.GONE);

                usernameView.setText(username);
                if (user.get("picture_url") != null) {
                    ImageLoader
                            .with(MapsActivity.this)
                            .load(user.get("picture_url"))
                            .into(userImageView);
                }
            } catch (Exception e) {
                Log.d("PARSE", "Exception: " + e);
            }


            // Profiles linked to Facebook are refreshed from there; other users get the
            // installation id written once, only while the field is missing.
            if (user.isLinked("facebook")) {
                fetchFacebookProfile();
            } else {
                if (!user.has("installationId")) {
                    user.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
                    user.saveEventually();
                }
            }

        } else {
            findViewById(R.id.loginButton).setVisibility(View.VISIBLE);

            // Logged-out counters come from preferences and have no rank.
            int points = PreferencesHelper.getInt2("USER_POINTS", 0);
            int kms = PreferencesHelper.getInt2("USER_KMS", 0);
            pointsView.setText("" + points);
            kmsView.setText("" + kms / 1000);
            rankView.setText("n.a.");
            usernameView.setText("");
            userImageView.setImageResource(R.drawable.profilo);
        }
    }

    void fetchFacebookProfile() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            String name = object.getString("name");
                            String email = null;
                            String birthday = null;
                            // Email and birthday are optional in the reply and are written only
                            // when present; name and id are required, and a missing one ends in
                            // the catch.
                            if (object.has("email")) email = object.getString("email");
                            if (object.has("birthday")) birthday = object.getString("birthday");
                            String id = object.getString("id");
                            String imageUrl = String.format("https://graph.facebook.com/%s/picture?type=large&return_ssl_resources=1", id);


                            ParseUser user = ParseUser.getCurrentUser();

                            user.put("picture_url", imageUrl);
                            // The username becomes the Facebook id, and the same id builds the
                            // picture URL.
                            user.setUsername(id);
                            if (email != null) {
                                user.setEmail(email);
                                user.put("mail", email);
                            }

                            if (birthday != null) user.put("birthday", birthday);

                            saveUserProfile(user, name, id);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        Bundle params = new Bundle();
        // Fields requested from the Graph API; the callback above reads exactly these.
        params.putString("fields", "id,name,email,birthday");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Writes profile and device fields, then queues the save so it goes out once the network
     * allows.
     */
    void saveUserProfile(ParseUser user, String name, String id) {
        user.put("name", name);
        user.put("uid", id);
        user.put("deviceid", MainApplication.getAndroidId());
        user.put("devicename", MainApplication.getDeviceModel());
        user.put("country", Locale.getDefault().getCountry());

        int points = 0;
        // A counter missing on the server counts as 0.
        if (user.get("points") != null) {
            points = user.getInt("points");
        }

        int kms = 0;
        if (user.get("kms") != null) {
            kms = user.getInt("kms");
        }

        // merge the points and kms collected while logged out
        user.put("points", points + PreferencesHelper.getInt2("USER_POINTS", 0));
        user.put("kms", kms + PreferencesHelper.getInt2("USER_KMS", 0));

        user.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());


        user.saveEventually();

        usernameView.setText(name);
        if (user.get("picture_url") != null) {
            ImageLoader
                    .with(MapsActivity.this)
                    .load(user.get("picture_url"))
                    .into(userImageView);
        }
    }

    public void onExit(View view) {
        // Logging out first makes the reload show the logged-out counters and the login button.
        ParseUser.logOut();
        loadUserProfile();
    }

}
