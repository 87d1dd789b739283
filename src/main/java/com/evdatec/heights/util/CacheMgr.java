package com.evdatec.heights.util;

import android.content.Context;

import java.io.File;

/**
 * The app's cache folder: its size and its clearing. Preferences and databases are kept.
 */
public class CacheMgr {

    /**
     * Deletes what is inside the cache folder; the folder itself stays.
     */
    public static void clearApplicationData(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * The bytes of every file under the cache folder.
     */
    public static double getDirSize(Context context) {
        // The byte count is a long, widened to double.
        return size(context.getCacheDir());
    }

    private static long size(File file) {
        File[] files = file.listFiles();
        // listFiles returns null for a plain file, so its own length is counted.
        if (files == null) {
            return file.length();
        }
        long total = 0;
        for (File child : files) {
            total += size(child);
        }
        return total;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        // Children go first, because a folder is only deleted once it is empty.
        file.delete();
    }
}
