package com.pelrarel.ignition.application.hos;

import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An entity that represents a sequence of UVA events starting with a common start event, together with its
 * association mode and review state.
 */
public final class UvaSegment
{
    /**
     * The list is never empty after construction, because the constructor adds the start event and
     * only detachTrailingStop removes one, and only when at least two events exist.
     */
    final List<HosEldObcEntry> mEvents = new ArrayList<>();
    final String mDriverId;
    private ReviewMode mReviewMode;
    private ReviewResult mReviewResult;
    final AssocMode mAssocMode;
    byte mIsInCycle;

    /**
     * Construct a UvaSegment starting with the given event.
     *
     * @param first
     *            the starting UVA event
     */
    UvaSegment(HosEldObcEntry first, String driverId, AssocMode assocMode, byte isInCycle, ReviewResult reviewResult, ReviewMode reviewMode)
    {
        mDriverId = driverId;
        mAssocMode = assocMode;
        mIsInCycle = isInCycle;
        mReviewResult = reviewResult;
        mReviewMode = reviewMode;

        mEvents.add(first);
    }

    UvaSegment(HosEldObcEntry first, String driverId, AssocMode assocMode, byte isInCycle)
    {
        this(first, driverId, assocMode, isInCycle, ReviewResult.NONE, ReviewMode.NONE);
    }

    ReviewResult getReviewResult()
    {
        return mReviewResult;
    }

    void setReviewResult(ReviewResult reviewResult)
    {
        mReviewResult = reviewResult;
    }

    boolean isAccepted()
    {
        return mReviewResult == ReviewResult.ACCEPTED;
    }

    boolean isRejected()
    {
        return mReviewResult == ReviewResult.REJECTED;
    }

    boolean isResolved()
    {
        return mReviewResult == ReviewResult.ACCEPTED ||
               mReviewResult == ReviewResult.REJECTED;
    }

    boolean isAutoReviewed()
    {
        return mReviewMode == ReviewMode.AUTO;
    }

    boolean isManuallyReviewed()
    {
        return mReviewMode == ReviewMode.MANUAL;
    }

    ReviewMode getReviewMode()
    {
        return mReviewMode;
    }

    void setReviewMode(ReviewMode reviewMode)
    {
        mReviewMode = reviewMode;
    }

    /**
     * A current HOS state of 1 means drive and 2 means stop, as the stop methods below also
     * assume.
     */
    boolean endsWithDrive()
    {
        return !mEvents.isEmpty() && mEvents.get(mEvents.size() - 1).getCrrHosState() == 1;
    }

    boolean endsWithStop()
    {
        return !mEvents.isEmpty() && mEvents.get(mEvents.size() - 1).getCrrHosState() == 2;
    }

    HosEldObcEntry getLogicalStart()
    {
        return mEvents.get(0);
    }

    /**
     * Return the logical STOP of this segment, i.e. the LAST event if it is a STOP.
     * Returns {@code null} if the last event is not STOP or if the segment has only a start event.
     *
     * @return the trailing STOP event, or {@code null}
     */
    HosEldObcEntry getLogicalStop()
    {
        // A single event is always the logical start, so it can never also be the stop.
        if (mEvents.size() < 2)
        {
            return null;
        }

        HosEldObcEntry last = mEvents.get(mEvents.size() - 1);
        if (last.getCrrHosState() != 2)
        {
            return null;
        }

        return last;
    }

    /**
     * Remove and return the trailing logical STOP from this segment. The caller is responsible for
     * placing the detached event into a new segment.
     *
     * @return the detached trailing STOP event
     * @throws IllegalStateException if the segment has no logical STOP to detach
     */
    HosEldObcEntry detachTrailingStop()
    {
        if (getLogicalStop() == null)
        {
            throw new IllegalStateException("detachTrailingStop: segment has no logical stop to detach");
        }

        // Because the segment has at least two events, it still holds its start after the stop is
        // removed.
        return mEvents.remove(mEvents.size() - 1);
    }

    /**
     * Return the time elapsed, in seconds, between this segment's logical STOP and {@code now}. Returns
     * {@code Long.MAX_VALUE} if the segment has no logical STOP.
     *
     * @param now reference time; defaults to {@link DTDateTime#now()} if {@code null}
     * @return seconds since the logical STOP, or {@code Long.MAX_VALUE} if no STOP exists
     */
    long secondsFromLogicalStop(DTDateTime now)
    {
        HosEldObcEntry stop = getLogicalStop();
        if (stop == null)
        {
            // Long.MAX_VALUE lets callers treat a segment with no stop as infinitely old in "older
            // than" comparisons.
            return Long.MAX_VALUE;
        }
        DTDateTime reference = now != null ? now : DTDateTime.now();
        // The span runs from the stop to the reference time. For example, a stop at 10:00 and a
        // reference of 10:05 give 300, assuming DTTimeSpan is end minus start.
        return new DTTimeSpan(reference, stop.getDateTime()).getTotalSeconds();
    }

    /**
     * Absorb all events from another segment into this one.
     *
     * @param other the segment to absorb
     */
    void absorb(UvaSegment other)
    {
        // The other segment's events are appended in order but not removed from it, so both
        // segments share those entries until the other one is discarded.
        mEvents.addAll(other.mEvents);
    }

    /**
     * Append a single event to the end of this segment.
     *
     * @param event the event to append; must not be null
     */
    void appendEvent(HosEldObcEntry event)
    {
        Objects.requireNonNull(event, "event must not be null");

        mEvents.add(event);
    }

    /**
     * Return the last event in this segment. Throws {@link IllegalStateException} if the segment is empty.
     */
    HosEldObcEntry getLastEvent()
    {
        if (mEvents.isEmpty())
        {
            throw new IllegalStateException("getLastEvent: segment has no events");
        }
        return mEvents.get(mEvents.size() - 1);
    }

