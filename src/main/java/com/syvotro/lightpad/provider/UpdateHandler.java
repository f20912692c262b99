package com.syvotro.lightpad.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies edits to houses, rooms, scenes, logical loads and lightpads by sending them to a
 * lightpad or the cloud, then writing the local row. Non-negative codes mean success. Negative
 * codes are: -3 unknown entity, -6 no change, -7 nothing to act on, -8 JSON build failure, -9
 * rejected argument, -10 database error.
 */
class UpdateHandler {
        // Fields
        private static final String TAG = "UpdateHandler";      // Used for logging

        private PlumProvider provider;
        private SQLiteDatabase database;

        UpdateHandler(PlumProvider provider, SQLiteDatabase database) {
            this.provider = provider;
            this.database = database;
        }

        //
        // A helper method which simply updates the row specified in the model.  This completes
        // the update method if no web-service is called.  Returns 1 on success.
        //
        private int updateRowById(Model model, ContentValues values, int id) {
            int code = 1;
            int parentId = -1;

            // A result of -1 means a database error and -2 means nothing changed. Any other result
            // is the affected row's id.
            int result = LightpadQueries.updateOrInsertSingle(database, model.getTableName(), values, "_ID = " + id, null);
            if (result == -1) {
                PlumLog.error(TAG, "A database error occurred: table=" + model.getTableName() + " values=" + values + " id=" + id);
                code = -10;
            } else if (result == -2) {
                code = -6;
            } else {
                Model parent = model.getParent();
                if (parent != null) {
                    // parentId stays -1 when the model has no parent, and that -1 is what the
                    // notification carries.
                    parentId = LightpadQueries.queryIntColumn(database, model.getTableName(), parent.getTableName(), "_ID", Integer.toString(result));
                }

                // Listeners are notified only after a successful write, using the id the caller
                // passed.
                provider.notifyEntityChange(model, id, parentId);
            }

            return(code);
        }

        //
        // A helper method which simply updates the row specified in the model (without
        // specifying an id).  This completes the update method if no web-service is called.
        // The key is the unique key on which to perform the lookup.  Returns 1 on success.
        //
        private int updateRowByKey(Model model, ContentValues values, String key) {
            int code = 1;
            int parentId = -1;

            // The key column holds the lookup key, and the key is bound as an argument rather
            // than spliced into the SQL.
            String where = model.getKeyColumn() + " = ?";
            String[] args = new String[] {key};

            int result = LightpadQueries.updateOrInsertSingle(database, model.getTableName(), values, where, args);
            if (result == -1) {
                PlumLog.error(TAG, "A database error occurred: table=" + model.getTableName() + " values=" + values + " id=" + result);
                code = -10;
            } else if (result == -2) {
                code = -6;
            } else {
                Model parent = model.getParent();
                if (parent != null) {
                    parentId = LightpadQueries.queryIntColumn(database, model.getTableName(), parent.getTableName(), model.getKeyColumn(), key);
                }

                // The caller knows only the key, so the row id reported to listeners comes from
                // the update result.
                provider.notifyEntityChange(model, result, parentId);
            }

            return(code);
        }


        //
        // Given a request, it tries the lightpad command first.  If that returns no response,
        // it falls through to the cloud call.
        //
        private Pair<Integer, String> sendRequest(PlumRequest.LightpadCommand command, PlumRequest.CloudEndpoint endpoint, int id, JSONObject params) {
            Pair<Integer, String> result;

            Log.d(TAG, "sendRequest: " + command.name() + "  to: " + id + "  params: " + params);

            // This call blocks. The cloud is tried only when the lightpad call returns null, and
            // the result is null if both return null.
            if (((result = provider.getApiClient().sendLightpad(command, id, params)) == null) &&
                    ((result = provider.getApiClient().sendCloud(endpoint, params)) == null)) {
                  // null
            }

            return(result);
        }

