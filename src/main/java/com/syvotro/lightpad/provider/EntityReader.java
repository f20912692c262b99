/*
 * Collects nearby devices through a Bluetooth LE scan. The scan callback keeps only devices with
 * the expected name and an RSSI above -80, ignores addresses already seen, wraps each new device
 * in a LightpadBleConnection with the next id, and notifies the ble_lightpads content URI.
 * startScan disconnects and clears earlier results before scanning, stopScan ends the scan, and
 * queryDevices returns the current list as a cursor. The copy-on-write list lets the scan callback
 * add entries while queries iterate over a snapshot.
 */
package com.syvotro.lightpad.provider;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class for managing BLE-based interaction with the Lightpad.  Keeps the LightpadBleConnection
 * records of scanned Lightpads, responds to queries for BLE Lightpads and is a utility for
 * starting and stopping scans.
 */
class EntityReader {
    private int houseId;
    private CopyOnWriteArrayList<LightpadBleConnection> devices = new CopyOnWriteArrayList<>();
    /**
     * Ids start at 1 and are never reset, so they keep growing across scans and are not reused.
     */
    private int nextId = 1;
    private Scanner scanner;
    private PlumProvider provider;
    private SQLiteDatabase database;

    EntityReader(final PlumProvider provider, final SQLiteDatabase database) {
        this.provider = provider;
        this.database = database;
    }

    /**
     * Only these two column names are accepted; any other name in a projection makes queryDevices
     * return null.
     */
    private boolean isScanColumn(String columnName) {
        switch(columnName) {
            case "_ID":
            case "ble_address":
                return true;
            default:
                return false;
        }
    }

    private LightpadBleConnection findByAddress(final String address) {
        for (LightpadBleConnection device : devices) {
            if (device.getAddress().equals(address))
                return device;
        }
        return null;
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits. Masking with 0xFF first maps a negative byte
     * into 0..255, so bytes 0x1F and 0xA0 give "1FA0".
     */
    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    private class Scanner {
        private BluetoothAdapter adapter;

        Scanner(BluetoothAdapter adapter) {
            this.adapter = adapter;
        }

        void start() {
            adapter.startLeScan(scanCallback); }

        void stop() {
            adapter.stopLeScan(scanCallback); }

        private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                final String name = device.getName();
                // Only Lightpads with a signal stronger than -80 are taken
                if (name == null || !name.equals("Plum Lightpad") || rssi <= -80) {
                    return;
                }

                final String address = device.getAddress();
                PlumLog.debug("PlumBle", "Found device: " + address + " (" + toHex(scanRecord) + ")");
                // Repeated advertisements from one address are ignored, so each device is added
                // only once per scan.
                if (address == null || findByAddress(address) != null) {
                    return;
                }

                // Uses the houseId passed to the most recent startScan.
                devices.add(new LightpadBleConnection(provider, database, houseId, device, nextId++));
                Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "ble_lightpads");
                provider.notifyUri(uri);
            }
        };
    }

    /**
     * Returns -3 when no scan is running and 0 after stopping one. Clearing scanner is what lets
     * startScan run again.
     */
    int stopScan() {
        if (scanner == null) {
            return -3;
        }

        scanner.stop();
        scanner = null;
        return 0; }

    /**
     * Returns -3 with no adapter, -4 when the adapter is not on, -2 when a scan is already running
     * and 0 once started. houseId is stored even on failure.
     */
    int startScan(int houseId) {
        this.houseId = houseId;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return -3;
        }

        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            return -4;
        }

        if (scanner != null) {
            Log.w("PlumBle", "Scan already running");
            return -2;
        }

        // Results of the previous scan are disconnected and discarded before the new scan begins.
        for (LightpadBleConnection device : devices) {
            device.disconnect();
        }
        devices.clear();

        scanner = new Scanner(adapter);
        scanner.start();
        return 0;
    }

    Cursor queryDevices(String[] projection) {
        if (projection != null) {
            for (String colName : projection) {
                if (!isScanColumn(colName)) {
                    return null;
                }
            }
        }
        else {
            // A null projection selects both columns.
            projection = new String[] {
                "_ID",
                "ble_address"
            };
        }
        final MatrixCursor cursor = new MatrixCursor(projection);

        for (LightpadBleConnection device : devices) {
            Log.d("PlumBle", "Adding " + device.getAddress() + " to return");
            final MatrixCursor.RowBuilder builder = cursor.newRow();
            // Values are added by column name, so a column absent from the projection is skipped.
            // _ID is stored as text.
            builder.add("_ID", Integer.toString(device.getLightpadId()));
            builder.add("ble_address", device.getAddress());
        }

        return cursor;
    }

    LightpadBleConnection findById(final int lightpadId) {
        for (LightpadBleConnection device : devices) {
            if (device.getLightpadId() == lightpadId) {
                return  device;
            }
        }
        return null;
    }

    /**
     * Entries remain in the list, so findById and queryDevices still return them afterwards.
     */
    void disconnectAll() {
        for (LightpadBleConnection device : devices) {
            device.disconnect();
        }
    }
}
