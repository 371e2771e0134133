/*
 * Handles an incoming SMS broadcast by loading active contacts and reassembling the message from
 * the broadcast's PDUs. If the sender matches a contact, the text is stored as a received message,
 * FREE_CONTACTS_UPDATED is broadcast so listeners can refresh, and a notification is posted. Texts
 * from numbers that match no active contact are ignored.
 */
package co.rennozo.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import co.rennozo.databases.contacttable.ContactDataSource;
import co.rennozo.databases.messagetable.MessageDataSource;
import co.rennozo.models.Contact;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Utils;

import java.util.List;

// This receives sms and saves, updates UI, and notifies user
public class SmsReceiveReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        // Grab all contacts from DB
        ContactDataSource cds = new ContactDataSource(context);
        cds.open();
        List<Contact> allContacts = cds.getAllActiveContacts();
        cds.close();
        
        final Bundle bundle = intent.getExtras();
        
        // With no active contacts nothing can match, so the PDUs are not parsed at all.
        if (bundle != null && !allContacts.isEmpty()) {
            
            final Object[] pdusObj = (Object[]) bundle.get("pdus");
            
            SmsMessage[] smsMsg = new SmsMessage[pdusObj.length];
            String fullMsgBody = "";
            String fullMsgNumber = "";
            
            // A long text arrives as several PDUs whose bodies are joined in order, e.g. parts
            // "Hello " and "there" give "Hello there". The sender address is taken from the last
            // PDU.
            for (int i = 0; i < smsMsg.length; i++) {
                smsMsg[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                
                fullMsgNumber = smsMsg[i].getOriginatingAddress();
                fullMsgBody += smsMsg[i].getMessageBody();
            }
            
            for (Contact contact : allContacts) {
                
                String contactNumber = contact.getNumber();
                
                // Matching is by substring, so a stored number without a country prefix still
                // matches a sender address that includes one. The first matching contact wins and
                // the method returns, so the message is saved and notified only once.
                if (fullMsgNumber.contains(contactNumber)) {
                    
                    CFLogger.i("SmsReceiveReceiver invoked, saving received sms");
                    
                    MessageDataSource mds = new MessageDataSource(context);
                    mds.open();
                    mds.createMessage(contact.getID(), fullMsgBody, true);
                    mds.close();
                    
                    sendBroadcast(context);
                    
                    Utils.messageReceivedNotification(context, contact.getID(),
                                                      contact.getName(),
                                                      fullMsgBody, true);
                    
                    return;
                }
            }
        }
    }
    
    private void sendBroadcast(Context context) {
        
        Intent intent = new Intent();
        intent.setAction(Constants.Broadcast.FREE_CONTACTS_UPDATED);
        context.sendBroadcast(intent);
        
    }
    
    
}
