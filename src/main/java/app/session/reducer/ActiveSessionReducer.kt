/*
 * Turns an immutable ActiveSessionState and a dispatched action into the next state. reduce picks
 * a branch by action type and returns a copy of the state with only the affected fields changed.
 * Unhandled actions, and null payloads on the session, quick park and app-settings actions, return
 * the state as given. Session lists are stored after groupRepeats, while quick-park lists keep one
 * session per repeated zone, vehicle and duration combination.
 */
package app.session.reducer

import io.parking.core.data.session.Session
import io.parking.core.data.zone.Zone

class ActiveSessionReducer {

    /**
     * The key joins zone id, vehicle id and duration in whole seconds. For example, a 09:00–11:00
     * session has a duration of 7200, so two two-hour sessions for the same vehicle in the same
     * zone on different days share a key.
     */
    private fun sessionKey(session: Session) =
        "${session.zone.id},${session.vehicle?.id},${session.endTime.toEpochSecond() - session.startTime.toEpochSecond()}"

    // Sessions with a vehicle that share zone, vehicle and duration; the first of each group seen more than once
    private fun firstOfDuplicateGroups(sessions: List<Session>): List<Session> {
        // Sessions with no vehicle are dropped before grouping, so the vehicle part of the key is
        // never null here. groupBy keeps encounter order, so first() is the earliest matching
        // session in the input, and a key seen only once yields nothing.
        return sessions
            .filter { it.vehicle != null }
            .groupBy { sessionKey(it) }
            .filterValues { it.size > 1 }
            .map { it.value.first() }
    }

    fun reduce(state: ActiveSessionState, action: Action<*>): ActiveSessionState {
        // Branches that use let yield null when the payload is null, and the trailing elvis then
        // returns the incoming state unchanged.
        return when (action) {
            is Actions.ActionSessionsLoading,
            is Actions.ActionSessionsLoaded ->
                action.payload?.let {
                    // Loading and loaded share this branch. The flag is true only for the loading
                    // action, so a loading action that carries data shows the list while still
                    // marking it as in progress.
                    state.copy(
                        sessions = (it as List<Session>).groupRepeats(),
                        isLoading = action is Actions.ActionSessionsLoading
                    )
                }
            is Actions.ActionQuickParkLoading,
            is Actions.ActionQuickParkLoaded ->
                action.payload?.let {
                    state.copy(
                        quickParkSessions = firstOfDuplicateGroups(it as List<Session>),
                        isLoadingQuickPark = action is Actions.ActionQuickParkLoading
                    )
                }
            is Actions.ActionQuoteLoaded -> {
                // Every quote field is overwritten from the payload, so a null payload would clear
                // them all.
                val quoteInfo = action.payload
                state.copy(
                    quoteId = quoteInfo?.quoteId,
                    quoteZoneName = quoteInfo?.zoneName,
                    quoteZoneNumber = quoteInfo?.zoneNumber,
                    quoteSpaceOrLPN = quoteInfo?.spaceOrLPN,
                    quoteSmsEnabled = quoteInfo?.smsEnabled,
                    quoteCommercialZone = quoteInfo?.isCommercialZone
                )
            }
            is Actions.ActionSingleZoneLoaded ->
                if (action.zone == null)  state.copy(
                    errorType = ActiveSessionState.ErrorType.SINGLE_ZONE_CLOSED
                )  else  state.copy(
                    zone = action.zone
                )
            is Actions.ActionClearZone   -> state.copy(zone = null)
            is Actions.ActionRequestQuote,
            is Actions.ActionClearQuote  -> state.copy(
                quoteId = null,
                quoteZoneName = null,
                quoteZoneNumber = null,
                quoteSpaceOrLPN = null,
                quoteSmsEnabled = null,
                quoteCommercialZone = null
            )
            is Actions.ActionAppSettingsLoaded -> action.payload?.let {
                // The new settings replace the stored ones whole.
                state.copy(
                    appSettings = it
                )
            }
            is Actions.ActionError -> {
                // The error type and message are both replaced, so an error without a message
                // clears any earlier message.
                val errorInfo = action.payload as Actions.ErrorInfo
                state.copy(errorType = errorInfo.errorType, errorMessage = errorInfo.errorMessage)
            }
            else                         -> state
        } ?: state
    }

    /**
     * Actions built with no data pass null as their payload, and their branches in reduce act on
     * the action type alone.
     */
    companion object Actions {
        data class ActionSessionsLoading(val sessions: List<Session>?): Action<List<Session>>(sessions)
        data class ActionSessionsLoaded(val sessions: List<Session>?): Action<List<Session>>(sessions)
        data class ActionQuickParkLoading(val sessions: List<Session>?): Action<List<Session>>(sessions)
        data class ActionQuickParkLoaded(val sessions: List<Session>?): Action<List<Session>>(sessions)
        data class ErrorInfo(val errorType: ActiveSessionState.ErrorType, val errorMessage: String? = null)
        data class ActionError(val errorType: ErrorInfo?) : Action<ErrorInfo>(errorType)
        data class ActionClearQuote(val data: Any? = null): Action<Any>(null)
        data class ActionQuoteLoaded(val quoteRequest: QuoteInfo): Action<QuoteInfo>(quoteRequest)
        data class QuoteInfo(
            val quoteId: Long,
            val zoneName: String,
            val zoneNumber: String,
            val spaceOrLPN: String,
            val smsEnabled: Boolean,
            val isCommercialZone: Boolean
        )
        data class ActionRequestQuote(val data: Any? = null): Action<Any>(null)
        data class ActionClearZone(val data: Any? = null): Action<Any>(null)
        data class ActionSingleZoneLoaded(val zone: Zone?) : Action<Zone>(zone)
        data class ActionAppSettingsLoaded(val appSettings: AppSettings) : Action<AppSettings>(appSettings)
    }

}
