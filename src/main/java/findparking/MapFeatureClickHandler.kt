/*
 * Turns a map tap into view model state. A feature carrying an "id" property clears the selection.
 * Any other feature becomes the selection and opens the POI detail sheet, lifting a hidden sheet
 * to half-expanded first.
 */
package findparking

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.maps.QueriedFeature

class MapFeatureClickHandler (private val findParkingViewModel: FindParkingViewModel){
    fun onFeatureQueried(queriedFeature: QueriedFeature) {
        if(queriedFeature.feature.hasProperty("id")) {
            findParkingViewModel.setSelectedFeature(null)
        } else {
            // Only a hidden sheet is raised, so a sheet the user already expanded fully or half
            // keeps its current state.
            if (findParkingViewModel.getSheetState().value == BottomSheetBehavior.STATE_HIDDEN) {
                findParkingViewModel.setBottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            }
            findParkingViewModel.setSelectedFeature(queriedFeature.feature)
            findParkingViewModel.setSheetDetailsVisible(true)
            findParkingViewModel.postEvent(FindParkingViewModel.SheetEvent.SHOW_POI_DETAILS_BOTTOM_SHEET)
        }
    }
}
