package base

import analytics.Analytics
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.passportparking.mobile.motu.R

/** An androidx Fragment with the app's analytics and error display. */
abstract class BaseFragment : Fragment() {
    private val analytics = Analytics()

    fun getAnalytics(): Analytics = analytics

    fun showError() {
        Toast.makeText(requireContext(), R.string.error_generic, Toast.LENGTH_LONG).show()
    }
}
