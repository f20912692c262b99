package com.syvotro.lightpad.ui.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumLog;
import com.syvotro.lightpad.ui.ProgressOverlay;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * Shows provisioning progress and the final result. Back always returns home rather than to the
 * previous setup step.
 */
public class ProvisionFinalizeFragment extends Fragment implements UiActivity.BackHandler {
    private UiActivity activity;
    private ProgressOverlay statusPanel;
    private View checkmark;
    /**
     * Default message, so the overlay shown in onCreateView has text before any step arrives.
     */
    private int messageRes = R.string.new_lightpad_creating_room;
    /**
     * Null until onPrepareOptionsMenu runs. In that case updateMenu re-enables navigation instead
     * of showing apply.
     */
    private Menu optionsMenu = null;
    private boolean provisioned = false;

    public static ProvisionFinalizeFragment newInstance() {
        return new ProvisionFinalizeFragment();
    }

    private void updateStatusText() {
        // Steps can arrive before the view exists. onCreateView then shows whatever messageRes
        // holds at that point.
        if (statusPanel != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusPanel.showProgressMessage(messageRes);
                }
            });
        }
    }
    private void updateMenu() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Success with a known menu shows apply, which opens rooms. Every other case,
                // including errors, re-enables navigation so the user can leave.
                if (provisioned && optionsMenu != null) {
                    optionsMenu.findItem(R.id.apply).setVisible(true);
                }
                else {
                    activity.setNavigationEnabled(true);
                }
            }
        });
    }

    /**
     * A negative value is an error code and is logged as such. Zero or more is the new lightpad
     * id. Both paths end by showing the final message.
     */
    void onProvisionResult(int lightpadId) {
        activity.logEvent("Provision", lightpadId);
        if (lightpadId < 0) {
            PlumLog.error("FinalizeFragment", "An error occurred: " + lightpadId);
            // We had some type of error, so just hide the progress bar and allow
            // them to navigate back home in order to retry.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusPanel.hideProgressBar();
                }
            });
            onProvisionError();
        }
        else {
            // Our new lightpad has come back up as expected.  We're now done and
            // allow the user to explore new settings.
            provisioned = true;
            messageRes = R.string.new_lightpad_success;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusPanel.hideProgress();
                    checkmark.setVisibility(View.VISIBLE);
                }
            });
            updateMenu();
        }
        updateStatusText();
    }

    void onProvisionStep(ProvisionSequence.Stage type) {
        // Capture the current status
        switch (type) {
            case CREATE_ROOM:
                messageRes = R.string.new_lightpad_creating_room;
                break;
            case CREATE_LOAD:
                messageRes = R.string.new_lightpad_creating_load;
                break;
            case PROVISION:
                messageRes = R.string.new_lightpad_provisioning;
                break;
            default:
                // Other stages keep the previous message.
                break;
        }
        updateStatusText();
    }

    // Back returns the user to the home screen
    @Override
    public boolean handleBack() {
        activity.openHome();
        return true;
    }

    void onProvisionError() {
        // Inform the user that an error occurred
        messageRes = R.string.new_lightpad_error;
        updateStatusText();
        updateMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UiActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_provision_finalize, container, false);

        // Set up the UI elements to represent the first state
        checkmark = view.findViewById(R.id.checkmark);
        checkmark.setVisibility(View.INVISIBLE);

        statusPanel = new ProgressOverlay(this, view);
        statusPanel.showProgressMessage(messageRes);
        statusPanel.showProgress();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.apply:
                activity.openRooms();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(provisioned);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);
        activity.setTitle(getResources().getString(R.string.main_settings_title));
        // Navigation stays off during provisioning until updateMenu turns it back on. The menu is
        // kept so apply can be shown later; a menu prepared again after the end keeps what
        // updateMenu showed.
        activity.setNavigationEnabled(messageRes == R.string.new_lightpad_error);
        optionsMenu = menu;
    }

}
