/*
 * Shows a screen for adding a new payment card or editing a saved one, choosing the mode by
 * whether the "ID" argument is nonzero. In edit mode it loads the card through the view model and
 * fills the form from it; in add mode it starts with an empty form that also asks for the card
 * number. Saving checks the fields locally, then calls addCard or updateCard and observes the
 * returned Resource through handlers in the companion object. On success a branding animation
 * plays and then handleCardResult publishes the card, navigates or flags the shared card list, and
 * closes the screen. Both shared view models are looked up in onContextAvailable and are
 * uninitialized lateinit fields before that.
 */
package app.cards.ui

import android.app.Activity
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.motu.R
import com.visa.SensoryBrandingView
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.CreditCardEditText
import io.parking.core.ui.widgets.payment.ExpirationEditText
import app.confirmpayment.PaymentRepository
import app.res.ViewIds
import navigation.NavigationHandler
import payments.list.CardListViewModel as CardListSharedViewModel
import payments.list.CardListUtils
import di.Injector
import util.SessionUtils
import onboarding.OnBoardingNavigationHandler
import base.BaseScreenFragment
import javax.inject.Inject

/**
 * The args bundle is normally built by newInstance; its keys "ID", "QUOTE_ID" and the boolean
 * flags choose the mode, the toolbar menu and where the screen goes after a save.
 */
class CardEditFragment(args: Bundle) : BaseScreenFragment(args) {

    @Inject
    lateinit var viewModel: CardEditViewModel

    /**
     * Scoped to the activity, so the card list screen sees the same instance; handleCardResult
     * sets its cardsChanged value to true after a save that is neither for a result nor from the
     * wallet or onboarding flow.
     */
    internal lateinit var cardListSharedViewModel: CardListSharedViewModel

    /**
     * Scoped to the activity and built with the injected factory; navigateAfterCardSaved stores
     * the saved card here and sets the card-added flag when no other navigation applies.
     */
    private lateinit var paymentSharedViewModel: PaymentRepository

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var onBoardingNavigationEventHandler: OnBoardingNavigationHandler

    @Inject
    lateinit var mainNavigationEventHandler: NavigationHandler

    /**
     * Set in onViewCreated; null when "QUOTE_ID" is absent or 0, and navigateAfterCardSaved
     * branches on it.
     */
    private var quoteId: Long? = null

    override var analyticsScreenName: String = "account_card"

