/*
 * Runs on a worker thread for each start intent. It loads the contact named by the intent's id and
 * uses the intent's message, or otherwise a random fact chosen by the contact's fact type. It
 * sends that text as a multipart SMS while the contact's sent count is within its total. Once the
 * count is past the total, or the contact is missing, the contact is deactivated and its alarm
 * stopped instead. The sent-result PendingIntent carries the id and text to SmsSentReceiver, which
 * does the counting and saving, so this service never updates the count itself.
 */
package co.rennozo.sms;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;

import co.rennozo.databases.contacttable.ContactDataSource;
import co.rennozo.models.Contact;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Facts;
import co.rennozo.utils.Utils;

import java.util.ArrayList;

// This service sends out sms facts
public class SmsService extends IntentService {
    
    public SmsService() { super("Sms Service"); }
    
    @Override
    public void onCreate() {
        super.onCreate();
        CFLogger.i("SMS service onCreate");
    }
    
    @Override
    public void onStart(Intent intent, int startid) {
        // kept with the intent, so that handling it stops the service only if no later start waits
        intent.putExtra("start_id", startid);
        super.onStart(intent, startid);
    }
    
    @Override
    public void onHandleIntent(Intent intent) {
        
        // When the service was started with startForegroundService on Android O or later, it must
        // move itself to the foreground with a notification soon after, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CFLogger.i("start sms service foreground");
            startForeground(1, Utils.serviceNotification(this));
        }
        
        CFLogger.i("SmsService invoked, text will send now");
        
        /********************************/
        /*           Send Text          */
        /********************************/
        
        final int contactID = intent.getIntExtra("contact_id", -1);
        
        if (contactID != -1) {
            
            ContactDataSource cds = new ContactDataSource(this);
            cds.open();
            
            Contact contact = cds.getContact(contactID);
            
            String message = intent.getStringExtra(Constants.Broadcast.SmsMessageKey);
            
            // A non-empty message in the intent is sent as given, and only a missing or empty one
            // is replaced by a random fact. Any fact type other than DOG, SLOTH or XMAS falls back
            // to cat facts.
            if (contact != null && (message == null || message.isEmpty())) {
                
                // Pick random message
                switch (contact.getFactType()) {
                    case DOG:
                        int dog = Utils.randomNum(0,Facts.dog_facts.length-1);
                        message = Facts.dog_facts[dog];
                        break;
                    case SLOTH:
                        int sloth = Utils.randomNum(0,Facts.sloth_facts.length-1);
                        message = Facts.sloth_facts[sloth];
                        break;
                    case XMAS:
                        int xmas = Utils.randomNum(0,Facts.xmas_facts.length-1);
                        message = Facts.xmas_facts[xmas];
                        break;
                    default:
                        int cat = Utils.randomNum(0,Facts.cat_facts.length-1);
                        message = Facts.cat_facts[cat];
                }
            }
            
            // This check runs before SmsSentReceiver counts the current send, so the contact is
            // deactivated here only when its stored count is already above the total.
            if (contact != null && contact.getMsgsSent() <= contact.getMsgsTotal()) {
                
                sendSMS(contactID, contact.getNumber(), message);
                
            } else {
                
                if (contact == null) {
                    // this should never happen
                    CFLogger.w("Contact Null in SmsService", String.valueOf(contactID));
                }
                
                // This is also reached with a null contact, so an alarm whose id has no contact is
                // cancelled as well.
                cds.deactivate(contactID);
                
                // No more messages to send, get rid of the repeating alarm
                Utils.stopAlarm(this, contactID);
            }
            
            cds.close();
            
        } else {
            CFLogger.w("Couldn't get contact ID in SmsService");
        }
        
        stopSelf(intent.getIntExtra("start_id", -1));
    }
    
    private void sendSMS(int contactID, String phoneNumber, String message) {
        
        Intent pending = new Intent(this, SmsSentReceiver.class);
        pending.putExtra("contact_id", contactID);
        pending.putExtra(Constants.Broadcast.SmsMessageKey, message);
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        // The request code is the contact id, so each contact has its own PendingIntent.
        // FLAG_UPDATE_CURRENT makes a newer send for the same contact overwrite the id and text
        // extras of the pending one.
        PendingIntent sentPI = PendingIntent.getBroadcast(this,
                                                      contactID,
                                                          pending,
                                      PendingIntent.FLAG_UPDATE_CURRENT);
    
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(message);
            
            // sent callback on the last part only, so the text is counted and saved once
            for (int x = 0; x < parts.size(); x++) {
                // For example, a text split into three parts gives the list [null, null, sentPI].
                sentIntents.add(x, x == parts.size() - 1 ? sentPI : null);
            }
    
            // No delivery-report intents are passed for these sends.
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts,
                                                sentIntents, null);
            
            // analytics
            CFLogger.event("SMS sent", String.valueOf(contactID));
            
            
        } catch (Exception e) {
            // Any exception from splitting or sending is logged and swallowed, so onHandleIntent
            // still reaches stopSelf.
            CFLogger.e("SMS sending failed", e);
        }
    }
    
}
