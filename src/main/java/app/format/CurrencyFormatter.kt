package app.format

import android.content.Context
import androidx.core.os.ConfigurationCompat
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Money and times as the app shows them, in the device's locale. */
object CurrencyFormatter {
    private fun locale(context: Context): Locale =
        ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()

    /** e.g. 2.5f, "CAD" -> "CA$2.50" (symbol as the locale writes it). */
    fun format(amount: Float, currency: String, context: Context): String =
        NumberFormat.getCurrencyInstance(locale(context)).apply { this.currency = Currency.getInstance(currency) }
            .format(amount.toDouble())

    /** The time in the given zone, e.g. "10:05 AM on Mar 3". */
    fun formatZoned(time: OffsetDateTime, context: Context, zone: ZoneId): String =
        DateTimeFormatter.ofPattern("h:mm a 'on' MMM d", locale(context)).format(time.atZoneSameInstant(zone))
}
