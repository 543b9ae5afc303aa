/*
 * Keeps the last used card id in SharedPreferences, written asynchronously with apply.
 */
package io.parking.core.data.usersettings

import android.content.SharedPreferences

/** The user's own choices kept on the device. */
class UserSettingsProvider(private val preferences: SharedPreferences) {
    /**
     * Zero marks no stored card, so a card id of 0 reads back as null.
     */
    fun getLastUsedCard(): Long? =
        preferences.getLong(KEY_LAST_USED_CARD, 0L).takeIf { it != 0L }

    fun setLastUsedCard(id: Long) = preferences.edit().putLong(KEY_LAST_USED_CARD, id).apply()

    private companion object {
        const val KEY_LAST_USED_CARD = "last_used_card"
    }
}
