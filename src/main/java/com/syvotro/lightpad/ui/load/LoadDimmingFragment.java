/*
 * Shows four expandable number pickers for a load's pad: the single-tap level, fade-on time,
 * fade-off time and anti-flicker minimum level. onCreate builds the pad URI from the load id in
 * the arguments, onCreateView pairs each picker with a value set and a listener, and loadValues
 * then reads the stored values to preselect each picker. Both level pickers share one range-based
 * value set, and both fade pickers share one array-based set built from string resources. Tapping
 * a label expands its picker and collapses the other three.
 */
package com.syvotro.lightpad.ui.load;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.LightpadQueries;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ApplyRevertSettings;
import com.syvotro.lightpad.ui.ExpandingNumberPicker;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * Edits four dimming settings of the pad attached to a load. Picker changes are not written here;
 * each one is staged through the activity's state holder under a "LoadDimming" tag of its own column.
 */
public class LoadDimmingFragment extends Fragment {
    private UiActivity activity;
    /**
     * State holder from the activity; DimmingListener stages every picker change here instead of
     * writing to the provider.
     */
    private ApplyRevertSettings updater;

    /**
     * Pad row for the load, in the form load/<id>/pad under the provider's content URI; shared by
     * the query in loadValues and every DimmingListener.
     */
    private Uri uri;

    private ExpandingNumberPicker.ArrayPickerValues fadeTimes;
    private ExpandingNumberPicker.RangePickerValues levels;

    private ExpandingNumberPicker singleTapPicker;
    private ExpandingNumberPicker antiFlickerPicker;
    private ExpandingNumberPicker fadeOnPicker;
    private ExpandingNumberPicker fadeOffPicker;

