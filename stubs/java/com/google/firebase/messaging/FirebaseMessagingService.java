/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging). The real
 * service is driven by the Google Play services app, which cannot run here; in this stand-in
 * FirebaseMessaging creates the app's subclass (the service declared for
 * com.google.firebase.MESSAGING_EVENT) and calls it from its polling thread. Only the members the
 * app uses are here.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called on a worker thread for each data message received.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Called on a worker thread when the device gets a new token.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Gives the instance created by FirebaseMessaging its context.
     */
    void attachContext(Context context) {
        attachBaseContext(context);
    }
}
