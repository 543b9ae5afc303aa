/*
 * Stateless helpers for session screens: colouring a span, trimming input, playing the branding
 * animation, hiding the keyboard, checking whether a session is still running, formatting spans of
 * time and registering subscriptions. isActive and the formatters compare OffsetDateTime instants,
 * so values with different offsets still compare correctly.
 */
package util

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.visa.SensoryBrandingView
import extensions.clicks
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.session.Session
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import reactive.CompositeSubscription
import reactive.Subscription
import reactive.Subject

object SessionUtils {
    fun applyColor(span: SpannableString, activity: Activity, colorRes: Int) {
        // The span covers the whole text, from 0 to its length, so an empty span gets a
        // zero-length range.
        span.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, colorRes)), 0, span.length, 0)
    }

    /** The trimmed text, or null when it is blank. */
    fun toText(editable: Editable): String? = editable.toString().trim().ifEmpty { null }

    /** Plays the card brand's sensory branding, then calls back. */
    fun playSensoryBranding(view: SensoryBrandingView, activity: Activity?, card: Card?, onComplete: () -> Unit) {
        view.visibility = View.VISIBLE
        // The view is visible only while the animation plays. It is hidden again in the completion
        // callback, before onComplete runs.
        view.play {
            view.visibility = View.GONE
            onComplete()
        }
    }

    fun hideKeyboard(view: View, activity: Activity) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * isAfter is strict, so a session whose end equals the current instant already counts as
     * inactive.
     */
    fun isActive(session: Session): Boolean = session.endTime.isAfter(AppClock.now())

    /** The time between two instants, in either order, as "2h 05m" or "45m". */
    fun formatTimeBetween(start: OffsetDateTime, context: Context, end: OffsetDateTime): String {
        // abs makes the argument order irrelevant, and toMinutes truncates. For example, 125
        // minutes 59 seconds becomes 125.
        val minutes = Duration.between(start, end).abs().toMinutes()
        // 125 minutes gives "2h 05m" and 59 gives "59m". Hours are not wrapped, so 1500 minutes
        // gives "25h 00m".
        return if (minutes >= 60) "%dh %02dm".format(minutes / 60, minutes % 60) else "${minutes}m"
    }

    /** The countdown to endTime as "h:mm:ss", never below zero. */
    fun formatRemaining(now: OffsetDateTime, context: Context, endTime: OffsetDateTime): String {
        // A past endTime clamps to 0 and shows 0:00:00. For example, 3725 seconds gives 1:02:05.
        // Hours grow past 24 rather than wrapping.
        val seconds = maxOf(0L, Duration.between(now, endTime).seconds)
        return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    fun addDisposable(disposables: CompositeSubscription, subscription: Subscription?) {
        // A null subscription is skipped instead of being added.
        subscription?.let { disposables.add(it) }
    }

    fun clicks(view: View): Subject<Unit> = view.clicks()
}
