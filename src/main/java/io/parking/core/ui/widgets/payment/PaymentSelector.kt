package io.parking.core.ui.widgets.payment

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.payment.PaymentItem
import app.payment.method.CardPaymentItem
import app.payment.method.CardPaymentMethod
import app.payment.method.GooglePayItem
import app.payment.method.WalletPaymentItem
import app.payment.method.WalletPaymentMethod
import com.passportparking.mobile.motu.R

/** Shows the payment method in use under its label; a caret hints that a tap changes it. */
class PaymentSelector(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val itemText = TextView(context)
    private val caret = TextView(context).apply { text = "›" }
    private var item: PaymentItem? = null

    val paymentItem: PaymentItem?
        get() = item

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        val texts = LinearLayout(context).apply { orientation = VERTICAL }
        texts.addView(TextView(context).apply {
            id = R.id.fundingSourceText
            setText(R.string.payment)
        })
        texts.addView(itemText)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(caret)
        setPaymentItem(null)
    }

    fun setPaymentItem(item: PaymentItem?) {
        this.item = item
        itemText.text = when (item) {
            null -> context.getString(R.string.add_payment_method)
            is CardPaymentItem -> "${item.card.brand.replaceFirstChar { it.uppercase() }} •••• ${item.card.tail}"
            is CardPaymentMethod, is GooglePayItem -> context.getString(R.string.google_pay)
            is WalletPaymentMethod -> context.getString(R.string.paypal)
            is WalletPaymentItem -> item.wallet.offer.name
            else -> item.type
        }
    }

    fun setCaretVisibility(visibility: Int) {
        caret.visibility = visibility
    }
}
