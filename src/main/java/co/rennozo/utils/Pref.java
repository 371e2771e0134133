/*
 * Wraps SharedPreferences reads and writes for the app's stored state, always through the
 * application context from Utils. Most values live in the file named "prefrences"; only the
 * notification flag is read from the default shared preferences. Getters return a default when a
 * key is missing. The setters for contact count and paid status also refresh the matching Firebase
 * user properties through Analytics.
 */
package co.rennozo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.rennozo.enums.LastPurchaseStatus;

public final class Pref {

    /**
     * Returned for unset string values, and what isSet checks for.
     */
    private static final String NOT_SET = "Not Set";

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final String _UID = "UID";
    private static final String _CONTACTS = "CONTACTS";
    private static final String _TOTAL_MSGS = "TOTALMESSAGES";
    private static final String _NUM_CONTACTS = "NUMCONTACTS";
    private static final String _IS_PAID = "IS_PAID";
    private static final String _DID_AGREE = "DID_AGREE";
    private static final String _NOTIF_RECEIVE = "NOTIF_RECEIVE";
    private static final String _SMS_WORKING = "SERVERS_WORKING";
    private static final String _SERVER_DOWN = "SERVERS_DOWN";
    private static final String _LAST_PURCHASE_STATUS = "LAST_PURCHASE_STATUS";

    /**
     * Returns false for null or the NOT_SET marker; any other string, including an empty one,
     * counts as set.
     */
    public static boolean isSet(String str) {
        if (str != null && !str.equals(NOT_SET)) {
            return true;
        } else {
            return false;
        }
    }

    private Pref() {
    }

    /**
     * Utils.getAppContext() must return non-null before any accessor runs, since the context is
     * dereferenced here.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("prefrences", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getUID() {
        // Returns NOT_SET when no UID is stored; check the result with isSet.
        return getPrefs(Utils.getAppContext()).getString(_UID, NOT_SET);
    }

    public static void setUID(String value) {
        getPrefs(Utils.getAppContext()).edit().putString(_UID, value).apply();
    }

    public static String getContacts() {
        return getPrefs(Utils.getAppContext()).getString(_CONTACTS, NOT_SET);
    }

    /**
     * Null or empty input is ignored, so the stored contacts cannot be cleared through this
     * method.
     */
    public static void setContacts(String json) {
        if (json != null && !json.isEmpty()) {
            getPrefs(Utils.getAppContext()).edit().putString(_CONTACTS, json).apply();
        }
    }

    public static int getTotalMsgs() {
        // -1 marks a total that has never been stored.
        return getPrefs(Utils.getAppContext()).getInt(_TOTAL_MSGS, -1);
    }

    public static void setTotalMsgs(int totalMsgs) {
        getPrefs(Utils.getAppContext()).edit().putInt(_TOTAL_MSGS, totalMsgs).apply();
    }

    public static int getNumContacts() {
        return getPrefs(Utils.getAppContext()).getInt(_NUM_CONTACTS, -1);
    }

    public static void setNumContacts(int amount) {
        // Written first, so updateContactCountProperty, which reads back through getNumContacts,
        // sees the new amount; apply() updates the in-memory value at once and writes to disk in
        // the background.
        getPrefs(Utils.getAppContext()).edit().putInt(_NUM_CONTACTS, amount).apply();
        Analytics.updateContactCountProperty();
    }

    public static String getPropertyRegId() {
        // Defaults to an empty string rather than NOT_SET, so isSet would treat a missing ID as
        // set; test with isEmpty instead.
        return Pref.getPrefs(Utils.getAppContext()).getString(PROPERTY_REG_ID, "");
    }

    public static void setPropertyRegId(String registrationId) {
        if (registrationId != null && !registrationId.isEmpty()) {
            getPrefs(Utils.getAppContext()).edit().putString(PROPERTY_REG_ID, registrationId).apply();
        }
    }

    public static int getPropertyAppVersion() {
        // Integer.MIN_VALUE marks a version that has never been stored.
        return getPrefs(Utils.getAppContext()).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    }

    public static void setPropertyAppVersion(int appVersion) {
        getPrefs(Utils.getAppContext()).edit().putInt(PROPERTY_APP_VERSION, appVersion).apply();
    }

    public static boolean getNotifReceive() {
        // Reads the default preferences rather than the named file, and defaults to true.
        return getDefaultPrefs(Utils.getAppContext()).getBoolean(_NOTIF_RECEIVE, true);
    }

    public static boolean getDidAgree() {
        return getPrefs(Utils.getAppContext()).getBoolean(_DID_AGREE, false);
    }

    public static void setDidAgree(boolean didAgree) {
        getPrefs(Utils.getAppContext()).edit().putBoolean(_DID_AGREE, didAgree).apply();
    }

    public static boolean getIsPaid() {
        return getPrefs(Utils.getAppContext()).getBoolean(_IS_PAID, Constants.IS_PAID);
    }

    public static void setIsPaid(boolean isPaid) {
        // Same write-then-report order as setNumContacts.
        getPrefs(Utils.getAppContext()).edit().putBoolean(_IS_PAID, isPaid).apply();
        Analytics.updatePurchaseProperty();
    }

    public static boolean getSMSStillWorking() {
        return getPrefs(Utils.getAppContext()).getBoolean(_SMS_WORKING, true);
    }

    public static void setSMSStillWorking(boolean isWorking) {
        getPrefs(Utils.getAppContext()).edit().putBoolean(_SMS_WORKING, isWorking).apply();
    }

    public static boolean getServersDown() {
        return getPrefs(Utils.getAppContext()).getBoolean(_SERVER_DOWN, false);
    }

    public static void setServersDown(boolean isDown) {
        getPrefs(Utils.getAppContext()).edit().putBoolean(_SERVER_DOWN, isDown).apply();
    }

    public static LastPurchaseStatus getLastPurchaseStatus() {
        // A missing status is read as SAVED; the stored int is converted through
        // LastPurchaseStatus.fromInt.
        return LastPurchaseStatus.fromInt(getPrefs(Utils.getAppContext()).getInt(_LAST_PURCHASE_STATUS, LastPurchaseStatus.SAVED.toInt()));
    }

    public static void setLastPurchaseStatus(LastPurchaseStatus lastPurchaseStatus) {
        getPrefs(Utils.getAppContext()).edit().putInt(_LAST_PURCHASE_STATUS, lastPurchaseStatus.toInt()).apply();
    }
}
