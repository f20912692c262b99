/*
 * Runs one Bluetooth LE session with a lightpad and exposes its state to the content provider.
 * connect() opens GATT through GattClient, and gattCallback feeds status changes and incoming data
 * back in. RequestSender turns requests into JSON lines that enqueueMessage puts on
 * pendingCommands. handler sends these one at a time, waits for a reply ending in ".\r\n" or a
 * timeout, and retries once. onData splits replies out of receiveBuffer and passes them to
 * ResponseHandler, which fills the state fields, queues follow-up requests and notifies observers;
 * queryLightpad, queryNetworks and provision read those fields.
 */
package com.syvotro.lightpad.provider;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class adds an extra layer of error handling and timeout on top of the GATT client
 * to allow a full connection to span multiple requests/responses.
 */
class LightpadBleConnection {

    /*
     * Constants
     */

    // Cluster that the lightpad should be assigned to
    private final String defaultCluster;

    // These are the messages sent internally to keep the connection alive
    private static final int MSG_CMD_TIMEOUT = 1;
    /**
     * Posted after a complete reply has been handled; it clears the command in flight so a later
     * timeout does not resend it.
     */
    private static final int MSG_CMD_RECEIVED = 2;
    /**
     * Has no case of its own in handleMessage; it only wakes the handler so the idle check at the
     * end runs and sends the next queued command.
     */
    private static final int MSG_CMD_WAITING = 3;
    /**
     * Re-posted by each requestScan, so while one is pending the lightpad is asked for a new scan
     * every SCAN_TIMEOUT_MS; provision and configureWifi remove it to stop the loop.
     */
    private static final int MSG_SCAN_REQUESTED = 4;
    /**
     * Posted by onReady. idle starts false, so commands queued before the GATT link is ready wait
     * until this arrives.
     */
    private static final int MSG_RESPONSE_RECEIVED = 5;

    // These are the timeout values.
    private static final int GATT_TIMEOUT_MS = 6000;
    private static final int SCAN_TIMEOUT_MS = 11000;

    /*
     * Connection state
     */

    private GattClient gattClient = null;
    /**
     * Cluster last reported by the lightpad. postCluster sets it to null after asking for a
     * change, so checkReady cannot report completion until a fresh config reply confirms
     * defaultCluster.
     */
    private String cluster = null;
    /**
     * Holds complete wire messages, each already ending in ".\r\n". Access is guarded by the
     * list's own monitor.
     */
    private final ArrayList<String> pendingCommands = new ArrayList<>();
    private RequestSender requestSender = new RequestSender();
    private ResponseHandler responseHandler = new ResponseHandler();
    /**
     * Never reset, so only the first queryNetworks call on a connection starts the scan loop.
     */
    private boolean networksRequested = false;

    // Associated Data
    private int lightpadId;
    private PlumProvider provider;
    private SQLiteDatabase database;
    private int houseId;
    private BluetoothDevice bluetoothDevice;

    // Interpreted status
    private int status = 0; // uninitialized
    private String debugMessage = "Uninitialized";
    /**
     * Counts received chunks; it appears only in debugMessage.
     */
    private int dataCount = 0;
    /**
     * Set by the first wifi status reply; together with a matching cluster it moves status to 5.
     */
    private boolean wifiReady = false;

    // Edge data - Used to build up the table row
    private String networksJson = null;
    private String ssid = null;
    private String ipAddress = null;
    private String wpaState = null;
    private String keyMgmt = null;
    private String error = null;
    private String uuid = null;
    private String ampqState = null;

