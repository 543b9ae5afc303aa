/*
 * Builds the rows of a session list in a RecyclerView: a loading row, a no-sessions header,
 * quick-park rows, or per-session cards that show as active or expired. The adapter picks one row
 * type per position from layoutMode and, in mode 2, from whether each session is still active,
 * then inflates and binds the matching holder. Active and expired cards subscribe to timeSubject
 * and refresh their countdown or ended text on every tick. User taps and expiry are reported as
 * SessionAction events on clickSubject, the only outward channel. A holder disposes its earlier
 * tick subscription on each non-null bind, so a recycled card does not keep ticking for the
 * session it showed before.
 */
package app.session.reducer

import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.res.ViewIds
import app.session.reducer.SessionEvent.SessionAction.ActionType.ADD_TIME
import app.session.reducer.SessionEvent.SessionAction.ActionType.SESSION_DETAIL_REQ
import app.session.reducer.SessionEvent.SessionAction.ActionType.SESSION_EXPIRED
import com.google.android.material.card.MaterialCardView
import com.passportparking.mobile.motu.R
import io.parking.core.data.session.Session
import util.AppClock as Clock
import vehicles.VehicleFormatter
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit
import app.format.CurrencyFormatter
import util.SessionUtils
import reactive.Subject
import reactive.Subscription

/**
 * layoutMode selects the row kind for the whole list (see getItemViewType); sessions may be null,
 * in which case the list shows one placeholder row.
 */
