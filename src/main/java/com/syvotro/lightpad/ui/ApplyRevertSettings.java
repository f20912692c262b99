/*
 * Holds two keyed batches of content-provider updates and lets a caller commit either one: a batch
 * to apply, and a batch that undoes it. Entries are added with putForApply and putForRevert. apply
 * runs the apply batch and then empties the revert batch. revert runs the revert batch and then
 * empties the apply batch, so the batch that just ran keeps its entries. Both batches are written
 * to a Parcel so they survive state saving.
 */
package com.syvotro.lightpad.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ApplyRevertSettings implements Parcelable {
    private SettingsArray applyStore = new SettingsArray();
    private SettingsArray revertStore = new SettingsArray();

    public static final Creator<ApplyRevertSettings> CREATOR = new Creator<ApplyRevertSettings>() {
        @Override
        public ApplyRevertSettings createFromParcel(Parcel parcel) {
            return new ApplyRevertSettings(parcel);
        }

        @Override
        public ApplyRevertSettings[] newArray(int num) {
            return new ApplyRevertSettings[num];
        }
    };

    ApplyRevertSettings() {
    }

    private ApplyRevertSettings(Parcel parcel) {
        applyStore = parcel.readParcelable(SettingsArray.class.getClassLoader());
        revertStore = parcel.readParcelable(SettingsArray.class.getClassLoader());
    }

    /**
     * Reads only from the apply batch, and returns null when the key was never put there.
     */
    public ContentValues getValues(String key) {
        return applyStore.getValues(key);
    }

    public void clear() {
        revertStore.clear();
        applyStore.clear();
    }

    public void apply(Activity activity, Helpers.ResultCallback listener) {
        applyStore.applyAll(activity, listener);
        revertStore.clear();
    }

    public void putForApply(String key, Uri uri, ContentValues values) {
        applyStore.put(key, uri, values);
    }

    public void revert(Activity activity, Helpers.ResultCallback listener) {
        revertStore.applyAll(activity, listener);
        applyStore.clear();
    }

    public void putForRevert(String key, Uri uri, ContentValues values) {
        revertStore.put(key, uri, values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The apply batch is written first and then the revert batch; the Parcel constructor reads
        // them back in this same order.
        dest.writeParcelable(applyStore, 0);
        dest.writeParcelable(revertStore, 0);
    }
}
