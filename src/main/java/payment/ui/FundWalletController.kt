/*
 * Lets the user fund a wallet offer for a quote, then starts the parking session once the wallet
 * exists. loadWalletItems turns the quote's offer options into WalletItems and keeps the quote.
 * The fund button goes through handleFundClick to proceedWithSelectedMethod, which picks a flow by
 * the selected method's type. A Google Pay result comes back through onActivityResult, which
 * tokenizes and then creates the wallet the same way. Each wallet creation is watched by
 * walletObserver; on success it shows the funded balance and, two seconds later, starts the
 * session and closes the screen.
 */
package payment.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import app.confirmpayment.BaseConfirmPaymentFragment.PaymentError
import app.error.ErrorMessage
import app.info.AppInfoProvider
import app.format.CurrencyFormatter
import app.payment.PaymentItem
import app.payment.method.CardPaymentItem
import app.payment.method.CardPaymentMethod
import app.payment.method.WalletPaymentMethod
import app.res.ViewIds
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.motu.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getOfferAcceptedCards
import io.parking.core.data.quote.getOfferOptions
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import org.json.JSONException
import org.json.JSONObject
import payment.ui.WalletList.WalletItem

/**
 * The quote id and the checkout flag are read from the args Bundle that create fills.
 */
class FundWalletController(args: Bundle) : BaseWalletController(args) {

    override val screenTag: String
        get() = "purchase_wallet"

    /**
     * One shared observer for every createWalletForItem call, so all three creation paths end in
     * onWalletResource.
     */
    private val walletObserver = Observer<Resource<Wallet>> { resource ->
        onWalletResource(resource)
    }

    public override val clickListener = View.OnClickListener { v ->
        handleFundClick(v)
    }

    /**
     * Set only by loadWalletItems once the quote loads. Until then, the CardPaymentMethod branch
     * does nothing because of its let.
     */
    private var quote: Quote? = null

