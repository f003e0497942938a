package com.pelrarel.ignition.application.hos;

import com.dorderix.obc.contract.entry.UnassignedEntryStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable container for resolved UVA ACK status rows.
 * <p>
 * Rows carry {@link AckRow#getSourceObcSerialNumber()}.
 */
public final class HosscResolvedUvaAckPayload
{
    /**
     * Source serial used for rows without source serial data.
     */
    public static final long UNKNOWN_SOURCE_OBC_SERIAL = -1L;

    /**
     * ACK row wrapper that keeps one UVA status with its source OBC serial.
     */
    public static final class AckRow
    {
        /**
         * ACK status of this row.
         */
        private final UnassignedEntryStatus mStatus;

        /**
         * Source OBC serial of the ACK status row.
         * <p>
         * Value {@link #UNKNOWN_SOURCE_OBC_SERIAL} means source attribution is missing.
         */
        private final long mSourceObcSerialNumber;

        /**
         * Creates one ACK row.
         *
         * @param status                 UVA ACK status
         * @param sourceObcSerialNumber  source OBC serial or {@link #UNKNOWN_SOURCE_OBC_SERIAL}
         */
        public AckRow(UnassignedEntryStatus status, long sourceObcSerialNumber)
        {
            mStatus = status;
            mSourceObcSerialNumber = sourceObcSerialNumber;
        }

        /**
         * Returns ACK status payload.
         *
         * @return UVA ACK status object
         */
        public UnassignedEntryStatus getStatus()
        {
            return mStatus;
        }

        /**
         * Returns source OBC serial for this ACK row.
         * <p>
         * Returns {@link #UNKNOWN_SOURCE_OBC_SERIAL} when source data is unavailable.
         *
         * @return source OBC serial value or unknown sentinel
         */
        public long getSourceObcSerialNumber()
        {
            return mSourceObcSerialNumber;
        }
    }

    /**
     * ACK rows for assigned statuses.
     */
    private final List<AckRow> mAssignedRows;

    /**
     * ACK rows for unassigned statuses.
     */
    private final List<AckRow> mUnassignedRows;

    /**
     * Constructor that wraps statuses without source-serial data.
     * <p>
     * Wrapped rows use {@link #UNKNOWN_SOURCE_OBC_SERIAL}.
     *
     * @param assignedStatuses   assigned ACK statuses
     * @param unassignedStatuses unassigned ACK statuses
     */
    public HosscResolvedUvaAckPayload(List<UnassignedEntryStatus> assignedStatuses,
                                      List<UnassignedEntryStatus> unassignedStatuses)
    {
        // The public constructor cannot overload fromRows' list types by element type, since
        // generics erase. That is why both routes go through the private constructor with its
        // extra boolean.
        this(wrapStatuses(assignedStatuses, UNKNOWN_SOURCE_OBC_SERIAL),
             wrapStatuses(unassignedStatuses, UNKNOWN_SOURCE_OBC_SERIAL),
             true);
    }

    /**
     * Creates one payload from pre-built ACK rows.
     *
     * @param assignedRows   assigned ACK rows
     * @param unassignedRows unassigned ACK rows
     * @return immutable resolved ACK payload
     */
    public static HosscResolvedUvaAckPayload fromRows(List<AckRow> assignedRows,
                                                       List<AckRow> unassignedRows)
    {
        return new HosscResolvedUvaAckPayload(assignedRows, unassignedRows, true);
    }

    /**
     * Internal constructor used by {@link #fromRows} and the public constructor.
     *
     * @param assignedRows   assigned ACK rows
     * @param unassignedRows unassigned ACK rows
     * @param internalFlag   sentinel flag to disambiguate overloads with list arguments
     */
    private HosscResolvedUvaAckPayload(List<AckRow> assignedRows,
                                       List<AckRow> unassignedRows,
                                       boolean internalFlag)
    {
        // Defensive copies mean later changes to the caller's lists never reach the payload. Null
        // lists throw here.
        mAssignedRows = Collections.unmodifiableList(new ArrayList<>(assignedRows));
        mUnassignedRows = Collections.unmodifiableList(new ArrayList<>(unassignedRows));
    }

    /**
     * Returns assigned ACK rows.
     *
     * @return assigned ACK row list
     */
    public List<AckRow> getAssignedRows()
    {
        return mAssignedRows;
    }

    /**
     * Returns unassigned ACK rows.
     *
     * @return unassigned ACK row list
     */
    public List<AckRow> getUnassignedRows()
    {
        return mUnassignedRows;
    }

    /**
     * Returns assigned ACK statuses without source attribution.
     *
     * @return assigned ACK status list
     */
    public List<UnassignedEntryStatus> getAssignedStatuses()
    {
        // A new list is built on every call, so the result is a fresh unmodifiable snapshot, not a
        // view of the rows.
        return unwrapStatuses(mAssignedRows);
    }

    /**
     * Returns unassigned ACK statuses without source attribution.
     *
     * @return unassigned ACK status list
     */
    public List<UnassignedEntryStatus> getUnassignedStatuses()
    {
        return unwrapStatuses(mUnassignedRows);
    }

    /**
     * Indicates whether payload has no assigned and no unassigned rows.
     *
     * @return true when payload is empty
     */
    public boolean isEmpty()
    {
        return mAssignedRows.isEmpty() && mUnassignedRows.isEmpty();
    }

    /**
     * Wraps raw ACK statuses with one source serial.
     *
     * @param statuses               raw ACK status list
     * @param sourceObcSerialNumber  source serial assigned to all wrapped rows
     * @return wrapped ACK row list
     */
    private static List<AckRow> wrapStatuses(List<UnassignedEntryStatus> statuses, long sourceObcSerialNumber)
    {
        // Every status gets the same serial. The public constructor always passes
        // UNKNOWN_SOURCE_OBC_SERIAL here.
        List<AckRow> rows = new ArrayList<>(statuses.size());
        for (UnassignedEntryStatus status : statuses)
        {
            rows.add(new AckRow(status, sourceObcSerialNumber));
        }
        return rows;
    }

    /**
     * Unwraps ACK rows back to plain status objects.
     *
     * @param rows ACK row list
     * @return status-only list
     */
    private static List<UnassignedEntryStatus> unwrapStatuses(List<AckRow> rows)
    {
        List<UnassignedEntryStatus> statuses = new ArrayList<>(rows.size());
        for (AckRow row : rows)
        {
            statuses.add(row.getStatus());
        }
        // The returned list cannot be changed, which matches the unmodifiable row lists.
        return Collections.unmodifiableList(statuses);
    }
}
