/*
 * Handles the sent-result callback that SmsService attaches to the last part of each outgoing
 * text. On success it counts the send against the contact, then deactivates the contact and stops
 * its alarm once the count reaches the total. It also saves the text as a sent message and
 * broadcasts FREE_CONTACTS_UPDATED. Failure codes are only logged, so a failed send is neither
 * counted nor saved.
 */
package co.rennozo.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import co.rennozo.databases.contacttable.ContactDataSource;
import co.rennozo.databases.messagetable.MessageDataSource;
import co.rennozo.models.Contact;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Utils;

// This receives sms sent result (failed/succeeded), saves, and updates UI
public class SmsSentReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        switch (getResultCode()) {
            
            case Activity.RESULT_OK :
                CFLogger.i("SMS Sent");
                
                /********************************/
                /*       Update Database        */
                /********************************/
                
                int contactID = intent.getIntExtra("contact_id", -1);
                // The id and text are the extras SmsService put on the pending intent when it sent
                // the message.
                String message = intent.getStringExtra(Constants.Broadcast.SmsMessageKey);
                
                if (contactID != -1) {
                    
                    // analytics
                    Analytics.event(Analytics.Event.event_sms_sent);
                    
                    ContactDataSource cds = new ContactDataSource(context);
                    cds.open();
                    
                    // The returned contact is compared against its total. For example, if it
                    // reports 5 sent of a total of 5, then 5 >= 5 deactivates the contact and
                    // cancels its alarm, so no further sends are scheduled.
                    Contact contact = cds.incrementMsgsSent(contactID);
                    
                    if (contact != null && contact.getMsgsSent() >=
                            contact.getMsgsTotal()) {
                        
                        cds.deactivate(contactID);
                        
                        Utils.stopAlarm(context, contactID);
                        
                    } else if (contact == null) {
                        // This should never happen
                        CFLogger.w("Null contact in sms sent receiver", String.valueOf(contactID));
                    }
                    
                    // The contact store is closed before the message store is opened, so only one
                    // data source is held at a time.
                    cds.close();
                    
                    MessageDataSource mds = new MessageDataSource(context);
                    mds.open();
                    // The message is stored with the flag false, whereas SmsReceiveReceiver stores
                    // received texts with true.
                    mds.createMessage(contactID, message,false);
                    mds.close();
                    
                    sendBroadcast(context);
                    
                } else {
                    // this should never happen
                    CFLogger.w("SmsSentReceiver couldn't get contact id");
                }
                break;
            
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE :
                CFLogger.w("SMS generic failure");
                break;
            
            case SmsManager.RESULT_ERROR_NO_SERVICE :
                CFLogger.w("SMS no service");
                break;
            
            case SmsManager.RESULT_ERROR_NULL_PDU :
                CFLogger.w("SMS null PDU");
                break;
            
            case SmsManager.RESULT_ERROR_RADIO_OFF :
                CFLogger.w("SMS radio off");
                break;
            
        }
    }
    
    private void sendBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(Constants.Broadcast.FREE_CONTACTS_UPDATED);
        context.sendBroadcast(intent);
    }
    
}
