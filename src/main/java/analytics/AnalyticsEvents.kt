/*
 * Packs a paid transaction's details, or a failed request's details, into a Bundle and hands it to
 * Analytics.logEvent under an event name.
 */
package analytics

import android.os.Bundle
import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import io.parking.core.data.session.Transaction

/** The payment events the app logs. */
object AnalyticsEvents {
    fun logTransaction(analytics: Analytics, session: Session, transaction: Transaction) =
        analytics.logEvent("transaction", Bundle().apply {
            putLong("session_id", session.id)
            putLong("transaction_id", transaction.id)
            putFloat("amount", transaction.amount)
            putString("currency", transaction.currency)
        })

    fun logError(analytics: Analytics, name: String, resource: Resource<*>) =
        analytics.logEvent(name, Bundle().apply {
            // A resource with no error object sends no code, so the event then carries only the
            // message.
            resource.error?.let { putInt("code", it.code) }
            putString("message", resource.message)
        })
}
