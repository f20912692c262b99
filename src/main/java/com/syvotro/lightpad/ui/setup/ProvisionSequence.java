/*
 * Drives the wizard that adds a lightpad. A Step cursor moves through room selection, load
 * selection, load type, Bluetooth connection, Wi-Fi selection and finalization, and the host
 * UiActivity shows each step's fragment. Screen callbacks record the user's choice and call
 * advance, and most of them act only at their own step. On reaching FINALIZE for a fresh
 * provision, ProvisionTask creates any newly named room and load through PlumProvider, then asks
 * the provider to provision. If a step fails, it deletes what it created. goBack,
 * cancelProvisioning and rollback release the Bluetooth link through provider calls.
 */
package com.syvotro.lightpad.ui.setup;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumLog;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.UiActivity;

public class ProvisionSequence {

    /**
     * Wizard steps in the order that advance walks them. BEGIN and NONE have no screen, so
     * fragmentFor returns null for them.
     */
    private enum Step {
        BEGIN,
        SELECT_ROOM,
        SELECT_LOAD,
        LOAD_TYPE,
        BLE_CONNECT,
        WIFI_SELECT,
        FINALIZE,
        NONE;
        private static final Step[] STEPS = values();
        /**
         * Moves one step forward but stops at the end. FINALIZE.next() gives NONE, and NONE.next()
         * stays NONE because index 8 equals the array length 8, so the last entry is returned.
         */
        Step next(){
            int i = ordinal()+1;
            return (i == STEPS.length) ? STEPS[i-1] : STEPS[i];
        }
        /**
         * Mirrors next: BEGIN.previous() stays BEGIN.
         */
        Step previous(){
            int i = ordinal()-1;
            return (i < 0) ? STEPS[0] : STEPS[i];
        }
    }

    /**
     * Progress stages that ProvisionTask reports to the finalize screen, in this order.
     */
    enum Stage {
        CREATE_ROOM,
        CREATE_LOAD,
        PROVISION,
    }

    private final Activity activity;
    private final int houseId;
    /**
     * When set, the wizard starts at LOAD_TYPE, and reaching FINALIZE does not start
     * ProvisionTask.
     */
    private final boolean reprovision;
    private Step step = Step.BEGIN;
    /**
     * Before provisioning, onIdSelected and onNameEntered keep only one of roomId and roomName
     * meaningful. After ProvisionTask creates a room, both are set, and that pair is what rollback
     * checks before deleting.
     */
    private int roomId = -1;
    private String roomName;
    private int loadId = -1;
    private String loadName;
    private boolean dimmer = false;
    /**
     * Id of the connected lightpad. It starts at 0, is set by onLightpadIdReceived and is reset to
     * -1 by goBack.
     */
    private int lightpadId;
    /**
     * Assigned when the FINALIZE fragment is built; advance treats non-null as meaning that
     * fragment already exists.
     */
    private ProvisionFinalizeFragment finalizeFragment = null;
    /**
     * True while the system permission dialog is open; canProceed reports false during that time.
     */
    private boolean permissionPending = false;

    public ProvisionSequence(Activity activity, int houseId, boolean reprovision) {
        this.activity = activity;
        this.houseId = houseId;
        this.reprovision = reprovision;
        if (this.reprovision) {
            step = Step.LOAD_TYPE;
        }
        // Keeps the screen on during setup; the flag is cleared on reaching FINALIZE or on cancel.
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Builds the fragment for a step, or returns null when the step has no screen, which makes
     * advance skip it.
     */
    private Fragment fragmentFor(Step step) {
        Fragment frag = null;
        switch (step) {
            case SELECT_ROOM:
                frag = NewOrExistingFragment.newInstance(
                        R.string.new_lightpad_start_header,
                        R.string.new_lightpad_new_room,
                        Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/" + houseId + "/rooms"),
                        "room_name"
                );
                break;
            case SELECT_LOAD:
                // With no existing room picked, the load list fragment receives a null URI.
                Uri loadsUri = null;
                if (roomId >= 0) {
                    loadsUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "room/" + roomId + "/loads");
                }
                frag = NewOrExistingFragment.newInstance(
                        R.string.new_lightpad_select_load_header,
                        R.string.new_lightpad_new_load,
                        loadsUri,
                        "logical_load_name"
                );
                break;
            case BLE_CONNECT:
                frag = BleScanFragment.newInstance();
                break;
            case WIFI_SELECT:
                frag = WifiSelectionFragment.newInstance(lightpadId);
                break;
            case FINALIZE:
                // Kept so that notifyStage and the result callbacks can reach the finalize screen.
                finalizeFragment = ProvisionFinalizeFragment.newInstance();
                frag = finalizeFragment;
                break;
            case LOAD_TYPE:
                // We can only choose lightpad type if we're not reconnecting to a known load.
                if (loadId < 0) {
                    frag = LoadTypeFragment.newInstance();
                }
                break;
        }
        return frag;
    }

    /**
     * Does nothing until the finalize fragment exists.
     */
    private void notifyStage(Stage step) {
        if (finalizeFragment != null) {
            finalizeFragment.onProvisionStep(step);
        }
    }

