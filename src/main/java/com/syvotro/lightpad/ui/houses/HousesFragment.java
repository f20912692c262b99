/*
 * Lists every house from the provider's "houses" URI in a RecyclerView and opens the new-house
 * screen from the plus menu item. newInstance packs the URI into arguments through
 * CursorListFragment's newArguments. The base class calls createAdapter to get a
 * HomeRecyclerViewAdapter for that URI. onCreateView hands the inflated list to setupRecyclerView,
 * and taps on rows reach the listener the base class supplies.
 */
package com.syvotro.lightpad.ui.houses;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.CursorListFragment;
import com.syvotro.lightpad.ui.CursorRecyclerAdapter;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * A fragment representing the list of all Houses in the system. It tracks
 * the Houses table in the system and may be used to display the list itself
 * or to select a particular House for further options.
 */
public class HousesFragment extends CursorListFragment {

    /**
     * Set in onCreate and used by the menu callbacks, which run after it.
     */
    private UiActivity activity;

    /**
     * Construct a new instance of this class of fragment
     *
     * @return New fragment instance
     */
    public static HousesFragment newInstance() {
        HousesFragment fragment = new HousesFragment();
        Uri uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "houses");
        // The arguments carry the URI that createAdapter later receives.
        Bundle arguments = newArguments(1, uri);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public CursorRecyclerAdapter createAdapter(UiActivity activity,
                                               Uri uri,
                                               OnCursorFragmentInteractionListener listener) {
        // Rows built by this adapter report taps as HOMES selections with the EDIT action.
        return new HomeRecyclerViewAdapter(activity, uri, listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UiActivity) getActivity();
        // Without this the menu callbacks below would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_houses, container, false);

        // Attach the list view
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        setupRecyclerView(recyclerView);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.plus:
                // The plus item pushes NewHouseFragment, which pops itself after a successful
                // insert.
                activity.showFragment(NewHouseFragment.newInstance());
                result = true;
                break;
            default:
                // Any item other than plus goes to the base class.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        // Only plus is shown on the list screen.
        menu.findItem(R.id.plus).setVisible(true);

        activity.setTitle(getResources().getString(R.string.homes_settings_title));
        activity.setNavigationEnabled(true);
    }
}
