package paymentflow

import analytics.AnalyticsEvents
import app.confirmpayment.BaseConfirmPaymentFragment
import app.confirmpayment.BaseConfirmPaymentFragment.PaymentError
import app.confirmpayment.PaymentStateSuccess
import app.payment.PaymentItem
import app.payment.method.CardPaymentItem
import app.confirmpayment.PaymentLookups
import com.passportparking.mobile.motu.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session

/** Starts and extends the confirm screen's session on the server. */
object PaymentFlowHelper {
    /** The quote can't be used any more: says so and leaves the screen. */
    fun handleQuoteExpired(fragment: BaseConfirmPaymentFragment) {
        fragment.showError(R.string.error_payment_quote_expired)
        ScreenNavigator.closeScreen(fragment)
    }

    /** Extends the session by the quote; the screen's extendSessionObserver handles the answer. */
    fun extendSession(fragment: BaseConfirmPaymentFragment, sessionId: Long, quote: Quote, type: String?, token: String?) {
        fragment.viewModel.extendSession(sessionId, quote.id, type, token)
        fragment.viewModel.extendSessionResult().reObserve(fragment, fragment.extendSessionObserver)
    }

    /**
     * Starts a session for the screen's quote, paid with paymentItem (none for a free quote). A
     * wallet offer picked on the select-wallet screen is bought with paymentItem, and pays.
     */
    fun createSession(fragment: BaseConfirmPaymentFragment, paymentItem: PaymentItem?) {
        val result = fragment.viewModel.createSessionResult
        val shared = fragment.paymentSharedViewModel
        val offerId = shared.selectedWalletItem?.id?.takeIf { shared.returnedFromCheckout.value == true }
        fragment.viewModel.createSession(paymentItem?.key, offerId)
        result.removeObservers(fragment)
        result.observe(fragment) { onSessionCreated(fragment, paymentItem, it) }
    }

    /**
     * A started session is logged, its card remembered as the last used one, and published
     * (PaymentState), which leaves the screen. A failure shows its message and keeps the screen.
     */
    private fun onSessionCreated(fragment: BaseConfirmPaymentFragment, paymentItem: PaymentItem?, it: Resource<Session>) {
        val viewModel = fragment.viewModel
        when (it.status) {
            Status.SUCCESS -> it.data?.let { session ->
                session.transactions?.let { PaymentLookups.latestTransaction(it) }?.let {
                    AnalyticsEvents.logTransaction(fragment.analytics, session, it)
                }
                (paymentItem as? CardPaymentItem)?.let { viewModel.userSettingsProvider.setLastUsedCard(it.card.id) }
                if (viewModel.quote.value?.isWalletOnly() == true) {
                    fragment.confirmPaymentSharedViewModel.setWalletSessionId(session.id)
                }
                fragment.confirmPaymentSharedViewModel.setSessionId(session.id)
                viewModel.paymentState.value = PaymentStateSuccess(session.id)
            }
            Status.ERROR -> {
                AnalyticsEvents.logError(fragment.analytics, "create_session_confirm_pay_error", it)
                val error = PaymentError.values().firstOrNull { error -> error.errorType == it.message }
                when {
                    error == PaymentError.QUOTE_EXPIRED -> handleQuoteExpired(fragment)
                    (it.error?.code ?: 500) >= 500 -> fragment.showGenericError()
                    else -> fragment.showError((error ?: PaymentError.PAYMENT_FAILED).errorString)
                }
            }
            Status.LOADING -> {}
        }
    }
}
