/*
 * Shows recent PlumLog entries oldest first, one per line, on a debug screen, and reloads them
 * whenever the text is tapped.
 */
package com.syvotro.lightpad.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumLog;

public class DebugLogFragment extends Fragment {
    private TextView debugText = null;

    public static DebugLogFragment newInstance() {
        return new DebugLogFragment();
    }

    /**
     * Expects an array of log slots plus the next write index, and skips empty slots. With an
     * index of 30, slots 30 to 99 print first and then slots 0 to 29. The text is left unchanged
     * while the view is absent or no log data exists.
     */
    private void populateLog() {
        if (debugText != null) {
            Pair<String[],Integer> logData = PlumLog.getRecentLogs();
            if (logData != null) {
                StringBuilder sb = new StringBuilder();
                // The first loop reads indices up to this bound, so the log array must hold at
                // least this many slots.
                final int MAX_LOG = 100;

                // Ring buffer: oldest entries start at the current write position
                for (int i = logData.second; i < MAX_LOG; i++) {
                    if (logData.first[i] != null) {
                        sb.append(logData.first[i]).append("\n");
                    }
                }
                for (int i = 0; i < logData.second; i++) {
                    if (logData.first[i] != null) {
                        sb.append(logData.first[i]).append("\n");
                    }
                }
                debugText.setText(sb.toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug, container, false);
        debugText = (TextView) view.findViewById(R.id.debug);
        debugText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                populateLog();
            }
        });

        populateLog();
        return view;
    }
}
