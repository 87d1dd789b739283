package com.evdatec.heights.asynctask;

import android.os.AsyncTask;

/**
 * The app's base for background tasks; callers run it on AsyncTask's thread pool.
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
