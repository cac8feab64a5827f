/*
 * Stores notes tied to route instructions in a single SQLite table, VERIFIEDNOTE, and looks them
 * up again. saveNote writes the instruction's start point, the end of its route's last segment,
 * its level, its direction and the note text. findNote narrows rows to a latitude window, takes
 * the newest one, and returns it as a RoutePoint2 only if both its start and its end lie within 3
 * metres of the instruction's. Each of these methods opens its own database handle and closes it
 * before returning.
 */
package com.beldarel.andreuccicodrive.guidance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class VerifiedNoteDatabase extends SQLiteOpenHelper {
    /** Indica con che nome verrà salvato il database. */
    private static final String database_name = "verifiednote.db";
    /** Indica la versione corrente del database.
     *  Successivamente, se dovessero essere fatti cambiamenti allo schema del
     *  database, questo numero dovrà cambiare. */
    private static final int database_version = 1;
    /**
     * Returns true only when the file exists at the app's database path; any exception during the
     * lookup is printed to standard output and yields false.
     */
    public static boolean databaseExists() {
        boolean exists = false;

        try {
            File db = NoteMaker.appContext.getDatabasePath(database_name);

            if (!db.exists()) {
                /* Altrimenti non fare nulla.*/
            } else {
                exists = true;
            }
        } catch (Exception e) {
            System.out.println("Database doesn't exist");
        }

        return exists;
    }

    public VerifiedNoteDatabase(Context context) {
        super(context, database_name, null, database_version);
    }

    /**
     * VALUE holds the instruction level and TURN its direction, as written by saveNote; ID grows
     * with each insert, and findNote relies on that to prefer the newest note.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        /* Inizializza la tabella (se non esiste già) */
        db.execSQL("CREATE TABLE IF NOT EXISTS VERIFIEDNOTE (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                   "LATITUDE DOUBLE, LONGITUDE DOUBLE, LATITUDE_END DOUBLE, " +
                   "LONGITUDE_END DOUBLE, NOTE TEXT, VALUE INT, TURN INT)"
        );
    }

    /**
     * Any version change discards every stored note rather than migrating it; downgrades take this
     * same path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS VERIFIEDNOTE"); /* Cancella solamente la tabella */
        onCreate(db); /* Ricrea la tabella */
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    public void saveNote(RouteInstruction instruction, String note) {
        SQLiteDatabase db = getWritableDatabase();
        // The stored end point is the end of the route's last segment, the same point findNote
        // compares against.
        RouteSegment last = instruction.route.getLast();

        ContentValues values = new ContentValues();
        values.put("LATITUDE", instruction.location.getLatitude());
        values.put("LONGITUDE", instruction.location.getLongitude());
        values.put("LATITUDE_END", last.end.getLatitude());
        values.put("LONGITUDE_END", last.end.getLongitude());
        values.put("VALUE", instruction.getLevel());
        values.put("TURN", instruction.getDirection());
        values.put("NOTE", note);
        db.insert("VERIFIEDNOTE", null, values);
        db.close();
    }

    public RoutePoint2 findNote(RouteInstruction instruction) {
        // Half-width of the latitude prefilter in degrees; 0.0001 degree of latitude is about 11
        // m, wider than the 3 m check below.
        float eps = 0.0001f;

        // Locale.US keeps a dot as the decimal separator in %f; a latitude of 45.0 gives LATITUDE
        // > 44.999900 AND LATITUDE < 45.000100. Longitude is not filtered in SQL.
        String query = String.format(Locale.US,
            "SELECT LATITUDE, LONGITUDE, LATITUDE_END, LONGITUDE_END, NOTE, VALUE, TURN, ID " +
            "FROM VERIFIEDNOTE WHERE LATITUDE > %f AND LATITUDE < %f ORDER BY ID DESC",
            instruction.location.getLatitude() - eps, instruction.location.getLatitude() + eps
        );
        SQLiteDatabase db = getReadableDatabase();
        Cursor result = db.rawQuery(query, null);
        if (result.getCount() == 0) {
            result.close();
            db.close();
            return null;
        }
        // With ORDER BY ID DESC, the first row is the most recently saved note in the window, and
        // it is the only row read.
        result.moveToFirst();
        // Indexes follow the SELECT list: 0 to 3 are the coordinates, 4 NOTE, 5 VALUE and 6 TURN;
        // ID at 7 is not read.
        String name = result.getString(4);
        double latitude = result.getDouble(0);
        double longitude = result.getDouble(1);

        double latitude_end = result.getDouble(2);
        double longitude_end = result.getDouble(3);
        double latitude_instruction = instruction.location.getLatitude();
        double longitude_instruction = instruction.location.getLongitude();

        int level = result.getInt(5);
        int direction = result.getInt(6);
        result.close();

        db.close();

        RouteSegment last = instruction.route.getLast();

        Location loc_start = new Location("me");
        loc_start.setLatitude(latitude);
        loc_start.setLongitude(longitude);
        Location loc_end = new Location("me");
        loc_end.setLatitude(latitude_end);
        loc_end.setLongitude(longitude_end);

        Location loc_instruction = instruction.location;
        Location loc_instruction_end = last.end;

        // Location.distanceTo gives metres; a start 2 m off with an end 4 m off fails the test
        // below and returns null.
        double distance_start = loc_start.distanceTo(loc_instruction);
        double distance_end = loc_end.distanceTo(loc_instruction_end);

        /* La nota vale solo se inizio e fine distano meno di 3 metri da quelli dell'istruzione */
        if (distance_start < 3.0 && distance_end < 3.0) {
            RoutePoint2 point = new RoutePoint2();
            point.name = name;
            // Coordinates come from the instruction, not the stored row; level and direction carry
            // the stored VALUE and TURN.
            point.latitude = latitude_instruction;
            point.longitude = longitude_instruction;
            point.level = level;
            point.direction = direction;

            Log.d("DBManager", String.format("verified note: %s (%s) --> %s (%s)",
                                             instruction.toString(), instruction.detailText(),
                                             point.toString(), point.getDisplayName()));

            return point;
        } else {
            // A row that is close in latitude but far in longitude, or that has a different end
            // point, ends here.
            return null;
        }
    }
}
