/*
 * Gives the app one shared handle on a log file named note.log in the log folder under the app's
 * external data directory, which callers can delete or copy into a memory stream. getInstance
 * builds that single object lazily on its first call, and the private constructor fixes the path
 * once from the external storage root and the package name.
 */
package com.beldarel.andreuccicodrive.guidance;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LogFile {

    private static LogFile instance = null;

    private String packageName;
    private File logFile;

    public static LogFile getInstance() {
        if (instance == null) {
            instance = new LogFile();
        }
        return instance;
    }

    private LogFile(){
        packageName = getClass().getPackage().getName();
        // Drops the last package segment, so com.beldarel.andreuccicodrive.guidance becomes
        // com.beldarel.andreuccicodrive, and that name is used for the data folder.
        packageName = packageName.substring(0, packageName.lastIndexOf('.'));

        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard.getPath() + "/Android/data/" + packageName + "/log");
        logFile = new File(dir + "/note.log");
    }

    public void deleteLog() {
        logFile.delete();
    }

    public void readLog(ByteArrayOutputStream mess) throws IOException {
        FileInputStream fis = new FileInputStream(logFile);
        byte[] buffer = new byte[3000];
        int numBytesRead = 0;
        // read returns -1 at end of file, which ends the loop; the 3000-byte buffer only sets how
        // much is copied per pass.
        while ((numBytesRead = fis.read(buffer)) > 0) {
            mess.write(buffer, 0, numBytesRead);
        }
        fis.close();
    }
}
