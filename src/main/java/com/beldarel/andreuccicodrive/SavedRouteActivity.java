/*
 * Fills the route list from SavedRouteAdapter. When a route is tapped, it hands that route's
 * waypoints string back to the caller as an OK result and closes.
 */
package com.beldarel.andreuccicodrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.beldarel.andreuccicodrive.adapter.SavedRouteAdapter;

/**
 * Lists the saved routes and returns the picked one's "waypoints" to the map screen (request 256).
 */
public class SavedRouteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_route);

        SavedRouteAdapter adapter = new SavedRouteAdapter(this);
        adapter.setListener(new SavedRouteAdapter.OnRouteClickListener() {
            @Override
            public void onRouteClick(SavedRoute route, int position) {
                // The result carries only the waypoints, in the "lat,lng;..." form, under the
                // "waypoints" key; the name and other fields are not passed back.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("waypoints", route.getWaypoints());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
        ((ListView) findViewById(R.id.listViewRoutes)).setAdapter(adapter);
    }
}
