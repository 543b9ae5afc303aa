package app.info

import android.content.Context
import android.content.SharedPreferences

/**
 * The account flags that sign-in writes (it is not rebuilt here, so they start false) and the
 * app's own description sent with a session.
 */
class AppInfoProvider(private val preferences: SharedPreferences) {
    constructor(context: Context) : this(preferences(context))

    fun isLoggedIn() = preferences.getBoolean(KEY_LOGGED_IN, false)

    fun isAccountLinked() = preferences.getBoolean(KEY_ACCOUNT_LINKED, false)

    fun isGetStartedPending() = preferences.getBoolean(KEY_GET_STARTED_PENDING, false)

    fun getAppInfo(): String = "motu-android"

    companion object {
        const val PREFERENCES = "motu"
        const val KEY_LOGGED_IN = "logged_in"
        const val KEY_ACCOUNT_LINKED = "account_linked"
        const val KEY_GET_STARTED_PENDING = "get_started_pending"

        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }
}
