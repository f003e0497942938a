/*
 * Persists three kinds of data in SQLite tables reached through a shared RecStoreUtils helper:
 * driver log entries, relay (OBC) entries and Java-serialized operational-profile event data.
 * Writes flatten an entry into one row. The row keeps its serialized bytes plus the columns that
 * queries filter on, and the disposition integer marks where each row stands in its send cycle.
 * Reads assemble WHERE clauses with the private build*Clause helpers, which append " AND " joins
 * and a parallel list of bound arguments, and then rebuild entries from the stored bytes through
 * the injected factory. The managed transaction pair starts a transaction only when none is open,
 * so calls made inside a caller's transaction (for example replaceDriverLogEntriesFromHost or the
 * UVA callbacks) join it. Other methods call beginTransaction directly, which nests, and on
 * Android any nested transaction that ends without being marked successful makes the outer one
 * roll back.
 */
package com.dorderix.driverlog.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.DriverLogEntry;
import com.dorderix.driverlog.DutyStatusDriverLogEntry;
import com.dorderix.driverlog.ObcLogEntry;
import com.dorderix.driverlog.RemarkDriverLogEntry;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDualDriverApproval;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.IObcLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.edit.IEventCheckDataEdit;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.driverlog.contract.edit.IRemarkDriverLogEntryEdit;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.storage.IOperationalProfileEventData;
import com.dorderix.driverlog.contract.storage.ReviewedUvaPersistenceCallback;
import com.dorderix.driverlog.contract.storage.UnhandledUvaPersistenceCallback;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.storage.upgrade.DriverLogDatabaseRecord;
import com.dorderix.driverlog.storage.upgrade.DriverLogDatabaseUpgrade;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldEnginePowerUpDownData;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.ipcevent.OperationalProfileEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DriverLogDatabaseManager implements IDriverLogDatabaseManager
{
    private final String LOG_TAG = "DriverLogDatabaseManager";
    /**
     * Projection used by every query that feeds getDriverLogEntriesByCursor; timestamp, latitude,
     * longitude and disposition are not selected, so the cursor reader never copies those columns
     * onto the rebuilt entry.
     */
    private static final String[] STANDARD_DRIVER_LOG_ENTRY_COLUMNS = new String[] { "id",
            "driver_id", "event_type",
            "edit_action", "record_status",
            "record_uuid", "jurisdiction_code",
            "geotag", "location_autofilled",
            "relay_serial_number", "raw_event",
            "raw_event_extra" };
    private static final String TABLE_DRIVER_LOG_ENTRIES = "driver_log_entries";
    private static final String TABLE_OBC_ENTRIES = "relay_entries";
    private static final String TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA = "operational_profile_entry_data";
    /**
     * The index name constants must match the names inside the CREATE INDEX statements, because
     * the drop methods remove indexes by these constants.
     */
    private static final String INDEX_DRIVER_LOG_DRIVERID_TYPE_TIMESTAMP = "idx_driverlog_driverid_timestamp_type";
    private static final String CREATE_DRIVER_LOG_DRIVERID_TIMESTAMP_TYPE_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_driverlog_driverid_timestamp_type ON driver_log_entries (driver_id,timestamp,event_type);";
    private static final String INDEX_DRIVER_LOG_DISPOSITION_DRIVERID = "idx_driverlog_disposition_driverid";
    private static final String CREATE_DRIVER_LOG_DISPOSITION_DRIVERID_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_driverlog_disposition_driverid ON driver_log_entries (disposition,driver_id,timestamp);";
    private static final String INDEX_DRIVER_LOG_DRIVERID_UUID = "idx_driverlog_uuid";
    private static final String CREATE_DRIVER_LOG_UUID_DRIVERID_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_driverlog_uuid ON driver_log_entries (record_uuid,driver_id,timestamp,event_type);";
    private static final String INDEX_RELAY_ENTRIES_DRIVERID_TIMESTAMP = "idx_relayentries_driverid_timestamp";
    private static final String CREATE_RELAY_ENTRIES_DRIVERID_TIMESTAMP_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_relayentries_driverid_timestamp ON relay_entries (driver_id,timestamp,event_type);";
    /**
     * ORDER BY templates; %1$s takes a column name, so String.format(COLUMN_ORDER_ASC,
     * "timestamp") gives "timestamp ASC".
     */
    private static final String COLUMN_ORDER_ASC = "%1$s ASC";
    private static final String COLUMN_ORDER_DESC = "%1$s DESC";
    /**
     * Alias for the constant category column added to each subquery in
     * getDriverLogAndObcEntryRecordsByDriver, where 0 marks driver log rows and 1 marks relay
     * rows; moveEntryRecordsToSent routes records by that value.
     */
    private static final String ENTRY_TEMP_COLUMN_EVENT_CATEGORY = "eventCategory";

    /**
     * disposition defaults to 1 when an insert omits it, and location_autofilled and
     * relay_serial_number default to 0; the entry itself lives in raw_event and raw_event_extra,
     * while the other columns duplicate fields so queries can filter without decoding.
     */
    private static final String CREATE_DRIVER_LOG_ENTRIES_TABLE =
            "CREATE TABLE IF NOT EXISTS driver_log_entries (id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id VARCHAR(20) , "
            + "timestamp INTEGER, event_type INTEGER, edit_action INTEGER, record_status INTEGER, record_uuid VARCHAR(40), "
            + "longitude FLOAT, latitude FLOAT, jurisdiction_code INTEGER, geotag VARCHAR(200), "
            + "location_autofilled INTEGER DEFAULT (0), relay_serial_number INTEGER DEFAULT (0), "
            + "disposition INTEGER DEFAULT (1), raw_event COLLATE BINARY, raw_event_extra COLLATE BINARY);";
    /**
     * Unlike the driver log table, disposition has no default here, so every insert sets it;
     * driver, timestamp, type, event number, serial and disposition together form the lookup key
     * used by getObcEntryRawId.
     */
    private static final String CREATE_RELAY_ENTRIES_TABLE =
            "CREATE TABLE IF NOT EXISTS relay_entries (id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id VARCHAR(20), "
            + "timestamp INTEGER, relay_serial_number INTEGER DEFAULT (0), event_number INTEGER, event_type INTEGER, "
            + "disposition INTEGER, raw_event COLLATE BINARY);";
    /**
     * event_data holds the Java-serialized object, and timestamp is copied out at insert time so
     * range queries need not deserialize.
     */
    private static final String CREATE_OPERATIONAL_PROFILE_ENTRIES_DATA_TABLE =
            "CREATE TABLE IF NOT EXISTS operational_profile_entry_data (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "driver_id VARCHAR(20) , timestamp INTEGER, event_data BLOB);";
    /**
     * Bound arguments in order: start time and end time in milliseconds (both inclusive), then
     * driver ID.
     */
    private static final String GET_OPERATIONAL_PROFILE_EVENT_DATA_BY_GPSTIME_AND_SEGTYPE =
            "timestamp >= ? AND timestamp<= ? AND driver_id = ?";
    /**
     * Each method fetches its readable or writable database from this helper per call instead of
     * caching a handle.
     */
    private final RecStoreUtils mDbHelper;
    /**
     * Resolved once at construction; it rebuilds entries from the raw_event and raw_event_extra
     * blobs in every cursor reader.
     */
    private final IDriverLogEntryFactory mDriverLogEntryFactory;

    /**
     * Starts a transaction only when the connection has none open and reports whether it did;
     * callers hand that flag to finishManagedTransaction so only the owner marks success and ends
     * the transaction.
     */
    private boolean beginManagedTransaction(SQLiteDatabase db)
    {
        if(db.inTransaction())
        {
            // Already inside a caller's transaction: the work joins it and the outer owner decides
            // whether it commits or rolls back.
            return false;
        }

        db.beginTransaction();
        return true;
    }

    /**
     * For a joined transaction this does nothing, so a failure in the inner work never ends the
     * outer transaction early; for an owned one it marks success only when asked and then ends it,
     * which commits or rolls back.
     */
    private void finishManagedTransaction(SQLiteDatabase db, boolean beganTransaction, boolean success)
    {
        if(!beganTransaction)
        {
            return;
        }

        if(success)
        {
            db.setTransactionSuccessful();
        }

        db.endTransaction();
    }

    /**
     * The factory comes from the shared IoC container, so IDriverLogEntryFactory must be
     * registered there before this manager is built.
     */
    public DriverLogDatabaseManager(Context context)
    {
        IPortableIoC portableIoC = Container.getInstance();
        mDbHelper = RecStoreUtils.getInstance(context);
        mDriverLogEntryFactory = portableIoC.resolve(IDriverLogEntryFactory.class);
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this against an existing schema adds nothing;
     * an SQLException is logged and rethrown so the caller sees the failure.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            // Each table is created before its indexes because CREATE INDEX needs the table to
            // exist.
            db.execSQL(CREATE_RELAY_ENTRIES_TABLE);
            createRelayEntriesIndexes(db);
            db.execSQL(CREATE_DRIVER_LOG_ENTRIES_TABLE);
            createDriverLogIndexes(db);
            db.execSQL(CREATE_OPERATIONAL_PROFILE_ENTRIES_DATA_TABLE);
        }
        catch (SQLException e)
        {
            Logger.get().e(LOG_TAG, "onCreate(): SQLException", e);
            throw e;
        }
    }

    @Override
    public void createDriverLogIndexes(SQLiteDatabase db)
    {
        try
        {
            // create an index on the driver log entry table with the following field order so queries can utilize the indexes:
            // (<driver ID>,<event timestamp>,<entry type>)
            db.execSQL(CREATE_DRIVER_LOG_DRIVERID_TIMESTAMP_TYPE_INDEX);
            // create another index on the driver log entry table with the following field order so queries can utilize the indexes:
            // (<disposition>,<driver ID>,<event timestamp>)
            db.execSQL(CREATE_DRIVER_LOG_DISPOSITION_DRIVERID_INDEX);
            // create another index on the driver log entry table with the following field order so queries can utilize the indexes:
            // (<record UUID>,<driver ID>,<event timestamp>,<entry type>)
            db.execSQL(CREATE_DRIVER_LOG_UUID_DRIVERID_INDEX);
        }
        catch (SQLException e)
        {
            Logger.get().e(LOG_TAG, "createDriverLogIndexes(): SQLException", e);
            throw e;
        }
    }

    /**
     * Drops the three driver log indexes in the reverse order of creation; IF EXISTS makes a
     * missing index a no-op, and SQLException is logged and rethrown.
     */
    private void dropDriverLogIndexes(SQLiteDatabase db)
    {
        try
        {
            db.execSQL(String.format("DROP INDEX IF EXISTS %1$s", INDEX_DRIVER_LOG_DRIVERID_UUID));
            db.execSQL(String.format("DROP INDEX IF EXISTS %1$s", INDEX_DRIVER_LOG_DISPOSITION_DRIVERID));
            db.execSQL(String.format("DROP INDEX IF EXISTS %1$s", INDEX_DRIVER_LOG_DRIVERID_TYPE_TIMESTAMP));
        }
        catch (SQLException e)
        {
            Logger.get().e(LOG_TAG, "dropDriverLogIndexes(): SQLException", e);
            throw e;
        }
    }

    /**
     * Public so callers can recreate the relay index separately; the statement is idempotent
     * because of IF NOT EXISTS.
     */
    @Override
    public void createRelayEntriesIndexes(SQLiteDatabase db)
    {
        try
        {
            // create an index on the OBC entry table with the following field order so queries can utilize the indexes:
            // (<driver ID>,<event timestamp>,<entry type>)
            db.execSQL(CREATE_RELAY_ENTRIES_DRIVERID_TIMESTAMP_INDEX);
        }
        catch (SQLException e)
        {
            Logger.get().e(LOG_TAG, "createRelayEntriesIndexes() SQLException", e);
            throw e;
        }
    }

    /**
     * IF EXISTS makes this safe to run when the index was never created; errors are logged and
     * rethrown.
     */
    private void dropRelayEntriesIndexes(SQLiteDatabase db)
    {
        try
        {
            db.execSQL(String.format("DROP INDEX IF EXISTS %1$s", INDEX_RELAY_ENTRIES_DRIVERID_TIMESTAMP));
        }
        catch (SQLException e)
        {
            Logger.get().e(LOG_TAG, "dropRelayEntriesIndexes(): SQLException", e);
            throw e;
        }
    }

    /**
     * Drops all three tables with no transaction and no catch, so an SQLException reaches the
     * caller; indexes are removed together with their tables.
     */
    @Override
    public void dropStorage(SQLiteDatabase db)
    {
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", TABLE_OBC_ENTRIES));
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", TABLE_DRIVER_LOG_ENTRIES));
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA));
    }

    @Override
    public long addDriverLogEntry(IDriverLogEntry entry, String driverId, boolean setDispositionToSend)
    {
        // setDispositionToSend maps to disposition 1 (to send), otherwise disposition 2 (sent).
        return addDriverLogEntry(entry, driverId, setDispositionToSend ? 1 : 2);
    }

    /**
     * Flattens the entry into one row and returns the new row id, or -1 when the insert fails or
     * throws; exceptions from the insert are logged and swallowed, but anything thrown while
     * building the values escapes because that happens before the try block.
     */
    @Override
    public long addDriverLogEntry(IDriverLogEntry entry, String driverId, int disposition)
    {
        ContentValues values = new ContentValues();
        values.put("driver_id", driverId);
        // A null timestamp is stored as 0, which sorts before every real event time.
        DTDateTime entryTimestamp = entry.getTimestamp();
        values.put("timestamp", entryTimestamp != null ? entryTimestamp.getTime() : 0L);
        values.put("event_type", entry.getEventType());

        // Entries without edit data get edit action 1, record status 1 and a fresh random UUID, so
        // two identical non-edit entries still end up with different record_uuid values.
        if (entry instanceof IDriverLogEntryEdit)
        {
            IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit) entry;
            values.put("edit_action", editEntry.getEditAction());
            values.put("record_status", editEntry.getRecordStatus());
            // getRecordUuid must be non-null for edit entries; toString on null throws here,
            // outside the try, and the exception reaches the caller.
            values.put("record_uuid", editEntry.getRecordUuid().toString());
        }
        else
        {
            values.put("edit_action", 1);
            values.put("record_status", 1);
            values.put("record_uuid", UUID.randomUUID().toString());
        }

        // Without location data the row gets the invalid GPS sentinels, jurisdiction 0xFF and the
        // text "Unknown Location".
        if (entry instanceof IDriverLogEntryLocation)
        {
            IDriverLogEntryLocation locationEntry = (IDriverLogEntryLocation) entry;
            values.put("longitude", locationEntry.getLon());
            values.put("latitude", locationEntry.getLat());
            values.put("jurisdiction_code", locationEntry.getStateCode());
            values.put("geotag", locationEntry.getRawLocation());
        }
        else
        {
            values.put("longitude", GpsLocation.GPS_LONGITUDE_INVALID_VALUE);
            values.put("latitude", GpsLocation.GPS_LATITUDE_INVALID_VALUE);
            values.put("jurisdiction_code", 0xFF);
            values.put("geotag", "Unknown Location");
        }

        // Only event type 41 is treated as a duty-status entry; the cast is unchecked, so any
        // entry reporting type 41 must implement IDutyStatusDriverLogEntry.
        if (41 == entry.getEventType())
        {
            values.put("location_autofilled", ((IDutyStatusDriverLogEntry) entry).isLocationAutoFilled());
        }
        else
        {
            // The boolean is bound as 0 or 1; getDriverLogEntriesByCursor treats only 1 as true.
            values.put("location_autofilled", false);
        }

        values.put("relay_serial_number", entry.getSerialNumber());

        values.put("disposition", disposition);
        values.put("raw_event", entry.toLocalBytes());
        values.put("raw_event_extra", entry.toLocalExtraBytes());

        // -1 matches SQLiteDatabase.insert's own failure value and is what the caller sees when
        // the insert fails or throws.
        long dbRawId = -1;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Joins an open transaction, for example the one in replaceDriverLogEntriesFromHost, so
        // the row commits or rolls back with the rest of that batch.
        boolean beganTransaction = beginManagedTransaction(db);
        boolean success = false;

        try
        {
            dbRawId = db.insert(TABLE_DRIVER_LOG_ENTRIES, null, values);

            // Success is recorded only for a real row id; an owned transaction whose insert
            // returned -1 ends without being marked successful and rolls back.
            if (dbRawId != -1)
            {
                success = true;
                Logger.get().z(LOG_TAG, String.format(Locale.US, "DriverLogDatabaseManager -> addDriverLogEntry(): Successful insert in TABLE_DRIVER_LOG_ENTRIES. Values: %1$s", values.toString()));
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "addDriverLogEntry(): Exception, driverId: " + driverId, e);
        }
        finally
        {
            finishManagedTransaction(db, beganTransaction, success);
        }

        return dbRawId;
    }

    /**
     * Plain insert without a duplicate check and with disposition 1; entryTimestamp must be
     * non-null because getTime is called before any guard.
     */
    @Override
    public synchronized long addObcEntry(byte[] rawEntry, String driverId, DTDateTime entryTimestamp, long serialNumber, long eventNumber, int eventType)
    {
        return addObcEntry(rawEntry, driverId, entryTimestamp.getTime(), serialNumber, eventNumber, eventType, false, 1);
    }

    /**
     * Converts the timestamp to milliseconds and forwards; with checkDuplicate set, a hit returns
     * the existing row id instead of inserting.
     */
    @Override
    public synchronized long addObcEntry(byte[] rawEntry, String driverId, DTDateTime entryTimestamp, long serialNumber, long eventNumber, int eventType, boolean checkDuplicate, int disposition)
    {
        return addObcEntry(rawEntry, driverId, entryTimestamp.getTime(), serialNumber, eventNumber, eventType, checkDuplicate, disposition);
    }

    /**
     * Runs two lookups on the same key. The first covers any disposition except 9 and 10 (filter
     * -1 in buildDispositionClause); the second runs inside the insert path and covers only the
     * given disposition. Both methods synchronize on this manager, so two callers on the same
     * instance cannot interleave check and insert. An empty driverId makes getObcEntryRawId return
     * -1 without querying, so such rows are always inserted.
     */
    @Override
    public synchronized ObcEntryWriteResult addObcEntryIfAbsent(byte[] rawEntry, String driverId, DTDateTime entryTimestamp, long serialNumber, long eventNumber, int eventType, int disposition)
    {
        long existingDbRawId = getObcEntryRawId(driverId, entryTimestamp.getTime(), eventType, eventNumber, serialNumber, -1);
        if(existingDbRawId != -1)
        {
            // Nothing is written when a row with the same key already exists outside dispositions
            // 9 and 10.
            return ObcEntryWriteResult.DUPLICATE;
        }

        long insertedRawId = addObcEntry(rawEntry, driverId, entryTimestamp, serialNumber, eventNumber, eventType, true, disposition);
        // Because the first lookup already missed, a non -1 result here is treated as a fresh
        // insert.
        return insertedRawId == -1 ? ObcEntryWriteResult.FAILED : ObcEntryWriteResult.INSERTED;
    }

    /**
     * Hands out the writable database so a caller can open its own transaction, which the managed
     * methods here then join.
     */
    @Override
    public SQLiteDatabase getSQLiteDatabase()
    {
        return mDbHelper.getWritableDatabase();
    }

    /**
     * With checkDuplicate set, an existing row with the same driver, timestamp, type, event
     * number, serial and exact disposition is returned as is, so the caller cannot tell a hit from
     * a new insert by the id. Otherwise the row is inserted inside its own transaction.
     */
    private synchronized long addObcEntry(byte[] rawEntry, String driverId, long entryTimestamp, long serialNumber, long eventNumber, int eventType, boolean checkDuplicate, int disposition)
    {
        long rowId = -1;

        if (checkDuplicate)
        {
            long existingRowId = getObcEntryRawId(driverId, entryTimestamp, eventType, eventNumber, serialNumber, disposition);
            if (existingRowId != -1)
            {
                Logger.get().d(LOG_TAG, String.format(
                        Locale.US,
                        "addObcEntry(): found record %1$d for driverId: %2$s, eventNumber: %3$d, serialNumber: %4$d, disposition: %5$d",
                        existingRowId,
                        driverId,
                        eventNumber,
                        serialNumber,
                        disposition));

                return existingRowId;
            }
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // This always begins a transaction, nested when a caller already has one; a failed insert
        // therefore ends a nested transaction unmarked, which makes the outer transaction roll
        // back as well.
        db.beginTransaction();

        try
        {
            // new record, we need to add a new table record
            ContentValues values = new ContentValues();
            values.put("driver_id", driverId);
            values.put("raw_event", rawEntry);
            values.put("disposition", disposition);
            values.put("timestamp", entryTimestamp);
            values.put("relay_serial_number", serialNumber);
            values.put("event_number", eventNumber);
            values.put("event_type", eventType);

            rowId = db.insert(TABLE_OBC_ENTRIES, null, values);

            // Only a real row id marks the transaction successful; -1 is logged and the insert
            // rolls back.
            if (rowId != -1)
            {
                db.setTransactionSuccessful();
            }
            else
            {
                Logger.get().w(
                        LOG_TAG,
                        String.format(
                                Locale.US,
                                "addObcEntry(): failed to add record for driverId: %1$s, eventNumber: %2$d, serialNumber: %3$d, disposition: %4$d",
                                driverId,
                                eventNumber,
                                serialNumber,
                                disposition));
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "addObcEntry(): Exception: driverId: " + driverId, e);
        }
        finally
        {
            db.endTransaction();
        }

        return rowId;
    }

    /**
     * Serializes the object with Java serialization and inserts it without a transaction; any
     * failure, including a non-serializable object or a null timestamp, prints a stack trace and
     * returns -1.
     */
    @Override
    public long addOperationalProfileEventData(IOperationalProfileEventData gpsCoord, String driverId)
    {
        long rowId = -1;
        try
        {
            rowId = mDbHelper.getWritableDatabase().insert(TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA, null, buildContentValueOfOperationalProfileEventData(gpsCoord, driverId));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * Deletes the row whose id equals getSid(), which the cursor reader fills from the row id; the
     * returned value is the number of deleted rows (0 or 1), or -1 when an exception occurs.
     */
    @Override
    public int deleteOperationalProfileEventData(IOperationalProfileEventData dataToBeRemoved)
    {
        int rowId = -1;
        try
        {
            rowId = mDbHelper.getWritableDatabase().delete(TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA, "id = ?", new String[] { String.format(Locale.US, "%1$d", dataToBeRemoved.getSid()) });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * Both bounds are inclusive and both timestamps must be non-null; a null makes getTime throw
     * inside the try, which is printed and yields whatever was collected, here an empty list.
     */
    @Override
    public List<IOperationalProfileEventData> getOperationalProfileEventData(DTDateTime startGpsTime, DTDateTime endGpsTime, String driverId)
    {
        List<IOperationalProfileEventData> operationalProfileEventDatas = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            cursor = db.query(
                    TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA,
                    null,
                    GET_OPERATIONAL_PROFILE_EVENT_DATA_BY_GPSTIME_AND_SEGTYPE,
                    new String[] { String.format(Locale.US, "%1$d", startGpsTime.getTime()), String.format(Locale.US, "%1$d", endGpsTime.getTime()), driverId },
                    null,
                    null,
                    null);

            // No ORDER BY is given, so the rows come back in whatever order SQLite returns them.
            while (cursor.moveToNext())
            {
                // A row that fails to deserialize throws out of the loop, so reading stops there
                // and only the rows collected before it are returned.
                IOperationalProfileEventData operationalProfileEventData = generateOperationalProfileEventDataCursor(cursor);
                operationalProfileEventDatas.add(operationalProfileEventData);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return operationalProfileEventDatas;
    }

    /**
     * Only a positive serial number adds a filter; 0 or a negative value leaves serials
     * unrestricted.
     */
    private void buildSerialNumberClause(long serialNumber, StringBuilder whereClause, List<String> whereStringValues)
    {
        if (serialNumber > 0)
        {
            if(whereClause.length() > 0)
            {
                whereClause.append(" AND ");
            }

            whereClause.append("relay_serial_number")
                    .append(" = ? ");
            whereStringValues.add(String.valueOf(serialNumber));
        }
    }

    /**
     * A null or empty driverId adds nothing, so the query spans every driver.
     */
    private void buildDriverIdClause(String driverId, StringBuilder whereClause, List<String> whereStringValues)
    {
        if (StringUtils.hasContent(driverId))
        {
            if(whereClause.length() > 0)
            {
                whereClause.append(" AND ");
            }

            whereClause.append("driver_id")
                    .append(" = ? ");
            whereStringValues.add(driverId);
        }
    }

    // without shouldHide only status 1 matches; with shouldHide every status matches if shouldBuildWhereClause is set, otherwise no clause is added
    private void buildRecordStatusClause(boolean shouldHide, StringBuilder whereClause, List<String> whereStringValues, boolean shouldBuildWhereClause)
    {
        // Callers pass includeEntriesByStatus as shouldHide. Example: with "driver_id = ? "
        // already built and shouldHide false, this appends " AND record_status = ? " with the
        // argument "1".
        String recordStatusField = "record_status";
        String recordStatusValue;

        if (!shouldHide)
        {
            recordStatusValue = Integer.toString(1);
            recordStatusField += " = ? ";
        }
        else if (shouldBuildWhereClause)
        {
            // ">= 0" keeps a placeholder in the clause while matching every non-negative status.
            recordStatusValue = "0";
            recordStatusField += " >= ? ";
        }
        else
        {
            recordStatusValue = "";
            recordStatusField = "";
        }

        if (StringUtils.hasContent(recordStatusField))
        {
            if (whereClause.length() > 0)
            {
                whereClause.append(" AND ");
            }

            whereClause.append(recordStatusField);
            whereStringValues.add(recordStatusValue);
        }
    }

    // negative values are filters excluding several dispositions, any other value selects that disposition only
    private void buildDispositionClause(int dispositionType,
                                        StringBuilder whereClause,
                                        List<String> whereStringValues) {
        // The default text serves the three-value cases -6, -4 and -3; the other cases overwrite
        // it. Example: -2 produces "disposition NOT IN (?, ?, ?, ?) " with the arguments 4, 5, 9,
        // 10, while -1 excludes only 9 and 10.
        String dispositionField = "disposition NOT IN (?, ?, ?) ";

        switch (dispositionType) {
            case -6:
                whereStringValues.add(Integer.toString(4));
                whereStringValues.add(Integer.toString(5));
                whereStringValues.add(Integer.toString(9));
                break;

            case -5:
                whereStringValues.add(Integer.toString(10));
                dispositionField = "disposition != ? ";
                break;

            case -4:
                whereStringValues.add(Integer.toString(4));
                whereStringValues.add(Integer.toString(9));
                whereStringValues.add(Integer.toString(10));
                break;

            case -3:
                whereStringValues.add(Integer.toString(5));
                whereStringValues.add(Integer.toString(9));
                whereStringValues.add(Integer.toString(10));
                break;

            case -2:
                whereStringValues.add(Integer.toString(4));
                whereStringValues.add(Integer.toString(5));
                whereStringValues.add(Integer.toString(9));
                whereStringValues.add(Integer.toString(10));
                dispositionField = "disposition NOT IN (?, ?, ?, ?) ";
                break;

            case -1:
                whereStringValues.add(Integer.toString(9));
                whereStringValues.add(Integer.toString(10));
                dispositionField = "disposition NOT IN (?, ?) ";
                break;

            // Every value not listed, including non-negative ones and negatives below -6 such as
            // -7, becomes an exact match on that number.
            default:
                whereStringValues.add(Integer.toString(dispositionType));
                dispositionField = "disposition = ? ";
                break;
        }

        // Arguments were already appended in the switch, so the clause text has to be appended
        // here for placeholders and arguments to stay in step.
        if (StringUtils.hasContent(dispositionField)) {
            if (whereClause.length() > 0)
            {
                whereClause.append(" AND ");
            }

            whereClause.append(dispositionField);
        }
    }

    /**
     * A null or empty array adds nothing and matches every type. Otherwise the clause is
     * "event_type IN (...)" or "event_type NOT IN (...)" with one placeholder per element; for
     * example {41, 45} with isIncludedParamOn false gives "event_type NOT IN (?, ?)" and the
     * arguments "41", "45".
     */
    private void buildEntryTypeClause(Integer[] entryType, StringBuilder whereClause, List<String> whereStringValues, boolean isIncludedParamOn)
    {
        if ((null != entryType) && (entryType.length > 0))
        {
            if(whereClause.length() > 0)
            {
                whereClause.append(" AND ");
            }

            //validate entryTypes array and build inner select clause string
            whereClause.append("event_type");
            whereClause.append(String.format(" %1s IN (", isIncludedParamOn ? "" : "NOT"));
            for (int i = 0; i < entryType.length; i++)
            {
                // The last placeholder closes the parenthesis, so a single type gives "IN (?)".
                whereClause.append((i == entryType.length-1) ? "?)" : "?, ");
                whereStringValues.add(Integer.toString(entryType[i]));
            }
        }
    }

    /**
     * The operator is inserted verbatim between "timestamp" and the placeholder. defaultToZero
     * replaces whatever timestamp was passed with "timestamp >= ? " and "0", so with that flag the
     * given bound never reaches the query.
     */
    private void buildDateClause(DTDateTime timestamp, String operator, StringBuilder whereClause, List<String> whereStringValues, boolean defaultToZero)
    {

        String timestampField = "";
        String timestampValue = "";
        // A null timestamp without defaultToZero leaves both strings empty and adds no clause,
        // which leaves that side of the range open.
        if (null != timestamp)
        {
            timestampField = "timestamp " + operator + " ? ";
            timestampValue = Long.toString(timestamp.getTime());
        }
        if (defaultToZero)
        {
            timestampField = "timestamp >= ? ";
            timestampValue = "0";
        }

        if (StringUtils.hasContent(timestampField))
        {
            if(whereClause.length() > 0)
            {
                whereClause.append(" AND ");
            }

            whereClause.append(timestampField);
            whereStringValues.add(timestampValue);
        }
    }

    /**
     * Restores the stored object from event_data; the cast requires the stored class to be
     * OperationalProfileEventData, and a failed cast or read propagates to the caller. When the
     * column is absent, a new empty object is returned that carries only the sid.
     */
    private OperationalProfileEventData generateOperationalProfileEventDataCursor(Cursor cursor) throws IOException, ClassNotFoundException
    {
        if (null == cursor)
        {
            return null;
        }

        OperationalProfileEventData operationalProfileEventData = new OperationalProfileEventData();
        int id = cursor.getColumnIndex("event_data");
        if (-1 != id)
        {
            byte[] arr = cursor.getBlob(id);
            ByteArrayInputStream in = new ByteArrayInputStream(arr);
            ObjectInputStream is = new ObjectInputStream(in);

            operationalProfileEventData = (OperationalProfileEventData) is.readObject();
        }

        // The sid is set to the row id so deleteOperationalProfileEventData can target this row
        // later.
        id = cursor.getColumnIndex("id");
        if (-1 != id)
        {
            long rowId = cursor.getLong(id);
            operationalProfileEventData.setSid(rowId);
        }

        return operationalProfileEventData;
    }

    /**
     * The whole object goes through ObjectOutputStream, so it and everything it references must be
     * Serializable; getTimeStamp must be non-null because its milliseconds fill the timestamp
     * column.
     */
    private ContentValues buildContentValueOfOperationalProfileEventData(IOperationalProfileEventData operationalProfileEventData, String driverId) throws IOException
    {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(operationalProfileEventData);

        ContentValues values = new ContentValues();
        values.put("driver_id", driverId);
        values.put("timestamp", operationalProfileEventData.getTimeStamp().getTime());
        values.put("event_data", out.toByteArray());

        return values;
    }

    /**
     * Negative dispositions act as exclusion filters here too; see buildDispositionClause.
     */
    @Override
    public int getDriverLogEntriesCount(String driverId, int disposition)
    {
        return getTableCount(TABLE_DRIVER_LOG_ENTRIES, driverId, disposition);
    }

    @Override
    public int getRelayEntriesCount(String driverId, int disposition)
    {
        return getTableCount(TABLE_OBC_ENTRIES, driverId, disposition);
    }

    /**
     * Counts rows matching the disposition filter and an optional driver filter. Only
     * SQLiteException is caught, which logs and yields 0, while other runtime exceptions reach the
     * caller. The long count is narrowed to int.
     */
    private int getTableCount(String tableName, String driverId, int disposition)
    {
        long numberOfRows = 0;

        try
        {
            StringBuilder whereClause = new StringBuilder();
            List<String> whereStringValues = new ArrayList<>();

            buildDispositionClause(disposition, whereClause, whereStringValues);
            buildDriverIdClause(driverId, whereClause, whereStringValues);

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // Example: disposition 1 and driver "D1" count rows matching "disposition = ? AND
            // driver_id = ?" with the arguments "1" and "D1".
            numberOfRows = (whereClause.length() > 0)
                    ? DatabaseUtils.queryNumEntries(db, tableName, whereClause.toString(), whereStringValues.toArray(new String[0]))
                    : DatabaseUtils.queryNumEntries(db, tableName);
        }
        catch (SQLiteException e)
        {
            Logger.get().w(LOG_TAG, "getTableCount(): SQLiteException, table: " + tableName + " disposition:" + disposition + " driverId:" + driverId, e);
        }

        return (int) numberOfRows;
    }

    /**
     * The two tables are counted by separate queries outside any transaction, so a write between
     * them can skew the sum.
     */
    @Override
    public int getDriverLogAndRelayEntriesCount(String driverId, int disposition)
    {
        return getDriverLogEntriesCount(driverId, disposition) + getRelayEntriesCount(driverId, disposition);
    }

    // updates the serial number of all entries before endTime
    @Override
    public boolean updateDriverLogEntriesSerialNumberOnly(Integer[] entryType, String driverId, DTDateTime startTime, DTDateTime endTime, int disposition, long serialNumber)
    {
        // nothing to update when the serial number is zero
        if(serialNumber == 0)
        {
            return false;
        }

        // Example: driver "D1", types {41}, endTime 1000 and disposition 1 give "driver_id = ? AND
        // event_type IN (?) AND timestamp >= ? AND timestamp < ? AND disposition = ?" with the
        // arguments D1, 41, 0, 1000, 1, since the start clause always becomes ">= 0".
        StringBuilder whereClause = new StringBuilder();
        List<String> whereStringValues = new ArrayList<>();

        buildDriverIdClause(driverId, whereClause, whereStringValues);
        buildEntryTypeClause(entryType, whereClause, whereStringValues, true);
        buildDateClause(startTime, " > ", whereClause, whereStringValues, true);
        buildDateClause(endTime, " < ", whereClause, whereStringValues, false);
        buildDispositionClause(disposition, whereClause, whereStringValues);

        String whereClauseValues = (whereClause.length() > 0) ? whereClause.toString() : null;
        String[] stringValues = whereStringValues.isEmpty() ? null : whereStringValues.toArray(new String[0]);
        boolean success = false;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The transaction is nested if a caller already holds one.
        db.beginTransaction();

        try
        {
            ContentValues values = new ContentValues();
            values.put("relay_serial_number", serialNumber);

            // The number of rows changed is not checked, so the method returns true even when
            // nothing matched.
            db.update(
                    TABLE_DRIVER_LOG_ENTRIES,
                    values,
                    whereClauseValues,
                    stringValues);

            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "updateDriverLogEntriesSerialNumberOnly(): Update event from %1$s %2$d to %3$s %4$d",
                    startTime == null ? "" : startTime.toUniversalString(),
                    startTime == null ? 0L : startTime.getTime(),
                    endTime == null ? "" : endTime.toUniversalString(),
                    endTime == null ? 0L : endTime.getTime()));

            success = true;
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Logger.get().w(
                    LOG_TAG,
                    String.format(
                            "updateDriverLogEntriesSerialNumberOnly(): Exception, failed from %1$s to %2$s",
                            startTime == null ? "" : startTime.toUniversalString(),
                            endTime == null ? "" : endTime.toUniversalString()),
                    e);
        }
        finally
        {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Writes only the named columns plus disposition to the row with this id. Names that
     * updateContentValueByColumn does not know add nothing, and columnNames must be non-null
     * because it is iterated before the try.
     */
    @Override
    public boolean updateDriverLogEntry(IDriverLogEntry entry, int disposition, long dbRawId, String[] columnNames)
    {
        ContentValues values = new ContentValues();
        for (String column : columnNames)
        {
            updateContentValueByColumn(values, entry, column);
        }

        values.put("disposition", disposition);

        boolean success = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean beganTransaction = beginManagedTransaction(db);

        try
        {
            // Which row to update, based on the ID
            String whereClause = "id = ? ";
            String[] whereStringValues = { Long.toString(dbRawId) };
            int rowsAffected = db.update(TABLE_DRIVER_LOG_ENTRIES, values, whereClause, whereStringValues);
            // True only when exactly one row changed; an unknown id gives 0, and the owned
            // transaction then ends without being marked successful.
            success = (rowsAffected == 1);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "updateDriverLogEntry(): Exception, dbRawId=" + dbRawId, e);
        }
        finally
        {
            finishManagedTransaction(db, beganTransaction, success);
        }

        return success;
    }

    /**
     * Same as the overload above but leaves the row's disposition unchanged, because only the
     * named columns are put.
     */
    @Override
    public boolean updateDriverLogEntry(IDriverLogEntry entry, long dbRawId, String[] columnNames)
    {
        ContentValues values = new ContentValues();
        for (String column : columnNames)
        {
            updateContentValueByColumn(values, entry, column);
        }

        boolean success = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean beganTransaction = beginManagedTransaction(db);

        try
        {
            // Which row to update, based on the ID
            String whereClause = "id = ? ";
            String[] whereStringValues = { Long.toString(dbRawId) };
            int rowsAffected = db.update(TABLE_DRIVER_LOG_ENTRIES, values, whereClause, whereStringValues);
            success = (rowsAffected == 1);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "updateDriverLogEntry(): Exception, dbRawId=" + dbRawId, e);
        }
        finally
        {
            finishManagedTransaction(db, beganTransaction, success);
        }

        return success;
    }

    /**
     * Puts the entry's current value for one column name, falling back to fixed values when the
     * entry lacks the edit or location interface; names outside the switch, such as disposition or
     * id, leave values untouched.
     */
    private void updateContentValueByColumn(ContentValues values, IDriverLogEntry entry, String column)
    {
        switch (column)
        {
            case "driver_id":
                // The driver comes from the entry itself, not from a caller argument as in
                // addDriverLogEntry.
                values.put("driver_id", entry.getDriverId());
                break;
            case "raw_event":
                values.put("raw_event", entry.toLocalBytes());
                break;
            case "edit_action":
                if (entry instanceof IDriverLogEntryEdit)
                {
                    values.put("edit_action", ((IDriverLogEntryEdit) entry).getEditAction());
                }
                else
                {
                    values.put("edit_action", 1);
                }
                break;
            case "location_autofilled":
                // Same unchecked cast as in addDriverLogEntry: any entry reporting type 41 must
                // implement IDutyStatusDriverLogEntry.
                if (41 == entry.getEventType())
                {
                    values.put("location_autofilled", ((IDutyStatusDriverLogEntry) entry).isLocationAutoFilled());
                }
                else
                {
                    values.put("location_autofilled", false);
                }
                break;
            case "geotag":
                if (entry instanceof IDriverLogEntryLocation)
                {
                    values.put("geotag", ((IDriverLogEntryLocation) entry).getRawLocation());
                }
                else
                {
                    values.put("geotag", "Unknown Location");
                }
                break;
            case "jurisdiction_code":
                if (entry instanceof IDriverLogEntryLocation)
                {
                    values.put("jurisdiction_code", ((IDriverLogEntryLocation) entry).getStateCode());
                }
                else
                {
                    values.put("jurisdiction_code", GpsLocation.GPS_LATITUDE_INVALID_VALUE);
                }
                break;
            case "latitude":
                if (entry instanceof IDriverLogEntryLocation)
                {
                    values.put("latitude", ((IDriverLogEntryLocation) entry).getLat());
                }
                else
                {
                    values.put("latitude", GpsLocation.GPS_LATITUDE_INVALID_VALUE);
                }
                break;
            case "longitude":
                if (entry instanceof IDriverLogEntryLocation)
                {
                    values.put("longitude", ((IDriverLogEntryLocation) entry).getLon());
                }
                else
                {
                    values.put("longitude", GpsLocation.GPS_LONGITUDE_INVALID_VALUE);
                }
                break;
            case "record_status":
                if (entry instanceof IDriverLogEntryEdit)
                {
                    values.put("record_status", ((IDriverLogEntryEdit) entry).getRecordStatus());
                }
                else
                {
                    values.put("record_status", 1);
                }
                break;
            case "timestamp":
                DTDateTime entryTimestamp = entry.getTimestamp();
                values.put("timestamp", entryTimestamp != null ? entryTimestamp.getTime() : 0L);
                break;
            // A non-edit entry gets a new random UUID each time this column is rewritten.
            case "record_uuid":
                if (entry instanceof IDriverLogEntryEdit)
                {
                    values.put("record_uuid", ((IDriverLogEntryEdit) entry).getRecordUuid().toString());
                }
                else
                {
                    values.put("record_uuid", UUID.randomUUID().toString());
                }
                break;
            case "relay_serial_number":
                values.put("relay_serial_number", entry.getSerialNumber());
                break;
            case "raw_event_extra":
                values.put("raw_event_extra", entry.toLocalExtraBytes());
                break;
            default:
                break;
        }
    }

    /**
     * Deletes by row id in its own transaction, nested if one is open; a missing id deletes
     * nothing, and failures are only logged.
     */
    @Override
    public void removeDriverLogEntryByDbRawId(long dbRawId)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();

        try
        {
            String whereClause = "id = ? ";
            String[] whereStringValues = { Long.toString(dbRawId) };

            db.delete(TABLE_DRIVER_LOG_ENTRIES, whereClause, whereStringValues);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "removeDriverLogEntryByDbRawId() Exception, dbRawId=" + dbRawId, e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes relay rows by id inside one transaction. It returns false for a null or empty list
     * or when the delete throws, and true otherwise, even when none of the ids existed.
     */
    @Override
    public boolean removeObcEntriesByDbRawIdList(List<Long> dbRawIdList)
    {
        if(dbRawIdList == null || dbRawIdList.isEmpty())
        {
            return false;
        }

        StringBuilder whereClause = new StringBuilder();
        List<String> whereStringValues = new ArrayList<>();

        whereClause.append("id")
                .append(" IN (");
        // Example: ids [5, 9] give "id IN (?, ?)" with the arguments "5" and "9".
        for (int i = 0; i < dbRawIdList.size(); i++)
        {
            whereClause.append((i == dbRawIdList.size()-1) ? "?)" : "?, ");
            whereStringValues.add(Long.toString(dbRawIdList.get(i)));
        }
        String whereClauseValues = (whereClause.length() > 0) ? whereClause.toString() : null;
        String[] stringValues = whereStringValues.isEmpty() ? null : whereStringValues.toArray(new String[0]);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try
        {
            db.beginTransaction();
            db.delete(TABLE_OBC_ENTRIES, whereClauseValues, stringValues);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "removeObcEntriesByDbRawIdList(): Exception", e);
            // The finally block still runs after this return and ends the transaction without
            // success, which rolls the delete back.
            return false;
        }
        finally
        {
            db.endTransaction();
        }

        return true;
    }

    /**
     * For each row, the factory decodes raw_event and raw_event_extra, and then the row's id,
     * driver, edit fields, jurisdiction, geotag and serial overwrite the decoded values, so the
     * columns win over the bytes. A row that fails to decode or convert is logged and skipped
     * while the remaining rows continue.
     */
    private List<IDriverLogEntry> getDriverLogEntriesByCursor(Cursor cursor)
    {
        List<IDriverLogEntry> list = new ArrayList<>();

        if ((cursor != null) && cursor.moveToFirst())
        {
            // Every listed column must be in the projection; getColumnIndexOrThrow throws before
            // the loop, which propagates to the calling query method and leaves its result list
            // empty.
            int idColumn = cursor.getColumnIndexOrThrow("id");
            int driverIdColumn = cursor.getColumnIndexOrThrow("driver_id");
            int eventTypeColumn = cursor.getColumnIndexOrThrow("event_type");
            int editActionColumn = cursor.getColumnIndexOrThrow("edit_action");
            int recordStatusColumn = cursor.getColumnIndexOrThrow("record_status");
            int recordUuidColumn = cursor.getColumnIndexOrThrow("record_uuid");
            int jurisdictionColumn = cursor.getColumnIndexOrThrow("jurisdiction_code");
            int locationColumn = cursor.getColumnIndexOrThrow("geotag");
            int locationAutoFilledColumn = cursor.getColumnIndexOrThrow("location_autofilled");
            int recordSerialNumberColumn = cursor.getColumnIndexOrThrow("relay_serial_number");
            int rawEventColumn = cursor.getColumnIndexOrThrow("raw_event");
            int rawEventExtraColumn = cursor.getColumnIndexOrThrow("raw_event_extra");

            do
            {
                try
                {
                    DriverLogEntry entry = null;
                    int eventType = 20;

                    if ((eventTypeColumn != -1) && (rawEventColumn != -1) && (rawEventExtraColumn != -1))
                    {
                        eventType = cursor.getInt(eventTypeColumn);
                        // The factory result is cast to DriverLogEntry to reach its setters; a
                        // different type throws ClassCastException, and the row is skipped.
                        entry = (DriverLogEntry) mDriverLogEntryFactory.fromLocalBytes(cursor.getBlob(rawEventColumn), cursor.getBlob(rawEventExtraColumn));
                    }

                    // Inside a do-while, continue jumps to the moveToNext() condition, so a null
                    // decode skips only this row.
                    if(entry == null)
                    {
                        //no reason to continue if entry is null
                        continue;
                    }

                    // editEntry belongs to the entry, so the edit setters below change the entry
                    // that is added to the list.
                    DriverLogEntryEdit editEntry = entry.getDriverLogEntryEdit();
                    if (idColumn != -1)
                    {
                        long rowId = cursor.getLong(idColumn);
                        entry.setDbRawId(rowId);
                    }

                    if (driverIdColumn != -1)
                    {
                        String driverId = cursor.getString(driverIdColumn);
                        entry.setDriverId(driverId);
                    }

                    // Only rows whose event_type column is 41 restore the autofill flag, and the
                    // decoded entry must then be a DutyStatusDriverLogEntry.
                    if ((41 == eventType) && (locationAutoFilledColumn != -1))
                    {
                        int locationAutoFilledValue = cursor.getInt(locationAutoFilledColumn);
                        ((DutyStatusDriverLogEntry) entry).setLocationAutoFilled(locationAutoFilledValue == 1);
                    }

                    if (editActionColumn != -1)
                    {
                        int editActionValue = cursor.getInt(editActionColumn);
                        editEntry.setEditAction(DriverLogEntryEdit.getEditAction(editActionValue));
                    }

                    if (recordStatusColumn != -1)
                    {
                        int recordStatusValue = cursor.getInt(recordStatusColumn);
                        editEntry.setRecordStatus(DriverLogEntryEdit.getRecordStatus(recordStatusValue));
                    }

                    if (recordUuidColumn != -1)
                    {
                        String recordUuidValue = cursor.getString(recordUuidColumn);
                        // UUID.fromString throws on a malformed or null value, which discards the
                        // whole row through the catch below.
                        editEntry.setRecordUuid(UUID.fromString(recordUuidValue));
                    }

                    if (jurisdictionColumn != -1)
                    {
                        int jurisdictionValue = cursor.getInt(jurisdictionColumn);
                        entry.setStateCode(jurisdictionValue);
                    }

                    if (locationColumn != -1)
                    {
                        String locationValue = cursor.getString(locationColumn);
                        entry.setLocation(locationValue);
                    }

                    if (recordSerialNumberColumn != -1)
                    {
                        entry.setSerialNumber(cursor.getLong(recordSerialNumberColumn));
                    }

                    // The entry is added only after every column is applied, so an exception in
                    // any setter drops the row entirely.
                    list.add(entry);

                }
                catch (Exception e)
                {
                    Logger.get().w(LOG_TAG, "getDriverLogEntriesByCursor(): Exception", e);
                }
            }
            while (cursor.moveToNext());
        }

        return list;
    }

    /**
     * Reads record_status and disposition for one row id; a missing row or a failing query yields
     * false.
     */
    private boolean canUpdateExistingDriverLogEntryById(long dbRawId)
    {
        boolean success = false;
        Cursor cursor = null;

        try
        {
            String[] whereStringValues = { Long.toString(dbRawId) };
            String[] columnNames = { "record_status",  "disposition"};
            cursor = mDbHelper.getReadableDatabase().query(TABLE_DRIVER_LOG_ENTRIES, columnNames, "id = ? ", whereStringValues, null, null, null);
            if ((cursor != null) && cursor.moveToFirst())
            {
                int recordStatusColumn = cursor.getColumnIndexOrThrow("record_status");
                int dispositionColumn = cursor.getColumnIndexOrThrow("disposition");
                int dispositionValue = cursor.getInt(dispositionColumn);
                int recordStatusValue = cursor.getInt(recordStatusColumn);
                // only a record with disposition 2 or 3 and record status 1 can be updated
                success = (((dispositionValue == 2) || (dispositionValue == 3)) && (recordStatusValue == 1));
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "canUpdateExistingDriverLogEntryById() Exception, dbRawId: " + dbRawId, e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return success;
    }

    /**
     * Returns the first entry rebuilt from the matching row, or null when the id is missing, the
     * row fails to decode, or the query throws.
     */
    @Override
    public IDriverLogEntry getDriverLogEntryById(long id)
    {
        List<IDriverLogEntry> list = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            String[] whereStringValues = { Long.toString(id) };
            cursor = mDbHelper.getReadableDatabase().query(TABLE_DRIVER_LOG_ENTRIES, STANDARD_DRIVER_LOG_ENTRY_COLUMNS, "id = ? ", whereStringValues, null, null, null);
            list = getDriverLogEntriesByCursor(cursor);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getDriverLogEntryById() Exception, driver: " + id, e);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return (list.size() != 0) ? list.get(0) : null;
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntries(Integer[] entryTypes, String driverId, DTDateTime startTimestamp, DTDateTime endTimestamp, int disposition, boolean includeEntriesByStatus, boolean ascending, int limit)
    {
        return getDriverLogEntries(entryTypes, driverId, startTimestamp, false, endTimestamp, false, disposition, includeEntriesByStatus, ascending, limit);
    }

    /**
     * Filters join with AND in this order: driver, start, end, types, disposition, record status.
     * Driver, time and type filters drop out when their input is null or empty, while disposition
     * and record status always add a clause. Rows sort by timestamp, a limit of -1 means no LIMIT,
     * and any exception is logged and yields an empty list.
     */
    private List<IDriverLogEntry> getDriverLogEntries(Integer[] entryTypes,
                                                      String driverId,
                                                      DTDateTime startTimestamp,
                                                      boolean includeStartTimestamp,
                                                      DTDateTime endTimestamp,
                                                      boolean includeEndTimestamp,
                                                      int disposition,
                                                      boolean includeEntriesByStatus,
                                                      boolean ascending,
                                                      int limit)
    {
        List<IDriverLogEntry> list = new ArrayList<>();
        Cursor cursor = null;
        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        try
        {
            StringBuilder whereClause = new StringBuilder();
            List<String> whereStringValues = new ArrayList<>();

            buildDriverIdClause(driverId, whereClause, whereStringValues);
            // The include flags switch each bound between strict and inclusive comparison.
            buildDateClause(startTimestamp, includeStartTimestamp ? ">=" : ">", whereClause, whereStringValues, false);
            buildDateClause(endTimestamp, includeEndTimestamp ? "<=" : "<", whereClause, whereStringValues, false);
            buildEntryTypeClause(entryTypes, whereClause, whereStringValues, true);
            buildDispositionClause(disposition, whereClause, whereStringValues);
            buildRecordStatusClause(includeEntriesByStatus, whereClause, whereStringValues, true);

            String whereClauseValues = (whereClause.length() > 0) ? whereClause.toString() : null;

            String[] stringValues = whereStringValues.isEmpty() ? null : whereStringValues.toArray(new String[0]);

            String sortAscendingItem = ascending ? COLUMN_ORDER_ASC : COLUMN_ORDER_DESC;
            String orderBy = String.format(sortAscendingItem, "timestamp");

            // Any other value, including 0, is passed as the LIMIT text.
            String limitBy = (limit == -1) ? null : String.valueOf(limit);
            cursor = mDbHelper.getReadableDatabase().query(TABLE_DRIVER_LOG_ENTRIES, STANDARD_DRIVER_LOG_ENTRY_COLUMNS, whereClauseValues, stringValues, null, null, orderBy, limitBy);
            list = getDriverLogEntriesByCursor(cursor);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getDriverLogEntries() Exception, driver: " + driverId, e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

        }

        return list;
    }

    /**
     * Same filter order as the driver overload, but a positive serial number replaces the driver
     * filter, so results can span several drivers; a serial of 0 leaves serials unrestricted as
     * well.
     */
    private List<IDriverLogEntry> getDriverLogEntries(Integer[] entryTypes, long serialNumber, DTDateTime startTimestamp, boolean includeStartTimestamp, DTDateTime endTimestamp, boolean includeEndTimestamp, int disposition, boolean includeEntriesByStatus, boolean ascending, int limit)
    {
        List<IDriverLogEntry> list = new ArrayList<>();
        Cursor cursor = null;
        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        try
        {
            StringBuilder whereClause = new StringBuilder();
            List<String> whereStringValues = new ArrayList<>();

            buildSerialNumberClause(serialNumber, whereClause, whereStringValues);
            buildDateClause(startTimestamp, includeStartTimestamp ? ">=" : ">", whereClause, whereStringValues, false);
            buildDateClause(endTimestamp, includeEndTimestamp ? "<=" : "<", whereClause, whereStringValues, false);
            buildEntryTypeClause(entryTypes, whereClause, whereStringValues, true);
            buildDispositionClause(disposition, whereClause, whereStringValues);
            buildRecordStatusClause(includeEntriesByStatus, whereClause, whereStringValues, true);

            String whereClauseValues = (whereClause.length() > 0) ? whereClause.toString() : null;

            String[] stringValues = whereStringValues.isEmpty() ? null : whereStringValues.toArray(new String[0]);

            String sortAscendingItem = ascending ? COLUMN_ORDER_ASC : COLUMN_ORDER_DESC;
            String orderBy = String.format(sortAscendingItem, "timestamp");

            String limitBy = (limit == -1) ? null : String.valueOf(limit);
            cursor = mDbHelper.getReadableDatabase().query(TABLE_DRIVER_LOG_ENTRIES, STANDARD_DRIVER_LOG_ENTRY_COLUMNS, whereClauseValues, stringValues, null, null, orderBy, limitBy);
            list = getDriverLogEntriesByCursor(cursor);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getDriverLogEntries() Exception, Serial Number: " + serialNumber, e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

        }

        return list;
    }

    /**
     * Both filters are optional: with an empty uuidString and driverId the whole table is
     * returned. No disposition or record status filter is applied, so superseded and pending rows
     * sharing the UUID are included, oldest first.
     */
    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByUuid(String driverId, String uuidString)
    {
        List<IDriverLogEntry> list = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            StringBuilder whereClause = new StringBuilder();
            List<String> whereStringValues = new ArrayList<>();

            if (StringUtils.hasContent(uuidString))
            {
                whereClause.append("record_uuid")
                        .append(" = ? ");
                whereStringValues.add(uuidString);
            }

            buildDriverIdClause(driverId, whereClause, whereStringValues);

            String whereClauseValues = (whereClause.length() > 0) ? whereClause.toString() : null;
            String[] stringValues = whereStringValues.isEmpty() ? null : whereStringValues.toArray(new String[0]);
            String orderBy = String.format(COLUMN_ORDER_ASC, "timestamp");

            cursor = mDbHelper.getReadableDatabase().query(TABLE_DRIVER_LOG_ENTRIES, STANDARD_DRIVER_LOG_ENTRY_COLUMNS, whereClauseValues, stringValues, null, null, orderBy, null);
            list = getDriverLogEntriesByCursor(cursor);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getDriverLogEntriesByUuid(): Exception, driver: " + driverId, e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Example: driver "D1" queries "driver_id = ? AND disposition NOT IN (?, ?, ?, ?) AND
     * record_status = ?" with the arguments D1, 4, 5, 9, 10, 1, oldest first and without a limit.
     */
    @Override
    public List<IDriverLogEntry> getDriverLogEntries(String driverId)
    {
        return getDriverLogEntries(driverId, -2);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntries(String driverId, int disposition)
    {
        // Open time range, record status 1 only, ascending, no limit.
        return getDriverLogEntries(null, driverId, null, null, disposition, false, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntries(Integer[] entryTypes, String driverId, int disposition)
    {
        return getDriverLogEntries(entryTypes, driverId, null, null, disposition, false, true, -1);
    }

    /**
     * includeEntriesByStatus true widens the record status filter to every status.
     */
    @Override
    public List<IDriverLogEntry> getDriverLogEntries(Integer[] entryTypes, String driverId, int disposition, boolean includeEntriesByStatus)
    {
        return getDriverLogEntries(entryTypes, driverId, null, null, disposition, includeEntriesByStatus, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByType(int entryType, String driverId)
    {
        Integer[] typeArray = new Integer[] { entryType };

        // Disposition -2 excludes rows with disposition 4, 5, 9 or 10.
        return getDriverLogEntries(typeArray, driverId, null, null, -2, false, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, String driverId)
    {
        return getDriverLogEntries(entryTypes, driverId, null, null, -2, false, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByType(int entryType, DTDateTime beforeTimestamp, String driverId)
    {
        Integer[] typeArray = new Integer[] { entryType };

        // The before bound is exclusive, so an entry stamped exactly at beforeTimestamp is not
        // returned.
        return getDriverLogEntries(typeArray, driverId, null, beforeTimestamp, -2, false, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, DTDateTime beforeTimestamp, String driverId)
    {
        return getDriverLogEntriesByType(entryTypes, null, beforeTimestamp, driverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, DTDateTime afterTimestamp, DTDateTime beforeTimestamp, String driverId)
    {
        // Both bounds are exclusive here; the Inclusive variants below use >= and <=.
        return getDriverLogEntries(entryTypes, driverId, afterTimestamp, beforeTimestamp, -2, false, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, DTDateTime afterTimestamp, DTDateTime beforeTimestamp, String driverId, boolean includeStartTimestamp, boolean includeEndTimestamp)
    {
        return getDriverLogEntries(entryTypes, driverId, afterTimestamp, includeStartTimestamp, beforeTimestamp, includeEndTimestamp, -2, false, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, DTDateTime afterTimestamp, DTDateTime beforeTimestamp, String driverId, boolean includeStartTimestamp, boolean includeEndTimestamp, int disposition)
    {
        return getDriverLogEntries(entryTypes, driverId, afterTimestamp, includeStartTimestamp, beforeTimestamp, includeEndTimestamp, disposition, false, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, DTDateTime afterTimestamp, DTDateTime beforeTimestamp, String driverId, int disposition, boolean includeEntriesByStatus)
    {
        return getDriverLogEntries(entryTypes, driverId, afterTimestamp, beforeTimestamp, disposition, includeEntriesByStatus, true, -1);
    }

    /**
     * The upper bound is the current time from new DTDateTime(), inclusive, with afterTimestamp as
     * an inclusive lower bound; results are newest first.
     */
    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByTypeDesc(Integer[] entryTypes, DTDateTime afterTimestamp, DTDateTime beforeTimestamp, String driverId, int disposition)
    {
        return getDriverLogEntries(entryTypes, driverId, afterTimestamp, true, new DTDateTime(), true, disposition, false, false, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByTypeInclusive(Integer[] entryTypes, DTDateTime afterTimestamp, DTDateTime beforeTimestamp, String driverId, int disposition, boolean includeEntriesByStatus)
    {
        // Both bounds are inclusive; disposition and status filters come from the caller.
        return getDriverLogEntries(entryTypes, driverId, afterTimestamp, true, beforeTimestamp, true, disposition, includeEntriesByStatus, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByTypeInclusive(int entryType, DTDateTime afterTimestamp, DTDateTime beforeTimestamp, String driverId)
    {
        Integer[] typeArray = new Integer[] { entryType };

        return getDriverLogEntries(typeArray, driverId, afterTimestamp, true, beforeTimestamp, true, -2, false, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByTypeInclusive(Integer[] entryTypes, DTDateTime afterTimestamp, DTDateTime beforeTimestamp, String driverId)
    {
        return getDriverLogEntries(entryTypes, driverId, afterTimestamp, true, beforeTimestamp, true, -2, false, true, -1);
    }

    /**
     * Exact disposition match across every driver and record status, with no ORDER BY.
     */
    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByDisposition(int disposition)
    {
        Cursor cursor = null;
        List<IDriverLogEntry> list = new ArrayList<>();

        try
        {
            String[] whereStringValues = { Integer.toString(disposition) };
            cursor = mDbHelper.getReadableDatabase().query(TABLE_DRIVER_LOG_ENTRIES, STANDARD_DRIVER_LOG_ENTRY_COLUMNS,
                    "disposition = ?",
                    whereStringValues, null, null, null, null);
            list = getDriverLogEntriesByCursor(cursor);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getDriverLogEntriesByDisposition(): Exception", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTime(Integer[] entryTypes, DTDateTime startTimestamp, String driverId)
    {
        return getDriverLogEntriesByType(entryTypes, null, startTimestamp, driverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTime(Integer[] entryTypes, DTDateTime afterTimestamp, DTDateTime beforeTimestamp, String driverId)
    {
        return getDriverLogEntriesByType(entryTypes, afterTimestamp, beforeTimestamp, driverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTimeInclusive(Integer[] entryTypes, DTDateTime beforeTimestamp, String driverId)
    {
        // Lower bound open, upper bound inclusive, ascending.
        return getDriverLogEntries(entryTypes, driverId, null, true, beforeTimestamp, true, -2, false, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBySerialNumberBeforeCertainTimeDesc(Integer[] entryTypes, DTDateTime beforeTimestamp, long serialNumber)
    {
        // Filters by serial instead of driver, upper bound exclusive, newest first.
        return getDriverLogEntries(entryTypes, serialNumber, null, false, beforeTimestamp, false, -2, false, false, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTimeDesc(Integer[] entryTypes, DTDateTime beforeTimestamp, String driverId)
    {
        return getDriverLogEntries(entryTypes, driverId, null, false, beforeTimestamp, false, -2, false, false, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesAfterCertainTime(Integer[] entryTypes, DTDateTime startTimestamp, String driverId)
    {
        return getDriverLogEntriesByType(entryTypes, startTimestamp, null, driverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesAfterOrEqualsCertainTime(Integer[] entryTypes, DTDateTime startTimestamp, String driverId)
    {
        // The end bound is null, so includeEndTimestamp has no effect here.
        return getDriverLogEntries(entryTypes, driverId, startTimestamp, true, null, false, -2, false, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesAfterCertainTimeInclusive(Integer[] entryTypes, DTDateTime startTimestamp, String driverId)
    {
        return getDriverLogEntries(entryTypes, driverId, startTimestamp, true, null, true, -2, false, true, -1);
    }

    /**
     * Descending sort with LIMIT 1 yields the newest match. Example: type 41 rows at 100, 200 and
     * 300 with beforeTime 200 return the row at 200.
     */
    @Override
    public IDriverLogEntry getLastDriverLogEntryBeforeOrEqualsCertainTime(int entryType, DTDateTime beforeTime, String driverId)
    {
        List<IDriverLogEntry> list = getDriverLogEntries(new Integer[] { entryType }, driverId, null, false, beforeTime, true, -2, false, false, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntryBeforeCertainTime(int entryType, DTDateTime afterTime, DTDateTime beforeTime, String driverId, int disposition, boolean includeEntriesByStatus)
    {
        // Exclusive bounds and newest first, so the row returned is the latest strictly inside the
        // range.
        List<IDriverLogEntry> list = getDriverLogEntries(new Integer[] { entryType }, driverId, afterTime, beforeTime, disposition, includeEntriesByStatus, false, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntryBeforeCertainTimeInclusive(int entryType, DTDateTime afterTime, DTDateTime beforeTime, String driverId, int disposition, boolean includeEntriesByStatus)
    {
        List<IDriverLogEntry> list = getDriverLogEntries(new Integer[] { entryType }, driverId, afterTime, true, beforeTime, true, disposition, includeEntriesByStatus, false, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public IDriverLogEntry getFirstDriverLogEntryBeforeCertainTimeInclusive(int entryType, DTDateTime afterTime, DTDateTime beforeTime, String driverId, int disposition, boolean includeEntriesByStatus)
    {
        // Ascending with LIMIT 1, so this returns the earliest match inside the inclusive range.
        List<IDriverLogEntry> list = getDriverLogEntries(new Integer[] { entryType }, driverId, afterTime, true, beforeTime, true, disposition, includeEntriesByStatus, true, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntryBeforeCertainTime(int entryType, DTDateTime afterTime, DTDateTime beforeTime, String driverId)
    {
        // Defaults to disposition -2 and record status 1 only.
        return getLastDriverLogEntryBeforeCertainTime(entryType, afterTime, beforeTime, driverId, -2, false);
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntryBeforeCertainTimeInclusive(int entryType, DTDateTime afterTime, DTDateTime beforeTime, String driverId)
    {
        return getLastDriverLogEntryBeforeCertainTimeInclusive(entryType, afterTime, beforeTime, driverId, -2, false);
    }

    @Override
    public IDriverLogEntry getFirstDriverLogEntryBeforeCertainTimeInclusive(int entryType, DTDateTime afterTime, DTDateTime beforeTime, String driverId)
    {
        return getFirstDriverLogEntryBeforeCertainTimeInclusive(entryType, afterTime, beforeTime, driverId, -2, false);
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntryBeforeCertainTime(Integer[] entryTypes, DTDateTime afterTime, DTDateTime beforeTime, String driverId)
    {
        List<IDriverLogEntry> list = getDriverLogEntries(entryTypes, driverId, afterTime, beforeTime, -2, false, false, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public IDriverLogEntry getFirstDriverLogEntryAfterCertainTime(int entryType, DTDateTime afterTime, String driverId)
    {
        // The lower bound is exclusive and the end is open, ascending with LIMIT 1, so this is the
        // first entry strictly after afterTime.
        List<IDriverLogEntry> list = getDriverLogEntries(new Integer[] { entryType }, driverId, afterTime, null, -2, false, true, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesAtCertainTime(String driverId, int entryType, DTDateTime atTime)
    {
        return getDriverLogEntriesAtCertainTime(driverId, entryType, atTime, false);
    }

    /**
     * Matches one exact timestamp and type. There is no disposition filter; with
     * includeEntriesByStatus true no record status clause is added, otherwise only status 1
     * matches. A null atTime drops the time filter, so every entry of that type for the driver is
     * returned.
     */
    @Override
    public List<IDriverLogEntry> getDriverLogEntriesAtCertainTime(String driverId, int entryType, DTDateTime atTime, boolean includeEntriesByStatus)
    {
        Cursor cursor = null;
        List<IDriverLogEntry> list = new ArrayList<>();

        try
        {
            StringBuilder whereClause = new StringBuilder();
            List<String> whereStringValues = new ArrayList<>();

            buildDriverIdClause(driverId, whereClause, whereStringValues);
            buildDateClause(atTime, "=", whereClause, whereStringValues, false);
            buildEntryTypeClause(new Integer[] { entryType }, whereClause, whereStringValues, true);
            buildRecordStatusClause(includeEntriesByStatus, whereClause, whereStringValues, false);

            // The type clause is always present, so the WHERE text is never empty here.
            String whereClauseValues = whereClause.toString();
            String[] stringValues = whereStringValues.toArray(new String[0]);

            String orderBy = String.format(COLUMN_ORDER_ASC, "timestamp");

            cursor = mDbHelper.getReadableDatabase().query(TABLE_DRIVER_LOG_ENTRIES, STANDARD_DRIVER_LOG_ENTRY_COLUMNS, whereClauseValues, stringValues, null, null, orderBy);
            list = getDriverLogEntriesByCursor(cursor);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getDriverLogEntriesAtCertainTime(): Exception, driver: " + driverId, e);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }

        }

        return list;
    }

    /**
     * Deletes the driver's rows that match the disposition filter and, when given, the event
     * types, inside its own transaction, nested when one is open. An empty type array adds no type
     * filter and an empty driverId deletes across every driver.
     */
    private void removeDriverLogEntries(String driverId, int disposition, Integer[] eventTypeArray)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try
        {
            List<String> whereStringValues = new ArrayList<>();
            StringBuilder whereClause = new StringBuilder();
            buildDispositionClause(disposition, whereClause, whereStringValues);
            buildDriverIdClause(driverId, whereClause, whereStringValues);
            buildEntryTypeClause(eventTypeArray, whereClause, whereStringValues, true);

            db.beginTransaction();
            db.delete
                    (
                            TABLE_DRIVER_LOG_ENTRIES,
                            whereClause.toString(),
                            whereStringValues.toArray(new String[0])
                    );
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            StringBuilder entryTypeStringBuilder = new StringBuilder();
            if (eventTypeArray != null)
            {
                for (Integer entryType : eventTypeArray)
                {
                    entryTypeStringBuilder.append(entryType.intValue()).append(" ");
                }
            }

            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "removeDriverLogEntries(): Exception: driver ID: %1$s, disposition: %2$d, entryTypes: %3$s",
                    StringUtils.isEmpty(driverId) ? "null" : driverId, disposition, entryTypeStringBuilder),
                    ex);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes rows older than the cutoff across every driver, except rows with disposition 1 or 6,
     * rows of event type 46, and, for each of types 41, 64, 46, 106, 62 and 108, each driver's
     * latest row before the cutoff. Example: with cutoff 1000, a driver's type 41 rows at 500 and
     * 800 with disposition 2 lose only the one at 500.
     */
    @Override
    public void removeAgedDriverLogEntries(DTDateTime cutoffTime)
    {
        if (cutoffTime == null)
        {
            return;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();

        try
        {
            StringBuilder whereClause = new StringBuilder();
            List<String> whereStringValues = new ArrayList<>();

            // get the list of matching records for deletion
            whereClause.append("disposition NOT IN (?, ?)");
            whereStringValues.add(Integer.toString(1));
            whereStringValues.add(Integer.toString(6));

            whereClause.append(" AND event_type != ?");
            whereStringValues.add(Integer.toString(46));

            // Appends " AND timestamp < ? " with the cutoff milliseconds, so rows stamped exactly
            // at the cutoff are kept.
            buildDateClause(cutoffTime, "<", whereClause, whereStringValues, false);
            String cutoffTimeValue = Long.toString(cutoffTime.getTime());

            // keeps, per driver, the latest entry before the cutoff of the given event type
            String keepLatestClause = String.format(
                    " AND %1$s NOT IN (SELECT %1$s FROM %2$s WHERE %3$s < ? AND %4$s = ? GROUP BY %5$s HAVING %3$s = max(%3$s))",
                    "id",
                    TABLE_DRIVER_LOG_ENTRIES,
                    "timestamp",
                    "event_type",
                    "driver_id");

            whereClause.append(keepLatestClause);
            // Each keep clause consumes two arguments in placeholder order: the cutoff first, then
            // the event type.
            whereStringValues.add(cutoffTimeValue);
            whereStringValues.add(Integer.toString(41));

            whereClause.append(keepLatestClause);
            whereStringValues.add(cutoffTimeValue);
            whereStringValues.add(Integer.toString(64));

            whereClause.append(keepLatestClause);
            whereStringValues.add(cutoffTimeValue);
            whereStringValues.add(Integer.toString(46));

            whereClause.append(keepLatestClause);
            whereStringValues.add(cutoffTimeValue);
            whereStringValues.add(Integer.toString(106));

            whereClause.append(keepLatestClause);
            whereStringValues.add(cutoffTimeValue);
            whereStringValues.add(Integer.toString(62));

            whereClause.append(keepLatestClause);
            whereStringValues.add(cutoffTimeValue);
            whereStringValues.add(Integer.toString(108));

            int deletionCount = db.delete
                    (
                            TABLE_DRIVER_LOG_ENTRIES,
                            whereClause.toString(),
                            whereStringValues.toArray(new String[0])
                    );

            Logger.get().v(LOG_TAG, String.format(
                    Locale.US,
                    "removeAgedDriverLogEntries(): %1$d records deleted prior to %2$s",
                    deletionCount,
                    cutoffTime.toUniversalString()));

            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            Logger.get().w(LOG_TAG, "removeAgedDriverLogEntries(): Exception", ex);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes the driver's rows whose disposition is in the array and returns the number deleted,
     * or 0 when the delete throws. The array must be non-null and non-empty, because the IN list
     * is closed only when its last element is written. An empty driverId removes matching rows for
     * every driver.
     */
    @Override
    public int removeAllDriverLogEntries(String driverId, Integer[] dispositionArray)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        StringBuilder whereClause = new StringBuilder();
        List<String> whereStringValues = new ArrayList<>();

        whereClause.append("disposition")
                .append(" IN (");
        // Example: {2, 3} gives "disposition IN (?,?) " with the arguments "2" and "3".
        for (int i = 0; i < dispositionArray.length; i++)
        {
            whereClause.append((i == dispositionArray.length-1) ? "?) " : "?,");
            whereStringValues.add(Integer.toString(dispositionArray[i]));
        }

        buildDriverIdClause(driverId, whereClause, whereStringValues);

        int deletionCount = 0;

        db.beginTransaction();

        try
        {
            deletionCount = db.delete
                    (
                            TABLE_DRIVER_LOG_ENTRIES,
                            whereClause.toString(),
                            whereStringValues.toArray(new String[0])
                    );

            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            StringBuilder entryTypeStringBuilder = new StringBuilder();
            for(Integer dispositionValue : dispositionArray)
            {
                entryTypeStringBuilder.append(dispositionValue.intValue()).append(" ");
            }

            Logger.get().w(LOG_TAG, String.format(
                            Locale.US,
                            "removeAllDriverLogEntries(): Exception: driver ID: %1$s, dispositions: %2$s",
                            StringUtils.isEmpty(driverId) ? "null" : driverId,
                            entryTypeStringBuilder),
                            ex);
        }
        finally
        {
            db.endTransaction();
        }

        return deletionCount;
    }

    @Override
    public int removeAllDriverLogEntries(String driverId, boolean includeLocal)
    {
        // Removes dispositions 2 through 10, plus 1 when includeLocal is set; rows with any other
        // disposition, such as 0, are never removed.
        ArrayList<Integer> dispositionTypes = new ArrayList<Integer>();
        dispositionTypes.add(2);
        dispositionTypes.add(3);
        dispositionTypes.add(4);
        dispositionTypes.add(5);
        dispositionTypes.add(6);
        dispositionTypes.add(7);
        dispositionTypes.add(8);
        dispositionTypes.add(9);
        dispositionTypes.add(10);

        if(includeLocal)
        {
            dispositionTypes.add(1);
        }

        return removeAllDriverLogEntries(driverId, dispositionTypes.toArray(new Integer[0]));
    }

    // removes the OBC entries of the driver with the given disposition
    @Override
    public void removeAllObcEntries(String driverId, int disposition)
    {
        // A null type array adds no exclusion, so every type matching driver and disposition is
        // deleted.
        removeAllObcEntries(driverId, disposition, null);
    }

    // removes the OBC entries of the driver with the given disposition, except the given event types
    @Override
    public void removeAllObcEntries(String driverId, int disposition, Integer[] eventTypes)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        StringBuilder whereClause = new StringBuilder();
        ArrayList<String> whereStringValues = new ArrayList<String>();

        db.beginTransaction();

        try
        {
            buildDriverIdClause(driverId, whereClause, whereStringValues);
            buildDispositionClause(disposition, whereClause, whereStringValues);
            // isIncludedParamOn is false, so the listed types are spared through NOT IN.
            buildEntryTypeClause(eventTypes, whereClause, whereStringValues, false);

            db.delete
                    (
                            TABLE_OBC_ENTRIES,
                            whereClause.toString(),
                            whereStringValues.toArray(new String[0])
                    );

            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            Logger.get().w(LOG_TAG, String.format(
                    Locale.US,
                    "removeAllObcEntries(): Exception: driver ID: %1$s, disposition: %2$d",
                    StringUtils.isEmpty(driverId) ? "null" : driverId,
                    disposition),
                    ex);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Each disposition is removed by its own call and transaction; outside a caller's transaction,
     * a failure in a later call leaves the earlier deletions committed.
     */
    @Override
    public void removeAllObcEntries(String driverId, boolean includeLocal)
    {
        if (includeLocal)
        {
            removeAllObcEntries(driverId, 1);
        }
        removeAllObcEntries(driverId, 2);
        removeAllObcEntries(driverId, 3);
        removeAllObcEntries(driverId, 8);
    }

    // returns whether an edited entry was added
    @Override
    public boolean replaceDriverLogEntriesFromHost(String driverId, List<IDriverLogEntry> events)
    {
        // First deletes the driver's rows with disposition 3 and then 2 for the replaceable types,
        // then walks the host list. Edited entries that pass the approval check are inserted with
        // disposition 5 unless a matching edit is already stored; other entries are inserted with
        // disposition 3 or update an existing updatable row. All of this runs in one transaction
        // that the helper calls join or nest into, so any exception rolls the whole replacement
        // back.
        boolean newEvent = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();

        try
        {
            // Host settings come from the driver's HOS module; in ELD host mode types 41, 43 and
            // 48 are also replaced wholesale.
            boolean eldHostMode = Config.getInstance().getHosModule(driverId).isEldHostMode();
            List<Integer> typeList = new ArrayList<>(Arrays.asList(40, 44, 71, 62, 72));

            if(eldHostMode)
            {
                typeList.add(41);
                typeList.add(43);
                typeList.add(48);
            }

            Integer[] eventTypeArray = typeList.toArray(new Integer[0]);

            removeDriverLogEntries(driverId, 3, eventTypeArray);
            removeDriverLogEntries(driverId, 2, eventTypeArray);

            Iterator<IDriverLogEntry> iterator = events.iterator();
            while (iterator.hasNext())
            {
                IDriverLogEntry entry = iterator.next();
                boolean entryHandled = false;

                if (entry instanceof IDriverLogEntryEdit)
                {
                    IDriverLogEntryEdit entryEdit = (IDriverLogEntryEdit)entry;
                    boolean editedOrDeleted = entryEdit.isEdited();
                    // For dual-approval entries, an edit counts only when the approval value read
                    // with argument 1 is 0 or 3; any other value sends the entry down the
                    // non-edited path.
                    if(editedOrDeleted && (entryEdit instanceof IDualDriverApproval))
                    {
                        IDualDriverApproval dualDriverApproval = (IDualDriverApproval)entryEdit;
                        int ddaDriverApproval = dualDriverApproval.getDdaDriverApproval(1);
                        editedOrDeleted = ((ddaDriverApproval == 0)
                                        || (ddaDriverApproval == 3));
                    }

                    if(editedOrDeleted)
                    {
                        // an edited entry already stored with the same UUID is skipped
                        boolean entryExists = (checkAndGetDbRawIdIfExistsWithUuid(driverId, entry) != -1);
                        if(!entryExists)
                        {
                            // newEvent turns true only for an edit that was not stored yet, so
                            // repeated syncs of the same edit report false.
                            newEvent = true;

                            // Deleted edits keep their record sequence; the others advance it
                            // before the bytes are serialized.
                            if(!entryEdit.isDeleted() && (entry instanceof IRecordSequenceEdit))
                            {
                                IRecordSequenceEdit sequenceEdit = (IRecordSequenceEdit)entry;
                                sequenceEdit.nextRecordSequence();
                            }

                            // Check data is computed after the sequence advance, so it reflects
                            // the entry's final state just before insertion.
                            if (entry instanceof IEventCheckDataEdit)
                            {
                                ((IEventCheckDataEdit) entry).calculateEventCheckData();
                            }

                            addDriverLogEntry(entry, driverId, 5);
                        }
                        // Marked handled even when the edit already existed, so a known edit never
                        // falls through to the insert or update path below.
                        entryHandled = true;
                    }
                }

                if(!entryHandled)
                {
                    // The lookup runs before any remark cleanup, using the key rules chosen by
                    // event type in checkAndGetDbRawIdIfExistsForNonEdited.
                    long existingRawId = checkAndGetDbRawIdIfExistsForNonEdited(driverId, entry);

                    if(entry.getEventType() == 45)
                    {
                        IRemarkDriverLogEntry remarkEntry = (IRemarkDriverLogEntry)entry;
                        // For a remark of type 7, stored remarks sharing its UUID with subtype 100
                        // or 101 are deleted by row id before the incoming entry is written.
                        if(remarkEntry.getRemarkType() == 7)
                        {
                            UUID uuid = ((IRemarkDriverLogEntryEdit)remarkEntry).getRecordUuid();
                            List<IDriverLogEntry> entryList = getDriverLogEntriesByUuid(driverId, uuid.toString());

                            for(IDriverLogEntry editedEntry : entryList)
                            {
                                if(editedEntry instanceof RemarkDriverLogEntry)
                                {
                                    IRemarkDriverLogEntry editedRemark = (IRemarkDriverLogEntry)editedEntry;
                                    UUID editedUuid = ((IRemarkDriverLogEntryEdit)editedRemark).getRecordUuid();
                                    if(uuid.equals(editedUuid))
                                    {
                                        int subType = editedRemark.getRemarkSubType();
                                        if((subType == 100) || (subType == 101))
                                        {
                                            removeDriverLogEntryByDbRawId(editedRemark.getDbRawId());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(existingRawId == -1)
                    {
                        // Unknown entries are inserted with disposition 3.
                        addDriverLogEntry(entry, driverId, 3);
                    }
                    else
                    {
                        // An existing row is overwritten only when it has disposition 2 or 3 and
                        // record status 1; otherwise the host copy is dropped and the stored row
                        // stays as is.
                        boolean canUpdate = canUpdateExistingDriverLogEntryById(existingRawId);
                        if(canUpdate)
                        {
                            final String[] columnNames = { "timestamp",
                                                           "edit_action",
                                                           "record_status",
                                                           "raw_event",
                                                           "raw_event_extra" };
                            // Only timestamp, edit fields and the raw bytes are rewritten; the row
                            // keeps its disposition, driver, location and serial columns.
                            updateDriverLogEntry(entry, existingRawId, columnNames);
                        }
                    }
                }
            }

            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            Logger.get().w(LOG_TAG, "replaceDriverLogEntriesFromHost(): Exception", ex);
        }
        finally
        {
            db.endTransaction();
        }
        return newEvent;
    }

    @Override
    public void replaceEngineOnOffDriverLogEntriesFromHost(List<IDriverLogEntry> events)
    {
        // Replaces every disposition 2 row stored under the driver ID "-998" with the incoming
        // list, each inserted with disposition 2, inside one transaction that rolls back on any
        // exception.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();

        try
        {
            // the event type list is empty, so no event type filter is applied
            removeDriverLogEntries("-998", 2, new ArrayList<Integer>(65).toArray(new Integer[0]));

            Iterator<IDriverLogEntry> iterator = events.iterator();
            while (iterator.hasNext())
            {
                IDriverLogEntry entry = iterator.next();
                // Each entry must implement IEldEnginePowerUpDownData; a failed cast throws and
                // rolls back the whole replacement.
                IEldEnginePowerUpDownData engineEntry = (IEldEnginePowerUpDownData) entry;
                addDriverLogEntry(entry, "-998", 2);
            }
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            Logger.get().w(LOG_TAG, "replaceEngineOnOffDriverLogEntriesFromHost(): Exception", ex);
        }
        finally
        {
            db.endTransaction();
        }
    }

    private long checkAndGetDbRawIdIfExistsForNonEdited(String driverId, IDriverLogEntry entry)
    {
        long foundRawId = -1;

        // Picks how an incoming non-edited entry is matched: by UUID and edited time, by
        // type-specific keys at the same timestamp, or not at all.
        switch (entry.getEventType())
        {
            // These are the base types that replaceDriverLogEntriesFromHost deletes for
            // dispositions 2 and 3 before it walks the list, so no lookup is done and they are
            // always inserted.
            case 40:
            case 44:
            case 62:
            case 71:
            case 72:
                break;

            case 41:
            case 42:
            case 43:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 68:
                foundRawId = checkAndGetDbRawIdIfExistsWithUuid(driverId, entry);
                break;

            default:
                foundRawId = checkAndGetDbRawIdIfExistsWithNonUuid(driverId, entry);
                break;
        }
        return foundRawId;
    }

    /**
     * Looks up the driver's rows sharing the entry's UUID and returns the first whose edited time
     * equals the entry's. The record status must also match, unless status checking is off, which
     * happens in AOBRD host mode or in mixed host mode with a non-ELD linked vehicle. Entries
     * without edit data return -1.
     */
    private long checkAndGetDbRawIdIfExistsWithUuid(String driverId, IDriverLogEntry entry)
    {
        long foundRawId = -1;

        if (entry instanceof IDriverLogEntryEdit)
        {
            IDriverLogEntryEdit entryEdit = (IDriverLogEntryEdit) entry;
            List<IDriverLogEntry> list = getDriverLogEntriesByUuid(driverId, entryEdit.getRecordUuid().toString());

            HOSModule hosModule = Config.getInstance().getHosModule();
            boolean aobrdMode = hosModule.isAobrdHostMode();
            boolean mixedMode = hosModule.isMixedHostMode();
            boolean examineRecordStatus = (!aobrdMode) && (!(mixedMode && !VehicleApplication.getLinkedObc().isEldVehicle()));

            Iterator<IDriverLogEntry> iterator = list.iterator();

            while (iterator.hasNext())
            {
                IDriverLogEntry existingEntry = iterator.next();
                // The cast requires every stored row with this UUID to implement
                // IDriverLogEntryEdit; a failure propagates to the caller.
                IDriverLogEntryEdit existingEntryEdit = (IDriverLogEntryEdit) existingEntry;

                if ((existingEntryEdit.getEditedTime().isEq(entryEdit.getEditedTime())) &&
                        ((existingEntryEdit.getRecordStatus() == entry.getRecordStatus()) || !examineRecordStatus))
                {
                    foundRawId = existingEntry.getDbRawId();
                    break;
                }
            }
        }
        return foundRawId;
    }

    /**
     * Loads the driver's rows of the same type at the exact same timestamp (record status 1 only)
     * and compares a type-specific key: the certification date for 69, event code and sequence id
     * for 64, 65, 67, 105 and 106, and the malfunction code for 66. Any other type returns -1
     * without comparing.
     */
    private long checkAndGetDbRawIdIfExistsWithNonUuid(String driverId, IDriverLogEntry entry)
    {
        long foundRawId = -1;
        List<IDriverLogEntry> list = getDriverLogEntriesAtCertainTime(driverId, entry.getEventType(), entry.getTimestamp());

        switch (entry.getEventType())
        {
            case 69:
            {
                ICertificationOfRecordsDriverLogEntry newEntry = (ICertificationOfRecordsDriverLogEntry) entry;

                Iterator<IDriverLogEntry> iterator = list.iterator();
                while (iterator.hasNext())
                {
                    IDriverLogEntry existingEntry = iterator.next();
                    final ICertificationOfRecordsDriverLogEntry candidateEntry =
                            (ICertificationOfRecordsDriverLogEntry) existingEntry;
                    if (newEntry.getLocalCertificationDate().isEq(candidateEntry.getLocalCertificationDate()))
                    {
                        foundRawId = existingEntry.getDbRawId();
                        break;
                    }
                }
            }
            break;

            case 64:
            case 65:
            case 67:
            case 105:
            case 106:
            {
                IEldData newEntry = (IEldData) entry;

                Iterator<IDriverLogEntry> iterator = list.iterator();
                while (iterator.hasNext())
                {
                    IDriverLogEntry existingEntry = iterator.next();
                    final IEldData candidateEntry = (IEldData) existingEntry;
                    if ((newEntry.getEventCode() == candidateEntry.getEventCode()) &&
                            (newEntry.getSequenceId() == candidateEntry.getSequenceId()))
                    {
                        foundRawId = existingEntry.getDbRawId();
                        break;
                    }
                }
            }
            break;

            case 66:
            {
                IDiagnosticMalfunctionDriverLogEntry newEntry = (IDiagnosticMalfunctionDriverLogEntry) entry;

                Iterator<IDriverLogEntry> iterator = list.iterator();
                while (iterator.hasNext())
                {
                    IDriverLogEntry existingEntry = iterator.next();
                    final IDiagnosticMalfunctionDriverLogEntry candidateEntry =
                            (IDiagnosticMalfunctionDriverLogEntry) existingEntry;
                    if (newEntry.getDiagnosticMalfunctionCode() == candidateEntry.getDiagnosticMalfunctionCode())
                    {
                        foundRawId = existingEntry.getDbRawId();
                        break;
                    }
                }
            }
            break;

            default:
                break;
        }
        return foundRawId;
    }

    @Override
    public List<String> getDriverLogAndObcEntryDriverList(int disposition)
    {
        // Returns each driver ID that has at least one row with exactly this disposition in either
        // table. UNION ALL keeps duplicates and the outer DISTINCT collapses them, so "D1" present
        // in both tables appears once.
        Cursor cursor = null;
        List<String> list = new ArrayList<>();

        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String[] subQueryStrings = new String[2];

            // The disposition is formatted into the SQL as a decimal with Locale.US rather than
            // bound, which is safe because it is an int.
            subQueryStrings[0] = String.format(Locale.US,
                    "SELECT DISTINCT %1$s FROM %2$s WHERE %3$s = %4$d",
                    "driver_id", TABLE_DRIVER_LOG_ENTRIES, "disposition",  disposition);

            subQueryStrings[1] = String.format(Locale.US,
                    "SELECT DISTINCT %1$s FROM %2$s WHERE %3$s = %4$d",
                    "driver_id", TABLE_OBC_ENTRIES, "disposition", disposition);

            String rawQueryString = String.format( Locale.US,
                    "SELECT DISTINCT * FROM (%1$s UNION ALL %2$s);",
                    (Object[])subQueryStrings);

            cursor = db.rawQuery(rawQueryString, null);
            while(cursor.moveToNext())
            {
                int columnIndex = cursor.getColumnIndexOrThrow("driver_id");
                list.add(cursor.getString(columnIndex));
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getDriverLogAndObcEntryDriverList(): Exception", e);
        }
        finally
        {
            try
            {
                if(cursor != null)
                {
                    cursor.close();
                }
            }
            catch (Exception e)
            {
                Logger.get().w(LOG_TAG, "getDriverLogAndObcEntryDriverList(): Exception", e);
            }
        }

        return list;
    }

    // gets all records by driver ID
    @Override
    public List<EntryStorageRecord> getDriverLogAndObcEntryRecordsByDriver(String driverId, int disposition, int limit)
    {
        Cursor cursor = null;
        List<EntryStorageRecord> list = new ArrayList<>();

        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String[] subQueryStrings = new String[2];

            // Each subquery adds a constant category column (0 for driver log rows, 1 for relay
            // rows), so both tables yield the same five columns for UNION ALL; disposition is
            // formatted in and the driver ID is bound once per subquery.
            subQueryStrings[0] = String.format(Locale.US,
                    "SELECT %1$s, %2$s as %3$s, %4$s, %5$s, %6$s FROM %7$s WHERE %8$s = %9$d AND %10$s = ?",
                    "id", 0, ENTRY_TEMP_COLUMN_EVENT_CATEGORY, "timestamp", "event_type", "raw_event", TABLE_DRIVER_LOG_ENTRIES,
                    "disposition", disposition, "driver_id");

            subQueryStrings[1] = String.format(Locale.US,
                    "SELECT %1$s, %2$s as %3$s, %4$s, %5$s, %6$s FROM %7$s WHERE %8$s = %9$d AND %10$s = ?",
                    "id", 1, ENTRY_TEMP_COLUMN_EVENT_CATEGORY, "timestamp", "event_type", "raw_event", TABLE_OBC_ENTRIES,
                    "disposition", disposition, "driver_id");

            // Both tables are merged, sorted by timestamp and cut by one LIMIT; a negative limit
            // such as -1 means no limit in SQLite.
            String rawQueryString = String.format( Locale.US,
                    "SELECT * FROM (%1$s UNION ALL %2$s) ORDER BY %3$s ASC LIMIT %4$d;",
                    subQueryStrings[0], subQueryStrings[1], "timestamp", limit);

            // String.valueOf turns a null driverId into the text "null", so it then matches only
            // rows whose driver_id is literally that string.
            String driverIdArg = String.valueOf(driverId);
            cursor = db.rawQuery(rawQueryString, new String[] { driverIdArg, driverIdArg });
            while(cursor.moveToNext())
            {
                long entryId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                byte[] rawEntryBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("raw_event"));
                int entryCategory = cursor.getInt(cursor.getColumnIndexOrThrow(ENTRY_TEMP_COLUMN_EVENT_CATEGORY));
                long entryTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                int entryType = cursor.getInt(cursor.getColumnIndexOrThrow("event_type"));
                EntryStorageRecord record = new EntryStorageRecord(driverId, entryId, rawEntryBytes, entryCategory, entryTimestamp, entryType);
                list.add(record);
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getDriverLogAndObcEntryRecordsByDriver(): Exception, driver: " + driverId, e);
        }
        finally
        {
            try
            {
                if(cursor != null)
                {
                    cursor.close();
                }
            }
            catch (Exception e)
            {
                Logger.get().w(LOG_TAG, "getDriverLogAndObcEntryRecordsByDriver(): Exception, driver: " + driverId, e);
            }
        }

        return list;
    }

    // gets all records by driver ID
    @Override
    public List<EntryStorageRecord> getObcEntryRecordsByDriver(String driverId, int disposition, int limit)
    {
        // Reads relay rows with this exact disposition and optional driver, sorted by event_number
        // and then timestamp, both ascending; the limit is always passed, so -1 means no limit.
        Cursor cursor = null;
        List<EntryStorageRecord> list = new ArrayList<>();

        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String whereClause;
            String[] whereStringValues;
            String[] columnNames = { "id", "driver_id", "event_type", "raw_event", "timestamp" };
            String orderByString;
            String limitString;

            StringBuilder whereClauseBuilder = new StringBuilder();
            List<String> whereStringBuilder = new ArrayList<>();

            whereClauseBuilder.append("disposition = ? ");
            whereStringBuilder.add(Integer.toString(disposition));

            if (StringUtils.hasContent(driverId))
            {
                whereClauseBuilder
                        .append(" AND ")
                        .append("driver_id")
                        .append(" = ? ");
                whereStringBuilder.add(driverId);
            }

            whereClause = whereClauseBuilder.toString();
            whereStringValues = whereStringBuilder.toArray(new String[0]);

            orderByString = String.format("%1$s, %2$s ASC", "event_number", "timestamp");

            limitString = Integer.toString(limit);

            cursor = db.query(TABLE_OBC_ENTRIES, columnNames, whereClause, whereStringValues, null, null, orderByString, limitString);

            while(cursor.moveToNext())
            {
                EntryStorageRecord entryRecord;
                long entryId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                String cursorDriverId = cursor.getString(cursor.getColumnIndexOrThrow("driver_id"));
                byte[] rawEntryBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("raw_event"));
                long entryTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                int entryType = cursor.getInt(cursor.getColumnIndexOrThrow("event_type"));
                // Records from this table are tagged with category 10 rather than the 0 and 1 used
                // in getDriverLogAndObcEntryRecordsByDriver.
                entryRecord = new EntryStorageRecord(cursorDriverId, entryId, rawEntryBytes, 10, entryTimestamp, entryType);
                list.add(entryRecord);
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getObcEntryRecordsByDriver(): Exception", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    // gets all records by disposition
    @Override
    public List<Long> getObcEntriesRawIdList(int disposition)
    {
        // Returns relay row ids with exactly this disposition for every driver, ordered by
        // event_number and then timestamp.
        Cursor cursor = null;
        List<Long> list = new ArrayList<>();

        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            StringBuilder whereClauseBuilder = new StringBuilder();
            List<String> whereStringBuilder = new ArrayList<>();
            String whereClause;
            String[] whereStringValues;
            String[] columnNames = { "id" };
            String orderByString;

            whereClauseBuilder.append("disposition = ? ");
            whereStringBuilder.add(Integer.toString(disposition));

            whereClause = whereClauseBuilder.toString();
            whereStringValues = whereStringBuilder.toArray(new String[0]);

            orderByString = String.format("%1$s, %2$s ASC", "event_number", "timestamp");

            cursor = db.query(TABLE_OBC_ENTRIES, columnNames, whereClause, whereStringValues, null, null, orderByString, null);

            while(cursor.moveToNext())
            {
                list.add(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getObcEntryRecordsByDriver(): Exception", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns the id of the first relay row matching every key field and the disposition filter,
     * or -1 on no match or on exceptions.
     */
    private long getObcEntryRawId(String driverId, long entryTimestamp, int entryType, long eventNumber, long serialNumber, int disposition)
    {
        if (StringUtils.isEmpty(driverId))
        {
            // Returning early here guarantees the driver clause is present, which the " AND "
            // prefixes below depend on.
            return -1;
        }

        Cursor cursor = null;
        long rowId = -1;

        try
        {
            StringBuilder whereClause = new StringBuilder();
            List<String> whereStringValues = new ArrayList<>();

            buildDriverIdClause(driverId, whereClause, whereStringValues);

            whereClause.append(" AND ").append("timestamp").append(" = ? ");
            whereStringValues.add(Long.toString(entryTimestamp));

            buildEntryTypeClause(new Integer[] { entryType }, whereClause, whereStringValues, true);

            whereClause.append(" AND ").append("event_number").append(" = ? ");
            whereStringValues.add(Long.toString(eventNumber));

            whereClause.append(" AND ").append("relay_serial_number").append(" = ? ");
            whereStringValues.add(Long.toString(serialNumber));

            // A negative disposition turns into an exclusion filter; addObcEntryIfAbsent passes -1
            // to ignore only dispositions 9 and 10.
            buildDispositionClause(disposition, whereClause, whereStringValues);

            cursor = mDbHelper.getReadableDatabase().query(TABLE_OBC_ENTRIES, new String[] { "id" }, whereClause.toString(), whereStringValues.toArray(new String[0]), null, null, null, null);

            if ((cursor != null) && cursor.moveToFirst())
            {
                rowId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getObcEntryRawId(): Exception", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return rowId;
    }

    @Override
    public List<EntryStorageRecord> getObcEntryRecordsByType(Integer[] entryTypes, String driverId)
    {
        return getObcEntryRecordsByType(entryTypes, driverId, null, null);
    }

    @Override
    public List<EntryStorageRecord> getObcEntryRecordsByTypeDesc(Integer[] entryTypes, String driverId)
    {
        return getObcEntryRecordsByType(entryTypes, driverId, null, null, false);
    }

    @Override
    public List<EntryStorageRecord> getObcEntryRecordsByType(Integer[] entryTypes, String driverId, DTDateTime afterTimestamp, DTDateTime beforeTimeStamp)
    {
        return getObcEntryRecordsByType(entryTypes, driverId, afterTimestamp, beforeTimeStamp, true);
    }

    // gets all records by specific entry type
    private List<EntryStorageRecord> getObcEntryRecordsByType(Integer[] entryTypes, String driverId, DTDateTime afterTimestamp, DTDateTime beforeTimeStamp, boolean ascending)
    {
        // Results sort by event_number ascending; the direction flag applies only to timestamp,
        // because a bare ORDER BY term defaults to ASC.
        List<EntryStorageRecord> recordList = new ArrayList<EntryStorageRecord>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        StringBuilder whereClauseBuilder = new StringBuilder();
        List<String> whereStringArgBuilder = new ArrayList<String>();
        String[] columnNames = new String[] { "id", "driver_id", "event_type", "raw_event", "timestamp" };

        buildWhereClause(whereClauseBuilder, whereStringArgBuilder, entryTypes, driverId, afterTimestamp, beforeTimeStamp);

        String orderByString = String.format("%1$s, %2$s %3$s", "event_number", "timestamp", ascending ? "ASC" : "DESC");
        String whereClause = (whereClauseBuilder.length() == 0) ? null : whereClauseBuilder.toString();

        // try-with-resources closes the cursor even when a row read fails, in which case the
        // records collected so far are returned.
        try (Cursor cursor = db.query(TABLE_OBC_ENTRIES, columnNames, whereClause, whereStringArgBuilder.toArray(new String[0]), null, null, orderByString, null))
        {
            while (cursor.moveToNext())
            {
                recordList.add(createEntryStorageRecord(cursor));
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getObcEntryRecordsByType(): Exception", e);
        }

        return recordList;
    }

    /**
     * Builds the same driver and type filters as the shared helpers, but both timestamp bounds
     * here are inclusive (>= and <=), and a null bound is simply left out.
     */
    private void buildWhereClause(StringBuilder whereClauseBuilder, List<String> whereStringArgBuilder,
                                  Integer[] entryTypes, String driverId, DTDateTime afterTimestamp,
                                  DTDateTime beforeTimestamp) {
        if (StringUtils.hasContent(driverId))
        {
            whereClauseBuilder.append("driver_id").append(" = ? ");
            whereStringArgBuilder.add(driverId);
        }

        if (entryTypes != null && entryTypes.length > 0)
        {
            if (whereClauseBuilder.length() > 0)
            {
                whereClauseBuilder.append(" AND ");
            }
            // Collections.nCopies produces one placeholder per type, so three types give
            // "event_type IN (?, ?, ?) ".
            whereClauseBuilder.append("event_type")
                    .append(" IN (")
                    .append(String.join(", ", Collections.nCopies(entryTypes.length, "?")))
                    .append(") ");
            for (Integer entryType : entryTypes)
            {
                whereStringArgBuilder.add(entryType.toString());
            }
        }

        if (afterTimestamp != null)
        {
            if (whereClauseBuilder.length() > 0)
            {
                whereClauseBuilder.append(" AND ");
            }
            whereClauseBuilder.append("timestamp").append(" >= ? ");
            whereStringArgBuilder.add(Long.toString(afterTimestamp.getTime()));
        }

        if (beforeTimestamp != null)
        {
            if (whereClauseBuilder.length() > 0)
            {
                whereClauseBuilder.append(" AND ");
            }
            whereClauseBuilder.append("timestamp").append(" <= ? ");
            whereStringArgBuilder.add(Long.toString(beforeTimestamp.getTime()));
        }
    }

    // gets the records of a serial number by entry types, time range and disposition
    @Override
    public List<IObcLogEntry> getObcEntryRecordsByType(Integer[] entryTypes, long serialNumber, DTDateTime afterTimestamp, DTDateTime beforeTimeStamp, int disposition)
    {
        Cursor cursor = null;
        List<IObcLogEntry> list = new ArrayList<>();

        // All three of entryTypes and the two bounds are required; a null returns an empty list
        // without querying.
        if (entryTypes == null || afterTimestamp == null || beforeTimeStamp == null)
        {
            return list;
        }

        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            StringBuilder whereClauseBuilder = new StringBuilder();
            List<String> whereStringBuilder = new ArrayList<>();
            String whereClause;
            String[] whereStringValues;
            String[] columnNames = { "id", "driver_id", "timestamp", "relay_serial_number", "event_number", "event_type", "disposition", "raw_event" };
            String orderByString;

            // Serial number, types, inclusive time range and exact disposition are all mandatory
            // filters here; unlike the other overloads there is no driver filter.
            whereClauseBuilder.append("relay_serial_number = ? ");
            whereStringBuilder.add(Long.toString(serialNumber));

            whereClauseBuilder.append(" AND event_type");
            whereClauseBuilder.append(" IN (");
            for (int i = 0; i < entryTypes.length; i++)
            {
                whereClauseBuilder.append("?");
                whereStringBuilder.add(Integer.toString(entryTypes[i]));
                if (i < entryTypes.length-1)
                {
                    whereClauseBuilder.append(", ");
                }
            }
            whereClauseBuilder.append(") ");

            whereClauseBuilder.append(" AND timestamp >= ? ");
            whereStringBuilder.add(Long.toString(afterTimestamp.getTime()));

            whereClauseBuilder.append(" AND timestamp <= ? ");
            whereStringBuilder.add(Long.toString(beforeTimeStamp.getTime()));

            whereClauseBuilder.append("AND disposition = ? ");
            whereStringBuilder.add(Integer.toString(disposition));

            whereClause = whereClauseBuilder.toString();
            whereStringValues = whereStringBuilder.toArray(new String[0]);

            orderByString = String.format("%1$s, %2$s ASC", "event_number", "timestamp");

            cursor = db.query(TABLE_OBC_ENTRIES, columnNames, whereClause, whereStringValues, null, null, orderByString, null);

            while(cursor.moveToNext())
            {
                IObcLogEntry entry;
                long entryId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                String driverId = cursor.getString(cursor.getColumnIndexOrThrow("driver_id"));
                long entryTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                long entrySerialNumber = cursor.getLong(cursor.getColumnIndexOrThrow("relay_serial_number"));
                long entryIndex = cursor.getLong(cursor.getColumnIndexOrThrow("event_number"));
                int eventType = cursor.getInt(cursor.getColumnIndexOrThrow("event_type"));
                int dispositionValue = cursor.getInt(cursor.getColumnIndexOrThrow("disposition"));
                byte[] rawEventByteArray = cursor.getBlob(cursor.getColumnIndexOrThrow("raw_event"));
                // Unlike the EntryStorageRecord readers, this wraps every column, including
                // serial, event number and disposition, in an ObcLogEntry.
                entry = new ObcLogEntry(entryId,
                        driverId,
                        entryTimestamp,
                        entrySerialNumber,
                        entryIndex,
                        eventType,
                        dispositionValue,
                        rawEventByteArray);
                list.add(entry);
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getObcEntryRecordsByType(): Exception", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Expects id, driver_id, raw_event, timestamp and event_type in the projection and tags the
     * record with category 10.
     */
    private EntryStorageRecord createEntryStorageRecord(Cursor cursor)
    {
        long entryId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        String driverId = cursor.getString(cursor.getColumnIndexOrThrow("driver_id"));
        byte[] rawEntryBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("raw_event"));
        long entryTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
        int entryType = cursor.getInt(cursor.getColumnIndexOrThrow("event_type"));

        return new EntryStorageRecord(driverId, entryId, rawEntryBytes, 10, entryTimestamp, entryType);
    }

    @Override
    public boolean isDuplicateObcEntry(String driverId, DTDateTime entryTimestamp, int eventType)
    {
        // Counts relay rows with the same driver, exact timestamp and type under any disposition,
        // serial or event number. Any exception, including a null entryTimestamp, is logged and
        // reported as not a duplicate.
        boolean isDuplicate = false;

        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            final String whereClause = "driver_id = ? "
                    + " AND timestamp = ? "
                    + " AND event_type = ? ";
            List<String> whereStringBuilder = new ArrayList<>();
            whereStringBuilder.add(driverId);
            whereStringBuilder.add(String.valueOf(entryTimestamp.getTime()));
            whereStringBuilder.add(Integer.toString(eventType));
            String[] whereStringValues = whereStringBuilder.toArray(new String[0]);
            final long numMatchingRecords = DatabaseUtils.queryNumEntries(db, TABLE_OBC_ENTRIES,
                    whereClause,
                    whereStringValues);

            if (numMatchingRecords > 0)
            {
                isDuplicate = true;
            }
        }
        catch (Exception e)
        {
            try
            {
                Logger.get().w(LOG_TAG, "isDuplicateObcEntry(): Exception", e);
            }
            catch (Exception logException)
            {
                Logger.get().w(LOG_TAG, "isDuplicateObcEntry(): Exception", logException);
            }
        }

        return isDuplicate;
    }

    // gets a single record from OBC entries by event number
    @Override
    public EntryStorageRecord getObcEntryRecord(long eventNumber)
    {
        // Matches on event_number alone, across all drivers and serials, and returns the first row
        // in event_number and timestamp order, or null when none matches.
        Cursor cursor = null;
        EntryStorageRecord entryRecord = null;

        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String whereClause;
            String[] whereStringValues;
            String[] columnNames = { "id", "driver_id", "event_type", "raw_event", "timestamp" };
            String orderByString;

            StringBuilder whereClauseBuilder = new StringBuilder();
            List<String> whereStringBuilder = new ArrayList<>();

            whereClauseBuilder.append("event_number = ? ");
            whereStringBuilder.add(Long.toString(eventNumber));

            whereClause = whereClauseBuilder.toString();
            whereStringValues = whereStringBuilder.toArray(new String[0]);

            orderByString = String.format("%1$s, %2$s ASC", "event_number", "timestamp");

            cursor = db.query(TABLE_OBC_ENTRIES,
                    columnNames,
                    whereClause,
                    whereStringValues,
                    null,
                    null,
                    orderByString,
                    null);

            if (cursor.moveToFirst())
            {
                long entryId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                String driverId = cursor.getString(cursor.getColumnIndexOrThrow("driver_id"));
                byte[] rawEntryBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("raw_event"));
                long entryTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                int entryType = cursor.getInt(cursor.getColumnIndexOrThrow("event_type"));
                entryRecord = new EntryStorageRecord(driverId, entryId, rawEntryBytes, 10, entryTimestamp, entryType);
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getObcEntryRecord(): Exception", e);
        }
        finally
        {
            try
            {
                if(cursor != null)
                {
                    cursor.close();
                }
            }
            catch (Exception e)
            {
                Logger.get().w(LOG_TAG, "getObcEntryRecord(): Exception", e);
            }
        }

        return entryRecord;
    }

    // sets driver log records and OBC records of types 2, 23, 24 and 25 to disposition 2, and removes the other OBC records
    @Override
    public int moveEntryRecordsToSent(List<EntryStorageRecord> entryRecords)
    {
        int numOfUpdatedEntries = 0;
        if (entryRecords == null || entryRecords.isEmpty())
        {
            return numOfUpdatedEntries;
        }

        List<Long> sentDriverLogEntryList = new ArrayList<>();
        List<Long> sentRelayEntryList = new ArrayList<>();
        List<Long> markDeletionRelayEntryList = new ArrayList<>();
        // arrange each record in its respective table
        for (EntryStorageRecord entryRecord : entryRecords)
        {
            if (entryRecord == null)
            {
                continue;
            }

            // Category 1 marks relay rows; any other category, including the 10 set by the
            // relay-only readers, is routed as a driver log row id.
            long dbRawId = entryRecord.getEntryDbRawID();

            if (entryRecord.getEntryCategory() == 1)
            {
                if(entryRecord.getEntryType() != 24 &&
                                entryRecord.getEntryType() != 25 &&
                                entryRecord.getEntryType() != 2 &&
                                entryRecord.getEntryType() != 23)
                {
                    sentRelayEntryList.add(dbRawId);
                }
                else
                {
                    markDeletionRelayEntryList.add(dbRawId);
                }
            }
            else
            {
                sentDriverLogEntryList.add(dbRawId);
            }
        }

        // Each list contributes its size only when its operation reports success, not the actual
        // row count, and the three run in separate transactions. Example: three relay records of
        // other types, one relay record of type 24 and two driver log records give 3 + 1 + 2 = 6.
        numOfUpdatedEntries = (removeObcEntriesByDbRawIdList(sentRelayEntryList) ? sentRelayEntryList.size() : 0) +
                (updateObcEntriesDisposition(markDeletionRelayEntryList, 2) ? markDeletionRelayEntryList.size() : 0)
                + (updateDriverLogEntriesDisposition(sentDriverLogEntryList, 2) ? sentDriverLogEntryList.size() : 0);

        return numOfUpdatedEntries;
    }

    @Override
    public boolean updateDriverLogEntryGeoTag(IDriverLogEntry entry, boolean setDispositionToSend)
    {
        String[] columnNames;

        columnNames = new String[3];
        columnNames[0] = "geotag";
        columnNames[1] = "raw_event";
        columnNames[2] = "raw_event_extra";

        // setDispositionToSend selects disposition 1, otherwise 2. The location_autofilled column
        // is not written here.
        return updateDriverLogEntry(entry, setDispositionToSend ? 1 : 2,
                        entry.getDbRawId(), columnNames);
    }

    /**
     * Shorthand with no time bounds.
     */
    private boolean updateDriverLogEntries(long dbRawId, String previousDriverId, String newDriverId, int disposition, boolean isDriverLogTable)
    {
        return updateDriverLogEntries(dbRawId, previousDriverId, newDriverId, disposition, isDriverLogTable, null, null);
    }

    @Override
    public boolean updateDriverLogEntries(String previousDriverId, String newDriverId)
    {
        // Moves disposition 1 rows of the previous driver to the new driver in both tables; the
        // two updates run separately and the result is true only if both finished without an
        // exception.
        boolean driverLogStatus = updateDriverLogEntries(-1L, previousDriverId, newDriverId, 1, true);
        boolean obcStatus = updateDriverLogEntries(-1L, previousDriverId, newDriverId, 1, false);

        return driverLogStatus && obcStatus;
    }

    @Override
    public boolean updateDriverLogEntries(String previousDriverId, String newDriverId, DTDateTime lastSecDateSinceLogin)
    {
        // The same reassignment, limited to rows at or after lastSecDateSinceLogin.
        boolean driverLogStatus = updateDriverLogEntries(-1L, previousDriverId, newDriverId, 1, true, lastSecDateSinceLogin, null);
        boolean obcStatus = updateDriverLogEntries(-1L, previousDriverId, newDriverId, 1, false, lastSecDateSinceLogin, null);

        return driverLogStatus && obcStatus;
    }

    @Override
    public boolean updateObcEntries(String previousDriverId, String newDriverId, int disposition, DTDateTime startTimestamp, DTDateTime endTimestamp)
    {
        // Relay rows only, with an inclusive time range and the caller's disposition filter.
        boolean status = updateDriverLogEntries(-1L, previousDriverId, newDriverId, disposition, false, startTimestamp, endTimestamp);

        return status;
    }

    /**
     * With dbRawId -1, rows are selected by disposition filter, optional previous driver and
     * optional inclusive time bounds; any other id selects that single row and ignores the other
     * filters. An empty previousDriverId reassigns the matching rows of every driver.
     */
    private boolean updateDriverLogEntries(long dbRawId, String previousDriverId, String newDriverId, int disposition, boolean isDriverLogTable, DTDateTime startTimestamp, DTDateTime endTimestamp)
    {
        String whereClause = null;
        String[] whereStringValues = null;

        String tableName = isDriverLogTable ? TABLE_DRIVER_LOG_ENTRIES : TABLE_OBC_ENTRIES;
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put("driver_id", newDriverId);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean beganTransaction = beginManagedTransaction(db);

        try
        {
            StringBuilder whereClauseBuilder = new StringBuilder();
            List<String> whereStringBuilder = new ArrayList<>();

            if (dbRawId == -1L)
            {
                // update all records with the given disposition belonging to the driver
                buildDispositionClause(disposition, whereClauseBuilder, whereStringBuilder);
                buildDriverIdClause(previousDriverId, whereClauseBuilder, whereStringBuilder);

                buildDateClause(startTimestamp, ">=", whereClauseBuilder, whereStringBuilder, false);
                buildDateClause(endTimestamp, "<=", whereClauseBuilder, whereStringBuilder, false);
            }
            else
            {
                whereClauseBuilder.append("id = ? ");
                whereStringBuilder.add(Long.toString(dbRawId));
            }

            whereClause = whereClauseBuilder.length() > 0 ? whereClauseBuilder.toString() : null;
            whereStringValues = whereStringBuilder.size() > 0 ? whereStringBuilder.toArray(new String[0]) : null;

            int rowsAffected = db.update(tableName, values, whereClause, whereStringValues);

            // Success means the update ran without an exception; zero affected rows still counts
            // as success.
            success = true;

            // rowsAffected contains the number of rows affected by the update.
            Logger.get().v(LOG_TAG, String.format(Locale.US,
                                "updateDriverLogEntries(): previousDriver=%1$s, currentDriver=%2$s, rowsAffected=%3$d",
                            previousDriverId, newDriverId, rowsAffected));
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "updateDriverLogEntries(): Exception: raw ID: " + dbRawId, e);
        }
        finally
        {
            finishManagedTransaction(db, beganTransaction, success);
        }

        return success;
    }

    @Override
    public boolean updateDriverLogEntriesDisposition(List<Long> dbRawIdList, int disposition)
    {
        // Sets one disposition on the listed driver log rows. It returns false for a null or empty
        // list or when the update throws, and true otherwise, even if no id matched.
        boolean success = false;
        if(dbRawIdList == null || dbRawIdList.isEmpty())
        {
            return success;
        }

        StringBuilder whereClause = new StringBuilder();
        List<String> whereStringValues = new ArrayList<>();

        whereClause.append("id").append(" IN (");
        // Example: ids [7, 8, 9] give "id IN (?, ?, ?) ".
        for(int i = 0; i < dbRawIdList.size(); i++)
        {
            whereClause.append("?");
            whereStringValues.add(Long.toString(dbRawIdList.get(i)));
            if (i < dbRawIdList.size()-1)
            {
                whereClause.append(", ");
            }
        }
        whereClause.append(") ");

        String whereClauseValues = (whereClause.length() > 0) ? whereClause.toString() : null;
        String[] stringValues = whereStringValues.isEmpty() ? null : whereStringValues.toArray(new String[0]);

        ContentValues values = new ContentValues();
        values.put("disposition", disposition);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean beganTransaction = beginManagedTransaction(db);

        try
        {
            int rowsAffected = db.update(TABLE_DRIVER_LOG_ENTRIES,
                                    values,
                                    whereClauseValues,
                                    stringValues);

            success = true;

            Logger.get().v(LOG_TAG, String.format(Locale.US,
                                    "updateDriverLogEntriesDisposition(): rowsAffected=%1$d, whereStringValue=%2$s",
                                    rowsAffected, whereStringValues));
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "updateDriverLogEntriesDisposition(): Exception", e);
        }
        finally
        {
            finishManagedTransaction(db, beganTransaction, success);
        }

        return success;
    }

    @Override
    public void updateEditedDriverLogEntries(String driverId, int disposition)
    {
        // Loads the driver's rows with this disposition and record status 3, settles each one's
        // record status and edit action in memory, and gathers the stored originals they replace.
        // It then writes the results: settled rows get disposition 1, originals replaced by an
        // edit action 2 entry get disposition 9, and originals replaced by an edit action 3 entry
        // keep their disposition.
        List<IDriverLogEntry> editedOnlyDriverLogEntriesList = getEditedOnlyDriverLogEntries(driverId, disposition, true, -1);

        if (editedOnlyDriverLogEntriesList.isEmpty())
        {
            return;
        }

        List<IDriverLogEntry> modifyEntriesList = new ArrayList<>();
        List<IDriverLogEntry> deleteEntriesList = new ArrayList<>();

        for (IDriverLogEntry entry : editedOnlyDriverLogEntriesList)
        {
            if (entry instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit) entry;
                // A final edit action of 5 sets record status 4 and skips the UUID processing.
                if (editEntry.getFinalEditAction() == 5)
                {
                    editEntry.setRecordStatus(4);
                }
                else
                {
                    boolean processEntries = true;

                    // Entries with a DDA transaction ID that still await approval leave their
                    // originals untouched for now.
                    if (entry instanceof IDualDriverApproval)
                    {
                        // entries still awaiting approval are not processed yet
                        IDualDriverApproval ddaEntry = (IDualDriverApproval)entry;
                        if (StringUtils.hasContent(ddaEntry.getDdaTransactionId()) && ddaEntry.isAwaitingApproval())
                        {
                            processEntries = false;
                        }
                    }

                    if (processEntries)
                    {
                        // This runs while the entry's own row still has status 3 in the database,
                        // so the status 1 lookup inside finds only the originals, never the edit
                        // itself.
                        processEntriesByUuid(driverId, editEntry, modifyEntriesList, deleteEntriesList);
                    }

                    // Example: edit action 2 gives status 2 and any other action gives 1, unless
                    // the entry still awaits dual approval, which overrides the status to 3.
                    if (editEntry.getEditAction() == 2)
                    {
                        editEntry.setRecordStatus(2);
                    }
                    else
                    {
                        editEntry.setRecordStatus(1);
                    }

                    if (editEntry instanceof IDualDriverApproval)
                    {
                        IDualDriverApproval ddaEntry = (IDualDriverApproval)editEntry;
                        if (StringUtils.hasContent(ddaEntry.getDdaTransactionId()) && ddaEntry.isAwaitingApproval())
                        {
                            editEntry.setRecordStatus(3);
                        }
                    }
                }

                // The final edit action replaces the edit action only after the status decision
                // and processEntriesByUuid have read the old value, and it is then reset to 0.
                if (editEntry.getFinalEditAction() != 0)
                {
                    editEntry.setEditAction(editEntry.getFinalEditAction());
                    editEntry.setFinalEditAction(0);
                }
            }
        }

        final String[] editedColumnNames = new String[] { "edit_action", "record_status",
                                                          "raw_event", "raw_event_extra" };
        final String[] deleteColumnNames = new String[] { "edit_action", "record_status",
                                                          "raw_event", "raw_event_extra" };
        final String[] modifyColumnNames = new String[] { "edit_action", "record_status",
                                                          "raw_event", "raw_event_extra" };

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The row updates below join this transaction, or the caller's transaction if one is
        // already open.
        boolean beganTransaction = beginManagedTransaction(db);
        boolean success = false;

        try
        {
            for (IDriverLogEntry entry : editedOnlyDriverLogEntriesList)
            {
                updateDriverLogEntry(entry, 1, entry.getDbRawId(), editedColumnNames);
            }

            for (IDriverLogEntry entry : deleteEntriesList)
            {
                updateDriverLogEntry(entry, entry.getDbRawId(), deleteColumnNames);
            }

            for(IDriverLogEntry entry : modifyEntriesList)
            {
                updateDriverLogEntry(entry, 9, entry.getDbRawId(), modifyColumnNames);
            }

            success = true;
        }
        catch (Exception exception)
        {
            Logger.get().w(LOG_TAG, "updateEditedDriverLogEntries(): Exception", exception);
        }
        finally
        {
            finishManagedTransaction(db, beganTransaction, success);
        }
    }

    /**
     * Runs the callback inside a transaction, joining one that is already open; the callback's
     * writes through this manager's managed methods join it too. An exception is logged and
     * returns false, and an owned transaction then rolls back.
     */
    @Override
    public boolean commitUvaPostAckWrites(ReviewedUvaPersistenceCallback callback)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean beganTransaction = beginManagedTransaction(db);
        boolean success = false;

        try
        {
            callback.execute();
            success = true;
        }
        catch (Exception exception)
        {
            Logger.get().e(LOG_TAG, "commitUvaPostAckWrites(): exception while executing Reviewed-UVA Persistence callback; rolling back transaction.", exception);
        }
        finally
        {
            finishManagedTransaction(db, beganTransaction, success);
        }

        return success;
    }

    // Runs the unhandled UVA post-ACK persistence callback inside a database transaction,
    // joining the current transaction if one is already in progress.
    @Override
    public synchronized boolean commitUnhandledUvaPostAckWrites(UnhandledUvaPersistenceCallback callback)
    {
        SQLiteDatabase db;
        boolean beganTransaction;
        Logger.get().d(LOG_TAG, "commitUnhandledUvaPostAckWrites(): acquiring database transaction");

        // Failing to open the database or begin the transaction is rethrown, unlike a failing
        // callback, which only yields false.
        try
        {
            db = mDbHelper.getWritableDatabase();
            beganTransaction = beginManagedTransaction(db);
        }
        catch (RuntimeException exception)
        {
            Logger.get().e(LOG_TAG, "commitUnhandledUvaPostAckWrites(): failed to acquire or begin the database transaction", exception);
            throw exception;
        }

        Logger.get().d(LOG_TAG, "commitUnhandledUvaPostAckWrites(): transaction entered ("
                + (beganTransaction ? "owned" : "joined") + ")");
        boolean success = false;
        // completed is returned and is set only after the callback returns normally.
        boolean completed = false;

        try
        {
            Logger.get().d(LOG_TAG, "commitUnhandledUvaPostAckWrites(): callback started");
            callback.execute();
            success = true;
            Logger.get().d(LOG_TAG, "commitUnhandledUvaPostAckWrites(): callback finished");
            completed = true;
        }
        catch (Exception exception)
        {
            Logger.get().e(LOG_TAG, "commitUnhandledUvaPostAckWrites(): exception while executing Unhandled-UVA post-ACK persistence callback.", exception);
        }
        finally
        {
            finishUnhandledUvaTransaction(db, beganTransaction, success);
        }

        return completed;
    }

    /**
     * Finishes like finishManagedTransaction, but logs each step and rethrows failures from
     * setTransactionSuccessful or endTransaction, so commit errors reach the caller instead of
     * being swallowed.
     */
    private void finishUnhandledUvaTransaction(SQLiteDatabase db, boolean beganTransaction,
                                               boolean success)
    {
        if(!beganTransaction)
        {
            Logger.get().d(LOG_TAG, "commitUnhandledUvaPostAckWrites(): callback "
                    + (success ? "succeeded" : "failed")
                    + "; finalization deferred to the outer transaction owner");
            return;
        }

        if(success)
        {
            Logger.get().d(LOG_TAG, "commitUnhandledUvaPostAckWrites(): marking transaction successful");

            try
            {
                db.setTransactionSuccessful();
            }
            catch (RuntimeException exception)
            {
                Logger.get().e(LOG_TAG, "commitUnhandledUvaPostAckWrites(): failed to mark the transaction successful", exception);
                throw exception;
            }
        }

        Logger.get().d(LOG_TAG, "commitUnhandledUvaPostAckWrites(): ending transaction");

        try
        {
            db.endTransaction();
        }
        catch (RuntimeException exception)
        {
            Logger.get().e(LOG_TAG, "commitUnhandledUvaPostAckWrites(): failed to end the transaction", exception);
            throw exception;
        }

        Logger.get().d(LOG_TAG, success
                ? "commitUnhandledUvaPostAckWrites(): transaction committed"
                : "commitUnhandledUvaPostAckWrites(): transaction rolled back");
    }

    /**
     * Rewrites the serial number and raw bytes of the entry's row and sets its disposition to 4.
     */
    @Override
    public void updateVehicleInformationDriverLogEntry(IDriverLogEntry entry)
    {
        final String[] columnNames = { "relay_serial_number", "raw_event" };

        updateDriverLogEntry(entry, 4, entry.getDbRawId(), columnNames);
    }

    /**
     * Exchanges the edited times of two in-memory entries; nothing is written to the database.
     */
    private void swapEditedTime(IDriverLogEntryEdit entryEdit1, IDriverLogEntryEdit entryEdit2)
    {
        DTDateTime time1 = entryEdit1.getEditedTime();
        entryEdit1.setEditedTime(entryEdit2.getEditedTime());
        entryEdit2.setEditedTime(time1);
    }

    @Override
    public List<IDriverLogEntry> getEditedOnlyDriverLogEntries(String driverId, int disposition, boolean ascending,
                    int limit)
    {
        // Exact disposition, driver and record status 3, sorted by timestamp; a limit of -1 means
        // no LIMIT.
        Cursor cursor = null;
        List<IDriverLogEntry> list = new ArrayList<>();

        try
        {
            String whereClause;
            String[] whereStringValues;

            whereClause = "disposition = ? AND driver_id = ? AND record_status = ?";

            whereStringValues = new String[] { Integer.toString(disposition),
                                               driverId,
                                               Integer.toString(3) };

            String sortType = ascending ? COLUMN_ORDER_ASC : COLUMN_ORDER_DESC;
            String orderByString = String.format(sortType, "timestamp");
            String limitCount = (limit == -1) ? null : String.valueOf(limit);

            cursor = mDbHelper.getReadableDatabase().query(TABLE_DRIVER_LOG_ENTRIES,
                                         STANDARD_DRIVER_LOG_ENTRY_COLUMNS,
                                         whereClause,
                                         whereStringValues,
                                         null,
                                         null,
                                         orderByString,
                                         limitCount);

            list = getDriverLogEntriesByCursor(cursor);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getEditedOnlyDriverLogEntries(): Exception, driver: " + driverId, e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    @Override
    public List<IDriverLogEntry> getAllMobileEditedOnlyDriverLogEntries(String driverId)
    {
        // Disposition 4 rows still holding record status 3.
        return getEditedOnlyDriverLogEntries(driverId, 4, true, -1);
    }

    @Override
    public List<IDriverLogEntry> getAllHostEditedOnlyDriverLogEntries(String driverId)
    {
        // Disposition 5 rows still holding record status 3.
        return getEditedOnlyDriverLogEntries(driverId, 5, true, -1);
    }

    @Override
    public String getDispositionState()
    {
        // Counts disposition 1 and disposition 2 rows across every driver in both tables and
        // formats them as "count1/count2", for example "12/340".
        return String.format(Locale.US, "%1$d/%2$d", getDriverLogAndRelayEntriesCount(null, 1),
                        getDriverLogAndRelayEntriesCount(null, 2));
    }

    // retrieves specific DM-related OBC entries
    @Override
    public List<IDiagnosticMalfunctionObcEntry> getDiagnosticMalfunctionObcEntries(int diagnosticCode, DTDateTime afterTimestamp, DTDateTime beforeTimestamp, long serialNumber)
    {
        // Reads type 24 relay rows, limited to one serial unless serialNumber is 0 and to an
        // inclusive time range when bounds are given, sorted by timestamp and then event number.
        // The diagnostic code is not a table column, so rows are filtered by it after decoding.
        Cursor cursor = null;
        List<IDiagnosticMalfunctionObcEntry> list = new ArrayList<IDiagnosticMalfunctionObcEntry>();

        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            StringBuilder whereClauseBuilder = new StringBuilder();
            List<String> whereStringBuilder = new ArrayList<String>();
            String whereClause;
            String[] whereStringValues;
            String[] columnNames = { "raw_event" };
            String orderByString;

            if(serialNumber != 0)
            {
                whereClauseBuilder.append("relay_serial_number = ? ");
                whereStringBuilder.add(Long.toString(serialNumber));
            }

            buildEntryTypeClause(new Integer[] { 24 }, whereClauseBuilder, whereStringBuilder, true);

            buildDateClause(afterTimestamp, ">=", whereClauseBuilder, whereStringBuilder, false);
            buildDateClause(beforeTimestamp, "<=", whereClauseBuilder, whereStringBuilder, false);

            whereClause = (whereClauseBuilder.length() > 0) ? whereClauseBuilder.toString() : null;
            whereStringValues = whereStringBuilder.isEmpty() ? null : whereStringBuilder.toArray(new String[0]);

            orderByString =
                    String.format("%1$s, %2$s ASC", "timestamp", "event_number");

            cursor =
                    db.query(TABLE_OBC_ENTRIES, columnNames, whereClause, whereStringValues, null, null, orderByString, null);

            list = getDiagnosticMalfunctionRelayEntriesByCursor(cursor, diagnosticCode);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getDiagnosticMalfunctionObcEntries(): Exception", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Decodes each raw_event with DiagnosticMalfunctionObcEntry and keeps entries whose code
     * equals diagnosticCode; a row that fails to decode is logged and skipped.
     */
    private List<IDiagnosticMalfunctionObcEntry> getDiagnosticMalfunctionRelayEntriesByCursor(Cursor cursor, int diagnosticCode)
    {
        List<IDiagnosticMalfunctionObcEntry> list = new ArrayList<IDiagnosticMalfunctionObcEntry>();

        if ((cursor != null) && cursor.moveToFirst())
        {
            int rawEventColumn = cursor.getColumnIndex("raw_event");

            if (rawEventColumn == -1)
            {
                return list;
            }

            do
            {
                try
                {
                    IDiagnosticMalfunctionObcEntry dmEntry = null;
                    byte[] rawEntry = cursor.getBlob(rawEventColumn);
                    dmEntry = new DiagnosticMalfunctionObcEntry(rawEntry);
                    if (dmEntry.getCode() == diagnosticCode)
                    {
                        list.add(dmEntry);
                    }
                }
                catch (Exception e)
                {
                    Logger.get().w(LOG_TAG, "getDiagnosticMalfunctionRelayEntriesByCursor(): Exception", e);
                }
            }
            while (cursor.moveToNext());
        }

        return list;
    }

    @Override
    public boolean updateObcEntriesDisposition(List<Long> dbRawIdList, int disposition)
    {
        // Same id-list update as updateDriverLogEntriesDisposition, applied to the relay table.
        boolean success = false;
        if(dbRawIdList == null || dbRawIdList.isEmpty())
        {
            return success;
        }

        StringBuilder whereClause = new StringBuilder();
        List<String> whereStringValues = new ArrayList<>();

        whereClause.append("id").append(" IN (");
        for(int i = 0; i < dbRawIdList.size(); i++)
        {
            whereClause.append("?");
            whereStringValues.add(Long.toString(dbRawIdList.get(i)));
            if (i < dbRawIdList.size()-1)
            {
                whereClause.append(", ");
            }
        }
        whereClause.append(") ");

        String whereClauseValues = (whereClause.length() > 0) ? whereClause.toString() : null;
        String[] stringValues = whereStringValues.isEmpty() ? null : whereStringValues.toArray(new String[0]);

        ContentValues values = new ContentValues();
        values.put("disposition", disposition);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean beganTransaction = beginManagedTransaction(db);

        try
        {
            int rowsAffected = db.update(TABLE_OBC_ENTRIES,values, whereClauseValues,stringValues);
            success = true;

            Logger.get().v(LOG_TAG, String.format(Locale.US,
                    "updateObcEntriesDisposition(): rowsAffected=%1$d, whereStringValue=%2$s",
                    rowsAffected, whereStringValues.toString()));
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "updateObcEntriesDisposition(): Exception", e);
        }
        finally
        {
            finishManagedTransaction(db, beganTransaction, success);
        }

        return success;
    }

    /**
     * Re-inserts records with their original ids in one transaction, using the given database or,
     * when it is null, the helper's writable one. A row whose insert returns -1, such as one whose
     * id already exists, is skipped without stopping the batch.
     */
    public void putDriverLogDatabaseRecords(SQLiteDatabase db, List<DriverLogDatabaseRecord> recordList)
    {
        db = db == null ? mDbHelper.getWritableDatabase() : db;
        db.beginTransaction();

        try
        {
            for (DriverLogDatabaseRecord record : recordList)
            {
                ContentValues values = new ContentValues();
                values.put("id", record.getId());
                values.put("driver_id", record.getDriverId());
                values.put("timestamp", record.getTime());
                values.put("event_type", record.getEntryType());
                values.put("edit_action", record.getEditAction());
                values.put("record_status", record.getRecordStatus());
                values.put("record_uuid", record.getRecordUuid());
                values.put("longitude", record.getLongitude());
                values.put("latitude", record.getLatitude());
                values.put("jurisdiction_code", record.getStateCode());
                values.put("geotag", record.getGeotag());
                values.put("location_autofilled", record.getLocationAutoFilled());
                values.put("relay_serial_number", record.getRelaySerialNumber());
                values.put("disposition", record.getDisposition());
                values.put("raw_event", record.getRawEntry());
                values.put("raw_event_extra", record.getRawEntryExtra());

                db.insert(TABLE_DRIVER_LOG_ENTRIES, null, values);
            }

            db.setTransactionSuccessful();
        }
        catch (Exception exception)
        {
            Logger.get().w(LOG_TAG, "putDriverLogDatabaseRecords(): Exception", exception);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Same batch insert for relay rows, again keeping the original ids.
     */
    public void putRelayDatabaseRecords(SQLiteDatabase db, List<DriverLogDatabaseRecord> recordList)
    {
        db = db == null ? mDbHelper.getWritableDatabase() : db;
        db.beginTransaction();

        try
        {
            for (DriverLogDatabaseRecord record : recordList)
            {
                ContentValues values = new ContentValues();
                values.put("id", record.getId());
                values.put("driver_id", record.getDriverId());
                values.put("timestamp", record.getTime());
                values.put("relay_serial_number", record.getRelaySerialNumber());
                values.put("event_number", record.getEventNumber());
                values.put("event_type", record.getEntryType());
                values.put("disposition", record.getDisposition());
                values.put("raw_event", record.getRawEntry());

                db.insert(TABLE_OBC_ENTRIES, null, values);
            }

            db.setTransactionSuccessful();
        }
        catch (Exception exception)
        {
            Logger.get().w(LOG_TAG, "putRelayDatabaseRecords(): Exception", exception);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Same batch insert for operational-profile rows; raw entry bytes go into event_data
     * unchanged.
     */
    public void putOperationalProfileDatabaseRecords(SQLiteDatabase db, List<DriverLogDatabaseRecord> recordList)
    {
        db = db == null ? mDbHelper.getWritableDatabase() : db;
        db.beginTransaction();

        try
        {
            for (DriverLogDatabaseRecord record : recordList)
            {
                ContentValues values = new ContentValues();
                values.put("id", record.getId());
                values.put("driver_id", record.getDriverId());
                values.put("timestamp", record.getTime());
                values.put("event_data", record.getRawEntry());

                db.insert(TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA, null, values);
            }

            db.setTransactionSuccessful();
        }
        catch (Exception exception)
        {
            Logger.get().w(LOG_TAG, "putOperationalProfileDatabaseRecords(): Exception", exception);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Schema migration is done entirely by DriverLogDatabaseUpgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        new DriverLogDatabaseUpgrade().onUpgrade(db, oldVersion, newVersion);
    }

    // retrieves specific DM-related driver log entries
    @Override
    public List<IDiagnosticMalfunctionDriverLogEntry> getDiagnosticMalfunctionDriverLogEntries(int diagnosticCode, DTDateTime afterTimestamp,
                    DTDateTime beforeTimestamp, String driverId)
    {
        Cursor cursor = null;
        List<IDiagnosticMalfunctionDriverLogEntry> list = new ArrayList<IDiagnosticMalfunctionDriverLogEntry>();

        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            StringBuilder whereClauseBuilder = new StringBuilder();
            List<String> whereStringBuilder = new ArrayList<String>();
            String whereClause;
            String[] whereStringValues;
            String[] columnNames = new String[] { "id", "driver_id", "raw_event", "raw_event_extra", "geotag", "location_autofilled",
                                                  "event_type", "edit_action", "record_status", "record_uuid", "relay_serial_number" };
            String orderByString;

            // Filters are an optional driver, type 66, an inclusive time range, record status 1
            // and disposition -2 (excluding 4, 5, 9 and 10); the diagnostic code is checked after
            // decoding.
            buildDriverIdClause(driverId, whereClauseBuilder, whereStringBuilder);

            buildEntryTypeClause(new Integer[] { 66 }, whereClauseBuilder, whereStringBuilder, true);

            buildDateClause(afterTimestamp, ">=", whereClauseBuilder, whereStringBuilder, false);
            buildDateClause(beforeTimestamp, "<=", whereClauseBuilder, whereStringBuilder, false);

            buildRecordStatusClause(false, whereClauseBuilder, whereStringBuilder, false);

            buildDispositionClause(-2, whereClauseBuilder, whereStringBuilder);


            whereClause = (whereClauseBuilder.length() > 0) ? whereClauseBuilder.toString() : null;
            whereStringValues = whereStringBuilder.isEmpty() ? null : whereStringBuilder.toArray(new String[0]);

            orderByString = String.format(COLUMN_ORDER_ASC, "timestamp");

            cursor = db.query(TABLE_DRIVER_LOG_ENTRIES, columnNames, whereClause, whereStringValues, null, null, orderByString, null);

            list = getDiagnosticMalfunctionDriverLogEntriesByCursor(cursor, diagnosticCode);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getDiagnosticMalfunctionDriverLogEntries(): Exception, driver: " + driverId, e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns an empty list unless all nine columns are in the projection. For each row it decodes
     * the entry and keeps it when the malfunction code matches, then copies the row's id, geotag,
     * serial, driver and edit fields onto it.
     */
    private List<IDiagnosticMalfunctionDriverLogEntry> getDiagnosticMalfunctionDriverLogEntriesByCursor(Cursor cursor, int diagnosticCode)
    {
        List<IDiagnosticMalfunctionDriverLogEntry> list = new ArrayList<IDiagnosticMalfunctionDriverLogEntry>();

        if ((cursor != null) && cursor.moveToFirst())
        {
            int driverIdColumn = cursor.getColumnIndex("driver_id");
            int rawEventColumn = cursor.getColumnIndex("raw_event");
            int rawEventExtraColumn = cursor.getColumnIndex("raw_event_extra");
            int dbRawIdColumn = cursor.getColumnIndex("id");
            int locationColumn = cursor.getColumnIndex("geotag");
            int editActionColumn = cursor.getColumnIndex("edit_action");
            int recordStatusColumn = cursor.getColumnIndex("record_status");
            int recordUuidColumn = cursor.getColumnIndex("record_uuid");
            int recordSerialNumberColumn = cursor.getColumnIndex("relay_serial_number");

            if ((driverIdColumn == -1) || (rawEventColumn == -1) || (rawEventExtraColumn == -1) || (dbRawIdColumn == -1)
                            || (locationColumn == -1) || (editActionColumn == -1) || (recordStatusColumn == -1) || (recordUuidColumn == -1)
                            || (recordSerialNumberColumn == -1))
            {
                return list;
            }

            do
            {
                try
                {
                    DriverLogEntry entry = null;
                    IDiagnosticMalfunctionDriverLogEntry dmEntry = null;
                    byte[] rawEntry = cursor.getBlob(rawEventColumn);
                    byte[] rawEntryExtra = cursor.getBlob(rawEventExtraColumn);
                    entry = (DriverLogEntry) mDriverLogEntryFactory.fromLocalBytes(rawEntry, rawEntryExtra);
                    // A decoded entry of another type fails this cast, and the row is logged and
                    // skipped.
                    dmEntry = (IDiagnosticMalfunctionDriverLogEntry) entry;
                    // diagnosticCode is cast to char before comparing, so only its low 16 bits
                    // take part.
                    if ((dmEntry != null) && (dmEntry.getDiagnosticMalfunctionCode() == (char) diagnosticCode))
                    {
                        long rowId = cursor.getLong(dbRawIdColumn);
                        entry.setDbRawId(rowId);
                        entry.setLocation(cursor.getString(locationColumn));
                        entry.setSerialNumber(cursor.getLong(recordSerialNumberColumn));
                        entry.setDriverId(cursor.getString(driverIdColumn));

                        entry.getDriverLogEntryEdit().setEditAction(DriverLogEntryEdit.getEditAction(cursor.getInt(editActionColumn)));

                        entry.getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(cursor.getInt(recordStatusColumn)));

                        entry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(cursor.getString(recordUuidColumn)));

                        list.add(dmEntry);
                    }
                }
                catch (Exception e)
                {
                    Logger.get().w(LOG_TAG, "getDiagnosticMalfunctionDriverLogEntriesByCursor(): Exception", e);
                }
            }
            while (cursor.moveToNext());
        }

        return list;
    }

    @Override
    public List<String> getDriverIds()
    {
        // Returns each driver ID none of whose driver log rows has disposition 1, 6 or 5. Example:
        // a driver with rows at dispositions 2 and 3 is listed, while one with rows at 2 and 1 is
        // not.
        List<String> ids = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            String queryInnerSelectTemplate = "SELECT DISTINCT %1$s FROM %2$s WHERE %1$s NOT IN (SELECT %1$s FROM %2$s WHERE %3$s IN (?, ?, ?))";
            String[] queryValues = { Integer.toString(1),
                                     Integer.toString(6),
                                     Integer.toString(5) };

            String queryString = String.format(queryInnerSelectTemplate,
                            "driver_id",
                            TABLE_DRIVER_LOG_ENTRIES,
                            "disposition");

            cursor = mDbHelper.getReadableDatabase().rawQuery(queryString, queryValues);

            if (cursor.moveToFirst())
            {
                do
                {
                    ids.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        catch (Exception exception)
        {
            Logger.get().e(LOG_TAG, "getDriverIds(): Exception", exception);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return ids;
    }

    @Override
    public List<String> getDriversByNonCmvActivity()
    {
        // Returns one ID per driver that has at least one row of the listed event types, grouped
        // by driver_id.
        List<String> ids = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            StringBuilder whereClause = new StringBuilder();
            List<String> whereStringValues = new ArrayList<>();
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String[] columnNames = { "driver_id" };
            String orderBy = String.format(COLUMN_ORDER_DESC, "timestamp");

            // group by driver ID so that each driver is returned once
            String groupBy = "driver_id";

            Integer[] eventTypes =
                    { 41, 68, 69, 49, 64, 47, 107, 103, 105, 106, 46, 43, 40 };

            buildEntryTypeClause(eventTypes, whereClause, whereStringValues, true);

            cursor = db.query
                    (
                            TABLE_DRIVER_LOG_ENTRIES,
                            columnNames,
                            whereClause.length() > 0 ? whereClause.toString() : null,
                            whereStringValues.isEmpty() ? null : whereStringValues.toArray(new String[0]),
                            groupBy,
                            null,
                            orderBy,
                            null
                    );

            if (cursor.moveToFirst())
            {
                do
                {
                    ids.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        catch (Exception exception)
        {
            Logger.get().e(LOG_TAG, "getAllDriverIds(): Exception", exception);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Acts only when the edit action is 3 or 2. Each stored row sharing the UUID that still has
     * record status 1 is switched in memory to edit action 2 and status 2. Rows go to the edit
     * list when the incoming action is 2, taking over a non-empty edit comment, and to the delete
     * list when it is 3. getLogEditComment must be non-null because isEmpty is called on it.
     */
    private void processEntriesByUuid(String driverId,
                                      IDriverLogEntryEdit entry,
                                      List<IDriverLogEntry> editList,
                                      List<IDriverLogEntry> deleteList)
    {
        if ((entry.getEditAction() == 3) || (entry.getEditAction() == 2))
        {
            List<IDriverLogEntry> logList = getDriverLogEntriesByUuid(driverId, entry.getRecordUuid().toString());

            for (IDriverLogEntry logEntry : logList)
            {
                if (logEntry instanceof IDriverLogEntryEdit)
                {
                    IDriverLogEntryEdit logEntryEdit = (IDriverLogEntryEdit) logEntry;
                    if (logEntryEdit.getRecordStatus() == 1)
                    {
                        logEntryEdit.setEditAction(2);
                        logEntryEdit.setRecordStatus(2);
                        if (entry.getEditAction() == 2)
                        {
                            if (!entry.getLogEditComment().isEmpty())
                            {
                                logEntryEdit.setLogEditComment(entry.getLogEditComment());
                            }
                            editList.add(logEntry);
                        }
                        else
                        {
                            deleteList.add(logEntry);
                        }
                    }
                }
            }
        }
    }

    // retrieves all trailer inspection events after certain time
    @Override
    public List<IInspectionDriverLogEntry> getTrailerInspectionDriverLogEntriesAfterCertainTime(String driverId,
                                                                                                String trailerName,
                                                                                                DTDateTime afterTimestamp)
    {
        Cursor cursor = null;
        List<IInspectionDriverLogEntry> list = new ArrayList<IInspectionDriverLogEntry>();

        // An empty trailer name returns an empty list without querying, because matching happens
        // on the decoded trailer name.
        if(StringUtils.isEmpty(trailerName))
        {
            return list;
        }

        // The current time is taken once and used as the inclusive upper bound, so entries stamped
        // in the future are excluded.
        DTDateTime now = DTDateTime.now();

        try
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            StringBuilder whereClauseBuilder = new StringBuilder();
            List<String> whereStringBuilder = new ArrayList<String>();
            String whereClause;
            String[] whereStringValues;
            String[] columnNames = new String[] { "id", "driver_id", "raw_event", "raw_event_extra", "geotag", "location_autofilled",
                                                  "event_type", "edit_action", "record_status", "record_uuid", "relay_serial_number" };
            String orderByString;

            buildDriverIdClause(driverId, whereClauseBuilder, whereStringBuilder);

            // Type 71 with an inclusive time range, record status 1 and disposition -2; the
            // trailer name is compared after decoding.
            buildEntryTypeClause(new Integer[] { 71 }, whereClauseBuilder, whereStringBuilder, true);

            buildDateClause(afterTimestamp, ">=", whereClauseBuilder, whereStringBuilder, false);
            buildDateClause(now, "<=", whereClauseBuilder, whereStringBuilder, false);

            buildRecordStatusClause(false, whereClauseBuilder, whereStringBuilder, false);

            buildDispositionClause(-2, whereClauseBuilder, whereStringBuilder);

            whereClause = (whereClauseBuilder.length() > 0) ? whereClauseBuilder.toString() : null;
            whereStringValues = whereStringBuilder.isEmpty() ? null : whereStringBuilder.toArray(new String[0]);

            orderByString = String.format(COLUMN_ORDER_ASC, "timestamp");

            cursor = db.query(TABLE_DRIVER_LOG_ENTRIES, columnNames, whereClause, whereStringValues, null, null, orderByString, null);

            list = getTrailerInspectionDriverLogEntriesAfterCertainTimeByCursor(cursor, trailerName);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getTrailerInspectionDriverLogEntriesAfterCertainTime(): Exception, driver: " + driverId, e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    // reads the inspection entries of the given trailer from the cursor
    private List<IInspectionDriverLogEntry> getTrailerInspectionDriverLogEntriesAfterCertainTimeByCursor(Cursor cursor, String trailerName)
    {
        List<IInspectionDriverLogEntry> list = new ArrayList<>();

        if ((cursor != null) && cursor.moveToFirst())
        {
            int driverIdColumn = cursor.getColumnIndex("driver_id");
            int rawEventColumn = cursor.getColumnIndex("raw_event");
            int rawEventExtraColumn = cursor.getColumnIndex("raw_event_extra");
            int dbRawIdColumn = cursor.getColumnIndex("id");
            int locationColumn = cursor.getColumnIndex("geotag");
            int editActionColumn = cursor.getColumnIndex("edit_action");
            int recordStatusColumn = cursor.getColumnIndex("record_status");
            int recordUuidColumn = cursor.getColumnIndex("record_uuid");
            int recordSerialNumberColumn = cursor.getColumnIndex("relay_serial_number");

            // Every column must be in the projection, otherwise an empty list is returned without
            // reading rows.
            if ((driverIdColumn == -1) || (rawEventColumn == -1) || (rawEventExtraColumn == -1) || (dbRawIdColumn == -1)
                    || (locationColumn == -1) || (editActionColumn == -1) || (recordStatusColumn == -1) || (recordUuidColumn == -1)
                    || (recordSerialNumberColumn == -1))
            {
                return list;
            }

            do
            {
                try
                {
                    DriverLogEntry entry = null;
                    IInspectionDriverLogEntry dmEntry = null;
                    byte[] rawEntry = cursor.getBlob(rawEventColumn);
                    byte[] rawEntryExtra = cursor.getBlob(rawEventExtraColumn);
                    entry = (DriverLogEntry) mDriverLogEntryFactory.fromLocalBytes(rawEntry, rawEntryExtra);
                    dmEntry = (IInspectionDriverLogEntry) entry;
                    // The comparison is called on trailerName, so a null getTrailerName on the
                    // decoded entry simply fails to match.
                    if(dmEntry != null && trailerName.equals(dmEntry.getTrailerName()))
                    {
                        long rowId = cursor.getLong(dbRawIdColumn);
                        entry.setDbRawId(rowId);
                        entry.setLocation(cursor.getString(locationColumn));
                        entry.setSerialNumber(cursor.getLong(recordSerialNumberColumn));
                        entry.setDriverId(cursor.getString(driverIdColumn));

                        entry.getDriverLogEntryEdit().setEditAction(DriverLogEntryEdit.getEditAction(cursor.getInt(editActionColumn)));
                        entry.getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(cursor.getInt(recordStatusColumn)));
                        entry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(cursor.getString(recordUuidColumn)));

                        list.add(dmEntry);
                    }
                }
                catch (Exception e)
                {
                    Logger.get().w(LOG_TAG, "getTrailerInspectionDriverLogEntriesAfterCertainTimeByCursor(): Exception", e);
                }
            }
            while (cursor.moveToNext());
        }

        return list;
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesAfterCertainTimeDesc(Integer[] entryTypes, DTDateTime startTimestamp, String driverId){
        // Inclusive lower bound, no upper bound, newest first, record status 1 and disposition -2.
        return getDriverLogEntries(entryTypes, driverId, startTimestamp, true, null, true, -2, false, false, -1);
    }

    // delete the record in the database with given dbRawId
    @Override
    public boolean deleteUnsentDriverLogEntry(long dbRawId, int disposition)
    {
        boolean success = false;

        try
        {
            StringBuilder whereClauseBuilder = new StringBuilder();
            List<String> whereStringBuilder = new ArrayList<String>();
            String whereClause;
            String[] whereStringValues;

            // -1 is the failure id from addDriverLogEntry, so nothing is deleted for it.
            if(dbRawId == -1)
            {
                return success;
            }

            whereClauseBuilder.append("id = ? ");
            whereStringBuilder.add(Long.toString(dbRawId));

            // The disposition filter makes the delete conditional. For example, disposition 1
            // deletes the row only while it is still 1, and the method returns true only when a
            // row was actually removed.
            buildDispositionClause(disposition, whereClauseBuilder, whereStringBuilder);

            whereClause = whereClauseBuilder.toString();
            whereStringValues = whereStringBuilder.isEmpty() ? null : whereStringBuilder.toArray(new String[0]);

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            int deletedRowNumber = db.delete(TABLE_DRIVER_LOG_ENTRIES, whereClause, whereStringValues);

            if (deletedRowNumber > 0)
            {
                success = true;
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "deleteUnsentDriverLogEntry() Exception, dbRawId: " + dbRawId, e);
        }

        return success;
    }
}
