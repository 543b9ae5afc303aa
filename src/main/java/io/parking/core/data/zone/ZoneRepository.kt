package io.parking.core.data.zone

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.request
import server.ParkingServer

class ZoneRepository(private val server: ParkingServer) {
    fun getZones(): LiveData<Resource<List<Zone>>> = request { server.zones() }
}
