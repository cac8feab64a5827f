package com.beldarel.andreuccicodrive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.beldarel.andreuccicodrive.speech2.SpeechService;
import com.beldarel.andreuccicodrive.views.MirrorLinkApplication;
import com.parse.Parse;

/**
 * The application: Parse against the server named in the parse_* string resources, the app-wide
 * state the screens share, and the crash screen for any uncaught exception.
 */
public class MainApplication extends MirrorLinkApplication {

    private static Context appContext;
    /** The app's private data directory; its "files" subdirectory exists. */
    public static String dataDirectory;
    /** The voice, set by MapsActivity once text-to-speech is ready. */
    public static SpeechService speechService;
    /** The remote config's "android_a". */
    public static String defaultValue;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        dataDirectory = getFilesDir().getParent();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        // The crash screen shows the report in a new task; this process ends.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("MainApplication", "Uncaught exception", e);
                Intent intent = new Intent(appContext, CrashActivity.class);
                intent.putExtra("exception", Log.getStackTraceString(e));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** Logs an error the app has caught; fatal ones are marked so. */
    public static void reportError(Throwable error, boolean fatal) {
        Log.e("MainApplication", fatal ? "Fatal error" : "Error", error);
    }

    /** Must be called on the UI thread. */
    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
