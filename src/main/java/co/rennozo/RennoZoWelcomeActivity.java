/*
 * Starts the app from the splash screen. If no user id is stored, it builds one from device
 * identifiers with generateUid, saves it and asks the server to create the user; otherwise it goes
 * straight to loading contacts. Both paths end in initialCallFinished, which sets the message
 * total, starts a timer and then opens either a pushed message or the contact list. Each timer
 * tick pulls every contact's messages and broadcasts MESSAGE_THREAD_BROADCAST after the pull. The
 * timer is the only state kept across callbacks, and onDestroy cancels it.
 */
package co.rennozo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.rennozo.maintabs.ContactTabActivity;
import co.rennozo.models.Contact;
import co.rennozo.models.ContactsArray;
import co.rennozo.push.CatMessagingService;
import co.rennozo.requests.ContactsRequest;
import co.rennozo.requests.CreateUserRequest;
import co.rennozo.requests.GetAllMessagesRequest;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Pref;
import co.rennozo.utils.PurchaseManager;
import co.rennozo.utils.Utils;

import com.crashlytics.android.Crashlytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An activity that's the first thing launched
 * Launches either a new user (by requesting a new uid)
 * <p/>
 * Or goes directly to the contact list if already have a uid
 */
public class RennoZoWelcomeActivity extends Activity {

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String EXTRA_MESSAGE = "message";
    public static final String MESSAGE_THREAD_BROADCAST = "com.rennozo.intent.action.MESSAGE_THREAD";
    /**
     * Message total given to a newly created user; it is sent in the create request and is used
     * locally when the server does not answer "3".
     */
    private static final int defaultMsgsTotal = 5;
    /**
     * The first pull runs 3000 ms after the timer starts and then every 30000 ms. Because
     * scheduleAtFixedRate is used, the interval is measured from the scheduled start times, not
     * from when each run ends.
     */
    private static final int MSG_CHECK_DELAY = 3 * 1000;
    private static final int MSG_CHECK_INTERVAL = 30 * 1000;

    private Context context;
    private String regid;
    private final AtomicInteger msgId = new AtomicInteger();
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        context = getApplicationContext();

        // if a uid has been set, load contacts as usual
        // otherwise, create a new user using a generated UID
        if (!Pref.isSet(Pref.getUID())) {
            // The uid is stored before the create request is sent, so the Crashlytics call at the
            // end of onCreate already sees the new value.
            Pref.setUID(generateUid());

            CreateUserSuccess success = new CreateUserSuccess();
            new CreateUserRequest(Integer.toString(defaultMsgsTotal), success).doRequest();
        }

        else {
            loadContactsFromServer();
        }

        // Runs on both branches, after any new uid has been stored.
        Crashlytics.setUserIdentifier(Pref.getUID());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The message pull lives as long as this activity, which stays under the contact list.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Handles the create-user reply. A response of exactly "3" leads to a normal contacts load
     * through ContactSuccess. Any other text sets the default total locally and continues with no
     * error flag and no contacts load.
     */
    private class CreateUserSuccess implements IServerSuccess {
        public void invoke(GenericServerResponse response) {
            if (response.getResponseString().equals("3")) {
                loadContactsFromServer();
            }
            else {
                ContactsArray.setUserTotalMsgs(defaultMsgsTotal);
                initialCallFinished(false);
            }
        }
    }

    private void loadContactsFromServer() {
        ContactSuccess success = new ContactSuccess();
        new ContactsRequest(success).doRequest();
    }

    /**
     * Set the user total msgs received from the server and send unsent purchase requests
     */
    public class ContactSuccess implements IServerSuccess {

