/*
 * Builds the payment rows from four inputs (cards, wallets, PayPal id, show flag); each setter
 * stores its input and update() rebuilds the flat rows and redraws. A click emits the row at the
 * holder's current position on the payments subject, which the list screen subscribes to. Binding
 * derives title and subtitle per row type and bolds the row whose key matches the selected method.
 * A swipe drops the card locally at once, deletes it on the server, then raises the
 * activity-scoped CardListViewModel flag so the list reloads.
 */
package payments.list

import android.app.Activity
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.confirmpayment.PaymentOptionEvent
import app.confirmpayment.PaymentOptionEvent.Type
import app.payment.PaymentItem
import app.payment.method.CardPaymentItem
import app.payment.method.WalletPaymentItem
import app.payment.method.WalletPaymentMethod
import com.passportparking.mobile.motu.R
import di.Injector
import io.parking.core.data.Status
import io.parking.core.data.onResult
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.SwipeToDelete
import java.util.Locale
import reactive.Subject

/**
 * The user's ways to pay: cards, then wallets, then PayPal (when the user has a PayPal id and it
 * should show) and Google Pay (when it should show). A tap emits the row's PaymentOptionEvent; the
 * selected method's title is bold. A swiped card is deleted on the server, then the list reloads.
 */
class PaymentListAdapter(
    private val activity: Activity?,
    private val selectedMethod: PaymentItem?
) : RecyclerView.Adapter<PaymentListAdapter.ViewHolder>(), SwipeToDelete {

    /**
     * Looks up the three views once per holder.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.paymentIcon)
        val title: TextView = view.findViewById(R.id.paymentTitle)
        val subtitle: TextView = view.findViewById(R.id.paymentSubtitle)
    }

    /**
     * Setters are private; change it through setCards, which rebuilds the rows.
     */
    var cardList: List<Card> = listOf()
        private set
    var walletList: List<Wallet> = listOf()
        private set
    var paypalId: Long? = null
        private set
    /**
     * Gates both the PayPal and the Google Pay rows.
     */
    private var showPaypal = false
    /**
     * Positions index this list; it is replaced whole by update.
     */
    private var rows: List<PaymentOptionEvent> = listOf()
    private val payments = Subject<PaymentOptionEvent>()

    fun getPaymentsFromAdapter(): Subject<PaymentOptionEvent> = payments

    fun setCards(cards: List<Card>) {
        cardList = cards
        update()
    }

    fun setWallets(wallets: List<Wallet>) {
        walletList = wallets
        update()
    }

    fun setPaypalId(id: Long?) {
        paypalId = id
        update()
    }

    fun shouldShowPaypal(show: Boolean) {
        showPaypal = show
        update()
    }

    private fun update() {
        // Example: 2 cards, 1 wallet, PayPal id 5 and showPaypal true give 5 rows in that order;
        // showPaypal false gives 3.
        rows = cardList.map { PaymentOptionEvent(Type.CARD, it) } +
            walletList.map { PaymentOptionEvent(Type.WALLET, it) } +
            listOfNotNull(
                paypalId?.takeIf { showPaypal }?.let { PaymentOptionEvent(Type.PAYPAL, it) },
                PaymentOptionEvent(Type.GOOGLEPAY, null).takeIf { showPaypal }
            )
        // Redraws every row, since the whole list is rebuilt.
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_payment_list_item, parent, false))
        // The position is read at click time, so this listener, set once per holder, stays right
        // after rows change; NO_POSITION (-1) emits nothing.
        holder.itemView.setOnClickListener { rows.getOrNull(holder.adapterPosition)?.let { payments.emit(it) } }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = rows[position]
        val context = holder.itemView.context
        // Stays empty for PayPal and Google Pay, which hides the subtitle.
        var subtitle = ""
        holder.title.text = when (row.type) {
            Type.CARD -> (row.data as Card).let { card ->
                activity?.let { holder.icon.setImageDrawable(CardListUtils.getCardIcon(card, it)) }
                subtitle = if (card.isExpired()) context.getString(R.string.expired_card)
                else context.getString(R.string.expires, CardListUtils.formatExpiration(card))
                "${card.name ?: card.brand} *${card.tail}"
            }
            // Example: balance 12.5 in USD shows "12.50 USD", using Locale.ROOT so the decimal
            // point is fixed.
            Type.WALLET -> (row.data as Wallet).let { wallet ->
                subtitle = context.getString(
                    R.string.wallet_balance,
                    String.format(Locale.ROOT, "%.2f %s", wallet.balance, wallet.offer.currency)
                )
                wallet.offer.name
            }
            Type.PAYPAL -> context.getString(R.string.paypal)
            Type.GOOGLEPAY -> context.getString(R.string.google_pay)
        }
        holder.subtitle.text = subtitle
        holder.subtitle.visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
        val key = keyOf(row)
        // No selected method means no bold row; matching the type lets the fixed Google Pay key
        // match.
        val selected = selectedMethod?.let { it.key == key || it.type == key } == true
        holder.title.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

    /** The payment key a row pays with; Google Pay's key changes with each token, so its type. */
    private fun keyOf(row: PaymentOptionEvent): String = when (row.type) {
        // Each item is built only to read its key.
        Type.CARD -> CardPaymentItem(row.data as Card).key
        Type.WALLET -> WalletPaymentItem(row.data as Wallet).key
        Type.PAYPAL -> WalletPaymentMethod(row.data as Long).key
        Type.GOOGLEPAY -> "googlepay"
    }

    /**
     * Only card rows swipe; an out-of-range position gives false.
     */
    override fun canSwipe(position: Int) = rows.getOrNull(position)?.type == Type.CARD

    /**
     * Removes the card's row at once and deletes the card on the server; with the answer the card
     * list's shared "reload" flag is raised, so the list shows the server's cards again.
     */
    override fun onSwiped(position: Int) {
        // Relies on canSwipe having allowed only card rows.
        val card = rows[position].data as Card
        // Throws if the adapter was given no FragmentActivity.
        val owner = activity as FragmentActivity
        // The row disappears before the server answers.
        setCards(cardList - card)
        Injector.graph.cardRepository.delete(card.id).onResult(owner) {
            // The flag is raised on failure too, so a card whose deletion failed comes back with
            // the reload.
            val message = if (it.status == Status.SUCCESS) R.string.delete_card_swipe else R.string.error_generic
            Toast.makeText(owner, message, Toast.LENGTH_SHORT).show()
            ViewModelProvider(owner).get(CardListViewModel::class.java).getCardsChanged().value = true
        }
    }
}
