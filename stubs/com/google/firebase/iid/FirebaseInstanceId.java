/*
 * Stand-in for Firebase Instance ID, which can't be had here. The token is made on this device once
 * and kept for the process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // The task is already complete, unlike Firebase, whose task completes later, off the
        // calling thread.
        return new Task<>(new InstanceIdResult(token), null);
    }
}
