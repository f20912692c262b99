package com.syvotro.lightpad;

import android.content.ContentResolver;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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

    /**
     * Puts the phone's Wi-Fi on the /32 network of 127.0.0.host, so LightpadDiscovery broadcasts
     * only there (never to its fallback, 10.255.255.255). DhcpInfo's ints are little-endian.
     */
    public static void wifi(int host) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x7F | host << 24;
        dhcp.netmask = 0xFFFFFFFF;
        Shadows.shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** How many live threads have this name. */
    public static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && name.equals(t.getName())).count();
    }
}
