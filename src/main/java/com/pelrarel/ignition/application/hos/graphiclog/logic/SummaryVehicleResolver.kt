/*
 * Picks the name, plate and VIN shown for one vehicle in a driver graph's summary. It tries the
 * fleet row found by serial number first, then the fleet row found by vehicle id, then the
 * driver's used-vehicle history for the UTC day, and finally falls back to the event's own
 * identity. resolve runs that fallback in resolveFromSources and then passes the outcome to
 * record, which counts it, gives repeated outcomes the same resolution id and writes capped debug
 * and warning lines. The two history maps are read lazily and shared by every resolve call on one
 * instance. logSummary reports the counters that earlier resolve calls have built up.
 */
package com.pelrarel.ignition.application.hos.graphiclog.logic

import com.dorderix.container.Logger
import com.dorderix.utility.VehicleIdNumberUtils
import com.dorderix.utility.datetime.DTDateTime
import com.pelrarel.ignition.common.inspect.Fleet
import com.pelrarel.ignition.common.inspect.Tractor
import com.pelrarel.ignition.common.inspect.VehicleMetadataDiagnostics
import com.pelrarel.ignition.common.inspect.VehicleMetadataDiagnostics.count
import com.pelrarel.ignition.common.inspect.VehicleMetadataDiagnostics.text
import java.util.Locale

/**
 * Resolves the vehicle metadata for one driver graph's vehicle summary table.
 *
 * The resolver owns only the ordered fallback. Data access and human-facing formatting are
 * outside its responsibility boundary.
 */
