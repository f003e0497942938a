/*
 * Holds the vehicle details resolved for a requested vehicle id, together with the kind of lookup
 * that produced them.
 */
package com.pelrarel.ignition.application.hos.graphiclog.logic

internal class SummaryVehicleMetadata(
    val requestedVehicleId: String,
    val serialNumber: Long,
    val name: String,
    val plate: String,
    val vin: String,
    val isVinValid: Boolean,
    val source: ResolutionSource,
    val resolutionId: String = "",
) {
    enum class ResolutionSource {
        FLEET_SERIAL_NUMBER,
        FLEET_VEHICLE_ID,
        DRIVER_HISTORY,
        EVENT_ONLY,
    }

    /**
     * Returns a copy that keeps every field except resolutionId, which becomes id.
     */
    fun withResolutionId(id: String): SummaryVehicleMetadata =
        SummaryVehicleMetadata(requestedVehicleId, serialNumber, name, plate, vin, isVinValid, source, id)
}
