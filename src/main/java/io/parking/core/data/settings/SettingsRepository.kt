/*
 * Each load call sends a new request to the server for the operator settings; nothing is cached
 * here.
 */
package io.parking.core.data.settings

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.request
import preferences.OperatorSettings
import server.ParkingServer

/** The operator's settings. */
class SettingsRepository(private val server: ParkingServer) {
    fun load(refresh: Boolean): LiveData<Resource<OperatorSettings>> = request { server.operatorSettings() }
}
