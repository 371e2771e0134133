package co.rennozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.rennozo.maintabs.ContactTabActivity;
import co.rennozo.models.ContactsArray;
import co.rennozo.utils.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WelcomeTest extends AppTestBase {

    @Test
    public void newInstallCreatesItsUserThenOpensTheTabs() throws Exception {
        Robolectric.buildActivity(RennoZoWelcomeActivity.class).setup();
        Intent next = nextStartedActivity();

        String uid = Pref.getUID();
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
        assertEquals("Anonymous (12)", tabs.getActionBar().getTabAt(0).getText().toString());
    }

    @Test
    public void messagePullFetchesAllThreadsAndBroadcasts() throws Exception {
        serverUser("PULLER", 10);
        int id = call("action", "add_num", "uid", "PULLER", "number", "5551230002", "name", "Bo")
                .get("contact").get("_id").asInt();
        startToTabs();
        server.receiveReply("5551230002", "who is this");

        boolean[] broadcast = new boolean[1];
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
}
