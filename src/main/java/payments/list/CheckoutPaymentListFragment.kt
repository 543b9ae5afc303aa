package payments.list

import android.os.Bundle
import app.confirmpayment.BaseConfirmPaymentFragment
import app.confirmpayment.PaymentOptionEvent
import app.confirmpayment.PaymentOptionEvent.Type
import app.payment.method.CardPaymentItem
import app.payment.method.WalletPaymentItem
import com.passportparking.mobile.motu.R
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.getValidWallets
import io.parking.core.data.wallet.Wallet
import util.plusAssign

/**
 * The payment list opened from the confirm screen (its target controller): a card, Google Pay or
 * a wallet that the quote accepts becomes that screen's payment, and the list returns to it.
 */
class CheckoutPaymentListFragment(args: Bundle) : PaymentListFragment(args) {

    override fun initAdapter() {
        adapter = PaymentListAdapter(activity, args.getParcelable(KEY_SELECTED_METHOD))
        disposables += adapter.getPaymentsFromAdapter().subscribe { onPaymentChosen(it) }
    }

    private fun onPaymentChosen(event: PaymentOptionEvent) {
        val confirm = targetController as? BaseConfirmPaymentFragment ?: return
        val payment = confirm.paymentSharedViewModel
        when (event.type) {
            Type.CARD -> (event.data as Card).let {
                payment.selectPaymentItem(CardPaymentItem(it))
                payment.selectCard(it)
            }
            Type.GOOGLEPAY -> confirm.onPaymentTypeSelected(getString(R.string.google_pay), false)
            Type.WALLET -> (event.data as Wallet).takeIf { it.id in confirm.viewModel.quote.value?.getValidWallets().orEmpty() }
                ?.let {
                    payment.selectPaymentItem(WalletPaymentItem(it))
                    payment.selectWallet(it)
                } ?: return
            Type.PAYPAL -> return navigationHandler.openPaypalDetails(router)
        }
        // A card added before no longer comes back selected over this choice.
        payment.setCardAdded(false)
        closeScreen()
    }
}
