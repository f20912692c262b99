/*
 * Lists the loads of one room for the load-selection screen, as the inner list of a RoomAdapter
 * row. refresh queries the room's loads on the network thread, asks each load's pad for its dim
 * flag and connection, and swaps the finished list into items on the UI thread. Every read of
 * items holds a lock on that list. Each LoadViewHolder draws its row by selection mode and routes
 * clicks to the owning LoadSelectionFragment, which holds the selection state, and to the RoomItem
 * so its select-all label follows. pause and resume switch the adapter's own watcher and every
 * item's two watchers off and on.
 */
package com.syvotro.lightpad.ui;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.load.PadFragment;

import java.util.ArrayList;

class LoadAdapter extends RecyclerView.Adapter implements ContentWatcher.RefreshListener {
    private final Uri uri;
    private final UiActivity activity;
    private final LoadSelectionFragment fragment;
    /**
     * Owning room row, told to redraw its select-all label after clicks that change the selection.
     */
    private final RoomAdapter.RoomItem room;
    /**
     * Fixed for the adapter's life; it picks both how rows are drawn and what a click does.
     */
    private final LoadSelectionFragment.Mode mode;

    /**
     * Snapshot of one load. It owns two observers on its load's pad URIs, and any change queries
     * the adapter's loads again.
     */
    private class LoadItem implements ContentWatcher.RefreshListener {
        final int loadId;
        final String name;
        final int level;
        final boolean dimEnabled;
        final int connection;
        final ContentWatcher padsObserver;
        final ContentWatcher padObserver;

