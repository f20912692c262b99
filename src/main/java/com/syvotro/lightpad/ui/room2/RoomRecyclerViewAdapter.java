/*
 * Binds room rows from a cursor and gives each row a status dot that follows the light levels of
 * that room's loads. When a cursor arrives, onDataChanged looks up the column indices, and
 * bindViewHolder then reads the id and name for each position. Each bound holder is passed as the
 * refresh listener of a ContentWatcher on room/<id>/loads. That watcher is kept in the watchers
 * list so startWatching and stopWatching can register or unregister all of them, and recycling or
 * rebinding drops the old one. The holder's refresh sums the load levels on the network thread and
 * sets the icon on the UI thread.
 */
package com.syvotro.lightpad.ui.room2;

import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ContentWatcher;
import com.syvotro.lightpad.ui.CursorListFragment;
import com.syvotro.lightpad.ui.CursorRecyclerAdapter;
import com.syvotro.lightpad.ui.UiActivity;

import java.util.ArrayList;

/**
 * A simple RecyclerView adapter for displaying a list of Rooms from a Cursor.
 */
class RoomRecyclerViewAdapter extends CursorRecyclerAdapter {
    /**
     * Holds one watcher per bound holder. Entries are added on bind and removed on recycle or
     * rebind, so scrolling does not make the list grow.
     */
    private final ArrayList<ContentWatcher> watchers = new ArrayList<>();
    private final CursorListFragment.OnCursorFragmentInteractionListener listener;
    /**
     * Both indices are set in onDataChanged and stay 0 until a cursor arrives;
     * Cursor.getColumnIndex gives -1 for a missing column.
     */
    private int roomIdIndex;
    private int roomNameIndex;

    RoomRecyclerViewAdapter(UiActivity activity, Uri baseUri, CursorListFragment.OnCursorFragmentInteractionListener listener) {
        super(activity, baseUri, "room_name");
        this.listener = listener;
    }


    /**
     * Inflate the layout for a new View holder
     */
    @Override
    public RoomRecyclerViewAdapter.RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_room, parent, false);
        return new RoomViewHolder(view);
    }

    /**
     * Run through all {@link ContentWatcher} instances, and unregister them
     */
    public void stopWatching() {
        for (ContentWatcher watcher : watchers) {
            watcher.unregister();
        }
    }

    /**
     * Recycle a view holder, by cleaning up its {@link ContentWatcher}
     */
    public void recycle(RoomViewHolder holder) {
        // A holder that never got a watcher is passed over, so recycle is harmless before the
        // first bind.
        if (holder.watcher != null) {
            watchers.remove(holder.watcher);
            holder.watcher.unregister();
            holder.watcher = null;
        }
        super.onViewRecycled(holder);
    }

    /**
     * Fill-in a recycled entry for the given {@code position}
     */
    public void bindViewHolder(final RoomViewHolder holder, int position) {
        // The move and both reads happen while holding the adapter's lock, so anything else that
        // synchronizes on this adapter cannot move the cursor between them.
        synchronized (this) {
            // Read the ID and name fields
            cursor.moveToPosition(position);

            holder.roomId = cursor.getInt(roomIdIndex);
            holder.nameView.setText(cursor.getString(roomNameIndex));
        }

        // For example, roomId 7 gives ".../room/7/loads", the same URI that refresh queries.
        Uri roomLoadsUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "room/" + holder.roomId + "/loads");

        // When a holder is rebound to another room, the previous room's watcher is removed first.
        // Otherwise changes to that room would keep refreshing this row.
        if (holder.watcher != null) {
            watchers.remove(holder.watcher);
            holder.watcher.unregister();
            holder.watcher = null;
        }
        holder.watcher = new ContentWatcher(activity, roomLoadsUri, holder);
        watchers.add(holder.watcher);
        // Sets the icon right away instead of waiting for the first change notification.
        holder.refresh();

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a row reports it as a ROOM with the APPLY action.
                listener.onItemChosen(CursorListFragment.ItemKind.ROOM, holder.roomId, CursorListFragment.SelectionAction.APPLY);
            }
        });
    }

    /**
     * Register all {@link ContentWatcher} instances
     */
    public void startWatching() {
        for (ContentWatcher watcher : watchers) {
            watcher.register();
        }
    }

    /**
     * A new cursor is available, so determine the column indices
     */
    @Override
    public void onDataChanged()  {
        // With a null cursor the old indices are kept and no refresh is posted.
        if (cursor != null) {
            // Record column indices for ID and Name
            roomIdIndex = cursor.getColumnIndex("_ID");
            roomNameIndex = cursor.getColumnIndex("room_name");

            Log.d("RoomRecyclerViewAdapter", "Room Cursor count: " + cursor.getCount());

            // Now that we have a cursor, indicate that any Views should be refreshed
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RoomViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycle((RoomViewHolder) holder);
    }

    /**
     * Container for relevant {@link android.view.View Views} in the room display
     */
    class RoomViewHolder extends RecyclerView.ViewHolder implements ContentWatcher.RefreshListener {
        /**
         * Written by bindViewHolder and read when refresh's worker runs, so a rebind before the
         * worker runs makes it query the newer room.
         */
        int roomId;
        ContentWatcher watcher = null;
        final View root;
        final TextView nameView;
        final ImageView stateIcon;

        RoomViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            // The name text lives in the view with id R.id.id.
            nameView = (TextView)itemView.findViewById(R.id.id);
            stateIcon = (ImageView)itemView.findViewById(R.id.state);
        }

        @Override
        public void refresh() {
            activity.runOnNetworkThread(new Runnable() {
                @Override
                public void run() {
                    int totalLight = 0;
                    Cursor loadsCursor = null;
                    try {
                        loadsCursor = activity.getContentResolver().query(
                                Uri.withAppendedPath(PlumProvider.CONTENT_URI, "room/" + roomId + "/loads"),
                                new String[] {"level"}, null, null, null);
                        // A null or empty cursor leaves the total at 0, which shows the gray dot.
                        if (loadsCursor != null && loadsCursor.getCount() > 0) {
                            loadsCursor.moveToFirst();
                            do {
                                totalLight += loadsCursor.getInt(0);
                            } while (loadsCursor.moveToNext());
                        }
                    } finally {
                        if (loadsCursor != null) {
                            loadsCursor.close();
                        }
                    }

                    final int total = totalLight;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any positive sum gives green. For example, levels 0, 0 and 40 sum to
                            // 40 and give green, while all zeros give gray.
                            if (total > 0) {
                                stateIcon.setImageResource(R.drawable.ic_dot_green);
                            } else {
                                stateIcon.setImageResource(R.drawable.ic_dot_gray);
                            }
                        }
                    });
                }
            });
        }
    }
}
