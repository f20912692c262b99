/*
 * Shows the tabbed view for one house: a ViewPager with a TabLayout, a floating add button, and
 * the house name as the activity title. newInstance packs the house id, first page and debug flag
 * into arguments. onCreate reads them, starts a ContentWatcher on the house's provider URI, picks
 * the normal or debug adapter, and loads the title once. onPause and onResume switch the watcher
 * off and on. Each change to the house URI calls refresh, which queries the name on the network
 * thread, caches it in houseName and posts the title to the UI thread. onPrepareOptionsMenu
 * reapplies the cached name.
 */
package com.syvotro.lightpad.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.room2.RoomListFragment;
import com.syvotro.lightpad.ui.scene.SceneListFragment;

public class HouseTabsFragment extends Fragment implements ContentWatcher.RefreshListener {
    /**
     * Set in onCreate. Both refresh's network-thread task and the UI callbacks use it, so it must
     * not be replaced while a query is in flight.
     */
    private UiActivity activity;
    /**
     * Assigned only in onCreateView, so setFabVisible must not run before the view exists.
     */
    private FloatingActionButton fab;

    /// The house referenced by this fragment
    private int houseId;

    /// The name of the house referenced by this fragment
    private String houseName = null;

    /// The initial tab to be shown (index of the tab)
    private int initialPage = 0;

    /**
     * Stays null when the house id is negative; onPause and onResume check for that before using
     * it.
     */
    private ContentWatcher contentWatcher = null;

    /**
     * Built in onCreate, before onCreateView attaches it to the pager. The normal-or-debug choice
     * is fixed for the life of the fragment.
     */
    private FragmentPagerAdapter pagerAdapter;

    /**
     * Create a new instance of {@link HouseTabsFragment}
     *
     * @param houseId ID of the house whose lightpads will be shown
     * @return a new instance of {@link HouseTabsFragment}
     */
    public static HouseTabsFragment newInstance(int houseId, int initialPage) {
        // Passes debug as false, so the normal tabs are used.
        return newInstance(houseId, initialPage, false);
    }

    /**
     * Create a new instance of {@link HouseTabsFragment}
     *
     * @param houseId ID of the house whose lightpads will be shown
     * @return a new instance of {@link HouseTabsFragment}
     */
    public static HouseTabsFragment newInstance(int houseId, int initialPage, boolean debug) {
        HouseTabsFragment f = new HouseTabsFragment();
        Bundle args = new Bundle();
        // These three keys must match the ones onCreate reads back; a mismatch silently yields the
        // defaults 0, 0 and false.
        args.putInt("house-id", houseId);
        args.putInt("page-num", initialPage);
        args.putBoolean("debug", debug);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UiActivity) getActivity();
        boolean debugMode = false;

        // This local hides the field of the same name and is copied into the field near the end of
        // onCreate.
        int initialPage = 0;

        // Load information from attached bundle if available
        if (getArguments() != null) {
            // If the argument is missing, getInt returns 0, and 0 is also the field's default, so
            // the house-id check below still passes.
            houseId = getArguments().getInt("house-id");
            initialPage = getArguments().getInt("page-num");
            debugMode = getArguments().getBoolean("debug");
        }

        // A negative id creates no watcher; refresh below still runs its query.
        if (houseId >= 0) {
            // Register to be notified when the house name changes; right now this is the only
            // trigger that would need to update the title
            Uri houseUri = Uri.withAppendedPath(
                    PlumProvider.CONTENT_URI, "house/" + houseId);
            // The ContentWatcher constructor registers at once. The first onResume's register call
            // then does nothing, because the watcher's flag is already set.
            contentWatcher = new ContentWatcher(activity, houseUri, this);
        }

        setHasOptionsMenu(true);
        if (debugMode) {
            pagerAdapter = new DebugPagerAdapter(getChildFragmentManager());
        }
        else {
            pagerAdapter = new CombinedPagerAdapter(getChildFragmentManager());
        }

