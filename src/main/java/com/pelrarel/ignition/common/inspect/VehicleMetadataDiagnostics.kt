package com.pelrarel.ignition.common.inspect

import com.dorderix.container.Logger
import java.util.concurrent.atomic.AtomicLong

/**
 * Vehicle-metadata diagnostic helpers. Generation IDs describe one local, in-memory cache
 * snapshot, not a server freshness claim.
 */
object VehicleMetadataDiagnostics {

    private const val LOG_TAG = "VehicleMetadata"

    /**
     * Thresholds match the level scale read from Logger: a diagnostic is emitted when the
     * configured level is at or below its threshold, so a lower configured level emits more.
     */
    private const val DEBUG_LEVEL = 3

    private const val INFO_LEVEL = 4

    private const val WARN_LEVEL = 5

    /** Value emitted when no valid snapshot generation can be reported. */
    const val UNKNOWN_REFERENCE = "unknown"

    /** Lock guarding the fleet and history snapshot state. */
    private val lock = Any()

    /** Monotonic counter used by [nextId]. */
    private val idCounter = AtomicLong()

    /**
     * Fleet snapshot. Invalid after a started or failed fleet refresh until a successful
     * refresh completes.
     */
    private val fleetSnapshot = Snapshot()

    /** Per-driver history snapshots, keyed by driver ID (empty for a null driver). */
    private val historySnapshots = HashMap<String, Snapshot>()

    /** Returns whether the effective LogMaster level will emit a debug diagnostic. */
    @JvmStatic
    fun isDebugEnabled(): Boolean = Logger.get().logLevel <= DEBUG_LEVEL

    /** Returns whether the effective LogMaster level will emit an informational diagnostic. */
    @JvmStatic
    fun isInfoEnabled(): Boolean = Logger.get().logLevel <= INFO_LEVEL

    /** Returns whether the effective LogMaster level will emit a warning diagnostic. */
    @JvmStatic
    fun isWarnEnabled(): Boolean = Logger.get().logLevel <= WARN_LEVEL

    /**
     * Allocates a local diagnostic identifier. The counter is monotonic within the current
     * process only; a process restart may reuse a prefix-and-number value.
     */
    @JvmStatic
    fun nextId(prefix: String): String =
        "$prefix-${idCounter.incrementAndGet()}"

    /**
     * Quotes text and escapes quotes, backslashes and control characters, so that values such as
     * an embedded newline cannot forge log lines.
     */
    @JvmStatic
    fun text(value: String?): String {
        // Null and empty get distinct unquoted markers so a log line can tell them apart from the
        // quoted text "<null>" or a quoted empty string.
        if (value == null) return "<null>"
        if (value.isEmpty()) return "<empty>"
        // Sized for the common case of no escapes plus the two quotes; escapes only grow the
        // builder.
        val builder =
            StringBuilder(value.length + 2)
        builder.append('"')
        for (index in value.indices) {
            when (val character = value[index]) {
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else ->
                    if (character.code < 0x20 || character.code == 0x7F) {
                        builder.append(String.format("\\u%04x", character.code))
                    } else {
                        builder.append(character)
                    }
            }
        }
        builder.append('"')
        return builder.toString()
    }

    /** Emits an unknown value if a caller supplies a negative count. */
    @JvmStatic
    fun count(count: Int): String = if (count >= 0) count.toString() else UNKNOWN_REFERENCE

    /** Marks the fleet snapshot as unavailable for the duration of a refresh. */
    @JvmStatic
    fun fleetRefreshStarted() {
        // Invalidation happens before the refresh writes anything, so a reader during the refresh
        // gets the unknown reference instead of a generation that may describe a half-written
        // cache.
        synchronized(lock) { fleetSnapshot.isValid = false }
    }

    /** Applies the refresh outcome to the fleet snapshot and returns its reference. */
    @JvmStatic
    fun fleetRefreshFinished(outcome: UpdateOutcome): String = synchronized(lock) {
        // Finishing and formatting share one lock hold, so the returned reference is the
        // generation this outcome produced, not one from a concurrent refresh.
        finish(fleetSnapshot, outcome)
        reference("fleet", fleetSnapshot)
    }

    /** Returns a reference that changes only when the fleet snapshot generation changes. */
    @JvmStatic
    fun fleetReference(): String = synchronized(lock) { reference("fleet", fleetSnapshot) }

    /** Applies the refresh outcome to the driver's history snapshot and returns its reference. */
    @JvmStatic
    fun historyRefreshFinished(driverId: String?, outcome: UpdateOutcome): String = synchronized(lock) {
        // A null driver shares the empty-string key, so null and "" address the same history
        // snapshot.
        val snapshot = historySnapshots.getOrPut(driverId ?: "") { Snapshot() }
        finish(snapshot, outcome)
        reference("history", snapshot)
    }

