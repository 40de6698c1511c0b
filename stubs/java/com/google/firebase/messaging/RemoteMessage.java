/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a received data
 * message. Only the members the app uses are here.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = data == null ? Collections.<String, String>emptyMap() : data;
    }

    /**
     * The message's data payload (key to value).
     */
    public Map<String, String> getData() {
        return data;
    }
}
