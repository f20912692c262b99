/*
 * Exposes a local SQLite store of houses, rooms, logical loads, lightpads, scenes, scene settings
 * and events through content URIs, and runs account, Bluetooth LE, scene and glow commands through
 * call(). onCreate opens the database and builds the auth manager, API client, cloud sync and user
 * handler. The insert, update and delete handlers, the lightpad controller, discovery and the BLE
 * reader exist only after a successful login or registration runs initManagers, and release() sets
 * them back to null and clears every row. query, insert, update and delete map each URI to a
 * UriType through URI_MATCHER and dispatch on that type, and they refuse work when the user is not
 * authenticated. Handlers report changes back through notifyEntityChange, which turns a table name
 * and ids into list and item URIs for the content resolver.
 */
package com.syvotro.lightpad.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content provider for Plum resource hierarchy. Also handles authentication requests.
 */
public class PlumProvider extends ContentProvider
{
    /**
     * Types of URIs handled by this provider.
     */
    private enum UriType
    {
        /**
         * Each constant's ordinal is used as its UriMatcher code in the static block, and of()
         * maps a matched code back to a constant. UNSUPPORTED is never registered, so it is
         * reached only for codes outside the array, such as the matcher's NO_MATCH value of -1.
         */
        UNSUPPORTED,
        HOUSE_LIST,
        HOUSE,
        ROOM_LIST,
        SCENE_LIST,
        EVENT_LIST,
        UNASSIGNED_PADS,
        ROOM,
        LOGICAL_LOAD_LIST,
        LOGICAL_LOAD,
        LOGICAL_LOAD_PAD,
        LIGHTPAD_LIST,
        LIGHTPAD,
        SCENE,
        SCENE_SETTING_LIST,
        SCENE_SETTING,
        EVENT,
        BLE_LIGHTPAD_LIST,
        BLE_LIGHTPAD,
        BLE_LIGHTPAD_WIFI;
        
        /**
         * Cached once because values() returns a fresh array on every call, and of() is called on
         * every query, insert, update and delete.
         */
        private static UriType[] all = UriType.values();
        
        /**
         * Bounds check turns -1 and any code past the last constant into UNSUPPORTED. For example,
         * code 2 gives HOUSE and -1 gives UNSUPPORTED, so callers can switch on the result without
         * range checks of their own.
         */
        static UriType of(int code)
        {
            if (code >= 0 && code < all.length)
                return all[code];
            return UNSUPPORTED;
        }
    }
    
    /**
     * Provider database name.
     */   
    private static final String DATABASE_NAME = "plumdb";
    
    /**
     * Database version.
     */
    private static final int DATABASE_VERSION = 15;
    
    /**
     * Provider database.
     */
    private SQLiteDatabase database;
    
    /**
     * Content provider URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.syvotro.provider");

    /**
     * Matches provider URIs to their types.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        // The house list has no id in its path; query narrows it to the logged-in user's houses
        // instead.
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "houses", UriType.HOUSE_LIST.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "house/#", UriType.HOUSE.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "house/#/rooms", UriType.ROOM_LIST.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "house/#/scenes", UriType.SCENE_LIST.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "house/#/events", UriType.EVENT_LIST.ordinal());
        // Query ignores the house id in this path and returns every pad whose logical load is -1.
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "house/#/unassignedPads", UriType.UNASSIGNED_PADS.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "room/#", UriType.ROOM.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "room/#/loads", UriType.LOGICAL_LOAD_LIST.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "load/#", UriType.LOGICAL_LOAD.ordinal());
        // The singular "pad" route resolves through the load's lightpad lookup to one pad. The
        // plural "pads" route below filters LIGHTPAD rows by their LOGICAL_LOAD column.
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "load/#/pad", UriType.LOGICAL_LOAD_PAD.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "load/#/pads", UriType.LIGHTPAD_LIST.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "pad/#", UriType.LIGHTPAD.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "scene/#", UriType.SCENE.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "scene/#/settings", UriType.SCENE_SETTING_LIST.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "scene_setting/#", UriType.SCENE_SETTING.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "event/#", UriType.EVENT.ordinal());
        // The three ble_ routes are answered from the BLE reader's connections rather than from
        // SQLite tables, and only query handles them.
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "ble_lightpads", UriType.BLE_LIGHTPAD_LIST.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "ble_lightpad/#", UriType.BLE_LIGHTPAD.ordinal());
        PlumProvider.URI_MATCHER.addURI("com.syvotro.provider", "ble_lightpad/#/wifi", UriType.BLE_LIGHTPAD_WIFI.ordinal());
    };
    
    /**
     * User ID handler.
     */
    private AuthManager authManager;
    
    /**
     * Sends lightpad commands.
     */
    private ApiClient apiClient;
    
    /**
     * Current status of app-server interaction.
     */
    private CloudSync cloudSync = null;
    
    /**
     * Tracks lightpad state.
     */
    private LightpadController lightpadController = null;
    
    /**
     * Handles lightpad discovery.
     */
    private LightpadDiscovery lightpadDiscovery = null;
    
    /**
     * Handles creation of entities (houses, lightpads, etc.)
     */
    private InsertHandler entityInserter = null;
    
    /**
     * Handles updates to entities (houses, lightpads, etc.)
     */
    private UpdateHandler entityUpdater = null;
    
    /**
     * Handles deleting entities (houses, lightpads, etc.).
     */
    private DeleteHandler entityDeleter = null;
    
    /**
     * Manages Bluetooth LE connections to lightpads.
     */
    private EntityReader entityReader = null;
    
