/*
 * Drives checkout through the real activity and router. open creates a quote on the graph's server
 * and navigates to checkout for it. addTime instead builds ConfirmPaymentActivity directly to
 * extend an existing session. confirm and choose tap views, then idle the main looper so the
 * server's answers land before any assertion. New-session tests end when the router's backstack
 * empties, while add-time tests end when the activity itself is finishing. Google Pay outcomes are
 * set up by queueing AutoResolveHelper's next result before confirming, and results are read from
 * the server, the shared view model and the latest toast.
 */
package app.confirmpayment

import android.app.Activity
import android.app.Application
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.MainActivity
import app.idle
import app.launchApp
import com.google.android.gms.wallet.AutoResolveHelper
import com.passportparking.mobile.motu.R
import di.Injector
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfirmPaymentTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter, so it reads the graph that launchApp installed in the current test rather
     * than a value captured when the test object was constructed.
     */
    private val sv get() = Injector.graph.server

    private fun open(zone: Long, minutes: Long, a: MainActivity): Long {
        val q = sv.createQuote(zone, minutes, 1, null).id
        Injector.graph.navigationHandler.openCheckoutForQuote(a.router, q, false, false)
        // Lets the quote load so the checkout screen is populated before the test taps anything.
        idle()
        return q
    }

    /**
     * The quote and session ids travel in the intent, which is how the add-time path opens the
     * screen.
     */
    private fun addTime(sessionId: Long, quoteId: Long): Activity = Robolectric.buildActivity(
        ConfirmPaymentActivity::class.java, ConfirmPaymentActivity.intent(ctx, quoteId, sessionId)
    ).setup().get().also { idle() }

    private fun Activity.confirm() {
        // The tap goes to the inner button of LoadingButton. Idling then lets the server call and
        // any navigation or toast complete.
        findViewById<LoadingButton>(R.id.confirmButton).button!!.performClick()
        idle()
    }

    // Taps the payment selector, then row i of the payment list that it opens.
    private fun Activity.choose(i: Int) {
        findViewById<View>(R.id.paymentSelector).performClick(); idle()
        // Measuring and laying out the list by hand makes it create row views, so the chosen row
        // exists to tap.
        findViewById<RecyclerView>(R.id.RECYCLER_VIEW).run { measure(0, 0); layout(0, 0, 1000, 3000); getChildAt(i).performClick() }
        idle()
    }

    /**
     * Compares the latest toast with the resource string rather than a literal.
     */
    private fun toast(id: Int) = assertEquals(ctx.getString(id), ShadowToast.getTextOfLatestToast())

    // Job: confirm with the default card starts the session on the server, publishes it and leaves.
    @Test
    fun confirmCreatesSession() {
        val a = launchApp(true).get()
        open(101, 60, a)
        a.confirm()
        val s = sv.sessions().first()
        // The loaded data holds nine sessions (see paymentRequiredUnlessFree), so ten means
        // exactly one was added. first() is that new session.
        assertEquals(10, sv.sessions().size)
        assertEquals(101L, s.zone.id)
        assertEquals(1L, s.card?.id)
        // The view model is read from the activity's store, the same one checkout publishes its
        // result to.
        val shared = ViewModelProvider(a).get(ConfirmPaymentSharedViewModel::class.java)
        assertEquals(s.id, shared.sessionId.value)
        assertEquals(ConfirmPaymentSharedViewModel.Result(false, false), shared.result.value)
        assertTrue(a.router.backstack.isEmpty())
    }

    // Rule: with no payment item a priced quote shows error_payment_type_required; a free one starts.
    @Test
    fun paymentRequiredUnlessFree() {
        // Deleting card 1 before launch leaves no payment item to preselect.
        val a = launchApp(true) { it.server.deleteCard(1) }.get()
        open(101, 60, a)
        a.confirm()
        toast(R.string.error_payment_type_required)
        // The count is still nine, so the refused confirm created nothing on the server.
        assertEquals(9, sv.sessions().size)
        // Pops checkout so the next open starts again from the home screen.
        a.router.popCurrentController()
        open(104, 60, a)
        a.confirm()
        assertEquals(104L, sv.sessions().first().zone.id)
        assertTrue(a.router.backstack.isEmpty())
    }

    // Job: the selector's list makes another card the payment, and Confirm charges it.
    @Test
    fun chooseAnotherCard() {
        var id = 0L
        // The card is added during setup, before launch, so it already appears in the selector's
        // list.
        val a = launchApp(true) { id = it.server.addCard("5555555555554444", "123", 12, 40, "K1A 0B1", null).id }.get()
        open(101, 60, a)
        a.choose(1)
        assertEquals("credit_card:$id", a.findViewById<PaymentSelector>(R.id.paymentSelector).paymentItem?.key)
        a.confirm()
        assertEquals(id, sv.sessions().first().card?.id)
    }

    // Job: the list's Google Pay row returns to confirm; Confirm opens Google Pay, whose token starts the session.
    @Test
    fun googlePayForNewSession() {
        val a = launchApp(true).get()
        open(101, 60, a)
        // With no extra card, row 1 is the Google Pay row. In chooseAnotherCard, the added card
        // takes that position.
        a.choose(1)
        val pay = """{"paymentMethodData":{"tokenizationData":{"token":"gp2"}}}"""
        // The result must be queued before confirm, because confirm is what launches Google Pay
        // and consumes it.
        AutoResolveHelper.setNextResult(Activity.RESULT_OK, AutoResolveHelper.paymentDataIntent(pay))
        a.confirm()
        assertEquals(listOf<Any?>(101L, "googlepay"), sv.sessions().first().let { listOf(it.zone.id, it.thirdParty) })
        assertTrue(a.router.backstack.isEmpty())
    }

    // Job: add time selects the session's card, extends it on the server and closes.
    @Test
    fun addTimeExtends() {
        launchApp(true)
        val s = sv.startSession(sv.createQuote(101, 60, 1, null).id, "credit_card:1")
        val q = sv.createQuote(101, 120, 1, null)
        val a = addTime(s.id, q.id)
        assertEquals("credit_card:1", a.findViewById<PaymentSelector>(R.id.paymentSelector).paymentItem?.key)
        a.confirm()
        // After extending, the session ends exactly at the new quote's end time.
        assertEquals(q.endTime, sv.session(s.id).endTime)
        assertTrue(a.isFinishing)
    }

    // Rule: "Quote Expired" (410, used quote) -> quote-expired flow; other 4xx (409, ended session) -> extension failed.
    @Test
    fun extensionErrors() {
        launchApp(true)
        val q = sv.createQuote(101, 60, 1, null).id
        // Reuses the quote that already started this session, so the server rejects it as a used
        // quote.
        val a = addTime(sv.startSession(q, "credit_card:1").id, q)
        a.confirm()
        toast(R.string.error_payment_quote_expired)
        assertTrue(a.isFinishing)
        // Session 1 is an ended session from the loaded data. Unlike the expired quote case, this
        // failure leaves the activity open.
        val b = addTime(1, sv.createQuote(101, 60, 1, null).id)
        b.confirm()
        toast(R.string.error_payment_extension_failed)
        assertFalse(b.isFinishing)
    }

    // Rule: Google Pay error or a result without the token keys -> payment failed; a token submits.
    @Test
    fun googlePayResults() {
        launchApp(true)
        // The session was paid with Google Pay, so confirming the add-time screen goes through
        // Google Pay.
        val s = sv.startSession(sv.createQuote(101, 60, 1, null).id, "googlepay:t0")
        val q = sv.createQuote(101, 120, 1, null)
        val a = addTime(s.id, q.id)
        AutoResolveHelper.setNextResult(AutoResolveHelper.RESULT_ERROR, null)
        a.confirm()
        toast(R.string.error_payment_failed)
        AutoResolveHelper.setNextResult(Activity.RESULT_OK, AutoResolveHelper.paymentDataIntent("{}"))
        a.confirm()
        toast(R.string.error_payment_failed)
        // Exactly two toasts appeared, and the end time is unchanged, so neither failed result
        // submitted anything.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(s.endTime, sv.session(s.id).endTime)
        val pay = """{"paymentMethodData":{"tokenizationData":{"token":"gp1"}}}"""
        AutoResolveHelper.setNextResult(Activity.RESULT_OK, AutoResolveHelper.paymentDataIntent(pay))
        a.confirm()
        assertEquals(q.endTime, sv.session(s.id).endTime)
        assertTrue(a.isFinishing)
    }
}
