package com.syvotro.lightpad.ui.setup;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumLog;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ErrorDialogHelper;
import com.syvotro.lightpad.ui.ContentWatcher;
import com.syvotro.lightpad.ui.ProgressOverlay;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * A fragment that scans for lightpads over BLE and connects to the first one found.
 * Activities that contain this fragment must implement the
 * {@link BleScanFragment.OnBleLightpadInteractionListener} interface
 * to handle interaction events.
 */
public class BleScanFragment extends Fragment {
    private static final String TAG = "BleScanFragment";

    private UiActivity activity;
    private ProgressOverlay statusPanel;
    private Uri lightpadsUri;
    private Uri lightpadUri;
    private ContentWatcher lightpadsWatcher = null;
    private ContentWatcher lightpadWatcher = null;
    private OnBleLightpadInteractionListener listener;
    private TextView statusView;
    private TextView debugView;
    /**
     * Counts status 7 reports for the current lightpad. The 1st resends open_ble, the 2nd prompts
     * for a bluetooth restart, and the 3rd or later gives up. It is reset to 0 once bluetooth
     * reports STATE_ON.
     */
    private int restartCount = 0;
    /**
     * Set by the first scan refresh that finds a lightpad. Nothing here sets it back, so this
     * instance makes at most one scan-driven connect attempt.
     */
    private boolean connecting = false;
    /**
     * Stays -1 until the restart prompt is shown. reattemptConnection sends this id with open_ble.
     */
    private int lightpadIdToRetry = -1;
    private boolean stateReceiverRegistered = false;

    /**
     * Use this factory method to create an instance of this fragment.
     *
     * @return A new instance of fragment BleScanFragment.
     */
    public static BleScanFragment newInstance() {
        return new BleScanFragment();
    }

