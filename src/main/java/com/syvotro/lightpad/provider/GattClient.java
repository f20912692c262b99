/*
 * Talks to one BLE peripheral over a fixed service with a TX characteristic for writes and an RX
 * characteristic for notifications. After a connect, the GATT callbacks run in order: services are
 * discovered, the MTU is negotiated, RX notifications are enabled, and then onReady is posted.
 * enqueueWrite splits a string into MTU-sized chunks; after a delay one chunk is written, and each
 * successful write callback posts the next. All results reach the caller's GattCallback through
 * messages on one handler thread, which stops on a disconnect, an error or close.
 */
package com.syvotro.lightpad.provider;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * BLE GATT connection lifecycle: MTU negotiation, characteristic
 * notification subscription, byte-chunked writes. Callers register a
 * GattCallback to receive connection state events and RX data.
 *
 * All GATT callbacks are marshalled onto the internal handler thread;
 * GattCallback methods fire on that thread.
 */
class GattClient extends BluetoothGattCallback {

    interface GattCallback {
        void onReady();
        void onDisconnected();
        void onError(int errorCode);
        void onData(byte[] data);
    }

    /**
     * Chunks wait here until sendNextChunk writes them; adds and removes are synchronized on the
     * list.
     */
    private final ArrayList<byte[]> pendingChunks = new ArrayList<>();
    private final Handler handler;
    private final HandlerThread handlerThread;
    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic txCharacteristic = null;
    private BluetoothGattCharacteristic rxCharacteristic = null;
    /**
     * Chunk size is mtu - 3, so before negotiation writes are 29 bytes long.
     */
    private int mtu = 32;
    private boolean closed = false;
    /**
     * Set while a characteristic write is outstanding, so only one chunk is written at a time;
     * onCharacteristicWrite clears it.
     */
    private boolean writeInProgress = false;