    companion object {
        /**
         * When quoteId is null, no QUOTE_ID key is stored, so a later args.getLong("QUOTE_ID")
         * returns Bundle's default of 0.
         */
        fun create(quoteId: Long?, fromCheckoutCardList: Boolean): FundWalletController {
            val args = Bundle().apply {
                quoteId?.let { putLong("QUOTE_ID", it) }
                putBoolean("FROM_CHECKOUT_CARD_LIST", fromCheckoutCardList)
            }
            return FundWalletController(args)
        }
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        val appbar = view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar)
        appbar.title = ""
        val paymentSelector = view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        // Relabels the text inside the payment selector with the funding_source string.
        paymentSelector.findViewById<TextView>(ViewIds.fundingSourceText).setText(R.string.funding_source)
    }

    /**
     * Returns silently without a bound view, a selected method in walletViewModel or a selected
     * wallet item in the shared model. A selector without a payment item shows an error instead.
     */
    private fun handleFundClick(v: View?) {
        val view = view ?: return

        val selectedMethod = walletViewModel.selectedMethodLiveData.value
        val selectedWalletItem = paymentSharedViewModel.selectedWalletItem

        if (selectedMethod == null || selectedWalletItem == null) {
            return
        }

        val paymentSelector = view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        if (paymentSelector?.paymentItem == null) {
            // Uses a fixed English message when resources is null.
            val message = resources?.getString(R.string.error_payment_type_required)
                ?: "Please select a valid payment type to continue"
            showError(ErrorMessage.create(message))
            return
        }

        proceedWithSelectedMethod(view, selectedMethod, selectedWalletItem)
    }

    /**
     * The resource status drives the spinner. LOADING shows it. SUCCESS with data hides it and
     * shows the result. ERROR hides it, sets extendingSession to true and closes the screen. A
     * SUCCESS with null data, or one that arrives after the view is gone, changes nothing.
     */
    private fun onWalletResource(resource: Resource<Wallet>) {

        when (resource.status) {
            Status.SUCCESS -> {
                view?.let { view ->
                    resource.data?.let { wallet ->
                        view.findViewById<ProgressBar>(ViewIds.loading).visibility = View.GONE
                        showFundedSuccess(view, wallet)
                    }
                }
            }

            Status.ERROR -> {
                view?.findViewById<ProgressBar>(ViewIds.loading)?.visibility = View.GONE
                sessionInfo.extendingSession.value = true
                close()
            }

            Status.LOADING -> {
                view?.findViewById<ProgressBar>(ViewIds.loading)?.visibility = View.VISIBLE
            }

        }
    }

    private fun showFundedSuccess(view: View, wallet: Wallet) {
        val successImage = view.findViewById<ImageView>(ViewIds.successImage)
        successImage.visibility = View.VISIBLE

        // The walletFunded view is made visible here and gets the wallet_funded string, filled
        // with the formatted balance, a few lines below.
        val amountView = view.findViewById<TextView>(ViewIds.walletFunded)
        amountView.visibility = View.VISIBLE

        // Set balance text
        val balance = wallet.balance
        val currency = wallet.offer.currency
        val formattedText = CurrencyFormatter.format(balance, currency, activity!!)
        val balanceView = view.findViewById<TextView>(ViewIds.balanceText)
        balanceView.text = formattedText

        view.findViewById<TextView>(ViewIds.walletFunded).text =
            resources?.getString(R.string.wallet_funded, formattedText)

        // Only when the screen was opened with FROM_CHECKOUT_CARD_LIST true does it mark
        // setReturnedFromCheckout on the shared model before the session starts.
        val fromCheckoutCardList = args.getBoolean("FROM_CHECKOUT_CARD_LIST")
        if (fromCheckoutCardList) {
            paymentSharedViewModel.setReturnedFromCheckout(true)
        }

        // Waits 2000 ms on the main thread, keeping the success views on screen, before
        // submitWalletFunding starts the session.
        Handler(Looper.getMainLooper()).postDelayed({
            submitWalletFunding()
        }, 2000L)

    }

    /**
     * Starts the session for the quote id in args, with allowPayment true and no sessionInfo. A
     * missing zone name or zone number becomes an empty string. The number is the space number,
     * else the licence plate, else empty. autoExtend defaults to true when unset. The screen
     * closes right after.
     */
    private fun submitWalletFunding() {
        navigationHandler.startSession(
            id = args.getLong("QUOTE_ID"),
            sessionInfo = null,
            router = router,
            zone = sessionInfo.zone?.name ?: "",
            number = sessionInfo.space?.number ?: sessionInfo.vehicle?.licensePlateNumber ?: "",
            zoneNumber = sessionInfo.zone?.number ?: "",
            autoExtend = sessionInfo.autoExtend ?: true,
            appInfo = AppInfoProvider(activity!!).getAppInfo(),
            allowPayment = true
        )
        close()
    }

    /**
     * Sets the button to loading, then hides the selector, button, app bar and fund container so
     * the user cannot choose another method or press fund again while the wallet is created.
     */
    private fun showProcessingState(view: View) {
        view.findViewById<LoadingButton>(ViewIds.confirmButton).setLoading(true)
        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).visibility = View.GONE
        view.findViewById<LoadingButton>(ViewIds.confirmButton).visibility = View.INVISIBLE
        view.findViewById<View>(ViewIds.appBar).visibility = View.INVISIBLE
        view.findViewById<LinearLayout>(ViewIds.fundWalletContainer).visibility = View.GONE
    }

    /**
     * Picks the flow by the runtime type of method, checked in order: CardPaymentMethod,
     * CardPaymentItem, WalletPaymentMethod. A method matching none of these reports an unknown
     * payment and closes the screen.
     */
    private fun proceedWithSelectedMethod(
        view: View,
        method: PaymentItem,
        walletItem: WalletItem
    ) {

        when (method) {
            is CardPaymentMethod -> {
                quote?.let {
                    val cards = getOfferAcceptedCards(it)
                    // Charges the initial charge of the first offer option, or 20 when that offer
                    // or its initial charge is missing. first() needs the quote to have at least
                    // one offer option.
                    val offerOption = getOfferOptions(it).first()
                    val offer = offerOption.offer
                    val amount = offer?.initialCharge?.value ?: 20f
                    processCardPayment(
                        amount,
                        it.currency,
                        regionalSettings.countryCode.uppercase(),
                        cards
                    )
                }
            }

            is CardPaymentItem -> {
                showProcessingState(view)
                // The wallet item's cost is passed as both amount and total.
                walletViewModel.createWalletForItem(
                    walletItem.id, method, walletItem.cost, walletItem.cost
                ).observe(this, walletObserver)
            }

            is WalletPaymentMethod -> {
                // An id of 0 skips wallet creation. It opens checkout for the current quote
                // instead, with both flags true and a null id if the quote has not loaded.
                if (method.id != 0L) {
                    showProcessingState(view)
                    walletViewModel.createWalletForItem(
                        walletItem.id, method, walletItem.cost, walletItem.cost
                    ).observe(this, walletObserver)
                } else {
                    navigationHandler.openCheckoutForQuote(
                        router, quote?.id, true, true
                    )
                }
            }

            else -> {
                handleUnknownPayment()
                close()
            }
        }
    }

    /**
     * Left empty, so this screen binds no wallet item rows.
     */
    override fun bindWalletItems(view: View, walletItems: List<WalletItem>) {}

    /**
     * Only request code 111 is handled. On RESULT_OK it reads
     * paymentMethodData.tokenizationData.token from the PaymentData JSON and tokenizes it through
     * the shared model. A missing intent or missing payment data ends quietly. A JSON shape
     * without those keys shows the payment-failed message. Other result codes, such as a cancel,
     * do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when (requestCode) {
            // Google Pay payment result
            111 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    val data = intent ?: return
                    try {
                        val paymentData = PaymentData.getFromIntent(data)
                        val json = paymentData?.toJson() ?: return
                        val token = JSONObject(json)
                            .getJSONObject("paymentMethodData")
                            .getJSONObject("tokenizationData")
                            .getString("token")

                        paymentSharedViewModel
                            .tokenize(token)
                            .onSuccess {
                                // The wallet is created only if the view, the shared model's
                                // payment item and the wallet item all still exist when tokenizing
                                // succeeds. This path reads paymentSharedViewModel.paymentItem,
                                // not the walletViewModel selection used by the button.
                                val v = view
                                val method = paymentSharedViewModel.paymentItem.getValue()
                                val walletItem = paymentSharedViewModel.selectedWalletItem
                                if (v != null && method != null && walletItem != null) {
                                    showProcessingState(v)
                                    walletViewModel.createWalletForItem(
                                        walletItem.id, method, walletItem.cost, walletItem.cost
                                    ).observe(this, walletObserver)
                                }
                            }

                    } catch (e: JSONException) {
                        showErrorMessage(PaymentError.PAYMENT_FAILED.errorString)
                    }
                }

                // payment error reported by Google Pay
                AutoResolveHelper.RESULT_ERROR -> showErrorMessage(PaymentError.PAYMENT_FAILED.errorString)
            }
        }
    }

    /**
     * Observes the quote by id, so the callback runs again on each emission. A null quote reports
     * (null, null). Otherwise the quote is stored, and each offer option that has an offer becomes
     * an OFFER-keyed WalletItem with the option's balance and cost and the currently selected
     * method. Options without an offer are dropped.
     */
    override fun loadWalletItems(callback: (items: List<WalletItem>?, quote: Quote?) -> Unit) {
        walletViewModel.getQuote(args.getLong("QUOTE_ID"))
            .observe(this, Observer<Quote> { quote ->
                if (quote == null) {
                    callback(null, quote)
                    return@Observer
                }
                this.quote = quote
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
                            name = offer.name,
                            icon = null,
                            selected = walletViewModel.selectedMethodLiveData.value
                        )
                    }
                    if (item != null) {
                        walletItems.add(item)
                    }
                }
                callback(walletItems, quote)
            })
    }

    /**
     * Shows the fund container. totalCost, formatted in currency, is both the walletFunded text
     * and the argument of the wallet_text sentence. serviceFee is not used on this screen.
     */
    override fun showPaymentDetails(view: View, currency: String, serviceFee: Float?, totalCost: Float) {
        val fundWalletContainer = view.findViewById<LinearLayout>(ViewIds.fundWalletContainer)
        fundWalletContainer.visibility = View.VISIBLE
        val amount = CurrencyFormatter.format(totalCost, currency, activity!!)
        val walletText = resources?.getString(R.string.wallet_text, amount)
        view.findViewById<TextView>(ViewIds.walletFunded).text = amount
        view.findViewById<TextView>(ViewIds.walletText).text = walletText
        view.findViewById<TextView>(ViewIds.fundTitle).text =
            resources?.getString(R.string.wallet_fund)

        // Renames the confirm button with wallet_fund_confirm. The button's inner text view may be
        // null, in which case nothing is set.
        view.findViewById<LoadingButton>(ViewIds.confirmButton).button?.text =
            resources?.getString(R.string.wallet_fund_confirm)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_new_wallet_only, container, false)
    }

}