internal class SummaryVehicleResolver(
    private val source: Source,
    private val dayStartUtc: DTDateTime,
    private val dayEndUtc: DTDateTime
) {

    /**
     * snapshotReference and historyReference default to "unknown". A source that keeps the
     * defaults makes every before/after comparison equal, so no change during a read is ever
     * reported.
     */
    interface Source {
        fun findBySerialNumber(serialNumber: Long): Tractor?
        fun findByVehicleId(vehicleId: String): Tractor?
        val vehiclesUsed: Map<String, String>
        val selectionHistory: Map<String, String>?

        /** Identity of the data snapshot read by this source, used to detect changes during a resolution. */
        val snapshotReference: String
            get() = "unknown"
        /** Identity of the vehicles-used data, used to detect changes during a read. */
        val historyReference: String
            get() = "unknown"
    }

    /**
     * Evaluated on the first findUsedVehicle call. The read is bracketed by history references, so
     * a change in between is recorded, for example before "h1" and after "h2" gives
     * "changedDuringRead(before=h1,after=h2)". With both debug and warn disabled, both sides are
     * "unknown".
     */
    private val vehiclesUsed: Map<String, String> by lazy {
        val historyBefore = historyReferenceIfRecorded()
        val result = source.vehiclesUsed
        vehiclesUsedCount = result.size
        val historyAfter = historyReferenceIfRecorded()
        historyReadReference = if (historyAfter == historyBefore) {
            historyAfter
        } else {
            "changedDuringRead(before=$historyBefore,after=$historyAfter)"
        }
        result
    }
    /**
     * A null map sets selectionCount to UNAVAILABLE (-2). This tells it apart from NOT_READ (-1),
     * which means the lazy read never ran.
     */
    private val selectionHistory: Map<String, String>? by lazy {
        val result = source.selectionHistory
        selectionCount = result?.size ?: UNAVAILABLE
        result
    }

    /**
     * Both counts stay NOT_READ until the matching lazy map is evaluated. describeUsed reports
     * them through count().
     */
    private var vehiclesUsedCount = NOT_READ
    private var selectionCount = NOT_READ
    private var historyReadReference: String? = null
    /**
     * decisionCount counts every resolve that returns a result, including first-source ones. The
     * emitted counts only grow when a line is actually written.
     */
    private var decisionCount = 0
    private var firstSourceCount = 0
    private var emittedDebugCount = 0
    private var emittedWarningCount = 0
    private var repeatedInputCount = 0
    /**
     * Set once either log cap is hit and never cleared. It forces logSummary to report even when
     * nothing else would trigger it.
     */
    private var isDiagnosticsIncomplete = false
    /**
     * Maps the outcome key built in record to its resolution id.
     */
    private val decisions = HashMap<String, Decision>()

    /** Run context included in diagnostic lines. */
    var headerBuildId: String? = null
    var driverId: String? = null
    var driverRole: String? = null

    /**
     * A null vehicleId becomes "", which later means "no requested identity". The snapshot is read
     * only when some log level is enabled, so the source is not queried for it otherwise.
     */
    fun resolve(vehicleId: String?, serialNumber: Long, eventDateUtc: DTDateTime?): SummaryVehicleMetadata {
        val requestedId = vehicleId.orEmpty()
        val trace = Trace(VehicleMetadataDiagnostics.isDebugEnabled())
        val snapshotBefore = if (trace.isDetailed || VehicleMetadataDiagnostics.isWarnEnabled()) {
            source.snapshotReference
        } else {
            "unknown"
        }
        // Failures are logged with the attempts made so far and rethrown. record is skipped, so no
        // counter changes for that call.
        val result = try {
            resolveFromSources(requestedId, serialNumber, eventDateUtc, trace)
        } catch (error: RuntimeException) {
            if (VehicleMetadataDiagnostics.isWarnEnabled()) {
                Logger.get().w(
                    LOG_TAG,
                    "vehicleMetadataResolution lookupError " +
                        "${describeInput(requestedId, serialNumber, eventDateUtc, snapshotBefore)} " +
                    "attempts=${trace.attempts} error=${text("${error.javaClass.simpleName}: ${error.message}")}"
                )
            }
            throw error
        }
        return record(
            requestedId = requestedId,
            serialNumber = serialNumber,
            eventDateUtc = eventDateUtc,
            result = result,
            trace = trace,
            snapshotBefore = snapshotBefore
        )
    }

    /** Emits the aggregate summary; per-decision lines are written by [record]. */
    fun logSummary() {
        // Nothing is written when every call took the first-source path and no cap was hit.
        if (emittedDebugCount > 0 || repeatedInputCount > 0 || isDiagnosticsIncomplete) {
            if (VehicleMetadataDiagnostics.isDebugEnabled()) {
            Logger.get().d(
                    LOG_TAG,
                "vehicleMetadataResolutionSummary headerBuildId=${text(headerBuildId)} " +
                    "driver=${text(driverId)} resolutions=$decisionCount " +
                        "firstSource=$firstSourceCount recorded=$emittedDebugCount " +
                        "repeatedInputs=$repeatedInputCount diagnosticsIncomplete=$isDiagnosticsIncomplete"
                )
            }
        }
    }

    private fun resolveFromSources(
        requestedId: String,
        serialNumber: Long,
        eventDateUtc: DTDateTime?,
        trace: Trace
    ): SummaryVehicleMetadata {
        // The serial row is kept only when no id was requested or its name matches ignoring case.
        // For example, requested "T12" accepts a row named "t12", but a row named "T40" is dropped
        // and flags an identity conflict.
        val rawSerialMatch = source.findBySerialNumber(serialNumber)
        val serialMatch = rawSerialMatch?.takeIf {
            requestedId.isEmpty() || it.name.equals(requestedId, ignoreCase = true)
        }
        if (rawSerialMatch != null && serialMatch == null) trace.hasIdentityConflict = true
        trace.add { describeRow("serial", rawSerialMatch, serialMatch != null) }
        // Returning here marks the trace as first source, so record skips deduplication and
        // logging for it.
        if (serialMatch != null && isUsableVin(serialMatch.vin)) {
            trace.isFirstSource = true
            return fromTractor(requestedId, serialNumber, serialMatch, SummaryVehicleMetadata.ResolutionSource.FLEET_SERIAL_NUMBER)
        }

        // Without a requested id, the accepted serial row's name is used as the lookup identity,
        // even when that row's VIN was unusable.
        val vehicleId = requestedId.ifEmpty { serialMatch?.name.orEmpty() }
        if (vehicleId.isEmpty()) {
            trace.add { "vehicleId:notQueried(noIdentity)" }
            // With no identity at all, history is searched with a null id. If nothing is found,
            // the result is eventOnly with an empty name.
            val usedBeforeNow = findUsedVehicle(vehicleId = null, eventDateUtc)
            trace.add { describeUsed(usedBeforeNow) }
            return usedBeforeNow?.let { fromUsedVehicle(requestedId, serialNumber, it, it.plate) }
                ?: eventOnly(requestedId, serialNumber, vehicleId)
        }
        val vehicleIdMatch = source.findByVehicleId(vehicleId)
        trace.add { describeRow("vehicleId", vehicleIdMatch) }
        if (vehicleIdMatch != null && isUsableVin(vehicleIdMatch.vin)) {
            // A usable VIN from the vehicle-id row makes the history lookup unnecessary.
            trace.add { "history:notQueried" }
            return fromTractor(requestedId, serialNumber, vehicleIdMatch, SummaryVehicleMetadata.ResolutionSource.FLEET_VEHICLE_ID)
        }

        // Supplies the plate when the history entry has a usable VIN but an empty plate.
        val currentFleetMatch = serialMatch ?: vehicleIdMatch
        val used = findUsedVehicle(vehicleId, eventDateUtc)
        trace.add { describeUsed(used) }
        if (used != null && isUsableVin(used.vin)) {
            return fromUsedVehicle(requestedId, serialNumber, used, used.plate.ifEmpty { currentFleetMatch?.plate.orEmpty() })
        }

        // Reached only when no candidate had a usable VIN. The order of preference is still serial
        // row, then vehicle-id row, then history, so invalid VINs are returned instead of nothing.
        return when {
            serialMatch != null -> fromTractor(requestedId, serialNumber, serialMatch, SummaryVehicleMetadata.ResolutionSource.FLEET_SERIAL_NUMBER)
            vehicleIdMatch != null -> fromTractor(requestedId, serialNumber, vehicleIdMatch, SummaryVehicleMetadata.ResolutionSource.FLEET_VEHICLE_ID)
            used != null -> fromUsedVehicle(requestedId, serialNumber, used, used.plate)
            else -> eventOnly(requestedId, serialNumber, vehicleId)
        }
    }

    /**
     * Touching selectionHistory and vehiclesUsed here triggers their lazy reads, so history counts
     * and references exist only after a history lookup.
     */
    private fun findUsedVehicle(vehicleId: String?, eventDateUtc: DTDateTime?): Fleet.UsedVehicleMetadata? = Fleet.findUsedVehicleMetadata(
        vehicleId,
        eventDateUtc,
        dayStartUtc,
        dayEndUtc,
        selectionHistory,
        vehiclesUsed
    )

    private fun isUsableVin(vin: String?): Boolean = !VehicleIdNumberUtils.isInvalidVin(vin)

    /**
     * Null name, plate or VIN become empty strings. Validity is judged on the raw VIN.
     */
    private fun fromTractor(
        requestedId: String,
        serialNumber: Long,
        tractor: Tractor,
        resolutionSource: SummaryVehicleMetadata.ResolutionSource
    ): SummaryVehicleMetadata = SummaryVehicleMetadata(
        requestedVehicleId = requestedId,
        serialNumber = serialNumber,
        name = tractor.name.orEmpty(),
        plate = tractor.plate.orEmpty(),
        vin = tractor.vin.orEmpty(),
        isVinValid = isUsableVin(tractor.vin),
        source = resolutionSource
    )

    private fun fromUsedVehicle(
        requestedId: String,
        serialNumber: Long,
        used: Fleet.UsedVehicleMetadata,
        plate: String
    ): SummaryVehicleMetadata = SummaryVehicleMetadata(
        requestedVehicleId = requestedId,
        serialNumber = serialNumber,
        name = used.name,
        plate = plate,
        vin = used.vin,
        isVinValid = isUsableVin(used.vin),
        source = SummaryVehicleMetadata.ResolutionSource.DRIVER_HISTORY
    )

    /**
     * identity may be empty when neither a requested id nor a serial row name existed.
     */
    private fun eventOnly(requestedId: String, serialNumber: Long, identity: String): SummaryVehicleMetadata =
        SummaryVehicleMetadata(
            requestedVehicleId = requestedId,
            serialNumber = serialNumber,
            name = identity,
            plate = "",
            vin = "",
            isVinValid = false,
            source = SummaryVehicleMetadata.ResolutionSource.EVENT_ONLY
        )

    /**
     * Skips calling the source when neither log level would use the value.
     */
    private fun historyReferenceIfRecorded(): String = if (VehicleMetadataDiagnostics.isDebugEnabled() || VehicleMetadataDiagnostics.isWarnEnabled()) {
        source.historyReference
    } else {
        "unknown"
    }

    /**
     * Returns "notRead" when vehiclesUsed was never evaluated. It appends the current reference if
     * the data moved after it was read.
     */
    private fun describeHistoryRead(): String = historyReadReference?.let { before ->
        val current = source.historyReference
        if (before == current) before else "$before(currentlyAt=$current)"
    } ?: "notRead"

    /**
     * The checks run in order: no row, identity mismatch, unusable VIN, then accepted. isOfEvent
     * defaults to true, so vehicle-id rows never show as mismatched.
     */
    private fun describeRow(label: String, row: Tractor?, isOfEvent: Boolean = true): String = when {
        row == null -> "$label:noMatch"
        !isOfEvent -> "$label:rejected(identityMismatch name=${text(row.name)})"
        !isUsableVin(row.vin) -> "$label:rejected(invalidVin vin=${text(row.vin)})"
        else -> "$label:accepted(vin=${text(row.vin)})"
    }

    private fun describeUsed(used: Fleet.UsedVehicleMetadata?): String = when {
        used == null -> "history:noMatch(vehiclesUsed=${count(vehiclesUsedCount)} selections=${count(selectionCount)})"
        !isUsableVin(used.vin) -> "history:rejected(invalidVin vin=${text(used.vin)})"
        else -> "history:accepted(vin=${text(used.vin)})"
    }

    private fun describeInput(
        requestedId: String,
        serialNumber: Long,
        eventDateUtc: DTDateTime?,
        snapshot: String
    ): String = "headerBuildId=${text(headerBuildId)} driver=${text(driverId)} " +
        "driverRole=${text(driverRole)} requestedVehicleId=${text(requestedId)} " +
        "serial=$serialNumber eventUtc=${text(eventDateUtc?.toString())} " +
        "dayUtc=[${text(dayStartUtc.toString())},${text(dayEndUtc.toString())}) snapshot=$snapshot"

    private fun record(
        requestedId: String,
        serialNumber: Long,
        eventDateUtc: DTDateTime?,
        result: SummaryVehicleMetadata,
        trace: Trace,
        snapshotBefore: String
    ): SummaryVehicleMetadata {
        // Counted before the first-source return, which hands back the result without a resolution
        // id.
        decisionCount++
        when {
            trace.isFirstSource -> {
                firstSourceCount++
                return result
            }
        }
        // The plate is not part of the key. Two outcomes that differ only in plate share one
        // resolution id and one log entry.
        val key = buildString {
            append(requestedId.lowercase(Locale.ROOT)).append('|').append(serialNumber).append('|')
            append(result.source).append('|').append(result.name).append('|')
            append(result.isVinValid).append('|').append(result.vin)
        }
        // A repeat returns the earlier id, writes nothing and uses none of the log cap.
        decisions[key]?.let { decision ->
            repeatedInputCount++
            return result.withResolutionId(decision.resolutionId)
        }

        val resolutionId = VehicleMetadataDiagnostics.nextId("vr")
        decisions[key] = Decision(resolutionId)
        // The first matching case wins, so an identity conflict is only reported when the result
        // has a valid VIN and came from a fleet or history source.
        val warningReason = when {
            result.source == SummaryVehicleMetadata.ResolutionSource.EVENT_ONLY -> "unresolved"
            !result.isVinValid -> "noUsableVin"
            trace.hasIdentityConflict -> "identityConflict"
            else -> null
        }

        val detailedEnabled = VehicleMetadataDiagnostics.isDebugEnabled()
        val warningEnabled = warningReason != null && VehicleMetadataDiagnostics.isWarnEnabled()
        // After 25 lines of a level are written, further lines of that level are dropped and the
        // summary marks diagnostics incomplete.
        val detailedLimitReached = detailedEnabled && emittedDebugCount >= MAX_DEBUG_RECORDS
        val warningLimitReached = warningEnabled && emittedWarningCount >= MAX_WARNING_RECORDS
        if (detailedLimitReached || warningLimitReached) isDiagnosticsIncomplete = true
        val writeDetailed = detailedEnabled && !detailedLimitReached
        val writeWarning = warningEnabled && !warningLimitReached
        if (writeDetailed || writeWarning) {
            // Compared with the reference taken at the start of resolve, so changes to the data
            // during the lookup show in the line.
            val currentSnapshot = source.snapshotReference
            val snapshotReference = if (currentSnapshot == snapshotBefore) {
                currentSnapshot
            } else {
                "changedDuringResolution(before=$snapshotBefore,after=$currentSnapshot)"
            }
            val detail = "${describeInput(requestedId, serialNumber, eventDateUtc, snapshotReference)} " +
                "resolutionId=$resolutionId attempts=${trace.attempts} outcome=${result.source} " +
                "name=${text(result.name)} plate=${text(result.plate)} vin=${text(result.vin)} " +
                "vinValid=${result.isVinValid} historyRead=${describeHistoryRead()}"
            if (writeDetailed) {
                emittedDebugCount++
                Logger.get().d(LOG_TAG, "vehicleMetadataResolution $detail")
            }
            if (writeWarning) {
                emittedWarningCount++
                Logger.get().w(LOG_TAG, "vehicleMetadataResolution $warningReason $detail")
            }
        }
        // Every non-first-source result leaves with the id under which it was logged or would have
        // been logged.
        return result.withResolutionId(resolutionId)
    }

    private class Decision(val resolutionId: String)

    private companion object {
        const val LOG_TAG = "SummaryVehicleResolver"
        const val NOT_READ = -1
        const val UNAVAILABLE = -2
        const val MAX_DEBUG_RECORDS = 25
        const val MAX_WARNING_RECORDS = 25
    }

    /**
     * Attempt descriptions are built only when isDetailed is set. Otherwise attempts stays empty,
     * and warning lines then list no attempts.
     */
    private class Trace(val isDetailed: Boolean) {
        val attempts = ArrayList<String>()
        var isFirstSource = false
        var hasIdentityConflict = false
        fun add(attempt: () -> String) {
            if (isDetailed) attempts.add(attempt())
        }
    }
}
