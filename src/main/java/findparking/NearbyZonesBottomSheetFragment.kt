/*
 * Hosts the nearby-zones bottom sheet and keeps its BottomSheetBehavior in step with LiveData in
 * FindParkingViewModel. Changes in sheetMode, peekHeight and hideable are pushed onto the
 * behavior. Every state change the user makes on the sheet is written back into sheetMode, so both
 * sides follow each other. The sheet starts hidden; the block passed to afterHidden loads the
 * nearby suggestions into the content area and half-expands it.
 */
package findparking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import base.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import navigation.NavigationHandler
import app.res.ViewIds
import tracking.SheetTracker

class NearbyZonesBottomSheetFragment
    : BaseFragment() {
    lateinit var findParkingViewModel: FindParkingViewModel
    lateinit var mainNavigationEventHandler: NavigationHandler
    // Writing newState back into sheetMode triggers modeObserver, but applyState then sees the
    // behavior already in that state and returns, which stops a feedback loop.
    private val behaviorCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                val currentSheetState = findParkingViewModel.sheetMode.value
                if (currentSheetState == null || currentSheetState != newState) {
                    findParkingViewModel.sheetMode.value = newState

                }
                // Any state other than half-expanded resets SheetTracker, so leaving half-expanded
                // and coming back runs onSheetHalfExpanded again.
                if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    onSheetHalfExpanded()
                } else {
                    SheetTracker.reset()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observers are bound to the fragment lifecycle, so LiveData delivers values only once
        // the fragment is started. That comes after onViewCreated has assigned the lateinit
        // behavior they write to.
        findParkingViewModel.sheetMode.observe(this, modeObserver)
        findParkingViewModel.peekHeight.observe(this, heightObserver)
        findParkingViewModel.hideable.observe(this, visibilityObserver)

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
                com.passportparking.mobile.motu.R.layout.view_nearby_zones_bottom_sheet,
                container,
                false
        )
    }

    private fun applyPeekHeight(peekHeight: Int) {
        behavior.peekHeight = peekHeight
    }

    private fun applyHideable(hide: Boolean) {
        behavior.isHideable = hide
    }
    // A null mode is ignored, as is a mode equal to the current state, so an echo from
    // behaviorCallback never sets the state again.
    private fun applyState(state: Int?) {
        if (state == null || state == behavior.state) return
        behavior.state = state
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The loaded event is posted before behavior is assigned, so anything reacting to it must
        // not reach into this fragment's behavior at once.
        findParkingViewModel.postEvent(FindParkingViewModel.SheetEvent.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED);

        behavior = BottomSheetBehavior
            .from(view.findViewById<RelativeLayout>(ViewIds.nearbyZonesBottomSheetContainer))

        behavior.isHideable = true
        // With fit-to-contents off, the half-expanded stop is used, and halfExpandedRatio sets its
        // height as a fraction of the parent.
        behavior.isFitToContents = false
        behavior.halfExpandedRatio = 0.385f
        // The callback is added only after the sheet is set hidden, so this first state is not
        // reported back into sheetMode.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN)
        behavior.addBottomSheetCallback(behaviorCallback);
        // The suggestions list is added to the content container with the child fragment manager,
        // so its lifetime follows this fragment.
        findParkingViewModel.afterHidden {
            val resultsContainer = view.findViewById<RelativeLayout>(ViewIds.nearbyZonesBottomSheetContent)
            mainNavigationEventHandler.showNearbySuggestions(childFragmentManager, resultsContainer)
            behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        }
    }

    private val heightObserver = Observer<Int> { height -> applyPeekHeight(height) }
    private val visibilityObserver = Observer<Boolean> { hide -> applyHideable(hide) }
    private val modeObserver = Observer<Int> { state -> applyState(state) }
    lateinit var behavior: BottomSheetBehavior<*>
}