    /**
     * A negative err counts as failure and first undoes the created rows. The lightpad link is
     * closed and the result passed on in every case.
     */
    private void finishWithResult(int err) {
        if (err < 0) {
            rollback();
        }
        // Disconnect the lightpad, then report the result
        Bundle cargo = new Bundle();
        cargo.putInt("_ID", lightpadId);
        activity.getContentResolver().call(PlumProvider.CONTENT_URI, "close_ble", null, cargo);
        if (finalizeFragment != null) {
            finalizeFragment.onProvisionResult(err);
        }
    }

    private void advance() {
        Fragment frag = null;
        // Captured before the loop because fragmentFor(FINALIZE) assigns finalizeFragment.
        boolean finalizing = (finalizeFragment != null);

        // Keep advancing until we get a useful value
        do {
            // Example: with an existing load picked (loadId 5), SELECT_LOAD moves to LOAD_TYPE,
            // whose fragment is null, so the loop continues to BLE_CONNECT.
            step = step.next();
            frag = fragmentFor(step);
        } while ((frag == null) && (step != Step.NONE));

        // FINALIZE uses replaceFragment, while every other step with a screen uses showFragment.
        if (step == Step.FINALIZE) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (!reprovision) {
                if (!finalizing) {
                    ((UiActivity)activity).replaceFragment(frag);
                }
                // The inserts and the provision call run off the UI thread.
                new ProvisionTask().execute();
            }
        } else if (frag != null) {
            ((UiActivity)activity).showFragment(frag);
        }
    }

    /**
     * Removes only rows that this sequence created: a set name marks the room or load as new, so
     * rows the user picked survive. The load is deleted first, then its room.
     */
    private void rollback() {
        if ((loadName != null) && (loadId >= 0)) {
            Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "/load/" + loadId);
            activity.getContentResolver().delete(uri, null, null);
        }
        if ((roomName != null) && (roomId >= 0)) {
            Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "/room/" + roomId);
            activity.getContentResolver().delete(uri, null, null);
        }
        // Disconnect and destroy the lightpad
        Bundle cargo = new Bundle();
        cargo.putInt("_ID", lightpadId);
        activity.getContentResolver().call(PlumProvider.CONTENT_URI, "close_ble", null, cargo);
        if (finalizeFragment != null) {
            finalizeFragment.onProvisionError();
        }
    }

    private void requestLocationPermission() {
        // Below API 23 the permission comes with the install, so the wizard advances at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Cleared again in onRequestPermissionsResult.
                permissionPending = true;
                activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                        1);
            } else {
                // Already granted: feeds a granted result straight into
                // the handler, so advance() runs synchronously.
                onRequestPermissionsResult(0, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
            }
        } else {
            advance();
        }
    }

    /**
     * Runs the FINALIZE work in the background. Each failure path calls rollback and returns
     * without a result callback, while a provider reply goes to finishWithResult.
     */
    private class ProvisionTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            notifyStage(Stage.CREATE_ROOM);
            // A null roomName means an existing room was picked, and its roomId is used as is.
            if (roomName != null) {
                ContentValues values = new ContentValues();
                values.put("room_name", roomName);
                Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/" + houseId + "/rooms");
                PlumLog.debug("ProvisionSequence", "Running insert operation for room: " + uri);
                Uri result = activity.getContentResolver().insert(uri, values);
                PlumLog.debug("ProvisionSequence", "Result of insert operation for room: " + result);
                if (result == null) {
                    rollback();
                    return null;
                }
                try {
                    // The new id is the last path segment of the returned URI, so a reply ending
                    // in /42 gives roomId 42. A non-number or -1 counts as failure.
                    roomId = Integer.parseInt(result.getLastPathSegment());
                } catch (NumberFormatException e) {
                    rollback();
                    return null;
                }
                if (roomId == -1) {
                    rollback();
                    return null;
                }
            }
            notifyStage(Stage.CREATE_LOAD);
            if (loadName != null) {
                ContentValues values = new ContentValues();
                values.put("logical_load_name", loadName);
                // Uses the room id from the block above, whether it was picked or just created.
                Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "room/" + roomId + "/loads");
                PlumLog.debug("ProvisionSequence", "Running insert operation for load: " + uri);
                Uri result = activity.getContentResolver().insert(uri, values);
                PlumLog.debug("ProvisionSequence", "Result of insert operation for load: " + result);
                if (result == null) {
                    rollback();
                    return null;
                }
                try {
                    loadId = Integer.parseInt(result.getLastPathSegment());
                } catch (NumberFormatException e) {
                    rollback();
                    return null;
                }
                if (loadId == -1) {
                    rollback();
                    return null;
                }
            }

            notifyStage(Stage.PROVISION);
            Bundle cargo = new Bundle();
            cargo.putInt("lpid", lightpadId);
            cargo.putInt("llid", loadId);
            // The dimmer flag is sent only for a newly created load; for an existing load the key
            // is left out.
            if (loadName != null) {
                cargo.putBoolean("is-dimmer", dimmer);
            }
            Bundle result = activity.getContentResolver().call(PlumProvider.CONTENT_URI, "provision", null, cargo);
            if (result == null) {
                rollback();
            } else {
                int err = result.getInt("result");
                finishWithResult(err);
            }
            return null;
        }
    }

    /**
     * Ignored outside BLE_CONNECT, so a late or repeated id cannot move the wizard.
     */
    public void onLightpadIdReceived(int lightpadId) {
        if (step == Step.BLE_CONNECT) {
            this.lightpadId = lightpadId;
            advance();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the Bluetooth enable request from checkBluetooth. Once Bluetooth is
        // on, the wizard goes on to the location permission.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            requestLocationPermission();
        }
    }

    /**
     * Also called directly by requestLocationPermission with a made-up granted result, and it does
     * not check the step. On denial the step does not change, and the dialog's cancel button only
     * closes it.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionPending = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            advance();
        } else {
            new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.bluetooh_not_permitted)
                    .setMessage(R.string.bluetooth_not_permitted_msg)
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    public void onIdSelected(Uri forUri, int id) {
        switch (step) {
            case SELECT_ROOM:
                roomId = id;
                // A name typed before going back would still create a new room.
                roomName = null;
                advance();
                break;
            case SELECT_LOAD:
                loadId = id;
                loadName = null;
                advance();
                break;
        }
    }

    public void onNameEntered(String name) {
        switch (step) {
            case SELECT_ROOM:
                roomName = name;
                // An id picked before going back would list its loads and be deleted by rollback().
                roomId = -1;
                advance();
                break;
            case SELECT_LOAD:
                loadName = name;
                // A stale id would skip LOAD_TYPE and be deleted by rollback().
                loadId = -1;
                advance();
                break;
        }
    }

    public void onDimmerSelected(boolean dimmer) {
        if (step == Step.LOAD_TYPE) {
            this.dimmer = dimmer;
            advance();
        }
    }

    /**
     * False at FINALIZE and while the permission dialog is pending.
     */
    public boolean canProceed() {
        return (step != Step.FINALIZE) && !permissionPending;
    }

    /**
     * Stops scanning and closes BLE without an id, then closes the specific lightpad unless the
     * wizard has reached FINALIZE.
     */
    public void cancelProvisioning() {
        PlumLog.debug("ProvisionSequence", "Cancelling provisioning");
        activity.getContentResolver().call(PlumProvider.CONTENT_URI, "stop_ble", null, null);
        activity.getContentResolver().call(PlumProvider.CONTENT_URI, "close_ble", null, null);
        if ((lightpadId >= 0) && (step != Step.FINALIZE)) {
            Bundle cargo = new Bundle();
            cargo.putInt("_ID", lightpadId);
            activity.getContentResolver().call(PlumProvider.CONTENT_URI, "close_ble", null, cargo);
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onWifiConnected(int lightpadId) {
        PlumLog.debug("ProvisionSequence", "onWifiConnected: " + lightpadId);
        // Advances only when the report is for this lightpad and the wizard is at WIFI_SELECT. A
        // matching id at another step is ignored without a log entry.
        if ((lightpadId == this.lightpadId) && (step == Step.WIFI_SELECT)) {
            advance();
        } else if (lightpadId != this.lightpadId) {
            PlumLog.debug("ProvisionSequence", "Lightpad ID mismatch (" + this.lightpadId + " != " + lightpadId + ")");
        }
    }

    /**
     * A missing adapter logs an error. An adapter that is off and disabled starts the system
     * enable request, which is answered in onActivityResult. An adapter that is on goes straight
     * to the location permission. An adapter not yet on that still reports enabled leaves the
     * wizard where it is.
     */
    public void checkBluetooth() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            PlumLog.error("ProvisionSequence",
                    "Internal Failure. BT adapter existed, now returning null!",
                    new Exception("InternalStateConflict"));
        } else if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
            if (!btAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, 1);
            }
        } else {
            requestLocationPermission();
        }
    }

    /**
     * Moves the cursor back one step and returns false when it lands on BEGIN, the point with no
     * earlier wizard screen. Example: at BLE_CONNECT with an existing load, previous gives
     * LOAD_TYPE, which is skipped back to SELECT_LOAD because its screen was never shown.
     */
    public boolean goBack() {
        boolean wentBack = true;
        if (step == Step.BLE_CONNECT) {

            // Leaving the Bluetooth screen stops the scan and closes any open link.
            activity.getContentResolver().call(PlumProvider.CONTENT_URI, "stop_ble", null, null);
            activity.getContentResolver().call(PlumProvider.CONTENT_URI, "close_ble", null, null);
        }
        step = step.previous();
        switch (step) {
            case LOAD_TYPE:
                if (loadId >= 0) {
                    step = step.previous();
                }
                break;
        }

        // Going back releases a connected lightpad, and -1 marks it as gone so that the next
        // goBack skips this block.
        if (lightpadId >=0) {
            Bundle cargo = new Bundle();
            cargo.putInt("_ID", lightpadId);
            activity.getContentResolver().call(PlumProvider.CONTENT_URI, "close_ble", null, cargo);
            lightpadId = -1;
        }
        if (step == Step.BEGIN) {
            wentBack = false;
        }

        return (wentBack);
    }
}