    override fun getScreenName(): String {
        return analyticsScreenName
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_add_card, container, false)
    }

    /**
     * Calls cleanUp only after the base class has unbound the view.
     */
    override fun onViewUnbound(view: View) {
        super.onViewUnbound(view)
        cleanUp()
    }

    /**
     * Injection must run before the second lookup because that lookup uses viewModelFactory.
     * Without an activity this throws, and the cast throws if the activity is not a
     * FragmentActivity.
     */
    override fun onContextAvailable() {
        super.onContextAvailable()
        Injector.inject(this)
        cardListSharedViewModel =
            activity?.let { ViewModelProvider(it as FragmentActivity).get(CardListSharedViewModel::class.java) }
                ?: throw Exception("Invalid Activity")

        paymentSharedViewModel =
            activity?.let { ViewModelProvider(it as FragmentActivity, viewModelFactory).get(PaymentRepository::class.java) }
                ?: throw Exception("Invalid Activity")
    }

    override fun onToolbarCreated(toolbar: MaterialToolbar) {
        super.onToolbarCreated(toolbar)
        // getLong returns 0 for a missing key, so 0 means add mode; the delete menu appears only
        // for an existing card outside onboarding.
        val cardId = args.getLong("ID")
        if (cardId != 0L && !args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")){
            toolbar.inflateMenu(R.menu.menu_edit_card)

            // The delete title is upper-cased and colored with the error color through a span, so
            // it stands out from normal menu items.
            val deleteString: String = getStringRes(R.string.delete).uppercase()
            val deleteSpan = SpannableString(deleteString)
            SessionUtils.applyColor(
                deleteSpan,
                activity!!,
                R.color.error
            )

            toolbar.menu.findItem(R.id.action_delete_card).title = deleteSpan

            // Any other menu item falls back to onOptionsItemSelected.
            toolbar.setOnMenuItemClickListener { item ->
                return@setOnMenuItemClickListener when (item.itemId) {
                    R.id.action_delete_card -> {
                        deleteCard(cardId)
                        true
                    }
                    else -> super.onOptionsItemSelected(item)
                }
            }
        }
    }

    /**
     * Kept as a field so reObserve always gets the same observer instance; a null loading value
     * leaves the save button not loading.
     */
    private val cardObserver = Observer<Boolean> { setSaveButtonLoading(this, it) }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
        setupToolbar(toolbar)

        val cardId = args.getLong("ID")
        val onboardingNoPayment = args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")

        // During onboarding a note saying payment info is required is shown, with the app name
        // filled into the string.
        if(onboardingNoPayment){
            view.findViewById<TextView>(ViewIds.paymentInfoRequiredText).apply {
                text = this@CardEditFragment.resources?.getString(R.string.payment_info_required, getStringRes(R.string.app_name))
                visibility = View.VISIBLE
            }
        }

        // Add mode sets the updating flag to false, which makes validateInputs require a card
        // number; the card name row is hidden because there is no saved card to show.
        if (cardId == 0L) {
            viewModel.setUpdating(false)
            view.findViewById<TextView>(ViewIds.cardName).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.titleText).text =
                activity?.getString(R.string.add_payment)
        } else {
            view.findViewById<TextView>(ViewIds.titleText).text =
                activity?.getString(R.string.edit_payment)
            // The observer is tied to this fragment's lifecycle, and loadCard then starts the
            // fetch whose Resource states drive bindCardDetails.
            viewModel.getCard().observe(this) {
                bindCardDetails(view, this, it)
            }
            viewModel.loadCard(cardId)
        }

        view.findViewById<LoadingButton>(ViewIds.saveButton).button?.setOnClickListener {
            saveCard()
        }

        quoteId = if (args.getLong("QUOTE_ID") != 0L){
            args.getLong("QUOTE_ID")
        } else {
            null
        }

        // The IME "next" action on the nickname field, the last field, submits the form instead of
        // moving focus.
        view.findViewById<TextInputEditText>(ViewIds.nicknameEditText).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    saveCard()
                    true
                }
                else -> false
            }
        }

        // A hardware Enter key also submits, but only on key release, so a single press does not
        // save on both down and up.
        view.findViewById<TextInputEditText>(ViewIds.nicknameEditText).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                saveCard()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        // The loading LiveData drives the save button's spinner through cardObserver.
        viewModel.getLoading().reObserve(this, cardObserver)
    }

    /**
     * Clears errors on the four validated layouts, including an "expired card" message set by
     * populateCardFields; the nickname field is never validated.
     */
    private fun clearInputErrors() {
        view?.findViewById<TextInputLayout>(ViewIds.expirationInputLayout)?.error =
            null
        view?.findViewById<TextInputLayout>(ViewIds.postalCodeInputLayout)?.error =
            null
        view?.findViewById<TextInputLayout>(ViewIds.cardInputLayout)?.error =
            null
        view?.findViewById<TextInputLayout>(ViewIds.cvvInputLayout)?.error =
            null
    }

    /**
     * Every check runs, even after an earlier one fails, so all invalid fields show their errors
     * at once; returns true only when none fail.
     */
    fun validateInputs(): Boolean {
        clearInputErrors()
        var validated = true
        val pan = view?.findViewById<CreditCardEditText>(ViewIds.cardNumberEditText)?.text.toString()
        //There is no Pan if user is updating card
        if (!viewModel.isUpdating() && pan.length < 10) {
            view?.findViewById<TextInputLayout>(ViewIds.cardInputLayout)?.error =
                activity?.getString(R.string.error_invalid_card_number)
            validated = false
        }

        // An empty expiry gets a "required" error; anything else goes to
        // CardListUtils.isExpirationInvalid for the "invalid date" error.
        val expiry = view?.findViewById<ExpirationEditText>(ViewIds.expirationEditText)?.text.toString()
        if (expiry.isEmpty()) {
            view?.findViewById<TextInputLayout>(ViewIds.expirationInputLayout)?.error =
                activity?.getString(R.string.error_expiration_required)
            validated = false
        } else if (CardListUtils.isExpirationInvalid(expiry)) {
            view?.findViewById<TextInputLayout>(ViewIds.expirationInputLayout)?.error =
                activity?.getString(R.string.error_invalid_date)
            validated = false
        }

        val zipCode = view?.findViewById<TextInputEditText>(ViewIds.postalCodeEditText)?.text.toString()
        // The postal code must be non-empty, at most 7 characters, at most 6 without spaces, and
        // only letters, digits and spaces. "K1A 0B1" passes (7, then 6); "1234567" fails (7
        // without spaces); "12-34" fails the pattern.
        if (zipCode.isEmpty() || zipCode.length > 7 || zipCode.replace(" ", "").length > 6 || !zipCode.matches(regex = Regex("^[a-zA-Z0-9 ]*\$"))) {
            view?.findViewById<TextInputLayout>(ViewIds.postalCodeInputLayout)?.error =
                activity?.getString(R.string.error_invalid_zip)
            validated = false
        }

        val cvv = view?.findViewById<TextInputEditText>(ViewIds.cvvEditText)?.text

        // The CVV must be 3 or 4 digits: "12a" fails the digit check and "12345" fails the length
        // check.
        if(cvv.isNullOrEmpty() || !TextUtils.isDigitsOnly(cvv) || (cvv.length < 3 || 4 < cvv.length) ){
            view?.findViewById<TextInputLayout>(ViewIds.cvvInputLayout)?.error =
                activity?.getString(R.string.error_invalid_cvv)
            validated = false
        }
        return validated
    }

    /**
     * Runs only after validation succeeds. The expiry text is split on "/", and the call is made
     * only when there are exactly two parts: month first, then year.
     */
    fun saveCard() {
        if(validateInputs()){
            analytics.logEvent("account_add_card_save")
            val expiry = view?.findViewById<ExpirationEditText>(ViewIds.expirationEditText)?.text.toString().split("/")
            if (expiry.size == 2) {
                val cardNumber = view?.findViewById<CreditCardEditText>(ViewIds.cardNumberEditText)?.text.toString()
                val month = expiry[0].toInt()
                val year = expiry[1].toInt()
                val cvv = view?.findViewById<TextInputEditText>(ViewIds.cvvEditText)?.text.toString()
                val postalCode = view?.findViewById<TextInputEditText>(ViewIds.postalCodeEditText)?.text.toString()
                // The nickname goes through SessionUtils.toText and is null when no view is
                // attached.
                val nickname = view?.findViewById<TextInputEditText>(ViewIds.nicknameEditText)?.text?.let { SessionUtils.toText(it) }
                // Update mode sends no card number because the number field is hidden for a saved
                // card.
                if (viewModel.isUpdating()) {
                    //The update call in edit mode doesn't take the card number
                    viewModel.updateCard(month, year, cvv, postalCode, nickname).observe(this) {
                        onUpdateCardResult(this, it)
                    }
                } else {
                    viewModel.addCard(
                        cardNumber,
                        cvv,
                        month,
                        year,
                        postalCode,
                        nickname
                    ).observe(this) {
                        onAddCardResult(this, it)
                    }
                }
            }
        }
    }

    /**
     * A null quote or card id is left out of the bundle, so getLong later reads 0 and the fragment
     * treats it as absent.
     */
    companion object Factory {
        fun newInstance(
            quoteID: Long? = null,
            fromPurchaseWallet: Boolean = false,
            fromCardList: Boolean = false,
            cardID: Long? = null,
            setupProfileScreenDuringOnboarding: Boolean = false,
            isWalletOnly: Boolean = false
        ): CardEditFragment {
            return CardEditFragment(Bundle().apply {
                putBoolean("FROM_PURCHASE_WALLET", fromPurchaseWallet)
                putBoolean("FROM_CARD_LIST", fromCardList)
                quoteID?.let { putLong("QUOTE_ID", it) }
                cardID?.let { putLong("ID", it) }
                putBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING", setupProfileScreenDuringOnboarding)
                putBoolean("IS_WALLET_ONLY", isWalletOnly)
            })
        }

        /**
         * A null resource is ignored. On success the form is filled and the spinner swapped for
         * the form. A 404 error means the card is gone: a message shows and the screen closes.
         * Other errors still fill the form from any cached data and close only when there is none.
         * While loading, the form is made invisible, not gone, so its layout space is kept under
         * the spinner.
         */
        private fun bindCardDetails(
            view: View,
            cardEditFragment: CardEditFragment,
            it: Resource<Card>?
        ) {
            when (it?.status ?: return) {
                Status.SUCCESS -> {
                    it.data?.let { cardEditFragment.populateCardFields(it, view) }
                    view.findViewById<ProgressBar>(ViewIds.loadingCircle).visibility =
                        View.GONE
                    view.findViewById<ScrollView>(ViewIds.scrollView).visibility =
                        View.VISIBLE
                }
                Status.ERROR -> {
                    when (it?.error?.code) {
                        404 -> {
                            cardEditFragment.showMessage(R.string.error_card_deleted)
                            cardEditFragment.closeScreen()
                        }
                        else -> {
                            it?.data?.let { cardEditFragment.populateCardFields(it, view) } ?: run {
                                cardEditFragment.showGenericError()
                                cardEditFragment.closeScreen()
                            }
                        }
                    }
                }
                Status.LOADING -> {
                    view.findViewById<ScrollView>(ViewIds.scrollView).visibility =
                        View.INVISIBLE
                    view.findViewById<ProgressBar>(ViewIds.loadingCircle).visibility =
                        View.VISIBLE
                }
            }
        }

        /**
         * On success, handleCardResult runs from the branding callback, so navigation waits for
         * the animation; if the layout has no branding view, nothing further happens. Errors stop
         * the spinner and map codes: 500–599 shows a generic error, 409 says the card was already
         * added, 404 or 400 says it is invalid, and other codes show nothing. Loading starts the
         * spinner and hides the keyboard from the nickname field.
         */
        private fun onAddCardResult(
            cardEditFragment: CardEditFragment,
            it: Resource<Card>?
        ) {
            when (it?.status ?: return) {
                Status.SUCCESS -> {
                    cardEditFragment.view?.findViewById<SensoryBrandingView>(ViewIds.sensoryBrandingView)?.let { brandingView ->
                        SessionUtils.playSensoryBranding(
                            brandingView,
                            cardEditFragment.activity,
                            it.data
                        ) { cardEditFragment.handleCardResult(it) }
                    }
                }
                Status.ERROR -> {
                    cardEditFragment.view?.findViewById<LoadingButton>(ViewIds.saveButton)
                        ?.setLoading(false)
                    when (it.error?.code) {
                        in 500..599 -> {
                            cardEditFragment.showGenericError()
                        }
                        409 -> {
                            cardEditFragment.showMessage(R.string.card_already_added_error)
                        }
                        404, 400 -> {
                            cardEditFragment.showMessage(R.string.invalid_card)
                        }
                        else -> {

                        }
                    }
                }
                Status.LOADING -> {
                    cardEditFragment.view
                        ?.findViewById<LoadingButton>(ViewIds.saveButton)?.setLoading(true)
                    if (cardEditFragment.activity is Activity) {
                        cardEditFragment.view?.findViewById<TextInputEditText>(ViewIds.nicknameEditText)
                            ?.let { v ->
                                SessionUtils.hideKeyboard(
                                    v,
                                    cardEditFragment.activity!!
                                )
                            }
                    }

                }
            }
        }

        /**
         * Handles update results with the same success, error-code and loading rules as
         * onAddCardResult, including 409 mapping to the "already added" message.
         */
        private fun onUpdateCardResult(
            cardEditFragment: CardEditFragment,
            it: Resource<Card>?
        ) {
            when (it?.status ?: return) {
                Status.SUCCESS -> {
                    cardEditFragment.view?.findViewById<SensoryBrandingView>(ViewIds.sensoryBrandingView)?.let { brandingView ->
                        SessionUtils.playSensoryBranding(
                            brandingView,
                            cardEditFragment.activity,
                            it.data
                        ) { cardEditFragment.handleCardResult(it) }
                    }
                }
                Status.ERROR -> {
                    cardEditFragment.view?.findViewById<LoadingButton>(ViewIds.saveButton)
                        ?.setLoading(false)
                    when (it.error?.code) {
                        in 500..599 -> {
                            cardEditFragment.showGenericError()
                        }
                        409 -> {
                            cardEditFragment.showMessage(R.string.card_already_added_error)
                        }
                        404, 400 -> {
                            cardEditFragment.showMessage(R.string.invalid_card)
                        }
                        else -> {

                        }
                    }
                }
                Status.LOADING -> {
                    cardEditFragment.view
                        ?.findViewById<LoadingButton>(ViewIds.saveButton)?.setLoading(true)
                    if (cardEditFragment.activity is Activity) {
                        cardEditFragment.view?.findViewById<TextInputEditText>(ViewIds.nicknameEditText)
                            ?.let { v ->
                                SessionUtils.hideKeyboard(
                                    v,
                                    cardEditFragment.activity!!
                                )
                            }
                    }

                }
            }
        }

        /**
         * A successful delete only closes the screen, with no card-list signal. Errors stop the
         * save button spinner and show a generic error. Loading starts the spinner and hides the
         * keyboard when an activity is attached.
         */
        private fun handleDeleteResult(
            cardEditFragment: CardEditFragment,
            result: Resource<*>?
        ) {
            result?.let {
                when (result.status) {
                    Status.SUCCESS -> {
                        cardEditFragment.closeScreen()
                    }
                    Status.ERROR -> {
                        cardEditFragment.view?.findViewById<LoadingButton>(ViewIds.saveButton)?.setLoading(false)
                        cardEditFragment.showGenericError()
                    }
                    Status.LOADING -> {
                        cardEditFragment.view
                            ?.findViewById<LoadingButton>(ViewIds.saveButton)?.setLoading(true)
                        cardEditFragment.activity?.let { activity ->
                            cardEditFragment.view?.findViewById<TextInputEditText>(ViewIds.nicknameEditText)
                                ?.let {
                                    SessionUtils.hideKeyboard(
                                        it,
                                        activity
                                    )
                                }
                        }
                    }
                }
            }
        }

        private fun setSaveButtonLoading(
            cardEditFragment: CardEditFragment,
            loading: Boolean?
        ) {
            cardEditFragment.view
                ?.findViewById<LoadingButton>(ViewIds.saveButton)
                ?.setLoading(loading ?: false)
        }
    }

    /**
     * The result goes one of three ways: to the view model's result LiveData when opened for a
     * result, to navigateAfterCardSaved from the wallet or onboarding flows, or as a "cards
     * changed" signal otherwise. The screen is closed in every case.
     */
    private fun handleCardResult(resource: Resource<Card>?) {
        if(viewModel.isForResult()){
            viewModel.getResultCard().setValue(resource?.data)
        } else {
            if (args.getBoolean("FROM_PURCHASE_WALLET") || args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
                navigateAfterCardSaved(resource)
            } else {
                cardListSharedViewModel.getCardsChanged().setValue(true)
            }
        }
        closeScreen()
    }

    /**
     * The saved card is selected first, when there is data. The flags are then checked in order:
     * card list, onboarding, wallet-only, and the quote screen otherwise. For example, from the
     * purchase wallet with quote 42 and no wallet-only flag, this navigates to quote 42; with no
     * quote it only sets the card-added flag.
     */
    private fun navigateAfterCardSaved(resource: Resource<Card>?) {
        resource?.data?.let { card ->
            paymentSharedViewModel.selectCard(card)
        }
        if (args.getBoolean("FROM_CARD_LIST")) {
            paymentSharedViewModel.setCardAdded(true)
        } else if (args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            onBoardingNavigationEventHandler.navigateNext(
                router,
                this,
                true
            )
        } else {
            if (args.getBoolean("IS_WALLET_ONLY")) {
                quoteId?.let { quoteId ->
                    mainNavigationEventHandler.navigateToWallet(
                        router,
                        quoteId,
                        this,
                        true,
                        true
                       )
                } ?: paymentSharedViewModel.setCardAdded(true)
            } else {
                quoteId?.let { quoteId ->
                    mainNavigationEventHandler.navigateToQuote(
                        router,
                        quoteId,
                        this,
                        true,
                        true
                    )
                } ?: paymentSharedViewModel.setCardAdded(true)
            }
        }
    }

    /**
     * Logs the analytics event, then observes the delete request's Resource states through
     * handleDeleteResult.
     */
    fun deleteCard(id: Long){
        analytics.logEvent("account_edit_card_delete")
        viewModel.deleteCard(id)
            .observe(this) {
                handleDeleteResult(this, it)
            }
    }

    /**
     * Shows the card's icon and its tail prefixed with "*", and hides the number input so the
     * number cannot be edited. An expired card gets an error on the expiration layout, which
     * clearInputErrors removes at the next save attempt.
     */
    private fun populateCardFields(card: Card, view: View) {
        view.findViewById<TextView>(ViewIds.cardName).apply {
            val drawable = CardListUtils.getCardIcon(card, activity!!)
            setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            text = "*${card.tail}"
        }
        view.findViewById<TextInputLayout>(ViewIds.cardInputLayout).visibility = View.GONE
        view.findViewById<TextInputEditText>(ViewIds.nicknameEditText)
            .setText(card.name)
        view.findViewById<TextInputEditText>(ViewIds.postalCodeEditText)
            .setText(card.postalCode)
        view.findViewById<ExpirationEditText>(ViewIds.expirationEditText).
        setText(CardListUtils.formatExpiration(card))
        if (card.isExpired()) {
            view.findViewById<TextInputLayout>(ViewIds.expirationInputLayout).error =
                activity?.getString(R.string.expired_card)
        }
    }
}
