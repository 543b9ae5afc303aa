/*
 * Runs the shared confirm-payment screen for starting or extending a parking session. It loads the
 * quote, user, operator settings, an optional session and an added card through the view models,
 * then mirrors their LiveData into the toolbar, loading views, payment selector and confirm
 * button. Subclasses bind the quote and supply the submit listener. The selected payment item
 * moves through the activity-scoped PaymentRepository, and either an item carrying a token or the
 * ready-to-submit signal leads to submitPayment, which extends the existing session or creates a
 * new one through PaymentFlowHelper. onViewBound depends on initializeSession having run first,
 * since it uses the injected members, the location client and the theme color set there.
 */
package app.confirmpayment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import app.res.ViewIds

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.motu.R
import com.visa.SensoryBrandingView

import paymentflow.PaymentFlowHelper
import paymentflow.QuoteSessionHelper
import paymentflow.ScreenNavigator
import paymentflow.WalletOfferHelper

import app.payment.PaymentItem

import app.payment.method.CardPaymentItem
import app.payment.method.CardPaymentMethod
import app.payment.method.GooglePayItem
import app.payment.method.WalletPaymentItem

import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getAcceptedPaymentMethods
import io.parking.core.data.quote.getAcceptedPaymentTypes
import io.parking.core.data.quote.getAllAcceptedOfferPaymentTypes
import io.parking.core.data.quote.getValidWallets
import io.parking.core.data.quote.getWalletFlags
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.session.Session
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector

import app.info.AppInfoProvider
import preferences.OperatorSettings

import navigation.NavigationHandler

import payment.ui.PaymentConfig

import base.BaseScreenFragment

import org.json.JSONException
import org.json.JSONObject

import app.error.ErrorMessage

import util.SessionUtils

import analytics.AnalyticsEvents

import theme.ThemeResolver

import di.Injector

import permissions.PermissionChecker

/**
 * Subclasses must implement refreshWalletView, getSubmitClickListener and bindQuote. The Bundle
 * constructor supplies the args read throughout, such as quote_id, sessionId, addedCardId and the
 * screen flags.
 */
abstract class BaseConfirmPaymentFragment : BaseScreenFragment {
    constructor() : super()
    constructor(args: Bundle) : super(args)

    /**
     * Called from onSessionLoaded only when the loaded session was paid with a wallet and the
     * current quote is wallet-only.
     */
    abstract fun refreshWalletView(view: View)
    /**
     * The listener returned here is attached to the confirm button's inner button in onViewBound.
     */
    abstract fun getSubmitClickListener(): View.OnClickListener
    lateinit var viewModelFactory: ViewModelProvider.Factory
    lateinit var viewModel: ConfirmPaymentViewModel
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel
    /**
     * Fetched from the hosting activity's ViewModelProvider in initializeSession, so any fragment
     * of the same activity that requests PaymentRepository sees the same selected item, card and
     * Google Pay token.
     */
    lateinit var paymentSharedViewModel: PaymentRepository
    lateinit var mainNavigationEventHandler: NavigationHandler
    lateinit var operatorPreferences: AppInfoProvider
    lateinit var sharedPreferences: SharedPreferences

    var multipleWalletOffersEnabled = false
    /**
     * True when args hold a non-zero sessionId. It switches quote handling, the selector display
     * and submitPayment onto the extend path.
     */
    var extendingSession = false
        private set
    /**
     * Read from args in initializeSession, loaded through viewModel once a quote arrives, and
     * passed to PaymentFlowHelper.extendSession on submit.
     */
    private var sessionId: Long? = null
    /**
     * When set, onViewBound loads this card, and onCardLoaded selects it only if no card is
     * selected yet.
     */
    private var addedCardId: Long? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Set in initializeSession so the first quote picks a default payment through
     * QuoteSessionHelper. It is cleared afterwards, so later quote emissions keep the user's
     * choice unless no item is selected.
     */
    var pendingQuoteRefresh = false
    var pendingPaymentConfig: PaymentConfig? = null
    var cards: List<Card> = emptyList()
    var wallets: List<Wallet> = emptyList()
    /**
     * Follows the loaded user's paypalId and stays false until a user load succeeds.
     */
    var hasPaypalId = false
        private set
    /**
     * Resolved once in initializeSession from the commercial-zone flag, then used to tint the
     * toolbar icon and the confirm button.
     */
    var themeColor = 0
        private set
    /**
     * Taken from operator settings on both success and error, and false when the settings resource
     * carries no data.
     */
    var requiresPaymentMethod = false
        private set
    /**
     * initializeSession replaces this with the extend-session name when a session is being
     * extended.
     */
    override var analyticsScreenName: String = "base_create_session_confirm_pay"

