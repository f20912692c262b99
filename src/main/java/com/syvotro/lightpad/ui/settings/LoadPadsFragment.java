/*
 * Lists the pads of one load. Each row shows the pad's serial number, a connection-status icon,
 * its power and the load's level, and tapping a row opens that pad's settings. PadAdapter queries
 * the load's level and the load's pads, building one PadItem per pad; each PadItem holds a
 * ContentWatcher on its pad URI, and the adapter holds one more on the load URI. Whichever watcher
 * fires, refresh rebuilds the whole list on the UI thread. onResume registers the watchers and
 * onPause unregisters them.
 */
package com.syvotro.lightpad.ui.settings;

import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ContentWatcher;
import com.syvotro.lightpad.ui.UiActivity;
import com.syvotro.lightpad.ui.UiUtils;

import java.util.ArrayList;

public class LoadPadsFragment extends Fragment {
    private UiActivity activity;

    private int loadId;
    /**
     * Created in onCreateView; onResume and onPause call it to register and unregister its
     * watchers.
     */
    private PadAdapter adapter;

    public static LoadPadsFragment newInstance(int loadId) {
        LoadPadsFragment result = new LoadPadsFragment();
        Bundle args = new Bundle();
        args.putInt("load-id", loadId);
        result.setArguments(args);

        return result;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (UiActivity) getActivity();

        Bundle args = getArguments();
        if (args != null) {
            this.loadId = args.getInt("load-id");
        }

        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PadAdapter();
        recyclerView.setAdapter(adapter);

        // Draws dividers between rows but not below the last one.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // For example, with 3 items, positions 0 and 1 get the normal divider offset and
                // position 2 gets an empty rect.
                if (position == parent.getAdapter().getItemCount() - 1) {
                    // Last entry, don't add anything
                    outRect.setEmpty();
                }
                else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });
        return view;
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setTitle(getResources().getString(R.string.lightpad_settings_title));
        activity.setNavigationEnabled(true);
    }

    @Override public void onResume() {
        super.onResume();
        // Pad and load observers are registered only while the fragment is resumed.
        adapter.resumeObservers();
    }

    @Override public void onPause() {
        super.onPause();
        adapter.pauseObservers();
    }

    /**
     * A raw RecyclerView.Adapter, so onBindViewHolder casts each holder to PadViewHolder.
     */
    class PadAdapter extends RecyclerView.Adapter implements ContentWatcher.RefreshListener {
        /**
         * A snapshot of one pad row plus a watcher on that pad. Its refresh forwards to the
         * adapter, so a change to any one pad reloads the entire list.
         */
        private class PadItem implements ContentWatcher.RefreshListener {
            final ContentWatcher padObserver;

            final int padId;
            final String serialNumber;
            final int power;
            /**
             * This is the load's level, so every item of one reload carries the same value.
             */
            final int level;
            final int connection;

            PadItem(int padId, String serialNumber, int power, int level, int connection) {
                this.padId = padId;
                this.serialNumber = serialNumber;
                this.power = power;
                this.level = level;
                this.connection = connection;

                Uri padUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "pad/" + this.padId);
                // The watcher is created here but not registered; resumeObservers does that.
                this.padObserver = new ContentWatcher(activity, padUri, this);
            }

            @Override public void refresh() {
                PadAdapter.this.refresh();
            }
        }

        private final ContentWatcher loadObserver;
        private final ArrayList<PadItem> pads = new ArrayList<PadItem>();

        PadAdapter() {
            Uri loadUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId);
            // Must be assigned before reloadPads, which unregisters it as its first step.
            this.loadObserver = new ContentWatcher(activity, loadUri, this);
            reloadPads();
        }

        /**
         * Unregisters the watchers of the current items before clearing them. It then reads the
         * load level, re-queries the pads and notifies the view of a full change.
         */
        private void reloadPads() {
            Cursor cursor = null;
            try {
                pauseObservers();
                pads.clear();

                Uri loadUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId);
                cursor = activity.getContentResolver().query(loadUri, new String[]{"level"}, null, null, null);
                // With no load row the level is -1. bindPad then shows the off icon and a level of
                // Math.round(-0.39) = 0.
                final int loadLevel = (cursor != null && cursor.moveToFirst())
                        ? cursor.getInt(0)
                        : -1;

                // Closed here because the variable is reused for the second query, and finally
                // closes only that second cursor.
                if (cursor != null) cursor.close();

                Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId + "/pads");
                // The column order must match the getInt(0), getString(1), getInt(2) and getInt(3)
                // reads below.
                cursor = activity.getContentResolver().query(uri, new String[]{"_ID", "serialNumber", "power", "connection"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        pads.add(new PadItem(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), loadLevel, cursor.getInt(3)));
                    } while (cursor.moveToNext());
                }

                notifyDataSetChanged();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void pauseObservers() {
            loadObserver.unregister();
            for (PadItem item : pads) {
                item.padObserver.unregister();
            }
        }

        private void resumeObservers() {
            loadObserver.register();
            for (PadItem item : pads) {
                item.padObserver.register();
            }
        }

        class PadViewHolder extends RecyclerView.ViewHolder {
            final View rootView;
            final ImageView iconView;
            final TextView nameView;
            final TextView powerView;
            final TextView levelView;
            /**
             * Not final because a holder is reused for different positions; bindPad sets it on
             * every bind.
             */
            int padId;

            PadViewHolder(View view) {
                super(view);
                this.rootView = view;
                this.iconView = (ImageView) view.findViewById(R.id.icon);
                this.nameView = (TextView) view.findViewById(R.id.text);
                this.powerView = (TextView) view.findViewById(R.id.power);
                this.levelView = (TextView) view.findViewById(R.id.level);
            }
        }

        @Override public int getItemCount() {
            return pads.size();
        }

        public PadViewHolder createPadViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_settings_lightpad_selection, parent, false);
            return new PadViewHolder(view);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
            bindPad((PadViewHolder) genericHolder, position);
        }

        public void bindPad(final PadViewHolder holder, int position) {
            PadItem item = pads.get(position);

            holder.padId = item.padId;
            // The icon reads as on for any level above 0.
            holder.iconView.setImageResource(item.level > 0 ? R.drawable.ic_lightpad_on : R.drawable.ic_lightpad_off);
            holder.nameView.setText(getString(R.string.lightpad_name, item.serialNumber));
            holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, UiUtils.getStatusIcon(item.connection, true), 0);
            // Scales a level from 0 to 255 to a percentage. For example, 255 gives 100 and 128
            // gives Math.round(50.2) = 50.
            holder.levelView.setText(getString(R.string.level, Math.round(item.level / 2.55f)));
            holder.powerView.setText(getString(R.string.power, item.power));

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Reads holder.padId when clicked, so the pad opened is the one most recently
                    // bound to this holder.
                    activity.showFragment(LightpadSettingsFragment.newInstance(loadId, holder.padId));
                }
            });
        }

        /**
         * Update the view without changing the current set of light pads
         */
        @Override public void refresh() {
            // reloadPads calls notifyDataSetChanged, so it is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadPads();
                }
            });
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPadViewHolder(parent, viewType);
        }
    }
}
