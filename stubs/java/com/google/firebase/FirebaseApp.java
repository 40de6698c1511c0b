/*
 * Stand-in for Firebase's FirebaseApp (firebase-common). The real FirebaseApp connects the app to
 * Google's Firebase servers; here initializeApp only starts the Firebase Cloud Messaging stand-in
 * (FirebaseMessaging), which polls the replacement server for push messages. Only the members the
 * app uses are here.
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    /**
     * Called once in Application.onCreate: starts the delivery of push messages to the app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        FirebaseMessaging.initialize(context);
        return instance;
    }
}
