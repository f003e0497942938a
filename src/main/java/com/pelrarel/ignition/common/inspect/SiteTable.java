/*
 * Keeps a local SQLite table of sites, each with a position, a type, a geohash of that position,
 * and arrival and departure geofences whose polygon points are stored as JSON text. Sites come in
 * through addSiteCollection, which computes the geohash and writes the whole batch in one
 * transaction. They leave through queries that rebuild Site objects from cursor rows, turning
 * polygon text back into points with deserializePolygonPoints. Lookups go by id, by geohash
 * prefix, by a missing name, or by a full scan tested in memory against a JTS polygon. Every
 * method uses one static database handle set by getInstance(database), which must be called before
 * any table method; unnamed sites can be fetched again by updateSites, whose callback writes the
 * reply back through addSiteCollection.
 */
package com.pelrarel.ignition.common.inspect;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.geo.GeoHashUtils;
import com.pelrarel.ignition.application.geohash.worker.UpdateSitesWorker;
import com.pelrarel.ignition.application.spatial.util.GeoSpatialUtils;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.application.trip.gson.SiteJsonAdapter;
import com.pelrarel.ignition.http.response.SiteRetrievalByIdResponse;
import com.pelrarel.ignition.http.response.SiteRetrievalResponseData;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

/**
 * Provides convenience methods for managing Site table.
 */
public class SiteTable implements ISiteTable
{
	// constants

	/** Tag to use for logging. */
	private static final String LOG_TAG = SiteTable.class.getSimpleName();

	// Site Table
	private static final String SITE_TABLE = "site";

	/**
	 * Column names used by every SQL string and cursor read below; reads go through
	 * getColumnIndexOrThrow, which throws if a name here no longer matches a column in the result.
	 */
	private static final String COLUMN_ID = "Id";
	private static final String COLUMN_NAME = "Name";
	private static final String COLUMN_TYPE = "Type";
	private static final String COLUMN_LATITUDE = "Latitude";
	private static final String COLUMN_LONGITUDE = "Longitude";
	private static final String COLUMN_GEO_FENCE_UM = "GeoFenceUm";
	private static final String ARRIVAL_GEO_TYPE = "ArrivalGeoType";
	private static final String ARRIVAL_RADIUS = "ArrivalRadius";
	private static final String ARRIVAL_POLYGON = "ArrivalPolygon";
	private static final String DEPART_GEO_TYPE = "DepartGeoType";
	private static final String DEPART_RADIUS = "DepartRadius";
	private static final String DEPART_POLYGON = "DepartPolygon";
	private static final String COLUMN_GEO_HASH = "GeoHash";

	/** Create table instruction for Site. */
	private static final String CREATE_SITE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + SITE_TABLE + " (" +
					COLUMN_ID + " TEXT PRIMARY KEY, " +
					COLUMN_NAME + " TEXT, " +
					COLUMN_TYPE + " INTEGER, " +
					COLUMN_LATITUDE + " REAL, " +
					COLUMN_LONGITUDE + " REAL, " +
					COLUMN_GEO_FENCE_UM + " INTEGER, " +
					COLUMN_GEO_HASH + " TEXT, " +
					ARRIVAL_GEO_TYPE + " INTEGER, " +
					ARRIVAL_RADIUS + " REAL, " +
					ARRIVAL_POLYGON + " TEXT, " +
					DEPART_GEO_TYPE + " INTEGER, " +
					DEPART_RADIUS + " REAL, " +
					DEPART_POLYGON + " TEXT);";

	/** Delete instruction for Site. */
	private static final String DELETE_FROM_SITE_TABLE = "DELETE FROM " + SITE_TABLE;

	/** Insert or replace into Site Table. */
	private static final String INSERT_OR_REPLACE_INTO_SITE_TABLE =
			"INSERT OR REPLACE INTO " + SITE_TABLE + " (" +
					COLUMN_ID + ", " +
					COLUMN_NAME + ", " +
					COLUMN_TYPE + ", " +
					COLUMN_LATITUDE + ", " +
					COLUMN_LONGITUDE + ", " +
					COLUMN_GEO_FENCE_UM + ", " +
					COLUMN_GEO_HASH + ", " +
					ARRIVAL_GEO_TYPE + ", " +
					ARRIVAL_RADIUS + ", " +
					ARRIVAL_POLYGON + ", " +
					DEPART_GEO_TYPE + ", " +
					DEPART_RADIUS + ", " +
					DEPART_POLYGON + ") " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Index over GeoHash then Id, the column the prefix queries filter on; createSite creates it
	 * right after the table.
	 */
	private static final String IDX_SITE_GEOHASH_ID = "idx_site_geohash_id";
	private static final String CREATE_INDEX_GEO_HASH_ID =
		"CREATE INDEX IF NOT EXISTS " + IDX_SITE_GEOHASH_ID + " ON " + SITE_TABLE + " (" +
			COLUMN_GEO_HASH + ", " +
			COLUMN_ID + ");";