    /**
     * Returns a reference that changes only when this driver's history snapshot generation
     * changes. Absence or invalidity returns [UNKNOWN_REFERENCE].
     */
    @JvmStatic
    fun historyReference(driverId: String?): String = synchronized(lock) {
        // A driver with no finished refresh yet has no entry and reports unknown without creating
        // one.
        val snapshot = historySnapshots[driverId ?: ""] ?: return UNKNOWN_REFERENCE
        reference("history", snapshot)
    }

    /**
     * Shared fleet-refresh policy. All checks must agree before the fleet snapshot may move to a
     * new generation.
     */
    @JvmStatic
    fun fleetRefreshOutcome(
        isFleetCreated: Boolean,
        isCommitted: Boolean,
        received: Int,
        stored: Int,
        areIndexesCreated: Boolean
    ): UpdateOutcome = if (
        isFleetCreated &&
        isCommitted &&
        stored == received &&
        areIndexesCreated
    ) {
        // Only reached when every row received was stored, for example received 40 and stored 40;
        // a count mismatch of any size fails.
        UpdateOutcome.SUCCEEDED
    } else {
        UpdateOutcome.FAILED
    }

    /** Shared history-update policy: no updated rows means no change. */
    @JvmStatic
    fun historyUpdateOutcome(updatedRows: Int): UpdateOutcome =
        if (updatedRows > 0) UpdateOutcome.SUCCEEDED else UpdateOutcome.NO_CHANGE

    /**
     * Logs a cache update, at info level on success and at warning level otherwise.
     * Commit and matching policy remain in the caller.
     */
    @JvmStatic
    fun logCacheUpdate(
        source: String,
        driverId: String?,
        received: Int,
        stored: Int,
        outcome: UpdateOutcome,
        reference: String,
        detail: String
    ) {
        // Every free-text field goes through text() and counts through count(), so a driver ID
        // holding a newline or a negative count cannot distort the line.
        val message = buildString {
            append("vehicleMetadataCacheUpdate source=").append(source)
            append(" driver=").append(text(driverId))
            append(" received=").append(count(received))
            append(" stored=").append(count(stored))
            append(" outcome=").append(outcome)
            append(" snapshot=").append(reference)
            // Detail is appended raw, so callers must pass already escaped values.
            if (detail.isNotEmpty()) {
                append(' ').append(detail)
            }
        }

        // Anything other than success, including NO_CHANGE, is logged at warning level.
        if (outcome == UpdateOutcome.SUCCEEDED) {
            if (isInfoEnabled()) Logger.get().i(LOG_TAG, message)
        } else if (isWarnEnabled()) {
            Logger.get().w(LOG_TAG, message)
        }
    }

    /** Test-only reset of the snapshot generations. */
    internal fun resetForTest() = synchronized(lock) {
        // Generation returns to zero, so the next successful refresh reports fleet#1 again.
        fleetSnapshot.generation = 0
        fleetSnapshot.isValid = false
        historySnapshots.clear()
    }

    /** Advances the generation only on a successful outcome. */
    private fun finish(snapshot: Snapshot, outcome: UpdateOutcome) {
        when (outcome) {
            UpdateOutcome.SUCCEEDED -> {
                // Only success advances the counter; starting from 0 the first success yields 1,
                // which reference() then treats as a real generation.
                snapshot.generation++
                snapshot.isValid = true
            }
            // NO_CHANGE keeps both generation and validity, so a reference taken before a no-op
            // update still matches afterwards.
            UpdateOutcome.NO_CHANGE -> Unit
            // Failure keeps the generation number but hides it until the next success, which
            // advances past it rather than reusing it.
            UpdateOutcome.FAILED -> snapshot.isValid = false
        }
    }

    /**
     * Formats either a concrete generation of this prefixed snapshot or the unknown value.
     * Invalid/no-generation snapshots do not expose their type or generation value.
     */
    private fun reference(prefix: String, snapshot: Snapshot): String =
        if (snapshot.isValid && snapshot.generation > 0) "$prefix#${snapshot.generation}" else UNKNOWN_REFERENCE

    /** Mutable process-local cache-generation validity state. */
    private class Snapshot {

        /** Sequence of the last completed cache generation for this source. */
        var generation: Long = 0

        /** Whether the generation currently describes a complete snapshot. */
        var isValid: Boolean = false
    }

    /**
     * Tri-state result of a cache write.
     *
     * NO_CHANGE neither advances the generation nor invalidates the existing snapshot.
     */
    enum class UpdateOutcome {

        /** A complete replacement was committed. */
        SUCCEEDED,

        /** A valid no-op whose previous snapshot remains untouched. */
        NO_CHANGE,

        /** A failed operation that makes the snapshot invalid. */
        FAILED
    }
}
