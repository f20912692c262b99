/*
 * Turns a JSON object received for one table into ContentValues keyed by that table's real column
 * names, and deletes rows together with their descendants. jsonToValues reads the live column list
 * from the database, maps each column to its JSON key through columnAlias and converts the value
 * by the column's type in the table's Model. deleteChildren deletes each given key through
 * deleteRow, which follows Model.getRelations down the tree, removing child rows before their
 * parent and notifying the provider for every row removed.
 */
package com.syvotro.lightpad.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonToDbWriter {

    private static final String TAG = "PlumJsonToDb";

    /**
     * Builds values for one row: each database column with a matching JSON key is converted by its
     * model type, and a missing HOUSE key is filled from houseId when houseId is zero or more.
     * Returns null when nothing was gathered or the query fails. For example, on LOGICAL_LOAD with
     * {"llid":"a","dim":40} and houseId 3 the result is llid="a", level=40, HOUSE=3.
     */
    static ContentValues jsonToValues(SQLiteDatabase db, Model table, int houseId,
            JSONObject newRow) {
        ContentValues outRow = null;
        Cursor dbTs = null;
        try {
            // LIMIT 0 returns no rows, but the cursor still reports the table's columns as they
            // exist in the database, so the column set comes from the live table rather than from
            // the model.
            dbTs = db.rawQuery("SELECT * FROM " + table.getTableName() + " LIMIT 0", null);
            int fieldCt = dbTs.getColumnCount();
            if (fieldCt > 0) {
                dbTs.moveToFirst();
                outRow = new ContentValues();
                for (int col = 0; col < fieldCt; col++) {
                    String colName = dbTs.getColumnName(col);
                    // From here colName is the JSON key used to read newRow, while
                    // getColumnName(col) stays the key written to outRow.
                    colName = columnAlias(table, colName);
                    if (newRow.has(colName)) {
                        // The type is looked up by the database column name, not the JSON key
                        switch (columnType(table, dbTs.getColumnName(col))) {
                            case AUTO_ID:
                                break;
                            case UUID:
                            case TEXT:
                                outRow.put(dbTs.getColumnName(col),
                                        newRow.optString(colName));
                                break;
                            case INTEGER:
                                // Expand array to integer.  Currently only supported by scheduled messages
                                if (dbTs.getColumnName(col).equals("weekly_sched")) {
                                    // A weekly_sched value that is not a JSON array leaves the
                                    // column out of the result rather than writing anything.
                                    JSONArray daysArray = newRow.optJSONArray(colName);
                                    if (daysArray != null) {
                                        outRow.put(dbTs.getColumnName(col), DaysOfWeek.parseDays(daysArray));
                                    }
                                } else {
                                    outRow.put(dbTs.getColumnName(col), newRow.optInt(colName));
                                }
                                break;
                            case DOUBLE:
                                outRow.put(dbTs.getColumnName(col), newRow.optDouble(colName));
                                break;
                            case BOOLEAN:
                                // Booleans are written as 1 or 0 to fit the INTEGER column
                                // createTableSql declares for BOOLEAN; a value optBoolean does not
                                // recognise counts as false.
                                outRow.put(dbTs.getColumnName(col),
                                        newRow.optBoolean(colName) ? 1 : 0);
                                break;
                            case LINKAGE:
                            case OPTIONAL_LINKAGE:
                                // Ignore for now
                        }
                    } else if (dbTs.getColumnName(col).equals("HOUSE") && (houseId >= 0)) {
                        outRow.put(dbTs.getColumnName(col), houseId);
                    }

                }
                if (outRow.size() <= 0) {
                    outRow = null;
                }
            }
        } catch (SQLiteException e) {
            // A SQLite failure discards any partial values and returns null; the finally block
            // closes the cursor on both paths.
            outRow = null;
            Log.e(TAG, "SQLite Exception in PlumJsonToDb", e);
        } finally {
            if (dbTs != null) {
                dbTs.close();
            }
        }
        return outRow;
    }

    /**
     * Returns the model type of a database column, or UNKNOWN when the model has no column map.
     */
    private static Model.ColumnType columnType(Model table, String colName) {
        HashMap<String, Model.ColumnType> columns = table.getColumns();
        return columns != null ? columns.get(colName) : Model.ColumnType.UNKNOWN;
    }

    /** Delete the corresponding row from a table, deleting any children
     *
     * @param provider Provider to notify of the deletion
     * @param db Database to delete from
     * @param table Table to delete from
     * @param id Value of the table's model key column for the row to delete
     * @return true if the deletion succeeded
     */
    private static boolean deleteRow(PlumProvider provider, SQLiteDatabase db, Model table,
                              String id) {
        boolean success = true;
        // Resolves the string key (a UUID such as an llid, or the _ID itself for SCENE_SETTING) to
        // the integer _ID; a negative result is treated as no such row and nothing is deleted.
        int intKey = LightpadQueries.queryIntColumn(db, table.getTableName(), "_ID",
                table.getKeyColumn(), id);
        if (intKey < 0) {
            return false;
        }
        // Several relation keys can name the same child model (HOUSE lists ROOM under both rids
        // and rooms), so a child table may be scanned twice; the second scan finds nothing because
        // those rows are already gone.
        HashMap<String,Model> childrenDesc = table.getRelations();
        if (childrenDesc != null) {
            // We have children.  We need to first delete them
            for (Model childDesc : childrenDesc.values()) {
                if (childDesc == table) {
                    // Skip relations that point back to this table
                    continue;
                }
                Cursor children = null;
                try {
                    // Children are found through the linkage column named after this table, e.g.
                    // ROOM rows with HOUSE = 7 belong to the house whose _ID is 7; only the
                    // child's key column is fetched.
                    children = db.query(childDesc.getTableName(),
                            new String[]{childDesc.getKeyColumn()},
                            table.getTableName() + " = " + intKey,
                            null, null, null, null);
                    if (children != null && children.getCount() > 0) {
                        children.moveToFirst();
                        do {
                            // Each child is deleted by its own key value, which recurses into
                            // grandchildren; the first failure stops the loop and leaves this row
                            // in place.
                            if (!deleteRow(provider, db, childDesc, children.getString(0))) {
                                success = false;
                                break;
                            }
                        } while (children.moveToNext());
                    }
                } catch (SQLiteException e) {
                    success = false;
                } finally {
                    if (children != null) {
                        children.close();
                    }
                }
                if (!success) {
                    return false;
                }
            }
        }
        // Reached only after every child table was cleared, so children go before their parent;
        // the provider then learns which row of which table was removed.
        db.delete(table.getTableName(), "_ID = " + intKey, null);
        provider.notifyLightpadChange(table, intKey);
        return true;
    }

    static boolean deleteChildren(PlumProvider provider,
                           SQLiteDatabase db, Model table,
                           HashSet<String> childIDs) {
        // Deletes in the set's iteration order and stops at the first id that fails; ids deleted
        // before that failure stay deleted.
        for (String childID : childIDs) {
            // Null child IDs are skipped
            if (childID == null) {
                continue;
            }
            Log.d(TAG, "Removing existing child: " + childID);
            if (!deleteRow(provider, db, table, childID)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a database column to the JSON key carrying its value; only LOGICAL_LOAD.level is
     * renamed (to dim), every other column keeps its own name.
     */
    private static String columnAlias(Model table, String colName) {
        switch (table.getTableName()) {
            case "LOGICAL_LOAD":
                switch (colName) {
                    // The JSON key for the level column is "dim"
                    case "level":
                        return "dim";
                }
                break;
        }
        return colName;
    }
}
