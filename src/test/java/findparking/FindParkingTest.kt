/*
 * Robolectric tests that drive the find-parking map screen inside the launched MainActivity. The
 * tap helpers pick a map feature by predicate, search for a screen point whose nearest feature is
 * that one, dispatch a down/up pair there and wait with idle(). Features are sorted by their
 * properties: zones have "id", garages have no id and a non-empty link, and lots have neither.
 * Assertions then read the bottom sheet fragments, found by tag, along with their behavior state
 * and view text. The default locale is captured per instance and restored after each test because
 * one test switches it to German.
 */
package findparking

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.MainActivity
import di.Injector
import io.parking.core.data.map.MapRepository
import org.json.JSONArray
import org.json.JSONObject
import server.ParkingServer
import app.idle
import app.launchApp
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HALF_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.passportparking.mobile.motu.R
import model.Suggestion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FindParkingTest {
    /**
     * Read when the test instance is built, before any test body runs, so it holds the locale to
     * restore.
     */
    private val locale = Locale.getDefault()

    /**
     * Runs after every test, including failed ones. Without it, the German default set in the link
     * test would stay set for later tests in the same JVM.
     */
    @After
    fun reset() = Locale.setDefault(locale)

    // Taps the map where its nearest feature is the first one that matches.
    private fun MainActivity.tap(match: (Feature) -> Boolean): Feature {
        val map = findViewById<MapView>(R.id.mapView)
        // first throws NoSuchElementException when no feature matches, so a seed without such a
        // feature fails here rather than tapping something else.
        val want = map.features.first(match)
        // Scans a 41 by 41 grid that runs from 0 to the full width and height in steps of one
        // fortieth. With a width of 400, for example, the x values are 0, 10, ..., 400. Points are
        // tried row by row over x and then y, and the first one whose nearest feature equals want
        // is used. The !! makes the scan fail fast if any grid point has no nearest feature.
        val (x, y) = (0..40).flatMap { i -> (0..40).map { j -> i * map.width / 40f to j * map.height / 40f } }
            .first { (x, y) -> map.queryNearest(x, y)!!.feature == want }
        // The same timestamp serves as down time and event time for both events, so the pair is a
        // zero-duration tap at one point.
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        // Lets the map's tap handling and any fragment transactions run before callers inspect the
        // sheets.
        idle()
        return want
    }

    /**
     * The cast keeps a null lookup as null, so tests can assert that a sheet was removed. A
     * fragment of another type under the tag would throw instead.
     */
    private fun MainActivity.poi() = supportFragmentManager.findFragmentByTag(FindParkingHome.POI_DETAIL_TAG) as PoiDetailBottomSheetFragment?
    private fun MainActivity.nearby() = supportFragmentManager.findFragmentByTag(FindParkingHome.NEARBY_ZONES_TAG) as NearbyZonesBottomSheetFragment?
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * orEmpty maps a missing link property to "", so garage() and lot() split cleanly on
     * emptiness.
     */
    private fun Feature.link() = getStringProperty("link").orEmpty()
    private fun MainActivity.garage() = tap { !it.hasProperty("id") && it.link().isNotEmpty() }
    private fun MainActivity.lot() = tap { !it.hasProperty("id") && it.link().isEmpty() }
    private fun MainActivity.zone() = tap { it.hasProperty("id") }

    // A tapped place (no "id") opens the details half expanded with name, address, spaces; no link, no button.
    @Test
    fun placeTapOpensDetailsHalfExpanded() {
        val a = launchApp().get()
        val f = a.lot()
        // The !! fails the test if tapping the lot did not add the details sheet.
        assertEquals(STATE_HALF_EXPANDED, a.poi()!!.behavior.state)
        assertEquals(f.getStringProperty("name"), a.text(R.id.poiNameText))
        assertEquals(f.getStringProperty("address"), a.text(R.id.poiAddressText))
        // Compared with the Number's string form, so the view must render spaces exactly as the
        // property's toString does.
        assertEquals("${f.getNumberProperty("spaces")}", a.text(R.id.poiSpacesText))
        // A lot has an empty link, so the book-and-pay button is removed from layout, not just
        // hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.bookAndPayButton).visibility)
    }

    // A link shows book-and-pay titled in the device language, else visit; it opens the link, or errors when no app can.
    @Test
    fun linkShowsBookAndPayTitledInDeviceLanguageOrVisit() {
        val a = launchApp().get()
        val f = a.garage()
        val book = a.findViewById<TextView>(R.id.bookAndPayButton)
        assertEquals(View.VISIBLE, book.visibility)
        // link_title is a JSON object keyed by language code. The "en" entry is expected because
        // the test runs under the default locale captured in the locale field.
        assertEquals(f.getProperty("link_title").asJsonObject["en"].asString, book.text.toString())
        book.performClick()
        // nextStartedActivity pops the most recent recorded intent, so each check sees only the
        // launch from its own click.
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(f.link(), started.dataString)
        Locale.setDefault(Locale.GERMAN)
        // Tapping a garage again after the locale change rebinds the button. Under German the
        // expected label is the visit string, not a link_title entry.
        a.garage()
        assertEquals(a.getString(R.string.visit), book.text.toString())
        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // for intents that no registered activity resolves. The click must handle this by showing
        // the generic error toast, and no intent is recorded.
        shadowOf(a.application).checkActivities(true)
        book.performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(a.getString(R.string.error_generic), ShadowToast.getTextOfLatestToast())
    }

    // Directions: Waze, else Google Maps, else any geo app, else nothing.
    @Test
    fun directionsPrefersWazeThenGoogleMapsThenAnyMapApp() {
        val a = launchApp().get()
        val pm = shadowOf(a.packageManager)
        fun cn(pkg: String) = ComponentName(pkg, "$pkg.Main")
        // Removes both the activity and its package so the package manager no longer resolves geo
        // intents to it.
        fun remove(pkg: String) = pm.removeActivity(cn(pkg)).also { pm.removePackage(pkg) }
        // Registers an activity for ACTION_VIEW with the default category and the geo scheme,
        // which is what an implicit geo intent needs in order to resolve to it.
        fun install(pkg: String) = cn(pkg).let {
            pm.addActivityIfNotPresent(it)
            pm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo")
            })
        }
        // All three handlers are installed first, then removed one by one, so each step checks the
        // next fallback in the preference order.
        listOf("com.waze", "com.google.android.apps.maps", "org.maps").forEach { install(it) }
        // The cast assumes the garage's geometry is a Point and throws otherwise.
        val p = a.garage().geometry() as Point
        // Latitude comes before longitude, matching the geo URI order the assertions expect.
        val ll = "${p.latitude()},${p.longitude()}"
        // Each call clicks the button and pops whatever it started. Null means nothing was
        // launched.
        fun directions(): Intent? {
            a.findViewById<View>(R.id.directionsButton).performClick()
            return shadowOf(a).nextStartedActivity
        }
        // Waze gets an explicit package and a bare geo:lat,lng URI.
        directions()!!.let {
            assertEquals("com.waze", it.`package`)
            assertEquals("geo:$ll", it.dataString)
        }
        remove("com.waze")
        directions()!!.let {
            assertEquals("com.google.android.apps.maps", it.`package`)
            // Google Maps gets the geo:0,0?q= form with the coordinates followed by a
            // parenthesised label. Only the prefix is checked, so the label text is not asserted.
            assertTrue(it.dataString!!.startsWith("geo:0,0?q=$ll("))
        }
        remove("com.google.android.apps.maps")
        directions()!!.let {
            // Once neither preferred app is installed, the intent carries no package and resolves
            // to any geo handler, here org.maps.
            assertNull(it.`package`)
            assertEquals("geo:$ll", it.dataString)
        }
        remove("org.maps")
        // With no geo handler left, the button starts no activity.
        assertNull(directions())
    }

    // Close hides the details sheet and removes it; a tapped place opens it again.
    @Test
    fun closeHidesTheDetails() {
        val a = launchApp().get()
        a.lot()
        // The reference is kept because the sheet is removed after closing and poi() will then
        // return null.
        val poi = a.poi()!!
        a.findViewById<View>(R.id.closeButton).performClick()
        idle()
        assertEquals(STATE_HIDDEN, poi.behavior.state)
        // The shared view model must record the hidden state too, not just the sheet's behavior.
        assertEquals(STATE_HIDDEN, poi.findParkingViewModel.getSheetState().value)
        assertNull(a.poi())
        // A new tap must create a fresh details sheet, since the old one was removed.
        a.lot()
        assertEquals(STATE_HALF_EXPANDED, a.poi()!!.behavior.state)
    }

    // The legend lists the pins.
    @Test
    fun legendListsThePins() {
        val a = launchApp().get()
        a.lot()
        val list = a.findViewById<RecyclerView>(R.id.mapLegendList)
        // Robolectric does not lay out RecyclerView children on its own. Measuring with
        // unspecified specs and laying out at 500 by 500 binds the rows so getChildAt returns
        // them.
        list.measure(0, 0); list.layout(0, 0, 500, 500)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.legend).visibility)
        assertEquals("Parking zone", (list.getChildAt(0).findViewById<TextView>(R.id.legendText)).text.toString())
        // The seed data holds two legend pins, and "Parking zone" comes first.
        assertEquals(2, list.adapter!!.itemCount)
    }

    // With no pins the legend hides (a server whose data has none).
    @Test
    fun legendHidesWithoutPins() {
        val a = launchApp().get()
        // Loads the bundled server seed and replaces legendPins with an empty array.
        val seed = JSONObject(javaClass.getResource("/server/server-data.json")!!.readText()).put("legendPins", JSONArray())
        // This view model talks to a separate ParkingServer built from the edited seed. Only this
        // sheet sees no pins, while the app's own graph is left unchanged.
        val vm = FindParkingViewModel(MapRepository(ParkingServer(seed.toString())), Injector.graph.zoneRepository)
        // Both fields are assigned before the fragment is added, so they are in place when its
        // views are created.
        val poi = PoiDetailBottomSheetFragment().also {
            it.findParkingViewModel = vm
            it.mainNavigationEventHandler = Injector.graph.navigationHandler
        }
        // commitNow attaches the sheet synchronously into the container, so its view exists for
        // the assertion.
        a.supportFragmentManager.beginTransaction().add(R.id.poiSheetContainer, poi).commitNow()
        idle()
        // Without pins the legend is INVISIBLE, which keeps its space, rather than GONE.
        assertEquals(View.INVISIBLE, poi.requireView().findViewById<View>(R.id.legend).visibility)
    }

    // A tapped zone clears the selection; once the details hide, nearby zones open with the rows; a tapped row is emitted.
    @Test
    fun zoneTapOpensNearbyZonesOnceDetailsHidden() {
        val a = launchApp().get()
        a.lot()
        // Tapping a zone while a place is selected clears the selection but does not yet open
        // nearby zones.
        a.zone()
        val vm = a.poi()!!.findParkingViewModel
        assertNull(vm.selectedFeature.value)
        assertNull(a.nearby())
        // Nearby zones appear only after the details sheet is closed.
        a.findViewById<View>(R.id.closeButton).performClick()
        idle()
        assertEquals(STATE_HALF_EXPANDED, a.nearby()!!.behavior.state)
        // The list is assumed to be the first child of the sheet's content layout.
        val list = a.findViewById<RelativeLayout>(R.id.nearbyZonesBottomSheetContent).getChildAt(0) as RecyclerView
        // The 1000-pixel height lets every zone row bind, so the row count matches the server's
        // zones.
        list.measure(0, 0); list.layout(0, 0, 500, 1000)
        // Each row is expected to be a bare TextView.
        val rows = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        // Rows read "number - name" in the server's zone order.
        assertEquals(Injector.graph.server.zones().map { "${it.number} - ${it.name}" }, rows)
        val clicked = mutableListOf<Suggestion>()
        (list.adapter as NearbySuggestionsAdapter).getItemClicks().subscribe { clicked += it }
        // The second row must emit the zone at index 1 and nothing else.
        list.getChildAt(1).performClick()
        assertEquals(listOf(Injector.graph.server.zones()[1].id), clicked.map { it.id })
    }
}
