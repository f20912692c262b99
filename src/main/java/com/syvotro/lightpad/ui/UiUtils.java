package com.syvotro.lightpad.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;

import java.text.NumberFormat;

/**
 * Utility methods to help in user interface management
 */
public class UiUtils {

    /**
     * Given a numeric status value, return the icon to be displayed to represent
     * the current status
     * @param status Status value to be displayed
     * @param isDark True if a dark-colored icon should be used
     * @return Resource id of the icon for the provided status
     */
    public static int getStatusIcon(int status, boolean isDark) {
        // Status codes 0 to 3 map to icons; each has a dark and a light variant.
        switch (status) {
            case 0:
                return isDark ? R.drawable.ic_cloud_off_black : R.drawable.ic_cloud_off;
            case 1:
                return isDark ? R.drawable.ic_cloud_black : R.drawable.ic_cloud;
            case 2:
                return isDark ? R.drawable.ic_wifi_black : R.drawable.ic_wifi;
            case 3:
                return isDark ? R.drawable.ic_cached_black : R.drawable.ic_cached;
            default:
                // 0 is not a valid resource id, so callers must check for it before using the
                // result.
                return 0;
        }
    }

    /**
     * Count the number of lightpads linked to a specific load; this should generally
     * be done on a separate thread since it accesses the database
     * @param activity Activity to use to access ContentResolver
     * @param lightId Light for which to count pads
     * @return Number of lightpads linked to the light
     */
    public static int countPads(Activity activity, int lightId) {
        // Runs a provider query; a null cursor counts as 0 pads.
        Cursor c = null;
        try {
            Uri padUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                    "load/" + lightId + "/pads");

            // Just get the ID of each of the lightpads since we only care about a count
            final String[] PROJECTION = new String[] {
                    "_ID"
            };
            // Rows are fetched only so the cursor can be counted; the projection keeps each row to
            // a single column.
            c = activity.getContentResolver().query(
                    padUri, PROJECTION, null, null, null);
            if (c == null) {
                return 0;
            }
            return c.getCount();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Determine if the provided string is formatted as an email
     * @param s String to be tested
     * @return True if the string appears to be an email
     */
    public static boolean isEmail(String s) {
        // Only checks for an '@'. A null string throws NullPointerException.
        return s.contains("@");
    }

    /**
     * Utility function to build a set of percent labels for numeric passed values
     * @param startPercent Lowest starting percent (integer from 0-100)
     * @param endPercent Highest percent to be included (integer from 0-100)
     * @param step Step value between labels
     * @return Array of labels for x-axis labeling
     */
    static String[] buildPercentLabels(int startPercent, int endPercent, int step) {
        // Integer division. For 0, 100, 25 the length is 5: 0%, 25%, 50%, 75%, 100%. For 0, 100,
        // 30 it is 4 (0, 30, 60, 90) and 100 is dropped. A step of 0 throws ArithmeticException.
        int length = (endPercent - startPercent) / step + 1; // +1 to include the end value
        NumberFormat format = NumberFormat.getPercentInstance();

        String[] labels = new String[length];
        for (int i = 0; i < labels.length; ++i) {
            // Divided by 100 because the percent format multiplies by 100. Output follows the
            // default locale.
            labels[i] = format.format((i * step + startPercent) / 100.0f);
        }
        return labels;
    }

    /**
     * Check if user typed password string is short
     */
    public static boolean isShortPassword(String password) {
        // Passwords of fewer than 8 characters count as short.
        return password.length() < 8;
    }

}
