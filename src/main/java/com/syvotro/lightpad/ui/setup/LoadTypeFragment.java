/*
 * Shows the load-type screen with two choices, switch only or dimmer, and reports the tap to the
 * host activity through OnLoadTypeListener as false or true. The listener comes from the context
 * in onAttach and is cleared in onDetach, so the null checks drop taps that arrive after
 * detachment. While this screen shows, four options-menu items are hidden and navigation is
 * enabled on the hosting UiActivity.
 */
package com.syvotro.lightpad.ui.setup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.ui.UiActivity;

public class LoadTypeFragment extends Fragment {

    public interface OnLoadTypeListener {
        void onTypeChosen(boolean dimmer);
    }

    private UiActivity activity;
    private OnLoadTypeListener listener;

    public static LoadTypeFragment newInstance() {
        return new LoadTypeFragment();
    }

    public LoadTypeFragment() {
        // Empty
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails at attach time with a
        // RuntimeException.
        if (context instanceof OnLoadTypeListener) {
            listener = (OnLoadTypeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNewOrExistingInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is a UiActivity, and onPrepareOptionsMenu relies on this field
        // being set.
        activity = (UiActivity)getActivity();
        // Without this flag, onPrepareOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switch_or_dimmer, container, false);
        view.findViewById(R.id.switch_only).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTypeChosen(false);
                }
            }
        });
        view.findViewById(R.id.dimmer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTypeChosen(true);
                }
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);
        activity.setNavigationEnabled(true);
    }
}
