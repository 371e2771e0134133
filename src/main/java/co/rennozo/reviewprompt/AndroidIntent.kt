/*
 * Builds an e-mail intent that carries the recipient, subject and body.
 */
package co.rennozo.reviewprompt

import android.content.Intent
import android.net.Uri

object AndroidIntent {

    /**
     * An e-mail to [to] with [subject] and [body], answered only by e-mail apps.
     */
    @JvmStatic
    fun getEmailIntent(to: String, subject: String, body: String): Intent =
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
                    .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra(Intent.EXTRA_TEXT, body)
}
