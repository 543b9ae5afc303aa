/*
 * Loads the user from the server through request: LOADING first, then the user or the server's
 * error.
 */
package io.parking.core.data.user

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.request
import server.ParkingServer

class UserRepository(private val server: ParkingServer) {
    fun load(): LiveData<Resource<User>> = request { server.user() }
}
