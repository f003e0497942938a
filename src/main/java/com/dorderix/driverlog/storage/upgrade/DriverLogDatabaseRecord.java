/*
 * Holds the column values of one row from any of the three legacy tables handled by
 * DriverLogDatabaseManagerBefore61, through plain getters and setters. Each get method there fills
 * only the fields its table has, and the matching put method reads those same fields back, so the
 * other fields keep their Java defaults.
 */
package com.dorderix.driverlog.storage.upgrade;

import java.util.UUID;

/**
 * Class that represents a Driver Log Entry
 */
public class DriverLogDatabaseRecord
{
    private long mId;

    private String mDriverId;

    private long mTime; // represents getTimestamp() from IDriverLogEntry

    private int mEntryType; // represents getEventType from IDriverLogEntry

    private int mEditAction; // represents getEditAction() from IDriverLogEntryEdit

    private int mRecordStatus;

    /**
     * Kept as a parsed UUID and exposed as a string through its getter and setter.
     */
    private UUID mRecordUuid;

    private float mLongitude; // represents getLon() from IDriverLogEntryLocation

    private float mLatitude; // represents getLat() from IDriverLogEntryLocation

    private int mStateCode; // represents getStateCode() from IDriverLogEntryLocation

    private String mGeotag; // represents getRawLocation() from IDriverLogEntryLocation

    /**
     * Holds 1 or 0, the integer form of the stored boolean.
     */
    private int mLocationAutoFilled; // represents isLocationAutoFilled() from IDutyStatusDriverLogEntry

    private long mRelaySerialNumber; // represents getSerialNumber() from IDriverLogEntry

    private int mDisposition;

    private byte[] mRawEntry; // represents toLocalBytes() from IDriverLogEntry

    /**
     * Left null for relay and operational profile rows, whose tables have no extra column.
     */
    private byte[] mRawEntryExtra = null; // represents toLocalExtraBytes() from IDriverLogEntry

    private long mEventNumber;



    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }


    public String getDriverId() {
        return mDriverId;
    }

    public void setDriverId(String driverId) {
        mDriverId = driverId;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public int getEntryType() {
        return mEntryType;
    }

    public void setEntryType(int entryType) {
        mEntryType = entryType;
    }

    public int getEditAction() {
        return mEditAction;
    }

    public void setEditAction(int editAction) {
        mEditAction = editAction;
    }

    public int getRecordStatus() {
        return mRecordStatus;
    }

    public void setRecordStatus(int recordStatus) {
        mRecordStatus = recordStatus;
    }

    /**
     * setRecordUuid must have been called first; the value comes back in UUID's standard string
     * form.
     */
    public String getRecordUuid() {
        return mRecordUuid.toString();
    }

    public void setRecordUuid(String recordUuid) {
        // UUID.fromString throws IllegalArgumentException when the text is not a valid UUID, and
        // the previous value is kept.
        mRecordUuid = UUID.fromString(recordUuid);
    }

    public float getLongitude() {
        return mLongitude;
    }

    public void setLongitude(float longitude) {
        mLongitude = longitude;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public void setLatitude(float latitude) {
        mLatitude = latitude;
    }

    public int getStateCode() {
        return mStateCode;
    }

    public void setStateCode(int stateCode) {
        mStateCode = stateCode;
    }

    public String getGeotag() {
        return mGeotag;
    }

    public void setGeotag(String geotag) {
        mGeotag = geotag;
    }

    public int getLocationAutoFilled() {
        return mLocationAutoFilled;
    }

    public void setLocationAutoFilled(int locationAutoFilled) {
        mLocationAutoFilled = locationAutoFilled;
    }

    public long getRelaySerialNumber() {
        return mRelaySerialNumber;
    }

    public void setRelaySerialNumber(long relaySerialNumber) {
        mRelaySerialNumber = relaySerialNumber;
    }

    public int getDisposition() {
        return mDisposition;
    }

    public void setDisposition(int disposition) {
        mDisposition = disposition;
    }

    public byte[] getRawEntry() {
        return mRawEntry;
    }

    public void setRawEntry(byte[] rawEntry) {
        mRawEntry = rawEntry;
    }

    public byte[] getRawEntryExtra() {
        return mRawEntryExtra;
    }

    public void setRawEntryExtra(byte[] rawEntryExtra) {
        mRawEntryExtra = rawEntryExtra;
    }

    public long getEventNumber() {
        return mEventNumber;
    }

    public void setEventNumber(long eventNumber) {
        mEventNumber = eventNumber;
    }
}
