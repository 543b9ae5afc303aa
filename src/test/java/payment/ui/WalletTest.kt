/*
 * Robolectric tests for the wallet purchase flow, where the user selects a wallet offer and then
 * funds it. The wallet helper launches the app with the first flag set, creates a quote on the
 * in-process server for a zone, and opens checkout through the navigation handler. It can
 * preselect a payment item on the checkout's shared view model, then taps the new-wallet view.
 * Screens are Conductor controllers on the activity's router, and top() returns the last backstack
 * entry. Outcomes are checked against the server's wallets and sessions, the shared payment view
 * model and toasts, with idle() after every action.
 */
package payment.ui

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.MainActivity
import app.confirmpayment.ConfirmPaymentActivity
import app.confirmpayment.ConfirmPaymentFragment
import app.format.CurrencyFormatter
import app.idle
import app.launchApp
import app.payment.PaymentItem
import app.payment.method.CardPaymentMethod
import app.payment.method.WalletPaymentMethod
import com.google.android.gms.wallet.AutoResolveHelper
import com.passportparking.mobile.motu.R
import di.AppGraph
import di.Injector
import io.parking.core.ui.widgets.LoadingButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    /**
     * A getter, so every use reads the current application context.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use reads whatever graph Injector holds at that moment, including one
     * rebuilt by launchApp.
     */
    private val sv get() = Injector.graph.server

    // Opens the wallet screen from the checkout's new-wallet view, as the program does.
    private fun wallet(zone: Long, setup: (AppGraph) -> Unit = {}, item: PaymentItem? = null): MainActivity {
        val a = launchApp(true, setup = setup).get()
        // Checkout loads the quote by the id the server returns here.
        Injector.graph.navigationHandler.openCheckoutForQuote(a.router, sv.createQuote(zone, 60, 1, null).id, false, false)
        idle()
        // The item is set before newWallet is tapped so the wallet screens start with it already
        // selected.
        item?.let { (a.top() as ConfirmPaymentFragment).paymentSharedViewModel.selectPaymentItem(it) }
        a.findViewById<View>(R.id.newWallet).performClick()
        idle()
        return a
    }

    private fun MainActivity.top() = router.backstack.last().controller

    private fun Activity.click(id: Int) {
        // For a LoadingButton the click goes to its inner button. Any other view is clicked
        // directly.
        findViewById<View>(id).let { (it as? LoadingButton)?.button ?: it }.performClick()
        idle()
    }

    private fun Activity.pick() {
        val list = findViewById<WalletList>(R.id.walletList)
        // WalletList rows exist only after measure and layout, so the first offer can be clicked.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).performClick()
        idle()
    }

    /**
     * Formats in CAD with the app context so expected strings match what the screens render.
     */
    private fun f(v: Float) = CurrencyFormatter.format(v, "CAD", ctx)

    // Job: Select shows title, wallet value (fee), discount and total for the offer; continue records it and closes.
    @Test
    fun selectDetailsAndContinue() {
        val a = wallet(101)
        val s = a.top() as SelectWalletController
        a.pick()
        val rows = s.view!!.findViewById<LinearLayout>(R.id.detailsContainer)
        val values = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.detailValue).text.toString() }
        // The four detail rows are the title (empty value), the fee 0.35, the discount 49.65 and
        // the total 50, and 0.35 + 49.65 = 50.00.
        assertEquals(listOf("", f(0.35f), f(49.65f), f(50f)), values)
        a.click(R.id.confirmButton)
        assertTrue(a.top() is ConfirmPaymentFragment)
        // The first offer in the list has id 2, and the payment item is the seeded card with key
        // credit_card:1.
        assertEquals(2L, s.paymentSharedViewModel.selectedWalletItem?.id)
        assertEquals("credit_card:1", s.paymentSharedViewModel.paymentItem.value?.key)
        assertEquals(true, s.paymentSharedViewModel.returnedFromCheckout.value)
    }

    // Job: from quick park (zone 1001) the offer picked on Select is bought at Confirm with the picked card; its wallet pays.
    @Test
    fun pickedOfferBoughtAtConfirm() {
        // The controller is kept so the home activity can be paused and resumed later.
        val c = launchApp(true)
        val home = c.get()
        fun rows() = home.findViewById<RecyclerView>(R.id.sessionsList).apply { measure(0, 0); layout(0, 0, 1080, 1920) }
        // Clicking the second session row starts ConfirmPaymentActivity.
        rows().getChildAt(1).performClick()
        idle()
        // Robolectric only records started activities, so the activity is built from the recorded
        // intent and set up by hand.
        val a = Robolectric.buildActivity(ConfirmPaymentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        a.click(R.id.newWallet)
        a.pick()
        a.click(R.id.confirmButton)
        // The first confirm continues from Select and the second buys at Confirm.
        a.click(R.id.confirmButton)
        val w = sv.wallets().single()
        // The bought wallet has offer 2 and balance 51.15, and the session is linked to it.
        assertEquals(listOf<Any?>(2L, 51.15f, w.id), listOf(w.offer.id, w.balance, sv.sessions().first().wallet?.id))
        assertTrue(a.isFinishing)
        // Pausing and resuming refreshes the home list, whose first row must then show the new
        // session's zone.
        c.pause().resume()
        idle()
        assertEquals("Zone 1001", rows().getChildAt(0).findViewById<TextView>(R.id.vp_zone_label).text.toString())
    }

    // Rule: Select's continue with no payment item shows error_payment_type_required.
    @Test
    fun selectWithoutPayment() {
        // Deleting the only card leaves no payment item to continue with.
        val a = wallet(101, { it.server.deleteCard(1) })
        a.pick()
        a.click(R.id.confirmButton)
        assertEquals(ctx.getString(R.string.error_payment_type_required), ShadowToast.getTextOfLatestToast())
        assertTrue(a.top() is SelectWalletController)
    }

    // Job: Fund with a saved card creates the wallet on the server, shows it, then starts the session and closes.
    @Test
    fun fundWithSavedCard() {
        val a = wallet(103)
        // The view is kept because the controller leaves the backstack once the session starts.
        val v = a.top().view!!
        a.click(R.id.paymentSelector)
        a.pick()
        a.click(R.id.confirmButton)
        val w = sv.wallets().single()
        assertEquals(22f, w.balance)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.successImage).visibility)
        assertEquals(f(22f), v.findViewById<TextView>(R.id.balanceText).text.toString())
        assertEquals(ctx.getString(R.string.wallet_funded, f(22f)), v.findViewById<TextView>(R.id.walletFunded).text.toString())
        assertTrue(v.findViewById<View>(R.id.walletFunded).isShown)
        // Advances the main looper two seconds so the delayed step after the success display runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idle()
        assertEquals(w.id, sv.sessions().first().wallet?.id)
        assertTrue(a.router.backstack.isEmpty())
    }

    // Rule: a funding error (expired card declined by the server) raises extendingSession and closes.
    @Test
    fun fundError() {
        // Swaps the saved card for one that expires in 2020, which the server declines.
        val a = wallet(103, { it.server.deleteCard(1); it.server.addCard("5555555555554444", "123", 1, 2020, "M5V", null) })
        // The reference is kept because the controller is popped after the error.
        val fund = a.top() as FundWalletController
        a.click(R.id.paymentSelector)
        a.pick()
        a.click(R.id.confirmButton)
        assertEquals(true, fund.sessionInfo.extendingSession.value)
        assertTrue(a.top() is ConfirmPaymentFragment)
        // A declined funding must leave no wallet on the server.
        assertTrue(sv.wallets().isEmpty())
    }

    // Rule: a wallet method with id 0 opens checkout; a card method goes to Google Pay, whose token funds.
    @Test
    fun fundMethodKinds() {
        // A wallet method with id 0 is sent back to checkout, leaving three controllers on the
        // backstack.
        val a = wallet(103, item = WalletPaymentMethod(0))
        a.pick()
        a.click(R.id.confirmButton)
        assertEquals(3, a.router.backstackSize)
        assertTrue(a.top() is ConfirmPaymentFragment)
        // A second launch runs with a card method that has an empty key, which routes funding
        // through Google Pay.
        val b = wallet(103, item = CardPaymentMethod(""))
        // Queues a failed Google Pay result, which must produce the payment-failed toast.
        AutoResolveHelper.setNextResult(AutoResolveHelper.RESULT_ERROR, null)
        b.pick()
        b.click(R.id.confirmButton)
        assertEquals(ctx.getString(R.string.error_payment_failed), ShadowToast.getTextOfLatestToast())
        val pay = """{"paymentMethodData":{"tokenizationData":{"token":"gp1"}}}"""
        // Queues a success carrying payment data whose token is gp1. The next confirm funds with
        // it and stores the key googlepay:gp1.
        AutoResolveHelper.setNextResult(android.app.Activity.RESULT_OK, AutoResolveHelper.paymentDataIntent(pay))
        b.click(R.id.confirmButton)
        assertEquals("googlepay:gp1", sv.wallets().single().paymentMethodKey)
    }
}
