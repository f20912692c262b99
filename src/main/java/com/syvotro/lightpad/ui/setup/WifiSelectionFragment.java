/*
 * Lets the user put a Bluetooth-connected lightpad on a Wi-Fi network. The lightpad id from the
 * arguments forms two provider URIs, one listing the networks it sees and one holding its
 * connection status. A ContentWatcher on each, active between onResume and onPause, refills the
 * list or rechecks the status when the data changes. Tapping a network asks for a password and
 * sends a join_wifi call. After that, each status change is checked, and a fully connected state
 * is reported to the host through OnWifiConfigListener. On creation, a lightpad that is already
 * connected gets a keep-or-reset dialog; otherwise its Wi-Fi is reset.
 */
package com.syvotro.lightpad.ui.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumLog;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ContentWatcher;
import com.syvotro.lightpad.ui.ProgressOverlay;
import com.syvotro.lightpad.ui.UiActivity;

public class WifiSelectionFragment extends Fragment {

    /**
     * The id travels in the fragment arguments under "ble-id", and onCreate reads it back.
     */
    public static WifiSelectionFragment newInstance(int lightpadId) {
        WifiSelectionFragment fragment = new WifiSelectionFragment();
        Bundle args = new Bundle();
        args.putInt("ble-id", lightpadId);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnWifiConfigListener {
        void onWifiConfigured(int lightpadId);
    }

    private UiActivity activity;
    private OnWifiConfigListener listener;
    private Uri networksUri;
    /**
     * Both watchers are built in onCreate and registered only while the fragment is resumed.
     */
    private ContentWatcher networksObserver = null;
    private ContentWatcher statusObserver = null;
    private Uri statusUri = null;
    private ArrayAdapter<String> networkAdapter = null;
    private TextView debugText;
    /**
     * Set once a join request has been sent; until then, status changes are ignored.
     */
    private boolean joiningWifi = false;
    private int lightpadId;
    private ProgressOverlay connectingOverlay;

    /**
     * The dialog cannot be cancelled, so the user must choose. No drops the current connection
     * through resetWifi. Skip reports the lightpad as configured on its present network.
     */
    private void showAlreadyConnectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(R.string.lightpad_already_on_wifi_title);
        builder.setMessage(R.string.lightpad_already_on_wifi);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetWifi();
            }
        });
        builder.setNeutralButton(R.string.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                    listener.onWifiConfigured(lightpadId);
                }
            }
        });
        builder.show();
    }

    private void showPasswordDialog(final String ssid) {
        final EditText edit = new EditText(activity);
        // Masks the typed password.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.prompt_password);
        builder.setView(edit);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String password = edit.getText().toString();
                // The overlay is null until onCreateView has run.
                if (connectingOverlay != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectingOverlay.showProgressMessage(R.string.wifi_connecting);
                            connectingOverlay.showProgress();
                        }
                    });
                }
                Bundle arguments = new Bundle();
                arguments.putInt("_ID", lightpadId);
                arguments.putString("ssid", ssid);
                arguments.putString("password", password);
                // Set before the call, so onStatusChanged starts checking the status from here on.
                joiningWifi = true;
                Bundle result = activity.getContentResolver().call(
                        PlumProvider.CONTENT_URI,
                        "join_wifi",
                        null,
                        arguments);
                // With a null reply or an error code the overlay is hidden and failure is shown.
                // joiningWifi stays true.
                if (result == null || result.getInt("result") != 0) {
                    if (connectingOverlay != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectingOverlay.hideProgress();
                            }
                        });
                    }
                    showWifiFailed();
                } else {
                    int err = result.getInt("result");
                    if (err == 0) {
                        // A fresh status query whose cursor is closed unread; success is reported
                        // later by onStatusChanged.
                        Cursor status = activity.getContentResolver().query(statusUri, null, null, null, null);
                        if (status != null) {
                            status.close();
                        }
                        // Wait for the status to change to connected
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // ACTION: None
            }
        });
        builder.show();
    }

    /**
     * Associated means the lightpad reports a non-empty SSID, a non-empty IP address and a WPA
     * state of exactly "COMPLETED".
     */
    private boolean isAssociated(String result_ssid, String result_ipAddress, String result_wpaState) {
        return (result_ssid != null && !result_ssid.isEmpty()
                && result_ipAddress != null && !result_ipAddress.isEmpty()
                && result_wpaState != null && result_wpaState.equals("COMPLETED"));
    }

    /**
     * A full connection also needs an ampq state of exactly "CONNECTED". Example: SSID set,
     * address set, wpa "COMPLETED" and ampq "CONNECTING" returns false but moves the overlay
     * message on to the wifi_ampq stage.
     */
    private boolean isFullyConnected(String result_ssid, String result_ipAddress,
                                     String result_wpaState, String result_ampqState) {
        boolean isConnected = false;

        PlumLog.debug("WifiSelectionFragment", "SSID: " + result_ssid + "  ipAddress: " + result_ipAddress +
                "  wpaState: " + result_wpaState
                + "  ampqState: " + result_ampqState);

        if (isAssociated(result_ssid, result_ipAddress, result_wpaState)) {

            if (connectingOverlay != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectingOverlay.showProgressMessage(R.string.wifi_ampq);
                    }
                });
            }

            if (result_ampqState != null && result_ampqState.equals("CONNECTED")) {
                isConnected = true;
            }


        }
        return (isConnected);
    }

    /**
     * Reads only the first status row, and a null or empty cursor gives false. The cursor is
     * closed in finally even if a column read throws.
     */
    private boolean queryConnectionStatus() {
        boolean isConnected = false;
        Cursor status = null;

        try {
            status = activity.getContentResolver().query(statusUri, null, null, null, null);
            if ((status != null) && status.moveToFirst()) {
                final String result_ssid = status.getString(status.getColumnIndex("ssid"));
                final String result_ipAddress = status.getString(status.getColumnIndex("ip_address"));
                final String result_wpaState = status.getString(status.getColumnIndex("wpa_state"));
                final String result_ampqState = status.getString(status.getColumnIndex("ampq"));

                // The debug line shows the numeric status in brackets followed by the debug text;
                // status 3 with text "scan" shows "[3] scan".
                if (debugText != null) {
                    final String result_debug = status.getString(status.getColumnIndex("debug"));
                    final int result_status =  status.getInt(status.getColumnIndex("status"));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            debugText.setText("[" + result_status + "] " + result_debug);
                        }
                    });
                }

                PlumLog.debug("WifiSelectionFragment", "SSID: " + result_ssid + "  ipAddress: " + result_ipAddress +
                        "  wpaState: " + result_wpaState);

                isConnected = isFullyConnected(result_ssid,result_ipAddress, result_wpaState, result_ampqState);
            }
        } finally {
            if (status != null) {
                status.close();
            }
        }
        PlumLog.debug("WifiSelectionFragment","Current connection state: " + isConnected);
        return(isConnected);
    }

    /**
     * The dialog cannot be cancelled and has a single button that only dismisses it, so the
     * network list stays available for another attempt.
     */
    private void showWifiFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(R.string.lightpad_wifi_failed_title);
        builder.setMessage(R.string.lightpad_wifi_failed);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    /**
     * Refills the adapter from the cursor's ssid column, one item per row in cursor order. A null
     * or empty cursor leaves the old list untouched. Because the adapter does not notify on
     * change, notifyDataSetChanged is posted to the UI thread after the fill.
     */
    private void refreshNetworks() {
        Cursor networks = null;
        try {
            networks = activity.getContentResolver().query(networksUri, null, null, null, null);
            if ((networks != null) && networks.moveToFirst()) {
                networkAdapter.clear();
                int ssidIndex = networks.getColumnIndex("ssid");
                do {
                    PlumLog.debug("WifiSelectionFragment", "SSID: " + networks.getString(ssidIndex));
                    networkAdapter.add(networks.getString(ssidIndex));
                } while (networks.moveToNext());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PlumLog.debug("WifiSelectionFragment", "Notify Data Set Changed");
                        networkAdapter.notifyDataSetChanged();
                    }
                });
            }
        } finally {
            if (networks != null) {
                networks.close();
            }
        }
    }

    /**
     * Runs on every status change but acts only after a join was sent. Success is reported each
     * time the status checks as fully connected, so the listener can hear it more than once.
     */
    private void onStatusChanged() {
        if (joiningWifi) {
            if (queryConnectionStatus()) {
                if (listener != null) {
                    listener.onWifiConfigured(lightpadId);
                }
            }
        }
    }



    /** Asks the lightpad to join a nonexistent network, which drops
     *  any connection it currently has or is trying to create.
     */
    private void resetWifi() {
        // The reply to this call is not read.
        Bundle arguments = new Bundle();
        arguments.putInt("_ID", lightpadId);
        arguments.putString("ssid", "INVALID_WIFI");
        arguments.putString("password", "...");
        arguments.putString("hint", "wpa");
        activity.getContentResolver().call(PlumProvider.CONTENT_URI,
                                           "join_wifi",
                                           null,
                                           arguments);
    }

    public WifiSelectionFragment() {
        // Empty
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnWifiConfigListener) {
            listener = (OnWifiConfigListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnWifiConfigListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is a UiActivity; the field is used for provider calls, dialogs
        // and the options menu.
        activity = (UiActivity)getActivity();

        if (getArguments() != null) {
            // Without arguments, lightpadId stays 0.
            lightpadId = getArguments().getInt("ble-id");
        }

        // For id 7, these become ble_lightpad/7/wifi and ble_lightpad/7 under the provider's
        // content URI.
        networksUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "ble_lightpad/" + lightpadId + "/wifi");
        statusUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "ble_lightpad/" + lightpadId);
        // Prime the provider with a query whose result is discarded
        Cursor networks = activity.getContentResolver().query(networksUri, null, null, null, null);
        if (networks != null) {
            networks.close();
        }
        // This fragment adjusts the options menu
        setHasOptionsMenu(true);
        // The watchers are only built here; they start listening in onResume.
        networksObserver = new ContentWatcher(activity, networksUri, new ContentWatcher.RefreshListener() {
            @Override
            public void refresh() {
                refreshNetworks();
            }
        });
        statusObserver = new ContentWatcher(activity, statusUri, new ContentWatcher.RefreshListener() {
            @Override
            public void refresh() {
                onStatusChanged();
            }
        });


        // If the lightpad is already on wifi, ask the user whether to keep that connection.
        if (queryConnectionStatus()) {
            showAlreadyConnectedDialog();
        } else {
            // Otherwise drop any partial connection
            resetWifi();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout lpFragLayout = (FrameLayout) inflater.inflate(R.layout.fragment_wifi_selection, container, false);
        // The overlay starts hidden with the connecting message already set.
        connectingOverlay = new ProgressOverlay(this,lpFragLayout);
        connectingOverlay.showProgressMessage(R.string.wifi_connecting);
        connectingOverlay.hideProgress();

        networkAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        // refreshNetworks adds items one by one and notifies once at the end, so automatic
        // notification is turned off.
        networkAdapter.setNotifyOnChange(false);
        ListView list = (ListView) lpFragLayout.findViewById(R.id.list);
        list.setAdapter(networkAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Guards against a tap on a row that a refresh has just removed.
                if (networkAdapter.getCount() > i) {
                    String ssid = networkAdapter.getItem(i);
                    showPasswordDialog(ssid);
                }
            }
        });
        debugText = (TextView)lpFragLayout.findViewById(R.id.debug);
        // As with the query in onCreate, this cursor is closed unread. The list is filled only by
        // refreshNetworks when the networks watcher fires.
        Cursor networks = activity.getContentResolver().query(networksUri, null, null, null, null);
        if (networks != null) {
            networks.close();
        }

        return lpFragLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every callback checks for null, so dialogs answered after detach report nothing.
        listener = null;
    }

    @Override
    public void onPause() {
        // Stops both watchers while paused; onResume registers them again.
        super.onPause();
        if (networksObserver != null) {
            networksObserver.unregister();
        }
        if (statusObserver != null) {
            statusObserver.unregister();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides four menu items and enables navigation while this screen shows.
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);
        activity.setNavigationEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (networksObserver != null) {
            networksObserver.register();
        }
        if (statusObserver != null) {
            statusObserver.register();
        }
    }
}
