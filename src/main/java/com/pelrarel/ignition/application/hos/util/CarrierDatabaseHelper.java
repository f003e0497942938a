package com.pelrarel.ignition.application.hos.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorderix.busevents.contract.application.ActiveCarriersChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.entity.Carrier;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class used to access the carrier table.  It is responsible for
 * the following:
 *
 * 1) Table creation and update
 * 2) Inserting and updating carriers
 * 3) Getting carriers to populate various lists
 */
public class CarrierDatabaseHelper {

    private static final String LOG_TAG = CarrierDatabaseHelper.class.getSimpleName();

    private static final String CARRIER_TABLE = "carrier";
    private static final String ID = "id";

    private static final String CARRIER_UUID = "carrierIdentity";
    private static final String CARRIER_NAME = "carrierName";
    private static final String CARRIER_US_DOT_NO = "usDOTNumber";
    private static final String CARRIER_CANADA_REG_NO = "canadaRegNumber";
    private static final String CARRIER_STREET_ADDRESS = "streetAddress";
    private static final String CARRIER_CITY = "city";
    private static final String CARRIER_STATE = "state";
    private static final String CARRIER_ZIPCODE = "zipCode";
    private static final String CARRIER_IS_CURRENT = "isCurrent";
    private static final String CARRIER_IS_ACTIVE = "isActive";
    private static final String CARRIER_MODIFY_DATE = "modifyDate";

    private static CarrierDatabaseHelper mInstance = null;
    private SQLiteOpenHelper mDbHelper;
    private final IPubSub mPubSub;

    private static final String DELETE_FROM_CARRIER_TABLE = "DELETE FROM " + CARRIER_TABLE;

    private static final String CARRIER_TABLE_CREATION =
        "CREATE TABLE IF NOT EXISTS " + CARRIER_TABLE + " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CARRIER_UUID + " VARCHAR(20), " +
                CARRIER_NAME + " TEXT NOT NULL, " +
                CARRIER_US_DOT_NO + " TEXT NOT NULL, " +
                CARRIER_CANADA_REG_NO + " TEXT NOT NULL, " +
                CARRIER_STREET_ADDRESS + " TEXT NOT NULL, " +
                CARRIER_CITY + " TEXT NOT NULL, " +
                CARRIER_STATE + " TEXT NOT NULL, " +
                CARRIER_ZIPCODE + " TEXT NOT NULL, " +
                CARRIER_IS_CURRENT + " INTEGER DEFAULT (0), " +
                CARRIER_IS_ACTIVE + " INTEGER DEFAULT (0), " +
                CARRIER_MODIFY_DATE + " INTEGER, " +
                "UNIQUE (" + CARRIER_UUID + ", " + CARRIER_MODIFY_DATE + ")" +
                ");";

    /**
     * Leads with modifyDate, then identity, to support date-ordered lookups per carrier.
     */
    private static final String CREATE_MODIFIED_DATE_INDEX = "CREATE INDEX IF NOT EXISTS idx_carrier_modified_date " +
            "ON carrier (" + CARRIER_MODIFY_DATE + ", " + CARRIER_UUID + ");";

    /**
     * Supports the lookup of available carriers, which filters on isActive first.
     */
    private static final String CREATE_ACTIVE_CARRIERS_INDEX = "CREATE INDEX IF NOT EXISTS idx_carrier_active " +
            "ON carrier (" + CARRIER_IS_ACTIVE + ", " + ID + ", " + CARRIER_MODIFY_DATE + ");";

    private static final String COLUMN_ORDER_ASC = "%1$s ASC";
    private static final String CURRENT_CARRIER_NAME_SELECTION = CARRIER_UUID +
            " = ? AND " + CARRIER_IS_CURRENT + " = 1 ";

    /**
     * Gets the singleton instance of this carrier database helper
     *
     * @return	the instance of this database helper
     */
    public static synchronized CarrierDatabaseHelper getInstance() {
        // Creation is guarded by the synchronized getter so all callers share one helper and one
        // IPubSub.
        if (mInstance == null) {
            mInstance = new CarrierDatabaseHelper();
        }

        return mInstance;
    }

    private CarrierDatabaseHelper() {
        mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
        mPubSub = Container.getInstance().resolve(IPubSub.class);
    }

    /**
     * Creates the carrier table and its indexes.
     * @param db The database to create tables on
     */
    public void onCreate(SQLiteDatabase db) {
        // Create the table and indexes for this version
        createCarrierTable(db);
        createIndexes(db);
    }

