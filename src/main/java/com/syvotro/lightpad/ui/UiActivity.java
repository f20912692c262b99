/*
 * Hosts the app's single fragment container and navigation drawer, and routes the callbacks of the
 * screens it shows. Provider work runs on a background looper that each instance creates, while
 * fragment transactions are posted to the UI thread and skipped once state is saved. Startup shows
 * a welcome screen and tries a silent login; on success it watches the houses table, picks a house
 * from the saved preference or the first by name, and opens its home tabs. During device setup a
 * ProvisionSequence is held in controller; setup callbacks, back presses, permission and activity
 * results go to it, and top-level navigation cancels it. Lifecycle hooks tell the provider when
 * the app is paused or active, and connectivity changes trigger a refresh.
 */
package com.syvotro.lightpad.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumLog;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.settings.GesturesFragment;
import com.syvotro.lightpad.ui.houses.HouseSettingsFragment;
import com.syvotro.lightpad.ui.houses.NewHouseFragment;
import com.syvotro.lightpad.ui.load.PadFragment;
import com.syvotro.lightpad.ui.room.LoadsFragment;
import com.syvotro.lightpad.ui.account.LoginFragment;
import com.syvotro.lightpad.ui.account.WelcomeFragment;
import com.syvotro.lightpad.ui.room2.NewRoomFragment;
import com.syvotro.lightpad.ui.scene.SceneNewEditFragment;
import com.syvotro.lightpad.ui.setup.BleScanFragment;
import com.syvotro.lightpad.ui.setup.LoadTypeFragment;
import com.syvotro.lightpad.ui.setup.NewOrExistingFragment;
import com.syvotro.lightpad.ui.setup.ProvisionSequence;
import com.syvotro.lightpad.ui.setup.WifiSelectionFragment;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.hockeyapp.android.FeedbackManager;

import org.json.JSONObject;