    /**
     * The observers are kept in fields so that reObserve and removeObserver act on the same
     * instances each time the view is bound.
     */
    private var loadingObserver = Observer<Boolean> {
        updateLoadingVisibility(it)
    }
    private var buttonLoadingObserver = Observer<Boolean> {
        updateButtonLoading(it)
    }
    private var quoteObserver = Observer<Quote> {
        onQuoteChanged(it)
    }
    private var paymentItemObserver = Observer<PaymentItem> {
        onPaymentItemChanged(it)
    }
    private var errorObserver = Observer<Int> {
        showErrorMessage(it)
    }
    private var stateObserver = Observer<PaymentState> {
        handleSessionState(it)
    }
    private var sessionObserver = Observer<Resource<Session>> {
        onSessionLoaded(it)
    }

    /**
     * The suppression covers lastLocation, which is only reached after PermissionChecker confirms
     * location permission at runtime. Loading is posted true before the quote and session
     * observers can post false, so the content stays hidden until one of them clears it.
     */
    @SuppressLint("MissingPermission")
    override fun onViewBound(view: View) {
        super.onViewBound(view)
        val fromActiveSessions = args.getBoolean("KEY_FROM_ACTIVE_SESSIONS", false)
        setupToolbar(view.findViewById<MaterialToolbar>(ViewIds.toolbar), true, fromActiveSessions = fromActiveSessions)
        view.findViewById<MaterialToolbar>(ViewIds.toolbar).navigationIcon?.setTint(themeColor)
        viewModel.loading.reObserve(this, loadingObserver)
        viewModel.loading.postValue(true)
        viewModel.buttonLoading.reObserve(this, buttonLoadingObserver)
        viewModel.quote.reObserve(this, quoteObserver)
        viewModel.loadUser(true).observe(this) {
            onUserLoaded(it)
        }
        // The quote is reloaded, and the previous payment item cleared, only when the view model
        // holds no quote id or a different one. For example, if the view model holds 42 and args
        // carry 42, nothing reloads and the selection survives. If args carry 43, quote 43 is
        // loaded and the item is cleared.
        val quoteId = args.getLong("quote_id")
        val currentSelectedQuoteId = viewModel.quoteId
        if (currentSelectedQuoteId == null || currentSelectedQuoteId != quoteId) {
            viewModel.loadQuote(args.getLong("quote_id"))
            paymentSharedViewModel.clearPaymentItem() // Clear last payment item
        }

        view.findViewById<LoadingButton>(ViewIds.confirmButton).setButtonColor(themeColor)
        // Any emission other than false selects the newly added card and shows the selector.
        // newCard must then be non-null, because showPaymentSelector reads it with !!.
        paymentSharedViewModel.cardAdded.reObserve(this) {
            showPaymentSelector(view, it)
        }
        paymentSharedViewModel.paymentItem.reObserve(this, paymentItemObserver)
        paymentSharedViewModel.errorMessage.reObserve(this, errorObserver)
        // The click subscription goes into disposables. When the layout has no payment selector,
        // the call passes null instead of a subscription.
        SessionUtils.addDisposable(
            disposables,
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
                ?.let { SessionUtils.clicks(it) }
                ?.subscribe {
                    onAddPaymentClicked(it)
                }
        )
        view.findViewById<LoadingButton>(ViewIds.confirmButton).button?.setOnClickListener(getSubmitClickListener())
        // The last known location is requested only with permission, and a null location is
        // dropped in onLocationReceived.
        if (PermissionChecker.hasLocationPermission(activity!!)) {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    onLocationReceived(location)
                }
        }
        view.findViewById<AlphaButton>(ViewIds.closeButton).setOnClickListener { onCloseClicked(it) }
        viewModel.paymentState.reObserve(this, stateObserver)
        viewModel.setZoneSmsEnabled(args.getBoolean("zoneSmsEnabled"))
        viewModel.session.reObserve(this, sessionObserver)
        addedCardId?.let { addedCardId ->
            viewModel.loadCard(addedCardId).observe(this) {
                onCardLoaded(it)
            }
        }
        // This triggers a single submission, because onPaymentReadyToSubmit removes this observer
        // before it calls submitPayment.
        paymentSharedViewModel.readyToSubmit.reObserve(this) {
            onPaymentReadyToSubmit(view, it)
        }
        viewModel.settingsRepository.load(true).observe(this) {
            onPaymentSettingsLoaded(it)
        }
    }

    private fun updateButtonLoading(it: Boolean) {
        view?.findViewById<LoadingButton>(ViewIds.confirmButton)?.setLoading(it)
    }

    /**
     * Only the payment item, ready-to-submit, create-result and extend-result observers are
     * removed here. The other LiveData observers remain registered.
     */
    override fun onViewUnbound(view: View) {
        super.onViewUnbound(view)
        paymentSharedViewModel.paymentItem.removeObserver(paymentItemObserver)
        paymentSharedViewModel.readyToSubmit.removeObservers(this)
        viewModel.createSessionResult.removeObservers(this)
        viewModel.extendSessionResult().removeObservers(this)
    }

    /**
     * getLong returns 0 for a missing key, so the 0L comparison decides the flow. For example,
     * sessionId 0 gives a new session, and 17 makes extendingSession true and renames the
     * analytics screen.
     */
    override fun initializeSession() {
        super.initializeSession()
        sessionId = args.getLong("sessionId")
        addedCardId = args.getLong("addedCardId")
        extendingSession = sessionId != null && sessionId != 0L
        if (extendingSession) {
            analyticsScreenName = "extend_session_confirm"
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
        // Injection has to come before the ViewModelProvider call, which needs viewModelFactory.
        Injector.inject(this)
        // Throws when the fragment has no activity, because the payment repository must be scoped
        // to it.
        paymentSharedViewModel = activity?.run {
            ViewModelProvider(this as FragmentActivity, viewModelFactory).get(PaymentRepository::class.java)
        } ?: throw Exception("Invalid Activity")

        pendingQuoteRefresh = true
        themeColor = ThemeResolver.resolveColor(activity!!, args.getBoolean("isCommercialZoneSelected"))
    }

    /**
     * Maps the payment state onto the shared result. Loading records a pending session id, error
     * records the failed session id, and any other state sets a plain result. After whichever
     * branch runs, the trailing let leaves the screen: it finishes the activity when opened from
     * active sessions and pops the controller otherwise.
     */
    private fun handleSessionState(it: PaymentState) = when (it) {
        is PaymentStateLoading -> {
            confirmPaymentSharedViewModel.setPendingSessionId(it.sessionId)
            confirmPaymentSharedViewModel.setResult(pending = true)
        }
        is PaymentStateError -> {
            confirmPaymentSharedViewModel.setSessionId(it.sessionId)
            confirmPaymentSharedViewModel.setResult(error = true)
        }
        else -> {
            confirmPaymentSharedViewModel.setResult()
        }
    }.let {
        if (args.getBoolean("KEY_FROM_ACTIVE_SESSIONS")) {
            activity?.finish()
        } else {
            popController()
        }
    }

    /**
     * Public observer for extend results. onViewUnbound clears every observer this fragment placed
     * on extendSessionResult.
     */
    val extendSessionObserver = Observer<Resource<Session>> {
        handleExtendSessionResult(it)
    }
    /**
     * On success, the follow-up work (transaction logging, the shared result, leaving the screen)
     * runs inside the sensory branding callback. If the session data is null, or the branding view
     * is missing, the inner let yields null and the Elvis branch shows the generic error instead.
     */
    private fun handleExtendSessionResult(it: Resource<Session>?) {
        when (it?.status) {
            Status.SUCCESS -> {
                it?.data?.let { session ->
                    view?.findViewById<SensoryBrandingView>(ViewIds.sensoryBranding)
                        ?.let { sensoryBrandingView ->
                            SessionUtils.playSensoryBranding(sensoryBrandingView, activity, session.card) {
                                // Only the latest transaction, when there is one, is logged with
                                // the session.
                                val transaction = session.transactions?.let { PaymentLookups.latestTransaction(it) }
                                if (transaction != null) {
                                    AnalyticsEvents.logTransaction(
                                        analytics,
                                        session,
                                        transaction
                                    )
                                }

                                // For wallet-only quotes the session id is also stored as the
                                // wallet session id, in addition to the plain session id below.
                                if (viewModel.quote.value?.isWalletOnly() == true) {
                                    confirmPaymentSharedViewModel.setWalletSessionId(session.id)
                                }
                                confirmPaymentSharedViewModel.setSessionId(session.id)
                                confirmPaymentSharedViewModel.setResult()
                                if (args.getBoolean("KEY_FROM_ACTIVE_SESSIONS")) {
                                    activity?.finish()
                                } else {
                                    popController()
                                }
                            }
                        }
                }
                // otherwise show a generic error if the session can't be shown
                ?: run {
                    showGenericError()
                }
            }
            Status.ERROR -> {
                AnalyticsEvents.logError(
                    analytics,
                    "extend_session_confirm_pay_error",
                    it!!
                )

                // A 4xx code whose message equals QUOTE_EXPIRED's errorType goes to quote-expired
                // handling, any other 4xx shows the extension-failed message, and other codes or a
                // missing code show the generic error. For example, 410 with "Quote Expired"
                // triggers quote expiry, 402 with another message shows extension failed, and 500
                // shows the generic error.
                it.error?.code?.let { code ->
                    if (code in 400..499) {
                        if (it.message == PaymentError.QUOTE_EXPIRED.errorType) {
                            PaymentFlowHelper.handleQuoteExpired(this@BaseConfirmPaymentFragment)
                        } else {
                            showError(R.string.error_payment_extension_failed)
                        }
                    }
                    // otherwise show a generic error
                    else {
                        showGenericError()
                    }
                }
                ?: run {
                    showGenericError()
                }
            }
            else -> {}
        }
    }

    /**
     * Loading and error states are ignored, so hasPaypalId keeps its previous value until a user
     * load succeeds.
     */
    private fun onUserLoaded(it: Resource<User>) {
        if (it.status != Status.SUCCESS) {
            return
        }
        hasPaypalId = it.data?.paypalId != null
    }

    /**
     * A null value is handled like true; only an explicit false is ignored.
     */
    private fun showPaymentSelector(view: View, visible: Boolean?) {
        if (visible == false) {
            return
        }
        paymentSharedViewModel.selectPaymentItem(CardPaymentItem(paymentSharedViewModel.newCard.value!!))
        paymentSharedViewModel.selectCard(paymentSharedViewModel.newCard.value!!)
        view.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.visibility = View.VISIBLE
        view.findViewById<LoadingButton>(ViewIds.confirmButton).setButtonText(getString(R.string.confirm_payment))
    }

    /**
     * Payment-method selection opens only when a quote is loaded. It passes the quote's wallet
     * flags, zone, id, accepted methods, valid wallets and the current item.
     */
    private fun onAddPaymentClicked(it: Unit) {
        val acceptedPaymentMethods = viewModel.quote.value?.getAcceptedPaymentMethods()
        val validWallets =
            viewModel.quote.value?.getValidWallets() ?: emptyList()
        analytics.logEvent("create_session_add_payment")

        viewModel.quote.value?.let { quote ->
            mainNavigationEventHandler.openPaymentMethods(
                viewModel.quote.value?.getWalletFlags() ?: emptyList(),
                router,
                quote.zoneId,
                quote.id,
                acceptedPaymentMethods,
                validWallets,
                paymentSharedViewModel.paymentItem.value,
                false,
                this,
            )
        }
    }

    private fun onLocationReceived(location: Location?) {
        location?.run {
            viewModel.updateLocation(location)
        }
    }

    private fun onCloseClicked(it: View?) {
        ScreenNavigator.closeScreen(this)
    }

    /**
     * This also runs on error, using whatever data the resource still carries. A card that is
     * already selected is never overridden.
     */
    private fun onCardLoaded(it: Resource<Card>) = when (it.status) {
        Status.SUCCESS, Status.ERROR -> {
            if (paymentSharedViewModel.selectedCard == null) {
                it.data?.run {
                    paymentSharedViewModel.selectPaymentItem(CardPaymentItem(this))
                    paymentSharedViewModel.selectCard(this)
                }
            } else {}
        }
        else -> {}
    }

    /**
     * Only an explicit false is ignored. The observer is removed before submitting, so later
     * emissions cannot submit again until the view is bound anew.
     */
    private fun onPaymentReadyToSubmit(view: View, it: Boolean?) {
        if (it == false) {
            return
        }
        view.findViewById<LoadingButton>(ViewIds.confirmButton).setLoading(true)
        paymentSharedViewModel.readyToSubmit.removeObservers(this)
        submitPayment(view)
    }

    private fun onPaymentSettingsLoaded(it: Resource<OperatorSettings>) {
        if (it.status == Status.SUCCESS || it.status == Status.ERROR) {
            requiresPaymentMethod = it.data?.isPaymentMethodRequired() ?: false
        }
    }

    abstract fun bindQuote(it: Quote, view: View)

    /**
     * While loading, the content is set INVISIBLE rather than GONE, so it keeps its layout space.
     * The spinner is GONE when not loading.
     */
    private fun updateLoadingVisibility(it: Boolean) {
        view?.findViewById<ProgressBar>(ViewIds.progressBar)
            ?.visibility = if (it) View.VISIBLE else View.GONE
        view?.findViewById<LinearLayout>(ViewIds.contentLayout)
            ?.visibility = if (it) View.INVISIBLE else View.VISIBLE
        view?.findViewById<NestedScrollView>(ViewIds.scrollView)
            ?.visibility = if (it) View.INVISIBLE else View.VISIBLE
    }

    /**
     * The button spinner is reset before the error is shown, so the confirm button becomes usable
     * again.
     */
    private fun showErrorMessage(it: Int) {
        viewModel.buttonLoading.postValue(false)
        showError(it)
    }

    /**
     * When extending, the existing session is loaded and onSessionLoaded ends loading and restores
     * its payment. Otherwise a default payment is picked on the first quote, or whenever no item
     * is selected. In the remaining case loading is ended right here.
     */
    private fun onQuoteChanged(it: Quote) {
        view?.let { v ->
            bindQuote(it, v)
        }

        if (!it.passportIsMerchantOfRecord) {
            view?.findViewById<LinearLayout>(ViewIds.merchantOfRecordLayout)?.visibility = View.GONE
        }

        if (extendingSession) {
            sessionId?.let {
                viewModel.loadSession(it)
            }
        } else if (pendingQuoteRefresh || paymentSharedViewModel.paymentItem.value == null) {
            pendingQuoteRefresh = false
            QuoteSessionHelper.selectDefaultPayment(this, it)
        } else {
            viewModel.loading.postValue(false)
        }
    }

    /**
     * Wallet-only quotes hide the selector and relabel the button to confirm the parking session;
     * other quotes show the selector with the payment label. When extending, the selector's caret
     * is also hidden.
     */
    private fun onPaymentItemChanged(it: PaymentItem?) {
        if (viewModel.quote.value?.isWalletOnly() == true) {
            view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.visibility = View.GONE
            view?.findViewById<LoadingButton>(ViewIds.confirmButton)
                ?.setButtonText(getString(R.string.confirm_parking_session))
        } else {
            view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.visibility = View.VISIBLE
            view?.findViewById<LoadingButton>(ViewIds.confirmButton)
                ?.setButtonText(getString(R.string.confirm_payment))
        }
        if (extendingSession) {
            view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.setCaretVisibility(View.GONE)
        }
        it?.run {
            view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.setPaymentItem(this)
            WalletOfferHelper.showWalletOffers(this@BaseConfirmPaymentFragment, this)
            // getBoolean defaults to false, so the new-wallet view is also hidden when the key is
            // absent.
            if (args.getBoolean("showMultipleWalletOffers") == false) {
                view?.findViewById<View>(ViewIds.newWallet)?.visibility = View.GONE
            }
        }

        // An item that already carries a non-empty token submits immediately, without the confirm
        // tap. Examples are a CardPaymentMethod with nonce "abc", a GooglePayItem holding a gPay
        // token, or a WalletPaymentItem with a nonce. The CardPaymentMethod("") placeholder does
        // not submit, since its nonce is empty.
        val shouldSubmitPaymentNonce =
            (it as? CardPaymentMethod)?.nonce?.isNotEmpty() ?: false ||
                    (it as? GooglePayItem)?.purchaseData?.gPayToken?.isNotEmpty() ?: false ||
                    (it as? WalletPaymentItem)?.nonce?.isNotEmpty() ?: false

        if (shouldSubmitPaymentNonce) {
            view?.run { submitPayment(this) }
        }
    }

    /**
     * The session's payment is restored in this priority: card, then wallet, then third party. A
     * third-party value equal to the lowercased GOOGLEPAY name selects the empty-nonce
     * placeholder, which therefore does not trigger onPaymentItemChanged's auto-submit.
     */
    private fun onSessionLoaded(it: Resource<Session>?) {
        when (it?.status) {
            Status.SUCCESS -> {
                viewModel.loading.postValue(false)
                if (it?.data?.card != null) {
                    it.data?.card?.run {
                        paymentSharedViewModel.selectPaymentItem(CardPaymentItem(this))
                        paymentSharedViewModel.selectCard(this)
                    }
                } else if (it?.data?.wallet != null) {
                    it.data?.wallet?.run {
                        paymentSharedViewModel.selectPaymentItem(WalletPaymentItem(this))
                        paymentSharedViewModel.selectWallet(this)
                        if (viewModel.quote.value?.isWalletOnly() == true) {
                            view?.run { refreshWalletView(this) }
                        }
                    }
                }
                else if (it?.data?.thirdParty != null) {
                    it.data?.thirdParty.run {
                        if (this == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase()) {
                            paymentSharedViewModel.selectPaymentItem(CardPaymentMethod(""))
                        }
                    }
                }
            }
            Status.ERROR -> {
                viewModel.loading.postValue(false)
                showGenericError()
            }
            else -> {}
        }
    }

    /**
     * Returns the current quote's accepted types, with or without wallet-offer types, as an empty
     * list when no quote is loaded, and passes the list through filterPaymentTypes.
     */
    fun getPaymentTypes(applyWalletOffers: Boolean): List<String> {
        return filterPaymentTypes(
            if (applyWalletOffers) {
                viewModel.quote.value?.getAllAcceptedOfferPaymentTypes() ?: emptyList()
            } else {
                viewModel.quote.value?.getAcceptedPaymentTypes() ?: emptyList()
            }
        )
    }

    /**
     * The type is matched against localized string resources, so callers must pass the displayed
     * label; unmatched types do nothing. The Google Pay route needs a loaded quote id, while the
     * card and PayPal routes pass the id even when it is null.
     */
    fun onPaymentTypeSelected(type: String, navigate: Boolean) {
        if (type == getString(R.string.google_pay)) {
            viewModel.quoteId?.let { quoteId ->
                paymentSharedViewModel.selectPaymentItem(CardPaymentMethod(""))
                if (navigate) {
                    mainNavigationEventHandler.showGooglePay(router, quoteId, this)
                }
            }
        } else if (type == getString(R.string.credit_card)) {
            mainNavigationEventHandler.showAddCard(router, viewModel.quoteId, navigate)
        } else if (type == getString(R.string.paypal)) {
            mainNavigationEventHandler.showPaypal(router, viewModel.quoteId, navigate, false)
        }
    }

    /**
     * Extending needs both a sessionId and a loaded quote. The token sent is the nonce of a
     * selected CardPaymentMethod, otherwise the wallet nonce, otherwise null. A new session needs
     * a loaded quote and is validated by the standard option's total.
     */
    fun submitPayment(view: View) {
        if (extendingSession) {
            analytics.logEvent(
                "extend_session_confirm_pay"
            )

            sessionId?.let { sessionId ->
                viewModel.quote.value?.let {
                    val walletId =
                        if (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem is WalletPaymentItem)
                            (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem as? WalletPaymentItem)?.nonce else null
                    val cardToken =
                        if (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem is CardPaymentMethod)
                            (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem as? CardPaymentMethod)?.nonce else null
                    PaymentFlowHelper.extendSession(
                        this,
                        sessionId,
                        it,
                        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem?.type,
                        cardToken ?: walletId,
                    )
                }
            }
        } else {
            viewModel.quote.value?.let { quote ->
                val total = quote.paymentOptions?.let { PaymentLookups.standardOption(it) }?.total
                // Only a total of exactly 0f creates a session without a selected item. For
                // example, 0f creates the session even when the item is null. With 2.5f, or with a
                // missing total, a null item logs the event and shows the payment-required
                // message.
                if (total == 0f) {
                    PaymentFlowHelper.createSession(this, view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem)
                } else {
                    if (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem == null) {
                        analytics.logEvent(
                            "create_session_confirm_payment_required"
                        )

                        showMessages(
                            ErrorMessage.create(
                                resources?.getString(R.string.error_payment_type_required)
                                    ?: ""
                            )
                        )
                    } else {
                        PaymentFlowHelper.createSession(this, view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem)
                    }
                }
            }
        }
    }

    /**
     * Every Google Pay outcome first stops the button spinner. On success, the token at
     * paymentMethodData.tokenizationData.token in the PaymentData JSON is stored in the shared
     * repository. Malformed JSON and API errors show the payment-failed message, and a cancelled
     * payment changes nothing else.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Google Pay result
            111 -> {
                viewModel.buttonLoading.postValue(false)
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        data?.run {
                            try {
                                val paymentData =
                                    PaymentData.getFromIntent(this)
                                paymentData?.toJson()?.let { token ->
                                    val nonce =
                                        JSONObject(token).getJSONObject("paymentMethodData")
                                            .getJSONObject("tokenizationData")
                                            .getString("token")
                                    // Storing the token is expected to come back as a
                                    // GooglePayItem with a gPay token, which onPaymentItemChanged
                                    // then submits.
                                    paymentSharedViewModel.setGooglePayToken(nonce)
                                }
                            } catch (e: JSONException) {
                                showError(PaymentError.PAYMENT_FAILED.errorString)
                            }
                        }
                    }
                    //User canceled the payment
                    Activity.RESULT_CANCELED -> {
                    }
                    //The API returned an error
                    AutoResolveHelper.RESULT_ERROR -> {
                        showError(PaymentError.PAYMENT_FAILED.errorString)
                    }
                }
            }
        }
    }

    /**
     * errorType holds the message text that error resources are compared with, as the
     * QUOTE_EXPIRED check in handleExtendSessionResult does. errorString is the string resource
     * shown to the user.
     */
    enum class PaymentError(
        val errorType: String,
        val errorString: Int,
    ) {
        AUTO_RECHARGE(
            "Auto recharge disabled",
            R.string.error_payment_auto_recharge_disabled

        ),
        CARD_DECLINED(
            "Card declined",
            R.string.error_payment_card_declined

        ),
        DUPLICATE_TRANSACTION(
            "Duplicate transaction",
            R.string.error_payment_duplicate_transaction
        ),
        INVALID_CARD_ADDRESS(
            "Invalid card address",
            R.string.error_payment_invalid_card_address
        ),
        INVALID_EXPIRATION_DATE(
            "Invalid card expiration date",
            R.string.error_payment_invalid_card_expiration_date
        ),
        INVALID_CARD_NUMBER(
            "Invalid card number",
            R.string.error_payment_invalid_card_number
        ),
        INVALID_CARD_TYPE(
            "Invalid card type",
            R.string.error_payment_invalid_card_type

        ),
        QUOTE_EXPIRED(
            "Quote Expired",
            R.string.error_payment_quote_expired
        ),
        REPARK_LOCKOUT(
            "Repark lockout",
            R.string.error_payment_repark_lockout
        ),
        /**
         * Used in onActivityResult only through its errorString.
         */
        PAYMENT_FAILED(
            "",
            R.string.error_payment_failed
        ),

    }
}
