package com.beldarel.andreuccicodrive;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.AvailableMapsAdapter;
import com.beldarel.andreuccicodrive.adapter.GraphhopperRouteAdapter;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;

import java.util.Locale;

import org.mapsforge.core.model.BoundingBox;

/**
 * Manages offline map packages through AvailableMapsAdapter in two filter modes: 0 lists the maps
 * in place, and 1, entered from the add button, lists maps to download. When a download finishes,
 * the graph bounds read from its graphhopper data are stored in preferences keyed by map name. The
 * adapter sits in a static field so its options dialog and selected map name can be used by this
 * activity's yes/no handlers. Free storage is shown in GB or MB.
 */
public class DownloadMapsActivity extends BaseActivity {
    private ListView mapsList;
    int selectionMode;
    public static AvailableMapsAdapter mapsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dowmload_maps);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        mapsList = (ListView) findViewById(R.id.listViewMaps);
        mapsAdapter = new AvailableMapsAdapter(this);
        selectionMode = 0;
        mapsAdapter.setFilterMode(selectionMode);
        mapsAdapter.setListener(new AvailableMapsAdapter.MapDownloadListener() {
            @Override
            public void onMapDownloaded(String mapName, String mapbox, String graphhopper) {
                // The bounds are read from the graphhopper data and parsed into a mapsforge
                // BoundingBox.
                BoundingBox bb = BoundingBox.fromString(GraphhopperRouteAdapter.readGraphBounds(graphhopper));
                System.out.println(bb.toString());
                // Locale.US keeps a dot as decimal separator. The order is
                // minLat,minLon,maxLat,maxLon with six decimals, e.g.
                // "40.800000,14.100000,41.000000,14.400000".
                String bounds = String.format(Locale.US, "%f,%f,%f,%f", bb.minLatitude, bb.minLongitude, bb.maxLatitude, bb.maxLongitude);
                PreferencesHelper.putString(mapName + ".bounds", bounds);
                PreferencesHelper.putString(mapName + ".graphhopper", graphhopper);
                // Three keys per map: "<name>.bounds", "<name>.graphhopper" and "<name>.new", the
                // last set to "update".
                PreferencesHelper.putString(mapName + ".new", "update");
            }
        });
        mapsList.setAdapter(mapsAdapter);

        updateSpaceLeft();
    }

    public void updateSpaceLeft() {
        double available;
        // Usable bytes on external storage, held as a double so it can be divided into fractional
        // units.
        available = Environment.getExternalStorageDirectory().getUsableSpace();

        double factor = 1024.0 * 1024.0 * 1024.0;
        String units = "GB";
        // Above one GiB (1073741824 bytes) the value is shown in GB, otherwise in MB. For example,
        // 3221225472 bytes gives "3.00" GB and 536870912 bytes gives "512.00" MB.
        if (available > factor) {
            available /= factor;
        } else {
            factor = 1024.0 * 1024.0;
            available /= factor;
            units = "MB";
        }
        ((TextView)findViewById(R.id.textSpaceLeft)).setText(getResources().getString(R.string.spaceleft, String.format("%.2f", available), units));
        System.out.println("available disk space: " + available);
    }

    /**
     * In download mode (1) back returns to the installed list and shows the add button again; in
     * mode 0 it closes the screen.
     */
    public void onBackPressed(View view) {
        if (selectionMode == 1) {
            selectionMode = 0;
            findViewById(R.id.addMaps).setVisibility(View.VISIBLE);
            mapsAdapter.setFilterMode(selectionMode);
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static reference is dropped so it is not used after this activity is destroyed.
        mapsAdapter = null;
    }

    public void startDownloadMaps(View view) {
        selectionMode = 1;
        findViewById(R.id.addMaps).setVisibility(View.GONE);
        mapsAdapter.setFilterMode(selectionMode);
    }

    /**
     * Buttons of the adapter's delete dialog: No only closes it.
     */
    public void returnNo(View view) {
        mapsAdapter.optionsDialog.dismiss();
    }

    /**
     * Yes closes the dialog, deletes the map chosen in the adapter, and refreshes the free-space
     * text.
     */
    public void returnYes(View view) {
        mapsAdapter.optionsDialog.dismiss();
        mapsAdapter.deleteMap(mapsAdapter.selectedMapName);
        updateSpaceLeft();
    }
}
