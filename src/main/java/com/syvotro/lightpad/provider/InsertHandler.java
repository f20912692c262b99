package com.syvotro.lightpad.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import com.syvotro.lightpad.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This class implements backend functionality for content provider inserts.
class InsertHandler {

    // This is the main content provider class.  We use it to access its
    // various helper services.
    private PlumProvider provider;

    // This is a pointer to the local database instance.
    private SQLiteDatabase database;

    // This method initializes the class instance.
    InsertHandler(PlumProvider provider, SQLiteDatabase database) {

        // Initialize our state.
        this.provider = provider;
        this.database = database;
    }

    // This is the private helper method for performing the database updates
    // in a record.  It also notifies any listeners that an update has
    // occurred.
    private int updateRecord(Model modelClass, ContentValues record, String id) {

        // Update the specified record.
        int result = LightpadQueries.updateOrInsertSingle(database, modelClass.getTableName(), record,
                                                        modelClass.getKeyColumn() + " = ?", new String[] { id });

        // See if this operation was successful.
        if (result >= 0) {

            // Initialize our state.
            int parentId = -1;
            // parentId stays -1 for a model without a parent, and that is the value passed on to
            // notifyEntityChange.
            Model parent = modelClass.getParent();

            // See if this record has a parent.
            if (parent != null) {

                // Lookup the parent ID.
                parentId = LightpadQueries.queryIntColumn(database, modelClass.getTableName(), parent.getTableName(),
                                                        modelClass.getKeyColumn(), id);
            }

            // Notify the content resolver that data has changed.
            provider.notifyEntityChange(modelClass, result, parentId);
        }

        // Return the result to the caller; any failure is reported as -1.
        return (result >= 0) ? result : -1;
    }

