package app.confirmpayment

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.settings.SettingsRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider

/**
 * The confirm screen's data: the quote it confirms, the session it extends, and the answers of
 * the server when a session is started or extended.
 */
class ConfirmPaymentViewModel(
    private val quoteRepository: QuoteRepository,
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository,
    private val cardRepository: CardRepository,
    val settingsRepository: SettingsRepository,
    val userSettingsProvider: UserSettingsProvider
) : ViewModel() {
    val loading = MutableLiveData<Boolean>()
    val buttonLoading = MutableLiveData<Boolean>()
    val quote = MediatorLiveData<Quote>()
    val paymentState = MutableLiveData<PaymentState>()
    val session = MediatorLiveData<Resource<Session>>()
    val createSessionResult = MediatorLiveData<Resource<Session>>()
    private val extendResult = MediatorLiveData<Resource<Session>>()

    /** The id of the quote last loaded; null before loadQuote. */
    var quoteId: Long? = null
        private set
    var smsEnabled = false
        private set
    var location: Location? = null
        private set

    /** Loads the quote into [quote]; a quote that can't be loaded only ends the loading. */
    fun loadQuote(id: Long) {
        quoteId = id
        val source = quoteRepository.load(id)
        quote.addSource(source) {
            if (it.status == Status.LOADING) return@addSource
            quote.removeSource(source)
            val data = it.data
            if (data != null) quote.value = data else loading.value = false
        }
    }

    fun loadUser(refresh: Boolean): LiveData<Resource<User>> = userRepository.load()

    fun loadSession(id: Long) = session.forward(sessionRepository.getSession(id))

    fun loadCard(id: Long): LiveData<Resource<Card>> = cardRepository.get(id)

    fun loadCards() = cardRepository.getAll(true)

    /**
     * Starts a session for the quote on the server, paid with the payment that paymentKey names;
     * with offerId, that payment buys the offer first and the new wallet pays.
     */
    fun createSession(paymentKey: String?, offerId: Long? = null) {
        quoteId?.let { createSessionResult.forward(sessionRepository.start(it, paymentKey, offerId), true) }
    }

    fun extendSession(sessionId: Long, quoteId: Long, paymentType: String?, token: String?) =
        extendResult.forward(sessionRepository.extend(sessionId, quoteId, paymentType, token), true)

    fun extendSessionResult(): LiveData<Resource<Session>> = extendResult

    fun setZoneSmsEnabled(enabled: Boolean) {
        smsEnabled = enabled
    }

    fun updateLocation(location: Location) {
        this.location = location
    }

    /**
     * Passes the source's answers on, starting from LOADING; with button, the confirm button
     * spins until the answer.
     */
    private fun <T> MediatorLiveData<Resource<T>>.forward(source: LiveData<Resource<T>>, button: Boolean = false) {
        value = Resource.loading()
        if (button) buttonLoading.value = true
        addSource(source) {
            value = it
            if (it.status != Status.LOADING) {
                removeSource(source)
                if (button) buttonLoading.value = false
            }
        }
    }
}
