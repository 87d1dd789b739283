/*
 * Reads and writes string and boolean values in the app's default shared preferences, which are
 * looked up anew through the application context on every call.
 */
package com.evdatec.heights.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evdatec.heights.MainApplication;

/**
 * The app's default shared preferences.
 */
public class PrefUtils {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // commit writes synchronously, so a get right after this returns the new value; its
        // success result is dropped.
        prefs().edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }
}
