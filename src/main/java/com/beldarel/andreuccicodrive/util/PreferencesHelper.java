/*
 * Reads and writes typed values in the app's default SharedPreferences, which every call fetches
 * again through the application context, so the class holds no state. Each getter returns its def
 * argument when the key is absent, and each put or remove changes one key and commits it with
 * apply.
 */
package com.beldarel.andreuccicodrive.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldarel.andreuccicodrive.MainApplication;

public class PreferencesHelper {
    public static boolean getBoolean(String key, boolean def){
        // If a value of another type is stored under the same key, the typed getter throws
        // ClassCastException instead of returning def.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        return preferences.getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory copy at once, so a get right after sees the new value, and
        // writes to disk asynchronously without reporting failure.
        editor.apply();
    }

    public static int getInt(String key, int def){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        return preferences.getInt(key, def);
    }

    public static void putInt(String key, int value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }


    public static long getLong(String key, long def){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        return preferences.getLong(key, def);
    }

    public static void putLong(String key, long value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static String getString(String key, String def){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        return preferences.getString(key, def);
    }

    public static void putString(String key, String value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        // A null value has the same effect as remove for this key.
        editor.putString(key, value);
        editor.apply();
    }

    public static void remove(String key){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        // Removing a key that is not present changes nothing; the next get returns its default.
        editor.remove(key);
        editor.apply();
    }
}
