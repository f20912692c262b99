/*
 * Settings screen for one pad that belongs to a load. Two seek bars edit the pad's
 * "pirSensitivity" and "touchRate" columns, and each change is written to the pad row when the
 * user lets go of the bar. Buttons open the info and gestures screens, fetch and send the pad's
 * logs, or delete. When the view is built, the stored values are read into the bars and recorded
 * with the activity's ApplyRevertSettings under "LightpadSettings". Deleting removes the whole
 * load if this pad is its only pad; otherwise only the pad is deleted. Every resume sends a
 * "blink-pad" call for the pad.
 */
package com.syvotro.lightpad.ui.settings;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumLog;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ApplyRevertSettings;
import com.syvotro.lightpad.ui.ErrorDialogHelper;
import com.syvotro.lightpad.ui.Helpers;
import com.syvotro.lightpad.ui.ProgressOverlay;
import com.syvotro.lightpad.ui.UiActivity;
import com.syvotro.lightpad.ui.UiUtils;

public class LightpadSettingsFragment extends Fragment {
    private UiActivity activity;

    private int loadId;
    private int padId;
    private Uri padUri;
    /**
     * Holds the values read in onCreateView; if no row is found they stay 0, and those zeros are
     * what gets recorded for revert.
     */
    private int pirSensitivity;
    private float touchRate;

    private ApplyRevertSettings settingsRecorder;
    /**
     * Created in onCreateView; showLogs uses it to show and hide the progress overlay.
     */
    private ProgressOverlay progressDialog;

    public static LightpadSettingsFragment newInstance(int loadId, int padId) {
        LightpadSettingsFragment result = new LightpadSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("load-id", loadId);
        args.putInt("pad-id", padId);
        result.setArguments(args);

        return result;
    }

