/*
 * Exercises the SMS path with Robolectric's shadows of AlarmManager, SmsManager and
 * NotificationManager. activeContact() stores a contact as sending, with an armed alarm.
 * alarmSendsAndPhoneConfirms() fires that alarm, runs the SmsService it starts, and plays back the
 * sent reports. pdu() and textArrives() broadcast an incoming text the way the phone would. After
 * each step, contacts and messages are read back through fresh data sources. The tests cover
 * counting and saving a fact, counting a multipart text once, stopping at the total, replies from
 * known and unknown numbers, and rearming alarms on boot.
 */
package co.rennozo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import co.rennozo.databases.contacttable.ContactDataSource;
import co.rennozo.databases.messagetable.MessageDataSource;
import co.rennozo.enums.FactType;
import co.rennozo.models.Contact;
import co.rennozo.models.ConvoMessage;
import co.rennozo.sms.SmsService;
import co.rennozo.utils.Facts;
import co.rennozo.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsTest extends AppTestBase {

    /** A free contact saved as sending, with its alarm armed, as a saved card leaves it. */
    private int activeContact(String number, int total) {
        ContactDataSource source = new ContactDataSource(app);
        source.open();
        int id = source.createContact("Lu", number).getID();
        // The total set here caps how many facts the contact gets: with a total of 1,
        // sendingStopsAtTheTotal stops after the first.
        source.updateContact(id, 60, total, FactType.DOG, 1);
        Utils.startAlarm(app, id, 60);
        return id;
    }

    private Contact stored(int id) {
        ContactDataSource source = new ContactDataSource(app);
        source.open();
        return source.getContact(id);
    }

    private List<ConvoMessage> messages(int id) {
        MessageDataSource source = new MessageDataSource(app);
        source.open();
        return source.getAllMessagesForContact(id);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm goes off; the service it starts texts a fact; the phone reports the text sent. */
    private String alarmSendsAndPhoneConfirms() throws Exception {
        // Sending the alarm's PendingIntent fires it as the system would. The idle then lets the
        // receiver it reaches start the service.
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the service is built and run by hand
        // below.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SmsService.class.getName(), start.getComponent().getClassName());
        return serviceSendsAndPhoneConfirms(start);
    }

    /** The phone reports each part sent for which the service asked a report. */
    private String serviceSendsAndPhoneConfirms(Intent start) {
        // onHandleIntent is called directly on the test thread, so the text has been handed to
        // SmsManager before the next line reads it.
        Robolectric.buildIntentService(SmsService.class, start).create().get().onHandleIntent(start);

        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // Only parts with a non-null sent intent get a report. Each report goes out as an ordered
        // broadcast with RESULT_OK, so the app's receiver sees a successful send. The idle
        // delivers each report before the next is sent.
        for (PendingIntent report : sent.getSentIntents()) {
            if (report != null) {
                app.sendOrderedBroadcast(shadowOf(report).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Joining the parts gives back the whole text sent, which the tests compare with the fact
        // list and the stored message.
        return String.join("", sent.getParts());
    }

    @Test
    public void alarmSendsAFactOfTheContactsTypeAndCountsIt() throws Exception {
        int id = activeContact("5551230020", 3);

        String fact = alarmSendsAndPhoneConfirms();

        assertTrue(Arrays.asList(Facts.dog_facts).contains(fact));
        assertEquals("5551230020", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        // One confirmed send raises the count by one, and the contact stays active because only 1
        // of its 3 facts has gone.
        assertEquals(1, stored(id).getMsgsSent());
        assertEquals(fact, messages(id).get(0).getMsg());
        assertFalse(messages(id).get(0).getIsContact());
        assertTrue(stored(id).getIsActive());
    }

    @Test
    public void factTextedInSeveralPartsIsCountedAndSavedOnce() {
        int id = activeContact("5551230026", 3);
        // Picks a fact longer than 160 characters so it needs several parts. get() throws
        // NoSuchElementException if no dog fact is that long.
        String longFact = Arrays.stream(Facts.dog_facts).filter(fact -> fact.length() > 160).findFirst().get();

        serviceSendsAndPhoneConfirms(new Intent(app, SmsService.class)
                .putExtra("contact_id", id).putExtra("sms_message_key", longFact));

        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size() > 1);
        assertEquals(1, stored(id).getMsgsSent());
        // One saved message and a count of 1 show the parts were treated as a single fact.
        assertEquals(1, messages(id).size());
        assertEquals(longFact, messages(id).get(0).getMsg());
    }

    @Test
    public void sendingStopsAtTheTotal() throws Exception {
        int id = activeContact("5551230021", 1);

        alarmSendsAndPhoneConfirms();

        assertEquals(1, stored(id).getMsgsSent());
        // With a total of 1, the first sent fact reaches it, so the contact is stopped and its
        // alarm removed.
        assertFalse(stored(id).getIsActive());
        assertNull(alarms().getNextScheduledAlarm());
    }

    /** A GSM SMS-DELIVER PDU from an international number, its text in UCS-2. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // This is the count of digits, not bytes, so it is written before any padding.
        out.write(from.length());
        out.write(0x91);
        // Digits are written in swapped pairs, padded with F when the count is odd. For example,
        // "15551230022" becomes "15551230022F", and its first pair "15" is written as 0x51.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x08);
        out.writeBytes(new byte[]{0x62, 0x21, 0x51, 0x02, 0x00, 0x00, 0x00});
        // UTF-16BE gives two bytes per character here, so "stop texting me" becomes 30 bytes. The
        // length goes into a single byte, so the text must fit in 255 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }

    private void textArrives(String from, String text) {
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The message goes as an Object[] of byte arrays under the "pdus" extra, the shape the
        // platform's SMS_RECEIVED broadcast uses.
        received.putExtra("pdus", new Object[]{pdu(from, text)});
        app.sendBroadcast(received);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replyOfAnActiveContactIsStoredAndNotified() {
        // The contact is stored with exactly the digits the PDU carries as its sender.
        int id = activeContact("15551230022", 5);

        textArrives("15551230022", "stop texting me");

        ConvoMessage reply = messages(id).get(0);
        assertEquals("stop texting me", reply.getMsg());
        assertTrue(reply.getIsContact());
        assertTrue(reply.getIsUnread());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Lu responded!", shadowOf(notifications.getActiveNotifications()[0].getNotification())
                .getContentTitle().toString());
    }

    @Test
    public void replyFromAnUnknownNumberIsIgnored() {
        int id = activeContact("15551230023", 5);

        // This sender matches no stored contact, so the checks expect nothing saved and no
        // notification.
        textArrives("15559990000", "wrong number");

        assertTrue(messages(id).isEmpty());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void bootRearmsTheAlarmsOfActiveContacts() {
        int id = activeContact("5551230024", 5);
        ContactDataSource source = new ContactDataSource(app);
        source.open();
        // The second contact is never set sending, so only the first should get its alarm back.
        source.createContact("Mo", "5551230025");
        // The alarm is stopped first, so the one counted after the broadcast can only come from
        // the boot handling.
        Utils.stopAlarm(app, id);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        // The rearmed alarm's intent carries the contact id; -1 would mean the extra is missing.
        assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getIntExtra("contact_id", -1));
    }
}
