package navigation

import android.app.Activity
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.MainActivity
import app.cards.ui.CardEditFragment
import app.confirmpayment.ConfirmPaymentFragment
import app.payment.PaymentItem
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.wallet.AutoResolveHelper
import di.AppGraph
import findparking.showSuggestions
import io.parking.core.data.Status
import io.parking.core.data.onResult
import payment.ui.FundWalletController
import payments.list.CheckoutPaymentListFragment
import payments.list.PaymentListFragment
import paypal.PayPal

/** Opens the screen that each navigation call asks for. */
class NavigationHandler(private val graph: AppGraph) {

    private fun Router.push(controller: Controller) = pushController(RouterTransaction.with(controller))

    /** Leaves the current screens for the home; a screen's own activity finishes back to it. */
    fun proceed(activity: Activity) {
        if (activity is MainActivity) activity.showHome() else activity.finish()
    }

    fun showNearbySuggestions(fragmentManager: FragmentManager, container: RelativeLayout) {
        showSuggestions(container.context as FragmentActivity, graph.viewModelFactory, container)
    }

    /** From the confirm screen's payment list, the added card comes back selected there (showAddCard). */
    fun openAddPayment(router: Router, isFromEditWallet: Boolean, isFromManageWallet: Boolean) =
        if (router.backstack.lastOrNull()?.controller is CheckoutPaymentListFragment) showAddCard(router, null, true)
        else router.push(CardEditFragment.newInstance(fromCardList = true))

    fun openCardDetails(router: Router, id: Long) = router.push(CardEditFragment.newInstance(cardID = id))

    fun showAddCard(router: Router, quoteId: Long?, navigate: Boolean) {
        if (navigate) {
            router.push(CardEditFragment.newInstance(quoteID = quoteId, fromPurchaseWallet = true, fromCardList = true))
        }
    }

    fun navigateToWallet(router: Router, quoteId: Long, from: Controller, fromCheckout: Boolean, replace: Boolean) =
        router.push(FundWalletController.create(quoteId, fromCheckout))

    fun navigateToQuote(router: Router, quoteId: Long, from: Controller, fromCheckout: Boolean, replace: Boolean) =
        openCheckoutForQuote(router, quoteId, fromCheckout, replace)

    fun openCheckoutForQuote(router: Router, quoteId: Long?, fromCheckout: Boolean, replace: Boolean) {
        quoteId?.let { router.push(ConfirmPaymentFragment.newInstance(it)) }
    }

    fun openPaymentMethods(
        walletFlags: List<String>,
        router: Router,
        zoneId: Long,
        quoteId: Long,
        acceptedPaymentMethods: List<String>?,
        validWallets: List<Long>,
        selectedMethod: PaymentItem?,
        fromEditWallet: Boolean,
        from: Controller,
    ) = router.push(
        CheckoutPaymentListFragment(
            PaymentListFragment.newInstance(
                fromEditWallet = fromEditWallet,
                selectedMethod = selectedMethod,
                offerPaymentOptions = acceptedPaymentMethods
            ).args
        ).apply { targetController = from }
    )

    /** Google Pay answers the screen's onActivityResult with request code 111. */
    fun showGooglePay(router: Router, quoteId: Long, from: Controller) = AutoResolveHelper.resolveTask(from, 111)

    fun showPaypal(router: Router, quoteId: Long?, navigate: Boolean, fromWallet: Boolean) = payPal(router)

    fun openAddPaypal(router: Router, isFromEditWallet: Boolean, isFromManageWallet: Boolean) = payPal(router)

    fun openPaypalDetails(router: Router) = payPal(router)

    fun openDepositToPaypal(router: Router, walletId: Long) = payPal(router)

    /** PayPal's stand-in never approves, so nothing follows. */
    private fun payPal(router: Router) {
        router.activity?.let { PayPal.requestBillingAgreement(it) }
    }

    /** The server starts the session for the quote, then the home shows it. */
    fun startSession(
        id: Long,
        sessionInfo: Any?,
        router: Router,
        zone: String,
        number: String,
        zoneNumber: String,
        autoExtend: Boolean,
        appInfo: String,
        allowPayment: Boolean
    ) {
        val activity = router.activity as? AppCompatActivity ?: return
        graph.sessionRepository.start(id, null).onResult(activity) {
            if (it.status == Status.ERROR) Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
            proceed(activity)
        }
    }
}
