/*
 * Persists a single ignition-session row and per-driver rows in the driver_session and
 * ignition_session SQLite tables, through one lazily built instance that shares one database
 * helper and one IoC container. Writers build ContentValues, while readers run COUNT or SELECT
 * queries and map cursor rows back into Driver objects, with buildDriverFromCursor requiring every
 * expected column. The per-driver JSON columns for editors, history and vehicles used are written
 * and read with Gson builders whose adapters come from the container. Database failures are caught
 * and logged, then returned as false, -1, null or empty results instead of being thrown, so
 * callers must check return values.
 */
package com.pelrarel.ignition.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.driverlog.contract.assist.IVehicleUsed;
import com.dorderix.driverlog.contract.gson.IDriverHistoryGson;
import com.dorderix.driverlog.contract.gson.IEditorGson;
import com.dorderix.driverlog.contract.gson.IVehicleUsedGson;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.inspect.VehicleMetadataDiagnostics;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the ignition session and the driver sessions in the local database,
 * so that they can be restored when the app is launched again.
 */
public class SessionCacheManager {

    /* Indicates results from DB updates and queries*/
    private static final long DATABASE_ERROR = -1;
    /* Indicates a column results from DB queries*/
    private static final int COLUMN_NOT_FOUND = -1;
    /**
     * Shared by every caller of getInstance; built on the first call and never replaced
     * afterwards.
     */
    private static SessionCacheManager mInstance;
    /**
     * Each method calls getReadableDatabase or getWritableDatabase on this helper at the point of
     * use; no SQLiteDatabase is kept in a field.
     */
    private final SQLiteOpenHelper mDbHelper;
    /**
     * Resolves the Gson adapter providers for the JSON columns and the IDriverLogUtils that builds
     * a merged driver history.
     */
    private final IPortableIoC mContainer;
    private static final String LOG_TAG = "SessionCacheManager";

    /**
     * Private so that getInstance is the only way to get one; IgnitionApp.getContext() is read
     * here, so the first getInstance call fixes the context behind the helper.
     */
    private SessionCacheManager() {
        mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
        mContainer = Container.getInstance();
    }

    /**
     * The first call constructs the instance and later calls return that same object.
     */
    public static SessionCacheManager getInstance() {
        if (mInstance == null) {
            mInstance = new SessionCacheManager();
        }

        return mInstance;
    }

