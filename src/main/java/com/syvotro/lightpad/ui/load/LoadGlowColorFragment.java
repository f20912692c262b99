/*
 * Shows the glow color choices for a load's pad and turns a pick into both an immediate provider
 * call and a staged update. readColors loads the pad's current red, green, blue and white values
 * and matches them to a palette color or builds a custom one, which seeds GlowColorAdapter. Each
 * selection is sent with sendColor and then queued with saveColor through the activity's state
 * holder.
 */
package com.syvotro.lightpad.ui.load;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ApplyRevertSettings;
import com.syvotro.lightpad.ui.UiActivity;

public class LoadGlowColorFragment extends Fragment {
    private UiActivity activity;
    private ApplyRevertSettings updater;

    private int loadId;
    private Uri uri;

    public static LoadGlowColorFragment newInstance(int loadId) {
        LoadGlowColorFragment frag = new LoadGlowColorFragment();
        Bundle args = new Bundle();
        args.putInt("load-id", loadId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Columns are read by position, so indexes 0 to 3 must stay in the projection's red, green,
     * blue, white order. Returns null when there is no cursor or no row.
     */
    private RgbColor readColors() {
        Cursor c = null;
        try {
            c = activity.getContentResolver().query(uri, new String[] {"red", "green", "blue", "white"}, null, null, null, null);
            if (c == null) return null;
            if (!c.moveToFirst()) return null;

            int r = c.getInt(0), g = c.getInt(1), b = c.getInt(2), w = c.getInt(3);
            RgbColor match = ColorPalette.findColor(r, g, b, w);
            // A value set not in the palette becomes a color labelled with the custom_color
            // string, with a swatch built from its red, green and blue only.
            return match != null ? match : RgbColor.create(r, g, b, w, 1.0f, getString(R.string.custom_color), Color.rgb(r, g, b));
        }
        finally {
            if (c != null) c.close();
        }
    }

    /**
     * Passes the load id as _ID, along with the four channel values, to the provider's glow-pad
     * method through a direct call rather than through the staged apply.
     */
    private void sendColor(RgbColor c) {
        Bundle extras = new Bundle();
        extras.putInt("_ID", loadId);
        extras.putInt("red", c.getRed());
        extras.putInt("green", c.getGreen());
        extras.putInt("blue", c.getBlue());
        // The white value is read from getWhite, the same way as in saveColor. Keep the two
        // methods in step.
        extras.putInt("white", c.getWhite());

        activity.getContentResolver().call(PlumProvider.CONTENT_URI, "glow-pad", null, extras);
    }

    private void saveColor(RgbColor c){
        ContentValues contentValues = new ContentValues();
        contentValues.put("red", c.getRed());
        contentValues.put("green", c.getGreen());
        contentValues.put("blue", c.getBlue());
        contentValues.put("white", c.getWhite());
        // Every selection is staged under the single LoadGlowColor tag for the pad URI.
        updater.putForApply("LoadGlowColor",this.uri,contentValues);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (UiActivity) getActivity();
        updater = activity.getStateHolder();
        if (getArguments() != null) {
            loadId = getArguments().getInt("load-id");
            uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId + "/pad");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        // Read before the adapter is built because the adapter fixes its custom row from this
        // color in its constructor.
        RgbColor current = readColors();

        RecyclerView list = (RecyclerView) v.findViewById(R.id.list);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        list.setLayoutManager(lm);
        list.setAdapter(new GlowColorAdapter(current, new GlowColorAdapter.OnColorClickListener() {
            @Override
            public void onColorSelected(int index) {
                // The index from the adapter is resolved against ColorPalette again, so the same
                // color goes to both the immediate call and the staged save.
                sendColor(ColorPalette.colorAt(index));
                saveColor(ColorPalette.colorAt(index));
            }
        }));
        list.addItemDecoration(new DividerItemDecoration(list.getContext(), lm.getOrientation()));

        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setTitle(getResources().getString(R.string.lightpad_glow_color));
        activity.setNavigationEnabled(true);
    }
}
