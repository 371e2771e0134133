/*
 * Covers the free tab of the contacts screen, whose contacts are kept in the local database and
 * sent facts as phone SMS. Each test signs in a user and switches to tab 1. Adding a contact goes
 * through the permission activity, which must grant both SMS permissions before the contact picker
 * result is handled. Cards are then read from the tab's list. They are checked against the
 * database, the alarm manager and the SMS service the app starts. The swipe helper synthesizes
 * touch events to open a card's back side.
 */
package co.rennozo;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.rennozo.databases.contacttable.ContactDataSource;
import co.rennozo.maintabs.ContactTabActivity;
import co.rennozo.models.Contact;
import co.rennozo.sms.SmsService;
import co.rennozo.utils.Pref;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FreeContactsTest extends AppTestBase {

    private ContactTabActivity freeTab() throws Exception {
        // The user gets 5 facts, yet the free tab's counter shows a fixed sign instead of that
        // count.
        serverUser("FREE", 5);
        ContactTabActivity tabs = startToTabs();
        // Tab 1 is the free tab; idling lets the tab switch and its list setup finish before a
        // test touches it.
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    /** The add-contact action on the free tab: the SMS permission is asked and granted. */
    private void clickAddWithSmsPermission(ContactTabActivity tabs) {
        // The add action starts the permission activity; the test builds that activity itself from
        // the started intent.
        shadowOf(tabs).clickMenuItem(R.id.action_add_contact);
        Intent dexter = nextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        ActivityController<DexterActivity> asking = Robolectric.buildActivity(DexterActivity.class, dexter).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(asking.get()).getLastRequestedPermission();
        // Compared as sets, so the order in which the two permissions are requested does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("android.permission.SEND_SMS", "android.permission.RECEIVE_SMS")),
                new HashSet<>(Arrays.asList(request.requestedPermissions)));
        // Permissions are granted on the application shadow before the result callback runs, so
        // any permission check made from that callback sees them granted.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        asking.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Tearing the permission activity down and idling delivers the result back to the tab
        // before the picker step.
        asking.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addFreeContact(ContactTabActivity tabs, String name, String number) {
        clickAddWithSmsPermission(tabs);
        pickContact(tabs, name, number);
    }

    private static View card(ContactTabActivity tabs) {
        ListView list = tabs.findViewById(R.id.contact_list);
        // Returns the first row once the list has laid out one. Only one contact exists in these
        // tests.
        idleUntil(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private List<Contact> storedActive() {
        ContactDataSource source = new ContactDataSource(app);
        source.open();
        // Reads the database directly, so it shows what was saved, not what the list displays.
        return source.getAllActiveContacts();
    }

    @Test
    public void bothTabsOpen() throws Exception {
        ContactTabActivity tabs = freeTab();

        assertEquals("\u221e", ((TextView) tabs.findViewById(R.id.facts_left)).getText().toString());
        // Both tab clicks are logged: the paid tab when the tabs open and the free tab on
        // selecting tab 1.
        assertTrue(analyticsLogged("click_tab_paid"));
        assertTrue(analyticsLogged("click_tab_free"));
        // The menu is built by hand through onCreateOptionsMenu and onPrepareOptionsMenu, so the
        // visibility seen is what the free tab sets when preparing.
        RoboMenu menu = new RoboMenu(tabs);
        tabs.onCreateOptionsMenu(menu);
        tabs.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_refresh).isVisible());
    }

    @Test
    public void pickedContactBecomesAnOpenedNewCard() throws Exception {
        ContactTabActivity tabs = freeTab();

        addFreeContact(tabs, "Ivy", "(555) 123-0010");

        View row = card(tabs);
        assertEquals("Ivy", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        // A new unsaved card shows the save label on its state button.
        assertEquals(app.getString(R.string.save), ((TextView) row.findViewById(R.id.state_btn)).getText().toString());
        // One second of looper time lets the card's flip finish. After that the back side is shown
        // and the front hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, row.findViewById(R.id.back).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.front).getVisibility());
    }

    @Test
    public void failedPickLogsItsReason() throws Exception {
        ContactTabActivity tabs = freeTab();
        clickAddWithSmsPermission(tabs);

        Intent pick = pickerRequest(tabs);
        // A cancelled picker result with no data is the failure case under test.
        shadowOf(tabs).receiveResult(pick, android.app.Activity.RESULT_CANCELED, null);

        assertTrue(analyticsLogged("error_contact_add"));
        // The reason is read from the bundle of the last logged analytics event. It is checked
        // right after the error event, so it must be the last event logged.
        assertEquals("pick_cancelled", com.google.firebase.analytics.FirebaseAnalytics.getInstance(app)
                .events.get(com.google.firebase.analytics.FirebaseAnalytics.getInstance(app).events.size() - 1)
                .second.getString("contact_fail_reason"));
        assertEquals(app.getString(R.string.contact_pick_failed), latestToast());
    }

    @Test
    public void savedCardIsStoredArmedAndSendsItsIntro() throws Exception {
        ContactTabActivity tabs = freeTab();
        addFreeContact(tabs, "Jo", "5551230011");
        View row = card(tabs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Sets the fact amount to 7 before saving. Clicking state_btn afterwards stores 7 as the
        // contact's message total.
        chooseAmount(row, 7);
        card(tabs).findViewById(R.id.state_btn).performClick();

        List<Contact> active = storedActive();
        assertEquals(1, active.size());
        assertEquals(7, active.get(0).getMsgsTotal());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The repeating alarm fires every 30 minutes: 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());

        Intent intro = shadowOf(app).getNextStartedService();
        assertEquals(SmsService.class.getName(), intro.getComponent().getClassName());
        // The intent service is built from the started intent and run by hand, since nothing else
        // would run it in the test.
        SmsService service = Robolectric.buildIntentService(SmsService.class, intro).create().get();
        service.onHandleIntent(intro);
        // A long intro is sent as a multipart SMS, so its parts are joined before the prefix
        // check.
        String sent = String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
        assertEquals("5551230011", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(sent, sent.startsWith("Thanks for signing up for Cat Facts! You will now receive fun facts about CATS"));
    }

    @Test
    public void swipedOpenCardIsDeleted() throws Exception {
        ContactTabActivity tabs = freeTab();
        addFreeContact(tabs, "Kai", "5551230012");
        ListView list = tabs.findViewById(R.id.contact_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Saves with the default amount, which closes the card. The id is taken from the database
        // now because the row is deleted below.
        card(tabs).findViewById(R.id.state_btn).performClick();
        int id = storedActive().get(0).getID();

        assertEquals(View.GONE, card(tabs).findViewById(R.id.back).getVisibility());
        // A saved card is closed. Only the swipe opens it again and exposes the delete button.
        swipe(list);
        assertEquals(View.VISIBLE, card(tabs).findViewById(R.id.back).getVisibility());
        card(tabs).findViewById(R.id.delete_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ContactDataSource source = new ContactDataSource(app);
        source.open();
        // Deleting removes the database row, empties the list and leaves no alarm scheduled.
        assertNull(source.getContact(id));
        assertEquals(0, list.getAdapter().getCount());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    private static void swipe(ListView list) {
        // All events share one down time t. They are stamped 10 ms apart, from a press at x 10
        // through moves at 120 and 240 to the release, all at the row's vertical middle.
        long t = SystemClock.uptimeMillis();
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 240, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 240, y, 0));
        // Idling runs whatever the list posted in reaction to the gesture before the caller checks
        // the card.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
