/*
 * Reads and deletes rows of the event_store table, where the storage column sorts each row into
 * one of three named buckets. Callers pass a storage code, and getRecordStore turns it into the
 * bucket name used in queries. The two fetch methods split pending rows in the HOSToSend bucket by
 * event type: rows whose event_type is 10 come back as raw EntryStorageRecord objects, and all
 * other rows are decoded into entries by the factory resolved in the constructor. Both results
 * carry each row's _id, which is the key deleteRecordById takes.
 */
package com.dorderix.driverlog.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorderix.container.Container;
import com.dorderix.driverlog.DriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The manager that extracts Driver Log entries from the CVM database.
 *
 */
class DriverLogDatabaseManagerBeforeDallas
{
    //
    // Constants
    //
	static final String TABLE_EVENT_STORE= "event_store";
	static final String COLUMN_ID = "_id";
	static final String COLUMN_VALUE = "value";
    static final String COLUMN_TIME = "time";
	static final String COLUMN_STORAGE = "storage";
	static final String COLUMN_DRIVER_PIN    = "driver_pin";
	static final String COLUMN_EVENT_TYPE    = "event_type";
    static final String COLUMN_LOCATION      = "location";

	/**
	 * Bucket names as stored in the storage column; getRecordStore is the only place that maps the
	 * STORE_ codes to them.
	 */
	static final String SFN_TOSEND = "HOSToSend";
    static final String SFN_SENT = "HOSSent";
    static final String SFN_FROM_HOST = "HOSFromSaaS";

    /**
     * Filled with COLUMN_TIME, this gives the ORDER BY text "time ASC", so both fetch methods
     * return the oldest rows first.
     */
    private static final String STORAGE_ORDER_ASC = "%1$s ASC";

    //
    // Fields
    //
    private final String LOG_TAG = DriverLogDatabaseManagerBeforeDallas.class.getSimpleName();
    /**
     * Set once from the Container when the object is built, then used by getToSendHosEvents to
     * decode each value blob.
     */
    private final IDriverLogEntryFactory mDriverLogEntryFactory;

    /**
     * Storage codes accepted by getCountByState; getRecordStore maps any other value to null,
     * which each caller turns into an empty result.
     */
    static final int STORE_TOSEND = 1;
    static final int STORE_SENT = 2;
    static final  int STORE_FROM_HOST = 3;

    //
    // Constructors
    //
    DriverLogDatabaseManagerBeforeDallas() {
        mDriverLogEntryFactory = Container.getInstance().resolve(IDriverLogEntryFactory.class);
    }

    //
    // Public Methods
    //

    /**
     * deletes ehours storage table
     * @param db database to be accessed
     */
    void dropStorage(SQLiteDatabase db) {
        // IF EXISTS makes a repeat call a no-op; all three buckets live in this one table, so
        // every bucket's rows go together.
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", TABLE_EVENT_STORE));
    }

