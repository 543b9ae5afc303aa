/*
 * Holds the selected payment method for the wallet screens and passes every data request straight
 * to a repository, returning that repository's LiveData unchanged. selectedMethodLiveData is the
 * only state kept here. createWalletForItem starts a wallet purchase by sending the item's key,
 * not the whole item.
 */
package payment.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.info.AppSettingsRepository
import app.payment.PaymentItem
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

class WalletViewModel(
    private val quoteRepository: QuoteRepository,
    private val walletRepository: WalletRepository,
    private val cardRepository: CardRepository,
    private val userRepository: UserRepository,
    private val settingsProvider: UserSettingsProvider,
    private val appSettingsRepository: AppSettingsRepository
) : ViewModel() {
    val selectedMethodLiveData = MutableLiveData<PaymentItem>()

    val appSettings: AppSettingsRepository
        get() = appSettingsRepository

    fun getQuote(id: Long): LiveData<Quote> {
        return quoteRepository.getQuote(id)
    }

    fun getCards(refresh: Boolean): LiveData<Resource<List<Card>>> {
        return cardRepository.getAll(refresh)
    }

    fun getLastUsedCardId(): Long? {
        return settingsProvider.getLastUsedCard()
    }

    fun getOffers(): LiveData<Resource<List<Offer>>> {
        return walletRepository.getOffers()
    }

    /**
     * postValue applies the value later on the main thread. A read of selectedMethodLiveData.value
     * right after this call can still see the previous method.
     */
    fun setSelectedMethod(selectedMethod: PaymentItem) {
        selectedMethodLiveData.postValue(selectedMethod)
    }

    /**
     * Forwards amount and total separately. The controllers above pass the wallet item's cost for
     * both.
     */
    fun createWalletForItem(
        id: Long,
        paymentItem: PaymentItem,
        amount: Float,
        total: Float
    ): LiveData<Resource<Wallet>> {
        return walletRepository.createWallet(id, paymentItem.key, amount, total)
    }

    fun loadUser(): LiveData<Resource<User>> {
        return userRepository.load()
    }
}