    /**
     * Checks the database to see if there is a finished session
     *
     * @return returns true if the starting user has no unfinished sessions.
     */
    public boolean isFinishedSession() {
        Cursor cursor = null;
        // Starts as true, so a query failure or an empty result both read as no active driver
        // session.
        boolean sessionIsFinished = true;
        try {
            String query = "SELECT COUNT(*) FROM driver_session WHERE IS_ACTIVE = 1";
            cursor = mDbHelper.getReadableDatabase().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                // Any active driver_session row for any driver makes the session unfinished; for
                // example, a count of 2 gives false and a count of 0 gives true.
                sessionIsFinished = count <= 0;
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "isFinishedSession(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sessionIsFinished;
    }

    /**
     * De-activate unfinished driver sessions associated with either driver.
     *
     * @return -1 if an error occurs, otherwise the number of rows's updated
     */
    public int clearUnfinishedSession() {
        // Passing null removes the driver filter, so every row in driver_session is rewritten.
        return deactivateUnfinishedSession(null);
    }

    /**
     * Disable any session for the given driver .
     *
     * @param driver The driver to search on.  If null, search all,
     * ignoring the driver
     * @return -1 if an error occurs, otherwise the number of rows's updated
     */
    public int deactivateUnfinishedSession(Driver driver) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues args = new ContentValues();
            // ContentValues stores the boolean false as 0, which matches the IS_ACTIVE = 1 tests
            // in the readers.
            args.put("IS_ACTIVE", false);
            // Every matching row is rewritten whatever its current state, so the returned count
            // includes rows that were already inactive; with three stored drivers and no filter
            // the result is 3 even if only one was active.
            if (driver == null) {
                //unspecified search -- search all drivers, driver doesn't matter
                return db.update("driver_session", args, null, null);
            } else {
                //look for the driver
                return db.update("driver_session", args, "DRIVER_ID=?", new String[]{driver.getId()});
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "deactivateUnfinishedSession(): Exception", e);
            // The same value as DATABASE_ERROR, used as an int so it fits the row-count return
            // type.
            return -1;
        }
    }

    /**
     * Checks whether exactly one active ignition session is stored in the database.
     *
     * @return true if the ignition session is active, false otherwise
     */
    public boolean isIgnitionSessionActive() {
        Cursor cursor = null;
        boolean isActive = false;
        try {
            String query = "SELECT COUNT(*) FROM ignition_session WHERE IS_ACTIVE = 1 ;";
            cursor = mDbHelper.getReadableDatabase().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                // Only a count of exactly one counts as active; zero active rows and several
                // active rows both give false.
                isActive = count == 1; // The ignition session is active
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "isIgnitionSessionActive(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isActive;
    }

    /**
     * Verifies if there is a Ignition session existed in the database.
     *
     * @return true if ignition session exists, false otherwise
     */
    public boolean doesIgnitionSessionExist() {
        Cursor cursor = null;
        boolean isExisted = false;
        try {
            // Returns false before any query when no helper was obtained.
            if (mDbHelper == null) {
                return false;
            }
            String query = "SELECT COUNT(*) FROM ignition_session ;";
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            // When the COUNT query yields no row, the finally block still closes the cursor before
            // false is returned.
            if (!cursor.moveToFirst()) {
                return false;
            }
            // Requires exactly one row in the whole table, active or not; two stored rows give
            // false, just as zero rows do.
            isExisted = cursor.getInt(0) == 1; // The ignition session exists

        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "doesIgnitionSessionExist(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isExisted;
    }

    /**
     * Check if there is a driver session exists for a particular driver.
     *
     * @return true if the driver session exists, false otherwise
     */
    public boolean doesDriverSessionExist(String driverId) {
        Cursor cursor = null;
        boolean isSessionExisting = false;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String query = "SELECT COUNT(*) FROM driver_session WHERE DRIVER_ID = ?";
            String[] selectionArgs = new String[]{driverId};
            cursor = db.rawQuery(query, selectionArgs);
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                // Exactly one row per driver is expected. A duplicate DRIVER_ID row makes this
                // false, and that sends updateDriverSession(Driver) down the insert path.
                isSessionExisting = count == 1;
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "doesDriverSessionExist(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSessionExisting;
    }

    /**
     * Check if there is a driver session exists for a particular driver; to be
     * used only for offline login.
     *
     * @return true if the driver session exists, false otherwise
     */
    public boolean doesDriverSessionExistsForOfflineLogin(String driverId, String password) {
        Cursor cursor = null;
        boolean isSessionExisting = false;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // Matches only when both the ID and the stored DRIVER_PASSWORD equal the arguments;
            // both are bound as parameters rather than spliced into the SQL.
            String query = "SELECT COUNT(*) FROM driver_session WHERE DRIVER_ID = ? AND DRIVER_PASSWORD = ?";
            String[] selectionArgs = new String[]{driverId, password};
            cursor = db.rawQuery(query, selectionArgs);
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                // As in doesDriverSessionExist, exactly one matching row is required.
                isSessionExisting = count == 1;
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "doesDriverSessionExist(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSessionExisting;
    }

    /**
     * Updates the ignition session details in the database
     *
     * @param args A set of column_name/value pairs to add to the database
     * @return true if the update succeeded and false if it failed
     */
    public boolean updateIgnitionSession(ContentValues args) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // With no WHERE clause every ignition_session row is updated, and success means
            // exactly one row changed. It returns false when no row exists yet, so
            // createIgnitionSession must run first, and also when more than one row exists.
            return db.update("ignition_session", args, null, null) == 1; // Verify DB operation success.
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "updateIgnitionSession(): Exception", e);
        }
        return false;
    }

    /**
     * Updates driver session details in database.
     *
     * @param args the values to update
     * @param id   ID of driver to change
     * @return true if update succeeded false if it failed
     */
    public boolean updateDriverSession(ContentValues args, String id) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // Success needs exactly one row for the ID; an unknown driver updates zero rows and
            // gives false, and no row is created.
            return db.update("driver_session", args, "DRIVER_ID = ?", new String[]{id}) == 1; // Verify DB operation success.
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "updateDriverSession(): Exception", e);
        }
        return false;
    }

    /**
     * Creates an ignition session in the database.
     *
     * @param args The ignition session that is to be written to the database
     * @return true if the record was added and false if it failed
     */
    public boolean createIgnitionSession(ContentValues args) {
        // Only the presence of each key is checked, not its value; a missing key rejects the
        // insert before the database is touched.
        if (!(args.containsKey("IS_ACTIVE")
                && args.containsKey("IS_PRIMARY_DRIVER_OFFLINE")
                && args.containsKey("IS_CO_DRIVER_OFFLINE")
                && args.containsKey("LAST_ACTIVE_TIME")
                && args.containsKey("LAUNCH_TIME"))) {
            return false; //insufficient fields to create an ignition session
        }
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // SQLiteDatabase.insert returns the new row ID or -1 on failure, which DATABASE_ERROR
            // mirrors; the catch mostly covers failures to open the database.
            return db.insert("ignition_session", null, args) != DATABASE_ERROR; // Verify DB operation success.
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "createIgnitionSession(): Exception", e);
        }
        return false;
    }

    /**
     * Clears the contents of the ignition session table
     */
    public void clearIgnitionSession() {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // A null WHERE clause deletes every row, which leaves doesIgnitionSessionExist false
            // and lets createIgnitionSession add a fresh row.
            db.delete("ignition_session", // The table name
                    null,            // condition string
                    null);   // args to condition string
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "clearIgnitionSession(): Exception", e);
        }
    }

    /**
     * Creates a driver session in the database.
     *
     * @param args The driver session that is to be written to the database
     * @return true if the record was added and false if it failed
     */
    public boolean createDriverSession(ContentValues args) {
        // Every listed key must be present; updateDriverSession(Driver) adds DRIVER_ID before its
        // insert for this reason.
        if (!(args.containsKey("IS_ACTIVE")
                && args.containsKey("IS_PRIMARY")
                && args.containsKey("LAST_ACTIVE_TIME")
                && args.containsKey("LOGIN_TIME")
                && args.containsKey("DRIVER_ID")
                && args.containsKey("DRIVER_NAME"))) {
            return false; //insufficient data to create a driver session
        }

        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // As with the ignition insert, -1 from insert means the row was not added.
            return db.insert("driver_session", null, args) != DATABASE_ERROR; // Verify DB operation success.
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "createDriverSession(): Exception", e);
        }
        return false;
    }

    /**
     * Returns the last time a driver was logged out
     *
     * @param driverId driver ID to look for
     * @return time currently driver's offline time will be the same as their last active time.
     */
    public long getLastLogoutTime(String driverId) {
        // No separate logout time is stored, so this returns the LAST_ACTIVE_TIME value, or -1
        // under the same conditions as getLastOnlineTime.
        return getLastOnlineTime(driverId);
    }

    /**
     * Returns the last time the particular driver used the app
     *
     * @param driverId the value to find
     * @return the last time the driver was active
     */
    public long getLastOnlineTime(String driverId) {
        Cursor cursor = null;
        // Starts at -1, so a missing row and a query error both return -1.
        long lastTime = DATABASE_ERROR;

        try {
            String query = "SELECT LAST_ACTIVE_TIME FROM driver_session WHERE DRIVER_ID = ? ;";
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, new String[]{driverId});
            if (cursor.moveToFirst()) {
                // If several rows share the ID, only the first row returned is read.
                lastTime = cursor.getLong(0);
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getLastOnlineTime(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastTime;
    }

    /**
     * Returns the time the ignition was last exited
     *
     * @return The time the ignition was closed or -1 if an error occurred
     */
    public long getLastExitTime() {
        Cursor cursor = null;
        // Same -1 default as getLastOnlineTime, for a missing row or an error.
        long lastTime = DATABASE_ERROR;

        try {
            // With no WHERE clause or ORDER BY, the first row returned is used; this only matters
            // when the table holds more than one row.
            String query = "SELECT LAST_ACTIVE_TIME FROM ignition_session ;";
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                lastTime = cursor.getLong(0);
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getLastExitTime(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastTime;
    }

    /**
     * Find the driver who is mapped to the driverId given
     *
     * @param driverId the ID of the driver to search
     * @return the driver matching the driverId, an empty driver if no record matches,
     * or null if the record is incomplete or an error occurred
     */
    public Driver getDriver(String driverId) {
        // Stays a blank Driver when no row matches, so an unknown ID returns an empty object
        // rather than null.
        Driver driver = new Driver();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String query = "SELECT * FROM driver_session WHERE DRIVER_ID = ? ;";
            cursor = db.rawQuery(query, new String[]{driverId});

            if (cursor.moveToFirst()) {
                // Any column missing for buildDriverFromCursor gives null. IS_PRIMARY is read
                // separately below because buildDriverFromCursor does not set it.
                if (!buildDriverFromCursor(cursor, driver)) {
                    return null;
                }
                int isPrimaryIndex = cursor.getColumnIndex("IS_PRIMARY");
                if (isPrimaryIndex != COLUMN_NOT_FOUND) {
                    int isPrimary = cursor.getInt(isPrimaryIndex);
                    // Any stored value other than 1 becomes 0; for example, 2 or -1 count as not
                    // primary.
                    isPrimary = (isPrimary == 1) ? 1 : 0;
                    driver.setIsPrimaryDriver(isPrimary == 1);
                } else {
                    // A missing IS_PRIMARY column turns the already filled driver into null.
                    driver = null;
                }
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getDriver(): Exception", e);
            driver = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return driver;
    }

    /**
     * Finds the last active driver based Last Active Time
     *
     * @param isPrimary Search for primary user (true) or co-driver (false)
     * @return The last used driver record or null if one couldn't be found
     */
    public Driver getLastDriver(boolean isPrimary) {
        Driver driver = null;
        Cursor cursor = null;

        try {
            // Sorting LAST_ACTIVE_TIME in descending order with LIMIT 1 keeps only the most
            // recently active driver of the requested role.
            String query = "SELECT * FROM driver_session WHERE IS_PRIMARY = ?  ORDER BY LAST_ACTIVE_TIME DESC LIMIT 1";
            // The flag is passed as the text "1" or "0" because rawQuery only takes String
            // arguments.
            String[] selectionArgs = {(isPrimary) ? "1" : "0"};

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, selectionArgs);
            if (cursor.moveToFirst()) {
                // The role comes from the argument, since the query already restricted rows to
                // that role.
                driver = new Driver(isPrimary);
                // There is a record that matches our criteria
                if (!buildDriverFromCursor(cursor, driver)) {
                    driver = null;
                }
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getLastDriver(): Exception", e);
            driver = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return driver;
    }

    /**
     * @return List of driver records that were not closed properly before the
     * Ignition process was ended
     */
    public List<Driver> getUnFinishedDriverSession() {
        // Returned on every path, so callers get an empty list rather than null.
        ArrayList<Driver> drivers = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM driver_session WHERE IS_ACTIVE = 1";
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            // The row count picks the branch. Two active rows load a primary driver and a
            // co-driver, one row loads only a primary driver, and zero or more than two rows give
            // an empty list.
            switch (cursor.getCount()) {
                case 2:
                    // Looks like we have a driver and a codriver session active
                    // Load the primary driver first
                    Driver primary = getDriverFromCursor(cursor, true);
                    // Each getDriverFromCursor call rewinds and scans the cursor on its own, so
                    // row order does not matter. If both rows carry the same IS_PRIMARY value, one
                    // lookup returns null and only one driver is added.
                    if (primary != null) {
                        drivers.add(primary);
                    }
                    // Then load the codriver
                    Driver codriver = getDriverFromCursor(cursor, false);
                    if (codriver != null) {
                        drivers.add(codriver);
                    }
                    break;

                case 1:
                    // create just the primary driver
                    Driver driver = getDriverFromCursor(cursor, true);
                    // Here getDriverFromCursor only returns a row flagged IS_PRIMARY = 1, so a
                    // lone active co-driver row gives null and the list stays empty.
                    if (driver != null) {
                        driver.setIsPrimaryDriver(true);
                        drivers.add(driver);
                    }
                    break;

                default:
                    // There should only ever be 2 records max in this set.
                    // Otherwise an empty list is returned.
                    break;
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getUnFinishedDriverSession(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return drivers;
    }

    /**
     * Places the states stored in the ignition session database, into
     * session object.
     *
     * @param session The object to modify.
     * @return true if the restore was successful, false if it failed. Use the
     * {@link #isFinishedSession()} method to determine if a driver session
     * exists.
     */
    public boolean restore(IgnitionSession session) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // Only the two offline flags are selected; no other ignition_session column is read
            // here.
            cursor = db.query("ignition_session", // The table to query
                    new String[]{"IS_PRIMARY_DRIVER_OFFLINE", "IS_CO_DRIVER_OFFLINE"}, null,
                    // The columns for the where clause
                    null,          // The values for the where clause
                    null,          // don't group the rows
                    null,          // don't filter by row groups
                    null);        // The sort order

            // With no stored ignition session, the passed session is left untouched and false is
            // returned.
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }

            // getColumnIndex finds both columns because both are named in the projection; any
            // value other than 1 gives false.
            boolean primaryDriverOffline = (1 == cursor.getInt(cursor.getColumnIndex("IS_PRIMARY_DRIVER_OFFLINE")));
            boolean coDriverOffline = (1 == cursor.getInt(cursor.getColumnIndex("IS_CO_DRIVER_OFFLINE")));
            // The second argument picks which driver's flag is set: true for the primary driver
            // and false for the co-driver, matching the column just read.
            session.setOffline(primaryDriverOffline, true);
            session.setOffline(coDriverOffline, false);
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "restore(): Exception", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // True only after both flags have been applied from the first row.
        return true;
    }

    /**
     * Finds a driver of the given typeIsPrime in the cursor and constructs it.
     *
     * @param cursor      Cursor that is set to driver_sessions.  Cursor should be
     *                    ready to iterate, but not iterated.
     * @param typeIsPrime The driver type being requested
     * @return the driver in the cursor matches the typeIsPrime requested
     */
    private Driver getDriverFromCursor(Cursor cursor, boolean typeIsPrime) {
        // A null cursor gives null, the same result as finding no row of the requested role.
        if (cursor == null) {
            return null;
        }
        // The cursor is rewound first, so this can run several times on one cursor, as
        // getUnFinishedDriverSession does for the primary driver and then the co-driver.
        Driver driver = null;

        //first iteration may not hit the first entry. force it to do so
        cursor.moveToFirst();
        //loop all the entries in the cursor.
        do {
            int isPrimaryIndex = cursor.getColumnIndex("IS_PRIMARY");
            // A missing IS_PRIMARY column stops the whole scan, not just the current row.
            if (isPrimaryIndex == COLUMN_NOT_FOUND) {
                // Critical data is missing.
                return null;
            }
            int isPrimary = cursor.getInt(isPrimaryIndex);
            isPrimary = (isPrimary == 1) ? 1 : 0;

            // The XOR is true when the row's role differs from the one requested. For example,
            // typeIsPrime true and IS_PRIMARY 0 gives true ^ false = true, so the row is skipped.
            // In a do-while, continue jumps to the moveToNext condition.
            if (typeIsPrime ^ (isPrimary == 1)) {
                // The record is not of the requested driver type, loop to next record
                continue;
            }
            // This was the driver type asked for. Load the data and return it.
            driver = new Driver(typeIsPrime);
            // The first row of the requested role decides the result; if its columns are
            // incomplete the scan stops with null instead of trying later rows.
            if (!buildDriverFromCursor(cursor, driver)) {
                driver = null;
            }
            return driver;
        } while (cursor.moveToNext()); // Set current location to next record

        // Reached only when no row had the requested role, so driver is still null.
        return driver;
    }

    /**
     * Populate a driver object using values from a cursor
     * It is recommended to do a bounds check on the cursor
     * using either isAfterLast()/isBeforeFirst()/getCount()
     *
     * @param cursor The cursor with table data
     * @param driver Driver object to populate
     * @return True if driver was able to be populated, False otherwise
     */
    private boolean buildDriverFromCursor(Cursor cursor, Driver driver) {
        // Reads only the cursor's current row and never moves it, so callers must position it
        // first.
        if (cursor == null || driver == null) {
            return false;
        }
        // If at anytime one of these fields can not be found return false.
        int index;

        // The checks run in a fixed order and stop at the first missing column. Setters already
        // called before that point stay applied, so callers drop the driver when false comes back.
        if ((index = cursor.getColumnIndex("DRIVER_NAME")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setName(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_FIRST_NAME")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setFirstName(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_LAST_NAME")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setLastName(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_ORGANIZATION_ID")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setOrgId(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_ORGANIZATION_NAME")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setOrgName(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_ID")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setId(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_PASSWORD")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setPassword(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("IS_ACTIVE")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            // Integer flags in this table are true only when they equal 1; any other stored value
            // gives false.
            driver.setIsActive(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("DRIVER_UNIT_OF_DISTANCE")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setDriversUnitOfDistanceKm(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("LOGIN_TIME")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setLoginTime(cursor.getLong(index));
        }

        if ((index = cursor.getColumnIndex("LAST_ACTIVE_TIME")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setActiveTime(cursor.getLong(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_SID")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setSid(cursor.getLong(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_CDL_NUMBER")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setCdlNumber(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_CDL_STATE")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setCdlState(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_IS_ELD_EXEMPT")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setEldExempt(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("DRIVER_ARE_BIG_DAYS_AVAILABLE")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setBigDaysAvailable(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("DRIVER_PERSONAL_CONVEYANCE_ENABLED")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setPersonalConveyanceEnabled(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("DRIVER_ADVERSE_WEATHER_OPTION_ENABLED")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setAdverseWeatherOptionEnabled(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("MAX_PERSONAL_CONVEYANCE_DISTANCE")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setMaximumPersonalConveyanceDistance(cursor.getInt(index));
        }

        if ((index = cursor.getColumnIndex("YARD_MOVE_ENABLED")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setYardMoveEnabled(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("YARD_MOVE_TERMINATION_OPTION")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setYardMoveTerminationOptions(cursor.getInt(index));
        }

        if ((index = cursor.getColumnIndex("YARD_MOVE_TERMINATION_THRESHOLD")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setYardMoveSpeedTerminationThreshold(cursor.getInt(index));
        }

        if ((index = cursor.getColumnIndex("ELD_YARD_MOVE_CONFIGURATION_UPDATED")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setYardMoveConfigurationUpdated(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("ELD_PERSONAL_CONVEYANCE_CONFIGURATION_UPDATED")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setPersonalConveyanceConfigurationUpdated(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("ELD_WILL_PAIR_CONFIGURATION_UPDATED")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setWillPairConfigurationUpdated(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("ELD_EXEMPTION_CONFIGURATION_UPDATED")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            // ELD_EXEMPTION_CONFIGURATION_UPDATED feeds setShowExemptStatus, and
            // updateDriverSession(Driver) writes the column back from isShowExemptStatus, so the
            // pair stays symmetric.
            driver.setShowExemptStatus(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("DRIVER_CDL_STATE_ABBR")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setCdlJurisdictionAbbrev(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("CURRENT_START_OF_DAY")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setCurrentStartOfDay(cursor.getInt(index));
        }

        if ((index = cursor.getColumnIndex("PREVIOUS_START_OF_DAY")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setPreviousStartOfDay(cursor.getInt(index));
        }

        if ((index = cursor.getColumnIndex("ACTIVE_START_OF_DAY")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setActiveStartOfDay(cursor.getInt(index));
        }

        if ((index = cursor.getColumnIndex("REPORTING_LATITUDE")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            // Latitude and longitude are read with getFloat, so they come back at float precision.
            driver.setReportingLatitude(cursor.getFloat(index));
        }

        if ((index = cursor.getColumnIndex("REPORTING_LONGITUDE")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setReportingLongitude(cursor.getFloat(index));
        }

        if ((index = cursor.getColumnIndex("REPORTING_LOCATION")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setReportingLocation(cursor.getString(index));
        }

        if ((index = cursor.getColumnIndex("DUTY_TOURS_REQUIRED_FOR_BIG_DAY")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setDutyToursRemainingForBigDayEligibility(cursor.getInt(index));
        }

        if ((index = cursor.getColumnIndex("ALLOW_SB_PAIR_OVERRIDE")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setAllowSBPairOverride(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("SB_WILL_PAIR")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setSBWillPair(cursor.getInt(index) == 1);
        }

        if ((index = cursor.getColumnIndex("DRIVER_INTERMEDIATE_TIME")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            driver.setNextIntermediateEventsTime(cursor.getLong(index));
        }

        if ((index = cursor.getColumnIndex("DRIVER_DEFAULT_US_RULE")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            int rule = cursor.getInt(index);
            // A stored 0 counts as no rule and is replaced by a fixed fallback before the setter
            // is called; any non-zero value passes through unchanged.
            if (rule == 0) {
                // No rule stored, fall back to the default US rule
                rule = 25;
            }
            driver.setDefaultHosUsRule(rule);
        }

        if ((index = cursor.getColumnIndex("DRIVER_DEFAULT_CAN_RULE")) == COLUMN_NOT_FOUND) {
            return false;
        } else {
            int rule = cursor.getInt(index);
            // Same zero-to-fallback rule as the US value, with its own fallback number.
            if (rule == 0) {
                // No rule stored, fall back to the default Canadian rule
                rule = 5;
            }
            driver.setDefaultHosCanRule(rule);
        }

        // Reached only when every expected column was present.
        return true;
    }

    /**
     * Update driver session table with driver object in a database understand format
     *
     * @param driverSession The driver session will be updated in database
     * @return true if the update succeeded and false if it failed
     */
    public boolean updateDriverSession(DriverSession driverSession) {
        // A null session, or a session whose driver is null, reports failure without touching the
        // database.
        if (driverSession == null) {
            return false;
        }

        Driver driver = driverSession.getDriver();

        return driver != null && updateDriverSession(driver);
    }

    /**
     * Update driver session table with driver object in a database understand format
     *
     * @param driver The driver will be updated in database
     */
    public boolean updateDriverSession(Driver driver) {
        if (driver == null) {
            return false;
        }

        boolean updateStatus;

        // Build the driver info table
        ContentValues driverProperties = new ContentValues();

        // Every column that buildDriverFromCursor reads is written here, plus IS_PRIMARY.
        // DRIVER_ID is added only on the insert path, because the update path matches rows on it.
        driverProperties.put("DRIVER_NAME", driver.getName());
        driverProperties.put("DRIVER_FIRST_NAME", driver.getFirstName());
        driverProperties.put("DRIVER_LAST_NAME", driver.getLastName());
        driverProperties.put("DRIVER_ORGANIZATION_ID", driver.getOrgId());
        driverProperties.put("DRIVER_ORGANIZATION_NAME", driver.getOrgName());
        driverProperties.put("DRIVER_PASSWORD", driver.getPassword());
        // Boolean values are stored as 1 or 0, which the readers compare against 1.
        driverProperties.put("IS_PRIMARY", driver.isPrimaryDriver());
        driverProperties.put("IS_ACTIVE", driver.isActive());
        driverProperties.put("DRIVER_UNIT_OF_DISTANCE", driver.isDriversUnitOfDistanceKm());
        driverProperties.put("LOGIN_TIME", driver.getLoginTime());
        driverProperties.put("LAST_ACTIVE_TIME", driver.getActiveTime());
        driverProperties.put("DRIVER_SID", driver.getSid());
        driverProperties.put("DRIVER_CDL_NUMBER", driver.getCdlNumber());
        driverProperties.put("DRIVER_CDL_STATE", driver.getCdlState());
        driverProperties.put("DRIVER_IS_ELD_EXEMPT", driver.isEldExempt());
        driverProperties.put("DRIVER_ARE_BIG_DAYS_AVAILABLE", driver.areBigDaysAvailable());
        driverProperties.put("DRIVER_PERSONAL_CONVEYANCE_ENABLED", driver.isPersonalConveyanceEnabled());
        driverProperties.put("MAX_PERSONAL_CONVEYANCE_DISTANCE", driver.getMaximumPersonalConveyanceDistance());
        driverProperties.put("YARD_MOVE_ENABLED", driver.isYardMoveEnabled());
        driverProperties.put("YARD_MOVE_TERMINATION_OPTION", driver.getYardMoveTerminationOption());
        driverProperties.put("YARD_MOVE_TERMINATION_THRESHOLD", driver.getYardMoveSpeedTerminationThreshold());
        driverProperties.put("ELD_YARD_MOVE_CONFIGURATION_UPDATED", driver.isYardMoveConfigurationUpdated());
        driverProperties.put("ELD_PERSONAL_CONVEYANCE_CONFIGURATION_UPDATED", driver.isPersonalConveyanceConfigurationUpdated());
        driverProperties.put("ELD_WILL_PAIR_CONFIGURATION_UPDATED", driver.isWillPairConfigurationUpdated());
        driverProperties.put("ELD_EXEMPTION_CONFIGURATION_UPDATED", driver.isShowExemptStatus());
        driverProperties.put("DRIVER_CDL_STATE_ABBR", driver.getCdlJurisdictionAbbrev());
        driverProperties.put("CURRENT_START_OF_DAY", driver.getCurrentStartOfDay());
        driverProperties.put("PREVIOUS_START_OF_DAY", driver.getPreviousStartOfDay());
        driverProperties.put("ACTIVE_START_OF_DAY", driver.getActiveStartOfDay());
        driverProperties.put("DRIVER_ADVERSE_WEATHER_OPTION_ENABLED", driver.isAdverseWeatherOptionEnabled());
        driverProperties.put("REPORTING_LATITUDE", driver.getReportingLatitude());
        driverProperties.put("REPORTING_LONGITUDE", driver.getReportingLongitude());
        driverProperties.put("REPORTING_LOCATION", driver.getReportingLocation());
        driverProperties.put("DUTY_TOURS_REQUIRED_FOR_BIG_DAY", driver.getDutyToursRemainingForBigDayEligibility());
        driverProperties.put("ALLOW_SB_PAIR_OVERRIDE", driver.getAllowSBPairOverride());
        driverProperties.put("SB_WILL_PAIR", driver.getSBWillPair());
        driverProperties.put("DRIVER_INTERMEDIATE_TIME", driver.getNextIntermediateEventsTime());
        driverProperties.put("DRIVER_DEFAULT_US_RULE", driver.getDefaultHosUsRule());
        driverProperties.put("DRIVER_DEFAULT_CAN_RULE", driver.getDefaultHosCanRule());

        try {
            // See if the driver exists in our db. If so, update the data. Otherwise
            // create a new record.
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // Updates when exactly one row exists for the ID and inserts otherwise; the update
            // counts as success only if exactly one row changed.
            if (doesDriverSessionExist(driver.getId())) {
                updateStatus = (db.update("driver_session", driverProperties, "DRIVER_ID = ?", new String[]{driver.getId()}) == 1); // Verify DB operation success.
            } else {
                // createDriverSession rejects values without DRIVER_ID, and the other keys it
                // requires (IS_ACTIVE, IS_PRIMARY, LAST_ACTIVE_TIME, LOGIN_TIME, DRIVER_NAME) are
                // always put above.
                driverProperties.put("DRIVER_ID", driver.getId());
                // create a new record for him
                updateStatus = createDriverSession(driverProperties);
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "updateDriverSession(): Exception", e);
            updateStatus = false;
        }

        return updateStatus;
    }

    /**
     * Remove any driver that should not be included in session.
     *
     * @param ignoreDriverIds List of driver IDs to ignore
     * @return -1 if an error occurred, otherwise the number of rows deleted
     */
    public int removeDriverSessions(List<String> ignoreDriverIds) {

        // Builds DRIVER_ID NOT IN (?, ?, ...) with one placeholder per ID so the IDs are bound as
        // arguments; for example, three IDs give DRIVER_ID NOT IN (?, ?, ?).
        StringBuilder whereClause = new StringBuilder();

        // Build WHERE clause
        whereClause.append(String.format("%1s NOT IN (", "DRIVER_ID"));
        // The closing parenthesis is appended together with the last placeholder, so the list must
        // hold at least one ID for the clause to be complete.
        int numOfEntries = ignoreDriverIds.size();
        for (int i = 0; i < numOfEntries; i++) {
            whereClause.append((i == numOfEntries - 1) ? "?)" : "?, ");
        }

        int rowsDeleted;

        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // Rows whose DRIVER_ID is not in the list are deleted; listed IDs that have no row
            // have no effect.
            rowsDeleted = db.delete("driver_session", whereClause.toString(),
                    ignoreDriverIds.toArray(new String[numOfEntries]));
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "removeDriverSessions(): SQLiteException", e);
            rowsDeleted = -1;
        }

        return rowsDeleted;
    }

    /**
     * Returns the last known editors and editor's info for a particular driver.
     *
     * @param driverId the ID of the driver to search
     * @return list of editors if found some, null if the editors column is missing,
     * otherwise an empty list.
     */
    public List<IUser> getEditors(String driverId) {
        // Starts as an empty list, so a missing row, unusable JSON or a parse error all return it;
        // only a missing column returns null.
        List<IUser> editors = new ArrayList<>();
        Cursor cursor = null;
        String json;

        try {
            String query = "SELECT * FROM driver_session WHERE DRIVER_ID = ? ;";
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, new String[]{driverId});
            if (cursor.moveToFirst()) {
                // Load the editor object
                int driverLogEditorsIndex = cursor.getColumnIndex("DRIVER_LOG_EDITORS");
                // The early return still runs the finally block, so the cursor is closed.
                if (driverLogEditorsIndex == COLUMN_NOT_FOUND) {
                    //critical data is missing
                    return null;
                }

                json = cursor.getString(driverLogEditorsIndex);
                if (StringUtils.hasContent(json)) {
                    try {
                        // The IEditorGson adapters are registered before parsing so the IUser
                        // array elements can be deserialized; updateEditors registers the same
                        // adapters, so both directions use one format.
                        GsonBuilder gson_builder = new GsonBuilder();
                        mContainer.resolve(IEditorGson.class).addAdapters(gson_builder);
                        Gson gson = gson_builder.create();
                        // Arrays.asList wraps the parsed array, so the returned list is
                        // fixed-size.
                        editors = Arrays.asList(gson.fromJson(json, IUser[].class));
                    } catch (JsonSyntaxException jse) {
                        Logger.get().e(LOG_TAG, "Editors Json syntax error.", jse);
                    } catch (JsonIOException jioe) {
                        Logger.get().e(LOG_TAG, "Editors Json read failed.", jioe);
                    }
                } else {
                    // When hasContent rejects the stored text, only a log entry is written and the
                    // empty list is returned.
                    Logger.get().e(LOG_TAG, "Editors Json text is empty.");
                }

            }

        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getEditors(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return editors;
    }

    /**
     * Updates a driver's editor (UserManagerView) record in the database.
     *
     * @param driverId ID of the driver to associate with this history
     * @param editors  The list of editors to store
     * @return true if the update was successful and false otherwise
     */
    public boolean updateEditors(String driverId, List<IUser> editors) {
        boolean updateStatus;

        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            GsonBuilder gson_builder = new GsonBuilder();
            mContainer.resolve(IEditorGson.class).addAdapters(gson_builder);
            Gson gson = gson_builder.create();
            // Copying into an array lets Gson write with the IUser[] type, the same type
            // getEditors parses.
            IUser[] arrayEditors = new IUser[editors.size()];
            editors.toArray(arrayEditors);
            String json = gson.toJson(arrayEditors, IUser[].class);
            ContentValues editorProperties = new ContentValues();
            editorProperties.put("DRIVER_LOG_EDITORS", json);
            // Overwrites the whole column with the given list; nothing is merged with the editors
            // already stored.
            db.update("driver_session", editorProperties, "DRIVER_ID = ?", new String[]{driverId});
            // Set once update returns, whatever the row count, so an ID with no row still reports
            // true.
            updateStatus = true;
        } catch (JsonSyntaxException jse) {
            Logger.get().e(LOG_TAG, "updateEditors(): Json syntax error.", jse);
            updateStatus = false;
        } catch (JsonIOException jioe) {
            Logger.get().e(LOG_TAG, "updateEditors(): Json read failed.", jioe);
            updateStatus = false;
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "updateEditors(): Exception", e);
            updateStatus = false;
        }

        return updateStatus;
    }

    /**
     * Returns the best IDriverHistory for a particular driver.
     * The precision is used to determine whether a driver history date
     * is on or before the given date.
     *
     * @param driverId      DriverID to look for
     * @param driverDate    The date to look for
     * @param datePrecision Date precision used for the comparison
     * @return IDriverHistory built from the latest known values of the matching histories,
     * or null if no history matches.
     */
    public IDriverHistory getDriverHistory(String driverId, DTDateTime driverDate, int datePrecision) {
        List<IDriverHistory> histories;

        // Loads every stored entry for the driver. An empty list, whether from no row, a missing
        // column or unusable JSON, ends here with null.
        histories = getDriverHistory(driverId);

        if (histories.isEmpty()) {
            return null;
        }

        Integer timeZone = null;
        String carrier = null;
        String carrierAddress = null;
        String fleet = null;
        String fleetAddress = null;
        String usDotNumber = null;
        Integer exemptStatus = null;
        Integer startOfDay = null;
        String timeZoneAbbr = null;
        // Records whether at least one entry qualified; without it, a result with every field null
        // would still be built.
        boolean anOlderTimeExists = false;

        // Walks the entries in stored order, and each qualifying entry overwrites only its
        // non-null fields. For example, entry A with carrier X and no fleet, then entry B with
        // fleet F and no carrier, merge to carrier X and fleet F; a later non-null carrier would
        // replace X.
        for (IDriverHistory history : histories) {
            DTDateTime historyDate = history.getHistoryDate();
            // Entries dated after driverDate at the given precision are skipped entirely and
            // contribute no fields.
            if (historyDate.isLessEqDate(driverDate, datePrecision)) {
                anOlderTimeExists = true;

                Integer historyTimeZone = history.getTimeZone();
                if (historyTimeZone != null) {
                    timeZone = historyTimeZone;
                }

                String historyCarrier = history.getCarrier();
                if (historyCarrier != null) {
                    carrier = historyCarrier;
                }

                String historyCarrierAddress = history.getCarrierAddress();
                if (historyCarrierAddress != null) {
                    carrierAddress = historyCarrierAddress;
                }

                String historyFleet = history.getFleet();
                if (historyFleet != null) {
                    fleet = historyFleet;
                }

                String historyFleetAddress = history.getFleetAddress();
                if (historyFleetAddress != null) {
                    fleetAddress = historyFleetAddress;
                }

                String historyUsDotNumber = history.getUsDotNumber();
                if (historyUsDotNumber != null) {
                    usDotNumber = historyUsDotNumber;
                }

                Integer historyExemptStatus = history.getExemptStatusHost();
                if (historyExemptStatus != null) {
                    exemptStatus = historyExemptStatus;
                }

                Integer historyStartOfDay = history.getStartOfDay();
                if (historyStartOfDay != null) {
                    startOfDay = historyStartOfDay;
                }

                String historyTimeZoneAbbr = history.getTimeZoneAbbr();
                if (historyTimeZoneAbbr != null) {
                    timeZoneAbbr = historyTimeZoneAbbr;
                }
            }
        }
        if (anOlderTimeExists) {
            // The merged fields, some possibly still null, go to IDriverLogUtils, which builds the
            // returned object.
            return mContainer.resolve(IDriverLogUtils.class).getNewDriverHistory(timeZone, carrier, carrierAddress,
                    fleet, fleetAddress, usDotNumber, exemptStatus, startOfDay, timeZoneAbbr);
        }

        return null;
    }

    /**
     * Finds the stored driver history for a particular driver, and returns it.
     *
     * @param driverId The id specifies the driver
     * @return The driver history found, otherwise an empty list.
     */
    private List<IDriverHistory> getDriverHistory(String driverId) {
        List<IDriverHistory> driverHistory = new ArrayList<>();
        Cursor cursor = null;
        String json;

        try {
            String query = "SELECT * FROM driver_session WHERE DRIVER_ID = ? ;";
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, new String[]{driverId});
            if (cursor.moveToFirst()) {
                // Load the history object
                int driverHistoryIndex = cursor.getColumnIndex("DRIVER_HISTORY");
                // A missing column returns a new empty list; the finally block still closes the
                // cursor.
                if (driverHistoryIndex == COLUMN_NOT_FOUND) {
                    // Critical data is missing.
                    return new ArrayList<>();
                }

                json = cursor.getString(driverHistoryIndex);
                if (StringUtils.hasContent(json)) {
                    try {
                        GsonBuilder gson_builder = new GsonBuilder();
                        // Uses the same adapters as updateDriverHistory, so the JSON one writes is
                        // the JSON the other reads.
                        mContainer.resolve(IDriverHistoryGson.class).addAdapters(gson_builder);
                        Gson gson = gson_builder.create();
                        driverHistory = Arrays.asList(gson.fromJson(json, IDriverHistory[].class));
                    } catch (JsonSyntaxException jse) {
                        Logger.get().e(LOG_TAG, "getDriverHistory(): Json syntax error.", jse);
                    } catch (JsonIOException jioe) {
                        Logger.get().e(LOG_TAG, "getDriverHistory(): Json read failed.", jioe);
                    }
                } else {
                    Logger.get().e(LOG_TAG, "getDriverHistory(): Json text is empty.");
                }
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getDriverHistory(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();

            }
        }

        return driverHistory;
    }

    /**
     * Updates a driver's history record in the database.
     * <p>
     * Note: Recommended that you do a read-append-write
     *
     * @param driverId ID of the driver to associate with this history
     * @param history  The history to store
     * @return true if the update was successful and false otherwise
     */
    public boolean updateDriverHistory(String driverId, List<IDriverHistory> history) {
        boolean updateStatus;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            GsonBuilder gson_builder = new GsonBuilder();
            mContainer.resolve(IDriverHistoryGson.class).addAdapters(gson_builder);
            Gson gson = gson_builder.create();
            // Copying into an array gives Gson the IDriverHistory[] type that getDriverHistory
            // parses back.
            IDriverHistory[] arrayHistories = new IDriverHistory[history.size()];
            history.toArray(arrayHistories);
            String json = gson.toJson(arrayHistories, IDriverHistory[].class);
            ContentValues driverHistoryDetails = new ContentValues();
            driverHistoryDetails.put("DRIVER_HISTORY", json);
            // Replaces the whole DRIVER_HISTORY column, so callers must pass the complete list,
            // not just new entries.
            db.update("driver_session", driverHistoryDetails, "DRIVER_ID = ?", new String[]{driverId});
            // True whenever no exception was thrown; the row count from update is not checked.
            updateStatus = true;
        } catch (JsonSyntaxException jse) {
            Logger.get().e(LOG_TAG, "updateDriverHistory(): Json syntax error.", jse);
            updateStatus = false;
        } catch (JsonIOException jioe) {
            Logger.get().e(LOG_TAG, "updateDriverHistory(): Json read failed.", jioe);
            updateStatus = false;
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "updateDriverHistory(): Exception", e);
            updateStatus = false;
        }

        return updateStatus;
    }

    /**
     * Returns the vehicles a driver used, mapped from vehicle ID to VIN.
     *
     * @param driverId The driver the vehicles need to match
     * @return Map of the vehicles, or an empty map if no vehicles were found
     */
    public Map<String, String> getVehiclesUsed(String driverId) {
        Map<String, String> vehicles = new HashMap<>();
        Cursor cursor = null;
        String json;

        try {
            String query = "SELECT * FROM driver_session WHERE DRIVER_ID = ? ;";
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, new String[]{driverId});
            if (cursor != null && cursor.moveToFirst()) {
                // Load the vehicles object
                int vehiclesUsedIndex = cursor.getColumnIndex("VEHICLES_USED");
                if (vehiclesUsedIndex == COLUMN_NOT_FOUND) {
                    //critical data is missing
                    return new HashMap<>();
                }

                json = cursor.getString(vehiclesUsedIndex);
                if (StringUtils.hasContent(json)) {
                    try {
                        GsonBuilder gson_builder = new GsonBuilder();
                        mContainer.resolve(IVehicleUsedGson.class).addAdapters(gson_builder);
                        Gson gson = gson_builder.create();
                        IVehicleUsed[] arrVehicles = gson.fromJson(json, IVehicleUsed[].class);
                        // Reverse the array in place, so that for a repeated vehicle ID
                        // the VIN of the first stored entry ends up in the map.
                        List<IVehicleUsed> list = Arrays.asList(arrVehicles);
                        // Arrays.asList is backed by arrVehicles, so reversing the list reverses
                        // the array that the loop walks. With stored entries (V1, A) then (V1, B),
                        // the loop sees (V1, B) and then (V1, A), and the map ends with A.
                        Collections.reverse(list);
                        for (IVehicleUsed mCurrentVehicle : arrVehicles) {
                            // HashMap.put replaces the earlier value for a repeated vehicle ID, so
                            // the last entry visited wins.
                            vehicles.put(mCurrentVehicle.getVehicleId(), mCurrentVehicle.getVin());
                        }
                    } catch (JsonSyntaxException jse) {
                        Logger.get().e(LOG_TAG, "getVehiclesUsed(): Json syntax error.", jse);
                    } catch (JsonIOException jioe) {
                        Logger.get().e(LOG_TAG, "getVehiclesUsed(): Json read failed.", jioe);
                    }
                } else {
                    Logger.get().e(LOG_TAG, "getVehiclesUsed(): Json text is empty.");
                }
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "SQLiteException(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return vehicles;
    }

    /**
     * Updates a driver's vehicles used record in the db.
     * <p>
     * Recommended that you do a read-append-write
     *
     * @param driverId ID of the driver to associate with this history
     * @param vehicles The vehicles to store, if null is passed, the existing vehicel used shall be cleared
     * @return true if the update was successful and false otherwise
     */
    public boolean updateVehiclesUsed(String driverId, List<IVehicleUsed> vehicles) {
        boolean updateStatus = false;
        int mNumberOfVehiclesUsed = -1;
        int numberUpdated = -1;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            GsonBuilder gson_builder = new GsonBuilder();
            mContainer.resolve(IVehicleUsedGson.class).addAdapters(gson_builder);
            Gson gson = gson_builder.create();
            // Stays an empty string when vehicles is null, so the column is overwritten with that
            // string instead of JSON.
            String json = "";
            if (vehicles != null) {
                IVehicleUsed[] arrayVehicles = new IVehicleUsed[vehicles.size()];
                vehicles.toArray(arrayVehicles);
                json = gson.toJson(arrayVehicles, IVehicleUsed[].class);
            }

            ContentValues vehiclesUsed = new ContentValues();
            vehiclesUsed.put("VEHICLES_USED", json);
            // The row count is kept only for the diagnostics below; success here means no
            // exception was thrown.
            numberUpdated = db.update("driver_session", vehiclesUsed, "DRIVER_ID = ?", new String[]{driverId});
            updateStatus = true;
        } catch (JsonSyntaxException jse) {
            Logger.get().e(LOG_TAG, "updateVehiclesUsed(): Json syntax error.", jse);
        } catch (JsonIOException jioe) {
            Logger.get().e(LOG_TAG, "updateVehiclesUsed(): Json read failed.", jioe);
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "updateVehiclesUsed(): SQLiteException", e);
        }

        // A thrown exception maps to FAILED; otherwise VehicleMetadataDiagnostics derives the
        // outcome from the number of rows updated.
        VehicleMetadataDiagnostics.UpdateOutcome outcome = updateStatus
                ? VehicleMetadataDiagnostics.historyUpdateOutcome(numberUpdated)
                : VehicleMetadataDiagnostics.UpdateOutcome.FAILED;
        // Runs on every call, success or failure; the vehicle count passed is the list size, or -1
        // when null was given.
        VehicleMetadataDiagnostics.logCacheUpdate(
                "vehiclesUsed",
                driverId,
                vehicles != null ? vehicles.size() : mNumberOfVehiclesUsed,
                -1,
                outcome,
                VehicleMetadataDiagnostics.historyRefreshFinished(driverId, outcome),
                "updatedRows=" + numberUpdated);

        return updateStatus;
    }

    /**
     * Returns the IDs of all stored driver sessions
     *
     * @return the driver IDs, most recently active first
     */
    public List<String> getDriverSessionDriverIds() {
        Cursor cursor = null;
        List<String> driverID = new ArrayList<>();

        try {
            // Returns the most recently active driver first; IDs come straight from the column
            // with no de-duplication.
            String query = "SELECT DRIVER_ID FROM driver_session ORDER BY LAST_ACTIVE_TIME DESC";
            cursor = mDbHelper.getReadableDatabase().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    driverID.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any Exception stops the loop, and IDs read before it stay in the returned list.
            Logger.get().e(LOG_TAG, "getDriverSessionDriverIds(): Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return driverID;
    }
}
