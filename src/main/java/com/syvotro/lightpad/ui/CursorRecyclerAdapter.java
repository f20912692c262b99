package com.syvotro.lightpad.ui;

import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected final UiActivity activity;
    protected Cursor cursor;
    private final ContentWatcher watcher;
    private final String sortOrder;

    protected CursorRecyclerAdapter(UiActivity activity, final Uri uri, String sortOrder) {
        this.activity = activity;
        this.cursor = null;
        // A non-null column gets " ASC" appended, so "name" becomes "name ASC"; null leaves the
        // provider's default order.
        this.sortOrder = (sortOrder != null ? (sortOrder + " ASC") : null);

        loadCursor(uri);
        watcher = new ContentWatcher(this.activity, uri, new ContentWatcher.RefreshListener() {
            @Override
            public void refresh() {
                loadCursor(uri);
            }
        });
    }

    /**
     * Queries on the network thread. A null result keeps the current cursor. The new cursor is
     * swapped in on the UI thread before the old one is closed, and onDataChanged runs there too,
     * so the list never shows a cursor it has not been told of.
     */
    private void loadCursor(final Uri uri) {
        activity.runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                final Cursor newCursor = activity.getContentResolver().query(uri, null, null, null, sortOrder);
                if (newCursor != null) {
                    newCursor.moveToFirst();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (CursorRecyclerAdapter.this) {
                                Cursor oldCursor = cursor;
                                cursor = newCursor;
                                if (oldCursor != null) {
                                    oldCursor.close();
                                }
                                CursorRecyclerAdapter.this.onDataChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    void stopWatching() {
        watcher.unregister();
    }

    void startWatching() {
        watcher.register();
    }

    void closeCursor() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Called on the UI thread after each reload.
     */
    protected abstract void onDataChanged();

    /**
     * Reports 0 until the first query has returned.
     */
    @Override
    public int getItemCount() {
        if (cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }
}
