package io.parking.core.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

enum class Status { SUCCESS, ERROR, LOADING }

/** An error answered by the server: its HTTP-like status code and message. */
data class ApiError(val code: Int, val message: String?)

/** A value on its way from the server: LOADING, then SUCCESS with data or ERROR with the error. */
data class Resource<out T>(
    val status: Status,
    val data: T?,
    val error: ApiError? = null
) {
    val message: String? get() = error?.message

    companion object {
        fun <T> loading() = Resource<T>(Status.LOADING, null)
        fun <T> success(data: T?) = Resource(Status.SUCCESS, data)
        fun <T> error(error: ApiError) = Resource<T>(Status.ERROR, null, error)
    }
}

/** Observes again with the same observer, so a repeated bind does not stack observers. */
fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<T>) {
    removeObserver(observer)
    observe(owner, observer)
}

/** Raised by the server client when the server answers with an error. */
class ApiException(val error: ApiError) : Exception(error.message)

/**
 * Runs one server request: the LiveData holds LOADING at once, then the answer, delivered on the
 * main thread as a network answer would be.
 */
fun <T> request(call: () -> T): LiveData<Resource<T>> {
    val result = androidx.lifecycle.MutableLiveData<Resource<T>>(Resource.loading())
    android.os.Handler(android.os.Looper.getMainLooper()).post {
        result.value = try {
            Resource.success(call())
        } catch (e: ApiException) {
            Resource.error(e.error)
        }
    }
    return result
}

/** Hands the first answer that is not LOADING to onDone, then stops observing. */
fun <T> LiveData<Resource<T>>.onResult(owner: LifecycleOwner, onDone: (Resource<T>) -> Unit) {
    observe(owner, object : Observer<Resource<T>> {
        override fun onChanged(value: Resource<T>) {
            if (value.status == Status.LOADING) return
            removeObserver(this)
            onDone(value)
        }
    })
}
