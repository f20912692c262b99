/*
 * Lists the rooms of one house, and each row holds a nested RecyclerView of that room's loads.
 * refresh reads the rooms URI on the network thread and swaps the results into rooms on the UI
 * thread under a lock on that list. Each new RoomItem builds a LoadAdapter that begins its own
 * load query. Binding links a RoomItem and its row both ways so that load clicks can update the
 * room's select-all label, and recycling breaks that link. pause and resume pass through to every
 * room's LoadAdapter along with this adapter's own watcher.
 */
package com.syvotro.lightpad.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.room.RoomSettingsFragment;

import java.util.ArrayList;

class RoomAdapter extends RecyclerView.Adapter implements ContentWatcher.RefreshListener {
    private final Uri uri;
    private final UiActivity activity;
    private final LoadSelectionFragment fragment;
    private final LoadSelectionFragment.Mode mode;

    /**
     * Per-room state that outlives row binding; its LoadAdapter, and so the load list, is kept
     * across rebinds and recycling.
     */
    class RoomItem implements ContentWatcher.RefreshListener {
        final int roomId;
        final String name;
        final LoadAdapter loadAdapter;
        final ContentWatcher observer;
        /**
         * The row currently showing this room, or null; it is set in bindHolder and cleared in
         * unbindHolder.
         */
        RoomViewHolder holder = null;

        RoomItem(int roomId, String name) {
            this.roomId = roomId;
            this.name = name;

            Uri loadsUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                    "room/" + roomId + "/loads");
            loadAdapter = new LoadAdapter(activity, loadsUri, fragment, this, mode);

