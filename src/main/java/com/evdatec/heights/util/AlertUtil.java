/*
 * Shows a plain alert with a title, a message and an OK button that only closes it; both texts are
 * given as string resource ids.
 */
package com.evdatec.heights.util;

import android.app.AlertDialog;
import android.content.Context;

public class AlertUtil {

    public static void showAlert(Context context, int titleId, int messageId) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
