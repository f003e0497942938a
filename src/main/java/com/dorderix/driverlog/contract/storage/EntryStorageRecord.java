/*
 * Holds one stored driver log or OBC row's raw bytes with its driver id, database raw id,
 * category, time and type. Only the constructor sets these fields, and getters read them back.
 * toString gives a one-line summary for logs.
 */
package com.dorderix.driverlog.contract.storage;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * Generifies access to stored driver log and OBC entries.
 */
public class EntryStorageRecord {
    private String mDriverId;
    private long mEntryDbRawId;
    private byte[] mBytes;
    private int mEntryCategory;
    private long mEntryTime;
    private int mEntryType;

    public EntryStorageRecord(String driverId, long entryDbRawId, byte[] bytes, int entryCategory,
            long entryTime, int entryType) {
        mDriverId = driverId;
        mEntryDbRawId = entryDbRawId;
        mBytes = bytes;
        mEntryCategory = entryCategory;
        mEntryTime = entryTime;
        mEntryType = entryType;
    }

    public long getEntryDbRawID(){
        return mEntryDbRawId;
    }

    /**
     * Returns the array this record holds, not a copy, so changes the caller makes also reach the
     * record.
     */
    public byte[] getValue() {
        return mBytes;
    }

    public int getEntryCategory(){
        return mEntryCategory;
    }

    public String getDriverId() {
        return mDriverId;
    }

    public long getEntryTime() { return mEntryTime; }

    public int getEntryType() { return mEntryType; }

    @Override
    public String toString(){
        // Builds a semicolon-separated summary that leaves out the entry type and shows the time
        // through DTDateTime.toUniversalString().
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("EntryDbRawId=");
        stringBuilder.append(mEntryDbRawId);
        stringBuilder.append(";EntryCategory=");
        stringBuilder.append(mEntryCategory);
        stringBuilder.append(";DriverId=");
        stringBuilder.append(mDriverId);
        stringBuilder.append(";EntryTime=");
        stringBuilder.append(new DTDateTime(mEntryTime).toUniversalString());
        stringBuilder.append(";EntryLength=");
        // Reports the byte count plus four, so a 20-byte value prints EntryLength=24. A null value
        // makes this line throw NullPointerException.
        stringBuilder.append(getValue().length + 4);
        return stringBuilder.toString();
    }
}
