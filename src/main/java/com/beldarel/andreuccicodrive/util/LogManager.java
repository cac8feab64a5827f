/*
 * Dumps the device log (logcat) into a file on external storage and reads that file back as bytes.
 * A lazily created singleton holds the package name used in the path; exportLog must run before
 * readLog, which otherwise fails with FileNotFoundException.
 */
package com.beldarel.andreuccicodrive.util;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LogManager {

	private static LogManager instance;
	
	public static synchronized LogManager getInstance(){
		if(instance == null)
			instance = new LogManager();
		return instance;
	}

	private String packageName;
	
	private LogManager(){
		// Defaults to com.beldarel.andreuccicodrive.util, so the log goes under
		// Android/data/com.beldarel.andreuccicodrive.util/log unless setPackageName is called
		// first.
		packageName = this.getClass().getPackage().getName();
	}
	
	public void exportLog() throws IOException, InterruptedException{
		writeLogcat();
	}
	
	public byte[] readLog() throws IOException{
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getPath() + "/Android/data/" + packageName + "/log");
		File logfile = new File(dir + "/log.txt");
		
	    FileInputStream fis = new FileInputStream(logfile);
	    
	    byte[] buffer = new byte[3000];
	    int i = 0;
	    
	    while((i = fis.read(buffer)) > 0){
	    	baos.write(buffer,0,i);
	    }
	    
	    fis.close();
	    
	    return baos.toByteArray();
	}
	
	private void writeLogcat() throws IOException, InterruptedException{
		
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/log");
		if(!dir.exists()){
			dir.mkdirs();
		}
		File logfile = new File(dir + "/log.txt");
		Log.d("LogManager", "filename " + logfile.getAbsolutePath());
		
		Log.d("LogManager", "File Created " + logfile.createNewFile());
		
		// -d dumps the current buffer and exits, -f writes it to the file, and waitFor blocks
		// until logcat ends, so the file is complete when exportLog returns.
		String cmd = "logcat -v time -d -f " + logfile.getAbsolutePath();
		Process process;
		process = Runtime.getRuntime().exec(cmd);
		
		Log.d("LogManager", "SaveLog ExitValue " + process.waitFor());
		
	}
	
	public void setPackageName(String packageName){
		this.packageName = packageName;
	}
	
}
