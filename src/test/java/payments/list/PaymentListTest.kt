/*
 * Robolectric tests for the payment methods list fragment in each of its modes: checkout, the home
 * list, onboarding, edit-wallet and manage-wallet. open() creates a zone 101 quote, opens checkout
 * and pushes the list through the navigation handler with the given option labels. It returns the
 * fragment before its data loads, so callers can see the loading state. Rows are read after
 * measuring the RecyclerView to a fixed size. Results are checked through the StatusViews state,
 * the router backstack, activity-scoped view models, toasts and the in-process server's cards and
 * wallets.
 */
package payments.list

import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.MainActivity
import app.cards.ui.CardEditFragment
import app.confirmpayment.PaymentRepository
import app.idle
import app.launchApp
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.motu.R
import di.Injector
import io.parking.core.ui.widgets.StatusViews
import io.parking.core.ui.widgets.SwipeToDelete
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import wallet.edit.SharedEditWalletViewModel

@RunWith(RobolectricTestRunner::class)
class PaymentListTest {
    private val g get() = Injector.graph

    private fun open(a: MainActivity, opts: List<String>? = null): PaymentListFragment {
        val q = g.server.createQuote(101, 60, null, null)
        g.navigationHandler.openCheckoutForQuote(a.router, q.id, false, false)
        idle()
        // opts is passed through unchanged, null included, and the checkout controller on top of
        // the backstack is given as the last argument.
        g.navigationHandler.openPaymentMethods(
            listOf(), a.router, q.zoneId, q.id, opts, listOf(), null, false, a.router.backstack.last().controller
        )
        // No idle() runs after the push, so the returned fragment has not yet loaded its data.
        return top(a) as PaymentListFragment
    }

    private fun top(a: MainActivity) = a.router.backstack.last().controller

    private fun status(f: PaymentListFragment) = f.view!!.findViewById<StatusViews>(R.id.STATUS_VIEWS).state

