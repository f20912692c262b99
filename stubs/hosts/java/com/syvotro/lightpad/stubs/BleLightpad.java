// Stand-in for a lightpad not yet on Wi-Fi, as the phone meets it over Bluetooth LE: it advertises to the LE scans of Robolectric's BluetoothAdapter shadow and answers the app's JSON frames over a shadowed GATT service.
package com.syvotro.lightpad.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Turns the phone's Bluetooth on and advertises every second (main looper time) to each running LE
 * scan. A GATT connection finds the service with TX (the app writes) and RX (the pad notifies);
 * frames are JSON ending in ".\r\n" both ways, cut to the MTU. The pad's state: its lpid, its
 * cluster (empty until the app posts one), the networks it sees, and the network it joined. On
 * POST wifi for a network it sees it joins and takes the address it was given; once on a network
 * with a cluster, it reports its link to the cloud (amqp_connected) up.
 */
public class BleLightpad {
    private static final UUID SERVICE = UUID.fromString("BA149C04-3D72-49C9-BD16-05E3276ABD36");
    private static final UUID TX = UUID.fromString("DEAD0002-BEEF-CAFF-BABE-000000000000");
    private static final UUID RX = UUID.fromString("DEAD0001-BEEF-CAFF-BABE-000000000000");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String NAME = "Plum Lightpad";

    private final String lpid;
    private final String ipAddress;
    /** SSID to [BSSID, signal dBm, security], as GET scan sends them. */
    private final JSONObject networks = new JSONObject();
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:01");
    private final Handler main = new Handler(Looper.getMainLooper());
    private String cluster = "";
    private String ssid;

    public BleLightpad(String lpid, String ipAddress) throws JSONException {
        this.lpid = lpid;
        this.ipAddress = ipAddress;
        networks.put("Home", new JSONArray().put("a4:2b:b0:11:22:01").put(-41).put("WPA2-PSK"));
        networks.put("Home-5G", new JSONArray().put("a4:2b:b0:11:22:02").put(-58).put("WPA2-PSK"));
        networks.put("Cafe", new JSONArray().put("60:38:e0:9a:00:07").put(-77).put("NONE"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        main.post(advertising);
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            // Flags, then the complete local name.
            byte[] record = new byte[5 + NAME.length()];
            record[0] = 2;
            record[1] = 1;
            record[2] = 6;
            record[3] = (byte) (NAME.length() + 1);
            record[4] = 9;
            System.arraycopy(NAME.getBytes(), 0, record, 5, NAME.length());
            for (BluetoothAdapter.LeScanCallback callback
                    : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                callback.onLeScan(device, -52, record);
            }
            main.postDelayed(this, 1000);
        }
    };

    /** A new connectGatt: offer the service, then connect a moment later. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        shadow.setGattCallback(new Link(gatt, rx, shadow.getGattCallback()));
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The pad's side of one connection: sees what the app writes, passes every event on to the app. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCharacteristic rx;
        private final BluetoothGattCallback app;
        private final StringBuilder received = new StringBuilder();
        private int mtu = 23;
        private boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic rx, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.rx = rx;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            this.mtu = mtu;
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            received.append(new String(characteristic.getValue()));
            app.onCharacteristicWrite(gatt, characteristic, status);
            for (int end; (end = received.indexOf(".\r\n")) >= 0; received.delete(0, end + 3)) {
                try {
                    answer(new JSONObject(received.substring(0, end)));
                } catch (JSONException e) {
                    throw new IllegalStateException("Bad frame: " + received, e);
                }
            }
        }

        private void answer(JSONObject in) throws JSONException {
            String method = in.getString("method");
            JSONObject out = new JSONObject().put("method", method).put("request", in.optString("request"));
            switch (method + " " + in.optString("request")) {
                case "GET config":
                    send(out.put("uuid", lpid).put("cluster", cluster));
                    break;
                case "POST config":
                    cluster = in.getJSONObject("config").getString("cluster");
                    send(out.put("config", LightpadDevice.factoryConfig().put("cluster", cluster)));
                    break;
                case "GET scan":
                    send(out.put("networks", networks));
                    break;
                case "GET wifi":
                    if (ssid == null) {
                        send(out.put("wpa_state", "SCANNING").put("amqp_connected", "false"));
                    } else {
                        send(out.put("ssid", ssid).put("ip_address", ipAddress).put("wpa_state", "COMPLETED")
                                .put("key_mgmt", networks.getJSONArray(ssid).getString(2)).put("amqp_connected", String.valueOf(!cluster.isEmpty())));
                    }
                    break;
                case "POST wifi": {
                    JSONArray network = networks.optJSONArray(in.getString("ssid"));
                    if (network == null) {
                        send(out.put("error", "No network " + in.getString("ssid")));
                    } else if (!network.getString(2).equals("NONE") && in.optString("password").length() < 8) {
                        send(out.put("error", "Password too short for " + network.getString(2)));
                    } else {
                        ssid = in.getString("ssid");
                        send(new JSONObject().put("method", "NOTICE").put("type", "dhcp").put("code", 200));
                    }
                    break;
                }
                default:
                    send(out.put("error", "Unknown request"));
            }
        }

        /** Notifies the frame on RX in pieces of mtu - 3 bytes, once the app has enabled notifications. */
        private void send(JSONObject frame) {
            byte[] bytes = (frame + ".\r\n").getBytes();
            for (int start = 0; notifying && start < bytes.length; start += mtu - 3) {
                rx.setValue(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + mtu - 3)));
                app.onCharacteristicChanged(gatt, rx);
            }
        }
    }
}
