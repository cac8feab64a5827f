/*
 * Downloads a country map archive over Wi-Fi, resuming with HTTP ranges, then extracts it and
 * reports the map and graph file paths. getInstance hands out one AsyncTask at a time; an
 * AsyncTask runs only once, so onPostExecute and cancelAndClean clear the singleton and the next
 * getInstance makes a fresh task. start saves the URL and country in preferences, which lets
 * hasPendingDownload and resume continue after a restart; unzipMap and cancelAndClean remove them.
 * The DownloadListener hears onSize and onProgress from the worker thread, and the rest from
 * unzipMap or onPostExecute.
 */
package com.beldarel.andreuccicodrive.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.beldarel.andreuccicodrive.MainApplication;
import com.beldarel.andreuccicodrive.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class MapDownloadTask extends AsyncTask<Void,Integer,Boolean> {

	private DownloadListener listener;
	
	private String downloadUrl;
	private String countryCode;
	/**
	 * 0 after start, or the nospaceavailable string resource id when doInBackground stops for lack
	 * of disk space.
	 */
	public int resultCode;
	private long resumePosition;
	private String zipPath;

    private static MapDownloadTask instance;

    public static MapDownloadTask getInstance(){

        if(instance == null)
            instance = new MapDownloadTask();

        return instance;
    }

    private MapDownloadTask(){

    }

    /**
     * True only while a download is saved as unfinished and this task object has not been executed
     * yet.
     */
    public boolean hasPendingDownload(){

        return PreferencesHelper.getString("downloadmap.filepath",null) != null && (this.getStatus() == Status.PENDING);
    }

    public boolean isRunning(){

        return this.getStatus() == Status.RUNNING;
    }

    public boolean isCountry(String countryCode){
        return countryCode.equals(PreferencesHelper.getString("downloadmap.countryCode",null));
    }

    public void setListener(DownloadListener listener){
        this.listener = listener;
    }

	/**
	 * Sets countryCode before execute because onPreExecute builds zipPath from it; AsyncTask
	 * throws IllegalStateException when execute is called on a task that already ran.
	 */
	public void start(String downloadUrl,String countryCode,DownloadListener listener){
		this.downloadUrl = downloadUrl;
		this.countryCode = countryCode;
		this.listener = listener;
        this.resultCode = 0;

        PreferencesHelper.putString("downloadmap.filepath", downloadUrl);
        PreferencesHelper.putString("downloadmap.countryCode",countryCode);

		execute();
	}

    /**
     * Deletes the partial archive and forgets the pending download; AsyncTask skips onPostExecute
     * for a cancelled task, so the singleton is cleared here. Deletion errors are printed and
     * ignored.
     */
    public void cancelAndClean(){
        this.cancel(true);

        try{FileUtils.forceDelete(new File(zipPath));}catch(Exception e){e.printStackTrace();}

        this.downloadUrl = null;
        this.countryCode = null;
        this.listener = null;
        PreferencesHelper.remove("downloadmap.filepath");
        PreferencesHelper.remove("downloadmap.countryCode");
        instance = null;
    }

	public void resume(){
        downloadUrl = PreferencesHelper.getString("downloadmap.filepath", null);
        countryCode = PreferencesHelper.getString("downloadmap.countryCode", null);
        // Callers attach a listener through setListener, before or after this call.
        execute();
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
		System.out.println("Starting download");
        // Archive path is dataDirectory/files/Download/<countryCode>.zip, e.g. IT.zip; a file
        // already there is what doInBackground resumes.
        zipPath = MainApplication.dataDirectory+"/files/Download/"+countryCode+".zip";
        resumePosition = PreferencesHelper.getLong("downloadmap.position", 0);

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        RandomAccessFile randomAccessFile = null;
        BufferedInputStream input = null;
        try {
        	
        	System.out.println("Downloading");

        	// Without Wi-Fi the task ends with false and the listener gets onFailed.
        	if(!MainApplication.isWifiConnected()){
                return false;
            }

            long diskSpaceAvailable = Environment.getExternalStorageDirectory().getUsableSpace();
        	System.out.println("available disk space: " + diskSpaceAvailable);

        	File f = new File(zipPath);

        	long total = 0;
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // A partial file of 1000 bytes sends "Range: bytes=1000-" to request only the rest.
            if(f.exists()){
                connection.setRequestProperty("Range", "bytes=" + f.length() + "-");
            }else{
                f.getParentFile().mkdirs();
            }
            int responseCode = connection.getResponseCode();
            // 416 means the requested start is past the end; the retry has no Range header, so the
            // whole file comes back and, lacking Content-Range, the old file is deleted below.
            if(responseCode == 416){ //se tento riprendere scaricamento già finito
                connection.disconnect();
                connection = (HttpURLConnection)url.openConnection();
                responseCode = connection.getResponseCode();
            }
            if ((responseCode / 100) != 2) {
            	Log.d("DownloadMapTask","Connection error: " + connection.getResponseCode());
                return false;
            }
            
            
            long contentLength = connection.getContentLength();

            //riprendo una connessione già attiva
            String contentRange = connection.getHeaderField("content-range");
            long downloadStartPosition = 0;
            
            if (contentRange != null) {
                // Content-Range looks like "bytes 1000-4999/5000"; "bytes " is as long as
                // "bytes=", so the substring is "1000-4999/5000" and the start is 1000, where the
                // byte count also begins.
                String[] parts = contentRange.substring("bytes=".length()).split("-");
                downloadStartPosition = Long.valueOf(parts[0]);
                total = downloadStartPosition;
            } else { //se riparto, cancello e ricomincio
                // A response without Content-Range holds the whole file, so the stale bytes are
                // dropped and writing starts at 0.
                if (f.exists()) {
                    f.delete();
                }
            }

            // estimate bytes to download
            long estimatedSize = contentLength + downloadStartPosition;

            // require twice the download size to be free
            if (diskSpaceAvailable < 2 * estimatedSize) {
            
            	connection.disconnect();
            	this.resultCode = R.string.nospaceavailable;
                return false;
            }
            if(this.listener != null)
            	this.listener.onSize(contentLength + downloadStartPosition);

            input = new BufferedInputStream(connection.getInputStream());
            randomAccessFile = new RandomAccessFile(f, "rw");

            // Appends after the bytes already on disk.
            if (downloadStartPosition > 0) {
            	randomAccessFile.seek(downloadStartPosition);
            }

            byte data[] = new byte[4096];
            long count;

            int percent = 0;
            // Reads at most 1024 bytes per call into the 4096-byte buffer. Percent includes the
            // resumed offset: 50 MB of 100 MB gives 50. The loop stops at end of stream, when
            // percent is exactly 100, or once cancelAndClean has cancelled the task.
            while ((count = input.read(data,0,1024) ) != -1 && percent != 100 && !isCancelled()) {
            	total += count;
            	randomAccessFile.write(data, 0, (int)count);
                
            	percent = (int)(total * 100 / estimatedSize);
            	if(this.listener != null)
                	this.listener.onProgress(percent, estimatedSize);
            }

            randomAccessFile.close();
            input.close();
            return true;

        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            e.printStackTrace();
            if(randomAccessFile != null){
                try{randomAccessFile.close();input.close();}catch(Exception ignored){}
            }
            return false;
        }

    }

    /**
     * Runs on the UI thread: true goes on to extraction, false to onFailed.
     */
    @Override
    protected void onPostExecute(Boolean downloaded) {
    	System.out.println("Downloaded " + downloaded);
    	if(downloaded){
    		unzipMap();
    	}else{
            if(this.listener != null)
    		    this.listener.onFailed();
    	}
        instance = null;
    }
	
	/**
	 * After 100 ms, extracts into dataDirectory/maps, saves that path under the country code,
	 * clears the pending keys and takes the map name from the URL's file name up to the first '-':
	 * "italy-latest.zip" gives maps/italy/italy.map and maps/italy/graph-data.osm-gh. An
	 * IOException is reported and sent to onFailed.
	 */
	private void unzipMap(){
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    File destDir = new File(MainApplication.dataDirectory, "maps");
                    if(!destDir.exists())
                        destDir.mkdirs();
                    if(listener!=null)
                        listener.onUnzipStart(countryCode);
                    ZipExtractor.extractAll(zipPath,destDir.getAbsolutePath());
                    Log.d("DownloadMapTask", "Unzip OK to " + destDir.getAbsolutePath());
                    PreferencesHelper.putString(countryCode, destDir.getAbsolutePath());
                    PreferencesHelper.remove("downloadmap.filepath");
                    PreferencesHelper.remove("downloadmap.countryCode");

                    File f = new File(downloadUrl);
                    String mapName = f.getName().substring(0,f.getName().indexOf('-'));
                    if(listener != null)
                        listener.onMapReady(countryCode,
                                String.format("%s/%s/%s.map",destDir.getAbsolutePath(),mapName,mapName),
                                String.format("%s/%s/graph-data.osm-gh",destDir.getAbsolutePath(),mapName)
                        );

                }catch (IOException e){
                    e.printStackTrace();
                    MainApplication.reportError(e,false);
                    if(listener != null)
                        listener.onFailed();
                }
            }}, 100);

	}
	
	public interface DownloadListener{
        public void onUnzipStart(String countryCode);
		public void onSize(long totalBytes);
		public void onProgress(int index, long totalBytes);
		public void onFailed();
		public void onMapReady(String countryCode,String mapFile,String graphFile);
	}
	
	
}
