/*
 * Shows the entry screen for signing in. Buttons open the login or sign-up screens, or the
 * learn-more URL in a browser, and the app's version name is shown. setBusy may be called before
 * or after the view exists: it stores the flag, and onCreateView reapplies it once the progress
 * overlay is built. The overlay is toggled on the UI thread.
 */
package com.syvotro.lightpad.ui.account;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.ui.ProgressOverlay;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * The {@link WelcomeFragment} shown to all customers to start the login/signup
 * flow
 */
public class WelcomeFragment extends Fragment {
    /** Hosting activity */
    private UiActivity activity;
    /**
     * Null until onCreateView. setBusy checks it, so calls made before the view exists only record
     * the flag.
     */
    private ProgressOverlay progress;
    /**
     * Outlives view re-creation; onCreateView reapplies it each time.
     */
    private boolean busy = false;

    /**
     * Create a new instance of {@link WelcomeFragment}
     *
     * @return a new instance of {@link WelcomeFragment}
     */
    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    private void openLearnMore() {
        // Open Browser with Learn More Link
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.learn_more_url)));
        activity.startActivity(myIntent);
    }

    /**
     * Indicate whether the fragment should show a progress bar
     */
    public void setBusy(boolean busy) {
        // Stored before the null check so that a call made before onCreateView still takes effect
        // later.
        this.busy = busy;
        if (progress != null) {
            // Posted to the UI thread so any thread may call setBusy. The runnable reads the field
            // when it runs, so with quick successive calls the latest value wins.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (WelcomeFragment.this.busy) {
                        progress.showProgress();
                    } else {
                        progress.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the host activity is a UiActivity; any other host makes this cast throw.
        activity = (UiActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = (FrameLayout) inflater.inflate(
                R.layout.fragment_initial, container, false);
        // The overlay is built on this frame; setBusy below depends on it existing.
        progress = new ProgressOverlay(this, frame);

        Button login = (Button) frame.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(LoginFragment.newInstance());
            }
        });

        Button createAccount = (Button) frame.findViewById(R.id.create_account);
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(SignupFragment.newInstance());
            }
        });

        Button learnMore = (Button) frame.findViewById(R.id.learn_more);
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLearnMore();
            }
        });

        TextView version = (TextView) frame.findViewById(R.id.version);
        try {
            // Flag 0 asks for no extra package details; only versionName is used, filled into the
            // version format string.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (info != null) {
                version.setText(getString(R.string.main_settings_version, info.versionName));
            }
            else {
                Log.d("ContentValues", "Unable to load package info");
            }
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            // On failure the version view keeps whatever text the layout gives it.
            Log.d("ContentValues", "Unable to find package");
        }

        // The message is set before setBusy so the overlay has its text when it is shown.
        progress.showProgressMessage(R.string.please_wait);
        // Applies a busy state that was recorded before the view existed.
        setBusy(busy);

        return frame;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hide Settings, Apply, Edit and Plus menu items
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);
        activity.setTitle(R.string.login);
        // Locks the navigation drawer while this screen is shown.
        activity.lockDrawer();
    }



}
