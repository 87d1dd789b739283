/*
 * Logs warnings under a tag made of Heights- and the enum constant's name.
 */
package com.evdatec.heights.util;

import android.util.Log;

public class AppLog {

    public enum T {
        POSTS
    }

    public static void w(T tag, String message) {
        Log.w("Heights-" + tag.name(), message);
    }
}