class SessionListAdapter(
    private val layoutMode: Int?, private val sessions: List<Session>?, private val headerText: String?,
    val sessionContext: SessionContext?,
    val clickSubject: Subject<SessionEvent.SessionAction>?,
    val timeSubject: Subject<OffsetDateTime>?
) : RecyclerView.Adapter<ViewHolder>() {

    override fun getItemCount(): Int {
        // A null list still yields one row, so the loading or header placeholder has a position to
        // occupy.
        return sessions?.size ?: 1
    }

    /**
     * In mode 2 each position is chosen separately: an inactive session becomes type 5, anything
     * else type 2. Any other non-null mode applies to every row, and a null mode gives 4. Example:
     * layoutMode 2 with sessions null gives one row of type 2, because the null session makes the
     * check false; its bind then does nothing.
     */
    override fun getItemViewType(position: Int): Int {
        // View types: 1 no active sessions, 2 active session, 3 quick park, 4 loading, 5 expired session
        return when (layoutMode) {
            2 -> when (sessions?.get(position)?.let { !SessionUtils.isActive(it) } == true) {
                true -> 5
                false -> 2
            }

            else -> layoutMode ?: 4
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each branch casts to the holder type that onCreateViewHolder made for the same view
        // type, so the two when blocks must stay in step.
        when (holder.itemViewType) {
            2 -> (holder as ActiveSessionViewHolder).bind(sessions?.get(position))
            1 -> (holder as NoActiveSessionsViewHolder).bindHeader(headerText)
            5 -> (holder as ExpiredSessionViewHolder).bind(sessions?.get(position))
            3 -> (holder as QuickParkViewHolder).bind(sessions?.get(position))
            4 -> (holder as LoadingViewHolder).bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_active_session, parent, false)
                ActiveSessionViewHolder(view)
            }

            3 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_quick_park, parent, false)
                QuickParkViewHolder(view)
            }

            5 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_expired_session, parent, false)
                ExpiredSessionViewHolder(view)
            }

            4 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_loading, parent, false)
                LoadingViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_no_active_sessions, parent, false)
                NoActiveSessionsViewHolder(view)
            }
        }
    }

    inner class QuickParkViewHolder(itemView: View) : ViewHolder(itemView) {

        fun bind(s: Session?) {
            // Purchased end time is only considered when the app settings report an enabled
            // extension policy.
            val showExtents = (sessionContext?.appSettingsRepository?.appSettings?.extensionPolicy?.isEnabled() == true)
            // The purchased end time is used only if it lies after the start. Example: start
            // 09:00, purchasedEndTime 11:00, endTime 10:00 with the policy on gives 11:00; with
            // the policy off, or with purchasedEndTime 08:00, the label uses 10:00.
            val end = when {
                showExtents && s?.purchasedEndTime != null && s.purchasedEndTime!!.isAfter(s.startTime) -> s.purchasedEndTime
                else -> null
            }
            val endTime = when {
                end == null -> s?.endTime
                else -> end
            }
            val tentativeSpaceText = itemView.context.resources?.getString(R.string.space) ?: "Space"
            val zone = sessionContext?.zoneName(itemView.context)
            val startTime = s?.startTime
            // The duration label stays empty unless both a start and an end time are known.
            itemView.findViewById<TextView>(ViewIds.vp_label).text = when {
                endTime != null && startTime != null -> SessionUtils.formatTimeBetween(
                    startTime,
                    itemView.context,
                    endTime
                )
                else -> null
            }
            // A vehicle is preferred; without one the row shows the localized "Space" word
            // followed by the space number.
            val vehicleText = s?.vehicle?.let { VehicleFormatter.format(it) }
                ?: "$tentativeSpaceText ${s?.space?.number}"
            itemView.findViewById<TextView>(ViewIds.vp_license_label).text = vehicleText
            itemView.findViewById<TextView>(ViewIds.vp_zone_label).text = "${zone} ${s?.zone?.number}"
            // Replacing the click listener on every bind makes a reused row report its current
            // session.
            itemView.setOnClickListener { v -> onQuickParkClick(s, v) }
        }

        private fun onQuickParkClick(s: Session?, v: View?) {
            // Unlike the card holders, this event carries the whole Session object rather than its
            // id.
            clickSubject?.emit(SessionEvent.SessionAction(SessionEvent.SessionAction.ActionType.QUICK_PARK, s))
        }
    }

    inner class ActiveSessionViewHolder(itemView: View) : ViewHolder(itemView) {
        /**
         * Compared with the accent color in updateCountdown to recolor the card only once.
         */
        private var accentColor = ContextCompat.getColor(itemView.context, R.color.black)
        private var timerSubscription: Subscription? = null
        /**
         * Stays on the holder across rebinds, so after recycling it keeps the previous session's
         * value until the next tick.
         */
        private var remainingSeconds = 0L // Refreshed on every tick; add-time clicks are ignored once it reaches zero
        private var zoneLabel: String? = null

        init {
            // Read once per holder, so rebinding with another session does not refresh it.
            zoneLabel = sessionContext?.zoneName(itemView.context)
        }

        fun bind(sessionItem: Session?) {
            // A null session leaves the holder's views, listeners and subscription exactly as they
            // were.
            sessionItem?.let { session ->
                clickSubject?.let { clickSubject -> bindSession(session, clickSubject) }
                // Dispose before resubscribing; without it a recycled holder would get ticks for
                // both its old and new session.
                timerSubscription?.dispose()
                timerSubscription = timeSubject?.subscribe { now ->
                    onTimeUpdate(session, clickSubject, session, now)
                }
            }
        }

        /**
         * Reads the clock directly instead of the tick's time, so the text can differ by a moment
         * from remainingSeconds.
         */
        fun formatRemaining(endTime: OffsetDateTime): String {
            val now = Clock.now()
            return SessionUtils.formatRemaining(now, itemView.context, endTime)
        }

        private fun bindSession(session: Session, clickSubject: Subject<SessionEvent.SessionAction>) {
            val endTime = session.endTime
            // The end time is shown in the zone's own time zone, not the device's.
            val endTimeLongFormat = CurrencyFormatter.formatZoned(endTime, itemView.context, ZoneId.of(session.zone.timeZone))
            val endTimeShortFormat = CurrencyFormatter.formatZoned(session.endTime, itemView.context, ZoneId.of(session.zone.timeZone))
            val newformattedEndTime = SpannableString(endTimeShortFormat)
            // Shrink the text from "on" onwards
            val indx = newformattedEndTime.toString().indexOf("on")
            if (indx != -1) newformattedEndTime.setSpan(RelativeSizeSpan(0.5f), indx, endTimeLongFormat.length, 0)
            itemView.findViewById<TextView>(ViewIds.endTimeText).text = newformattedEndTime
            itemView.findViewById<TextView>(ViewIds.endTimeText).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
            // Set here first; single-space zones overwrite it below with the space or vehicle
            // text.
            itemView.findViewById<TextView>(ViewIds.vp_zone_label).text =
                itemView.context.resources.getString(R.string.card_zone_label, zoneLabel, session.zone.number)
            itemView.findViewById<TextView>(ViewIds.timeText).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))


            val spaceOrVehicleLabel: String? = when {
                // Label order: space number, then vehicle nickname, then licence plate; an empty
                // result clears the line.
                session.space?.number != null -> itemView.context.resources.getString(R.string.space_format, session.space?.number)
                session.vehicle?.nickname != null -> session.vehicle?.nickname
                else -> session.vehicle?.licensePlateNumber
            }
            if (!spaceOrVehicleLabel.isNullOrEmpty()) {
                itemView.findViewById<TextView>(ViewIds.spaceVehicleText).text =
                    itemView.context.resources.getString(R.string.active_session_space_vehicle, spaceOrVehicleLabel)
            } else {
                itemView.findViewById<TextView>(ViewIds.spaceVehicleText).text = null
            }
            // This must run after spaceVehicleText is set. For single-space zones the zone label
            // shows the space or vehicle text instead, and the separate line is hidden; other zones
            // show it.
            if (session.zone.type == "single") {
                itemView.findViewById<TextView>(ViewIds.vp_zone_label).text = itemView.findViewById<TextView>(ViewIds.spaceVehicleText).text
                itemView.findViewById<TextView>(ViewIds.spaceVehicleText).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(ViewIds.spaceVehicleText).visibility = View.VISIBLE
            }
            itemView.findViewById<TextView>(ViewIds.addTime).setOnClickListener { view -> onAddTimeClick(clickSubject, session, view) }
            // INVISIBLE rather than GONE, so the button still takes space when extensions are off.
            itemView.findViewById<TextView>(ViewIds.addTime).visibility = when {
                session.zone.settings.extensionsEnabled -> View.VISIBLE
                else -> View.INVISIBLE
            }
            // The whole card requests the session detail by id.
            itemView.findViewById<MaterialCardView>(ViewIds.sessionCard).setOnClickListener { view -> onDetailClick(clickSubject, session, view) }
        }

        private fun onTimeUpdate(sessionItem: Session, clickSubject: Subject<SessionEvent.SessionAction>?, session: Session, now: OffsetDateTime) {
            val endTime = sessionItem.endTime
            val timeZoneId = sessionItem.zone.timeZone
            // Recomputed on every tick and read later by onAddTimeClick to decide whether add-time
            // is allowed.
            remainingSeconds = secondsBetween(endTime, timeZoneId, now)
            // Emits SESSION_EXPIRED on every tick while the remaining time is zero or below, not
            // only the first; the countdown still updates afterwards.
            if (remainingSeconds <= 0L) clickSubject?.emit(SessionEvent.SessionAction(SESSION_EXPIRED, session.id))
            updateCountdown(sessionItem.endTime)
        }

        /**
         * Converts both instants to wall-clock time in the zone and counts seconds between them.
         * Example: end 10:00Z, now 09:58:30Z gives 90; a now past the end gives a negative number.
         * Because wall-clock times are compared, a daylight-saving shift between the two changes
         * the count by the size of the shift.
         */
        private fun secondsBetween(endTime: OffsetDateTime, timeZoneId: String, now: OffsetDateTime): Long {
            val zoneId = ZoneId.of(timeZoneId)
            val localEndTime = endTime.atZoneSameInstant(zoneId).toLocalDateTime()
            val localNow = now.atZoneSameInstant(zoneId).toLocalDateTime()
            return ChronoUnit.SECONDS.between(localNow, localEndTime)
        }

        private fun onAddTimeClick(clickSubject: Subject<SessionEvent.SessionAction>, session: Session, view: View) {
            // Before the first tick remainingSeconds is still its starting 0 (or a value left from
            // an earlier session), so clicks made before any tick arrives follow that value.
            if (remainingSeconds > 0) {
                clickSubject.emit(SessionEvent.SessionAction(ADD_TIME, session.id))
            }
        }

        private fun onDetailClick(clickSubject: Subject<SessionEvent.SessionAction>, session: Session, view: View) {
            clickSubject.emit(SessionEvent.SessionAction(SESSION_DETAIL_REQ, session.id))
        }

        private fun updateCountdown(endTime: OffsetDateTime) {
            // The accent is looked up on every tick, and the views are only touched when it
            // differs from the stored color.
            val color = ContextCompat.getColor(itemView.context, R.color.accent)
            // accentColor starts as black, so this block runs at most once per holder, on the
            // first tick where the accent differs. It recolors the card and add-time button.
            if (accentColor != color) {
                itemView.findViewById<View>(ViewIds.accentBackground).setBackgroundColor(color)
                itemView.findViewById<TextView>(ViewIds.addTime).setBackgroundColor(color)
                accentColor = color
            }
            // Invalidating the text, card and button asks each one to redraw with the new
            // countdown.
            itemView.findViewById<TextView>(ViewIds.timeText).text = formatRemaining(endTime)
            itemView.findViewById<TextView>(ViewIds.timeText).invalidate()
            itemView.findViewById<MaterialCardView>(ViewIds.sessionCard).invalidate()
            itemView.findViewById<TextView>(ViewIds.addTime).invalidate()
        }
    }

    /**
     * Shows a session whose end has passed; no add-time action, and ticks only refresh the "ended"
     * text.
     */
    inner class ExpiredSessionViewHolder(itemView: View) : ViewHolder(itemView) {
        private var timerSubscription: Subscription? = null
        private var zoneLabel: String? = null

        init {
            // As in the active holder, the zone name is fixed when the holder is created.
            zoneLabel = sessionContext?.zoneName(itemView.context)
        }

        fun bind(sessionItem: Session?) {
            sessionItem?.let { session ->
                clickSubject?.let { clickSubject -> bindSession(session, clickSubject) }
                // Disposing first keeps a recycled card from updating for its earlier session.
                timerSubscription?.dispose()
                timerSubscription = timeSubject?.subscribe { now ->
                    onTimeTick(session, now)
                }
            }
        }

        private fun bindSession(session: Session, clickSubject: Subject<SessionEvent.SessionAction>) {
            val endTime = session.endTime
            val endTimeLongFormat = CurrencyFormatter.formatZoned(endTime, itemView.context, ZoneId.of(session.zone.timeZone))
            val endTimeShortFormat = CurrencyFormatter.formatZoned(session.endTime, itemView.context, ZoneId.of(session.zone.timeZone))
            val newformattedEndTime = SpannableString(endTimeShortFormat)
            // Shrink the text from "on" onwards
            val indx = newformattedEndTime.toString().indexOf("on")
            // Same span logic as the active card: the text from "on" onwards is drawn at half
            // size.
            if (indx != -1) newformattedEndTime.setSpan(RelativeSizeSpan(0.5f), indx, endTimeLongFormat.length, 0)
            itemView.findViewById<TextView>(ViewIds.endTimeText).text = newformattedEndTime
            itemView.findViewById<TextView>(ViewIds.endTimeText).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))

            itemView.findViewById<TextView>(ViewIds.expiredZoneText).text =
                itemView.context.resources.getString(R.string.card_zone_label, zoneLabel, session.zone.number)
            itemView.findViewById<TextView>(ViewIds.timeText).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))

            val spaceOrVehicleLabel: String? = when {
                session.space?.number != null -> itemView.context.resources.getString(R.string.space_format, session.space?.number)
                session.vehicle?.nickname != null -> session.vehicle?.nickname
                else -> session.vehicle?.licensePlateNumber
            }
            if (!spaceOrVehicleLabel.isNullOrEmpty()) {
                itemView.findViewById<TextView>(ViewIds.expiredSpaceVehicleText).text =
                    itemView.context.resources.getString(R.string.active_session_space_vehicle, spaceOrVehicleLabel)
            } else {
                itemView.findViewById<TextView>(ViewIds.expiredSpaceVehicleText).text = null
            }
            // Single-space zones fold the space or vehicle text into the zone line and hide the
            // separate line.
            if (session.zone.type == "single") {
                itemView.findViewById<TextView>(ViewIds.expiredZoneText).text = itemView.findViewById<TextView>(ViewIds.expiredSpaceVehicleText).text
                itemView.findViewById<TextView>(ViewIds.expiredSpaceVehicleText).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(ViewIds.expiredSpaceVehicleText).visibility = View.VISIBLE
            }
            // Tapping the card is the only action here and requests the detail view by session id.
            itemView.findViewById<CardView>(ViewIds.expiredSessionCard).setOnClickListener { view -> onDetailClick(clickSubject, session, view) }
        }

        /**
         * The tick's time is ignored; formatEndedText reads the clock itself.
         */
        private fun onTimeTick(sessionItem: Session, now: OffsetDateTime) {
            updateEndedText(sessionItem.endTime)
        }

        private fun onDetailClick(clickSubject: Subject<SessionEvent.SessionAction>, session: Session, view: View) {
            clickSubject.emit(SessionEvent.SessionAction(SESSION_DETAIL_REQ, session.id))
        }

        private fun updateEndedText(endTime: OffsetDateTime) {
            itemView.findViewById<TextView>(ViewIds.timeText).text = formatEndedText(endTime)
            itemView.findViewById<TextView>(ViewIds.timeText).invalidate()
        }

        private fun formatEndedText(endTime: OffsetDateTime): String {
            // Wraps the span from the end time to now in the short "ended" string, so the text
            // grows as time passes.
            return itemView.context.resources.getString(
                R.string.session_ended_short,
                SessionUtils.formatTimeBetween(Clock.now(), itemView.context, endTime)
            )
        }
    }

    class LoadingViewHolder(itemView: View) : ViewHolder(itemView) {
        /**
         * The loading layout has nothing to bind.
         */
        fun bind() {
        }
    }

    class NoActiveSessionsViewHolder(itemView: View) : ViewHolder(itemView) {
        /**
         * Called on each bind; it sets the header text and re-installs both scroll listeners.
         */
        fun bindHeader(text: String?) {
            itemView.findViewById<TextView>(ViewIds.noSessionsText).text = text
            // Touching the inner scroll view stops the RecyclerView from taking over the gesture,
            // so the header content can scroll within the list.
            itemView.findViewById<NestedScrollView>(ViewIds.scrollView).setOnTouchListener { view, motionEvent ->
                return@setOnTouchListener onTouchDisallowIntercept(view, motionEvent)
            }
            itemView.findViewById<NestedScrollView>(ViewIds.scrollView).setOnScrollChangeListener { view: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                onScrollChanged(
                    view,
                    scrollX,
                    scrollY,
                    oldScrollX,
                    oldScrollY
                )
            }
        }

        private fun onTouchDisallowIntercept(view: View, motionEvent: MotionEvent?): Boolean {
            // Returning false lets the NestedScrollView still handle the event and scroll itself.
            view.parent.requestDisallowInterceptTouchEvent(true)
            return false
        }

        private fun onScrollChanged(
            scrollView: NestedScrollView,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int
        ) {
            // The shadow shows only while the content is scrolled down from the top; at scrollY 0
            // it is hidden but keeps its space.
            if (scrollY == 0) itemView.findViewById<View>(ViewIds.shadow).visibility = View.INVISIBLE
            else itemView.findViewById<View>(ViewIds.shadow).visibility = View.VISIBLE
        }
    }
}
