package com.dorderix.obc.contract.command.response;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.obc.contract.entry.BaseObcEntry;

import java.util.List;

/**
 * Besides the events, the default methods below carry read, acknowledgement and failure state;
 * implementations that don't override them report nothing.
 */
public interface IObcEventsResponse extends IObcSimpleResponse {
    
    /**
     * Two byte header plus ETX (ignore the checksum)
     */
    int RESPONSE_HEADER_SIZE = 3;

    /**
     * eventTypeByte is the event type read from the record.
     */
    String getEventName(int eventTypeByte);

    List<BaseObcEntry> getEvents();

    /**
     * The two exceptions separate a record of the wrong length from a record whose body is
     * corrupt.
     */
    BaseObcEntry processEvent(byte[] tmpRecord) throws ObcEntryLengthException, CorruptEventException;

    void setEvents(List<BaseObcEntry> events);

    String getObcDeviceId();

    /**
     * Returns {@code true} when an acknowledgement was sent for this response. Defaults to {@code false}.
     */
    default boolean isAcknowledgementSent() {
        // The default setter ignores the value, so this stays false unless both methods are
        // overridden.
        return false;
    }

    default void setAcknowledgementSent(boolean acknowledgementSent) {
    }

    /**
     * Returns {@code true} when the response stopped at a transport failure. Defaults to {@code false}.
     */
    default boolean isTransportFailure() {
        return false;
    }

    default void setTransportFailure(boolean transportFailure) {
    }

    /**
     * Returns {@code true} when this response carries a usable <em>prefix</em> of the batch.
     * Defaults to {@code false}.
     */
    default boolean isPartialPrefixUsable() {
        // Tied to IObcEventsCommand.isPartialPrefixResultAllowed; the default setter drops the
        // value.
        return false;
    }

    default void setPartialPrefixUsable(boolean partialPrefixUsable) {
    }

    /**
     * Returns the number of events read. Defaults to {@code 0}.
     */
    default int getReadCount() {
        // Taken together with getDeclaredCount, a read count lower than the declared count marks a
        // short batch.
        return 0;
    }

    default void setReadCount(int readCount) {
    }

    /**
     * Returns the record count the OBC declared in this batch. Defaults to {@code 0}.
     */
    default int getDeclaredCount() {
        return 0;
    }

    default void setDeclaredCount(int declaredCount) {
    }

    /**
     * Returns the index of the record that failed, or {@code -1} when unknown. Defaults to {@code -1}.
     */
    default int getFailedEventIndex() {
        // -1 is kept to mean "unknown" and is never a record index.
        return -1;
    }

    default void setFailedEventIndex(int failedEventIndex) {
    }

    /**
     * Returns the acknowledged event count. Defaults to {@code 0}.
     */
    default int getAcknowledgedCount() {
        return 0;
    }

    default void setAcknowledgedCount(int acknowledgedCount) {
    }

    /**
     * Keeps the bad record's declared length and its raw body so the caller can log or skip it.
     */
    class CorruptEventException extends Exception {

        private static final long serialVersionUID = -1214116797913551711L;
        private final byte[] mCorruptEventBody;
        private final int mCorruptEventLength;

        public CorruptEventException(int corruptEventLength, byte[] corruptEventBody) {
            // The array is stored as passed in and not copied.
            mCorruptEventBody = corruptEventBody;
            mCorruptEventLength = corruptEventLength;
        }

        public int getCorruptEventLength() {
            return mCorruptEventLength;
        }

        public byte[] getCorruptEventBody() {
            return mCorruptEventBody;
        }
    }

    /**
     * Thrown when an event record is bad. {@link #isCleanRecordBoundary()} tells whether the
     * failure ended on a clean record boundary.
     */
    class BadEventException extends Exception {
        /**
         * Unlike CorruptEventException, this one records whether reading stopped on a record
         * boundary.
         */
        private static final long serialVersionUID = 4009265396359891499L;
        private final byte[] mCorruptEventBody;
        private final int mCorruptEventLength;
        private final boolean mCleanRecordBoundary;

        public BadEventException(int corruptEventLength, byte[] corruptEventBody) {
            // Without the flag, the failure is treated as not ending on a clean record boundary.
            this(corruptEventLength, corruptEventBody, false);
        }

        public BadEventException(int corruptEventLength, byte[] corruptEventBody, boolean cleanRecordBoundary) {
            mCorruptEventBody = corruptEventBody;
            mCorruptEventLength = corruptEventLength;
            mCleanRecordBoundary = cleanRecordBoundary;
        }

        public int getCorruptEventLength() {
            return mCorruptEventLength;
        }

        public byte[] getCorruptEventBody() {
            return mCorruptEventBody;
        }

        public boolean isCleanRecordBoundary() {
            return mCleanRecordBoundary;
        }
    }
}