        LoadItem(int loadId, String name, int level, boolean dimEnabled, int connection) {
            this.loadId = loadId;
            this.name = name;
            this.level = level;
            this.dimEnabled = dimEnabled;
            this.connection = connection;

            // One watcher covers the load's pad list and the other its single pad URI, which is
            // the same URI queryStatus reads, so a pad change leads to a fresh dim flag and
            // connection in the row.
            Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                    "load/" + loadId + "/pads");
            padsObserver = new ContentWatcher(activity, uri, this);
            uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                    "load/" + loadId + "/pad");
            padObserver = new ContentWatcher(activity, uri, this);
        }

        boolean isDimEnabled() {
            return dimEnabled;
        }

        /**
         * A change on either pad URI rebuilds the whole list, not just this item, since items are
         * immutable snapshots.
         */
        @Override public void refresh() {
            LoadAdapter.this.refresh();
        }
    };

    /**
     * Replaced wholesale by refresh and used as the lock for every read and write across the
     * network and UI threads.
     */
    private final ArrayList<LoadItem> items;

    /**
     * Watches the room's loads URI passed in; its changes also call refresh.
     */
    private final ContentWatcher observer;

    LoadAdapter(UiActivity activity, Uri uri, LoadSelectionFragment fragment,
            RoomAdapter.RoomItem room, LoadSelectionFragment.Mode mode) {
        this.activity = activity;
        this.uri = uri;
        this.fragment = fragment;
        this.room = room;
        this.mode = mode;
        items = new ArrayList<>();
        observer = new ContentWatcher(this.activity, this.uri, this);

        // Starts the first asynchronous load, so items is empty and getItemCount returns 0 until
        // the UI-thread swap runs.
        refresh();
    }

    // return: (isDimEnabled, connection)
    private Pair<Boolean, Integer> queryStatus(int loadId) {
        Cursor cursor = null;

        try {
            Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                    "load/" + loadId + "/pad");
            // Columns are read by index in projection order, 0 being dimEnabled and 1 connection,
            // and only the first row is used.
            cursor = activity.getContentResolver().query(uri,
                    new String[] { "dimEnabled", "connection" },
                    null, null, null);

            // No cursor or no row means the load has no pad status, and refresh then leaves the
            // load out of the list.
            if (cursor == null)
                return null;
            if (!cursor.moveToFirst())
                return null;

            // dimEnabled is stored as an integer, so any nonzero value counts as true.
            return new Pair<>(cursor.getInt(0) != 0, cursor.getInt(1));
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * One row; item is set on each bind and stays null until the first, so the constructor's
     * updateView call changes nothing.
     */
    class LoadViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView nameView;
        final TextView statusView;
        LoadItem item;

        LoadViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView)view.findViewById(R.id.name);
            statusView = (TextView)view.findViewById(R.id.status);
            updateView();
        }

        /**
         * Returns null for a negative level, which getLevel gives for an unselected load. Levels
         * run 0 to 255: with dimming, 128 gives round(50.2) = 50 and 255 gives 100 in the
         * percentage string; without it, any level above 0 reads on.
         */
        private String formatStatus(int level) {
            if (level < 0)
                return null;

            return item.isDimEnabled()
                    ? activity.getString(R.string.percentage, Math.round(level / 2.55f))
                    : activity.getString(level > 0 ? R.string.on : R.string.off);
        }

        public void updateView() {
            // status and drawable start blank so that modes which leave them unset clear what an
            // earlier bind of this recycled row showed.
            String status = "";
            int drawable = 0;

            if (item != null) {
                switch (mode) {
                case DEBUG_VIEW:
                    // Debug view shows the pad's stored level and its connection icon.
                    status = formatStatus(item.level);
                    nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            UiUtils.getStatusIcon(item.connection, false), 0, 0, 0);
                    break;

                case SELECT_LOAD:
                    status = formatStatus(item.level);
                    // The light icon follows the stored level, not the selection.
                    nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            item.level > 0 ? R.drawable.ic_light_on : R.drawable.ic_light,
                            0, 0, 0);
                    break;

                case SELECT_MULTIPLE_LOADS:
                    // Multi mode shows only a check mark for selected loads and no status text.
                    drawable = fragment.isSelected(item.loadId) ? R.drawable.ic_check : 0;
                    break;

                case SELECT_LOAD_LEVELS:
                    // Level mode shows the level chosen in the fragment, blank when unselected,
                    // rather than the stored level.
                    status = formatStatus(fragment.getLevel(item.loadId));
                    break;
                }

                statusView.setText(status);
                statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0);
            }
        }
    }

    public LoadViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.fragment_combined_view_load, parent, false);
        return new LoadViewHolder(view);
    }

    /**
     * Unregisters the list watcher and both pad watchers of every current item; resume registers
     * the same set again.
     */
    void pause() {
        observer.unregister();
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                items.get(i).padsObserver.unregister();
                items.get(i).padObserver.unregister();
            }
        }
    }

    /**
     * The item is read under the lock and kept on the holder, so the click listener below acts on
     * whatever item the holder holds at click time, not at bind time.
     */
    public void bindHolder(final LoadViewHolder holder, int position) {
        synchronized (items) {
            holder.item = items.get(position);
        }
        holder.nameView.setText(holder.item.name);
        holder.updateView();

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Single-pick modes hand the choice straight to the fragment, which reports it at
                // once.
                switch (mode) {
                case SELECT_LOAD:
                case DEBUG_VIEW:
                    fragment.selectSingle(holder.item.loadId);
                    break;

                case SELECT_MULTIPLE_LOADS:
                    // Toggling adds the load at level 255 or removes it; the room label and this
                    // row are then redrawn, since the fragment's state changed without any data
                    // notification.
                    fragment.toggle(holder.item.loadId);
                    room.refreshHolder();
                    holder.updateView();
                    break;

                case SELECT_LOAD_LEVELS:
                    // A selected load is deselected here; an unselected one is not selected
                    // directly but gets its level from the pad screen opened in GET_SETTING mode.
                    if (fragment.isSelected(holder.item.loadId))
                        fragment.deselect(holder.item.loadId);
                    else
                        activity.showFragment(PadFragment.newInstance(holder.item.loadId,
                                PadFragment.PadMode.GET_SETTING));
                    room.refreshHolder();
                    holder.updateView();
                    break;
                }
            }
        });
    }

    void resume() {
        observer.register();
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                items.get(i).padsObserver.register();
                items.get(i).padObserver.register();
            }
        }
    }

    /**
     * Returns null rather than an empty array when there are no loads; callers check for both.
     */
    int[] getLoadIds() {
        synchronized (items) {
            int[] loadIds = null;
            if (items.size() != 0) {
                loadIds = new int[items.size()];
                for (int i = 0; i < items.size(); ++i)
                    loadIds[i] = items.get(i).loadId;
            }

            return loadIds;
        }
    }

    /**
     * Builds the new list on the network thread; each load costs one more pad query. The list is
     * swapped on the UI thread together with the notification, and the replaced loads' observers
     * are released.
     */
    @Override public void refresh() {
        activity.runOnNetworkThread(new Runnable() {
            @Override public void run() {
                // The lock on items is held for the whole query, including one queryStatus per
                // load, so UI calls such as getItemCount wait until it ends.
                synchronized (items) {
                    Cursor cursor = null;
                    // A failed query gives an empty list.
                    final ArrayList<LoadItem> fresh = new ArrayList<>();
                    try {
                        cursor = activity.getContentResolver().query(uri,
                                new String[] {
                                        "_ID", "logical_load_name",
                                        "level"
                                },
                                null, null, "logical_load_name ASC");
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                Pair<Boolean, Integer> status
                                        = queryStatus(cursor.getInt(0));
                                // A load with no pad status is skipped; continue inside a do-while
                                // still reaches moveToNext, so the loop goes on.
                                if (status == null)
                                    continue;

                                fresh.add(new LoadItem(cursor.getInt(0), cursor.getString(1),
                                        cursor.getInt(2), status.first, status.second));
                            } while (cursor.moveToNext());
                        }

                        // The swap is posted, so it runs after this lock is released; fresh is
                        // only read there.
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                synchronized (items) {
                                    // Old items' watchers are unregistered before the items are
                                    // dropped, since each new LoadItem made its own.
                                    for (LoadItem item : items) {
                                        item.padsObserver.unregister();
                                        item.padObserver.unregister();
                                    }
                                    items.clear();
                                    items.addAll(fresh);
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
        synchronized (items) {
            return items.size();
        }
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((LoadViewHolder)holder, position);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
