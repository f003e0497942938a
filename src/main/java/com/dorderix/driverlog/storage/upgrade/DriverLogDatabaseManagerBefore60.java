/*
 * Creates, drops, writes and reads three SQLite tables: hos_events for driver log entries,
 * relay_events for raw relay bytes, and operational_profile_event_data for opaque event blobs. The
 * add methods turn their input into ContentValues and insert one row inside a transaction that
 * commits only if the insert returned a row id. The read methods copy every row of one table into
 * a list of DriverLogDatabaseRecord objects. Every data method takes an optional SQLiteDatabase
 * and falls back to the RecStoreUtils helper when it is null. Failures are logged through SysLog
 * and come back as -1 or as an empty or partly filled list.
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
 * Package-private. Every data method takes the database to use, so a caller that already holds an
 * open handle, such as one inside a schema callback, can pass it, while other callers pass null
 * and get the helper's database.
 */
class DriverLogDatabaseManagerBefore60 {
    /**
     * Columns with defaults (location_autofilled 0, relay_serial_number 0, disposition 1) get
     * those values when an insert leaves them out. raw_event has a collation but no type name, so
     * SQLite keeps the stored bytes as given.
     */
    private static final String CREATE_DRIVER_LOG_ENTRIES_TABLE = "CREATE TABLE IF NOT EXISTS hos_events (id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id VARCHAR(20) , timestamp INTEGER, event_type INTEGER, edit_status INTEGER, longitude FLOAT, latitude FLOAT, jurisdiction_code INTEGER, geotag VARCHAR(200), location_autofilled INTEGER DEFAULT (0), relay_serial_number INTEGER DEFAULT (0), disposition INTEGER DEFAULT (1), raw_event COLLATE BINARY);";
    /**
     * This class only reads this table; rows pair a driver id and timestamp with one blob.
     */
    private static final String CREATE_OPERATIONAL_PROFILE_ENTRIES_DATA_TABLE = "CREATE TABLE IF NOT EXISTS operational_profile_event_data (id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id VARCHAR(20) , timestamp INTEGER, event_data BLOB);";
    private static final String CREATE_RELAY_ENTRIES_TABLE = "CREATE TABLE IF NOT EXISTS relay_events (id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id VARCHAR(20) , timestamp INTEGER, disposition INTEGER, raw_event COLLATE BINARY);";
    /**
     * These names must match the table names in the CREATE statements above, since the insert and
     * query calls use them.
     */
    private static final String TABLE_DRIVER_LOG_ENTRIES = "hos_events";
    private static final String TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA = "operational_profile_event_data";
    private static final String TABLE_RELAY_ENTRIES = "relay_events";
    private final String LOG_TAG = DriverLogDatabaseManagerBefore60.class.getSimpleName();
    /**
     * Shared helper from RecStoreUtils.getInstance. It supplies the database whenever a caller
     * passes null.
     */
    private final RecStoreUtils mDbHelper;

