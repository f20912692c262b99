// Stand-in for Intercom's Registration (the SDK is not served): it keeps the user id it is given.
package io.intercom.android.sdk.identity;

public class Registration {
    private String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
