/*
 * Wraps content-provider operations in AsyncTasks: a named command call, delete, update and
 * insert. Each outcome becomes a ResultCallback success or failure. The work and the callbacks
 * both run in doInBackground, so listeners are called on the task's background thread and not on
 * the UI thread. The static start methods build and execute a task in one step.
 */
package com.syvotro.lightpad.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.syvotro.lightpad.provider.PlumProvider;

public class Helpers {
    /**
     * Depending on the task, onFailure receives the provider's negative code, a row count, or -1.
     */
    public interface ResultCallback {
        void onSuccess();
        void onFailure(int result);
    }

    /**
     * Asks PlumProvider to run the named command with the given extras, then reads an int "result"
     * from the reply. A null reply counts as -1. Any negative result is logged and reported
     * through onFailure; zero or above goes to onSuccess.
     */
    public static class CommandTask extends AsyncTask<String,Void,Void> {
        private final Activity activity;
        private final ResultCallback listener;
        private final String command;
        private final Bundle extras;
        public CommandTask(Activity activity, String command, Bundle extras, ResultCallback listener) {
            this.activity = activity;
            this.listener = listener;
            this.command = command;
            this.extras = extras;
        }
        @Override
        protected Void doInBackground(String... params) {
            // The execute parameters are ignored; every input comes from the constructor.
            Bundle response = activity.getContentResolver().call(PlumProvider.CONTENT_URI, command, null, extras);
            int result = -1;
            if (response != null) {
                result = response.getInt("result");
            }
            if (result < 0) {
                Log.w("Helpers", "Command (" + command + ") failed (" + result + ")");
            }
            if (listener != null) {
                if (result < 0) {
                    listener.onFailure(result);
                } else {
                    listener.onSuccess();
                }
            }
            return null;
        }
    }

    public static class DeleteTask extends AsyncTask<String,Void,Void> {
        private final Activity activity;
        private final Uri uri;
        private final ResultCallback listener;
        public DeleteTask(Activity activity, Uri uri, ResultCallback listener) {
            this.activity = activity;
            this.uri = uri;
            this.listener = listener;
        }
        @Override
        protected Void doInBackground(String... params) {
            // Success means at least one row was deleted; a count of zero or less goes to
            // onFailure with that count. Only a count of exactly 1 sends the activity home, which
            // requires it to be a UiActivity.
            int result = activity.getContentResolver().delete(uri, null, null);
            if (listener != null) {
                if (result > 0) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(result);
                }
            }
            if (result == 1) {
                Log.d("Helpers", "Delete successful!");
                ((UiActivity)activity).openHome();
            } else {
                Log.d("Helpers", "Delete failed: " + result);
            }
            return null;
        }
    }

    public static class UpdateTask extends AsyncTask<String,Void,Void> {
        private final Activity activity;
        private final Uri uri;
        private final ResultCallback listener;
        private final ContentValues values;
        public UpdateTask(Activity activity, Uri uri, ContentValues values, ResultCallback listener) {
            this.activity = activity;
            this.uri = uri;
            this.values = values;
            this.listener = listener;
        }

        public static void start(Activity activity, Uri uri, ContentValues values, ResultCallback listener) {
            new UpdateTask(activity, uri, values, listener).execute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // A negative result reports failure, while zero rows updated still counts as success.
            // With no listener, failures are only logged.
            int result = activity.getContentResolver().update(uri, values, null, null);
            if (listener != null) {
                if (result < 0) {
                    listener.onFailure(result);
                } else {
                    listener.onSuccess();
                }
            } else if (result < 0) {
                Log.d("Helpers", "Failure occurred in background: [" + result + "]");
            }
            return null;
        }
    }

    public static class InsertTask extends AsyncTask<String,Void,Void> {
        private final Activity activity;
        private final Uri uri;
        private final ResultCallback listener;
        private final ContentValues values;
        public InsertTask(Activity activity, Uri uri, ContentValues values, ResultCallback listener) {
            this.activity = activity;
            this.uri = uri;
            this.values = values;
            this.listener = listener;
        }

        public static void start(Activity activity, Uri uri, ContentValues values, ResultCallback listener) {
            new InsertTask(activity, uri, values, listener).execute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // A null Uri from insert is reported as onFailure(-1); any returned Uri counts as
            // success.
            Uri result = activity.getContentResolver().insert(uri, values);
            if (listener != null) {
                if (result == null) {
                    listener.onFailure(-1);
                } else {
                    listener.onSuccess();
                }
            } else if (result == null) {
                Log.d("Helpers", "Failure occurred in background insert operation");
            }
            return null;
        }
    }
}
