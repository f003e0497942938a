/*
 * Keeps the app's single SQLite database, rec.db, as one lazily created open helper. It holds a
 * generic store keyed by storage name and also drives table creation, upgrade and downgrade for
 * the feature modules that share the same file. Callers read and write named stores as lists of
 * text rows or as one binary value. getCurTable maps each storage name to one of four tables, and
 * isSingleTable decides whether rows are filtered by the storage column or the whole table is the
 * store. onUpgrade first lets the delegated modules migrate themselves, then ORs version-gated
 * bits into a mask that picks which tables are dropped and recreated. getInstance must run before
 * anything else, because it sets both the shared instance and the table list that onCreate,
 * dropStorage and listRecordStores rely on.
 */
package com.pelrarel.ignition.lib.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.geo.contract.ICityStateDatabaseManager;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.api.utils.MobileApiDatabaseHelper;
import com.pelrarel.ignition.application.hos.util.CarrierDatabaseHelper;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.video.util.VideoDatabaseHelper;
import com.pelrarel.ignition.application.wifi.data.access.WifiNetworkCredentialsStore;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.SiteTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Extends the platform open helper, so the first getReadableDatabase or getWritableDatabase call
 * runs onCreate, onUpgrade or onDowngrade by comparing the stored version with DATABASE_VERSION.
 * The data methods reach the database through the static mInstance, not through this; once
 * getInstance has run, the two are the same object.
 */
