package com.evdatec.heights.util;

import android.content.Context;

import com.evdatec.heights.R;

public class TimespanUtils {

    /**
     * How long ago the time given in seconds since 1970 was: seconds, minutes, hours, days or
     * weeks, each in the largest whole unit.
     */
    public static String getFormattedDateRelativeToNow(Context context, long seconds) {
        // A time in the future counts as 0 seconds ago.
        long ago = Math.max(0, System.currentTimeMillis() / 1000 - seconds);
        int[] plurals = {R.plurals.x_seconds_ago, R.plurals.x_minutes_ago, R.plurals.x_hours_ago,
                R.plurals.x_days_ago, R.plurals.x_weeks_ago};
        long[] units = {1, 60, 3600, 86400, 604800};
        int i = units.length - 1;
        // Steps down to the largest unit that fits; i stops at 0, so anything under a minute, even
        // 0, is in seconds.
        while (i > 0 && ago < units[i]) {
            i--;
        }
        // Truncates: 7199 seconds ago gives 1 hour, 7200 gives 2.
        int count = (int) (ago / units[i]);
        return context.getResources().getQuantityString(plurals[i], count, count);
    }
}
