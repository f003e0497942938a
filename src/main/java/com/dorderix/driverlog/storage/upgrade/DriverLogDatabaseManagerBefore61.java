/*
 * Reads and writes three legacy SQLite tables: driver log entries, relay entries and operational
 * profile entry data. Every data method takes an optional SQLiteDatabase, and when it is null it
 * asks mDbHelper for a readable or writable one. The add methods build one row from a live entry
 * or raw relay bytes and insert it in its own transaction. The get methods copy every row of one
 * table into DriverLogDatabaseRecord objects, and the matching put methods insert such lists back
 * with their original ids in a single transaction. onCreate must have created the tables before
 * any insert can succeed.
 */
package com.dorderix.driverlog.storage.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that manages access to the legacy driver log database tables
 */
public class DriverLogDatabaseManagerBefore61
{
    /**
     * Tag passed with every warning this class sends to SysLog.warn.
     */
    private final String LOG_TAG = "DriverLogDatabaseManagerBefore60"; // driver log tag
    /**
     * Table name for TABLE_DRIVER_LOG_ENTRIES
     */
    public static final String TABLE_DRIVER_LOG_ENTRIES = "driver_log_entries";

    /**
     * Table name for TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA
     */
    public static final String TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA = "operational_profile_entry_data";

    /**
     * Create TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA table
     */
    private static final String CREATE_OPERATIONAL_PROFILE_ENTRIES_DATA_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA +
                    " (id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id VARCHAR(20) , timestamp INTEGER, event_data BLOB);";

    /**
     * Table name for TABLE_RELAY_ENTRIES
     */
    public static final String TABLE_RELAY_ENTRIES = "relay_entries";

    /**
     * Create TABLE_RELAY_ENTRIES table
     */
    private static final String CREATE_RELAY_ENTRIES_TABLE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_RELAY_ENTRIES +
            " (id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id VARCHAR(20) , timestamp INTEGER, disposition INTEGER, raw_event COLLATE BINARY);";

    /**
     * Create TABLE_DRIVER_LOG_ENTRIES table
     */
    private static final String CREATE_DRIVER_LOG_ENTRIES_TABLE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_DRIVER_LOG_ENTRIES +
            " (id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id VARCHAR(20) , timestamp INTEGER, event_type INTEGER, edit_status INTEGER, longitude FLOAT, " +
            "latitude FLOAT, jurisdiction_code INTEGER, geotag VARCHAR(200), location_autofilled INTEGER DEFAULT (0), relay_serial_number INTEGER DEFAULT (0), " +
            "disposition INTEGER DEFAULT (1), raw_event COLLATE BINARY, raw_event_extra COLLATE BINARY);";

    /**
     * Source of a database whenever a caller passes null instead of its own SQLiteDatabase.
     */
    private final RecStoreUtils mDbHelper;

    /**
     * <p>Constructor.</p>
     *
     * @param context Application context
     */
    DriverLogDatabaseManagerBefore61(Context context)
    {
        mDbHelper = RecStoreUtils.getInstance(context);
    }

    /**
     * Create driver log storage
     *
     * @param database SQ Lite database
     */
    void onCreate(SQLiteDatabase database)
    {
        // IF NOT EXISTS makes this harmless on a database that already has these tables; their
        // rows are kept.
        database.execSQL(CREATE_RELAY_ENTRIES_TABLE);
        database.execSQL(CREATE_DRIVER_LOG_ENTRIES_TABLE);
        database.execSQL(CREATE_OPERATIONAL_PROFILE_ENTRIES_DATA_TABLE);
    }

    /**
     * Drop driver log storage
     *
     * @param database SQ Lite database
     */
    void dropStorage(SQLiteDatabase database)
    {
        // IF EXISTS lets this run when some or all of the tables are missing; the rows in any
        // dropped table are lost.
        database.execSQL(String.format("DROP TABLE IF EXISTS %1$s", TABLE_RELAY_ENTRIES));
        database.execSQL(String.format("DROP TABLE IF EXISTS %1$s", TABLE_DRIVER_LOG_ENTRIES));
        database.execSQL(String.format("DROP TABLE IF EXISTS %1$s", TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA));
    }

    /* Duty Status Events Persistence */

