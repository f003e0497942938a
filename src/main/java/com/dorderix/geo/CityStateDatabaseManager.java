/*
 * Keeps a SQLite city and state table pair and answers nearest-city queries against it. A lazily
 * created singleton resolves the application Context from the container and gets the record-store
 * helper. initializeData fills both tables once from a bundled binary asset and skips the load
 * when city already has rows. getCityAndDistance compares the query point's unit-sphere position
 * with each city's stored sines and cosines, ranks rows by squared chord length, and widens a
 * latitude/longitude box until a row turns up. onCreate, onUpgrade and dropStorage are schema
 * hooks that create or rebuild both tables with identical definitions.
 */
package com.dorderix.geo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Process;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.geo.contract.GeoResult;
import com.dorderix.geo.contract.ICityStateDatabaseManager;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.Histogram;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.io.DataInputStream;
import java.util.Locale;

public class CityStateDatabaseManager implements ICityStateDatabaseManager
{
    private final static String LOG_TAG = CityStateDatabaseManager.class.getSimpleName();
    /**
     * Half-height in degrees of latitude of the first search box; each pass multiplies it by the
     * current factor.
     */
    private final static double BOX_DISTANCE = 0.3614;
    /**
     * Factor threshold: factors 1, 2 and 4 run boxed queries, and factor 8 runs one final query
     * with no box, so at most four queries run.
     */
    private final static int MAX_BOX_SIZE = 8;

    private static volatile CityStateDatabaseManager mInstance;
    private static AutoFieldData mAutoFieldData;
    /**
     * Static, so per-record insert times from every load collect here and appear in the load
     * summary log; the static block registers the element values before any value is added.
     */
    private static final Histogram mTimeHistogram = new Histogram();

    static
    {
        mTimeHistogram.addHistogramElement(0.0);
        mTimeHistogram.addHistogramElement(0.00002);
        mTimeHistogram.addHistogramElement(0.00003);
        mTimeHistogram.addHistogramElement(0.00004);
        mTimeHistogram.addHistogramElement(0.00005);
        mTimeHistogram.addHistogramElement(0.00010);
        mTimeHistogram.addHistogramElement(0.00100);
        mTimeHistogram.addHistogramElement(0.01000);
        mTimeHistogram.addHistogramElement(0.10000);
        mTimeHistogram.addHistogramElement(1.0000);
        mTimeHistogram.addHistogramElement(100.000);
    }

    private final RecStoreUtils mDbHelper;

