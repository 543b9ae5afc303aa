package payments.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The card list's shared, activity-scoped model (also imported as CardListSharedViewModel).
 * "Cards changed" and "manage wallet" are one flag meaning "reload the list": the payment list
 * observes isManageWallet, reloads on true and resets it, so a card added, edited or deleted
 * elsewhere reloads the list when it shows again.
 */
class CardListViewModel : ViewModel() {
    val isManageWallet = MutableLiveData<Boolean>()

    fun getCardsChanged(): MutableLiveData<Boolean> = isManageWallet
}
