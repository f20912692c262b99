package com.syvotro.lightpad.ui.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumLog;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ProgressOverlay;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * The {@link LoginFragment} shown to all customers to start the login flow
 */
public class LoginFragment extends Fragment {

    /**
     * Must be implemented by the host activity; onAttach throws otherwise.
     */
    public interface LoginListener {
        public void onLoginSuccess();
    }

    /** Hosting activity */
    private UiActivity activity;
    private LoginListener listener;

    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private ProgressOverlay progress;

    /**
     * Create a new instance of {@link LoginFragment}
     * @return a new instance of {@link LoginFragment}
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * On OK, the login screen is popped first, then the reset screen opens with the same email.
     */
    private void showResetConfirmation(final String email) {
        // Build an alert dialog confirming that they should expect a reset email
        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setTitle(R.string.reset_password_email_title);
        ab.setMessage(R.string.reset_password_email_desc);
        ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.popFragment();
                activity.showFragment(PasswordResetFragment.newInstance(email));
            }
        });
        ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Do nothing
            }
        });
        ab.show();
    }

    /**
     * Takes the email as args[0]. Progress and dialogs are posted to the UI thread because
     * doInBackground runs off it.
     */
    private class PasswordResetTask extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... args) {
            final String email = args[0];

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.showProgress();
                }
            });

            // Perform the actual reset
            Bundle bundle = new Bundle();
            bundle.putString("email", email);

            final Bundle answer = activity.getContentResolver().call(PlumProvider.CONTENT_URI,
                    "request_password_reset", null, bundle);

            // A missing result bundle counts as -1. Any non-negative result means the reset
            // request was accepted; anything negative shows the bad-email dialog.
            int status = answer != null ? answer.getInt("result") : -1;
            if (status >= 0) {
                // Valid email address - go to the confirmation view
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.hideProgress();
                        showResetConfirmation(email);
                    }
                });
            }
            else {
                // Invalid email address. Show a dialog
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.hideProgress();
                        showBadEmailDialog();
                    }
                });
            }

            return null;
        }
    }

    private void showForgotPasswordDialog() {
        // Build an alert dialog with a text field
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setTitle(R.string.forgot_password_title);
        ab.setMessage(R.string.forgot_password_desc);
        ab.setView(input);

        ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.hideKeyboard();

                PasswordResetTask task = new PasswordResetTask();
                // The entered text is sent as-is, without the '@' check, and may be empty.
                task.execute(input.getText().toString());
            }
        });
        ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Do nothing
            }
        });
        ab.show();
    }


    /**
     * Check if user input email address is of a valid form
     */
    private boolean isValidEmail(String email) {
        // Same rule as UiUtils.isEmail: any string containing '@' passes.
        return email.contains("@");
    }

    /**
     * Build an alert dialog to be displayed if an invalid email address is entered
     */
    private void showBadEmailDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setTitle(R.string.bad_email_title);
        ab.setMessage(R.string.bad_email_desc);
        ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        ab.show();
    }

    /**
     * Check if user input password string is valid
     */
    private boolean isValidPassword(String password) {
        // Adding a minimum size requirement
        return password.length() > 4;
    }

    /**
     * Authenticate the user and, if successful, transition to the user's device list
     */
    private void attemptLogin() {
        // Fragment callbacks can arrive with no activity; the attempt is logged and dropped.
        if (activity == null) {
            PlumLog.error("LoginFragment", "Activity is null in login fragment", new Exception("NULL activity"));
            return;
        }

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Both checks run before deciding, so every field with a problem gets its error set.
        boolean cancel = false; // Used to halt the attempt
        View focusView = null;  // Where we should shift the focus to with error messages

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isValidPassword(password)) {
            // An empty password is not flagged here; only non-empty ones of 4 or fewer characters
            // are. "abcd" fails and "abcde" passes.
            passwordField.setError(getString(R.string.error_invalid_password));
            cancel = true;
            focusView = passwordField;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            // Empty field
            emailField.setError(getString(R.string.error_field_required));
            cancel = true;
            // The email check runs after the password check, so when both fail the focus goes to
            // the email field.
            focusView = emailField;
        }
        else if (!isValidEmail(email)) {
            // Not a valid email address
            emailField.setError(getString(R.string.error_invalid_email));
            cancel = true;
            focusView = emailField;
        }

        // focusView is non-null whenever cancel is true, since every branch that sets cancel also
        // sets it.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            progress.showProgress();
            // Shown here straight away and again by the task. Order of args: email, then password,
            // matching args[0] and args[1].
            LoginTask task = new LoginTask();
            task.execute(email, password);
        }



    }

    private class LoginTask extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(final String ... args) {
            final String email = args[0];
            final String password = args[1];

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.hideKeyboard();
                    progress.showProgress();
                }
            });

            Bundle bundle = new Bundle();
            bundle.putString("email", email);
            bundle.putString("password", password);

            final Bundle answer = activity.getContentResolver().call(PlumProvider.CONTENT_URI,
                    "login", null, bundle);

            // Process the response
            int status = answer != null ? answer.getInt("result") : -1;
            // -2 is handled like any non-negative result and proceeds. Every other negative value,
            // or a null answer, is treated as failure.
            if (status == -2 || status >= 0) {
                // Attempt to proceed to the house list
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is not hidden on success; the listener decides what replaces
                        // this screen.
                        listener.onLoginSuccess();
                    }
                });
            }
            else {
                Log.d("LoginFragment", "LOGIN failed: " + answer);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.hideProgress();
                        // Every failure, whatever its cause, shows the incorrect-password message
                        // on the password field.
                        passwordField.setError(activity.getString(R.string.error_incorrect_password));
                        passwordField.requestFocus();
                    }
                });
            }

            return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Enforces the host contract at attach time rather than at first use after login.
        if (context instanceof LoginListener) {
            listener = (LoginListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLoginFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a UiActivity, otherwise this cast throws.
        activity = (UiActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.fragment_login, container, false);
        emailField = (AutoCompleteTextView) frame.findViewById(R.id.email);
        passwordField = (EditText) frame.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's Done action on the password field submits the form, like the
                // Apply menu item.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        // Lock the orientation to portrait
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The overlay wraps this frame and is used by both tasks to show and hide progress.
        progress = new ProgressOverlay(this, frame);
        progress.showProgressMessage(R.string.please_wait);

        final View forgotPassword = frame.findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        // Force onscreen keyboard to appear
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the email field can be typed into at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
        emailField.requestFocus();

        return frame;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Apply is the menu action that submits the login form.
            case R.id.apply:
                // Attempt the login
                attemptLogin();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Show only the Apply menu item
        menu.findItem(R.id.settings).setVisible(false);
        // Apply is the only visible item here; it submits the form through onOptionsItemSelected.
        menu.findItem(R.id.apply).setVisible(true);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);
        activity.setTitle(R.string.login);
        activity.setNavigationEnabled(true);
    }


}
