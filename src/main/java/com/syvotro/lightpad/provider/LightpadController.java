/*
 * Keeps one live JSON stream open per known device and turns its events into database updates.
 * onLightpadFound writes the found address and port into the device's LIGHTPAD row and opens a
 * LivestreamConnection if none exists. When no row matches yet, it parks the address in
 * pendingAddresses until connectById finds the row. Each connection reads events on its own socket
 * thread. Power and dimmer events pass through a throttle HandlerThread that queues metrics
 * requests via ApiClient.enqueueLightpad, and the responses write power and level back and notify
 * the provider. A connection's map entry is removed when its socket fails to open or its stream
 * ends.
 */
package com.syvotro.lightpad.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.JsonReader;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LightpadController manages interactions with the lightpad.  It creates and maintains connections
 * for live streaming information.
 * Functionality:
 *  * It keeps the addresses of found Lightpads that are not yet in the database.
 *  * It opens and maintains streaming response connections and updates
 *      the Lightpad state as appropriate based on received updates.
 */
class LightpadController {
    /**
     * Live connections by database id. Inserts and the removals after a failed open use
     * synchronized blocks on this map; plain reads rely on the concurrent map.
     */
    private final ConcurrentHashMap<Integer, LivestreamConnection> connections = new ConcurrentHashMap<>();
    /**
     * Addresses and ports by lpid, kept for devices found before their LIGHTPAD row exists.
     */
    private final HashMap<String, Pair<InetAddress, Integer>> pendingAddresses = new HashMap<>();
    private final PlumProvider provider;
    private final SQLiteDatabase database;

    LightpadController(PlumProvider provider, SQLiteDatabase database) {
        this.provider = provider;
        this.database = database;
    }

    /**
     * Creating the connection starts its socket thread and queues a first metrics request straight
     * away. The map entry is stored right after, under the lock a failed socket thread waits on.
     */
    private void addConnection(final int lightpadId, final InetAddress address) {
        synchronized (connections) {
            final LivestreamConnection connection = new LivestreamConnection(lightpadId, address);
            connections.put(lightpadId, connection);
        }
    }

