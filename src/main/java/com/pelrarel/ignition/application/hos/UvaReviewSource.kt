package com.pelrarel.ignition.application.hos

import com.dorderix.obc.contract.entry.HosEldObcEntry
import java.util.ArrayList
import java.util.Collections
import kotlin.jvm.JvmStatic

/**
 * Immutable set of the disassociated, unresolved UVA segments to review.
 *
 * Constructed via [fromSegments]. Each segment's events are defensively copied,
 * so later changes to the source lists do not affect this object.
 */
class UvaReviewSource private constructor(
    private val mSegments: List<ReviewSegment>
) {

    // -- ReviewSegment ---------------------------------------------------
    /**
     * One disassociated UVA segment. The first event is the logical start; the
     * last event is the logical stop when the segment has one.
     */
    class ReviewSegment(events: List<HosEldObcEntry>) {
        /** Immutable defensive copy of the segment's events. */
        val events: List<HosEldObcEntry> = Collections.unmodifiableList(ArrayList(events))

        /** Logical start of the segment — first event in the captured slice. */
        val logicalStart: HosEldObcEntry get() = events[0]

        /**
         * Logical stop of the segment — the last event when its current HOS state is 2;
         * null for single-event segments or when the last event has another state.
         */
        val logicalStop: HosEldObcEntry?
            get() {
                // A single event is only a start; its last event cannot also be the stop.
                if (events.size < 2) return null
                val last = events[events.size - 1]
                // A last event in any other HOS state leaves the segment with no stop, so it
                // yields one boundary event.
                return if (last.crrHosState.toInt() == 2) last else null
            }

        /**
         * Returns the at-most-2 boundary events: [logicalStart] first, then
         * [logicalStop] when present.
         */
        fun toBoundaryEvents(): List<HosEldObcEntry> {
            val result = ArrayList<HosEldObcEntry>()
            // events[0] throws on an empty segment; construction does not reject empty event
            // lists.
            result.add(logicalStart)
            logicalStop?.let { result.add(it) }
            return result
        }
    }

    // -- accessors -------------------------------------------------------
    /** The segment list captured at construction. */
    fun getSegments(): List<ReviewSegment> = mSegments

    /**
     * Returns a new [UvaReviewSource] backed by a fresh copy of the current
     * [mSegments].
     */
    fun snapshot(): UvaReviewSource = UvaReviewSource(Collections.unmodifiableList(ArrayList(mSegments)))

    /** True when there are no segments. */
    val isEmpty: Boolean get() = mSegments.isEmpty()

    /**
     * Flat list of the boundary events (logical start plus logical stop, when
     * present) of every segment, in segment order.
     */
    fun toBoundaryEvents(): List<HosEldObcEntry> {
        // Unlike toAllEvents(), this returns a plain mutable list that callers may change.
        val out = ArrayList<HosEldObcEntry>()
        for (segment in mSegments) {
            out.addAll(segment.toBoundaryEvents())
        }
        return out
    }

    /**
     * Flat list of every event across every segment, in segment order.
     */
    fun toAllEvents(): List<HosEldObcEntry> {
        val out = ArrayList<HosEldObcEntry>()
        for (segment in mSegments) {
            out.addAll(segment.events)
        }
        // The result is copied again and wrapped, so callers cannot change it.
        return Collections.unmodifiableList(ArrayList(out))
    }

    /** Count of all events across every segment. */
    fun countAllEvents(): Int {
        var total = 0
        for (segment in mSegments) total += segment.events.size
        return total
    }

    companion object {

        // -- factory ------------------------------------------------------
        /**
         * Builds a review source from the disassociated segments that are not
         * resolved (see [UvaSegment.isResolved]).
         */
        @JvmStatic
        fun fromSegments(segments: List<UvaSegment>): UvaReviewSource {
            val toCopy = ArrayList<ReviewSegment>()
            for (segment in segments) {
                // Only disassociated, unresolved segments are kept; an empty input or none
                // matching gives an empty source.
                if (segment.mAssocMode != UvaSegment.AssocMode.DISASSOCIATED) continue
                if (segment.isResolved()) continue
                // ReviewSegment copies mEvents, so later changes to the UvaSegment do not reach
                // this object.
                toCopy.add(ReviewSegment(segment.mEvents))
            }
            return UvaReviewSource(Collections.unmodifiableList(toCopy))
        }

    }
}
