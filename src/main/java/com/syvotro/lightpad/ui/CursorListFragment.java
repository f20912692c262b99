package com.syvotro.lightpad.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/*!
 * @brief Displays a CursorAdapter in a generic way. Creates the proper layout
 * according to column count, and it setups listeners, etc.
 */
public abstract class CursorListFragment extends Fragment {
    public enum ItemKind {
        SCENE, ROOM, LOADS, HOMES, NEW_OR_EXISTING
    }

    public enum SelectionAction {
        APPLY, EDIT
    }

    public interface OnCursorFragmentInteractionListener {
        void onItemChosen(ItemKind kind, int itemId, SelectionAction action);
    }

    /**
     * The default of 2 holds only when there are no arguments. With arguments, a missing
     * column-count reads as 0, which gives a linear list.
     */
    private int columnCount = 2;
    private Uri contentUri;
    private CursorRecyclerAdapter adapter;

    /**
     * For subclass factories. The URI is stored as a string and parsed back in onCreate, so
     * contentUri must not be null.
     */
    protected static Bundle newArguments(int columnCount, Uri contentUri) {
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        args.putString("content-uri", contentUri.toString());
        return args;
    }

    /**
     * @brief Creates the cursor adapter to display the elements of the list.
     * All preparation of the list is delegated to this method so that it can
     * be standardized to all variants.
     */
    protected abstract CursorRecyclerAdapter createAdapter(UiActivity activity,
            Uri contentUri, OnCursorFragmentInteractionListener listener);

    /**
     * Implements the specific request for columns or linear layout.
     */
    protected void setupRecyclerView(RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        // More than one column gives a grid; 1 or fewer gives a linear list.
        if (columnCount > 1)
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        else
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The host must be a UiActivity, and onAttach must already have set the listener passed
        // here.
        adapter = createAdapter((UiActivity)getActivity(), contentUri, listener);
        recyclerView.setAdapter(adapter);
    }

    public CursorListFragment() {}

    private OnCursorFragmentInteractionListener listener;

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails here when the fragment
        // attaches.
        if (context instanceof OnCursorFragmentInteractionListener) {
            listener = (OnCursorFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCursorFragmentInteractionListener");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
            contentUri = Uri.parse(getArguments().getString("content-uri"));
        }
    }

    @Override public void onDetach() {
        if (adapter != null)
            adapter.closeCursor();
        super.onDetach();
        listener = null;
    }

    @Override public void onPause() {
        super.onPause();
        // adapter is set only by setupRecyclerView, which must run before the fragment pauses or
        // resumes.
        adapter.stopWatching();
    }

    @Override public void onResume() {
        super.onResume();
        adapter.startWatching();
    }
}
