package com.syvotro.lightpad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.syvotro.lightpad.stubs.LightpadDevice;
import com.syvotro.lightpad.ui.scene.SceneNewEditFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SceneUiTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * optJSONArray yields null rather than throwing when the house has no "scenes" entry.
     */
    private JSONArray cloudScenes() {
        return LightpadUiTest.cloudHouse(phone).optJSONArray("scenes");
    }

    @Test
    public void createAndTriggerAScene() throws Exception {
        LightpadUiTest.home(phone, "pad-1");
        LightpadDevice pad = phone.pad("127.0.0.2", AccountUiTest.EMAIL, "pad-1");
        LightpadUiTest.logIn(phone);
        phone.tap("fab");
        phone.tap("new_scene");
        phone.tap("lights_and_settings_line");
        LightpadUiTest.tapCeiling(phone);
        // A drag from 0.5 to 0.5 is a tap at the touchpad's middle; it gives the level of 255
        // checked below.
        phone.drag("touchpad", 0.5f, 0.5f);
        phone.tap("apply");
        assertTrue(phone.text(), phone.await(() -> phone.text().contains("Ceiling\nOn")));
        phone.tap("apply");
        phone.type("name", "Dinner");
        phone.tap("apply");
        assertTrue(phone.text(), phone.await(() -> phone.text().contains("Dinner")));
        JSONObject scene = cloudScenes().getJSONObject(0);
        assertEquals("Dinner", scene.getString("scene_name"));
        assertEquals(255, scene.getJSONArray("settings").getJSONObject(0).getInt("level"));

        // Tapping row 0 of the scene list triggers the scene; once the toast shows, the cloud's
        // house must hold dim 255 and the pad's own state level 255.
        phone.item("list", 0);
        assertTrue(phone.await(() -> "Scene Dinner applied".equals(ShadowToast.getTextOfLatestToast())));
        String house = LightpadUiTest.cloudHouse(phone).toString();
        assertTrue(house, house.contains("\"dim\":255"));
        assertEquals(255, pad.state().getInt("level"));
    }

    @Test
    public void editThenDeleteAScene() throws Exception {
        // From the returned ids, ids[0] is passed as the scene's HOUSE and ids[2] as its only
        // LOGICAL_LOAD.
        int[] ids = LightpadUiTest.home(phone, "pad-1");
        Bundle scene = new Bundle();
        scene.putInt("HOUSE", ids[0]);
        scene.putString("scene_name", "Dinner");
        scene.putInt("fade", 0);
        scene.putIntArray("LOGICAL_LOAD", new int[] {ids[2]});
        scene.putIntArray("level", new int[] {255});
        // The scene is made through the provider's "create-scene" call rather than the UI; the
        // call must return 0.
        assertEquals(0, LightpadUiTest.call(phone, "create-scene", scene));
        LightpadUiTest.logIn(phone);
        phone.tap("nav_scenes");
        assertTrue(phone.await(() -> phone.text().contains("Dinner")));
        phone.tap("imageButton");
        assertTrue(phone.text(), phone.top() instanceof SceneNewEditFragment && phone.text().contains("Dinner"));
        // The light goes off in the scene: a tap drops it, another opens its level, left at off.
        phone.tap("lights_and_settings_line");
        LightpadUiTest.tapCeiling(phone);
        phone.item("loads", 0);
        phone.tap("apply");
        phone.tap("apply");
        phone.type("name", "Supper");
        phone.tap("apply");
        assertTrue(phone.text(), phone.await(() -> phone.text().contains("Supper")));
        assertEquals("Supper", cloudScenes().getJSONObject(0).getString("scene_name"));
        // The edited scene is still the first in the cloud, now with level 0 for its load.
        assertEquals(0, cloudScenes().getJSONObject(0).getJSONArray("settings").getJSONObject(0).getInt("level"));

        phone.tap("imageButton");
        phone.tap("delete_scene");
        phone.dialog("negative");
        // Deletion is awaited in the cloud until its scenes array is empty.
        assertTrue(phone.await(() -> cloudScenes().length() == 0));
        phone.tap("nav_scenes");
        // The last check is a single read rather than an await, so the Scenes list is given 500 ms
        // to reload first.
        phone.waitFor(500);
        assertFalse(phone.text(), phone.text().contains("Supper"));
    }
}
