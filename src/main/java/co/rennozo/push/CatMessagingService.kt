/*
 * Handles Firebase Cloud Messaging data pushes by reading the push_type field and routing each
 * push to one of three branches: message pushes show a general notification, fact-sent pushes
 * store a message on a contact, and target-response pushes store the message when the contact is
 * known and then notify. A shared map extension builds a ConvoMessage from the payload for the
 * last two branches. The companion uploads new registration tokens and saves them locally only
 * after the upload succeeds. It also reads message-push fields from Intent extras.
 */
package co.rennozo.push

import android.content.Intent
import co.rennozo.models.ContactsArray
import co.rennozo.models.ConvoMessage
import co.rennozo.utils.CFLogger
import co.rennozo.utils.Pref
import co.rennozo.utils.Utils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CatMessagingService : FirebaseMessagingService() {

    /**
     * Each constant carries the exact string sent under push_type, and matching is done on that
     * string rather than on the enum name.
     */
    enum class PushType(val pushTypeString: String) {
        MESSAGE(PUSH_MESSAGE),
        FACT_SENT(PUSH_FACT_SENT),
        TARGET_RESPONSE(PUSH_TARGET_RESPONSE)
    }

    /**
     * Returns null when nothing matches, e.g. "fact_sent_push" gives FACT_SENT but "FACT_SENT"
     * gives null.
     */
    private fun String.toPushType(): PushType? = PushType.values().firstOrNull { it.pushTypeString == this }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        CFLogger.d("Message data payload: ${remoteMessage?.data}")

        val data = remoteMessage?.data
        if (data == null) {
            CFLogger.w("Null data received in push")
            return
        }
        // A missing push_type key and an unknown value both end up null, so the push is dropped
        // with only a warning.
        val pushType = data[PUSH_TYPE]?.toPushType()
        if (pushType == null) {
            CFLogger.w("Invalid push type")
            return
        }

        when (pushType) {
            PushType.MESSAGE -> {
                CFLogger.d("Message push received")
                val title = data[MESSAGE_TITLE]
                val body = data[MESSAGE_BODY]
                // ifNotNull returns Unit when both values are present and null otherwise, so the
                // elvis warning runs only when the title or body is missing.
                ifNotNull(title, body) { pushTitle: String, pushBody: String ->
                    CFLogger.i("Trying to show message received notif")
                    Utils.generalNotification(this, pushTitle, pushBody)
                } ?: CFLogger.w("No title or body supplied")
            }
            PushType.FACT_SENT -> {
                // Pushes are ignored when no contacts are stored locally, and this check happens
                // before the payload is parsed.
                val contactList = ContactsArray.getAll()
                if (contactList.isEmpty()) {
                    CFLogger.i("Contacts were empty in fact sent push")
                    return
                }

                val convoMessage = data.toConvoMessage()

                // If parsing fails, toConvoMessage has already logged an error and nothing is
                // stored or broadcast.
                convoMessage?.let {
                    CFLogger.event("Fact Sent Push", "CID: ${it.contactId}")
                    ContactsArray.setMessageForContact(it.contactId, it)
                    ContactsArray.sendContactUpdateBroadcast()
                }
            }
            PushType.TARGET_RESPONSE -> {
                val convoMessage = data.toConvoMessage()

                convoMessage?.let { message ->
                    val contactName = data[CONTACT_NAME]
                    val contactId = message.contactId
                    val contact = ContactsArray.getById(contactId)
                    // The contact from getById is checked against the full list; if it is absent,
                    // storage is skipped but the notification below is still shown.
                    if (contact !in ContactsArray.getAll()) {
                        CFLogger.w("Couldn't find target response contact in push received")
                    } else {
                        ContactsArray.setMessageForContact(contactId, message)
                        ContactsArray.sendContactUpdateBroadcast()
                    }
                    CFLogger.i("Trying to show target response notif")
                    // The contact name is optional in the payload, so "your target" is used when
                    // it is missing.
                    Utils.messageReceivedNotification(this, contactId, contactName ?: "your target", message.msg, false)
                }
            }
        }
    }

    /**
     * Extracts a ConvoMessage from the push data.
     */
    private fun Map<String, String>.toConvoMessage(): ConvoMessage? {
        val cidStr = get(CONTACT_ID)
        val cid = cidStr?.toIntOrNull()

        val idStr = get(MESSAGE_ID)
        val id = idStr?.toIntOrNull()

        val sent = get(MESSAGE_SENT)
        val date = get(MESSAGE_DATE)

        // All four fields must be present and both ids must parse as Int, e.g. contact_id "12abc"
        // gives a null cid and rejects the whole message. Built messages are always flagged as
        // from the contact and unread.
        return if (cid != null && id != null && sent != null && date != null) {
            val message = ConvoMessage()
            message.setID(id)
            message.setContactId(cid)
            message.setMsg(sent)
            message.setTimeStamp(date)
            message.setIsContact(1)
            message.setIsUnread(1)
            message
        } else {
            CFLogger.e(TAG, Throwable("Not all ConvoMessage data valid in push"))
            null
        }
    }

    /**
     * Each refreshed token goes through the same upload-then-save path as any other caller.
     */
    override fun onNewToken(token: String) = updateRegId(token)

    companion object {

        // Pref is written only in the success callback, so a failed upload keeps the previously
        // saved reg id and app version.
        fun updateRegId(regId: String?) {
            if (regId != null) {
                Requester.updateToken(regId, {
                    CFLogger.d(it.toString())
                    val appVersion = Utils.getAppVersion()
                    CFLogger.d("Saving regId on app version ", appVersion.toString())
                    Pref.setPropertyRegId(regId)
                    Pref.setPropertyAppVersion(appVersion)
                }, {
                    CFLogger.e(TAG, it)
                })
            } else {
                CFLogger.e(TAG, Throwable("Null reg id passed in."))
            }
        }

        // Returns false when the Intent has no extras or when push_type is anything other than the
        // message push string.
        @JvmStatic
        fun Intent.isMessagePush(): Boolean {
            return extras?.getString(PUSH_TYPE) == PushType.MESSAGE.pushTypeString
        }

        @JvmStatic
        fun Intent.getMessagePushTitle(): String? {
            return extras?.getString(MESSAGE_TITLE)
        }

        @JvmStatic
        fun Intent.getMessagePushBody(): String? {
            return extras?.getString(MESSAGE_BODY)
        }

        private const val TAG = "COOL"

        /* Push data field keys */
        private const val PUSH_TYPE = "push_type"

        private const val CONTACT_ID = "contact_id"
        private const val MESSAGE_ID = "message_id"
        private const val MESSAGE_SENT = "msg_sent"
        private const val MESSAGE_DATE = "msg_date"

        /** This field can be blank, so it won't be used for verification */
        private const val CONTACT_NAME = "contact_name"

        private const val IS_CONTACT = "is_contact"
        private const val IS_UNREAD = "is_unread"

        /* Constants representing push types */
        private const val PUSH_MESSAGE = "message_push"
        private const val MESSAGE_TITLE = "message_title"
        private const val MESSAGE_BODY = "message_body"

        private const val PUSH_FACT_SENT = "fact_sent_push"

        private const val PUSH_TARGET_RESPONSE = "target_response_push"

    }
}

/**
 * Returns Unit when both values are non-null and the block has run, or null otherwise, which lets
 * callers chain ?: for the missing case.
 */
inline fun <A, B, R : Unit> ifNotNull(a: A?, b: B?, code: (A, B) -> R): Unit? = if (a != null && b != null) code(a, b) else null
