package com.beldarel.andreuccicodrive.autovelox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Opens a prebuilt SQLite file copied from assets instead of building one in onCreate, so the
 * version stays 1 and both schema hooks are empty.
 */
public class AutoveloxDatabase extends SQLiteOpenHelper {

    // The Android's default system path of your application database.
    private static String DATABASE_PATH = "/data/data/com.beldarel.andreuccicodrive/databases/";
    private static String DATABASE_NAME = "autovelox.db";


    private Context context;

    public SQLiteDatabase database;

    public AutoveloxDatabase(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
        DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";

        // When the file is present it is opened directly, otherwise it is first copied from
        // assets; either way the database field is the handle that queries use.
        if (databaseExists()) {
            System.out.println("Database exists");
            openDatabase();
        } else {
            System.out.println("Database doesn't exist");
            ensureDatabase();
        }
    }

    public void ensureDatabase() {
        if (databaseExists()) {
            System.out.println(" Database exists.");
        } else {
            try {
                this.copyDatabaseFromAssets();
                this.openDatabase();
            } catch (IOException e) {
                // A failed copy aborts construction with an Error, leaving no usable database.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean databaseExists() {
        try {
            String myPath = DATABASE_PATH + DATABASE_NAME;
            File check = new File(myPath);
            return check.exists();
        } catch (SQLiteException e) {
            System.out.println("Database doesn't exist");
        }

        return false;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in
     * the system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    private void copyDatabaseFromAssets() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(DATABASE_NAME);

        // Path to the just created empty db
        String outFileName = DATABASE_PATH + DATABASE_NAME;

        //Open the empty db as the output stream, in a databases folder made if missing
        new File(DATABASE_PATH).mkdirs();
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the input stream to the output stream
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; a zero-length read would stop it
        // too.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    public void openDatabase() {

        //Open the database
        String myPath = DATABASE_PATH + DATABASE_NAME;
        database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

    }

    @Override
    public synchronized void close() {

        // database stays null if opening never happened, hence the check.
        if (database != null) {
            database.close();
        }

        super.close();

    }


    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns cameras strictly inside the box, so points on an edge are excluded; corners may come
     * in either order. Any failure, such as a null database, yields whatever was collected so far,
     * often an empty list.
     */
    public ArrayList<Autovelox> findInBounds(double top, double left, double bottom, double right) {
        ArrayList<Autovelox> arr = new ArrayList<Autovelox>();
        try {

            SQLiteDatabase db = this.database;

            double tmp;


            // Normalise so that left <= right and top >= bottom before building the range test.
            if(left > right) {
                //invert
                tmp = left;
                left = right;
                right = tmp;
            }

            if(top < bottom) {
                //invert
                tmp = top;
                top = bottom;
                bottom = tmp;
            }

            // Locale.US keeps a dot as the decimal separator so the SQL parses under comma
            // locales; %f rounds to six decimals, so 45.1234567 becomes 45.123457.
            Cursor cursor = db.rawQuery(String.format(Locale.US, "SELECT latitude, longitude FROM autovelox WHERE latitude < %f AND latitude > %f AND longitude > %f AND longitude < %f", top, bottom, left, right), null);

            if (null == cursor) return arr;

            if (!cursor.moveToFirst()) {
                cursor.close();
                return arr;
            }

            // Ids are not read from the table, so every result has id 0.
            arr.add(new Autovelox(0, cursor.getDouble(0), cursor.getDouble(1), "", 0));
            while (cursor.moveToNext()) {
                arr.add(new Autovelox(0, cursor.getDouble(0), cursor.getDouble(1), "", 0));
            }

            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return arr;
    }
}