    /**
     * Adds an event to the database.
     * @param db A SQLiteDatabase object.
     * @param entry the entry to add to the database.
     * @param driverId the user id of the driver of the log.
     * @param disposition the disposition of the event.
     * @return the id of the added record, -1 if failed to add
     */
    long addDriverLogEntry(SQLiteDatabase db, IDriverLogEntry entry, String driverId, int disposition)
    {
        // Stays -1 if getting the database or inserting throws, so callers see the same result as
        // a failed insert.
        long insertId = -1;
        ContentValues values = new ContentValues();

        // Set common values
        values.put("driver_id", driverId);
        values.put("timestamp", entry.getTimestamp().getTime());
        values.put("event_type", entry.getEventType());
        // Entries that carry no edit information are stored with edit_status 0.
        if (entry instanceof IDriverLogEntryEdit)
        {
            values.put("edit_status", ((IDriverLogEntryEdit) entry).getEditAction());
        }
        else
        {
            values.put("edit_status", 0);
        }

        // If this is a location entry and set the location and jurisdiction code
        if (entry instanceof IDriverLogEntryLocation)
        {
            // Location entries supply real coordinates, jurisdiction code and raw location text
            // for the row.
            IDriverLogEntryLocation locationEntry = (IDriverLogEntryLocation) entry;
            values.put("longitude", locationEntry.getLon());
            values.put("latitude", locationEntry.getLat());
            values.put("jurisdiction_code", locationEntry.getStateCode());
            values.put("geotag", locationEntry.getRawLocation());
        }
        else
        {
            // Non-location entries get the invalid GPS values from GpsLocation and a fixed geotag
            // text, so every row has all location columns filled.
            values.put("longitude", GpsLocation.GPS_LONGITUDE_INVALID_VALUE);
            values.put("latitude", GpsLocation.GPS_LATITUDE_INVALID_VALUE);
            values.put("jurisdiction_code", 255); // Not applicable
            values.put("geotag", "Unknown Location");
        }

        // If this is a duty status entry then set the location autofilled flag
        if (41 == entry.getEventType())
        {
            // Any entry with event type 41 must implement IDutyStatusDriverLogEntry; the cast runs
            // before the try block, so a failing cast reaches the caller instead of being logged.
            // The boolean is stored as 1 or 0.
            values.put("location_autofilled", ((IDutyStatusDriverLogEntry)entry).isLocationAutoFilled());
        }
        else
        {
            values.put("location_autofilled", false);
        }

        // Serial number and disposition are written explicitly, so the table defaults of 0 and 1
        // are not used.
        values.put("relay_serial_number", entry.getSerialNumber());
        values.put("disposition", disposition);

        // The serialized forms of the entry are stored as blobs next to the separate columns.
        values.put("raw_event", entry.toLocalBytes());

        values.put("raw_event_extra", entry.toLocalExtraBytes());

        SQLiteDatabase wdb = db;
        try
        {
            if (wdb == null)
            {
                wdb = mDbHelper.getWritableDatabase();
            }

            // If the caller's database is already inside a transaction this one nests in it, and
            // under Android's rules an inner transaction that ends without being marked successful
            // makes the outer one roll back.
            wdb.beginTransaction();

            insertId = wdb.insert(TABLE_DRIVER_LOG_ENTRIES, null, values);

            // insert reports failure by returning -1 instead of throwing; in that case the
            // transaction ends without being marked successful and nothing is committed.
            if(insertId != -1)
            {
                wdb.setTransactionSuccessful();
            }
        }
        catch(Exception ex)
        {
            // Any exception, including one while getting the writable database, is logged and the
            // method returns -1.
            SysLog.warn(268439569, LOG_TAG, "add Event: driverId " + driverId, ex);
        }
        finally
        {
            // Ends the transaction on every path through the try, committing only if it was marked
            // successful.
            if(null != wdb) {
                wdb.endTransaction();
            }
        }
        return insertId;
    }

