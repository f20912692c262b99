package com.syvotro.lightpad;

import android.content.ContentResolver;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: Robolectric keeps app statics from one test to the next, and ApiClient refuses a
 * second instance, so the one left by the previous test's provider is forgotten first, and so is
 * the cached house token.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static ContentResolver resolver() {
        try {
            Field instance = Class.forName("com.syvotro.lightpad.provider.ApiClient").getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // The hashed house token is cached by house row id, which starts again at 1 in each test.
            Field token = Class.forName("com.syvotro.lightpad.provider.LightpadQueries").getDeclaredField("cachedAccessToken");
            token.setAccessible(true);
            token.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
