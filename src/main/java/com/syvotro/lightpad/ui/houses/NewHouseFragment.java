/*
 * Collects a name and location for a new house and inserts them at the provider's "houses" URI
 * through Helpers.InsertTask. The apply menu item and the Done key on the location field both run
 * saveHouse. That method clears old errors, hides the keyboard, checks that neither field is
 * empty, then starts the insert and returns at once. The insert's callback pops the fragment on
 * success. On failure it shows an error dialog and leaves the fields in place for another try.
 * Error code -16 gets a message of its own and any other code a general one.
 */
package com.syvotro.lightpad.ui.houses;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.syvotro.lightpad.ui.ErrorDialogHelper;
import com.syvotro.lightpad.ui.Helpers;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * Fragment that manages the creation of a new House object.
 */
public class NewHouseFragment extends Fragment {

    /**
     * Set in onCreate; saveHouse and the insert callbacks use it.
     */
    private UiActivity activity;
    private EditText nameInput;
    private EditText locationInput;

    /**
     * Construct a fragment to enter information for a new house
     *
     * @return New fragment
     */
    public static NewHouseFragment newInstance() {
        // No arguments are needed, since nothing is loaded before the user types.
        return new NewHouseFragment();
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
            // The exception only signals saveHouse to stop; the error mark and focus are already
            // set.
            throw new IllegalArgumentException("Field missing contents");
        }

        return value;
    }

    /**
     * Gather up the inputs, fire off the new House task, and if successful,
     * pop the fragment.
     */
    private void saveHouse() {
        // Reset errors.
        nameInput.setError(null);
        // Errors are cleared first so that only fields still empty after this pass carry a mark.
        locationInput.setError(null);

        // The keyboard is hidden before validation, so it goes away even when a field turns out to
        // be empty.
        activity.hideKeyboard();

        try {
            // The name is checked first; if it is empty the location is not checked, so only the
            // name field is marked.
            String name = readRequiredText(nameInput);
            String location = readRequiredText(locationInput);
            ContentValues values = new ContentValues();

            // These keys match the column names HouseSettingsFragment reads and writes.
            values.put("house_name", name);
            values.put("location", location);
            Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "houses");

            // The insert is asynchronous, so leaving the screen is decided in the callback, not
            // after this call.
            Helpers.InsertTask.start(
                    activity,
                    uri,
                    values,
                    new Helpers.ResultCallback() {
                        @Override
                        public void onSuccess() {
                            // The fragment is popped only here, after the insert succeeds.
                            activity.popFragment();
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            // Only -16 gets this dialog; every other error code goes to the
                            // general dialog below.
                            if (-16 == errorCode) {
                                ErrorDialogHelper.showErrorDialog(
                                        activity,
                                        "Error",
                                        "The zip code is not valid"
                                );
                            } else {
                                ErrorDialogHelper.showErrorDialog(
                                        activity,
                                        "Unable to create house",
                                        "There was a problem creating the house"
                                );
                            }
                        }
                    }
            );
        } catch (IllegalArgumentException e) {
            // Nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (UiActivity) getActivity();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_house, container, false);

        // Set up the input fields.
        nameInput = (EditText) view.findViewById(R.id.name);
        locationInput = (EditText) view.findViewById(R.id.location);
        locationInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                        // Done saves the same way apply does and consumes the action by returning
                        // true.
                        if (id == EditorInfo.IME_ACTION_DONE) {
                            saveHouse();
                            return true;
                        }
                        return false;
                    }
                }
        );

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.apply:
                // Unlike the settings screen, apply does not pop here; the success callback does.
                saveHouse();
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
        menu.findItem(R.id.settings).setVisible(false);
        // Only apply is shown while a new house is entered.
        menu.findItem(R.id.apply).setVisible(true);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setTitle(R.string.new_house);
        activity.setNavigationEnabled(true);
    }
}
