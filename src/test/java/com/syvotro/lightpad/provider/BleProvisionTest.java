package com.syvotro.lightpad.provider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.syvotro.lightpad.TestSupport;
import com.syvotro.lightpad.stubs.BleLightpad;
import com.syvotro.lightpad.stubs.LightpadDevice;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Setting up a new pad over Bluetooth LE: the BLE stand-in, then the pad on the LAN at 127.0.0.3. */
public class BleProvisionTest extends CloudCase {
    /**
     * The pad's id; the join test expects it in the row's uuid column, and provisioning expects it
     * at the cloud and under the load.
     */
    private static final String LPID = "5b0c2f4e-8a1d-4c3b-9e6f-7d2a1b0c9e8f";
    /**
     * Set only by the provision test, so stopPad checks it for null.
     */
    private LightpadDevice lan;
    /**
     * Row id of the house, given as _ID to start_ble.
     */
    private int house;

    @Before
    public void logInWithAPadNearby() throws Exception {
        // The phone's Wi-Fi is the pad's /32 network, so discovery probes reach only the pad.
        TestSupport.wifi(3);
        register();
        house = insert("houses", "house_name", "Home");
        // The object is not kept in a field, yet the scans below find it.
        new BleLightpad(LPID, "127.0.0.3");
    }

    @After
    public void stopPad() throws Exception {
        if (lan != null) {
            lan.stop();
        }
    }

    @Test
    public void scanListsThePadOnceUntilStopped() {
        assertEquals(0, call("start_ble", "_ID", house));
        // rows joins with commas, so a pad listed twice would read
        // "C0:FF:EE:00:00:01,C0:FF:EE:00:00:01" and never match; a match means exactly one row.
        await(() -> rows("ble_lightpads", "ble_address").equals("C0:FF:EE:00:00:01"));
        // Starting a second scan while one runs gets -2, and stopping when none runs gets -3.
        assertEquals(-2, call("start_ble", "_ID", house));
        assertEquals(0, call("stop_ble"));
        assertEquals(-3, call("stop_ble"));
    }

    @Test
    public void openReachesReadyAndCloseEndsIt() {
        // The count taken before opening is the baseline, so the final check allows BLE-handler
        // threads that were already alive.
        long threads = TestSupport.threads("BLE-handler");
        int pad = open();
        // Opening a pad that is already open gets -2, and closing it twice gets -3 the second
        // time.
        assertEquals(-2, call("open_ble", "_ID", pad));
        assertEquals(0, call("close_ble", "_ID", pad));
        // A closed connection leaves the row's status at 8.
        assertEquals("8", rows("ble_lightpad/" + pad, "status"));
        assertEquals(-3, call("close_ble", "_ID", pad));
        // The connection's GATT thread ends with it.
        await(() -> TestSupport.threads("BLE-handler") <= threads);
    }

    @Test
    public void listsTheNetworksThePadSees() {
        int pad = open();
        await(() -> rows("ble_lightpad/" + pad + "/wifi", "ssid").equals("Home,Home-5G,Cafe"));
        assertEquals("WPA2-PSK,WPA2-PSK,NONE", rows("ble_lightpad/" + pad + "/wifi", "security"));
    }

    @Test
    public void joinsWifiWithSsidAndPassword() {
        int pad = open();
        // Without an ssid the join is refused with -9 before anything is sent to the pad.
        assertEquals(-9, call("join_wifi", "_ID", pad, "password", "12345678"));
        join(pad);
        assertEquals("COMPLETED", rows("ble_lightpad/" + pad, "wpa_state"));
        assertEquals(LPID, rows("ble_lightpad/" + pad, "uuid"));
    }

    @Test
    public void provisionPutsThePadUnderTheLoad() throws Exception {
        int room = insert("house/" + house + "/rooms", "room_name", "Kitchen");
        int load = insert("room/" + room + "/loads", "logical_load_name", "Ceiling");
        lan = new LightpadDevice("127.0.0.3", cloud, EMAIL, LPID);
        lan.start();
        int pad = open();
        join(pad);
        // Provisioning takes the BLE scan row id as lpid and the load's row id as llid.
        assertEquals(0, call("provision", "lpid", pad, "llid", load));

        // The load row's llid column holds the cloud's id for the load, which the cloud and the
        // pad must both report.
        String llid = rows("load/" + load, "llid");
        JSONObject world = cloud.as(EMAIL, "getWorld", new JSONObject());
        // The path takes index 0 at each level, since this account has one house, room, load and
        // pad.
        JSONObject cloudLoad = world.getJSONArray("houses").getJSONObject(0).getJSONArray("rooms").getJSONObject(0)
                .getJSONArray("loads").getJSONObject(0);
        assertEquals(llid, cloudLoad.getString("llid"));
        assertEquals(LPID, cloudLoad.getJSONArray("lightpads").getJSONObject(0).getString("lpid"));
        assertEquals(llid, lan.state().getString("llid"));
        assertEquals(LPID, rows("load/" + load + "/pads", "lpid"));
        // The pad's HTTPS port, where later commands go.
        assertEquals("8443", rows("load/" + load + "/pads", "port"));
    }

    /** Scans, opens the pad found and waits until it is ready; returns its scan id. */
    private int open() {
        assertEquals(0, call("start_ble", "_ID", house));
        await(() -> !rows("ble_lightpads", "_ID").isEmpty());
        // parseInt works only while exactly one scan row exists, since rows joins several ids with
        // commas.
        int pad = Integer.parseInt(rows("ble_lightpads", "_ID"));
        assertEquals(0, call("open_ble", "_ID", pad));
        await(() -> rows("ble_lightpad/" + pad, "status").equals("5"));
        return pad;
    }

    private void join(int pad) {
        assertEquals(0, call("join_wifi", "_ID", pad, "ssid", "Home", "password", "12345678"));
        // Both columns are checked, so the wait ends only once the row shows the pad's LAN address
        // and the status is back at 5.
        await(() -> rows("ble_lightpad/" + pad, "ip_address").equals("127.0.0.3") && rows("ble_lightpad/" + pad, "status").equals("5"));
    }

    /** Runs the main looper in steps of 100 ms of its clock, giving the GATT thread time, for at most 30 s of it. */
    private static void await(BooleanSupplier done) {
        // 300 steps of 100 ms give 30 s of looper time, but each step sleeps only 5 ms of real
        // time for the GATT thread, so a wait that times out takes about 1.5 s of wall time plus
        // the looper's work.
        for (int step = 0; step < 300 && !done.getAsBoolean(); step++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so running out of steps fails the test.
        assertTrue(done.getAsBoolean());
    }
}
