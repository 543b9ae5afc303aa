package payments.list

import android.app.Activity
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.passportparking.mobile.motu.R
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.expiryPassed
import java.util.Locale

object CardListUtils {
    private val EXPIRY = Regex("(\\d{1,2})/(\\d{2}|\\d{4})")

    /**
     * True unless the expiry is "MM/YY" (or "MM/YYYY") naming a month from 1 to 12 that has not
     * passed yet. Two-digit years mean 20YY.
     */
    fun isExpirationInvalid(expiry: String): Boolean {
        val (month, year) = EXPIRY.matchEntire(expiry)?.destructured?.let { (m, y) ->
            m.toInt() to y.toInt().let { if (it < 100) 2000 + it else it }
        } ?: return true
        if (month !in 1..12) return true
        return expiryPassed(year, month)
    }

    /** A placeholder of its own colour for each brand that the server names, else the plain card. */
    fun getCardIcon(card: Card, activity: Activity): Drawable? = ContextCompat.getDrawable(
        activity,
        when (card.brand) {
            "visa" -> R.drawable.ic_card_visa
            "mastercard" -> R.drawable.ic_card_mastercard
            "amex" -> R.drawable.ic_card_amex
            else -> R.drawable.ic_card
        }
    )

    /** The card's expiry as "MM/YY". */
    fun formatExpiration(card: Card): String =
        String.format(Locale.ROOT, "%02d/%02d", card.expMonth, card.expYear % 100)
}
