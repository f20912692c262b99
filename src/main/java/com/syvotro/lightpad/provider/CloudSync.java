/*
 * Pulls the account's data from the cloud into the local SQLite database and keeps it current.
 * syncWorld fetches the whole world and feeds it to a SyncResponseHandler. That handler walks the
 * JSON tree recursively: it upserts each object by its key column, recurses into relations,
 * deletes local children missing from a reply array, and notifies the provider of changed rows.
 * After the world data is written, every local scene is refreshed and lightpad connection state is
 * reset, while refreshEntity re-fetches a single entity by its cloud id. A background
 * HandlerThread repeats throttledSync every 15 seconds while periodic sync is on, and the shared
 * lastSyncTime makes throttledSync skip any world sync within 5 seconds of the last one.
 */
package com.syvotro.lightpad.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Pair;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class CloudSync {

    private PlumProvider provider;
    private SQLiteDatabase database;

    /**
     * Holds the context of one cloud request: the schema model the reply describes, the parent row
     * its top-level items attach to, the row being refreshed, and the owner id passed with change
     * notifications. The parentId field is shared mutable state: a HOUSE upsert overwrites it, so
     * later objects in the same reply are converted against that house row.
     */
    private class SyncResponseHandler implements ApiClient.ResponseCallback {

        Model spec;
        int ownerId;
        int parentId;
        int rowId;

        /**
         * ownerId is chosen by the spec's parent table. A USER parent gives the signed-in user's
         * id, a HOUSE parent gives parentRowId itself, any other parent is read from this row's
         * column named after the parent table, and a spec with no parent gets -1. For example, a
         * room refreshed with parentRowId 4 under a HOUSE parent gets ownerId 4.
         */
        SyncResponseHandler(Model spec, int parentRowId, int rowId) {
            Model parent = spec.getParent();
            this.spec = spec;
            this.parentId = parentRowId;
            if (parent != null) {
                int ownerType = -1;
                switch(parent.getTableName()) {
                    case "USER":
                        ownerType = 0;
                        break;
                    case "HOUSE":
                        ownerType = 1;
                        break;
                }
                switch (ownerType) {
                    case 0:
                        ownerId = provider.getAuthManager().getUserId();
                        break;
                    case 1:
                        ownerId = parentId;
                        break;
                    default:
                        ownerId = LightpadQueries.queryIntColumn(database,
                            spec.getTableName(), spec.getParent().getTableName(),
                            "_ID", Integer.toString(rowId));
                        break;
                }
            } else {
                ownerId = -1;
            }
            this.rowId = rowId;
        }

        /**
         * Writes one JSON object and, recursively, its related children, and returns the key value
         * that identifies it so upsertArray can strike it from its delete set. When the values
         * cannot be built, nothing is written for the object itself and modelValue stays null with
         * modelRow at -1, but its relations are still walked.
         */
        private String upsertObject(Model spec, JSONObject object, int parentRowId) {
            String modelValue = null;
            int modelRow = -1;
            // Conversion uses the handler's parentId field, not the parentRowId argument; the two
            // differ once a HOUSE upsert has reassigned parentId.
            ContentValues values = JsonToDbWriter.jsonToValues(database, spec, parentId, object);
            if (values != null) {
                if (spec.getParent() != null) {
                    // The parent link column is named after the parent table and set from the
                    // parentRowId argument, replacing any value the converter put there.
                    values.put(spec.getParent().getTableName(), parentRowId);
                }

                //noinspection SwitchStatementWithoutDefaultBranch
                switch (spec.getTableName()) {
                    case "SCENE": {
                        try {
                            // Only the first settings entry's fade is stored; if settings or fade
                            // is missing, the JSONException is swallowed and fade is left out of
                            // the write.
                            JSONArray settingsArray = object.getJSONArray("settings");
                            values.put("fade", settingsArray.getJSONObject(0).getInt("fade"));
                        } catch (JSONException ex) {
                        }
                        break;
                    }
                    case "LOGICAL_LOAD": {
                        try {
                            JSONArray lightpadArray = object.getJSONArray("lightpads");
                            int cumulativeDim = 0;
                            int cumulativePower = 0;
                            //
                            // The load's level is the average dim of its lightpads; its power is their total.
                            //
                            for (int lpIndex = 0; lpIndex < lightpadArray.length(); lpIndex++) {
                                cumulativeDim += lightpadArray.getJSONObject(lpIndex).getInt("dim");
                                cumulativePower += lightpadArray.getJSONObject(lpIndex).getInt("power");
                            }
                            // Integer division is used: dims 40 and 61 give level 101 / 2 = 50. An
                            // empty lightpads array gives level 0 and power 0 rather than dividing
                            // by zero. If any entry lacks dim or power, the exception skips both
                            // columns.
                            values.put("level", lightpadArray.length() > 0 ? cumulativeDim / lightpadArray.length() : cumulativeDim);
                            values.put("power", cumulativePower);
                        } catch (JSONException ex) {}
                        break;
                    }
                    case "SCENE_SETTING": {
                        try {
                            String llid = object.getString("llid");
                            // Links the setting to the local logical load row with that llid. If
                            // the lookup returns a negative row or llid is absent, LOGICAL_LOAD is
                            // not set and modelRow keeps a negative value, which then becomes the
                            // key value below.
                            modelRow = LightpadQueries.queryIntColumn(database, "LOGICAL_LOAD", "_ID", "llid", llid);
                            if (modelRow >= 0) {
                                values.put("LOGICAL_LOAD", modelRow);
                            }
                        } catch (JSONException ex) {
                            PlumLog.warn("CloudSync", "Logical Load not provided");
                        }
                        break;
                    }
                }

                String modelKey;

                //
                // We're going to do a local upsert. A scene setting is upserted on the join of its
                // scene and logical load.
                //
                if (spec.getTableName().equals("SCENE_SETTING")) {
                    //
                    // In this case, parentRowId is the scene row.
                    //
                    modelKey = "SCENE = " + parentRowId + " AND LOGICAL_LOAD";
                    // For scene row 7 and load row 12, the upsert filter becomes "SCENE = 7 AND
                    // LOGICAL_LOAD = ?" with argument "12".
                    modelValue = Integer.toString(modelRow);
                } else {
                    modelKey = spec.getKeyColumn();
                    modelValue = values.getAsString(modelKey);
                    // An object lacking its key column is matched on _ID = rowId, the row this
                    // handler was created for; during a world sync rowId is -1.
                    if (modelValue == null) {
                        modelValue = Integer.toString(rowId );
                        modelKey = "_ID";
                    }

                    // A key whose text is exactly "null" rejects the whole object: nothing is
                    // written and its relations are not visited.
                    if (modelValue != null && modelValue.equals("null")) {
                        PlumLog.warn("CloudSync", "We have a null value returned  [" + spec.getKeyColumn() + "] " +
                                "from the server, rejecting...");
                        return null;
                    }
                }

                // A non-negative result is the row id and triggers a change notification. A result
                // of -1 is logged as an error. A result of -2 sends no notification, and the row
                // id is then looked up again by the same key.
                modelRow = LightpadQueries.updateOrInsertSingle(database, spec.getTableName(), values, modelKey + " = ?", new String[] {modelValue});
                if (modelRow == -1) {
                    PlumLog.error("CloudSync", "Update for table row resulted in error: _ID=" + rowId + " in table " + spec.getTableName());
                }

                if (modelRow >= 0) {
                    provider.notifyEntityChange(spec, modelRow, ownerId);
                }

                if (modelRow == -2) {
                    modelRow = LightpadQueries.queryIntColumn(database, spec.getTableName(), "_ID", modelKey, modelValue);
                }

                //
                // Per-table follow-up on the upserted row.
                //
                //noinspection SwitchStatementWithoutDefaultBranch
                switch (spec.getTableName()) {
                    case "LIGHTPAD": {
                        markLightpadConnected(modelRow);
                        break;
                    }
                    case "HOUSE":
                        // Reassigning parentId makes every later jsonToValues call on this handler
                        // convert against this house's local row, including calls for the house's
                        // nested objects.
                        parentId = modelRow;
                        break;
                    case "SCENE_SETTING":
                        // A scene setting is identified by its own row id, so that id is what gets
                        // returned and removed from the parent's delete set.
                        modelValue = Integer.toString(modelRow);
                        break;
                }
            }

            //
            // If there are relationships, we iterate through each to find any instances
            // of arrays or key/value pairs. These are handled with our own upsert methods for each.
            //
            HashMap<String, Model> relations = spec.getRelations();
            if (relations != null) {
                // relationId only selects the USER case below; every other table keeps the
                // upserted modelRow as the parent row for child arrays.
                int relationId = -1;

                //noinspection SwitchStatementWithoutDefaultBranch
                switch(spec.getTableName()) {
                    case "USER":
                        relationId = 0;
                        break;
                }

                //
                // Children of the user are attached to the signed-in user's id.
                //
                //noinspection SwitchStatementWithoutDefaultBranch
                switch (relationId) {
                    case 0:
                        modelRow = provider.getAuthManager().getUserId();
                }

                for (String key : relations.keySet()) {
                    // A relation key may hold a single object or an array. Nested objects keep the
                    // current parentRowId, while arrays are attached to modelRow.
                    JSONObject jsonSubObject = object.optJSONObject(key);
                    JSONArray jsonSubArray = object.optJSONArray(key);
                    if (jsonSubObject != null) {
                        try {
                            // The parent's key value is written into the sub-object under the
                            // parent's key column before recursing. With a null modelValue,
                            // JSONObject.put removes that field instead.
                            jsonSubObject.put(spec.getKeyColumn(), modelValue);
                            upsertObject(relations.get(key), jsonSubObject, parentRowId);
                        } catch (JSONException ex) {
                            PlumLog.error("CloudSync", "Failed to inject UUID into sub-object", ex);
                        }
                    }
                    if (jsonSubArray != null) {
                        upsertArray(relations.get(key), jsonSubArray, modelRow);
                    }
                }
            }

            return modelValue;
        }

        private void markLightpadConnected(int lightpadRow) {
            //
            // Only a lightpad still in transition (3) is moved to state 1; any other
            // state is left as it is.
            //

            ContentValues values = new ContentValues();
            values.put("connection", 1);
            // The state-3 condition is part of the WHERE clause, so the check and the change
            // happen in one statement.
            database.update("LIGHTPAD", values, "_ID = " + lightpadRow + " AND connection = 3", null);
        }

        /**
         * Handles plain-string array items: finds the row by key value and notifies, with rowId as
         * owner, only when the caller reports a change.
         */
        private void upsertKey(Model spec, String modelKey, boolean changed) {
            int modelRow = LightpadQueries.queryIntColumn(database, spec.getTableName(), "_ID", spec.getKeyColumn(), modelKey);
            if (modelRow >= 0 && changed) {
                provider.notifyEntityChange(spec, modelRow, rowId);
            }
        }

        /**
         * parentRowId is the parent row that the children belong to. Returns false, writing
         * nothing, when the existing children cannot be read.
         */
        private boolean upsertArray(Model spec, JSONArray array, int parentRowId) {
            // existingSet stays null for a parentless spec, so no deletion pass runs and every
            // item is only upserted.
            HashSet<String> existingSet = null;
            Model parent = spec.getParent();
            if (parent != null) {
                //
                // We have a parent, so we want to keep track of the set of child entities that already exist in the client
                // *before* processing the updated set. that way, we'll iterate the updates, and then delete any entities
                // that are no longer in the update set.
                //
                existingSet = LightpadQueries.queryColumnSet(database, spec, parentRowId);
                if (existingSet == null) {
                    return false;
                }
            }

            // One ContentValues is reused for every string item: the parent column stays set and
            // the key column is overwritten on each pass.
            ContentValues values = new ContentValues();
            if (parent != null) {
                values.put(parent.getTableName(), parentRowId);
            }

            for (int arrIndex = 0; arrIndex < array.length(); arrIndex++) {
                JSONObject jsonObject = array.optJSONObject(arrIndex);
                if (jsonObject == null) {
                    //
                    // This object is a simple key/value pair, so we're handling it different here...
                    //
                    String modelKey = array.optString(arrIndex);
                    if (modelKey != null) {
                        //
                        // Mark this record as NOT being in the FORGET list
                        //
                        if (existingSet != null) {
                            existingSet.remove(modelKey);
                        }
                        values.put(spec.getKeyColumn(), modelKey);

                        //
                        // No change event is sent when the upsert reports -2.
                        //
                        String whereClause = spec.getKeyColumn() + " = ?";
                        String[] whereValues = new String[]{ modelKey };
                        int modelRow = LightpadQueries.updateOrInsertSingle(database, spec.getTableName(), values, whereClause, whereValues);
                        if (modelRow == -1) {
                            PlumLog.error("CloudSync", "Update for table row resulted in unexpected error");
                        }
                        upsertKey(spec, modelKey, modelRow != -2);
                    }
                } else { // handle as object...
                    // A rejected object returns null, which removes nothing from the set, so that
                    // object gives its existing row no protection from the deletion below.
                    String modelKey = upsertObject(spec, jsonObject, parentRowId);

                    //
                    // Remove this object from the FORGET list so we don't delete it from the client.
                    //
                    if (existingSet != null) {
                        existingSet.remove(modelKey);
                    }
                }
            }

            //
            // Whatever is left in the set was not in the response, so delete it from the DB.
            //
            if (existingSet != null) {
                // deleteChildren receives only the key values still in the set; when the reply
                // matches the existing children exactly, the set is empty by now.
                JsonToDbWriter.deleteChildren(provider, database, spec, existingSet);
            }
            return true;
        }

        @Override
        public void onResponse(int statusCode, String response) {
            // Any status other than 200, including 204, is treated as having no body, and nothing
            // is written.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                response = null;
            }

            try {
                if (response != null) {
                    JSONTokener jTokener = new JSONTokener(response);
                    // nextValue reads only the first JSON value. A top-level object is upserted as
                    // one entity, and an array is treated as the full child list of ownerId, which
                    // also deletes local children missing from it.
                    Object value = jTokener.nextValue();
                    if (value instanceof JSONObject) {
                        upsertObject(spec, (JSONObject) value, ownerId);
                    } else if (value instanceof JSONArray) {
                        upsertArray(spec, (JSONArray) value, ownerId);
                    }
                }
            }
            catch (JSONException ex) {
                // The raw response text is logged with the parse error, and nothing further is
                // written.
                PlumLog.error("CloudSync", "JSON exception from QueryCallback result: " + response, ex);
            }
        }

        void handleResult(Pair<Integer, String> response) {
            // A null pair from sendCloud is ignored, so a failed request changes nothing locally.
            if (response != null) {
                onResponse(response.first, response.second);
            }
        }
    }

    private Handler handler = null;
    private long lastSyncTime = 0;

    private boolean isLightpadConnected(int rowId) {
        // True only when the lightpad row's connection column is exactly 2.
        return LightpadQueries.queryIntColumn(database,
                "LIGHTPAD", "connection", "_ID", Integer.toString(rowId)) == 2;
    }

    private boolean isLogicalLoadConnected(int rowId) {
        boolean connected;

        Cursor c = null;
        try {
            c = database.query("LIGHTPAD", new String[]{"connection"}, "LOGICAL_LOAD = " + rowId, null, null, null, null);
            // A load with no LIGHTPAD rows counts as not connected. With rows, a single lightpad
            // whose connection is not 2 makes the result false, and the scan stops there.
            if (c != null && c.moveToFirst()) {
                //
                // If all lightpads in the logical load are connected, we show the logical load
                // as connected.
                //
                connected = true;
                do {
                    if (c.getInt(0) != 2) {
                        connected = false;
                        break;
                    }
                } while (c.moveToNext());
            } else {
                connected = false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return connected;
    }

    private int syncWorld() {
        // Stamping the time before the request means a failed sync still holds off throttledSync
        // for 5 seconds.
        lastSyncTime = SystemClock.elapsedRealtime();
        Pair<Integer, String> response = provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.getWorld, null);
        int worldResult = ErrorHandler.mapResult(response);
        // worldResult is 0 for a 200 or 204 status; a 204 passes this check, but onResponse then
        // writes nothing.
        if (response == null || worldResult != 0) {
            //
            // The world fetch failed, so authenticate and report that result instead.
            //
            int authResult = ErrorHandler.mapResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.authenticate, null));
            return authResult;
        }
        // The raw world body is handed to PlumLog before it is parsed.
        PlumLog.setConfig(response.second);
        // The world reply is parsed as the users model with no parent or row; ownerId is derived
        // from the users model's own parent.
        new SyncResponseHandler(ObjectSchema.getInstance().users, -1, -1).onResponse(response.first, response.second);

        // Each scene is then re-fetched with its own blocking cloud request, after the world data
        // has written the scene rows.
        refreshScenes();

        // Lightpads still in state 3 after the sync fall back to 0; any that the reply touched
        // were already moved to 1 by markLightpadConnected.
        resetConnectionStatus();
        // Stamped again so the throttle window runs from the end of a possibly long sync.
        lastSyncTime = SystemClock.elapsedRealtime();

        return 0;
    }

    private void refreshScenes() {
        //
        // Refresh every scene known locally from the cloud.
        //
        Cursor c = null;
        try {
            c = database.query("SCENE", new String[] { "sid" }, null, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    refreshEntity("sid", c.getString(0), null);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void resetConnectionStatus() {
        ContentValues cv = new ContentValues();
        cv.put("connection", 0);
        database.update("LIGHTPAD", cv, "connection = 3", null);
    }

    /**
     * Unlike throttledSync, sync always contacts the cloud, regardless of the 5-second window.
     */
    int sync() {
        return syncWorld();
    }

    /**
     * Re-fetches one entity named by its id field (hid, rid, llid, lpid, sid or eid) and writes
     * the reply through a SyncResponseHandler. It returns -3 when the local row or its parent row
     * lookup is negative, and 0 otherwise, even if the request itself failed. An unknown id field
     * also returns 0.
     */
    int refreshEntity(String modelName, String modelId, String metricsFlag) {
        int result;
        JSONObject jsonVal = new JSONObject();
        try {
            // The request body is a one-field object keyed by the id field name, for example "sid"
            // mapped to the scene's cloud id.
            jsonVal.put(modelName, modelId);
            int parentRowId;
            switch (modelName) {
                case "hid": {
                    parentRowId = LightpadQueries.queryIntColumn(database, "HOUSE", "_ID", "hid", modelId);
                    if (parentRowId >= 0) {
                        // A house is its own parent row, so its row id serves as both parentRowId
                        // and rowId.
                        SyncResponseHandler responseHandler = new SyncResponseHandler(ObjectSchema.getInstance().houses, parentRowId, parentRowId);
                        responseHandler.handleResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.getHouse, jsonVal));
                    } else {
                        result = -3;
                        break;
                    }
                    result = 0;
                    break;
                }
                case "rid": {
                    // Rooms, loads, lightpads, scenes and events read their parent row from their
                    // HOUSE column and their own row from _ID; both lookups must be non-negative.
                    parentRowId = LightpadQueries.queryIntColumn(database, "ROOM", "HOUSE", "rid", modelId);
                    int rowId = LightpadQueries.queryIntColumn(database, "ROOM", "_ID", "rid", modelId);
                    if (rowId >= 0 && parentRowId >= 0) {
                        SyncResponseHandler responseHandler = new SyncResponseHandler(ObjectSchema.getInstance().rooms, parentRowId, rowId);
                        responseHandler.handleResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.getRoom, jsonVal));
                    } else {
                        result = -3;
                        break;
                    }
                    result = 0;
                    break;
                }
                case "llid": {
                    parentRowId = LightpadQueries.queryIntColumn(database, "LOGICAL_LOAD", "HOUSE", "llid", modelId);
                    int rowId = LightpadQueries.queryIntColumn(database, "LOGICAL_LOAD", "_ID", "llid", modelId);
                    if (rowId >= 0 && parentRowId >= 0) {
                        // With the "metrics" flag, a request is made only for a load that is not
                        // fully connected locally; either way the result is 0.
                        if (metricsFlag != null && metricsFlag.equals("metrics")) {
                            //
                            // Metrics are only fetched from the cloud when not all of the load's
                            // lightpads are connected locally.
                            //
                            if (!isLogicalLoadConnected(rowId)) {
                                SyncResponseHandler responseHandler = new SyncResponseHandler(ObjectSchema.getInstance().logicalLoads, parentRowId, rowId);
                                responseHandler.handleResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.getLogicalLoadMetrics, jsonVal));
                            }
                        } else {
                            SyncResponseHandler responseHandler = new SyncResponseHandler(ObjectSchema.getInstance().logicalLoads, parentRowId, rowId);
                            responseHandler.handleResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.getLogicalLoad, jsonVal));
                        }
                    } else {
                        result = -3;
                        break;
                    }
                    result = 0;
                    break;
                }
                case "lpid": {
                    parentRowId = LightpadQueries.queryIntColumn(database, "LIGHTPAD", "HOUSE", "lpid", modelId);
                    int rowId = LightpadQueries.queryIntColumn(database, "LIGHTPAD", "_ID", "lpid", modelId);
                    if (rowId >= 0 && parentRowId >= 0) {
                        if (metricsFlag != null && metricsFlag.equals("metrics")) {
                            // For a lightpad, metrics come from the cloud only when its connection
                            // is not 2.
                            if (!isLightpadConnected(rowId)) {
                                SyncResponseHandler responseHandler = new SyncResponseHandler(ObjectSchema.getInstance().lightpads, parentRowId, rowId);
                                responseHandler.handleResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.getLightpadMetrics, jsonVal));
                            }
                        } else {
                            SyncResponseHandler responseHandler = new SyncResponseHandler(ObjectSchema.getInstance().lightpads, parentRowId, rowId);
                            responseHandler.handleResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.getLightpad, jsonVal));
                        }
                    } else {
                        result = -3;
                        break;
                    }
                    result = 0;
                    break;
                }
                case "sid": {
                    parentRowId = LightpadQueries.queryIntColumn(database, "SCENE", "HOUSE", "sid", modelId);
                    int rowId = LightpadQueries.queryIntColumn(database, "SCENE", "_ID", "sid", modelId);
                    if (rowId >= 0 && parentRowId >= 0) {
                        SyncResponseHandler responseHandler = new SyncResponseHandler(ObjectSchema.getInstance().scenes, parentRowId, rowId);
                        responseHandler.handleResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.getScene, jsonVal));
                    } else {
                        result = -3;
                        break;
                    }
                    result = 0;
                    break;
                }
                case "eid": {
                    parentRowId = LightpadQueries.queryIntColumn(database, "EVENTS", "HOUSE", "eid", modelId);
                    int rowId = LightpadQueries.queryIntColumn(database, "EVENTS", "_ID", "eid", modelId);
                    if (rowId >= 0 && parentRowId >= 0) {
                        SyncResponseHandler responseHandler = new SyncResponseHandler(ObjectSchema.getInstance().events, parentRowId, rowId);
                        responseHandler.handleResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.getEvent, jsonVal));
                    } else {
                        result = -3;
                        break;
                    }
                    result = 0;
                    break;
                }
                default: {
                    result = 0;
                    break;
                }
            }
        } catch (JSONException ex) {
            // A failure to build the request body is logged and reported as 0.
            PlumLog.error("CloudSync", "Unable to format JSON object for refresh", ex);
            result = 0;
        }

        return result;
    }

    /**
     * Runs on the cloudsync thread and reschedules itself after each throttled sync, so the next
     * run starts 15 seconds after the previous one finished rather than on a fixed rate.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            throttledSync();

            if (handler != null) {
                handler.postDelayed(pollRunnable, 15000);
            }
        }
    };

    void setPeriodicSync(boolean periodicSync) {
        if (periodicSync) {
            // Removing the callback first keeps a single pending poll when periodic sync is turned
            // on repeatedly.
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, 15000);
        } else {
            handler.removeCallbacks(pollRunnable);
        }
    }

    int throttledSync() {
        // elapsedRealtime counts from boot, so wall-clock changes do not affect this 5-second
        // gate. A call inside the gate returns -11 without contacting the cloud. With lastSyncTime
        // at 0, the first call passes once the device has been up 5 seconds.
        if (SystemClock.elapsedRealtime() - lastSyncTime < 5000) {
            return -11;
        } else {
            return syncWorld();
        }
    }

    CloudSync(PlumProvider provider, SQLiteDatabase database) {
        this.provider = provider;
        this.database = database;

        // The HandlerThread gives polling its own looper, so periodic syncs and their blocking
        // network calls run off the caller's thread.
        HandlerThread thread = new HandlerThread("cloudsync");
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
