package app.confirmpayment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** How the last confirm screen ended: the session it paid for and whether that is pending or failed. */
class ConfirmPaymentSharedViewModel : ViewModel() {
    /** pending: the payment is still processing; error: it failed; neither: the session is paid. */
    data class Result(val pending: Boolean, val error: Boolean)

    val sessionId = MutableLiveData<Long>()
    val pendingSessionId = MutableLiveData<Long>()
    val walletSessionId = MutableLiveData<Long>()
    val result = MutableLiveData<Result>()

    fun setSessionId(id: Long) = sessionId.setValue(id)

    fun setPendingSessionId(id: Long) = pendingSessionId.setValue(id)

    fun setWalletSessionId(id: Long) = walletSessionId.setValue(id)

    fun setResult(pending: Boolean = false, error: Boolean = false) = result.setValue(Result(pending, error))
}