            Uri roomUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                    "room/" + roomId);
            observer = new ContentWatcher(activity, roomUri, this);
        }

        /**
         * Does nothing while the room is off screen; the label is worked out again when the room
         * is bound.
         */
        void refreshHolder() {
            if (holder != null)
                holder.updateSelectAll();
        }

        /**
         * A change to the room URI rebinds every room row, not just this one.
         */
        @Override public void refresh() {
            notifyDataSetChanged();
        }
    }

    private final ArrayList<RoomItem> rooms;

    private final ContentWatcher observer;

    class RoomViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView nameView;
        final TextView selectAllView;
        final RecyclerView loadsList;
        /**
         * Copied at bind time so that the settings click opens the room this row is bound to.
         */
        int roomId;
        RoomItem room = null;
        LoadAdapter loadAdapter;

        RoomViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView)view.findViewById(R.id.room_name);
            selectAllView = (TextView)view.findViewById(R.id.select_all);
            loadsList = (RecyclerView)view.findViewById(R.id.loads);
        }

        /**
         * getLoadIds gives null until the room's first load query has filled the list, so multi
         * mode hides the label until then.
         */
        void updateSelectAll() {
            int[] loadIds = loadAdapter.getLoadIds();

            switch (mode) {
            case DEBUG_VIEW:
            case SELECT_LOAD:
                selectAllView.setVisibility(View.GONE);
                break;

            case SELECT_MULTIPLE_LOADS:
                if (loadIds != null && loadIds.length > 0) {
                    selectAllView.setVisibility(View.VISIBLE);
                    // The label reads unselect all only when every load is selected: for loads 3
                    // and 5 with only 3 selected, it reads select all.
                    selectAllView.setText(allSelected(loadIds)
                            ? R.string.unselect_all
                            : R.string.select_all);
                }
                else
                    selectAllView.setVisibility(View.GONE);
                break;

            case SELECT_LOAD_LEVELS:
                selectAllView.setVisibility(View.GONE);
                break;
            }
        }
    }

    RoomAdapter(Activity activity, Uri uri, LoadSelectionFragment fragment,
            LoadSelectionFragment.Mode mode) {
        this.activity = (UiActivity)activity;
        this.uri = uri;
        this.fragment = fragment;
        this.mode = mode;
        this.rooms = new ArrayList<>();

        observer = new ContentWatcher(this.activity, this.uri, this);

        refresh();
    }

    /**
     * An empty list never counts as all selected.
     */
    private boolean allSelected(int[] loadIds) {
        if (loadIds.length == 0)
            return false;
        for (int loadId: loadIds)
            if (!fragment.isSelected(loadId))
                return false;
        return true;
    }

    public RoomViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.fragment_combined_view_room, parent, false);
        return new RoomViewHolder(view);
    }

    /**
     * Unregisters this adapter's watcher and pauses every room's load adapter.
     */
    void pause() {
        observer.unregister();
        synchronized (rooms) {
            for (int i = 0; i < rooms.size(); ++i) {
                rooms.get(i).loadAdapter.pause();
            }
        }
    }

    /**
     * Breaks both links so that refreshHolder no longer reaches a recycled row and the nested list
     * drops the room's adapter.
     */
    public void unbindHolder(RoomViewHolder holder){
        synchronized (rooms) {
            if (holder.room != null)
                holder.room.holder = null;
        }
        holder.loadsList.setAdapter(null);
    }

    public void bindHolder(final RoomViewHolder holder, int position) {
        synchronized (rooms) {
            RoomItem room = rooms.get(position);
            holder.roomId = room.roomId;
            holder.nameView.setText(room.name);
            // The holder reuses the room's existing LoadAdapter, so the loads are not queried
            // again on each bind.
            holder.loadAdapter = room.loadAdapter;
            room.holder = holder;
            holder.room = room;
        }

        holder.loadsList.setAdapter(holder.loadAdapter);
        holder.updateSelectAll();

        switch (mode) {
        case DEBUG_VIEW:
        case SELECT_LOAD:
            holder.selectAllView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Single-pick modes use this view to open the settings of the bound room.
                    activity.showFragment(RoomSettingsFragment.newInstance(holder.roomId));
                }
            });
            break;

        case SELECT_MULTIPLE_LOADS:
            holder.selectAllView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    int[] loadIds = holder.loadAdapter.getLoadIds();
                    if (loadIds != null && loadIds.length != 0) {
                        // One click sets every load to the same state: if all are selected, all
                        // are deselected, otherwise all are selected. Loads that are already
                        // selected keep their levels, since setSelected skips them.
                        boolean select = !allSelected(loadIds);
                        for (int loadId: loadIds)
                            fragment.setSelected(loadId, select);
                    }

                    // The fragment's map changed without any data notification, so the load rows
                    // and the label are redrawn here.
                    holder.loadAdapter.notifyDataSetChanged();
                    holder.updateSelectAll();
                }
            });
            break;
        }
    }

    void resume() {
        observer.register();
        synchronized (rooms) {
            for (int i = 0; i < rooms.size(); ++i) {
                rooms.get(i).loadAdapter.resume();
            }
        }
    }

    void release() {}

    /**
     * Builds the new rooms on the network thread, and each new RoomItem starts its own load query.
     * The list is swapped on the UI thread together with the notification.
     */
    @Override public void refresh() {
        activity.runOnNetworkThread(new Runnable() {
            @Override public void run() {
                synchronized (rooms) {
                    Cursor cursor = null;
                    // fresh stays empty when the cursor is null or has no rows, and the list is
                    // then cleared.
                    final ArrayList<RoomItem> fresh = new ArrayList<>();
                    try {
                        cursor = activity.getContentResolver().query(uri,
                                new String[] { "_ID", "room_name" },
                                null, null, "room_name ASC");
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                // Creating the item here, on the network thread and under the
                                // lock, already schedules that room's load query.
                                fresh.add(new RoomItem(cursor.getInt(0), cursor.getString(1)));
                            } while (cursor.moveToNext());
                        }

                        // The swap is posted to the UI thread; RecyclerView sees the new size only
                        // after notifyDataSetChanged runs there.
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                synchronized (rooms) {
                                    rooms.clear();
                                    rooms.addAll(fresh);
                                }
                                notifyDataSetChanged();
                            }
                        });
                    }
                    finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }
        });
    }

    @Override public int getItemCount() {
        synchronized (rooms) {
            return rooms.size();
        }
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RoomViewHolder)holder, position);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Recycling a row detaches it from its room.
     */
    @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
        unbindHolder((RoomViewHolder)holder);
    }
}
