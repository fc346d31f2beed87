/*
 * Receives Firebase Cloud Messaging callbacks and hands them to TorleRioNotifications. A refreshed
 * token goes to callFirebase along with the private "TORLERIO" preferences, and that method
 * decides whether to register the token with the server. Each data message has its message,
 * action_id, image_url and data_path fields read by key and passed to sendNotification; a key the
 * payload lacks arrives as null.
 */
package com.dradedor.dinoappsdk.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TorleRioFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        TorleRioNotifications.callFirebase(
                getSharedPreferences("TORLERIO", Context.MODE_PRIVATE),
                getApplicationContext(),
                token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d("TORLERIO", "MESSAGE RECEIVED");

        TorleRioNotifications.sendNotification(
                this,
                message.getData().get("message"),
                message.getData().get("action_id"),
                message.getData().get("image_url"),
                message.getData().get("data_path")
        );
    }

}
