/*
 * Lets the user switch a pad between dimmer and plain switch mode by writing its dimEnabled flag.
 * The current flag is read synchronously while the view is built, and a two-row list shows a check
 * icon on the matching row. A click on the other row changes the flag and the check at once, then
 * runs an UpdateTask against the pad URI under a progress overlay. On success it returns to the
 * previous screen; on failure it flips the flag back and shows an error dialog.
 */
package com.syvotro.lightpad.ui.load;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.LightpadQueries;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ErrorDialogHelper;
import com.syvotro.lightpad.ui.Helpers;
import com.syvotro.lightpad.ui.ProgressOverlay;
import com.syvotro.lightpad.ui.UiActivity;

public class LoadFunctionFragment extends Fragment {
    private UiActivity activity;
    private ProgressOverlay progress;
    /**
     * Pad id from the arguments; used to build the pad/<id> URI in onCreateView.
     */
    private int padId;
    /**
     * Mode shown by the check icon: true for the dimmer row, false for the switch row. It is
     * changed before the update finishes and restored on failure.
     */
    private boolean dimEnabled;

    public static LoadFunctionFragment newInstance(int padId) {
        LoadFunctionFragment frag = new LoadFunctionFragment();
        Bundle args = new Bundle();
        args.putInt("pad-id", padId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (UiActivity) getActivity();

        if (getArguments() != null) {
            padId = getArguments().getInt("pad-id");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_settings_function, container, false);

        progress = new ProgressOverlay(this, root);
        progress.showProgressMessage(R.string.please_wait);

        ListView list = (ListView) root.findViewById(R.id.light_function_list);

        // Order matters: both the adapter and the click handler treat position 0 as dimmer and
        // position 1 as switch.
        final String[] entries = new String[] {
                getResources().getString(R.string.light_function_dimmer),
                getResources().getString(R.string.light_function_switch)
        };

        // Stays false, so the switch row is checked, when the query returns no cursor or no row.
        dimEnabled = false;

        final Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "pad/" + padId);
        Cursor c = null;
        try {
            c = activity.getContentResolver().query(uri, new String[] { "dimEnabled" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                dimEnabled = LightpadQueries.readBoolean(c, "dimEnabled", false);
            }
        }
        finally {
            if (c != null) c.close();
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The check icon goes on whichever row's mode equals dimEnabled, so exactly one of
                // the two rows is checked.
                boolean dim = position == 0;
                View v = super.getView(position, convertView, parent);
                TextView text = (TextView) v.findViewById(android.R.id.text1);

                text.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, dimEnabled == dim ? R.drawable.ic_check : 0, 0);

                return v;
            }
        };

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean dim = (position == 0);
                // Choosing the mode already set writes nothing and just leaves the screen.
                if (dimEnabled == dim) {
                    Log.d("LoadFunctionFragment", "Assigning same value, ignored");
                    activity.popFragment();
                    return;
                }

                // The flag and check icon change before the write, so the list reflects the choice
                // while the progress overlay shows.
                dimEnabled = dim;
                adapter.notifyDataSetChanged();

                progress.showProgress();

                ContentValues values = new ContentValues();
                values.put("dimEnabled", dim);

                Helpers.UpdateTask task = new Helpers.UpdateTask(activity, uri, values, new Helpers.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d("LoadFunctionFragment", "onSuccess for attempted update");
                        // Both callbacks go through runOnUiThread, so view and fragment changes
                        // run on the UI thread whichever thread reports the result.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.hideProgress();
                                activity.popFragment();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int code) {
                        Log.d("LoadFunctionFragment", "onFailure (" + code + ") for attempted update");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.hideProgress();
                                // Flipping restores the earlier mode, since the flag has only two
                                // states and was flipped once for this click.
                                dimEnabled = !dimEnabled;
                                adapter.notifyDataSetChanged();
                                ErrorDialogHelper.showErrorDialog(activity, "Error updating setting", "An error occurred changing the lightpad function.");
                            }
                        });
                    }
                });

                task.execute();
            }
        });
        list.setAdapter(adapter);

        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Same menu setup as the other load screens: four items hidden, the title set to the light
        // function title, and navigation enabled.
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setTitle(getResources().getString(R.string.light_function_title));
        activity.setNavigationEnabled(true);
    }
}
