/*
 * Runs the two conversation screens, one for server-backed contacts and one for local-database
 * contacts, against the fake server and Robolectric. Each test sets up messages first, through
 * server calls or the local data sources. It then builds the activity with a "contactId" extra and
 * reads the last rendered bubble. It then drives the screen's refresh paths: the refresh menu
 * item, the thread broadcast and the free-contacts broadcast. The shared helpers check the newest
 * bubble and the share menu. The later tests cover a contact that is missing from memory or absent
 * from the database.
 */
package co.rennozo;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import co.rennozo.activities.ContactConversation;
import co.rennozo.activities.FreeContactConversation;
import co.rennozo.databases.contacttable.ContactDataSource;
import co.rennozo.databases.messagetable.MessageDataSource;
import co.rennozo.models.ContactsArray;
import co.rennozo.requests.ContactsRequest;
import co.rennozo.requests.GetAllMessagesRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ConversationTest extends AppTestBase {

    /**
     * Reads the last laid-out row, not the last adapter item, so it sees the newest message only
     * while the list shows its bottom. It first idles until at least one row exists, because the
     * rows appear only after the adapter is filled.
     */
    private static String lastBubble(ListView list) {
        idleUntil(() -> list.getChildCount() > 0);
        return ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.body_text)).getText().toString();
    }

    /**
     * The 200 ms of main-looper time lets posted or delayed share work run before the next started
     * activity is checked for a chooser intent.
     */
    private void sharesAScreenshot(android.app.Activity conversation) {
        shadowOf(conversation).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Intent.ACTION_CHOOSER, nextStartedActivity().getAction());
    }

    @Test
    public void paidThreadIsShownMarkedReadRefreshedAndUpdatedLive() throws Exception {
        serverUser("TALKER", 10);
        // The reply arrives from this number, so it lands in the thread of the contact just added.
        // It becomes the only contact, which is why index 0 below is this contact.
        call("action", "add_num", "uid", "TALKER", "number", "5551230040", "name", "Oz");
        server.receiveReply("5551230040", "hello?");
        startToTabs();
        int id = ContactsArray.getAll().get(0).getID();

        ContactConversation conversation = Robolectric.buildActivity(ContactConversation.class,
                new Intent(app, ContactConversation.class).putExtra("contactId", id)).setup().get();
        ListView list = conversation.getListView();
        assertEquals("hello?", lastBubble(list));
        // Polls the server's copy of the thread until its first message is no longer unread. A
        // checked exception from call is rethrown as AssertionError because the lambda cannot
        // throw it.
        idleUntil(() -> {
            try {
                return call("action", "get_message_thread", "contact_id", String.valueOf(id)).get(0).get("is_unread").asInt() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The in-memory thread must agree with the server, so marking read updates both sides.
        assertFalse(ContactsArray.getById(id).getMsgThread().get(0).getIsUnread());

        // the screen tells new messages by the newest timestamp, in whole seconds
        Thread.sleep(1100);
        server.receiveReply("5551230040", "who is this");
        // The refresh menu item alone must pull "who is this"; the adapter then grows from one
        // message to two.
        shadowOf(conversation).clickMenuItem(R.id.action_refresh);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("who is this", lastBubble(list));

        Thread.sleep(1100);
        server.receiveReply("5551230040", "stop it");
        // A one-element array serves as a mutable flag that the callback lambda can set.
        boolean[] pulled = new boolean[1];
        // The pull runs outside the screen first; the broadcast then only has to make the screen
        // re-read what was pulled, giving the third item and a "Received" toast.
        new GetAllMessagesRequest(response -> pulled[0] = true, String.valueOf(id)).doRequest();
        idleUntil(() -> pulled[0]);
        app.sendBroadcast(new Intent(RennoZoWelcomeActivity.MESSAGE_THREAD_BROADCAST));
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Received", latestToast());

        sharesAScreenshot(conversation);
    }

    @Test
    public void freeThreadIsShownMarkedReadAndRefreshedOnUpdate() throws Exception {
        ContactDataSource contacts = new ContactDataSource(app);
        contacts.open();
        // The contact is created straight in the local database, so the free screen needs no
        // server.
        int id = contacts.createContact("Pi", "5551230041").getID();
        MessageDataSource messages = new MessageDataSource(app);
        messages.open();
        messages.createMessage(id, "A fact", false);
        // The last argument differs between the two messages. After opening, the second one is
        // read back as not unread, so the screen marks the thread read.
        messages.createMessage(id, "lol", true);

        FreeContactConversation conversation = Robolectric.buildActivity(FreeContactConversation.class,
                new Intent(app, FreeContactConversation.class).putExtra("contactId", id)).setup().get();
        ListView list = conversation.getListView();
        assertEquals("lol", lastBubble(list));
        assertFalse(messages.getAllMessagesForContact(id).get(1).getIsUnread());

        // Sleeping past a whole second keeps the third message's timestamp in a later second than
        // the first two.
        Thread.sleep(1100);
        messages.createMessage(id, "more facts please", true);
        // The action string is typed out here, so it has to match the one the free screen
        // registers for.
        app.sendBroadcast(new Intent("FREE_CONTACTS_UPDATED"));
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("more facts please", lastBubble(list));

        sharesAScreenshot(conversation);
    }

    @Test
    public void paidConversationOutlivesItsContactMissingFromMemory() throws Exception {
        serverUser("EARLY", 10);
        int id = call("action", "add_num", "uid", "EARLY", "number", "5551230042", "name", "Uma")
                .get("contact").get("_id").asInt();
        server.receiveReply("5551230042", "hi");

        // a message pull is broadcast while the screen still waits for the contacts
        ContactConversation conversation;
        // The monitor on server is held through activity setup, the broadcast and idling the main
        // looper. Any code that synchronizes on server waits until the broadcast has been handled.
        synchronized (server) {
            conversation = Robolectric.buildActivity(ContactConversation.class,
                    new Intent(app, ContactConversation.class).putExtra("contactId", id)).setup().get();
            app.sendBroadcast(new Intent(RennoZoWelcomeActivity.MESSAGE_THREAD_BROADCAST));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("hi", lastBubble(conversation.getListView()));

        // the contact is deleted elsewhere and the contacts reloaded; a refresh still ends
        call("action", "hide_contact", "uid", "EARLY", "_id", String.valueOf(id));
        boolean[] reloaded = new boolean[1];
        new ContactsRequest(response -> reloaded[0] = true).doRequest();
        idleUntil(() -> reloaded[0]);
        shadowOf(conversation).clickMenuItem(R.id.action_refresh);
        // The test passes once the latest dialog is no longer showing, so the refresh must close
        // it even though the contact is gone.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void freeConversationOfAMissingContactIgnoresRefresh() {
        // Id 404 is never created here, so the lookup fails at start and the toast is shown.
        FreeContactConversation conversation = Robolectric.buildActivity(FreeContactConversation.class,
                new Intent(app, FreeContactConversation.class).putExtra("contactId", 404)).setup().get();
        assertEquals("Contact not found. Please try again later.", latestToast());

        // No assertion follows; the test passes as long as refreshing a screen with no contact
        // throws nothing.
        shadowOf(conversation).clickMenuItem(R.id.action_refresh);
    }
}
