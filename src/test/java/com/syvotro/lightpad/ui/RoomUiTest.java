/*
 * Tests the room screens through Phone, the JUnit rule that starts the cloud server stub and
 * UiActivity before each test and stops them after. Each test begins with a signed-up account and
 * one house named Home. Rows go in straight through the app's content provider, the Rooms tab, a
 * room's loads and its settings are then opened by taps, and results are checked both in the
 * screen's text and in the world the cloud holds for EMAIL. The static helpers take the Phone as
 * an argument, so ProvisionUiTest uses insert too.
 */
package com.syvotro.lightpad.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.room.LoadsFragment;
import com.syvotro.lightpad.ui.room.RoomSettingsFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomUiTest {
    static final String EMAIL = AccountUiTest.EMAIL;
    @Rule
    public final Phone phone = new Phone();

    @Before
    public void start() throws Exception {
        signUpWithAHouse(phone);
    }

    /** Signs up on the Welcome screens and creates the first house; its tabs show. */
    static void signUpWithAHouse(Phone phone) throws Exception {
        AccountUiTest.signUp(phone);
        AccountUiTest.newHouse(phone, "Home");
    }

    /** Inserts a row under path through the app's provider; its id. */
    static int insert(Phone phone, String path, String... pairs) {
        ContentValues values = new ContentValues();
        // Pairs are read as column then value: ("room_name", "Kitchen") puts room_name = Kitchen.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        // The new row's id is the last segment of the Uri the provider returns, e.g. a Uri ending
        // in /3 gives 3.
        return Integer.parseInt(phone.activity.getContentResolver()
                .insert(Uri.withAppendedPath(PlumProvider.CONTENT_URI, path), values).getLastPathSegment());
    }

    /** The account's world as the cloud stand-in holds it. */
    static String world(Phone phone) {
        try {
            // A JSONException becomes an AssertionError, so a failing cloud call fails the test
            // and callers need not declare it.
            return phone.cloud.as(EMAIL, "getWorld", new JSONObject()).toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens row n of the Rooms tab once the room's name shows. */
    static void openRoom(Phone phone, String name, int n) throws Exception {
        phone.tap("nav_rooms");
        // The list fills after the tab opens, so the name is awaited (up to 10 s) before row n is
        // tapped.
        assertTrue(phone.await(() -> phone.text().contains(name)));
        phone.item("room_list", n);
        assertTrue(phone.await(() -> phone.top() instanceof LoadsFragment));
    }

    private void openKitchenSettings() throws Exception {
        // The room goes under the activity's current house, the one made in start, so it shows on
        // that house's Rooms tab.
        insert(phone, "house/" + phone.activity.getHouseId() + "/rooms", "room_name", "Kitchen");
        openRoom(phone, "Kitchen", 0);
        phone.tap("edit");
        assertTrue(phone.await(() -> phone.top() instanceof RoomSettingsFragment));
    }

    @Test
    public void openARoomAndSeeItsLoads() throws Exception {
        int room = insert(phone, "house/" + phone.activity.getHouseId() + "/rooms", "room_name", "Kitchen");
        insert(phone, "room/" + room + "/loads", "logical_load_name", "Ceiling");
        insert(phone, "room/" + room + "/loads", "logical_load_name", "Counter");
        openRoom(phone, "Kitchen", 0);
        // (?s) lets the trailing .* span lines; the room name and "Room settings" may come in
        // either order, then Ceiling must come before Counter.
        assertTrue(phone.text(), phone.await(() -> phone.text().matches("(?s)(Kitchen\nRoom settings|Room settings\nKitchen)\nCeiling\nCounter.*")));
    }

    @Test
    public void addARoom() throws Exception {
        phone.tap("fab");
        phone.tap("new_room");
        phone.type("name", "Kitchen");
        phone.tap("apply");
        assertTrue(phone.await(() -> phone.top() instanceof HouseTabsFragment && phone.text().contains("Kitchen")));
        // Adding must also reach the cloud's world, not only the screen.
        assertTrue(world(phone).contains("\"room_name\":\"Kitchen\""));
    }

    @Test
    public void renameARoom() throws Exception {
        openKitchenSettings();
        phone.type("roomName", "Pantry");
        phone.tap("apply");
        // The new name is awaited in the cloud first; after back, the Rooms list must show it too.
        assertTrue(phone.await(() -> world(phone).contains("\"room_name\":\"Pantry\"")));
        phone.back();
        assertTrue(phone.await(() -> phone.text().contains("Pantry")));
    }

    @Test
    public void deleteARoom() throws Exception {
        openKitchenSettings();
        phone.tap("delete");
        // The negative button answers the delete prompt here, and the checks below expect the room
        // gone from both screen and cloud.
        phone.dialog("negative");
        assertTrue(phone.await(() -> phone.top() instanceof HouseTabsFragment && !phone.text().contains("Kitchen")));
        assertFalse(world(phone).contains("Kitchen"));
    }
}
