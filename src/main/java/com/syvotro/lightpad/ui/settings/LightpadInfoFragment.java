/*
 * Shows read-only details of one pad. When the view is built it reads the pad row once and fills
 * five text views from the "lpid", "ip_address", "ssid", "mac_address" and "version" columns. Any
 * value LightpadQueries.readString cannot supply is shown as the "not available" string. No
 * watcher is registered, so the values shown are those read when the view was created.
 */
package com.syvotro.lightpad.ui.settings;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.LightpadQueries;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.UiActivity;

public class LightpadInfoFragment extends Fragment {
    private UiActivity activity;

    /**
     * Taken from the "pad-id" argument; it stays 0 when there are no arguments.
     */
    private int padId;
    private TextView uuidView;
    private TextView ipAddressView;
    private TextView ssidView;
    private TextView macView;
    private TextView firmwareView;

    public static LightpadInfoFragment newInstance(int padId) {
        LightpadInfoFragment result = new LightpadInfoFragment();
        Bundle args = new Bundle();
        args.putInt("pad-id", padId);
        result.setArguments(args);

        return result;
    }

    /**
     * Posted to the UI thread because it sets text on the views. It depends on onCreateView having
     * assigned all five view fields first.
     */
    private void loadPadInfo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    Uri padUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "pad/" + padId);
                    // A null projection returns every column, so readString can look up each one
                    // by name.
                    cursor = activity.getContentResolver().query(padUri, null, null, null, null, null);

                    // With no row, the views keep whatever text the layout gives them.
                    if (cursor != null && cursor.moveToFirst()) {
                        // Fallback passed to every read below, so each missing field shows the
                        // same placeholder.
                        final String undetermined = getResources().getString(R.string.common_settings_not_available);

                        uuidView.setText(LightpadQueries.readString(cursor, "lpid", undetermined));
                        ipAddressView.setText(LightpadQueries.readString(cursor, "ip_address", undetermined));
                        ssidView.setText(LightpadQueries.readString(cursor, "ssid", undetermined));
                        macView.setText(LightpadQueries.readString(cursor, "mac_address", undetermined));
                        firmwareView.setText(LightpadQueries.readString(cursor, "version", undetermined));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be a UiActivity.
        this.activity = (UiActivity) getActivity();

        Bundle args = getArguments();
        if (args != null) {
            this.padId = args.getInt("pad-id");
        }

        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_settings_lightpad_info, container, false);
        this.uuidView = (TextView) view.findViewById(R.id.lightpad_info_uuid);
        this.ipAddressView = (TextView) view.findViewById(R.id.lightpad_info_ip_address);
        this.ssidView = (TextView) view.findViewById(R.id.lightpad_info_ssid);
        this.macView = (TextView) view.findViewById(R.id.lightpad_info_mac);
        this.firmwareView = (TextView) view.findViewById(R.id.lightpad_info_firmware);

        // Called only after the five view fields are assigned, because the posted runnable writes
        // to them.
        loadPadInfo();
        return view;
    }

    /**
     * Hides the four shared toolbar actions, sets the info title and enables navigation.
     */
    @Override public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setTitle(getResources().getString(R.string.lightpad_info_title));
        activity.setNavigationEnabled(true);
    }
}
