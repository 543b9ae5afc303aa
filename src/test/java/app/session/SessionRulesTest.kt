/*
 * Tests ActiveSessionReducer and SessionListAdapter directly, with no activity, using data from
 * ParkingServer.load(). Each reducer test starts from a default ActiveSessionState, passes actions
 * to reduce and compares the returned state, treating reduce as a function of state and action
 * only. The adapter test builds adapters with a mode as the first argument, then reads their view
 * types and one bound row.
 */
package app.session

import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.session.reducer.ActiveSessionReducer
import app.session.reducer.ActiveSessionReducer.Actions.ActionClearZone
import app.session.reducer.ActiveSessionReducer.Actions.ActionError
import app.session.reducer.ActiveSessionReducer.Actions.ActionQuickParkLoaded
import app.session.reducer.ActiveSessionReducer.Actions.ActionQuoteLoaded
import app.session.reducer.ActiveSessionReducer.Actions.ActionRequestQuote
import app.session.reducer.ActiveSessionReducer.Actions.ActionSessionsLoaded
import app.session.reducer.ActiveSessionReducer.Actions.ActionSessionsLoading
import app.session.reducer.ActiveSessionReducer.Actions.ActionSingleZoneLoaded
import app.session.reducer.ActiveSessionReducer.Actions.ErrorInfo
import app.session.reducer.ActiveSessionReducer.Actions.QuoteInfo
import app.session.reducer.ActiveSessionState
import app.session.reducer.ActiveSessionState.ErrorType
import app.session.reducer.SessionListAdapter
import com.passportparking.mobile.motu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ParkingServer

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets a freshly loaded
     * server, and sessions started in one test do not carry over to another.
     */
    private val server = ParkingServer.load()
    private val r = ActiveSessionReducer()
    private fun byId(vararg ids: Long) = ids.map { server.session(it) }
    /**
     * When quick is set, reads the quick-park list instead of the main sessions list.
     */
    private fun ids(s: ActiveSessionState, quick: Boolean = false) = (if (quick) s.quickParkSessions else s.sessions).map { it.id }

    /** Sessions: repeats grouped where the first sits; loading flag; a null payload leaves the state. */
    @Test
    fun sessionsGrouped() {
        val loading = r.reduce(ActiveSessionState(), ActionSessionsLoading(byId(1, 3, 2, 5, 4)))
        // The input order 1, 3, 2, 5, 4 must come out as 1 through 5, the order the grouping rule
        // gives for the loaded data's repeats.
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), ids(loading))
        assertTrue(loading.isLoading)
        // Loaded replaces the list outright rather than merging it, and it clears the loading
        // flag.
        val loaded = r.reduce(loading, ActionSessionsLoaded(byId(5)))
        assertEquals(listOf(5L) to false, ids(loaded) to loaded.isLoading)
        // Passing null must return a state equal to the one given.
        assertEquals(loaded, r.reduce(loaded, ActionSessionsLoaded(null)))
    }

    /** Quick park: the first of each repeated zone+vehicle+duration group; vehicle-less and single sessions never. */
    @Test
    fun quickParkDuplicates() {
        val card = "credit_card:${server.cards()[0].id}"
        // Adds two more sessions that match each other and start at session 1's start time.
        repeat(2) { server.startSession(server.createQuote(101, 60, null, "7", server.session(1).startTime).id, card) }
        val s = r.reduce(ActiveSessionState(), ActionQuickParkLoaded(server.sessions()))
        // The expected order is the one the reducer picks, not ascending id order.
        assertEquals(listOf(4L, 2L, 7L, 9L), ids(s, quick = true))
    }

    /** Quote info set by QuoteLoaded, cleared by RequestQuote. */
    @Test
    fun quoteSetAndCleared() {
        // QuoteInfo's arguments map in order onto the six state fields listed in the next
        // assertion.
        val set = r.reduce(ActiveSessionState(), ActionQuoteLoaded(QuoteInfo(9, "King Street", "1001", "ABCD123", true, false)))
        assertEquals(listOf<Any?>(9L, "King Street", "1001", "ABCD123", true, false),
            listOf(set.quoteId, set.quoteZoneName, set.quoteZoneNumber, set.quoteSpaceOrLPN, set.quoteSmsEnabled, set.quoteCommercialZone))
        val cleared = r.reduce(set, ActionRequestQuote())
        assertEquals(listOf(null, null, null, null), listOf(cleared.quoteId, cleared.quoteZoneName, cleared.quoteZoneNumber, cleared.quoteSpaceOrLPN))
    }

    /** Single zone: loaded sets it, a null zone means closed, clear drops it; errors carry type and message. */
    @Test
    fun zoneAndErrors() {
        val zone = server.zone(102)
        val open = r.reduce(ActiveSessionState(), ActionSingleZoneLoaded(zone))
        assertEquals(zone to null, open.zone to open.errorType)
        // A null zone does not clear the zone. It sets SINGLE_ZONE_CLOSED as the error type.
        val closed = r.reduce(open, ActionSingleZoneLoaded(null))
        assertEquals(ErrorType.SINGLE_ZONE_CLOSED, closed.errorType)
        // Only ActionClearZone removes the zone.
        assertNull(r.reduce(closed, ActionClearZone()).zone)
        val e = r.reduce(ActiveSessionState(), ActionError(ErrorInfo(ErrorType.QUOTE, "Zone not found")))
        assertEquals(ErrorType.QUOTE to "Zone not found", e.errorType to e.errorMessage)
    }

    /** Adapter: null mode one loading row; mode 2 active vs expired; mode 1 the no-sessions card with its header. */
    @Test
    fun adapterViewTypes() {
        // With a null mode, the adapter shows a single row of view type 4.
        assertEquals(1 to 4, SessionListAdapter(null, null, null, null, null, null).let { it.itemCount to it.getItemViewType(0) })
        val live = server.startSession(server.createQuote(101, 60, 1, null).id, "credit_card:${server.cards()[0].id}")
        val a = SessionListAdapter(2, listOf(live, server.session(1)), null, null, null, null)
        // The running session gets type 2 and the ended session 1 gets type 5.
        assertEquals(listOf(2, 5), (0..1).map { a.getItemViewType(it) })
        val none = SessionListAdapter(1, null, "None here", null, null, null)
        val parent = FrameLayout(ApplicationProvider.getApplicationContext())
        // createViewHolder and bindViewHolder are RecyclerView.Adapter's public entry points that
        // call the overrides, so the row is inflated and bound the way a list would do it.
        val h = none.createViewHolder(parent, none.getItemViewType(0)).also { none.bindViewHolder(it, 0) }
        assertEquals("None here", h.itemView.findViewById<TextView>(R.id.noSessionsText).text.toString())
    }
}
