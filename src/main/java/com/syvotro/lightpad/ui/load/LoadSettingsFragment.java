/*
 * Shows and edits the settings of one load, whose id comes through newInstance. onCreateView binds
 * the views and starts loadData, which queries the load, its pads and its room through the content
 * provider on the network thread and then fills the views on the UI thread. A name change is
 * queued in the settings holder the activity supplies, either by the keyboard's Done action or by
 * the apply item. Apply then commits what the holder has and pops the fragment, while a back press
 * reverts it instead. Row clicks open sub-fragments for function, location, pads, glow and
 * dimming, and the delete row removes the load after a confirmation dialog.
 */
package com.syvotro.lightpad.ui.load;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.LightpadQueries;
import com.syvotro.lightpad.provider.PlumLog;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ApplyRevertSettings;
import com.syvotro.lightpad.ui.ErrorDialogHelper;
import com.syvotro.lightpad.ui.Helpers;
import com.syvotro.lightpad.ui.ProgressOverlay;
import com.syvotro.lightpad.ui.UiActivity;
import com.syvotro.lightpad.ui.UiUtils;
import com.syvotro.lightpad.ui.events.EventCounter;
import com.syvotro.lightpad.ui.settings.LightpadSettingsFragment;
import com.syvotro.lightpad.ui.settings.LoadPadsFragment;

/**
 * Settings fragment for editing load-wide settings
 */
public class LoadSettingsFragment extends Fragment implements UiActivity.BackHandler {

    /**
     * Stays -1 until onCreate reads the argument; the load and pads URIs built in this class all
     * append it.
     */
    private int loadId = -1;
    /**
     * Set by loadData from the first row of the load's pads query; it is still -1 before that
     * query finishes or when it returns no row, and that is the value the function and single-pad
     * rows then pass on.
     */
    private int padId = -1;
    /**
     * The name as read from the provider; apply compares the edited text with it so that an
     * unchanged name is not queued again.
     */
    private String loadName = null;

    private UiActivity activity;
    /**
     * Taken from the activity in onCreate; entries queued with putForApply wait there until apply
     * or revert is run on it.
     */
    private ApplyRevertSettings settingsStore;
    /**
     * Built in loadData from the load's llid; null until a load row has been read, and the event
     * count text is left as it is while it is null.
     */
    private EventCounter loadEvents = null;

    private EditText nameField;
    private TextView locationView;
    private TextView glowView;
    private TextView functionView;
    private TextView eventCountView;
    private View dimmingView;

    private ProgressOverlay progressHelper;

    /**
     * The id travels in the arguments bundle under "load-id", the key onCreate reads back.
     */
    public static LoadSettingsFragment newInstance(int loadId) {
        LoadSettingsFragment fragment = new LoadSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("load-id", loadId);
        fragment.setArguments(args);
        return fragment;
    }

