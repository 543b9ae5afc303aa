package io.parking.core.data.zone

data class ZoneSettings(val extensionsEnabled: Boolean, val smsEnabled: Boolean)

/** A parking zone and its hourly rate, from the operator. */
data class Zone(
    val id: Long,
    val name: String,
    val number: String,
    val type: String,
    val timeZone: String,
    val currency: String,
    val hourlyRate: Float,
    val serviceFee: Float?,
    val commercial: Boolean,
    val settings: ZoneSettings
)
