package com.beldarel.andreuccicodrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.beldarel.andreuccicodrive.billing.PurchaseActivity;
import com.beldarel.andreuccicodrive.guidance.RouteInstruction;
import com.beldarel.andreuccicodrive.guidance.RoutePoint2;
import com.beldarel.andreuccicodrive.guidance.VerifiedNoteDatabase;
import com.beldarel.andreuccicodrive.adapter.GraphhopperRouteAdapter;
import com.beldarel.andreuccicodrive.util.MapDownloadTask;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import java.util.Locale;
import java.util.TimerTask;
import org.mapsforge.core.model.BoundingBox;

public class MapsActivity extends FragmentActivity implements SensorEventListener, LocationListener,
        MapboxMap.OnMarkerClickListener, OnMapReadyCallback {

    public static LocationManager locationManager;

    public void onBuy(View view) {
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivity(intent);
    }

    String[] entries;
    IconFactory iconFactory;
    Drawable iconDrawable;
    Drawable backgroundDrawable;

    Icon markerIcon9, markerIcon2,
            noteC0Icon, noteC1Icon, noteC2Icon, noteC3Icon, noteC4Icon,
            attentionIcon, cautionIcon, advisoryIcon, genericIcon,
            keepLeftIcon, keepRightIcon, lightIcon, crossIcon, divideIcon, continueIcon;

    public void createNoteIcons() {

        int keepColor = getResources().getColor(R.color.uccinav_green);
        int cautionColor = getResources().getColor(R.color.uccinav_red);

        // Order matters: createNoteIcons picks labels by index 0..11, so inserting an entry shifts
        // every icon after it.
        String[] labels = {
                getString(R.string.note_c0),
                getString(R.string.note_c1),
                getString(R.string.note_c2),
                getString(R.string.note_c3),
                getString(R.string.note_c4),
                getString(R.string.note_c5),
                getString(R.string.note_c6),
                getString(R.string.note_c7),
                getString(R.string.note_c8),
                getString(R.string.note_c9),
                getString(R.string.note_cal),
                getString(R.string.note_cav) };

        noteC0Icon = iconFactory.fromBitmap(createIconBitmap(labels[0], Color.BLACK, cautionColor));
        noteC1Icon = iconFactory.fromBitmap(createIconBitmap(labels[1], Color.BLACK, cautionColor));
        noteC2Icon = iconFactory.fromBitmap(createIconBitmap(labels[2], Color.BLACK, cautionColor));
        noteC3Icon = iconFactory.fromBitmap(createIconBitmap(labels[3], Color.BLACK, Color.parseColor("#FF8000")));
        noteC4Icon = iconFactory.fromBitmap(createIconBitmap(labels[4], Color.BLACK, Color.parseColor("#FF8000")));

        attentionIcon = iconFactory.fromBitmap(createIconBitmap(labels[5], Color.BLACK, Color.parseColor("#FF8000")));
        markerIcon2 = iconFactory.fromBitmap(createIconBitmap(labels[6], Color.BLACK, Color.parseColor("#015900")));

        keepLeftIcon = iconFactory.fromBitmap(createIconBitmap(labels[7], Color.BLACK, keepColor));
        keepRightIcon = iconFactory.fromBitmap(createIconBitmap(labels[8], Color.BLACK, keepColor));
        lightIcon = iconFactory.fromBitmap(createIconBitmap(labels[9], Color.BLACK, keepColor));
        crossIcon = iconFactory.fromBitmap(createIconBitmap(labels[10], Color.BLACK, keepColor));
        divideIcon = iconFactory.fromBitmap(createIconBitmap(labels[11], Color.BLACK, keepColor));

        continueIcon = iconFactory.fromBitmap(createIconBitmap("*", Color.BLACK, Color.MAGENTA));

        markerIcon9 = iconFactory.fromBitmap(createIconBitmap(getString(R.string.note_base1), Color.BLACK, cautionColor));
        cautionIcon = iconFactory.fromBitmap(createIconBitmap(getString(R.string.note_base2), Color.BLACK, cautionColor));
        advisoryIcon = iconFactory.fromBitmap(createIconBitmap(getString(R.string.note_base4), Color.BLACK, Color.parseColor("#FF8000")));
        genericIcon = iconFactory.fromBitmap(createIconBitmap(getString(R.string.note_base6), Color.BLACK, keepColor));
    }


    public Bitmap createIconBitmap(String label, int iconTextColor, int iconColor) {
        int iconSize = 80;
        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent on
        // the map.
        Bitmap markerBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markerBitmap);

        // Paint the bitmap with a transparent background
        canvas.drawColor(0x00000000);

        // Draw the background circle
        Paint paint = new Paint();
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.FILL);
        // The centre (40, 40) is iconSize / 2 written out, so changing iconSize also means
        // changing every literal 40 here and below.
        canvas.drawCircle(40, 40, iconSize / 2, paint);

        // Draw the inner circle in White
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Radius 40 - 9 = 31 leaves a 9 px coloured ring around the white face.
        canvas.drawCircle(40, 40, iconSize / 2 - 9, paint);

        // Draw the text on the marker
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(iconTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size scales with iconSize: 40 * 80 / 80.0 = 40 px, half the icon's width.
        textPaint.setTextSize((int) (40 * iconSize / 80.0f));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Draw the text horizontally and vertically centered
        Rect textBounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        textBounds.width();
        // The baseline sits half the text height below the centre, which puts the glyphs' vertical
        // middle on the centre point.
        canvas.drawText(label, 40, 40 + textBounds.height() / 2.0f, textPaint);

        return markerBitmap;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Returning true marks the click as consumed, so the map's default marker handling does
        // not run.
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first three axis values are kept; the event must carry at least three values.
        accelX = event.values[0];
        accelY = event.values[1];
        accelZ = event.values[2];
    }

    public void onEditingNoteClick(View view) {
        // The layout tag must be a numeric String; a null or non-numeric tag throws
        // NumberFormatException. Tags not matched below append nothing.
        int tag =Integer.parseInt((String)gpsLayout.getTag());
        if (tag == 0) {
            distanceTextView.setText(""+distanceTextView.getText() +"T");
        } else if (tag >=1 && tag <= 7) {
            // Tags 1..7 append the character with code tag + 40, e.g. tag 3 appends code 43.
            distanceTextView.setText(""+distanceTextView.getText().toString() +(char)(tag + 40));
        } else if (tag == 8) {
            distanceTextView.setText(""+distanceTextView.getText() +"AL");

        } else if (tag >= 40 && tag <= 49) {
            // Tags 40..49 append the character whose code is the tag itself.
            distanceTextView.setText(""+distanceTextView.getText().toString() +(char)tag);
        } else if (tag==9){
            distanceTextView.setText(""+distanceTextView.getText().toString() + getResources().getString(R.string.note_C));
        } else if (tag==10){
            distanceTextView.setText(""+distanceTextView.getText().toString() + getResources().getString(R.string.note_L));
        } else if (tag==11){
            distanceTextView.setText(""+distanceTextView.getText().toString() + getResources().getString(R.string.note_A));
        } else if (tag==12){
            distanceTextView.setText(""+distanceTextView.getText().toString() + getResources().getString(R.string.note_K));
        } else if (tag==13){
            distanceTextView.setText(""+distanceTextView.getText().toString() + getResources().getString(R.string.note_CON));
        }
    }

    public void onEditingLeftClick(View view) {
        distanceTextView.setText(distanceTextView.getText().toString() + getResources().getString(R.string.note_S));
    }

    public void onEditingRightClick(View view) {
        distanceTextView.setText(distanceTextView.getText().toString() + getResources().getString(R.string.note_D));
    }

    public void onEditingCancelClick(View view) {
        distanceTextView.setText("");
        editTitleView.setText("");
        editPanel.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(distanceTextView.getWindowToken(), 0);
    }

    public void onEditingOkClick(View view) {

        // The panel's tag carries the instruction being edited; with no tag, the note is not saved
        // and the panel just closes.
        RouteInstruction instruction = (RouteInstruction) editPanel.getTag();
        if (instruction != null) {
            VerifiedNoteDatabase database = new VerifiedNoteDatabase(this);
            database.saveNote(instruction, distanceTextView.getText().toString());
            // The note is read back after saving, and the instruction's link is set to that stored
            // point before the marker takes its title.
            RoutePoint2 point = instruction.link = database.findNote(instruction);
            Marker marker = instruction.marker;
            if (marker != null) {
                // A saved note switches the marker to the magenta "*" icon.
                marker.setIcon(continueIcon);
                marker.setTitle(point.name);
            }
        }
        // This closing sequence matches onEditingCancelClick: clear both fields, hide the panel,
        // then dismiss the keyboard.
        distanceTextView.setText("");
        editTitleView.setText("");
        editPanel.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(distanceTextView.getWindowToken(), 0);
    }

    /**
     * Maps index 0, 1, 2 to codes 2, 3, 8; any other index gives 0.
     */
    private int mapIndexToCode(int index) {
        int retVal=0;
        switch (index) {
            case 0: retVal = 2; break;
            case 1: retVal = 3; break;
            case 2: retVal = 8; break;
        }

        return retVal;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore accuracy change
    }

    private View editPanel;
    private TextView editTitleView;
    private TextView distanceTextView;
    private float accelX;
    private float accelY;
    private float accelZ;
    private LinearLayout gpsLayout;

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public static String currentAddress;

    @SuppressWarnings("EmptyMethod")
    private void doNothing() {
    }

    public static class WiFiBroadcastReceiver extends BroadcastReceiver {

        private static final String TAG = "MapsActivity";

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Called when network changes
            Log.d(TAG, "network changes");
            // Pending downloads are resumed only on Wi-Fi, and only when one is actually pending.
            if (MainApplication.isWifiConnected()) {
                final MapDownloadTask mapDownloadTask = MapDownloadTask.getInstance();
                if (mapDownloadTask.hasPendingDownload()) {
                    // The listener is set before resume() so that completion reaches onMapReady
                    // below.
                    mapDownloadTask.setListener(new MapDownloadTask.DownloadListener() {
                        @Override
                        public void onDownloadStart() {

                        }

                        @Override
                        public void onDownloadProgress(int progress, long total) {

                        }

                        @Override
                        public void onDownloadSize(long size) {

                        }

                        @Override
                        public void onDownloadError(String error) {

                        }

                        @Override
                        public void onMapReady(String mapName, String mapFileName, String graphHopperFolder) {
                            BoundingBox bbox = BoundingBox.fromString(GraphhopperRouteAdapter.readGraphBounds
                                    (graphHopperFolder));
                            System.out.println(bbox.toString());
                            // Locale.US keeps '.' as the decimal separator whatever the device
                            // locale, so the comma-separated list stays parseable. Order: min lat,
                            // min lon, max lat, max lon.
                            String bounds = String.format(Locale.US, "%f,%f,%f,%f",
                                    bbox.minLatitude,
                                    bbox.minLongitude,
                                    bbox.maxLatitude,
                                    bbox.maxLongitude);
                            // All keys are prefixed with the map name, so each downloaded map
                            // keeps its own bounds, file, graph folder and update flag.
                            PreferencesHelper.putString(mapName+".bounds", bounds);
                            PreferencesHelper.putString(mapName+".mapfile", mapFileName);
                            PreferencesHelper.putString(mapName+".graphhopper", graphHopperFolder);
                            PreferencesHelper.putString(mapName+".new", "update");
                        }
                    });
                    mapDownloadTask.resume();
                }

            }

        }
    }

    private class LocationUpdateTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the timer's thread, not the UI thread; when no last known location exists,
            // the tick does nothing.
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

    private Location lastLocation;

}