        //
        // Given a request, it tries the lightpad command first.  If the lightpad command cannot be
        // sent, or its response maps to an error, the request is sent to the cloud instead.
        //
        // This differs from sendRequest in that it delivers the response through a callback instead
        // of blocking.
        //
        private void sendRequestOrFallback(final PlumRequest.LightpadCommand command, final PlumRequest.CloudEndpoint endpoint, int id,
                                             final JSONObject params, final ApiClient.ResponseCallback callback,
                                             final ApiClient.ResponseCallback fallback) {
            // A false return means the lightpad request could not be started, so the cloud request
            // is sent straight away.
            if (!provider.getApiClient().enqueueLightpad(command, id, params, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(int statusCode, String data) {
                    // The callback sees every lightpad response, including an error that then
                    // triggers the cloud fallback.
                    if (callback != null) {
                        callback.onResponse(statusCode, data);
                    }

                    // Any status that maps to a non-zero code is resent to the cloud. The cloud
                    // response goes to fallback, not to callback.
                    if (ErrorHandler.mapHttpStatus(statusCode, data) != 0) {
                        provider.getApiClient().enqueueCloud(true, endpoint, params, fallback);
                    }
                }
            })) {
                provider.getApiClient().enqueueCloud(true, endpoint, params, fallback);
            }
        }

    /**
     * Queues a glow on a logical load and returns 0 once it has been handed off, not once it is
     * applied. Returns -3 for an unknown load and -8 if the JSON cannot be built.
     */
    int setLogicalLoadGlow(int logicalLoadId, int red, int green, int blue, int white, float glow) {
        int code;
        String llid_string;
        int anyLightpadId;

        if ((llid_string = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().logicalLoads, logicalLoadId)) == null) {
            code = -3;
        } else {
            // The lightpad command is addressed to a lightpad connected to the load, while the
            // llid travels in the body.
            anyLightpadId = LightpadQueries.findConnectedLightpadId(database, logicalLoadId);
            try {
                JSONObject arguments = new JSONObject();

                arguments.put("llid", llid_string);
                arguments.put("glowIntensity", glow);
                arguments.put("red", red);
                arguments.put("green", green);
                arguments.put("blue", blue);
                arguments.put("white", white);
                arguments.put("timeout", 10000);
                arguments.put("fade", 1000);

                // Both callbacks are null, so neither the lightpad nor the cloud outcome reaches
                // the caller.
                sendRequestOrFallback(PlumRequest.LightpadCommand.setLogicalLoadGlow, PlumRequest.CloudEndpoint.setLogicalLoadGlow, anyLightpadId, arguments, null, null);

                code = 0;

            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception");

                code = -8;
            }
        }

        return(code);
    }


    //
    // Update a house
    //
    // Preconditions:
    //      Valid arguments
    //
    // Postconditions:
    //      Optionally names the house in the cloud
    //      Optionally sets the location in the cloud
    //      Updates the row in the database
    //      Notifies and returns 1 on success, -3 if the house is unknown, or -6 if no change
    //  	Returns appropriate error code on failure
    //
    int updateHouse(int id, ContentValues values) {
        int code;
        JSONObject arguments;
        String house_id_string;

        try {
            // Get the house alias identifier (hid), if any, from the database
            if ((house_id_string = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().houses, id)) == null) {
                code = -3;
            } else {
                // Set name, if changed
               if (values.containsKey("house_name")) {
                    arguments = new JSONObject();

                    arguments.put("hid", house_id_string);
                    arguments.put("name", values.get("house_name"));

                    // This call does not wait. The database update below runs whatever the outcome
                    // of either cloud call.
                    provider.getApiClient().enqueueCloud(true, PlumRequest.CloudEndpoint.nameHouse, arguments,null);
                }

                // Set location, if changed
                if (values.containsKey("location")) {
                    arguments = new JSONObject();

                    arguments.put("hid", house_id_string);
                    arguments.put("location", values.get("location"));

                    provider.getApiClient().enqueueCloud(true, PlumRequest.CloudEndpoint.setLocation, arguments,null);
                }

                // Update the database
                code = updateRowByKey(ObjectSchema.getInstance().houses, values, house_id_string);
            }

        } catch (JSONException ex) {
            Log.e(TAG, "An exception occurred creating the JSON request");
            code = -8;
        }

        return (code);
    }



    //
    // Update a scene
    //
    // Preconditions:
    //      Valid arguments
    //
    // Postconditions:
    //      Updates the cloud, then refreshes the scene state
    //
    int updateScene(int sceneid, String name, int fade, SparseIntArray settings) {
        // The -3 default covers both an unknown scene and a scene whose house lookup is negative.
        int code = -3;
        String sceneIdString;

        // Verify that we're doing something reasonable
        if (settings.size() == 0) {
            code = -9;
        } else {
            try {
                // Get the scene alias (sid) and make sure the scene belongs to a house
                if (((sceneIdString = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().scenes, sceneid)) != null) &&
                        (LightpadQueries.queryIntColumn(database, "SCENE", "HOUSE", "sid", sceneIdString) >= 0)) {
                    JSONObject arguments;  // Parameters for webservice call
                    JSONArray settingsArray;

                    // Construct the JSON request
                    arguments = new JSONObject();
                    arguments.put("name", name);
                    arguments.put("sid", sceneIdString);

                    // Flatten the settings
                    settingsArray = new JSONArray();
                    for (int i = 0; i < settings.size(); ++i) {
                        JSONObject objectJson = new JSONObject();

                        String llid_string;

                        if ((llid_string = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().logicalLoads, settings.keyAt(i))) == null) {
                            // One unknown load aborts the whole update with -3 before the cloud is
                            // contacted.
                            return (-3);
                        }

                        objectJson.put("llid", llid_string);
                        objectJson.put("level", settings.valueAt(i));
                        // Every setting in the request shares the same fade.
                        objectJson.put("fade", fade);

                        settingsArray.put(objectJson);
                    }
                    arguments.put("settings", settingsArray);

                    // Make the request
                    code = ErrorHandler.mapResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.updateScene, arguments));

                    // Post the cloud operation
                    provider.getCloudSync().refreshEntity("sid", sceneIdString, null);
                }
            } catch (JSONException ex) {
                Log.e(TAG, "An exception occurred creating a scene");
                code = -8;
            }
        }

        return(code);
    }


    //
    // Set the glow color for a lightpad
    //
    // Parameters:
    //      red - red LED value
    //      green - green LED value
    //      blue - blue LED value
    //      white - white LED value
    //      glow - glow intensity
    //
    int setLightpadGlow(int lightpadId, int red, int green, int blue, int white, float glow) {
        int code;
        String lpid_string;

        // Unlike the logical load glow, this request is addressed directly to the lightpad's own
        // id.
        if ((lpid_string = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().lightpads, lightpadId)) == null) {
            code = -3;
        } else {
            try {
                JSONObject arguments = new JSONObject();

                arguments.put("lpid", lpid_string);
                arguments.put("glowIntensity", glow);
                arguments.put("red", red);
                arguments.put("green", green);
                arguments.put("blue", blue);
                arguments.put("white", white);
                arguments.put("timeout", 10000);
                arguments.put("fade", 1000);

                sendRequestOrFallback(PlumRequest.LightpadCommand.setLightpadGlow, PlumRequest.CloudEndpoint.setLightpadGlow, lightpadId, arguments, null, null);

                code = 0;

            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception");

                code = -8;
            }
        }

        return(code);
    }


    //
    // Update a room
    //
    // Preconditions:
    //      Valid arguments
    //
    // Postconditions:
    //      Notifies and returns 1 on success, -3 if the room is unknown, or -6 if no change
    //
    // Note: Currently, the only field that can be changed is the name field, so
    //       an error code is returned if the name is not given.
    //
    int updateRoom(int id, ContentValues values) {
        int code;
        String id_string;

        // This implementation currently only handles name updates
        if (!values.containsKey("room_name")) {
            code = -9;
        } else {
            try {
                // Get the room alias identifier (rid), if any, from the database
                if ((id_string = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().rooms, id)) == null) {
                    code = -3;
                } else {
                    JSONObject arguments = new JSONObject();

                    arguments.put("rid", id_string);
                    arguments.put("name", values.get("room_name"));

                    // First call the web service
                    if (((code = ErrorHandler.mapResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.nameRoom, arguments))) != 0)) {
                        // Error code already set - return
                    } else {
                        // If the web service call succeeded, complete the update in the database
                        code = updateRowByKey(ObjectSchema.getInstance().rooms, values, id_string);
                    }
                }
            } catch (JSONException ex) {
                Log.e(TAG, "An exception occurred creating the JSON request");
                code = -8;
            }
        }

        return (code);
    }



    //
    // Update a logical load
    //
    // Preconditions:
    //      Valid arguments
    //
    // Postconditions:
    //      Updates server with logical load name, room assignment or level if necessary
    //      Returns a non-negative code on success, appropriate error code on failure
    //
    int updateLogicalLoad(int id, ContentValues values) {  // Return negative code on error
        int code = -7;

        // Exactly one field per call. Any other size, or a single unrecognised key, returns -7.
        if (values.size() == 1) {
            // Currently, the only fields that can be updated on a logical load are the name of the logical load,
            // the room containing the logical load, or the level.
            try {
                JSONObject arguments;         // Parameters for webservice call
                String id_string;             // Server identifier (llid)
                int anyLightpadId;            // an id of any lightpad attached to this logical load (needed for API)

                // Get the logical load alias identifier (llid), if any, from the database
                if ((id_string = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().logicalLoads, id)) == null) {
                    code = -3;
                } else {
                    anyLightpadId = LightpadQueries.findConnectedLightpadId(database, id);

                    // Update the logical load name, if it's changed
                    if (values.containsKey("logical_load_name")) {
                        arguments = new JSONObject();

                        arguments.put("llid", id_string);
                        arguments.put("name", values.get("logical_load_name"));

                        // Send the request
                        if (((code = ErrorHandler.mapResult(provider.getApiClient()
                                .sendCloud(PlumRequest.CloudEndpoint.nameLogicalLoad, arguments))) == 0)) {
                            code = updateRowByKey(ObjectSchema.getInstance().logicalLoads, values, id_string);
                        }

                    // Update the room for the logical load
                    } else if (values.containsKey("ROOM")) {
                        String roomId;

                        // Get the room server identifier (rid)
                        if ((roomId = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().rooms, values.getAsInteger("ROOM"))) == null) {
                            code = -3;
                        } else {
                            // Generate the request
                            arguments = new JSONObject();

                            arguments.put("llid", id_string);
                            arguments.put("rid", roomId);

                            // Send the request
                            if (((code = ErrorHandler.mapResult(provider.getApiClient()
                                    .sendCloud(PlumRequest.CloudEndpoint.associateLogicalLoadToRoom, arguments))) == 0)) {
                                code = updateRowByKey(ObjectSchema.getInstance().logicalLoads, values, id_string);
                            }
                        }

                    // Otherwise, it's really just a level change.  Send the request asynchronously.
                    } else if (values.containsKey("level")) {
                        arguments = new JSONObject();
                        arguments.put("llid", LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().logicalLoads, id));
                        arguments.put("level", values.getAsInteger("level"));

                        // Pending cloud level requests are cancelled before this one is sent.
                        provider.getApiClient().cancelCloud(PlumRequest.CloudEndpoint.setLogicalLoadLevel);

                        // Send the request
                        sendRequestOrFallback(PlumRequest.LightpadCommand.setLogicalLoadLevel, PlumRequest.CloudEndpoint.setLogicalLoadLevel, anyLightpadId, arguments, null, null);

                        // 0 means the level was sent. The local row is not written here.
                        code = 0;
                    }
                }
            } catch (JSONException ex) {
                Log.e(TAG, "An exception occurred creating the JSON request");
                code = -8;
            }
        }

        return (code);
    }



    //
    // Update a lightpad
    //
    // Preconditions:
    //      Valid arguments
    //
    // Postconditions:
    //      Updates server as necessary
    //      Notifies and returns 1 on success, appropriate error code on failure
    //
    int updateLightpad(int id, ContentValues values) {
        int code = -3;

        try {
            JSONObject arguments;         // Parameters for webservice call
            String lpid_string;           // Server identifier (lpid)
            String llid_string;           // Server identifier (llid) of the ancestor logical load
            int ancestor_llid;            // The logical load that is an ancestor of this lightpad

            // Get the lightpad alias identifier (lpid), if any, from the database
            if ((lpid_string = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().lightpads, id)) == null) {
                code = -3;
            } else if ((ancestor_llid = LightpadQueries.queryIntColumn(database, "LIGHTPAD", "LOGICAL_LOAD", "_ID", Integer.toString(id))) < 0) {
                code = -3;
            } else if ((llid_string = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().logicalLoads, ancestor_llid)) == null) {
                code = -3;

            // Custom gestures can only be reset to defaults.  Delete the custom gestures now.
            } else {
                // Remove custom gestures
                if (values.containsKey("custom_gestures")) {
                    // Only 0, meaning reset to defaults, is accepted. Any other value returns -9
                    // with nothing sent.
                    if (values.getAsInteger("custom_gestures") != 0) {
                        return(-9);
                    } else {
                        arguments = new JSONObject();

                        arguments.put("lpid", lpid_string);
                        arguments.put("gesture", "T2");

                        // Send the request
                        if (((code = ErrorHandler.mapResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.unbindGesture, arguments))) != 0)) {
                            return(code);
                        }
                    }
                }

                // Update logical load parameters
                arguments = new JSONObject();
                arguments.put("llid", llid_string);

                JSONObject config = new JSONObject();
                JSONObject glowColor = new JSONObject();

                if (values.containsKey("glowEnabled")) {
                    config.put("glowEnabled", values.getAsBoolean("glowEnabled"));
                }

                if (values.containsKey("glowIntensity")) {
                    config.put("glowIntensity", values.getAsFloat("glowIntensity"));
                }

                if (values.containsKey("red")) {
                    glowColor.put("red", values.getAsInteger("red"));
                }

                if (values.containsKey("green")) {
                    glowColor.put("green", values.getAsInteger("green"));
                }

                if (values.containsKey("blue")) {
                    glowColor.put("blue", values.getAsInteger("blue"));
                }

                if (values.containsKey("white")) {
                    glowColor.put("white", values.getAsInteger("white"));
                }

                if (values.containsKey("dimEnabled")) {
                    config.put("dimEnabled", values.getAsBoolean("dimEnabled"));
                }

                if (values.containsKey("glowTimeout")) {
                    config.put("glowTimeout", values.getAsInteger("glowTimeout"));
                }

                if (values.containsKey("defaultLevel")) {
                    config.put("defaultLevel", values.getAsInteger("defaultLevel"));
                }

                if (values.containsKey("fadeOnTime")) {
                    config.put("fadeOnTime", values.getAsInteger("fadeOnTime"));
                }

                if (values.containsKey("fadeOffTime")) {
                    config.put("fadeOffTime", values.getAsInteger("fadeOffTime"));
                }

                if (values.containsKey("minimumLevel")) {
                    config.put("minimumLevel", values.getAsInteger("minimumLevel"));
                }

                // glowColor is nested only when at least one component was given, so a partial
                // colour is sent as given.
                if (glowColor.length() > 0) {
                    config.put("glowColor", glowColor);
                }

                if (config.length() > 0) {
                    arguments.put("config", config);
                }

                // Send the request if necessary
                if (arguments.length() > 1) {
                    int ids[];
                    int i;

                    // When no lightpads are found for the load, this request is skipped.
                    if ((ids = LightpadQueries.queryIdArray(database, ObjectSchema.getInstance().lightpads, ancestor_llid)) == null) {
                        // do nothing
                    } else if (((code = ErrorHandler.mapResult(sendRequest(PlumRequest.LightpadCommand.setLogicalLoadConfig, PlumRequest.CloudEndpoint.setLogicalLoadConfig, id, arguments))) != 0)) {
                        return(code);
                    } else {
                        // Update the dependent lightpads with the load settings only. This one is written
                        // below, and its result returned
                        ContentValues loadValues = new ContentValues(values);
                        loadValues.remove("pirSensitivity");
                        loadValues.remove("touchRate");
                        loadValues.remove("custom_gestures");
                        for (i  = 0; i < ids.length; ++i) {
                            if (ids[i] != id) {
                                updateRowById(ObjectSchema.getInstance().lightpads, loadValues, ids[i]);
                            }
                        }
                    }
                }

                // Update lightpad parameters (the same request and config are extended)
                arguments.put("lpid", lpid_string);

                if (values.containsKey("pirSensitivity")) {
                    config.put("pirSensitivity", values.getAsInteger("pirSensitivity"));
                }

                if (values.containsKey("touchRate")) {
                    config.put("touchRate", values.getAsFloat("touchRate"));
                }

                if (config.length() > 0) {
                    arguments.put("config", config);
                }

                // Send the request if necessary
                if ((arguments.length() == 2) && (!values.containsKey("custom_gestures"))) {
                    code = -7;
                } else {
                    // A length above 2 means config is present beside llid and lpid.
                    if (arguments.length() > 2) {
                        if (((code = ErrorHandler.mapResult(sendRequest(PlumRequest.LightpadCommand.setLightpadConfig, PlumRequest.CloudEndpoint.setLightpadConfig, id, arguments))) != 0)) {
                            return(code);
                        }
                    }

                    // The row is also written when only a gesture reset was requested.
                    code = updateRowById(ObjectSchema.getInstance().lightpads, values, id);
                }
            }

        } catch (JSONException ex) {
            Log.e(TAG, "An exception occurred creating the JSON request");
            code = -8;
        }

        return(code);
    }

}
