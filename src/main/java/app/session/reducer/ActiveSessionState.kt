package app.session.reducer

import io.parking.core.data.session.Session
import io.parking.core.data.zone.Zone

/** What the home's sessions list shows, as ActiveSessionReducer reduces it. */
data class ActiveSessionState(
    val sessions: List<Session> = emptyList(),
    val isLoading: Boolean = false,
    val quickParkSessions: List<Session> = emptyList(),
    val isLoadingQuickPark: Boolean = false,
    val quoteId: Long? = null,
    val quoteZoneName: String? = null,
    val quoteZoneNumber: String? = null,
    val quoteSpaceOrLPN: String? = null,
    val quoteSmsEnabled: Boolean? = null,
    val quoteCommercialZone: Boolean? = null,
    val errorType: ErrorType? = null,
    val errorMessage: String? = null,
    val zone: Zone? = null,
    val appSettings: AppSettings? = null
) {
    /** SESSIONS and SETTINGS: loading them failed; QUOTE: a quote could not be made. */
    enum class ErrorType { SINGLE_ZONE_CLOSED, SESSIONS, SETTINGS, QUOTE }
}