    private void confirmDelete() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle(R.string.light_settings_delete);
        adb.setMessage(R.string.settings_delete_confirm);
        // The "no" label sits on the positive button, which does nothing, and the "yes" label on
        // the negative button below, which starts the delete.
        adb.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        adb.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete runs as a Helpers.DeleteTask on this URI; success sends the user to
                // the home screen, and failure shows an error dialog and leaves this fragment
                // open.
                Uri loadUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "/load/" + loadId);
                Helpers.DeleteTask deleteTask =
                        new Helpers.DeleteTask(activity, loadUri, new Helpers.ResultCallback() {
                            @Override
                            public void onSuccess() {
                                activity.openHome();
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                ErrorDialogHelper.showErrorDialog(activity, getClass().getName(), "Unable to delete load");
                            }
                        });
                deleteTask.execute();
            }
        });
        adb.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns false when the fragment is not visible, so the item is not consumed here.
        if (!isVisible()) {
            return false;
        }

        switch (item.getItemId()) {
            // Apply the settings
            case R.id.apply:
                // Only a changed name is queued, but apply below runs in either case, so an
                // unchanged name still commits whatever the holder already has.
                if (!nameField.getText().toString().equals(loadName)) {
                    Uri loadUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId);
                    ContentValues config = new ContentValues();
                    config.put("logical_load_name", nameField.getText().toString());
                    // Queued under the key "LoadName"; the Done action in onCreateView queues the
                    // same key with the same URI and values, so either path leaves one pending
                    // name.
                    settingsStore.putForApply("LoadName", loadUri, config);
                }
                activity.hideKeyboard();
                // The overlay stays up until one of the callbacks below hides it.
                progressHelper.showProgress();
                activity.runOnNetworkThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each callback posts its view work through runOnUiThread rather than
                        // touching the views directly.
                        settingsStore.apply(activity, new Helpers.ResultCallback() {
                            @Override
                            public void onSuccess() {
                                PlumLog.debug("LoadSettingsFragment", "Apply of settings successful");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressHelper.hideProgress();
                                        activity.hideKeyboard();
                                        // On success the fragment leaves the back stack; on
                                        // failure it stays open with the edited text still in the
                                        // field.
                                        activity.popFragment();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressHelper.hideProgress();
                                        ErrorDialogHelper.showErrorDialog(activity, "Settings", "An error has occurred applying changes");
                                    }
                                });
                            }
                        });
                    }
                });
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Returns before touching the activity or resources while the fragment is not attached.
        if (!isAdded()) {
            return;
        }

        // Apply is the only item offered on this screen; settings, edit and plus are hidden.
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(true);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setTitle(getResources().getString(R.string.light_settings_title));
        activity.setNavigationEnabled(true);

        return;
    }

    /**
     * All provider queries run on the network thread. padId, loadName and loadEvents are written
     * straight to fields from that thread, while the room name, dimmer flag and glow state are
     * handed to the UI runnable in final copies.
     */
    private void loadData() {
        activity.runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                String roomName = null;
                boolean isDimmer = false;
                int glowTimeout = -1;

                Cursor loadCursor = null;
                Cursor padCursor = null;
                Cursor roomCursor = null;
                try {

                    // Fetch the load
                    Uri loadUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId);
                    // Both the load and its pads are queried before either cursor is read. The
                    // room query has to wait for the load row, since it takes the room id from the
                    // ROOM column.
                    loadCursor = activity.getContentResolver().query(loadUri, null, null, null, null);

                    // Fetch pad
                    Uri padsUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI,
                            "load/" + loadId + "/pads");
                    padCursor = activity.getContentResolver().query(padsUri, null, null, null, null);

                    if (loadCursor != null && loadCursor.moveToFirst()) {
                        String llid = LightpadQueries.readString(loadCursor, "llid", "");
                        // A fresh EventCounter replaces any earlier one each time a load row is
                        // read.
                        loadEvents = new EventCounter(activity, llid);

                        loadName = LightpadQueries.readString(loadCursor, "logical_load_name", "");
                        String roomId = LightpadQueries.readString(loadCursor, "ROOM", "");

                        // Fetch the room
                        Uri roomUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "room/" + roomId);
                        roomCursor = activity.getContentResolver()
                                .query(roomUri, null, null, null, null);
                        if (roomCursor != null && roomCursor.moveToFirst()) {
                            roomName = LightpadQueries.readString(roomCursor, "room_name", "");
                        }

                    }

                    if (padCursor != null && padCursor.moveToFirst()) {
                        // Only the first pad row is read, so a load with several pads takes its
                        // id, dimming flag and glow flag from that row.
                        padId = LightpadQueries.readInt(padCursor, "_ID", -1);
                        isDimmer = LightpadQueries.readBoolean(padCursor, "dimEnabled", false);
                        // glowTimeout becomes 0 when glowEnabled reads true, with true as the
                        // fallback passed to readBoolean, and -1 otherwise. The UI thread shows
                        // glow on for any value of 0 or more, so a row with glowEnabled false
                        // gives -1 and the glow-off text.
                        glowTimeout = LightpadQueries.readBoolean(padCursor,
                                "glowEnabled", true) ? 0 : -1;
                    }

                } finally {
                    // Closes the cursors in the reverse order of opening and also runs when a
                    // query throws; in that case the UI update below is never posted.
                    if (roomCursor != null) { roomCursor.close(); }
                    if (padCursor != null) { padCursor.close(); }
                    if (loadCursor != null) { loadCursor.close(); }
                }

                final String finalRoomName = roomName;
                final int finalGlowTimeout = glowTimeout;
                final boolean finalIsDimmer = isDimmer;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the cursors are closed. Without a load row loadName keeps its
                        // earlier value, and without a room row the location text is set to null.
                        nameField.setText(loadName);
                        locationView.setText(finalRoomName);
                        glowView.setText((finalGlowTimeout >= 0) ?
                                R.string.light_settings_glow_on : R.string.light_settings_glow_off);
                        functionView.setText(finalIsDimmer ?
                                R.string.light_function_dimmer : R.string.light_function_switch);
                        // The dimming row is shown only for a dimmer, so its click listener can
                        // only be reached then.
                        dimmingView.setVisibility(finalIsDimmer ? View.VISIBLE : View.GONE);
                        if (loadEvents != null) {
                            eventCountView.setText(activity.getString(R.string.event_count,
                                    loadEvents.getEventCount()));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means the fragment only works inside a UiActivity; any other host fails here.
        activity = (UiActivity)getActivity();
        settingsStore = activity.getStateHolder();
        // Without arguments loadId stays -1.
        if (getArguments() != null) {
            loadId = getArguments().getInt("load-id");
        }
        // Without this call the options menu callbacks above are not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = (FrameLayout)inflater.inflate(
                R.layout.fragment_settings_load, container, false);

        // Get name field
        nameField = (EditText) rootView.findViewById(R.id.editTextLightName);

        // Get the function views
        functionView = (TextView) rootView.findViewById(R.id.light_settings_function);
        locationView = (TextView) rootView.findViewById(R.id.light_settings_location);
        glowView = (TextView) rootView.findViewById(R.id.light_settings_glow);
        dimmingView = rootView.findViewById(R.id.dimmingSettings);
        eventCountView =  (TextView) rootView.findViewById(R.id.event_count);

        // Set up progress helper
        progressHelper = new ProgressOverlay(this, rootView);
        progressHelper.showProgressMessage(R.string.please_wait);

        // The Done action only queues the typed name and hides the keyboard, without applying
        // anything; other actions return false and are left to the default handling.
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Uri loadUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId);
                    ContentValues config = new ContentValues();
                    config.put("logical_load_name", nameField.getText().toString());
                    settingsStore.putForApply("LoadName", loadUri, config);
                    activity.hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        // 'Delete' button
        View deleteView = rootView.findViewById(R.id.delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        // Clicking the function settings
        rootView.findViewById(R.id.function).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes padId as loadData left it, so a click before the query finishes passes
                // -1.
                LoadFunctionFragment fragment = LoadFunctionFragment.newInstance(padId);
                activity.showFragment(fragment);
            }
        });

        // Clicking the location settings
        rootView.findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadLocationFragment fragment = LoadLocationFragment.newInstance(loadId);
                activity.showFragment(fragment);
            }
        });

        // Clicking the LightPads settings
        rootView.findViewById(R.id.light_settings_lightpads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the number of load-pads and determine what to show
                if (UiUtils.countPads(activity, loadId) == 1) {
                    LightpadSettingsFragment fragment = LightpadSettingsFragment.newInstance(loadId,
                            padId);
                    activity.showFragment(fragment);
                } else {
                    LoadPadsFragment fragment = LoadPadsFragment.newInstance(loadId);
                    activity.showFragment(fragment);
                }
            }
        });

        // Clicking the glow settings
        rootView.findViewById(R.id.glow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadGlowFragment fragment = LoadGlowFragment.newInstance(loadId);
                activity.showFragment(fragment);
            }
        });

        // Clicking the dimming settings
        dimmingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadDimmingFragment fragment = LoadDimmingFragment.newInstance(loadId);
                activity.showFragment(fragment);
            }
        });

        // loadData is started before the view is returned; its UI runnable runs later, on views
        // that are already bound.
        loadData();
        return rootView;
    }

    @Override
    public boolean handleBack() {
        // The revert runs on the network thread, and the method returns false at once, before the
        // revert has finished.
        activity.runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                settingsStore.revert(activity, new Helpers.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        PlumLog.debug("LoadSettingsFragment", "Revert of settings successful");
                    }

                    @Override
                    public void onFailure(int errorCode) {

                    }
                });
            }
        });

        return false;
    }
}
