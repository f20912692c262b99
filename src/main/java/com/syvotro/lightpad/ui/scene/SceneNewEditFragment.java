/*
 * Creates a new scene or edits an existing one, where a negative scene id means a new scene.
 * onCreate clears the static selectedLoads map and, for an existing scene, calls loadScene to read
 * the name, fade and per-load levels before any view exists; onCreateView then applies those to
 * the name field and fade picker. The public static setSelectedLoads replaces that map from
 * outside the instance, and onPrepareOptionsMenu redraws the summary from it. saveScene packs the
 * name, fade and load levels into a bundle and sends create-scene or update-scene through
 * Helpers.CommandTask. Deleting goes through a confirmation dialog and Helpers.DeleteTask.
 */
package com.syvotro.lightpad.ui.scene;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.LightpadQueries;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ExpandingNumberPicker;
import com.syvotro.lightpad.ui.Helpers;
import com.syvotro.lightpad.ui.LoadSelectionFragment;
import com.syvotro.lightpad.ui.UiActivity;

/**
 * Displays a view for the user to create or edit a scene in the given house.
 */
public class SceneNewEditFragment extends Fragment {
    /**
     * Maps load id to level. It is static so it can be changed without an instance, which means
     * every instance shares it; onCreate clears it each time.
     */
    private static final SparseIntArray selectedLoads = new SparseIntArray();

    private UiActivity activity;
    private int houseId;
    /**
     * Negative means a new scene. With no arguments it stays 0, which every >= 0 check here treats
     * as an existing scene.
     */
    private int sceneId;
    private ExpandingNumberPicker.ArrayPickerValues fadeOptions;
    private ExpandingNumberPicker transitionPicker;
    private EditText nameField;
    private String sceneName = null;
    private TextView lightsSummary;
    /**
     * Set by loadScene or by the picker listener and sent by saveScene; it stays 0 if neither sets
     * it.
     */
    private int fadeTime = 0;

    public static SceneNewEditFragment newInstance(int houseId, int sceneId) {
        SceneNewEditFragment fragment = new SceneNewEditFragment();
        Bundle args = new Bundle();
        args.putInt("house-id", houseId);
        args.putInt("scene-id", sceneId);
        fragment.setArguments(args);
        return fragment;
    }

    private String readRequiredText(EditText widget) throws IllegalArgumentException {
        String value = widget.getText().toString();
        if (TextUtils.isEmpty(value)) {
            widget.setError(getString(R.string.error_field_required));
            widget.requestFocus();
            throw new IllegalArgumentException("Field missing contents");
        }
        return value;
    }

    /**
     * Clears the map, then copies every key and value from loads. SparseIntArray stores plain
     * ints, so later changes to loads do not reach the copy.
     */
    public static void setSelectedLoads(Activity context, int houseId, SparseIntArray loads) {
        selectedLoads.clear();
        for (int i = 0; i < loads.size(); i++) {
            selectedLoads.put(loads.keyAt(i), loads.valueAt(i));
        }
    }

    /**
     * Guarded by the null check because it can run before onCreateView has found the view. For
     * example, 0 entries shows the select prompt, 1 shows the single text, and 3 formats the
     * plural string with 3.
     */
    private void updateLightsSummary() {
        if (lightsSummary != null) {
            if (selectedLoads.size() == 0) {
                lightsSummary.setText(R.string.select_lights);
            } else if (selectedLoads.size() == 1) {
                lightsSummary.setText(R.string.lights_settings_single);
            } else {
                lightsSummary.setText(activity.getString(R.string.lights_settings_plural, selectedLoads.size()));
            }
        }
    }

    private void saveScene() {
        activity.hideKeyboard();

        try {
            Bundle args = new Bundle();
            // _ID is added only for an existing scene, which matches choosing update-scene below.
            if (sceneId >= 0) {
                args.putInt("_ID", sceneId);
            }
            args.putInt("HOUSE", houseId);
            // An empty name throws here, before any task starts, and the catch leaves the user on
            // this screen.
            args.putString("scene_name", readRequiredText(nameField));
            args.putInt("fade", fadeTime);

            Pair<int[], int[]> settings = LightpadQueries.splitSparseArray(selectedLoads);
            // If splitSparseArray returns null, the bundle carries no load arrays.
            if (settings != null) {
                args.putIntArray("LOGICAL_LOAD", settings.first);
                args.putIntArray("level", settings.second);
            }

            // The scenes screen opens right after execute, without waiting for the command's
            // result.
            new Helpers.CommandTask(activity, (sceneId >= 0) ? "update-scene" : "create-scene", args, null).execute(new String[0]);
            activity.openScenes();
        } catch (IllegalArgumentException ex) {
            // Stop!  There's a problem.
        }
    }

