/*
 * Holds one on-board log record as values set once in the constructor and read back through the
 * IObcLogEntry getters; no method shown here changes them afterward.
 */
package com.dorderix.driverlog;

import com.dorderix.driverlog.contract.IObcLogEntry;

public class ObcLogEntry implements IObcLogEntry {

    private long mDbRawId;

    private String mDriverId;

    private long mTimestamp;

    private long mSerialNumber;

    private long mEventNumber;

    private int mEventType;

    private int mDisposition;

    private  byte[] mRawEvent;

    public ObcLogEntry(long dbRawId, String driverId, long timestamp, long serialNumber, long eventNumber,
                       int eventType, int disposition, byte[] rawEvent) {
        mDbRawId = dbRawId;
        mDriverId = driverId;
        mTimestamp = timestamp;
        mSerialNumber = serialNumber;
        mEventNumber = eventNumber;
        mEventType = eventType;
        mDisposition = disposition;
        // The array is kept by reference, not copied, so later writes by the caller to that array
        // show through getRawEvent.
        mRawEvent = rawEvent;
    }

    @Override
    public long getDbRawID() {
        return mDbRawId;
    }

    @Override
    public String getDriverId() {
        return mDriverId;
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public long getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public long getEventNumber() {
        return mEventNumber;
    }

    @Override
    public int getEventType() {
        return mEventType;
    }

    @Override
    public int getDisposition() {
        return mDisposition;
    }

    @Override
    public byte[] getRawEvent() {
        // Returns the stored array itself, so a caller writing into it changes this entry's raw
        // event.
        return mRawEvent;
    }

    @Override
    public String toString() {
        // Gives an empty string instead of the field values, so printing or logging an entry shows
        // none of its data.
        return "";
    }
}
