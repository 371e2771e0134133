/*
 * Sends diagnostic and purchase logs to Crashlytics, and event and screen-view hits to a Google
 * Analytics tracker. The public methods pick a category such as "Error", "Warn" or "Click" and
 * funnel into the two private ga overloads. Those overloads send nothing when the app context or
 * the tracker is unavailable.
 */
package co.rennozo.utils;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class CFLogger {

    private static final String IAP_LOG = "IAP_LOG";

    private CFLogger() {
    }

    /**
     * Logs to Crashlytics, then sends a "Debug" hit through the two-argument d, with the stored
     * UID as the label.
     */
    public static void purchaseDebug(String message) {
        Crashlytics.log(message);
        CFLogger.d(message, Pref.getUID());
    }

    public static void purchaseError(String message, String purchaseData) {
        Crashlytics.log(message);
        ga("Purchase Error", message, purchaseData, null);
    }

    /**
     * Reports the activity's canonical class name as the screen name; a null activity or tracker
     * sends nothing.
     */
    public static void screenResume(Activity activity) {
        Tracker t = Utils.getDefaultTracker();
        if (t != null && activity != null) {
            String activityName = activity.getClass().getCanonicalName();
            t.setScreenName(activityName);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void d(String message) {
    }

    public static void json(String object) {
    }

    /**
     * error must be non-null, because its message is read for the hit label.
     */
    public static void e(String loggerInfo, Throwable error) {
        Crashlytics.log(loggerInfo);
        ga("Error", "Msg: " + loggerInfo, "Error: " + error.getMessage(), null);
    }

    public static void e(String loggerInfo, String purchaseData, Throwable error) {
        Crashlytics.log(loggerInfo);
        ga("Error", "Msg: " + loggerInfo, "Error: " + error.getMessage() + " " + purchaseData, null);

    }

    /**
     * Sends two hits, one under "Service" and one under "Info", so service messages also show up
     * with the other info logs.
     */
    public static void s(String loggerInfo) {
        ga("Service", loggerInfo);
        ga("Info", loggerInfo);
    }

    public static void i(String loggerInfo) {
        ga("Info", loggerInfo);
    }

    public static void event(String category, String action) {
        ga("Event", category, action, null);
    }

    public static void click(String loggerInfo) {
        ga("Click", loggerInfo);
    }

    public static void w(String loggerInfo) {
        ga("Warn", loggerInfo);
    }

    public static void w(String msg, String purchaseData) {
        ga("Warn", msg, purchaseData, null);
    }

    public static void d(String pushObj, String data) {
        ga("Debug", pushObj, data, null);
    }

    private static void ga(String category, String action) {
        if (Utils.getAppContext() != null) {
            Tracker t = Utils.getDefaultTracker();
            if (t != null) {
                t.send(new HitBuilders.EventBuilder(category, action).build());
            }
        }
    }

    /**
     * Label and value are optional and are set only when non-null.
     */
    private static void ga(String category, String action, String label, Long value) {
        if (Utils.getAppContext() != null) {
            Tracker t = Utils.getDefaultTracker();
            if (t != null) {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
                if (label != null) builder.setLabel(label);
                if (value != null) builder.setValue(value);
                t.send(builder.build());
            }
        }
    }
}
