package com.syvotro.lightpad.provider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.syvotro.lightpad.TestSupport;
import com.syvotro.lightpad.stubs.BleLightpad;
import com.syvotro.lightpad.stubs.CloudServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleProvisionTest {
    private static final String LPID = "5b0c2f4e-8a1d-4c3b-9e6f-7d2a1b0c9e8f";
    private final CloudServer cloud = new CloudServer();
    private ContentResolver resolver;
    private int house;

    @Before
    public void logInWithAHouseAndAPadNearby() throws Exception {
        cloud.start();
        DhcpInfo loopback = new DhcpInfo();
        loopback.ipAddress = 0x0100007f;
        loopback.netmask = -1;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(loopback);
        resolver = TestSupport.resolver();
        assertEquals(0, call("register", extras("email", "ann@example.com", "password", "secret", "name", "Ann")));
        ContentValues values = new ContentValues();
        values.put("house_name", "Home");
        house = Integer.parseInt(resolver.insert(uri("houses"), values).getLastPathSegment());
        new BleLightpad(LPID, "127.0.0.1");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void scanListsThePadOnceUntilStopped() {
        assertEquals(0, call("start_ble", id(house)));
        await(() -> rows("ble_lightpads") == 1);
        try (Cursor pads = resolver.query(uri("ble_lightpads"), null, null, null, null)) {
            pads.moveToFirst();
            assertEquals("C0:FF:EE:00:00:01", pads.getString(pads.getColumnIndex("ble_address")));
        }
        assertEquals(-2, call("start_ble", id(house)));
        assertEquals(0, call("stop_ble", null));
        assertEquals(-3, call("stop_ble", null));
    }

    @Test
    public void openReachesReadyAndCloseEndsIt() {
        int pad = open();
        assertEquals(-2, call("open_ble", id(pad)));
        assertEquals(0, call("close_ble", id(pad)));
        assertEquals("8", value(pad, "status"));
        assertEquals(-3, call("close_ble", id(pad)));
    }

    @Test
    public void listsTheNetworksThePadSees() {
        int pad = open();
        await(() -> rows("ble_lightpad/" + pad + "/wifi") == 3);
        try (Cursor networks = resolver.query(uri("ble_lightpad/" + pad + "/wifi"), null, "", null, null)) {
            StringBuilder seen = new StringBuilder();
            while (networks.moveToNext()) {
                seen.append(networks.getString(1)).append(' ').append(networks.getString(3)).append(',');
            }
            assertTrue(seen.toString(), seen.toString().contains("Home WPA2-PSK,") && seen.toString().contains("Cafe NONE,"));
        }
    }

    @Test
    public void joinsWifiWithSsidAndPassword() {
        int pad = open();
        assertEquals(-9, call("join_wifi", extras("_ID", pad, "password", "12345678")));
        assertEquals(0, call("join_wifi", extras("_ID", pad, "ssid", "Home", "password", "12345678")));
        await(() -> "127.0.0.1".equals(value(pad, "ip_address")) && "5".equals(value(pad, "status")));
        assertEquals("COMPLETED", value(pad, "wpa_state"));
        assertEquals(LPID, value(pad, "uuid"));
    }

    /** Scans, opens the pad found and waits until it is ready; returns its scan id. */
    private int open() {
        assertEquals(0, call("start_ble", id(house)));
        await(() -> rows("ble_lightpads") == 1);
        assertEquals(0, call("open_ble", id(1)));
        await(() -> "5".equals(value(1, "status")));
        return 1;
    }

    private static Uri uri(String path) {
        return Uri.withAppendedPath(PlumProvider.CONTENT_URI, path);
    }

    private int call(String method, Bundle extras) {
        return resolver.call(PlumProvider.CONTENT_URI, method, null, extras).getInt("result");
    }

    private static Bundle id(int id) {
        return extras("_ID", id);
    }

    private static Bundle extras(Object... pairs) {
        Bundle extras = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) {
                extras.putInt((String) pairs[i], (Integer) pairs[i + 1]);
            } else {
                extras.putString((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return extras;
    }

    private int rows(String path) {
        try (Cursor cursor = resolver.query(uri(path), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private String value(int pad, String column) {
        try (Cursor cursor = resolver.query(uri("ble_lightpad/" + pad), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(column));
        }
    }

    /** Runs the main looper in steps of 100 ms of its clock, giving the GATT thread time, for at most 30 s of it. */
    private static void await(BooleanSupplier done) {
        for (int step = 0; step < 300 && !done.getAsBoolean(); step++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
