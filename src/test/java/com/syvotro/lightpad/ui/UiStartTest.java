/*
 * Robolectric tests that the activity starts on the welcome screen with its buttons showing. They
 * also check that recreating the activity leaves the number of net threads as it was. The last
 * test shows every screen in turn, through the activity's own open and callback methods and then
 * through showFragment, and checks that each ends up on top and resumed.
 */
package com.syvotro.lightpad.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.TestSupport;
import com.syvotro.lightpad.ui.account.LoginFragment;
import com.syvotro.lightpad.ui.account.PasswordResetFragment;
import com.syvotro.lightpad.ui.account.SignupFragment;
import com.syvotro.lightpad.ui.account.WelcomeFragment;
import com.syvotro.lightpad.ui.houses.HouseSettingsFragment;
import com.syvotro.lightpad.ui.houses.HousesFragment;
import com.syvotro.lightpad.ui.houses.NewHouseFragment;
import com.syvotro.lightpad.ui.load.LoadDimmingFragment;
import com.syvotro.lightpad.ui.load.LoadFunctionFragment;
import com.syvotro.lightpad.ui.load.LoadGlowColorFragment;
import com.syvotro.lightpad.ui.load.LoadGlowFragment;
import com.syvotro.lightpad.ui.load.LoadLocationFragment;
import com.syvotro.lightpad.ui.load.LoadSettingsFragment;
import com.syvotro.lightpad.ui.load.PadFragment;
import com.syvotro.lightpad.ui.room.LoadsFragment;
import com.syvotro.lightpad.ui.room.RoomSettingsFragment;
import com.syvotro.lightpad.ui.room2.NewRoomFragment;
import com.syvotro.lightpad.ui.room2.RoomListFragment;
import com.syvotro.lightpad.ui.scene.SceneListFragment;
import com.syvotro.lightpad.ui.scene.SceneNewEditFragment;
import com.syvotro.lightpad.ui.settings.GesturesFragment;
import com.syvotro.lightpad.ui.settings.LightpadInfoFragment;
import com.syvotro.lightpad.ui.settings.LightpadSettingsFragment;
import com.syvotro.lightpad.ui.settings.LoadPadsFragment;
import com.syvotro.lightpad.ui.setup.BleScanFragment;
import com.syvotro.lightpad.ui.setup.LoadTypeFragment;
import com.syvotro.lightpad.ui.setup.NewOrExistingFragment;
import com.syvotro.lightpad.ui.setup.ProvisionFinalizeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiStartTest {
    @Rule
    public final Phone phone = new Phone();
    private UiActivity activity;

    @Before
    public void start() throws Exception {
        // Copied once per test; every test reaches the activity through this field.
        activity = phone.activity;
    }

    private Fragment top() {
        return phone.top();
    }

    @Test
    public void startsAtWelcomeWithItsButtons() {
        assertTrue(top() instanceof WelcomeFragment);
        // isShown is true only when the view and all its ancestors are visible, so a button that
        // is present but hidden fails.
        for (int id : new int[] {R.id.login, R.id.create_account, R.id.learn_more}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void aRecreatedActivityEndsItsOldNetThread() throws Exception {
        // await polls until the number of net threads equals the count taken before recreate. A
        // thread the old activity leaves running keeps the counts apart, so await returns false
        // and the test fails.
        long before = TestSupport.threads("net");
        activity.recreate();
        assertTrue(phone.await(() -> TestSupport.threads("net") == before));
    }

    @Test
    public void opensEveryScreen() {
        // The house tabs and their pages, and what the activity itself opens; then the other screens.
        Runnable[] tabs = {activity::openHome, activity::openScenes, activity::openRooms, activity::openDebug};
        // pages[i] is the page expected after tabs[i] runs, so the two arrays must keep the same
        // length and order.
        Class<?>[] pages = {LoadSelectionFragment.class, SceneListFragment.class, RoomListFragment.class, DebugLogFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].run();
            Fragment tabsFragment = top();
            assertTrue(tabsFragment instanceof HouseTabsFragment);
            boolean shown = false;
            for (Fragment page : tabsFragment.getChildFragmentManager().getFragments()) {
                // A page counts only if it is of the expected class and also resumed. Other pages
                // may sit in the child fragment manager without being resumed.
                shown |= pages[i].isInstance(page) && page.isResumed();
            }
            assertTrue(pages[i].getName(), shown);
        }
        activity.showLoadControl(1);
        assertTrue(top() instanceof PadFragment);
        activity.onNewRoomRequested();
        assertTrue(top() instanceof NewRoomFragment);
        activity.onNewSceneRequested();
        assertTrue(top() instanceof SceneNewEditFragment);
        // With EDIT, a ROOM item opens the loads screen, while a HOMES item opens the house
        // settings below.
        activity.onItemChosen(CursorListFragment.ItemKind.ROOM, 1, CursorListFragment.SelectionAction.EDIT);
        assertTrue(top() instanceof LoadsFragment);
        activity.onItemChosen(CursorListFragment.ItemKind.HOMES, 1, CursorListFragment.SelectionAction.EDIT);
        assertTrue(top() instanceof HouseSettingsFragment);
        // The houses screen is reached by clicking the homes view of the settings screen, not
        // through showFragment.
        activity.showFragment(SettingsFragment.newInstance());
        top().getView().findViewById(R.id.homes).performClick();
        assertTrue(top() instanceof HousesFragment);

        // Screens the earlier steps do not open are built directly with fixed arguments and shown
        // one after another.
        Fragment[] screens = {LoginFragment.newInstance(), SignupFragment.newInstance(),
                PasswordResetFragment.newInstance("user@example.com"), NewElementFragment.newInstance(),
                RoomSettingsFragment.newInstance(1), NewHouseFragment.newInstance(), LoadSettingsFragment.newInstance(1), LoadFunctionFragment.newInstance(1),
                LoadLocationFragment.newInstance(1), LoadGlowFragment.newInstance(1), LoadGlowColorFragment.newInstance(1),
                LoadDimmingFragment.newInstance(1), LoadPadsFragment.newInstance(1),
                LightpadSettingsFragment.newInstance(1, 1), LightpadInfoFragment.newInstance(1),
                GesturesFragment.newInstance(1), NewOrExistingFragment.newInstance(R.string.new_lightpad_start_header,
                        R.string.new_lightpad_new_room, null, "room_name"),
                LoadTypeFragment.newInstance(), BleScanFragment.newInstance(),
                ProvisionFinalizeFragment.newInstance(), DebugJsonFragment.newInstance()};
        for (Fragment screen : screens) {
            activity.showFragment(screen);
            // assertSame requires the very instance passed in to be on top, not an equal or
            // rebuilt fragment.
            assertSame(screen, top());
            // The class name is the failure message, so a screen that does not resume names
            // itself.
            assertTrue(screen.getClass().getName(), screen.isResumed());
        }
    }
}
