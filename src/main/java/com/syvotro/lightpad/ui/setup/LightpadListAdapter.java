/*
 * Shows cursor rows as a RecyclerView list of names and reports a tapped row's _ID to the
 * listener, with kind NEW_OR_EXISTING and action APPLY. The id and name column indexes are cached
 * in onDataChanged, which the constructor calls. Binding reads through those cached indexes.
 */
package com.syvotro.lightpad.ui.setup;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.ui.CursorListFragment;
import com.syvotro.lightpad.ui.CursorRecyclerAdapter;
import com.syvotro.lightpad.ui.UiActivity;

class LightpadListAdapter extends CursorRecyclerAdapter {
    private final CursorListFragment.OnCursorFragmentInteractionListener listener;
    /**
     * Assigned only after super() returns, so until then onDataChanged skips the column lookup.
     */
    private String nameField = null;
    private int nameColumn;
    private int idColumn;

    LightpadListAdapter(UiActivity activity, Uri baseUri, String nameField, CursorListFragment.OnCursorFragmentInteractionListener listener) {
        super(activity, baseUri, nameField);
        this.listener = listener;
        this.nameField = nameField;

        // Resolves the column indexes now that nameField is set, and refreshes the list.
        onDataChanged();
    }

    public LightpadViewHolder createItemHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_existing_item, parent, false);
        return new LightpadViewHolder(view);
    }

    public void bindItemHolder(final LightpadViewHolder holder, int position) {
        // The move and both reads run under the adapter's lock, so code synchronized on this
        // adapter can't reposition the cursor between them.
        synchronized (this) {
            cursor.moveToPosition(position);
            // Kept on the holder so the click handler reports the id of the row bound most
            // recently, even after the view is reused.
            holder.lightpadId = cursor.getInt(idColumn);
            holder.nameView.setText(cursor.getString(nameColumn));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemChosen(CursorListFragment.ItemKind.NEW_OR_EXISTING, holder.lightpadId,
                            CursorListFragment.SelectionAction.APPLY);
                }
            }
        });
    }

    @Override
    public void onDataChanged() {
        // With no cursor or name field, the old column indexes stay as they are (0 before the
        // first lookup), and no refresh is posted.
        if (cursor != null && nameField != null) {
            idColumn = cursor.getColumnIndex("_ID");
            nameColumn = cursor.getColumnIndex(nameField);

            // Posted to the UI thread because the RecyclerView has to be notified there.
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
        bindItemHolder((LightpadViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    class LightpadViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView nameView;
        int lightpadId;
        LightpadViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.id);
        }
    }
}
