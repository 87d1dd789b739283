/*
 * Stand-in for the push service's client, which can't be had here. It keeps one registration id
 * on the device, made by register(), and sends nothing anywhere.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS = "gcm";
    private static final String KEY = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    /** The id kept on this device, or "" before register(). */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY, "");
    }

    /**
     * Stores a random id at once, unlike GCM's asynchronous registration.
     */
    public static void register(Context context, String... senderIds) {
        prefs(context).edit().putString(KEY, UUID.randomUUID().toString()).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
