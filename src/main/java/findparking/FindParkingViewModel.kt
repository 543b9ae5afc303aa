package findparking

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import io.parking.core.data.map.LegendPin
import io.parking.core.data.map.MapRepository
import io.parking.core.data.zone.ZoneRepository
import model.Place
import model.Suggestion

/**
 * The home's find-parking state, shared by the map's click handler and the two sheets: the
 * selected place, the details sheet's state, the nearby zones sheet's mode, and the sheet events
 * the home answers by showing a sheet.
 */
class FindParkingViewModel(mapRepository: MapRepository, zoneRepository: ZoneRepository) : ViewModel() {

    enum class SheetEvent {
        SHOW_POI_DETAILS_BOTTOM_SHEET,
        NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED,
        SHOW_NEARBY_ZONES_BOTTOM_SHEET
    }

    val features: List<Feature> = mapRepository.features()
    val mapLegendPins: List<LegendPin> = mapRepository.legendPins()

    /** Every zone as a nearby suggestion (empty while loading). */
    val suggestions: LiveData<List<Suggestion>> = Transformations.map(zoneRepository.getZones()) { resource ->
        resource.data.orEmpty().map { Suggestion(it.id, it.name, Place(it.number, it.name)) }
    }

    private val selected = MutableLiveData<Feature>()
    val selectedFeature: LiveData<Feature> get() = selected

    /** The details sheet's state; it starts hidden. */
    private val sheetState = MutableLiveData(BottomSheetBehavior.STATE_HIDDEN)
    private var sheetDetailsVisible = false
    private val hiddenBlocks = mutableListOf<(Boolean) -> Unit>()

    /** The nearby zones sheet's state, its peek height and whether it can hide. */
    val sheetMode = MutableLiveData<Int>()
    private val sheetHeight = MutableLiveData<Int>()
    val peekHeight: LiveData<Int> get() = sheetHeight
    val hideable: LiveData<Boolean> = MutableLiveData(true)

    val poiLocation = MutableLiveData<Point>()
    private val events = MutableLiveData<SheetEvent>()
    val sheetEvents: LiveData<SheetEvent> get() = events

    /** Selects a place; clearing it (a zone was tapped) asks for the nearby zones once the details are hidden. */
    fun setSelectedFeature(feature: Feature?) {
        selected.value = feature
        if (feature == null) afterHidden { postEvent(SheetEvent.SHOW_NEARBY_ZONES_BOTTOM_SHEET) }
    }

    fun getSheetState(): LiveData<Int> = sheetState

    /** Sets the details sheet's state; reaching STATE_HIDDEN runs the blocks waiting for it. */
    fun setBottomSheetState(state: Int) {
        sheetState.value = state
        if (state == BottomSheetBehavior.STATE_HIDDEN) {
            val blocks = hiddenBlocks.toList()
            hiddenBlocks.clear()
            blocks.forEach { it(sheetDetailsVisible) }
        }
    }

    fun setSheetDetailsVisible(visible: Boolean) {
        sheetDetailsVisible = visible
    }

    /** Runs block, with whether the details have been shown, once the details sheet is (or becomes) hidden. */
    fun afterHidden(block: (Boolean) -> Unit) {
        if (sheetState.value == BottomSheetBehavior.STATE_HIDDEN) block(sheetDetailsVisible) else hiddenBlocks += block
    }

    /** The height the details sheet takes on screen; the nearby zones sheet peeks by it. */
    fun updateSheetHeight(height: Int) {
        sheetHeight.value = height
    }

    /** The state the nearby zones sheet returns to. */
    fun setPeekState(state: Int) {
        sheetMode.value = state
    }

    fun postEvent(event: SheetEvent) {
        events.value = event
    }
}
