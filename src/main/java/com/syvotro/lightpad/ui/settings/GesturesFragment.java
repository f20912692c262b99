/*
 * Shows one pad's gesture settings. A create button opens load selection in multi-select mode. A
 * reset control appears only while the pad row's "custom_gestures" column is nonzero, and pressing
 * it writes 0 to that column. onCreate reads "pad-id", builds the pad URI and a ContentWatcher on
 * it, and onCreateView wires the buttons and runs a first refresh. Between onResume and onPause
 * the watcher calls refresh, which reads the column again. The static bindGesture sends a
 * "bind-gesture" command with the pad id under "lpid" and the load ids under "llid".
 */
package com.syvotro.lightpad.ui.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.Helpers;
import com.syvotro.lightpad.ui.ContentWatcher;
import com.syvotro.lightpad.ui.LoadSelectionFragment;
import com.syvotro.lightpad.ui.UiActivity;

public class GesturesFragment extends Fragment implements ContentWatcher.RefreshListener {
    private UiActivity activity;
    private int padId;
    /**
     * Stays null when the fragment has no arguments, and refresh then does nothing.
     */
    private Uri padUri = null;
    private ContentWatcher padObserver;

    /**
     * Assigned in onCreateView; refresh reads it to show or hide the reset control.
     */
    private View resetButton;



    /**
     * The pad id goes under "pad-id", the key onCreate reads back.
     */
    public static GesturesFragment newInstance(int padId) {
        GesturesFragment result = new GesturesFragment();
        Bundle args = new Bundle();
        args.putInt("pad-id", padId);
        result.setArguments(args);

        return result;
    }



        /**
         * The selection screen gets the activity's current house, this pad and
         * SELECT_MULTIPLE_LOADS mode, with null as its last argument.
         */
        private void createGesture() {
        int houseId = activity.getHouseId();
        activity.showFragment(LoadSelectionFragment.newInstance(houseId, padId,
                LoadSelectionFragment.Mode.SELECT_MULTIPLE_LOADS,
                null));
    }

    /**
     * Static, so it can be called with any Activity and a pad id, without a fragment instance. The
     * command task is started with a null callback, so its outcome is not reported here.
     */
    public static void bindGesture(Activity activity, int padId, int[] loadIds) {
        Bundle options = new Bundle();
        options.putInt("lpid", padId);
        options.putIntArray("llid", loadIds);

        new Helpers.CommandTask(activity, "bind-gesture", options, null).execute();
    }

    /**
     * Writes the given columns to this pad's row. On success refresh runs again so the reset
     * control matches the stored value; a failure is only logged with its error code.
     */
    private void updateGesture(ContentValues padUpdate) {

        new Helpers.UpdateTask(activity, padUri, padUpdate,
                new Helpers.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        refresh();
                    }

                    @Override
                    public void onFailure(int error) {
                        Log.d("GesturesFragment", "onFailure ("+ Integer.toString(error) +") for attempted update");
                    }
                }).execute();

    }

    private void resetGestures() {
        ContentValues padUpdate = new ContentValues();
        // Zero is the value for which refresh hides the reset control.
        padUpdate.put("custom_gestures", Integer.valueOf(0));
        updateGesture(padUpdate);
    }



    /**
     * Update the view to match the selected pad's state
     */

    @Override
    public void refresh() {
        if(padUri != null) {
            // The query and the visibility change are posted to the UI thread, so the view is
            // changed there whichever thread calls refresh.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        cursor = activity.getContentResolver().query(padUri, new String[]{"custom_gestures"}, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {

                            // For example, 0 gives GONE, while 1 or any other nonzero value gives
                            // VISIBLE. If no row comes back, visibility is left as it was.
                            if(cursor.getInt(0) == 0) {
                                resetButton.setVisibility(View.GONE);
                            } else {
                                resetButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if a read throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            });
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be a UiActivity.
        this.activity = (UiActivity) getActivity();

        Bundle args = getArguments();
        if (args != null) {
            this.padId = args.getInt("pad-id");
            padUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "pad/" + padId);
            padObserver =  new ContentWatcher(activity, padUri, this);

        }

        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_gestures, container, false);

        view.findViewById(R.id.create)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createGesture();
                    }
                });

        resetButton = view.findViewById(R.id.reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetGestures();
            }
        });
        // Sets the reset control's first state from the stored value before the view is returned.
        refresh();
        return view;
    }

    /**
     * Hides the four shared toolbar actions, sets the gestures title and enables navigation.
     */
    @Override public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setTitle(getResources().getString(R.string.lightpad_settings_gestures));
        activity.setNavigationEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes are delivered only between resume and pause, so what changed before is read
        // again here. padObserver exists only when the fragment was built through newInstance
        // with a "pad-id" argument.
        padObserver.register();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so change events reach refresh only while the
        // fragment is resumed.
        padObserver.unregister();
    }
}
