/*
 * Shows the level of one load on a touch pad and lets the user change it, in one of two modes
 * fixed at creation. In CONTROL_LIGHTPAD a LoadLevelController reads level, power and name from
 * the provider and writes new levels back on the network thread. It also refreshes when its
 * content watchers fire between onResume and onPause. In GET_SETTING a FixedLevelController only
 * remembers the chosen level, and the apply item hands it to LoadSelectionFragment. Scrolls, taps
 * and double taps all go through the controller's setLevel, and refreshViews draws what getLevel
 * returns together with the pad fields that loadDefaults sets.
 */
package com.syvotro.lightpad.ui.load;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.LightpadQueries;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ContentWatcher;
import com.syvotro.lightpad.ui.LoadSelectionFragment;
import com.syvotro.lightpad.ui.TouchFrameLayout;
import com.syvotro.lightpad.ui.UiActivity;
import com.syvotro.lightpad.ui.UiUtils;

import java.util.Locale;

/**
 * Fragment for controlling the level of a load, or for letting the user choose a level setting
 * for a load.
 */
public class PadFragment extends Fragment {

    /**
     * Passed to newInstance and stored by name in the arguments; onCreate chooses the controller
     * from it and onPrepareOptionsMenu chooses the menu items.
     */
    public enum PadMode {
        CONTROL_LIGHTPAD,
        GET_SETTING
    }

    private ImageView connectionIcon;
    private TextView levelView;
    private TextView percentView;
    private TextView powerView;

    private UiActivity activity;

    private PadMode mode;
    private int loadId;
    private LevelController controller;
    /**
     * defaultLevel, dimEnabled and connectionType are written only by loadDefaults; dimEnabled
     * decides whether scrolling changes the level and whether the level is drawn as a percentage.
     */
    private int defaultLevel = -1;
    private boolean dimEnabled = false;
    private int connectionType = -1;

