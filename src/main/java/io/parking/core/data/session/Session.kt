/*
 * Plain data classes for parking sessions: the zone, vehicle and space, the start and end times,
 * and the payment and transactions that go with them.
 */
package io.parking.core.data.session

import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

data class Vehicle(val id: Long, val nickname: String?, val licensePlateNumber: String?)

data class Space(val number: String?)

data class Transaction(val id: Long, val amount: Float, val currency: String, val time: OffsetDateTime)

/**
 * Fields after endTime default to null, so a session may carry no payment or transactions.
 */
data class Session(
    val id: Long,
    val zone: Zone,
    val vehicle: Vehicle?,
    val space: Space?,
    val startTime: OffsetDateTime,
    val endTime: OffsetDateTime,
    val purchasedEndTime: OffsetDateTime? = null,
    val card: Card? = null,
    val wallet: Wallet? = null,
    val thirdParty: String? = null,
    val transactions: List<Transaction>? = null
)
