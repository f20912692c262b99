/*
 * Shows a house's scenes from a cursor; tapping a row triggers the scene and the row's button
 * reports it for editing. onDataChanged records the column indices and posts a refresh, and
 * bindViewHolder copies the id and name for a position into the holder, where the click listeners
 * read them. triggerScene calls the provider's "trigger" method on a new thread and reports the
 * outcome as a toast on the UI thread.
 */
package com.syvotro.lightpad.ui.scene;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.CursorListFragment;
import com.syvotro.lightpad.ui.CursorRecyclerAdapter;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * A simple RecyclerView adapter for displaying a list of scenes from a Cursor.
 */
class SceneRecyclerViewAdapter extends CursorRecyclerAdapter {
    private final CursorListFragment.OnCursorFragmentInteractionListener listener;
    private int idIndex;
    private int nameIndex;

    SceneRecyclerViewAdapter(UiActivity activity, Uri baseUri, CursorListFragment.OnCursorFragmentInteractionListener listener) {
        super(activity, baseUri, "scene_name");
        this.listener = listener;
    }

    /**
     * Starts a new thread on every call. A null bundle or a negative "result" shows the failure
     * toast. Bundle.getInt returns 0 for a missing key, so a bundle with no result counts as
     * applied.
     */
    private void triggerScene(final int sceneId, final String sceneName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle requestArgs = new Bundle();
                requestArgs.putInt("_ID", sceneId);

                ContentResolver resolver = activity.getContentResolver();
                final Bundle resultBundle = resolver.call(PlumProvider.CONTENT_URI, "trigger", null, requestArgs);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((resultBundle == null) || (resultBundle.getInt("result") < 0)) {
                            Toast.makeText(activity, R.string.scene_failed, Toast.LENGTH_LONG).show();
                        } else {
                            String applied = activity.getString(R.string.scene_applied, sceneName);
                            Toast.makeText(activity, applied, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_scene, parent, false);
        return new SceneViewHolder(view);
    }

    public void bindViewHolder(final SceneViewHolder holder, int position) {
        // The move and both reads happen while holding the adapter's lock, so nothing else that
        // synchronizes on this adapter can move the cursor between them.
        synchronized (this) {
            cursor.moveToPosition(position);

            holder.sceneId = cursor.getInt(idIndex);
            holder.sceneName = cursor.getString(nameIndex);
        }

        // The name is set outside the lock, from the copy already stored in the holder.
        holder.nameView.setText(holder.sceneName);

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button reports the scene with the EDIT action instead of triggering it.
                listener.onItemChosen(CursorListFragment.ItemKind.SCENE, holder.sceneId, CursorListFragment.SelectionAction.EDIT);
            }
        });

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row triggers the scene only when a listener was supplied.
                if (listener != null) {
                    triggerScene(holder.sceneId, holder.sceneName);
                }
            }
        });
    }

    @Override
    public void onDataChanged()  {
        // With a null cursor the old indices are kept and no refresh is posted.
        if (cursor != null) {
            // Record column indices for ID and Name
            idIndex = cursor.getColumnIndex("_ID");
            nameIndex = cursor.getColumnIndex("scene_name");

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
        bindViewHolder((SceneViewHolder) holder, position);
    }

    /**
     * Container for relevant {@link android.view.View Views} in the scene display
     */
    class SceneViewHolder extends RecyclerView.ViewHolder {
        /**
         * Copied at bind time so the click handlers use this row's values even after the cursor
         * moves to another position.
         */
        int sceneId;
        String sceneName;
        final View root;
        final ImageButton playButton;
        final TextView nameView;

        SceneViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            nameView = (TextView)root.findViewById(R.id.id);
            playButton = (ImageButton)root.findViewById(R.id.imageButton);
            // The button is made visible here whatever the layout sets.
            playButton.setVisibility(View.VISIBLE);
        }
    }
}
