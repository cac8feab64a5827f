package com.beldarel.andreuccicodrive;

import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.GeocoderAdapter;
import com.beldarel.andreuccicodrive.adapter.GraphhopperRouteAdapter;
import com.beldarel.andreuccicodrive.util.TourGuide;
import com.beldarel.andreuccicodrive.views.DelayAutoCompleteTextView;
import com.graphhopper.directions.api.client.model.GeocodingLocation;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.parse.ParseQuery;
import com.wang.avi.AVLoadingIndicatorView;
import java.util.Date;
import java.util.Timer;

public class MapsActivity extends FragmentActivity
        implements SensorEventListener, LocationListener, MapboxMap.OnMarkerClickListener, OnMapReadyCallback {
    Icon iconV;
    Icon iconW;
    Icon iconX;
    Icon iconY;
    Icon iconZ;
    Icon crossIcon;
    Icon divideIcon;
    Icon keepRightIcon;
    Icon keepLeftIcon;
    Icon attentionIcon;
    Icon continueIcon;
    Icon lightIcon;
    Icon cautionIcon;
    Icon markerIcon2;
    Drawable crossDrawable;
    Drawable divideDrawable;
    Drawable keepRightDrawable;
    Drawable keepLeftDrawable;
    Drawable attentionDrawable;
    Drawable continueDrawable;
    Drawable lightDrawable;
    Drawable cautionDrawable;
    Drawable markerDrawable;
    IconFactory iconFactory;
    String[] entries;
    int[][] grid;
    private MapboxMap mapboxMap;
    public static LocationManager locationManager;
    public static String currentAddress;
    public static String currentCity;
    public static String currentRoad;
    public static String currentRegion;
    public static com.beldarel.andreuccicodrive.speech.VoiceRecognizer dataManager;
    private Marker startMarker;
    private View editPanel;
    private TextView editTitleView, distanceTextView;
    private LocationComponent locationComponent;
    private View routePanel, addressPanel, splashView;
    private boolean cameraLocked;

    private com.beldarel.andreuccicodrive.autovelox.AutoveloxDatabase autoveloxDatabase;

    Bundle mapViewBundle;
    private MapView mapView;
    private ListView originSuggestionList, addressListView;
    private DelayAutoCompleteTextView originField, destinationField;
    private TextView instructionText, distanceLabel, etaLabel, speedText, levelNameText, levelNumberText;
    private TextView addressLabel, distanceTimeLabel, kmsText, gpsAlertText;
    TextView calculatingText;
    private ImageView arrowImage, alertIconView;
    private ImageButton micButton, locateButton, stopButton, helpButton;
    private View alertView;

    private boolean isMuted;

    private TourGuide helpDialog, helpHandlerAlternate, helpTipLevel;
    private LinearLayout bottomLayout, gpsLayout, duringNavigationPanel, bottomPanel;
    RelativeLayout calculatingPanel;
    AVLoadingIndicatorView loadingIndicator;

    private Timer locationTimer;
    private com.beldarel.andreuccicodrive.views.MainService mainService = null;
    com.c.a.a.d_2 authSession;

    /**
     * Releases everything this screen holds. Each shared or static release has its own try block,
     * so one that throws cannot skip the ones after it. super.onDestroy() runs last.
     */
    @Override protected void onDestroy() {
        Log.d("MapsActivity", "onDestroy");
        // The map view follows the activity lifecycle and must be told it is being destroyed.
        if (mapView != null) {
            mapView.onDestroy();
        }

        // Cancelling drops any scheduled location tasks, so none run against a destroyed activity.
        if (locationTimer != null) {
            locationTimer.cancel();
        }

        try {
            if (MainApplication.appState != null) {
                MainApplication.appState.release();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Any recognition in progress is cancelled before the recognizer is destroyed.
            if (dataManager != null) {
                dataManager.cancel();
                dataManager.destroy();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // The router is held in a static field, so it lives beyond this activity unless closed
            // here.
            if (GraphhopperRouteAdapter.hopper != null) {
                GraphhopperRouteAdapter.hopper.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (locationManager != null) {
                // The LocationManager is static and delivers to this activity as a listener.
                // Removing updates stops callbacks to a dead screen and drops that reference.
                locationManager.removeUpdates((android.location.LocationListener) this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (autoveloxDatabase != null) {
                autoveloxDatabase.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The service connection is released only when a service was set.
        if (mainService != null) {
            mainService.unregisterConnectionManager(this, authSession);
        }

        super.onDestroy();
    }

    /**
     * Map view state goes into a nested bundle under "MapViewBundleKey". An existing one is
     * reused. Otherwise a new one is attached to outState before the map writes into it, so the
     * map's writes end up in the saved state.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }

        // The map view can still be null if state is saved before it was set up.
        if (mapView != null) {
            mapView.onSaveInstanceState(mapViewBundle);
        }
    }

    /**
     * Besides filling NoteStrings, this binds the views, builds the help tours and wires the
     * address fields. It uses findViewById throughout, so the activity's layout must already be in
     * place.
     */
    private void loadNoteStrings() {
        NoteStrings.caution = getString(R.string.note_attenzione);
        NoteStrings.hairpinWarning = getString(R.string.note_attenzione_tornante);
        NoteStrings.hairpin = getString(R.string.note_tornante);
        NoteStrings.rightMasc = getString(R.string.note_destro);
        NoteStrings.right = getString(R.string.note_destra);
        NoteStrings.leftMasc = getString(R.string.note_sinistro);
        NoteStrings.left = getString(R.string.note_sinistra);
        NoteStrings.lengthening = getString(R.string.note_allungo);
        NoteStrings.inSight = getString(R.string.note_avista);
        NoteStrings.opens = getString(R.string.note_apre);
        NoteStrings.closes = getString(R.string.note_chiude);
        NoteStrings.longFem = getString(R.string.note_lunga);
        NoteStrings.longMasc = getString(R.string.note_lungo);
        NoteStrings.shortFem = getString(R.string.note_corta);
        NoteStrings.shortMasc = getString(R.string.note_corto);
        NoteStrings.continues = getString(R.string.note_continua);
        NoteStrings.followedBy = getString(R.string.note_seguitada);
        NoteStrings.difficult = getString(R.string.note_difficile);
        NoteStrings.veryDifficult = getString(R.string.note_difficilissima);
        NoteStrings.medium = getString(R.string.note_media);
        NoteStrings.easy = getString(R.string.note_facile);
        NoteStrings.becomes = getString(R.string.note_diventa);
        NoteStrings.cont = getString(R.string.note_cont);
        NoteStrings.abbrevTornante = getString(R.string.note_T);
        NoteStrings.abbrevAt = getString(R.string.note_A);
        NoteStrings.abbrevS = getString(R.string.note_S);
        NoteStrings.abbrevD = getString(R.string.note_D);
        NoteStrings.abbrevC = getString(R.string.note_C);
        NoteStrings.abbrevAllungo = getString(R.string.note_AL);
        NoteStrings.abbrevAhead = getString(R.string.note_AV);
        NoteStrings.abbrevCon = getString(R.string.note_CON);
        NoteStrings.abbrevL = getString(R.string.note_L);
        NoteStrings.abbrevK = getString(R.string.note_K);
        NoteStrings.abbrevDiv = getString(R.string.note_DIV);

        // Keyed by two-letter code. Putting the same key again replaces the earlier value.
        NoteStrings.translations.put("it", getString(R.string.it));
        NoteStrings.translations.put("es", getString(R.string.es));
        NoteStrings.translations.put("fr", getString(R.string.fr));
        NoteStrings.translations.put("de", getString(R.string.de));
        NoteStrings.translations.put("ch", getString(R.string.ch));
        NoteStrings.translations.put("gb", getString(R.string.gb));
        NoteStrings.translations.put("pt", getString(R.string.pt));
        NoteStrings.translations.put("au", getString(R.string.au));
        NoteStrings.translations.put("hr", getString(R.string.hr));
        NoteStrings.translations.put("tr", getString(R.string.tr));
        NoteStrings.translations.put("be", getString(R.string.be));
        NoteStrings.translations.put("fi", getString(R.string.fi));
        NoteStrings.translations.put("se", getString(R.string.se));
        NoteStrings.translations.put("no", getString(R.string.no));
        NoteStrings.translations.put("nl", getString(R.string.nl));
        NoteStrings.translations.put("si", getString(R.string.si));
        NoteStrings.translations.put("rs", getString(R.string.rs));

        editPanel = findViewById(R.id.editingView);
        editTitleView = (TextView) findViewById(R.id.editingTitle);
        distanceTextView = (TextView) findViewById(R.id.editingText);

        helpDialog = new TourGuide(this, 2);
        helpHandlerAlternate = new TourGuide(this, 2);
        helpTipLevel = new TourGuide(this, 2);

        routePanel = findViewById(R.id.tubeSpeedometerView);
        // The screen stays on while this view is shown.
        routePanel.setKeepScreenOn(true);

        // Tour steps play in the order they are added: speedometer, level, destination, help.
        helpDialog.addStep(routePanel, getString(R.string.helptour_speedometer));

        speedText = (TextView) findViewById(R.id.textSpeed);
        levelNumberText = (TextView) findViewById(R.id.textLevelNumber);
        levelNameText = (TextView) findViewById(R.id.textLevel);
        addressPanel = findViewById(R.id.levelSpeedometerView);

        if ("".startsWith("safeCoDrive")) {
            findViewById(R.id.levelSpeedometerView).setVisibility(View.INVISIBLE);
        } else {
            helpDialog.addStep(findViewById(R.id.levelSpeedometerView), getString(R.string.helptour_level));
        }

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.indicatorView);

        destinationField = (DelayAutoCompleteTextView) findViewById(R.id.textAddress);
        bottomLayout = (LinearLayout) findViewById(R.id.headerView);

        helpDialog.addStep(bottomLayout, getString(R.string.helptour_dest_address));

        createNoteIcons();

        // Geocoder suggestions start after three typed characters.
        destinationField.setThreshold(3);
        destinationField.setAdapter(new GeocoderAdapter(this));
        destinationField.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));
        // The field is disabled while the choice is applied and saved, then re-enabled at the end.
        // This also re-enables the origin field.
        destinationField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent,
                                              View view,
                                              int position,
                                              long id) {
                GeocodingLocation l = (GeocodingLocation) parent.getItemAtPosition(position);
                destinationField.setEnabled(false);
                String city = l.getCity();
                // The label is "name, city", or just the name when there is no city. The same
                // string is the lookup key and the saved name, so a later pick of the same place
                // finds the saved entry.
                destinationField.setText(
                        l.getName() + (city != null ? ", " + city : ""));

                // Overlays from the previous route are cleared before the new destination marker
                // is added.
                clearRouteOverlays(false);

                // The entry is searched in the local "Address" pin. A new Address is saved only
                // when none has this name, so picking the same place again adds no duplicate.
                // Lookup or save errors are printed and ignored, and the marker is still placed.
                ParseQuery<Address> query = new ParseQuery<Address>("Address");
                query.fromPin("Address");
                query.whereEqualTo("name",
                        l.getName() + (city != null ? ", " + city : ""));
                try {
                    int count = query.count();
                    if (count == 0) {
                        // The last argument is the current time in milliseconds since the epoch.
                        Address a = new Address(l.getPoint().getLat(),
                                l.getPoint().getLng(),
                                l.getName() + (city != null ? ", " + city : ""),
                                3,
                                (new Date()).getTime());
                        a.save();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LatLng dest = new LatLng(l.getPoint().getLat(), l.getPoint().getLng());

                addMarker(dest, l.getName());

                destinationField.setEnabled(true);
                originField.setEnabled(true);
            }
        });

        // micButton is assigned further down in this method. This watcher only runs on text
        // changes after setup, so the button is set by then.
        destinationField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // With text present the button becomes a submit button; when empty it returns to the
            // microphone. The tag records which mode is shown.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (destinationField.length() > 0) {
                    micButton.setTag("SUBMIT");
                    micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play));
                } else {
                    micButton.setTag("");
                    micButton.setImageDrawable(getResources().getDrawable(R.drawable.microfono));
                }
            }

            @Override public void afterTextChanged(Editable s) {

            }
        });

        destinationField.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                originSuggestionList.setVisibility(View.GONE);
                addressListView.setVisibility(View.GONE);
                // A click reopens suggestions only when there are more than three characters, so
                // exactly three does not reopen them. The current-position placeholder is also
                // excluded.
                if (destinationField.getText().length() > 3
                        && !destinationField.getText().toString().equals("Posizione Corrente")) {
                    destinationField.showDropDown();
                }
            }
        });

        destinationField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    originSuggestionList.setVisibility(View.GONE);
                    addressListView.setVisibility(View.GONE);
                }
            }
        });

        originField = (DelayAutoCompleteTextView) findViewById(R.id.textAddress0);
        originField.setThreshold(3);
        originField.setAdapter(new GeocoderAdapter(this));
        originField.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator0));
        originField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent,
                                              View view,
                                              int position,
                                              long id) {
                GeocodingLocation l = (GeocodingLocation) parent.getItemAtPosition(position);
                originField.setEnabled(false);
                String city = l.getCity();
                originField.setText(
                        l.getName() + (city != null ? ", " + city : ""));

                // Only one start marker is kept: the old one is removed before the new one is
                // added.
                LatLng start = new LatLng(l.getPoint().getLat(), l.getPoint().getLng());
                if (startMarker != null) {
                    startMarker.remove();
                }
                startMarker = mapboxMap.addMarker(
                        new MarkerOptions().position(start).title("Partenza").icon(
                                iconFactory.fromResource(R.drawable.start)));
                // Camera tracking of the device location is turned off, so the map stays where the
                // user put it after choosing a start.
                cameraLocked = true;
                if (locationComponent != null) {
                    locationComponent.setCameraMode(CameraMode.NONE);
                }

                resetSearchUi();

                ParseQuery<Address> query = new ParseQuery<Address>("Address");
                query.fromPin("Address");
                query.whereEqualTo("name",
                        l.getName() + (city != null ? ", " + city : ""));
                try {
                    int count = query.count();
                    if (count == 0) {
                        Address a = new Address(l.getPoint().getLat(),
                                l.getPoint().getLng(),
                                l.getName() + (city != null ? ", " + city : ""),
                                3,
                                (new Date()).getTime());
                        a.save();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                originField.setEnabled(true);
            }
        });

        originField.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                originSuggestionList.setVisibility(View.GONE);
                addressListView.setVisibility(View.GONE);
                if (originField.getText().length() > 3
                        && !originField.getText().toString().equals("Posizione Corrente")) {
                    originField.showDropDown();
                }
            }
        });

        originField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus clears the current-position placeholder, so typing starts from
                    // an empty field.
                    if (originField.getText().toString().startsWith(
                            getResources().getString(R.string.maps_currentposition))) {
                        originField.setText("");
                    }

                    originSuggestionList.setVisibility(View.GONE);
                    addressListView.setVisibility(View.GONE);
                } else if (originField.getText().length() == 0) {
                    originField.setText(R.string.maps_currentposition);
                    if (startMarker != null) {
                        startMarker.remove();
                    }
                    startMarker = null;
                }
            }
        });

        originField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override public void afterTextChanged(Editable s) {

            }
        });

        // The clear buttons only empty the text. Markers are handled by the focus and selection
        // listeners.
        findViewById(R.id.removeText).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                destinationField.setText("");
            }
        });

        findViewById(R.id.removeText0).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                originField.setText("");
            }
        });

        // These lists are used inside the listeners above. Those listeners fire only after this
        // method returns, so the fields are assigned by then.
        originSuggestionList = (ListView) findViewById(R.id.listViewRoute);
        originSuggestionList.setDividerHeight(0);
        addressListView = (ListView) findViewById(R.id.listViewAddress);
        addressListView.setDividerHeight(0);

        addressLabel = (TextView) findViewById(R.id.textNavAddress);
        distanceTimeLabel = (TextView) findViewById(R.id.textNavRouteInfo);
        etaLabel = (TextView) findViewById(R.id.textNavETA);
        kmsText = (TextView) findViewById(R.id.textStartNavigation);

        alertIconView = (ImageView) findViewById(R.id.imageNoteDirection);

        bottomPanel = (LinearLayout) findViewById(R.id.navigationView);
        bottomLayout = (LinearLayout) findViewById(R.id.headerView);

        duringNavigationPanel = (LinearLayout) findViewById(R.id.headerNavigationView);
        gpsLayout = (LinearLayout) findViewById(R.id.gpsView);
        instructionText = (TextView) findViewById(R.id.textInstruction);
        distanceLabel = (TextView) findViewById(R.id.textNextDistance);
        arrowImage = (ImageView) findViewById(R.id.imageViewDirection);
        splashView = findViewById(R.id.splashView);

        alertView = findViewById(R.id.micView);
        gpsAlertText = (TextView) findViewById(R.id.textGPSAlert);

        micButton = (ImageButton) findViewById(R.id.buttonMic);
        locateButton = (ImageButton) findViewById(R.id.buttonMic0);

        calculatingPanel = (RelativeLayout) findViewById(R.id.indicatorLayout);
        calculatingText = (TextView) findViewById(R.id.textIndicator);

        helpDialog.addStep(findViewById(R.id.buttonHelp), getString(R.string.helptour_help));

        helpButton = (ImageButton) findViewById(R.id.buttonHelp);
        stopButton = (ImageButton) findViewById(R.id.buttonShare);
        // setupExitButton runs once on the UI thread two seconds later, not during this call.
        stopButton.postDelayed(this::setupExitButton, 2000);

        // This separate tour covers only the cancel button shown during navigation.
        helpHandlerAlternate.addStep(findViewById(R.id.buttonCancel), "Premi qui per interrompere la navigazione");
    }
}
