/*
 * Stand-in for Firebase Cloud Messaging, which can't be had here. A topic subscription is kept in
 * memory and succeeds.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();
    public final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Takes any name, unlike Firebase, which rejects topic names outside its allowed
        // characters.
        topics.add(topic);
        return new Task<>(null, null);
    }
}
