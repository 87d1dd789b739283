package com.evdatec.heights.util;

import android.os.AsyncTask;

public class Utility {

    /**
     * True when the task is not running: never made, finished or cancelled.
     */
    public static boolean isTaskStopped(AsyncTask<?, ?, ?> task) {
        // Null counts as stopped, and so does a cancelled task that is still running.
        return task == null || task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED;
    }
}
