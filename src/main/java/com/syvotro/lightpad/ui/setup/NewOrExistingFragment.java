package com.syvotro.lightpad.ui.setup;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.ui.CursorListFragment;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * A fragment for displaying a text entry field for a new name, or an option for selecting
 * from a list.
 * <p/>
 * Activities that contain this fragment must implement the
 * {@link NewOrExistingFragment.OnNewOrExistingInteractionListener} interface
 * to handle interaction events.
 * Use the {@link NewOrExistingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewOrExistingFragment extends Fragment implements CursorListFragment.OnCursorFragmentInteractionListener {
    private UiActivity activity;
    private OnNewOrExistingInteractionListener listener;
    private int titleRes;
    private int createHintRes;
    private Uri existingUri;
    private String nameField;
    private RecyclerView list;
    private EditText createField;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NewOrExistingFragment.
     */
    public static NewOrExistingFragment newInstance(int titleRes, int createHintRes, Uri existingUri, String nameField) {
        // Arguments go in the Bundle so they are restored when the fragment manager recreates the
        // fragment with the empty constructor.
        NewOrExistingFragment fragment = new NewOrExistingFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("create", createHintRes);
        // When omitted, getParcelable returns null in onCreate and the existing option is hidden.
        if (existingUri != null) {
            args.putParcelable("existing", existingUri);
        }
        args.putString("name-field", nameField);
        fragment.setArguments(args);
        return fragment;
    }

    public NewOrExistingFragment() {
        // Required empty public constructor
    }

    /**
     * Runs each time the existing option is tapped and builds a new adapter on existingUri. Any
     * typed name is cleared.
     */
    private void showExistingList() {
        // Show the existing items: clear the create field and allow list navigation
        createField.setText("");
        createField.setHintTextColor(ContextCompat.getColor(getContext(), android.R.color.white));

        LightpadListAdapter listAdapter = new LightpadListAdapter(activity, existingUri, nameField, this);
        list.setAdapter(listAdapter);
        list.requestFocus();
    }

    /**
     * Runs on every focus change of the create field. Typed text is discarded both when gaining
     * and when losing focus. Gaining focus drops the existing list.
     */
    private void onFieldFocusChanged(boolean hasFocus) {
        // Clear the text in case the hint is going to show
        createField.setText("");
        if (hasFocus) {
            // Remove the list of existing items
            list.removeAllViewsInLayout();
            list.setAdapter(null);
            // Gray hint while focused, white otherwise.
            createField.setHintTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
        }
        else {
            createField.setHintTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        }
    }

    @Override
    public void onItemChosen(CursorListFragment.ItemKind kind, int id, CursorListFragment.SelectionAction action) {
        // Kind and action are ignored. Only existingUri and the row id are forwarded.
        listener.onExistingSelected(existingUri, id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails immediately.
        if (context instanceof OnNewOrExistingInteractionListener) {
            listener = (OnNewOrExistingInteractionListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnNewOrExistingInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UiActivity) getActivity();
        // Null when built directly rather than through newInstance. The fields then stay 0 or
        // null.
        if (getArguments() != null) {
            titleRes = getArguments().getInt("title");
            createHintRes = getArguments().getInt("create");
            existingUri = getArguments().getParcelable("existing");
            nameField = getArguments().getString("name-field");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_or_existing, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        createField = (EditText) view.findViewById(R.id.create);
        TextView existing = (TextView) view.findViewById(R.id.existing);
        // With no URI the existing option is hidden, so showExistingList cannot be reached from
        // it.
        if (existingUri == null) {
            existing.setVisibility(View.GONE);
        }
        list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        title.setText(titleRes);
        createField.setHint(createHintRes);
        createField.setHintTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        createField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onFieldFocusChanged(hasFocus);
            }
        });
        createField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Done action submits. Other actions return false so the default handling
                // applies. The text is sent as typed, even when empty.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.hideKeyboard();
                    // Send the entered name to the listener
                    listener.onNewNameEntered(createField.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        existing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExistingList();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so this fragment does not hold the detached activity.
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The setup screens hide all four toolbar items and keep navigation enabled.
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);
        activity.setNavigationEnabled(true);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnNewOrExistingInteractionListener {
        void onNewNameEntered(String name);
        void onExistingSelected(Uri listObjectUri, int id);
    }
}
