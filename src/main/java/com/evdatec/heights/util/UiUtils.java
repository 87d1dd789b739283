package com.evdatec.heights.util;

import android.app.Activity;

import com.evdatec.heights.R;

public class UiUtils {

    /**
     * Applies the app's theme before the activity's views are made.
     */
    public static void setPreferenceTheme(Activity activity) {
        // Views already made before this call keep the old theme.
        activity.setTheme(R.style.AppTheme);
    }
}
