package app.confirmpayment

/**
 * A tap on one way to pay in the payment list: a card (data: the Card), a wallet (the Wallet),
 * PayPal (the user's PayPal id, a Long) or Google Pay (no data).
 */
class PaymentOptionEvent(val type: Type, val data: Any?) {
    enum class Type { CARD, WALLET, PAYPAL, GOOGLEPAY }
}
