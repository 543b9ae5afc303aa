package app.info

import androidx.lifecycle.LiveData
import app.session.reducer.AppSettings
import io.parking.core.data.Resource
import io.parking.core.data.request
import server.ParkingServer

/** The app's settings; appSettings holds the last ones loaded. */
class AppSettingsRepository(private val server: ParkingServer) {
    var appSettings: AppSettings? = null
        private set

    fun load(): LiveData<Resource<AppSettings>> = request { server.appSettings().also { appSettings = it } }
}
