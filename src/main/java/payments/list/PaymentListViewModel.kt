package payments.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import app.payment.PaymentItem
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

/** The payment list's data: the user's cards, wallets and user (for the PayPal id), loaded together. */
class PaymentListViewModel(
    private val cardRepository: CardRepository,
    val walletRepository: WalletRepository,
    private val userRepository: UserRepository
) : ViewModel() {

    /** The latest answer of each load (null before its first load) and whether PayPal may show. */
    data class ViewState(
        val cards: Resource<List<Card>>? = null,
        val wallets: Resource<List<Wallet>>? = null,
        val users: Resource<User>? = null,
        val shouldShowPaypal: Boolean = false
    )

    private val viewState = MediatorLiveData<ViewState>()
    private var cards: LiveData<Resource<List<Card>>>? = null
    private var wallets: LiveData<Resource<List<Wallet>>>? = null
    private var user: LiveData<Resource<User>>? = null

    fun getViewState(): LiveData<ViewState> = viewState

    private fun state() = viewState.value ?: ViewState()

    fun setShouldShowPaypal(shouldShowPaypal: Boolean) {
        viewState.value = state().copy(shouldShowPaypal = shouldShowPaypal)
    }

    fun loadCards() {
        cards = reload(cards, cardRepository.getAll(true)) { state().copy(cards = it) }
    }

    fun loadWallets() {
        wallets = reload(wallets, walletRepository.getWallets(invalidate = true)) { state().copy(wallets = it) }
    }

    fun loadUser() {
        user = reload(user, userRepository.load()) { state().copy(users = it) }
    }

    /** Replaces a load's previous request with a new one whose answers go into the view state. */
    private fun <T> reload(old: LiveData<T>?, new: LiveData<T>, update: (T) -> ViewState): LiveData<T> {
        old?.let { viewState.removeSource(it) }
        viewState.addSource(new) { viewState.value = update(it) }
        return new
    }

    /** Makes item the wallet's payment method on the server, keeping its recharge settings. */
    fun updateWallet(id: Long, item: PaymentItem, autoRecharge: Boolean, rechargeAmount: Float): LiveData<Resource<Wallet>> =
        walletRepository.updateWallet(id, item.key, autoRecharge, rechargeAmount)
}
