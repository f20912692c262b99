/*
 * Edits one room's settings: its name, a display of its event count, and deletion. onCreate reads
 * the room's name and rid from the provider on the calling thread, and onCreateView fills the
 * views from those values, so it depends on onCreate having run first. The name is saved from
 * either the keyboard Done action or the apply menu item: saveRoomName validates the text, starts
 * RenameRoomTask in the background and pops the fragment at once. Delete asks for confirmation and
 * then runs DeleteRoomTask, which navigates to the room list only when exactly one row was
 * deleted.
 */
package com.syvotro.lightpad.ui.room;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.UiActivity;
import com.syvotro.lightpad.ui.events.EventCounter;

/**
 * Fragment displaying room-specific settings.
 */
public class RoomSettingsFragment extends Fragment {
    private UiActivity activity;
    private int roomId;
    /**
     * Stays null when there are no arguments or the room has no rid, and then the event count is
     * not shown.
     */
    private EventCounter events = null;
    /**
     * Falls back to the hint string when the room cannot be read.
     */
    private String roomName;
    private EditText nameField;

    /**
     * Uses the same "room-id" argument key that LoadsFragment uses.
     */
    public static RoomSettingsFragment newInstance(int roomId) {
        RoomSettingsFragment fragment = new RoomSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("room-id", roomId);
        fragment.setArguments(args);
        return fragment;
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.room_settings_delete);
        builder.setMessage(R.string.settings_delete_confirm);
        // The positive button carries the "no" label and only closes the dialog; the negative
        // button below carries "yes" and starts the delete.
        builder.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion runs on an AsyncTask background thread, not the UI thread.
                new DeleteRoomTask().execute();
            }
        });
        builder.show();
    }

    private void openEvents() {
    }

    private class RenameRoomTask extends AsyncTask<String, Void, Void> {
        protected Void renameRoom(String... newName) {
            // Only the first argument is used, so execute must be given at least one.
            String name = newName[0];
            ContentValues values = new ContentValues();
            values.put("room_name", name);
            Uri relation = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "/room/" + roomId);
            activity.getContentResolver().update(relation, values, null, null);
            return null;
        }

        @Override
        protected Void doInBackground(String... newName) {
            return renameRoom(newName);
        }
    }

    private class DeleteRoomTask extends AsyncTask<String, Void, Void> {
        protected Void deleteRoom(String... params) {
            Uri relation = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "/room/" + roomId);
            // delete returns the number of rows removed; only exactly 1 is treated as success.
            int status = activity.getContentResolver().delete(relation, null, null);
            if (status == 1) { // 1 == success
                Log.d("Plum.SettingRoom", "Delete successful!");
                activity.openRooms();
            } else {
                Log.d("Plum.SettingRoom", "Delete failed: " + status);
            }
            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return deleteRoom(params);
        }
    }

    /**
     * Returns non-empty text; otherwise marks the field with an error, focuses it and throws so
     * the caller can abandon the save.
     */
    private String requireText(EditText field) throws IllegalArgumentException {
        String value = field.getText().toString();
        if (TextUtils.isEmpty(value)) {
            field.setError(getString(R.string.error_field_required));
            field.requestFocus();
            throw new IllegalArgumentException("Field missing contents");
        }
        return value;
    }

    private void saveRoomName() {
        // Clears any earlier error first so a now-valid name does not keep a stale message.
        nameField.setError(null);
        try {
            String name = requireText(nameField);
            // The rename runs in the background while the fragment is popped right away; on empty
            // input the throw skips both.
            new RenameRoomTask().execute(name);
            activity.popFragment();
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a UiActivity, or this cast throws.
        activity = (UiActivity) getActivity();

        String rid = null;
        if (getArguments() != null) {
            roomId = getArguments().getInt("room-id");
            // Get this room's name
            Cursor cursor = null;
            try {
                Uri relation = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "room/" + roomId);
                // This query runs synchronously on the thread calling onCreate.
                cursor = activity.getContentResolver().query(relation, new String[]{"room_name", "rid"}, null, null, null);
                // moveToFirst returns false for an empty result, which takes the fallback branch.
                if (cursor != null && cursor.moveToFirst()) {
                    roomName = cursor.getString(0);
                    rid = cursor.getString(1);
                } else {
                    roomName = getString(R.string.room_settings_name_hint);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            // An EventCounter is created only when the room row carries a rid.
            if (rid != null) {
                events = new EventCounter(activity, rid);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_room, container, false);
        nameField = (EditText) view.findViewById(R.id.roomName);
        // roomName is still null here if the fragment had no arguments.
        nameField.setText(roomName);
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the Done action saves; returning false for others leaves them to default
                // handling.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    saveRoomName();
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.events).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEvents();
            }
        });

        // The count line is left untouched when no EventCounter exists.
        if (events != null) {
            TextView eventCount = (TextView) view.findViewById(R.id.event_count);
            eventCount.setText(getString(R.string.event_count, events.getEventCount()));
        }

        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.apply:
                // The keyboard is hidden before the save, which may pop this fragment.
                activity.hideKeyboard();
                saveRoomName();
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
        // Hide the settings gear
        menu.findItem(R.id.settings).setVisible(false);
        // Apply is the only action item shown here; the title is set to the room-settings title.
        menu.findItem(R.id.apply).setVisible(true);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);
        activity.setTitle(getResources().getString(R.string.room_settings_title));
        activity.setNavigationEnabled(true);
    }


}