    /**
     * Handles user registration and password resets.
     */
    private UserHandler userHandler = null;
    
    /**
     * Opens the provider database, creating or upgrading it as needed.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Constructor uses default cursor factory.
         */
        DatabaseHelper(Context context)
        {
            // Passes a null cursor factory. A stored version other than DATABASE_VERSION makes the
            // helper call onUpgrade when the database is opened.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database)
        {
            // Delegates to the outer class so that first creation and the upgrade path build the
            // same schema.
            createAllTables(database);
        }
        
        @Override
        public void onOpen(SQLiteDatabase database)
        {
            // Reset status of all lightpads
            ContentValues values = new ContentValues();
            // Every time the database opens, the connection column of every LIGHTPAD row is set to
            // 3 and its port to 0. Each process therefore starts from the same stored lightpad
            // state, whatever an earlier run left behind.
            values.put("connection", 3);
            values.put("port", 0);
            // onOpen may be handed a read-only database, in which case a writable one is fetched
            // from this helper before the update runs.
            SQLiteDatabase databaseToUpdate = database.isReadOnly() ? getWritableDatabase() : database;
            databaseToUpdate.update("LIGHTPAD", values, null, null);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            // Any version change drops every table and recreates it, so all stored rows are lost
            // rather than migrated. This applies whether the version number rises or falls.
            dropAllTables(database);
        }
    }
    
    /**
     * Removes all rows from all tables.
     * 
     * @param database the database
     */
    private static void deleteAllRows(final SQLiteDatabase database)
    {
        // Empties each table but keeps its schema. release() uses this so that the next login
        // starts with no rows.
        for (Model table : ObjectSchema.getInstance().tables)
            database.delete(table.getTableName(), null, null);
    }
    
    /**
     * Drops all tables and re-creates them by calling {@link PlumProvider#createAllTables}.
     * 
     * @param database the database
     */
    private static void dropAllTables(final SQLiteDatabase database)
    {
        // IF EXISTS lets the drop succeed even when a table from the current schema list was never
        // created in the old database.
        for (Model table : ObjectSchema.getInstance().tables)
            database.execSQL("DROP TABLE IF EXISTS " + table.getTableName() + ";");
        // Recreates from the current schema straight after the drops, so the helper hands back a
        // complete, empty database.
        createAllTables(database);
    }
    
    /**
     * Creates all tables, as defined in the passed schema.
     * 
     * @param database the database
     */
    private static void createAllTables(final SQLiteDatabase database)
    {
        // Tables are created in the order of ObjectSchema's tables list, with each statement built
        // from its Model by createTableSql.
        for (Model table : ObjectSchema.getInstance().tables)
            database.execSQL(ObjectSchema.getInstance().createTableSql(table));
    }
    
    /**
     * Creates provider handlers on successful login.
     */
    private void initManagers()
    {
        // Builds the handlers under the provider's monitor, the same lock that notifyEntityChange
        // and release take. A concurrent notifyEntityChange therefore sees lightpadController and
        // lightpadDiscovery either both set or both still null.
        synchronized(this)
        {
            entityInserter = new InsertHandler(this, database);
            entityUpdater = new UpdateHandler(this, database);
            entityDeleter = new DeleteHandler(this, database);
            lightpadController = new LightpadController(this, database);
            lightpadDiscovery = new LightpadDiscovery(this, database);
            entityReader = new EntityReader(this, database);
        }
        // The discovery broadcast is sent after the lock is released, once every handler exists
        // and can react to what discovery reports.
        lightpadDiscovery.sendBroadcast();
    }

    /**
     * Gets the API client.
     * 
     * @return the API client
     */
    ApiClient getApiClient()
    {
        // Set in onCreate, so this returns null only before the provider has been created.
        return this.apiClient;
    }
    
    /**
     * Sends change notification for a given URI.
     * 
     * @param uri the URI to notify of a change
     */
    void notifyUri(Uri uri)
    {
        // getContext() is null before the provider is attached, and the notification is then
        // skipped.
        if (this.getContext() != null)
            this.getContext().getContentResolver().notifyChange(uri, null);
    }
    
    /**
     * Invalidates the lightpad controller's record of a changed lightpad.
     * 
     * @param model the model type of the changed entity
     * @param entityId ID of the changed entity
     */
    void notifyLightpadChange(Model model, int entityId)
    {
        // Only changes to the lightpads table reach the controller, and only after login has
        // created it. The changed lightpad's entry in the controller is dropped through
        // disconnect.
        if (this.lightpadController != null)
            if (model.getTableName().equals(ObjectSchema.getInstance().lightpads.getTableName()))
                this.lightpadController.disconnect(entityId);
    }
    
