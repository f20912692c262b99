/*
 * Lists the scenes of one house by handing a house-scoped content URI to the shared cursor list
 * base and supplying a scene adapter, which the base obtains through createAdapter.
 */
package com.syvotro.lightpad.ui.scene;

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

public class SceneListFragment extends CursorListFragment {
    /**
     * For example, houseId 2 gives the query URI ".../house/2/scenes", which goes to the base
     * together with the column count.
     */
    public static SceneListFragment newInstance(int columnCount, int houseId) {
        SceneListFragment fragment = new SceneListFragment();
        Uri contentUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/" + houseId + "/scenes");
        fragment.setArguments(newArguments(columnCount, contentUri));
        return fragment;
    }

    @Override
    public CursorRecyclerAdapter createAdapter(UiActivity activity, Uri baseUri, OnCursorFragmentInteractionListener listener) {
        return new SceneRecyclerViewAdapter(activity, baseUri, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene_list, container, false);

        // Here the list is a child of the inflated layout, looked up by id, and setup runs only if
        // that child is a RecyclerView.
        View listView = view.findViewById(R.id.list);
        if (listView instanceof RecyclerView) {
            setupRecyclerView((RecyclerView)listView);
        }

        return view;
    }
}
