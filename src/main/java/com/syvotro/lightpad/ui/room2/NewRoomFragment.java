/*
 * Collects a room name and inserts it as a new room in the house whose id came in the arguments.
 * newInstance stores the house id, and onCreate reads it back and caches the activity. Both the
 * keyboard's Done action and the apply menu item call submitRoom, which checks the name and starts
 * an InsertRoomTask. The task hides the keyboard on the UI thread, inserts the row through the
 * content resolver under house/<id>/rooms, and then asks the activity to open the rooms screen.
 */
package com.syvotro.lightpad.ui.room2;

import android.content.ContentValues;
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

/**
 * Displays a view for the user to create a new room in the given house.
 */
public class NewRoomFragment extends Fragment {
    /**
     * Cached in onCreate and used later by the background task, so the task depends on onCreate
     * having run first.
     */
    private UiActivity activity;
    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private int houseId;
    private EditText nameField;

    /**
     * The "house-id" key written here must match the key that onCreate reads back.
     */
    public static NewRoomFragment newInstance(int houseId) {
        NewRoomFragment fragment = new NewRoomFragment();
        Bundle args = new Bundle();
        args.putInt("house-id", houseId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the text unchanged, or marks the field with the required error, focuses it and
     * throws so the caller stops. For example, "" throws, while "Kitchen" and even " " pass, since
     * TextUtils.isEmpty only rejects null or zero length.
     */
    private String readRequiredText(EditText widget) throws IllegalArgumentException {
        String value = widget.getText().toString();
        if (TextUtils.isEmpty(value)) {
            widget.setError(getString(R.string.error_field_required));
            widget.requestFocus();
            throw new IllegalArgumentException("Field missing contents");
        }
        return value;
    }

    private void submitRoom() {
        // Clears an earlier error so a corrected field does not keep showing the old message.
        nameField.setError(null);

        try {
            // If this throws, no task starts and the empty catch ends the submit, because the
            // field already shows the error.
            String roomName = readRequiredText(nameField);
            (new InsertRoomTask()).execute(new String[]{roomName});
        } catch (IllegalArgumentException ex) {
            // Focus set on the field that needs correction
        }
    }

    /**
     * Performs the insert off the UI thread; doInBackground casts its params to String[], which
     * holds because submitRoom passes a String[].
     */
    private class InsertRoomTask extends AsyncTask {
        protected Void insertRoom(String... values) {
            String roomName = values[0];
            // Runs on a worker thread, so the keyboard is hidden through runOnUiThread, which is
            // where views must be touched.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.hideKeyboard();
                }
            });

            ContentValues roomValues = new ContentValues();
            roomValues.put("room_name", roomName);

            // For example, houseId 3 gives CONTENT_URI followed by "/house/3/rooms".
            Uri roomContainer = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/" + houseId + "/rooms");
            // The returned URI is only logged, and it is null if the provider declines the insert.
            Uri roomUri = activity.getContentResolver().insert(roomContainer, roomValues);
            Log.d("NewRoomFragment", "Returned URI: " + roomUri);

            // Navigation happens whatever the insert returned.
            activity.openRooms();

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return insertRoom((String[]) params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UiActivity)getActivity();
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            houseId = getArguments().getInt("house-id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_room, container, false);

        nameField = (EditText) view.findViewById(R.id.name);

        // Done submits the same way the apply item does; other actions return false so the default
        // editor handling still runs.
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    submitRoom();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.apply:
                submitRoom();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The Edit/Plus icon is normally in the toolbar, but isn't meant for this screen
        menu.findItem(R.id.settings).setVisible(false);
        // Apply is the only one of the four items shown on this screen.
        menu.findItem(R.id.apply).setVisible(true);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);
        // The title and navigation are set here, so they are applied again each time the menu is
        // prepared.
        activity.setTitle(R.string.new_room);
        activity.setNavigationEnabled(true);
    }
}
