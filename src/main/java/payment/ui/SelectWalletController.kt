/*
 * Lets the user pick a wallet offer for a quote as the payment method. Nothing is charged here: on
 * continue, the choice is recorded and the screen closes. loadWalletItems builds WalletItems from
 * the quote's offer options. showPaymentDetails fills the details view with a title, a wallet
 * line, an optional discount line and the total. Selection state is read from walletViewModel and
 * paymentSharedViewModel.
 */
package payment.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.error.ErrorMessage
import app.payment.PaymentItem
import app.res.ViewIds
import com.passportparking.mobile.motu.R
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getOfferOptions
import io.parking.core.ui.widgets.details.DetailsView
import io.parking.core.ui.widgets.payment.PaymentSelector
import androidx.lifecycle.Observer
import payment.ui.WalletList.WalletItem

class SelectWalletController(args: Bundle) : BaseWalletController(args) {

    override val screenTag: String
        get() = "select_wallet"

    public override val clickListener = View.OnClickListener { view ->
        handleContinue(args, view)
    }

    companion object {
        fun create(quoteId: Long?, fromCheckoutCardList: Boolean): SelectWalletController {
            val args = Bundle().apply {
                quoteId?.let { putLong("QUOTE_ID", it) }
                putBoolean("FROM_CHECKOUT_CARD_LIST", fromCheckoutCardList)
            }
            return SelectWalletController(args)
        }
    }

    /**
     * Shows an error when the selector has no payment item. Otherwise, only when both a selected
     * method and a selected wallet item exist, it calls selectPaymentMethod, sets the return flag
     * if FROM_CHECKOUT_CARD_LIST is true, and closes. If either is missing, the click does
     * nothing.
     */
    private fun handleContinue(args: Bundle, v: View?) {
        val paymentSelector = view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        val paymentItem: PaymentItem? = paymentSelector?.paymentItem

        if (paymentItem == null) {
            val message = resources?.getString(R.string.error_payment_type_required)
                ?: "Please select a valid payment type to continue"
            showError(ErrorMessage.create(message))
            return
        }

        val selectedMethod = walletViewModel.selectedMethodLiveData.value
        val walletItem = paymentSharedViewModel.selectedWalletItem
        if (selectedMethod != null && walletItem != null) {
            selectPaymentMethod(selectedMethod, walletItem)
            val fromCheckout = args.getBoolean("FROM_CHECKOUT_CARD_LIST")
            if (fromCheckout) {
                paymentSharedViewModel.setReturnedFromCheckout(true)
            }
            close()
        }
    }

    /**
     * Observes the quote by id and maps each offer option that has an offer to an OFFER-keyed
     * WalletItem. Items carry no selected method, a null offer name becomes a fixed default name,
     * and the quote is not stored.
     */
    override fun loadWalletItems(callback: (List<WalletItem>?, Quote?) -> Unit) {
        walletViewModel.getQuote(args.getLong("QUOTE_ID"))
            .observe(this, Observer<Quote> { quote ->
                if (quote == null) {
                    callback(null, quote)
                    return@Observer
                }

                val options = getOfferOptions(quote)
                val walletItems = mutableListOf<WalletItem>()

                options.forEach { option ->
                    val item: WalletItem? = option.offer?.let { offer ->
                        WalletItem(
                            id = offer.id,
                            key = PaymentOption.PaymentOptionKeys.OFFER.name,
                            currency = quote.currency,
                            balance = option.offerBalance,
                            cost = option.offerCost,
                            name = option.offer?.name ?: "Default Offer Name",
                            icon = null,
                            selected = null
                        )
                    }
                    if (item != null) walletItems.add(item)
                }
                callback(walletItems, quote)
            })
    }

    /**
     * Clears the details container first so repeated calls do not stack rows. Without a service
     * fee, the wallet line shows totalCost. With one, the wallet line shows the fee and a discount
     * line shows totalCost minus the fee. For example, total 25 with fee 20 gives wallet 20,
     * discount 5 and total 25.
     */
    override fun showPaymentDetails(view: View, currency: String, serviceFee: Float?, totalCost: Float) {
        view.findViewById<DetailsView>(ViewIds.detailsView)
            .findViewById<LinearLayout>(ViewIds.detailsContainer)
            .removeAllViews()

        val resources = view.resources
        val label = resources.getString(R.string.payment)
        val walletLabel = resources.getString(R.string.wallet_value)
        val discountLabel = resources.getString(R.string.discount)

        val totalItem = DetailsView.DetailItem(
            DetailsView.DetailType.TOTAL,
            DetailsView.DetailValue(totalCost, currency)
        )

        val chargeItem: DetailsView.DetailItem?
        var discountItem: DetailsView.DetailItem? = null
        if (serviceFee == null) {
            chargeItem = DetailsView.DetailItem(
                DetailsView.DetailType.FEE,
                walletLabel to DetailsView.DetailValue(totalCost, currency)
            )
        } else {
            val finalCost = totalCost - serviceFee
            chargeItem = DetailsView.DetailItem(
                DetailsView.DetailType.FEE,
                walletLabel to DetailsView.DetailValue(serviceFee, currency)
            )
            discountItem = DetailsView.DetailItem(
                DetailsView.DetailType.FEE,
                discountLabel to DetailsView.DetailValue(finalCost, currency)
            )
        }

        // listOfNotNull drops discountItem when no service fee was given, leaving title, wallet
        // line and total.
        val list = listOfNotNull(
            DetailsView.DetailItem(DetailsView.DetailType.TITLE, label),
            chargeItem,
            discountItem,
            totalItem
        )
        view.findViewById<DetailsView>(ViewIds.detailsView).detailItems = list
    }

    override fun bindWalletItems(view: View, walletItems: List<WalletItem>) {}

}
