/*
 * Keeps one cloud login at a time and stores its token in the local USER table. addToken resolves
 * the account's cluster, builds a random token, registers it with the cloud, checks it with a
 * cloud sync, and on success saves the token and cluster to the user's row. restoreSession reloads
 * a saved token and repeats that check, and logout unregisters the token and clears the row and
 * in-memory state. userId, basicToken and bearerToken are shared by these methods, and
 * getAuthHeader builds request headers from the two tokens.
 */
package com.syvotro.lightpad.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud authentication lifecycle. Owns the basic credentials, the bearer token
 * added through the cloud and the local {@code USER} table mapping.
 */
class AuthManager {

    enum AuthType {
        NONE,
        BASIC,
        OAUTH2,
        BEARER
    }

    private final PlumProvider provider;
    private final SQLiteDatabase database;
    /**
     * -1 means no user is logged in; addToken and restoreSession set it and logout resets it.
     */
    private int userId = -1;
    /**
     * Holds the Basic credential only while addToken registers a new token; a successful
     * registration clears it.
     */
    private String basicToken = null;
    /**
     * A non-null value is what isAuthenticated reports as logged in.
     */
    private String bearerToken = null;

    AuthManager(PlumProvider provider, SQLiteDatabase database) {
        this.provider = provider;
        this.database = database;
    }

    /**
     * A negative result from the lookup means no row exists, so one is inserted and its row id
     * returned; an insert failure gives -1.
     */
    private int findOrCreateUser(String username) {
        int userId = LightpadQueries.queryIntColumn(database, "USER", "_ID", "username", username);
        if (userId < 0) {
            ContentValues values = new ContentValues();
            values.put("username", username);
            userId = (int)database.insert("USER", null, values);
        }
        return userId;
    }

    /**
     * Writes to the row of the current userId, so it must run after userId is set; logout calls it
     * with nulls to wipe the stored login.
     */
    private void updateUserTokens(String token, String cluster) {
        ContentValues values = new ContentValues();
        values.put("auth_token", token);
        values.put("cluster", cluster);
        database.update("USER", values, "_ID = " + this.userId, null);
    }

    /**
     * Returns null on a failed call, an error result or a reply without a string "cluster" field.
     */
    private String fetchCluster(String username) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", username);
            Pair<Integer, String> result = this.provider.getApiClient().sendCloud(
                    PlumRequest.CloudEndpoint.whichCluster, jsonObject);
            if (ErrorHandler.mapResult(result) < 0 || result == null) {
                return null;
            }
            return new JSONObject(result.second).getString("cluster");
        } catch (JSONException e) {
            PlumLog.error("Authentication", "JSON Exception", e);
        } catch (Exception e) {
            PlumLog.error("Authentication", "Unhandled exception getting the cluster", e);
        }
        return null;
    }

    /**
     * The token is the cluster, a dash and a random base-36 string of at most 255 characters; with
     * no cluster the prefix is the text "null", giving "null-" followed by the random part.
     */
    private String buildTokenId(String cluster) {
        String randomPart = new BigInteger(1275, new SecureRandom()).toString(36);
        String prefix = cluster == null ? "null" : cluster;
        return new StringBuilder().append(prefix).append("-").append(randomPart.length() <= 255 ? randomPart : randomPart.substring(0, 255)).toString();
    }

    /**
     * Reads the first USER row that holds a token, whatever its username. It also points the API
     * client at the stored cluster.
     */
    private Pair<Integer, String> loadStoredToken() {
        Cursor cursor = null;
        try {
            cursor = database.query("USER",
                    new String[] {"_ID", "auth_token", "cluster"},
                    "auth_token IS NOT NULL", null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                this.provider.getApiClient().setEnvironment(cursor.getString(2));
                return new Pair<>(cursor.getInt(0), cursor.getString(1));
            }
            return null;
        } catch (SQLiteException e) {
            Log.e("Authentication", "SQLite Exception getting default token", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    int addToken(String username, String password) {
        // Any current session is logged out first, so only one token is held at a time.
        if (this.userId >= 0) {
            logout();
        }
        // The API client is pointed at the user's cluster before the token is registered there.
        String cluster = resolveCluster(username);
        this.basicToken = LightpadQueries.basicAuthHeader(username, password);
        String token = buildTokenId(cluster);
        JSONObject request = new JSONObject();
        try {
            request.put("token", token);
            request.put("client", "android");
            request.put("extra", "");
        } catch (JSONException e) {
            PlumLog.error("Authentication", "JSON exception building authentication request", e);
            return -8;
        }
        Pair<Integer, String> result = this.provider.getApiClient().sendCloud(
                PlumRequest.CloudEndpoint.addToken, request);
        int val = ErrorHandler.mapResult(result);
        // The user row is only found or created once the cloud accepts the token.
        if (result != null && val >= 0) {
            this.userId = findOrCreateUser(username);
            this.bearerToken = token;
            this.basicToken = null;
            // A sync with the new bearer token checks that the token works; its result becomes the
            // return value.
            val = this.provider.getCloudSync().sync();
            if (val < 0) {
                this.bearerToken = null;
                PlumLog.error("Authentication", "Token added but login failed", new Exception("TokenLoginFailure"));
            } else {
                // The token is saved only after a successful sync, so restoreSession never loads a
                // token that failed this check.
                updateUserTokens(token, cluster);
            }
        }
        return val;
    }

    /**
     * NONE yields null; the other types put the scheme before the held token.
     */
    String getAuthHeader(AuthType type) {
        String header = null;
        switch (type) {
            case NONE:
                break;
            case BASIC:
                header = "Basic " + this.basicToken;
                break;
            case OAUTH2:
                header = "OAuth " + this.bearerToken;
                break;
            case BEARER:
                header = "Bearer " + this.bearerToken;
                break;
            default:
                break;
        }
        return header;
    }

    /**
     * The API client environment is set even when no cluster is found, in which case null is
     * passed on.
     */
    final String resolveCluster(String username) {
        String cluster = fetchCluster(username);
        this.provider.getApiClient().setEnvironment(cluster);
        return cluster;
    }

    boolean isAuthenticated() {
        return bearerToken != null;
    }

    int getUserId() {
        return this.userId;
    }

    /**
     * The removal request is sent only when a token is held, and its result is not checked; local
     * state is reset in any case and 0 is returned.
     */
    int logout() {
        if (bearerToken != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("token", this.bearerToken);
            } catch (JSONException e) {
                PlumLog.error("Authentication", "JSON exception building authentication request", e);
                return -8;
            }
            this.provider.getApiClient().sendCloud(
                    PlumRequest.CloudEndpoint.removeToken, jsonObject);
        }
        updateUserTokens(null, null);
        this.bearerToken = null;
        this.userId = -1;
        this.provider.release();
        return 0;
    }

    /**
     * Returns -2 if a session is already active, -3 if no stored token exists, -4 if the stored
     * token fails the sync, and 0 on success.
     */
    int restoreSession() {
        if (bearerToken != null) {
            return -2;
        }
        Pair<Integer, String> result = loadStoredToken();
        if (result == null || result.second == null) {
            return -3;
        }
        this.userId = result.first;
        this.bearerToken = result.second;
        if (this.provider.getCloudSync().sync() < 0) {
            // Clearing the token first makes logout skip the remote removal and only wipe the
            // stored row and reset userId.
            this.bearerToken = null;
            logout();
            return -4;
        }
        return 0;
    }
}
