package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.request
import server.ParkingServer

class QuoteRepository(private val server: ParkingServer) {
    fun load(id: Long): LiveData<Resource<Quote>> = request { server.quote(id) }

    /** The quote once loaded, or null when the server has none. */
    fun getQuote(id: Long): LiveData<Quote> = MediatorLiveData<Quote>().apply {
        addSource(load(id)) { if (it.status != Status.LOADING) value = it.data }
    }

    fun create(zoneId: Long, durationMinutes: Long, vehicleId: Long?, spaceNumber: String?): LiveData<Resource<Quote>> =
        request { server.createQuote(zoneId, durationMinutes, vehicleId, spaceNumber) }

    /** A quote for more time on a session, from its end. */
    fun createExtension(zoneId: Long, durationMinutes: Long, vehicleId: Long?, spaceNumber: String?, from: org.threeten.bp.OffsetDateTime) =
        request { server.createQuote(zoneId, durationMinutes, vehicleId, spaceNumber, from) }
}
