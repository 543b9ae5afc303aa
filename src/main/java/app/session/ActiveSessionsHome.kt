package app.session

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.confirmpayment.ConfirmPaymentActivity
import app.session.reducer.ActiveSessionReducer
import app.session.reducer.ActiveSessionReducer.Actions
import app.session.reducer.ActiveSessionState
import app.session.reducer.ActiveSessionState.ErrorType
import app.session.reducer.Action
import app.session.reducer.SessionContext
import app.session.reducer.SessionEvent.SessionAction
import app.session.reducer.SessionEvent.SessionAction.ActionType
import app.session.reducer.SessionListAdapter
import com.passportparking.mobile.motu.R
import di.AppGraph
import io.parking.core.data.Resource
import io.parking.core.data.onResult
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.session.Session
import logging.Logger
import org.threeten.bp.OffsetDateTime
import reactive.Subject
import util.AppClock
import util.SessionUtils

/**
 * The home's sessions part: loads the sessions, app settings and quotes, reduces what it loads
 * into an ActiveSessionState and shows that state in the list through a SessionListAdapter.
 * Add time and quick park open confirm payment in its own activity; the home reloads on return.
 */
class ActiveSessionsHome(
    private val activity: FragmentActivity,
    private val list: RecyclerView,
    private val graph: AppGraph
) {
    private val reducer = ActiveSessionReducer()
    private val sessionContext = SessionContext(graph.appSettingsRepository)
    private var state = ActiveSessionState()
    private val shownIds = mutableSetOf<Long>()

    private var timeSubject = Subject<OffsetDateTime>()
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            timeSubject.emit(AppClock.now())
            handler.postDelayed(this, 1000)
        }
    }

    /** Starts the one-second tick of the cards' countdowns (MainActivity's onStart). */
    fun start() {
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() {
        handler.removeCallbacks(tick)
    }

    /** Loads everything again into a fresh state (so a past error does not stay). */
    fun reload() {
        state = ActiveSessionState()
        dispatch(Actions.ActionSessionsLoading(emptyList()))
        graph.appSettingsRepository.load().onResult(activity) {
            if (it.status == Status.SUCCESS && it.data != null) dispatch(Actions.ActionAppSettingsLoaded(it.data))
            else dispatch(Actions.ActionError(Actions.ErrorInfo(ErrorType.SETTINGS, it.message)))
        }
        graph.sessionRepository.getSessions().onResult(activity) { resource ->
            val sessions = resource.data
            if (resource.status == Status.SUCCESS && sessions != null) {
                // A session this home showed running stays listed once it ends, as an expired card.
                val listed = sessions.filter { SessionUtils.isActive(it) || it.id in shownIds }
                shownIds += listed.map { it.id }
                dispatch(Actions.ActionQuickParkLoaded(sessions.filterNot { SessionUtils.isActive(it) }))
                dispatch(Actions.ActionSessionsLoaded(listed))
            } else {
                dispatch(Actions.ActionError(Actions.ErrorInfo(ErrorType.SESSIONS, resource.message)))
            }
        }
    }

    private fun dispatch(action: Action<*>) {
        state = reducer.reduce(state, action)
        show()
    }

    /** A new adapter, with its own subjects, so the cards of a replaced one get no more ticks. */
    private fun show() {
        val s = state
        val (mode, sessions, header) = when {
            s.errorType == ErrorType.SESSIONS ->
                Triple(1, null, s.errorMessage ?: activity.getString(R.string.error_generic))
            s.isLoading -> Triple(4, null, null)
            s.sessions.isNotEmpty() -> Triple(2, s.sessions, null)
            s.quickParkSessions.isNotEmpty() -> Triple(3, s.quickParkSessions, null)
            else -> Triple(1, null, activity.getString(R.string.no_sessions))
        }
        val clickSubject = Subject<SessionAction>().also { it.subscribe(::onAction) }
        timeSubject = Subject()
        list.adapter = SessionListAdapter(mode, sessions, header, sessionContext, clickSubject, timeSubject)
    }

    private fun onAction(action: SessionAction) {
        when (action.type) {
            ActionType.ADD_TIME -> state.sessions.find { it.id == action.data }?.let { addTime(it) }
            ActionType.QUICK_PARK -> (action.data as? Session)?.let { quickPark(it) }
            ActionType.SESSION_EXPIRED -> reload()
            ActionType.SESSION_DETAIL_REQ -> Logger.i("Session detail requested: ${action.data}")
        }
    }

    /** A quote for the session's duration again, from its end, then confirm payment extends it. */
    private fun addTime(session: Session) {
        graph.quoteRepository.createExtension(
            session.zone.id, minutes(session), session.vehicle?.id, session.space?.number, session.endTime
        ).onResult(activity) { quoteResult(it) { quote -> openConfirm(quote.id, session.id) } }
    }

    /** A new quote for the same zone, vehicle, space and duration as a past session. */
    private fun quickPark(session: Session) {
        dispatch(Actions.ActionRequestQuote())
        graph.quoteRepository.create(session.zone.id, minutes(session), session.vehicle?.id, session.space?.number)
            .onResult(activity) {
                quoteResult(it) { quote ->
                    dispatch(Actions.ActionQuoteLoaded(Actions.QuoteInfo(
                        quote.id, quote.zoneName, quote.zoneNumber,
                        session.space?.number ?: session.vehicle?.licensePlateNumber.orEmpty(),
                        session.zone.settings.smsEnabled, session.zone.commercial
                    )))
                    openConfirm(quote.id, null)
                }
            }
    }

    private fun quoteResult(resource: Resource<Quote>, onQuote: (Quote) -> Unit) {
        val quote = resource.data
        if (resource.status == Status.SUCCESS && quote != null) return onQuote(quote)
        dispatch(Actions.ActionError(Actions.ErrorInfo(ErrorType.QUOTE, resource.message)))
        Toast.makeText(activity, resource.message ?: activity.getString(R.string.error_generic), Toast.LENGTH_SHORT).show()
    }

    private fun openConfirm(quoteId: Long, sessionId: Long?) {
        activity.startActivity(ConfirmPaymentActivity.intent(activity, quoteId, sessionId))
    }

    private fun minutes(session: Session) = (session.endTime.toEpochSecond() - session.startTime.toEpochSecond()) / 60
}
