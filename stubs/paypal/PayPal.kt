// PayPal (billing) stand-in: billing isn't rebuilt, so it answers unpaid (not approved).
package paypal

import android.content.Context

object PayPal {
    fun requestBillingAgreement(context: Context): Boolean = false
}
