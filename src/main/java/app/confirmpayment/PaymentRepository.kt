package app.confirmpayment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.payment.PaymentItem
import app.payment.method.CardPaymentMethod
import com.passportparking.mobile.motu.R
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import payment.ui.WalletList

/**
 * The payment chosen on the screens of one activity (confirm payment, the payment list, the card
 * and wallet screens): the selected item, card and wallet, and the flags passed between them.
 */
class PaymentRepository : ViewModel() {
    val paymentItem = MutableLiveData<PaymentItem>()
    val newCard = MutableLiveData<Card>()
    val cardAdded = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<Int>()
    /** true once the user tapped pay on another screen: the confirm screen then submits. */
    val readyToSubmit = MutableLiveData<Boolean>()
    val returnedFromCheckout = MutableLiveData<Boolean>()
    private val redirectedFromWallet = MutableLiveData<Boolean>()

    var selectedCard: Card? = null
        private set
    var selectedWallet: Wallet? = null
        private set
    var selectedWalletItem: WalletList.WalletItem? = null

    fun selectPaymentItem(item: PaymentItem) {
        paymentItem.value = item
    }

    fun setPaymentMethodRequest(item: PaymentItem) = selectPaymentItem(item)

    /** Forgets the payment chosen for an earlier quote, a wallet offer picked for it included. */
    fun clearPaymentItem() {
        paymentItem.value = null
        selectedWalletItem = null
        returnedFromCheckout.value = false
    }

    fun selectCard(card: Card) {
        selectedCard = card
        newCard.value = card
    }

    fun setCardPayment(card: Card) = selectCard(card)

    fun setCardAdded(added: Boolean) {
        cardAdded.value = added
    }

    fun selectWallet(wallet: Wallet) {
        selectedWallet = wallet
    }

    fun setIsTappedOnPay(tapped: Boolean) {
        readyToSubmit.value = tapped
    }

    fun setIsRedirectedFromWallet(redirected: Boolean) {
        redirectedFromWallet.value = redirected
    }

    fun getIsRedirectedFromWallet(): LiveData<Boolean> = redirectedFromWallet

    fun setReturnedFromCheckout(returned: Boolean) {
        returnedFromCheckout.value = returned
    }

    /** Selects the Google Pay token as the payment item; an empty token is no payment. */
    fun tokenize(token: String): Result<PaymentItem> =
        if (token.isEmpty()) {
            Result.failure(IllegalArgumentException("Empty Google Pay token"))
        } else {
            Result.success(CardPaymentMethod(token).also { selectPaymentItem(it) })
        }

    fun setGooglePayToken(token: String) {
        tokenize(token).onFailure { errorMessage.value = R.string.error_payment_failed }
    }
}
