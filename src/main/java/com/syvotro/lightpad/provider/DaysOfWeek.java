package com.syvotro.lightpad.provider;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper class for parsing days into JSON strings
 */
class DaysOfWeek {
    private int days;

    //
    // convert JSON array into days of week bitmask
    //
    static int parseDays(JSONArray jsonDays) {
        // Bits run from Mo=0x01 to Su=0x40. For example, ["Mo","We","Su"] gives 0x01|0x04|0x40 =
        // 0x45 (69). An empty array gives 0, and repeated days set the same bit.
        try {
            int dayMask = 0;
            for (int i = 0; i < jsonDays.length(); ++i) {
                switch (jsonDays.getString(i)) {
                    case "Mo":
                        dayMask |= 0x01;
                        break;

                    case "Tu":
                        dayMask |= 0x02;
                        break;

                    case "We":
                        dayMask |= 0x04;
                        break;

                    case "Th":
                        dayMask |= 0x08;
                        break;

                    case "Fr":
                        dayMask |= 0x10;
                        break;

                    case "Sa":
                        dayMask |= 0x20;
                        break;

                    case "Su":
                        dayMask |= 0x40;
                        break;

                    // One unrecognised entry rejects the whole array. Valid masks are 0 to 127, so
                    // -1 here and -8 for an unreadable element cannot be mistaken for a mask.
                    default:
                        return(-1);
                }
            }

            return(dayMask);
        } catch (JSONException ex) {
            return(-8);
        }
    }

    //
    // Convert day of the week bitmask into a JSON array.
    //
    // Note: only the seven day bits are checked, so other bits never
    //       produce entries in the output.
    //
    static JSONArray daysToJson(int days) {
        // Output is always in Mo..Su order whatever the input order. For example, 0x45 gives
        // ["Mo","We","Su"] and 0 gives an empty array.
        JSONArray json = new JSONArray();

        if ((days & 0x0001) != 0) json.put("Mo");
        if ((days & 0x0002) != 0) json.put("Tu");
        if ((days & 0x0004) != 0) json.put("We");
        if ((days & 0x0008) != 0) json.put("Th");
        if ((days & 0x0010) != 0) json.put("Fr");
        if ((days & 0x0020) != 0) json.put("Sa");
        if ((days & 0x0040) != 0) json.put("Su");

        return(json);
    }

    @Override
    public String toString() {
        // Renders the days field in the same form that parseDays reads.
        return(daysToJson(days).toString());
    }
}
