package io.parking.core.data.payments.cards

import org.threeten.bp.YearMonth

/** A stored card: its last digits, brand, expiry, postal code and nickname. */
data class Card(
    val id: Long,
    val tail: String,
    val brand: String,
    val expMonth: Int,
    val expYear: Int,
    val postalCode: String,
    val name: String?
) : java.io.Serializable

/** A card expires at the end of its expiry month. */
fun Card.isExpired(): Boolean =
    YearMonth.of(expYear, expMonth).isBefore(YearMonth.now())
