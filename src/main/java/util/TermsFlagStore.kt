package util

import android.content.SharedPreferences

/** Whether a logged-in user has accepted the terms and still has the privacy policy to review. */
class TermsFlagStore(private val sharedPreferences: SharedPreferences) {
    fun write(accepted: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_TERMS_ACCEPTED, accepted).apply()
    }

    fun read(): Boolean = sharedPreferences.getBoolean(KEY_TERMS_ACCEPTED, false)

    companion object {
        private const val KEY_TERMS_ACCEPTED = "terms_accepted"
    }
}
