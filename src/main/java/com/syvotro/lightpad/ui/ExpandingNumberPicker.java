/*
 * Couples a NumberPicker wheel with a text view that shows the chosen label, and reports the
 * chosen picker index, not a numeric value, to a listener. Wheel changes update selectedIndex and
 * the text. The listener fires when scrolling settles, or when the picker is hidden after an
 * unreported change, and committedIndex keeps the last index reported so hide does not repeat it.
 * The nested value classes map picker indices to numbers, taken either from resource arrays or
 * from an evenly spaced range.
 */
package com.syvotro.lightpad.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.syvotro.lightpad.provider.PlumLog;

public class ExpandingNumberPicker {
    public interface PickerValueListener {
        void onValueSelected(int value);
    }

    private final Activity activity;
    private final TextView valueText;
    private final NumberPicker picker;
    private final String displayedValues[];
    private final PickerValueListener listener;

    private int selectedIndex = 0;
    private int committedIndex = selectedIndex;

    private static class PickerValues {
        String labels[] = null;
        int values[] = null;

        public int getValue(int index) {
            return values[index];
        }

        public String[] getLabels() {
            return labels;
        }

        /**
         * Returns the index of the closest value, assuming the values ascend. For values 10, 20
         * and 30 with input 24, the scan stops at 30, finds 4 below against 6 above, and returns
         * 1; a tie picks the lower index. An input below the first value gives 0, and one above
         * every value is logged and gives the last index.
         */
        public int indexOfValue(int value) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == value) {
                    return i;
                } else if (values[i] > value) {
                    if (i != 0) {
                        int diffBelow = value - values[i-1];
                        int diffAbove = values[i] - value;

                        return ((diffBelow <= diffAbove) ? (i - 1) : i);
                    }
                    return i;
                }
            }

            Log.d("ExpandingNumberPicker", "Value " + value + " not found in array");
            return (values.length - 1);
        }
    }

    public static class ArrayPickerValues extends PickerValues {
        public ArrayPickerValues(Activity activity, int labelId, int valuesId) {
            labels = activity.getResources().getStringArray(labelId);
            values = activity.getResources().getIntArray(valuesId);
        }
    }

    public static class RangePickerValues extends PickerValues {
        public RangePickerValues(int min, int max, int percentStep) {
            // Labels are built for 0 to 100 percent in steps of percentStep, and the values spread
            // those same steps across min to max using integer division. With five labels, min 0
            // and max 255, the values are 0, 63, 127, 191 and 255.
            labels = UiUtils.buildPercentLabels(0, 100, percentStep);
            values = new int[labels.length];
            int range = max - min;
            for (int i = 0; i < labels.length; i++) {
                values[i] = min + ((i * range) / (labels.length - 1));
                if (values[i] > max) {
                    values[i] = max;
                }
            }
        }
    }

    public ExpandingNumberPicker(Activity activity, NumberPicker picker, TextView valueText, String[] displayedValues, PickerValueListener listener) {
        this.activity = activity;
        this.picker = picker;
        this.valueText = valueText;
        this.displayedValues = displayedValues;
        this.listener = listener;

        this.picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                // Every time scrolling settles, the listener gets the current index, changed or
                // not, and that index becomes the committed one.
                switch (scrollState) {
                    case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                        // Generate an on-value-selected callback!
                        ExpandingNumberPicker.this.listener.onValueSelected(selectedIndex);
                        committedIndex = selectedIndex;
                        break;
                }
            }
        });

        this.picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedIndex = newVal;
                updateValueText();
            }
        });

        // Leaves the picker out of its parent's state-saving pass while keeping its own state
        // saving enabled.
        this.picker.setSaveFromParentEnabled(false);
        this.picker.setSaveEnabled(true);

        if (this.displayedValues.length > 0) {
            this.picker.setMinValue(0);
            this.picker.setMaxValue(this.displayedValues.length - 1);
            this.picker.setDisplayedValues(this.displayedValues);
        }
        this.picker.setWrapSelectorWheel(false);
    }

    private void updateValueText() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; an out-of-range index is logged with a stack trace
                // instead of being thrown.
                if (selectedIndex >= 0 && selectedIndex < displayedValues.length) {
                    valueText.setText(displayedValues[selectedIndex]);
                } else {
                    PlumLog.error("ExpandingNumberPicker", "Invalid position (" + selectedIndex + ")",
                            new Exception("Invalid Index for number picker"));
                }
            }
        });
    }

    /**
     * Requires the activity to be a UiActivity. Before the picker is shown, the wheel is moved to
     * selectedIndex so it matches the text.
     */
    public void toggle() {
        ((UiActivity) activity).hideKeyboard();
        if (picker.getVisibility() == View.VISIBLE) {
            hide();
        } else {
            picker.setValue(selectedIndex);
            picker.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clamps to the label range, so with five labels 7 becomes 4 and -2 becomes 0, and an empty
     * array gives 0. The index is also marked committed, so no listener call follows.
     */
    public void setSelectedIndex(int index) {
        if (index >= displayedValues.length) {
            index = displayedValues.length - 1;
        }

        if (index < 0) {
            index = 0;
        }

        selectedIndex = index;
        committedIndex = selectedIndex;
        updateValueText();
    }

    public void hide() {
        if (committedIndex != selectedIndex) {
            // Generate an on-value-selected callback!
            listener.onValueSelected(selectedIndex);
            committedIndex = selectedIndex;
        }

        picker.setVisibility(View.GONE);
    }
}
