/*
 * Checks the home screen's sessions list in a launched MainActivity: active and ended cards, card
 * recycling, the loading row, quick-park cards and the expiry refresh. Sessions are started on the
 * graph's server, either in launchApp's setup or afterwards. The list is measured and laid out by
 * hand so it creates rows. Time moves forward either by idling the main looper or with tick, which
 * advances the looper's clock one second so delayed updates run. Navigation is checked through the
 * next started activity's intent and the quote it names.
 */
package app.session

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.MainActivity
import app.confirmpayment.ConfirmPaymentActivity
import app.idle
import app.launchApp
import com.passportparking.mobile.motu.R
import di.AppGraph
import di.Injector
import io.parking.core.data.session.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import util.AppClock
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SessionsHomeTest {
    private fun rows(a: MainActivity): List<View> {
        val l = a.findViewById<RecyclerView>(R.id.sessionsList)
        // Fixed exact sizes give a deterministic layout, so the list creates every row that fits
        // in 1920px.
        l.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        l.layout(0, 0, 1080, 1920)
        return (0 until l.childCount).map { l.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Advances the main looper's clock by one second, running any posts that fall due in that
     * time.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    /**
     * Pays with the first card on the server. A null from lets the server choose the quote's start
     * time.
     */
    private fun start(g: AppGraph, zone: Long, min: Long, from: OffsetDateTime? = null): Session =
        g.server.startSession(g.server.createQuote(zone, min, 1, null, from).id, "credit_card:${g.server.cards()[0].id}")

    /** Active cards: zone, vehicle, end time in the zone, countdown, add time where allowed (after a tick too); a tap asks for detail. */
    @Test
    fun activeCardsAddTimeAndDetail() {
        lateinit var s: Session
        // Sets up a zone-102 session that started a minute ago and a 120-minute zone-101 session,
        // kept as s.
        val a = launchApp(loggedIn = true) { g -> start(g, 102, 60, AppClock.now().minusMinutes(1)); s = start(g, 101, 120) }.get()
        // The first row is s's card and the second is the zone-102 session's card.
        val (card, closed) = rows(a)
        assertEquals("Zone 1001", card.text(R.id.vp_zone_label))
        assertEquals("Civic", card.text(R.id.spaceVehicleText))
        // The expected end time is rendered in America/Toronto time before being compared.
        val end = s.endTime.atZoneSameInstant(ZoneId.of("America/Toronto"))
        assertTrue(card.text(R.id.endTimeText).startsWith(DateTimeFormatter.ofPattern("h:mm a").format(end)))
        tick()
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.addTime).visibility)
        assertEquals(View.INVISIBLE, closed.findViewById<View>(R.id.addTime).visibility)
        // One tick into a 120-minute session, the countdown must read between 1:50:00 and 1:59:59.
        assertTrue(card.text(R.id.timeText).matches(Regex("1:5\\d:\\d\\d")))

        card.performClick()
        assertTrue(ShadowLog.getLogsForTag("motu").any { it.msg == "Session detail requested: ${s.id}" })
        card.findViewById<View>(R.id.addTime).performClick()
        idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ConfirmPaymentActivity::class.java.name, i.component!!.className)
        assertEquals(s.id, i.getLongExtra("sessionId", 0))
        val q = Injector.graph.server.quote(i.getLongExtra("quote_id", 0))
        // The add-time quote starts where the session ends and runs 120 minutes beyond it.
        assertEquals(listOf(s.endTime, s.endTime.plusMinutes(120)), listOf(q.startTime, q.endTime))
    }

    /** Scrolling reuses the single-space zone's card for other zones' sessions: each shows its vehicle line. */
    @Test
    fun recycledCardShowsVehicleLine() {
        // Starts five zone-101 sessions, one to five minutes old, plus a zone-102 session, so the
        // list is taller than the 300px viewport below.
        val a = launchApp(loggedIn = true) { g ->
            (5 downTo 1).forEach { start(g, 101, 60, AppClock.now().minusMinutes(it.toLong())) }
            start(g, 102, 60)
        }.get()
        // The first row's zone label reads "Civic", unlike the "Zone 1001" cards checked below.
        assertEquals("Civic", rows(a)[0].text(R.id.vp_zone_label))
        val l = a.findViewById<RecyclerView>(R.id.sessionsList)
        l.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY))
        l.layout(0, 0, 1080, 300)
        // Eight 150px scrolls push rows off screen so their views are reused. Every zone-1001 card
        // on screen must still show its vehicle line.
        repeat(8) {
            (0 until l.childCount).map { l.getChildAt(it) }.filter { it.text(R.id.vp_zone_label) == "Zone 1001" }.forEach {
                assertEquals(View.VISIBLE, it.findViewById<View>(R.id.spaceVehicleText).visibility)
                assertEquals("Civic", it.text(R.id.spaceVehicleText))
            }
            l.scrollBy(0, 150)
        }
    }

    /** Loading row, then quick-park cards of repeated past sessions; a tap quotes them again and opens confirm. */
    @Test
    fun loadingThenQuickPark() {
        val c = launchApp(loggedIn = true)
        val a = c.get()
        // Pausing and resuming reloads the list. Until idle runs, the only row is the loading
        // ProgressBar.
        c.pause().resume()
        assertTrue(rows(a).single() is ProgressBar)
        idle()
        val rs = rows(a)
        assertEquals(listOf("Zone 1002", "Zone 1001", "Zone 1003", "Zone 1004"), rs.map { it.text(R.id.vp_zone_label) })
        assertEquals(listOf("XYZ789", "Civic ABCD123", "Civic ABCD123", "XYZ789"), rs.map { it.text(R.id.vp_license_label) })
        // Durations show hours with zero-padded minutes, so 60 minutes reads "1h 00m".
        assertEquals(listOf("1h 00m", "2h 00m", "1h 00m", "2h 00m"), rs.map { it.text(R.id.vp_label) })

        rs[0].performClick()
        idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ConfirmPaymentActivity::class.java.name, i.component!!.className)
        // There is no sessionId extra, so the confirm screen starts a new session rather than
        // extending one.
        assertFalse(i.hasExtra("sessionId"))
        val q = Injector.graph.server.quote(i.getLongExtra("quote_id", 0))
        // The new quote is for zone 102 and vehicle 2, and it runs 60 minutes from its own start.
        assertEquals(listOf<Any?>(102L, 2L, q.startTime.plusMinutes(60)), listOf(q.zoneId, q.vehicleId, q.endTime))
    }

    /** An expiry tick reloads the list, which then shows the ended session as an expired card. */
    @Test
    fun expiryTickShowsExpiredCard() {
        val c = launchApp(loggedIn = true)
        val a = c.get()
        // Started 60 minutes minus 5 seconds ago for 60 minutes, so the session ends about 5
        // seconds from now.
        val s = start(Injector.graph, 101, 60, AppClock.now().minusMinutes(60).plusSeconds(5))
        c.pause().resume()
        idle()
        assertEquals(View.VISIBLE, rows(a).single().findViewById<View>(R.id.addTime).visibility)
        // Real time must pass because AppClock reads the system clock, not the looper's. The extra
        // 200ms makes sure the end has already passed.
        Thread.sleep(Duration.between(AppClock.now(), s.endTime).toMillis() + 200)
        // The tick after the end reloads the list, which now shows the ended card.
        tick()
        val card = rows(a).single()
        assertEquals("Zone 1001", card.text(R.id.expiredZoneText))
        tick()
        // A further tick refreshes the elapsed time. Less than a minute has passed, so it reads
        // 0m.
        assertEquals("Ended 0m ago", card.text(R.id.timeText))
    }
}
