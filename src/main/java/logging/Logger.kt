package logging

import android.util.Log

object Logger {
    private const val TAG = "motu"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun d(e: Throwable) {
        Log.d(TAG, e.message, e)
    }
}
