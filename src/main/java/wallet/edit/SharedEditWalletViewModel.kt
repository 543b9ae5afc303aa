package wallet.edit

import androidx.lifecycle.ViewModel
import app.payment.PaymentItem

/** Activity-scoped: the payment method picked for the wallet being edited, and whether it changed. */
class SharedEditWalletViewModel : ViewModel() {
    private var paymentMethodRequest: PaymentItem? = null

    var isEdited = false
        private set

    fun setPaymentMethodRequest(item: PaymentItem?) {
        paymentMethodRequest = item
    }

    fun getPaymentMethodRequest(): PaymentItem? = paymentMethodRequest

    fun setIsEdited(edited: Boolean) {
        isEdited = edited
    }
}