    private static final UUID SERVICE_UUID = UUID.fromString("BA149C04-3D72-49C9-BD16-05E3276ABD36");
    private static final UUID TX_UUID = UUID.fromString("DEAD0002-BEEF-CAFF-BABE-000000000000");
    private static final UUID RX_UUID = UUID.fromString("DEAD0001-BEEF-CAFF-BABE-000000000000");
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Message codes are 1 ready, 2 RX data in obj, 3 disconnected, 4 error with the status in
     * arg1, and 5 send the next queued chunk. Codes 3 and 4 quit the thread, as does close(), so
     * later messages are not delivered.
     */
    GattClient(GattCallback callback) {
        handlerThread = new HandlerThread("BLE-handler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 1: { // initialized
                        callback.onReady();
                        break;
                    }
                    case 2: {
                        callback.onData((byte[])msg.obj);
                        break;
                    }
                    case 3: {
                        callback.onDisconnected();
                        handlerThread.quit();
                        break;
                    }
                    case 4: {
                        callback.onError(msg.arg1);
                        handlerThread.quit();
                        break;
                    }
                    case 5: {
                        sendNextChunk();
                        break;
                    }
                }
            }
        };
    }

    private void sendNextChunk() {
        // Returns silently when a write is already outstanding, when nothing is queued or before
        // discovery has found TX and a connection exists.
        if(writeInProgress || pendingChunks.size() == 0 || txCharacteristic == null || gatt == null) {
            return;
        }
        synchronized (pendingChunks) {
            byte [] chunk = pendingChunks.remove(0);
            if(chunk != null) {
                txCharacteristic.setValue(chunk);
                writeInProgress = true;
                PlumLog.debug("BleDevice", "Writing characteristic");
                if (!gatt.writeCharacteristic(txCharacteristic)) {
                    // A refused write gets no callback, so it is reported as a failed write.
                    writeInProgress = false;
                    handler.sendMessage(handler.obtainMessage(4, -1, 0));
                }
            }
        }
    }

    /**
     * Setting closed means a connection that completes later is closed at once in
     * onConnectionStateChange. A closed handle gets no more callbacks, so the handler thread is
     * quit here.
     */
    void close() {
        closed = true;
        if(gatt != null) {
            gatt.close();
            gatt = null;
        }
        handlerThread.quit();
    }

    /**
     * Only takes the handle when none is held; onConnectionStateChange still replaces it when a
     * connection completes.
     */
    void setGatt(BluetoothGatt gatt) {
        if (this.gatt == null) {
            this.gatt = gatt;
        }
    }

    boolean enqueueWrite(String value) {
        byte[] bytes = value.getBytes();
        int current = 0;
        synchronized (pendingChunks) {
            while((bytes.length - current) > 0) {
                // Each chunk is the remaining length or mtu - 3 bytes, whichever is smaller,
                // leaving room for the 3-byte ATT header: a 70-byte string at mtu 32 gives chunks
                // of 29, 29 and 12 bytes. The bytes come from the platform default charset.
                byte[] chunk = new byte[Math.min(bytes.length - current, mtu - 3)];
                System.arraycopy(bytes, current, chunk, 0, chunk.length);
                current += chunk.length;
                pendingChunks.add(chunk);
            }
        }
        // Kick an async delay before sending the first message
        handler.sendEmptyMessageDelayed(5, 1000);
        return true;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The RX reference from discovery is compared by identity, and only its changes are posted
        // as data.
        if(characteristic == this.rxCharacteristic) {
            handler.sendMessage(handler.obtainMessage(2, rxCharacteristic.getValue()));
            return;
        }
        PlumLog.debug("BleDevice", "Unexpected characteristic change: " + characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        PlumLog.debug("BleDevice", "onCharacteristicWrite: status=" + status);
        // Clearing the flag before posting message 5 lets sendNextChunk write the next chunk.
        writeInProgress = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            handler.sendMessage(handler.obtainMessage(4, status, 0));
        } else {
            handler.sendEmptyMessage(5);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        PlumLog.debug("BleDevice", "onConnectionStateChange: status=" + status + "  newState=" + newState);
        // Any non-success status is reported as an error, whatever the new state.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            handler.sendMessage(handler.obtainMessage(4, status, 0));
        } else if(newState == BluetoothProfile.STATE_CONNECTED) {
            // A close() that happened before the connection completed leaves this handle unused,
            // so it is closed here.
            if(closed) {
                gatt.close();
            } else {
                this.gatt = gatt;
                gatt.discoverServices();
            }
        } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        PlumLog.debug("BleDevice", "onMtuChanged: mtu=" + mtu + "  status=" + status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            handler.sendMessage(handler.obtainMessage(4, status, 0));
        } else {
            // Later enqueueWrite calls split data by the negotiated size; chunks already queued
            // keep their size.
            this.mtu = mtu;
            // Enable notifications on the RX characteristic
            gatt.setCharacteristicNotification(rxCharacteristic, true);
            BluetoothGattDescriptor cccd = rxCharacteristic.getDescriptor(DESCRIPTOR_UUID);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
            // onReady is posted right after the descriptor write is started.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        PlumLog.debug("BleDevice", "onServicesDiscovered: status=" + status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            PlumLog.warn("BleDevice", "onServicesDiscovered failed (" + status + ")");
            handler.sendMessage(handler.obtainMessage(4, status, 0));
        } else {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if(service != null) {
                this.txCharacteristic = service.getCharacteristic(TX_UUID);
                this.rxCharacteristic = service.getCharacteristic(RX_UUID);
            }
            // Both characteristics must exist before MTU negotiation starts; otherwise both are
            // cleared and error -1 is reported.
            if(this.txCharacteristic != null && this.rxCharacteristic != null) {
                // Below Lollipop no MTU request is made, and the default of 23 is passed straight
                // to onMtuChanged, giving 20-byte chunks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gatt.requestMtu(64);
                } else {
                    this.onMtuChanged(gatt, 23, BluetoothGatt.GATT_SUCCESS);
                }
            } else {
                Log.e("BleDevice", "Failed to get either RX or TX port");
                txCharacteristic = null;
                rxCharacteristic = null;
                handler.sendMessage(handler.obtainMessage(4, -1, 0));
            }
        }
    }
}
