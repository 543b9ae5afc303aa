/*
 * Shows the get-started screen titled for email; newInstance uses an empty Bundle whatever
 * fbAvailable is.
 */
package getstarted

import android.os.Bundle
import com.passportparking.mobile.motu.R

/** Get started with an email address. */
class EmailGetStartedController(args: Bundle) : GetStartedScreen(args, R.string.get_started_email) {
    companion object {
        fun newInstance(fbAvailable: Boolean) = EmailGetStartedController(Bundle())
    }
}
