package com.syvotro.lightpad.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class HomeDataTest extends CloudCase {

    @Before
    public void logIn() {
        register();
    }

    /** Runs an endpoint as another client of the account; returns the id the reply names. */
    String other(String endpoint, String idKey, Object... pairs) throws Exception {
        // The pairs go into the request JSON as given, so an Integer stays a number and a
        // JSONArray stays an array.
        JSONObject request = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            request.put((String) pairs[i], pairs[i + 1]);
        }
        // optString gives "" for a missing key, so callers pass "" as idKey for endpoints whose
        // reply id they do not need.
        return cloud.as(EMAIL, endpoint, request).optString(idKey);
    }

    @Test
    public void refreshBringsWhatWasMadeOnTheServer() throws Exception {
        // Each call's reply id feeds the next: the house's hid makes the room, the room's rid
        // makes the load, and so on.
        String hid = other("createHouse", "hid", "name", "Cabin");
        String rid = other("createRoom", "rid", "name", "Den", "hid", hid);
        String llid = other("createLogicalLoad", "llid", "name", "Lamp", "rid", rid);
        other("provisionLightpad", "", "lpid", "pad-9", "llid", llid);
        other("setLogicalLoadLevel", "", "llid", llid, "level", 80);
        other("createScene", "sid", "name", "Evening", "hid", hid,
                "settings", new JSONArray().put(new JSONObject().put("llid", llid).put("level", 30).put("fade", 500)));
        assertEquals(0, refresh());

        // Parsing works only if one house row exists, since rows joins several with commas.
        int house = Integer.parseInt(rows("houses", "_ID"));
        assertEquals("Cabin", rows("house/" + house, "house_name"));
        int room = Integer.parseInt(rows("house/" + house + "/rooms", "_ID"));
        assertEquals("Den", rows("room/" + room, "room_name"));
        int load = Integer.parseInt(rows("room/" + room + "/loads", "_ID"));
        // Two columns joined with a space allow one assertion: name "Lamp", level 80.
        assertEquals("Lamp 80", rows("load/" + load, "logical_load_name") + " " + rows("load/" + load, "level"));
        assertEquals("pad-9 true", rows("load/" + load + "/pads", "lpid") + " " + rows("load/" + load + "/pads", "is_provisioned"));
        int scene = Integer.parseInt(rows("house/" + house + "/scenes", "_ID"));
        // The scene's fade reads 500, the fade given inside its single settings entry, and the
        // settings row holds level 30.
        assertEquals("Evening 500 30", rows("scene/" + scene, "scene_name") + " " + rows("scene/" + scene, "fade")
                + " " + rows("scene/" + scene + "/settings", "level"));

        // What the server no longer has goes from the tables.
        other("deleteRoom", "", "rid", rid);
        assertEquals(0, refresh());
        // Deleting the room on the server removes both the room and its loads from the tables on
        // the next refresh.
        assertEquals("", rows("house/" + house + "/rooms", "_ID"));
        assertEquals("", rows("room/" + room + "/loads", "_ID"));
    }

    @Test
    public void createRenameRelocateAndDeleteAHouse() throws Exception {
        int house = insert("houses", "house_name", "Home", "location", "Oslo");
        // Each update reports one changed row before any sync.
        assertEquals(1, update("house/" + house, "house_name", "Cabin"));
        assertEquals(1, update("house/" + house, "location", "Bergen"));
        // awaitSynced keeps refreshing until the cloud's copy, brought back, shows the new name
        // and location.
        awaitSynced("house/" + house, "house_name", "Cabin");
        awaitSynced("house/" + house, "location", "Bergen");
        // Renaming the house to the name it already has gets -6.
        assertEquals(-6, update("house/" + house, "house_name", "Cabin"));
        assertEquals(1, resolver.delete(uri("house/" + house), null, null));
        assertEquals(0, refresh());
        // The deleted house is not brought back by the refresh.
        assertEquals("", rows("houses", "_ID"));
    }

    @Test
    public void createRenameAndDeleteARoom() throws Exception {
        int house = insert("houses", "house_name", "Home");
        int room = insert("house/" + house + "/rooms", "room_name", "Kitchen");
        assertEquals(1, update("room/" + room, "room_name", "Pantry"));
        // A room update naming the column house_name is refused with -9.
        assertEquals(-9, update("room/" + room, "house_name", "Pantry"));
        awaitSynced("house/" + house + "/rooms", "room_name", "Pantry");
        assertEquals(1, resolver.delete(uri("room/" + room), null, null));
        assertEquals(0, refresh());
        assertEquals("", rows("house/" + house + "/rooms", "_ID"));
    }

    @Test
    public void createRenameMoveAndDeleteALoad() throws Exception {
        int house = insert("houses", "house_name", "Home");
        int kitchen = insert("house/" + house + "/rooms", "room_name", "Kitchen");
        int hall = insert("house/" + house + "/rooms", "room_name", "Hall");
        int load = insert("room/" + kitchen + "/loads", "logical_load_name", "Ceiling");
        assertEquals(1, update("load/" + load, "logical_load_name", "Spots"));
        // The ROOM column moves the load; values() turns the room id into a string.
        assertEquals(1, update("load/" + load, "ROOM", hall));
        // Two columns in one load update are refused with -7.
        assertEquals(-7, update("load/" + load, "logical_load_name", "A", "level", 3));
        assertEquals(0, refresh());
        // After the move the kitchen has no loads and the hall has the renamed one.
        assertEquals("", rows("room/" + kitchen + "/loads", "_ID"));
        assertEquals("Spots", rows("room/" + hall + "/loads", "logical_load_name"));
        assertEquals(1, resolver.delete(uri("load/" + load), null, null));
        assertEquals(0, refresh());
        assertEquals("", rows("room/" + hall + "/loads", "_ID"));
    }

    @Test
    public void levelGlowAndPadConfigGoThroughTheCloudWithNoLightpadOnTheLan() throws Exception {
        int[] home = home();
        int other = insert("load/" + home[2] + "/pads", "lpid", "pad-2", "name", "By the window");
        // A level update gives 0, not the row count of 1 that other updates give.
        assertEquals(0, update("load/" + home[2], "level", 40));
        assertEquals(0, call("glow-pad", "_ID", home[2], "red", 200, "green", 0, "blue", 0, "white", 0));
        // One update carries three pad settings; minimumLevel and glowEnabled are the load's, so
        // they spread to pad-2.
        assertEquals(1, update("pad/" + home[3], "minimumLevel", 12, "glowEnabled", false, "pirSensitivity", 200));
        // The load's settings reach the load's other pad too; the pad's own sensitivity does not.
        assertEquals("12 350", rows("pad/" + other, "minimumLevel") + " " + rows("pad/" + other, "pirSensitivity"));
        awaitSynced("load/" + home[2], "level", "40");
        // The glow's red of 200 shows in the pad row once synced.
        awaitSynced("pad/" + home[3], "red", "200");
        // glowEnabled false reads back as 0.
        assertEquals("12 0", rows("pad/" + home[3], "minimumLevel") + " " + rows("pad/" + home[3], "glowEnabled"));
    }

    @Test
    public void createUpdateTriggerAndDeleteAScene() throws Exception {
        int[] home = home();
        // LOGICAL_LOAD and level are parallel arrays: index i pairs a load with its level, here
        // load home[2] at 25.
        assertEquals(0, call("create-scene", "HOUSE", home[0], "scene_name", "Dinner", "fade", 300,
                "LOGICAL_LOAD", new int[] {home[2]}, "level", new int[] {25}));
        // Kept as a string for the paths and parsed when passed as the _ID extra.
        String scene = rows("house/" + home[0] + "/scenes", "_ID");
        assertEquals("Dinner 300 25", rows("scene/" + scene, "scene_name") + " " + rows("scene/" + scene, "fade")
                + " " + rows("scene/" + scene + "/settings", "level"));
        assertEquals(0, call("update-scene", "_ID", Integer.parseInt(scene), "scene_name", "Supper", "fade", 100,
                "LOGICAL_LOAD", new int[] {home[2]}, "level", new int[] {60}));
        assertEquals("Supper 100 60", rows("scene/" + scene, "scene_name") + " " + rows("scene/" + scene, "fade")
                + " " + rows("scene/" + scene + "/settings", "level"));
        assertEquals(0, call("trigger", "_ID", Integer.parseInt(scene)));
        // Triggering the scene sets its load to the scene's level of 60, seen after a sync.
        awaitSynced("load/" + home[2], "level", "60");
        assertEquals(1, resolver.delete(uri("scene/" + scene), null, null));
        assertEquals(0, refresh());
        assertEquals("", rows("house/" + home[0] + "/scenes", "_ID"));
    }

    @Test
    public void bindAndResetAGesture() throws Exception {
        int[] home = home();
        // bind-gesture answers with the pad's row id rather than 0.
        assertEquals(home[3], call("bind-gesture", "lpid", home[3], "llid", new int[] {home[2]}));
        assertEquals(0, refresh());
        assertEquals("1", rows("pad/" + home[3], "custom_gestures"));
        // Resetting the gestures to 0 changes one row; a second reset, with nothing left to reset,
        // gets -3.
        assertEquals(1, update("pad/" + home[3], "custom_gestures", 0));
        assertEquals(-3, update("pad/" + home[3], "custom_gestures", 0));
        assertEquals(0, refresh());
        assertEquals("0", rows("pad/" + home[3], "custom_gestures"));
    }

    @Test
    public void insertAPadUnderALoadAndDeprovisionIt() throws Exception {
        int[] home = home();
        // The pad row exists right after insert, before any refresh.
        assertEquals("pad-1", rows("load/" + home[2] + "/pads", "lpid"));
        assertEquals(0, refresh());
        assertEquals("By the door", rows("load/" + home[2] + "/pads", "name"));
        // The cloud's world now lists pad-1, so the insert also provisioned it there.
        assertTrue(cloud.as(EMAIL, "getWorld", new JSONObject()).toString().contains("\"lpid\":\"pad-1\""));
        // Deleting the pad row removes it from the cloud too, so refresh does not bring it back.
        assertEquals(1, resolver.delete(uri("pad/" + home[3]), null, null));
        assertEquals(0, refresh());
        assertEquals("", rows("load/" + home[2] + "/pads", "_ID"));
    }

    @Test
    public void unknownRowsAndMissingValuesAreRefused() {
        int[] home = home();
        assertEquals(-3, update("house/999", "house_name", "X"));
        assertEquals(-3, update("load/999", "level", 5));
        // A missing house gets -3 on delete, but a missing room gets -7.
        assertEquals(-3, resolver.delete(uri("house/999"), null, null));
        assertEquals(-7, resolver.delete(uri("room/999"), null, null));
        assertEquals(-3, call("trigger", "_ID", 999));
        assertEquals(-3, call("bind-gesture", "lpid", 999, "llid", new int[] {home[2]}));
        // glow-pad with no _ID gets -7.
        assertEquals(-7, call("glow-pad", "red", 1));
        // A scene without scene_name gets -7, and one with empty load and level arrays gets -9.
        assertEquals(-7, call("create-scene", "HOUSE", home[0], "fade", 0, "LOGICAL_LOAD", new int[] {home[2]}, "level", new int[] {1}));
        assertEquals(-9, call("create-scene", "HOUSE", home[0], "scene_name", "Empty", "fade", 0, "LOGICAL_LOAD", new int[0], "level", new int[0]));
    }
}
