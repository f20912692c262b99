/*
 * Shows each house row from a cursor as a list item with the house's name, and reports a tap on an
 * item to the listener as an edit of that house's id. RecyclerView's onCreateViewHolder and
 * onBindViewHolder hand off to createHolder and bindHolder. bindHolder reads the inherited cursor
 * at the column indexes that onDataChanged looks up whenever the cursor changes. After that
 * lookup, onDataChanged posts notifyDataSetChanged to the UI thread so the list redraws.
 */
package com.syvotro.lightpad.ui.houses;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.ui.CursorListFragment;
import com.syvotro.lightpad.ui.CursorRecyclerAdapter;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * Internal adapter for the house list
 */
class HomeRecyclerViewAdapter extends CursorRecyclerAdapter {

    /**
     * May be null, in which case taps on items do nothing.
     */
    private final CursorListFragment.OnCursorFragmentInteractionListener listener;
    /**
     * Both indexes stay 0 until onDataChanged sees a non-null cursor; getColumnIndex gives -1 for
     * a column the cursor lacks.
     */
    private int idColumnIndex;
    private int nameColumnIndex;

    HomeRecyclerViewAdapter(UiActivity activity,
                            Uri uri,
                            CursorListFragment.OnCursorFragmentInteractionListener listener) {
        super(activity, uri, "house_name");
        this.listener = listener;
    }

    public HomeViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_home, parent, false);
        return new HomeViewHolder(view);
    }

    public void bindHolder(final HomeViewHolder holder,
                           int position) {
        // The cursor's current position is shared state, so the move and the two reads are done
        // under the adapter's lock and finish as one step.
        synchronized (this) {
            cursor.moveToPosition(position);

            // The id is kept on the holder because a holder is reused for other rows; the click
            // listener reads it when tapped, not when bound.
            holder.houseId = cursor.getInt(idColumnIndex);
            holder.nameView.setText(cursor.getString(nameColumnIndex));
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    listener.onItemChosen(CursorListFragment.ItemKind.HOMES, holder.houseId,
                            CursorListFragment.SelectionAction.EDIT);
                }
            }
        });
    }

    @Override
    public void onDataChanged() {
        // With a null cursor the old indexes stay and no redraw is posted.
        if (null != cursor) {
            Log.d("HomeRecyclerViewAdapter", "Cursor size: " + cursor.getCount());
            idColumnIndex = cursor.getColumnIndex("_ID");
            nameColumnIndex = cursor.getColumnIndex("house_name");

            // notifyDataSetChanged must run on the UI thread, where this callback arrives, so
            // runOnUiThread runs it at once.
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
        // The cast holds because onCreateViewHolder only returns HomeViewHolder.
        bindHolder((HomeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Special holder for managing the data set
     */
    class HomeViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final TextView nameView;
        /**
         * Overwritten on every bind with the id of the row now shown.
         */
        int houseId;

        HomeViewHolder(View view) {
            super(view);
            rootView = view;
            nameView = (TextView) view.findViewById(R.id.home);
        }
    }
}
