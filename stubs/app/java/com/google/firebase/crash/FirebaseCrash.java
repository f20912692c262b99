package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting (discontinued, not served by any registry): it writes
 * what it is given to android.util.Log and sends nothing anywhere.
 */
public class FirebaseCrash {
    public static void logcat(int level, String tag, String message) {
        Log.println(level, tag, message);
    }

    public static void report(Throwable error) {
        Log.e("FirebaseCrash", "Reported", error);
    }
}
