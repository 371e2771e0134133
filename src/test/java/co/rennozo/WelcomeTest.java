/*
 * Checks what RennoZoWelcomeActivity does at start against the test server. A new install gets a
 * generated uid and a server user. A returning user's contacts are loaded before
 * ContactTabActivity opens. A timer keeps pulling message threads and broadcasting
 * MESSAGE_THREAD_BROADCAST. Thread sets taken before and after a start show which pool and Timer
 * threads the start added, so the tests can check that those threads end. Users, contacts and
 * replies are set up on the server before each start, since the start reads them.
 */
package co.rennozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.rennozo.maintabs.ContactTabActivity;
import co.rennozo.models.ContactsArray;
import co.rennozo.requests.GetAllMessagesRequest;
import co.rennozo.utils.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WelcomeTest extends AppTestBase {

    @Test
    public void newInstallCreatesItsUserThenOpensTheTabs() throws Exception {
        Robolectric.buildActivity(RennoZoWelcomeActivity.class).setup();
        Intent next = nextStartedActivity();

        String uid = Pref.getUID();
        // The uid is 32 upper-case hex characters, and a new user starts with 5 facts.
        assertTrue(uid.matches("[0-9A-F]{32}"));
        assertEquals(5, call("action", "get_nums", "uid", uid).get("total_msgs").asInt());
        assertEquals(ContactTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, ContactsArray.getUserTotalMsgs());
    }

    @Test
    public void returningUserLoadsContactsThenOpensTheTabs() throws Exception {
        serverUser("RETURNING", 12);
        call("action", "add_num", "uid", "RETURNING", "number", "5551230001", "name", "Ada");

        ContactTabActivity tabs = startToTabs();

        assertEquals(1, ContactsArray.getAll().size());
        assertEquals("Ada", ContactsArray.getAll().get(0).getName());
        assertFalse(tabs.getIntent().getBooleanExtra("show_error", true));
        // The tab title joins the name with the user's total, 12 here.
        assertEquals("Anonymous (12)", tabs.getActionBar().getTabAt(0).getText().toString());
    }

    /** Live threads by name: requests run on pools named pool-N-thread-M, the message pull on Timer-N. */
    private static Set<Thread> threads(String namePattern) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().matches(namePattern)).collect(Collectors.toSet());
    }

    @Test
    public void startUpLeavesNoRequestThreadsBehind() throws Exception {
        serverUser("TIDY", 10);
        Set<Thread> before = threads("pool-\\d+-thread-\\d+");

        startToTabs();

        // Waits until every pool thread alive now was already alive before the start, which means
        // the start's own request threads have ended.
        idleUntil(() -> before.containsAll(threads("pool-\\d+-thread-\\d+")));
    }

    @Test
    public void messagePullFetchesAllThreadsAndBroadcasts() throws Exception {
        serverUser("PULLER", 10);
        // The server's add_num answer carries the new contact's id, which is later used to look
        // the contact up in ContactsArray.
        int id = call("action", "add_num", "uid", "PULLER", "number", "5551230002", "name", "Bo")
                .get("contact").get("_id").asInt();
        startToTabs();
        server.receiveReply("5551230002", "who is this");

        boolean[] broadcast = new boolean[1];
        // The flag is an array so the anonymous receiver can set it. Any thread broadcast sets it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = true;
            }
        }, new IntentFilter(RennoZoWelcomeActivity.MESSAGE_THREAD_BROADCAST));

        // the first pull comes 3 s after the start
        idleUntil(() -> broadcast[0]);
        assertEquals("who is this", ContactsArray.getById(id).getMsgThread().get(0).getMsg());
    }

    @Test
    public void pullAnsweredForADeletedContactStillFillsTheOthers() throws Exception {
        serverUser("PRUNER", 10);
        int kept = call("action", "add_num", "uid", "PRUNER", "number", "5551230003", "name", "Cal")
                .get("contact").get("_id").asInt();
        int deleted = call("action", "add_num", "uid", "PRUNER", "number", "5551230004", "name", "Dee")
                .get("contact").get("_id").asInt();
        server.receiveReply("5551230003", "hey");
        server.receiveReply("5551230004", "bye");
        // The contact is hidden on the server before the start, so the loaded list holds only the
        // kept contact.
        call("action", "hide_contact", "uid", "PRUNER", "_id", String.valueOf(deleted));
        startToTabs();

        // a pull sent while the deleted contact was still listed
        boolean[] pulled = new boolean[1];
        // The request names both ids, the deleted one first. The kept contact must still be filled
        // even though the app no longer lists the first id.
        new GetAllMessagesRequest(response -> pulled[0] = true, deleted + "," + kept).doRequest();
        idleUntil(() -> pulled[0]);
        assertEquals("hey", ContactsArray.getById(kept).getMsgThread().get(0).getMsg());
    }

    @Test
    public void closedWelcomeScreenStopsPullingMessages() throws Exception {
        serverUser("CLOSER", 10);
        Set<Thread> before = threads("Timer-\\d+");
        ActivityController<RennoZoWelcomeActivity> welcome = Robolectric.buildActivity(RennoZoWelcomeActivity.class).setup();
        nextStartedActivity();
        Set<Thread> pull = threads("Timer-\\d+");
        pull.removeAll(before);
        // Exactly one new Timer thread shows that the start began a single message pull.
        assertEquals(1, pull.size());

        welcome.pause().stop().destroy();

        // Destroying the welcome activity must end that timer thread.
        idleUntil(() -> pull.stream().noneMatch(Thread::isAlive));
    }
}
