/*
 * Builds a wallet-purchase screen whose data come from the subclass. onViewBound asks
 * loadWalletItems for the offers and quote, keeps the quote for fee lookups and fills sessionInfo
 * from it. A tap on an offer stores it in the shared PaymentRepository and has the subclass show
 * its cost and fee. The payment method lives in two activity-scoped view models, so the choice is
 * visible to the checkout and confirm screens and survives view recreation.
 */
package payment.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import app.confirmpayment.PaymentRepository
import app.error.ErrorMessage
import app.payment.PaymentItem
import app.payment.method.CardPaymentItem
import app.res.ViewIds
import base.BaseScreenFragment
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.motu.R
import di.Injector
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getOfferOptions
import io.parking.core.data.session.Space
import io.parking.core.data.session.Vehicle
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import logging.Logger
import navigation.NavigationHandler
import payment.ui.WalletList.WalletItem
import java.util.Locale

/**
 * A wallet screen for a quote: it lists the quote's wallet offers (loadWalletItems), lets the
 * user pick one and the method to pay with, and shows the picked offer (showPaymentDetails).
 * The confirm button runs the subclass's clickListener.
 */
abstract class BaseWalletController(args: Bundle) : BaseScreenFragment(args) {

    /**
     * Returned as the screen name by getScreenName.
     */
    abstract val screenTag: String

    protected abstract val clickListener: View.OnClickListener

    /**
     * items may be null, which lists nothing; a null quote shows the generic error but still lists
     * the items.
     */
    abstract fun loadWalletItems(callback: (items: List<WalletItem>?, quote: Quote?) -> Unit)

    /**
     * Called after the list is filled, only while the fragment still has a view.
     */
    abstract fun bindWalletItems(view: View, walletItems: List<WalletItem>)

    /**
     * serviceFee is null when no quote loaded or no offer option matches the picked item's id.
     */
    abstract fun showPaymentDetails(view: View, currency: String, serviceFee: Float?, totalCost: Float)

    /** The method being picked on this screen (activity-scoped, like the checkout's). */
    val walletViewModel: WalletViewModel by lazy {
        // Created on first use; the cast throws if the activity is not a FragmentActivity.
        ViewModelProvider(activity as FragmentActivity, Injector.graph.viewModelFactory).get(WalletViewModel::class.java)
    }

    /** The checkout's payment state, shared with the confirm-payment screen. */
    val paymentSharedViewModel: PaymentRepository by lazy {
        ViewModelProvider(activity as FragmentActivity, Injector.graph.viewModelFactory).get(PaymentRepository::class.java)
    }

    /**
     * Read from the injector graph on every access, not cached.
     */
    val navigationHandler: NavigationHandler
        get() = Injector.graph.navigationHandler

    /**
     * This class sets only zone and space, in fillSessionInfo.
     */
    val sessionInfo = SessionInfo()

    val regionalSettings = RegionalSettings()

    /**
     * Null until the load callback runs, or when it brought no quote; the fee is then null.
     */
    private var loadedQuote: Quote? = null

    override fun getScreenName(): String = screenTag

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_select_wallet, container, false)

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
        toolbar.title = getString(R.string.new_wallet)
        setupToolbar(toolbar, true)

        val walletList = view.findViewById<WalletList>(R.id.walletList)
        // The callback may arrive after the view is gone, so binding goes through this.view, not
        // the captured view.
        loadWalletItems { items, quote ->
            loadedQuote = quote
            if (quote != null) fillSessionInfo(quote) else showGenericError()
            val walletItems = items.orEmpty()
            walletList.setItems(walletItems) { item -> onWalletItemPicked(item) }
            this.view?.let { bindWalletItems(it, walletItems) }
        }

        val paymentSelector = view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        // The method picked at checkout is the starting choice here.
        if (walletViewModel.selectedMethodLiveData.value == null) {
            paymentSharedViewModel.paymentItem.value?.let { walletViewModel.setSelectedMethod(it) }
        }
        walletViewModel.selectedMethodLiveData.observe(this) { paymentSelector.setPaymentItem(it) }
        // A tap does not open a list; it replaces the choice with the first stored card.
        paymentSelector.setOnClickListener { pickFirstCard(paymentSelector) }

        view.findViewById<LoadingButton>(ViewIds.confirmButton).run {
            setButtonText(getString(R.string.wallet_continue))
            // A null button leaves clickListener unattached.
            button?.setOnClickListener(clickListener)
        }
    }

    private fun onWalletItemPicked(item: WalletItem) {
        paymentSharedViewModel.selectedWalletItem = item
        // Example: item id 7 finds the offer option whose offer id is 7 and uses its serviceFee;
        // no match gives null.
        val fee = loadedQuote?.let { quote -> getOfferOptions(quote).firstOrNull { it.offer?.id == item.id }?.serviceFee }
        view?.let { showPaymentDetails(it, item.currency, fee, item.cost) }
    }

    /** Picks the user's first stored card as the method. */
    private fun pickFirstCard(paymentSelector: PaymentSelector) {
        // With no cards returned, the current choice stays.
        walletViewModel.getCards(true).observe(this) { resource ->
            resource.data?.firstOrNull()?.let { card ->
                val item = CardPaymentItem(card)
                walletViewModel.setSelectedMethod(item)
                // Set directly as well as through the observed model.
                paymentSelector.setPaymentItem(item)
            }
        }
    }

    private fun fillSessionInfo(quote: Quote) {
        sessionInfo.zone = SessionInfo.ZoneInfo(quote.zoneName, quote.zoneNumber)
        // A quote without a space number leaves space null.
        sessionInfo.space = quote.spaceNumber?.let { Space(it) }
    }

    /** Records the offer and the method chosen to buy it. */
    fun selectPaymentMethod(method: PaymentItem, walletItem: WalletItem) {
        // Writes both models so this screen and the checkout see the same method and offer.
        walletViewModel.setSelectedMethod(method)
        paymentSharedViewModel.selectedWalletItem = walletItem
        paymentSharedViewModel.selectPaymentItem(method)
    }

    /** Asks Google Pay for the amount; its answer arrives in onActivityResult (request 111). */
    fun processCardPayment(amount: Float, currency: String, countryCode: String, cards: List<String>) {
        Logger.i("Google Pay request: $amount $currency $countryCode $cards")
        AutoResolveHelper.resolveTask(this, 111)
    }

    fun handleUnknownPayment() {
        // Logs null as the type when nothing is picked.
        Logger.i("Unknown payment method: ${walletViewModel.selectedMethodLiveData.value?.type}")
        showErrorMessage(R.string.error_payment_type_required)
    }

    fun showError(message: ErrorMessage) = showMessages(message)

    /**
     * message is a string resource id.
     */
    fun showErrorMessage(message: Int) = showError(message)

    fun close() = closeScreen()

    /** What the session started after funding is shown with. */
    class SessionInfo {
        // Nothing in this class sets it.
        val extendingSession = MutableLiveData<Boolean>()
        var zone: ZoneInfo? = null
        var space: Space? = null
        var vehicle: Vehicle? = null
        var autoExtend: Boolean? = null

        data class ZoneInfo(val name: String, val number: String)
    }

    /** The device's region, for Google Pay. */
    class RegionalSettings(val countryCode: String = Locale.getDefault().country)
}
