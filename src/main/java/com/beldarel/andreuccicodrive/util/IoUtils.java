/*
 * Two helpers: reading an Android raw resource into a String and deleting a file tree.
 */
package com.beldarel.andreuccicodrive.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

	/**
	 * Sizes the buffer from available() and decodes with the platform default charset. If
	 * available() is 0 the buffer is empty, read returns 0 and the result is an empty string; an
	 * IOException is printed and whatever was read so far is returned.
	 */
	public static String readRawResource(Context c, int id){
        final Resources r = c.getResources();
        final InputStream in = r.openRawResource(id);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int available;
        long start = System.currentTimeMillis();
        Log.d("AndroidUtils","readTextRawResource starts " + start);
        try {
        	available = in.available();
        	byte[] buff = new byte[available];
            int bytesRead = -1;
            bytesRead = in.read(buff);
            while (bytesRead > 0 ) {
                baos.write(buff, 0, bytesRead);
                bytesRead = in.read(buff);
            }
            in.close();
            Log.d("AndroidUtils","readTextRawResource ends in" + (System.currentTimeMillis() - start));
         } catch (IOException e) {
        	 e.printStackTrace();
         }
         return baos.toString();
	}
	
	/**
	 * Deletes children depth first so each directory is empty before its own delete; listFiles
	 * gives null for a plain file, which ends the recursion.
	 */
	public static void deleteRecursively(File f){
		File files[] = f.listFiles();
		if(files!=null){
			for(File child:files)
				deleteRecursively(child);
		}
		f.delete();
	}
	
}
