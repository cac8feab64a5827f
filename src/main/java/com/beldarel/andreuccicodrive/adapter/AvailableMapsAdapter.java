/*
 * Lists offline country maps and lets each row download, cancel or remove its map. loadMaps builds
 * the list from the configured country codes and keeps downloaded or not-downloaded ones according
 * to filterMode. A map counts as downloaded when a PreferencesHelper entry exists under the code
 * plus ".graphhopper". getView binds each row and tags its options button with the row's state;
 * for the country the MapDownloadTask reports as its own, it attaches a per-row listener that
 * updates the progress bar and size text. A click dispatches on that tag: it opens a removal
 * dialog, cancels the task, or looks up the map path in the Parse "Map" class and starts the task.
 * deleteMap reads the row stored by the removal click, so that click must come first whenever a
 * download is running or pending.
 */
package com.beldarel.andreuccicodrive.adapter;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.MainApplication;
import com.beldarel.andreuccicodrive.MapsActivity;
import com.beldarel.andreuccicodrive.R;
import com.beldarel.andreuccicodrive.VoiceStrings;
import com.beldarel.andreuccicodrive.util.IoUtils;
import com.beldarel.andreuccicodrive.util.MapDownloadTask;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AvailableMapsAdapter extends BaseAdapter {



    /**
     * One row's data: countryCode is the key for preferences and for the Parse lookup, and
     * displayName is the text the row shows.
     */
    public static class MapEntry{
        public String displayName,countryCode;
    }
    /**
     * Called from onMapReady with the country code and the map and graph file paths; it may stay
     * null.
     */
    protected MapDownloadListener listener;

    protected Context context;
    protected List<MapEntry> maps;
    /**
     * Starts with an empty list and filterMode 0; nothing is loaded until setFilterMode calls
     * loadMaps.
     */
    public AvailableMapsAdapter(Context context) {
        this.context=context;
        maps=new ArrayList<MapEntry>();
        filterMode=0;

    }
    public interface MapDownloadListener{
        void onMapDownloaded(String countryCode,String mapFile,String graphFile);
    }

    public void setListener(MapDownloadListener listener) {
        this.listener = listener;
    }
   /**
    * Chooses which maps loadMaps keeps; any value other than 0 or 1 keeps none.
    */
   int filterMode;
    /**
     * Row and country code recorded when a downloaded row's button opens the removal dialog;
     * deleteMap reads selectedView.
     */
    private View selectedView;
    public String selectedMapName;
    /**
     * Replaced with a new Dialog on each click of a downloaded row's button.
     */
    public Dialog optionsDialog;
    /**
     * 0: visualizza scaricati
     * 1: vis da scaricare
     * @param mode
     */
    public void setFilterMode(int mode){
        filterMode=mode;
        // Rebuilds the list at once, and loadMaps also notifies the view.
        loadMaps();
    }
    @Override
    public int getCount() {
        return maps.size();
    }

    @Override
    public Object getItem(int i) {
        return getMap(i);
    }

    public MapEntry getMap(int i){
        return maps.get(i   );
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids change whenever the list is reloaded or filtered
        // differently.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        // A row is inflated only when there is no recycled one, so everything below resets the
        // row's state on each bind; a recycled row may still show another country's state.
        if (convertView==null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView= inflater.inflate(R.layout.available_map_item_view, viewGroup, false);
        }

        AvailableMapsAdapter.MapEntry entry=getMap(i);
        final String countryCode=entry.countryCode;
        // Every row uses the same task object from getInstance, so the task's state decides which
        // row appears as downloading.
        final MapDownloadTask downloadTask=MapDownloadTask.getInstance();
        final ProgressBar progressBar= (ProgressBar)convertView.findViewById(R.id.downloadProgress);
        final ImageButton optionsButton= (ImageButton)convertView.findViewById(R.id.optionsButton);
        final TextView neededSpaceText=(TextView)convertView.findViewById(R.id.neededSpaceText);

        // Hidden by default; the download callbacks or the downloading branch below make it
        // visible again.
        neededSpaceText.setVisibility(View.INVISIBLE);

        ( (TextView)convertView.findViewById(R.id.textMapName) ).setText(entry.displayName);

        final View rootView=convertView;
        // This listener is bound to this row's views. The task receives it either when this row
        // starts a download or, on a later bind, through setListener, so progress always updates
        // the row currently bound to that country.
        final MapDownloadTask.DownloadListener downloadListener=new MapDownloadTask.DownloadListener() {
            @Override
            public void onSize(final long size) {
                // Each callback changes views inside progressBar.post, which runs the Runnable on
                // the UI thread whatever thread calls the listener.
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.findViewById(R.id.layerView).setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        double total=0;
                        String label="GB";
                        // Sizes above 1073741824 bytes are shown in GB and the rest in MB:
                        // 1610612736 bytes gives "1.50 GB" and 524288000 bytes gives "500.00 MB".
                        if (size>1024*1024*1024){
                            total=(double)size/1024/1024/1024;
                        }else{
                            total=(double)size/1024/1024;
                            label="MB";
                        }
                        neededSpaceText.setText(String.format("%.2f %s",total,label));
                        neededSpaceText.setVisibility(View.VISIBLE);
                        AvailableMapsAdapter.this.notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onProgress(final int percent,final long size) {
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(percent);
                        // Bytes done are estimated from the percentage: 40 percent of 524288000
                        // bytes is 209715200 bytes, shown as "200.00/500.00 MB".
                        double progress=(double)percent/100*size;

                        double total=0;
                        String label="GB";
                        if(size>1024*1024*1024) {
                            total = (double)size / 1024 / 1024 / 1024;
                            progress=progress/1024/1024/1024;
                        }else{
                            total=(double)size/1024/1024;
                            progress=progress/1024/1024;
                            label="MB";
                        }
                        neededSpaceText.setText(String.format("%2.2f/%.2f %s",progress,total,label));
                        neededSpaceText.setVisibility(View.VISIBLE);
                        AvailableMapsAdapter.this.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onMapReady(String countryCode, String mapFile,String graphFile) {
                // The outer listener is called directly on the thread that invokes onMapReady,
                // before the UI update is queued.
                if (listener!=null) listener.onMapDownloaded(countryCode, mapFile, graphFile);
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        AvailableMapsAdapter.this.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailed() {
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // A positive resultCode is used as a string resource id; any exception
                            // while showing the alert is swallowed so the row still resets below.
                            if (downloadTask.resultCode>0) {
                                MainApplication.showAlert(AvailableMapsAdapter.this.context,context.getString(R.string.warning), context.getString(downloadTask.resultCode));
                            }

                        }catch (Exception ex){}
                        progressBar.setVisibility(View.GONE);
                        // A null tag sends the next click to the start-download branch until the
                        // next bind sets the tag again.
                        optionsButton.setTag(null);
                        AvailableMapsAdapter.this.notifyDataSetChanged();



                    }
                });

            }

            @Override
            public void onUnzipStart(String path) {
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        // The size text is replaced by the unzip message until the next callback
                        // or bind overwrites it.
                        neededSpaceText.setText(AvailableMapsAdapter.this.context.getResources().getString(R.string.unzip_starts));
                        neededSpaceText.setVisibility(View.VISIBLE);
                        AvailableMapsAdapter.this.notifyDataSetChanged();
                    }
                });

            }
        };
        // Default state is the download icon with an empty tag, which the click handler treats as
        // a request to start a download.
        optionsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.appbar_inbox_in));
        optionsButton.setTag("");
        // A stored ".graphhopper" entry marks the map as downloaded, so the row gets the trash
        // icon and the "downloaded" tag.
        if (PreferencesHelper.getString(countryCode+".graphhopper",null)!=null) {
            optionsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.cestino));
            optionsButton.setTag("downloaded");
        }else{
            optionsButton.setBackground(context.getResources().getDrawable(R.drawable.bkg_circular_button_gray));

        }

        // The row of the country the task reports through isCountry gets the stop icon and the
        // progress views; the Wi-Fi layer reflects isWifiConnected only at bind time.
        if (downloadTask.isCountry(countryCode)){
            View v=convertView.findViewById(R.id.layerWaitingWIFI);
                if (!MainApplication.isWifiConnected()){
                       v.setVisibility(View.VISIBLE);
                }else{
                    v.setVisibility(View.GONE);
                }
            neededSpaceText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            downloadTask.setListener(downloadListener);
            optionsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.appbar_stop));
            optionsButton.setBackground(context.getResources().getDrawable(R.drawable.bkg_circular_button_gray));
            optionsButton.setTag("downloading");
        }else{
            convertView.findViewById(R.id.layerWaitingWIFI).setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

            //non abilito il solito layer di disabilitazione ("non puoi scaricare 2 cartine in contemporanea"
            convertView.findViewById(R.id.layerView).setVisibility(View.GONE);

            //se sto downloadando un altro paese, blocco i comandi scarica di quelli diversi da quello che sto scaricando
            if ((downloadTask.isRunning() || downloadTask.hasPendingDownload())  && PreferencesHelper.getString(countryCode+".graphhopper",null)==null){
                //se non sono stoppati quelli in download
                if (!downloadTask.isCountry(countryCode)) {
                    // For example, while the task handles "fr", an undownloaded "de" row gets the
                    // overlay, while "fr" itself and any downloaded rows do not.
                    convertView.findViewById(R.id.layerView).setVisibility(View.VISIBLE);
                }
            }

        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Dispatches on the tag set during bind, or on the null tag set by onFailed or a
                // cancel.
                if ("downloaded".equals(view.getTag())){
                    optionsDialog = new Dialog(context);
                    optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    optionsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    optionsDialog.setContentView(R.layout.dialog_confirmation_remove);
                    // Stored here so that a later deleteMap call can reach this row through
                    // selectedView.
                    selectedView=rootView;
                    selectedMapName=countryCode;
                    optionsDialog.show();

                }else if ("downloading".equals(view.getTag())){
                    // Cancels the task; the null tag and the refresh let the next bind restore the
                    // row's idle or downloaded state.
                    downloadTask.cancelAndClean();
                    view.setTag(null);
                    rootView.findViewById(R.id.layerWaitingWIFI).setVisibility(View.GONE);
                    AvailableMapsAdapter.this.notifyDataSetChanged();
                }else{
                    // Only one download at a time: the click is ignored while the task is running
                    // or has a pending download.
                    if (downloadTask.isRunning() || downloadTask.hasPendingDownload())
                        return;

                    progressBar.setVisibility(View.VISIBLE);
                    AvailableMapsAdapter.this.notifyDataSetChanged();
                    final ParseQuery<ParseObject> query = ParseQuery.getQuery("Map");
                    // The server row for a country carries a "-g" suffix, so "it" is looked up as
                    // "it-g"; only the first match's mapPath is used.
                    query.whereEqualTo("countryCode", countryCode + "-g");
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> list, ParseException ex) {
                            // When the query fails or finds no row, no download is started.
                            if(ex==null){
                                if (list.size()>0){
                                    String filePath=list.get(0).getString("mapPath");
                                    Log.d("AvailableMapsAdapter","filePath to download "+filePath);
                                    try {
                                        downloadTask.start(filePath, countryCode,downloadListener);
                                        // The refresh is posted so the list is rebound on the UI
                                        // thread after start returns.
                                        view.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AvailableMapsAdapter.this.notifyDataSetChanged();
                                            }
                                        });
                                    }catch(Exception ex2){
                                        ex2.printStackTrace();
                                    }
                                }
                            }

                        }
                    });
                }
            }
        });
        return convertView;
    }
    /*
    * E' possibile scaricare solo una mappa alla volta.
    * In qualunque momento posso scegliere di interrompere il download (pulsante stop).
    * Tutte le cartine scaricate sono elencate in ordine alfabetico, con un tasto vicino per rimuoverle
    * Tutte le cartine scaricate vanno in alto
    * Tutte le cartine non scaricate vanno in giù
    * */
    public void deleteMap(String countryCode){
        // The stored value is the graph directory. The directory and the three keys are removed
        // only when that value exists, so for an undownloaded map the call just refreshes the
        // list.
        String graphHopperDir=PreferencesHelper.getString(countryCode+".graphhopper",null);
        if (graphHopperDir!=null){
            IoUtils.deleteRecursively(new File(graphHopperDir));
            PreferencesHelper.remove(countryCode);
            PreferencesHelper.remove(countryCode + ".bounds");
            PreferencesHelper.remove(countryCode + ".graphhopper");
        }

        // While another download is running or pending, the overlay goes on the row recorded by
        // the last removal click, so selectedView must already be set.
        if (MapDownloadTask.getInstance().isRunning()){
            selectedView.findViewById(R.id.layerView).setVisibility(View.VISIBLE);
        }else{
            if (MapDownloadTask.getInstance().hasPendingDownload()){
                selectedView.findViewById(R.id.layerView).setVisibility(View.VISIBLE);
            }
        }

        loadMaps();
        AvailableMapsAdapter.this.notifyDataSetChanged();

    }


    private void loadMaps() {

        // Without config the current list is kept unchanged.
        if (MapsActivity.config==null) return;
        // Comma-separated codes with a built-in default when the key is absent; the codes are not
        // trimmed, so "it, fr" would yield " fr".
        String countries=MapsActivity.config.getString("offline_countries", "it,fr,de,gb,pt,au,ch,es,be,hr,nl,tr");
        String[] countriesList=countries.split(",");

        MapEntry entry;
        // A new list replaces the old one instead of clearing it.
        maps=new ArrayList<MapEntry>();
        for (String countryCode :countriesList){
            entry = new MapEntry();
            entry.countryCode=countryCode;
            entry.displayName= VoiceStrings.translations.get(countryCode);
            boolean downloaded=(PreferencesHelper.getString(countryCode+".graphhopper",null)!=null)?true:false;
            // With only "it" stored under "it.graphhopper", mode 0 lists "it" alone and mode 1
            // lists every other code.
            if (downloaded && filterMode==0 || !downloaded && filterMode==1) {
                maps.add(entry);
            }

        }

        // Entries with a preference under the bare country code sort first and the rest after,
        // each group ordered by displayName; this key differs from the ".graphhopper" key that
        // decides what counts as downloaded.
        Collections.sort(maps,new Comparator(){
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareEntries((MapEntry)lhs,(MapEntry)rhs);
            }

            public int compareEntries(MapEntry e1,MapEntry e2){
                if (PreferencesHelper.getString(e1.countryCode,null)!=null){
                    if (PreferencesHelper.getString(e2.countryCode,null)!=null){
                        return e1.displayName.compareTo(e2.displayName);
                    }else{
                        return -1;
                    }
                }else{
                    if (PreferencesHelper.getString(e2.countryCode,null)!=null){
                        return 1;
                    }else{
                        return e1.displayName.compareTo(e2.displayName);
                    }
                }

            }

        });
        notifyDataSetChanged();

    }
 };
