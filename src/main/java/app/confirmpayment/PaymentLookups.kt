/*
 * Picks from lists the server returns: the transaction with the greatest time, and the payment
 * option used to price a quote. Both return null on an empty list.
 */
package app.confirmpayment

import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.session.Transaction

object PaymentLookups {
    /** The latest transaction. */
    fun latestTransaction(transactions: List<Transaction>): Transaction? = transactions.maxByOrNull { it.time }

    /** The STANDARD payment option, else the first. */
    fun standardOption(paymentOptions: List<PaymentOption>): PaymentOption? =
        paymentOptions.firstOrNull { it.key == PaymentOption.PaymentOptionKeys.STANDARD.name } ?: paymentOptions.firstOrNull()
}