    /**
     * Runs on each refresh of the scanned-lightpad list and connects to the first row only. UI
     * changes go through runOnUiThread so this can run off the main thread. Returns early on a
     * null or empty cursor.
     */
    private void connectToLightpad() {
        Cursor lightpadsCursor = null;
        try {
            // Query for any lightpads we've found
            lightpadsCursor = activity.getContentResolver().query(lightpadsUri, null, null, null, null);
            if (lightpadsCursor == null) {
                return;
            }
            if (!lightpadsCursor.moveToFirst()) {
                // No results
                return;
            }
            // Store this value in a final in order for us to still use it inside the runnable
            final int count = lightpadsCursor.getCount();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    debugView.setText("Found " + count + " lightpad(s), attempting to connect");
                }
            });
            // The found count above is still shown on every refresh. Only the connect steps below
            // are skipped once an attempt has started.
            if (connecting) {
                // Already trying to connect, so ignore.
                return;
            }
            // Set before the provider calls, so later refreshes return at the check above.
            connecting = true;

            // Stop scanning for new peripherals before connecting to the one already found.
            activity.getContentResolver().call(PlumProvider.CONTENT_URI, "stop_ble", null, null);

            // Take the first lightpad
            final int lightpadId = lightpadsCursor.getInt(lightpadsCursor.getColumnIndex("_ID"));
            // Update status
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setVisibility(View.INVISIBLE);

                    statusPanel.showProgressMessage(R.string.lightpad_start_ble_connecting);
                    statusPanel.showProgress();
                }
            });

            // Send the intent to connect
            Bundle args = new Bundle();
            args.putInt("_ID", lightpadId);
            // The provider expects the lightpad id under "_ID". start_ble uses the same key for
            // the house id.
            activity.getContentResolver().call(PlumProvider.CONTENT_URI, "open_ble", null, args);

            // Kept in a field because handleLightpadStatus queries this URI on every change.
            lightpadUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "ble_lightpad/" + lightpadId);
            Cursor lightpadCursor = activity.getContentResolver().query(lightpadUri, null, null, null, null);
            if (lightpadCursor != null) {
                lightpadCursor.close();
            }
            // Created only once. onResume and onPause register and unregister it once it exists.
            if (lightpadWatcher == null) {
                lightpadWatcher = new ContentWatcher(activity, lightpadUri, new ContentWatcher.RefreshListener() {
                    @Override
                    public void refresh() {
                        handleLightpadStatus();
                    }
                });
            }
        }
        finally {
            // Closes the list cursor on every path, including the early returns above.
            if (lightpadsCursor != null) {
                lightpadsCursor.close();
            }
        }
    }

    /**
     * Reads the single row at lightpadUri and acts on its status code. Does nothing when the
     * cursor is null or empty.
     */
    private void handleLightpadStatus() {
        Cursor lightpadCursor = null;
        try {
            // Query for any lightpad state we've found
            lightpadCursor = activity.getContentResolver().query(lightpadUri, null, null, null, null);
            if (lightpadCursor == null || !lightpadCursor.moveToFirst()) {
                return;
            }
            final int lightpadId = lightpadCursor.getInt(lightpadCursor.getColumnIndex("_ID"));
            final String debug = lightpadCursor.getString(lightpadCursor.getColumnIndex("debug"));
            final int status = lightpadCursor.getInt(lightpadCursor.getColumnIndex("status"));

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the raw code and the provider's debug text, e.g. "[7] " followed by
                    // that text.
                    debugView.setText("[" + status + "] " + debug);
                }
            });
            // Code 7 runs the retry ladder. Code 5 ends the progress and reports the id. Codes 6,
            // 8 and 9 show an error but stay on this screen with no retry. Any other code is
            // ignored.
            switch (status) {
                case 7:
                    // We got an error talking to the lightpad; retry once, then offer a bluetooth restart.
                    restartCount++;
                    // Worked sequence: first 7 makes the count 1 and resends, second makes it 2
                    // and prompts, third makes it 3 and gives up.
                    if (restartCount == 2) {
                        // We retried, but have failed again.  So prompt the user to
                        // restart bluetooth and wait for them to choose
                        lightpadIdToRetry = lightpadId;
                        new AlertDialog.Builder(activity).setTitle(R.string.bluetooth_restart_title)
                                .setMessage(R.string.bluetooth_restart_description)
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PlumLog.warn(TAG, "Bluetooth restart needed, rejected by user");
                                        // Return the user to the home screen
                                        activity.openHome();
                                    }
                                })
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Restart bluetooth for us
                                        restartBluetooth();
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                    else if (restartCount > 2) {
                        // We failed after the bluetooth restart prompt, so stop trying.
                        PlumLog.error(TAG, "BT error, failing out");
                        ErrorDialogHelper.showErrorDialog(activity,
                                "Unable to connect",
                                "Unable to communicate with this lightpad. Please try resetting the lightpad.");
                        // Unlike codes 6, 8 and 9, this failure also leaves the screen.
                        activity.openHome();
                    }
                    else {
                        PlumLog.error(TAG, "BT error, re-attempting");
                        // We have just failed our first connect, we'll try again
                        Bundle args = new Bundle();
                        args.putInt("_ID", lightpadId);
                        activity.getContentResolver().call(PlumProvider.CONTENT_URI, "open_ble", null, args);
                    }
                    break;
                case 5:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusPanel.hideProgress();
                        }
                    });
                    // We're connected, so let the listener move on
                    if (listener != null) {
                        // The listener is null after onDetach, so a late status 5 only hides the
                        // progress.
                        listener.onLightpadConnected(lightpadId);
                    }
                    break;
                case 6:
                case 8:
                case 9:
                    // Connection failure; report it to the user
                    ErrorDialogHelper.showErrorDialog(activity,
                            "BLE to Ready Failure",
                            "Failed due to error " + status);
                    break;
                case 4:
                case 3:
                case 2:
                case 1:
                case 0:
                default:
                    // Ignoring other states
                    break;
            }
        }
        finally {
            if (lightpadCursor != null) {
                lightpadCursor.close();
            }
        }
    }

    /**
     * Registered only by restartBluetooth and unregistered by reattemptConnection, or by onDetach
     * when the screen is left before Bluetooth is back on. It stays registered through STATE_OFF
     * so it can see the following STATE_ON. Intermediate states are ignored.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra defaults to ERROR, which matches neither case.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            PlumLog.debug(TAG, "Bluetooth disabled");
                            // Bluetooth has been disabled, so re-enable it right away.
                            // Note: intentionally not unregistering as we need to listen
                            // for bluetooth to re-enable now
                            BluetoothAdapter.getDefaultAdapter().enable();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            PlumLog.debug(TAG, "Bluetooth enabled");
                            // Bluetooth has come back up, so attempt to reconnect
                            reattemptConnection();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Called from the restart dialog's OK button. The receiver is registered before disable() so
     * the STATE_OFF broadcast is not missed, and that broadcast triggers the enable.
     */
    private void restartBluetooth() {
        // Register a listener to watch broadcast events for when bluetooth state changes
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(stateReceiver, filter);
        stateReceiverRegistered = true;

        // Inform the user what's going on
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                debugView.setText(R.string.restarting_bluetooth);
            }
        });

        // Begin the bluetooth restart
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    /**
     * Runs on STATE_ON. The unregister below pairs with the single register in restartBluetooth.
     */
    private void reattemptConnection() {
        PlumLog.debug(TAG, "Bluetooth restarted");

        // Stop listening for bluetooth state changes now that the restart is done
        activity.unregisterReceiver(stateReceiver);
        stateReceiverRegistered = false;
        // Reset our amount of restarts so that if we disconnect again we can still
        // re-attempt and prompt.
        restartCount = 0;

        // We're now restarted, so let's attempt to connect once again
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                debugView.setText(R.string.reattempting_connection);
            }
        });

        // Re-attempt the connection to the disconnected lightpad
        Bundle args = new Bundle();
        // The id saved when the prompt was shown, taken from the failing status row.
        args.putInt("_ID", lightpadIdToRetry);
        activity.getContentResolver().call(PlumProvider.CONTENT_URI, "open_ble", null, args);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BleScanFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails immediately.
        if (context instanceof OnBleLightpadInteractionListener) {
            listener = (OnBleLightpadInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBleLightpadInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must also be a UiActivity. All provider calls and UI posts go through it.
        activity = (UiActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_ble_scan, container, false);

        statusView = (TextView) view.findViewById(R.id.status);

        debugView = (TextView) view.findViewById(R.id.debug);

        statusPanel = new ProgressOverlay(this, view);

        // Start the scan for peripherals
        Bundle args = new Bundle();
        // start_ble receives the house id under "_ID". A null bundle or a negative "result" counts
        // as a failed start, but the list watcher is still set up below.
        args.putInt("_ID", activity.getHouseId());
        Bundle results = activity.getContentResolver().call(PlumProvider.CONTENT_URI, "start_ble", null, args);
        if (results == null || results.getInt("result") < 0) {
            debugView.setText(R.string.failed_scan_start);
            PlumLog.error(TAG, "We failed to start BT scanning");
        }

        // Register to observe when lightpads change in terms of what's discovered
        lightpadsUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "ble_lightpads");
        lightpadsWatcher = new ContentWatcher(activity, lightpadsUri, new ContentWatcher.RefreshListener() {
            @Override
            public void refresh() {
                connectToLightpad();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        if (stateReceiverRegistered) {
            activity.unregisterReceiver(stateReceiver);
            stateReceiverRegistered = false;
        }
    }

    @Override
    public void onPause() {
        // lightpadWatcher is still null until a lightpad has been found, hence the separate
        // checks.
        if (lightpadsWatcher != null) {
            lightpadsWatcher.unregister();
        }
        if (lightpadWatcher != null) {
            lightpadWatcher.unregister();
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);
        // Navigation stays enabled here so the user can leave during the scan.
        activity.setNavigationEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (lightpadsWatcher != null) {
            lightpadsWatcher.register();
        }
        if (lightpadWatcher != null) {
            lightpadWatcher.register();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnBleLightpadInteractionListener {
        void onLightpadConnected(int lightpadId);
    }
}