    DriverLogDatabaseManagerBefore60(Context context) {
        this.mDbHelper = RecStoreUtils.getInstance(context);
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this against a database that already has the
     * tables keeps their rows. The order does not matter because the tables do not reference each
     * other.
     */
    void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_RELAY_ENTRIES_TABLE);
        database.execSQL(CREATE_DRIVER_LOG_ENTRIES_TABLE);
        database.execSQL(CREATE_OPERATIONAL_PROFILE_ENTRIES_DATA_TABLE);
    }

    /**
     * Removes all three tables along with their rows. IF EXISTS makes each statement a no-op for a
     * table that was never created. Call onCreate afterwards to get empty tables back.
     */
    void dropStorage(SQLiteDatabase database) {
        database.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "relay_events"));
        database.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "hos_events"));
        database.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "operational_profile_event_data"));
    }

    /**
     * Returns the new row id, or -1 if the insert failed or threw. The entry must be non-null with
     * a non-null timestamp, because the values are built before the try block and a failure there
     * reaches the caller unlogged.
     */
    long addDriverLogEntry(SQLiteDatabase database, IDriverLogEntry entry, String driverId, int disposition) {
        ContentValues contentValues = new ContentValues();
        long rowId = -1;
        contentValues.put("driver_id", driverId);
        // Stored as the long from getTime(), and read back with getLong into the record's time.
        contentValues.put("timestamp", Long.valueOf(entry.getTimestamp().getTime()));
        contentValues.put("event_type", Integer.valueOf(entry.getEventType()));
        // Entries that cannot be edited get edit_status 0.
        if (entry instanceof IDriverLogEntryEdit) {
            contentValues.put("edit_status", Integer.valueOf(((IDriverLogEntryEdit) entry).getEditAction()));
        } else {
            contentValues.put("edit_status", (Integer) 0);
        }
        // Entries without location data still fill all four location columns, using the invalid
        // GPS sentinels and a fixed geotag text. Readers therefore never meet nulls in these
        // columns for rows written here.
        if (entry instanceof IDriverLogEntryLocation) {
            IDriverLogEntryLocation location = (IDriverLogEntryLocation) entry;
            contentValues.put("longitude", Float.valueOf(location.getLon()));
            contentValues.put("latitude", Float.valueOf(location.getLat()));
            contentValues.put("jurisdiction_code", Integer.valueOf(location.getStateCode()));
            contentValues.put("geotag", location.getRawLocation());
        } else {
            contentValues.put("longitude", Float.valueOf(GpsLocation.GPS_LONGITUDE_INVALID_VALUE));
            contentValues.put("latitude", Float.valueOf(GpsLocation.GPS_LATITUDE_INVALID_VALUE));
            // 255 marks an unknown jurisdiction
            contentValues.put("jurisdiction_code", Integer.valueOf(255));
            contentValues.put("geotag", "Unknown Location");
        }
        // Only duty status entries (event type 41) carry the auto-filled location flag
        if (41 == entry.getEventType()) {
            // This cast runs only for event type 41. Any entry reporting that type must implement
            // IDutyStatusDriverLogEntry, or a ClassCastException leaves this method before the
            // insert. The Boolean is stored as an integer and read back with getInt in
            // getDriverLogDatabaseRecords.
            contentValues.put("location_autofilled", Boolean.valueOf(((IDutyStatusDriverLogEntry) entry).isLocationAutoFilled()));
        } else {
            contentValues.put("location_autofilled", (Boolean) false);
        }
        contentValues.put("relay_serial_number", Long.valueOf(entry.getSerialNumber()));
        contentValues.put("disposition", Integer.valueOf(disposition));
        // The entry's own byte form, kept as the raw_event blob.
        contentValues.put("raw_event", entry.toLocalBytes());
        try {
            if (database == null) {
                database = this.mDbHelper.getWritableDatabase();
            }
            // SQLiteDatabase.insert returns -1 on a constraint or SQL error instead of throwing.
            // Marking the transaction successful only for a real row id makes endTransaction roll
            // back a failed insert.
            database.beginTransaction();
            rowId = database.insert(TABLE_DRIVER_LOG_ENTRIES, null, contentValues);
            if (rowId != -1) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // rowId is still -1 here unless the insert succeeded before something later threw.
            SysLog.warn(268439569, this.LOG_TAG, "add Event: driverId " + driverId, e);
        } finally {
            // database is non-null once beginTransaction could have run, and this pairs each begun
            // transaction with its end, commit or rollback.
            if (database != null) {
                database.endTransaction();
            }
        }
        return rowId;
    }

    /**
     * Counts hos_events rows matching the optional disposition and driver filters by querying only
     * the id column and taking the cursor's row count. Returns -1 on an SQLite error, so callers
     * can tell a failure from a count of zero.
     */
    int getDriverLogEntryCount(SQLiteDatabase database, String driverId, int disposition) {
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            List<String> selectionArgs = new ArrayList<>();
            // -1 and -2 match every disposition
            if (disposition != -2 && disposition != -1) {
                // Each clause is prefixed with AND only when another clause comes before it.
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("disposition ");
                selection.append("= ? ");
                selectionArgs.add(Integer.toString(disposition));
            }
            // A null or empty driverId adds no driver filter. For example, disposition 1 with
            // driverId "D7" gives "disposition = ?  AND driver_id = ? " with args ["1", "D7"].
            // Disposition -1 with an empty driverId gives no selection and counts every row.
            if (!StringUtils.isEmpty(driverId)) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("driver_id ");
                selection.append("= ? ");
                selectionArgs.add(driverId);
            }
            SQLiteDatabase readableDatabase = database == null ? this.mDbHelper.getReadableDatabase() : database;
            String[] columns = {"id"};
            // Passing null for both selection and args makes the query run without a WHERE clause.
            String selectionText = selection.length() > 0 ? selection.toString() : null;
            String[] args = selectionArgs.size() > 0 ? selectionArgs.toArray(new String[selectionArgs.size()]) : null;
            cursor = readableDatabase.query(TABLE_DRIVER_LOG_ENTRIES, columns, selectionText, args, null, null, null);
            // The finally block still closes the cursor after this return.
            return cursor.getCount();
        } catch (SQLiteException e) {
            SysLog.warn(268439569, this.LOG_TAG, "getHOSEventsCount disposition:" + disposition + " driverId:" + driverId, e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts one relay row with disposition fixed at 1 and returns its row id, or -1 on failure.
     * It uses the same transaction pattern as addDriverLogEntry. timestamp must be non-null,
     * because getTime() runs before the try block.
     */
    long addRelayEntry(SQLiteDatabase database, byte[] rawEntry, String driverId, DTDateTime timestamp) {
        ContentValues contentValues = new ContentValues();
        long rowId = -1;
        contentValues.put("driver_id", driverId);
        contentValues.put("raw_event", rawEntry);
        contentValues.put("disposition", (Integer) 1);
        contentValues.put("timestamp", Long.valueOf(timestamp.getTime()));
        try {
            if (database == null) {
                database = this.mDbHelper.getWritableDatabase();
            }
            database.beginTransaction();
            rowId = database.insert(TABLE_RELAY_ENTRIES, null, contentValues);
            if (rowId != -1) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SysLog.warn(268439569, this.LOG_TAG, "addObcEntry event: driverId " + driverId, e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
        return rowId;
    }

    /**
     * Reads every hos_events row, unfiltered and in no requested order, mapping each column onto a
     * record. If reading throws partway, the error is logged and the records collected so far are
     * still returned.
     */
    List<DriverLogDatabaseRecord> getDriverLogDatabaseRecords(SQLiteDatabase database) {
        List<DriverLogDatabaseRecord> records = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = database == null ? this.mDbHelper.getReadableDatabase() : database;
            cursor = readableDatabase.query(TABLE_DRIVER_LOG_ENTRIES, null, null, null, null, null, null);
            // An empty table makes moveToFirst false, so the result is an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                // Column indexes are looked up once before the loop because they are the same for
                // every row of this cursor.
                int idColumn = cursor.getColumnIndex("id");
                int driverIdColumn = cursor.getColumnIndex("driver_id");
                int timestampColumn = cursor.getColumnIndex("timestamp");
                int eventTypeColumn = cursor.getColumnIndex("event_type");
                int editStatusColumn = cursor.getColumnIndex("edit_status");
                int longitudeColumn = cursor.getColumnIndex("longitude");
                int latitudeColumn = cursor.getColumnIndex("latitude");
                int jurisdictionCodeColumn = cursor.getColumnIndex("jurisdiction_code");
                int geotagColumn = cursor.getColumnIndex("geotag");
                int locationAutoFilledColumn = cursor.getColumnIndex("location_autofilled");
                int relaySerialNumberColumn = cursor.getColumnIndex("relay_serial_number");
                int dispositionColumn = cursor.getColumnIndex("disposition");
                int rawEventColumn = cursor.getColumnIndex("raw_event");
                do {
                    DriverLogDatabaseRecord record = new DriverLogDatabaseRecord();
                    record.setId(cursor.getLong(idColumn));
                    record.setDriverId(cursor.getString(driverIdColumn));
                    record.setTime(cursor.getLong(timestampColumn));
                    record.setEntryType(cursor.getInt(eventTypeColumn));
                    record.setEditAction(cursor.getInt(editStatusColumn));
                    record.setLongitude(cursor.getFloat(longitudeColumn));
                    record.setLatitude(cursor.getFloat(latitudeColumn));
                    record.setStateCode(cursor.getInt(jurisdictionCodeColumn));
                    record.setGeotag(cursor.getString(geotagColumn));
                    // Read as an int because the Boolean written by addDriverLogEntry is stored as
                    // an integer.
                    record.setLocationAutoFilled(cursor.getInt(locationAutoFilledColumn));
                    record.setRelaySerialNumber(cursor.getLong(relaySerialNumberColumn));
                    record.setDisposition(cursor.getInt(dispositionColumn));
                    record.setRawEntry(cursor.getBlob(rawEventColumn));
                    records.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            SysLog.warn(268439569, this.LOG_TAG, "getDriverLogDatabaseRecords", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Same loop as getDriverLogDatabaseRecords, but relay_events has only five columns. Only id,
     * driver id, time, disposition and raw bytes are set on each record, and the other fields keep
     * whatever DriverLogDatabaseRecord starts with.
     */
    List<DriverLogDatabaseRecord> getRelayDatabaseRecords(SQLiteDatabase database) {
        List<DriverLogDatabaseRecord> records = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = database == null ? this.mDbHelper.getReadableDatabase() : database;
            cursor = readableDatabase.query(TABLE_RELAY_ENTRIES, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("id");
                int driverIdColumn = cursor.getColumnIndex("driver_id");
                int timestampColumn = cursor.getColumnIndex("timestamp");
                int dispositionColumn = cursor.getColumnIndex("disposition");
                int rawEventColumn = cursor.getColumnIndex("raw_event");
                do {
                    DriverLogDatabaseRecord record = new DriverLogDatabaseRecord();
                    record.setId(cursor.getLong(idColumn));
                    record.setDriverId(cursor.getString(driverIdColumn));
                    record.setTime(cursor.getLong(timestampColumn));
                    record.setDisposition(cursor.getInt(dispositionColumn));
                    record.setRawEntry(cursor.getBlob(rawEventColumn));
                    records.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            SysLog.warn(268439569, this.LOG_TAG, "getRelayDatabaseRecords", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Maps each operational profile row into a record, putting event_data into the raw entry
     * field. Disposition and the location fields are not set. A failure is handled as in the other
     * readers: it is logged and the rows read so far are returned.
     */
    List<DriverLogDatabaseRecord> getOperationalProfileDatabaseRecords(SQLiteDatabase database) {
        List<DriverLogDatabaseRecord> records = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = database == null ? this.mDbHelper.getReadableDatabase() : database;
            cursor = readableDatabase.query(TABLE_OPERATIONAL_PROFILE_ENTRIES_DATA, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("id");
                int driverIdColumn = cursor.getColumnIndex("driver_id");
                int timestampColumn = cursor.getColumnIndex("timestamp");
                int eventDataColumn = cursor.getColumnIndex("event_data");
                do {
                    DriverLogDatabaseRecord record = new DriverLogDatabaseRecord();
                    record.setId(cursor.getLong(idColumn));
                    record.setDriverId(cursor.getString(driverIdColumn));
                    record.setTime(cursor.getLong(timestampColumn));
                    record.setRawEntry(cursor.getBlob(eventDataColumn));
                    records.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            SysLog.warn(268439569, this.LOG_TAG, "getRelayDatabaseRecords", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }
}
