/*
 * Starts the app's content provider through a Robolectric resolver and checks two things. First,
 * with no account logged in, every data call is refused. Second, the provider's SQLite file
 * already holds the eight tables the test names. The refusals are read through the public resolver
 * API, while the tables are read straight from the database file.
 */
package com.syvotro.lightpad.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.syvotro.lightpad.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderStartTest {
    @Test
    public void startsWithItsTablesAndRefusesDataBeforeLogin() {
        ContentResolver resolver = TestSupport.resolver();
        // Calling login with no extras is expected to give result -3. The query, insert, update
        // and delete that follow must each be refused: null for the first two, and -4 in place of
        // a row count for the last two.
        assertEquals(-3, resolver.call(PlumProvider.CONTENT_URI, "login", null, null).getInt("result"));
        Uri houses = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "houses");
        assertNull(resolver.query(houses, null, null, null, null));
        ContentValues values = new ContentValues();
        values.put("house_name", "Home");
        assertNull(resolver.insert(houses, values));
        assertEquals(-4, resolver.update(Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/1"), values, null, null));
        assertEquals(-4, resolver.delete(Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/1"), null, null));

        // The file is opened read-only by its path, so the check sees what the provider created
        // without going through its URIs.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("plumdb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            StringBuilder names = new StringBuilder();
            while (tables.moveToNext()) {
                // Each name gets a trailing space, so "SCENE " below cannot be matched by
                // "SCENE_SETTING " alone; every table must appear under its exact name.
                names.append(tables.getString(0)).append(' ');
            }
            for (String table : new String[] {"USER", "HOUSE", "ROOM", "LOGICAL_LOAD", "LIGHTPAD", "SCENE", "SCENE_SETTING", "EVENTS"}) {
                // On failure the message is the whole list of names found.
                assertTrue(names.toString(), names.toString().contains(table + " "));
            }
        } finally {
            // The cursor's try-with-resources closes it before this finally closes the database.
            database.close();
        }
    }
}