	// region singleton
	/** Database holding the Site table. */
	private static SQLiteDatabase mDb;

	/** SiteTable instance. */
	private static SiteTable mInstance = null;

	/**
	 * Gets an instance of SiteTable.
	 */
	public static synchronized SiteTable getInstance(@NonNull final SQLiteDatabase database)
	{
		// Each call replaces the shared handle, so a later call with another database also
		// redirects the existing singleton; the no-argument overload leaves mDb as it is, and if
		// it is used before any call with a database, table methods meet a null handle.
		mDb = database;
		return getInstance();
	}

	public static synchronized SiteTable getInstance()
	{
		// Created lazily under the class lock, so concurrent first calls still get one instance.
		if (mInstance == null)
		{
			mInstance = new SiteTable();
		}
		return mInstance;
	}
	// end region

	// region inherited methods
	/**
	 * This method should be overridden to create the required database table by calling
	 * mDb.execSQL(<create table string>).
	 */
	@Override
	public void onCreate()
	{
		// Create new SITE table
		createSite();
	}

	/**
	 * Called when the database needs to be upgraded. See android.database.sqlite for details.
	 *
	 * @param dbVersion The old database version.
	 */
	@Override
	public void onUpgrade(final int dbVersion)
	{
		// Databases older than version 110 get the table and index created; both statements use IF
		// NOT EXISTS, so running them where the table already exists changes nothing.
		if (dbVersion < 110)
		{
			createSite();
		}
	}
	// end region

