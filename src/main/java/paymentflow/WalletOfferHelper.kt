package paymentflow

import android.view.View
import app.confirmpayment.BaseConfirmPaymentFragment
import app.payment.PaymentItem
import app.res.ViewIds
import com.bluelinelabs.conductor.RouterTransaction
import io.parking.core.data.quote.getOfferOptions
import io.parking.core.data.quote.isWalletOnly
import payment.ui.FundWalletController
import payment.ui.SelectWalletController

object WalletOfferHelper {
    /**
     * Shows the new-wallet view when the quote sells wallet offers, else hides it. A tap opens
     * the wallet funding screen for a wallet-only quote, else the wallet offer choice.
     */
    fun showWalletOffers(fragment: BaseConfirmPaymentFragment, item: PaymentItem?) {
        val quote = fragment.viewModel.quote.value ?: return
        val newWallet = fragment.view?.findViewById<View>(ViewIds.newWallet) ?: return
        newWallet.visibility = if (getOfferOptions(quote).isEmpty()) View.GONE else View.VISIBLE
        newWallet.setOnClickListener {
            val screen = if (quote.isWalletOnly()) {
                FundWalletController.create(quote.id, true)
            } else {
                SelectWalletController.create(quote.id, true)
            }
            fragment.router.pushController(RouterTransaction.with(screen))
        }
    }
}
