package payment.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.format.CurrencyFormatter
import app.payment.PaymentItem
import com.passportparking.mobile.motu.R

/** The wallet offers of a quote, one row each (name and cost); a tap on a row picks it. */
class WalletList(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    init {
        layoutManager = LinearLayoutManager(context)
    }

    fun setItems(items: List<WalletItem>, onPick: (WalletItem) -> Unit) {
        adapter = WalletAdapter(items, onPick)
    }

    private class WalletAdapter(
        private val items: List<WalletItem>,
        private val onPick: (WalletItem) -> Unit
    ) : Adapter<ViewHolder>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            object : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_wallet_item, parent, false)) {}

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val row = holder.itemView
            row.findViewById<TextView>(R.id.walletName).text = item.name
            row.findViewById<TextView>(R.id.walletCost).text = CurrencyFormatter.format(item.cost, item.currency, row.context)
            row.setOnClickListener { onPick(item) }
        }
    }

    /** A wallet offer: buying it for cost gives a wallet worth balance; selected is the method picked for it. */
    data class WalletItem(
        val id: Long,
        val key: String,
        val currency: String,
        val balance: Float,
        val cost: Float,
        val name: String,
        val icon: Int?,
        val selected: PaymentItem?
    )
}