    public static PadFragment newInstance(int loadId, PadMode mode) {
        PadFragment fragment = new PadFragment();
        Bundle args = new Bundle();
        args.putInt("load-id", loadId);
        args.putString("mode", mode.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Levels passed to setLevel run from 0 to 255, as the scroll clamp and the full level used by
     * the taps show, and each gesture starts from getLevel.
     */
    private interface LevelController {
        void resume();
        void pause();
        String getLoadName();
        int getLevel();
        void setGestureActive(boolean active);
        boolean setLevel(int level);

        /**
         * Get the load's displayed power in watts, or -1 if power isn't available.
         */
        int getPower();
    }

    /**
     * Refreshes the title, the connection icon, the level value, the percent symbol and the
     * power text view.
     */
    private void refreshViews() {
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        // FixedLevelController returns no name, so in GET_SETTING the title is left as it was.
        if (controller.getLoadName() != null) {
            activity.setTitle(controller.getLoadName());
        }

        // percentView is null until onCreateView binds the views, so an earlier refresh only sets
        // the title.
        if (percentView != null) {

            // Load the icon for the current connection type
            int iconRsrc = UiUtils.getStatusIcon(connectionType, false);
            // A resource id of 0 or less means there is no icon; it is then made INVISIBLE, so it
            // keeps its space in the layout.
            if (iconRsrc > 0) {
                connectionIcon.setImageResource(iconRsrc);
                connectionIcon.setVisibility(View.VISIBLE);
            }
            else {
                connectionIcon.setVisibility(View.INVISIBLE);
            }

            int level = controller.getLevel();

            // A switch shows only on or off, and any level above 0 counts as on.
            if (!dimEnabled) {
                levelView.setText(getString((level > 0) ? R.string.on : R.string.off));
                percentView.setVisibility(View.GONE);
            }
            else  {
                // Maps 0 to 255 onto 0 to 100 percent: level 128 gives 128 / 2.55 = 50.2, shown as
                // 50, and 255 gives 100.
                int dimLevel = (int)Math.round(level / 2.55);
                levelView.setText(String.valueOf(dimLevel));
                percentView.setVisibility(View.VISIBLE);
            }

            int watts = controller.getPower();

            // A power of -1 hides the text; GET_SETTING's controller always returns -1.
            if (watts >= 0) {
                powerView.setVisibility(View.VISIBLE);
                powerView.setText(String.format(Locale.getDefault(), getString(R.string.watts),
                        watts));
            }
            else {
                powerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Determine whether this light pad supports dimming.
     */
    private void loadDefaults(Uri padUri) {

        // Runs on whichever thread calls it: the UI thread when FixedLevelController's constructor
        // calls it, and the network thread when refresh does. Without a pad row all three fields
        // keep their earlier values; with one, defaultLevel falls back to 255 as passed to
        // readInt.
        Cursor padCursor = null;
        try {
            padCursor = activity.getContentResolver().query(padUri, null, null, null, null);

            if (padCursor != null && padCursor.moveToFirst()) {
                defaultLevel = LightpadQueries.readInt(padCursor, "defaultLevel", 255);
                dimEnabled = LightpadQueries.readBoolean(padCursor, "dimEnabled", false);

                // No connection status in GET_SETTING mode
                if (mode == PadMode.GET_SETTING) {
                    // In GET_SETTING the icon lookup in refreshViews always receives -1.
                    connectionType = -1;
                }
                else {
                    connectionType = LightpadQueries.readInt(padCursor, "connection", -1);
                }
            }
        }
        finally {
            if (padCursor != null) { padCursor.close(); }
        }
    }

    /**
     * Keeps the level only in memory: it starts at 0, setLevel writes nothing to the provider, and
     * there is no name and no power.
     */
    private class FixedLevelController implements LevelController {

        private int level = 0;

        FixedLevelController() {
            // Reads the pad defaults once, on the calling thread, when onCreate builds it.
            Uri padUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId + "/pad");
            loadDefaults(padUri);
        }

        @Override
        public void resume() {
            // No-op
        }

        @Override
        public void pause() {
            // No-op
        }

        @Override
        public String getLoadName() {
            return null;
        }

        @Override
        public void setGestureActive(boolean active) {
            // No-op, the displayed level is always the user input.
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public int getPower() {
            return -1;
        }

        @Override
        public boolean setLevel(int level) {
            this.level = level;
            return true;
        }
    }

    /**
     * Holds two levels: currentLevel as last read from the provider, and targetLevel as last set
     * by the user. getLevel decides which one is displayed.
     */
    private class LoadLevelController implements LevelController, ContentWatcher.RefreshListener {
        private String loadName = null;
        private final Uri loadUri;

        // Refreshed from the provider
        private int currentLevel = -1;
        /**
         * currentLevel and power stay -1 until a refresh finds a load row.
         */
        private int power = -1;

        // User interaction
        private boolean gestureActive = false;

        // Pending user input
        private int targetLevel = -1;
        private boolean pendingReset = false;
        /**
         * targetLevel minus currentLevel, set by setLevel and moved to the latest gap by each
         * getLevel call that keeps the target.
         */
        private int baseDiff = 0;
        /**
         * Time of the last setLevel on the elapsedRealtime clock, which the 10 second check in
         * getLevel compares against.
         */
        private long lastChangeTime;

        private final Uri padUri;

        // Watchers
        private final ContentWatcher loadWatcher;
        private final ContentWatcher padWatcher;

        LoadLevelController() {
            loadUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId);
            padUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/" + loadId + "/pad");
            // Both watchers call this object's refresh; they are only registered in resume.
            loadWatcher = new ContentWatcher(activity, loadUri, this);
            padWatcher = new ContentWatcher(activity, padUri, this);
            // The first refresh starts here, before resume has registered the watchers.
            refresh();
        }

        /**
         * Zero counts as non-negative, so signsDiffer(0, -5) is true and signsDiffer(0, 5) is
         * false.
         */
        private boolean signsDiffer(int a, int b) {
            boolean aNegative = (a < 0);
            boolean bNegative = (b < 0);
            return aNegative != bNegative;
        }

        @Override
        public void resume() {
            // Registers both watchers and reads again, so changes made while paused are picked up.
            loadWatcher.register();
            padWatcher.register();
            refresh();
        }

        @Override
        public void pause() {
            // No watcher refreshes arrive after this, but a delayed refresh already scheduled by
            // setLevel still runs.
            loadWatcher.unregister();
            padWatcher.unregister();
        }

        @Override
        public String getLoadName() {
            return loadName;
        }

        /**
         * Updates the display level.  There are 2 concurrent versions of the level: the target level
         * and the current level.
         * The targetLevel is written to the provider when setLevel is called, and the currentLevel is
         * read from the provider in refresh().  The target level is shown until it is reset.
         */
        @Override
        public int getLevel() {
            // While a gesture is active, or when there is no target, none of the checks run and
            // the stored target or current level is returned unchanged.
            if (targetLevel >= 0 && !gestureActive) {

                // Worked example: current 190 and setLevel(200) give baseDiff 10. If the provider
                // then reports 170, newDiff is 30 and |10 - 30| = 20 is more than 10, so the
                // target is dropped and 170 is shown. If it reports 195, newDiff is 5 and |10 - 5|
                // = 5 is less than 10, so 200 stays and baseDiff becomes 5. Once it reports 200,
                // newDiff is 0 and the target is dropped.
                int newDiff = targetLevel - currentLevel;
                Log.d("PadFragment", "getDisplayLevel: CurrentLevel=" + currentLevel + " TargetLevel=" + targetLevel + " BaseDiff=" + baseDiff + " NewDiff=" + newDiff);

                boolean resetDisplay = true;
                if (newDiff == 0) {
                    // Current level has reached the target
                }
                else if (Math.abs(baseDiff - newDiff) > Math.abs(baseDiff) && !pendingReset) {
                    // Mismatch is larger than first estimate, and not waiting for reset
                }
                else if (Math.abs(baseDiff - newDiff) < Math.abs(baseDiff)) {
                    // Mismatch is smaller than first estimate, meaning value is moving in right direction
                    resetDisplay = false;
                    pendingReset = false;
                }
                else if (signsDiffer(baseDiff, newDiff) && !pendingReset) {
                    // Mismatch large and crossing zero baseline, not pending reset
                }
                else if (newDiff == baseDiff && (SystemClock.elapsedRealtime() - lastChangeTime) > 10000) {
                    // Same difference from currentLevel for more than 10 seconds since the last change
                }
                else {
                    // Keep the target level
                    resetDisplay = false;
                }

                // Dropping the target makes the return below fall back to currentLevel. Keeping it
                // moves baseDiff to the latest gap, so each later call is compared against the
                // previous call rather than against the original setLevel.
                if (resetDisplay) {
                    Log.d("PadFragment", "getDisplayLevel: Resetting target/display");
                    targetLevel = -1;
                    baseDiff = 0;
                }
                else {
                    pendingReset = false;
                    baseDiff = newDiff;
                }
            }

            return (targetLevel >= 0) ? targetLevel : currentLevel;
        }

        @Override
        public int getPower() {
            return power;
        }

        @Override
        public void setGestureActive(boolean active) {
            gestureActive = active;
        }

        @Override
        public boolean setLevel(final int level) {

            // currentLevel may still be -1 before the first refresh, in which case baseDiff
            // becomes level + 1.
            lastChangeTime = SystemClock.elapsedRealtime();
            targetLevel = level;
            baseDiff = targetLevel - currentLevel;

            // Write the target level to the load
            activity.runOnNetworkThread(new Runnable() {
                @Override
                public void run() {
                    ContentValues config = new ContentValues();
                    // This call's level: the display may clear targetLevel before this runs.
                    config.put("level", level);

                    // The row count is only checked for a negative value, which is logged. The
                    // target stays on display either way until getLevel drops it.
                    int rowCount = activity.getContentResolver()
                            .update(loadUri, config, null, null);
                    if (rowCount < 0) {
                        Log.w("PadFragment", "Discarding setLevel due to error: " + rowCount);
                    }
                }
            });

            // Refresh again after 5 seconds
            activity.runDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 5 seconds after this setLevel whether or not a watcher fired, so the
                    // display is compared with the provider even without a change notification;
                    // each call schedules its own.
                    refresh();
                }
            }, 5000);

            return true;
        }

        @Override
        public void refresh() {
            // Also called by both content watchers. It re-reads the pad defaults and then the load
            // row; without a load row the earlier level, power and name stay. The fields are
            // written on the network thread, and refreshViews reads them on the UI thread once the
            // post runs.
            activity.runOnNetworkThread(new Runnable() {
                @Override
                public void run() {

                    loadDefaults(padUri);
                    Cursor cursor = null;
                    try {
                        cursor = activity.getContentResolver()
                                .query(loadUri, null, null, null, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            currentLevel = LightpadQueries.readInt(cursor, "level", -1);
                            power = LightpadQueries.readInt(cursor, "power", -1);
                            loadName = LightpadQueries.readString(cursor,
                                    "logical_load_name", null);
                        }
                    }
                    finally {
                        if (cursor != null) { cursor.close(); }
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshViews();
                        }
                    });
                }
            });
        }

    }

    /**
     * Only onScroll and onFling do any work, and every callback returns false.
     */
    private final GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                    return;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Scrolling changes the level only on a dimmable pad; a switch changes only
                    // through taps.
                    if (dimEnabled) {
                        // Set before getLevel so that call returns the stored target without
                        // running its reset checks.
                        controller.setGestureActive(true);
                        int level = controller.getLevel();

                        // Scrolling up raises the level, scrolling down lowers it
                        int delta = (int)(distanceY / 4);
                        // distanceY is positive when the finger moves up, and the division by 4
                        // truncates toward zero. A 10 pixel step up adds 2, a 3 pixel step adds
                        // nothing, and a 10 pixel step down subtracts 2.
                        level += delta;
                        // Clamped to 0 to 255 before it reaches setLevel, so a long upward scroll
                        // stops at 255.
                        level = (level > 255) ? 255 : level;
                        level = (level < 0) ? 0 : level;
                        // In CONTROL_LIGHTPAD each scroll event writes to the provider and
                        // schedules its own delayed refresh.
                        controller.setLevel(level);
                        refreshViews();
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // A fling clears the flag here; any other lift clears it in onCreateView's touch
                    // listener.
                    controller.setGestureActive(false);
                    return false;
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast means the host activity must be a UiActivity.
        activity = (UiActivity)getActivity();

        // Without arguments both mode and controller stay null.
        if (getArguments() != null) {
            loadId = getArguments().getInt("load-id");
            mode = PadMode.valueOf(getArguments().getString("mode"));
            if (mode == PadMode.CONTROL_LIGHTPAD) {
                // Its constructor already starts a refresh, whose result may arrive before the
                // views exist, in which case refreshViews only sets the title.
                controller = new LoadLevelController();
            }
            else {
                // Its constructor queries the pad on this thread before onCreate returns.
                controller = new FixedLevelController();
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pad, container, false);

        // Get the touchpad views
        TouchFrameLayout touchpad = (TouchFrameLayout)rootView.findViewById(R.id.touchpad);

        GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
        touchpad.setGestureDetector(gestureDetector);
        // A lift without a fling reaches no detector callback, so the lift itself ends the gesture
        // here. Returning false leaves the event to the detector.
        touchpad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    controller.setGestureActive(false);
                }
                return false;
            }
        });

        // With a double-tap listener set, a single tap is acted on only in onSingleTapConfirmed,
        // once the detector has ruled out a second tap.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                // Toggling from off to on depending on whether this pad supports dimming.
                int newLevel = 0;
                // A displayed level of 0 turns the load on, to defaultLevel for a dimmer or 255
                // for a switch; any other level turns it off to 0.
                if (controller.getLevel() == 0) {
                    newLevel = (dimEnabled) ? defaultLevel : 255;
                }
                controller.setLevel(newLevel);
                refreshViews();

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap always sets full level 255, whatever the level was.
                controller.setLevel(255);
                refreshViews();

                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        // Get the level views
        connectionIcon = (ImageView) rootView.findViewById(R.id.connection_icon);
        // Bound after the listeners are set; refreshViews checks percentView for null before using
        // any of these views.
        levelView = (TextView)rootView.findViewById(R.id.level);
        powerView = (TextView)rootView.findViewById(R.id.power);
        percentView = (TextView)rootView.findViewById(R.id.percent);

        // Set initial level
        refreshViews();

        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.settings: {
                LoadSettingsFragment fragment = LoadSettingsFragment.newInstance(loadId);
                activity.showFragment(fragment);
                break;
            }

            case R.id.apply: {
                // Passes on whatever getLevel returns; in GET_SETTING that is the last tapped or
                // scrolled value, or 0 if there was none.
                LoadSelectionFragment.setPendingLoad(loadId, controller.getLevel());
                activity.popFragment();
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the watchers in CONTROL_LIGHTPAD and does nothing in GET_SETTING.
        controller.pause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The settings item appears only when controlling a live load, and apply only when
        // choosing a setting.
        switch (mode) {
            case CONTROL_LIGHTPAD:
                menu.findItem(R.id.settings).setVisible(true);
                menu.findItem(R.id.apply).setVisible(false);
                break;
            case GET_SETTING:
                menu.findItem(R.id.settings).setVisible(false);
                menu.findItem(R.id.apply).setVisible(true);
                break;
        }

        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.plus).setVisible(false);

        activity.setNavigationEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause: the watchers are registered again and a fresh read is started.
        controller.resume();
    }

}
