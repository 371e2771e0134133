/*
 * Stand-in for the Fabric kit loader, which can't be had here. It only keeps the kits it was given.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Object[] kits = new Object[0];

    public static void with(Context context, Object... startedKits) {
        // Replaces the kits, unlike Fabric, which starts them and returns its instance.
        kits = startedKits;
    }
}
