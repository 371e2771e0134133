/*
 * Processes push payloads forwarded by GcmBroadcastReceiver on the IntentService worker thread.
 * onHandleIntent first goes foreground on O and later, then handleExtras reads "push_type" and
 * picks a handler: a plain notification, or a ConvoMessage that is stored in the shared
 * ContactsArray and announced with a contact-update broadcast. Both message handlers first fill
 * ContactsArray from the server, synchronously, when it is empty, so the message has a contact to
 * attach to.
 */
package co.rennozo.oldpush;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.rennozo.models.Contact;
import co.rennozo.models.ContactsArray;
import co.rennozo.models.ConvoMessage;
import co.rennozo.requests.ContactsRequest;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Utils;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super( "GcmIntentService" );
    }

    @Override public void onCreate() {
        super.onCreate();
        CFLogger.i( "GCM Service onCreate" );
    }

    @Override protected void onHandleIntent( Intent intent ) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            CFLogger.i( "start gcm service foreground" );
            // A service started with startForegroundService must call startForeground soon after
            // starting. It uses NOTIFICATION_ID 1 and the notification built by
            // Utils.serviceNotification.
            startForeground( NOTIFICATION_ID, Utils.serviceNotification( this ) );
        }
        handleExtras( intent.getExtras() );
        stopSelf();
    }

    private void handleExtras( Bundle extras ) {
        CFLogger.d( "Push Bundle:   ", extras.toString() );

        // Push types that match none of the three cases fall to default and are ignored.
        Constants.Push pushEnum = Constants.Push.fromString( extras.getString( "push_type" ) );

        switch ( pushEnum ) {
            case FactSent:
                Log.e( "CF", "fact sent" );
                factSentPush( extras );
                stopSelf();
                break;
            case TargetResponse:
                Log.e( "CF", "target response" );
                targetResponsePush( extras );
                break;
            case Message:
                Log.e( "CF", "message" );
                sendMessageNotif( extras );
                break;
            default:
                stopSelf();
                break;
        }
    }

    private void sendMessageNotif( Bundle extras ) {
        String title = extras.getString( "message_title" );
        String msg = extras.getString( "message_body" );
        Utils.generalNotification( GcmIntentService.this, title, msg );
    }

    private void factSentPush( final Bundle extras ) {
        // The ids arrive as strings, and Integer.valueOf throws NumberFormatException if either
        // key is missing or not numeric.
        final int msgId = Integer.valueOf( extras.getString( "message_id" ) );
        final int contactId = Integer.valueOf( extras.getString( "contact_id" ) );
        final String msg = extras.getString( "msg_sent" );
        final String date = extras.getString( "msg_date" );

        final ConvoMessage convoMsg = new ConvoMessage();
        convoMsg.setID( msgId );
        convoMsg.setContactId( contactId );
        // isContact is 0 here and 1 in targetResponsePush; it is the only field that differs
        // between the messages the two handlers build.
        convoMsg.setIsContact( 0 );
        convoMsg.setIsUnread( 1 );
        convoMsg.setMsg( msg );
        convoMsg.setTimeStamp( date );

        // The contacts request runs synchronously on this worker thread, so ContactsArray is
        // filled before setMessageForContact looks up contactId. Its callback is empty because
        // ContactsRequest.parse stores the results in ContactsArray itself.
        populateContactsIfNecessary();
        CFLogger.event( "Fact Sent Push", "CID: " + String.valueOf( contactId ) );

        ContactsArray.setMessageForContact( contactId, convoMsg );

        ContactsArray.sendContactUpdateBroadcast();
    }

    private void targetResponsePush( final Bundle extras ) {
        final int msgId = Integer.valueOf( extras.getString( "message_id" ) );
        final int contactId = Integer.valueOf( extras.getString( "contact_id" ) );
        final String msg = extras.getString( "msg_sent" );
        final String date = extras.getString( "msg_date" );

        final ConvoMessage convoMsg = new ConvoMessage();
        convoMsg.setID( msgId );
        convoMsg.setContactId( contactId );
        convoMsg.setIsContact( 1 );
        convoMsg.setIsUnread( 1 );
        convoMsg.setMsg( msg );
        convoMsg.setTimeStamp( date );

        Contact tempContact;
        populateContactsIfNecessary();
        // Only a contact already known after the refresh receives the message and the update
        // broadcast. For an unknown id, a placeholder Contact is built, a warning is logged and
        // nothing is stored.
        if ( ContactsArray.getById( contactId ) == null ) {
            tempContact = new Contact();
            tempContact.setName( "your target" );
            tempContact.setID( contactId );
            CFLogger.w( "Contact null in target response push" );
        } else {
            ContactsArray.setMessageForContact( contactId, convoMsg );
            ContactsArray.sendContactUpdateBroadcast();
        }

        Log.e( "CF", "trying ot show target response notif" );
    }

    /**
     * Fetches only when ContactsArray is empty, so a list that already holds any contact is never
     * refreshed here.
     */
    private static void populateContactsIfNecessary() {
        if ( ContactsArray.getAll().isEmpty() ) {
            new ContactsRequest( new IServerSuccess() {
                @Override
                public void invoke(GenericServerResponse response) {
                }
            } ).doRequestSync();
        }

    }
}
