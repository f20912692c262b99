package com.syvotro.lightpad.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.syvotro.lightpad.stubs.CloudServer;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends CloudCase {

    @Test
    public void registerLogsIn() {
        register();
        // A house can be inserted right after register, with no login call between.
        assertEquals("Home", rows("house/" + insert("houses", "house_name", "Home"), "house_name"));
        // A second register while the first session is open is answered with -9 even though every
        // extra is given, and a login with the registered email and password then gets -2.
        assertEquals(-9, call("register", "email", "bo@home.example", "password", "x", "name", "Bo"));
        assertEquals(-2, call("login", "email", EMAIL, "password", PASSWORD));
    }

    @Test
    public void logInWithEmailAndPassword() {
        register();
        insert("houses", "house_name", "Home");
        // Logging out first means the login calls below meet a provider with no session.
        call("logout");
        assertEquals(-3, call("login", "email", EMAIL, "password", "wrong"));
        // An unknown email gets the same -3 as a wrong password, so the two cases cannot be told
        // apart from the code.
        assertEquals(-3, call("login", "email", "nobody@home.example", "password", PASSWORD));
        assertEquals(0, call("login", "email", EMAIL, "password", PASSWORD));
        // The house is back in the tables after this login, and logout empties them (see
        // logOutEmptiesTheTablesAndRemovesTheToken), so the row came from the cloud.
        assertEquals("Home", rows("houses", "house_name"));
    }

    @Test
    public void restoresTheSessionAtStartUntilTheTokenIsRefused() throws Exception {
        register();
        insert("houses", "house_name", "Home");
        restartProvider();
        // A login with no extras uses the session stored in the database that the restarted
        // provider reopened.
        assertEquals(0, call("login"));
        assertEquals("Home", rows("houses", "house_name"));

        // A cloud that no longer knows the token: the stored session is dropped.
        cloud.stop();
        cloud = new CloudServer();
        cloud.start();
        restartProvider();
        // The first bare login after the cloud is replaced gets -4, and the repeat gets -3; the
        // different second answer shows that the first call dropped the stored session.
        assertEquals(-4, call("login"));
        assertEquals(-3, call("login"));
    }

    @Test
    public void restoresTheSessionPastAUserRowWithoutToken() {
        // No account exists yet in this test, so a bare login has no stored session and gets -3.
        assertEquals(-3, call("login"));
        // The row an earlier login leaves when its first sync fails.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("plumdb").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL("INSERT INTO USER (username) VALUES ('bo@home.example')");
        database.close();
        register();
        insert("houses", "house_name", "Home");
        restartProvider();
        // A bare login still restores the session with the token-less row planted above still in
        // the USER table.
        assertEquals(0, call("login"));
        assertEquals("Home", rows("houses", "house_name"));
    }

    @Test
    public void logOutEmptiesTheTablesAndRemovesTheToken() throws Exception {
        register();
        insert("houses", "house_name", "Home");
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("plumdb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The token is read before logout so it can be shown to the cloud after logout.
        String token = DatabaseUtils.stringForQuery(database, "SELECT auth_token FROM USER", null);
        assertEquals(0, call("logout"));
        // One query sums the USER and HOUSE counts on the connection opened before logout, so 0
        // means both tables are empty.
        assertEquals(0, DatabaseUtils.longForQuery(database, "SELECT (SELECT COUNT(*) FROM USER) + (SELECT COUNT(*) FROM HOUSE)", null));
        database.close();
        // After logout a houses query returns a null cursor, not an empty one.
        assertNull(resolver.query(uri("houses"), null, null, null, null));

        HttpsURLConnection world = (HttpsURLConnection) new URL("https://integration-production.homeapi.example/v2/getWorld").openConnection();
        world.setRequestProperty("Authorization", "Bearer " + token);
        // The old token, sent straight to the cloud's getWorld as a bearer header, now gets 401,
        // so logout also ended it at the cloud.
        assertEquals(401, world.getResponseCode());
    }

    @Test
    public void resetsThePasswordThenLogsInWithIt() {
        register();
        call("logout");
        // A password_reset with no earlier request_password_reset for the email gets -7.
        assertEquals(-7, call("password_reset", "email", EMAIL, "password", "second-pass"));
        assertEquals(-3, call("request_password_reset", "email", "nobody@home.example"));
        assertEquals(0, call("request_password_reset", "email", EMAIL));
        assertEquals(0, call("password_reset", "email", EMAIL, "password", "second-pass"));
        assertEquals(-3, call("login", "email", EMAIL, "password", PASSWORD));
        assertEquals(0, call("login", "email", EMAIL, "password", "second-pass"));
    }

    @Test
    public void missingExtrasAreRefused() {
        // This test never registers, so each call below is answered with no session open; each
        // gives -9 with the extras shown.
        assertEquals(-9, call("login", "email", EMAIL));
        assertEquals(-9, call("register", "email", EMAIL, "password", PASSWORD));
        assertEquals(-9, call("request_password_reset"));
        assertEquals(-9, call("refresh"));
    }

    @Test
    public void padAndSceneCallsBeforeLoginAreRefused() {
        // Still with no session; the ids of 1 name no rows, since nothing has been made in this
        // test.
        assertEquals(-9, call("stop_ble"));
        assertEquals(-9, call("join_wifi", "_ID", 1, "ssid", "Home", "password", "secret"));
        assertEquals(-9, call("provision", "lpid", 1, "llid", 1));
        assertEquals(-9, call("bind-gesture", "lpid", 1, "llid", new int[] {1}));
        assertEquals(-9, call("create-scene", "HOUSE", 1, "scene_name", "Evening", "fade", 0, "LOGICAL_LOAD", new int[] {1}, "level", new int[] {128}));
        assertEquals(-9, call("update-scene", "_ID", 1, "scene_name", "Evening", "fade", 0, "LOGICAL_LOAD", new int[] {1}, "level", new int[] {128}));
    }
}
