/*
 * Stand-in for the Crashlytics crash reporter, which can't be had here. It only keeps what the app
 * reports in memory: the user identifier and the log lines.
 */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {

    public static final List<String> logs = new ArrayList<>();
    public static String userIdentifier;

    public static synchronized void log(String message) {
        logs.add(message);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
