package com.pelrarel.ignition.lib.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorderix.container.Logger;

/**
 * A database helper that stores current key-value pairs and provides methods to
 * increment the current value and retrieve it for a given key.
 */
public class KeyValueDatabaseHelper implements IKeyValueDatabaseHelper {

    /**
     * The tag names the event SID table the class serves; changing it splits log filtering from
     * older entries.
     */
    private static final String LOG_TAG = "EventSIDDatabaseHelper";

    private SQLiteOpenHelper mDbHelper;

    private static final String KEY_VALUE_TABLE_NAME = "key_value_table";
    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_SID = "sid";

    private static final String CREATE_KEY_VALUE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + KEY_VALUE_TABLE_NAME
            + " ("
            + COLUMN_KEY
            + " TEXT PRIMARY KEY, "
            + COLUMN_SID
            + " INTEGER); ";

    private static final String SELECT_VALUE_SQL = "SELECT " + COLUMN_SID + " FROM " + KEY_VALUE_TABLE_NAME
            + " WHERE " + COLUMN_KEY + " = ?";
    private static final String INSERT_ROW_IF_MISSING_SQL = "INSERT OR IGNORE INTO " + KEY_VALUE_TABLE_NAME
            + " (" + COLUMN_KEY + ", " + COLUMN_SID + ") VALUES (?, ?)";
    private static final String INCREMENT_VALUE_SQL = "UPDATE " + KEY_VALUE_TABLE_NAME
            + " SET " + COLUMN_SID + " = " + COLUMN_SID + " + 1 WHERE " + COLUMN_KEY + " = ?";

    private static final String DROP_KEY_VALUE_TABLE_SQL = "DROP TABLE IF EXISTS " + KEY_VALUE_TABLE_NAME;

    private static final String GET_VALUE_BY_KEY_SELECTION = COLUMN_KEY + " = ?";

    public KeyValueDatabaseHelper(Context context) {
        // The table lives in the shared record store database; onCreate and onDrop take the
        // database that helper supplies rather than opening their own.
        mDbHelper = RecStoreUtils.getInstance(context);
    }

    /**
     * Create the key value table if it does not exist.
     *
     * @param db A SQLiteDatabase object.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS makes repeated creation harmless, so onCreate can run on every schema
            // setup.
            db.execSQL(CREATE_KEY_VALUE_TABLE_SQL);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "Failed to generate key value table", e);
        }
    }

    /**
     * Drop the key value table.
     *
     * @param db A SQLiteDatabase object.
     */
    @Override
    public void onDrop(SQLiteDatabase db) {
        try {
            db.execSQL(DROP_KEY_VALUE_TABLE_SQL);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "Failed to drop key value table", e);
        }
    }

    /**
     * Get the current SID for the event identified by key.
     *
     * @param key Event key - must be a valid event type.
     * @return The current value; 0 if the row had to be created. If exception occurred, return -1.
     */
    @Override
    public long getValueByKey(String key) {
        // -1 marks failure to callers; a stored value of 0 means a freshly created row.
        long result = -1;
        Cursor cursor = null;
        try {
            // A writable handle is needed because a missing row is inserted on the spot.
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            cursor = db.query(KEY_VALUE_TABLE_NAME,
                    null,
                    GET_VALUE_BY_KEY_SELECTION,
                    new String[] {key},
                    null,
                    null,
                    null);

            int count = cursor.getCount();
            // Zero rows means the key is new; key is the primary key, so more than one row cannot
            // occur.
            if (count != 1) {
                // Returns before reading, giving 0 for the just-created row; the finally block
                // still closes the cursor.
                return initializeRow(key, db);
            }
            cursor.moveToFirst();
            // getInt narrows the stored INTEGER, so values above Integer.MAX_VALUE would wrap
            // here, unlike readValue which uses getLong.
            result = cursor.getInt(
                    cursor.getColumnIndex(COLUMN_SID));
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "Get current SID in EventSIDTable [key:" + key + "] failed!", e);
            result = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Update the EventSIDTable.
     *
     * @param key   Event key - must be a valid event type.
     * @param value SID.
     * @return if update EventSIDTable success then return 1, else 0;
     */
    @Override
    public int update(String key, long value) {
        int result = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_KEY, key);
            cv.put(COLUMN_SID, value);

            // Returns the number of rows changed: 1 when the key exists, 0 when it is missing,
            // since update never inserts.
            result = mDbHelper.getWritableDatabase().update(KEY_VALUE_TABLE_NAME, cv,
                    GET_VALUE_BY_KEY_SELECTION,
                    new String[]{key});
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "update EventSIDTable [key:" + key + ", value:" + value + "] failed!", e);
            result = 0;
        }
        return result;
    }

    /**
     * Increment the value associated with the key atomically and then return it,
     * creating the row with 0 first if it is missing.
     *
     * @param key Event key - must be a valid event type.
     * @return Works like ++value. If exception occurred, return 0.
     */
    @Override
    public long incrementAndGetValueByKey(String key) {
        long nValue = 0L;

        SQLiteDatabase sqLiteDatabase = null;
        boolean bNeedEndTransaction = false;
        try {
            sqLiteDatabase = mDbHelper.getWritableDatabase();

            // Joins a caller's open transaction instead of nesting; only the transaction opened
            // here is committed and ended here.
            if (!sqLiteDatabase.inTransaction()) {
                sqLiteDatabase.beginTransaction();
                bNeedEndTransaction = true;
            }

            // INSERT OR IGNORE seeds 0 only for a new key, so the first increment yields 1 and
            // existing values are untouched.
            sqLiteDatabase.execSQL(INSERT_ROW_IF_MISSING_SQL, new Object[]{key, 0});

            // Increment the stored value by one
            sqLiteDatabase.execSQL(INCREMENT_VALUE_SQL, new Object[]{key});

            // Reading inside the same transaction returns the value this call produced, not one
            // changed by a concurrent increment.
            nValue = readValue(sqLiteDatabase, key);

            // When running inside a caller's transaction, success is left for the caller to mark.
            if(bNeedEndTransaction) {
                sqLiteDatabase.setTransactionSuccessful();
            }

        } catch (Exception e) {
            // 0 signals failure; a successful increment always returns at least 1.
            nValue = 0L;
            Logger.get().e(LOG_TAG, "Increment SID in EventSIDTable [key:" + key + "] failed!", e);
        } finally {
            if (bNeedEndTransaction) {
                try {
                    sqLiteDatabase.endTransaction();
                } catch (Exception e) {
                    // A failed end rolls back the increment, so the value read earlier is
                    // discarded.
                    nValue = 0L;
                    Logger.get().e(LOG_TAG, "Finalize SID transaction in EventSIDTable [key:" + key + "] failed!", e);
                }
            }
        }
        return nValue;
    }

    private long readValue(SQLiteDatabase sqLiteDatabase, String key) {
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.rawQuery(SELECT_VALUE_SQL, new String[]{key});
            if (!cursor.moveToFirst()) {
                // The row was just inserted or updated, so its absence means the write did not
                // take effect; throwing makes the caller return 0.
                throw new IllegalStateException("Missing row in EventSIDTable [key:" + key + "]");
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private int initializeRow(String key, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY, key);
        cv.put(COLUMN_SID, 0);
        db.insert(KEY_VALUE_TABLE_NAME, null, cv);
        // insert returns -1 on failure without throwing, yet 0 is returned either way.
        return 0;
    }
}
