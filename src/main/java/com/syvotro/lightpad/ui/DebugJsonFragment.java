/*
 * Shows a configuration JSON object from PlumLog as indented text on a debug screen, filling it
 * when the view is created and again whenever the text is tapped.
 */
package com.syvotro.lightpad.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugJsonFragment extends Fragment {
    private TextView debugText = null;

    public static DebugJsonFragment newInstance() {
        return new DebugJsonFragment();
    }

    /**
     * Does nothing until onCreateView has set debugText, and leaves the old text in place when no
     * config is available; toString(2) indents nested fields by two spaces.
     */
    private void populateJson() {
        if (debugText != null) {
            JSONObject config = PlumLog.getConfig();
            if (config != null) {
                try {
                    debugText.setText(config.toString(2));
                } catch (JSONException err) {
                    // A serialization error is shown in place of the JSON instead of being thrown.
                    debugText.setText("JSON Exception: " + err);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug, container, false);
        debugText = (TextView)view.findViewById(R.id.debug);
        debugText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                populateJson();
            }
        });

        populateJson();
        return view;
    }
}