        public void invoke(GenericServerResponse response) {
            // The cast requires ContactsRequest to hand back its own ContactsGenericResponse; any
            // other subclass would throw ClassCastException here.
            ContactsRequest.ContactsGenericResponse contactsResponse = (ContactsRequest.ContactsGenericResponse) response;


            ContactsArray.setUserTotalMsgs(contactsResponse.totalMsgs);

            // Navigation waits until the unsent purchases have been sent, so onRequestsFinish is
            // the only way forward from here. The error flag of the contacts reply is carried
            // through as showError.
            PurchaseManager.sendUnsentPurchases(null, new PurchaseManager.FinishListener() {
                @Override
                public void onRequestsFinish() {
                    initialCallFinished(contactsResponse.isError());
                }
            });
        }
    }

    private void initialCallFinished(boolean showError) {
        // Whatever total the callers set just before is replaced by the value stored in
        // Pref.getTotalMsgs.
        ContactsArray.setUserTotalMsgs(Pref.getTotalMsgs());
        // The Timer is cancelled in onDestroy. Its task runs on that Timer's background thread,
        // not on the UI thread.
        startMessagePullTimer();
        goToContactList(showError);
    }

    /**
     * Goes to ContactList or whatever comes next
     * Checks for intent to see if a message push notification.  If it is, fires that
     */
    private void goToContactList(boolean showError) {
        Intent intent = getIntent();

        // Check if the intent from which CatWelcome was launched was a Message Push notification
        if (intent != null && CatMessagingService.isMessagePush(intent)) {
            String title = CatMessagingService.getMessagePushTitle(intent);
            String body = CatMessagingService.getMessagePushBody(intent);

            // Both title and body are required. If either is missing, the push is logged and
            // ignored, and the normal contact list opens with the same showError flag.
            if (title != null && body != null) {
                intent = Utils.getMessagePushIntent(context, title, body);
                intent.putExtra(Constants.IntentKey.showError, showError);
                startActivity(intent);
            } else {
                CFLogger.w("No title or body supplied");
                goToContactListNoMessage(showError);
            }
        } else {
            goToContactListNoMessage(showError);
        }
    }

    private void goToContactListNoMessage(boolean showError) {
        Intent intent = new Intent(this, ContactTabActivity.class);
        intent.putExtra(Constants.IntentKey.showError, showError);
        startActivity(intent);
    }

    /**
     * Builds a comma-separated list of every known contact ID and requests all their messages in
     * one call; for example, IDs 4, 7 and 9 give "4,7,9". With no contacts the builder stays empty
     * and no request is made.
     */
    private void loadAllConversations() {
        List<Contact> contacts = ContactsArray.getAll();
        StringBuilder idStringBuilder = new StringBuilder();
        boolean isFirst = true;

        for (Contact c : contacts) {
            // The comma goes before every ID except the first, so there is never a leading or
            // trailing comma.
            if (!isFirst) {
                idStringBuilder.append(",");
            }
            isFirst = false;
            idStringBuilder.append(c.getID());
        }

        if (idStringBuilder.length() > 0){
            GetAllMessagesSuccess messagePullSuccess = new GetAllMessagesSuccess();

            new GetAllMessagesRequest(messagePullSuccess, idStringBuilder.toString()).doRequest();
        }
    }

    public class GetAllMessagesSuccess implements IServerSuccess {
        public void invoke(GenericServerResponse response) {
            // Send a broadcast for any listening Activities
            sendMessageThreadBroadcast();
        }
    }

    /**
     * ContactConversation listens for this action while it is resumed and re-reads its thread when
     * the action arrives.
     */
    private void sendMessageThreadBroadcast() {
        Intent intent = new Intent(MESSAGE_THREAD_BROADCAST);
        sendBroadcast(intent);
    }

    private class MessageThreadPullTimerTask extends TimerTask {

        @Override
        public void run() {
            // Each tick rebuilds the ID list from ContactsArray, so contacts added since the last
            // tick are included.
            loadAllConversations();
        }
    }

    private void startMessagePullTimer() {
        // Each call creates a new Timer and overwrites the field, and onDestroy cancels the Timer
        // held in the field.
        timer = new Timer();
        timer.scheduleAtFixedRate(new MessageThreadPullTimerTask(), MSG_CHECK_DELAY,
                MSG_CHECK_INTERVAL);
    }

