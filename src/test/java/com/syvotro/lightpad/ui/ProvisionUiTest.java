package com.syvotro.lightpad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.TestSupport;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.stubs.BleLightpad;
import com.syvotro.lightpad.stubs.LightpadDevice;
import com.syvotro.lightpad.ui.setup.BleScanFragment;
import com.syvotro.lightpad.ui.setup.LoadTypeFragment;
import com.syvotro.lightpad.ui.setup.ProvisionFinalizeFragment;
import com.syvotro.lightpad.ui.setup.WifiSelectionFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The add-lightpad wizard, from the FAB to the finished pad, with a new pad nearby at 127.0.0.3. */
@RunWith(RobolectricTestRunner.class)
public class ProvisionUiTest {
    private static final String LPID = "5b0c2f4e-8a1d-4c3b-9e6f-7d2a1b0c9e8f";
    @Rule
    public final Phone phone = new Phone();
    private LightpadDevice lan;

    @Before
    public void start() throws Exception {
        // The phone's Wi-Fi is the pad's /32 network, so discovery probes reach only the pad.
        TestSupport.wifi(3);
        AccountUiTest.signUp(phone);
        AccountUiTest.newHouse(phone, "Home");
        new BleLightpad(LPID, "127.0.0.3");
        lan = phone.pad("127.0.0.3", AccountUiTest.EMAIL, LPID);
    }

    @Test
    public void newRoomLoadAndPadThroughTheWizard() throws Exception {
        phone.tap("fab");
        phone.tap("new_lp");
        done("Kitchen");
        done("Ceiling");
        assertTrue(phone.top() instanceof LoadTypeFragment);
        phone.tap("dimmer");
        // Scanning, connecting over GATT and reading the pad's config.
        await(() -> phone.top() instanceof WifiSelectionFragment && phone.text().contains("Home-5G"));
        phone.item("list", 0);
        assertTrue(((TextView) phone.screen(v -> v instanceof EditText).get(0)).getTransformationMethod() instanceof PasswordTransformationMethod);
        phone.type("dialog", "12345678");
        phone.dialog("positive");
        await(() -> phone.top() instanceof ProvisionFinalizeFragment && phone.view("checkmark").isShown());

        // The new room and load (the first rows) hold the pad; the pad on the LAN serves that load, dimmable.
        assertEquals("Kitchen", rows("house/1/rooms", "room_name"));
        assertEquals("Ceiling", rows("room/1/loads", "logical_load_name"));
        assertEquals(LPID, rows("load/1/pads", "lpid"));
        assertEquals(rows("load/1", "llid"), lan.state().getString("llid"));
        assertTrue(lan.state().getJSONObject("config").getBoolean("dimEnabled"));

        Menu menu = ((Toolbar) phone.activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.apply).isVisible());
        // A menu prepared again keeps it.
        phone.activity.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(((Toolbar) phone.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.apply).isVisible());
        // Apply ends the wizard on the Rooms tab.
        phone.tap("apply");
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof HouseTabsFragment && phone.text().contains("Kitchen")));
        assertEquals(2, ((ViewPager) phone.view("tabbed_container")).getCurrentItem());
    }

    /** A room name typed, then an existing room picked; its load picked, then a new one typed. */
    @Test
    public void choicesChangedOnTheWayBack() throws Exception {
        int kitchen = RoomUiTest.insert(phone, "house/1/rooms", "room_name", "Kitchen");
        int ceiling = RoomUiTest.insert(phone, "room/" + kitchen + "/loads", "logical_load_name", "Ceiling");
        phone.tap("fab");
        phone.tap("new_lp");
        done("Hall");
        phone.back();
        // What a tap on the row of Kitchen, then of Ceiling, reports.
        phone.activity.onExistingSelected(null, kitchen);
        phone.activity.onExistingSelected(null, ceiling);
        assertTrue(phone.top() instanceof BleScanFragment);
        phone.back();
        done("Spots");
        assertTrue(phone.top() instanceof LoadTypeFragment);
        phone.tap("switch_only");
        await(() -> phone.top() instanceof WifiSelectionFragment && phone.text().contains("Home-5G"));
        phone.item("list", 0);
        phone.type("dialog", "12345678");
        phone.dialog("positive");
        await(() -> phone.top() instanceof ProvisionFinalizeFragment && phone.view("checkmark").isShown());
        assertEquals("Kitchen", rows("house/1/rooms", "room_name"));
        assertEquals("Ceiling,Spots", rows("room/1/loads", "logical_load_name"));
    }

    /** The column of every row under path, joined with commas. */
    private static String rows(String path, String column) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.withAppendedPath(PlumProvider.CONTENT_URI, path), null, null, null, null)) {
            while (cursor.moveToNext()) {
                text.append(text.length() > 0 ? "," : "").append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return text.toString();
    }

    /** Types a name and presses the keyboard's Done. */
    private void done(String name) {
        phone.type("create", name);
        ((TextView) phone.view("create")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.idle();
    }

    /** Runs the main looper in steps of 100 ms of its clock (the BLE pad advertises each second of it), up to 30 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int step = 0; step < 300 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(phone.text(), done.getAsBoolean());
    }
}
