/*
 * Works on the event_store table, where each row's storage column names one of three buckets,
 * looked up from an int code by getRecordStore. getCountByState counts a bucket's rows. Two
 * readers take the HOSToSend bucket apart by event type: getToSendRelayEntry returns event_type 10
 * rows as EntryStorageRecord objects with their raw blobs, and getToSendDriverLogEntries decodes
 * every other row into an entry through the factory resolved at construction. deleteRecordById
 * removes rows by the _id values those readers return, and dropStorage removes the table.
 */
package com.dorderix.driverlog.storage.upgrade;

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
 * <p>The manager that reads Driver Log entries from the event_store table of the database
 * as it was before DB version 43.
 */

public class DriverLogDatabaseManagerBefore43
{
    //
    // Constants
    //
    static final String TABLE_EVENT_STORE = "event_store";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_VALUE = "value";
    static final String COLUMN_EVENT_TYPE = "event_type";
    static final String COLUMN_DRIVER_PIN = "driver_pin";
    static final String COLUMN_TIME = "time";
    static final String COLUMN_STORAGE = "storage";
    static final String COLUMN_LOCATION = "location";

    /**
     * Text stored in the storage column for each bucket; getRecordStore chooses among these by
     * code.
     */
    static final String SFN_TOSEND = "HOSToSend";
    static final String SFN_SENT = "HOSSent";
    static final String SFN_FROM_HOST = "HOSFromSaaS";

    /**
     * Formatted with COLUMN_TIME, this gives "time ASC" as the ORDER BY, so readers return the
     * oldest rows first.
     */
    private static final String STORAGE_ORDER_ASC = "%1$s ASC";

    //
    // Fields
    //
    private final String LOG_TAG = DriverLogDatabaseManagerBefore43.class.getSimpleName();
    /**
     * Resolved from the Container in the constructor; it turns value blobs into entries in
     * getToSendDriverLogEntries.
     */
    private final IDriverLogEntryFactory mDriverLogEntryFactory;

    /**
     * Codes callers pass to getCountByState; STORE_TOSEND is public, so code outside the package
     * can refer to it as well.
     */
    public static final int STORE_TOSEND = 1;
    static final int STORE_SENT = 2;
    static final  int STORE_FROM_HOST = 3;

    //
    // Constructors
    //
    public DriverLogDatabaseManagerBefore43() {
        mDriverLogEntryFactory = Container.getInstance().resolve(IDriverLogEntryFactory.class);
    }

    //
    // Public Methods
    //

    /**
     * deletes ehours storage table
     * @param db database to be accessed
     */
    public void dropStorage(SQLiteDatabase db) {
        // IF EXISTS keeps this from failing when the table is already gone; every bucket shares
        // the table, so all rows are removed.
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", TABLE_EVENT_STORE));
    }

    /**
     * returns number of entries in the event_store table
     * @param db database to be accessed
     * @param storage entry code (STORE_TOSEND,STORE_SENT,STORE_FROM_HOST)
     * @return entry count in the table or -1 if there's an error
     */
    public int getCountByState(SQLiteDatabase db, int storage) {
        // Unknown codes give 0, while a query failure gives -1, so callers can tell the two apart.
        int count = 0;
        String storageName = getRecordStore(storage);
        if (storageName == null){
            return count;
        }

        Cursor cursor = null;
        try {
            // Only getCount is used from the cursor. The two listed driver pins are excluded, and
            // because NOT IN is unknown for a NULL value in SQL, rows with a NULL driver_pin are
            // excluded too.
            cursor = db.query(TABLE_EVENT_STORE,
                    new String[]{COLUMN_ID, COLUMN_VALUE},
                    COLUMN_STORAGE + " = ? AND " + COLUMN_DRIVER_PIN + " NOT IN ( ?, ?)",
                    new String[]{storageName, "omnidemodriver1", "omnidemodriver2"},
                    null, null, null);

            count = cursor.getCount();
        }
        catch(SQLiteException ex){
            // Other exception types are not caught here and reach the caller after the finally
            // block closes the cursor.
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
    public List<EntryStorageRecord> getToSendRelayEntry(SQLiteDatabase db, String limit) {

        // Exceptions in the body are logged rather than thrown, so this list is returned, possibly
        // partly filled, when a read fails.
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
                // Oldest records first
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
                        // A null or zero-length blob is skipped, so fewer records than the limit
                        // may come back.
                        if(val != null && val.length > 0){
                            // The int cast keeps the low 32 bits of _id; the final constructor
                            // argument is fixed at 0.
                            eventList.add(new EntryStorageRecord(driverId, (int)rawId, val, entryType, eventTime, 0));
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch(Exception e) {
                // Logs query and per-row read failures; records already added are still returned.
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
    public List<IDriverLogEntry> getToSendDriverLogEntries(SQLiteDatabase db, String limit)
    {
        // This method has no catch block: exceptions from the query or the factory propagate,
        // though the cursor is closed in finally.
        List<IDriverLogEntry> entries = new ArrayList<>();

        String storage = getRecordStore(STORE_TOSEND);
        if(storage == null){
            return entries;
        }

        List<byte[]> entriesPrevious = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            // Takes every to-send row whose event_type is not 10. A NULL event_type fails both "="
            // and "<>" in SQL, so such rows appear in neither reader's result.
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
                // Column positions are looked up once, since the projection is the same for every
                // row.
                int rawIdColumn       = cursor.getColumnIndex(COLUMN_ID);
                int valueColumn       = cursor.getColumnIndex(COLUMN_VALUE);
                int locationColumn    = cursor.getColumnIndex(COLUMN_LOCATION);
                int driverPinColumn   = cursor.getColumnIndex(COLUMN_DRIVER_PIN );

                do
                {
                    entriesPrevious.add(cursor.getBlob(valueColumn));
                    // The factory decodes the blob with a null second argument; the cast to
                    // DriverLogEntry lets the row's columns be set on it, and a null result is
                    // skipped.
                    DriverLogEntry event = (DriverLogEntry) mDriverLogEntryFactory.fromLocalBytes(cursor.getBlob(valueColumn), null);
                    if (event != null)
                    {
                        // Sets the row's _id as a long, plus its location and driver_pin, on the
                        // decoded entry.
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
    public int deleteRecordById(SQLiteDatabase db, List<Long> entryIds){
        // A null or empty list returns 0 at once, so no empty "IN ()" clause is ever sent to
        // SQLite.
        if(entryIds == null || entryIds.isEmpty()){
            return 0;
        }
        int rowsAffected = 0;

        StringBuilder criteria = new StringBuilder();
        List<String> paramValues = new ArrayList<>();

        // One "?" per id with matching string arguments: ids [12, 30, 31] give "_id IN (?, ?, ?) "
        // and {"12", "30", "31"}.
        criteria.append(COLUMN_ID ).append(" IN (");
        for(int cnt = 0; cnt < entryIds.size(); ++cnt)
        {
            criteria.append("?");
            paramValues.add(Long.toString(entryIds.get(cnt)));

            // Adds a comma between placeholders but not after the last one.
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
            // The delete runs in a transaction that commits only if setTransactionSuccessful was
            // reached. An exception rolls it back, and 0 is reported as the number of rows
            // removed.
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
        // Maps 1, 2 and 3 to the bucket names; any other code gives null, which each caller turns
        // into an empty result.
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