    /**
     * returns number of entries in the event_store table
     * @param db database to be accessed
     * @param storage entry code (STORE_TOSEND,STORE_SENT,STORE_FROM_HOST)
     * @return entry count in the table or -1 if there's an error
     */
    int getCountByState(SQLiteDatabase db, int storage) {
        // An unknown storage code returns 0, which is kept apart from the -1 returned when the
        // query fails.
        int count = 0;
        String storageName = getRecordStore(storage);
        if (storageName == null){
            return count;
        }

        Cursor cursor = null;
        try {
            // The rows are fetched only so getCount can count them. In SQL a NULL driver_pin makes
            // NOT IN unknown, so rows without a pin are left out of the count along with the two
            // listed pins.
            cursor = db.query(TABLE_EVENT_STORE,
                    new String[]{COLUMN_ID, COLUMN_VALUE},
                    COLUMN_STORAGE + " = ? AND " + COLUMN_DRIVER_PIN + " NOT IN ( ?, ?)",
                    new String[]{storageName, "omnidemodriver1", "omnidemodriver2"},
                    null, null, null);

            count = cursor.getCount();
        }
        catch(SQLiteException ex){
            // Only SQLiteException is caught here; other exceptions reach the caller, and the
            // finally block still closes the cursor.
            SysLog.warn(268439569, LOG_TAG, "getRecordsCount storageName: " + storageName, ex);
            return -1;
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Extracts the relay request records waiting to be sent, oldest first
     * @param db open and ready for use database
     * @return the current values
     */
    List<EntryStorageRecord> getToSendRelayEvent(SQLiteDatabase db, String limit) {

        // Both catch blocks below only log, so a failed query yields this list, empty or partly
        // filled.
        List<EntryStorageRecord> eventList = new ArrayList<>();

        String table = TABLE_EVENT_STORE;
        Cursor cursor = null;
        long rawId;
        String driverId;
        int entryType;
        long eventTime;

        String storage = getRecordStore(STORE_TOSEND);

        if(storage == null){
            return eventList;
        }

        try {
            if(StringUtils.isEmpty(storage)){
                return null;
            }

            try{
                // Selects event_type 10 rows in the to-send bucket, oldest first. The limit string
                // becomes the SQL LIMIT, so "5" returns at most five rows, and a null limit
                // returns them all.
                cursor = db.query(
                        table,
                        new String[] {COLUMN_ID, COLUMN_VALUE, COLUMN_EVENT_TYPE, COLUMN_DRIVER_PIN, COLUMN_TIME},
                        COLUMN_EVENT_TYPE + " = ? AND " + COLUMN_STORAGE + " = ? ",
                        new String[] {"10", storage},
                        null, null,
                        String.format(STORAGE_ORDER_ASC, COLUMN_TIME),
                        limit);
                if (cursor.moveToFirst()) {
                    do {
                        rawId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                        byte[] val = cursor.getBlob(cursor.getColumnIndex(COLUMN_VALUE));
                        entryType = cursor.getInt(cursor.getColumnIndex(COLUMN_EVENT_TYPE));
                        driverId = cursor.getString(cursor.getColumnIndex(COLUMN_DRIVER_PIN));
                        eventTime = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
                        // Rows whose blob is null or empty are dropped, so the list can be shorter
                        // than the limit.
                        if(val != null && val.length > 0){
                            // The cast keeps only the low 32 bits of _id; the last argument is
                            // always 0 for these records.
                            eventList.add(new EntryStorageRecord(driverId, (int)rawId, val, entryType, eventTime, 0));
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch(Exception e) {
                // Rows added before an exception stay in the returned list.
                SysLog.warn(268439569, LOG_TAG, "getRecordsToSendByEventType getOldestRecord storageName : " + storage, e);
            }
            finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        catch(Exception e) {
            SysLog.warn(268439569, LOG_TAG, "getRecordsToSendByEventType EntryStorageRecord storageName : " + storage, e);
        }

        return eventList;
    }

    /**
     * Extracts the entries waiting to be sent, other than relay requests, from event_store, oldest first.
     */
    List<IDriverLogEntry> getToSendHosEvents(SQLiteDatabase db, String limit)
    {
        // Nothing is caught in this method, so a query or decoding exception reaches the caller;
        // the finally block still closes the cursor.
        List<IDriverLogEntry> entries = new ArrayList<>();

        String storage = getRecordStore(STORE_TOSEND);
        if(storage == null){
            return entries;
        }

        List<byte[]> entriesPrevious = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            // The complement of the relay query: every event_type except 10. A NULL event_type
            // makes "<>" unknown in SQL, so such rows are in neither list.
            cursor = db.query(
                    TABLE_EVENT_STORE,
                    new String[] {COLUMN_ID, COLUMN_VALUE, COLUMN_DRIVER_PIN, COLUMN_LOCATION, COLUMN_EVENT_TYPE},
                    COLUMN_EVENT_TYPE + " <> ? AND " + COLUMN_STORAGE + " = ? ",
                    new String[] {"10", storage},
                    null, null,
                    String.format(STORAGE_ORDER_ASC, COLUMN_TIME),
                    limit);

            if (cursor.moveToFirst())
            {
                // The projection is fixed, so the indexes are looked up once before the loop
                // rather than per row.
                int rawIdColumn       = cursor.getColumnIndex(COLUMN_ID);
                int valueColumn       = cursor.getColumnIndex(COLUMN_VALUE);
                int locationColumn    = cursor.getColumnIndex(COLUMN_LOCATION);
                int driverPinColumn   = cursor.getColumnIndex(COLUMN_DRIVER_PIN );

                do
                {
                    entriesPrevious.add(cursor.getBlob(valueColumn));
                    // Decodes the blob through the factory and casts to DriverLogEntry so the
                    // setters below can be called; a null result skips the row.
                    DriverLogEntry event = (DriverLogEntry) mDriverLogEntryFactory.fromLocalBytes(cursor.getBlob(valueColumn), null);
                    if (event != null)
                    {
                        // The _id, location and driver_pin columns are copied onto the decoded
                        // entry, and the _id stays a full long here.
                        event.setDbRawId(cursor.getLong(rawIdColumn));
                        event.setLocation(cursor.getString(locationColumn));
                        event.setDriverId(cursor.getString(driverPinColumn));
                        entries.add(event);
                    }
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return entries;
    }

    /**
     * delete records in the event_store table by mRawId
     * @param db database to be accessed
     * @param entryIds list of entry ids to be deleted
     */
    int deleteRecordById(SQLiteDatabase db, List<Long> entryIds){
        // Returning early leaves the database untouched and avoids building "IN ()", which SQLite
        // rejects.
        if(entryIds == null || entryIds.isEmpty()){
            return 0;
        }
        int rowsAffected = 0;

        StringBuilder criteria = new StringBuilder();
        List<String> paramValues = new ArrayList<>();

        // Builds one placeholder per id: for ids [4, 9] the clause is "_id IN (?, ?) " and the
        // arguments are {"4", "9"}.
        criteria.append(COLUMN_ID ).append(" IN (");
        for(int cnt = 0; cnt < entryIds.size(); ++cnt)
        {
            criteria.append("?");
            paramValues.add(Long.toString(entryIds.get(cnt)));

            // A separator goes after every placeholder except the last.
            if(cnt < entryIds.size() - 1)
            {
                criteria.append(", ");
            }
        }
        criteria.append(") ");

        String whereClause = null;
        String[] whereVals = null;

        if(criteria.length() > 0)
        {
            whereClause = criteria.toString();
        }
        if(!paramValues.isEmpty())
        {
            whereVals = paramValues.toArray(new String[paramValues.size()]);
        }

        try
        {
            // setTransactionSuccessful is reached only if delete returns normally, so
            // endTransaction commits in that case. On an exception it rolls back and the method
            // returns 0.
            db.beginTransaction();

            rowsAffected = db.delete(
                    TABLE_EVENT_STORE,
                    whereClause,
                    whereVals);

            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            SysLog.warn(268439569, LOG_TAG, "removeObcEntriesByDbRawIdList error!", ex);
            rowsAffected = 0;
        }
        finally
        {
            if (db != null)
                db.endTransaction();
        }

        return rowsAffected;
    }

    //
    // Helper Methods
    //
    private String getRecordStore(int storageCode) {
        // Codes 1, 2 and 3 map to the three bucket names; anything else gives null.
        switch (storageCode){
            case STORE_TOSEND:
                return SFN_TOSEND;
            case STORE_SENT:
                return SFN_SENT;
            case STORE_FROM_HOST:
                return SFN_FROM_HOST;
            default:
                return null;
        }
    }
}
