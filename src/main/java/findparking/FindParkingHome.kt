package findparking

import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.maps.MapView
import com.passportparking.mobile.motu.R
import navigation.NavigationHandler

/**
 * The home's find-parking part: the map's taps go to a MapFeatureClickHandler, and each sheet
 * event shows its sheet. The sheets observe the view model from onCreate, so their fields are set
 * before they are added.
 */
class FindParkingHome(
    private val activity: FragmentActivity,
    private val viewModelFactory: ViewModelProvider.Factory,
    private val navigationHandler: NavigationHandler
) {
    private lateinit var viewModel: FindParkingViewModel

    fun start(mapView: MapView) {
        viewModel = ViewModelProvider(activity, viewModelFactory).get(FindParkingViewModel::class.java)
        mapView.features = viewModel.features
        val clickHandler = MapFeatureClickHandler(viewModel)
        mapView.setOnFeatureClickListener { queried -> clickHandler.onFeatureQueried(queried) }
        viewModel.sheetEvents.observe(activity, Observer { event -> showSheet(event) })
    }

    private fun showSheet(event: FindParkingViewModel.SheetEvent) {
        when (event) {
            FindParkingViewModel.SheetEvent.SHOW_POI_DETAILS_BOTTOM_SHEET ->
                addSheet(R.id.poiSheetContainer, POI_DETAIL_TAG) {
                    PoiDetailBottomSheetFragment().also {
                        it.findParkingViewModel = viewModel
                        it.mainNavigationEventHandler = navigationHandler
                    }
                }
            FindParkingViewModel.SheetEvent.SHOW_NEARBY_ZONES_BOTTOM_SHEET ->
                // An added sheet that was swiped away opens again through its mode.
                if (!addSheet(R.id.nearbySheetContainer, NEARBY_ZONES_TAG) {
                        NearbyZonesBottomSheetFragment().also {
                            it.findParkingViewModel = viewModel
                            it.mainNavigationEventHandler = navigationHandler
                        }
                    }) viewModel.sheetMode.value = BottomSheetBehavior.STATE_HALF_EXPANDED
            FindParkingViewModel.SheetEvent.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED -> {}
        }
    }

    /** Adds the sheet unless one with that tag is there; true when it was added. */
    private fun addSheet(containerId: Int, tag: String, create: () -> Fragment): Boolean {
        val fragments = activity.supportFragmentManager
        if (fragments.findFragmentByTag(tag) != null) return false
        fragments.beginTransaction().add(containerId, create(), tag).commitNow()
        return true
    }

    companion object {
        const val POI_DETAIL_TAG = "POI_DETAIL_BOTTOM_SHEET_FRAGMENT"
        const val NEARBY_ZONES_TAG = "NEARBY_ZONES_BOTTOM_SHEET_FRAGMENT"
    }
}

/**
 * Fills container with the nearby suggestions list: the view model's suggestions through a
 * NearbySuggestionsAdapter, whose tapped rows go to its item clicks.
 */
fun showSuggestions(activity: FragmentActivity, viewModelFactory: ViewModelProvider.Factory, container: RelativeLayout) {
    val viewModel = ViewModelProvider(activity, viewModelFactory).get(FindParkingViewModel::class.java)
    val adapter = NearbySuggestionsAdapter()
    val list = RecyclerView(container.context)
    list.layoutManager = LinearLayoutManager(container.context)
    list.adapter = adapter
    container.removeAllViews()
    container.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    viewModel.suggestions.observe(activity, Observer { adapter.submitList(it) })
}
