package io.parking.core.data.wallet

import java.io.Serializable

data class Charge(val value: Float) : Serializable

/** A wallet offer: paying initialCharge funds a wallet with balance. */
data class Offer(
    val id: Long,
    val name: String,
    val currency: String,
    val initialCharge: Charge?,
    val balance: Float
) : Serializable

data class Wallet(
    val id: Long,
    val balance: Float,
    val offer: Offer,
    val autoRecharge: Boolean,
    val rechargeAmount: Float,
    val paymentMethodKey: String? = null
) : Serializable
