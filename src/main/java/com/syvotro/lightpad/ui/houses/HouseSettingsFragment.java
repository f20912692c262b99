/*
 * Edits one house, loading its name and location from the provider by the id in the fragment's
 * arguments and writing changes back. newInstance stores the id under "house-id", and onCreate
 * copies it into houseId before onCreateView builds the "house/<id>" URI and fills the two fields.
 * The apply menu item, or the Done key on the location field, runs saveHouse, which checks both
 * fields and starts SaveHouseTask to write them on a background thread. The delete button opens a
 * confirmation dialog whose yes button starts DeleteHouseTask. That task calls the activity's
 * resetHouse only when exactly one row was removed.
 */
package com.syvotro.lightpad.ui.houses;

import android.app.AlertDialog;
import android.content.ContentResolver;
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

/**
 * Fragment for editing or deleting an existing House.
 */
public class HouseSettingsFragment extends Fragment {

    /**
     * Set in onCreate; the background tasks use it for the content resolver and for UI calls.
     */
    private UiActivity activity;
    private EditText nameInput;
    private EditText locationInput;
    /**
     * Stays -1 when the fragment has no arguments, so every URI would then name "house/-1".
     */
    private int houseId = -1;

    /**
     * Construct a fragment to display one of the houses based on the ID
     *
     * @param houseId ID of the house
     * @return Newly instantiated fragment
     */
    public static HouseSettingsFragment newInstance(int houseId) {
        HouseSettingsFragment fragment = new HouseSettingsFragment();

        Bundle args = new Bundle();
        // The key must match the one onCreate reads.
        args.putInt("house-id", houseId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Read a required text field, marking it with an error if it is empty.
     *
     * @param editText Text field to read from
     * @return Value of the field
     * @throws IllegalArgumentException if there is an empty field
     */
    private String readRequiredText(EditText editText) throws IllegalArgumentException {
        String value = editText.getText().toString();

        // TextUtils.isEmpty counts null and "" as empty; a value of only spaces passes.
        if (TextUtils.isEmpty(value)) {
            editText.setError(getString(R.string.error_field_required));
            editText.requestFocus();
            // The exception only signals the caller to stop; the error mark and focus are already
            // set.
            throw new IllegalArgumentException("Field missing contents");
        }

        return value;
    }

    /**
     * Show the confirmation dialog for actually deleting the house
     */
    private void confirmDelete() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.house_settings_delete);
        alertDialogBuilder.setMessage(R.string.house_settings_delete_confirm);

        // The positive button carries the "no" label and does nothing but close the dialog.
        alertDialogBuilder.setPositiveButton(
                android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing
                    }
                }
        );
        // The negative button carries the "yes" label and is the one that deletes.
        alertDialogBuilder.setNegativeButton(
                android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs on an AsyncTask worker thread, off the UI thread.
                        new DeleteHouseTask().execute();
                    }
                }
        );

        alertDialogBuilder.show();
    }

    /**
     * Gather up the inputs and fire off the update task. Returns false, with the error shown on
     * the field, when a field is empty.
     */
    private boolean saveHouse() {
        // Reset errors.
        nameInput.setError(null);
        // Errors are cleared first so that after this pass only fields that are still empty carry
        // a mark.
        locationInput.setError(null);

        try {
            // The name is read first; if it is empty the exception skips the location check, so
            // only the name field is marked and focused.
            String name = readRequiredText(nameInput);
            String location = readRequiredText(locationInput);

            // Arguments go in the order name, location, which updateHouse reads as names[0] and
            // names[1].
            new SaveHouseTask().execute(name, location);
            return true;

        } catch (IllegalArgumentException e) {
            // Nothing
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (UiActivity) getActivity();

        if (null != getArguments()) {
            // If arguments exist without the key, getInt yields 0 rather than keeping -1.
            houseId = getArguments().getInt("house-id");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        int nameColumn;
        int locationColumn;

        View view = inflater.inflate(R.layout.fragment_settings_house, container, false);

        // Get the settings and fill the fields
        Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/" + houseId);
        ContentResolver contentResolver = activity.getContentResolver();
        // The query may return null; both null and empty results leave the fields blank.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);

        nameInput = (EditText) view.findViewById(R.id.name);
        locationInput = (EditText) view.findViewById(R.id.location);
        locationInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                        // Done saves like apply but does not pop the fragment, so the screen stays
                        // open.
                        if (id == EditorInfo.IME_ACTION_DONE) {
                            saveHouse();
                            return true;
                        }
                        return false;
                    }
                }
        );
        view.findViewById(R.id.delete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDelete();
                    }
                }
        );

        // moveToFirst is false on an empty result, so the fields are filled only when a row came
        // back.
        if (null != cursor && cursor.moveToFirst()) {
            nameColumn = cursor.getColumnIndex("house_name");
            locationColumn = cursor.getColumnIndex("location");

            nameInput.setText(cursor.getString(nameColumn));
            locationInput.setText(cursor.getString(locationColumn));
        }
        // The cursor is closed whether or not a row was found.
        if (null != cursor) {
            cursor.close();
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.apply:
                // The update runs in the background, so popping the fragment does not wait for it
                // to finish. An empty field keeps the screen open with its error.
                if (saveHouse()) {
                    activity.popFragment();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only apply is shown on this screen.
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(true);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setTitle(R.string.house_settings_title);
        activity.setNavigationEnabled(true);
    }

    /**
     * Updates the house with the entered name and location.
     */
    private class SaveHouseTask extends AsyncTask<String, String, Void> {

        protected Void updateHouse(String... names) {
            final String name = names[0];
            final String location = names[1];

            // doInBackground runs on a worker thread, so hiding the keyboard is posted to the UI
            // thread.
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            activity.hideKeyboard();
                        }
                    }
            );

            ContentValues values = new ContentValues();
            values.put("house_name", name);
            values.put("location", location);

            Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/" + houseId);
            // The count of updated rows is not checked.
            activity.getContentResolver().update(uri, values, null, null);

            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return updateHouse(params);
        }
    }

    private class DeleteHouseTask extends AsyncTask<String, String, Void> {

        protected Void deleteHouse(String... names) {
            Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "/house/" + houseId);

            int result = activity.getContentResolver().delete(uri, null, null);
            // Exactly one deleted row counts as success; 0 or more than 1 is only logged.
            if (1 == result) {
                activity.resetHouse();
            } else {
                Log.d("HouseSettingsFragment", "Delete failed: " + result);
            }

            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return deleteHouse(params);
        }
    }
}
