/*
 * Shows the details of the selected map feature in a hideable bottom sheet and offers directions
 * and a web link for it. The selected feature, observed from FindParkingViewModel, is bound into
 * the views. Each bind and layout pass reports the visible sheet height back to the view model.
 * Sheet state comes from the view model's sheet state, and when the sheet becomes hidden the
 * fragment removes itself by tag and may post an event to show the nearby zones sheet again.
 * Directions go to Waze, then Google Maps, then any app handling a geo URI.
 */
package findparking

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.passportparking.mobile.motu.R
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import legend.MapLegendPinsAdapter
import navigation.NavigationHandler
import app.res.ViewIds
import java.util.Locale

class PoiDetailBottomSheetFragment : BaseFragment() {
    lateinit var findParkingViewModel: FindParkingViewModel
    lateinit var mainNavigationEventHandler: NavigationHandler

    private val heightObserver = Observer<Int> { updateSheetState(it) }
    private val featureObserver = Observer<Feature> { showFeatureDetails(it) }
    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // The fragment removes itself only through the afterHidden block. The transaction
                // is always committed, and it is empty when no fragment has the tag.
                findParkingViewModel.afterHidden { isVisible ->
                    if (isVisible) {
                        findParkingViewModel.postEvent(FindParkingViewModel.SheetEvent.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
                    }
                    val fragmentManager = parentFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val fragmentToRemove = fragmentManager.findFragmentByTag("POI_DETAIL_BOTTOM_SHEET_FRAGMENT")
                    if (fragmentToRemove != null) {
                        fragmentTransaction.remove(fragmentToRemove)
                    }
                    fragmentTransaction.commit()
                }
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            //Do nothing on slide
        }
    }

    private fun isGoogleMapsInstalled(): Boolean {
        return try {
            // With no attached activity the safe calls yield null, so the check returns false. A
            // missing package throws NameNotFoundException, which also becomes false.
            activity?.getPackageManager()?.getApplicationInfo("com.google.android.apps.maps", 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun isWazeInstalled(): Boolean {
        return try {
            activity?.getPackageManager()?.getApplicationInfo("com.waze", 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sheet state is observed with the fragment as owner, so updates start once the fragment
        // is started, after onViewCreated has assigned behavior.
        findParkingViewModel.getSheetState().observe(this, heightObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            com.passportparking.mobile.motu.R.layout.view_poi_detail_bottom_sheet,
            container,
            false
        )
    }

    /**
     * Visible height is the content's height minus its top offset. For example, a content view 900
     * px tall whose top sits at 350 px reports 550 to the view model.
     */
    private fun updateSheetState(state: Int?) {
        if (state == null || state == behavior.state) return
        behavior.state = state
        // The height is reported only while a view exists; the state change itself is applied even
        // without one.
        val view = view
        if (view != null)
            findParkingViewModel.updateSheetHeight(
                view.findViewById<ConstraintLayout>(
                    ViewIds.poiDetailsBottomSheetContent
                ).height - view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent).top
            )
    }

    private fun showFeatureDetails(feature: Feature?) {
        // Nothing is bound for a null selection, and nothing is bound before the view exists or
        // after it is destroyed.
        val view: View? = view
        if (feature == null || view == null) return
        val bottomSheetContent = view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent)
        findParkingViewModel.updateSheetHeight(bottomSheetContent.height - bottomSheetContent.top)
        bindFeatureDetails(feature, view)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBottomSheet(view)

        // reObserve is used here; it takes the fragment as owner, where onCreate passes the
        // fragment itself.
        findParkingViewModel.selectedFeature.reObserve(this, featureObserver)

        findParkingViewModel.setBottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        // The current selection is pushed through the observer at once, so the sheet is filled
        // from the value already held without waiting for a new emission.
        featureObserver.onChanged(findParkingViewModel.selectedFeature.value)
        setupLegend(view)
    }

    lateinit var behavior: BottomSheetBehavior<*>

    private fun observeLayoutChanges(view: View) {
        // The listener removes itself on its first call, so the peek height is taken from the
        // first complete layout only. Later size changes reach the view model through the bind and
        // state paths instead.
        view.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val openedHeight = view.findViewById<ConstraintLayout>(ViewIds.poiDetailsContainer).height

                behavior.peekHeight = openedHeight
                val bottomSheetContent = view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent)
                findParkingViewModel.updateSheetHeight(bottomSheetContent.height - bottomSheetContent.top)
            }
        })
    }

    private fun bindActions(feature: Feature, view: View) {
        view.findViewById<AlphaButton>(ViewIds.directionsButton)?.let {
            it.setOnClickListener { view -> onDirectionsClick(feature, view) }
        }
        view.findViewById<ImageView>(ViewIds.closeButton)?.let {
            it.setOnClickListener { view -> onCloseClick(view)}
        }
    }

    private fun onDirectionsClick(feature: Feature, view: View) {
        launchDirections(feature)
    }

    /**
     * Setting the behavior hidden at the end fires bottomSheetCallback, which runs afterHidden and
     * removes this fragment. The view model has already been given a zero height and the hidden
     * state by then.
     */
    private fun onCloseClick(view: View) {
        findParkingViewModel.updateSheetHeight(0)
        findParkingViewModel.setBottomSheetState(BottomSheetBehavior.STATE_HIDDEN)
        findParkingViewModel.setPeekState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun setupBottomSheet(view: View) {
        behavior = BottomSheetBehavior.from(view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent))
        behavior.isHideable = true
        behavior.isFitToContents = false

        behavior.halfExpandedRatio = 0.385f
        // As in the nearby sheet, the sheet starts hidden before its callback is added, so the
        // fragment is not removed during setup.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN)
        behavior.addBottomSheetCallback(bottomSheetCallback)

        observeLayoutChanges(view)
    }

    private lateinit var mapLegendPinsAdapter: MapLegendPinsAdapter

    private fun setupLegend(view: View) {
        // With no legend pins the legend is made invisible, still taking its space, and
        // mapLegendPinsAdapter is never initialised. Code reaching that lateinit field must not
        // assume setupLegend created it.
        if (findParkingViewModel.mapLegendPins.isEmpty()) {
            val legend = view.findViewById<RelativeLayout>(com.passportparking.mobile.motu.R.id.legend)
            legend.visibility = View.INVISIBLE
            return
        }

        mapLegendPinsAdapter = MapLegendPinsAdapter()

        val mapLegendList = view.findViewById<EmptyViewRecyclerView>(ViewIds.mapLegendList)
        mapLegendList.layoutManager = LinearLayoutManager(mapLegendList.context)
        mapLegendList.adapter = mapLegendPinsAdapter

        mapLegendPinsAdapter.submitPins(findParkingViewModel.mapLegendPins)
    }

    private fun bindFeatureDetails(feature: Feature, view: View){
        val link = feature.getStringProperty("link")
        // A null or empty link hides the action button, keeping its space, and the progress bar is
        // hidden in both cases.
        val noLink = link == null || link.isEmpty()
        setActionVisibility(if(noLink) View.INVISIBLE else View.VISIBLE, View.INVISIBLE)

        view.findViewById<TextView>(ViewIds.poiNameText)?.text = feature.getStringProperty("name")
        view.findViewById<TextView>(ViewIds.poiAddressText)?.text = feature.getStringProperty("address")
        view.findViewById<TextView>(ViewIds.poiSpacesText)?.text = "${feature.getNumberProperty("spaces")}"

        // The button is collapsed first and shown again only for a non-empty link, so a feature
        // without one never keeps the button of a previously bound feature.
        view.findViewById<AlphaButton>(ViewIds.bookAndPayButton)?.visibility = View.GONE
        val url = feature.getStringProperty("link")
        if (url != null && url.isNotEmpty()) {
            val locale = Locale.getDefault().language
            // link_title must be a JSON object keyed by language code. With a default locale
            // language of "fr", the label is link_title["fr"]. A missing property, a non-object
            // value or a missing key throws a RuntimeException, and the generic visit string is
            // used instead.
            val callToAction:String = try{
                feature.getProperty("link_title").asJsonObject.get(locale).asString
            }
            catch(e:RuntimeException){
                getString(R.string.visit)
            }
            view.findViewById<AlphaButton>(ViewIds.bookAndPayButton)?.text = callToAction
            view.findViewById<AlphaButton>(ViewIds.bookAndPayButton)?.setOnClickListener {
                it -> onBookAndPayClick(url, it)
            }
            view.findViewById<AlphaButton>(ViewIds.bookAndPayButton)?.visibility = View.VISIBLE
        }
        bindActions(feature, view)
        val geometry = feature.geometry()
        // Only point geometries update poiLocation; for other geometries the previous location
        // stays in place.
        if(geometry is Point) {
            findParkingViewModel.poiLocation.value = Point.fromLngLat(geometry.longitude(), geometry.latitude())
        }
    }

    private fun onBookAndPayClick(url: String, view: View) {
        getAnalytics().logEvent("Book and Pay", bundleOf("Link" to url))
        openUrl(url)
    }

    private fun launchDirections(feature: Feature) {
        // A non-point feature gets no directions at all, since the safe cast returns early.
        val geometry = feature.geometry() as? Point ?: return
        val rawUri = Uri.parse("geo:${geometry.latitude()},${geometry.longitude()}")
        val title = feature.getStringProperty("title")
        // For lat 45.5, lng -73.6 and title Lot A this builds geo:0,0?q=45.5,-73.6(Lot A), a query
        // with a label; the other two URIs carry only the coordinates.
        val titledUri = Uri.parse("geo:0,0?q=${geometry.latitude()},${geometry.longitude()}(${title})")
        val wazeUri = Uri.parse("geo:${geometry.latitude()},${geometry.longitude()}")
        val intent = when{
            isWazeInstalled() -> Intent(Intent.ACTION_VIEW, wazeUri).setPackage("com.waze")
            isGoogleMapsInstalled() -> Intent(Intent.ACTION_VIEW, titledUri).setPackage("com.google.android.apps.maps")
            else -> Intent(Intent.ACTION_VIEW, rawUri)
        }
        // Without an attached activity the method returns, and the intent is started only when
        // some app resolves it, so a missing handler is skipped silently.
        if (intent.resolveActivity(activity?.packageManager ?: return) != null) {
            startActivity(intent)
        }
    }

    private fun setActionVisibility(visibility: Int, progressVisibility: Int) {
        view?.findViewById<AlphaButton>(ViewIds.bookAndPayButton)?.visibility = visibility
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = progressVisibility
    }

    /**
     * Here no resolve check is made first; a URL with no handling app throws
     * ActivityNotFoundException, which is shown through showError.
     */
    private fun openUrl(url: String) {
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch(e: ActivityNotFoundException) {
            showError()
        }
    }
}
