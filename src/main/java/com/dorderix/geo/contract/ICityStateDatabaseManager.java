/*
 * Declares the SQLite-backed city and state store. getCityAndDistance answers a coordinate,
 * optionally with a GPS state code, with a GeoResult. The lifecycle methods create, upgrade, drop
 * and fill the storage. The nested interfaces hold table, column and index names and the SQL built
 * from them, with BaseColumns supplying _ID. Each city row keeps raw latitude and longitude plus
 * their sines and cosines as bound values, so callers inserting cities must compute those terms.
 * Cities point to states through STATE_CODE, which references the state CODE column.
 */
package com.dorderix.geo.contract;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public interface ICityStateDatabaseManager
{
    GeoResult getCityAndDistance(double latitude, double longitude);

    /**
     * stateCode is the GPS state code, or GpsLocation.GPS_STATE_CODE_INVALID_VALUE when no state
     * is known.
     */
    GeoResult getCityAndDistance(double latitude, double longitude, int stateCode);

    /**
     * Matches the SQLiteOpenHelper create and upgrade callback signatures and receives the already
     * open database.
     */
    void onCreate(SQLiteDatabase database);

    void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    void dropStorage(SQLiteDatabase database);

    void initializeData();

    interface StateTable extends BaseColumns
    {
        final static String TABLE_NAME = "state";
        final static String COLUMN_NAME = "STATE_NAME";
        final static String COLUMN_CODE = "CODE";
        final static String COLUMN_ABBREVIATION = "ABBREVIATION";
        final static String COLUMN_COUNTRY_NAME = "COUNTRY_NAME";

        /**
         * Index on the state CODE column, created by CREATE_CODE_INDEX.
         */
        final static String STATE_INDEX = "idx_state_index";

        final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                TABLE_NAME + " ( " + _ID + " INTEGER NOT NULL PRIMARY KEY, " +
                COLUMN_NAME + " TEXT NOT NULL, " +
                COLUMN_CODE + " INTEGER NOT NULL, " +
                COLUMN_ABBREVIATION + " TEXT NOT NULL, " +
                COLUMN_COUNTRY_NAME + " TEXT NOT NULL )";

        final static String CREATE_CODE_INDEX = "CREATE INDEX IF NOT EXISTS " + STATE_INDEX + " ON " + TABLE_NAME + " (" + COLUMN_CODE + ");";
        /**
         * OR IGNORE skips a row that would break the primary key or a NOT NULL rule instead of
         * failing, so the state seed can be rerun. Values bind as id, name, code, abbreviation,
         * country.
         */
        final static String INSERT = "INSERT OR IGNORE INTO " + TABLE_NAME + " (" + _ID + ", " + COLUMN_NAME + ", " + COLUMN_CODE + ", " + COLUMN_ABBREVIATION + ", " + COLUMN_COUNTRY_NAME + ") VALUES ( ?, ?, ?, ?, ?)";
    }

    interface CityTable extends BaseColumns
    {
        final static String TABLE_NAME = "city";
        final static String COLUMN_NAME = "CITY_NAME";
        final static String COLUMN_LATITUDE = "LATITUDE";
        final static String COLUMN_COS_LATITUDE = "COS_LATITUDE";
        final static String COLUMN_SIN_LATITUDE = "SIN_LATITUDE";
        final static String COLUMN_LONGITUDE = "LONGITUDE";
        final static String COLUMN_COS_LONGITUDE = "COS_LONGITUDE";
        final static String COLUMN_SIN_LONGITUDE = "SIN_LONGITUDE";
        final static String COLUMN_CHORD = "CHORD";
        final static String COLUMN_STATE_CODE = "STATE_CODE";

        final static String CITY_INDEX = "idx_city_index";
        final static String CITY_STATE_INDEX = "idx_city_state_index";

        /**
         * The table lists sine before cosine, while INSERT binds cosine before sine. Because
         * INSERT names its columns, callers must follow the INSERT order.
         */
        final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                TABLE_NAME + " ( " + _ID + " INTEGER NOT NULL PRIMARY KEY, " +
                COLUMN_NAME + " TEXT NOT NULL, " +
                COLUMN_LATITUDE + " REAL NOT NULL, " +
                COLUMN_LONGITUDE + " REAL NOT NULL, " +
                COLUMN_SIN_LATITUDE + " REAL NOT NULL, " +
                COLUMN_COS_LATITUDE + " REAL NOT NULL, " +
                COLUMN_SIN_LONGITUDE + " REAL NOT NULL, " +
                COLUMN_COS_LONGITUDE + " REAL NOT NULL, " +
                COLUMN_STATE_CODE + " TEXT NOT NULL, " +
                " FOREIGN KEY (" + COLUMN_STATE_CODE + ") REFERENCES " + StateTable.TABLE_NAME + "(" + StateTable.COLUMN_CODE + "))";

        final static String CREATE_CITY_INDEX = "CREATE INDEX IF NOT EXISTS " + CITY_INDEX + " ON " + TABLE_NAME + " (" +
                COLUMN_SIN_LATITUDE + "," +
                COLUMN_LONGITUDE + "," +
                COLUMN_SIN_LATITUDE + "," +
                COLUMN_COS_LATITUDE + "," +
                COLUMN_SIN_LONGITUDE + "," +
                COLUMN_COS_LONGITUDE + ");";

        /**
         * Leads with STATE_CODE so queries limited to one state can use this index, followed by
         * the raw and trigonometric coordinates.
         */
        final static String CREATE_CITY_STATE_INDEX = "CREATE INDEX IF NOT EXISTS " + CITY_STATE_INDEX + " ON " + TABLE_NAME + " (" +
                COLUMN_STATE_CODE + "," +
                COLUMN_LATITUDE + "," +
                COLUMN_LONGITUDE + "," +
                COLUMN_SIN_LATITUDE + "," +
                COLUMN_COS_LATITUDE + "," +
                COLUMN_SIN_LONGITUDE + "," +
                COLUMN_COS_LONGITUDE + ");";

        /**
         * Unlike the state insert, a plain INSERT fails on a duplicate _ID. It takes nine values:
         * id, name, latitude, cos lat, sin lat, longitude, cos lon, sin lon, state code.
         */
        final static String INSERT = "INSERT INTO " + TABLE_NAME + " (" +
                _ID + ", " +
                COLUMN_NAME + ", " +
                COLUMN_LATITUDE + ", " +
                COLUMN_COS_LATITUDE + ", " +
                COLUMN_SIN_LATITUDE + ", " +
                COLUMN_LONGITUDE + ", " +
                COLUMN_COS_LONGITUDE + ", " +
                COLUMN_SIN_LONGITUDE + ", " +
                COLUMN_STATE_CODE + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }
}
