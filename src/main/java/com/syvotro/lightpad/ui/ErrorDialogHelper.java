/*
 * Logs the error through PlumLog on the calling thread, then builds a titled alert with a single
 * OK button on the activity's UI thread, so callers on any thread can use it.
 */
package com.syvotro.lightpad.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.syvotro.lightpad.provider.PlumLog;

public class ErrorDialogHelper {
    public static void showErrorDialog(final Activity activity, final String title, final String msg) {
        PlumLog.error("ErrorHandler", title + ": " + msg);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder diag = new AlertDialog.Builder(activity);
                diag.setTitle(title);
                diag.setMessage(msg);
                diag.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // No action is needed; the dialog dismisses itself.
                    public void onClick(DialogInterface dialog, int id) { /* ok button */ }
                });
                diag.show();
            }
        });
    }
}
