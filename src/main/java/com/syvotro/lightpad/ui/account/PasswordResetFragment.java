/*
 * Collects a new password twice for the username passed to newInstance, checks it on the main
 * thread, and sends it to the content provider's password_reset call from a background AsyncTask.
 * attemptReset runs from the keyboard action on the second field or from the apply menu item. Each
 * failed check marks its field and throws IllegalArgumentException, which attemptReset catches.
 * The task reports back with runOnUiThread: it hides the overlay, then shows a success dialog that
 * pops this fragment or a failure dialog that leaves the form open.
 */
package com.syvotro.lightpad.ui.account;

import android.content.DialogInterface;
import android.os.AsyncTask;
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ProgressOverlay;
import com.syvotro.lightpad.ui.UiActivity;
import com.syvotro.lightpad.ui.UiUtils;

/**
 * Password reset
 */
public class PasswordResetFragment extends Fragment {
    /**
     * Built in onCreateView; shown before the task starts and hidden by whichever result runnable
     * the task posts.
     */
    private ProgressOverlay progress;
    /**
     * Set by casting the host in onCreate, so the host must be a UiActivity or the cast throws
     * ClassCastException.
     */
    private UiActivity activity;
    /**
     * Read from the "username" argument in onCreate; stays null when the fragment has no
     * arguments.
     */
    private String username;
    private EditText password;
    private EditText passwordAgain;

    /**
     * Stores the username in the argument bundle, so it survives fragment re-creation and is read
     * back in onCreate.
     */
    public static PasswordResetFragment newInstance(String username) {
        PasswordResetFragment fragment = new PasswordResetFragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns the field's text, or marks the field as required, focuses it and throws so the
     * caller's later checks are skipped; only an empty string counts as missing, so text of spaces
     * passes.
     */
    private String requireText(EditText edit) throws IllegalArgumentException {
        String text = edit.getText().toString();
        if(TextUtils.isEmpty(text)) {
            edit.setError(getString(R.string.error_field_required));
            edit.requestFocus();
            throw new IllegalArgumentException("Field missing contents");
        }
        return text;
    }

    /**
     * Checks run in order (both filled, length, match) and stop at the first failure, so only one
     * error shows at a time; errors from the previous attempt are cleared first.
     */
    private void attemptReset() {
        // Reset errors.
        password.setError(null);
        passwordAgain.setError(null);

        try {
            // Make sure all required fields have values
            String passwordVal = requireText(password);
            String passwordAgainVal = requireText(passwordAgain);

            // Make sure password is long enough
            if(UiUtils.isShortPassword(passwordVal)) {
                password.setError(getString(R.string.error_invalid_password));
                password.requestFocus();
                throw new IllegalArgumentException("Invalid password");
            }

            // Make sure password entries match
            if(!passwordVal.equals(passwordAgainVal)) {
                // A mismatch is reported on the first password field, not the confirmation field,
                // so focus moves there.
                password.setError(getString(R.string.error_password_doesnt_match));
                password.requestFocus();
                throw new IllegalArgumentException("Invalid password");
            }

            // Turn on waiting spinner, fire the reset task
            progress.showProgress();
            // The username goes first and the new password second, the order doInBackground reads
            // them in.
            new ResetPasswordTask().execute(username, passwordVal);

        } catch(IllegalArgumentException ex) {
            // Do nothing - errors were shown in the fields above
        }
    }

    private void showSuccessDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.reset_password_success_title);
        builder.setMessage(R.string.reset_password_success_desc);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK removes this screen through the host, returning to the previous one.
                activity.popFragment();
            }
        });
        builder.show();
    }

    private void showFailureDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.reset_password_failed_title);
        builder.setMessage(R.string.reset_password_failed_desc);
        // OK only closes the dialog, leaving the typed passwords in place for another try.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UiActivity) getActivity();
        if(getArguments() != null) {
            username = getArguments().getString("username");
        }
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_password_reset, container, false);

        progress = new ProgressOverlay(this, rootView);
        // Sets the overlay text up front; the overlay only appears when showProgress is called.
        progress.showProgressMessage(R.string.please_wait);

        password = (EditText) rootView.findViewById(R.id.password);
        passwordAgain = (EditText) rootView.findViewById(R.id.password_again);
        passwordAgain.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int type, KeyEvent event) {
                // Submits when the action id equals R.id.login or IME_NULL (for example Enter on a
                // hardware keyboard); returning false for other ids leaves them to default
                // handling.
                if(type == R.id.login || type == EditorInfo.IME_NULL) {
                    attemptReset();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()) {
            case R.id.apply:
                attemptReset();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides all items except apply, which submits the form; findItem results are used without
        // null checks, so the menu must contain all four ids.
        MenuItem settings = menu.findItem(R.id.settings);
        settings.setVisible(false);

        MenuItem apply = menu.findItem(R.id.apply);
        apply.setVisible(true);

        MenuItem edit = menu.findItem(R.id.edit);
        edit.setVisible(false);

        MenuItem plus = menu.findItem(R.id.plus);
        plus.setVisible(false);

        activity.setTitle(R.string.reset_password_title);
        activity.setNavigationEnabled(true);
    }

    private class ResetPasswordTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // Get entries
            final String email = strings[0];
            // The first argument is the username from the arguments, and it is sent to the
            // provider under the "email" key.
            final String password = strings[1];

            // Turn on waiting spinner
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Views may only be touched on the UI thread, so the overlay is shown through
                    // runOnUiThread from this background method.
                    progress.showProgress();
                }
            });

            // Try to reset password
            Bundle args = new Bundle();
            args.putString("email", email);
            args.putString("password", password);
            // Blocking call on the task thread; a null bundle or a negative "result" means
            // failure, and anything else means success, including a missing key, which getInt
            // reads as 0.
            Bundle result = activity.getContentResolver().call(PlumProvider.CONTENT_URI, "password_reset", null, args);
            if(result == null || result.getInt("result") < 0) {
                // Failed - show error message
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.hideProgress();
                        showFailureDialog();
                    }
                });
            } else {
                // Success - notify
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.hideProgress();
                        showSuccessDialog();
                    }
                });
            }

            return null;
        }
    }
}
