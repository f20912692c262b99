// Stand-in for Intercom's Android SDK (not served by any registry): it keeps what the app tells it.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom client;

    public final String apiKey;
    public final String appId;
    private Registration user;

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static Intercom client() {
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        user = registration;
    }

    public Registration getUser() {
        return user;
    }

    public void reset() {
        user = null;
    }
}
