/*
 * Delivers push intents to the app's messaging service and checks what each push type does. A push
 * names its kind in "push_type" and carries its other values as extras. Messages are added to a
 * contact's thread in ContactsArray, which signals CONTACTS_UPDATED. Some pushes post a
 * notification whose content intent opens the tabs. The new-token path saves the registration once
 * the server call completes. The older receive action goes through a broadcast and a started
 * intent service before the same thread update.
 */
package co.rennozo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.rennozo.maintabs.ContactTabActivity;
import co.rennozo.models.ContactsArray;
import co.rennozo.models.ConvoMessage;
import co.rennozo.push.CatMessagingService;
import co.rennozo.utils.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    private static Intent push(String type, String... keyValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("push_type", type);
        // Takes keys and values in alternating pairs. An odd count makes keyValues[i + 1] run past
        // the end of the array.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return intent;
    }

    private static Intent messagePush(String contactId, String type) {
        // The fixed message id 901 is what the target response test reads back from the thread.
        return push(type, "contact_id", contactId, "message_id", "901",
                "msg_sent", "Cats sleep 16 hours a day.", "msg_date", "2026-12-15 20:00:00", "contact_name", "Nan");
    }

    private void deliver(Intent push) {
        // startCommand hands the push intent to the service, and idling runs any work it posted to
        // the main looper.
        Robolectric.buildService(CatMessagingService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification latestNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first active notification; each test posts at most one.
        return manager.getActiveNotifications()[0].getNotification();
    }

    private int contactOnTabs() throws Exception {
        serverUser("PUSHED", 10);
        call("action", "add_num", "uid", "PUSHED", "number", "5551230030", "name", "Nan");
        startToTabs();
        return ContactsArray.getAll().get(0).getID();
    }

    private boolean contactUpdateBroadcast() {
        // Scans every broadcast sent so far. A contacts update from any earlier step would also
        // count.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (ContactsArray.CONTACTS_UPDATED.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void messagePushNotifiesAndTheTabsShowIt() {
        deliver(push("message_push", "message_title", "Holiday facts", "message_body", "Xmas facts are here"));

        Notification notification = latestNotification();
        assertEquals("Holiday facts", shadowOf(notification).getContentTitle().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ContactTabActivity.class.getName(), opened.getComponent().getClassName());
        // Opening the tabs from the notification's intent shows the push's title as a dialog.
        Robolectric.buildActivity(ContactTabActivity.class, opened).setup();
        assertEquals("Holiday facts", latestDialogTitle());
    }

    @Test
    public void factSentPushIsAddedToTheThread() throws Exception {
        int id = contactOnTabs();

        deliver(messagePush(String.valueOf(id), "fact_sent_push"));

        ConvoMessage message = ContactsArray.getById(id).getMsgThread().get(0);
        assertEquals("Cats sleep 16 hours a day.", message.getMsg());
        assertTrue(contactUpdateBroadcast());
    }

    @Test
    public void targetResponsePushIsStoredAndNotified() throws Exception {
        int id = contactOnTabs();

        deliver(messagePush(String.valueOf(id), "target_response_push"));

        assertEquals(901, ContactsArray.getById(id).getMsgThread().get(0).getID());
        assertTrue(contactUpdateBroadcast());
        // The notification title is built from the push's contact_name.
        assertEquals("Nan responded!", shadowOf(latestNotification()).getContentTitle().toString());
    }

    @Test
    public void newTokenIsRegisteredWithTheServerAndSaved() throws Exception {
        serverUser("TOKENED", 10);

        Robolectric.buildService(CatMessagingService.class).create().get().onNewToken("token-42");

        // Polls until the server registration completes and the token is saved. The stored app
        // version is then checked against a fixed value.
        idleUntil(() -> "token-42".equals(Pref.getPropertyRegId()));
        assertEquals(45, Pref.getPropertyAppVersion());
    }

    @Test
    public void gcmPushesAreHandledLikeFirebaseOnes() throws Exception {
        int id = contactOnTabs();
        Intent gcm = messagePush(String.valueOf(id), "fact_sent_push")
                .setAction("com.google.android.c2dm.intent.RECEIVE");

        // The broadcast starts a service through its receiver. That service is then run by hand
        // with the very intent it was started with.
        app.sendBroadcast(gcm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(co.rennozo.oldpush.GcmIntentService.class, started).create().startCommand(0, 1);

        // The thread fills after handling finishes, so the test polls instead of checking at once.
        idleUntil(() -> !ContactsArray.getById(id).getMsgThread().isEmpty());
        assertEquals("Cats sleep 16 hours a day.", ContactsArray.getById(id).getMsgThread().get(0).getMsg());
    }
}