    /**
     * Sends change notification for a given database change.
     * 
     * @param model the model type of the changed entity
     * @param entityId ID of the changed entity
     * @param parentId for contructing list URIs, the ID of parent entity
     */
    void notifyEntityChange(Model model, int entityId, int parentId)
    {
        // Compares against the schema's lightpads Model by identity. Under the lock, the
        // controller connects to the lightpad by id and discovery looks for it, so release cannot
        // set either handler to null between the check and the two calls.
        if (model == ObjectSchema.getInstance().lightpads)
        {
            synchronized(this)
            {
                if (this.lightpadController != null)
                {
                    this.lightpadController.connectById(entityId);
                    this.lightpadDiscovery.discoverLightpad(entityId);
                }
            }
        }
        
        // Object names must match database object names here
        final Uri[] uris = new Uri[2];
        // The string cases must equal the values getTableName returns. For example, a ROOM change
        // with entityId 5 and parentId 2 yields house/2/rooms and room/5, so observers of both the
        // list and the item are told.
        switch (model.getTableName())
        {
            // The house list URI carries no parent, so parentId is not used for houses.
            case "HOUSE":
                uris[0] = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "houses");
                uris[1] = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/" + entityId);
                break;
                
            case "ROOM":
                uris[0] = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                                               "house/" + parentId + "/rooms");
                uris[1] = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "room/" + entityId);
                break;
                
            case "LOGICAL_LOAD":
                uris[0] = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                                               "room/" + parentId + "/loads");
                uris[1] = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + entityId);
                break;
                
            // For lightpads, parentId is the logical load id, which matches the load/#/pads list
            // route.
            case "LIGHTPAD":
                uris[0] = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                                               "load/" + parentId + "/pads");
                uris[1] = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "pad/" + entityId);
                break;
                
            case "SCENE":
                uris[0] = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                                               "house/" + parentId + "/scenes");
                uris[1] = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "scene/" + entityId);
                break;

            case "SCENE_SETTING":
                uris[0] = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                                               "scene/" + parentId + "/settings");
                uris[1] = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                                               "scene_setting/" + entityId);
                break;
                
            // USER and every other table, including EVENTS, build no URIs and return here. Any
            // lightpad controller work above has already run by this point.
            case "USER":
            default:
                return;
        }
        
        // Both the list URI and the item URI are notified, with no observer excluded.
        if (this.getContext() != null)
            for (final Uri uri : uris)
                this.getContext().getContentResolver().notifyChange(uri, null);
    }
    
    /**
     * Gets user account management object.
     * 
     * @return the authentication manager
     */
    AuthManager getAuthManager()
    {
        // Created in onCreate; query, insert, update, delete and call() read it without a null
        // check.
        return this.authManager;
    }
    
    /**
     * Gets the cloud sync.
     * 
     * @return the cloud sync
     */
    CloudSync getCloudSync()
    {
        // May be null only before onCreate has run.
        return this.cloudSync;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        // result starts at -9 and keeps that value when the method name matches no case or a
        // branch's preconditions fail. Every path ends by storing result under "result" in the
        // returned Bundle, which may also carry a "log" string.
        int result = -9;
        final Bundle response = new Bundle();
        
        // Switching on a String means a null method name throws NullPointerException before any
        // case runs.
        switch (method)
        {
            case "login":
            {
                // Login is attempted only while logged out; calling it while already authenticated
                // returns -2 and changes nothing.
                if (!this.authManager.isAuthenticated())
                {
                    String email = null;
                    String password = null;
                    // With extras null both credentials stay null and the session-restore path
                    // runs. If exactly one of the two is present, neither call is made and result
                    // stays -9.
                    if (extras != null)
                    {
                        email = extras.getString("email");
                        password = extras.getString("password");
                    }
                    
                    // Either log user in, or try to restore session
                    if (email != null && password != null)
                        result = this.authManager.addToken(email, password);
                    else if (email == null && password == null)
                        result = this.authManager.restoreSession();
                    
                    // On successful login or session restoration, perform other setup
                    if (this.authManager.isAuthenticated())
                        this.initManagers();
                }
                else
                {
                    // -2 signals that a user is already logged in.
                    result = -2;
                }
                break;
            }
                
            case "logout":
            {
                // Only the auth manager is told; this branch does not itself clear the handlers
                // that initManagers created.
                result = this.authManager.logout();
                break;
            }
                
            case "register":
            {
                // Registration needs a logged-out state and a non-null extras bundle; otherwise
                // only a debug line is logged and result stays -9.
                if (!this.authManager.isAuthenticated() && extras != null)
                {
                    // Attempt to create the new user
                    final String email = extras.getString("email");
                    final String password = extras.getString("password");
                    final String firstName = extras.getString("name");
                    if (email != null && password != null && firstName != null)
                    {
                        // The handlers are built only when createUser returns 0. Any other code is
                        // passed back unchanged.
                        result = this.userHandler.createUser(email, password, firstName);
                        if (result == 0)
                            this.initManagers();
                    }
                    else
                    {
                        // A missing email, password or name leaves result at -9.
                        Log.e("PlumProvider", "Required value is null");
                    }
                }
                else
                {
                    Log.d("PlumProvider", "Cannot register while authenticated or without extras");
                }
                break;
            }
                
            case "request_password_reset":
            {
                // A reset request is accepted only while logged out. A missing email leaves result
                // at -9.
                if (!this.authManager.isAuthenticated() && extras != null)
                {
                    final String email = extras.getString("email");
                    if (email != null)
                        result = this.userHandler.requestPasswordReset(email);
                }
                break;
            }
                
            case "password_reset":
            {
                // Both email and the new password must be present; otherwise result stays -9.
                if (!this.authManager.isAuthenticated() && extras != null)
                {
                    final String email = extras.getString("email");
                    final String password = extras.getString("password");
                    if (email != null && password != null)
                        result = this.userHandler.resetPassword(email, password);
                }
                break;
            }
                
            case "refresh":
            {
                // Both helpers are checked for null independently, and result is 0 once
                // authenticated even when neither exists.
                if (this.authManager.isAuthenticated())
                {
                    if (this.cloudSync != null)
                        this.cloudSync.throttledSync();
                    if (this.lightpadDiscovery != null)
                        this.lightpadDiscovery.sendBroadcast();
                    result = 0;
                }
                break;
            }
                
            case "trigger":
            {
                if (this.authManager.isAuthenticated() && extras != null)
                {
                    // A missing ENTITY_ID arrives as -1, and triggerScene decides the outcome for
                    // that value.
                    final int entityId = extras.getInt(PlumProvider.Extra.ENTITY_ID, -1);
                    result = LightpadQueries.triggerScene(this, this.database, entityId);
                }
                break;
            }
            
            case "start_ble":
            {
                if (this.authManager.isAuthenticated() && extras != null)
                {
                    // No default is given here, so a missing ENTITY_ID yields Bundle's default int
                    // 0 as the house id.
                    final int houseId = extras.getInt(Extra.ENTITY_ID);
                    result = this.entityReader.startScan(houseId);
                }
                break;
            }
                
            case "stop_ble":
            {
                if (this.authManager.isAuthenticated())
                    result = this.entityReader.stopScan();
                break;
            }
                
            case "open_ble":
            {
                if (this.authManager.isAuthenticated() && extras != null)
                {
                    // Unlike start_ble, a missing id becomes -1. An id with no BLE connection
                    // gives -3.
                    final int lightpadId = extras.getInt(Extra.ENTITY_ID, -1);
                    LightpadBleConnection connection = this.entityReader.findById(lightpadId);
                    if (connection != null)
                        result = connection.connect();
                    else
                        result = -3;
                }
                break;
            }
                
            case "close_ble":
            {
                // With extras, only the named connection is closed, and -3 is returned if none
                // exists. Without extras, every connection is closed and result is never assigned,
                // so it stays -9.
                if (this.authManager.isAuthenticated())
                {
                    if (extras != null)
                    {
                        final int lightpadId = extras.getInt(Extra.ENTITY_ID, -1);
                        LightpadBleConnection connection = this.entityReader.findById(lightpadId);
                        if (connection != null)
                            result = connection.disconnect();
                        else
                            result = -3;
                    }
                    else
                    {
                        this.entityReader.disconnectAll();
                    }
                }
                break;
            }
            
            case "join_wifi":
            {
                if (this.authManager.isAuthenticated() && extras != null)
                {
                    final int lightpadId = extras.getInt(Extra.ENTITY_ID, -1);
                    // The auth method is read under the key "hint" and may be null; it is passed
                    // through as is.
                    final String ssid = extras.getString(Extra.WIFI_SSID);
                    final String password = extras.getString(Extra.WIFI_PASSWORD);
                    final String authMethod = extras.getString(Extra.WIFI_AUTH_METHOD);
                    
                    // Both ssid and password are required; without either, -9 is returned before
                    // any connection is looked up.
                    if (ssid == null || password == null)
                    {
                        result = -9;
                    }
                    else
                    {
                        LightpadBleConnection connection = this.entityReader.findById(lightpadId);
                        if (connection != null)
                            result = (connection.configureWifi(ssid, password, authMethod) ? 0 : -1);
                        else
                            result = -3;
                    }
                }
                break;
            }
                
            case "provision":
            {
                if (this.authManager.isAuthenticated() && extras != null)
                {
                    // Provisioning reads the literal keys "lpid" and "llid" rather than the Extra
                    // constants, with -1 for each when absent.
                    final int lightpadId = extras.getInt("lpid", -1);
                    final int logicalLoadId = extras.getInt("llid", -1);
                    // An explicit "is-dimmer" value wins. Otherwise the flag is looked up from the
                    // logical load in the database, even when that id is -1.
                    final boolean isDimmer;
                    // The caller may pass the dimmer flag; otherwise it is looked up
                    if (extras.containsKey("is-dimmer"))
                        isDimmer = extras.getBoolean("is-dimmer");
                    else
                        isDimmer = LightpadQueries.isDimEnabled(this.database, logicalLoadId);
                    
                    // The lightpad must have an open BLE connection in the reader; otherwise -3 is
                    // returned.
                    LightpadBleConnection connection = this.entityReader.findById(lightpadId);
                    if (connection != null)
                        result = connection.provision(logicalLoadId, isDimmer);
                    else
                        result = -3;
                }
                break;
            }
                
            case "get_logs":
            {
                // Unlike the BLE branches, log retrieval checks only that extras are present, not
                // whether the user is authenticated.
                if (extras != null)
                {
                    Log.d("PlumProvider", "Upload Logs requested");
                    // ENTITY_ID is the local lightpad row id. The stored value read from that row
                    // is sent to the API as "lpid", and null means no row was found, which gives
                    // -3.
                    final int entityId = extras.getInt(PlumProvider.Extra.ENTITY_ID, -1);
                    
                    // Get lightpadId of lightpad
                    final String lightpadId = LightpadQueries.queryColumnValue(this.database,
                        ObjectSchema.getInstance().lightpads, entityId);
                        
                    // Check if lightpad exists
                    if (lightpadId == null)
                    {
                        Log.d("PlumProvider", "Lightpad " + entityId + " not found");
                        result = -3;
                    }
                    else
                    {
                        try
                        {
                            // The request body has a single field, "lpid", holding the value read
                            // from the database.
                            final JSONObject json = new JSONObject();
                            json.put("lpid", lightpadId);
                            
                            // The gzipped-logs command goes through the API client for this
                            // entity. The returned Pair is then reduced to one int code by
                            // ErrorHandler.mapResult.
                            Pair<Integer, String> requestResult = this.apiClient.sendLightpad(
                                PlumRequest.LightpadCommand.getLightpadLogsGzipped, entityId, json);
                            // The log text, the Pair's second value, is added under "log" only
                            // when the mapped code is 0 and the Pair is non-null.
                            result = ErrorHandler.mapResult(requestResult);
                            
                            // Logs were retrieved
                            if (result == 0 && requestResult != null)
                                response.putString("log", requestResult.second);
                        }
                        catch (JSONException e)
                        {
                            Log.e("PlumProvider", "JSON exception");
                            // -8 is returned when the JSON body cannot be built.
                            result = -8;
                        }
                    }
                }
                break;
            }
                
            case "glow-pad":
            {
                // Readiness is checked through entityUpdater rather than the auth manager, so this
                // works only after initManagers has run.
                if (extras != null && this.entityUpdater != null)
                {
                    if (!extras.containsKey(PlumProvider.Extra.ENTITY_ID))
                    {
                        // -7 means the entity id is missing. The break inside the if exits the
                        // whole switch case.
                        result = -7;
                        break;
                    }
                    
                    // Colour components default to 0 when absent, and intensity defaults to 1.0.
                    final int red = extras.getInt(PlumProvider.Extra.RED);
                    final int green = extras.getInt(PlumProvider.Extra.GREEN);
                    final int blue = extras.getInt(PlumProvider.Extra.BLUE);
                    final int white = extras.getInt(PlumProvider.Extra.WHITE);
                    final float intensity = extras.getFloat(PlumProvider.Extra.GLOW_INTENSITY, 1.0f);
                    
                    // Here ENTITY_ID names a logical load, while blink-pad reads the same key as a
                    // lightpad id.
                    final int logicalLoadId = extras.getInt(PlumProvider.Extra.ENTITY_ID);
                    result = this.entityUpdater.setLogicalLoadGlow(logicalLoadId, red, green, blue, white, intensity);
                }
                break;
            }
                
            case "blink-pad":
            {
                if (extras != null && this.entityUpdater != null)
                {
                    if (!extras.containsKey(PlumProvider.Extra.ENTITY_ID))
                    {
                        result = -7;
                        break;
                    }
                    
                    final int lightpadId = extras.getInt(PlumProvider.Extra.ENTITY_ID);
                    // A blink is a fixed glow: red, green and blue at 0, white at 255, intensity
                    // 1.
                    result = this.entityUpdater.setLightpadGlow(lightpadId, 0, 0, 0, 255, 1f);
                }
                break;
            }
                
            case "bind-gesture":
            {
                if (extras != null && this.entityInserter != null)
                {
                    // A missing "lpid" defaults to -1 and fails the check below, so result stays
                    // -9. The same happens when "llid" is not an int array.
                    final int lightpadId = extras.getInt("lpid", -1);
                    final int[] logicalLoadIds = extras.getIntArray("llid");
                    if (lightpadId >= 0 && logicalLoadIds != null)
                    {
                        // Every binding made here uses the gesture name "T2".
                        result = this.entityInserter.createGesture(lightpadId, "T2", logicalLoadIds);
                    }
                }
                break;
            }
                
            case "create-scene":
            {
                if (extras != null && this.entityInserter != null)
                {
                    // Every input must be present: house and fade default to -1 and must be
                    // non-negative, so a fade of 0 is allowed. The name, ids and levels must be
                    // non-null; any gap gives -7.
                    final int houseId = extras.getInt(PlumProvider.Extra.HOUSE, -1);
                    final String sceneName = extras.getString(PlumProvider.Extra.SCENE_NAME);
                    final int delayInMillis = extras.getInt(PlumProvider.Extra.FADE, -1);
                    final int[] persistedIds = extras.getIntArray(PlumProvider.Extra.LOGICAL_LOAD);
                    final int[] levels = extras.getIntArray(PlumProvider.Extra.LEVEL);
                    
                    if (houseId >= 0 && sceneName != null && delayInMillis >= 0 &&
                        persistedIds != null && levels != null)
                    {
                        // Convert persisted IDs and levels to usable array type
                        SparseIntArray idLevels = LightpadQueries.toSparseArray(persistedIds, levels);
                        if (idLevels != null)
                            result = this.entityInserter.createScene(houseId, sceneName, delayInMillis, idLevels);
                        else
                            result = -7;
                    }
                    else
                    {
                        result = -7;
                    }
                }
                break;
            }
                
            case "update-scene":
            {
                if (extras != null && this.entityUpdater != null)
                {
                    // The same rules as create-scene apply, with ENTITY_ID naming the scene to
                    // change instead of a house.
                    final int entityId = extras.getInt(PlumProvider.Extra.ENTITY_ID, -1);
                    final String sceneName = extras.getString(PlumProvider.Extra.SCENE_NAME);
                    final int delayInMillis = extras.getInt(PlumProvider.Extra.FADE, -1);
                    final int[] persistedIds = extras.getIntArray(PlumProvider.Extra.LOGICAL_LOAD);
                    final int[] levels = extras.getIntArray(PlumProvider.Extra.LEVEL);

                    if (entityId >= 0 && sceneName != null && delayInMillis >= 0 &&
                        persistedIds != null && levels != null)
                    {
                        // Convert persisted IDs and levels to usable array type
                        final SparseIntArray idLevels = LightpadQueries.toSparseArray(persistedIds, levels);
                        if (idLevels != null)
                            result = this.entityUpdater.updateScene(entityId, sceneName, delayInMillis, idLevels);
                        else
                            result = -7;
                    }
                    else
                    {
                        result = -7;
                    }
                }
                break;
            }
            
            case "app-active":
            {
                // Both app-active and app-paused return 0 whether or not a user is logged in; only
                // the periodic sync flag changes.
                if (this.cloudSync != null)
                    this.cloudSync.setPeriodicSync(true);
                result = 0;
                break;
            }
                
            case "app-paused":
            {
                if (this.cloudSync != null)
                    this.cloudSync.setPeriodicSync(false);
                result = 0;
                break;
            }
        }
        
        // The result is always stored under "result", so callers can read it even when no branch
        // ran.
        response.putInt("result", result);
        return response;
    }

    /**
     * Gets the controller that tracks lightpad state.
     * 
     * @return lightpad controller
     */
    LightpadController getLightpadController()
    {
        // Null before login and after release.
        return this.lightpadController;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // The id is parsed before the URI is matched, so any URI whose second segment is not an
        // int throws NumberFormatException here. For pad/12 entityId is 12, and for houses it is
        // -1.
        final int entityId = uri.getPathSegments().size() > 1 ? Integer.parseInt(uri.getPathSegments().get(1)) : -1;
        int rows;
        // -4 is returned when logged out or before initManagers has created the deleter.
        if (!this.authManager.isAuthenticated() || this.entityDeleter == null)
            return -4;
        
        // Only single-item URIs delete anything. List, BLE and unassigned routes fall to the
        // default branch.
        switch (UriType.of(PlumProvider.URI_MATCHER.match(uri)))
        {
            case HOUSE:
                rows = this.entityDeleter.deleteHouse(entityId);
                break;
                
            case ROOM:
                rows = this.entityDeleter.deleteRoom(entityId);
                break;
                
            case LOGICAL_LOAD:
                rows = this.entityDeleter.deleteLogicalLoad(entityId);
                break;
                
            case LIGHTPAD:
                rows = this.entityDeleter.deleteLightpad(entityId);
                break;
                
            case SCENE:
                rows = this.entityDeleter.deleteScene(entityId);
                break;
                
            case EVENT:
            {
                // Event deletion removes nothing and reports 0 rows.
                Log.e("PlumProvider", "Not yet implemented: " + uri);
                rows = 0;
                break;
            }
                
            default:
                Log.e("PlumProvider", "Unknown request: " + uri);
                // -1 marks a URI type that has no delete handler.
                rows = -1;
                break;
        }
        
        return rows;
    }

    /**
     * Gets user ID of currently logged-in user.
     * 
     * @return user ID, otherwise -1
     */
    int getUserId()
    {
        // -1 is returned before onCreate has created the auth manager.
        return this.authManager != null ? this.authManager.getUserId() : -1;
    }
    
    /**
     * Gets ready to release this object: drops the handlers and deletes all table rows.
     */
    void release()
    {
        // Discovery is closed before its field is set to null, while the handler is still
        // reachable through this field.
        if (this.lightpadDiscovery != null)
            this.lightpadDiscovery.closeDiscovery();
        
        // Cleared under the same lock as initManagers and notifyEntityChange, so a concurrent
        // notification sees either the live handlers or null.
        synchronized (this)
        {
            this.lightpadDiscovery = null;
            this.lightpadController = null;
            this.entityInserter = null;
            this.entityUpdater = null;
            this.entityDeleter = null;
            this.entityReader = null;
        }
        
        // Rows in every table are removed but the schema stays, so a later login starts from empty
        // tables.
        PlumProvider.deleteAllRows(this.database);
    }
        
    @Override
    public String getType(Uri uri)
    {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        final List<String> pathSegments = uri.getPathSegments();
        
        Uri result = null;
        // Returns null unless a user is logged in, the inserter exists and values is non-null.
        if (this.authManager.isAuthenticated() && this.entityInserter != null && values != null)
        {
            int entityId;
            switch (UriType.of(PlumProvider.URI_MATCHER.match(uri)))
            {
                case HOUSE_LIST:
                    // house_name is required. location is optional; getAsString yields null when
                    // it is absent.
                    if (!values.containsKey("house_name"))
                    {
                        result = null;
                    }
                    else
                    {
                        // A non-negative id means success and produces house/<id>. A negative id
                        // is logged and null is returned.
                        entityId = this.entityInserter.createHouse(values.getAsString("house_name"),
                                                                   values.getAsString("location"));
                        if (entityId >= 0)
                            result = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/" + entityId);
                        else
                        {
                            result = null;
                            Log.d("PlumProvider", "Insert failed: " + entityId);
                        }
                    }
                    break;
                    
                case ROOM_LIST:
                    if (!values.containsKey("room_name"))
                    {
                        result = null;
                    }
                    else
                    {
                        // The parent house id comes from the path, as in house/3/rooms, where it
                        // is 3.
                        final int houseId = Integer.parseInt(pathSegments.get(1));
                        entityId = this.entityInserter.createRoom(values.getAsString("room_name"), houseId);
                        
                        if (entityId >= 0)
                            result = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "room/" + entityId);
                        else
                        {
                            result = null;
                            Log.d("PlumProvider", "Insert failed: " + entityId);
                        }
                    }
                    break;
                    
                case LOGICAL_LOAD_LIST:
                    if (!values.containsKey("logical_load_name"))
                    {
                        result = null;
                    }
                    else
                    {
                        // The room id is taken from the room/#/loads path.
                        final int roomId = Integer.parseInt(pathSegments.get(1));
                        entityId = this.entityInserter.createLogicalLoad(values.getAsString("logical_load_name"),
                                                                         roomId);
                        if (entityId >= 0)
                            result = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + entityId);
                        else
                        {
                            result = null;
                            Log.d("PlumProvider", "Insert failed: " + entityId);
                        }
                    }
                    break;
                    
                case LIGHTPAD_LIST:
                    // Both the lpid and the display name are required, and the logical load id
                    // comes from the load/#/pads path.
                    if (!values.containsKey("lpid") || !values.containsKey("name"))
                    {
                        result = null;
                    }
                    else
                    {
                        final int logicalLoadId = Integer.parseInt(pathSegments.get(1));
                        entityId = this.entityInserter.createLightpad(values.getAsString("lpid"),
                                                                      logicalLoadId,
                                                                      values.getAsString("name"));
                        if (entityId >= 0)
                        {
                            result = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "pad/" + entityId);
                        }
                        else
                        {
                            result = null;
                            Log.d("PlumProvider", "Insert failed: " + entityId);
                        }
                    }
                    break;   
                    
                default:
                    // Single-item and other URIs cannot be inserted into; they log and return
                    // null.
                    Log.e("PlumProvider", "Unknown request: " + uri);
                    result = null;
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreate()
    {
        // getWritableDatabase runs the helper's onCreate or onUpgrade as needed, then onOpen, so
        // every lightpad's connection and port are reset here when the provider starts.
        final DatabaseHelper databaseHelper = new DatabaseHelper(this.getContext());
        this.database = databaseHelper.getWritableDatabase();
        
        // These are built after the database is open because each one receives it in its
        // constructor.
        this.authManager = new AuthManager(this, this.database);
        this.apiClient = new ApiClient(this, this.database);
        // Created at startup; call()'s app-active and app-paused later switch its periodic sync on
        // or off.
        this.cloudSync = new CloudSync(this, this.database);
        
        // Handle registration if necessary
        if (this.userHandler == null)
            this.userHandler = new UserHandler(this, this.database);
        
        // Returning true tells the platform the provider started. The login-dependent handlers are
        // still null at this point.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder)
    {
        // A null or empty sort order defaults to ascending _ID.
        if (TextUtils.isEmpty(sortOrder))
            sortOrder = "_ID ASC";
        
        Cursor cursor = null;
        // Logged-out callers get a null cursor for every URI.
        if (this.authManager.isAuthenticated())
        {
            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

            final List<String> pathSegments = uri.getPathSegments();
            int logicalLoadId;
            switch (UriType.of(PlumProvider.URI_MATCHER.match(uri)))
            {
                case HOUSE_LIST:
                    queryBuilder.setTables("HOUSE");
                    // The house list is restricted to rows whose USER column equals the current
                    // user id.
                    queryBuilder.appendWhere("USER = " + this.authManager.getUserId());
                    break;
                    
                case HOUSE:
                    queryBuilder.setTables("HOUSE");
                    // The numeric path segment is appended as text into the WHERE clause; the
                    // matcher's "#" limits it to digits.
                    queryBuilder.appendWhere("_ID = " + pathSegments.get(1));
                    break;
                    
                case ROOM_LIST:
                    queryBuilder.setTables("ROOM");
                    queryBuilder.appendWhere("HOUSE = " + pathSegments.get(1));
                    break;
                    
                case SCENE_LIST:
                    queryBuilder.setTables("SCENE");
                    queryBuilder.appendWhere("HOUSE = " + pathSegments.get(1));
                    break;
                    
                case EVENT_LIST:
                    // Event routes read the EVENTS table, filtered here by house.
                    queryBuilder.setTables("EVENTS");
                    queryBuilder.appendWhere("HOUSE = " + pathSegments.get(1));
                    break;
                    
                case UNASSIGNED_PADS:
                    // Return pads where logical load is 'unassigned'
                    queryBuilder.setTables("LIGHTPAD");
                    // -1 in LOGICAL_LOAD marks a pad as unassigned; the house id in the path is
                    // not used.
                    queryBuilder.appendWhere("LOGICAL_LOAD = -1");
                    break;
                    
                case ROOM:
                    queryBuilder.setTables("ROOM");
                    queryBuilder.appendWhere("_ID = " + pathSegments.get(1));
                    break;
                        
                case LOGICAL_LOAD_LIST:
                    queryBuilder.setTables("LOGICAL_LOAD");
                    queryBuilder.appendWhere("ROOM = " + pathSegments.get(1));
                    break;
                    
                case LOGICAL_LOAD:
                    queryBuilder.setTables("LOGICAL_LOAD");
                    queryBuilder.appendWhere("_ID = " + pathSegments.get(1));
                    break;
                    
                case LOGICAL_LOAD_PAD:
                    // The pad is found through the load rather than by its own id. If the lookup
                    // gives an id with no LIGHTPAD row, the cursor is empty.
                    logicalLoadId = Integer.parseInt(pathSegments.get(1));
                    
                    // Get pad associated with specified logical load
                    final int lightpadId = LightpadQueries.findLightpadId(this.database, logicalLoadId);
                    queryBuilder.setTables("LIGHTPAD");
                    queryBuilder.appendWhere("_ID = " + lightpadId);
                    break;
                    
                case LIGHTPAD_LIST:
                    queryBuilder.setTables("LIGHTPAD");
                    queryBuilder.appendWhere("LOGICAL_LOAD = " + pathSegments.get(1));
                    break;
                    
                case LIGHTPAD:
                    queryBuilder.setTables("LIGHTPAD");
                    queryBuilder.appendWhere("_ID = " + pathSegments.get(1));
                    break;
                    
                case SCENE:
                    queryBuilder.setTables("SCENE");
                    queryBuilder.appendWhere("_ID = " + pathSegments.get(1));
                    break;
                    
                case SCENE_SETTING_LIST:
                    queryBuilder.setTables("SCENE_SETTING");
                    queryBuilder.appendWhere("SCENE = " + pathSegments.get(1));
                    break;
                    
                case SCENE_SETTING:
                    queryBuilder.setTables("SCENE_SETTING");
                    queryBuilder.appendWhere("_ID = " + pathSegments.get(1));
                    break;
                    
                case EVENT:
                    queryBuilder.setTables("EVENTS");
                    queryBuilder.appendWhere("_ID = " + pathSegments.get(1));
                    break;
                    
                case BLE_LIGHTPAD_LIST:
                    // The reader's cursor is returned directly, so selection, selectionArgs and
                    // sortOrder do not apply to BLE routes.
                    return this.entityReader.queryDevices(projection);
                    
                case BLE_LIGHTPAD:
                {
                    int bleLightpadId;
                    try
                    {
                        // A segment that does not parse as an int returns null instead of
                        // throwing.
                        bleLightpadId = Integer.parseInt(pathSegments.get(1));
                    }
                    catch (NumberFormatException e)
                    {
                        return null;
                    }
                    
                    final LightpadBleConnection connection =
                        this.entityReader.findById(bleLightpadId);
                    if (connection != null)
                        return connection.queryLightpad(projection);
                    return null;
                }
                    
                case BLE_LIGHTPAD_WIFI:
                {
                    int bleLightpadId;
                    try
                    {
                        // The wifi route parses the id the same way and returns the networks
                        // cursor of that BLE connection.
                        bleLightpadId = Integer.parseInt(pathSegments.get(1));
                    }
                    catch (NumberFormatException e)
                    {
                        return null;
                    }
                    
                    final LightpadBleConnection connection =
                        this.entityReader.findById(bleLightpadId);
                    if (connection != null)
                        return connection.queryNetworks(projection);
                    return null;
                }
                    
                case UNSUPPORTED:
                default:
                    Log.e("PlumProvider", "Unknown request: " + uri);
                    // cursor is still null here, so unmatched URIs return null.
                    return cursor;
            }

            // SQLiteQueryBuilder joins the appendWhere restriction with the caller's selection by
            // AND, so callers can narrow a route but not widen it. No grouping or having clause is
            // used.
            cursor = queryBuilder.query(this.database, projection, selection, selectionArgs, null, null,
                                        sortOrder);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        final List<String> pathSegments = uri.getPathSegments();
        // As in delete, the id is parsed before matching. For load/4/pad entityId is 4, but that
        // value is not the row being updated.
        final int entityId = pathSegments.size() > 1 ? Integer.parseInt(pathSegments.get(1)) : -1;
        
        int rows;
        // Any failed gate gives -4, the same code delete uses.
        if (this.authManager.isAuthenticated() && this.entityUpdater != null && values != null)
        {
            switch (UriType.of(PlumProvider.URI_MATCHER.match(uri)))
            {
                case HOUSE:
                    rows = this.entityUpdater.updateHouse(entityId, values);
                    break;
                    
                case ROOM:
                    rows = this.entityUpdater.updateRoom(entityId, values);
                    break;
                    
                case LOGICAL_LOAD:
                    rows = this.entityUpdater.updateLogicalLoad(entityId, values);
                    break;
                    
                case LOGICAL_LOAD_PAD:
                    // The lightpad row updated is the one found for this logical load, not an id
                    // taken from the path.
                    final int logicalLoadId = Integer.parseInt(pathSegments.get(1));
                    final int lightpadId = LightpadQueries.findLightpadId(this.database, logicalLoadId);
                    rows = this.entityUpdater.updateLightpad(lightpadId, values);
                    break;

                case LIGHTPAD:
                    rows = this.entityUpdater.updateLightpad(entityId, values);
                    break;
                    
                case EVENT:
                    Log.e("PlumProvider", "Not yet implemented: " + uri);
                    // Event updates are not performed and return -8.
                    rows = -8;
                    break;
                    
                default:
                    Log.e("PlumProvider", "Unknown request: " + uri);
                    // -7 marks a URI type that has no update handler.
                    rows = -7;
                    break;
            }
        }
        else
        {
            rows = -4;
        }

        return rows;
    }

    
    /**
     * Bundle keys shared between call() and its callers. Some call() branches use literal keys
     * instead, such as "lpid", "llid", "is-dimmer", "email" and "password".
     */
    public static class Extra
    {
        /**
         * The kind of entity this names depends on the method: glow-pad reads a logical load,
         * blink-pad and the BLE branches a lightpad, start_ble a house.
         */
        public static final String ENTITY_ID = "_ID";

        public static final String SCENE_NAME = "scene_name";
        
        /**
         * An int array paired by index with the LOGICAL_LOAD ids when scenes are created or
         * updated.
         */
        public static final String LEVEL = "level";
        
        /**
         * A float that defaults to 1.0 in glow-pad when absent.
         */
        public static final String GLOW_INTENSITY = "glowIntensity";
        
        /**
         * A scene delay in milliseconds; it must be present and at least 0.
         */
        public static final String FADE = "fade";
        
        /**
         * IDs of item selected by a user.
         */
        public static final String HOUSE = "HOUSE", LOGICAL_LOAD = "LOGICAL_LOAD";

        /**
         * The red, green, blue and white components are each read as ints and default to 0 when
         * absent.
         */
        public static final String RED = "red";

        public static final String GREEN = "green";

        public static final String BLUE = "blue";

        public static final String WHITE = "white";
        
        public static final String WIFI_SSID = "ssid";
        
        public static final String WIFI_PASSWORD = "password";

        /**
         * Read for join_wifi and may be null.
         */
        public static final String WIFI_AUTH_METHOD = "hint";
    }
}
