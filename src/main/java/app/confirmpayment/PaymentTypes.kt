package app.confirmpayment

import io.parking.core.data.payments.PaymentOption.PaymentMethodTypes

private val SUPPORTED_PAYMENT_TYPES =
    listOf(PaymentMethodTypes.CREDIT_CARD, PaymentMethodTypes.PAYPAL, PaymentMethodTypes.GOOGLEPAY).map { it.name.lowercase() }

/** The payment types, of those given, that this app can pay with (credit_card, paypal, googlepay). */
fun filterPaymentTypes(types: List<String>): List<String> = types.filter { it in SUPPORTED_PAYMENT_TYPES }
