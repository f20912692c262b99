/*
 * Shows and edits the glow settings of one load's pad: an on/off switch, an intensity picker, a
 * timeout picker and a color swatch. loadGlowState reads the pad row from `load/<id>/pad` and
 * passes the values to updateViews, which sets the views on the UI thread. The first load after
 * the view is built also saves enabled, intensity and timeout in the shared ApplyRevertSettings
 * holder so they can be reverted. Edits are written back with UpdateTask: the switch reloads the
 * state when its write finishes, while the two picker listeners write with no callback. Tapping
 * the color row opens LoadGlowColorFragment for the same load.
 */
package com.syvotro.lightpad.ui.load;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumLog;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.provider.LightpadQueries;
import com.syvotro.lightpad.ui.ApplyRevertSettings;
import com.syvotro.lightpad.ui.ErrorDialogHelper;
import com.syvotro.lightpad.ui.ExpandingNumberPicker;
import com.syvotro.lightpad.ui.ExpandingNumberPicker.ArrayPickerValues;
import com.syvotro.lightpad.ui.ExpandingNumberPicker.PickerValueListener;
import com.syvotro.lightpad.ui.ExpandingNumberPicker.RangePickerValues;
import com.syvotro.lightpad.ui.Helpers.ResultCallback;
import com.syvotro.lightpad.ui.Helpers.UpdateTask;
import com.syvotro.lightpad.ui.UiActivity;

public class LoadGlowFragment extends Fragment {
	/**
	 * Built in onCreate from the "load-id" argument and captured by both picker listeners in
	 * onCreateView, so onCreate must run first.
	 */
	private Uri padUri;
	private int loadId;

	private ApplyRevertSettings settings;
	private UiActivity activity;

	private View glowBody;
	private Switch enableSwitch;
	private ImageView colorView;

	private ExpandingNumberPicker intensityPicker;
	private ExpandingNumberPicker timeoutPicker;

	private ArrayPickerValues timeoutValues;
	private RangePickerValues intensityRange;

	private RgbColor glowColor;

	public static LoadGlowFragment newInstance(int loadId) {
		LoadGlowFragment fragment = new LoadGlowFragment();

		Bundle args = new Bundle();
		args.putInt("load-id", loadId);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Reads only the first row of the pad cursor; a column that is absent falls back to its
	 * default (enabled true, intensity 1.0, timeout 5, color 255/255/255/0). A null or empty
	 * cursor leaves the views as they are.
	 */
	private void loadGlowState(boolean saveChanges) {
		Cursor glowCursor = null;
		try {
			glowCursor = activity.getContentResolver().query(padUri, null,
				null, null, null);
			if (glowCursor != null) {
				if (glowCursor.moveToFirst()) {
					boolean glowEnabled = LightpadQueries.readBoolean(glowCursor,
						"glowEnabled", true);
					float glowIntensity = LightpadQueries.readFloat(glowCursor,
						"glowIntensity", 1f);

					int glowTimeout = LightpadQueries.readInt(glowCursor, "glowTimeout", 5);

					int red, green, blue, white;

					// Color values held under "LoadGlowColor" in the shared holder take the place
					// of the cursor's color columns.
					ContentValues colorValues = settings
						.getValues("LoadGlowColor");
					if (colorValues != null) {
						red = colorValues.getAsInteger("red");
						green = colorValues.getAsInteger("green");
						blue = colorValues.getAsInteger("blue");
						white = colorValues.getAsInteger("white");
					}
					else {
						red = LightpadQueries.readInt(glowCursor, "red", 255);
						green = LightpadQueries.readInt(glowCursor, "green", 255);
						blue = LightpadQueries.readInt(glowCursor, "blue", 255);
						white = LightpadQueries.readInt(glowCursor, "white", 0);
					}

					this.glowColor = ColorPalette.findColor(red, green, blue,
						white);

					// Only enabled, intensity and timeout go into the revert snapshot; the color
					// is not included.
					if (saveChanges) {
						ContentValues saveValues = new ContentValues();
						saveValues.put("glowEnabled", glowEnabled);
						saveValues.put("glowIntensity", glowIntensity);
						saveValues.put("glowTimeout", glowTimeout);

						// The snapshot is keyed by this class's name and the pad URI.
						settings.putForRevert(this.getClass().getName(),
							this.padUri, saveValues);
					}

					updateViews(glowEnabled, glowIntensity, glowTimeout);

				}
			}
		}
		finally {
			if (glowCursor != null) {
				glowCursor.close();
			}
		}
	}

	/**
	 * runOnUiThread runs the block at once when called on the UI thread and posts it otherwise, so
	 * this can be called from the UpdateTask callbacks too.
	 */
	private void updateViews(final boolean enabled, final float intensity,
		final int timeout) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				enableSwitch.setChecked(enabled);
				// The pickers and color row are hidden while the glow is off.
				glowBody.setVisibility(enabled ? View.VISIBLE : View.GONE);
				if (glowColor != null) {
					colorView.setColorFilter(glowColor.getSwatchColor(),
						PorterDuff.Mode.DARKEN);
				}

				// Maps the stored timeout back to its position in the glow_time_values array.
				timeoutPicker.setSelectedIndex(timeoutValues
					.indexOfValue(timeout));

				// The intensity is stored as a fraction, the picker works in steps of 0..255
				intensityPicker.setSelectedIndex(intensityRange
					.indexOfValue(Math.round(intensity * 255)));
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity must be a UiActivity, and it supplies the shared apply/revert holder.
		activity = (UiActivity) getActivity();
		settings = activity.getStateHolder();

		// With no arguments, loadId stays 0 and padUri stays null.
		if (getArguments() != null) {
			loadId = getArguments().getInt("load-id");
			padUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/"
				+ loadId + "/pad");
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_lightpad_glow,
			container, false);

