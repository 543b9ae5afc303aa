package io.parking.core.data.quote

import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.PaymentOption.PaymentOptionKeys
import org.threeten.bp.OffsetDateTime

/** The server's price for parking in a zone for a duration, with the ways it can be paid. */
data class Quote(
    val id: Long,
    val zoneId: Long,
    val zoneName: String,
    val zoneNumber: String,
    val vehicleId: Long?,
    val spaceNumber: String?,
    val currency: String,
    val startTime: OffsetDateTime,
    val endTime: OffsetDateTime,
    val passportIsMerchantOfRecord: Boolean,
    val paymentOptions: List<PaymentOption>?
)

private fun Quote.optionsWithKey(key: PaymentOptionKeys) =
    paymentOptions.orEmpty().filter { it.key == key.name }

fun getOfferOptions(quote: Quote): List<PaymentOption> = quote.optionsWithKey(PaymentOptionKeys.OFFER)

/** The card brands that the quote's offers accept. */
fun getOfferAcceptedCards(quote: Quote): List<String> = getOfferOptions(quote).flatMap { it.cards }.distinct()

fun Quote.getAcceptedPaymentTypes(): List<String> =
    optionsWithKey(PaymentOptionKeys.STANDARD).flatMap { it.paymentTypes }.distinct()

fun Quote.getAllAcceptedOfferPaymentTypes(): List<String> =
    (getAcceptedPaymentTypes() + getOfferOptions(this).flatMap { it.paymentTypes }).distinct()

fun Quote.getAcceptedPaymentMethods(): List<String>? =
    paymentOptions?.flatMap { it.paymentTypes }?.distinct()

/** The ids of the user's wallets that can pay this quote. */
fun Quote.getValidWallets(): List<Long> = optionsWithKey(PaymentOptionKeys.WALLET).mapNotNull { it.walletId }

/** The keys of the quote's wallet-related options (OFFER, WALLET) that it holds. */
fun Quote.getWalletFlags(): List<String> =
    paymentOptions.orEmpty().map { it.key }.filter { it != PaymentOptionKeys.STANDARD.name }.distinct()

/** A quote that only wallet offers or wallets can pay. */
fun Quote.isWalletOnly(): Boolean =
    !paymentOptions.isNullOrEmpty() && optionsWithKey(PaymentOptionKeys.STANDARD).isEmpty()
