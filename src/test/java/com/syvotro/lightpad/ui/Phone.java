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
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.syvotro.lightpad.R;
import com.syvotro.lightpad.TestSupport;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.stubs.CloudServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    public void stop() {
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

    /** A view, else an options-menu item, else a drawer item, by its id. */
    public void tap(String name) {
        View view = view(name);
        if (view != null && view.isShown()) {
            view.performClick();
        } else if (!shadowOf(activity).clickMenuItem(id(name))) {
            NavigationView drawer = activity.findViewById(R.id.nav_view);
            drawer.getMenu().performIdentifierAction(id(name), 0);
        }
        idle();
    }

    public void type(String name, String text) {
        ((TextView) view(name)).setText(text);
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

    /** Taps row n of a list. */
    public void item(String name, int n) {
        View list = view(name);
        if (list instanceof RecyclerView) {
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
        idle();
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), lines);
        }
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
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