		enableSwitch = (Switch) view.findViewById(R.id.lightpad_glow_enable);
		glowBody = view.findViewById(R.id.glowBody);
		final TextView glowIntensity = (TextView) view
			.findViewById(R.id.lightpad_glow_intensity);
		colorView = (ImageView) view
			.findViewById(R.id.lightpad_glow_color);
		final TextView glowTimeout = (TextView) view
			.findViewById(R.id.lightpad_glow_timeout);

		// Labels and values come from two parallel resource arrays, so the picker index selects
		// the same position in both.
		timeoutValues = new ArrayPickerValues(activity,
			R.array.glow_time_display, R.array.glow_time_values);
		intensityRange = new RangePickerValues(0, 255, 5);

		intensityPicker = new ExpandingNumberPicker(activity,
			(NumberPicker) view.findViewById(R.id.glowIntensityPicker), glowIntensity,
			intensityRange.getLabels(), new GlowIntensityListener(
			intensityRange, padUri, "glowIntensity"));

		timeoutPicker = new ExpandingNumberPicker(activity,
			(NumberPicker) view.findViewById(R.id.glowTimeoutPicker), glowTimeout, timeoutValues.getLabels(),
			new GlowTimeoutListener(timeoutValues, padUri, "glowTimeout"));

		// Opening one picker hides the other, so the two are not left open together after a tap.
		View intensityView = view.findViewById(R.id.glowIntensity);
		intensityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				intensityPicker.toggle();
				timeoutPicker.hide();
			}
		});

		View timeoutView = view.findViewById(R.id.glowTimeout);
		timeoutView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				timeoutPicker.toggle();
				intensityPicker.hide();
			}
		});

		View colorItem = view.findViewById(R.id.glowColor);
		colorItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFragment(LoadGlowColorFragment.newInstance(loadId));
			}
		});

		// setChecked in updateViews also calls this listener when the checked state changes, which
		// writes the value that was just loaded back to the pad.
		enableSwitch
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					ContentValues values = new ContentValues();
					values.put("glowEnabled", isChecked);

					// Both outcomes reload from the provider, so after a failed write the switch
					// and body go back to the stored state.
					new UpdateTask(activity, padUri, values, new ResultCallback() {
						@Override
						public void onSuccess() {
							loadGlowState(false);
						}

						@Override
						public void onFailure(int errorCode) {
							ErrorDialogHelper.showErrorDialog(activity, getClass().getName(), "An error occurred changing the glow state");
							PlumLog.debug("LoadGlowFragment", "onFailure (" + errorCode + ") for attempted update");
							loadGlowState(false);
						}
					}).execute();
				}
			});

		// The one load per view creation that saves the revert snapshot.
		loadGlowState(true);

		return view;
	}

	/**
	 * Hides the four toolbar actions on this screen and shows the glow title with back navigation.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.settings).setVisible(false);
		menu.findItem(R.id.apply).setVisible(false);
		menu.findItem(R.id.edit).setVisible(false);
		menu.findItem(R.id.plus).setVisible(false);

		activity.setTitle(getResources().getString(R.string.lightpad_glow_title));
		activity.setNavigationEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads without a new snapshot, so returning from the color screen shows the new swatch
		// and keeps the first saved values for revert.
		loadGlowState(false);
	}

	/**
	 * Turns the picker's 0–255 value into the fraction the provider stores.
	 */
	private class GlowIntensityListener implements PickerValueListener {
		private final String key;
		private final Uri uri;

		private RangePickerValues range = null;

		private GlowIntensityListener(RangePickerValues range, Uri uri,
			String key) {
			this.range = range;
			this.uri = uri;
			this.key = key;
		}

		@Override
		public void onValueSelected(int index) {
			ContentValues values = new ContentValues();
			// Dividing by 255f gives a float, e.g. value 100 is stored as about 0.392 and 255 as
			// 1.0.
			values.put(key, range.getValue(index) / 255f);

			Log.d("LoadGlowFragment", "Updating " + key + ": "
				+ values.getAsFloat(key));
			UpdateTask.start(activity, uri, values, null);
		}
	}

	/**
	 * Writes the integer timeout chosen in the picker to the pad.
	 */
	private class GlowTimeoutListener implements PickerValueListener {
		private final String key;
		private final Uri uri;

		private RangePickerValues range = null;
		private ArrayPickerValues values = null;

		private GlowTimeoutListener(ArrayPickerValues values, Uri uri,
			String key) {
			this.values = values;
			this.uri = uri;
			this.key = key;
		}

		@Override
		public void onValueSelected(int index) {
			ContentValues contentValues = new ContentValues();
			if (values != null) {
				// The value at this index in glow_time_values, not the displayed label.
				contentValues.put(key, values.getValue(index));
			}
			if (range != null) {
				contentValues.put(key, range.getValue(index));
			}

			Log.d("LoadGlowFragment",
				"Updating " + key + ": "
					+ contentValues.getAsInteger(key));
			UpdateTask.start(activity, uri, contentValues, null);
		}
	}
}
