/*
 * Stand-in for the Firebase Instance ID result, which can't be had here.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    /**
     * A class without getId, unlike Firebase's interface.
     */
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
