/*
 * Lets the user pick one or more loads, grouped by room, for one pad, and reports the choice to
 * the host activity through OnSelectionListener. Selections live in a map from load id to level,
 * seeded from the arguments and changed by the LoadAdapter rows. Single-pick modes report on the
 * first click, while multi and level modes report only when the apply menu item is chosen. A
 * RoomAdapter built in onCreateView lists the house's rooms, and the fragment's pause and resume
 * are passed on to it. A level handed in through setPendingLoad is applied the next time the menu
 * is prepared.
 */
package com.syvotro.lightpad.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;

public class LoadSelectionFragment extends Fragment {
    public enum Mode {
        SELECT_LOAD,
        SELECT_MULTIPLE_LOADS,
        SELECT_LOAD_LEVELS,
        DEBUG_VIEW
    }

    private Uri roomsUri;

    private Mode mode;
    private int padId;

    private Activity activity;
    private RoomAdapter adapter = null;

    public LoadSelectionFragment() {}

    /**
     * The sparse array is flattened into two parallel int arrays, ids and levels, because a Bundle
     * stores int arrays; onCreate rebuilds the map from them. With null selections neither key is
     * written and the fragment starts empty.
     */
    public static LoadSelectionFragment newInstance(int houseId, int padId, Mode mode, SparseIntArray selections) {
        LoadSelectionFragment fragment = new LoadSelectionFragment();
        Bundle args = new Bundle();
        args.putInt("house-id", houseId);
        args.putInt("pad-id", padId);
        args.putString("mode", mode.name());
        if (selections != null) {
            int[] ids = new int[selections.size()];
            int[] levels = new int[selections.size()];
            for (int i = 0; i < selections.size(); ++i) {
                ids[i] = selections.keyAt(i);
                levels[i] = selections.valueAt(i);
            }
            args.putIntArray("selections", ids);
            args.putIntArray("levels", levels);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps load id to a level from 0 to 255; a missing key means unselected.
     */
    private final SparseIntArray selections = new SparseIntArray();

    /**
     * Static, so shared by every instance; -1 in either field means nothing is pending.
     */
    static private int pendingLoad = -1;
    static private int pendingLevel = -1;

    public static void setPendingLoad(int loadId, int level) {
        pendingLoad = loadId;
        pendingLevel = level;
    }

    /**
     * Replaces any earlier choice with this load at level 255 and reports at once, without waiting
     * for apply.
     */
    void selectSingle(int loadId) {
        selections.clear();
        selections.put(loadId, 255);
        if (listener != null)
            listener.onSelectionChanged(selections, padId, mode);
    }

    void setLevel(int loadId, int level) {
        selections.put(loadId, level);
    }

    /**
     * Acts only when the state changes, so selecting a load that is already selected keeps its
     * level: a load set to 100 stays at 100 and does not become 255.
     */
    void setSelected(int loadId, boolean selected) {
        if (isSelected(loadId) != selected) {
            if (selected)
                setLevel(loadId, 255);
            else
                deselect(loadId);
        }
    }

    /**
     * -1 marks an unselected load; level 0 still counts as selected in isSelected.
     */
    int getLevel(int loadId) {
        return selections.get(loadId, -1);
    }

    boolean isSelected(int loadId) {
        return getLevel(loadId) >= 0;
    }

    void deselect(int loadId) {
        selections.delete(loadId);
    }

    void toggle(int loadId) {
        if (isSelected(loadId))
            deselect(loadId);
        else
            setLevel(loadId, 255);
    }

    interface OnSelectionListener {
        void onSelectionChanged(SparseIntArray selections, int padId, Mode mode);
    }

    private OnSelectionListener listener;

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time.
        if (context instanceof OnSelectionListener)
            listener = (OnSelectionListener)context;
        else
            throw new RuntimeException(context.toString() + " must implement OnSelectionListener");
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        if (getArguments() != null) {
            int houseId = getArguments().getInt("house-id");
            padId = getArguments().getInt("pad-id");
            mode = Mode.valueOf(getArguments().getString("mode"));

            roomsUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                    "house/" + houseId + "/rooms");

            int[] ids = getArguments().getIntArray("selections");
            int[] levels = getArguments().getIntArray("levels");
            selections.clear();
            // The arrays are used only when both exist and have equal length; otherwise the
            // selections stay empty.
            if (ids != null && levels != null && ids.length == levels.length)
                for (int i = 0; i < ids.length; ++i)
                    selections.put(ids[i], levels[i]);
        }

        // Only the multi and level modes have an options menu and so an apply item; without
        // setHasOptionsMenu, onPrepareOptionsMenu is not called.
        if (mode != Mode.SELECT_LOAD && mode != Mode.DEBUG_VIEW)
            setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_combined_view, container, false);

        View selectLights = view.findViewById(R.id.select_lights);
        switch (mode) {
        case SELECT_LOAD:
        case DEBUG_VIEW:
            // Single-pick modes drop the background and the select-lights header.
            view.setBackgroundColor(Color.TRANSPARENT);
            selectLights.setVisibility(View.GONE);
            break;
        default:
            selectLights.setVisibility(View.VISIBLE);
            break;
        }

        RecyclerView list = (RecyclerView)view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        // A new RoomAdapter is built for each view, and it starts its own room query at once.
        adapter = new RoomAdapter(activity, roomsUri, this, mode);
        list.setAdapter(adapter);

        return view;
    }

    @Override public void onDetach() {
        if (adapter != null)
            adapter.release();
        super.onDetach();
        listener = null;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Apply reports the current map, levels included, for the multi and level modes.
        case R.id.apply:
            if (listener != null)
                listener.onSelectionChanged(selections, padId, mode);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        if (adapter != null)
            adapter.pause();
        super.onPause();
    }

    /**
     * Hides the host's settings, edit and plus items so that only apply is offered.
     */
    @Override public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        switch (mode) {
        case SELECT_MULTIPLE_LOADS:
            menu.findItem(R.id.apply).setVisible(true);
            break;

        case SELECT_LOAD_LEVELS:
            menu.findItem(R.id.apply).setVisible(true);
            // A pending level is applied only in level mode, but the pending values are cleared in
            // every mode so they cannot carry over to a later instance.
            if (pendingLoad >= 0 && pendingLevel >= 0)
                setLevel(pendingLoad, pendingLevel);
            break;
        }
        pendingLoad = -1;
        pendingLevel = -1;
        ((UiActivity)activity).setNavigationEnabled(true);
        activity.setTitle(R.string.select_lights);
    }

    @Override public void onResume() {
        if (adapter != null)
            adapter.resume();
        super.onResume();
    }
}