    // Sends queued commands one at a time, retrying once when no response arrives in time
    private Handler handler = new Handler() {

        // Dispatcher state, touched only inside handleMessage: true when no command is awaiting a
        // reply.
        private boolean idle = false;
        // Command awaiting a reply. If it is non-null at timeout, it is resent once and then set
        // to null, so a second timeout moves on. For example, A times out after 6 s and is resent;
        // if 6 s pass again, the next queued command is sent.
        private String currentCommand = null;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESPONSE_RECEIVED:
                    idle = true;
                    break;

                case MSG_CMD_TIMEOUT:
                    handleTimeout();
                    if (currentCommand != null) {
                        PlumLog.debug("LightpadBle", "Retrying command");
                        synchronized (LightpadBleConnection.this) {
                            // The connection was closed meanwhile. Returning here leaves idle
                            // false and sends nothing more.
                            if (gattClient == null) {
                                return;
                            }
                            gattClient.enqueueWrite(currentCommand);
                        }
                        currentCommand = null;
                        idle = false;
                        // Arms a fresh deadline for the resent command.
                        handler.sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, GATT_TIMEOUT_MS);
                    } else {
                        idle = true;
                    }
                    break;

                // onData has already removed the pending timeout before posting this.
                case MSG_CMD_RECEIVED:
                    idle = true;
                    currentCommand = null;
                    break;

