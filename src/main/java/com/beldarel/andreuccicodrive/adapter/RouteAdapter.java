/*
 * Base list adapter for alternative routes. Subclasses compute routes in requestRoutes, add them
 * to the shared routes list and report them through listener, while this class shows them as rows.
 * getCount caps the visible rows at maxRoutes, and getView labels row 0 as the shortest route and
 * every other row as an alternative.
 */
package com.beldarel.andreuccicodrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.MapsActivity;
import com.beldarel.andreuccicodrive.R;
import com.beldarel.andreuccicodrive.Route;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class RouteAdapter extends BaseAdapter {
    /**
     * Callbacks a route source uses to report results and failures, and the row the user tapped.
     */
    public interface RouteListener{
        //tutti i percorsi che sono disponibili e basta premere disegna percorso
        void onRoutesReady(List<Route> routes, RouteAdapter adapter);
        //errore nel recupero dei percorsi (o nessun percorso?)
        void onError(Throwable error, RouteAdapter adapter);
        //riportato quando un percorso alternativo è stato selezionato
        void onRouteSelected(Route route, int index);
    }
    public abstract void requestRoutes(ArrayList<LatLng> wayPoints, double incremental, String name);

    public abstract void clearRoutes();
    protected MapsActivity activity;
    protected RouteListener listener;
    protected int maxRoutes;

    /**
     * Filled by subclasses; it may hold more routes than are shown.
     */
    protected List<Route> routes;

    public RouteAdapter(MapsActivity activity, int maxRoutes) {
        this.routes=new ArrayList<Route>();
           this.maxRoutes=maxRoutes;
           this.activity=activity;
    }

    public void setListener(RouteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // For example, maxRoutes 3 with 5 routes shows 3 rows, and with 2 routes shows 2.
        return (maxRoutes<routes.size())?maxRoutes:routes.size();
    }

    @Override
    public Object getItem(int i) {
        return getRoute(i);
    }

    public Route getRoute(int i){
        return routes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        if (convertView==null){
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView= inflater.inflate(R.layout.route_item_view, viewGroup, false);
        }
        // Set on every bind, so a recycled row reports its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (listener!=null){
                        listener.onRouteSelected( getRoute(position),position);
                    }
            }
        });
        // The label depends only on position, so the order of routes decides which one is called
        // the shortest.
        if (position==0){
            ( (TextView)convertView.findViewById(R.id.textRouteInfo)).setText("Percorso più breve: "+getRoute(position).toString());
        }else{
            ( (TextView)convertView.findViewById(R.id.textRouteInfo)).setText("Percorso alternativo: "+getRoute(position).toString());
        }
        return convertView;
    }

    public int getMaxRoutes() {
        return maxRoutes;
    }
}
