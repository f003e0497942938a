package com.dorderix.obc.contract.type;

import com.dorderix.obc.contract.entry.BaseObcEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Typed result returned by OBC event-list retrieval methods.
 *
 * The legacy retrieval methods still return {@link List}; this result type carries
 * the outcome details of the retrieval.
 */
public final class EventsRetrievalResult {
    /**
     * Outcome of an event-list retrieval request.
     */
    public enum Outcome {
        /**
         * The declared event list was read in full.
         */
        COMPLETE,

        /**
         * Only a decoded prefix of the list is available.
         */
        PARTIAL_PREFIX,

        /**
         * The relay was busy.
         */
        RELAY_BUSY,

        /**
         * The retrieval failed.
         */
        FAILED,

        /**
         * The retrieval was not attempted.
         */
        NOT_ATTEMPTED
    }

    /**
     * OBC request mode represented by the retrieval result.
     */
    public enum RequestMode {
        /**
         * All unsent events.
         */
        UNSENT_ALL,

        /**
         * Diagnostic and malfunction events.
         */
        DIAGNOSTIC_MALFUNCTION_ALL,

        /**
         * Historic UVA events.
         */
        UVA_HISTORIC,

        /**
         * Unhandled UVA events.
         */
        UVA_UNHANDLED,

        /**
         * All UDP events.
         */
        UDP_ALL,

        /**
         * Unhandled UDP events.
         */
        UDP_UNHANDLED
    }

    /**
     * Immutable snapshot: the event list is copied and wrapped as unmodifiable, so later changes
     * to the caller's list do not show through.
     */
    private final Outcome mOutcome;
    private final RequestMode mRequestMode;
    private final List<BaseObcEntry> mEvents;
    private final int mDeclaredCount;
    private final int mReadCount;
    /**
     * The value -1 marks that no event failed; the factory methods below always pass -1.
     */
    private final int mFailedEventIndex;
    private final int mAcknowledgedCount;
    private final boolean mAcknowledgementSent;

    /**
     * events must not be null, because it is copied directly; use fromLegacyList to map a null
     * list to FAILED.
     */
    public EventsRetrievalResult(final Outcome outcome, final RequestMode requestMode,
                                 final List<BaseObcEntry> events, final int declaredCount,
                                 final int readCount, final int failedEventIndex,
                                 final int acknowledgedCount, final boolean acknowledgementSent) {
        mOutcome = outcome;
        mRequestMode = requestMode;
        mEvents = Collections.unmodifiableList(new ArrayList<BaseObcEntry>(events));
        mDeclaredCount = declaredCount;
        mReadCount = readCount;
        mFailedEventIndex = failedEventIndex;
        mAcknowledgedCount = acknowledgedCount;
        mAcknowledgementSent = acknowledgementSent;
    }

    /**
     * Empty result with all counts zero, no failed index (-1) and no acknowledgement sent.
     */
    public static EventsRetrievalResult notAttempted(final RequestMode requestMode) {
        return new EventsRetrievalResult(Outcome.NOT_ATTEMPTED, requestMode,
                Collections.<BaseObcEntry>emptyList(), 0, 0, -1, 0, false);
    }

    public static EventsRetrievalResult failed(final RequestMode requestMode) {
        return new EventsRetrievalResult(Outcome.FAILED, requestMode,
                Collections.<BaseObcEntry>emptyList(), 0, 0, -1, 0, false);
    }

    /**
     * Adapter for the list-returning retrieval methods: null means FAILED, and any list, including
     * an empty one, counts as COMPLETE.
     */
    public static EventsRetrievalResult fromLegacyList(final List<BaseObcEntry> events,
                                                       final RequestMode requestMode) {
        if (events == null) {
            return failed(requestMode);
        }

        // The legacy path cannot know about partial reads, so the declared, read and acknowledged
        // counts all equal the list size, and the acknowledgement is assumed sent. For example, 3
        // events give counts 3, 3, 3.
        return new EventsRetrievalResult(Outcome.COMPLETE, requestMode, events,
                events.size(), events.size(), -1, events.size(), true);
    }

    public Outcome getOutcome() {
        return mOutcome;
    }

    public RequestMode getRequestMode() {
        return mRequestMode;
    }

    public List<BaseObcEntry> getEvents() {
        return mEvents;
    }

    /**
     * True only for PARTIAL_PREFIX; the factories here never produce that outcome, only the full
     * constructor can.
     */
    public boolean isPartialList() {
        return mOutcome == Outcome.PARTIAL_PREFIX;
    }

    public int getDeclaredCount() {
        return mDeclaredCount;
    }

    public int getReadCount() {
        return mReadCount;
    }

    public int getFailedEventIndex() {
        return mFailedEventIndex;
    }

    public int getAcknowledgedCount() {
        return mAcknowledgedCount;
    }

    public boolean isAcknowledgementSent() {
        return mAcknowledgementSent;
    }
}
