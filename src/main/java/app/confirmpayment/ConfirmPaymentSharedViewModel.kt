package app.confirmpayment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** How the last confirm screen ended, for the screens of the same activity (the home) to read. */
class ConfirmPaymentSharedViewModel : ViewModel() {
    /** pending: the payment is still processing; error: it failed; neither: the session is paid. */
    data class Result(val pending: Boolean, val error: Boolean)

    val sessionId: LiveData<Long> = MutableLiveData()
    val pendingSessionId: LiveData<Long> = MutableLiveData()
    val walletSessionId: LiveData<Long> = MutableLiveData()
    val result: LiveData<Result> = MutableLiveData()

    fun setSessionId(id: Long) = sessionId.set(id)

    fun setPendingSessionId(id: Long) = pendingSessionId.set(id)

    fun setWalletSessionId(id: Long) = walletSessionId.set(id)

    fun setResult(pending: Boolean = false, error: Boolean = false) = result.set(Result(pending, error))

    private fun <T> LiveData<T>.set(value: T) {
        (this as MutableLiveData<T>).value = value
    }
}