    /**
     * Runs synchronously on the caller's thread, from onCreate. It performs two queries, and each
     * cursor is closed in its own finally.
     */
    private void loadScene() {
        Cursor cursor = null;
        Uri sceneUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "scene/" + sceneId);
        Uri sceneSettingsUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "scene/" + sceneId + "/settings");

        try {
            cursor = activity.getContentResolver().query(sceneUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                sceneName = LightpadQueries.readString(cursor, "scene_name", "");
                fadeTime = LightpadQueries.readInt(cursor, "fade", 0);
                // When called from onCreate the views do not exist yet, so these guards skip them
                // and onCreateView applies sceneName and fadeTime later.
                if (nameField != null) {
                    nameField.setText(sceneName);
                }

                if (transitionPicker != null) {
                    transitionPicker.setSelectedIndex(fadeOptions.indexOfValue(fadeTime));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reset so that if the second query throws, its finally does not close the first cursor a
        // second time.
        cursor = null;

        try {
            cursor = activity.getContentResolver().query(sceneSettingsUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int id = LightpadQueries.readInt(cursor, "LOGICAL_LOAD", -1);
                    int level = LightpadQueries.readInt(cursor, "level", -1);
                    // Rows where either read gives a negative value, such as the -1 fallback, are
                    // logged and skipped.
                    if ((id >= 0) && (level >= 0)) {
                        // A repeated load id overwrites the earlier entry, so the last row wins.
                        selectedLoads.put(id, level);
                    } else {
                        Log.w("SceneNewEdit", "Invalid scene setting detected (" + sceneSettingsUri + ")");
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void onEventsClicked() {
        activity.hideKeyboard();
        Log.d("KSB", "Events clicked!");
    }

    private void onDuplicateClicked() {
        activity.hideKeyboard();
        Log.d("KSB", "Duplicate clicked!");
    }

    private void confirmDelete() {
        AlertDialog.Builder  builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.delete_scene);
        builder.setMessage(R.string.settings_delete_confirm);
        // The positive button carries the "no" label and only dismisses the dialog.
        builder.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing, but close the dialog
            }
        });

        // Set up the "yes" button to actually delete the scene
        builder.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For example, sceneId 5 deletes ".../scene/5".
                Uri sceneUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "scene/" + sceneId);
                (new Helpers.DeleteTask(activity, sceneUri, new Helpers.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        // Navigation happens only on success, and a failure leaves the user on
                        // this screen.
                        activity.openScenes();
                    }

                    @Override
                    public void onFailure(int errorCode) {
                    }
                })).execute(new String[0]);
            }
        });

        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UiActivity)getActivity();
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            houseId = getArguments().getInt("house-id");
            sceneId = getArguments().getInt("scene-id");
            // Cleared on every creation so a previous scene's loads do not carry over; loadScene
            // then refills it for an existing scene.
            selectedLoads.clear();

            if (sceneId >= 0) {
                loadScene();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene_new_edit, container, false);

        // The display and value arrays pair up by index, so a picker index maps to a stored fade
        // value.
        fadeOptions = new ExpandingNumberPicker.ArrayPickerValues(activity, R.array.pad_fade_time_display, R.array.pad_fade_time_values);
        TextView transitionDisplay = (TextView) view.findViewById(R.id.transition_time);
        transitionPicker = new ExpandingNumberPicker(activity,
                (NumberPicker) view.findViewById(R.id.transition_time_picker), transitionDisplay,
                fadeOptions.getLabels(), new FadeSelectionListener(fadeOptions));

        View transitionLine = view.findViewById(R.id.transition_time_line);
        transitionLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transitionPicker.toggle();
            }
        });
        Log.e("SceneNewEdit", " -- Time: " + fadeTime);
        // For a new scene this selects the entry for fade value 0.
        transitionPicker.setSelectedIndex(fadeOptions.indexOfValue(fadeTime));

        nameField = (EditText) view.findViewById(R.id.name);
        // Done only hides the keyboard here, and saving needs the apply item.
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    activity.hideKeyboard();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // sceneName is null for a new scene, so the field starts empty.
        if (sceneName != null) {
            nameField.setText(sceneName);
        }

        lightsSummary = (TextView) view.findViewById(R.id.lights_settings);
        updateLightsSummary();

        View loadSelection = view.findViewById(R.id.lights_and_settings_line);
        loadSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the shared static map itself to the load selection screen.
                activity.showFragment(LoadSelectionFragment.newInstance(houseId, -1, LoadSelectionFragment.Mode.SELECT_LOAD_LEVELS, selectedLoads));
            }
        });

        // XXX: Disabled functionality
        view.findViewById(R.id.duplicate_scene).setVisibility(View.GONE);
        view.findViewById(R.id.events_divider).setVisibility(View.GONE);
        view.findViewById(R.id.events).setVisibility(View.GONE);
        // Delete is offered only for an existing scene.
        if (sceneId < 0) {
            view.findViewById(R.id.delete_scene).setVisibility(View.GONE);
        }

        // Listeners are attached even to views hidden above.
        view.findViewById(R.id.event_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEventsClicked();
            }
        });

        view.findViewById(R.id.duplicate_scene).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDuplicateClicked();
            }
        });

        view.findViewById(R.id.delete_scene).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.apply:
                saveScene();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The Edit/Plus icon is normally in the toolbar, but isn't meant for this screen
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.apply).setVisible(true);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        // The title depends on whether the scene already exists.
        if (sceneId >= 0) {
            activity.setTitle(getString(R.string.edit_scene));
        } else {
            activity.setTitle(R.string.new_scene);
        }
        activity.setNavigationEnabled(true);

        // Refreshed each time the menu is prepared, so changes made to selectedLoads after the
        // view was built show up.
        updateLightsSummary();
    }

    /**
     * Maps a picker index to its stored value, for example onValueSelected(i) sets fadeTime to
     * fadeOptions.getValue(i), which saveScene then sends.
     */
    private class FadeSelectionListener implements ExpandingNumberPicker.PickerValueListener {
        private ExpandingNumberPicker.ArrayPickerValues fadeOptions = null;

        private FadeSelectionListener(ExpandingNumberPicker.ArrayPickerValues fadeOptions) {
            this.fadeOptions = fadeOptions;
        }

        @Override
        public void onValueSelected(int selected) {
            fadeTime = fadeOptions.getValue(selected);
        }
    }
}
