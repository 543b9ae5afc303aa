package io.parking.core.data.payments.cards

import org.threeten.bp.YearMonth
import util.AppClock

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
fun Card.isExpired(): Boolean = expiryPassed(expYear, expMonth)

fun expiryPassed(year: Int, month: Int): Boolean = YearMonth.of(year, month).isBefore(YearMonth.from(AppClock.now()))
