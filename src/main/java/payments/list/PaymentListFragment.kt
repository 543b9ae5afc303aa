/*
 * Shows the user's saved cards, wallets and PayPal account in a list, and routes taps into the
 * wallet-edit flow, the onboarding payment setup or detail screens, depending on flags in the
 * argument Bundle. onDependencyInject injects dependencies, starts observing the list view model's
 * state and fetches activity-scoped shared view models. onViewCreated then builds the adapter and
 * recycler and calls loadData. Every state emission passes through onViewStateChanged, which fills
 * the adapter and switches StatusViews between loading, error, empty and loaded. Taps arrive as
 * adapter events and write the chosen method into SharedEditWalletViewModel or PaymentRepository,
 * sometimes updating the first wallet before the screen is cleared.
 */
package payments.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.confirmpayment.PaymentOptionEvent
import app.confirmpayment.PaymentRepository
import app.res.ViewIds
import base.BaseScreenFragment
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.motu.R
import di.Injector
import io.parking.core.data.Status
import io.parking.core.data.Status.ERROR
import io.parking.core.data.Status.SUCCESS
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import java.util.Locale
import javax.inject.Inject
import navigation.NavigationHandler
import app.payment.PaymentItem
import app.payment.method.CardPaymentItem
import app.payment.method.CardPaymentMethod
import app.payment.method.WalletPaymentMethod
import ui.bottomsheet.ListBottomSheetBuilder
import util.elevate
import util.plusAssign
import wallet.edit.SharedEditWalletViewModel

/**
 * Keys of the argument Bundle that newInstance writes and the screen reads back through args;
 * KEY_SELECTED_METHOD is internal so code elsewhere in the module can use the same key.
 */
private const val KEY_SETUP_PROFILE_SCREEN_DURING_ONBOARDING = "SETUP_PROFILE_SCREEN_DURING_ONBOARDING"
private const val KEY_FROM_EDIT_WALLET = "FROM_EDIT_WALLET"
private const val KEY_FROM_MANAGE_WALLET = "KEY_FROM_MANAGE_WALLET"
internal const val KEY_SELECTED_METHOD = "SELECTED_METHOD"
private const val KEY_OFFER_PAYMENT_OPTIONS = "OFFER_PAYMENT_OPTIONS"

/**
 * Implementing RefreshHandler lets the StatusViews retry action call retryLoad, which reloads
 * cards, wallets and the user together.
 */
open class PaymentListFragment(args: Bundle) : BaseScreenFragment(args), StatusViews.RefreshHandler {

