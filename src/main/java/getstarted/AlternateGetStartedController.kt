package getstarted

import android.os.Bundle
import com.passportparking.mobile.motu.R

/** Get started another way than by email (the other GetStartedType). */
class AlternateGetStartedController(args: Bundle) : GetStartedScreen(args, R.string.get_started_alternate) {
    companion object {
        fun newInstance(fbAvailable: Boolean) = AlternateGetStartedController(Bundle())
    }
}
