package bh

import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.session.Transaction

object m_2 {
    /** The latest transaction. */
    fun R(transactions: List<Transaction>): Transaction? = transactions.maxByOrNull { it.time }

    /** The STANDARD payment option, else the first. */
    fun I(paymentOptions: List<PaymentOption>): PaymentOption? =
        paymentOptions.firstOrNull { it.key == PaymentOption.PaymentOptionKeys.STANDARD.name } ?: paymentOptions.firstOrNull()
}
