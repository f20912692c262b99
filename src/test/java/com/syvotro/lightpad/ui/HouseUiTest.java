package com.syvotro.lightpad.ui;

import static com.syvotro.lightpad.ui.AccountUiTest.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.ui.houses.HouseSettingsFragment;
import com.syvotro.lightpad.ui.houses.HousesFragment;
import com.syvotro.lightpad.ui.houses.NewHouseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HouseUiTest {
    @Rule
    public final Phone phone = new Phone();

    @Before
    public void start() throws Exception {
        AccountUiTest.signUp(phone);
    }

    /** The account's houses on the cloud. */
    private JSONArray houses() {
        try {
            // A JSONException becomes an AssertionError, so a reply without a houses array fails
            // the test and callers need not declare the checked exception.
            return phone.cloud.as(EMAIL, "getWorld", new JSONObject()).getJSONArray("houses");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Settings, Homes, then the house list's first row once the list holds it. */
    private void openHouseSettings() throws InterruptedException {
        phone.tap("nav_settings");
        phone.tap("homes");
        // Item 0 is only tapped once the adapter reports at least one row, since the list may
        // still be empty when the screen opens.
        assertTrue(phone.await(() -> ((RecyclerView) phone.view("list")).getAdapter().getItemCount() > 0));
        phone.item("list", 0);
        assertTrue(phone.top() instanceof HouseSettingsFragment);
    }

    @Test
    public void createAHouse() throws Exception {
        // Apply on an empty New House form must stay put and put the required-field error on name.
        phone.tap("apply");
        assertEquals(phone.activity.getString(R.string.error_field_required), String.valueOf(((TextView) phone.view("name")).getError()));
        AccountUiTest.newHouse(phone, "Cabin");
        // Name and location are joined so one assertion checks both fields of the cloud's first
        // house.
        assertEquals("Cabin Oslo", houses().getJSONObject(0).getString("house_name") + " " + houses().getJSONObject(0).getString("location"));
    }

    @Test
    public void switchHouseInTheDrawer() throws Exception {
        AccountUiTest.newHouse(phone, "Cabin");
        phone.tap("nav_settings");
        phone.tap("homes");
        phone.tap("plus");
        phone.type("name", "Attic");
        phone.type("location", "Bergen");
        phone.tap("apply");
        // The new house is made from the Homes list, which must show again with Attic in it.
        assertTrue(phone.await(() -> phone.top() instanceof HousesFragment && phone.text().contains("Attic")));
        // Item 0 of the drawer's house list is expected to be Attic, and picking it must retitle
        // the tab screen.
        phone.item("nav_house", 0);
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof HouseTabsFragment && "Attic".equals(phone.activity.getTitle().toString())));
    }

    @Test
    public void editAHouse() throws Exception {
        AccountUiTest.newHouse(phone, "Cabin");
        openHouseSettings();
        assertEquals("Cabin", ((TextView) phone.view("name")).getText().toString());
        // An empty name keeps the screen open with its error.
        phone.type("name", "");
        phone.tap("apply");
        // The empty-name check is made at once, without await, since the screen must not move at
        // all.
        assertTrue(phone.top() instanceof HouseSettingsFragment);
        phone.type("name", "Lodge");
        phone.type("location", "Bergen");
        phone.tap("apply");
        assertTrue(phone.await(() -> phone.top() instanceof HousesFragment && phone.text().contains("Lodge")));
        // The cloud is polled until it holds the edit; each field is matched in the JSON text as
        // "key":"value".
        assertTrue(phone.await(() -> houses().toString().contains("\"house_name\":\"Lodge\"") && houses().toString().contains("\"location\":\"Bergen\"")));
    }

    @Test
    public void deleteAHouse() throws Exception {
        AccountUiTest.newHouse(phone, "Cabin");
        openHouseSettings();
        phone.tap("delete");
        // In this dialog the negative button is the one that carries out the delete.
        phone.dialog("negative");
        // With its only house gone, the account returns to the New House screen, and the cloud
        // then lists no houses.
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof NewHouseFragment));
        assertEquals(0, houses().length());
    }

    @Test
    public void browseTheTabs() throws Exception {
        AccountUiTest.newHouse(phone, "Cabin");
        String hid = houses().getJSONObject(0).getString("hid");
        // The room and scene are made on the cloud directly, and the restart has the app read
        // them.
        phone.cloud.as(EMAIL, "createRoom", new JSONObject().put("hid", hid).put("name", "Den"));
        phone.cloud.as(EMAIL, "createScene", new JSONObject().put("hid", hid).put("name", "Evening").put("settings", new JSONArray()));
        phone.restart();
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof HouseTabsFragment && phone.text().contains("Den")));
        String[] tabs = {"nav_home", "nav_scenes", "nav_rooms"};
        String[] shown = {"Den", "Evening", "Den"};
        for (int i = 0; i < tabs.length; i++) {
            phone.tap(tabs[i]);
            // A copy of i is taken because the lambda can only capture an effectively final local.
            int page = i;
            // Each tab must select its ViewPager page in order 0, 1, 2 and show its item: the room
            // Den on Home and Rooms, and the scene Evening on Scenes.
            assertTrue(phone.text(), phone.await(() -> phone.top() instanceof HouseTabsFragment
                    && ((ViewPager) phone.view("tabbed_container")).getCurrentItem() == page && phone.text().contains(shown[page])));
        }
    }
}
