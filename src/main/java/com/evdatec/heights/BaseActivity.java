package com.evdatec.heights;

import android.app.Activity;

/**
 * The app's screens with an action bar.
 */
public class BaseActivity extends Activity {
}
