/*
 * Relays Firebase Cloud Messaging callbacks to the rest of the app through LocalBroadcastManager.
 * A refreshed registration token is saved in the app's private preferences under "regId" before
 * Config.REGISTRATION_COMPLETE is sent. Each received message is rebroadcast as
 * Config.PUSH_NOTIFICATION, carrying its text.
 */
package com.evvimex.hispalotoapp;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class myFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(Config.SHARED_PREF, MODE_PRIVATE);
        pref.edit().putString("regId", token).apply();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Config.REGISTRATION_COMPLETE));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent pushNotification = new Intent(Config.PUSH_NOTIFICATION);
        // A notification payload's body is used first; a data-only message falls back to its
        // "message" key, which gives a null extra if the sender left it out.
        if (remoteMessage.getNotification() != null) {
            pushNotification.putExtra("message", remoteMessage.getNotification().getBody());
        } else {
            pushNotification.putExtra("message", remoteMessage.getData().get("message"));
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }
}
