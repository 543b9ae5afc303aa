/*
 * A user's id, with an email and PayPal id that may be null.
 */
package io.parking.core.data.user

data class User(val id: Long, val email: String?, val paypalId: Long?)
