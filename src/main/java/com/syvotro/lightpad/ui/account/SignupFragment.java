/*
 * Collects a name, an email and a confirmed password, checks them on the main thread, and
 * registers the account through the content provider's register call from a background AsyncTask.
 * attemptSignup runs from the keyboard action on the last field or from the apply menu item. A
 * failed check marks its field and throws IllegalArgumentException, which attemptSignup catches.
 * On success the task calls onLoginSuccess on the host, which must implement
 * LoginFragment.LoginListener; on failure it flags the email field.
 */
package com.syvotro.lightpad.ui.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
 * Gets new account signup data
 */
public class SignupFragment extends Fragment {
	private ProgressOverlay progress;
	private UiActivity activity;
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText password;
	private EditText passwordAgain;
	/**
	 * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
	 */
	private LoginFragment.LoginListener listener;

	public static SignupFragment newInstance() {
		return new SignupFragment();
	}

	/**
	 * Returns the text, or marks the field as required, focuses it and throws; an empty string is
	 * missing, but text of only spaces passes.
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
	 * Checks run in field order and stop at the first failure: all five filled, email format,
	 * password length, then match.
	 */
	private void attemptSignup() {
		// Reset errors.
		firstName.setError(null);
		lastName.setError(null);
		email.setError(null);
		password.setError(null);
		passwordAgain.setError(null);

		try {
			// Make sure all required fields have values
			String firstNameVal = requireText(firstName);
			String lastNameVal = requireText(lastName);
			String emailVal = requireText(email);
			String passwordVal = requireText(password);
			String passwordAgainVal = requireText(passwordAgain);

			// Make sure email is valid
			if(!UiUtils.isEmail(emailVal)) {
				email.setError(getString(R.string.error_invalid_email));
				email.requestFocus();
				throw new IllegalArgumentException("Invalid email");
			}

			// Make sure password is long enough
			if(UiUtils.isShortPassword(passwordVal)) {
				password.setError(getString(R.string.error_invalid_password));
				password.requestFocus();
				throw new IllegalArgumentException("Invalid password");
			}

			// Make sure password entries match
			if(!passwordVal.equals(passwordAgainVal)) {
				// A mismatch is reported on the first password field, so focus goes there and not
				// to the confirmation field.
				password.setError(getString(R.string.error_password_doesnt_match));
				password.requestFocus();
				throw new IllegalArgumentException("Invalid password");
			}

			// Turn on waiting spinner, fire the register task
			String fullName = firstNameVal + " " + lastNameVal;
			progress.showProgress();
			new RegisterTask().execute(fullName, emailVal, passwordVal);

		} catch(IllegalArgumentException ex) {
			// Do nothing - errors were shown in the fields above
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws at attach time if the host lacks the callback, before any registration can
		// succeed without a listener to notify.
		if(!(context instanceof LoginFragment.LoginListener)) {
			throw new RuntimeException(context.toString()
					+ " must implement OnLoginFragmentInteractionListener");
		}
		this.listener = (LoginFragment.LoginListener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (UiActivity) getActivity();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_new_account, container, false);

		progress = new ProgressOverlay(this, rootView);
		progress.showProgressMessage(R.string.please_wait);

		firstName = (EditText) rootView.findViewById(R.id.first_name);
		lastName = (EditText) rootView.findViewById(R.id.last_name);
		email = (EditText) rootView.findViewById(R.id.email);
		password = (EditText) rootView.findViewById(R.id.password);
		passwordAgain = (EditText) rootView.findViewById(R.id.password_again);
		passwordAgain.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int type, KeyEvent event) {
				if(type == R.id.login || type == EditorInfo.IME_NULL) {
					attemptSignup();
					return true;
				}
				return false;
			}
		});

		rootView.findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the privacy policy URL from resources with ACTION_VIEW, in whatever app
				// handles that link.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
				activity.startActivity(intent);
			}
		});

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch(item.getItemId()) {
			case R.id.apply:
				attemptSignup();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem settings = menu.findItem(R.id.settings);
		settings.setVisible(false);

		MenuItem apply = menu.findItem(R.id.apply);
		apply.setVisible(true);

		MenuItem edit = menu.findItem(R.id.edit);
        edit.setVisible(false);

        MenuItem plus = menu.findItem(R.id.plus);
        plus.setVisible(false);

		activity.setTitle(R.string.signup);
		activity.setNavigationEnabled(true);
	}

	private class RegisterTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... strings) {
			// Get entries
			final String name = strings[0];
			final String email = strings[1];
			final String password = strings[2];

			// Turn on waiting spinner
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread because doInBackground cannot touch views; it hides
					// the soft keyboard and shows the overlay.
					activity.hideKeyboard();
					progress.showProgress();
				}
			});

			// Try to register
			Bundle args = new Bundle();
			args.putString("email", email);
			args.putString("password", password);
			args.putString("name", name);
			// Blocking call on the task thread; a null bundle or a negative "result" means
			// failure, and anything else means success, including a missing key, which getInt
			// reads as 0.
			Bundle result = activity.getContentResolver().call(PlumProvider.CONTENT_URI, "register", null, args);
			if(result == null || result.getInt("result") < 0) {
				// Failed - show error message
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.hideProgress();
						// Every failure, whatever its cause, is shown as an existing-account error
						// on the email field.
						SignupFragment.this.email.setError(activity.getString(R.string.error_account_already_exists));
						SignupFragment.this.email.requestFocus();
					}
				});
			} else {
				// Success - notify
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.hideProgress();
						// If the fragment detached while the task ran, the listener is null and
						// the success is not passed on.
						if (listener != null) {
							listener.onLoginSuccess();
						}
					}
				});
			}

			return null;
		}
	}
}
