package app.confirmpayment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.format.CurrencyFormatter
import app.payment.method.CardPaymentMethod
import app.res.ViewIds
import com.passportparking.mobile.motu.R
import io.parking.core.data.quote.Quote
import paymentflow.WalletOfferHelper

/** The confirm screen for a quote: starts a session with it, or extends the session given. */
class ConfirmPaymentFragment : BaseConfirmPaymentFragment {
    constructor() : super()
    constructor(args: Bundle) : super(args)

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_confirm_payment, container, false)

    /** Shows the zone, the time from start to end and the cost, and offers a new wallet. */
    override fun bindQuote(it: Quote, view: View) {
        val context = view.context
        view.findViewById<TextView>(R.id.quoteZoneText).text = "${it.zoneNumber} ${it.zoneName}"
        view.findViewById<TextView>(R.id.quoteTimeText).text = context.getString(
            R.string.quote_time,
            CurrencyFormatter.formatZoned(it.startTime, context, it.startTime.offset),
            CurrencyFormatter.formatZoned(it.endTime, context, it.endTime.offset)
        )
        val total = it.paymentOptions?.let { options -> PaymentLookups.standardOption(options) }?.total ?: 0f
        view.findViewById<TextView>(R.id.quoteCostText).text =
            context.getString(R.string.quote_cost, CurrencyFormatter.format(total, it.currency, context))
        WalletOfferHelper.showWalletOffers(this, paymentSharedViewModel.paymentItem.value)
    }

    /** The session already pays from a wallet, so no new wallet is offered. */
    override fun refreshWalletView(view: View) {
        view.findViewById<View>(ViewIds.newWallet).visibility = View.GONE
    }

    /** Submits; Google Pay chosen but not yet paid opens Google Pay, whose token then submits. */
    override fun getSubmitClickListener() = View.OnClickListener {
        val view = view ?: return@OnClickListener
        if ((paymentSharedViewModel.paymentItem.value as? CardPaymentMethod)?.nonce?.isEmpty() == true) {
            onPaymentTypeSelected(getString(R.string.google_pay), true)
        } else {
            submitPayment(view)
        }
    }

    companion object {
        fun newInstance(quoteId: Long, sessionId: Long? = null, fromActiveSessions: Boolean = false) =
            ConfirmPaymentFragment(Bundle().apply {
                putLong("quote_id", quoteId)
                sessionId?.let { putLong("sessionId", it) }
                putBoolean("KEY_FROM_ACTIVE_SESSIONS", fromActiveSessions)
                putBoolean("showMultipleWalletOffers", true)
            })
    }
}
