package getstarted

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import base.BaseScreenFragment
import com.passportparking.mobile.motu.R

/** Get started with an email address. */
class EmailGetStartedController(args: Bundle) : BaseScreenFragment(args) {

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_get_started, container, false).apply {
            findViewById<TextView>(R.id.titleText).setText(R.string.get_started_email)
        }

    companion object {
        fun newInstance(fbAvailable: Boolean) = EmailGetStartedController(bundleOf(KEY_FB_AVAILABLE to fbAvailable))
    }
}

internal const val KEY_FB_AVAILABLE = "fbAvailable"