                // requestScan queues the scan and posts the next MSG_SCAN_REQUESTED, which keeps
                // the loop going.
                case MSG_SCAN_REQUESTED:
                    requestSender.requestScan();
                    break;
            }

            // Runs after every message type, so the head of the queue goes out as soon as the link
            // is idle. Commands therefore go in FIFO order, one in flight at a time.
            if (idle) {
                synchronized (pendingCommands) {
                    if (pendingCommands.size() > 0) {
                        currentCommand = pendingCommands.remove(0);
                        PlumLog.debug("LightpadBle", "Sending command");
                        // Read once: disconnect() may null the field on another thread. Locking the
                        // connection here would take the locks in the opposite order to disconnect().
                        final GattClient client = gattClient;
                        if (client == null) {
                            return;
                        }
                        client.enqueueWrite(currentCommand);
                        idle = false;
                        // Each send gets its own deadline; the reply path removes it in onData.
                        handler.sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, GATT_TIMEOUT_MS);
                    }
                }
            }
        }
    };

    /**
     * Collects chunks across onData calls until the ".\r\n" terminator. Each call takes out at
     * most one reply, and bytes after the first terminator stay here and start the next reply.
     */
    private String receiveBuffer = null;

    /**
     * Receives GattClient events and turns them into status changes, parsed replies and dispatcher
     * messages.
     */
    private GattClient.GattCallback gattCallback = new GattClient.GattCallback() {
        @Override
        public void onReady() {
            // Marks the link idle before requestConfig, so the config request, the first of the
            // session, is sent at once.
            status = 3; // connected
            notifyChanged();
            handler.sendEmptyMessage(MSG_RESPONSE_RECEIVED);
            requestSender.requestConfig();
        }

        @Override
        public void onError(int error) {
            // Disconnects first, which clears the queue and sets status 8; the lines below then
            // overwrite it with 7 so the error stays visible.
            disconnect();
            PlumLog.error("LightpadBle", "BLE Error: " + error, new Exception("GATT error reported"));
            status = 7; // error
            debugMessage = "onError(" + error + ") called";
            LightpadBleConnection.this.error = "BLE error reported (" + error + ")";
            notifyChanged();
        }

        @Override
        public void onData(byte[] data) {
            // Data arrived, so the current deadline no longer applies. It is re-armed below if the
            // reply is still incomplete.
            handler.removeMessages(MSG_CMD_TIMEOUT);
            // Uses the platform default charset, which is UTF-8 on Android.
            String part = new String(data);
            if (receiveBuffer == null) {
                receiveBuffer = part;
            } else {
                receiveBuffer += part;
            }

            // Once status reaches 5 (complete), later traffic does not drop it back to 4.
            if (status != 5) { // not complete
                status = 4; // transferring
            }
            dataCount += 1;
            debugMessage = "Data flowing (" + dataCount + ") on cluster " + cluster;
            notifyChanged();

            // For example, a buffer of {"method":"GET"}.\r\n{"me passes {"method":"GET"} to
            // handleResponse and keeps {"me.
            int index = receiveBuffer.indexOf(".\r\n");
            if (index >= 0) {
                String response = receiveBuffer.substring(0, index);
                receiveBuffer = receiveBuffer.substring(index + 3);
                responseHandler.handleResponse(response);
                // handleResponse has already run, so any follow-up requests it queued are in
                // pendingCommands when the dispatcher wakes.
                handler.sendEmptyMessage(MSG_CMD_RECEIVED);
            } else {
                handler.sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, GATT_TIMEOUT_MS);
            }
        }

        @Override
        public void onDisconnected() {
            // disconnect() sets 8 as well, but it returns -3 without doing anything when the
            // client was already released. Setting 8 here keeps the status correct in both cases.
            status = 8; // closed
            debugMessage = "onClosed called";
            notifyChanged();
            PlumLog.debug("LightpadBle", "GATT closed");
            disconnect();
        }
    };

    LightpadBleConnection(PlumProvider provider, SQLiteDatabase database, int houseId,
                          BluetoothDevice btDevice, int lightpadId) {
        // Status starts at 1 (created); gattClient stays null until connect().
        this.lightpadId = lightpadId;
        this.provider = provider;
        this.database = database;
        this.houseId = houseId;
        this.bluetoothDevice = btDevice;
        status = 1; // created
        // defaultCluster is the cluster the lightpad must report before the session counts as
        // complete; postCluster pushes it when the lightpad reports another.
        defaultCluster = provider.getApiClient().getEnvironment();
    }

    /*
     * Private Methods
     */

    private void enqueueMessage(JSONObject object) {
        // Requests are dropped when there is no client. Each message gets the same ".\r\n"
        // terminator that onData looks for in replies.
        if (gattClient != null) {
            String message = object.toString() + ".\r\n";
            synchronized (pendingCommands) {
                pendingCommands.add(message);
            }
            // Only wakes the dispatcher. The command is sent now if the link is idle, otherwise
            // when the current reply or timeout arrives.
            handler.sendEmptyMessage(MSG_CMD_WAITING);
        }
    }

    /**
     * Columns queryLightpad accepts. One unknown name makes the whole query return null.
     */
    private boolean isLightpadColumn(String column) {
        switch (column) {
            case "_ID":
            case "status":
            case "debug":
            case "ssid":
            case "ip_address":
            case "wpa_state":
            case "key_mgmt":
            case "error":
            case "uuid":
            case "ampq":
                return true;
            default:
                return false;
        }
    }

    /**
     * Columns queryNetworks accepts, checked the same way.
     */
    private boolean isNetworkColumn(String column) {
        switch (column) {
            case "_ID":
            case "ssid":
            case "bsid":
            case "security":
                return true;
            default:
                return false;
        }
    }

    private void notifyChanged() {
        // For lightpad id 7 this notifies CONTENT_URI/ble_lightpad/7, which queryLightpad
        // observers watch.
        Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "ble_lightpad/" + getLightpadId());
        provider.notifyUri(uri);
    }

    private void notifyWifiChanged() {
        // Separate URI, for example CONTENT_URI/ble_lightpad/7/wifi, so network-list observers are
        // told only when scan results change.
        Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "ble_lightpad/" + getLightpadId() + "/wifi");
        provider.notifyUri(uri);
    }

    private void handleTimeout() {
        // Set on every timeout, including the first one that triggers the retry; the next reply
        // chunk changes it back to 4.
        status = 6; // timeout
        debugMessage = "Timeout has occurred";
        notifyChanged();
        PlumLog.error("LightpadBle", "Request timeout: " + receiveBuffer, new Exception("BLE timeout"));
    }

    /*
     * Public Internal API
     */

    int connect() {
        // Shares the monitor with disconnect(). Returns 0 when a connection is started and -2 when
        // a client already exists.
        synchronized (this) {
            int result = 0;
            if (gattClient != null) {
                result = -2;
            } else {
                // The client and its callback exist before connectGatt, since the GATT events are
                // delivered to gattClient; setGatt then hands it the returned handle.
                gattClient = new GattClient(gattCallback);
                BluetoothGatt gatt = bluetoothDevice.connectGatt(provider.getContext(), false, gattClient);
                gattClient.setGatt(gatt);
                status = 2; // connecting
            }
            return result;
        }
    }

    /**
     * Needs uuid from a config reply, otherwise it returns -9. It registers the lightpad with the
     * cloud for the load, sets the load's dimming on the lightpad at ipAddress:8443, then syncs
     * and registers the lightpad with the controller. It returns -3 for a missing load, -8 for a
     * JSON failure, otherwise the mapped result of the last request sent.
     */
    int provision(int logicalLoadId, boolean withDimming) {
        int result;
        if (uuid == null) {
            result = -9;
        } else {
            // Provisioning ends the scan loop.
            handler.removeMessages(MSG_SCAN_REQUESTED);
            String llid = LightpadQueries.queryColumnValue(database, ObjectSchema.getInstance().logicalLoads, logicalLoadId);
            // A negative result is treated like a missing load id.
            int loadHouseId = LightpadQueries.queryIntColumn(database, "LOGICAL_LOAD", "HOUSE", "_ID", Integer.toString(logicalLoadId));
            if (llid == null || loadHouseId < 0) {
                result = -3;
            } else {
                try {
                    JSONObject provisioningData = new JSONObject();
                    provisioningData.put("lpid", uuid);
                    provisioningData.put("llid", llid);
                    PlumLog.debug("LightpadBle", "Provisioning!");
                    Pair<Integer, String> reply = provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.provisionLightpad, provisioningData);
                    result = ErrorHandler.mapResult(reply);
                    if (result < 0) {
                        PlumLog.error("LightpadBle", "Provisioning failed: " + ((reply != null) ? reply.second : "[null]"), new Exception("ProvisioningError"));
                    } else {
                        PlumLog.debug("LightpadBle", "Configuring load");
                        JSONObject loadConfig = new JSONObject();
                        loadConfig.put("llid", llid);
                        JSONObject loadSubObject = new JSONObject();
                        loadSubObject.put("dimEnabled", withDimming);
                        loadConfig.put("config", loadSubObject);
                        // Only runs after the cloud accepted the provisioning; it uses the IP
                        // address from the last wifi status reply.
                        reply = provider.getApiClient().sendLightpad(PlumRequest.LightpadCommand.setLogicalLoadConfig, houseId, ipAddress, 8443, loadConfig);
                        result = ErrorHandler.mapResult(reply);
                        if (result >= 0) {
                            provider.getCloudSync().sync();
                            try {
                                // Registers the lightpad with the controller at the same address
                                // and port used for the load config above.
                                provider.getLightpadController().onLightpadFound(uuid, InetAddress.getByName(ipAddress), 8443);
                            } catch (UnknownHostException e) {
                                PlumLog.error("LightpadBle", "Unknown Host Exception given IP address");
                            }
                        }
                    }
                } catch (JSONException e) {
                    PlumLog.error("LightpadBle", "JSON Exception in refresh", e);
                    result = -8;
                }
            }
        }
        return result;
    }

    /**
     * Returns one row describing this connection. A null columns array selects every supported
     * column in the default order.
     */
    Cursor queryLightpad(String[] columns) {
        if (columns != null) {
            for (String column : columns) {
                if (!isLightpadColumn(column)) {
                    return null;
                }
            }
        } else {
            columns = new String[]{"_ID",
                    "ssid",
                    "ip_address",
                    "wpa_state",
                    "key_mgmt",
                    "error",
                    "uuid",
                    "ampq",
                    "status",
                    "debug"
            };
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = cursor.newRow();
        // RowBuilder.add by column name skips columns the cursor lacks, so these calls serve any
        // requested subset.
        row.add("_ID", Integer.toString(getLightpadId()));
        row.add("status", status);
        row.add("debug", debugMessage);
        row.add("ssid", ssid);
        row.add("ip_address", ipAddress);
        row.add("wpa_state", wpaState);
        row.add("key_mgmt", keyMgmt);
        row.add("error", error);
        row.add("uuid", uuid);
        row.add("ampq", ampqState);
        return cursor;
    }

    /**
     * Stops the scan loop before sending. The result is false only when the JSON request cannot be
     * built.
     */
    boolean configureWifi(String ssid, String password, String security) {
        handler.removeMessages(MSG_SCAN_REQUESTED);
        return requestSender.sendWifiCredentials(ssid, password, security);
    }

    /**
     * Takes this monitor, then pendingCommands, the order the dispatcher avoids reversing. It
     * returns 0 when a client was closed and -3 when there was none.
     */
    int disconnect() {
        synchronized (this) {
            int result;
            if (gattClient != null) {
                PlumLog.debug("LightpadBle", "Closing connection");
                synchronized (pendingCommands) {
                    // Clearing the queue keeps later dispatches from writing to the closed client;
                    // a timeout already posted finds gattClient null and stops.
                    pendingCommands.clear();
                }
                gattClient.close();
                gattClient = null;
                status = 8; // closed
                result = 0;
            } else {
                result = -3;
            }
            return result;
        }
    }

    /**
     * Returns an empty cursor until the first scan reply arrives, and null for unknown columns or
     * unparsable scan data.
     */
    Cursor queryNetworks(String[] columns) {
        if (columns != null) {
            for (String column : columns) {
                if (!isNetworkColumn(column)) {
                    return null;
                }
            }
        } else {
            columns = new String[]{"_ID", "ssid", "bsid", "security"};
        }
        // The first call starts the repeating scan, so results appear through the /wifi
        // notification.
        if (!networksRequested) {
            networksRequested = true;
            requestSender.requestScan();
        }

        MatrixCursor cursor;
        if (networksJson == null) {
            cursor = new MatrixCursor(columns);
        } else {
            try {
                JSONObject networks = new JSONObject(networksJson);
                cursor = new MatrixCursor(columns);
                // Each key is an SSID mapped to an array. Index 0 fills bsid and index 2 fills
                // security; for example {"Home":[b,x,s]} becomes the row (id, "Home", b, s).
                for (Iterator<String> iter = networks.keys(); iter.hasNext(); ) {
                    String ssid = iter.next();
                    JSONArray descriptor = networks.getJSONArray(ssid);
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    row.add("_ID", Integer.toString(getLightpadId()));
                    row.add("ssid", ssid);
                    row.add("bsid", descriptor.getString(0));
                    row.add("security", descriptor.getString(2));
                }
            } catch (JSONException e) {
                PlumLog.debug("LightpadBle", "JSON Exception on network list: " + networksJson, e);
                cursor = null;
            }
        }
        return cursor;
    }

    int getLightpadId() {
        return lightpadId;
    }

    String getAddress() {
        return bluetoothDevice.getAddress();
    }

    /*
     * Handles the responses received from the lightpad.
     */
    private class ResponseHandler {

        /**
         * Called from both onWifiStatus and onConfigResponse because either reply can arrive last.
         * Completion needs a wifi status and the default cluster.
         */
        private void checkReady() {
            if (wifiReady && defaultCluster.equals(cluster)) {
                status = 5; // complete
                notifyChanged();
            }
        }

        private void onWifiError(JSONObject response) {
            // A reply to the POST wifi request is treated as an error report; queryLightpad
            // exposes it in the error column.
            error = response.optString("error");
            notifyChanged();
        }

        /**
         * Stores the network state the lightpad reports and clears any earlier error.
         */
        private void onWifiStatus(JSONObject response) {
            wifiReady = true;
            ssid = response.optString("ssid");
            ipAddress = response.optString("ip_address");
            wpaState = response.optString("wpa_state");
            keyMgmt = response.optString("key_mgmt");
            error = null;
            String ampqConnect = response.optString("amqp_connected");
            // Only the string "true" sets CONNECTED; any other value leaves ampqState as it was.
            if (ampqConnect != null && ampqConnect.equals("true")) {
                ampqState = "CONNECTED";
            }
            checkReady();

            // With WPA complete, an IP address and no uuid yet, it fetches config to get one.
            // Completion without an IP address is reported as status 9.
            if (wpaState.equals("COMPLETED")) {
                if (ipAddress != null && uuid == null) {
                    requestSender.requestConfig();
                } else if (ipAddress == null) {
                    PlumLog.warn("LightpadBle", "No IP address with WPA completed");
                    debugMessage = "WPA completed without IP address";
                    status = 9; // connection failure
                    notifyChanged();
                }
            }
        }

        private void onConfigResponse(JSONObject response) {
            // Stores uuid and cluster, then calls checkReady before postCluster, since postCluster
            // may null cluster when it asks for a change.
            uuid = response.optString("uuid");
            cluster = response.optString("cluster");
            debugMessage = "Config retrieved. Uuid=" + uuid + "  Cluster=" + cluster;
            notifyChanged();
            checkReady();
            requestSender.postCluster();
            // Wifi status is requested unless it already shows WPA COMPLETED with an IP address.
            if (ipAddress == null || wpaState == null || !wpaState.equals("COMPLETED")) {
                requestSender.requestWifiStatus();
            } else {
                notifyChanged();
            }
        }


        private void onNetworksResponse(JSONObject response) {
            // Kept as a raw string; queryNetworks parses it, and the /wifi URI tells observers
            // that it changed.
            networksJson = response.optString("networks");
            notifyWifiChanged();
        }

        private void onPostConfigResponse(JSONObject response) {
            PlumLog.debug("LightpadBle", "POST config response received: " + response);
            // Reads config back so the new cluster is confirmed and checkReady runs again. The
            // chain is config, a differing cluster, POST config, config again, then a matching
            // cluster.
            requestSender.requestConfig();
        }

        private void onProvisionResponse(JSONObject response) {
            requestSender.requestConfig();
        }

        /**
         * Only notices whose "type" is dhcp or amqp change state. DHCP code 200 re-requests wifi
         * status to pick up the new address; any other DHCP code is shown as debugMessage. AMQP
         * code 300 means CONNECTED and anything else means ERROR.
         */
        private void onNotice(JSONObject response) {
            String type = response.optString("method");
            if (type != null) {
                type = response.optString("type");
                if (type != null) {
                    switch (type) {
                        case "dhcp":
                            PlumLog.debug("LightpadBle", "Handling DHCP notice");
                            if (response.optInt("code") == 200) {
                                requestSender.requestWifiStatus();
                            } else {
                                debugMessage = response.toString();
                                PlumLog.warn("LightpadBle", "Lightpad Wifi notice: " + debugMessage);
                                notifyChanged();
                            }
                            break;
                        case "amqp":
                            PlumLog.debug("LightpadBle", "Handling AMPQ notice");
                            if (response.optInt("code") == 300) {
                                ampqState = "CONNECTED";
                            } else {
                                ampqState = "ERROR";
                            }
                            notifyChanged();
                            break;
                        default:
                            PlumLog.debug("LightpadBle", "Ignoring notice: " + type);
                            break;
                    }
                }
            }
        }

        /**
         * Routes a reply by its "method" and "request" fields. A reply without "method", or one
         * that is not JSON, is logged and dropped, and unknown combinations are logged only.
         */
        void handleResponse(String response) {
            PlumLog.debug("LightpadBle", "Response: " + response);
            try {
                JSONObject responseObj = new JSONObject(response);
                String method = responseObj.getString("method");
                String request = responseObj.optString("request");
                switch (method) {
                    case "GET":
                        if (request == null) {
                            throw new JSONException("Missing request");
                        }
                        switch (request) {
                            case "config":
                                onConfigResponse(responseObj);
                                break;
                            case "scan":
                                onNetworksResponse(responseObj);
                                break;
                            case "wifi":
                                onWifiStatus(responseObj);
                                break;
                            default:
                                PlumLog.error("LightpadBle", "Unhandled GET request: " + request);
                                break;
                        }
                        break;
                    case "POST":
                        if (request == null) {
                            throw new JSONException("Missing request");
                        }
                        switch (request) {
                            case "config":
                                onPostConfigResponse(responseObj);
                                break;
                            case "provisionable":
                                onProvisionResponse(responseObj);
                                break;
                            case "wifi":
                                onWifiError(responseObj);
                                break;
                            default:
                                PlumLog.error("LightpadBle", "Unhandled POST request: " + request);
                                break;
                        }
                        break;
                    case "NOTICE":
                        onNotice(responseObj);
                        break;
                    default:
                        PlumLog.debug("LightpadBle", "Unhandled method " + method);
                }
            } catch (JSONException e) {
                PlumLog.debug("LightpadBle", "JSON Exception on response (" + e + ") " + response, e);
            }
        }
    }

    /*
     * Builds the requests and queues them for sending to the lightpad.
     */
    private class RequestSender {
        /**
         * Every request builder returns false only when the JSON cannot be built; enqueueMessage
         * then decides whether the request is queued.
         */
        boolean requestWifiStatus() {
            // Request the wifi status
            JSONObject object = new JSONObject();
            try {
                object.put("method", "GET");
                object.put("request", "wifi");
                enqueueMessage(object);
                return true;
            } catch (JSONException e) {
                PlumLog.error("LightpadBle", "Unable to create JSON arguments", e);
                return false;
            }
        }

        boolean sendWifiCredentials(String ssid, String password, String security) {
            // Send out wifi credentials
            LightpadBleConnection.this.ssid = null;
            LightpadBleConnection.this.ipAddress = null;
            LightpadBleConnection.this.wpaState = null;
            LightpadBleConnection.this.keyMgmt = null;
            LightpadBleConnection.this.ampqState = null;
            LightpadBleConnection.this.notifyChanged();
            JSONObject object = new JSONObject();
            try {
                object.put("method", "POST");
                object.put("request", "wifi");
                object.put("ssid", ssid);
                object.put("password", password);
                // The security hint is sent only when a value is given.
                if (security != null) {
                    object.put("hint", security);
                }
                enqueueMessage(object);
                return true;
            } catch (JSONException e) {
                PlumLog.error("LightpadBle", "Unable to create JSON arguments", e);
                return false;
            }
        }

        boolean requestScan() {
            JSONObject object = new JSONObject();
            try {
                object.put("method", "GET");
                object.put("request", "scan");
                enqueueMessage(object);
                // One delayed message per call keeps a single repeating chain, since the handler
                // calls this method again when the message fires.
                handler.sendEmptyMessageDelayed(MSG_SCAN_REQUESTED, SCAN_TIMEOUT_MS);
                return true;
            } catch (JSONException e) {
                PlumLog.error("LightpadBle", "Unable to create JSON arguments", e);
                return false;
            }
        }

        boolean requestConfig() {
            JSONObject object = new JSONObject();
            try {
                object.put("method", "GET");
                object.put("request", "config");
                enqueueMessage(object);
                return true;
            } catch (JSONException e) {
                PlumLog.error("LightpadBle", "Unable to create JSON arguments", e);
                return false;
            }
        }

        boolean postCluster() {
            // Sends only when a reported cluster differs from defaultCluster, and returns true
            // when there is nothing to send. For example, a default of "prod" and a reported "dev"
            // send {"method":"POST","request":"config","config":{"cluster":"prod"},"lpid":uuid}.
            if (cluster != null && !cluster.equals(defaultCluster)) {
                JSONObject object = new JSONObject();
                JSONObject config = new JSONObject();
                try {
                    object.put("method", "POST");
                    object.put("request", "config");
                    config.put("cluster", defaultCluster);
                    object.put("config", config);
                    object.put("lpid", uuid);
                    enqueueMessage(object);
                    // Cleared so the session cannot complete until the lightpad confirms the new
                    // cluster in a later config reply.
                    cluster = null;
                    return true;
                } catch (JSONException e) {
                    PlumLog.error("LightpadBle", "Unable to create JSON arguments", e);
                    return false;
                }
            }
            return true;
        }
    }
}
