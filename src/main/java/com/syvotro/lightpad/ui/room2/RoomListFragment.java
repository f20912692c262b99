/*
 * Lists the rooms of one house by handing a house-scoped content URI to the shared cursor list
 * base and supplying a room adapter. newInstance builds the arguments, createAdapter returns a
 * RoomRecyclerViewAdapter for the base to use, and onCreateView inflates the layout and lets the
 * base wire up the list.
 */
package com.syvotro.lightpad.ui.room2;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.CursorListFragment;
import com.syvotro.lightpad.ui.CursorRecyclerAdapter;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * A fragment representing a list of rooms.
 */
public class RoomListFragment extends CursorListFragment {
    /**
     * Each list shows the rooms of one house, e.g. house 3 queries "house/3/rooms". The column count
     * and URI go to the base fragment.
     */
    public static RoomListFragment newInstance(int columnCount, int houseId) {
        RoomListFragment fragment = new RoomListFragment();
        Uri contentUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/" + houseId + "/rooms");
        fragment.setArguments(newArguments(columnCount, contentUri));
        return fragment;
    }

    @Override
    public CursorRecyclerAdapter createAdapter(UiActivity activity, Uri baseUri, OnCursorFragmentInteractionListener listener) {
        return new RoomRecyclerViewAdapter(activity, baseUri, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_list, container, false);

        // The layout root itself is the list here. If it is not a RecyclerView, setup is skipped
        // and the list stays unbound.
        if (view instanceof RecyclerView) {
            setupRecyclerView((RecyclerView)view);
        }

        return view;
    }
}