    // This method creates a scene in the cloud and adds it to the local
    // database.
    int createScene(int houseId, String name, int fadeRate, SparseIntArray settings) {

        // Start creating the scene request.
        int result = -3;

        // Verify that at least one setting exists.
        if (settings.size() == 0) {
            // An empty settings list is rejected with -9 before any database lookup or cloud
            // request.
            result = -9;
        } else {
            try {

                // Lookup the house identifier for the specified required
                // house.
                String hid = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().houses,
                                                            houseId);
                // With no hid for this house the method returns -3 and never contacts the cloud.
                if (hid != null) {

                    // Set the request parameters.
                    JSONObject request = new JSONObject();
                    request.put("name", name);
                    request.put("hid", hid);

                    // Initialize the scene settings for each logical load.
                    JSONArray jsonSettings = new JSONArray();
                    for (int i = 0; i < settings.size(); i++) {

                        // Set the setting for this logical load.
                        JSONObject jsonSetting = new JSONObject();
                        String llid = LightpadQueries.queryColumnValue(database,
                                                                     ObjectSchema.getInstance().logicalLoads,
                                                                     settings.keyAt(i));
                        // One unknown load key aborts the whole scene with -3, so a request with
                        // only some of the loads is never sent.
                        if (llid == null) {
                            return result;
                        }
                        jsonSetting.put("llid", llid);
                        jsonSetting.put("level", settings.valueAt(i));
                        // Every load in the scene gets the same fade rate; only the level varies
                        // per load.
                        jsonSetting.put("fade", fadeRate);
                        jsonSettings.put(jsonSetting);
                    }
                    request.put("settings", jsonSettings);

                    // Sent the request and map the result to a database code.
                    Pair<Integer, String> response =
                        provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.createScene,
                                                                  request);
                    result = ErrorHandler.mapResult(response);
                    // The response is checked for null before its body is parsed, since a
                    // non-negative mapped result alone does not guarantee one.
                    if (result >= 0 && response != null) {

                        // Get the scene identifier for insertion into
                        // the database.
                        JSONObject jsonResult = new JSONObject(response.second);
                        String sid = jsonResult.optString("sid");
                        if (sid != null) {

                            // Add the scene to the local database.
                            ContentValues record = new ContentValues();
                            record.put("HOUSE", Integer.valueOf(houseId));
                            record.put("sid", sid);
                            LightpadQueries.updateOrInsertSingle(database, "SCENE",
                                                               record, "sid = ?", new String[] { sid });

                            // The scene row is written locally before the sync, keyed by sid, so a
                            // repeated sid updates that row rather than adding a second one.
                            provider.getCloudSync().refreshEntity("sid", sid, null);
                        }
                    }
                }
            } catch (JSONException exception) {

                // Report the error to the caller.
                Log.e("InsertHandler", "An exception occurred creating a scene");
                // A JSONException while building the request or parsing the reply gives -8; if it
                // happens while parsing the reply, no local scene row has been written.
                result = -8;
            }
        }

        // Return the result to the caller.
        return result;
    }

    // This method binds a gesture of a LightPad to logical loads in the
    // cloud and marks the LightPad in the local database.
    int createGesture(int lightpadId, String gesture, int[] loads) {

        // Start creating the gesture request.
        int result = -3;
        try {

            // Lookup the LightPad identifier for the specified required
            // LightPad.
            String lpid = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().lightpads, lightpadId);
            // The LightPad lookup runs first, so an unknown LightPad returns -3 even when the load
            // list is empty.
            if (lpid != null) {

                // Verify that at least one logical load is specified.
                if (loads.length == 0) {
                    // An empty load list gives -7, and no request is sent.
                    result = -7;
                } else {

                    // Complete the JSON request and send it to the cloud.
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("lpid", lpid);
                    jsonRequest.put("gesture", gesture);
                    JSONArray llids = new JSONArray();
                    // The array is attached before it is filled; the request holds the same array
                    // object, so the loads added below are still sent.
                    jsonRequest.put("llids", llids);
                    for (int loadId : loads) {

                        // Lookup the logical load identifier for this
                        // identifier.
                        String llid = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().logicalLoads,
                                                                     loadId);
                        if (llid == null) {
                            // An unknown load ID returns -3 before anything is sent, so the cloud
                            // never sees a partial binding.
                            return result;
                        }

                        // Specify the relation in the JSON request.
                        llids.put(llid);
                    }

                    // Send the request to the cloud.
                    Pair<Integer, String> response =
                        provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.bindGesture,
                                                                  jsonRequest);
                    result = ErrorHandler.mapResult(response);
                    // The local flag is set only after the cloud accepts the binding. The method
                    // then returns the local update's result, so a failed local write returns -1
                    // even though the cloud binding exists.
                    if (result >= 0) {

                        // Update the database record to mark this LightPad
                        // as having a configured gesture.
                        ContentValues gestureRecord = new ContentValues();
                        gestureRecord.put("custom_gestures", Integer.valueOf(1));
                        // The LightPad row is keyed by its cloud lpid through the model-name
                        // column, not by the local row ID.
                        result = updateRecord(ObjectSchema.getInstance().lightpads, gestureRecord, lpid);
                    }
                }
            }
        } catch (JSONException exception) {

            // Report the error to the caller.
            Log.e("InsertHandler", "An exception occurred creating a gesture object");
            result = -8;
        }

        // Return the result to the caller.
        return result;
    }

    // This method creates a room in the cloud and adds it to the local
    // database.
    int createRoom(String name, int houseId) {

        // Start creating a room in the cloud and local database.
        int result = -1;

        // Lookup the provider's context.
        Context context = provider.getContext();
        // Without a context the default house name cannot be loaded, so the method returns -1 and
        // sends nothing.
        if (context != null) {

            // Determine whether this user has a default house.
            if (houseId == -1) {

                // Create a default house for this user so the room is
                // associated.
                String defaultName = context.getString(R.string.default_house_name);
                houseId = createHouse(defaultName, null);
            }

            // Complete the room creation request.
            try {
                JSONObject request = new JSONObject();
                request.put("name", name);

                // Lookup the house identifier needed by the cloud.
                String hid = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().houses, houseId);
                request.put("hid", hid);

                // Send the request to create the room in the cloud.
                Pair<Integer, String> response =
                    provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.createRoom, request);
                result = ErrorHandler.mapResult(response);
                if (response != null) {
                    // Only an exact 0 counts as success here, while createScene and createGesture
                    // accept any non-negative mapped result.
                    if (result == 0) {

                        // Used the returned room identifier to populate a
                        // local database record.
                        JSONObject jsonResult = new JSONObject(response.second);
                        String rid = jsonResult.optString("rid");
                        ContentValues record = new ContentValues();
                        record.put("HOUSE", Integer.valueOf(houseId));
                        record.put("rid", rid);
                        record.put("room_name", name);
    
                        // Write the record to the local database.
                        result = updateRecord(ObjectSchema.getInstance().rooms, record, rid);
                    }
                }
            } catch (JSONException exception) {

                // Report the error to the caller.
                Log.e("InsertHandler", "An exception occurred creating the JSON request");
                result = -8;
            }
        }

        // Return the result to the caller.
        return result;
    }

    // This method creates a LightPad in the cloud and adds it to the local
    // database.
    int createLightpad(String lpid, int logicalLoadId, String name) {

        // Set the cloud request to create this LIghtPad under the logical load of this row.
        int result;
        try {
            JSONObject request = new JSONObject();
            request.put("lpid", lpid);
            request.put("llid", LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().logicalLoads, logicalLoadId));
            int houseId = LightpadQueries.queryIntColumn(database, "LOGICAL_LOAD", "HOUSE", "_ID", Integer.toString(logicalLoadId));

            // Lookup the house identifier required for the request.
            String hid = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().houses, houseId);
            request.put("hid", hid);
            request.put("name", name);

            // Send the request to the cloud.
            Pair<Integer, String> response =
                provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.createLightpad,
                                                          request);
            result = ErrorHandler.mapResult(response);
            if (response != null) {
                if (result == 0) {

                    // Set the fields to be defined for the local database.
                    JSONObject jsonResult = new JSONObject(response.second);
                    lpid = jsonResult.optString("lpid");
                    ContentValues record = new ContentValues();
                    record.put("lpid", lpid);
                    record.put("name", name);
                    record.put("LOGICAL_LOAD", Integer.valueOf(logicalLoadId));
                    record.put("HOUSE", Integer.valueOf(houseId));
    
                    // Perform the database update
                    result = updateRecord(ObjectSchema.getInstance().lightpads, record, lpid);
                    // A full sync runs only after the local LightPad row has been written.
                    if (result >= 0) {
                        provider.getCloudSync().sync();
                    }
                }
            }
        } catch (JSONException exception) {

            // Report the error to the caller.
            Log.e("InsertHandler", "An exception occurred creating the JSON request");
            result = -8;
        }
        return result;
    }

    // This method creates a house in the cloud and adds it to the local
    // database.
    int createHouse(String name, String location) {

        // Build the global record for this house.
        int result;
        try {

            // Set the request parameters.
            JSONObject request = new JSONObject();
            request.put("name", name);
            // Location is left out of the cloud request when it is null, but the local record
            // still stores it, as null.
            if (location != null) {
                request.put("location", location);
            }

            // Send the request to the cloud.
            Pair<Integer, String> response =
                provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.createHouse,
                                                          request);
            result = ErrorHandler.mapResult(response);
            if (response != null) {
                if (result == 0) {

                    // Get the house identifier from the response.
                    JSONObject jsonResult = new JSONObject(response.second);
                    String hid = jsonResult.optString("hid");
                    String houseAccessToken = jsonResult.optString("house_access_token");

                    // Create a record to insert into the database.
                    ContentValues record = new ContentValues();
                    // The house is tied to the provider's current user ID in the local record.
                    record.put("USER", Integer.valueOf(provider.getUserId()));
                    record.put("hid", hid);
                    record.put("house_access_token", houseAccessToken);
                    record.put("house_name", name);
                    record.put("location", location);

                    // Write the record to the local database.
                    result = updateRecord(ObjectSchema.getInstance().houses, record, hid);
                }
            }
        } catch (JSONException exception) {

            // Report the error to the caller.
            Log.e("InsertHandler", "An exception occurred creating the JSON request");
            result = -8;
        }
        return result;
    }

    // This method creates a logical load in the cloud and adds it to the
    // local database.
    int createLogicalLoad(String name, int roomId) {

        // Initialize variables.
        int result = -3;
        // If the room row or its rid is not found, the method returns -3 with no request sent.
        try {
            Log.d("InsertHandler", "Name: " + name + "  Room: " + roomId);
            // The house is read from the local ROOM row whose _ID is roomId. A result of -1 means
            // no such row exists.
            int houseId = LightpadQueries.queryIntColumn(database, "ROOM", "HOUSE", "_ID",
                                                       Integer.toString(roomId));
            if (houseId != -1) {
                Log.d("InsertHandler", "House: " + houseId);

                // Lookup the room identifier required for the request.
                String rid = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().rooms,
                                                            roomId);
                if (rid != null) {

                    // Send the request to the cloud.
                    JSONObject request = new JSONObject();
                    request.put("name", name);
                    request.put("rid", rid);
                    Log.d("InsertHandler", "Request: " + request);
                    Pair<Integer, String> response =
                        provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.createLogicalLoad,
                                                                  request);
                    result = ErrorHandler.mapResult(response);
                    if (response != null) {
                        if (result == 0) {

                            // Get the logical load identifier from the response.
                            JSONObject jsonResult = new JSONObject(response.second);
                            String llid = jsonResult.optString("llid");
    
                            // Create a record for insertion into the local
                            // database.
                            ContentValues record = new ContentValues();
                            record.put("llid", llid);
                            record.put("logical_load_name", name);
                            record.put("ROOM", Integer.valueOf(roomId));
        					// The load row stores the room and also that room's house, so it can
        					// be found by either.
        					record.put("HOUSE", Integer.valueOf(houseId));

                            // Write the record to the database.
                            result = updateRecord(ObjectSchema.getInstance().logicalLoads, record, llid);
                        }
                    }
                }
            }
        } catch (JSONException exception) {

            // Report the error to the caller.
            Log.e("InsertHandler", "An exception occurred creating the JSON request");
            result = -8;
        }
        return result;
    }
}