    init {
        // Conductor keeps the view hierarchy while the controller is detached, so the recycler and
        // adapter built in onViewCreated remain while another screen is on top.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var navigationHandler: NavigationHandler

    /**
     * Injected directly rather than built through viewModelFactory; its view state drives every
     * list and status update on this screen.
     */
    @Inject
    lateinit var viewModel: PaymentListViewModel
    /**
     * Both are assigned in onDependencyInject from activity-scoped providers, so they are shared
     * with other screens of the same activity and must not be read before injection.
     */
    private lateinit var paymentSharedViewModel: PaymentRepository
    private lateinit var cardListSharedViewModel: CardListViewModel
    lateinit var adapter: PaymentListAdapter
    private val screenName = "payments"

    /**
     * Held as fields so that one observer instance per LiveData is registered in
     * onDependencyInject.
     */
    private val stateObserver =
        Observer<PaymentListViewModel.ViewState> { onViewStateChanged(it) }

    private val manageWalletObserver = Observer<Boolean> { onManageWalletChanged(it) }

    lateinit var recyclerView: EmptyViewRecyclerView

    /**
     * Assigned only in onViewCreated, so the click and navigation handlers that use it depend on
     * the view having been created.
     */
    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel

    companion object {
        /**
         * A null fromManageWallet leaves the key out, and args.getBoolean then reads it as false,
         * the same as passing false.
         */
        fun newInstance(
            setupProfileScreenDuringOnboarding: Boolean = false,
            fromEditWallet: Boolean = false,
            fromManageWallet: Boolean? = false,
            selectedMethod: PaymentItem?,
            offerPaymentOptions: List<String>? = null
        ): PaymentListFragment {
            val args = Bundle().apply {
                putBoolean(
                    KEY_SETUP_PROFILE_SCREEN_DURING_ONBOARDING,
                    setupProfileScreenDuringOnboarding
                )
                putBoolean(KEY_FROM_EDIT_WALLET, fromEditWallet)
                if (fromManageWallet != null)
                    putBoolean(KEY_FROM_MANAGE_WALLET, fromManageWallet)
                // A null selectedMethod is stored as null; initAdapter reads it back and hands it
                // to the adapter.
                putParcelable(KEY_SELECTED_METHOD, selectedMethod)
                if (null != offerPaymentOptions)
                    // Copied into an ArrayList because the Bundle stores string lists as
                    // ArrayList.
                    putStringArrayList(KEY_OFFER_PAYMENT_OPTIONS, ArrayList(offerPaymentOptions))
            }
            return PaymentListFragment(args)
        }
    }

    /**
     * Maps offered option strings to display labels by comparing each with a lowercased enum name,
     * using Locale.ROOT so device locale cannot change the comparison; e.g. ["paypal",
     * "credit_card", "paypal", "googlepay"] gives the PayPal and credit card labels once each,
     * unknown values are dropped and a missing key gives an empty list.
     */
    private fun getPaymentOptionLabels(): List<String> {
        return args.getStringArrayList(KEY_OFFER_PAYMENT_OPTIONS)?.let { paymentOptions ->
            paymentOptions.mapNotNull {
                return@mapNotNull when (it) {
                    PaymentOption.PaymentMethodTypes.CREDIT_CARD.name.lowercase(Locale.ROOT) -> {
                        getString(R.string.credit_card)
                    }
                    PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase(Locale.ROOT) -> {
                        getString(R.string.paypal)
                    }
                    else -> null
                }
            }.distinct()
        } ?: listOf()
    }

    /**
     * Determines whether any API call has failed without being
     * in a loading state.
     *
     * @param cardsStatus - The status of the cards load; walletsStatus and usersStatus likewise.
     * @return true if some payment method failed while other resources have furfilled
     */
    private fun hasFailedWithoutLoading(cardsStatus: Status?, walletsStatus: Status?, usersStatus: Status?): Boolean {
        // Example: cards ERROR, wallets SUCCESS, users null gives true, because null is not
        // LOADING; any ERROR while another resource is still LOADING gives false.
        return cardsStatus == Status.ERROR && walletsStatus != Status.LOADING && usersStatus != Status.LOADING ||
            walletsStatus == Status.ERROR && cardsStatus != Status.LOADING && usersStatus != Status.LOADING ||
            usersStatus == Status.ERROR && walletsStatus != Status.LOADING && cardsStatus != Status.LOADING
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_payment_list, container, false)
    }