	// Creates a table called SITE.
	@Override
	public void createSite()
	{
		// Failures are logged rather than thrown, so onCreate and onUpgrade return normally even
		// when the table cannot be made.
		try
		{
			mDb.execSQL(CREATE_SITE_TABLE);
			// Reached only if the table statement did not throw, since an exception from execSQL
			// jumps straight to the catch.
			createIndexes();
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG, "createSite(): Exception", e);
		}
	}

	private void createIndexes()
	{
		// Own try block, so an index failure is logged without affecting the table just created.
		try
		{
			mDb.execSQL(CREATE_INDEX_GEO_HASH_ID);
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG, "createIndexes(): Exception", e);
		}
	}

	/**
	 * Deletes all rows from Site table.
	 */
	@Override
	public void clearSite()
	{
		// Begun outside the try, so a failure to start the transaction reaches the caller; once
		// begun, the finally block ends it, committing only if setTransactionSuccessful was
		// reached and otherwise rolling the delete back.
		mDb.beginTransaction();
		try
		{
			mDb.execSQL(DELETE_FROM_SITE_TABLE);
			mDb.setTransactionSuccessful();
		}
		catch (Exception err)
		{
			Logger.get().e(LOG_TAG, "clear(): Exception", err);
		}
		finally
		{
			mDb.endTransaction();
		}
	}

	/**
	 * Adds a list of sites to SITE table.
	 *
	 * @param responseData List of sites to add.
	 */
	@Override
	public void addSiteCollection(final SiteRetrievalResponseData responseData)
	{
		// Null or empty input returns before any transaction is opened.
		if (responseData == null || responseData.getSites().isEmpty())
		{
			return;
		}

		// One transaction for the whole batch: if any site throws, setTransactionSuccessful is
		// skipped and endTransaction rolls back every row written so far, so a batch is stored
		// whole or not at all.
		mDb.beginTransaction();
		try
		{
			final SiteJsonAdapter adapter = new SiteJsonAdapter();
			Object[] siteData;
			for(final Site site: responseData.getSites())
			{
				// Geohash of the site's own position, with precision argument 7, is the value the
				// prefix queries match; a site whose coordinates change gets a new hash when it is
				// inserted again.
				String geoHash = GeoHashUtils.getGeoHashString(GeoHashUtils.encodeGeoHash(site.getLatitude(), site.getLongitude(), 7));
				// deserializePolygonPoints reads this text back expecting an array of objects with
				// Lat and Lon members, so the adapter's output and that reader must stay in step.
				String arrivalPolygon = adapter.serializePolygonPoints(site.getArrivalPolygonPoints()).toString();
				String departPolygon = adapter.serializePolygonPoints(site.getDeparturePolygonPoints()).toString();

				// The thirteen placeholders are bound by position, so this array must follow the
				// column order of INSERT_OR_REPLACE_INTO_SITE_TABLE exactly.
				siteData = new Object[]{
					site.getSiteId(),           // COLUMN_ID
					site.getSiteName(),         // COLUMN_NAME
					site.getSiteType(),         // COLUMN_TYPE
					site.getLatitude(),         // COLUMN_LATITUDE
					site.getLongitude(),        // COLUMN_LONGITUDE
					site.getGeoFenceUM(),       // COLUMN_GEO_FENCE_UM
					geoHash,                    // COLUMN_GEO_HASH
					site.getArrivalGeoCodeType(), // ARRIVAL_GEO_TYPE
					site.getArrivalRadius(),    // ARRIVAL_RADIUS
					arrivalPolygon,             // ARRIVAL_POLYGON
					site.getDepartureGeoCodeType(), // DEPART_GEO_TYPE
					site.getDepartureRadius(),  // DEPART_RADIUS
					departPolygon               // DEPART_POLYGON
				};

				// INSERT OR REPLACE is keyed on the Id primary key: a stored site with the same Id
				// is replaced whole, and if the list repeats an Id the later entry wins.
				mDb.execSQL(INSERT_OR_REPLACE_INTO_SITE_TABLE, siteData);
			}
			mDb.setTransactionSuccessful();
		}
		catch (Exception err)
		{
			Logger.get().e(LOG_TAG, "addSiteCollection(): Exception", err);
		}
		finally
		{
			mDb.endTransaction();
		}
	}

	/**
	 * Retrieves a site by its Id.
	 *
	 * @param siteId Id of the site to be retrieved.
	 * @return Site with the given Id, or null if none is found.
	 */
	@Override
	public Site getSiteById(final String siteId)
	{
		// Stays null when no row has the id or when the query throws before a row is read.
		Site site = null;
		Cursor siteCursor = null;

		try
		{
			String[] columns = new String[] {
				COLUMN_ID,
				COLUMN_NAME,
				COLUMN_TYPE,
				COLUMN_LATITUDE,
				COLUMN_LONGITUDE,
				COLUMN_GEO_FENCE_UM,
				COLUMN_GEO_HASH,
				ARRIVAL_GEO_TYPE,
				ARRIVAL_RADIUS,
				ARRIVAL_POLYGON,
				DEPART_GEO_TYPE,
				DEPART_RADIUS,
				DEPART_POLYGON
			};

			// Id is the primary key, so at most one row comes back and only the first is read.
			siteCursor = mDb.query(SITE_TABLE,
					columns,
					COLUMN_ID + " = ?",
					new String[]{siteId},
					null,
					null,
					null);

			new SiteJsonAdapter();

			if (siteCursor.moveToFirst())
			{
				site = new Site();
				site.setSiteId(siteCursor.getString(siteCursor.getColumnIndexOrThrow(COLUMN_ID)));
				site.setSiteName(siteCursor.getString(siteCursor.getColumnIndexOrThrow(COLUMN_NAME)));
				site.setSiteType(siteCursor.getInt(siteCursor.getColumnIndexOrThrow(COLUMN_TYPE)));
				// REAL columns are read back as float, so any precision beyond a float is dropped
				// on the way out.
				site.setLatitude(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(COLUMN_LATITUDE)));
				site.setLongitude(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(COLUMN_LONGITUDE)));
				// The stored integer is narrowed to a byte, which keeps its low eight bits: 5
				// reads back as 5, but 300 would read back as 44.
				site.setGeoFenceUM((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(COLUMN_GEO_FENCE_UM)));
				site.setArrivalGeoCodeType((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(ARRIVAL_GEO_TYPE)));
				site.setArrivalRadius(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(ARRIVAL_RADIUS)));
				// Malformed polygon JSON, or a point without Lat or Lon, throws out of
				// deserializePolygonPoints into the catch below.
				site.setArrivalPolygonPoints(deserializePolygonPoints(siteCursor.getString(siteCursor.getColumnIndexOrThrow(ARRIVAL_POLYGON))));
				site.setDepartureGeoCodeType((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(DEPART_GEO_TYPE)));
				site.setDepartureRadius(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(DEPART_RADIUS)));
				site.setDeparturePolygonPoints(deserializePolygonPoints(siteCursor.getString(siteCursor.getColumnIndexOrThrow(DEPART_POLYGON))));
			}
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG, "getSiteById(): Exception");
		}
		finally
		{
			// Closed in finally so the cursor is released on both the normal and the exception
			// path.
			if (siteCursor != null)
			{
				siteCursor.close();
			}
		}

		return site;
	}

	/**
	 * Retrieves site Ids with site name either null or empty.
	 *
	 * @return List of Site Ids.
	 */
	@Override
	public List<String> getAbbreviatedSiteIds()
	{
		// Never null: returned empty when nothing matches or the query throws.
		final List<String> abbreviatedIds = new ArrayList<>();
		Cursor siteCursor = null;
		String siteId;

		try
		{
			// Covers both a NULL name and an empty one; only the Id column is fetched.
			siteCursor = mDb.query(SITE_TABLE,
					new String[]{COLUMN_ID},
					"("+ COLUMN_NAME + " IS NULL OR " + COLUMN_NAME + " = '')",
					null,
					null,
					null,
					null);

			while (siteCursor.moveToNext())
			{
				siteId = siteCursor.getString(siteCursor.getColumnIndexOrThrow(COLUMN_ID));
				abbreviatedIds.add(siteId);
			}
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG, "getAbbreviatedSiteIds(): Exception", e);
		}
		finally
		{
			if (siteCursor != null)
			{
				siteCursor.close();
			}
		}

		return abbreviatedIds;
	}

	/**
	 * Retrieves sites with site name either null or empty.
	 *
	 * @return List of Sites.
	 */
	@Override
	public List<Site> getAbbreviatedSites()
	{
		final List<Site> abbreviatedSites = new ArrayList<>();
		Cursor siteCursor = null;
		Site site;

		try
		{
			// A null column list selects every column, but only the scalar fields are copied
			// below; polygon points on these sites are left as the Site constructor sets them.
			siteCursor = mDb.query(SITE_TABLE,
				null,
				"("+ COLUMN_NAME + " IS NULL OR " + COLUMN_NAME + " = '')",
				null,
				null,
				null,
				null);

		    while (siteCursor.moveToNext())
			{
				site = new Site();
				site.setSiteId(siteCursor.getString(siteCursor.getColumnIndexOrThrow(COLUMN_ID)));
				site.setSiteName(siteCursor.getString(siteCursor.getColumnIndexOrThrow(COLUMN_NAME)));
				site.setSiteType(siteCursor.getInt(siteCursor.getColumnIndexOrThrow(COLUMN_TYPE)));
				site.setLatitude(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(COLUMN_LATITUDE)));
				site.setLongitude(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(COLUMN_LONGITUDE)));
				site.setGeoFenceUM((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(COLUMN_GEO_FENCE_UM)));
				site.setArrivalGeoCodeType((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(ARRIVAL_GEO_TYPE)));
				site.setArrivalRadius(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(ARRIVAL_RADIUS)));
				site.setDepartureGeoCodeType((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(DEPART_GEO_TYPE)));
				site.setDepartureRadius(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(DEPART_RADIUS)));

				abbreviatedSites.add(site);
			}
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG, " getAbbreviatedSites ", e);
		}
		finally
		{
			if (siteCursor != null)
			{
				siteCursor.close();
			}
		}

		return abbreviatedSites;
	}

	/**
	 * Retrieves all sites whose GeoHash starts with any of the given GeoHashes.
	 *
	 * @param geoHashes A list of GeoHashes.
	 * @return List of Site objects within the specified GeoHashes.
	 */
	@Override
	public List<Site> getSitesByGeoHashes(@NonNull final List<String> geoHashes)
	{
		Site site;
		List<Site> sitesWithinGeoHashes = new ArrayList<>();
		Cursor siteCursor = null;

		try
		{
			// Declare columns explicitly from SITE_TABLE
			String[] columns = new String[] {
				COLUMN_ID,
				COLUMN_NAME,
				COLUMN_TYPE,
				COLUMN_LATITUDE,
				COLUMN_LONGITUDE,
				COLUMN_GEO_FENCE_UM,
				COLUMN_GEO_HASH,
				ARRIVAL_GEO_TYPE,
				ARRIVAL_RADIUS,
				ARRIVAL_POLYGON,
				DEPART_GEO_TYPE,
				DEPART_RADIUS,
				DEPART_POLYGON
			};

			if (geoHashes == null || geoHashes.isEmpty())
			{
				return sitesWithinGeoHashes;
			}

			// Build query string and arguments dynamically based on GeoHashes
			StringBuilder selectionBuilder = new StringBuilder();
			List<String> selectionArgs = new ArrayList<>();

			// One LIKE test per hash joined by OR, each argument given a trailing %: for 9q8 and
			// 9q9 the selection is GeoHash LIKE ? OR GeoHash LIKE ? with arguments 9q8% and 9q9%,
			// matching a stored 9q8yykz but not 9qz0000.
			for (int i = 0; i < geoHashes.size(); i++)
			{
				if (i > 0)
				{
					selectionBuilder.append(" OR ");  // Separate conditions with "OR"
				}
				selectionBuilder.append(COLUMN_GEO_HASH).append(" LIKE ?");  // Use LIKE for prefix matching
				selectionArgs.add(geoHashes.get(i) + "%");  // Append '%' for prefix matching
			}

			String selection = selectionBuilder.toString();
			String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

			// Execute query
			siteCursor = mDb.query(SITE_TABLE, columns, selection, selectionArgsArray, null, null, null);

			new SiteJsonAdapter();

			// Iterate over the query results
			while (siteCursor.moveToNext())
			{
				site = new Site();
				site.setSiteId(siteCursor.getString(siteCursor.getColumnIndexOrThrow(COLUMN_ID)));
				site.setSiteName(siteCursor.getString(siteCursor.getColumnIndexOrThrow(COLUMN_NAME)));
				site.setSiteType(siteCursor.getInt(siteCursor.getColumnIndexOrThrow(COLUMN_TYPE)));
				site.setLatitude(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(COLUMN_LATITUDE)));
				site.setLongitude(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(COLUMN_LONGITUDE)));
				site.setGeoFenceUM((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(COLUMN_GEO_FENCE_UM)));

				site.setArrivalGeoCodeType((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(ARRIVAL_GEO_TYPE)));
				site.setArrivalRadius(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(ARRIVAL_RADIUS)));
				String polygonJson = siteCursor.getString(siteCursor.getColumnIndexOrThrow(ARRIVAL_POLYGON));
				// Here a NULL or empty polygon column is skipped and the site's points are left
				// unset, whereas getSiteById and getSitesByGeoHash pass the column straight to
				// deserializePolygonPoints.
				if (polygonJson != null && !polygonJson.isEmpty())
				{
					site.setArrivalPolygonPoints(deserializePolygonPoints(polygonJson));
				}

				site.setDepartureGeoCodeType((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(DEPART_GEO_TYPE)));
				site.setDepartureRadius(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(DEPART_RADIUS)));

				polygonJson = siteCursor.getString(siteCursor.getColumnIndexOrThrow(DEPART_POLYGON));
				if (polygonJson != null && !polygonJson.isEmpty())
				{
					site.setDeparturePolygonPoints(deserializePolygonPoints(polygonJson));
				}

				sitesWithinGeoHashes.add(site);
			}
		}
		catch (Exception e)
		{
			// An exception mid-scan ends the loop; the sites built before it are still returned.
			Logger.get().e(LOG_TAG, "getSitesByGeoHashes(): Exception", e);
		}
		finally
		{
			if (siteCursor != null)
			{
				siteCursor.close();
			}
		}

		return sitesWithinGeoHashes;
	}

	/**
	 * Counts all sites within a list of GeoHashes.
	 *
	 * @param geoHashes A list of GeoHashes.
	 * @return Number of Sites within the specified GeoHashes.
	 */
	@Override
	public int countSitesByGeoHashes(@NonNull final List<String> geoHashes)
	{
		int count = 0;
		Cursor siteCursor = null;

		try
		{
			// An empty list returns 0 without querying; with no terms the selection would be empty
			// and the SQL would end in a bare WHERE.
			if (geoHashes.isEmpty())
			{
				return count;
			}

			// Build query string and arguments dynamically based on GeoHashes
			StringBuilder selectionBuilder = new StringBuilder();
			List<String> selectionArgs = new ArrayList<>();

			// Same OR-of-prefixes selection as getSitesByGeoHashes, so the count covers the same
			// rows that method returns.
			for (int i = 0; i < geoHashes.size(); i++)
			{
				if (i > 0)
				{
					selectionBuilder.append(" OR ");  // Separate conditions with "OR"
				}
				selectionBuilder.append(COLUMN_GEO_HASH).append(" LIKE ?");  // Use LIKE for prefix matching
				selectionArgs.add(geoHashes.get(i) + "%");  // Append '%' for prefix matching
			}

			String selection = selectionBuilder.toString();
			String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

			// Execute query that gets count instead of full records
			siteCursor = mDb.rawQuery("SELECT COUNT(*) FROM " + SITE_TABLE + " WHERE " + selection, selectionArgsArray);

			// COUNT(*) yields one row even when nothing matches, holding 0 in that case.
			if (siteCursor.moveToFirst())
			{
				count = siteCursor.getInt(0);
			}
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG, "countSitesByGeoHashes(): Exception", e);
		}
		finally
		{
			if (siteCursor != null)
			{
				siteCursor.close();
			}
		}

		return count;
	}

	/**
	 * Single-prefix form of getSitesByGeoHashes, returning every matching site with its polygons
	 * deserialized.
	 */
	@NonNull
	@Override
	public List<Site> getSitesByGeoHash(@NonNull final String geoHash)
	{
		List<Site> sitesWithinGeoHashes = new ArrayList<>();
		Cursor siteCursor = null;

		try
		{
			String[] columns = new String[] {
				COLUMN_ID,
				COLUMN_NAME,
				COLUMN_TYPE,
				COLUMN_LATITUDE,
				COLUMN_LONGITUDE,
				COLUMN_GEO_FENCE_UM,
				COLUMN_GEO_HASH,
				ARRIVAL_GEO_TYPE,
				ARRIVAL_RADIUS,
				ARRIVAL_POLYGON,
				DEPART_GEO_TYPE,
				DEPART_RADIUS,
				DEPART_POLYGON
			};

			// Build the prefix match on the given GeoHash
			String[] selectionArgsArray = new String[1];
			// A hash of 9q8 becomes 9q8%, returning every site whose stored hash starts with 9q8;
			// an empty hash becomes % alone and matches every row whose hash is not NULL.
			selectionArgsArray[0] = geoHash + "%"; // Add wildcard for prefix matching
			String selection = COLUMN_GEO_HASH + " LIKE ?";

			// Execute the query with the selection and selection arguments
			siteCursor = mDb.query(SITE_TABLE, columns, selection, selectionArgsArray, null, null, null);

			new SiteJsonAdapter();

			// Iterate over the cursor processing each row
			while (siteCursor.moveToNext())
			{
				Site site = new Site();
				site.setSiteId(siteCursor.getString(siteCursor.getColumnIndexOrThrow(COLUMN_ID)));
				site.setSiteName(siteCursor.getString(siteCursor.getColumnIndexOrThrow(COLUMN_NAME)));
				site.setSiteType(siteCursor.getInt(siteCursor.getColumnIndexOrThrow(COLUMN_TYPE)));
				site.setLatitude(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(COLUMN_LATITUDE)));
				site.setLongitude(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(COLUMN_LONGITUDE)));
				site.setGeoFenceUM((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(COLUMN_GEO_FENCE_UM)));

				site.setArrivalGeoCodeType((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(ARRIVAL_GEO_TYPE)));
				site.setArrivalRadius(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(ARRIVAL_RADIUS)));
				// Polygon columns go to deserializePolygonPoints without a prior check; a value
				// StringUtils.isEmpty accepts is logged there and yields an empty list.
				site.setArrivalPolygonPoints(deserializePolygonPoints(siteCursor.getString(siteCursor.getColumnIndexOrThrow(ARRIVAL_POLYGON))));

				site.setDepartureGeoCodeType((byte) siteCursor.getInt(siteCursor.getColumnIndexOrThrow(DEPART_GEO_TYPE)));
				site.setDepartureRadius(siteCursor.getFloat(siteCursor.getColumnIndexOrThrow(DEPART_RADIUS)));
				site.setDeparturePolygonPoints(deserializePolygonPoints(siteCursor.getString(siteCursor.getColumnIndexOrThrow(DEPART_POLYGON))));

				sitesWithinGeoHashes.add(site);
			}
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG, "getSitesByGeoHash(): Exception", e);
		}
		finally
		{
			if (siteCursor != null)
			{
				siteCursor.close();
			}
		}

		return sitesWithinGeoHashes;
	}

	@NonNull
	@Override
	public List<IPolygonPoint> deserializePolygonPoints(@NonNull final String polygon)
	{
		final List<IPolygonPoint> polygonPoints = new ArrayList<>();

		// An empty input is logged and gives an empty, modifiable list rather than an exception.
		if (StringUtils.isEmpty(polygon))
		{
			Logger.get().e(LOG_TAG, "deserializePolygonPoints(): Empty polygon points string");
			return polygonPoints;
		}

		// Parse the JSON string into a JsonArray
		final JsonArray jsonArray = JsonParser.parseString(polygon).getAsJsonArray();

		// Iterate over the JsonArray and extract each JsonObject
		for (final JsonElement element : jsonArray)
		{
			// Cast the JsonElement to a JsonObject
			final JsonObject jsonObject = element.getAsJsonObject();

			// Each element must be an object with numeric Lat and Lon: [{"Lat":1.5,"Lon":2.5}]
			// yields one point at 1.5, 2.5; a missing member makes get return null so the next
			// call throws, as does a non-array input or non-object element, and the exception
			// leaves for the caller's catch.
			final PolygonPoint point = new PolygonPoint();
			point.setLatitude(jsonObject.get("Lat").getAsFloat());
			point.setLongitude(jsonObject.get("Lon").getAsFloat());
			polygonPoints.add(point);
		}

		return polygonPoints;
	}

	@NonNull
	@Override
	public List<Site> getSitesWithinGeofence(@NonNull Polygon polygon)
	{
		// Reads every row and tests each site's own position against the polygon in memory, so the
		// work grows with the whole table rather than the region; only sites inside get their
		// other fields read.
		List<Site> sitesWithinRegion = new ArrayList<>();

		Site site;
		PolygonPoint polygonPoint;
		Cursor cursor = null;
		GeoSpatialUtils geoSpatialUtils = new GeoSpatialUtils();

		try
		{
			// Define the columns to retrieve from the cursor based on the table schema
			String[] columns = new String[] {
				COLUMN_ID,
				COLUMN_NAME,
				COLUMN_TYPE,
				COLUMN_LATITUDE,
				COLUMN_LONGITUDE,
				COLUMN_GEO_FENCE_UM,
				ARRIVAL_GEO_TYPE,
				ARRIVAL_RADIUS,
				ARRIVAL_POLYGON,
				DEPART_GEO_TYPE,
				DEPART_RADIUS,
				DEPART_POLYGON
			};

			// Query all sites from the table (no selection means it fetches all rows)
			cursor = mDb.query(SITE_TABLE, columns, null, null, null, null, null);

			new SiteJsonAdapter();

			while (cursor.moveToNext())
			{
				site = new Site();
				polygonPoint = new PolygonPoint();

				// The site's position is wrapped in a PolygonPoint only to feed
				// isPointWithinPolygon; the site's own geofences play no part in this test.
				polygonPoint.setLatitude(cursor.getFloat(cursor.getColumnIndexOrThrow(COLUMN_LATITUDE)));
				polygonPoint.setLongitude(cursor.getFloat(cursor.getColumnIndexOrThrow(COLUMN_LONGITUDE)));

				if (geoSpatialUtils.isPointWithinPolygon(polygonPoint, polygon))
				{
					// Site is within the given geofence region
					site.setSiteId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)));
					site.setSiteName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
					site.setSiteType(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TYPE)));
					site.setLatitude(cursor.getFloat(cursor.getColumnIndexOrThrow(COLUMN_LATITUDE)));
					site.setLongitude(cursor.getFloat(cursor.getColumnIndexOrThrow(COLUMN_LONGITUDE)));
					site.setGeoFenceUM((byte) cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_GEO_FENCE_UM)));

					site.setArrivalGeoCodeType((byte) cursor.getInt(cursor.getColumnIndexOrThrow(ARRIVAL_GEO_TYPE)));
					site.setArrivalRadius(cursor.getFloat(cursor.getColumnIndexOrThrow(ARRIVAL_RADIUS)));
                    site.setArrivalPolygonPoints(deserializePolygonPoints(cursor.getString(cursor.getColumnIndexOrThrow(ARRIVAL_POLYGON))));

					site.setDepartureGeoCodeType((byte) cursor.getInt(cursor.getColumnIndexOrThrow(DEPART_GEO_TYPE)));
					site.setDepartureRadius(cursor.getFloat(cursor.getColumnIndexOrThrow(DEPART_RADIUS)));
					site.setDeparturePolygonPoints(deserializePolygonPoints(cursor.getString(cursor.getColumnIndexOrThrow(DEPART_POLYGON))));

					sitesWithinRegion.add(site);
				}
			}
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG, "getSitesWithinGeofence(): Exception", e);

		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return sitesWithinRegion;
	}

	/**
	 * Scans every stored site, builds a JTS polygon from its arrival points and asks whether the
	 * vehicle point lies inside it.
	 */
	@Override
	public boolean isVehicleWithinAnyGeofence(@NonNull final IPolygonPoint vehicleLocation)
	{
		final GeoSpatialUtils geoSpatialUtils = new GeoSpatialUtils();
		// Only arrival polygons are tested; departure polygons and the radius columns never make
		// this return true.
		final String fieldName = ARRIVAL_POLYGON;

		// try-with-resources closes the cursor on every exit, including the early return from
		// inside the loop.
		try (final Cursor cursor = mDb.query(SITE_TABLE, null, null, null, null, null, null))
		{
			while (cursor.moveToNext())
			{
				final String polygonPointsJson = cursor.getString(cursor.getColumnIndexOrThrow(fieldName));
				// Per-row try, so unparsable polygon JSON costs only this site, like the ring
				// errors described below.
				try
				{
				final List<IPolygonPoint> polygonPoints = deserializePolygonPoints(polygonPointsJson); // Deserialize JSON

				// Prepare coordinates for polygon
				final List<Coordinate> coordinates = new ArrayList<>();
				for (final IPolygonPoint point : polygonPoints)
				{
					// JTS coordinates take x then y, so longitude goes first and latitude second.
					coordinates.add(new Coordinate(point.getLongitude(), point.getLatitude()));
				}

				// Create geo-fence polygon and check vehicle containment
				final GeometryFactory geometryFactory = new GeometryFactory();
				// JTS createPolygon requires a closed ring of at least four coordinates whose
				// first and last points are equal; a stored polygon that is not closed, or has
				// fewer points, throws here; that site is then logged and skipped, and the scan
				// goes on to the later sites.
				final Polygon geoFencePolygon = geometryFactory.createPolygon(coordinates.toArray(new Coordinate[0]));

				// The first containing polygon ends the scan with true; false means no row's
				// arrival polygon held the point, or the query itself failed.
				if (geoSpatialUtils.isPointWithinPolygon(vehicleLocation, geoFencePolygon))
				{
					return true;
				}
				}
				catch (Exception rowError)
				{
					Logger.get().e(LOG_TAG, "isVehicleWithinAnyGeofence(): Skipping site with unusable arrival polygon", rowError);
				}
			}
		}
		catch (Exception error)
		{
			Logger.get().e(LOG_TAG, "isVehicleWithinAnyGeofence(): Error while checking if vehicle is within geofence", error);
		}

		return false;
	}

	/**
	 * Updates abbreviated site instances using cloud API.
	 *
	 * @param abbreviatedSiteIds List of SiteIds to be updated.
	 */
	@Override
	public void updateSites(final List<String> abbreviatedSiteIds)
	{
		// The callback casts the worker's response to SiteRetrievalByIdResponse; a reply of
		// another type, or a null one, throws inside this try and is logged rather than passed on.
		final UpdateSitesWorker worker = new UpdateSitesWorker((statusCode, statusString, cancelled, response) -> {
			try
			{
				final SiteRetrievalByIdResponse rsp = (SiteRetrievalByIdResponse) response;
				// Fetched sites go through addSiteCollection, whose INSERT OR REPLACE overwrites
				// the unnamed rows with the same Ids, so once named they no longer appear in
				// getAbbreviatedSiteIds.
				addSiteCollection(rsp.getSiteRetrievalByIdResponseData());
			}
			catch (Exception e)
			{
				Logger.get().e(LOG_TAG, "updateSites(): Exception", e);
			}

			return 0;
        }, abbreviatedSiteIds);

		worker.execute();
	}
}
