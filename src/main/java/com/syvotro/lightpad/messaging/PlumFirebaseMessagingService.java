/*
 * Firebase Cloud Messaging service whose two callbacks, for received messages and for pending
 * messages deleted on the server, each just write a debug log line.
 */
package com.syvotro.lightpad.messaging;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PlumFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {

        Log.d("FbMessagingSvc","onDeletedMessages called");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The message's payload is not read; only the call itself is logged.
        Log.d("FbMessagingSvc","onMessageReceived called");

    }
}
