/*
 * Wraps each card call to the server in request, so every method returns LiveData that starts
 * LOADING and then, on the main thread, holds the card result or the server's error.
 */
package io.parking.core.data.payments.cards

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.request
import server.ParkingServer

class CardRepository(private val server: ParkingServer) {
    fun getAll(refresh: Boolean): LiveData<Resource<List<Card>>> = request { server.cards() }

    fun get(id: Long): LiveData<Resource<Card>> = request { server.card(id) }

    fun add(number: String, cvv: String, month: Int, year: Int, postalCode: String, nickname: String?): LiveData<Resource<Card>> =
        request { server.addCard(number, cvv, month, year, postalCode, nickname) }

    fun update(id: Long, month: Int, year: Int, cvv: String, postalCode: String, nickname: String?): LiveData<Resource<Card>> =
        request { server.updateCard(id, month, year, cvv, postalCode, nickname) }

    /**
     * The result carries Unit, so only its status and error tell the outcome.
     */
    fun delete(id: Long): LiveData<Resource<Unit>> = request { server.deleteCard(id) }
}
