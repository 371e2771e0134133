/*
 * Turns an alarm broadcast into a start of SmsService for the contact id carried in the intent,
 * forwarding that id under the same "contact_id" key.
 */
package co.rennozo.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import co.rennozo.utils.CFLogger;

// This receives the alarm and starts the service
public class SmsAlarmReceiver extends BroadcastReceiver {
    
    // this fires every time the alarm goes off
    @Override
    public void onReceive(Context context, Intent intent) {
        
        CFLogger.i("SmsAlarmReceiver invoked");
        
        // -1 is the sentinel for a missing extra, and no service is started in that case.
        int contactID = intent.getIntExtra("contact_id", -1);
        
        if (contactID != -1) {
            
            CFLogger.i("Starting SmsService in background");
            Intent smsBackgroundIntent = new Intent(context, SmsService.class);
            smsBackgroundIntent.putExtra("contact_id", contactID);
            
            // From Android O on, the service is started with startForegroundService, and
            // SmsService then calls startForeground in onHandleIntent to meet the requirement that
            // call brings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(smsBackgroundIntent);
            } else {
                context.startService(smsBackgroundIntent);
            }
            
        } else {
            // this should never happen
            CFLogger.w("SmsService not started. Couldn't get contact id from intent");
        }
    }
    
}
