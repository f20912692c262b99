/*
 * Stores pending content-provider updates as a map from key to a target Uri and ContentValues. It
 * runs them all against the ContentResolver and writes itself to a Parcel. Putting a key again
 * replaces that key's earlier entry.
 */
package com.syvotro.lightpad.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.syvotro.lightpad.provider.PlumLog;

import java.util.HashMap;

class SettingsArray implements Parcelable {
    private final HashMap<String,Pair<Uri,ContentValues>> entries = new HashMap<>();

    public static final Creator<SettingsArray> CREATOR = new Creator<SettingsArray>() {
        @Override
        public SettingsArray createFromParcel(Parcel parcel) {
            return new SettingsArray(parcel);
        }

        @Override
        public SettingsArray[] newArray(int num) {
            return new SettingsArray[num];
        }
    };

    SettingsArray() {
    }

    /**
     * Reads the layout written by writeToParcel: a count, then for each entry its key, Uri and
     * values, in that order.
     */
    private SettingsArray(Parcel parcel) {
        int numEntries = parcel.readInt();

        for (int i = 0; i < numEntries; i++) {
            String key = parcel.readString();
            Uri uri = parcel.readParcelable(Uri.class.getClassLoader());
            ContentValues values = parcel.readParcelable(ContentValues.class.getClassLoader());
            entries.put(key, new Pair<>(uri, values));
        }
    }

    public ContentValues getValues(String key) {
        Pair<Uri,ContentValues> data = entries.get(key);
        return ((data != null) ? data.second : null);
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Runs synchronously on the calling thread, one update per entry in HashMap order, and keeps
     * going after failures. Results of -6 are skipped. Any other negative result is logged and
     * becomes the overall result, so the last such failure reaches onFailure. If one update
     * returns -2 and another returns -6, the listener gets onFailure(-2). Entries are not cleared
     * afterwards.
     */
    public void applyAll(Activity activity, Helpers.ResultCallback listener) {
        int overallResult = 0;
        for (Pair<Uri,ContentValues> data : entries.values()) {
            int result = activity.getContentResolver().update(data.first, data.second, null, null);
            if ((result < 0) && (result != -6)) {
                // Report the error (a result of -6 is ignored)
                PlumLog.error("SettingsArray", "Error applying/reverting setting: "
                        + data.first + ": " + data.second + " [result=" + result + "]",
                        new Exception("UpdateFailure"));
                overallResult = result;
            }
        }
        if (listener != null) {
            if (overallResult < 0) {
                listener.onFailure(overallResult);
            } else {
                listener.onSuccess();
            }
        } else if (overallResult < 0) {
            Log.d("SettingsArray", "Failure occurred in background: [" + overallResult + "]");
        }
    }

    void put(String key, Uri uri, ContentValues values) {
        entries.put(key, new Pair<>(uri, values));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is written first so the reader knows how many entries follow.
        dest.writeInt(entries.size());
        for (String key : entries.keySet()) {
            Pair<Uri,ContentValues> data = entries.get(key);
            dest.writeString(key);
            dest.writeParcelable(data.first, 0);
            dest.writeParcelable(data.second, 0);
        }
    }
}
