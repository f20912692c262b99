package com.syvotro.lightpad.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.syvotro.lightpad.R;
import com.syvotro.lightpad.TestSupport;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.stubs.CloudServer;
import com.syvotro.lightpad.stubs.LightpadDevice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone's part, for the tests (as a rule around each test) and the start: starts the stand-ins,
 * points the phone's Wi-Fi at loopback, grants the app's permissions, runs UiActivity, and touches
 * and reads its screen.
 */
public class Phone extends ExternalResource {
    public final CloudServer cloud = new CloudServer();
    private final List<LightpadDevice> pads = new ArrayList<>();
    public UiActivity activity;

    public Phone start() throws Exception {
        cloud.start();
        TestSupport.resolver();
        // What Firebase's start-up provider does when the process starts (Robolectric starts no providers).
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        TestSupport.wifi(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(UiActivity.class).setup().get();
        idle();
        return this;
    }

    /** Starts the app again on the same database and cloud: a new provider and a new UiActivity. */
    public void restart() {
        TestSupport.resolver();
        Robolectric.setupContentProvider(PlumProvider.class, "com.syvotro.provider");
        activity = Robolectric.buildActivity(UiActivity.class).setup().get();
        idle();
    }

    /**
     * Starts the lightpad lpid of the account email (null: the account it is provisioned into) on the
     * LAN at address. It stops with the phone.
     */
    public LightpadDevice pad(String address, String email, String lpid) throws Exception {
        LightpadDevice pad = new LightpadDevice(address, cloud, email, lpid);
        pad.start();
        pads.add(pad);
        return pad;
    }

    public void stop() {
        for (LightpadDevice pad : pads) {
            try {
                pad.stop();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        cloud.stop();
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the loopers, the app's threads and the network run for ms. */
    public void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** Waits up to 10 s for the condition; returns whether it came true. */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            idle();
        }
        return true;
    }

    public Fragment top() {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.top_container);
    }

    public static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.syvotro.lightpad");
    }

    /** The shown view with that id, in the dialog on top if one is showing. */
    public View view(String name) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? dialog.findViewById(id(name)) : null;
        return found != null ? found : activity.findViewById(id(name));
    }

    private NavigationView drawer() {
        return activity.findViewById(R.id.nav_view);
    }

    /**
     * A view, else an options-menu item, else a drawer item, by its id; else the shown view with
     * that text, as a finger taps it: the list row that holds it, or the first clickable view.
     */
    public void tap(String name) {
        View view = view(name);
        if (view != null && view.isShown()) {
            view.performClick();
        } else if (id(name) == 0 || !shadowOf(activity).clickMenuItem(id(name)) && !drawer().getMenu().performIdentifierAction(id(name), 0)) {
            List<View> shown = screen(v -> v instanceof TextView && name.equals(((TextView) v).getText().toString()));
            if (shown.isEmpty()) {
                throw new IllegalArgumentException("Nothing shown is " + name);
            }
            for (view = shown.get(0); !view.isClickable() && !(view.getParent() instanceof AdapterView); ) {
                view = (View) view.getParent();
            }
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int n = list.getPositionForView(view);
                list.performItemClick(view, n, list.getItemIdAtPosition(n));
            } else {
                view.performClick();
            }
        }
        idle();
    }

    /**
     * Puts the text in the field with that id; "dialog": the field of the dialog on top. As the
     * keyboard's keys do, typing clears the field's error.
     */
    public void type(String name, String text) {
        List<View> fields = "dialog".equals(name) ? screen(v -> v instanceof EditText) : Collections.singletonList(view(name));
        TextView field = (TextView) fields.get(fields.size() - 1);
        field.setText(text);
        field.setError(null);
        idle();
    }

    /** Moves a seek bar to the progress and lets go. */
    public void slide(String name, int progress) {
        SeekBar bar = (SeekBar) view(name);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /**
     * Moves a finger over the view from one height to another (fractions of its height) and lifts
     * it there after holding it still, so no fling; at one height it is a tap. Then lets 1 s pass.
     */
    public void drag(String name, float from, float to) {
        View view = view(name);
        float x = view.getWidth() / 2f;
        float height = view.getHeight();
        long down = SystemClock.uptimeMillis();
        long up = down + (from != to ? 1000 : 50);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from * height, 0));
        for (int i = 1; i <= 10 && from != to; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, (from + (to - from) * i / 10) * height, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_MOVE, x, to * height, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, to * height, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps row n of a list; picks row n of a spinner (in the drawer too, by its item's id). */
    public void item(String name, int n) {
        View list = view(name);
        if (list == null) {
            list = drawer().getMenu().findItem(id(name)).getActionView();
        }
        if (list instanceof Spinner) {
            ((Spinner) list).setSelection(n);
        } else if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 1080, 1920);
            recycler.findViewHolderForAdapterPosition(n).itemView.performClick();
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.performItemClick(adapterView.getAdapter().getView(n, null, adapterView), n, adapterView.getItemIdAtPosition(n));
        }
        idle();
    }

    public void dialog(String which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int button = "positive".equals(which) ? AlertDialog.BUTTON_POSITIVE
                : "negative".equals(which) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    public void back() {
        activity.onBackPressed();
        idle();
    }

    /** The texts shown on screen, the dialog on top included, one a line. */
    public String text() {
        List<String> lines = new ArrayList<>();
        for (View view : screen(v -> v instanceof TextView && ((TextView) v).getText().length() > 0)) {
            lines.add(((TextView) view).getText().toString());
        }
        return String.join("\n", lines);
    }

    /** The shown views that pass the test, in screen order: the activity's, then the dialog's on top. */
    public List<View> screen(Predicate<View> test) {
        idle();
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), test, views);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), test, views);
        }
        return views;
    }

    private static void collect(View view, Predicate<View> test, List<View> views) {
        if (!view.isShown()) {
            return;
        }
        if (test.test(view)) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), test, views);
            }
        }
    }

    /** Draws the screen into a PNG file (the caller runs in Robolectric's native graphics mode). */
    public void shot(String file) throws IOException {
        idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
