package com.syvotro.lightpad.ui;

import static com.syvotro.lightpad.ui.RoomUiTest.EMAIL;
import static com.syvotro.lightpad.ui.RoomUiTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.load.LoadDimmingFragment;
import com.syvotro.lightpad.ui.load.LoadGlowColorFragment;
import com.syvotro.lightpad.ui.load.LoadGlowFragment;
import com.syvotro.lightpad.ui.load.LoadSettingsFragment;
import com.syvotro.lightpad.ui.load.PadFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadUiTest {
    @Rule
    public final Phone phone = new Phone();
    /**
     * Row id of the pad in the provider; it is set by start and used to address pad/<id>.
     */
    private int pad;

    /** Signs up, then a Kitchen with the load Ceiling and its pad, and a Hall, made through the provider. */
    @Before
    public void start() throws Exception {
        RoomUiTest.signUpWithAHouse(phone);
        // The house made by signUpWithAHouse is the one getHouseId names in the room paths.
        int kitchen = insert(phone, "house/" + phone.activity.getHouseId() + "/rooms", "room_name", "Kitchen");
        insert(phone, "house/" + phone.activity.getHouseId() + "/rooms", "room_name", "Hall");
        int load = insert(phone, "room/" + kitchen + "/loads", "logical_load_name", "Ceiling");
        // insert returns the new row's id, so each row hangs off the one made before it: the rooms
        // under the house, the load under Kitchen, and the pad under the load.
        pad = insert(phone, "load/" + load + "/pads", "lpid", "pad-1", "name", "By the door");
    }

    /** Makes the pad a dimmer through the provider. */
    private void dimmer() {
        ContentValues values = new ContentValues();
        values.put("dimEnabled", true);
        values.put("defaultLevel", 200);
        // Exactly one row must change; defaultLevel 200 is the level controlALoad expects a tap to
        // set.
        assertEquals(1, phone.activity.getContentResolver().update(Uri.withAppendedPath(PlumProvider.CONTENT_URI, "pad/" + pad), values, null, null));
    }

    /** Rooms tab, Kitchen, Ceiling: the load's control screen. */
    private void openLoad() throws Exception {
        RoomUiTest.openRoom(phone, "Kitchen", 1);
        // Ceiling is awaited before item 0 is tapped, since the room's list may not be filled yet.
        assertTrue(phone.await(() -> phone.text().contains("Ceiling")));
        phone.item("list", 0);
        assertTrue(phone.await(() -> phone.top() instanceof PadFragment));
    }

    private void openSettings() throws Exception {
        openLoad();
        phone.tap("settings");
        // Kitchen showing proves the settings have read the load's room, not just opened.
        assertTrue(phone.await(() -> phone.top() instanceof LoadSettingsFragment && phone.text().contains("Kitchen")));
    }

    /** The cloud stand-in's copy of the load, with its room's name under "room". */
    private JSONObject cloudLoad() {
        try {
            // Scans the first house's rooms for the first one holding a load, so the search still
            // finds the load after moveALoad puts it in Hall.
            JSONArray rooms = phone.cloud.as(EMAIL, "getWorld", new JSONObject()).getJSONArray("houses").getJSONObject(0).getJSONArray("rooms");
            for (int i = 0; i < rooms.length(); i++) {
                JSONArray loads = rooms.getJSONObject(i).getJSONArray("loads");
                if (loads.length() > 0) {
                    // The room's name is added to the returned load under "room" so moveALoad can
                    // check where the load now is.
                    return loads.getJSONObject(0).put("room", rooms.getJSONObject(i).getString("room_name"));
                }
            }
            // An empty object stands for no load at all, which deleteALoad detects by the missing
            // llid.
            return new JSONObject();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The cloud's config of the load's pad. */
    private JSONObject cloudPad() {
        // Only the load's first pad is read, matching the single pad made in start.
        return cloudLoad().optJSONArray("lightpads").optJSONObject(0).optJSONObject("config");
    }

    /** A column of the pad's row in the app's provider. */
    private String padRow(String column) {
        try (Cursor cursor = phone.activity.getContentResolver().query(Uri.withAppendedPath(PlumProvider.CONTENT_URI, "pad/" + pad), null, null, null, null)) {
            cursor.moveToFirst();
            // Values are read as text, so colours are compared as strings such as "255".
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    private String level() {
        return ((TextView) phone.view("level")).getText().toString();
    }

    @Test
    public void controlALoad() throws Exception {
        dimmer();
        openLoad();
        // A drag that starts and ends at the same point, with the pad a dimmer, must turn the load
        // on at its defaultLevel of 200.
        phone.drag("touchpad", 0.5f, 0.5f);
        assertTrue(phone.await(() -> cloudLoad().optInt("dim") == 200));
        // 200 / 2.55 is about 78.4, which rounds to the 78 shown as the level.
        assertEquals("78", level());
        // Dragging from 0.3 to 0.7 must lower the level below 200, and the screen must show the
        // cloud's new dim as round(dim / 2.55).
        phone.drag("touchpad", 0.3f, 0.7f);
        assertTrue(phone.await(() -> level().equals(String.valueOf(Math.round(cloudLoad().optInt("dim") / 2.55)))));
        assertTrue(cloudLoad().optInt("dim") < 200);
        // The same tap while the load is on must turn it off, to 0 both on the cloud and on
        // screen.
        phone.drag("touchpad", 0.5f, 0.5f);
        assertTrue(phone.await(() -> cloudLoad().optInt("dim") == 0));
        assertEquals("0", level());
    }

    @Test
    public void theHomeListFollowsThePad() throws Exception {
        phone.tap("nav_home");
        // While the pad is a switch, the Home list shows the load as Off.
        assertTrue(phone.text(), phone.await(() -> phone.text().contains("Ceiling\nOff")));
        // Made a dimmer, the load shows its level in percent.
        dimmer();
        assertTrue(phone.text(), phone.await(() -> phone.text().contains("Ceiling\n0%")));
    }

    @Test
    public void renameALoad() throws Exception {
        openSettings();
        phone.type("editTextLightName", "Spots");
        phone.tap("apply");
        // Apply returns to the control screen, which must show the new name, and the cloud must
        // hold it.
        assertTrue(phone.await(() -> phone.top() instanceof PadFragment && phone.text().contains("Spots")));
        assertEquals("Spots", cloudLoad().optString("logical_load_name"));
    }

    @Test
    public void moveALoad() throws Exception {
        openSettings();
        phone.tap("location");
        // Item 1 of the room list is expected to be Hall, the second room made in start.
        phone.item("list", 1);
        assertTrue(phone.await(() -> phone.top() instanceof PadFragment));
        assertEquals("Hall", cloudLoad().optString("room"));
        // Reopening the settings must show the new room.
        phone.tap("settings");
        assertTrue(phone.await(() -> phone.text().contains("Hall")));
    }

    @Test
    public void setTheFunction() throws Exception {
        openSettings();
        // A pad made in start has the Switch function until it is changed.
        assertTrue(phone.text().contains("Switch"));
        phone.tap("function");
        // Item 0 of the function list makes the pad a dimmer, which the cloud's pad config must
        // hold as dimEnabled.
        phone.item("light_function_list", 0);
        assertTrue(phone.await(() -> phone.top() instanceof LoadSettingsFragment && phone.text().contains("Dimmer")));
        assertTrue(cloudPad().optBoolean("dimEnabled"));
    }

    @Test
    public void setDimming() throws Exception {
        dimmer();
        openSettings();
        phone.tap("dimmingSettings");
        assertTrue(phone.await(() -> phone.top() instanceof LoadDimmingFragment));
        phone.tap("lightpad_dimming_fade_on");
        phone.drag("fadeOnTime", 0.9f, 0.1f);
        phone.tap("lightpad_dimming_single_tap");
        phone.drag("singleTapLevel", 0.9f, 0.1f);
        // Both pickers are read back from the screen before Apply is tapped.
        assertTrue(phone.text(), phone.text().contains("Single tap level\n90%\nFade on\nVery slow"));
        phone.back();
        phone.tap("apply");
        assertTrue(phone.await(() -> phone.top() instanceof PadFragment));
        // The cloud is expected to hold 229 for the 90% single-tap level and 255 for the Very slow
        // fade-on.
        assertEquals("229 255", cloudPad().optInt("defaultLevel") + " " + cloudPad().optInt("fadeOnTime"));
    }

    @Test
    public void setGlow() throws Exception {
        openSettings();
        phone.tap("glow");
        // A new pad glows, at full intensity for 5 s.
        assertTrue(phone.await(() -> phone.top() instanceof LoadGlowFragment && phone.text().contains("Intensity\n100%")));
        // Checking the switch for the stored state writes it again, and the screen reloads when that returns.
        phone.waitFor(1000);
        phone.tap("glowIntensity");
        phone.drag("glowIntensityPicker", 0.1f, 0.9f);
        phone.tap("glowTimeout");
        phone.drag("glowTimeoutPicker", 0.1f, 0.9f);
        assertTrue(phone.text(), phone.text().contains("Intensity\n90%\nTimeout\n1 s"));
        // The screen's 90% must be stored as an intensity of 0.898 and its 1 s timeout as 1; the
        // cloud is polled until it holds both.
        assertTrue(phone.await(() -> (cloudPad().optInt("glowTimeout") + String.format(" %.3f", cloudPad().optDouble("glowIntensity"))).equals("1 0.898")));
        // The glow starts enabled, so tapping the switch must clear glowEnabled.
        phone.tap("lightpad_glow_enable");
        assertTrue(phone.await(() -> !cloudPad().optBoolean("glowEnabled")));
    }

    @Test
    public void setTheGlowColour() throws Exception {
        openSettings();
        phone.tap("glow");
        assertTrue(phone.await(() -> phone.text().contains("Glow color")));
        phone.tap("glowColor");
        assertTrue(phone.await(() -> phone.top() instanceof LoadGlowColorFragment));
        phone.item("list", 1);
        // The pad shows the colour at once; Apply on the load's settings keeps it.
        assertTrue(phone.await(() -> cloudPad().optJSONObject("glowColor").optInt("red") == 255));
        // The whole colour object is compared as JSON text, including its white channel of 0.
        assertEquals("{\"red\":255,\"green\":86,\"blue\":0,\"white\":0}", cloudPad().optJSONObject("glowColor").toString());
        phone.back();
        // Two backs leave the colour list and the glow screen and return to the load's settings.
        phone.back();
        phone.tap("apply");
        assertTrue(phone.await(() -> phone.top() instanceof PadFragment));
        // Once Apply returns, the provider's pad row must hold the same red and green.
        assertEquals("255 86", padRow("red") + " " + padRow("green"));
    }

    @Test
    public void deleteALoad() throws Exception {
        openSettings();
        phone.tap("delete");
        // In this dialog the negative button is the one that confirms the delete.
        phone.dialog("negative");
        assertTrue(phone.await(() -> phone.top() instanceof HouseTabsFragment));
        // After the delete no room holds a load, so cloudLoad returns its empty object.
        assertFalse(cloudLoad().has("llid"));
    }
}