public class RecStoreUtils extends SQLiteOpenHelper implements
IRecStoreUtils
{
    private static final String LOG_TAG = RecStoreUtils.class.getSimpleName();
    /**
     * Shared column names for the generic tables: each row has an autoincrement id and a value,
     * and the multi-store tables add a storage column.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_TIME = "time"; 

    /**
     * Sentinels for callers: -1 is what SQLiteDatabase.insert returns when a row could not be
     * inserted, and what Cursor.getColumnIndex returns for a column that is not present.
     */
    public static final long DB_INVALID_RAW_ID = -1;

    public static final int DB_INVALID_COLUMN_INDEX = -1;

    /**
     * Storage name that getCurTable routes to shared_store, and the name listRecordStores reports
     * for that table; the match is exact and case-sensitive.
     */
    public static final String SFN_SHARED_AVL = "RTPublic";

    /**
     * File name given to the open helper; copyDb builds the on-device path of the same file from
     * it.
     */
    public static final String DATABASE_NAME = "rec.db";

    /**
     * Schema versions at which upgrade steps begin. onUpgrade compares the stored oldVersion
     * against them with strict less-than, so a device already at a listed value skips that step.
     * The numbers are not contiguous; only their order matters to the upgrade checks.
     */
    public static final int DATABASE_VERSION_330 = 39;
    public static final int DATABASE_VERSION_DALLAS = 43;
    // Upgrades from versions below this one recreate the whole database
    public static final int DATABASE_VERSION_370 = 46;
    public static final int DATABASE_VERSION_420 = 51;
    public static final int DATABASE_VERSION_441 = 52;
    public static final int DATABASE_VERSION_441_b = 53;
    public static final int DATABASE_VERSION_460 = 61;
    public static final int DATABASE_VERSION_460_b = 64;
    public static final int DATABASE_VERSION_480 = 70;
    public static final int DATABASE_VERSION_490 = 71;
    public static final int DATABASE_VERSION_500 = 73;
    public static final int DATABASE_VERSION_520 = 82;
    public static final int DATABASE_VERSION_520_b = 84;
    public static final int DATABASE_VERSION_530 = 88;
    public static final int DATABASE_VERSION_540 = 91;
    public static final int DATABASE_VERSION_560 = 95;
    public static final int DATABASE_VERSION_590 = 96;
    public static final int DATABASE_VERSION_610 = 97;
    public static final int DATABASE_VERSION_630 = 98;
    public static final int DATABASE_VERSION_631 = 100;
    public static final int DATABASE_VERSION_650 = 101;
    public static final int DATABASE_VERSION_660 = 102;
    public static final int DATABASE_VERSION_661 = 103;
    public static final int DATABASE_VERSION_662 = 104;
    public static final int DATABASE_VERSION_663 = 105;
    public static final int DATABASE_VERSION_664 = 106;
    public static final int DATABASE_VERSION_665 = 107;
    public static final int DATABASE_VERSION_666 = 108;
    public static final int DATABASE_VERSION_667 = 109;
    public static final int DATABASE_VERSION_710 = 110;
    public static final int DATABASE_VERSION_750 = 111;
    
    /**
     * Current schema version handed to the open helper. Raising it makes the next open call
     * onUpgrade, and a device whose stored version is higher goes through onDowngrade, which wipes
     * the database.
     */
    private static final int DATABASE_VERSION = DATABASE_VERSION_750;

    /**
     * Both drop formats use IF EXISTS, so dropping a table that was never created, or was already
     * dropped, is not an error.
     */
    public static final String DROP_INDEX_FORMAT = "DROP INDEX IF EXISTS %1$s";
    public static final String DROP_SQL_FORMAT = "DROP TABLE IF EXISTS %1$s";
    /**
     * Layout for shared_store: an id and a text value but no storage column, so the whole table is
     * one store.
     */
    private static final String CREATE_SQL_SINGLE_TEXT_STORE = "CREATE TABLE IF NOT EXISTS %1$s ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
            + COLUMN_VALUE + " TEXT);";
    /**
     * Layout for the multi-store tables: %1$s is the table name and %2$s is the value column's
     * declaration. record_store gets value TEXT, and ap_data gets value COLLATE BINARY, which
     * declares no type name, so values keep the type they were written with.
     */
    private static final String CREATE_SQL_FORMAT = "CREATE TABLE IF NOT EXISTS %1$s ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
            + RecStoreUtils.COLUMN_STORAGE + " TEXT, " 
            + COLUMN_VALUE + " %2$s);";
    private static final String COUNT_SQL_FORMAT = "SELECT COUNT(*) FROM %1$s";
    /**
     * Counts only the rows of one store; the single bound argument is the storage name.
     */
    private static final String COUNT_SQL_WITH_CONDITION = COUNT_SQL_FORMAT + " WHERE " 
            + RecStoreUtils.STORAGE_SELECTION;
    private static final String STORAGE_ORDER_ASC = "%1$s ASC";
    private static final String STORAGE_ORDER_DESC = "%1$s DESC";
    
    /**
     * Catch-all table for every storage name that getCurTable does not route elsewhere.
     */
    private static final String TABLE_RECORD_STORE = "record_store";
    /**
     * Table for storage names whose upper-cased form starts with one of the prefixes tested in
     * isAPDataTable.
     */
    private static final String TABLE_APP_DATA = "ap_data";
    public static final String TABLE_SHARED_STORE= "shared_store";
    
    private static final String TABLE_DRIVER_SESSION = DriverSessionTable.NAME;

    /**
     * Tags each row of record_store and ap_data with the store it belongs to. Several stores share
     * one table and are told apart only by this value.
     */
    private static final String COLUMN_STORAGE = "storage";
    private static final String RECORD_SELECTION = COLUMN_ID + "=?";
    /**
     * Where clause used with the storage name as its one bound argument for every per-store read,
     * count and delete.
     */
    private static final String STORAGE_SELECTION = COLUMN_STORAGE + "=?";

    /**
     * Value column declarations that are substituted into CREATE_SQL_FORMAT as %2$s.
     */
    private static final String VCT_TEXT = "TEXT";
    public static final String VCT_BINARY = "COLLATE BINARY";
    
    public static final String DEBUG_DIR = "ExampleVendor/XRS/Debug/";
    
    public static final String DEBUG_ELD_DIR = DEBUG_DIR + "Eld/";
    public static final String DEBUG_CHECK_DATA_FILENAME = "datachecks.txt";

    /**
     * Process-wide helper, created on the first getInstance call and kept for the life of the
     * process; the Context passed to later calls is ignored.
     */
    private static RecStoreUtils mInstance = null;
    
    /**
     * Names of the three generic tables, walked by dropStorage and listRecordStores. onCreate does
     * nothing while this is null, so it must be filled before the database is first opened;
     * getInstance does that before it returns the instance.
     */
    private static List<String> mTableList = null;
    
    /**
     * Bits collected in onUpgrade's mask. Every value here is a distinct bit, so ORing several
     * never merges two of them.
     */
    private static final int DRIVER_SESSION_STORAGE_MASK = 0x0100;
    // ignition_session table
    private static final int DEVICE_SESSION_STORAGE_MASK = 0x0200;
    /**
     * Selects the key-value helper's onDrop and onCreate during an upgrade.
     */
    private static final int KEY_VALUE_STORAGE_MASK = 0x0400;
    
    /**
     * Module storage bits: when set, onUpgrade asks the messaging, trip and video modules to drop
     * and then recreate their own storage.
     */
    private static final int MESSAGING_STORAGE_MASK = 0x10;
    private static final int TRIP_STORAGE_MASK = 0x20;
    private static final int VIDEO_STORAGE_MASK = 0x80;
    private static final int MOBILE_API_STORAGE_MASK = 0x40;
    
    
    private static final int CITY_FILE_STORAGE_MASK = 0x0800;
    
    /**
     * Contains the columns and table definition of the driver session table.
     */
    public interface DriverSessionTable
    {
        /**
         * Also works as a storage name: getCurTable routes exactly this string to the table
         * itself, and isSingleTable treats the whole table as one store.
         */
        String NAME = "driver_session";
        
        /**
         * As INTEGER PRIMARY KEY AUTOINCREMENT this column is an alias for the rowid, and ids are
         * not reused after rows are deleted.
         */
        String COLUMN_SESSION_ID = "_ID";
        
        String COLUMN_DRIVER_NAME = "DRIVER_NAME";
        
        String COLUMN_DRIVER_FIRST_NAME = "DRIVER_FIRST_NAME";
     
        String COLUMN_DRIVER_LAST_NAME = "DRIVER_LAST_NAME";
     
        String COLUMN_DRIVER_ORG_ID = "DRIVER_ORGANIZATION_ID";
     
        String COLUMN_DRIVER_ORG_NAME = "DRIVER_ORGANIZATION_NAME";
        
        /**
         * Declared UNIQUE in CREATE_SQL, so a plain insert of a second row with the same driver id
         * fails with a constraint error.
         */
        String COLUMN_DRIVER_ID = "DRIVER_ID";
        
        String COLUMN_DRIVER_PASSWORD = "DRIVER_PASSWORD";
        
        /**
         * If this driver session is the primary session.
         */
        String COLUMN_IS_PRIMARY = "IS_PRIMARY";
        
        /**
         * if the session is active (not logged out).
         */
        String COLUMN_IS_ACTIVE = "IS_ACTIVE";
        /**
         * Value stored in IS_ACTIVE for a session that has not been logged out;
         * RESTORE_SESSION_SQL and SQL_CHECK_UNFINISHED_SESSION_EXIST embed it as a literal.
         */
        int DRIVER_IS_ACTIVE = 1;
        
        String COLUMN_DRIVER_UNIT_OF_DISTANCE = "DRIVER_UNIT_OF_DISTANCE"; // unit_of_distance: 1 is KM
        
        int DRIVER_UNIT_OF_DISTANCE_KM = 1;

        String COLUMN_LOGIN_TIME = "LOGIN_TIME";
         
        String COLUMN_LAST_ACTIVE_TIME = "LAST_ACTIVE_TIME";

        String COLUMN_DRIVER_SID = "DRIVER_SID";
        String COLUMN_DRIVER_CDL_NUMBER = "DRIVER_CDL_NUMBER";
        String COLUMN_DRIVER_CDL_STATE = "DRIVER_CDL_STATE";
        String COLUMN_DRIVER_LOG_EDITORS = "DRIVER_LOG_EDITORS";
        String COLUMN_DRIVER_IS_ELD_EXEMPT = "DRIVER_IS_ELD_EXEMPT";
        String COLUMN_DRIVER_ARE_BIG_DAYS_AVAILABLE = "DRIVER_ARE_BIG_DAYS_AVAILABLE";
        String COLUMN_DRIVER_PERSONAL_CONVEYANCE_ENABLED = "DRIVER_PERSONAL_CONVEYANCE_ENABLED";
        String COLUMN_DRIVER_MAX_PERSONAL_CONVEYANCE_DISTANCE = "MAX_PERSONAL_CONVEYANCE_DISTANCE";
        String COLUMN_DRIVER_YARD_MOVE_ENABLED = "YARD_MOVE_ENABLED";
        String COLUMN_DRIVER_YARD_MOVE_TERMINATION_OPTION = "YARD_MOVE_TERMINATION_OPTION";
        String COLUMN_DRIVER_YARD_MOVE_SPEED_TERMINATION_THRESHOLD = "YARD_MOVE_TERMINATION_THRESHOLD";
        String COLUMN_DRIVER_ELD_YARD_MOVE_CONFIGURATION_UPDATED = "ELD_YARD_MOVE_CONFIGURATION_UPDATED";
        String COLUMN_DRIVER_ELD_PERSONAL_CONVEYANCE_CONFIGURATION_UPDATED = "ELD_PERSONAL_CONVEYANCE_CONFIGURATION_UPDATED";
        String COLUMN_DRIVER_ELD_WILL_PAIR_CONFIGURATION_UPDATED = "ELD_WILL_PAIR_CONFIGURATION_UPDATED";
        String COLUMN_DRIVER_ELD_EXEMPTION_CONFIGURATION_UPDATED = "ELD_EXEMPTION_CONFIGURATION_UPDATED";
        String COLUMN_DRIVER_HISTORY = "DRIVER_HISTORY";
        String COLUMN_DRIVER_CDL_STATE_ABBR = "DRIVER_CDL_STATE_ABBR";
        
        String COLUMN_CURRENT_START_OF_DAY = "CURRENT_START_OF_DAY";
        String COLUMN_PREVIOUS_START_OF_DAY = "PREVIOUS_START_OF_DAY";
        String COLUMN_ACTIVE_START_OF_DAY = "ACTIVE_START_OF_DAY";
        String COLUMN_DRIVER_ADVERSE_WEATHER_OPTION_ENABLED = "DRIVER_ADVERSE_WEATHER_OPTION_ENABLED";
        String COLUMN_REPORTING_LATITUDE = "REPORTING_LATITUDE";
        String COLUMN_REPORTING_LONGITUDE = "REPORTING_LONGITUDE";
        String COLUMN_REPORTING_LOCATION = "REPORTING_LOCATION";
        String COLUMN_DRIVER_DUTY_TOURS_REQUIRED_FOR_BIG_DAY = "DUTY_TOURS_REQUIRED_FOR_BIG_DAY";
        String COLUMN_VEHICLES_USED = "VEHICLES_USED";
        String COLUMN_ALLOW_SB_PAIR_OVERRIDE = "ALLOW_SB_PAIR_OVERRIDE";
        String COLUMN_SB_WILL_PAIR = "SB_WILL_PAIR";
        String COLUMN_DRIVER_INTERMEDIATE_TIME = "DRIVER_INTERMEDIATE_TIME";
        String COLUMN_DRIVER_DEFAULT_US_RULE = "DRIVER_DEFAULT_US_RULE";
        String COLUMN_DRIVER_DEFAULT_CAN_RULE = "DRIVER_DEFAULT_CAN_RULE";
        
        /**
         * Upgrades never alter this table in place. When the driver session bit is set, onUpgrade
         * drops the table and recreates it from this statement, so stored sessions are discarded
         * and the table gets the full current column set. FLOAT columns take REAL affinity in
         * SQLite.
         */
        String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + NAME + " ( "
                + COLUMN_SESSION_ID        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_DRIVER_NAME        + " TEXT, "
                + COLUMN_DRIVER_FIRST_NAME  + " TEXT, "
                + COLUMN_DRIVER_LAST_NAME   + " TEXT, "
                + COLUMN_DRIVER_ORG_ID      + " TEXT, "
                + COLUMN_DRIVER_ORG_NAME    + " TEXT, "
                + COLUMN_DRIVER_ID          + " TEXT UNIQUE, "
                + COLUMN_DRIVER_PASSWORD    + " TEXT, "
                + COLUMN_IS_PRIMARY         + " INTEGER, "
                + COLUMN_IS_ACTIVE          + " INTEGER, "
                + COLUMN_DRIVER_UNIT_OF_DISTANCE + " INTEGER, "
                + COLUMN_LOGIN_TIME         + " INTEGER, "
                + COLUMN_LAST_ACTIVE_TIME   + " INTEGER, "
                + COLUMN_DRIVER_SID         + " INTEGER, "
                + COLUMN_DRIVER_CDL_NUMBER  + " TEXT, "
                + COLUMN_DRIVER_CDL_STATE   + " TEXT, "
                + COLUMN_DRIVER_LOG_EDITORS + " TEXT, "
                + COLUMN_DRIVER_IS_ELD_EXEMPT + " INTEGER, "
                + COLUMN_DRIVER_ARE_BIG_DAYS_AVAILABLE + " INTEGER, "
                + COLUMN_DRIVER_PERSONAL_CONVEYANCE_ENABLED + " INTEGER, "
                + COLUMN_DRIVER_MAX_PERSONAL_CONVEYANCE_DISTANCE + " INTEGER, "
                + COLUMN_DRIVER_YARD_MOVE_ENABLED + " INTEGER, "
                + COLUMN_DRIVER_YARD_MOVE_TERMINATION_OPTION + " INTEGER, "
                + COLUMN_DRIVER_YARD_MOVE_SPEED_TERMINATION_THRESHOLD + " INTEGER, "  
                + COLUMN_DRIVER_ELD_YARD_MOVE_CONFIGURATION_UPDATED + " INTEGER, "
                + COLUMN_DRIVER_ELD_PERSONAL_CONVEYANCE_CONFIGURATION_UPDATED + " INTEGER, "
                + COLUMN_DRIVER_ELD_WILL_PAIR_CONFIGURATION_UPDATED + " INTEGER, "
                + COLUMN_DRIVER_ELD_EXEMPTION_CONFIGURATION_UPDATED + " INTEGER, "
                + COLUMN_DRIVER_HISTORY + " TEXT, "
                + COLUMN_DRIVER_CDL_STATE_ABBR + " TEXT, "
                + COLUMN_CURRENT_START_OF_DAY + " INTEGER, "
                + COLUMN_PREVIOUS_START_OF_DAY + " INTEGER, "
                + COLUMN_ACTIVE_START_OF_DAY + " INTEGER, "
                + COLUMN_DRIVER_ADVERSE_WEATHER_OPTION_ENABLED + " INTEGER, "
                + COLUMN_REPORTING_LATITUDE + " FLOAT, "
                + COLUMN_REPORTING_LONGITUDE + " FLOAT, "
                + COLUMN_REPORTING_LOCATION + " TEXT, "
                + COLUMN_DRIVER_DUTY_TOURS_REQUIRED_FOR_BIG_DAY + " INTEGER, "
                + COLUMN_VEHICLES_USED + " TEXT, "
                + COLUMN_ALLOW_SB_PAIR_OVERRIDE + " INTEGER, "
                + COLUMN_SB_WILL_PAIR + " INTEGER, "
                + COLUMN_DRIVER_INTERMEDIATE_TIME + " INTEGER, "
                + COLUMN_DRIVER_DEFAULT_US_RULE + " INTEGER, "
                + COLUMN_DRIVER_DEFAULT_CAN_RULE + " INTEGER);";

                // DriverID MUST be unique
        
        
        /** Get the last active time of a driver */
        String GET_LAST_ACTIVE_TIME_SQL = "SELECT " + COLUMN_LAST_ACTIVE_TIME + " FROM " 
        + NAME + " WHERE " + COLUMN_DRIVER_ID + " = ? ;";
        
        /** Use to get the current session info for a driver */
        String GET_DRIVER_BY_DRIVER_ID_SQL = "SELECT * FROM " 
            + NAME + " WHERE " + COLUMN_DRIVER_ID + " = ? ;";

        
        /**
         * Use to restore the app's logged in Driver session. 
         */
        String RESTORE_SESSION_SQL = "SELECT * FROM " + NAME + " WHERE " + COLUMN_IS_ACTIVE 
            + " = " + DRIVER_IS_ACTIVE;
        
        /**
         * Binds one argument compared with IS_PRIMARY and returns at most one row, the one with
         * the largest LAST_ACTIVE_TIME. For example, binding 1 picks the most recently active row
         * flagged primary.
         */
        String GET_LATEST_ACTIVE_DRIVER_SQL = "SELECT * FROM " + NAME + " WHERE " 
            + COLUMN_IS_PRIMARY + " = ? "
            // Order by last active, descending
            + " ORDER BY " + COLUMN_LAST_ACTIVE_TIME + " DESC LIMIT 1";
        
        /**
         * Counts sessions still marked active; a non-zero result means at least one session was
         * never logged out.
         */
        String SQL_CHECK_UNFINISHED_SESSION_EXIST = "SELECT COUNT(*) FROM " + NAME 
            + " WHERE " + COLUMN_IS_ACTIVE + " = " + DRIVER_IS_ACTIVE;
        
        
        /**
         * Lists every stored driver id, most recently active first.
         */
        String GET_DRIVER_IDS_SQL = "SELECT " + DriverSessionTable.COLUMN_DRIVER_ID 
            + " FROM " + DriverSessionTable.NAME
            + " ORDER BY " + DriverSessionTable.COLUMN_LAST_ACTIVE_TIME + " DESC";
        
        /**
         * Counts rows for one driver id; because that column is unique, the result is 0 or 1.
         */
        String CHECK_SESSION_EXIST_SQL = "SELECT COUNT(*) FROM " + NAME + " WHERE " 
        + COLUMN_DRIVER_ID + " = ?";
        
        /**
         * Same count, but the row must also match the second bound argument against
         * DRIVER_PASSWORD exactly as stored; the driver id is bound first.
         */
        String CHECK_SESSION_EXIST_SQL_FOR_OFFLINE_LOGIN = "SELECT COUNT(*) FROM " + NAME + " WHERE " 
            + COLUMN_DRIVER_ID + " = ? AND " + COLUMN_DRIVER_PASSWORD + " = ?";
        
    }
    
    /**
     * Table of app launch sessions, separate from driver sessions. onUpgrade drops and recreates
     * it when the device session bit is set, which discards its rows.
     */
    public interface IgnitionSessionTable
    {
        String NAME = "ignition_session";
        
        String COLUMN_SESSION_ID = "_ID";
        
        String COLUMN_IS_ACTIVE = "IS_ACTIVE";
        
        String COLUMN_IS_PRIMARY_DRIVER_OFFLINE = "IS_PRIMARY_DRIVER_OFFLINE";
        String COLUMN_IS_CO_DRIVER_OFFLINE = "IS_CO_DRIVER_OFFLINE";
        
        String COLUMN_LAUNCH_TIME = "LAUNCH_TIME";
        
        String COLUMN_LAST_ACTIVE_TIME = "LAST_ACTIVE_TIME"; 
        
        String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + NAME + " ( "
            + COLUMN_SESSION_ID             + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_IS_ACTIVE              + " INTEGER, "
            + COLUMN_LAUNCH_TIME            + " INTEGER, "
            + COLUMN_LAST_ACTIVE_TIME       + " INTEGER, "
            + COLUMN_IS_PRIMARY_DRIVER_OFFLINE + " INTEGER, "
            + COLUMN_IS_CO_DRIVER_OFFLINE   + " INTEGER "
            + ");";
        
        /**
         * Counts all launch sessions, whatever their state.
         */
        String SQL_CHECK_SESSION_EXIST = "SELECT COUNT(*) FROM " + NAME + " ;";
        
        /**
         * Has no WHERE clause, so it returns LAST_ACTIVE_TIME for every row; a caller reading one
         * value gets whichever row the cursor yields first.
         */
        String SQL_CHECK_LAST_EXIT_TIME = "SELECT " + COLUMN_LAST_ACTIVE_TIME + " FROM " 
            + NAME + " ;";
        
        /**
         * Uses the literal 1 for active, the same value as DriverSessionTable.DRIVER_IS_ACTIVE.
         */
        String SQL_CHECK_UNFINISHED_SESSION_EXIST = "SELECT COUNT(*) FROM " + NAME 
        + " WHERE " + COLUMN_IS_ACTIVE + " = 1" + " ;";
        
        
    }
    
    /**
     * Private, so the only instance comes from getInstance. The database file is not opened here
     * but on the first getReadableDatabase or getWritableDatabase call.
     */
    private RecStoreUtils(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the instance and the generic table list on the first call; later calls return the
     * same instance whatever Context is passed. The two statics are checked separately, so
     * whichever is still null gets filled in.
     */
    public static RecStoreUtils getInstance(Context context)
    {
        if (null == mInstance)
        {
            mInstance = new RecStoreUtils(context);
        }

        if (null == mTableList)
        {
            mTableList = new ArrayList<String>();
            mTableList.add(TABLE_RECORD_STORE);
            mTableList.add(TABLE_APP_DATA);
            mTableList.add(TABLE_SHARED_STORE);
        }

        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Without the table list the generic tables are unknown, so creation is skipped; this
        // cannot happen once getInstance has run.
        if ((null == db) || (null == mTableList))
        {
            return;
        }
        
        // The open helper already calls onCreate inside its own transaction, so this one nests,
        // and these tables commit together with the stored version number or not at all.
        db.beginTransaction();

        try
        {
            // ap_data and record_store share the storage-column layout and differ only in the
            // value column; shared_store has no storage column.
            db.execSQL(String.format(CREATE_SQL_FORMAT, TABLE_APP_DATA, VCT_BINARY));
            db.execSQL(String.format(CREATE_SQL_SINGLE_TEXT_STORE, TABLE_SHARED_STORE));
            db.execSQL(String.format(CREATE_SQL_FORMAT, TABLE_RECORD_STORE, VCT_TEXT));
            
            db.execSQL(IgnitionSessionTable.CREATE_SQL);
            
            db.execSQL(DriverSessionTable.CREATE_SQL);
            
            // Feature modules create their own tables in this same database and transaction. The
            // container must already hold implementations for these interfaces when the database
            // is first opened; otherwise the exception is logged and creation is abandoned.
            IPortableIoC cs = Container.getInstance();
            cs.resolve(IDriverLogDatabaseManager.class).onCreate(db);
            cs.resolve(ICityStateDatabaseManager.class).onCreate(db);
            
            
            cs.resolve(IKeyValueDatabaseHelper.class).onCreate(db);
            IMessaging msngHelper = cs.resolve(IMessaging.class);
            msngHelper.createDatabase(db);
            TripDatabaseHelper.getInstance().onCreate(db);
            VideoDatabaseHelper.getInstance().onCreate(db);
            MobileApiDatabaseHelper.getInstance().onCreate(db);
            Fleet.getInstance().onCreate(db);
            SiteTable.getInstance(db).onCreate();
            CarrierDatabaseHelper.getInstance().onCreate(db);
            WifiNetworkCredentialsStore.getInstance().onCreate(db);


            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            // The exception is logged and not rethrown. Because the nested transaction then ends
            // without success, the open helper's enclosing transaction rolls back too, the version
            // is not recorded, and the next open runs onCreate again.
            Logger.get().e(LOG_TAG, "onCreate(): Exception", ex);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Runs inside the open helper's transaction. Every delegated module first migrates its own
     * tables. Then a stored version below DATABASE_VERSION_370 gets a rebuild of everything except
     * driver log storage; any other version gets a bit mask of tables to rebuild, built from the
     * version checks and applied in a drop pass and then a create pass. Any exception switches to
     * a full rebuild that includes driver log storage.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (null == db)
        {
            return;
        }
        
        try
        {
            Logger.get().i(LOG_TAG, "onUpgrade(): Upgrading database from " + oldVersion 
                + " to " + newVersion);
        
            // Nested in the open helper's transaction, so the module upgrades below succeed or
            // fail as one unit.
            db.beginTransaction();
            
            IPortableIoC cs = Container.getInstance();
            try
            {
                // Modules receive both versions, or only the old one, and choose their own steps.
                // They run before any table is dropped here, so they still see the old schema.
                cs.resolve(IDriverLogDatabaseManager.class).onUpgrade(db, oldVersion, newVersion);
                cs.resolve(ICityStateDatabaseManager.class).onUpgrade(db, oldVersion, newVersion);
                
                cs.resolve(IMessaging.class).onUpgrade(db, oldVersion, newVersion);
                Fleet.getInstance().onUpgrade(db, oldVersion);
                SiteTable.getInstance(db).onUpgrade(oldVersion);
                CarrierDatabaseHelper.getInstance().onUpgrade(db, oldVersion);
                WifiNetworkCredentialsStore.getInstance().onUpgrade(db, oldVersion);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
            
            // Starts empty; each check below whose version is above oldVersion adds its bits, so
            // an older database collects every step since its version. For example, oldVersion 95
            // (DATABASE_VERSION_560) is not below the video check at 95 but is below 97 and 100,
            // so the mask ends up as DRIVER_SESSION_STORAGE_MASK plus CITY_FILE_STORAGE_MASK.
            int mask = 0;
            
            // The rebuild passes false, so driver log storage survives; its module has already had
            // its onUpgrade call above.
            if (oldVersion < DATABASE_VERSION_370)
            {
                // Drop all tables and recreate them
                recreateDB(db, false);
                // No need to check for success.  The DDL logs it if it fails.
                
                
            }
            else 
            {
                // The checks are independent ifs, not else-ifs, so their order does not matter and
                // the same bit may be set many times over.
                if (oldVersion < DATABASE_VERSION_420) 
                {
                    mask |= TRIP_STORAGE_MASK | MESSAGING_STORAGE_MASK | VIDEO_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_441) 
                {
                    mask |= VIDEO_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_441_b)
                {
                    mask |= TRIP_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_460)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK | KEY_VALUE_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_460_b) 
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_490)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }

                if (oldVersion < DATABASE_VERSION_520)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_520_b)
                {
                    mask |= VIDEO_STORAGE_MASK | TRIP_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_530)
                {
                    mask |= VIDEO_STORAGE_MASK | DEVICE_SESSION_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_540) 
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;                  
                }
                
                if (oldVersion < DATABASE_VERSION_560) 
                {
                    mask |= VIDEO_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_610)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_630)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_631)
                {
                    mask |= CITY_FILE_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_650)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_660)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_661)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_662)
                {
                    mask |= CITY_FILE_STORAGE_MASK;
                }
                
                if (oldVersion < DATABASE_VERSION_663)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if(oldVersion < DATABASE_VERSION_664)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if(oldVersion < DATABASE_VERSION_665)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if(oldVersion < DATABASE_VERSION_666)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if(oldVersion < DATABASE_VERSION_667)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if(oldVersion < DATABASE_VERSION_710)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                if(oldVersion < DATABASE_VERSION_750)
                {
                    mask |= DRIVER_SESSION_STORAGE_MASK;
                }
                
                // Drop pass in its own nested transaction; a failure here ends it without success
                // and falls through to the full rebuild in the catch below.
                db.beginTransaction();
                try
                {
                    if (0 != (mask & MESSAGING_STORAGE_MASK))
                    {
                        cs.resolve(IMessaging.class).dropStorage(db);
                    }
                    
                    if (0 != (mask & TRIP_STORAGE_MASK))
                    {
                        TripDatabaseHelper.getInstance().dropStorage(db);
                    }
                    
                    if (0 != (mask & VIDEO_STORAGE_MASK))
                    {
                        VideoDatabaseHelper.getInstance().dropStorage(db);
                    }                
                    
                    // Driver and launch session tables are dropped by name, so their rows are
                    // discarded, not migrated.
                    if (0 != (mask & DRIVER_SESSION_STORAGE_MASK))
                    {
                        db.execSQL(String.format(DROP_SQL_FORMAT, DriverSessionTable.NAME));
                    }
                    
                    if (0 != (mask & DEVICE_SESSION_STORAGE_MASK))
                    {
                        db.execSQL(String.format(DROP_SQL_FORMAT, IgnitionSessionTable.NAME));
                    }
                    
                    if(0 != (mask & KEY_VALUE_STORAGE_MASK)) {
                        cs.resolve(IKeyValueDatabaseHelper.class).onDrop(db);
                    }
                    
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                // The create pass starts only after the drop pass has ended and tests the same
                // bits, so every table dropped above is created again from its current definition.
                db.beginTransaction();
                
                try
                {
                    if (0 != (mask & MESSAGING_STORAGE_MASK))
                    {
                        cs.resolve(IMessaging.class).createDatabase(db);
                    }

                    if (0 != (mask & TRIP_STORAGE_MASK))
                    {
                       TripDatabaseHelper.getInstance().onCreate(db);
                    }
                    
                    if (0 != (mask & VIDEO_STORAGE_MASK))
                    {
                        VideoDatabaseHelper.getInstance().onCreate(db);
                    }
                    
                    if (0 != (mask & DRIVER_SESSION_STORAGE_MASK))
                    {
                        
                        db.execSQL(DriverSessionTable.CREATE_SQL);
                    }
                    
                    if (0 != (mask & DEVICE_SESSION_STORAGE_MASK))
                    {
                        db.execSQL(IgnitionSessionTable.CREATE_SQL);
                    }
                    
                    if(0 != (mask & KEY_VALUE_STORAGE_MASK)) {
                        cs.resolve(IKeyValueDatabaseHelper.class).onCreate(db);
                    }
                    
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();  
                }
            }
        }
        catch (Exception ex) 
        {            
            // Recreate the Database from scratch
            try 
            {
                // Falls back to a full rebuild that also drops driver log storage, so a failed
                // upgrade loses all local data rather than leaving a mixed schema. The failed step
                // has doomed the open helper's transaction, which would roll the rebuild and the new
                // version back with it, so that one is rolled back here and the rebuild runs in a
                // new one, which the open helper commits with the new version.
                db.endTransaction();
                db.beginTransaction();
                recreateDB(db, true);                
                Logger.get().e(LOG_TAG, "onUpgrade(): Exception: drop all tables and recreate tables", ex);
            }
            catch (Exception e) 
            {
                // If the rebuild also fails, the error is logged and the method returns without
                // the completion log; the exception is not passed on to the open helper.
                Logger.get().e(LOG_TAG, "onUpgrade(): Exception", e);
                return;
            }
        }
        
        // The completion log has its own try, so a logging failure cannot escape onUpgrade and
        // roll back the work above.
        try
        {
            Logger.get().i(LOG_TAG, "onUpgrade(): Database upgrade from " + oldVersion + " to " + newVersion + " complete.");
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "onUpgrade(): Exception", ex);
        }
    }

    /**
     * Any stored version above DATABASE_VERSION reaches here. Rather than migrating backwards,
     * every table, including driver log storage, is dropped and rebuilt at the current schema, and
     * all local data is lost. The platform's default onDowngrade would throw instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (null == db)
        {
            return;
        }
        
        try 
        {
            // Drop everything and recreate it
            recreateDB(db, true);      
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "onDowngrade(): Exception", ex);
        }
    }

    /**
     * Drops the generic tables from mTableList, both session tables, and the messaging,
     * city-state, trip, mobile API and video storage; driver log storage is dropped only when
     * bDropDriverDBs is true. It runs in a nested transaction with no catch, so a failure ends
     * that transaction without success and propagates to the caller.
     */
    private void dropStorage(SQLiteDatabase db, boolean bDropDriverDBs)
    {
        db.beginTransaction();
        
        try
        {
            for (String table : mTableList)
            {
                // Empty names are skipped, so the format never produces a drop statement without a
                // table name.
                if (false == StringUtils.isEmpty(table))
                {
                    db.execSQL(String.format(DROP_SQL_FORMAT, table));
                }
            }
            
            db.execSQL(String.format(DROP_SQL_FORMAT, IgnitionSessionTable.NAME));
            db.execSQL(String.format(DROP_SQL_FORMAT, DriverSessionTable.NAME));

            IPortableIoC cs = Container.getInstance();
            IMessaging msngHelper = cs.resolve(IMessaging.class);
            msngHelper.dropStorage(db);
            
            ICityStateDatabaseManager csDBManager = cs.resolve(ICityStateDatabaseManager.class);
            csDBManager.dropStorage(db);
            
            TripDatabaseHelper.getInstance().dropStorage(db);
            MobileApiDatabaseHelper.getInstance().dropStorage(db);
            VideoDatabaseHelper.getInstance().dropStorage(db);
            
            if (bDropDriverDBs)
            {
                IDriverLogDatabaseManager driverLogManager = cs.resolve(IDriverLogDatabaseManager.class);
                driverLogManager.dropStorage(db);
            }
            
            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction(); 
        }
    }
    
    /**
     * Drops and then recreates on the same handle, passing bAll through as the driver-log flag.
     * onCreate catches its own exceptions, so only a failure in the drop step reaches the caller.
     */
    public void recreateDB(SQLiteDatabase db, boolean bAll)
    {
        dropStorage(db, bAll);
        onCreate(db);
    }
    
    /**
     * Collects the storage names currently present, in mTableList order. shared_store always
     * contributes RTPublic, even when it is empty; record_store and ap_data contribute each
     * distinct storage value. For example, rows tagged A, A and B in record_store plus one FMDATA1
     * row in ap_data give A, B, FMDATA1, RTPublic. Any exception gives an empty array, not a
     * partial list.
     */
    public String[] listRecordStores() 
    {
        ArrayList<String> stores = new ArrayList<String>();
        String[] arrayStores = new String[0]; 
        
        try
        {
            if (null != mTableList)
            {
                for (String table : mTableList)
                {
                    if (false == StringUtils.isEmpty(table))
                    {
                        if (true == isSingleTable(table))
                        {
                            stores.add(getStorageFromSingleTable(table));
                        }
                        else
                        {
                            getRecordStores(table, stores);
                        }
                    }
                }
                
                arrayStores = new String[stores.size()];
                stores.toArray(arrayStores);
                stores = null;
            }
            
        }
        catch (Exception ex)
        {
            arrayStores = new String[0];
            Logger.get().e(LOG_TAG, "listRecordStores(): Exception", ex);
        }
        
        return arrayStores;
    }

    /**
     * Appends the distinct storage values of one multi-store table to stores. Exceptions are not
     * caught here; listRecordStores handles them.
     */
    private void getRecordStores(String table, ArrayList<String> stores)
    {
        Cursor cursor = null;
        
        try 
        {
            // Distinct query on the storage column alone, so each store name appears once per
            // table.
            cursor = mInstance.getReadableDatabase().query(true, table, new String[]
                      {
                          COLUMN_STORAGE }, null, null, null, null, null, null);

            if (cursor.moveToFirst()) 
            {
                final int index = cursor.getColumnIndex(COLUMN_STORAGE);

                do 
                {
                    stores.add(cursor.getString(index));
                } 
                while (cursor.moveToNext());
            }
        } 
        finally 
        {
            if (null != cursor) 
            {
                cursor.close();
            }
            
            cursor = null;
        }
    }

    /**
     * A store counts as existing only while it has at least one row, so a store emptied by
     * writeTextStorage with an empty list reports false, and so does any error during the count.
     */
    public boolean recordStoreExists(String storageName)
    {
        return (0 < this.getNumRecords(storageName));
    }

    /**
     * Same effect as removeAllRecords: it removes the store's rows, or every row of a single
     * table, because a store has no entity of its own beyond its rows.
     */
    @Override
    public void deleteRecordStore(String storageName) 
    {
        try 
        {
            if (StringUtils.isEmpty(storageName))
            {
                return;
            }
            
            clearStore(mInstance.getWritableDatabase(), storageName);
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "deleteRecordStore(): Exception", ex);
        }
    }

    /**
     * Returns false for an empty name or when clearStore throws; otherwise true, even if the store
     * had no rows.
     */
    public boolean removeAllRecords(String storageName)
    {
        boolean bRet = false;
        try
        {
            if (StringUtils.isEmpty(storageName))
            {
                return bRet;
            }
            
            clearStore(mInstance.getWritableDatabase(), storageName);
            
            bRet = true;
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "removeAllRecords(): Exception", ex);
        }
        
        return bRet;
    }

    /**
     * Counts a whole single table, or the rows of a multi-store table tagged with this name.
     * Returns 0 for an empty name or any error, so callers cannot tell an error from an empty
     * store.
     */
    public int getNumRecords(String storageName)
    {
        Cursor cursor = null;
        int numRecords = 0;

        if (StringUtils.isEmpty(storageName))
        {
            return numRecords;
        }
        
        String currentTable = getCurTable(storageName);

        try 
        {
            final SQLiteDatabase db = mInstance.getReadableDatabase();
             
            // Single tables are counted whole because they have no storage column to filter on.
            if (true == isSingleTable(currentTable))
            {
                cursor = db.rawQuery(String.format(COUNT_SQL_FORMAT, currentTable),
                        null);
            }
            else            
            {
                cursor = db.rawQuery(String.format(COUNT_SQL_WITH_CONDITION, currentTable),
                        new String[]
                               { storageName });
            }
            

            if (cursor.moveToFirst()) 
            {
                numRecords = cursor.getInt(0);
            }
        }
        catch (Exception ex)
        {
            Logger.get().w(LOG_TAG, "getNumRecords(): Exception", ex);
        }
        finally 
        {
            if (null != cursor) 
            {
                cursor.close();
            }
            cursor = null;
        }

        return numRecords;
    }

    /**
     * Sums the byte lengths of every value in the store, using the bytes getBlob returns even for
     * text values; for example, values of 3 and 5 bytes give 8. Returns -1 for an empty name, a
     * store with no rows, or an error before the first row is reached.
     */
    public int getStorageSize(String storageName)
    {
        Cursor cursor = null;
        int nSize = -1;

        if (StringUtils.isEmpty(storageName))
        {
            return nSize;
        }

        String currentTable = getCurTable(storageName);

        try 
        {
            final SQLiteDatabase db = mInstance.getReadableDatabase();
            
            if (true == isSingleTable(currentTable))
            {
                cursor = db.query(currentTable, new String[]
                {
                    COLUMN_VALUE }, null, null, null, null, null);                
            }
            else
            {
                cursor = db.query(currentTable, new String[]
                      { COLUMN_VALUE }, STORAGE_SELECTION, new String[]
                   { storageName }, null, null, null);
            }

            if (cursor.moveToFirst()) 
            {
                // Set to 0 only once a row exists, so -1 stays the result for an empty store.
                nSize = 0;
                final int valueColumn = cursor.getColumnIndex(COLUMN_VALUE);
    
                do 
                {
                    nSize += cursor.getBlob(valueColumn).length;
                } 
                while (cursor.moveToNext());
            }
        }
        catch (Exception ex)
        {
            Logger.get().w(LOG_TAG, "getStorageSize(): Exception", ex);
        }
        finally 
        {
            if (null != cursor) 
            {
                cursor.close();
            }
            
            cursor = null;
        }
       
        return nSize;
    }
    
    /**
     * Delegates to the overload below with the shared readable database.
     */
    @Override
    public List<String> readTextStorage(String storageName)
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        return readTextStorage(db, storageName);
    }

    /**
     * Returns the store's value column as strings, in the order the query yields them. Returns an
     * empty list for a null db, an empty name, no rows or an error, so none of these cases is
     * signalled separately.
     */
    public List<String> readTextStorage(SQLiteDatabase db, String storageName)
	{
        ArrayList<String> values = new ArrayList<String>();

        if (null == db || StringUtils.isEmpty(storageName))
        {
            return values;
        }

        String currentTable = getCurTable(storageName);
        Cursor cursor = null;

        try 
        {
            if (true == isSingleTable(currentTable))
            {
                cursor = db.query(currentTable, new String[]
                { COLUMN_VALUE }, null, null, null, null, null);               
            }
            else
            {                
                cursor = db
                        .query(currentTable, new String[]
                        { COLUMN_VALUE }, STORAGE_SELECTION, new String[]
                        { storageName }, null, null, null);
                        
            }
            

            if (cursor.moveToFirst()) 
            {
                final int valueColumn = cursor.getColumnIndex(COLUMN_VALUE);

                do 
                {
                    values.add(cursor.getString(valueColumn));
                } 
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "readTextStorage(): Exception", e);
        }
        finally 
        {
            if (null != cursor) 
            {
                cursor.close();
            }
            
            cursor = null;
        }
        
        return values;
	}
	
    /**
     * Deletes record_store rows whose value contains the storage string followed directly by one
     * of the filters, with one LIKE test per filter joined by OR. For example, storage S with
     * filters X and Y gives value LIKE ? OR value LIKE ?, bound to %SX% and %SY%. With null
     * filters the single pattern is the storage string itself, with no wildcards. It always
     * targets record_store, whatever table getCurTable would choose, and returns the number of
     * rows deleted.
     */
    public int deleteRecordsIfContainsValue(List<String> filters, String storage)
	{
        final SQLiteDatabase db = mInstance.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        // The first test is written here, so the loop below starts at 1 and adds only the extra
        // ORs, leaving exactly one placeholder per filter.
        sb.append("value").append(" LIKE ?");
		ArrayList<String> values = new ArrayList<String>();
        String json = null;

        if (null != filters)
        {
            for (int i = 1; i < filters.size(); i++)
            {
                sb.append(" OR ").append("value").append(" LIKE ?");
            }
        }
        String selection = sb.toString();

        if (null != filters)
        {
            for (String filter : filters)
            {
                // SQLite's LIKE ignores ASCII case, and any % or _ inside storage or filter also
                // acts as a wildcard.
                json = "%" + storage + filter + "%";
                values.add(json);
            }
        }
        else
        {
            values.add(storage);
        }
        
        String[] selectionArgs = new String[values.size()];
        int deleted = db.delete(TABLE_RECORD_STORE, selection, values.toArray(selectionArgs));
        return deleted;
	}
    
    /**
     * Replaces a store's contents: it clears the store, then inserts one row per string, tagging
     * each row with the storage name unless the table is single. The clear and each insert are
     * separate statements, so an exception after the clear leaves the rows written so far and
     * returns false. A null list is refused, while an empty list just empties the store.
     */
    @Override
	public boolean writeTextStorage(String storageName, List<String> values)
    {
        boolean bRet = false;
        
        if (true == StringUtils.isEmpty(storageName) || (null == values))
        {
            return bRet;
        }
        
        String currentTable = getCurTable(storageName);

        try 
        {
            final SQLiteDatabase db = mInstance.getWritableDatabase();

            clearStore(db, storageName);

            for (String str : values)
            {
                // Null and empty strings are dropped, so reading the store back may return fewer
                // items than were passed in.
                if (!StringUtils.isEmpty(str))
                {
                    ContentValues valueSet = new ContentValues();
                    
                    if (false == isSingleTable(currentTable))
                    {
                        valueSet.put(COLUMN_STORAGE, storageName);
                    }
                    valueSet.put(COLUMN_VALUE, str);
                    db.insert(currentTable, null, valueSet);
                    valueSet = null;
                }
            }
            
            bRet = true;
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "writeTextStorage(): Exception", e);
        }
        
        return bRet;
    }

    /**
     * Adds one row without clearing the store. An empty name or value is ignored, and a failed
     * insert is only logged, so the caller gets no result either way.
     */
    public void appendToTextStorage(String storageName, String value)
    {
        String currentTable = null;
        
        if (StringUtils.isEmpty(storageName) || StringUtils.isEmpty(value))
        {
            return;
        }

        currentTable = getCurTable(storageName);

        ContentValues valueSet = new ContentValues();
        if (false == isSingleTable(currentTable))
        {
            valueSet.put(COLUMN_STORAGE, storageName);
        }
        
        valueSet.put(COLUMN_VALUE, value);

        try 
        {
            final SQLiteDatabase db = mInstance.getWritableDatabase();
            db.insert(currentTable, null, valueSet);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "appendToTextStorage(): Exception", e);
        }
        finally 
        {
            valueSet = null;
        }
    }

    /**
     * Replaces the store with exactly one row holding data. A zero-length array is accepted and
     * stored; only null is refused.
     */
    public boolean writeBinaryStorage(String storageName, byte[] data)
    {
        String currentTable = null;
        boolean bRet = false;
        
        if (StringUtils.isEmpty(storageName) || (null == data))
        {
            return bRet;
        }
        
        currentTable = getCurTable(storageName);

        try
        {
            final SQLiteDatabase db = mInstance.getWritableDatabase();
            // For a single table such as shared_store, this empties the whole table before the new
            // row goes in.
            clearStore(db, storageName);

            ContentValues valueSet = new ContentValues();
            
            // Single tables skip adding storage name to the storage name column.
            if (false == isSingleTable(currentTable))
            {
                valueSet.put(COLUMN_STORAGE, storageName);    
            }
            
            valueSet.put(COLUMN_VALUE, data);
            db.insert(currentTable, null, valueSet);
            valueSet = null;
            
            bRet = true;
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "writeBinaryStorage(): Exception", e);
        }
        
        return bRet;
    }

    /**
     * Returns the value of the first row the query yields, or null for an empty name, no rows or
     * an error. When there are several rows, as a text store may have, the others are ignored.
     */
    public byte[] readBinaryStorage(String storageName)
    {
        byte[] bytes = null;
        
        if (StringUtils.isEmpty(storageName))
        {
            return bytes;
        }

        String currentTable = getCurTable(storageName);
        Cursor cursor = null;

        try
        {
            final SQLiteDatabase db = mInstance.getReadableDatabase();
            
            if (true == isSingleTable(currentTable))
            {
                cursor = db
                        .query(currentTable, new String[]
                        { COLUMN_VALUE }, null, null, null, null, null);                
            }
            else
            {
                cursor = db
                        .query(currentTable, new String[]
                        { COLUMN_VALUE }, STORAGE_SELECTION, new String[]
                        { storageName }, null, null, null);
            }
            
            
            if (cursor.moveToFirst()) 
            {
                bytes = cursor.getBlob(cursor.getColumnIndex(COLUMN_VALUE));
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "readBinaryStorage(): Exception", e);
        }
        finally 
        {
            if (null != cursor) 
            {
                cursor.close();
            }
            
            cursor = null;
        }
        
        return bytes;
    }

    /**
     * Closes the shared helper's open database; a later read or write through mInstance opens it
     * again.
     */
    public void closeDatabase()
    {
        mInstance.close();
    }

    /**
     * Deletes a store's rows on the given handle: every row of a single table, otherwise only rows
     * whose storage column equals the name. Returns false only for a null db or an empty name. A
     * delete error is thrown to the caller, and each caller in this class catches it.
     */
    public boolean clearStore(SQLiteDatabase db, String storageName)
    {
        boolean bRet = false;
        
        if ((null == db) || StringUtils.isEmpty(storageName))
        {
            return bRet;
        }
        
        String currentTable = getCurTable(storageName);

        
        // We will Delete everything in a single table
        if (true == isSingleTable(currentTable))
        {
            db.delete(currentTable, null, null);
        }
        else
        {
            // Clear out existing values
            db.delete(currentTable, STORAGE_SELECTION, new String[]
            { storageName });
        }
        
        bRet = true;

        return bRet;
    }

    /**
     * Maps a storage name to its table, testing in this order: the ap_data prefixes, the exact
     * RTPublic name, the exact driver_session name, then record_store for everything else. For
     * example, fmData7 upper-cases to FMDATA7 and goes to ap_data, while rtpublic goes to
     * record_store because only the prefix test ignores case. The result is never null.
     */
    private String getCurTable(String storageName)
    {
        String currentTable = null;

        if (true == isAPDataTable(storageName))
        {
            currentTable = TABLE_APP_DATA;
        }
        else if (true == isSharedAVLTable(storageName))
        {
            currentTable = TABLE_SHARED_STORE;
        }
        else if (true == DriverSessionTable.NAME.equals(storageName))
        {
            currentTable = DriverSessionTable.NAME;
        }
        else
        {
            currentTable = TABLE_RECORD_STORE;
        }
        
        return currentTable;
    }

    /**
     * Upper-cases the name with the default locale and tests five prefixes, so the case of the
     * stored name does not affect routing to ap_data.
     */
    private boolean isAPDataTable(String sTableName)
    {
        sTableName = StringUtils.notNullStr(sTableName).toUpperCase(Locale.getDefault());
        return (sTableName.startsWith("FMDATA")
                || sTableName.startsWith("ENGDATA")
                || sTableName.startsWith("EVDATA")
                || sTableName.startsWith("SLDATA") 
                || sTableName.startsWith("DBGDATA"));
    }
    
    private boolean isSharedAVLTable(String sTableName)
    {
        return SFN_SHARED_AVL.equals(sTableName);
    }
    
    /**
     * Takes a table name, not a storage name, so callers pass getCurTable's result. True means the
     * whole table is one store with no storage filter.
     */
    private boolean isSingleTable(String tableName)
    {
        boolean bRet = false;
        
        if ((tableName.equals(TABLE_SHARED_STORE)) || (tableName.equals(DriverSessionTable.NAME)))
        {
            bRet = true;
        }
        
        return bRet;
    }
    
    
    /**
     * Reverse of the shared_store mapping; any other table, including driver_session, gives an
     * empty string.
     */
    private String getStorageFromSingleTable(String tableName)
    {
        String storageName = "";
        
        if (tableName.equals(TABLE_SHARED_STORE))
        {
            storageName = SFN_SHARED_AVL;
        }

        return storageName;
    }
    
    /**
     * Defaults to bRestore true, the direction that reads the app's database file and writes it
     * under dstDir.
     */
    public static boolean copyDb(String srcDBName, String dstDir)
    {
        return copyDb(srcDBName, dstDir, true);
    }
    
    /**
     * Copies the rec.db file byte for byte between the app's private databases folder and dstDir
     * plus srcDBName under the folder from PermissionUtils.getFolder. With bRestore true the app
     * database is the source and the external file is the destination; with false the external
     * file overwrites the app database. The copy bypasses the open helper and neither closes nor
     * reopens it. Returns false for empty arguments, unmounted storage or a failed copy.
     */
    public static boolean copyDb(String srcDBName, String dstDir, boolean bRestore)
    {
        FileChannel source = null;
        FileChannel destination = null;
        boolean bReturn = false;
        
        if (StringUtils.isEmpty(srcDBName) || StringUtils.isEmpty(dstDir))
        {
            return bReturn;
        }
        
        if (false == FileUtils.isSDMounted())
        {
            return bReturn;
        }
        
        // The external folder is created first so that its path exists whichever way the copy
        // goes.
        FileUtils.createSDDir(dstDir);
        
        File root = PermissionUtils.getFolder("");
        File data = Environment.getDataDirectory();
        // Environment.getDataDirectory is /data, so this resolves to
        // /data/data/<package>/databases/rec.db, the helper's own file; srcDBName only names the
        // external copy.
        String copyFileLocation = "/data/" + IgnitionApp.getContext().getPackageName() + "/databases/" + DATABASE_NAME;

        File currentDB;
        File backupDB;

        // Whatever the names suggest, currentDB is always the destination and backupDB always the
        // source; the branch only decides which physical file plays each role.
        if (bRestore)
        {
            backupDB = new File(data, copyFileLocation);
            currentDB = new File(root, dstDir + srcDBName);
        }
        else
        {
            currentDB = new File(data, copyFileLocation);
            backupDB = new File(root, dstDir + srcDBName);
        }

        try
        {
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            StorageAccess stg = null;
            ParcelFileDescriptor fd = null;

            // On Android Q and later, the external side goes through StorageAccess file
            // descriptors for dstDir, while the app's own file is still opened directly as a File.
            if(PermissionUtils.isAndroidQOrGreater()){
                stg = new StorageAccess(IgnitionApp.getContext());
                if(stg.hasStorageAccessPermission()){
                    if(bRestore){
                        inputStream = new FileInputStream(backupDB);
                        source = inputStream.getChannel();
                    } else {
                        fd = stg.getReadFileDescriptor(dstDir,backupDB.getName(),false);
                        inputStream = new FileInputStream(fd.getFileDescriptor());
                        source = inputStream.getChannel();
                    }
                } else {
                    return true;
                }

            } else {
                inputStream = new FileInputStream(backupDB);
                source = inputStream.getChannel();
            }

            if (bRestore)
            {
                // stg is only set when storage access is granted on Android Q or greater
                if(null != stg){
                    fd = stg.getWriteFileDescriptor(dstDir,currentDB.getName(),false);
                    outputStream = new FileOutputStream(fd.getFileDescriptor());
                    destination = outputStream.getChannel();
                } else
                    destination = new FileOutputStream(currentDB).getChannel();
                destination.transferFrom(source, 0, source.size());
            }
            else
            {
                destination = new FileOutputStream(currentDB).getChannel();
                destination.transferFrom(source, 0, source.size());
            }

            // Channels are closed here on success and again in finally; closing a channel that is
            // already closed has no effect.
            source.close();
            destination.close();

            bReturn = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (null != source)
            {
                try
                {
                    source.close();
                }
                catch (Exception ignore)
                {

                }

                if (null != destination)
                {
                    try
                    {
                        destination.close();
                    }
                    catch (Exception ignore)
                    {
                        
                    }
                }
            }
        }
        
        return bReturn;
    }
    
    /**
     * Runs VACUUM on the shared database, which rewrites the whole file to drop free pages. SQLite
     * refuses VACUUM inside an open transaction, and any such failure is only logged.
     */
    public void reclaimSpace()
    {
        try
        {
            Logger.get().z(LOG_TAG, "reclaimSpace(): begin vacuum");
            mInstance.getWritableDatabase().execSQL("VACUUM");
            Logger.get().z(LOG_TAG, "reclaimSpace(): end vacuum");
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "reclaimSpace(): Exception", ex);
        }
    }
    
    /**
     * For each listed key prefix, deletes record_store rows whose storage name starts with that
     * prefix, except names formed as the prefix plus one of the listed suffixes. For example, with
     * suffixes 12 and 34, Driver_setting_12 and Driver_setting_34 stay while Driver_setting_56 is
     * deleted. All prefixes share one transaction, so a failure on any prefix rolls back every
     * deletion. The passed list is changed in place.
     */
    public void groomData(String exceptThisStorage, List<String> suffixesToIncludeInDelete)
    {
        // Returns early only when both inputs are empty. With any suffix, or a non-empty
        // exceptThisStorage, the list holds at least one entry by the time the clause is built, so
        // the NOT IN list is never empty.
        if ((true == StringUtils.isEmpty(exceptThisStorage)) && (true == suffixesToIncludeInDelete.isEmpty()))
        {
            return;
        }
        
        final PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        
        // Make sure the current storage is excluded (if used)
        if (!StringUtils.isEmpty(exceptThisStorage) && !suffixesToIncludeInDelete.contains(exceptThisStorage))
        {
            suffixesToIncludeInDelete.add(exceptThisStorage);
        }

        // Key prefixes whose records are deleted for every suffix not in the list
        List<String> keysToDelete = Arrays.asList(
                "AuthenticationExpiration", 
                "DVIRKeepSameVehicle_",
                "Driver_setting_", 
                "HasLogEditsInSaaS", 
                "RTModule", 
                "ReportingLatitude",
                "ReportingLongitude");
                
        SQLiteDatabase recDB = mInstance.getWritableDatabase();
        
        try
        {
            recDB.beginTransaction();
           
            for (String keyPre : keysToDelete)
            {

                // The same clause and excluded suffixes are used for every prefix; only the LIKE
                // pattern and the exact excluded names change. In LIKE, an underscore in a prefix
                // such as Driver_setting_ matches any single character.
                int nRowsAffected = recDB.delete(TABLE_RECORD_STORE, 
                        buildGroomDataWhereClause(suffixesToIncludeInDelete.size()), 
                        buildGroomDataWhereArgs(keyPre, suffixesToIncludeInDelete));
                
                Logger.get().d(LOG_TAG, String.format(Locale.US, 
                "groomData(): deleted %1$d row(s) from %2$s store", nRowsAffected, keyPre));
            }
            recDB.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "groomData(): Exception", ex);
        }
        finally 
        {
            recDB.endTransaction();
        }
        
        // Elapsed time is logged even when the deletes failed and were rolled back.
        Logger.get().d(LOG_TAG, String.format(Locale.US, 
                "groomData(): total processing time: %1$.6f seconds", 
                Double.valueOf(timer.getElapsedTimeAtThisPointFromStart())));
    }
    
    /**
     * Used by GroomData to build the where clause
     * 
     * @param suffixCount the number of suffixes
     * 
     * @return A String of the where clause without arguments filled in
     */
    private String buildGroomDataWhereClause(int suffixCount)
    {
        // For suffixCount 3 the result is storage LIKE ? AND storage NOT IN (?, ?, ?); the
        // placeholder order must match buildGroomDataWhereArgs, with the pattern first and then
        // one name per suffix.
        StringBuilder where = new StringBuilder();
        where.append(RecStoreUtils.COLUMN_STORAGE);
        where.append(" LIKE ? AND ");
        where.append(RecStoreUtils.COLUMN_STORAGE);
        where.append(" NOT IN (");

        for (int i=0; i < suffixCount; )
        {
            where.append("?");
            i++; // since zero based
            // A separator follows every placeholder except the last, because i has already been
            // advanced to the number of placeholders written.
            if (i != suffixCount)
            {
                where.append(", ");
            }
        }

        where.append(")");

        return where.toString();
    } // end buildGroomDataWhereClause

    /**
     * Used by GroomData to build the where clause arguments
     * 
     * @param keyPrefix the SP key prefix
     * @param suffixesToIncludeInDelete the suffixes to exclude from delete
     * 
     * @return A String array of bind args
     */
    private String[] buildGroomDataWhereArgs(String keyPrefix, 
            List<String> suffixesToIncludeInDelete)
    {
        // Capacity is one pattern plus one name per suffix, the same as the clause's placeholder
        // count.
        ArrayList<String> args = new ArrayList<String>(suffixesToIncludeInDelete.size() + 1);

        // LIKE pattern for the prefix; for example, RTModule becomes RTModule%.
        args.add(keyPrefix +"%");

        for (String suffix : suffixesToIncludeInDelete)
        {
            // Each excluded storage name is the prefix followed by the suffix, for example
            // RTModule with 12 gives RTModule12, which NOT IN compares exactly and
            // case-sensitively.
            args.add(keyPrefix + suffix);
        }

        String[] arr = args.toArray(new String[0]);

        args.clear();
        args = null;

        return arr;
    } // end buildGroomDataWhereArgs
    
    /**
     * Returns its argument unchanged; it neither reads nor sets mInstance or the table list, so it
     * does not take the place of the static getInstance.
     */
    public RecStoreUtils getInstance(RecStoreUtils utils)
    {
        return utils;
    }
    
}
