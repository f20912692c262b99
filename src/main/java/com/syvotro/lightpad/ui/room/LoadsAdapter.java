/*
 * Binds cursor rows into load tiles and keeps each tile's on/off styling current. onDataChanged
 * caches the column indexes and posts a full refresh to the UI thread; binding reads those
 * indexes, so it relies on onDataChanged having run for the current cursor. Each binding gives its
 * holder a ContentWatcher on that load's URI and records it in watchers, so startWatching and
 * stopWatching act on every bound row; rebinding or recycling first removes and unregisters the
 * old watcher. A holder's refresh sums the load's level rows on the network thread and applies
 * active or inactive styling back on the UI thread, and a tap reports the load id to the listener
 * with APPLY.
 */
package com.syvotro.lightpad.ui.room;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ContentWatcher;
import com.syvotro.lightpad.ui.CursorListFragment;
import com.syvotro.lightpad.ui.CursorRecyclerAdapter;
import com.syvotro.lightpad.ui.UiActivity;

import java.util.ArrayList;

/**
 * View-adapter backing the list of loads in a room.
 */
@SuppressWarnings("unused")
class LoadsAdapter extends CursorRecyclerAdapter {
    /**
     * Column indexes set in onDataChanged; they stay 0 until a non-null cursor arrives.
     */
    private int idIndex;
    private int nameIndex;
    private int levelIndex;
    /**
     * One watcher per currently bound holder, kept so start/stop can reach them all.
     */
    private final ArrayList<ContentWatcher> watchers = new ArrayList<>();
    private final CursorListFragment.OnCursorFragmentInteractionListener listener;

    LoadsAdapter(UiActivity activity, Uri relation, CursorListFragment.OnCursorFragmentInteractionListener listener) {
        // Passes "logical_load_name" to the base adapter along with the relation to list.
        super(activity, relation, "logical_load_name");
        this.listener = listener;
    }


    /**
     * Registers every watcher of a bound holder.
     */
    public void startWatching() {
        for (ContentWatcher watcher : watchers) {
            watcher.register();
        }
    }

    /**
     * Unregisters every watcher; the list itself is kept so startWatching can register them again.
     */
    public void stopWatching() {
        for (ContentWatcher watcher : watchers) {
            watcher.unregister();
        }
    }

    public LoadViewHolder newViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching; RecyclerView attaches the row itself.
        View root = inflater.inflate(R.layout.fragment_loads, parent, false);
        return new LoadViewHolder(root);
    }

    public void bindViewHolder(final LoadViewHolder holder, int position) {
        // The cursor is shared with onDataChanged, so the move and the reads happen under the
        // adapter lock.
        synchronized (this) {
            // Moving and reading must stay together under the lock, or another thread could move
            // the shared cursor between them.
            cursor.moveToPosition(position);
            holder.loadId = cursor.getInt(idIndex);
            holder.nameView.setText(cursor.getString(nameIndex));
            holder.level = cursor.getInt(levelIndex);
        }

        // A reused holder still carries the watcher from its previous row; dropping it keeps one
        // watcher per holder and stops updates for a load no longer shown.
        if (holder.watcher != null) {
            watchers.remove(holder.watcher);
            holder.watcher.unregister();
            holder.watcher = null;
        }

        // For loadId 7 this is the provider's content URI plus "load/7".
        Uri relation = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + holder.loadId);
        holder.watcher = new ContentWatcher(activity, relation, holder);
        watchers.add(holder.watcher);
        // Refresh now so the tile shows the current level without waiting for a change
        // notification.
        holder.refresh();

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadId is read at tap time, so it reports whatever row the holder is bound to
                // then; a null listener makes taps do nothing.
                if (listener != null) {
                    listener.onItemChosen(CursorListFragment.ItemKind.LOADS, holder.loadId,
                            CursorListFragment.SelectionAction.APPLY);
                }
            }
        });
    }

    /**
     * Unregisters the holder's watcher and drops it from watchers before the holder is reused.
     */
    public void releaseViewHolder(LoadViewHolder holder) {
        if (holder.watcher != null) {
            watchers.remove(holder.watcher);
            holder.watcher.unregister();
            holder.watcher = null;
        }
        // Calls the base implementation directly, since this class's own onViewRecycled override
        // would call back into this method.
        super.onViewRecycled(holder);
    }

    @Override
    public void onDataChanged() {
        // With a null cursor the old indexes stay and no refresh is posted.
        if (cursor != null) {
            // getColumnIndex returns -1 for a missing column name, and the reads in bindViewHolder
            // use these indexes unchecked.
            idIndex = cursor.getColumnIndex("_ID");
            nameIndex = cursor.getColumnIndex("logical_load_name");
            levelIndex = cursor.getColumnIndex("level");
            // The data-set notification is posted to the UI thread because RecyclerView must be
            // told of changes there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    // Inherited callbacks delegating to the typed methods above

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates LoadViewHolder instances.
        bindViewHolder((LoadViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        releaseViewHolder((LoadViewHolder) holder);
    }

    /**
     * Row holder; implementing RefreshListener lets its ContentWatcher call refresh on changes.
     */
    class LoadViewHolder extends RecyclerView.ViewHolder implements ContentWatcher.RefreshListener {
        final View root;
        final View tileView;
        final TextView nameView;
        int loadId;
        int level = 0;
        ContentWatcher watcher;

        LoadViewHolder(View root) {
            super(root);
            this.root = root;
            this.tileView = root.findViewById(R.id.light_tile);
            this.nameView = (TextView) root.findViewById(R.id.id);
        }

        @Override
        public void refresh() {
            // The provider query runs off the UI thread.
            activity.runOnNetworkThread(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    // Stays 0 when the query returns null or no rows, which styles the tile as
                    // inactive.
                    int level = 0;
                    try {
                        Uri relation = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                                                "load/" + loadId);
                        cursor = activity.getContentResolver().query(relation,
                                                        new String[]{"level"}, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // Sums the level column over every returned row; rows of 30 and 0 give
                            // 30, so the tile shows as active.
                            int sum = 0;
                            do {
                                sum += cursor.getInt(0);
                            } while (cursor.moveToNext());
                            level = sum;
                        }

                    } finally {
                        // Closing in finally releases the cursor even when the query or a read
                        // throws.
                        if (cursor != null) cursor.close();
                    }

                    final int finalLevel = level;
                    // View changes must happen on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any positive total counts as on; zero or a negative total counts as
                            // off.
                            if (finalLevel > 0) {
                                tileView.setBackgroundResource(R.drawable.lighttile_active);
                                nameView.setTextColor(ContextCompat
                                        .getColor(root.getContext(), R.color.colorLoadTextOn));
                            } else {
                                tileView.setBackgroundResource(R.drawable.lighttile_inactive);
                                nameView.setTextColor(ContextCompat
                                        .getColor(root.getContext(), R.color.colorLoadTextOff));
                            }
                        }
                    });
                }
            });
        }
    }
}
