/*
 * Lists the loads of one room through CursorListFragment, using a LoadsAdapter bound to the room's
 * "room/<id>/loads" relation. The room id travels in the fragment arguments and is read back in
 * onCreate, which must happen before the menu or title code uses it. The options menu shows only
 * the edit item, which opens RoomSettingsFragment for the same room, and each menu preparation
 * reloads the title from the room's stored name on the network thread.
 */
package com.syvotro.lightpad.ui.room;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.CursorListFragment;
import com.syvotro.lightpad.ui.CursorRecyclerAdapter;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * Fragment listing the loads of one room.
 */
public class LoadsFragment extends CursorListFragment {
    private int roomId;
    private UiActivity activity;

    public static LoadsFragment newInstance(int columnCount, int roomId) {
        LoadsFragment fragment = new LoadsFragment();
        // For roomId 4 the relation ends in "room/4/loads".
        Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "room/" + roomId + "/loads");
        Bundle args = newArguments(columnCount, uri);
        // Stored alongside the base arguments so onCreate can recover the id.
        args.putInt("room-id", roomId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CursorRecyclerAdapter createAdapter(UiActivity activity, Uri relation, OnCursorFragmentInteractionListener listener) {
        // Supplies a LoadsAdapter for the relation and listener it is given.
        return new LoadsAdapter(activity, relation, listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a UiActivity, or this cast throws.
        activity = (UiActivity) getActivity();

        if (getArguments() != null) {
            // Without arguments roomId stays 0.
            roomId = getArguments().getInt("room-id");
        }

        // Required for onPrepareOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set the adapter
        View view = inflater.inflate(R.layout.fragment_loads_list, container, false);
        setupRecyclerView((RecyclerView) view.findViewById(R.id.list));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Edit opens the settings screen for this same room.
            case R.id.edit:
                activity.showFragment(RoomSettingsFragment.newInstance(roomId));
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hide the settings gear
        menu.findItem(R.id.settings).setVisible(false);
        // Only the edit item stays visible on this screen.
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(true);
        menu.findItem(R.id.plus).setVisible(false);
        activity.setNavigationEnabled(true);
        // The title is reloaded each time the menu is prepared.
        reloadTitle();
    }

    private void reloadTitle() {
        activity.runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "room/" + roomId);
                    // The query runs on the network thread, not the UI thread.
                    cursor = activity.getContentResolver().query(uri, new String[]{"room_name"}, null, null, null);
                    // A null or empty result leaves the current title unchanged.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        final String name = cursor.getString(0);
                        // The name is read before the cursor closes and applied on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.setTitle(name);
                            }
                        });
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        });
    }
}
