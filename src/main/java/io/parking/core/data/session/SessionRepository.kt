package io.parking.core.data.session

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.request
import server.ParkingServer

class SessionRepository(private val server: ParkingServer) {
    fun getSessions(): LiveData<Resource<List<Session>>> = request { server.sessions() }

    fun getSession(id: Long): LiveData<Resource<Session>> = request { server.session(id) }

    /**
     * Starts a session for the quote, paid with the payment that paymentKey names (none for a free
     * quote); with offerId, that payment buys the offer and the new wallet pays the session.
     */
    fun start(quoteId: Long, paymentKey: String?, offerId: Long? = null): LiveData<Resource<Session>> =
        request { server.startSession(quoteId, paymentKey, offerId) }

    fun extend(sessionId: Long, quoteId: Long, paymentType: String?, token: String?): LiveData<Resource<Session>> =
        request { server.extendSession(sessionId, quoteId, paymentType, token) }
}
