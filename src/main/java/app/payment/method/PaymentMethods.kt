package app.payment.method

import app.payment.PaymentItem
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import java.io.Serializable

/** A stored card. */
class CardPaymentItem(val card: Card) : PaymentItem("credit_card", card.id.toString())

/** A card tokenized by Google Pay; an empty nonce marks Google Pay before it has answered. */
class CardPaymentMethod(val nonce: String) : PaymentItem("googlepay", nonce)

/** A PayPal account, by its id; 0 means none linked yet. */
class WalletPaymentMethod(val id: Long) : PaymentItem("paypal", id.toString())

/** A stored wallet; nonce is the token that a wallet flow produced, empty until then. */
class WalletPaymentItem(val wallet: Wallet, val nonce: String = "") : PaymentItem("wallet", wallet.id.toString())

data class PurchaseData(val gPayToken: String?) : Serializable

/** A Google Pay payment with its purchase data. */
class GooglePayItem(val purchaseData: PurchaseData?) : PaymentItem("googlepay", purchaseData?.gPayToken ?: "")
