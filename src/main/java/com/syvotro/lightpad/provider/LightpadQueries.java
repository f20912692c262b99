package com.syvotro.lightpad.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LightpadQueries {
    /**
     * get float value from a {@link Cursor} for the specified columns, with
     * a default value, naming convention for field parameter is
     * TableName.ColumnName.  If the field cannot be retrieved from the cursor
     * or if the cursor is null then a warning is logged and the defaultvalue is
     * returned
     *
     * @param cursor
     * @param field
     * @param defaultValue
     * @return
     */
    public static float readFloat(
            Cursor cursor, String field, float defaultValue) {
        if (cursor == null) {
            Log.w("PlumUtilities",
                    "Null cursor while reading field=" + field);
            return defaultValue;
        }

        float ret = defaultValue;

        // The column is found by its exact name in the cursor. A missing column logs a stack trace
        // through the new Exception and keeps the default. A NULL cell reads as 0, not as the
        // default.
        int columnIndex = cursor.getColumnIndex(field);
        if (columnIndex < 0) {
            Log.w("PlumUtilities",
                    "Field " + field + " could not be found.", new Exception());
        } else {
            ret = cursor.getFloat(columnIndex);
        }

        return ret;
    }

    /**
     * get int value from a {@link Cursor} for the specified columns, with
     * a default value, naming convention for field parameter is
     * TableName.ColumnName.  If the field cannot be retrieved from the cursor
     * or if the cursor is null then a warning is logged and the defaultvalue is
     * returned
     *
     * @param cursor
     * @param field
     * @param defaultValue
     * @return
     */
    public static int readInt(
            Cursor cursor, String field, int defaultValue) {
        if (cursor == null) {
            Log.w("PlumUtilities", "Null cursor while reading field="
                    + field);
            return defaultValue;
        }

        int ret = defaultValue;

        int columnIndex = cursor.getColumnIndex(field);
        if (columnIndex < 0) {
            Log.w("PlumUtilities", "Field " + field
                    + " could not be found.", new Exception());
        } else {
            ret = cursor.getInt(columnIndex);
        }

        return ret;
    }

    /**
     * update or insert a single row into the database.  Match the row using
     * the given query and args.  If the query matches more than one row then
     * an error is logged and -1 is returned.  If the operation is an update
     * then the row's _ID is returned.  If the operation is an insert then the
     * new row's _ID is returned.  If the row already holds all of the values
     * then -2 is returned.  If there was a problem then a -1 is returned.
     *
     * @param db
     * @param table
     * @param values
     * @param query
     * @param args
     * @return
     */
    static int updateOrInsertSingle(
            SQLiteDatabase db, String table,
            ContentValues values, String query, String[] args) {
        Cursor cursor = null;
        int rval;  // return value

        try {
            List<String> keys = new ArrayList<String>(values.keySet());
            if (!values.containsKey("_ID")) {
                keys.add("_ID");
            }

            // first look for a single object that the query should uniquely
            // identify.
            cursor = db.query(table, keys.toArray(new String[keys.size()]),
                    query, args, null, null, null);

            if (cursor == null || !cursor.moveToFirst()) {
                // no existing object matching, insert one
                rval = (int) db.insert(table, null, values);
            } else if (cursor.getCount() > 1) {
                Log.e("PlumUtilities", "updateInsertSingle results in " +
                        "multiple matches", new Exception());
                rval = -1;
            } else {
                // we found a single row, get the id
                int _id = cursor.getInt(cursor.getColumnIndex("_ID"));
                ContentValues curVals = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, curVals);

                // An unchanged row is not written again, and -2 is returned instead of its id, so
                // callers cannot tell the id from this result.
                if (containsAllValues(curVals, values)) {
                    // all of the values are already up to date, nothing to do
                    rval = -2;
                } else {
                    // The update uses the same query and args as the lookup, so it writes the
                    // single row found above unless the table changed in between.
                    int numRows = db.update(table, values, query, args);
                    if (numRows == 0) {
                        Log.e("PlumUtilities",
                                "Update call returned " + numRows + ", expected 1");
                        rval = -1;
                    } else {
                        rval = _id;
                    }
                }
            }
        } finally {
            // There is no catch, so a SQLiteException reaches the caller, and the cursor is still
            // closed.
            if (cursor != null) cursor.close();
        }

        return rval;
    }

    /**
     * Returns true when every key of sub has a matching value in sup, compared first as strings
     * and then as floats. Row values read back from a cursor may be strings, so "2.0" in the row
     * and Integer 2 in sub differ as strings but both give 2.0 as floats and count as equal. A
     * non-numeric string gives no float, so only the string comparison can match it.
     */
    private static boolean containsAllValues(ContentValues sup, ContentValues sub) {
        // sup comes from the matched row and also holds _ID, so it normally has at least as many
        // entries as sub. Fewer entries means some key of sub cannot be present.
        if (sup.size() < sub.size()) return false;

        for (String key : sub.keySet()) {
            if ((sup.get(key) == null || !sup.getAsString(key).equals(sub.getAsString(key)))
                    && (sup.getAsFloat(key) == null || !sup.getAsFloat(key).equals(sub.getAsFloat(key)))) {
                return false;
            }
        }

        return true;
    }

    /**
     * read a single integer column value from the first row satisfying the
     * specified query.  If no row matches or an error occurs then this
     * function returns -1.
     *
     * @param db      A ready database instance.
     * @param table   The table to query.
     * @param retCol  The column from which the returned value will be retrieved.
     * @param queryCol The name of the column for which we are querying.
     * @param queryVal The value for which we are querying.
     * @return { value }
     *         or -1 if there is no such object or if any other error occurs.
     */
    static int queryIntColumn(
            SQLiteDatabase db, String table, String retCol,
            String queryCol, String queryVal) {
        Cursor cursor = null;
        int ret = -1;

        try {

            // Only queryVal is bound as an argument. table, retCol and queryCol go into the SQL
            // text as given, so they must be plain identifiers. With a null queryCol, the first
            // row of the whole table is read.
            String query = "SELECT (" + retCol + ") FROM " + table;
            String[] queryArgs = null;

            if (queryCol != null) {
                query = query + " WHERE (" + queryCol + " = ?)";
                queryArgs = new String[] { queryVal };
            }

            query = query + " LIMIT 1";

            cursor = db.rawQuery(query, queryArgs);

            if (cursor != null && cursor.moveToFirst()) {
                // A NULL cell reads as 0 through getInt. A stored -1 cannot be told apart from "no
                // row".
                ret = cursor.getInt(0);
            }
        } catch (SQLiteException sqe) {
            Log.e("PlumUtilities", "SQLite Exception in PlumJsonToDb",
                    sqe);
        } finally {
            if (cursor != null) cursor.close();
        }

        return ret;
    }


    /**
     * Triggers the scene with the given row id immediately.
     *
     * @param provider
     * @param db
     * @param sceneRowId
     * @return 0 on success, -3 if no scene was found, -8 if the trigger
     *         object could not be created
     */
    static int triggerScene(
            PlumProvider provider, SQLiteDatabase db, int sceneRowId) {

        int ret;
        ObjectSchema schema = ObjectSchema.getInstance();

        // The scene is read from the row whose _ID equals sceneRowId in the table of
        // schema.scenes.
        String sceneId = queryColumnValue(db, schema.scenes, sceneRowId);

        if (sceneId != null) {
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject();
                jsonObject.put("sid", sceneId);

                provider.getApiClient().enqueueCloud(true, PlumRequest.CloudEndpoint.triggerScene, jsonObject, null);
                // 0 is set once enqueueCloud returns without throwing.
                ret = 0;
            } catch (JSONException e) {
                Log.e("PlumUtilities", "An exception occurred creating the scene trigger object");
                ret = -8;
            }
        } else {
            ret = -3;
        }

        return ret;
    }


    /**
     * gets the address and port of the specified lightpad id
     *
     * @param db
     * @param lightpadId
     * @return
     */
    static Pair<URL, String> getLightpadAddress(
            SQLiteDatabase db, int lightpadId) {
        Cursor cursor = null;
        Pair<URL, String> ret;  // return value
        String address = null;
        String accessToken = null;
        int port = 0;

        try {
            cursor = db.query("LIGHTPAD",
                    new String[]{
                            "ip_address",
                            "port",
                            "HOUSE"},
                    "_ID = " + lightpadId, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                address = cursor.getString(0);
                port = cursor.getInt(1);
                accessToken = getHouseAccessToken(db, cursor.getInt(2));
            } else {
                if (cursor != null) {
                    Log.d("PlumUtilities", "Unable to get address/port due to cursor length: " + cursor.getCount());
                    // The cursor is still closed by the finally block before this null is
                    // returned.
                    return null;
                }
            }

        } finally {
            if (cursor != null) cursor.close();
        }

        // A port below 1024 is rejected, including 0, which getInt gives for a NULL port cell. The
        // access token is the hashed house token and becomes the second element of the pair.
        if (address != null && port >= 1024 && accessToken != null) {
            ret = createHubUrl(address, port, accessToken);
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * This function converts the sparse array to several arrays that
     * represent the indexes and the values of the array in order.
     *
     * @param sparseArray The sparse array.
     * @return A Pair of which the first arg is the keys and the second is
     *         the values at those locations or null if the array is empty.
     */
    public static Pair<int[], int[]> splitSparseArray(SparseIntArray sparseArray) {
        Pair<int[], int[]> ret = null;

        // An empty array gives null, not two empty arrays. SparseIntArray keeps its keys
        // ascending, so {3→7, 1→5} gives keys [1, 3] and values [5, 7].
        if (sparseArray.size() != 0) {
            int[] keys = new int[sparseArray.size()];
            int[] values = new int[sparseArray.size()];

            for (int i = 0; i < sparseArray.size(); i++) {
                keys[i] = sparseArray.keyAt(i);
                values[i] = sparseArray.valueAt(i);
            }

            ret = new Pair<int[], int[]>(keys, values);
        }

        return ret;
    }

    /**
     * Completes the https url given the kit's ip address and port, paired with
     * the link code.
     * The format of this url is:
     * https://ip_address:port/v2/
     *
     * @param kitIpAddress
     * @param kitPort
     * @param linkCode
     * @return
     */
    static Pair<URL, String> createHubUrl(String kitIpAddress, int kitPort, String linkCode) {
        Pair<URL, String> ret = null;

        // strip a leading '/' from the address
        if (kitIpAddress.startsWith("/")) {
            kitIpAddress = kitIpAddress.substring(1);
        }

        String protocol = "https";
        String urlString = protocol + "://" + kitIpAddress + ":" + kitPort + "/v2/";

        try {
            // A MalformedURLException yields null and not an exception.
            ret = new Pair<URL, String>(new URL(urlString), linkCode);
        } catch (MalformedURLException e) {
            // malformed address, return null
        }

        return ret;
    }

    /**
     * This function converts two int arrays into a SparseIntArray object.
     *
     * @param logicalLoadIds The indexes within the SparseIntArray
     * @param values         The values in the SparseIntArray
     * @return null if the array lengths don't match, otherwise a SparseIntArray built over
     *         those inputs.
     */
    static SparseIntArray toSparseArray(
            int[] logicalLoadIds, int[] values) {
        SparseIntArray ret = null;

        // Mismatched lengths return null, and no partial array is built.
        if (logicalLoadIds.length != values.length) {
            ret = null;
        } else {
            ret = new SparseIntArray();

            for (int i = 0; i < logicalLoadIds.length; i++) {
                // A repeated id overwrites its earlier value, so ids [4, 4] with values [1, 2]
                // give {4→2}.
                ret.put(logicalLoadIds[i], values[i]);
            }
        }

        return ret;
    }

    /**
     * get a string value from a {@link Cursor} for the specified columns, with
     * a default value, naming convention for field parameter is
     * TableName.ColumnName.  If the field cannot be retrieved from the cursor
     * or if the cursor is null then a warning is logged and the defaultvalue is
     * returned
     *
     * @param cursor
     * @param field
     * @param defaultValue
     * @return
     */
    public static String readString(
            Cursor cursor, String field, String defaultValue) {
        if (cursor == null) {
            Log.w("PlumUtilities", "Null cursor while reading field="
                    + field);
            return defaultValue;
        }

        String ret = defaultValue;

        int columnIndex = cursor.getColumnIndex(field);
        if (columnIndex < 0) {
            Log.w("PlumUtilities", "Field " + field
                    + " could not be found.", new Exception());
        } else {
            // A NULL cell returns null, not defaultValue.
            ret = cursor.getString(columnIndex);
        }

        return ret;
    }

    /**
     * get a boolean value from a {@link Cursor} for the specified column, with
     * a default value.  The column is read as an int, non-zero meaning true.
     *
     * @param cursor
     * @param field
     * @param defaultValue
     * @return
     */
    public static boolean readBoolean(
            Cursor cursor, String field, boolean defaultValue) {
        // The default is mapped to 1 or 0, so a missing column or null cursor returns defaultValue
        // unchanged.
        return readInt(cursor, field, defaultValue ? 1 : 0) != 0;
    }

    /**
     * read a single string cell from a single row in the table identified by
     * PrimaryTable._ID = rowId.
     *
     * @param db
     * @param model         The name of the table.column from which the return
     *                      value will be read.
     * @param rowId         The id of the row for which to retrieve the info.
     * @return The string in the cell or null if the query failed for some
     *         reason.
     */
    static String queryColumnValue(
            SQLiteDatabase db, Model model, int rowId) {
        Cursor cursor = null;

        try {
            // first look for a single object that the query should uniquely
            // identify.
            cursor = db.query(model.getTableName(),
                    new String[]{model.getKeyColumn()},
                    "_ID = " + rowId,
                    null, null, null, null);

            // The result of moveToFirst is ignored. getCount guards the read so an empty result
            // returns null.
            if (cursor != null) {
                cursor.moveToFirst();
            }

            // The string is taken before the finally block closes the cursor. SQLiteException is
            // not caught here.
            return (cursor != null && cursor.getCount() > 0) ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // Cache the access token so we don't have to hash it every time
    private static int cachedHouseId = -1;
    private static String cachedAccessToken = null;

    /**
     * get the access token for the given house trying to remember what we've
     * seen in the past in order to cut down on the number of hash operations.
     *
     * @param db
     * @param houseId
     * @return
     */
    static String getHouseAccessToken(SQLiteDatabase db, int houseId) {
        String ret = null;
        Cursor cursor = null;

        // The cache holds one house at a time. A different houseId replaces it, and what is stored
        // is the hash, not the raw token. Both conditions must hold, so a null token always forces
        // a new query.
        if (houseId == cachedHouseId && cachedAccessToken != null) {
            ret = cachedAccessToken;
        } else {
            Log.d("PlumUtilities", "Not using cached token...");
            try {
                cursor = db.query("HOUSE", new String[]{
                        "house_access_token"},
                        "_ID = " + houseId,
                        null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    cachedHouseId = houseId;
                    Log.d("PlumUtilities", "Access Token found");
                    cachedAccessToken = cursor.isNull(0) ? null : hashSha256(cursor.getString(0));
                    ret = cachedAccessToken;
                } else {
                    // When the house is missing, the earlier cache entry is kept.
                    Log.w("PlumUtilities", "House not found");
                }
            } catch (SQLiteException sqe) {
                Log.e("PlumUtilities", "SQLite Exception in PlumUtilities", sqe);
                // Only the token is cleared. That is enough to make the next call for the same
                // house query again.
                cachedAccessToken = null;
                ret = null;
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return ret;
    }

    /**
     * hash the data with SHA-256 and convert the digest to a lowercase hex
     * string.
     *
     * @param data Data to hash
     * @return The digested data.
     */
    private static String hashSha256(String data) {
        String ret;

        try {

            MessageDigest m = MessageDigest.getInstance("SHA-256");
            // String.getBytes uses the platform default charset, which is UTF-8 on Android. The
            // 32-byte digest becomes 64 hex characters.
            byte[] digest = m.digest(data.getBytes());

            ret = toHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            Log.w("PlumUtilities", "Unable to create MessageDigest processor", e);
            ret = null;
        }

        return ret;
    }

    /**
     * convert bytes to a lowercase string of hex digits
     *
     * @param bytes
     * @return
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // Masking with 0xFF stops negative bytes from sign-extending, so byte -1 prints as
            // "ff" and not a long negative value. %02x pads 0x0a to "0a".
            builder.append(String.format("%02x", b & 0xFF));
        }

        return builder.toString();
    }

    /**
     * this will create the basic authentication header
     *
     * @param uuid
     * @param linkCode
     * @return
     */
    static String basicAuthHeader(String uuid, String linkCode) {
        // "a" and "b" give "YTpi"; the caller adds the scheme. NO_WRAP keeps line breaks out of the header value.
        return Base64.encodeToString(
                (uuid + ":" + linkCode).getBytes(),
                Base64.NO_WRAP);
    }

    /**
     * returns a Set of column values as strings, if a table is associated
     * with the provided column.  If there is no
     * table associated with the column or if there is some problem querying
     * the database then null is returned.
     *
     * @param db
     * @param parentId      The unique id of the parent row whose children's values
     *                      are being retrieved.
     * @return
     */
    static HashSet<String> queryColumnSet(
            SQLiteDatabase db, Model model, int parentId) {
        Cursor cursor = null;
        Model parent = model.getParent();
        if (parent == null) {
            return null;
        }

        HashSet<String> ret;

        try {
            ret = new HashSet<String>();

            // The parent's table name is used as the column that holds the parent id. Duplicate
            // values collapse into one entry.
            cursor = db.query(model.getTableName(),
                    new String[]{model.getKeyColumn()},
                    parent.getTableName() + " = " + parentId,
                    null, null, null, null);

            // No matching rows gives an empty set. null is returned only for a missing parent or a
            // query error.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ret.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqe) {
            ret = null;
        } finally {
            if (cursor != null) cursor.close();
        }

        return ret;
    }

    /**
     * retrieve the internal database id of a lightpad of the provided logicalLoadId,
     * if failure to find one then -1 is returned.  If there is a connected and
     * unconnected lightpad answering for the same logicalLoadId this
     * function will prefer the connected one.
     *
     * @param db
     * @param logicalLoadId
     * @return
     */
    static int findLightpadId(SQLiteDatabase db, int logicalLoadId) {
        Cursor cursor = null;

        // first look for a connected lightpad, there can be only one
        int ret = findConnectedLightpadId(db, logicalLoadId);

        // then look for any disconnected lightpads, there can be many
        if (ret < 0) {
            try {
                // There is no ORDER BY, so when several rows match, which _ID comes first is
                // unspecified.
                cursor = db.query(
                        "LIGHTPAD",
                        new String[]{"_ID"},
                        "LOGICAL_LOAD = ?",
                        new String[]{Integer.toString(logicalLoadId)},
                        null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    ret = cursor.getInt(0);
                } else {
                    ret = -1;
                }
            } catch (SQLiteException sqe) {
                ret = -1;
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return ret;
    }

    /**
     * determine if dim is enabled for a load or not
     *
     * @param db
     * @param logicalLoadId
     * @return
     */
    static boolean isDimEnabled(SQLiteDatabase db, int logicalLoadId) {
        int lightpadId = findLightpadId(db, logicalLoadId);
        // The load must resolve to a LIGHTPAD row first. The flag is then read from that row by
        // its _ID, and any value other than 0 counts as enabled.
        return lightpadId >= 0
                && queryIntColumn(db, "LIGHTPAD", "dimEnabled",
                "_ID", Integer.toString(lightpadId)) != 0;
    }

    /**
     * retrieve the internal database id of the connected lightpad for the
     * provided logicalLoadId, if failure to find one then -1 is returned.
     *
     * @param db
     * @param logicalLoadId
     * @return
     */
    static int findConnectedLightpadId(SQLiteDatabase db, int logicalLoadId) {
        Cursor cursor = null;
        int ret;  // return value

        try {
            // first look for a connected lightpad, there can be only one
            String query = "SELECT (_ID) FROM LIGHTPAD"
                    + " WHERE (LOGICAL_LOAD = ? AND connection = ?)"
                    + " LIMIT 1";

            // A connection value of 2 is what this query treats as connected. It is bound as the
            // string "2".
            String[] queryArgs = new String[]{Integer.toString(logicalLoadId),
                    Integer.toString(2)};

            // look for a single object that the query should uniquely
            // identify.
            cursor = db.rawQuery(query, queryArgs);

            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            } else {
                ret = -1;
            }

        } catch (SQLiteException sqe) {
            ret = -1;
        } finally {
            if (cursor != null) cursor.close();
        }

        return ret;
    }

    /**
     * read a single string cell from the first row satisfying the
     * query.  If no row matches or an error occurs then this function
     * returns null.
     *
     * @param db       A ready database instance.
     * @param table    Table from which to retrieve the result.
     * @param retCol   The column from which the returned value will be retrieved.
     * @param queryCol The name of the column for which we are querying.
     * @param queryVal The value for which we are querying.
     * @return The string in the cell or null if the query failed for some
     *         reason.
     */
    static String queryStringColumn(
            SQLiteDatabase db, String table, String retCol,
            String queryCol, String queryVal) {
        Cursor cursor = null;
        String ret = null;

        try {
            // Built the same way as in queryIntColumn. A NULL cell returns null, the same as when
            // no row matches.
            String query = "SELECT (" + retCol + ") FROM " + table;
            String[] queryArgs = null;

            if (queryCol != null) {
                query = query + " WHERE (" + queryCol + " = ?)";
                queryArgs = new String[]{queryVal};
            }

            query = query + " LIMIT 1";

            // run the query on the db
            cursor = db.rawQuery(query, queryArgs);

            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
        } catch (SQLiteException sqe) {
            Log.e("PlumUtilities", "SQLite Exception in PlumJsonToDb",
                    sqe);
        } finally {
            if (cursor != null) cursor.close();
        }

        return ret;
    }

    /**
     * returns an array of unique ids in an arbitrary order containing the ids
     * of all of the rows in the table of the given column that belong to the
     * given parent id.  If no such rows are in the database it returns null.
     * If querying the database fails for some reason (perhaps corrupt) then
     * this function also returns null, so don't overload the lack of
     * returned values.
     *
     * @param db
     * @param table The column whose table is queried.
     * @return The array or null as outlined above.
     */
    static int[] queryIdArray(
            SQLiteDatabase db, Model table, int parentId) {
        Cursor cursor = null;
        int[] ret = null;

        Model parent = table.getParent();

        if (parent == null) {
            return null;
        }

        try {
            // Like queryColumnSet, this filters on the column named after the parent's table.
            cursor = db.query(table.getTableName(),
                    new String[]{"_ID"},
                    parent.getTableName() + " = " + parentId,
                    null, null, null, null);

            // The array is sized by getCount. No rows and a query error both give null.
            if (cursor != null && cursor.moveToFirst()) {
                ret = new int[cursor.getCount()];

                int i = 0;
                do {
                    ret[i++] = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqe) {
            ret = null;
        } finally {
            if (cursor != null) cursor.close();
        }

        return ret;
    }
}
