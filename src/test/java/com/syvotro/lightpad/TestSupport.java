package com.syvotro.lightpad;

import android.content.ContentResolver;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: Robolectric keeps app statics from one test to the next, and ApiClient refuses a
 * second instance, so the one left by the previous test's provider is forgotten first.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static ContentResolver resolver() {
        try {
            Field instance = Class.forName("com.syvotro.lightpad.provider.ApiClient").getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
