/*
 * Reads map features and legend pins from the server synchronously, returning plain lists rather
 * than LiveData resources.
 */
package io.parking.core.data.map

import com.mapbox.geojson.Feature
import server.ParkingServer

data class LegendPin(val name: String, val color: String)

/** The map's features and legend pins. */
class MapRepository(private val server: ParkingServer) {
    fun features(): List<Feature> = server.mapFeatures()

    fun legendPins(): List<LegendPin> = server.legendPins()
}