    /**
     * Append {@code newStop} to this segment if the elapsed time from the segment's start to the new event is within
     * {@code maxOffsetMinutes}. If the gap exceeds the threshold a new disassociated segment containing ONLY
     * {@code newStop}, auto-reviewed as rejected, is returned instead.
     *
     * @param newStop          the STOP event to append
     * @param maxOffsetMinutes maximum allowed minutes between this segment's start and the new stop
     * @return a new replacement {@link UvaSegment} if {@code newStop} could not be appended, or {@code null} if it was
     *         appended successfully to this segment
     */
    UvaSegment tryAppendStop(HosEldObcEntry newStop, int maxOffsetMinutes)
    {
        // The gap is measured from the segment's start, not its last event. For example, a start
        // at 08:00, a new stop at 08:45 and a limit of 30 minutes gives 2700 seconds, which is
        // more than 1800, so the stop is split off.
        long elapsedSeconds = new DTTimeSpan(newStop.getDateTime(), getLogicalStart().getDateTime()).getTotalSeconds();

        // Multiplying by 60L keeps the product in long, so large minute limits cannot overflow
        // int.
        if (elapsedSeconds > maxOffsetMinutes * 60L)
        {
            // When the stop is rejected, this segment is left unchanged, and the caller must keep
            // the returned segment in its place.
            UvaSegment replacement = new UvaSegment(newStop, mDriverId, AssocMode.DISASSOCIATED, mIsInCycle, ReviewResult.REJECTED, ReviewMode.AUTO);
            return replacement;
        }

        appendEvent(newStop);
        return null;
    }

    /**
     * Return the events of this segment whose assigned mode matches {@code assignedModeUva}, provided this segment's
     * review result and review mode are among the given ones; otherwise an empty list.
     *
     * @return list of matching UVA events
     */
    List<HosEldObcEntry> toUvaEvents(boolean assignedModeUva, List<ReviewResult> accepts, List<ReviewMode> reviewSources)
    {
        List<HosEldObcEntry> eventsToInsert = new ArrayList<>();
        for (HosEldObcEntry entry : mEvents)
        {
            // The review result and mode are tested for each event but do not depend on it, so the
            // list holds either no events or every event with a matching assigned mode.
            if (assignedModeUva == entry.isAssignedModeUva() &&
                accepts.contains(mReviewResult) &&
                reviewSources.contains(mReviewMode))
            {
                eventsToInsert.add(entry);
            }
        }

        return eventsToInsert;
    }

    /**
     * Convert this disassociated segment to all entries to insert into the OBC HOS entry storage.
     *
     * <p>Return an empty list when:
     * <ul>
     *   <li>Segment is associated (mAssocMode != DISASSOCIATED), or
     *   <li>Segment is rejected via autoreview (mReviewResult == REJECTED && mReviewMode == AUTO)
     * </ul>
     *
     * <p>Otherwise, return the full, unmodifiable list of events.
     *
     * @return list of UVA events for disassociated segment, or empty list if filtered out
     */
    List<HosEldObcEntry> toObcStorageEntries()
    {
        if (mAssocMode != AssocMode.DISASSOCIATED)
        {
            return Collections.emptyList();
        }
        // A segment that was auto-rejected is excluded here, but one rejected manually is still
        // returned.
        if (mReviewResult == ReviewResult.REJECTED && mReviewMode == ReviewMode.AUTO)
        {
            return Collections.emptyList();
        }
        // The list is a read-only view, not a copy, so later appends or a detached stop show up in
        // it.
        return Collections.unmodifiableList(mEvents);
    }

    /**
     * Return the boundary events (start + stop) for this segment. A stop event is included when the segment's logical
     * stop exists. Associated segments and segments rejected via autoreview return an empty list.
     *
     * @return list of {@link HosEldObcEntry} containing start (and stop if present) boundary events,
     *         or empty list if filtered out
     */
    List<HosEldObcEntry> toBoundaryList()
    {
        if (mAssocMode != AssocMode.DISASSOCIATED)
        {
            return Collections.emptyList();
        }
        if (mReviewResult == ReviewResult.REJECTED && mReviewMode == ReviewMode.AUTO)
        {
            return Collections.emptyList();
        }
        List<HosEldObcEntry> boundaries = new ArrayList<>();
        // The start is always present, and the stop is added only when the last of at least two
        // events is a STOP.
        boundaries.add(getLogicalStart());
        HosEldObcEntry stop = getLogicalStop();
        if (stop != null)
        {
            boundaries.add(stop);
        }
        return boundaries;
    }

    /**
     * Convert this disassociated segment to a list of {@link HosEldObcEntry} events for deactivation processing,
     * or return an empty list if this segment is associated or rejected (autoreviewed).
     *
     * <p>Return an empty list when:
     * <ul>
     *   <li>Segment is associated (mAssocMode != DISASSOCIATED), or
     *   <li>Segment is rejected via autoreview (mReviewResult == REJECTED && mReviewMode == AUTO)
     * </ul>
     *
     * <p>Otherwise, return the full list of events.
     *
     * @return list of UVA events for disassociated segment, or empty list if filtered out
     */
    List<HosEldObcEntry> toDeactivationEvents()
    {
        if (mAssocMode != AssocMode.DISASSOCIATED)
        {
            return Collections.emptyList();
        }
        if (mReviewResult == ReviewResult.REJECTED && mReviewMode == ReviewMode.AUTO)
        {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(mEvents);
    }

    enum AssocMode
    {
        DISASSOCIATED, ASSOCIATED
    }

    enum ReviewResult
    {
        NONE, ACCEPTED, REJECTED
    }

    enum ReviewMode
    {
        NONE, AUTO, MANUAL
    }
}
