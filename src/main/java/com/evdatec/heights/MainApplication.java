package com.evdatec.heights;

import android.app.Application;
import android.content.Context;

import com.evdatec.heights.util.UniversalImageLoader;

/**
 * Keeps the running application for the helpers that have no context of their own, and sets up
 * the image loader before any screen displays an image.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the loader is configured, so anything reached through getContext during setup
        // finds the application.
        instance = this;
        UniversalImageLoader.config();
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Only usable after onCreate has run. Before that, instance is null and this throws
     * NullPointerException.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