    private fun rows(f: PaymentListFragment): List<View> {
        val rv = f.view!!.findViewById<RecyclerView>(R.id.RECYCLER_VIEW)
        // Exact specs of 1000 by 3000 make every row bind, so rows() sees the whole list.
        rv.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(3000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 3000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun titles(f: PaymentListFragment) = rows(f).map { it.findViewById<TextView>(R.id.paymentTitle).text.toString() }

    /**
     * True when no list fragment remains anywhere on the backstack, not just at the top.
     */
    private fun closed(a: MainActivity) = a.router.backstack.none { it.controller is PaymentListFragment }

    // Opening loads cards, wallets and Google Pay (offered with googlepay); loading state first.
    @Test
    fun showsCardsAndWallets() {
        // The wallet is created through the launch setup, so it exists on the server before the
        // list loads.
        val a = launchApp { it.server.createWallet(1, "credit_card:1", 20f, 20f) }.get()
        val f = open(a, listOf("credit_card", "googlepay"))
        // The list reports LOADING until idle() lets the load finish.
        assertEquals(StatusViews.State.LOADING, status(f))
        idle()
        assertEquals(StatusViews.State.SUCCESS_LOAD, status(f))
        // Cards come first, then wallets titled by balance, then Google Pay, which appears because
        // googlepay is among the options.
        assertEquals(listOf("Personal *4242", "Wallet \$20", "Google Pay"), titles(f))
    }

    // Nothing stored: the empty state.
    @Test
    fun emptyState() {
        // With the only card deleted and no wallets, the list has nothing to show.
        val a = launchApp { it.server.deleteCard(1) }.get()
        val f = open(a)
        idle()
        assertEquals(StatusViews.State.EMPTY, status(f))
    }

    // The home's plain list: a card tap opens the card for editing.
    @Test
    fun cardTapOpensIt() {
        val a = launchApp().get()
        // Opened from the home button, the list is in its plain mode, where a tap edits the card.
        a.findViewById<View>(R.id.paymentMethodsButton).performClick()
        idle()
        rows(top(a) as PaymentListFragment)[0].performClick()
        idle()
        val c = top(a) as CardEditFragment
        assertEquals("*4242", c.view!!.findViewById<TextView>(R.id.cardName).text.toString())
        // The stored card opens with no expiration error.
        assertNull(c.view!!.findViewById<TextInputLayout>(R.id.expirationInputLayout).error)
    }

    // Onboarding: a card tap selects it for payment and closes.
    @Test
    fun onboardingTapSelects() {
        val a = launchApp().get()
        a.router.pushController(RouterTransaction.with(PaymentListFragment.newInstance(true, selectedMethod = null)))
        idle()
        rows(top(a) as PaymentListFragment)[0].performClick()
        idle()
        // Uses the activity scope and the app's factory so it gets the same PaymentRepository
        // instance the fragment wrote to.
        val p = ViewModelProvider(a, g.viewModelFactory).get(PaymentRepository::class.java)
        assertEquals("credit_card:1", p.paymentItem.value!!.key)
        assertTrue(closed(a))
    }

    // Edit-wallet: wallets are left out; a card tap becomes the wallet's request and closes.
    @Test
    fun editWalletTapMakesRequest() {
        val a = launchApp { it.server.createWallet(1, "credit_card:1", 20f, 20f) }.get()
        a.router.pushController(RouterTransaction.with(PaymentListFragment.newInstance(fromEditWallet = true, selectedMethod = null)))
        idle()
        val f = top(a) as PaymentListFragment
        // In edit-wallet mode the existing wallet is filtered out and only the card is listed.
        assertEquals(listOf("Personal *4242"), titles(f))
        rows(f)[0].performClick()
        idle()
        // The activity-scoped shared view model that receives the picked card as the wallet's
        // request.
        val w = ViewModelProvider(a).get(SharedEditWalletViewModel::class.java)
        assertEquals("credit_card:1", w.getPaymentMethodRequest()!!.key)
        assertTrue(w.isEdited && closed(a))
    }

    // Manage wallet: a card tap updates the wallet on the server and closes.
    @Test
    fun manageWalletUpdatesServer() {
        val a = launchApp {
            it.server.createWallet(1, "credit_card:1", 20f, 20f)
            it.server.addCard("5555555555554444", "123", 12, 40, "K1A 0B1", null)
        }.get()
        // These flags open the list in manage-wallet mode.
        a.router.pushController(RouterTransaction.with(PaymentListFragment.newInstance(false, true, true, null)))
        idle()
        // Row 1 is the second card, added at launch.
        rows(top(a) as PaymentListFragment)[1].performClick()
        idle()
        // A second pass lets the server update and the close that follows it both finish.
        idle()
        // The wallet's key must now point at the second card's id.
        assertEquals("credit_card:${g.server.cards()[1].id}", g.server.wallets()[0].paymentMethodKey)
        assertTrue(closed(a))
    }

    // Add button: two labels show a sheet, one goes straight there, none adds a credit card.
    @Test
    fun addMenu() {
        val a = launchApp().get()
        // Each call opens a fresh list on top of the router and triggers its add action from the
        // toolbar menu.
        fun add(opts: List<String>?) {
            val f = open(a, opts)
            idle()
            f.view!!.findViewById<MaterialToolbar>(R.id.TOOLBAR).menu
                .performIdentifierAction(R.id.action_add_payment_method, 0)
            idle()
        }
        add(listOf("paypal", "credit_card"))
        // Two labels show a chooser dialog, and its Credit Card entry opens the card editor.
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        val found = ArrayList<View>()
        d.window!!.decorView.findViewsWithText(found, "Credit Card", View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        idle()
        assertTrue(top(a) is CardEditFragment)
        add(listOf("credit_card", "googlepay"))
        // With credit_card and googlepay, no new dialog appears, so the latest dialog is still the
        // first one, and the card editor opens directly.
        assertTrue(top(a) is CardEditFragment && ShadowDialog.getLatestDialog() === d)
        // With no options, adding defaults to the card editor.
        add(null)
        assertTrue(top(a) is CardEditFragment)
    }

    // A swiped card is deleted on the server and the list reloads.
    @Test
    fun swipeDeletes() {
        val a = launchApp().get()
        val f = open(a)
        idle()
        (f.view!!.findViewById<RecyclerView>(R.id.RECYCLER_VIEW).adapter as SwipeToDelete).onSwiped(0)
        idle()
        // Two passes let the server delete and the reload that follows it both complete.
        idle()
        assertTrue(g.server.cards().isEmpty())
        assertEquals("Card deleted", ShadowToast.getTextOfLatestToast())
        // The reloaded list is empty because the only card was deleted.
        assertEquals(StatusViews.State.EMPTY, status(f))
    }
}
