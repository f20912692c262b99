/*
 * Shows the app's main settings screen. It has a homes entry that opens the houses list, a privacy
 * policy link opened in an external viewer, and the installed version string. While shown, it
 * hides four menu actions and sets the settings title with navigation enabled.
 */
package com.syvotro.lightpad.ui;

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
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.ui.houses.HousesFragment;

public class SettingsFragment extends Fragment {
    private UiActivity activity;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is kept as a UiActivity for opening fragments and setting the toolbar; the cast
        // fails for any other host.
        activity = (UiActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_main, container, false);

        view.findViewById(R.id.homes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(HousesFragment.newInstance());
            }
        });

        view.findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL comes from a string resource and is handed to whatever app handles
                // ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
                activity.startActivity(browserIntent);
            }
        });

        TextView versionView = (TextView) view.findViewById(R.id.settings_app_version);
        try {
            // This package's version name fills a format string resource. If the package lookup
            // fails, a warning is logged and the field is left empty.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionView.setText(String.format(getResources().getString(R.string.main_settings_version), pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Plum.MainSettings", "Failed to get app version, ", e);
            versionView.setText("");
        }

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu must contain these four items, because the findItem results are used without a
        // null check.
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setTitle(getResources().getString(R.string.main_settings_title));
        activity.setNavigationEnabled(true);
    }
}
