/*
 * Stand-in for the Firebase Cloud Messaging RemoteMessage, which can't be had here: the data map of
 * a push.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