    /**
     * Get the number of HOS events in the database for the given given disposition and driverId
     * @param db A database, if one is not provided then will perform own query on connection
     * @param driverId The driver Id
     * @param disposition The disposition that we want to retrieve, -2 or -1 for all of them
     * @return The count of events found
     */
    int getDriverLogEntryCount(SQLiteDatabase db, String driverId, int disposition)
    {
        Cursor cursor = null;
        int count = 0;
        try
        {
            StringBuilder whereClause = new StringBuilder();
            List<String> whereArgs = new ArrayList<String>();

            // Both -2 and -1 mean no disposition filter.
            if (disposition != -2 && disposition != -1)
            {
                if (whereClause.length() > 0)
                {
                    whereClause.append(" AND ");
                }
                whereClause.append("disposition = ? ");
                whereArgs.add(Integer.toString(disposition));
            }
            // When StringUtils.isEmpty reports driverId as empty, no driver filter is added.
            if (!StringUtils.isEmpty(driverId))
            {
                if (whereClause.length() > 0)
                {
                    whereClause.append(" AND ");
                }
                whereClause.append("driver_id = ? ");
                whereArgs.add(driverId);
            }

            SQLiteDatabase rdb = db;
            if (rdb == null)
            {
                rdb = mDbHelper.getReadableDatabase();
            }

            // For example, disposition 3 and driver "D1" give the selection "disposition = ?  AND
            // driver_id = ? " with arguments ["3", "D1"], while disposition -1 and an empty driver
            // id give a null selection that counts every row.
            cursor = rdb.query(TABLE_DRIVER_LOG_ENTRIES,         // the table to query
                            new String[]{"id"},        // the columns to return.
                            whereClause.length() > 0 ? whereClause.toString() : null,       // the columns for the where clause.
                            whereArgs.size() > 0 ? whereArgs.toArray(new String[whereArgs.size()]) : null,          // the values for the where clause.
                            null,         // don't group the rows.
                            null,         // don't filter by row groups.
                            null);        // use the default sort order.

            // Only the id column is fetched; the count is the number of rows in the cursor.
            count = cursor.getCount();
        }
        catch (SQLiteException ex)
        {
            // -1 separates a query failure from a table with no matching rows. Only
            // SQLiteException is caught here; other exceptions reach the caller.
            count = -1;
            SysLog.warn(268439569, LOG_TAG, "getHOSEventsCount disposition:" + disposition + " driverId:" + driverId, ex);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Add an entry for the relay data
     * @param sdb a database to use
     * @param relayEntry raw relay entry bytes
     * @param driverId Driver id relay entry is for
     * @param creationTime Date and time of when relay entry was created
     * @return the id of the added record, -1 if failed to add
     */
    long addRelayEntry(SQLiteDatabase sdb, byte[] relayEntry, String driverId, DTDateTime creationTime)
    {
        // creationTime must be non-null, because getTime is called before the try block.
        ContentValues values = new ContentValues();

        values.put("driver_id", driverId);
        values.put("raw_event", relayEntry);
        // Every relay row added here gets disposition 1.
        values.put("disposition", 1);
        values.put("timestamp", creationTime.getTime());

        long result = -1;
        SQLiteDatabase wdb = sdb;
        try
        {
            if (wdb == null)
            {
                wdb = mDbHelper.getWritableDatabase();
            }

            // Same transaction pattern as addDriverLogEntry: it is committed only when insert
            // returns a row id.
            wdb.beginTransaction();

            result = wdb.insert(TABLE_RELAY_ENTRIES, null, values);
            if (result != -1)
            {
                wdb.setTransactionSuccessful();
            }
        }
        catch(Exception ex)
        {
            // Any exception is logged and the method returns -1.
            SysLog.warn(268439569, LOG_TAG, "addObcEntry event: driverId " + driverId, ex);
        }
        finally
        {
            if(null != wdb) {
                wdb.endTransaction();
            }
        }

        return result;
    }

    /**
     * Retrieves the Driver Log DB records
     * @return the Driver Log records.
     */
    List<DriverLogDatabaseRecord> getDriverLogDatabaseRecords(SQLiteDatabase db)
    {
        // Returned empty when the table has no rows or the query fails.
        List<DriverLogDatabaseRecord> dbRecords = new ArrayList<DriverLogDatabaseRecord>();

        Cursor c = null;
        try
        {
            SQLiteDatabase rdb = db;
            if (rdb == null)
            {
                rdb = mDbHelper.getReadableDatabase();
            }
            c = rdb.query(TABLE_DRIVER_LOG_ENTRIES, null, null, null, null, null, null);
            // moveToFirst returns false on an empty table, which skips the loop.
            if(c != null && c.moveToFirst())
            {
                // Column indexes are looked up once and reused for every row.
                int idCol             = c.getColumnIndex("id");
                int driverIdCol       = c.getColumnIndex("driver_id");

                int timeCol           = c.getColumnIndex("timestamp");
                int entryTypeCol      = c.getColumnIndex("event_type");
                int editCol           = c.getColumnIndex("edit_status");
                int longCol           = c.getColumnIndex("longitude");
                int latCol            = c.getColumnIndex("latitude");
                int stateCodeCol      = c.getColumnIndex("jurisdiction_code");
                int geotagCol         = c.getColumnIndex("geotag");
                int locationAutoFillCol= c.getColumnIndex("location_autofilled");
                int relaySerailNumCol = c.getColumnIndex("relay_serial_number");
                int dispCol           = c.getColumnIndex("disposition");

                int rawEntryCol       = c.getColumnIndex("raw_event");
                int rawEntryExtraCol  = c.getColumnIndex("raw_event_extra");

                do
                {
                    DriverLogDatabaseRecord record = new DriverLogDatabaseRecord();

                    record.setId(c.getLong(idCol));
                    record.setDriverId(c.getString(driverIdCol));

                    record.setTime(c.getLong(timeCol));
                    record.setEntryType(c.getInt(entryTypeCol));
                    record.setEditAction(c.getInt(editCol));
                    record.setLongitude(c.getFloat(longCol));
                    record.setLatitude(c.getFloat(latCol));
                    record.setStateCode(c.getInt(stateCodeCol));
                    record.setGeotag(c.getString(geotagCol));
                    // location_autofilled holds the 1 or 0 written from the boolean in
                    // addDriverLogEntry.
                    record.setLocationAutoFilled(c.getInt(locationAutoFillCol));
                    record.setRelaySerialNumber(c.getLong(relaySerailNumCol));
                    record.setDisposition(c.getInt(dispCol));
                    record.setRawEntry(c.getBlob(rawEntryCol));
                    record.setRawEntryExtra(c.getBlob(rawEntryExtraCol));
                    dbRecords.add(record);
                } while (c.moveToNext());
            }
        }
        catch (Exception ex)
        {
            // Exceptions are logged, not thrown; records read before a failure stay in the
            // returned list.
            SysLog.warn(268439569, LOG_TAG, "getDriverLogDatabaseRecords", ex);
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
        return dbRecords;
    }

    /**
     * Retrieves the Relay DB records
     * @return the Relay records.
     */
    List<DriverLogDatabaseRecord> getRelayDatabaseRecords(SQLiteDatabase db)
    {
        // Only id, driver id, timestamp, disposition and raw bytes are filled for relay rows; the
        // other record fields keep their defaults.
        List<DriverLogDatabaseRecord> dbRecords = new ArrayList<DriverLogDatabaseRecord>();

        Cursor c = null;
        try
        {
            SQLiteDatabase rdb = db;
            if (rdb == null)
            {
                rdb = mDbHelper.getReadableDatabase();
            }

            c = rdb.query(TABLE_RELAY_ENTRIES, null, null, null, null, null, null);
            if(c != null && c.moveToFirst())
            {
                int idCol            = c.getColumnIndex("id");
                int driverIdCol      = c.getColumnIndex("driver_id");

                int timeCol          = c.getColumnIndex("timestamp");
                int dispCol          = c.getColumnIndex("disposition");

                int rawEntryCol      = c.getColumnIndex("raw_event");

                do
                {
                    DriverLogDatabaseRecord record = new DriverLogDatabaseRecord();

                    record.setId(c.getLong(idCol));
                    record.setDriverId(c.getString(driverIdCol));

                    record.setTime(c.getLong(timeCol));
                    record.setDisposition(c.getInt(dispCol));

                    record.setRawEntry(c.getBlob(rawEntryCol));
                    dbRecords.add(record);
                } while (c.moveToNext());
            }
        }
        catch (Exception ex)
        {
            SysLog.warn(268439569, LOG_TAG, "getRelayDatabaseRecords", ex);
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
        return dbRecords;
    }

    /**
     * Retrieves the Operational Profile DB records
     * @return the Operational Profile records.
     */
    List<DriverLogDatabaseRecord> getOperationalProfileDatabaseRecords(SQLiteDatabase db)
    {
        // Only id, driver id, timestamp and raw bytes are filled for operational profile rows.
        List<DriverLogDatabaseRecord> dbRecords = new ArrayList<DriverLogDatabaseRecord>();

        Cursor c = null;
        try
        {
            SQLiteDatabase rdb = db;
            if (rdb == null)
            {
                rdb = mDbHelper.getReadableDatabase();
            }

            c = rdb.query(TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA, null, null, null, null, null, null);
            if(c != null && c.moveToFirst())
            {
                int idCol            = c.getColumnIndex("id");
                int driverIdCol      = c.getColumnIndex("driver_id");

                int timeCol          = c.getColumnIndex("timestamp");

                // event_data is read into the record's raw entry field;
                // putOperationalProfileDatabaseRecords maps it back the same way.
                int rawEntryCol      = c.getColumnIndex("event_data");

                do
                {
                    DriverLogDatabaseRecord record = new DriverLogDatabaseRecord();

                    record.setId(c.getLong(idCol));
                    record.setDriverId(c.getString(driverIdCol));

                    record.setTime(c.getLong(timeCol));

                    record.setRawEntry(c.getBlob(rawEntryCol));
                    dbRecords.add(record);
                } while (c.moveToNext());
            }
        }
        catch (Exception ex)
        {
            SysLog.warn(268439569, LOG_TAG, "getRelayDatabaseRecords", ex);
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
        return dbRecords;
    }

    /**
     * Takes in the list of Driver Log db records and inserts
     * them into the SQLite db.
     * @param dbRecords contains the records.
     */
    public void putDriverLogDatabaseRecords(SQLiteDatabase db, List<DriverLogDatabaseRecord> dbRecords)
    {
        SQLiteDatabase wdb = db;
        try
        {
            if(wdb == null)
            {
                wdb = mDbHelper.getWritableDatabase();
            }

            // One transaction covers the whole list, so the rows are committed together or not at
            // all.
            wdb.beginTransaction();

            for (DriverLogDatabaseRecord rec : dbRecords)
            {
                ContentValues values = new ContentValues();

                // The stored id is reused, so inserted rows keep their original primary keys; an
                // id already in the table makes insert return -1 for that row.
                values.put("id",          rec.getId());
                values.put("driver_id",   rec.getDriverId());

                values.put("timestamp",   rec.getTime());
                values.put("event_type",   rec.getEntryType());
                values.put("edit_status", rec.getEditAction());
                values.put("longitude",   rec.getLongitude());
                values.put("latitude",    rec.getLatitude());
                values.put("jurisdiction_code", rec.getStateCode());
                values.put("geotag",      rec.getGeotag());
                values.put("location_autofilled", rec.getLocationAutoFilled());
                values.put("relay_serial_number", rec.getRelaySerialNumber());
                values.put("disposition", rec.getDisposition());
                values.put("raw_event",   rec.getRawEntry());
                values.put("raw_event_extra",   rec.getRawEntryExtra());
                // The row id returned by insert is not examined, so the loop goes on to the next
                // record either way.
                wdb.insert(TABLE_DRIVER_LOG_ENTRIES, null, values);
            }
            /*
             * Commit the updates.
             */
            wdb.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            SysLog.warn(268439569, LOG_TAG, "getDriverLogDatabaseRecords", ex);
            // The exception is logged and rethrown; because the transaction was never marked
            // successful, endTransaction rolls back every row inserted so far.
            throw ex;
        }
        finally
        {
            if (wdb != null) { wdb.endTransaction(); }
        }
    }

    /**
     * Takes in the list of Relay db records and inserts
     * them into the SQLite db.
     * @param dbRecords contains the records.
     */
    public void putRelayDatabaseRecords(SQLiteDatabase db, List<DriverLogDatabaseRecord> dbRecords)
    {
        SQLiteDatabase wdb = db;
        try
        {
            if(wdb == null)
            {
                wdb = mDbHelper.getWritableDatabase();
            }

            wdb.beginTransaction();

            for (DriverLogDatabaseRecord rec : dbRecords)
            {
                ContentValues values = new ContentValues();

                // Only the relay table's columns are written; the record's other fields are not
                // used.
                values.put("id",          rec.getId());
                values.put("driver_id",   rec.getDriverId());

                values.put("timestamp",   rec.getTime());
                values.put("disposition", rec.getDisposition());
                values.put("raw_event",   rec.getRawEntry());

                wdb.insert(TABLE_RELAY_ENTRIES, null, values);
            }
            /*
             * Commit the updates.
             */
            wdb.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            SysLog.warn(268439569, LOG_TAG, "getDriverLogDatabaseRecords", ex);
            throw ex;
        }
        finally
        {
            if (wdb != null) { wdb.endTransaction(); }
        }
    }

    /**
     * Takes in the list of operational profile db records and inserts
     * them into the SQLite db.
     * @param dbRecords contains the records.
     */
    public void putOperationalProfileDatabaseRecords(SQLiteDatabase db, List<DriverLogDatabaseRecord> dbRecords)
    {
        SQLiteDatabase wdb = db;
        try
        {
            if(wdb == null)
            {
                wdb = mDbHelper.getWritableDatabase();
            }

            wdb.beginTransaction();

            for (DriverLogDatabaseRecord rec : dbRecords)
            {
                ContentValues values = new ContentValues();

                values.put("id",          rec.getId());
                values.put("driver_id",   rec.getDriverId());

                values.put("timestamp",   rec.getTime());
                // The record's raw entry goes into the event_data column.
                values.put("event_data",   rec.getRawEntry());

                wdb.insert(TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA, null, values);
            }
            /*
             * Commit the updates.
             */
            wdb.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            SysLog.warn(268439569, LOG_TAG, "getDriverLogDatabaseRecords", ex);
            throw ex;
        }
        finally
        {
            if (wdb != null) { wdb.endTransaction(); }
        }
    }

}