    private void confirmDelete() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(R.string.lightpad_settings_delete);
        dialogBuilder.setMessage(R.string.settings_delete_confirm);
        // The button labelled "no" is set as the positive button with an empty handler, so it only
        // closes the dialog. The delete runs from the button labelled "yes", which is set as the
        // negative button.
        dialogBuilder.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

            }

        });

        dialogBuilder.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // The pad count for this load decides which delete follows.
                int padCount = UiUtils.countPads(activity, loadId);
                // Is this the last pad?
                if (padCount == 1) {
                    // Deletes the load row itself. Success goes to the home screen; failure shows
                    // an error dialog.
                    Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "/load/" + loadId);
                    new Helpers.DeleteTask(activity, uri, new Helpers.ResultCallback() {
                        @Override public void onSuccess() {
                            activity.openHome();
                        }

                        @Override public void onFailure(int error) {
                            ErrorDialogHelper.showErrorDialog(activity, getClass().getName(),
                                    "Unable to delete load");
                        }
                    }).execute();
                }
                else {
                    // Other pads remain, so only this pad's row is deleted, and on success this
                    // screen is popped.
                    new Helpers.DeleteTask(activity, padUri, new Helpers.ResultCallback() {
                        @Override public void onSuccess() {
                            activity.popFragment();
                        }

                        @Override public void onFailure(int error) {
                            ErrorDialogHelper.showErrorDialog(activity, getClass().getName(),
                                    "Unable to delete lightpad from load");
                        }
                    }).execute();
                }
            }
        });

        dialogBuilder.show();
    }

    /**
     * Writes the given columns to the pad row. Success needs no UI change because the bar already
     * shows the new value; failure shows a dialog and logs the error code.
     */
    private void applyChanges(ContentValues padUpdate) {
        new Helpers.UpdateTask(activity, padUri, padUpdate, new Helpers.ResultCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int error) {
                ErrorDialogHelper.showErrorDialog(activity, getClass().getName(),
                        "Unable to apply changes to lightpad");
                PlumLog.debug("SettingLightpad", "onFailure ("+ Integer.toString(error) +") for attempted update");
            }
        }).execute();
    }

    private void showLogs() {
        // Runs on the calling thread, which is the UI thread when started from the click handler.
        progressDialog.showProgress();

        // The provider call runs on the network thread; only the progress hide is posted back to
        // the UI thread.
        activity.runOnNetworkThread(new Runnable() {
            @Override public void run() {
                Bundle request = new Bundle();
                request.putInt("_ID", padId);
                Bundle response = activity.getContentResolver().call(PlumProvider.CONTENT_URI, "get_logs", null, request);

                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        progressDialog.hideProgress();
                    }
                });

                // A missing response is treated as -5, so it goes to the error branch. Any
                // negative result is shown in the dialog, e.g. "(-5)".
                int result = (response != null)
                        ? response.getInt("result")
                        : -5;
                if (result >= 0) {
                    // On a result of zero or more, the "log" string from the response is passed to
                    // sendLogsReport.
                    String logs = response.getString("log");
                    activity.sendLogsReport(logs);
                }
                else {
                    ErrorDialogHelper.showErrorDialog(activity, "Error retrieving logs",
                            "Unable to retrieve lightpad logs (" + result + ")");
                }
            }
        });
    }

    /**
     * The provider call runs on the calling thread, which is the UI thread when called from
     * onResume. Its returned Bundle is ignored.
     */
    private void blinkPad() {
        Bundle request = new Bundle();
        request.putInt("_ID", padId);

        activity.getContentResolver().call(PlumProvider.CONTENT_URI, "blink-pad", null, request);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (UiActivity) getActivity();
        // The recorder comes from the activity, and onCreateView stores this pad's original values
        // in it.
        this.settingsRecorder = activity.getStateHolder();

        Bundle args = getArguments();
        if (args != null) {
            this.loadId = args.getInt("load-id");
            this.padId = args.getInt("pad-id");
            this.padUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "pad/" + padId);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.fragment_settings_lightpad, container, false);
        this.progressDialog = new ProgressOverlay(this, frame);
        progressDialog.showProgressMessage(R.string.please_wait);

        SeekBar pirRangeBar = (SeekBar) frame.findViewById(R.id.seek_bar_range);
        SeekBar pirRateBar = (SeekBar) frame.findViewById(R.id.seek_bar_rate);
        // The range bar runs from 0 to 500, and sensitivity is 600 minus progress, giving 100 to
        // 600. For example, progress 500 sends 100 and progress 0 sends 600.
        pirRangeBar.setMax(500);
        // The rate bar runs from 0 to 100 and maps to a rate from 0.00 to 1.00.
        pirRateBar.setMax(100);

        pirRangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            // Writing only on release sends one update per drag instead of one per step.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Values must be inverted
                int sensitivity = 600 - seekBar.getProgress();

                ContentValues padUpdate = new ContentValues();
                padUpdate.put("pirSensitivity", sensitivity);
                applyChanges(padUpdate);
            }
        });

        pirRateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, progress 35 gives a rate of 0.35.
                float rate = seekBar.getProgress() / 100.0f;

                ContentValues padUpdate = new ContentValues();
                padUpdate.put("touchRate", rate);
                applyChanges(padUpdate);
            }
        });

        frame.findViewById(R.id.lightpad_settings_info)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Add the lightpad info fragment to the stack
                        activity.showFragment(LightpadInfoFragment.newInstance(padId));
                    }
                });

        frame.findViewById(R.id.lightpad_settings_delete)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        confirmDelete();
                    }
                });

        frame.findViewById(R.id.lightpad_settings_report)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        showLogs();
                    }
                });

        frame.findViewById(R.id.lightpad_settings_gestures)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Add the gestures fragment to the stack
                        activity.showFragment(GesturesFragment.newInstance(padId));
                    }
                });
        // The column order matches the getInt(0) and getFloat(1) reads below.
        String[] projection = new String[]{"pirSensitivity", "touchRate"};

        // Try-with-resources closes the cursor even when no row is found.
        try (Cursor cursor = activity.getContentResolver().query(this.padUri, projection, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    pirSensitivity = cursor.getInt(0);
                    touchRate = cursor.getFloat(1);
                    // The inverse of the listener mappings. For example, a stored sensitivity of
                    // 250 sets progress 350, and a touchRate of 0.42 sets Math.round(42.0) = 42.
                    pirRangeBar.setProgress(600 - pirSensitivity);
                    pirRateBar.setProgress(Math.round(touchRate * 100.0f));
                }
            }
        }

        // Captures the values as they were before any edit on this screen, keyed by the pad URI,
        // so the recorder can write them back on revert.
        ContentValues capturedValues = new ContentValues();
        capturedValues.put("pirSensitivity", pirSensitivity);
        capturedValues.put("touchRate", touchRate);
        settingsRecorder.putForRevert("LightpadSettings", padUri, capturedValues);

        return frame;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns false while hidden, so menu events go to the fragment that is showing.
        if (!isVisible()) {
            return false;
        }

        switch (menuItem.getItemId()) {
            case R.id.apply:
                // Apply only closes the screen, because every change was already written when the
                // bar was released.
                activity.popFragment();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Hides the four shared toolbar actions, sets the lightpad settings title and enables
     * navigation.
     */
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
        // Sends the blink request each time the screen returns to the foreground.
        blinkPad();
    }
}
