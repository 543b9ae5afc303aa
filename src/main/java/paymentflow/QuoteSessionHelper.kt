package paymentflow

import app.confirmpayment.BaseConfirmPaymentFragment
import app.payment.method.CardPaymentItem
import io.parking.core.data.onResult
import io.parking.core.data.payments.PaymentOption.PaymentMethodTypes
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getAcceptedPaymentTypes

object QuoteSessionHelper {
    /**
     * Loads the user's cards and, when the quote takes cards, selects the last used card or else
     * the first one that has not expired; then the screen stops loading.
     */
    fun selectDefaultPayment(fragment: BaseConfirmPaymentFragment, quote: Quote) {
        val viewModel = fragment.viewModel
        viewModel.loadCards().onResult(fragment) { result ->
            fragment.cards = result.data.orEmpty()
            val usable = if (PaymentMethodTypes.CREDIT_CARD.name.lowercase() in quote.getAcceptedPaymentTypes()) {
                fragment.cards.filterNot { it.isExpired() }
            } else {
                emptyList()
            }
            val lastUsed = viewModel.userSettingsProvider.getLastUsedCard()
            (usable.firstOrNull { it.id == lastUsed } ?: usable.firstOrNull())?.let { card ->
                fragment.paymentSharedViewModel.selectPaymentItem(CardPaymentItem(card))
                fragment.paymentSharedViewModel.selectCard(card)
            }
            viewModel.loading.value = false
        }
    }
}
