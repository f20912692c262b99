/*
 * Handles Firebase registration-token refreshes by fetching the device's current token and writing
 * it to the debug log, without storing or sending it anywhere.
 */
package com.syvotro.lightpad.messaging;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PlumFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FbInstIDSvc", "Refreshed token: " + refreshedToken);
    }
}
