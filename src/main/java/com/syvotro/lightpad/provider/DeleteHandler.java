/*
 * Deletes houses, rooms, logical loads, lightpads and scenes by local row id. Each method reads
 * the entity's cloud id from the row and posts it to the matching cloud endpoint. Only when
 * ErrorHandler maps the reply to 0 does it remove the local record and its children through
 * JsonToDbWriter.deleteChildren. Any nonzero cloud result is returned unchanged, and the local
 * data is left in place.
 */
package com.syvotro.lightpad.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteHandler {
    private PlumProvider provider;
    private SQLiteDatabase database;

    DeleteHandler(PlumProvider provider, SQLiteDatabase database) {
        this.provider = provider;
        this.database = database;
    }

    /**
     * Wraps the single id in a delete set so the same child-removal path used after a sync does
     * the work; returns 1 on success and -10 when deleteChildren reports failure.
     */
    private int removeRecord(Model spec, String modelId) {
        HashSet<String> forgetSet = new HashSet<>();
        forgetSet.add(modelId);
        return JsonToDbWriter.deleteChildren(provider, database, spec, forgetSet) ? 1 : -10;
    }

    /**
     * Returns -3 when the row has no cloud id and -8 when the request body cannot be built. Only
     * this method notifies observers of the houses URI after a local delete.
     */
    int deleteHouse(int rowId) {
        int result;
        try {
            String modelId = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().houses, rowId);
            if (modelId != null) {
                JSONObject postValue = new JSONObject();
                postValue.put("hid", modelId);
                Pair<Integer, String> response = provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.deleteHouse, postValue);
                result = ErrorHandler.mapResult(response);
                // The cloud must accept the delete first; otherwise its mapped error is returned
                // before anything local is touched.
                if (result != 0) {
                    return result;
                }
                result = removeRecord(ObjectSchema.getInstance().houses, modelId);
                if (result >= 0) {
                    // The notification is sent only when the local removal succeeded; a -10 from
                    // removeRecord returns without it.
                    provider.notifyUri(Uri.withAppendedPath(PlumProvider.CONTENT_URI, "houses"));
                }
            } else {
                result = -3;
            }
        } catch (JSONException ex) {
            Log.e("DeleteHandler", "An exception occurred creating the JSON request");
            result = -8;
        }

        return result;
    }

    /**
     * Returns -7 when the row has no cloud id and -1 on a JSON error; no URI notification is sent
     * here.
     */
    int deleteRoom(int rowId) {
        int result;
        String modelId = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().rooms, rowId);
        if (modelId != null) {
            try {
                JSONObject postValue = new JSONObject();
                postValue.put("rid", modelId);
                Pair<Integer, String> response;
                response = provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.deleteRoom, postValue);
                result = ErrorHandler.mapResult(response);
                if (result != 0) {
                    return result;
                }
                result = removeRecord(ObjectSchema.getInstance().rooms, modelId);
            } catch (JSONException ex) {
                Log.e("DeleteHandler", "An exception occurred creating the JSON request");
                result = -1;
            }
        } else {
            result = -7;
        }

        return result;
    }

    /**
     * Follows the same steps and result codes as deleteRoom, using the llid field.
     */
    int deleteLogicalLoad(int rowId) {
        int result;
        String modelId = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().logicalLoads, rowId);
        if (modelId != null) {
            try {
                JSONObject postValue = new JSONObject();
                postValue.put("llid", modelId);
                Pair<Integer, String> response;
                response = provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.deleteLogicalLoad, postValue);
                result = ErrorHandler.mapResult(response);
                if (result != 0) {
                    return result;
                }
                result = removeRecord(ObjectSchema.getInstance().logicalLoads, modelId);
            } catch (JSONException ex) {
                Log.e("DeleteHandler", "An exception occurred creating the JSON request");
                result = -1;
            }
        } else {
            result = -7;
        }

        return result;
    }

    /**
     * Lightpads are sent to the deprovisionLightpad endpoint under the lpid field; the result
     * codes match deleteRoom.
     */
    int deleteLightpad(int rowId) {
        int result;
        String modelId = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().lightpads, rowId);
        if (modelId != null) {
            try {
                JSONObject postValue = new JSONObject();
                postValue.put("lpid", modelId);
                Pair<Integer, String> response;
                response = provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.deprovisionLightpad, postValue);
                result = ErrorHandler.mapResult(response);
                if (result != 0) {
                    return result;
                }
                result = removeRecord(ObjectSchema.getInstance().lightpads, modelId);
            } catch (JSONException ex) {
                Log.e("DeleteHandler", "An exception occurred creating the JSON request");
                result = -1;
            }
        } else {
            result = -7;
        }

        return result;
    }

    /**
     * Follows the same steps and result codes as deleteRoom, using the sid field.
     */
    int deleteScene(int rowId) {
        int result;
        String modelId = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().scenes, rowId);
        if (modelId != null) {
            try {
                JSONObject postValue = new JSONObject();
                postValue.put("sid", modelId);
                Pair<Integer, String> response;
                response = provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.deleteScene, postValue);
                result = ErrorHandler.mapResult(response);
                if (result != 0) {
                    return result;
                }
                result = removeRecord(ObjectSchema.getInstance().scenes, modelId);
            } catch (JSONException ex) {
                Log.e("DeleteHandler", "An exception occurred creating the JSON request");
                result = -1;
            }
        } else {
            result = -7;
        }

        return result;
    }
}