public class UiActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LoadSelectionFragment.OnSelectionListener,
        LoginFragment.LoginListener,
        CursorListFragment.OnCursorFragmentInteractionListener,
        BleScanFragment.OnBleLightpadInteractionListener,
        NewOrExistingFragment.OnNewOrExistingInteractionListener,
        LoadTypeFragment.OnLoadTypeListener,
        WifiSelectionFragment.OnWifiConfigListener,
        NewElementFragment.NewElementListener,
        ContentWatcher.RefreshListener {
    private static final String TAG = "Plum.UiActivity";
    /**
     * Name of the private preferences file; the only key used here is "house", which holds the
     * selected house id, with -1 returned when it is absent.
     */
    private static final String PREF_FILE = "plumpref";

    /**
     * Static, so every instance shares it; onCreate only ever sets it to true, when the package
     * versionCode is 1, and nothing here sets it back.
     */
    private static boolean isDebugBuild = false;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Non-null only while a device setup flow runs; each setup callback below checks for null, so
     * events arriving after cancellation are ignored.
     */
    private ProvisionSequence controller = null;
    private ActionBarDrawerToggle drawerToggle;
    private InputMethodManager inputMethodManager;
    private Handler networkHandler;
    /**
     * Id of the selected house, or -1 while none is chosen; selectHouse writes it on the network
     * thread and the house screens read it when they are built.
     */
    private int houseId = -1;
    private ArrayAdapter<String> houseAdapter = null;
    private Spinner houseSpinner = null;
    /**
     * Created with the activity and cleared in onCreate; fragments reach it through
     * getStateHolder.
     */
    private final ApplyRevertSettings stateHolder = new ApplyRevertSettings();
    /**
     * Created at login and set to null at logout; onResume and onPause register and unregister it
     * only while it exists.
     */
    private ContentWatcher houseObserver;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean pendingFlag = false;

    /**
     * Lets the fragment on top consume a back press; returning true stops the default back
     * behaviour in onBackPressed.
     */
    public interface BackHandler {
        boolean handleBack();
    }

    /**
     * Each instance starts its own looper thread so that provider calls stay off the UI thread;
     * onDestroy quits it, after which posts fail and runOnNetworkThread only logs a warning.
     */
    public UiActivity() {
        HandlerThread networkThread = new HandlerThread("net");
        networkThread.start();
        networkHandler = new Handler(networkThread.getLooper());
    }

    /**
     * Writes data into a file under the app's private files directory, replacing any earlier file
     * of that name. Returns null when data is null or an IOException occurs, so sendLogsReport can
     * leave that attachment out. A failed delete or create is only logged and the write is still
     * tried, because opening the stream truncates an existing file anyway. The bytes use the
     * platform default charset.
     */
    private File saveLogFile(String filename, String data) {
        File savedFile = null;
        if (data != null) {
            try {
                File logFile = new File(getFilesDir(), filename);
                if (logFile.exists() && !logFile.delete())
                    PlumLog.error(TAG, "Unable to delete previous logfile");
                if (!logFile.createNewFile())
                    PlumLog.error(TAG, "Unable to create new log file");
                try (OutputStream output = new FileOutputStream(logFile)) {
                    output.write(data.getBytes());
                }
                savedFile = logFile;
            } catch (IOException ex) {
                PlumLog.error(TAG, "Failed to save logs");
            }
        }
        return savedFile;
    }

    /**
     * Asks the provider to refresh on each connectivity broadcast, but only when an active network
     * is reported. The provider call moves to the network thread because broadcasts arrive on the
     * UI thread. It is registered in onResume and unregistered in onPause, and the two must stay
     * paired, since unregistering a receiver that is not registered throws.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivity = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                runOnNetworkThread(new Runnable() {
                    @Override
                    public void run() {
                        getContentResolver().call(PlumProvider.CONTENT_URI, "refresh", null, null);
                    }
                });
            }
        }
    };

    private void savePreference(String key, int value) {
        SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        pref.edit().putInt(key, value).apply();
    }

    /**
     * Resolves a house name to an id and selects it; the lookup queries the provider, so it runs
     * on the network thread. A name with no match gives -1, which selectHouse treats as pick any
     * house or ask for a new one.
     */
    private void selectHouseByName(final String name) {
        runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                selectHouse(findHouseId(name));
            }
        });
    }

    /**
     * Queries the houses table sorted by name and picks an id, returning -1 for a null or empty
     * result. With no name and no saved house it takes the first house by name. With a name it
     * takes the first row whose name equals it, or -1. With no name but a saved id it takes that
     * id if it is still present, else the first house. Example: rows (7,"Beach"),(3,"City"), name
     * null, saved 3 gives 3; saved 9 gives 7. Must run off the UI thread.
     */
    private int findHouseId(String name) {
        Cursor cursor = null;
        int newHouse = -1;
        try {
            cursor = getContentResolver().query(
                    Uri.withAppendedPath(PlumProvider.CONTENT_URI, "houses"),
                    new String[]{"_ID", "house_name"},
                    null, null,
                    "house_name ASC");
            if (cursor != null) {
                // moveToFirst fails on an empty table, which leaves -1.
                if (cursor.moveToFirst()) {
                    int pref = getIntPreference("house");
                    if (name == null && pref < 0) {
                        newHouse = cursor.getInt(0);
                    } else {
                        // Linear scan in cursor order; if two houses share a name, the one the
                        // cursor reaches first wins.
                        while (!cursor.isAfterLast()) {
                            if ((name != null && name.equals(cursor.getString(1))) ||
                                    (name == null && cursor.getInt(0) == pref)) {
                                newHouse = cursor.getInt(0);
                                break;
                            }
                            cursor.moveToNext();
                        }
                        // Only the null-name case falls back to the first row; a named lookup that
                        // misses stays -1.
                        if (newHouse == -1 && name == null) {
                            cursor.moveToFirst();
                            newHouse = cursor.getInt(0);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newHouse;
    }

    /**
     * Does nothing when the same valid id is already selected, so spinner callbacks that re-pick
     * the current house do not reload home. Passing -1 always goes ahead and resolves a house
     * through findHouseId(null). The result, which may be -1, is saved as the preference before
     * houseId is set. Then either the home tabs or the new-house screen is shown. Example: houseId
     * 4, selectHouse(4) does nothing; selectHouse(-1) with 4 saved and still present reopens home
     * for 4.
     */
    private synchronized void selectHouse(final int id) {
        if (this.houseId != id || id < 0) {
            runOnNetworkThread(new Runnable() {
                @Override
                public void run() {
                    int newHouse = id;
                    if (newHouse == -1) {
                        newHouse = findHouseId(null);
                    }
                    // Saving -1 when no house exists makes the next findHouseId(null) take the
                    // first-house branch.
                    savePreference("house", newHouse);
                    houseId = newHouse;
                    if (houseId != -1) {
                        openHome();
                    } else {
                        showFragment(NewHouseFragment.newInstance());
                    }
                }
            });
        }
    }

    /**
     * Returns -1 when the key has never been written.
     */
    private int getIntPreference(String key) {
        SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return pref.getInt(key, -1);
    }

    public static boolean isDebugBuild() {
        return isDebugBuild;
    }

    /**
     * Cancels any running setup flow and drops the reference, so its callbacks stop being
     * forwarded; each top-level navigation calls it first.
     */
    private void disposeController() {
        if (controller != null) {
            controller.cancelProvisioning();
            controller = null;
        }
    }

    /**
     * Rebuilds the drawer's house spinner from the houses table. On the network thread it collects
     * the non-null names in name order and notes the one that matches houseId; a null or empty
     * result shows the new-house screen instead. The adapter update and the selection are posted
     * to the UI thread. Setting the selection goes through onItemSelected and selectHouseByName,
     * and selectHouse ignores it when that house is already current.
     */
    private void refreshHouseList() {
        runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                String newSelection = null;
                final ArrayList<String> names = new ArrayList<>();
                try {
                    cursor = getContentResolver().query(
                            Uri.withAppendedPath(PlumProvider.CONTENT_URI, "houses"),
                            new String[]{"_ID", "house_name"},
                            null, null,
                            "house_name ASC");
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String houseName = cursor.getString(1);
                            // Rows without a name are left out of the spinner, so a selected house
                            // with a null name never becomes newSelection.
                            if (houseName != null) {
                                if (cursor.getInt(0) == houseId) {
                                    newSelection = houseName;
                                }
                                names.add(houseName);
                            }
                            cursor.moveToNext();
                        }
                    } else {
                        showFragment(NewHouseFragment.newInstance());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                final String selected = newSelection;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (houseAdapter != null) {
                            houseAdapter.clear();
                            for (String item : names) {
                                houseAdapter.add(item);
                            }
                            houseAdapter.notifyDataSetChanged();
                            if (houseSpinner != null) {
                                if (selected != null) {
                                    // The position is looked up by name, so with duplicate names
                                    // the first matching entry is selected.
                                    houseSpinner.setSelection(houseAdapter.getPosition(selected));
                                }
                            }
                        }
                    }
                });
                // The UI runnable is only posted at this point, so this check can run before the
                // spinner is updated.
                // An empty table has already shown NewHouseFragment above.
                if (newSelection == null && !names.isEmpty()) {
                    selectHouse(-1);
                }
            }
        });
    }

    /**
     * Signs out: resets the Intercom client, logs an analytics event and drops the house observer
     * so that onResume will not register it again. The provider logout runs on the network thread,
     * and only after it returns does the welcome screen become the new root, which clears the back
     * stack.
     */
    private void logout() {
        Intercom.client().reset();
        firebaseAnalytics.logEvent("logout", null);
        if (houseObserver != null) {
            houseObserver.unregister();
            houseObserver = null;
        }
        runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                getContentResolver().call(PlumProvider.CONTENT_URI, "logout", null, null);
                replaceFragment(WelcomeFragment.newInstance());
            }
        });
    }

    /**
     * Flattens the recent-log ring buffer into newline-separated text, oldest first. buffer.second
     * is read as the oldest slot: entries from there up to 99 come first, then 0 up to it.
     * Example: second 3 gives slots 3..99, then 0..2. Null slots are skipped. The array must hold
     * at least 100 entries.
     */
    private String collectLogs() {
        Pair<String[], Integer> buffer = PlumLog.getRecentLogs();
        final int bufferLen = 100;
        StringBuilder logs = new StringBuilder();
        for (int i = buffer.second; i < bufferLen; ++i) {
            String entry = buffer.first[i];
            if (entry != null) {
                logs.append(entry).append("\n");
            }
        }
        for (int i = 0; i < buffer.second; ++i) {
            String entry = buffer.first[i];
            if (entry != null) {
                logs.append(entry).append("\n");
            }
        }
        return logs.toString();
    }

    /**
     * Opens the feedback screen with the log and config attached but no message file, since
     * saveLogFile returns null for null data.
     */
    private void sendFeedback() {
        sendLogsReport(null);
    }

    private void openHelp() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.help_url))));
    }

    /**
     * The fragment currently in the single top container, the one that showFragment and
     * replaceFragment swap out.
     */
    private Fragment currentFragment() {
        FragmentManager fragments = getSupportFragmentManager();
        return fragments.findFragmentById(R.id.top_container);
    }

    private void popAllFragments() {
        FragmentManager fragments = getSupportFragmentManager();
        // The whole pop is skipped once state is saved, because popping then would throw.
        // popBackStack only queues a pop, so the count read on each pass does not shrink and one
        // pop is queued per entry.
        if (!fragments.isStateSaved()) {
            for (int i = 0; i < fragments.getBackStackEntryCount(); ++i) {
                // Pop all full-page fragments
                fragments.popBackStack();
            }
        }
    }

    /**
     * Installs the toolbar as the action bar and ties the hamburger toggle to the drawer; it must
     * run after setContentView because it looks views up. The toolbar navigation listener fires
     * only while the drawer indicator is off, as after setNavigationEnabled(true), and then acts
     * as a back press. Orientation is held to portrait, flipping with the sensor.
     */
    private void setupDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        if (drawer != null) {
            drawer.addDrawerListener(drawerToggle);
        }
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        drawerToggle.syncState();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Fills the navigation drawer. It adds a full-size background image at child index 0 so it
     * draws behind the menu, writes the package versionCode into each header's title and hides the
     * debug entry outside debug builds. It also binds the house spinner found as the action view
     * of the house menu item, and picking a house there selects it by name.
     */
    private void setupNavigation() {
        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        ImageView backgroundView = new ImageView(this);
        backgroundView.setImageResource(R.drawable.background);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (navView != null) {
            navView.addView(backgroundView, 0);
            navView.setNavigationItemSelectedListener(this);
            if (navView.getHeaderCount() > 0) {
                for (int i = 0; i < navView.getHeaderCount(); ++i) {
                    View navHeader = navView.getHeaderView(i);
                    TextView title = (TextView) navHeader.findViewById(R.id.lightpad_title);
                    if (title != null) {
                        try {
                            PackageInfo info = getPackageManager().getPackageInfo(
                                    getPackageName(), 0);
                            if (info != null) {
                                String header = "Plum Lightpad v0.0." + info.versionCode;
                                Log.d(TAG, header);
                                title.setText(header);
                            } else {
                                Log.d(TAG, "Unable to load package info");
                            }
                        } catch (PackageManager.NameNotFoundException ex) {
                            Log.d(TAG, "Unable to find package");
                        }
                    } else {
                        Log.e(TAG, "Unable to find title");
                    }
                }
            }
            Menu menu = navView.getMenu();
            if (menu != null) {
                if (!UiActivity.isDebugBuild()) {
                    MenuItem item = menu.findItem(R.id.nav_debug);
                    item.setVisible(false);
                }
                MenuItem houseItem = menu.findItem(R.id.nav_house);
                if (houseItem != null) {
                    // houseAdapter and houseSpinner stay null when the item or its action view is
                    // absent; refreshHouseList checks for that.
                    houseSpinner = (Spinner) houseItem.getActionView();
                    if (houseSpinner != null) {
                        houseAdapter = new ArrayAdapter<>(
                                this, R.layout.spinner_item);
                        houseAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);
                        houseSpinner.setAdapter(houseAdapter);
                        houseSpinner.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent,
                                                               View view, int pos, long id) {
                                        // Also fires when refreshHouseList changes the selection,
                                        // not only on user picks.
                                        String newHouse = houseAdapter.getItem(pos);
                                        if (newHouse != null) {
                                            selectHouseByName(newHouse);
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Starts device setup for the current house. Without a Bluetooth adapter only an alert is
     * shown and controller is left as it was. Otherwise a new ProvisionSequence replaces
     * controller, and its first step is the Bluetooth check.
     */
    @Override
    public void onNewLpRequested() {
        @SuppressWarnings("deprecation")
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.bluetooh_not_available)
                    .setMessage(R.string.bluetooth_not_available_msg)
                    .setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            controller = new ProvisionSequence(this, houseId, false);
            controller.checkBluetooth();
        }
    }

    /**
     * Cancels any setup flow, makes the home tabs the root and pushes the load's pad on top, so
     * back returns to home. Both fragment calls post to the UI thread again, and runOnUiThread
     * runs them inline when already there, so they keep this order.
     */
    public void showLoadControl(final int loadId) {
        disposeController();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                replaceFragment(HouseTabsFragment.newInstance(houseId, 0));
                showFragment(PadFragment.newInstance(loadId, PadFragment.PadMode.CONTROL_LIGHTPAD));
            }
        });
    }

    @Override
    public void onExistingSelected(Uri lightpadUri, int channels) {
        if (controller != null) {
            controller.onIdSelected(lightpadUri, channels);
        }
    }

    /**
     * Pushes fragment onto the back stack in the top container, named by its class, and may be
     * called from any thread. When state is already saved the transaction is dropped silently,
     * since committing then would throw.
     */
    public void showFragment(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                FragmentManager fragments = getSupportFragmentManager();
                if (!fragments.isStateSaved()) {
                    FragmentTransaction trans = fragments.beginTransaction();
                    trans.replace(R.id.top_container, fragment);
                    trans.addToBackStack(fragment.getClass().getName());
                    trans.commit();
                }
            }
        });
    }

    /**
     * The keys of selectionSet are the chosen load ids; null or empty selections are ignored.
     * SELECT_LOAD opens the pad for the first key, which is the smallest id because SparseIntArray
     * keeps its keys sorted. The two multi-load modes hand the selection to the gesture or scene
     * screen through static setters, then pop the picker. Example: keys {5,9} with SELECT_LOAD
     * shows load 5.
     */
    @Override
    public void onSelectionChanged(SparseIntArray selectionSet, int lightpadId,
                                   LoadSelectionFragment.Mode mode) {
        if (selectionSet != null && selectionSet.size() != 0) {
            final int[] loadIds = new int[selectionSet.size()];
            for (int i = 0; i < selectionSet.size(); ++i) {
                loadIds[i] = selectionSet.keyAt(i);
            }
            switch (mode) {
                case SELECT_LOAD:
                    showLoadControl(selectionSet.keyAt(0));
                    break;
                case SELECT_MULTIPLE_LOADS:
                    GesturesFragment.bindGesture(this, lightpadId, loadIds);
                    popFragment();
                    break;
                case SELECT_LOAD_LEVELS:
                    SceneNewEditFragment.setSelectedLoads(this, lightpadId, selectionSet);
                    popFragment();
                    break;
            }
        }
    }

    /**
     * Pushes a detail screen for the chosen list item, by kind. A scene opens only for the EDIT
     * action; other actions on a scene and kinds not listed do nothing.
     */
    @Override
    public void onItemChosen(final CursorListFragment.ItemKind kind, final int id, CursorListFragment.SelectionAction action) {
        switch (kind) {
            case HOMES:
                showFragment(HouseSettingsFragment.newInstance(id));
                break;
            case ROOM:
                showFragment(LoadsFragment.newInstance(2, id));
                break;
            case LOADS:
                showFragment(PadFragment.newInstance(id, PadFragment.PadMode.CONTROL_LIGHTPAD));
                break;
            case SCENE:
                if (action == CursorListFragment.SelectionAction.EDIT) {
                    showFragment(SceneNewEditFragment.newInstance(houseId, id));
                }
                break;
            default:
                break;
        }
    }

    /**
     * From the UI thread the job is posted to the network looper; from any other thread it runs
     * inline at once. So calls made inside a network job run synchronously, and calls from other
     * background threads, such as the login thread in onCreate, run on that thread and not on the
     * looper. A failed post, as after onDestroy quits the looper, is only logged.
     */
    public void runOnNetworkThread(Runnable job) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!networkHandler.post(job)) {
                PlumLog.warn(TAG, "Failure to run on network thread", new Exception("NetworkThreadUnavailable"));
            }
        } else {
            job.run();
        }
    }

    /**
     * Posts even when called from the network thread, so the job always waits ms milliseconds on
     * the looper; a failed post is only logged.
     */
    public void runDelayed(Runnable job, int ms) {
        if (!networkHandler.postDelayed(job, ms)) {
            PlumLog.warn(TAG, "Failure to run delayed on network thread", new Exception("NetworkThreadUnavailable"));
        }
    }

    /**
     * Writes three diagnostics to private files for the feedback screen: the recent log, the
     * provider's config as JSON and an optional message. Files that could not be written are left
     * out, and the rest are packed to the front of the array so that count selects the matching
     * overload. Example: config null and a message given leaves files [plumlog, extra] and count
     * 2. When none is written an empty Uri array is passed.
     */
    public void sendLogsReport(String message) {
        JSONObject config = PlumLog.getConfig();
        File logFile = saveLogFile("plumlog.txt", collectLogs());
        File configFile = saveLogFile("plumtree.txt", config != null ? config.toString() : null);
        File messageFile = saveLogFile("extra.txt", message);
        final File[] files = new File[3];
        int count = 0;
        if (logFile != null) {
            files[count++] = logFile;
        }
        if (configFile != null) {
            files[count++] = configFile;
        }
        if (messageFile != null) {
            files[count++] = messageFile;
        }
        switch (count) {
            case 1:
                FeedbackManager.showFeedbackActivity(this, Uri.fromFile(files[0]));
                break;
            case 2:
                FeedbackManager.showFeedbackActivity(this, Uri.fromFile(files[0]), Uri.fromFile(files[1]));
                break;
            case 3:
                FeedbackManager.showFeedbackActivity(this, Uri.fromFile(files[0]), Uri.fromFile(files[1]), Uri.fromFile(files[2]));
                break;
            default:
                FeedbackManager.showFeedbackActivity(this, new Uri[0]);
        }
    }

    /**
     * The int is stored as a long under the "value" parameter.
     */
    public void logEvent(String name, int value) {
        Bundle params = new Bundle();
        params.putLong("value", value);
        firebaseAnalytics.logEvent(name, params);
    }

    /**
     * Shows the action bar and unlocks the drawer either way. true replaces the hamburger with an
     * up arrow whose tap reaches onBackPressed through the toolbar listener set in setupDrawer;
     * false brings the hamburger back. Requires the action bar and drawer layout that setupDrawer
     * provides.
     */
    public void setNavigationEnabled(boolean enabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (enabled) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * Unknown ids return false and leave the drawer open; every handled item closes it afterwards.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_home:
                openHome();
                break;
            case R.id.nav_scenes:
                openScenes();
                break;
            case R.id.nav_rooms:
                openRooms();
                break;
            case R.id.nav_feedback:
                sendFeedback();
                break;
            case R.id.nav_help:
                openHelp();
                break;
            case R.id.nav_logout:
                logout();
                break;
            case R.id.nav_debug:
                openDebug();
                break;
            case R.id.nav_settings:
                showFragment(SettingsFragment.newInstance());
                break;
            default:
                return false;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    public void onNewRoomRequested() {
        showFragment(NewRoomFragment.newInstance(houseId));
    }

    @Override
    public void onNewNameEntered(String name) {
        if (controller != null) {
            controller.onNameEntered(name);
        }
    }

    @Override
    public void onTypeChosen(boolean isDimmable) {
        if (controller != null) {
            controller.onDimmerSelected(isDimmable);
        }
    }

    @Override
    public void onLightpadConnected(int lpId) {
        if (controller != null) {
            controller.onLightpadIdReceived(lpId);
        }
    }

    /**
     * Makes fragment the new root of the container: the back stack is emptied first and the
     * replacement is not added to it, so a back press here falls to the default, which finishes
     * the activity. Skipped silently once state is saved.
     */
    public void replaceFragment(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                popAllFragments();
                FragmentManager fragments = getSupportFragmentManager();
                if (!fragments.isStateSaved()) {
                    FragmentTransaction trans = fragments.beginTransaction();
                    trans.replace(R.id.top_container, fragment);
                    trans.commit();
                }
            }
        });
    }

    @Override
    public void onWifiConfigured(int lpId) {
        if (controller != null) {
            controller.onWifiConnected(lpId);
        }
    }

    @Override
    public void onNewSceneRequested() {
        showFragment(SceneNewEditFragment.newInstance(houseId, -1));
    }

    /**
     * Called by the houses ContentWatcher on a change. When no house is chosen yet it tries the
     * saved house or the first one; the spinner list is rebuilt either way.
     */
    @Override
    public void refresh() {
        Log.d(TAG, "House change detected");
        if (houseId == -1) {
            runOnNetworkThread(new Runnable() {
                @Override
                public void run() {
                    selectHouseByName(null);
                }
            });
        }
        refreshHouseList();
    }

    public int getHouseId() {
        return houseId;
    }

    /**
     * Also runs on the login thread started in onCreate, so the provider work below then runs
     * inline on that thread. It registers the user with the Intercom client, creates the houses
     * observer, resolves a house through selectHouse(-1) and fills the spinner.
     */
    @Override
    public void onLoginSuccess() {
        String id = "123456";
        Registration registration = Registration.create().withUserId(id);
        Intercom.client().registerIdentifiedUser(registration);

        PlumLog.debug("Plum.UiActivity", "Registering content observer...");
        Uri target = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "houses");
        houseObserver = new ContentWatcher(this, target, this);
        selectHouse(-1);
        refreshHouseList();
    }

    /**
     * The opposite of setNavigationEnabled: hides the action bar and locks the drawer closed, with
     * no indicator and no home button; onCreate calls it before login.
     */
    public void lockDrawer() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    /**
     * Does nothing when no view has focus, or before onCreate has fetched the input manager.
     */
    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (inputMethodManager != null && focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Pops the top back-stack entry on the UI thread; dropped once state is saved.
     */
    public void popFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                FragmentManager fragments = getSupportFragmentManager();
                if (!fragments.isStateSaved()) {
                    fragments.popBackStack();
                }
            }
        });
    }

    /**
     * openHome, openDebug, openScenes and openRooms differ only in the arguments they pass to
     * HouseTabsFragment; each cancels setup and makes that screen the root for the current
     * houseId.
     */
    public void openHome() {
        disposeController();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                replaceFragment(HouseTabsFragment.newInstance(houseId, 0));
            }
        });
    }

    public void openDebug() {
        disposeController();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                replaceFragment(HouseTabsFragment.newInstance(
                        houseId, 0, true));
            }
        });
    }

    public void openScenes() {
        disposeController();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                replaceFragment(HouseTabsFragment.newInstance(houseId, 1));
            }
        });
    }

    public void openRooms() {
        disposeController();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                replaceFragment(HouseTabsFragment.newInstance(houseId, 2));
            }
        });
    }

    /**
     * Forces a house to be resolved again from the saved preference or the first house, even when
     * one is already selected.
     */
    public void resetHouse() {
        selectHouse(-1);
    }

    /**
     * Results of activities that the setup flow started; with no controller they are discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The order matters. An open drawer just closes. Next, an active setup flow gets goBack, which
     * is called exactly once; when it returns false the flow is cancelled and home opens. When it
     * returns true, or there is no flow, the top fragment may consume the press through
     * BackHandler, and otherwise the default pops the back stack or finishes.
     */
    @Override
    public void onBackPressed() {
        hideKeyboard();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (controller != null && !controller.goBack()) {
            disposeController();
            openHome();
        } else {
            boolean processed = false;
            Fragment curFrag = currentFragment();
            if (curFrag != null && curFrag instanceof BackHandler) {
                processed = ((BackHandler) curFrag).handleBack();
            }
            if (!processed) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Sets up analytics and the state holder, detects a debug build from versionCode, and
     * registers updates and feedback. It then sets the layout and only afterwards builds the
     * drawer and navigation, which need its views, and locks the drawer. The welcome screen
     * becomes the root and is marked busy while a plain background thread calls the provider's
     * login.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        stateHolder.clear();
        Log.d(TAG, "Starting onCreate of UiActivity");
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info != null) {
                if (info.versionCode == 1) {
                    isDebugBuild = true;
                }
            } else {
                Log.d(TAG, "Unable to load package info");
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.d(TAG, "Unable to find package");
        }

        // Update checks are registered only outside debug builds.
        if (!UiActivity.isDebugBuild()) {
            net.hockeyapp.android.UpdateManager.register(this);
        }

        FeedbackManager.register(this);

        Intercom.initialize(getApplication(), "", "YOUR_INTERCOM_APP_ID");
        setContentView(R.layout.activity_core_ui);

        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        // The log records only whether a token exists, never its value.
        Log.d(TAG, "Firebase Token: " + (fcmToken != null ? "<present>" : "null"));

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        setupDrawer();
        setupNavigation();
        lockDrawer();

        final WelcomeFragment welcome = WelcomeFragment.newInstance();
        replaceFragment(welcome);
        welcome.setBusy(true);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Try connecting as existing user
                Bundle res = getContentResolver().call(
                        PlumProvider.CONTENT_URI, "login", null, null);
                // A null result counts as -1 and leads to the prompt; only statuses 0 and -2 go on
                // as logged in.
                int status = res == null ? -1 : res.getInt("result");
                if (status == 0 || status == -2) {
                    onLoginSuccess();
                } else { // Prompt user for input
                    welcome.setBusy(false);
                }
            }
        })).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        net.hockeyapp.android.UpdateManager.unregister();
        // Each instance starts its own net thread; jobs already due still run before it ends.
        networkHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Tells the provider the app is paused and stops listening for house and connectivity changes,
     * but keeps houseObserver so that onResume can register it again. A setup flow that reports
     * canProceed is cancelled and home is reopened.
     */
    @Override
    protected void onPause() {
        super.onPause();
        runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                getContentResolver().call(
                        PlumProvider.CONTENT_URI, "app-paused", null, null);
            }
        });

        if (houseObserver != null) {
            houseObserver.unregister();
        }
        unregisterReceiver(connectivityReceiver);
        net.hockeyapp.android.UpdateManager.unregister();
        if (controller != null && controller.canProceed()) {
            disposeController();
            openHome();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The mirror of onPause: registers the observers again, then on the network thread marks the
     * app active and asks for a refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (houseObserver != null) {
            houseObserver.register();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        runOnNetworkThread(new Runnable() {
            @Override
            public void run() {
                getContentResolver().call(
                        PlumProvider.CONTENT_URI, "app-active", null, null);
                getContentResolver().call(
                        PlumProvider.CONTENT_URI, "refresh", null, null);
            }
        });
    }

    public ApplyRevertSettings getStateHolder() {
        return stateHolder;
    }
}