    override fun onDependencyInject() {
        super.onDependencyInject()
        // Injection must run first because the next line reads the injected viewModel; the
        // observer is tied to this controller's lifecycle.
        Injector.inject(this)
        viewModel.getViewState().observe(this, stateObserver)
        cardListSharedViewModel =
            activity?.let {
                // The activity cast and the thrown Exception mean this screen can only be injected
                // while attached to a FragmentActivity.
                ViewModelProvider(it as FragmentActivity).get(
                    CardListViewModel::class.java
                )
            } ?: throw Exception("Invalid Activity")
        // Unlike the card list model, this one is obtained through the injected factory.
        paymentSharedViewModel = activity?.let {
            ViewModelProvider(
                it as FragmentActivity,
                viewModelFactory
            ).get(PaymentRepository::class.java)
        } ?: throw Exception("Invalid Activity")
        cardListSharedViewModel.isManageWallet.observe(this, manageWalletObserver)
        // Passes true only when the offered options contain the lowercased GOOGLEPAY name; with no
        // offered list it passes false.
        viewModel.setShouldShowPaypal(
            args.getStringArrayList(KEY_OFFER_PAYMENT_OPTIONS)?.any {
                it == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.ROOT)
            } ?: false
        )
    }

    /**
     * Compares against the same localized strings getPaymentOptionLabels produces, so labels from
     * the bottom sheet match; any other label does nothing.
     */
    private fun navigateToPaymentMethod(paymentLabel: String) {
        when (paymentLabel) {
            getString(R.string.credit_card) -> navigationHandler.openAddPayment(
                router,
                isFromEditWallet = true,
                isFromManageWallet = true
            )
            getString(R.string.paypal) -> navigationHandler.openAddPaypal(
                router,
                isFromEditWallet = true,
                isFromManageWallet = false
            )
        }
    }

    /**
     * Returns false unless both cards and wallets are non-empty, e.g. one card and no wallets
     * gives false and the caller shows the error view; paypalId plays no part in the decision.
     */
    private fun bindLoadedData(
        cards: List<Card>?,
        wallets: List<Wallet>?,
        paypalId: Long?,
        shouldShowPaypal: Boolean
    ): Boolean {
        if (cards == null || cards.isEmpty() || wallets == null || wallets.isEmpty())
            return false
        populateAdapter(cards, wallets, paypalId, shouldShowPaypal)

        return true
    }

    /**
     * Sets StatusViews to ERROR and then gives it the no-data title and card drawable; activity!!
     * means this needs the controller to be attached.
     */
    private fun showLoadError() {
        hideAllWallets()
        view?.run {
            findViewById<StatusViews>(ViewIds.STATUS_VIEWS)
                ?.setState(StatusViews.State.ERROR)
        }

        view?.run {
            findViewById<StatusViews>(ViewIds.STATUS_VIEWS)?.run {
                noData(
                    this@PaymentListFragment.resources?.getString(R.string.payments),
                    ContextCompat.getDrawable(activity!!, R.drawable.cards)
                )
            }
        }
    }

    /**
     * Only card or wallet errors count here; a failed user load alone returns false.
     */
    private fun hasLoadFailed(): Boolean {
        return viewModel.getViewState().value?.cards?.status == ERROR ||
                viewModel.getViewState().value?.wallets?.status == ERROR
    }

    /**
     * In the edit-wallet flow the wallet list is not passed on, so the adapter keeps whatever
     * wallet list it already had.
     */
    private fun populateAdapter(
        cards: List<Card>?,
        wallets: List<Wallet>?,
        paypalId: Long?,
        shouldShowPaypal: Boolean
    ) {
        recyclerView.visibility = View.VISIBLE
        if (!args.getBoolean(KEY_FROM_EDIT_WALLET)) {
            adapter.setWallets(wallets ?: listOf())
        }
        adapter.setCards(cards ?: listOf())
        adapter.setPaypalId(paypalId)
        adapter.shouldShowPaypal(shouldShowPaypal)
    }

    private fun setupViews(view: View) {
        initAdapter()
        setupRecycler(view)
    }

    private fun onPaymentItemClicked(event: PaymentOptionEvent) {
        // The first wallet of the current state is the one updated in the manage-wallet branches;
        // with no wallet loaded those branches set the request but neither update nor leave the
        // screen.
        val wallet = viewModel.getViewState().value?.wallets?.data?.firstOrNull()
        when (event.type) {
            PaymentOptionEvent.Type.CARD -> {
                // The edit-wallet flag is checked before the onboarding flag, so when both are set
                // the edit-wallet path wins.
                if (args.getBoolean(KEY_FROM_EDIT_WALLET)) {
                    sharedEditWalletViewModel.setPaymentMethodRequest(CardPaymentItem((event.data) as Card))
                    sharedEditWalletViewModel.setIsEdited(true)
                    if (args.getBoolean(KEY_FROM_MANAGE_WALLET)) {
                        // refreshWallet clears the screen itself after the update finishes;
                        // outside manage-wallet the screen is cleared at once.
                        wallet?.let { refreshWallet(it, sharedEditWalletViewModel.getPaymentMethodRequest()) }
                    } else clearScreen()
                } else if (args.getBoolean(KEY_SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
                    paymentSharedViewModel.setPaymentMethodRequest(CardPaymentItem(event.data as Card))
                    paymentSharedViewModel.setCardPayment(event.data as Card)
                    clearScreen()
                } else {
                    navigationHandler.openCardDetails(router, (event.data as Card).id)
                }
            }
            PaymentOptionEvent.Type.WALLET -> {
                // Wallet rows always open the deposit screen for that wallet id, whatever flags
                // were passed.
                navigationHandler.openDepositToPaypal(router, (event.data as Wallet).id)
            }
            PaymentOptionEvent.Type.PAYPAL -> {
                if (args.getBoolean(KEY_FROM_EDIT_WALLET)) {
                    // PayPal events carry a Long, which is wrapped in WalletPaymentMethod.
                    sharedEditWalletViewModel.setPaymentMethodRequest(WalletPaymentMethod(event.data as Long))
                    sharedEditWalletViewModel.setIsEdited(true)
                    if (args.getBoolean(KEY_FROM_MANAGE_WALLET)) {
                        wallet?.let { refreshWallet(it, sharedEditWalletViewModel.getPaymentMethodRequest()) }
                    } else clearScreen()
                } else {
                    navigationHandler.openPaypalDetails(router)
                }
            }
            PaymentOptionEvent.Type.GOOGLEPAY -> {
                // Google Pay taps are handled only in the edit-wallet flow; elsewhere the tap is
                // ignored.
                if (args.getBoolean(KEY_FROM_EDIT_WALLET)) {
                    sharedEditWalletViewModel.setPaymentMethodRequest(CardPaymentMethod("1"))
                    sharedEditWalletViewModel.setIsEdited(true)
                    if (args.getBoolean(KEY_FROM_MANAGE_WALLET)) {
                        wallet?.let { refreshWallet(it, sharedEditWalletViewModel.getPaymentMethodRequest()) }
                    } else clearScreen()
                }
            }
        }
    }

    private fun setupRecycler(view: View) {
        recyclerView = view.findViewById(ViewIds.RECYCLER_VIEW)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        // StatusViews doubles as the empty view and as the refresh handler target, so its retry
        // calls retryLoad.
        recyclerView.setEmptyView(view.findViewById<StatusViews>(ViewIds.STATUS_VIEWS))
        recyclerView.setupSwipeToDeleteItem()
        view.findViewById<StatusViews>(ViewIds.STATUS_VIEWS).setRefreshHandler(this)
    }

    private fun setupToolbarMenu(toolbar: MaterialToolbar) {
        toolbar.inflateMenu(R.menu.menu_add_payment_method)
        // Tinting reads a colour through activity!!, so the toolbar must be set up while attached.
        toolbar.menu.findItem(R.id.action_add_payment_method).icon
            ?.setTint(ContextCompat.getColor(activity!!, R.color.colorAccent))

        toolbar.setOnMenuItemClickListener {
            onMenuItemClicked(it)
        }

        toolbar.setNavigationOnClickListener {
            onNavigationClicked(it)
        }
    }

    private fun onMenuItemClicked(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add_payment_method -> {
                getPaymentOptionLabels().run {
                    // With two or more labels a bottom sheet lets the user pick; with one label it
                    // navigates straight there, and with none (no offered list) it falls back to
                    // the credit card label.
                    if (size > 1) {
                        val builder = ListBottomSheetBuilder(activity)
                        builder.setTitle(null)
                        builder.setItems(this)
                        builder.setItemClickListener { _, index ->
                            navigateToPaymentMethod(builder.getItems()[index])
                        }
                        builder.getDialog().show()
                        builder.getDialog()
                    } else
                        navigateToPaymentMethod(
                            firstOrNull() ?: getString(R.string.credit_card)
                        )
                }
                // Returning true marks the add-payment click as consumed; other items go to the
                // base handling.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onNavigationClicked(v: View) {
        // In the manage-wallet flow the current request is written back unchanged and marked
        // edited before the screen is cleared; both branches reset the redirected-from-wallet flag
        // first.
        val shouldManageWallet = args.getBoolean(KEY_FROM_MANAGE_WALLET)
        if (shouldManageWallet) {
            sharedEditWalletViewModel.setPaymentMethodRequest(
                sharedEditWalletViewModel.getPaymentMethodRequest()
            )
            sharedEditWalletViewModel.setIsEdited(true)
            paymentSharedViewModel.setIsRedirectedFromWallet(false)
            clearScreen()
        } else {
            paymentSharedViewModel.setIsRedirectedFromWallet(false)
            navigateBack()
        }
    }

    /**
     * A reload of all three resources happens when cards or wallets have failed or any cached
     * piece is missing; otherwise the adapter is refilled from the cached state without a new
     * request, for example when the view is recreated.
     */
    private fun loadData() {
        if (hasLoadFailed()) {
            retryLoad()
        } else if (
            viewModel.getViewState().value?.cards?.data == null ||
            viewModel.getViewState().value?.wallets?.data == null ||
            viewModel.getViewState().value?.users?.data == null ||
            viewModel.getViewState().value?.shouldShowPaypal == null
        ) {
            retryLoad()
        } else {
            populateAdapter(
                viewModel.getViewState().value?.cards?.data,
                viewModel.getViewState().value?.wallets?.data,
                viewModel.getViewState().value?.users?.data?.paypalId,
                viewModel.getViewState().value?.shouldShowPaypal ?: false
            )
        }
    }

    /**
     * Three outcomes: a failure while nothing else is loading, all three loads succeeded, or
     * anything else, which shows the loading state.
     */
    private fun onViewStateChanged(state: PaymentListViewModel.ViewState) {
        // Handle the case where some request has failed without the other request going into a loading state.
        if ((hasFailedWithoutLoading(
                state.cards?.status,
                state.wallets?.status,
                state.users?.status
            ))
        ) {
            // On partial failure whatever loaded is still shown if both cards and wallets are
            // non-empty; otherwise the error view replaces the list.
            if (!bindLoadedData(
                    state.cards?.data,
                    state.wallets?.data,
                    state.users?.data?.paypalId,
                    state.shouldShowPaypal
                )
            )
                showLoadError()
        } else if (state.cards?.status == SUCCESS && state.wallets?.status == SUCCESS && state.users?.status == SUCCESS) {
            populateAdapter(state.cards?.data, state.wallets?.data, state.users?.data?.paypalId, state.shouldShowPaypal)
            view?.findViewById<StatusViews>(ViewIds.STATUS_VIEWS)?.setState(StatusViews.State.SUCCESS_LOAD)

            // Emptiness is judged from the adapter after population, so a user with only a PayPal
            // id still sees the list.
            if (adapter.cardList.isEmpty() && adapter.walletList.isEmpty() && adapter.paypalId == null) view?.findViewById<StatusViews>(
                ViewIds.STATUS_VIEWS
            )?.setState(StatusViews.State.EMPTY)
        } else {
            // Also reached when one resource has failed while another is still loading; the next
            // emission re-evaluates.
            view?.findViewById<StatusViews>(ViewIds.STATUS_VIEWS)?.setState(StatusViews.State.LOADING)
        }
    }

    /**
     * A null request does nothing and the screen stays open. On a successful update the wallets
     * are force-reloaded, and once that reload ends with SUCCESS or ERROR a pending wallet
     * redirect becomes a pay tap before the screen is cleared; a failed update hides the wallets
     * and clears the screen. Each call adds new observers bound to this controller's lifecycle.
     */
    private fun refreshWallet(wallet: Wallet, request: PaymentItem?) {
        request?.let { paymentMethodRequest ->
                viewModel.updateWallet(wallet.id, paymentMethodRequest, wallet.autoRecharge, wallet.rechargeAmount)
                    .observe(this) {
                    when (it.status) {
                        SUCCESS -> {
                            // reload the wallets and redirect once the loading is complete
                            viewModel.walletRepository.getWallets(invalidate = true).observe(this) {
                                // force reload the wallets and redirect once the loading is complete
                                when (it.status) {
                                    SUCCESS, ERROR -> {
                                        paymentSharedViewModel.getIsRedirectedFromWallet().value?.let {
                                            if (it == true) {
                                                paymentSharedViewModel.setIsTappedOnPay(true)
                                                paymentSharedViewModel.setIsRedirectedFromWallet(false)
                                            }
                                        }
                                        clearScreen()
                                    }
                                    else -> {}
                                }
                            }
                        }
                        ERROR -> {
                            // Go back to the manage wallet screen
                            hideAllWallets()
                            clearScreen()
                        }
                        else -> {}
                    }
                }
        }
    }

    /**
     * Treats the shared flag as a one-shot request: it reloads and then sets the flag back to
     * false, and the false emission that follows is ignored.
     */
    private fun onManageWalletChanged(isManageWallet: Boolean?) {
        if (isManageWallet == true) {
            retryLoad()
            cardListSharedViewModel.isManageWallet.setValue(false)
        }
    }

    /**
     * Open so subclasses can supply their own adapter; the click subscription is added to
     * disposables, and this must run before setupRecycler attaches the adapter.
     */
    open fun initAdapter() {
        adapter = PaymentListAdapter(
            activity,
            args.getParcelable(KEY_SELECTED_METHOD)
        )
        disposables += adapter.getPaymentsFromAdapter().subscribe { event -> onPaymentItemClicked(event) }
    }

    /**
     * setupViews must come before loadData because populateAdapter uses both recyclerView and
     * adapter.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupViews(view)
        loadData()

        val layout = view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        layout?.run {
            if (args.getBoolean(KEY_FROM_EDIT_WALLET))
                title = activity?.getString(R.string.funding_source)
            else
                title = activity?.getString(R.string.payment)
        }

        // Assigned after loadData, which does not use it; click and navigation handlers that need
        // it run only after this point.
        sharedEditWalletViewModel =
            activity?.let {
                ViewModelProvider(it as FragmentActivity).get(SharedEditWalletViewModel::class.java)
            } ?: throw Exception("Invalid Activity")
        if (args.getBoolean(KEY_FROM_EDIT_WALLET) || args.getBoolean(KEY_SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            // A request already present in either flow marks the wallet as edited.
            sharedEditWalletViewModel.getPaymentMethodRequest()?.run {
                sharedEditWalletViewModel.setIsEdited(true)
            }
        }

        // Elevates the AppBarLayout when the list has items
        view.findViewById<AppBarLayout>(ViewIds.APP_BAR)?.run {
            // Evaluated once, from the adapter's count at view creation; later loads do not change
            // the elevation here.
            elevate(adapter.itemCount > 0)
        }

        view.findViewById<AppBarLayout>(ViewIds.APP_BAR)
            .findViewById<MaterialToolbar>(ViewIds.TOOLBAR).apply {
                attachHomeAsUpBackButton(this, true)
            }
    }

    override fun getScreenName(): String {
        return screenName
    }

    override fun setupToolbar(toolbar: MaterialToolbar) {
        super.setupToolbar(toolbar)
        // The add-payment menu is inflated after the base toolbar setup, each time this is called.
        setupToolbarMenu(toolbar)
    }

    /**
     * Starts the three loads independently; onViewStateChanged shows the list only when all three
     * report SUCCESS.
     */
    override fun retryLoad() {
        viewModel.loadCards()
        viewModel.loadWallets()
        viewModel.loadUser()
    }
}
