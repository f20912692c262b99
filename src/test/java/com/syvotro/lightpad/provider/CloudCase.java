package com.syvotro.lightpad.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.syvotro.lightpad.TestSupport;
import com.syvotro.lightpad.stubs.CloudServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The real PlumProvider with the cloud stand-in running; helpers that speak through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudCase {
    static final String EMAIL = "ana@home.example";
    static final String PASSWORD = "first-pass";

    CloudServer cloud = new CloudServer();
    ContentResolver resolver;

    @Before
    public void startCloud() throws Exception {
        cloud.start();
        resolver = TestSupport.resolver();
        // Discovery broadcasts to the phone's Wi-Fi network: keep it on loopback.
        TestSupport.wifi(1);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** A new provider on the same database, as after the app is started again. */
    void restartProvider() {
        resolver = TestSupport.resolver();
        Robolectric.setupContentProvider(PlumProvider.class, "com.syvotro.provider");
    }

    /** Calls method with extras given as name, value pairs; returns the result code. */
    int call(String method, Object... extras) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                bundle.putInt((String) extras[i], (Integer) value);
            } else if (value instanceof int[]) {
                bundle.putIntArray((String) extras[i], (int[]) value);
            } else {
                bundle.putString((String) extras[i], (String) value);
            }
        }
        return resolver.call(PlumProvider.CONTENT_URI, method, null, bundle).getInt("result");
    }

    void register() {
        assertEquals(0, call("register", "email", EMAIL, "password", PASSWORD, "name", "Ana"));
    }

    static Uri uri(String path) {
        return Uri.withAppendedPath(PlumProvider.CONTENT_URI, path);
    }

    static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /** Inserts under path and returns the new row's id. */
    int insert(String path, Object... pairs) {
        return Integer.parseInt(resolver.insert(uri(path), values(pairs)).getLastPathSegment());
    }

    int update(String path, Object... pairs) {
        return resolver.update(uri(path), values(pairs), null, null);
    }

    /** The column of every row under path, joined with commas. */
    String rows(String path, String column) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = resolver.query(uri(path), null, null, null, null)) {
            while (cursor.moveToNext()) {
                text.append(text.length() > 0 ? "," : "").append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return text.toString();
    }

    /** Syncs with the cloud, past the 5 s throttle. */
    int refresh() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        return call("refresh");
    }

    /** Syncs until the rows show the value, for changes the provider sends in the background. */
    void awaitSynced(String path, String column, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !(refresh() == 0 && rows(path, column).equals(expected)); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, rows(path, column));
    }

    /** A house with a room, a load and a pad made through the provider: their row ids. */
    int[] home() {
        int house = insert("houses", "house_name", "Home");
        int room = insert("house/" + house + "/rooms", "room_name", "Kitchen");
        int load = insert("room/" + room + "/loads", "logical_load_name", "Ceiling");
        return new int[] {house, room, load, insert("load/" + load + "/pads", "lpid", "pad-1", "name", "By the door")};
    }
}
