/*
 * Sends log lines to Firebase Crash logcat and keeps the last 100 of them, as "tag: message", in a
 * ring buffer guarded by its own lock. Warning and error variants that take a Throwable also
 * report it to Firebase; the debug variant only appends its text. setConfig parses and caches a
 * JSON configuration that getConfig returns.
 */
package com.syvotro.lightpad.provider;

import android.util.Log;
import android.util.Pair;

import com.google.firebase.crash.FirebaseCrash;

import org.json.JSONException;
import org.json.JSONObject;

/** Logging to Firebase Crash, keeping a ring buffer of recent messages
 */
public class PlumLog {
    private final static String[] recentLogs = new String[100];
    private static int logIndex = 0;

    private static JSONObject cachedConfig = null;

    public static Pair<String[], Integer> getRecentLogs() {
        synchronized (recentLogs) {
            // Returns the buffer itself and the next slot to write; once 100 lines are logged the
            // oldest sits at that index, and later writes change the array the caller holds.
            return new Pair<>(recentLogs, logIndex);
        }
    }

    public static void log(int level, String tag, String message) {
        synchronized (recentLogs) {
            recentLogs[logIndex++] = tag + ": " + message;
            // Wraps to slot 0 after slot 99, so the next line overwrites the oldest.
            if (logIndex >= 100) {
                logIndex = 0;
            }
        }
        FirebaseCrash.logcat(level, tag, message);
    }

    public static void logWithThrowable(int level, String tag, String message, Throwable error) {
        log(level, tag, message);
        FirebaseCrash.report(error);
    }

    static void setConfig(String cfg) {
        if (cfg == null) {
            cachedConfig = null;
        } else {
            try {
                cachedConfig = new JSONObject(cfg);
            } catch (JSONException e) {
                // Malformed JSON keeps the previously cached config and only logs an error.
                error("PlumLog", "Bad JSON object");
            }
        }
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void debug(String tag, String message, Throwable err) {
        log(Log.DEBUG, tag, message + ": " + err);
    }

    public static void warn(String tag, String message, Throwable err) {
        logWithThrowable(Log.WARN, tag, message, err);
    }

    public static JSONObject getConfig() { return cachedConfig; }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void error(String tag, String message, Throwable err) {
        logWithThrowable(Log.ERROR, tag, message, err);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message);
    }
}