    public static LoadDimmingFragment newInstance(int loadId) {
        LoadDimmingFragment frag = new LoadDimmingFragment();

        Bundle args = new Bundle();
        args.putInt("load-id", loadId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Needs the pickers and value sets from onCreateView, so it runs at the end of that method. If
     * the query yields no cursor or no row, it returns early and leaves every picker at its
     * initial selection.
     */
    private void loadValues() {
        int fadeOnTime;
        int fadeOffTime;
        int defaultLevel;
        int minimumLevel;

        Cursor c = null;
        try {
            c = activity.getContentResolver().query(uri, null, null, null, null);
            if (c == null) return;
            if (!c.moveToFirst()) return;
            // 127 (51 for minimumLevel) is passed to readInt as the fallback value for that
            // column.
            defaultLevel = LightpadQueries.readInt(c, "defaultLevel", 127);
            fadeOffTime = LightpadQueries.readInt(c, "fadeOffTime", 127);
            fadeOnTime = LightpadQueries.readInt(c, "fadeOnTime", 127);
            minimumLevel = LightpadQueries.readInt(c, "minimumLevel", 51);
        }
        finally {
            if (c != null) c.close();
        }

        // indexOfValue turns a stored value into the picker position that shows it; the level
        // pickers use the range set and the fade pickers the array set, matching the listeners
        // that convert back.
        singleTapPicker.setSelectedIndex(levels.indexOfValue(defaultLevel));
        fadeOffPicker.setSelectedIndex(fadeTimes.indexOfValue(fadeOffTime));
        fadeOnPicker.setSelectedIndex(fadeTimes.indexOfValue(fadeOnTime));
        antiFlickerPicker.setSelectedIndex(levels.indexOfValue(minimumLevel));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (UiActivity) getActivity();
        updater = activity.getStateHolder();

        if (getArguments() != null) {
            int loadId = getArguments().getInt("load-id");
            // For load id 7 this yields the provider's content URI followed by /load/7/pad.
            // Without arguments, uri stays null.
            uri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId + "/pad");
        }

        // Needed so onPrepareOptionsMenu is called to hide the menu items and set the title.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_lightpad_dimming, container, false);

        TextView singleTapText = (TextView) v.findViewById(R.id.lightpad_dimming_single_tap);
        TextView fadeOnText = (TextView) v.findViewById(R.id.lightpad_dimming_fade_on);
        TextView fadeOffText = (TextView) v.findViewById(R.id.lightpad_dimming_fade_off);
        TextView antiFlickerText = (TextView) v.findViewById(R.id.lightpad_dimming_anti_flicker);

        NumberPicker singleTapLevel = (NumberPicker) v.findViewById(R.id.singleTapLevel);
        NumberPicker fadeOn = (NumberPicker) v.findViewById(R.id.fadeOnTime);
        NumberPicker fadeOff = (NumberPicker) v.findViewById(R.id.fadeOffTime);
        NumberPicker fadeAntiFlicker = (NumberPicker) v.findViewById(R.id.antiFlickerLevel);

        fadeTimes = new ExpandingNumberPicker.ArrayPickerValues(activity, R.array.pad_fade_time_display, R.array.pad_fade_time_values);
        levels = new ExpandingNumberPicker.RangePickerValues(0, 255, 5);
        // The label arrays from getLabels become the picker choices, so picker index i maps back
        // to a value through getValue(i) in DimmingListener.
        singleTapPicker = new ExpandingNumberPicker(activity, singleTapLevel, singleTapText, levels.getLabels(), new DimmingListener(levels, uri, "defaultLevel"));
        fadeOnPicker = new ExpandingNumberPicker(activity, fadeOn, fadeOnText, fadeTimes.getLabels(), new DimmingListener(fadeTimes, uri, "fadeOnTime"));
        fadeOffPicker = new ExpandingNumberPicker(activity, fadeOff, fadeOffText, fadeTimes.getLabels(), new DimmingListener(fadeTimes, uri, "fadeOffTime"));
        antiFlickerPicker = new ExpandingNumberPicker(activity, fadeAntiFlicker, antiFlickerText, levels.getLabels(), new DimmingListener(levels, uri, "minimumLevel"));

        // Each label click toggles its own picker and hides the other three, so opening one picker
        // closes any other that was open.
        singleTapText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleTapPicker.toggle();
                fadeOnPicker.hide();
                fadeOffPicker.hide();
                antiFlickerPicker.hide();
            }
        });
        fadeOnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeOnPicker.toggle();
                singleTapPicker.hide();
                fadeOffPicker.hide();
                antiFlickerPicker.hide();
            }
        });
        fadeOffText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeOffPicker.toggle();
                singleTapPicker.hide();
                fadeOnPicker.hide();
                antiFlickerPicker.hide();
            }
        });
        antiFlickerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                antiFlickerPicker.toggle();
                singleTapPicker.hide();
                fadeOnPicker.hide();
                fadeOffPicker.hide();
            }
        });

        // Runs after all four pickers exist, since loadValues sets their selected indexes.
        loadValues();
        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The four items are hidden here, and the title and navigation are set each time the menu
        // is prepared.
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(false);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setTitle(getResources().getString(R.string.lightpad_dimming_title));
        activity.setNavigationEnabled(true);
    }

    /**
     * Converts a picker index into the stored value for one column and stages it. Each instance is
     * built by exactly one constructor, so only one of rangeValues and arrayValues is non-null.
     */
    private class DimmingListener implements ExpandingNumberPicker.PickerValueListener {
        private ExpandingNumberPicker.RangePickerValues rangeValues = null;
        private ExpandingNumberPicker.ArrayPickerValues arrayValues = null;
        private final Uri uri;
        private final String key;

        private DimmingListener(ExpandingNumberPicker.RangePickerValues values, Uri uri, String key) {
            this.rangeValues = values;
            this.uri = uri;
            this.key = key;
        }
        private DimmingListener(ExpandingNumberPicker.ArrayPickerValues values, Uri uri, String key) {
            this.arrayValues = values;
            this.uri = uri;
            this.key = key;
        }

        @Override
        public void onValueSelected(int index) {
            // For the fade-on picker, index i becomes arrayValues.getValue(i) put under
            // fadeOnTime, and the tag becomes LoadDimmingfadeOnTime.
            ContentValues contentValues = new ContentValues();
            if (arrayValues != null){
                contentValues.put(key, arrayValues.getValue(index));
            }
            if (rangeValues != null){
                contentValues.put(key, rangeValues.getValue(index));
            }

            // Each picker stages under its own tag, so all four changes are applied.
            updater.putForApply("LoadDimming" + key,uri,contentValues);
        }

    }
}
