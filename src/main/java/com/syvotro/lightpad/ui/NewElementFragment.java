/*
 * Offers a screen with a cancel button and buttons for creating three kinds of element, and
 * forwards each choice to the hosting activity through NewElementListener. onAttach requires the
 * host to implement that interface, onCreate keeps the host as a UiActivity, and onDetach drops
 * the listener so later clicks do nothing. While the screen is shown, it hides four menu actions
 * and clears the title.
 */
package com.syvotro.lightpad.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.syvotro.lightpad.R;

public class NewElementFragment extends Fragment {
    private UiActivity activity;
    private NewElementListener listener;

    public interface NewElementListener {
        void onNewLpRequested();
        void onNewRoomRequested();
        void onNewSceneRequested();
    }

    public static NewElementFragment newInstance() {
        return new NewElementFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NewElementListener) {
            listener = (NewElementListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNewElementInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a UiActivity, or this cast fails; it is used for back navigation and
        // toolbar setup.
        activity = (UiActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new, container, false);

        ImageButton button = (ImageButton) view.findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel acts as a back press, leaving the screen the same way the system back
                // button does.
                activity.onBackPressed();
            }
        });

        button = (ImageButton) view.findViewById(R.id.new_lp);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null after onDetach, so clicks arriving then are ignored.
                if (listener != null) {
                    listener.onNewLpRequested();
                }
            }
        });

        button = (ImageButton) view.findViewById(R.id.new_room);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNewRoomRequested();
                }
            }
        });

        button = (ImageButton) view.findViewById(R.id.new_scene);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNewSceneRequested();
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

        activity.setTitle("");
        activity.setNavigationEnabled(true);
    }
}