    /**
     * Double-checked locking; the volatile field ensures other threads see a fully constructed
     * instance.
     */
    public static CityStateDatabaseManager getInstance()
    {
        if (mInstance == null)
        {
            synchronized(CityStateDatabaseManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new CityStateDatabaseManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The container must already hold a Context, or the helper lookup below gets no context.
     */
    private CityStateDatabaseManager()
	{
        Context appContext  = Container.getInstance().resolve(Context.class);
        mAutoFieldData = new AutoFieldData();
        mDbHelper = RecStoreUtils.getInstance(appContext);
    }

    @Override
    public void initializeData()
    {
        // raise the thread priority while loading the city/state data
        if (Process.getThreadPriority(Process.myTid()) > -4)
        {
            // Only raises the priority (a lower number is higher priority); nothing here lowers it
            // again after loading.
            Process.setThreadPriority(Process.myTid(), -4);
        }
        loadCityStateData();

        // loading allocates a lot of temporary objects
        System.gc();
    }

    /**
     * Get closest city and distance from it based on GPS location. Result will be in miles.
     *
     * @param latDeg Latitude in degree.
     * @param lonDeg Longitude in degree.
     *
     * @return The closest city with distance from it in miles.
     */
    @Override
    public GeoResult getCityAndDistance(double latDeg, double lonDeg)
    {
        // The invalid state code turns off the state filter in the bounded passes.
        return getCityAndDistance(latDeg, lonDeg, GpsLocation.GPS_STATE_CODE_INVALID_VALUE);
    }

    /**
     * Get closest city based on GPS location or with given state code.
     * Distance here will be in miles.
     *
     * @param latDeg        Latitude in degree.
     * @param lonDeg        Longitude in degree.
     * @param stateCode     The state code to restrict the search to, or the invalid state code for any state.
     *
     * @return              The closest city with distance from it in miles.
     */
    @Override
    public GeoResult getCityAndDistance(double latDeg, double lonDeg, int stateCode)
    {
        final double INITIAL_FACTOR = 1.0;
        Cursor cursor = null;
        GeoResult locatedCity = new GeoResult();

        double latitudeCos = Math.cos(Math.toRadians(latDeg));
        double latitudeSin = Math.sin(Math.toRadians(latDeg));
        double longitudeCos = Math.cos(Math.toRadians(lonDeg));
        double longitudeSin = Math.sin(Math.toRadians(lonDeg));

        // The point's unit vector is (cosLat·cosLon, cosLat·sinLon, sinLat), which matches the
        // COS_/SIN_ columns precomputed for every city at load time.
        double latitudeTermCos = latitudeCos * longitudeCos;
        double latitudeTermSin = latitudeCos * longitudeSin;

        try
        {
            //collect the available results in expanding search boxes
            double factor = INITIAL_FACTOR;
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // CHORD is the squared straight-line distance between the two unit vectors. It rises
            // with great-circle angle, so ordering by it finds the nearest city without
            // trigonometry in SQL. The query values are inlined into the SQL as Java double text.
            String[] projection = new String[]
            {
                "city._id AS _id",
                "CITY_NAME",
                "LATITUDE",
                "LONGITUDE",
                "STATE_CODE",
                "STATE_NAME",
                "ABBREVIATION",
                "CODE",
                "((" + latitudeTermCos + " - COS_LATITUDE * COS_LONGITUDE) " +
                        "* (" + latitudeTermCos + " - COS_LATITUDE * COS_LONGITUDE) " +
                        "+ (" + latitudeTermSin + " - COS_LATITUDE * SIN_LONGITUDE) " +
                        "* (" + latitudeTermSin + " - COS_LATITUDE * SIN_LONGITUDE) " +
                        "+ (" + latitudeSin + " - SIN_LATITUDE) " +
                        "* (" + latitudeSin + " - SIN_LATITUDE)) AS CHORD"
            };
            // The state filter applies only while a bounding box is used; the unbounded last pass
            // searches every state.
            boolean hasState = stateCode != GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
            boolean hasReduced;
            do
            {
                double cutOffSrc = BOX_DISTANCE * factor;

                double minLatDeg = latDeg - cutOffSrc;
                double maxLatDeg = latDeg + cutOffSrc;


                // Longitude degrees shrink with cos(latitude), so the east-west half-width is
                // divided by it. At 60° latitude cos is 0.5, and the box spans twice as many
                // degrees of longitude as latitude.
                double minLonDeg = lonDeg - (cutOffSrc / latitudeCos);
                double maxLonDeg = lonDeg + (cutOffSrc / latitudeCos);

                // the last pass searches without a bounding box
                hasReduced = factor < MAX_BOX_SIZE;

                String selectionArg = null;
                if (hasReduced)
                {
                    selectionArg =  "(LATITUDE BETWEEN " + minLatDeg + " AND " + maxLatDeg
                            + " AND LONGITUDE BETWEEN " + minLonDeg + " AND " + maxLonDeg + ")";
                }

                if (selectionArg != null)
                {
                    // The placeholder is filled from selectionArgs below. The value is sent as a
                    // string to match the TEXT STATE_CODE column.
                    selectionArg += (hasReduced && hasState) ? " AND STATE_CODE = ?": "";
                }

                String  grouping = null;
                String  having = null;
                String  orderBy = "CHORD ASC";
                String  limit = "1";

                String[]  selectionArgs  = (hasState && hasReduced) ? new String[]{String.valueOf(stateCode)} : null;

                // Closes the previous pass's empty cursor before it is replaced; the last cursor
                // is closed in finally.
                if (cursor != null)
                {
                    cursor.close();
                }
                // With CHORD ascending and limit 1, each pass returns at most the single nearest
                // joined city/state row inside the box.
                cursor = db.query("city INNER JOIN state ON STATE_CODE = CODE", projection, selectionArg, selectionArgs, grouping, having, orderBy, limit);

                if (cursor.moveToFirst())
                {
                    // Chord length c = sqrt(CHORD), and the central angle is 2·asin(c/2). For
                    // points 90° apart, CHORD is 2 and c is about 1.414, so asin(0.707) = π/4 and
                    // the angle is π/2 radians, about 6219 miles at the radius below.
                    double distanceInRadianAngle = Math.asin(Math.sqrt(cursor.getDouble(cursor.getColumnIndexOrThrow
                            ("CHORD")))/ 2.0) * 2.0;

                    // earth radius in miles
                    locatedCity.setDistance(distanceInRadianAngle * 3959.0);
                    locatedCity.setCitySid(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                    locatedCity.setCityName(cursor.getString(cursor.getColumnIndexOrThrow("CITY_NAME")));
                    locatedCity.setStateName(cursor.getString(cursor.getColumnIndexOrThrow("STATE_NAME")));
                    locatedCity.setStateAbbreviation(cursor.getString(cursor.getColumnIndexOrThrow("ABBREVIATION")));
                    locatedCity.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("LATITUDE")));
                    locatedCity.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("LONGITUDE")));
                    // Bearing from the query point to the found city, using the city's coordinates
                    // just stored.
                    locatedCity.setDirection(GeoCalculator.angle(latDeg, lonDeg, locatedCity.getLatitude(), locatedCity.getLongitude()));
                    break;
                }

                // Factor goes 1, 2, 4, 8. When a pass finds nothing, moveToNext on the empty
                // cursor is false, so the loop continues only while the finished pass was bounded.
                factor *= 2.0;
            }
            while(!cursor.moveToNext() && hasReduced);
        }
        catch (Exception ex)
        {
            // Failures are only logged; the caller still gets the result object, with whatever
            // fields were set before the failure.
            Logger.get().w(LOG_TAG, "getCityAndDistance(): Exception", ex);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // If no pass found a row, this is the default-constructed GeoResult with no city fields
        // set.
        return locatedCity;
    }


    @Override
    public void dropStorage(SQLiteDatabase db)
    {
        // City is dropped first because its STATE_CODE references state.
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "city"));
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "state"));
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            // These definitions are repeated verbatim in onUpgrade, so a schema change must be
            // made in all three places.
            db.execSQL("CREATE TABLE IF NOT EXISTS state ( _id INTEGER NOT NULL PRIMARY KEY, STATE_NAME TEXT NOT NULL, CODE INTEGER NOT NULL, ABBREVIATION TEXT NOT NULL, COUNTRY_NAME TEXT NOT NULL )");
            db.execSQL("CREATE TABLE IF NOT EXISTS city ( _id INTEGER NOT NULL PRIMARY KEY, CITY_NAME TEXT NOT NULL, LATITUDE REAL NOT NULL, LONGITUDE REAL NOT NULL, SIN_LATITUDE REAL NOT NULL, COS_LATITUDE REAL NOT NULL, SIN_LONGITUDE REAL NOT NULL, COS_LONGITUDE REAL NOT NULL, STATE_CODE TEXT NOT NULL,  FOREIGN KEY (STATE_CODE) REFERENCES state(CODE))");
        }
        catch (SQLException ex)
        {
            Logger.get().e(LOG_TAG, "onCreate(): SQLException", ex);
            // Rethrown so the helper's database creation fails instead of continuing without
            // tables.
            throw ex;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Databases older than 96 only get the tables created if missing and return here, skipping
        // the rebuild below.
        if(oldVersion < 96)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS state ( _id INTEGER NOT NULL PRIMARY KEY, STATE_NAME TEXT NOT NULL, CODE INTEGER NOT NULL, ABBREVIATION TEXT NOT NULL, COUNTRY_NAME TEXT NOT NULL )");
            db.execSQL("CREATE TABLE IF NOT EXISTS city ( _id INTEGER NOT NULL PRIMARY KEY, CITY_NAME TEXT NOT NULL, LATITUDE REAL NOT NULL, LONGITUDE REAL NOT NULL, SIN_LATITUDE REAL NOT NULL, COS_LATITUDE REAL NOT NULL, SIN_LONGITUDE REAL NOT NULL, COS_LONGITUDE REAL NOT NULL, STATE_CODE TEXT NOT NULL,  FOREIGN KEY (STATE_CODE) REFERENCES state(CODE))");
            return;
        }
        if (oldVersion < 104)
        {
            // Versions 96 to 103 lose their rows here. The empty city table makes the next
            // initializeData reload from the asset.
            dropStorage(db);
            db.execSQL("CREATE TABLE IF NOT EXISTS state ( _id INTEGER NOT NULL PRIMARY KEY, STATE_NAME TEXT NOT NULL, CODE INTEGER NOT NULL, ABBREVIATION TEXT NOT NULL, COUNTRY_NAME TEXT NOT NULL )");
            db.execSQL("CREATE TABLE IF NOT EXISTS city ( _id INTEGER NOT NULL PRIMARY KEY, CITY_NAME TEXT NOT NULL, LATITUDE REAL NOT NULL, LONGITUDE REAL NOT NULL, SIN_LATITUDE REAL NOT NULL, COS_LATITUDE REAL NOT NULL, SIN_LONGITUDE REAL NOT NULL, COS_LONGITUDE REAL NOT NULL, STATE_CODE TEXT NOT NULL,  FOREIGN KEY (STATE_CODE) REFERENCES state(CODE))");
        }
    }

    private void loadCityStateData()
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Loading runs only when city is empty, so repeated initializeData calls do not duplicate
        // rows.
        long numCities = DatabaseUtils.queryNumEntries(db, "city");
        long totalCities = 0;
        if(numCities > 0)
        {
            String msg = String.format(Locale.US, "loadCityStateData(): database already has %1$d cities loaded.", numCities);
            Logger.get().v(LOG_TAG, msg);
            return;
        }
        PerformanceTimer totalLoadTime = new PerformanceTimer();
        totalLoadTime.start();

        // Load the city and state records from the bundled asset file.
        try
        {
            Context appContext = Container.getInstance().resolve(Context.class);

            PerformanceTimer timing = new PerformanceTimer();

            DataInputStream stream = new DataInputStream(appContext.getAssets().open("location/GpsCityInfo.bin"));
            // The asset's available byte count is taken as its whole length, and readFully then
            // reads exactly that many bytes.
            int available = stream.available();
            byte [] rawcitybytes = new byte[available];
            stream.readFully(rawcitybytes);
            ITransactionStream transactioncities = Container.getInstance().resolve(ITransactionStream.class, true);
            transactioncities.appendBytes(rawcitybytes);
            stream.close();

            // The first int is the record count. Each record is then read as: city id, city name,
            // latitude, longitude, state id, state name, state code, abbreviation. The read calls
            // below must stay in that order.
            totalCities = transactioncities.readInt();

            // One transaction covers every insert and the index creation, so a failure partway
            // leaves neither tables nor indexes changed.
            db.beginTransaction();
            try
            {
                // OR IGNORE because each city record repeats its state; the first record with a
                // given state _id is kept and later ones are skipped.
                SQLiteStatement stateStmt = db.compileStatement("INSERT OR IGNORE INTO state (_id, STATE_NAME, CODE, ABBREVIATION, COUNTRY_NAME) VALUES ( ?, ?, ?, ?, ?)");
                // Binding follows this column list, so COS comes before SIN here even though the
                // table declares SIN first. A duplicate city id throws, aborting the whole load.
                SQLiteStatement cityStmt = db.compileStatement("INSERT INTO city (_id, CITY_NAME, LATITUDE, COS_LATITUDE, SIN_LATITUDE, LONGITUDE, COS_LONGITUDE, SIN_LONGITUDE, STATE_CODE) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                for (int index = 0; index < totalCities; index++)
                {
                    timing.start();

                    // city
                    cityStmt.bindLong(1, transactioncities.readLong());
                    cityStmt.bindString(2, transactioncities.readString());

                    double mLatitude = transactioncities.readDouble();
                    double mLongitude = transactioncities.readDouble();

                    cityStmt.bindDouble(3, mLatitude);
                    cityStmt.bindDouble(4, Math.cos(Math.toRadians(mLatitude)));
                    cityStmt.bindDouble(5, Math.sin(Math.toRadians(mLatitude)));
                    cityStmt.bindDouble(6, mLongitude);
                    cityStmt.bindDouble(7, Math.cos(Math.toRadians(mLongitude)));
                    cityStmt.bindDouble(8, Math.sin(Math.toRadians(mLongitude)));

                    // state; each city record carries its state, duplicates are ignored on insert

                    stateStmt.bindLong(1, transactioncities.readLong());
                    stateStmt.bindString(2, transactioncities.readString());

                    int stateCode = transactioncities.readInt();

                    cityStmt.bindLong(9, stateCode);

                    stateStmt.bindLong(3, stateCode);
                    stateStmt.bindString(4, transactioncities.readString());
                    stateStmt.bindString(5, AutoFieldData.getCountryNameByStateCode(stateCode));

                    // The state row is inserted before its city so the referenced state exists
                    // when the city row is added.
                    stateStmt.executeInsert();

                    cityStmt.executeInsert();

                    // Bindings are cleared so no value carries over into the next record's reused
                    // statements.
                    stateStmt.clearBindings();
                    cityStmt.clearBindings();

                    mTimeHistogram.addValue(timing.getElapsedTimeAtThisPointFromStart());
                }

                // Create the needed indexes.
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_state_index ON state (CODE);");
                // Indexes are built after the bulk insert rather than before, so individual
                // inserts do not maintain them.
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_city_index ON city (SIN_LATITUDE,LONGITUDE,SIN_LATITUDE,COS_LATITUDE,SIN_LONGITUDE,COS_LONGITUDE);");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_city_state_index ON city (STATE_CODE,LATITUDE,LONGITUDE,SIN_LATITUDE,COS_LATITUDE,SIN_LONGITUDE,COS_LONGITUDE);");

                // Skipped when any step above throws, so endTransaction then rolls back every
                // insert.
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
            // Not reached after a failure, so numCities stays 0 and the summary reports zero
            // inserted.
            numCities = DatabaseUtils.queryNumEntries(db, "city");
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "loadCityStateData(): Exception", ex);
        }

        // The summary is logged whether or not loading succeeded, comparing the record count read
        // from the asset with the rows actually present.
        double loadTime = totalLoadTime.getElapsedTimeAtThisPointFromStart();

        String msg = String.format(Locale.US,
                "loadCityStateData(): Read %1$d cities. Inserted %2$d in %3$.6f seconds: %4$s",
                totalCities, numCities, loadTime, mTimeHistogram);
        Logger.get().d(LOG_TAG, msg);
    }
}
