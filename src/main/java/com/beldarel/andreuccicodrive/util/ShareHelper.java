/*
 * Builds share intents for a route link, a position link and a GPX file, and offers each through a
 * system chooser only when some activity can handle the intent. shareGpxRoute parses a point
 * string into objects from com.b.a, serializes them to XML, writes a file under the app data
 * directory and shares the file's content URI. Every exception is caught and printed, so a failure
 * shares nothing and tells the caller nothing.
 */
package com.beldarel.andreuccicodrive.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.beldarel.andreuccicodrive.Address;
import com.beldarel.andreuccicodrive.MainApplication;
import com.beldarel.andreuccicodrive.R;
import com.b.a.a.e_2;
import com.b.a.a.g;
import com.b.a.a.h;
import com.b.a.a.i;
import com.b.a.a.l;
import com.b.a.b_2;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ShareHelper {

    private Context context;
    public ShareHelper(Context context){
        this.context = context;
    }

    public void shareRoute(String refId, String title){
        String url = "https://routeshare.example/route?wp=" + refId;
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", title, url));
            // Checking resolveActivity first avoids an ActivityNotFoundException when no app
            // accepts the intent; in that case no chooser is shown.
            if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_sendrouteto)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareGpxRoute(String gpx, String refId, String title){
        try {
            e_2 gpxDocument = new e_2();
            gpxDocument.a("RouteShare");
            gpxDocument.b("1.1");

            h gpx_meta = new h();
            gpx_meta.a(title);
            g gpx_route = new g();
            gpx_route.a(gpx_meta);
            gpx_route.a("refrouteid", refId);

            // Points are given as "lat,lon" pairs separated by ';'
            i gpx_track = new i();
            // For "45.1,7.6;45.2,7.7" this gives two points; split drops trailing empty strings,
            // so a final ';' does no harm, but an empty input or a pair without a comma throws and
            // is caught below.
            String[] points = gpx.split(";");
            for (String point : points) {
                String[] latLong = point.split(",");
                l gpx_point = new l(Double.parseDouble(latLong[0]), Double.parseDouble(latLong[1]));
                gpx_track.a(gpx_point);
            }
            Date current = new Date();
            // The name joins refId with the current date and time in the device locale's short
            // formats, so it differs between shares.
            gpx_track.a(refId + "_" + DateFormat.getDateInstance(DateFormat.SHORT).format(current) + "_" + DateFormat.getTimeInstance(DateFormat.SHORT).format(current));
            gpx_track.b(refId);

            gpxDocument.a(gpx_route);
            gpxDocument.a(gpx_track);

            b_2 out = new b_2();
            String gpx_xml = out.a(gpxDocument);

            // Spaces in refId become underscores, so "My Route" is written to My_Route.gpx under
            // dataDirectory/files; an existing file with that name is overwritten.
            String filePath = MainApplication.dataDirectory +  "/files/" + refId.replace(" ", "_") + ".gpx";

            FileWriter fileWriter = new FileWriter(filePath);
            fileWriter.write(gpx_xml);
            fileWriter.close();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The app's FileProvider gives a content URI that the receiver may read; Android 7 and
            // later refuse a file URI leaving the app.
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(filePath)));
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_TEXT, refId);
            sendIntent.setType("application/gpx+xml");
            if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_sendrouteto)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sharePosition(Address location) {
        // Locale.US forces '.' as the decimal separator, which keeps the comma between latitude
        // and longitude unambiguous; %f prints six decimals, so 45.1 becomes 45.100000.
        String url = String.format(Locale.US, "https://routeshare.example/geopoint?p=%f,%f", location.getLatitude(), location.getLongitude());
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_sendpositionto)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
