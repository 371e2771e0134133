/*
 * Sets up the app at start: it initializes Utils, subscribes to the all topic, and, once Pref
 * reports a UID as set, may request a Firebase instance ID token for
 * CatMessagingService.updateRegId. MultiDex is installed in attachBaseContext, which runs before
 * onCreate.
 */
package co.rennozo.utils

import android.content.Context
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import co.rennozo.push.CatMessagingService
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

class CatApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(applicationContext)
        initFcm()
    }

    private fun initFcm() {
        val messaging = FirebaseMessaging.getInstance()
        // This subscription runs on every start, whether or not a user is logged in; a failure is
        // only logged and is not retried.
        messaging.subscribeToTopic(TOPIC_ALL).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                CFLogger.w("Subscribing to all topic failed")
            }
        }

        if (!Pref.isSet(Pref.getUID())) {
            return
        }

        // Fetch a fresh token when none is stored or it was stored by an older app version
        val regId = Pref.getPropertyRegId()
        // For example, a stored id with version 45 returns here, while a blank id or version 44
        // goes on to fetch a new token.
        if (!regId.isNullOrBlank() && Pref.getPropertyAppVersion() > 44)
            return

        val instance = FirebaseInstanceId.getInstance()
        instance.instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        CFLogger.e("getInstanceId failed", task.exception)
                        return@OnCompleteListener
                    }
                    // The token is null when the task result is null, and it is passed on
                    // unchanged.
                    CatMessagingService.updateRegId(task.result?.token)
                })
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {

        private const val TOPIC_ALL = "all"
        private const val TOPIC_DEBUG = "debug"

        private fun testToast(message: String) {
        }
    }
}