    /**
     * Generates a uid from hardware identifiers hashed with MD5
     *
     * @return the uppercase hex MD5 of the combined identifiers
     */
    private String generateUid() {
        //Get phone info
        String deviceId = "";
        // The telephony device ID is read only on API 21 and below, and only when READ_PHONE_STATE
        // is granted. Otherwise deviceId stays empty and adds nothing to the hashed text.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            boolean deviceIdPermission = (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED);

            if (deviceIdPermission) {
                TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (mTelephony != null) {
                    deviceId = mTelephony.getDeviceId();
                }
            }
        }

        // Adds one digit per Build field: the length of the field's string modulo 10. For example,
        // a MODEL string of length 12 adds "2" and one of length 7 adds "7". With the
        // two-character prefix and thirteen fields, this part is always 15 characters long.
        String phoneInfo = "35" +
                Integer.toString(Build.BOARD.length() % 10) +
                Integer.toString(Build.BRAND.length() % 10) +
                Integer.toString(Build.CPU_ABI.length() % 10) +
                Integer.toString(Build.DEVICE.length() % 10) +
                Integer.toString(Build.DISPLAY.length() % 10) +
                Integer.toString(Build.HOST.length() % 10) +
                Integer.toString(Build.ID.length() % 10) +
                Integer.toString(Build.MANUFACTURER.length() % 10) +
                Integer.toString(Build.MODEL.length() % 10) +
                Integer.toString(Build.PRODUCT.length() % 10) +
                Integer.toString(Build.TAGS.length() % 10) +
                Integer.toString(Build.TYPE.length() % 10) +
                Integer.toString(Build.USER.length() % 10);

        //The Android ID
        String pseudoId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        //attempt to get the MAC address (requires ACCESS_WIFI_STATE)
        String wiFiMac = null;
        WifiManager wiFiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        // If no WifiManager is returned, wiFiMac stays null, and Java string concatenation later
        // adds the four characters "null" to the hashed text.
        if (wiFiManager != null) {
            wiFiMac = wiFiManager.getConnectionInfo().getMacAddress();
        }

        //attempt to get the Bluetooth address if one exists
        String bluetoothAddress;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without a Bluetooth adapter a fixed address string is used instead, so every such device
        // contributes the same text for this part.
        if (bluetoothAdapter != null) {
            bluetoothAddress = bluetoothAdapter.getAddress();
        } else {
            bluetoothAddress = "C4:50:06:89:3D:46";
        }

        //Create the unique serial 32 char identifier
        String id = deviceId + phoneInfo + pseudoId + wiFiMac + bluetoothAddress;
        MessageDigest uniqueSerial = null;

        try {
            uniqueSerial = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("CatWelcomeActivity", "Error in get uid", e);
        }

        // Both hashing steps are skipped when MD5 could not be obtained. md5Digest then stays
        // zero-length, and the loop below appends nothing.
        if (uniqueSerial != null) {
            uniqueSerial.update(id.getBytes(), 0, id.length());
        }

        byte[] md5Digest = new byte[0];

        if (uniqueSerial != null) {
            md5Digest = uniqueSerial.digest();
        }

        StringBuilder md5HexBuilder = new StringBuilder();

        for (byte md5Byte : md5Digest) {
            // Integer.toHexString drops leading zeros, so values 0x00 to 0x0F get a "0" first. For
            // example, byte 0x0A becomes "0a" while 0xAB stays "ab". Each of MD5's 16 bytes thus
            // gives two characters, 32 in all before upper-casing.
            if ((md5Byte & 0xff) <= 0x0F) {
                md5HexBuilder.append("0");
            }

            md5HexBuilder.append(Integer.toHexString(md5Byte & 0xff));
        }

        return md5HexBuilder.toString().toUpperCase();
    }
}
