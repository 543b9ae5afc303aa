package io.parking.core.data.payments

import io.parking.core.data.wallet.Offer

/**
 * One way to pay a quote. A STANDARD option pays the total with one of its payment types; an
 * OFFER option buys a wallet offer (offerCost) worth offerBalance; a WALLET option pays from a
 * stored wallet.
 */
data class PaymentOption(
    val key: String,
    val total: Float,
    val serviceFee: Float? = null,
    val paymentTypes: List<String> = emptyList(),
    val cards: List<String> = emptyList(),
    val offer: Offer? = null,
    val offerBalance: Float = 0f,
    val offerCost: Float = 0f,
    val walletId: Long? = null
) {
    enum class PaymentOptionKeys { STANDARD, OFFER, WALLET }

    enum class PaymentMethodTypes { CREDIT_CARD, PAYPAL, GOOGLEPAY, WALLET }
}
