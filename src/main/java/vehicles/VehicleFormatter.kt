package vehicles

import io.parking.core.data.session.Vehicle

object VehicleFormatter {
    /** Nickname and plate, e.g. "Work car ABC 123"; either alone when the other is missing. */
    fun format(vehicle: Vehicle): String = listOfNotNull(vehicle.nickname, vehicle.licensePlateNumber).joinToString(" ")
}