    /**
     * Upgrades the carrier table from the given database version.
     * @param db The database
     * @param oldVersion The version to upgrade from
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        // Create tables and/or versions depending on what version
        // we're upgrading from
        if(oldVersion < 111) {
            createCarrierTable(db);
            createIndexes(db);
        }
    }

    /**
     * Creates the carrier table.
     * @param db RecStore database object
     */
    public void createCarrierTable(SQLiteDatabase db) {
        try {
            // Failures are logged and swallowed, so onCreate and onUpgrade go on to create the
            // indexes even if the table could not be made.
            db.execSQL(CARRIER_TABLE_CREATION);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "createCarrierTable(): Exception", e);
        }
    }

    private void createIndexes(SQLiteDatabase db) {
        // Both indexes are created in one transaction, so a failure of either leaves neither; the
        // error is logged and not rethrown, so the upgrade goes on.
        db.beginTransaction();
        try {
            db.execSQL(CREATE_ACTIVE_CARRIERS_INDEX);
            db.execSQL(CREATE_MODIFIED_DATE_INDEX);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "createIndexes(): SQLiteException", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Gets the name of the carrier associated with this carrier identity
     * @param carrierIdentity The uuid of the carrier
     * @return The name of the carrier or null if not found
     */
    public String getCarrierName(String carrierIdentity) {
        final String carrierTableName = CARRIER_TABLE;
        String[] projection = { CARRIER_NAME };
        // Only the row flagged current is matched, so an identity with older, non-current rows
        // still gives a single name; if no row is current the result is null.
        String whereClause = CURRENT_CARRIER_NAME_SELECTION;
        String[] whereArgs = { carrierIdentity };
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final Cursor cursor = db.query(carrierTableName, projection, whereClause, whereArgs, null, null, null);
        String carrierName = null;
        try {
            // If more than one current row exists for the identity, the first one returned is
            // used.
            if (cursor.moveToFirst()) {
                carrierName = cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_NAME));
            }
        } finally {
            cursor.close();
        }
        return carrierName;
    }

    /**
     * Synchronizes current carrier table with given list of carriers.
     * @param carriers List of carriers to be synced
     * @throws SQLiteException
     */
    public void insertOrUpdateCarriers(List<Carrier> carriers, String changeSource) throws SQLiteException {
        // An empty list returns before any database access, no event is posted, and existing rows
        // are left as they are.
        if (carriers.isEmpty()) {
            Logger.get().d(LOG_TAG, "syncCarriers(): carriers not available");
            return;
        }

        int carrierUpdateCount = 0;

        PerformanceTimer timer = new PerformanceTimer();
        timer.start();

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Carrier carrier : carriers) {
                // we want to insert a record only when it is new or was updated
                if (!hasCarrierChanged(db, carrier)) {
                    continue;
                }

                // Insert or replace entry
                if (insertOrReplaceCarrier(db, carrier) != -1) {
                    carrierUpdateCount++;
                }
            }

            // Every insert in the loop commits together; a SQLiteException ends the transaction
            // without this call, so none of the rows in the batch are kept.
            db.setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "insertOrUpdateCarriers(): SQLiteException", e);
            // The error is logged and then rethrown, so callers see the failure and no change
            // event is posted.
            throw e;
        }
        finally {
            db.endTransaction();
        }

        double totalProcessingTime = timer.getElapsedTimeAtThisPointFromStart();
        if (carrierUpdateCount > 0) {
            Logger.get().d(LOG_TAG,
                    String.format(
                            Locale.US,
                            "insertOrUpdateCarriers(): Updated %d carriers in %.6f seconds",
                            carrierUpdateCount, totalProcessingTime));

            // The event is posted only after the transaction has ended and only if at least one
            // row was written, so subscribers never see data that was rolled back.
            mPubSub.post(new ActiveCarriersChanged(changeSource));
        }
    }

    /**
     * Performs a lookup of the given carrier identity to see if the carrier has been updated
     * @param db An existing instance of the carrier database
     * @param carrier The carrier to check for change
     * @return true if carrier does not exist or has been updated; false if there is no change
     */
    private boolean hasCarrierChanged(SQLiteDatabase db, Carrier carrier) {
        boolean hasCarrierChanged = false;
        Cursor cursor = null;

        try {
            String[] projection = new String[] { CARRIER_NAME, CARRIER_IS_CURRENT, CARRIER_IS_ACTIVE, CARRIER_MODIFY_DATE };
            String selection = CARRIER_UUID + " = ?";
            String[] selectionArgs = new String[] { carrier.getCarrierIdentity() };
            // The lookup matches on identity alone and reads only the first row; with several
            // dated rows per identity, rows are sorted newest first so the latest one is compared.
            cursor = db.query(CARRIER_TABLE, projection, selection, selectionArgs, null, null, CARRIER_MODIFY_DATE + " DESC", "1");
            if (!cursor.moveToFirst()) {
                // the record doesn't exist
                hasCarrierChanged = true;
            } else {
                final String name = cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_NAME));
                // The stored name is NOT NULL in the table, so calling equals on it is fine; a
                // carrier with a null name counts as changed, and its insert then fails the NOT
                // NULL rule.
                if (!name.equals(carrier.getCarrierName())) {
                    // the name was changed
                    hasCarrierChanged = true;
                } else {
                    final boolean isCurrent = (cursor.getInt(cursor.getColumnIndexOrThrow(CARRIER_IS_CURRENT)) == 1);
                    if (isCurrent != carrier.getIsCurrent()) {
                        // the current flag has changed
                        hasCarrierChanged = true;
                    } else {
                        final boolean isActive = (cursor.getInt(cursor.getColumnIndexOrThrow(CARRIER_IS_ACTIVE)) == 1);
                        if (isActive != carrier.getIsActive()) {
                            // the active flag has changed
                            hasCarrierChanged = true;
                        } else {
                            // Check if the modified date is greater
                            final long originalModifyDate = cursor.getLong(cursor.getColumnIndexOrThrow(CARRIER_MODIFY_DATE));
                            // Only a strictly later modify date counts as a change; an equal or
                            // older date with matching name and flags is skipped, so a replayed
                            // sync inserts nothing and posts no event.
                            hasCarrierChanged = (carrier.getModifyDate().getTime() > originalModifyDate);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasCarrierChanged;
    }

    /**
     * Insert/replace a given carrier into database based on uuid and modified date.
     * @param db Database instance
     * @return The row id of the inserted carrier entry.  -1 If it failed to be added.
     */
    private long insertOrReplaceCarrier(SQLiteDatabase db, Carrier carrier) {
        ContentValues carrierValues = new ContentValues();

        carrierValues.put(CARRIER_UUID, carrier.getCarrierIdentity());
        carrierValues.put(CARRIER_NAME, carrier.getCarrierName());
        carrierValues.put(CARRIER_US_DOT_NO, carrier.getUsDOTNumber());
        carrierValues.put(CARRIER_CANADA_REG_NO, carrier.getCanadaRegNumber());
        carrierValues.put(CARRIER_STREET_ADDRESS, carrier.getStreetAddress());
        carrierValues.put(CARRIER_CITY, carrier.getCity());
        carrierValues.put(CARRIER_STATE, carrier.getState());
        carrierValues.put(CARRIER_ZIPCODE, carrier.getZip());
        carrierValues.put(CARRIER_IS_CURRENT, carrier.getIsCurrent());
        carrierValues.put(CARRIER_IS_ACTIVE, carrier.getIsActive());
        carrierValues.put(CARRIER_MODIFY_DATE, carrier.getModifyDate().getTime());

        // CONFLICT_REPLACE fires on the UNIQUE (carrierIdentity, modifyDate) pair, so a row with
        // the same identity and modify date is replaced, while a new modify date adds another row
        // for that identity and keeps the older ones for getCarrierByDate.
        return db.insertWithOnConflict(CARRIER_TABLE, null, carrierValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Get a list of carriers from DB based on selection.
     * @param selection SQL selection clause.
     * @return A list of carriers based on the given selection clause.
     */
    private List<Carrier> getCarriers(String selection) {

        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final List<Carrier> carriers = new ArrayList<Carrier>();
        final Cursor cursor = db.query(CARRIER_TABLE, new String[]{
                CARRIER_UUID,
                CARRIER_NAME,
                CARRIER_US_DOT_NO,
                CARRIER_CANADA_REG_NO,
                CARRIER_STREET_ADDRESS,
                CARRIER_CITY,
                CARRIER_STATE,
                CARRIER_ZIPCODE,
                CARRIER_IS_CURRENT,
                CARRIER_IS_ACTIVE,
                CARRIER_MODIFY_DATE},
                selection, null, null, null, String.format(COLUMN_ORDER_ASC, CARRIER_NAME));
        // Rows come back sorted by carrier name ascending; an empty table gives an empty list,
        // never null.
        try {
            while (cursor.moveToNext()) {
                final Carrier carrier = new Carrier();
                carrier.setCarrierIdentity(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_UUID)));
                carrier.setCarrierName(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_NAME)));
                carrier.setUsDOTNumber(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_US_DOT_NO)));
                carrier.setCanadaRegNumber(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_CANADA_REG_NO)));
                carrier.setStreetAddress(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_STREET_ADDRESS)));
                carrier.setCity(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_CITY)));
                carrier.setState(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_STATE)));
                carrier.setZip(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_ZIPCODE)));
                // Only the value 1 maps to true; any other stored integer reads as false.
                carrier.setIsCurrent(cursor.getInt(cursor.getColumnIndexOrThrow(CARRIER_IS_CURRENT)) == 1);
                carrier.setIsActive(cursor.getInt(cursor.getColumnIndexOrThrow(CARRIER_IS_ACTIVE)) == 1);
                final int index = cursor.getColumnIndexOrThrow(CARRIER_MODIFY_DATE);
                carrier.setModifyDate(new DTDateTime(cursor.getLong(index)));

                carriers.add(carrier);
            }
        } finally {
            cursor.close();
        }

        return carriers;
    }

    /**
     * Get a list of available carriers, that is, all carriers that are
     * active and current.
     *
     * @return The list of carriers.
     */
    public List<Carrier> getAvailableCarriers() {
        // Both flags must be 1; rows that are active but not current, or current but not active,
        // are left out.
        return getCarriers(CARRIER_IS_ACTIVE + " = 1 AND " + CARRIER_IS_CURRENT + " = 1 ");
    }

    /**
     * This method attempts to retrieve the latest carrier record that has a modified date less than
     * the specified date.
     *
     * @param carrierIdentity   the identity of the carrier.  Can't be null.
     * @param modifyDate        The date to find the carrier before.  Can't be null.
     *
     * @return the carrier's record.  Null if not found.
     */
    public Carrier getCarrierByDate(String carrierIdentity, DTDateTime modifyDate) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Carrier result = null;

        String[] projection = new String[]{
                CARRIER_UUID,
                CARRIER_NAME,
                CARRIER_US_DOT_NO,
                CARRIER_CANADA_REG_NO,
                CARRIER_STREET_ADDRESS,
                CARRIER_CITY,
                CARRIER_STATE,
                CARRIER_ZIPCODE,
                CARRIER_IS_CURRENT,
                CARRIER_IS_ACTIVE,
                CARRIER_MODIFY_DATE
        };

        // The comparison is strict, so a row whose modify date equals the given date is not
        // returned.
        String selection = CARRIER_UUID + " = ? AND " + CARRIER_MODIFY_DATE + " < ? ";

        // LIMIT is added to the ORDER BY text because query() builds "ORDER BY <sortOrder>", so
        // this returns only the newest row older than the given date.
        String sortOrder = CARRIER_MODIFY_DATE + " DESC LIMIT 1";
        // The date goes in as a string argument; SQLite compares it with the INTEGER column by
        // converting the numeric text, e.g. "1000" matches rows with modifyDate below 1000 ms.
        String[] selectionArgs = new String[]{carrierIdentity, Long.toString(modifyDate.getTime())};
        Cursor cursor = null;

        try {
            cursor = db.query(CARRIER_TABLE, projection, selection, selectionArgs, null, null, sortOrder);

            if (cursor.moveToFirst()) {
                result = new Carrier();
                result.setCarrierIdentity(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_UUID)));
                result.setCarrierName(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_NAME)));
                result.setUsDOTNumber(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_US_DOT_NO)));
                result.setCanadaRegNumber(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_CANADA_REG_NO)));
                result.setStreetAddress(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_STREET_ADDRESS)));
                result.setCity(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_CITY)));
                result.setState(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_STATE)));
                result.setZip(cursor.getString(cursor.getColumnIndexOrThrow(CARRIER_ZIPCODE)));
                result.setIsCurrent(cursor.getInt(cursor.getColumnIndexOrThrow(CARRIER_IS_CURRENT)) == 1);
                result.setIsActive(cursor.getInt(cursor.getColumnIndexOrThrow(CARRIER_IS_ACTIVE)) == 1);
                final int index = cursor.getColumnIndexOrThrow(CARRIER_MODIFY_DATE);
                result.setModifyDate(new DTDateTime(cursor.getLong(index)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Cleans out all carrier table records in the database.
     */
    public void clearCarrierTable() {
        PerformanceTimer timer = new PerformanceTimer();
        timer.start();

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            // The transaction begins inside the try, so if beginTransaction throws, endTransaction
            // in finally runs without a matching begin.
            db.beginTransaction();
            db.execSQL(DELETE_FROM_CARRIER_TABLE);
            db.setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            // A failed delete is logged but not rethrown, so callers cannot tell whether the table
            // was cleared.
            Logger.get().e(LOG_TAG, "clearCarrierTable((): Exception", e);
        }
        finally {
            db.endTransaction();
        }

        Logger.get().i(LOG_TAG, String.format(Locale.US, "clearCarrierTable(): total processing time: %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart()));
    }

    /**
     * Replaces the database helper used by this class.
     * @param dbHelper Mock or actual SQLiteOpenHelper
     */
    public void setDbHelper(SQLiteOpenHelper dbHelper) {
        // Later queries use the new helper; calls already running keep the database they opened.
        mDbHelper = dbHelper;
    }
}
