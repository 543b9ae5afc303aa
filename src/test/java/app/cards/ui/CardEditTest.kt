package app.cards.ui

import android.view.KeyCharacterMap
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.MainActivity
import app.idle
import app.launchApp
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.motu.R
import di.Injector
import io.parking.core.ui.widgets.LoadingButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import payments.list.CardListViewModel

@RunWith(RobolectricTestRunner::class)
class CardEditTest {
    private val g get() = Injector.graph

    private fun top(a: MainActivity) = a.router.backstack.lastOrNull()?.controller

    private fun closed(a: MainActivity) = top(a) !is CardEditFragment

    private fun add(a: MainActivity): View {
        g.navigationHandler.openAddPayment(a.router, false, false)
        idle()
        return top(a)!!.view!!
    }

    private fun edit(a: MainActivity, id: Long): View {
        g.navigationHandler.openCardDetails(a.router, id)
        return top(a)!!.view!!
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    // The expiry is cleared, then typed key by key as a user does: its key filter and "/" rule apply.
    private fun fill(v: View, num: String?, exp: String, cvv: String, zip: String, nick: String = "") {
        num?.let { v.findViewById<TextView>(R.id.cardNumberEditText).text = it }
        listOf(R.id.expirationEditText to "", R.id.cvvEditText to cvv, R.id.postalCodeEditText to zip, R.id.nicknameEditText to nick)
            .forEach { (id, s) -> v.findViewById<TextView>(id).text = s }
        val expiry = v.findViewById<TextView>(R.id.expirationEditText)
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(exp.toCharArray()).forEach { expiry.dispatchKeyEvent(it) }
        v.findViewById<LoadingButton>(R.id.saveButton).button!!.performClick()
        idle()
    }

    // Fields that show an error: n(umber), e(xpiry), c(vv), z(ip).
    private fun errors(v: View) = mapOf(
        'n' to R.id.cardInputLayout, 'e' to R.id.expirationInputLayout, 'c' to R.id.cvvInputLayout, 'z' to R.id.postalCodeInputLayout
    ).filter { v.findViewById<TextInputLayout>(it.value).error != null }.keys.joinToString("")

    // Valid input (a security code may begin with 0) adds the card on the server, closes and tells the card list.
    @Test
    fun addsCard() {
        val a = launchApp().get()
        val v = add(a)
        assertEquals("Add Payment", text(v, R.id.titleText))
        assertEquals(View.GONE, v.findViewById<View>(R.id.cardName).visibility)
        fill(v, "5555555555554444", "1240", "012", "K1A 0B1", "Work")
        val c = g.server.cards().last()
        assertEquals(listOf("4444", "12/2040", "K1A 0B1", "Work"), listOf(c.tail, "${c.expMonth}/${c.expYear}", c.postalCode, c.name))
        assertTrue(closed(a))
        assertEquals(true, ViewModelProvider(a).get(CardListViewModel::class.java).getCardsChanged().value)
    }

    // Each rule's edge: number 9/10, empty/invalid expiry, CVV 2/3/4/letters (the field takes at most 4), postal code lengths and characters.
    @Test
    fun validation() {
        val a = launchApp().get()
        val v = add(a)
        fill(v, "123456789", "", "12", "1234567")
        assertEquals("necz", errors(v))
        fill(v, "1234567890", "13/40", "123", "K1A 0B1")
        assertEquals("e", errors(v))
        fill(v, "1234567890", "12/40", "12a", "K1A 0B12")
        assertEquals("cz", errors(v))
        fill(v, "1234567890", "12/40", "123", "K1A-0B")
        assertEquals("z", errors(v))
        fill(v, "1234567890", "12/40", "1234", "")
        assertEquals("z", errors(v))
        assertEquals(1, g.server.cards().size)
    }

    // The server's 409 (already added) and 400 (invalid number) show their messages.
    @Test
    fun serverErrors() {
        val a = launchApp().get()
        val v = add(a)
        fill(v, "4242424242424242", "12/40", "123", "K1A 0B1")
        assertEquals("This card has already been added", ShadowToast.getTextOfLatestToast())
        fill(v, "1234567890", "12/40", "123", "K1A0B1")
        assertEquals("This card is not valid", ShadowToast.getTextOfLatestToast())
        assertTrue(top(a) is CardEditFragment)
    }

    // Edit loads the card (form hidden while loading), flags it expired; save updates it on the server.
    @Test
    fun editsCard() {
        var id = 0L
        val a = launchApp { id = it.server.addCard("5555555555554444", "123", 1, 20, "K1A 0B1", "Old").id }.get()
        val v = edit(a, id)
        assertEquals(View.INVISIBLE, v.findViewById<View>(R.id.scrollView).visibility)
        idle()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.scrollView).visibility)
        val shown = listOf(R.id.cardName, R.id.nicknameEditText, R.id.postalCodeEditText, R.id.expirationEditText).map { text(v, it) }
        assertEquals(listOf("*4444", "Old", "K1A 0B1", "01/20"), shown)
        assertEquals("This card has expired", v.findViewById<TextInputLayout>(R.id.expirationInputLayout).error)
        fill(v, null, "11/41", "045", "M5V 2T6", "New")
        val c = g.server.card(id)
        assertEquals(listOf("11/2041", "M5V 2T6", "New"), listOf("${c.expMonth}/${c.expYear}", c.postalCode, c.name))
        assertTrue(closed(a))
    }

    // A card deleted on the server before it loads: error_card_deleted, then the screen closes.
    @Test
    fun deletedCardCloses() {
        val a = launchApp { it.server.deleteCard(1) }.get()
        edit(a, 1)
        idle()
        assertEquals("Card deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(closed(a))
    }

    // From the home's payment list: the toolbar's DELETE deletes the card on the server, closes, and the list drops it.
    @Test
    fun deletesCard() {
        val a = launchApp().get()
        a.findViewById<View>(R.id.paymentMethodsButton).performClick()
        idle()
        val list = a.findViewById<RecyclerView>(R.id.RECYCLER_VIEW).apply { measure(0, 0); layout(0, 0, 1000, 3000) }
        list.getChildAt(0).performClick()
        idle()
        val v = top(a)!!.view!!
        val menu = v.findViewById<MaterialToolbar>(R.id.toolbar).menu
        assertEquals("DELETE", menu.findItem(R.id.action_delete_card).title.toString())
        menu.performIdentifierAction(R.id.action_delete_card, 0)
        idle()
        assertTrue(g.server.cards().isEmpty())
        assertTrue(closed(a))
        assertEquals(0, list.adapter!!.itemCount)
    }
}