        // onCreateView reads this field when it sets the pager's starting page.
        this.initialPage = initialPage;
        // Loads the title once at creation; later loads come only from watcher callbacks.
        refresh();
    }


    @Override
    public void onPause() {
        super.onPause();
        if (contentWatcher != null) {
            // Stops refresh callbacks while paused. The watcher's flag makes repeated unregister
            // or register calls no-ops.
            contentWatcher.unregister();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contentWatcher != null) {
            contentWatcher.register();
        }
    }

    private void setFabVisible(boolean visible) {
        if (visible) {
            fab.show();
        }
        else {
            fab.hide();
        }
    }

    /**
     * Update values displayed in the fragment
     */
    @Override
    public void refresh() {
        // Runs the provider query off the UI thread. Only setTitle is posted back to the UI
        // thread.
        activity.runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                Cursor c = null;
                try {
                    Uri houseUri = Uri.withAppendedPath(
                            PlumProvider.CONTENT_URI, "house/" + houseId);
                    ContentResolver content = activity.getContentResolver();
                    final String[] PROJECTION = new String[] {
                            "house_name"
                    };
                    // Only the first row's house_name is read, so the ASC sort decides which row
                    // wins if more than one comes back.
                    c = content.query(houseUri, PROJECTION, null, null, "house_name ASC");
                    if (c != null && c.moveToFirst()) {
                        // A null name leaves both the cached houseName and the current title
                        // unchanged.
                        if (c.getString(0) != null) {
                            // Cached so onPrepareOptionsMenu can set the title again when the menu
                            // is rebuilt.
                            houseName = c.getString(0);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.setTitle(houseName);
                                }
                            });
                        }
                    }
                }
                finally {
                    // The finally block closes the cursor even if reading it throws.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
    }


    /**
     * Normal tabs: position 0 is load selection in SELECT_LOAD mode, 1 is scenes, 2 is rooms. The
     * default branch repeats position 0.
     */
    private class CombinedPagerAdapter extends FragmentPagerAdapter {

        CombinedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for that
            // position, so this log marks creations, not page views.
            Log.d("Acme.TabbedFragment", "Fragment getItem called for " + pos);
            Fragment fragment;
            switch (pos) {
                case 0:
                    fragment = LoadSelectionFragment.newInstance(
                            houseId, -1, LoadSelectionFragment.Mode.SELECT_LOAD, null);
                    break;
                case 1:
                    fragment = SceneListFragment.newInstance(1, houseId);
                    break;
                case 2:
                    fragment = RoomListFragment.newInstance(1, houseId);
                    break;
                default:
                    fragment = LoadSelectionFragment.newInstance(
                            houseId, -1, LoadSelectionFragment.Mode.SELECT_LOAD, null);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of handled switch cases. With 3, positions 0 to 2 are used and
            // the default branches are not reached by the pager.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            String title;
            switch (pos) {
                case 0:
                    // getString here and getResources().getString below give the same result.
                    title = getString(R.string.combined_view_title);
                    break;
                case 1:
                    title = getResources().getString(R.string.tab_scenes);
                    break;
                case 2:
                    title = getResources().getString(R.string.tab_rooms);
                    break;
                default:
                    title = getString(R.string.combined_view_title);
                    break;
            }
            return title;
        }

    }

    /**
     * Debug tabs: load selection in DEBUG_VIEW mode, a log view and a JSON view, with fixed
     * English titles.
     */
    private class DebugPagerAdapter extends FragmentPagerAdapter {
        DebugPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Log.d("Acme.TabbedFragment", "Fragment getItem called for " + pos);
            Fragment fragment;
            switch (pos) {
                case 0:
                    fragment = LoadSelectionFragment.newInstance(
                            houseId, -1, LoadSelectionFragment.Mode.DEBUG_VIEW, null);
                    break;
                case 1:
                    fragment = DebugLogFragment.newInstance();
                    break;
                case 2:
                    fragment = DebugJsonFragment.newInstance();
                    break;
                default:
                    fragment = LoadSelectionFragment.newInstance(
                            houseId, -1, LoadSelectionFragment.Mode.DEBUG_VIEW, null);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            String title;
            switch (pos) {
                case 0:
                    title = "Debug";
                    break;
                case 1:
                    title = "Log";
                    break;
                case 2:
                    title = "JSON";
                    break;
                default:
                    title = "Debug";
                    break;
            }
            return title;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_tabbed, container, false);
        ViewPager viewPager = (ViewPager) root.findViewById(R.id.tabbed_container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        // Builds one tab per adapter page, using getPageTitle for the labels.
        tabLayout.setupWithViewPager(viewPager);

        fab = (FloatingActionButton) root.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(NewElementFragment.newInstance());
            }
        });
        // The button is made visible when the view is built; nothing else in this class hides it.
        setFabVisible(true);

        // Set to the initial page
        viewPager.setCurrentItem(initialPage);

        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);
        // Until refresh has loaded a name, the title is blank rather than left over from the
        // previous screen.
        if (houseName != null) {
            activity.setTitle(houseName);
        }
        else {
            activity.setTitle("");
        }
        // Navigation is turned off for as long as this screen prepares the menu.
        activity.setNavigationEnabled(false);
    }


}
