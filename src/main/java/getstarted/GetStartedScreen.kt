package getstarted

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import base.BaseScreenFragment
import com.passportparking.mobile.motu.R

/** A get-started screen: its title says which way the user gets started. */
abstract class GetStartedScreen(args: Bundle, private val title: Int) : BaseScreenFragment(args) {
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_get_started, container, false).apply {
            findViewById<TextView>(R.id.titleText).setText(title)
        }
}