    /**
     * Checks to see if a lightpad with a pending address is present in our database.  If so,
     * update the IP address and port on that lightpad and connect to it.
     * @param query A valid SQL selection for querying the lightpad database for possible matches
     */
    private void connectPending(final String query) {
        // Nothing is parked, so the database is not queried.
        if (pendingAddresses.size() == 0)
            return;

        Cursor cursor = null;
        try {
            cursor = database.query("LIGHTPAD", new String[] { "lpid" }, query, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0)
                return;

            // Only the first matching row is used. Its lpid selects the parked address, which is
            // removed before onLightpadFound runs, so that call updates the row and connects
            // instead of parking the address again.
            cursor.moveToFirst();
            final Pair<InetAddress, Integer> addressPair = pendingAddresses.get(cursor.getString(0));
            if (addressPair != null) {
                pendingAddresses.remove(cursor.getString(0));
                onLightpadFound(cursor.getString(0), addressPair.first, addressPair.second);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called when a Lightpad is found on the network.  Establishes connections with
     * Lightpads.
     *
     * @param lpid lpid of the Lightpad
     * @param address address of the detected Lightpad
     * @param port port of the detected Lightpad, or a negative value for the default port
     */
    void onLightpadFound(final String lpid, final InetAddress address, int port) {
        // A negative port means the default, for example -1 becomes 2708; this value is what gets
        // stored in the row.
        if (port < 0)
            port = 2708;

        Cursor cursor = null;
        try {
            cursor = database.query("LIGHTPAD",
                    new String[] { "_ID" }, "lpid = ?", new String[] { lpid }, null, null, null);
            PlumLog.debug("LiveStreams", "Lightpad address: " + address.toString() + ":" + port);
            if (cursor != null && cursor.moveToFirst()) {
                final int lightpadId = cursor.getInt(0);
                final ContentValues values = new ContentValues();
                values.put("ip_address", address.getHostAddress());
                values.put("port", Integer.toString(port));
                // The stored address and port are what ApiClient later reads to reach the device.
                database.update("LIGHTPAD", values, "_ID = " + lightpadId, null);
                // Avoids opening a second stream for a device that already has a map entry.
                if (!isConnected(lightpadId))
                    addConnection(lightpadId, address);
            }
            else {  // Can't do the update now - the Lightpad isn't in our database yet
                // Replaces any earlier parked address for the same lpid, so the latest one is used
                // when the row appears.
                pendingAddresses.put(lpid, new Pair<>(address, port));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * True from the moment addConnection stores the entry, including while the socket is still
     * opening, until the stream thread removes it.
     */
    boolean isConnected(final int lightpadId) { return connections.get(lightpadId) != null; }

    /**
     * Connect to a Lightpad by database ID.  Queries the database for the lpid and, if a pending
     * address for that lpid exists, connects using that address (most useful way to use this
     * method is to connect to newly found Lightpads).
     *
     * @param lightpadId ID of the Lightpad to find
     */
    void connectById(final int lightpadId) {
        connectPending("_ID = " + lightpadId);
    }

    void disconnect(final int lightpadId) {
        final LivestreamConnection connection = connections.get(lightpadId);
        if (connection != null) {
            // Only the socket is closed here; the map entry and the connection column are reset by
            // the stream thread once its read loop ends. Before the socket is assigned, this does
            // nothing.
            connection.close();
        }
    }

    /**
     * One stream per device. The socket thread parses events and the throttle thread decides when
     * to fetch metrics. It also serves as the callback for those metrics requests, which therefore
     * run on the device's LightpadWorker thread.
     */
    private class LivestreamConnection implements ApiClient.ResponseCallback {
        private final int lightpadId;
        private final String lpid;
        private Socket socket = null;
        private HandlerThread throttleThread = new HandlerThread("LivestreamThrottle");
        private Handler handler = null;
        private final int updateMessage = 1;
        private final int resetMessage = 2;
        /**
         * pending and repeatRequested are read and written only inside the throttle callback, so
         * only the throttle thread touches them.
         */
        private boolean pending = false;
        private boolean repeatRequested = false;
        private final int logicalLoadId, roomId;
        private final String logicalLoadName;

        LivestreamConnection(final int lightpadId, final InetAddress address) {
            this.lightpadId = lightpadId;

            // Ids and names are read on the calling thread before any thread starts, so both
            // threads see fixed values.
            lpid = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().lightpads, this.lightpadId);
            logicalLoadId = LightpadQueries.queryIntColumn(database, "LIGHTPAD",
                    "LOGICAL_LOAD", "_ID", Integer.toString(this.lightpadId));
            roomId = LightpadQueries.queryIntColumn(database, "LOGICAL_LOAD",
                    "ROOM", "_ID", Integer.toString(logicalLoadId));
            logicalLoadName = LightpadQueries.queryStringColumn(database, "LOGICAL_LOAD",
                    "logical_load_name", "_ID", Integer.toString(logicalLoadId));

            throttleThread.start();
            // callback is a field initializer, so it is already set when the constructor body
            // builds the Handler.
            handler = new Handler(throttleThread.getLooper(), callback);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final JsonReader reader;
                    try {
                        // Opening the socket happens on the new thread, so the constructor returns
                        // without waiting on the network.
                        socket = new Socket(address, 2708);
                        reader = new JsonReader(new InputStreamReader(socket.getInputStream()));
                        reader.setLenient(true);
                    } catch (NoRouteToHostException nre) {
                        PlumLog.debug("LiveStreams", "No route to host");
                        // No updates will arrive, so the throttle thread is stopped and the entry
                        // removed.
                        throttleThread.quitSafely();
                        synchronized (connections) {
                            connections.remove(lightpadId);
                        }
                        return;
                    } catch (IOException ie) {
                        PlumLog.error("LiveStreams", "IO exception opening LiveStream (" + ie + ")");
                        throttleThread.quitSafely();
                        synchronized (connections) {
                            connections.remove(lightpadId);
                        }
                        return;
                    }

                    ContentValues values = new ContentValues();
                    // The connection column is set to 2 once the stream is open and to 1 after it
                    // ends, with a notification each time.
                    values.put("connection", Integer.valueOf(2));
                    database.update("LIGHTPAD", values, "_ID = " + lightpadId, null);
                    provider.notifyEntityChange(ObjectSchema.getInstance().lightpads, lightpadId, logicalLoadId);
                    PlumLog.debug("LiveStreams", "Connection established to lightpad " + lightpadId);

                    boolean success = true;
                    // Each read parses one JSON value into ContentValues; a null result or an
                    // IllegalStateException ends the loop.
                    while (success) {
                        try {
                            ContentValues data = JsonParser.readValues(null, reader);
                            if (data == null) {
                                success = false;
                            }
                            else {
                                handleUpdate(data);
                            }
                        } catch (IllegalStateException ise) {
                            PlumLog.debug("LiveStreams", "Invalid data received from lightpad. Disconnecting.", ise);
                            break;
                        }
                    }

                    try {
                        reader.close();
                        socket.close();
                    } catch (IOException ie) {
                        PlumLog.debug("LiveStreams", "Error closing mSocket", ie);
                    }

                    values.put("connection", Integer.valueOf(1));
                    database.update("LIGHTPAD", values, "_ID = " + lightpadId, null);
                    provider.notifyEntityChange(ObjectSchema.getInstance().lightpads, lightpadId, logicalLoadId);
                    PlumLog.debug("LiveStreams", "Connection lost to lightpad " + lightpadId);
                    // Removing the entry lets a later onLightpadFound open a new stream;
                    // quitSafely lets any already due throttle message finish first.
                    connections.remove(lightpadId);
                    throttleThread.quitSafely();
                }
            }).start();

            // Queues a first metrics request straight away, without waiting for the socket.
            requestMetrics();
        }

        private void handleUpdate(final ContentValues update) {
            final String type = update.getAsString("type");
            if (type != null) {
                // Only power and dimmerchange events trigger a metrics fetch; configchange and
                // pirSignal are ignored, and other types are logged.
                switch (type) {
                    case "power":
                    case "dimmerchange":
                        if (handler != null) {
                            handler.sendEmptyMessage(updateMessage);
                        }
                        break;
                    case "configchange":
                    case "pirSignal":
                        break;
                    default:
                        PlumLog.warn("LiveStreams", "Unhandled update type: " + type);
                        PlumLog.warn("LiveStreams", "  Content: " + update);
                        break;
                }
            }
        }

        private void updateLogicalLoadField(final String fieldName, final int value) {
            if (logicalLoadId >= 0) {
                final ContentValues values = new ContentValues();
                values.put(fieldName, value);
                // The provider is notified only when updateOrInsertSingle returns a non-negative
                // value; a negative logicalLoadId skips the write entirely.
                if (LightpadQueries.updateOrInsertSingle(database, "LOGICAL_LOAD", values, "_ID = " + logicalLoadId, null) >= 0) {
                    provider.notifyEntityChange(ObjectSchema.getInstance().logicalLoads, logicalLoadId, roomId);
                }
            }
        }

        private void requestMetrics() {
            try {
                final JSONObject params = new JSONObject()
                        .put("lpid", lpid);
                // The enqueue result is ignored, so an unknown address silently drops the request.
                provider.getApiClient().enqueueLightpad(PlumRequest.LightpadCommand.getLightpadMetrics, lightpadId, params, this);
            } catch (JSONException je) {
                PlumLog.warn("LiveStreams", "Failure to build JSON object", je);
            }
        }

        private void updateLightpadField(final String fieldName, final int value) {
            if (lightpadId >= 0) {
                final ContentValues values = new ContentValues();
                values.put(fieldName, value);
                if (LightpadQueries.updateOrInsertSingle(database, "LIGHTPAD", values, "_ID = " + lightpadId, null) >= 0) {
                    provider.notifyEntityChange(ObjectSchema.getInstance().lightpads, lightpadId, logicalLoadId);
                }

                // Also store the summed power of all Lightpads on the aggregated Logical Load
                Cursor cursor = null;
                try {
                    cursor = database.query("LIGHTPAD",
                            new String[] { "power" },
                            "LOGICAL_LOAD" + " = " + logicalLoadId, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int loadPower = 0;
                        do {
                            loadPower += cursor.getInt(0);
                        } while (cursor.moveToNext());
                        updateLogicalLoadField("power", loadPower);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // Throttles metric requests to at most one per two seconds
        private Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case updateMessage: {
                        if (pending) {
                            repeatRequested = true;
                        }
                        else {
                            pending = true;
                            handler.sendEmptyMessageDelayed(resetMessage, 2000);
                            requestMetrics();
                        }
                        break;
                    }
                    case resetMessage: {
                        if (repeatRequested) {
                            repeatRequested = false;
                            handler.sendEmptyMessageDelayed(resetMessage, 2000);
                            requestMetrics();
                        }
                        else {
                            pending = false;
                        }
                        break;
                    }
                }
                return false;
            }
        };

        void close() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ie) {}
            }
        }

        /**
         * Handle the results of a Light Metrics API call
         */
        @Override
        public void onResponse(final int responseCode, final String result) {
            // Only a 200 response with a body is used. Both fields are read before anything is
            // written, so a body missing level leaves power unwritten too, and the JSONException
            // is logged.
            if (responseCode == HttpURLConnection.HTTP_OK && result != null) {
                try {
                    final JSONObject json = new JSONObject(result);
                    final int power = json.getInt("power");
                    final int level = json.getInt("level");
                    updateLightpadField("power", power);
                    updateLogicalLoadField("level", level);
                } catch (JSONException je) {
                    Log.e("LiveStreams", "JSON exception from QueryCallback result: " + result, je);
                }
            }
        }
    }
}
