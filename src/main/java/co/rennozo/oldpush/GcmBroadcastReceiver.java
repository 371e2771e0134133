/*
 * Retargets each incoming push broadcast at GcmIntentService by setting that component on the same
 * intent, so the service gets the original extras, then reports RESULT_OK.
 */
package co.rennozo.oldpush;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        Log.e( "CF", "GCM receiver hit" );
        ComponentName comp = new ComponentName( context.getPackageName(), GcmIntentService.class.getName() );

        // From Android O the service is started with startForegroundService, which is why
        // GcmIntentService calls startForeground when it runs on those versions.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if ( intent != null ) {
                context.startForegroundService( intent.setComponent( comp ) );
            }
        } else {
            context.startService( (intent.setComponent( comp ) ) );
        }

        setResultCode( Activity.RESULT_OK );
    }
}
