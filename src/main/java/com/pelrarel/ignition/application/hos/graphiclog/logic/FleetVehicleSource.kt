/*
 * Adapts the shared Fleet singleton and the session cache to SummaryVehicleResolver.Source,
 * looking up tractors by serial number or vehicle id and exposing one driver's vehicle history and
 * diagnostic references.
 */
package com.pelrarel.ignition.application.hos.graphiclog.logic

import com.pelrarel.ignition.common.inspect.Fleet
import com.pelrarel.ignition.common.inspect.Tractor
import com.pelrarel.ignition.common.inspect.VehicleMetadataDiagnostics
import com.pelrarel.ignition.session.SessionCacheManager

internal class FleetVehicleSource(private val driverId: String?) : SummaryVehicleResolver.Source {
    private val fleet = Fleet.getInstance()

    override fun findBySerialNumber(serialNumber: Long): Tractor? =
        fleet.getTractor(serialNumber)

    override fun findByVehicleId(vehicleId: String): Tractor? =
        fleet.getTractorByVehicleId(vehicleId)

    /**
     * A null or empty driverId yields an empty map without consulting the session cache.
     */
    override val vehiclesUsed: Map<String, String> get() =
        if (!driverId.isNullOrEmpty()) {
            SessionCacheManager.getInstance().getVehiclesUsed(driverId)!!
        } else {
            emptyMap()
        }

    override val selectionHistory: Map<String, String>? get() =
        fleet.getSelectionHistory(driverId)

    /**
     * Joins the fleet reference and the same history reference that historyReference returns,
     * separated by a slash.
     */
    override val snapshotReference: String get() =
        VehicleMetadataDiagnostics.fleetReference() + "/" + VehicleMetadataDiagnostics.historyReference(driverId)

    override val historyReference: String get() =
        VehicleMetadataDiagnostics.historyReference(driverId)
}
