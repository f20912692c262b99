package com.syvotro.lightpad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syvotro.lightpad.TestSupport;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.stubs.LightpadDevice;
import com.syvotro.lightpad.ui.settings.GesturesFragment;
import com.syvotro.lightpad.ui.settings.LightpadSettingsFragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import net.hockeyapp.android.FeedbackActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightpadUiTest {
    static final String EMAIL = AccountUiTest.EMAIL;

    @Rule
    public final Phone phone = new Phone();
    private LightpadDevice pad;

    /** Starts the lightpad stand-in on 127.0.0.2 and moves the phone's Wi-Fi there, so discovery finds it at login. */
    private void startPad(String lpid) throws Exception {
        pad = phone.pad("127.0.0.2", EMAIL, lpid);
        TestSupport.wifi(2);
    }

    /**
     * Signs up through the provider and makes a house with a room and a load "Ceiling" on the
     * given pads. Returns the row ids: house, room, load, pads.
     */
    static int[] home(Phone phone, String... pads) {
        Bundle account = new Bundle();
        account.putString("email", EMAIL);
        account.putString("password", "first-pass");
        account.putString("name", "Ana Lima");
        assertEquals(0, call(phone, "register", account));
        int[] ids = new int[3 + pads.length];
        ids[0] = RoomUiTest.insert(phone, "houses", "house_name", "Home");
        ids[1] = RoomUiTest.insert(phone, "house/" + ids[0] + "/rooms", "room_name", "Kitchen");
        ids[2] = RoomUiTest.insert(phone, "room/" + ids[1] + "/loads", "logical_load_name", "Ceiling");
        for (int i = 0; i < pads.length; i++) {
            ids[3 + i] = RoomUiTest.insert(phone, "load/" + ids[2] + "/pads", "lpid", pads[i], "name", pads[i]);
        }
        return ids;
    }

    /** Logs the provider out, then logs in on the Welcome screen: the app loads the account from the cloud. */
    static void logIn(Phone phone) throws InterruptedException {
        assertEquals(0, call(phone, "logout", null));
        phone.tap("login");
        phone.type("email", EMAIL);
        phone.type("password", "first-pass");
        phone.tap("apply");
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof HouseTabsFragment && phone.text().contains("Ceiling")));
    }

    static int call(Phone phone, String method, Bundle extras) {
        return phone.activity.getContentResolver().call(PlumProvider.CONTENT_URI, method, null, extras).getInt("result");
    }

    /** The house as the cloud holds it. */
    static JSONObject cloudHouse(Phone phone) {
        try {
            return phone.cloud.as(EMAIL, "getWorld", new JSONObject()).getJSONArray("houses").getJSONObject(0);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The load as the cloud holds it, or null. */
    private JSONObject cloudLoad() {
        return cloudHouse(phone).optJSONArray("rooms").optJSONObject(0).optJSONArray("loads").optJSONObject(0);
    }

    /** The config, or with key "" the whole, of the load's pad n as the cloud holds it. */
    private JSONObject cloudPad(int n, String key) {
        JSONObject pad = cloudLoad().optJSONArray("lightpads").optJSONObject(n);
        return key.isEmpty() ? pad : pad.optJSONObject(key);
    }

    /** The glow or config the pad stand-in holds. */
    private JSONObject padState(String key) {
        try {
            return pad.state().getJSONObject(key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private int firstId(String path) {
        try (Cursor cursor = phone.activity.getContentResolver().query(Uri.withAppendedPath(PlumProvider.CONTENT_URI, path), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
        }
    }

    private int padLevel() {
        try {
            return pad.state().getInt("level");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private String padLog() {
        try {
            return pad.state().getString("log");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the load once a list of loads shows it. */
    static void tapCeiling(Phone phone) throws InterruptedException {
        assertTrue(phone.await(() -> phone.text().contains("Ceiling")));
        phone.item("loads", 0);
    }

    /** From Home: the load's pad screen, its settings, then its lightpads. */
    private void openLightpads() throws InterruptedException {
        tapCeiling(phone);
        phone.tap("settings");
        // The room's name shows once the settings have read the load and its pad.
        assertTrue(phone.await(() -> phone.text().contains("Kitchen")));
        phone.tap("light_settings_lightpads");
    }

    @Test
    public void padSettingsBlinkRangeRateInfoAndLogs() throws Exception {
        home(phone, "pad-1", "pad-2");
        phone.cloud.as(EMAIL, "setLogicalLoadLevel", new JSONObject().put("llid", cloudLoad().getString("llid")).put("level", 128));
        startPad("pad-1");
        logIn(phone);
        openLightpads();
        assertTrue(phone.text(), phone.text().contains("Level 50"));
        // Discovery has found the pad on the LAN (its first metrics request), so the blink goes there.
        assertTrue(phone.await(() -> padLog().contains("getLightpadMetrics")));
        phone.item("list", 0);
        assertTrue(phone.top() instanceof LightpadSettingsFragment);
        // The pad blinks white when its settings open.
        assertTrue(phone.await(() -> padState("glow").optInt("white") == 255));

        phone.slide("seek_bar_range", 200);
        phone.slide("seek_bar_rate", 37);
        assertTrue(phone.await(() -> Math.abs(padState("config").optDouble("touchRate") - 0.37) < 0.001));
        assertEquals(400, padState("config").getInt("pirSensitivity"));

        phone.tap("lightpad_settings_info");
        assertTrue(phone.text(), phone.text().endsWith("pad-1\n127.0.0.2"));

        // The report carries the pad's own log.
        phone.back();
        phone.tap("lightpad_settings_report");
        assertTrue(phone.await(() -> shadowOf(phone.activity).peekNextStartedActivity() != null));
        Intent feedback = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        Uri extra = ((Uri[]) feedback.getExtras().get("initialAttachments"))[2];
        assertEquals("extra.txt", extra.getLastPathSegment());
        String log = new String(Files.readAllBytes(Paths.get(extra.getPath())), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("setLightpadConfig 200 "));
    }

    @Test
    public void bindAndResetAGesture() throws Exception {
        home(phone, "pad-1");
        logIn(phone);
        openLightpads();
        phone.tap("lightpad_settings_gestures");
        assertTrue(!phone.view("reset").isShown());
        phone.tap("create");
        tapCeiling(phone);
        phone.tap("apply");
        assertTrue(phone.await(() -> phone.top() instanceof GesturesFragment && phone.view("reset").isShown()));
        assertEquals(cloudLoad().getString("llid"), cloudPad(0, "gestures").getJSONArray("T2").getString(0));

        phone.tap("reset");
        assertTrue(phone.await(() -> !phone.view("reset").isShown()));
        assertEquals(0, cloudPad(0, "").getInt("custom_gestures"));
    }

    @Test
    public void removeAPadThenTheLastWithItsLoad() throws Exception {
        home(phone, "pad-1", "pad-2");
        logIn(phone);
        openLightpads();
        phone.item("list", 0);
        phone.tap("lightpad_settings_delete");
        phone.dialog("negative");
        assertTrue(phone.await(() -> cloudLoad().optJSONArray("lightpads").length() == 1 && phone.top() instanceof HouseTabsFragment));
        assertEquals("pad-2", cloudPad(0, "").getString("lpid"));

        // The last pad goes with its load.
        openLightpads();
        phone.tap("lightpad_settings_delete");
        phone.dialog("negative");
        assertTrue(phone.await(() -> cloudLoad() == null));
        assertTrue(phone.await(() -> phone.top() instanceof HouseTabsFragment && !phone.text().contains("Ceiling")));
    }

    @Test
    public void liveStatusFollowsATouchOnThePad() throws Exception {
        home(phone, "pad-1");
        startPad("pad-1");
        logIn(phone);
        tapCeiling(phone);
        assertTrue(phone.text(), phone.await(() -> padShows("Off\n0 W")));
        pad.touch(255);
        assertTrue(phone.text(), phone.await(() -> padShows("On\n60 W")));
        // A double tap at full level keeps it there, while the app's network thread is busy a moment.
        phone.activity.runOnNetworkThread(() -> LockSupport.parkNanos(300_000_000L));
        View touchpad = phone.view("touchpad");
        long t = SystemClock.uptimeMillis();
        for (long down : new long[] {t, t + 100}) {
            touchpad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            touchpad.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        phone.waitFor(1000);
        assertEquals(255, pad.state().getInt("level"));
    }

    @Test
    public void afterADragTheScreenFollowsATouchOnThePad() throws Exception {
        int[] ids = home(phone, "pad-1");
        ContentValues dimmer = new ContentValues();
        dimmer.put("dimEnabled", true);
        phone.activity.getContentResolver().update(Uri.withAppendedPath(PlumProvider.CONTENT_URI, "pad/" + ids[3]), dimmer, null, null);
        startPad("pad-1");
        logIn(phone);
        tapCeiling(phone);
        // A finger moved up and lifted without a fling.
        phone.drag("touchpad", 0.7f, 0.3f);
        // The pad has taken the last level sent.
        assertTrue(phone.await(() -> padLevel() > 0 && padShows(Math.round(padLevel() / 2.55) + "\n.*")));
        pad.touch(255);
        // The app asks the pad for its level at most every 2 s of the looper clock.
        for (int i = 0; i < 100 && !padShows("100\n.*"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(phone.text(), padShows("100\n.*"));
    }

    @Test
    public void homeReadsTheLoadsAgainWithOneObserverPerRow() throws Exception {
        home(phone, "pad-1");
        logIn(phone);
        // The account was loaded again at login, under new row ids.
        int load = firstId("room/" + firstId("house/" + phone.activity.getHouseId() + "/rooms") + "/loads");
        ContentValues name = new ContentValues();
        name.put("logical_load_name", "Spots");
        phone.activity.getContentResolver().update(Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + load), name, null, null);
        // The room's list is read again; the row it replaced stops watching.
        assertTrue(phone.await(() -> phone.text().contains("Spots")));
        assertEquals(1, padObservers(load));
    }

    /** The pad screen's title and Settings item, in either order, then what follows. */
    private boolean padShows(String rest) {
        return phone.text().matches("(?s).*(Ceiling\nSettings|Settings\nCeiling)\n" + rest);
    }

    private int padObservers(int load) {
        return shadowOf(phone.activity.getContentResolver()).getContentObservers(Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + load + "/pad")).size();
    }
}
