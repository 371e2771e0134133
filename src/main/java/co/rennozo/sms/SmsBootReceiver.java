/*
 * Rebuilds the per-contact alarms after a device boot by reading every active contact from the
 * database and scheduling one alarm per contact with that contact's interval.
 */
package co.rennozo.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.rennozo.databases.contacttable.ContactDataSource;
import co.rennozo.models.Contact;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Utils;

import java.util.List;

// Restart the sms alarms on boot.
public class SmsBootReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        CFLogger.s("SmsBootReceiver invoked, configuring AlarmManager");
        
        // Grab all contacts from DB
        ContactDataSource dataSource = new ContactDataSource(context);
        dataSource.open();
        List<Contact> contacts = dataSource.getAllActiveContacts();
        // The data source is closed before any alarm is scheduled because only the loaded list is
        // needed, and an empty list schedules nothing.
        dataSource.close();
        
        // Setup Alarm for each contact
        for (Contact contact : contacts) {
            int contactID = contact.getID();
            int interval = contact.getInterval();
            
            Utils.startAlarm(context, contactID, interval);
        }
    }
    
}
