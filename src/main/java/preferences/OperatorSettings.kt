package preferences

/** The parking operator's settings. */
data class OperatorSettings(val paymentMethodRequired: Boolean) {
    fun isPaymentMethodRequired() = paymentMethodRequired
}
