/*
 * Backs an address autocomplete list. Typing feeds the Filter, whose performFiltering runs off the
 * UI thread: it asks the platform Geocoder and then the TomTom search endpoint for matches near
 * the device's last known position, merges both into one list and sorts it. publishResults then
 * swaps that list into the adapter on the UI thread. getView and getLocation read the same
 * locations list, so a row position refers to the most recently published results. Short queries,
 * coordinate-like strings or a missing last location yield no results and leave the previous list
 * in place.
 */
package com.beldarel.andreuccicodrive.adapter;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.MainApplication;
import com.beldarel.andreuccicodrive.MapsActivity;
import com.beldarel.andreuccicodrive.R;
import com.graphhopper.directions.api.client.model.GeocodingLocation;
import com.graphhopper.directions.api.client.model.GeocodingPoint;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocoderAdapter extends BaseAdapter implements Filterable {

    private Activity activity;
    /**
     * Starts empty rather than null so getCount works before the first filter pass. publishResults
     * replaces the whole reference instead of mutating it, and each pass builds its own new list,
     * so the worker thread never touches the list the view is reading.
     */
    private List<GeocodingLocation> locations = new ArrayList<>();

    /**
     * Recreated on every filter pass and used only inside performFiltering.
     */
    private Geocoder geocoder;

    /**
     * The activity supplies the inflater, the Geocoder context, the UI-thread runner for the
     * warning dialog and the alert strings.
     */
    public GeocoderAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return getLocation(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across filter passes because each pass
        // replaces the list.
        return position;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the currently published list.
     */
    public GeocodingLocation getLocation(int position) {
        return locations.get(position);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup group) {

        View view = convertView;

        // Inflates only when there is no recycled view. Both texts are overwritten on every bind,
        // so recycled rows never show stale text.
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.address_item_view, group, false);
        }

        TextView titleText = (TextView) view.findViewById(R.id.text1);
        titleText.setText(getLocation(position).getName());

        // For Geocoder matches without a thoroughfare this holds the admin area rather than the
        // locality (see performFiltering).
        TextView subText = (TextView) view.findViewById(R.id.text2);
        subText.setText(getLocation(position).getCity());

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A query must have at least three characters: "ab" returns empty results at once,
                // while "abc" goes on to the search.
                if (constraint != null && constraint.length() > 2) {

                    // queries made only of coordinate-like characters are not searched
                    int i;
                    // Example: "45.46, 9.19" and "45N 9E" consist only of allowed characters, so
                    // the loop runs to the end and nothing is searched. "Nest" breaks at 't' and
                    // is searched.
                    for (i = 0; i < constraint.length(); i++) {
                        char c = constraint.charAt(i);
                        if (!(c >= '0' && c <= '9' || c == ' ' || c == ',' || c == ';' ||
                                c == '-' || c == 'w' || c == 'W' || c == 'n' || c == 'N' ||
                                c == 's' || c == 'S' || c == 'e' || c == 'E' || c == '.')) {

                            break;
                        }
                    }

                    // i reaches the length only when no break happened, meaning every character
                    // was coordinate-like.
                    if (i == constraint.length())
                        return results;
                    
                    // A null from MapsActivity.getLastKnownLocation() ends the pass with no results.
                    // Its coordinates bias the web search and feed the distance sort below.
                    Location loc = MapsActivity.getLastKnownLocation();
                    if (loc == null)
                        return results;

                    // Platform Geocoder matches go in first and web matches are appended. The sort
                    // below decides the final order.
                    ArrayList<GeocodingLocation> res = new ArrayList<>();

                    try {
                        // An IOException or any other failure from the Geocoder is printed and
                        // skipped, so the web search below still runs.
                        geocoder = new Geocoder(activity, Locale.getDefault());
                        // Asks for up to 50 matches. The constraint is passed untrimmed here,
                        // unlike in the web query.
                        List<Address> addrList = geocoder.getFromLocationName(constraint.toString(), 50);
                        for (Address address : addrList) {
                            GeocodingLocation location = new GeocodingLocation();

                            location.city(address.getLocality());
                            location.country(address.getCountryName());

                            // Example: thoroughfare "Via Roma" with subthoroughfare "12" gives the
                            // name "Via Roma, 12", and the city stays the locality.
                            if (address.getThoroughfare() != null) {
                                if (address.getSubThoroughfare() != null) {
                                    location.setName(address.getThoroughfare() + ", " +
                                            address.getSubThoroughfare());
                                } else  {
                                    location.setName(address.getThoroughfare());
                                }
                            } else {
                                // Without a thoroughfare the locality (or, without one, the feature
                                // name) becomes the name, and the admin area replaces it as city.
                                location.setName(address.getLocality() != null ? address.getLocality() : address.getFeatureName());
                                location.setCity(address.getAdminArea());
                            }

                            GeocodingPoint point = new GeocodingPoint();
                            point.setLat(address.getLatitude());
                            point.setLng(address.getLongitude());

                            location.point(point);

                            res.add(location);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                    // Trimmed before URL encoding. URLEncoder turns spaces into '+' and escapes
                    // the other reserved characters.
                    String s = constraint.toString().trim();
                    try {
                        // apiKey is TomTomRouteService's static field and must be assigned before
                        // a search. The language takes a form such as "en-US", and a locale with
                        // an empty country yields a value ending in a bare hyphen.
                        String key    = "&key=" + TomTomRouteService.apiKey;
                        String lang = "&language=" + Locale.getDefault().getLanguage() + "-" +
                                Locale.getDefault().getCountry();
                        String lat  = "&lat=" + loc.getLatitude();
                        String lon  = "&lon=" + loc.getLongitude();
                        // lat/lon bias the ranking toward the last known position, and the limit
                        // matches the Geocoder's 50.
                        String options = "&limit=50" + lat + lon;

                        OkHttpClient okHttpClient = new OkHttpClient();
                        String url = String.format(TomTomRouteService.host() + "/search/2/search/%s.json?%s",
                                URLEncoder.encode(s, "UTF-8"),
                                key + lang + options);
                        Request request = new Request.Builder()
                                .url(url)
                                .tag("tomtom")
                                .build();

                        okHttpClient.setConnectTimeout(3000, TimeUnit.MILLISECONDS);
                        okHttpClient.setReadTimeout(6000, TimeUnit.MILLISECONDS);

                        String body;

                        Response response = okHttpClient.newCall(request).execute();
                        // The body is read in full whatever the HTTP status. A body lacking
                        // "results" or "summary" throws JSONException into the catch below.
                        body = response.body().string();

                        JSONObject jObject = new JSONObject(body);
                        JSONArray jArray = jObject.getJSONArray("results");
                        JSONObject summary = jObject.getJSONObject("summary");

                        for (i = 0; i < jArray.length(); i++) {

                            JSONObject jObj = jArray.getJSONObject(i);
                            jObj.getString("type");
                            JSONObject jAdd = jObj.getJSONObject("address");
                            JSONObject jPos = jObj.getJSONObject("position");

                            GeocodingLocation location = new GeocodingLocation();
                            // municipality is optional, but countryCode is not: if it is missing,
                            // the JSONException abandons the whole web step.
                            if (jAdd.has("municipality")) {
                                location.city(jAdd.getString("municipality"));
                            }
                            
                            location.country(jAdd.getString("countryCode"));

                            if (jAdd.has("streetName")) {
                                if (jAdd.has("streetNumber"))
                                    location.setName(jAdd.getString("streetName") + ", " +
                                            jAdd.getString("streetNumber"));
                                else {
                                    location.setName(jAdd.getString("streetName"));
                                }
                            } else if (jAdd.has("municipality")) {
                                location.setName(jAdd.getString("municipality"));
                                location.setCity(jAdd.getString("municipality"));
                            } else {
                                // With neither street nor municipality, the query text echoed in
                                // the summary becomes the name and the city stays unset.
                                location.setName(summary.getString("query"));
                            }

                            // The POI name is prefixed: "Cafe X" plus "Main St, 5" gives "Cafe X,
                            // Main St, 5".
                            if (jObj.has("poi")) {
                                JSONObject poi = jObj.getJSONObject("poi");
                                String name = poi.getString("name");
                                location.setName(name + ", " + location.getName());
                            }

                            GeocodingPoint point = new GeocodingPoint();
                            point.setLat(jPos.getDouble("lat"));
                            point.setLng(jPos.getDouble("lon"));

                            location.point(point);

                            res.add(location);
                        }

                        // Order rules: entries with a null or empty city come first. Then an entry
                        // whose name, city and constraint are equal ignoring case goes first.
                        // Otherwise the entry nearer to loc goes first.
                        Collections.sort(res, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareLocations((GeocodingLocation) lhs, (GeocodingLocation) rhs);
                            }

                            public int compareLocations(GeocodingLocation a, GeocodingLocation b) {
                                Log.d("Geocoder", a.getName().toLowerCase());
                                Log.d("Geocoder", constraint.toString().toLowerCase());

                                if (a.getCity() == null || a.getCity().equals("")) {
                                    if (b.getCity() != null && !b.getCity().equals("")) {
                                        return -1;
                                    }
                                } else if (b.getCity() == null || b.getCity().equals("")) {
                                    return 1;
                                }

                                // This compares against the untrimmed constraint, so "Lyon " does
                                // not match a city "Lyon". getName() must be non-null here.
                                if (a.getCity() != null
                                    && a.getName().toLowerCase().equals(a.getCity().toLowerCase())
                                    && a.getCity().toLowerCase().equals(constraint.toString().toLowerCase())) {
                                    return -1;
                                }
                                if (b.getCity() != null
                                        && b.getName().toLowerCase().equals(b.getCity().toLowerCase())
                                        && b.getCity().toLowerCase().equals(constraint.toString().toLowerCase())) {
                                    return 1;
                                }

                                Location loc1 = new Location("I");
                                loc1.setLatitude(a.getPoint().getLat());
                                loc1.setLongitude(a.getPoint().getLng());
                                Location loc2 = new Location("I");
                                loc2.setLatitude(b.getPoint().getLat());
                                loc2.setLongitude(b.getPoint().getLng());

                                // Distances are in meters from the same last known location that
                                // biased the web search.
                                double d1 = loc.distanceTo(loc1);
                                double d2 = loc.distanceTo(loc2);

                                // Example: 1200.7 m against 800.2 m gives (int) 400.5 = 400, so b
                                // sorts first. Differences under one meter truncate to 0 and count
                                // as equal.
                                return (int) (d1 - d2);
                            }
                        });

                        // values and count are set only after the web step and the sort both
                        // succeed.
                        results.values = res;
                        results.count = res.size();

                    } catch (Exception e) {
                        e.printStackTrace();

                        // values is still null whenever the web step threw, so the warning appears
                        // and the pass publishes no results, even Geocoder ones. runOnUiThread is
                        // needed because a dialog cannot be shown from the filter's worker thread.
                        if (results.values == null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainApplication.showAlert(activity, activity.getString(R.string.warning),
                                            activity.getString(R.string.geocoder_no_internet));
                                }
                            });
                        }
                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. A non-empty result replaces the list and refreshes the
                // rows. An empty one only invalidates, keeping the old list and its count.
                if (results != null && results.count > 0) {
                    locations = (List<GeocodingLocation>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();

                }
            }
        };
    }
}
