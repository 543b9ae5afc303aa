package app.session.reducer

import android.content.Context
import app.info.AppSettingsRepository
import com.passportparking.mobile.motu.R

/** What the session cards need besides the sessions: the app settings and the zone line's label. */
class SessionContext(val appSettingsRepository: AppSettingsRepository?) {
    fun zoneName(context: Context): String? = context.getString(R.string.session_zone_label)
}
