package theme

import android.content.Context
import androidx.core.content.ContextCompat
import com.passportparking.mobile.motu.R

object ThemeResolver {
    /** The screen's accent colour: the primary colour for a commercial zone, else the accent. */
    fun resolveColor(context: Context, commercial: Boolean): Int =
        ContextCompat.getColor(context, if (commercial) R.color.colorPrimary else R.color.colorAccent)
}
