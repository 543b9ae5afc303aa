package app.cards.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository

/** Adds a card, or loads, updates and deletes a stored one, over the card repository. */
class CardEditViewModel(private val cardRepository: CardRepository) : ViewModel() {
    private val cardId = MutableLiveData<Long>()
    private val card: LiveData<Resource<Card>> = Transformations.switchMap(cardId) { cardRepository.get(it) }
    private val loading = MediatorLiveData<Boolean>()
    private val resultCard = MutableLiveData<Card>()
    private var updating = false

    fun setUpdating(updating: Boolean) {
        this.updating = updating
    }

    /** True once a stored card is loaded for editing. */
    fun isUpdating() = updating

    fun getCard(): LiveData<Resource<Card>> = card

    fun loadCard(id: Long) {
        updating = true
        cardId.value = id
    }

    /** True while a save or delete is on its way to the server. */
    fun getLoading(): LiveData<Boolean> = loading

    /** A caller that observes the result card gets the saved card instead of the card list's notice. */
    fun isForResult() = resultCard.hasObservers()

    fun getResultCard(): MutableLiveData<Card> = resultCard

    /** Updates the loaded card; its number stays as it is. */
    fun updateCard(month: Int, year: Int, cvv: String, postalCode: String, nickname: String?): LiveData<Resource<Card>> =
        track(cardRepository.update(cardId.value!!, month, year, cvv, postalCode, nickname))

    fun addCard(cardNumber: String, cvv: String, month: Int, year: Int, postalCode: String, nickname: String?): LiveData<Resource<Card>> =
        track(cardRepository.add(cardNumber, cvv, month, year, postalCode, nickname))

    fun deleteCard(id: Long): LiveData<Resource<Unit>> = track(cardRepository.delete(id))

    private fun <T> track(request: LiveData<Resource<T>>): LiveData<Resource<T>> {
        loading.addSource(request) {
            loading.value = it.status == Status.LOADING
            if (it.status != Status.LOADING) loading.removeSource(request)
        }
        return request
    }
}
