/*
 * Stores the video feature's cameras, camera clock deltas, triggers, videos and log lines in
 * SQLite, and converts rows to entity objects and back. One SQLiteOpenHelper from RecStoreUtils is
 * fetched when the singleton is built, and every method except onCreate and dropStorage opens its
 * database through it. Each table's name, columns, selection strings and CREATE statement sit in a
 * private static nested class, and the generate/build helpers near the end map cursors to entities
 * and entities to ContentValues. Cursors are closed in finally blocks, and caught exceptions are
 * logged and turned into -1, false, null or an empty list. The trigger queries filter on the
 * processed and scheduled flags and the serial number, and the video queries filter on upload
 * status.
 */
package com.pelrarel.ignition.application.video.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.common.FileUploadStatus;
import com.pelrarel.ignition.application.video.common.TriggerType;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.entity.CameraDelta;
import com.pelrarel.ignition.application.video.entity.Trigger;
import com.pelrarel.ignition.application.video.entity.Video;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton data-access class. The row-mapping helpers depend on each query selecting all columns,
 * because they look columns up by name.
 */
public class VideoDatabaseHelper{
	private static final String LOG_TAG = "VideoDatabaseHelper";
	
	/**
	 * Assigned once in the private constructor. The readable and writable databases used by every
	 * query and update come from this helper, so all five tables live in the database it manages.
	 */
	private SQLiteOpenHelper mDbHelper = null;

	private static VideoDatabaseHelper mInstance = null;
	
	private VideoDatabaseHelper() {
		mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
	}

	/**
	 * Creates the instance on the first call, using the application context from IgnitionApp.
	 * Later calls return the same object and the same helper.
	 */
	public static VideoDatabaseHelper getInstance() {
		if (mInstance == null) {
			mInstance = new VideoDatabaseHelper();
		}
		return mInstance;
	}

	/**
	 * Expects the caller to pass the open database. Every statement uses CREATE TABLE IF NOT
	 * EXISTS, so running this against a database that already has the tables keeps their rows. The
	 * SQL declares no foreign keys, so the order of creation does not matter.
	 */
	public void onCreate(SQLiteDatabase db) {
		// Creates DB tables
		db.execSQL(TriggerTable.CREATE_TABLE_SQL);
		db.execSQL(VideoTable.CREATE_TABLE_SQL);
		db.execSQL(CameraTable.CREATE_TABLE_SQL);
		db.execSQL(VideoLogTable.CREATE_TABLE_SQL);
		db.execSQL(CameraDeltaTable.CREATE_TABLE_SQL);
	}

	/**
	 * Drops all five tables with IF EXISTS, so a missing table causes no error. All stored
	 * cameras, deltas, triggers, videos and logs are lost. The tables only exist again after
	 * onCreate runs on the same database.
	 */
	public void dropStorage(SQLiteDatabase db) {
		db.execSQL(String.format("DROP TABLE IF EXISTS %1$s",
				TriggerTable.TABLE_NAME));
		db.execSQL(String.format("DROP TABLE IF EXISTS %1$s",
				VideoTable.TABLE_NAME));
		db.execSQL(String.format("DROP TABLE IF EXISTS %1$s",
				CameraTable.TABLE_NAME));
		db.execSQL(String.format("DROP TABLE IF EXISTS %1$s",
				VideoLogTable.TABLE_NAME));
		db.execSQL(String.format("DROP TABLE IF EXISTS %1$s",
				CameraDeltaTable.TABLE_NAME));
	}

	// ****************************************************************************************************
	/**
	 * Saves a new camera row 
	 * 
	 * @param camera camera object
	 * @return cameraSid if success, -1 if fail
	 */
	public long saveCamera(Camera camera) {
		// The ContentValues are built before the try block. A null camera therefore throws out of
		// this method instead of being logged, because buildContentValuesOfCamera dereferences it.
		SQLiteDatabase writableDatabase = null;
		ContentValues contentValues = buildContentValuesOfCamera(camera); 
		long mCameraSid = -1;
		try {
			writableDatabase = mDbHelper.getWritableDatabase();
			// The insert runs in an explicit transaction. If setTransactionSuccessful is not
			// reached, endTransaction in the finally block rolls the insert back, and -1 is
			// returned.
			writableDatabase.beginTransaction();
			// camera_sid is not among the values, so AUTOINCREMENT assigns it. The returned row id
			// is the new camera's sid. The passed Camera object is not updated with it.
			mCameraSid = writableDatabase.insert(CameraTable.TABLE_NAME, null, contentValues);
			writableDatabase.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG, "saveCamera(): SQLiteException: ", e);
		} finally {
			if(writableDatabase!=null){
				writableDatabase.endTransaction();
			}
		}
		return mCameraSid;
	}
	/**
	 * Get camera information based on cameraSid
	 * 
	 * @param cameraSid
	 * @return
	 */
	Camera getCameraBySid(long cameraSid) {
		Camera camera= null;
		// Only negative sids are rejected here. A sid of 0 is still queried, and it simply finds
		// no row because AUTOINCREMENT ids start at 1.
		if(cameraSid < 0){
			return null;
		}
		Cursor c = null;
		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			c = readableDatabase.query(CameraTable.TABLE_NAME, null, CameraTable.GET_VIDEO_CAMERA_BY_SID_SELECTION, new String[]{String.valueOf(cameraSid)},
					null, null, null);

			// check if found
			if (c.moveToFirst()) {
				camera = generateCameraFromCursor(c);
			} 
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getCameraBySid(): Exception: "+cameraSid, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return camera;
	}

	/**
	 * Updates an existing camera row 
	 * 
	 * @param camera Camera object to be updated
	 * @return True if updated. False if not updated.
	 */
	public boolean updateCameraBySid(Camera camera) {
		int rowsAffected = -1;
		try{
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			ContentValues contentValues = buildContentValuesOfCamera(camera);
			// Overwrites every mapped column of the row whose camera_sid equals
			// camera.getCameraSid(). The sid itself is never written.
			rowsAffected = writableDatabase.update(CameraTable.TABLE_NAME, contentValues, CameraTable.GET_VIDEO_CAMERA_BY_SID_SELECTION,
					new String[]{String.valueOf(camera.getCameraSid())});
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "updateCameraBySid(): [cameraSID: " + camera.getCameraSid() + "] Exception: ", e);
		}
		// update returns the number of rows changed, so a sid that matches nothing gives 0 and
		// still yields true. For example, updating sid 42 when no camera 42 exists returns true.
		// Only a caught exception leaves -1 and gives false.
		return rowsAffected >= 0;
	}

	/**
	 * Deletes a camera row using cameraSid.
	 * 
	 * @param cameraSid cameraSid
	 * @return True if deleted. False if not deleted.
	 */
	boolean deleteCameraBySid(long cameraSid) {
		// Unlike getCameraBySid, this rejects 0 as well as negative sids and returns false without
		// touching the database.
		if (cameraSid <= 0) {
			return false;
		}
		int rowsDeleted = -1;
		// The database is obtained outside the try block, so a failure to open it propagates to
		// the caller instead of being logged.
		SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();

		try{
			rowsDeleted = writableDatabase.delete(CameraTable.TABLE_NAME,
					CameraTable.GET_VIDEO_CAMERA_BY_SID_SELECTION,
					new String[]{String.valueOf(cameraSid)});
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "deleteCameraBySid(): Exception: ", e);
		} 
		// True only when exactly one row was removed. A missing sid gives 0 rows deleted, and a
		// caught exception leaves -1; both give false.
		return rowsDeleted == 1;
	}

	/**
	 * Gets a list of all active(is_available = 1) camera objects stored in DB.
	 *
	 * @return Returns a list of camera objects. Returns empty list if not found.
	 */
	public List<Camera> getAllActiveCameras() {
		Cursor cursor = null;
		final List<Camera> cameraList = new ArrayList<Camera>();

		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// is_available is written from a Boolean, which SQLite stores as the integer 1 or 0,
			// so binding "1" selects only cameras marked available. Rows come back in no declared
			// order.
			cursor = readableDatabase.query(CameraTable.TABLE_NAME, null,
					CameraTable.COLUMN_IS_AVAILABLE + " = ? ", new String[]{"1"},
					null, null, null);

			while (cursor.moveToNext()) {
				cameraList.add(generateCameraFromCursor(cursor));
			}
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getAllActiveCameras(): Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cameraList;
	}

	/**
	 * Gets a list of all camera objects stored in DB.
	 *
	 * @return Returns a list of camera objects. Returns empty list if not found.
	 */
	public List<Camera> getAllCameras() {
		Cursor cursor = null;
		final List<Camera> cameraList = new ArrayList<Camera>();

		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// A null selection returns every camera row, whatever its availability.
			cursor = readableDatabase.query(CameraTable.TABLE_NAME, null,
					null, null,	null, null, null);

			while (cursor.moveToNext()) {
				cameraList.add(generateCameraFromCursor(cursor));
			}

		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getAllCameras(): Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cameraList;
	}

	/**
	 * Get camera information by ssid.
	 * @param ssid SSID of the hotspot.
	 * @return camera object.
	 */
	public Camera getCameraBySsid(String ssid) {
		Camera camera = null;
		Cursor cursor = null;
		// A null or empty ssid returns null without running a query.
		if(StringUtils.isEmpty(ssid)){
			return camera;
		}

		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			cursor = readableDatabase.query(CameraTable.TABLE_NAME, null, CameraTable.COLUMN_SSID + " = ? ", new String[]{ssid},
					null, null, null);


			// If several cameras share the ssid, only the first row is used, and with no ORDER BY
			// which row comes first is not defined.
			if(cursor.moveToFirst()) {
				camera = generateCameraFromCursor(cursor);
			}
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getCameraBySsid(): Exception: ", e);
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return camera;
	}

	/**
	 * Deletes all the cameras from the table.
	 *
	 * @return true if all the  rows are deleted
	 */
	public boolean deleteAllCameras() {
		int rowsAffected = -1;
		try{
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			// Passing "1" as the where clause deletes every row and makes delete report how many
			// rows went.
			rowsAffected = writableDatabase.delete(CameraTable.TABLE_NAME, "1", null);
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "deleteAllCameras(): Exception: ", e);
		}
		// True whenever no exception was caught, including when the table was already empty and 0
		// rows were deleted.
		return rowsAffected >= 0;

	}

	/**
	 * Inserts one delta row inside a transaction, the same way saveCamera does. The delta table
	 * has no declared key, so the result is the SQLite rowid, or -1 if the insert fails or is
	 * rolled back. Any number of rows may share an ssid and time.
	 */
	public long saveCameraDelta(CameraDelta delta) {
		SQLiteDatabase writableDatabase = null;
		ContentValues contentValues = buildContentValuesOfCameraDelta(delta);
		long newId = -1;
		try {
			writableDatabase = mDbHelper.getWritableDatabase();
			writableDatabase.beginTransaction();
			newId = writableDatabase.insert(CameraDeltaTable.TABLE_NAME, null, contentValues);

			writableDatabase.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG, "saveCameraDelta(): SQLiteException: ", e);
		} finally {
			if (writableDatabase != null) {
				writableDatabase.endTransaction();
			}
		}
		return newId;
	}

	List<CameraDelta> getAllCameraDeltas() {
		// Created a List object.
		final List<CameraDelta> cameraDeltas = new ArrayList<>();
		CameraDelta delta = null;
		Cursor cursor = null;

		try {
			SQLiteDatabase dbReadable = mDbHelper.getReadableDatabase();
			// Returns every delta for all ssids in table order, with no filtering or sorting.
			cursor = dbReadable.query(CameraDeltaTable.TABLE_NAME, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				delta = generateCameraDeltaFromCursor(cursor);
				// generateCameraDeltaFromCursor returns null only for a null cursor, so this check
				// does not drop any rows taken from a live cursor.
				if (delta != null) {
					cameraDeltas.add(delta);
				}
			}
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "getAllCameraDeltas(): Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cameraDeltas;
	}

	public CameraDelta getLatestCameraDelta(String ssid) {
		CameraDelta latestCameraDelta = null;
		Cursor cursor = null;

		try {
			// Get readable DB to check if any entries are available
			cursor = mDbHelper.getReadableDatabase().query(CameraDeltaTable.TABLE_NAME, null,
					CameraDeltaTable.COLUMN_SSID + " = ?", new String[]{ssid}, null, null, CameraDeltaTable.COLUMN_TIME + " DESC", String.valueOf(1));

			// If cursor has at least one element, we have the most recent camera delta
			if (cursor.moveToFirst()) {
				latestCameraDelta = generateCameraDeltaFromCursor(cursor);
			}
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "getLatestCameraDelta(): Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return latestCameraDelta;
	}

	public CameraDelta getEarliestCameraDelta(String ssid) {
		CameraDelta earliesteCameraDelta = null;
		Cursor cursor = null;

		try {
			// Get readable DB to check if any entries are available
			cursor = mDbHelper.getReadableDatabase().query(CameraDeltaTable.TABLE_NAME, null,
					CameraDeltaTable.COLUMN_SSID + " = ?", new String[]{ssid}, null, null, CameraDeltaTable.COLUMN_TIME + " ASC", String.valueOf(1));

			// If cursor has at least one element, we have the earliest camera delta
			if (cursor.moveToFirst()) {
				earliesteCameraDelta = generateCameraDeltaFromCursor(cursor);
			}
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "getEarliestCameraDelta(): Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return earliesteCameraDelta;
	}

	public CameraDelta getCameraDeltaForTime(String ssid, DTDateTime time) {
		CameraDelta cameraDelta = null;
		Cursor cursor = null;

		try {
			// Picks the newest delta whose time is not after the given time. For deltas at times
			// 100, 200 and 300 and a query time of 250, the rows 100 and 200 pass the filter, and
			// DESC with limit 1 returns 200. A query time of 50 matches nothing and gives null. A
			// null time throws inside the try block, so it is logged and null is returned.
			cursor = mDbHelper.getReadableDatabase().query(CameraDeltaTable.TABLE_NAME, null,
					CameraDeltaTable.COLUMN_SSID + " = ? AND " +
							CameraDeltaTable.COLUMN_TIME + " <= ?",
					new String[]{ssid, String.valueOf(time.getTime())},
					null, null, CameraDeltaTable.COLUMN_TIME + " DESC", String.valueOf(1));

			if (cursor.moveToFirst()) {
				cameraDelta = generateCameraDeltaFromCursor(cursor);
			}
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "getCameraDeltaForTime(): Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cameraDelta;
	}

	public void deleteCameraDeltasOlderThanTime(DTDateTime time) {
		SQLiteDatabase writeableDB = null;
		try {
			writeableDB = mDbHelper.getWritableDatabase();
			writeableDB.beginTransaction();
			// The comparison is <=, so a delta stored at exactly the given time is deleted too.
			// Deleting at 200 removes rows 100 and 200 and keeps 300. After that,
			// getCameraDeltaForTime finds nothing for any time before 300.
			writeableDB.delete(CameraDeltaTable.TABLE_NAME, CameraDeltaTable.COLUMN_TIME + " <= ?", new String[]{String.valueOf(time.getTime())});
			writeableDB.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "deleteCameraDeltasOlderThanTime(): Exception: ", e);
		} finally {
			if (writeableDB != null) {
				writeableDB.endTransaction();
			}
		}
	}

	/**
	 * Removes every delta row without a transaction and reports nothing back. Failures are only
	 * logged.
	 */
	public void deleteAllCameraDeltas() {
		try {
			SQLiteDatabase writeableDB = mDbHelper.getWritableDatabase();
			writeableDB.delete(CameraDeltaTable.TABLE_NAME, null, null);
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "deleteAllCameraDeltas(): Exception: ", e);
		}
	}

	// ****************************************************************************************************
	/**
	 * Saves a new video trigger 
	 * 
	 * @param trigger
	 * @return triggerSID if success, -1 if fail
	 */
	public long saveTrigger(Trigger trigger) {
		long newVideoTriggerSID = -1;
		// A null trigger returns -1 without opening the database.
		if(trigger == null){
			return newVideoTriggerSID;
		}

		// Insert the new row, returning the primary key value of the new row
		try {
			ContentValues contentValues = buildContentValueOfTrigger(trigger);
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			// trigger_sid is assigned by AUTOINCREMENT and returned. The passed Trigger keeps
			// whatever sid it already had.
			newVideoTriggerSID = writableDatabase.insert(TriggerTable.TABLE_NAME, null, contentValues);
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "saveTrigger(): Exception: ", e);
		}

		return newVideoTriggerSID;
	}

	/**
	 * Updates an existing trigger. 
	 * 
	 * @param trigger Trigger object to be updated
	 * @return True if updated. False if not updated.
	 */
	public boolean updateTriggerStatus(Trigger trigger) {
		int rowsAffected = -1;

		try{
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Only the processed and scheduled flags are written, as 1 or 0. Every other column of
			// the row is left unchanged, unlike updateTriggerBySid.
			values.put(TriggerTable.COLUMN_IS_PROCESSED, trigger.getIsProcessed());
			values.put(TriggerTable.COLUMN_IS_SCHEDULED, trigger.getIsScheduled());
			rowsAffected = writableDatabase.update(TriggerTable.TABLE_NAME, values, TriggerTable.GET_VIDEO_TRIGGER_BY_SID_SELECTION,
					new String[]{String.valueOf(trigger.getTriggerSid())});
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "updateTriggerStatus(): Exception. [triggerSid" + trigger.getTriggerSid() + "]: ", e);
		}

		// As with the camera update, a sid that matches no row still returns true. Only a caught
		// exception gives false.
		return rowsAffected >= 0;
	}

	/**
	 * Updates an existing trigger.
	 * 
	 * @param trigger Trigger object to be updated
	 * @return True if updated. False if not updated.
	 */
	public boolean updateTriggerBySid(Trigger trigger) {
		int rowsAffected = -1;

		try{
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			// Rewrites every mapped column except trigger_sid, so any field left unset on the
			// Trigger object overwrites the stored value.
			ContentValues contentValues = buildContentValueOfTrigger(trigger);
			rowsAffected = writableDatabase.update(TriggerTable.TABLE_NAME, contentValues, TriggerTable.GET_VIDEO_TRIGGER_BY_SID_SELECTION,
					new String[]{String.valueOf(trigger.getTriggerSid())});
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "updateTriggerBySid(): Exception. [triggerSid:" + trigger.getTriggerSid() + "]", e);
		}
		return rowsAffected >= 0;
	}

	/**
	 * Deletes a trigger row using triggerSid.
	 * 
	 * @param triggerSid triggerSid
	 * @return True if deleted. False if not deleted.
	 */
	public boolean deleteTriggerBySid(long triggerSid) {
		// There is no range check, and videos or logs that refer to this trigger_sid are not
		// removed here. deleteVideosByTriggerSid handles the video rows separately.
		int rowsDeleted = -1;
		try{
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			rowsDeleted = writableDatabase.delete(TriggerTable.TABLE_NAME,
					TriggerTable.GET_VIDEO_TRIGGER_BY_SID_SELECTION,
					new String[]{String.valueOf(triggerSid)});
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "deleteTriggerBySid(): Exception. [triggerSid" + triggerSid + "]: ", e);
			e.printStackTrace();
		}

		return rowsDeleted == 1;
	}

	/**
	 * Get trigger information based on triggerSid
	 * 
	 * @param triggerSid
	 * @return
	 */
	public Trigger getTriggerBySid(long triggerSid) {
		Trigger trigger = null;
		// Negative sids return null, while 0 is queried and simply finds no row.
		if(triggerSid < 0){
			return null;
		}
		Cursor c = null;
		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			c = readableDatabase.query(TriggerTable.TABLE_NAME, null, TriggerTable.GET_VIDEO_TRIGGER_BY_SID_SELECTION, new String[]{String.valueOf(triggerSid)},
					null, null, null);


			// check if found
			if (c.moveToFirst()) {
				trigger = generateTriggerFromCursor(c);
			} 
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getTriggerBySid(): Exception: " + triggerSid, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return trigger;
	}

	/**
	 * Get the trigger that has been processed already and has lowest triggerDateTime
	 * @return Returns trigger object. Returns null if no trigger record exists.
	 */
	public Trigger getNextProcessedTrigger() {
		Trigger trigger = null;
		Cursor c = null;
		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Among processed triggers, the one with the smallest trigger_date_time comes first,
			// and the limit of 1 returns just that one. getLastProcessedTrigger uses the same
			// filter with DESC to get the newest.
			c = readableDatabase.query(TriggerTable.TABLE_NAME, null, TriggerTable.COLUMN_IS_PROCESSED + " = ? ", new String[]{"1"},
					null, null, TriggerTable.COLUMN_TRIGGER_DATE_TIME + " ASC ","1");

			if (c.moveToFirst()) {
				trigger = generateTriggerFromCursor(c);
			} 
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getNextProcessedTrigger(): Exception: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return trigger;

	}

	/**
	 * Get oldest trigger
	 * @return Returns trigger object. Returns null if no trigger record exists.
	 */
	public Trigger getOldestTrigger(){
		Trigger trigger = null;
		Cursor c = null;
		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Ignores both flags and every serial number and returns the trigger with the smallest
			// trigger_date_time, or null if the table is empty.
			c = readableDatabase.query(TriggerTable.TABLE_NAME, null,
					null, null,
					null, null, TriggerTable.COLUMN_TRIGGER_DATE_TIME + " ASC ","1");

			if (c.moveToFirst()) {
				trigger = generateTriggerFromCursor(c);
			} 
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getOldestTrigger(): Exception: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return trigger;
	}

	/**
	 * Get the earliest engine trigger for the given serial number that is processed but not scheduled
	 * 
	 * @return Returns trigger object. Returns null if no trigger record exists.
	 */
	public Trigger getIncompleteTriggerBySerialNumber(long serialNumber) {
		Trigger trigger = null;
		// Serial numbers of 0 or below return null without a query.
		if(serialNumber <= 0){
			return null;
		}
		Cursor c = null;

		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// All four conditions must hold: processed = 1, scheduled = 0, type equal to the
			// ENGINE value, and the given serial. The ORDER BY column has no direction, so SQLite
			// sorts ascending and the earliest trigger time wins. For example, with qualifying
			// triggers at times 500 and 300, the one at 300 is returned.
			c = readableDatabase.query(TriggerTable.TABLE_NAME, null,
					TriggerTable.COLUMN_IS_PROCESSED + " = ? AND " +
					TriggerTable.COLUMN_IS_SCHEDULED + " = ? AND " +
					TriggerTable.COLUMN_TRIGGER_TYPE + " = ? AND " +
					TriggerTable.COLUMN_SERIAL_NUMBER + " = ? ", new String[]{"1", "0", String.valueOf(TriggerType.ENGINE.getValue()),String.valueOf(serialNumber)},
					null	,null,
					TriggerTable.COLUMN_TRIGGER_DATE_TIME,"1");

			if (c.moveToFirst()) {
				trigger = generateTriggerFromCursor(c);
			} 
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getIncompleteTriggerBySerialNumber(): Exception: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return trigger;
	}


	/**
	 * Checks if trigger exists based on eventNumber
	 * 
	 * @return true if triggers exist, else false.
	 */

	public boolean doesTriggerExistForEventNumber(long eventNumber) {
		boolean exists = false;
		Cursor c = null;

		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Matches on the event number across all serial numbers and all processing states. All
			// columns are fetched, but only whether a first row exists is used.
			c = readableDatabase.query(TriggerTable.TABLE_NAME, null,
					TriggerTable.COLUMN_EVENT_NUMBER + " = ? ", new String[]{String.valueOf(eventNumber)},
					null , null, null);

			// moveToFirst is true only if at least one row matched, so an empty result gives
			// false.
			exists = c.moveToFirst();

		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "doesTriggerExistForEventNumber(): Exception: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return exists;
	}

	/**
	 * Get most recently processed trigger
	 * @return Returns trigger object. Returns null if no trigger record exists.
	 */
	public Trigger getLastProcessedTrigger() {
		Trigger trigger = null;
		Cursor c = null;
		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// The processed trigger with the largest trigger_date_time is returned.
			c = readableDatabase.query(TriggerTable.TABLE_NAME, null, TriggerTable.COLUMN_IS_PROCESSED + " = ? ", new String[]{"1"},
					null, null, TriggerTable.COLUMN_TRIGGER_DATE_TIME + " DESC ","1");

			if (c.moveToFirst()) {
				trigger = generateTriggerFromCursor(c);
			} 
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getLastProcessedTrigger(): Exception: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return trigger;

	}

	/**
	 * Get the most recent video of a trigger recorded by the given camera
	 * @return Returns video object. Returns null if no video record exists.
	 */
	public Video getLastVideoByTriggerSidAndCameraSsid(long triggerSid, String cameraSsid) {
		Video video = null;

		// Only the trigger sid is checked here. The ssid is passed on as given, while getLastVideo
		// also rejects an empty ssid before querying.
		if(triggerSid <= 0){
			return null;
		}

		Cursor c = null;
		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// The newest clip of the trigger from that camera is chosen by start_date_time
			// descending with limit 1.
			c = readableDatabase.query(VideoTable.TABLE_NAME, null, VideoTable.COLUMN_TRIGGER_SID + " = ? AND "+ VideoTable.COLUMN_SSID + " = ?", new String[]{String.valueOf(triggerSid), cameraSsid},
					null, null, VideoTable.COLUMN_START_DATE_TIME+" DESC ","1");

			if (c.moveToFirst()) {
				video = generateVideoFromCursor(c);
			}
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getLastVideoByTriggerSidAndCameraSsid(): Exception: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return video;

	}

	/**
	 * Gets the unprocessed trigger that has lowest triggerDateTime
	 * @return Returns trigger object. Returns null if no trigger record exists.
	 */
	public Trigger getNextUnprocessedTrigger() {
		Trigger trigger = null;
		Cursor c = null;

		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Unprocessed triggers are stored with is_processed 0. The direction-less ORDER BY
			// sorts ascending, so the oldest pending trigger across all serial numbers comes back.
			c = readableDatabase.query(TriggerTable.TABLE_NAME, null, TriggerTable.COLUMN_IS_PROCESSED + " = ? ", new String[]{"0"},
					null, null, TriggerTable.COLUMN_TRIGGER_DATE_TIME, "1");

			if (c.moveToFirst()) {
				trigger = generateTriggerFromCursor(c);
			} 
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getNextUnprocessedTrigger(): Exception: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return trigger;

	}

	/**
	 * Gets the unprocessed trigger that has lowest triggerDateTime including serial number
	 * @return Returns trigger object. Returns null if no trigger record exists.
	 */
	public Trigger getNextUnprocessedTriggerBySerialNumber(long serialNumber) {
		Trigger trigger = null;
		if(serialNumber <= 0){
			return null;
		}

		Cursor c = null;
		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Same choice as getNextUnprocessedTrigger, but narrowed to one serial number. The
			// method returns early for serial numbers of 0 or below.
			c = readableDatabase.query(TriggerTable.TABLE_NAME, null,
					TriggerTable.COLUMN_IS_PROCESSED + " = ? AND "+ TriggerTable.COLUMN_SERIAL_NUMBER+" = ?",
					new String[]{"0", String.valueOf(serialNumber)},
					null, null, TriggerTable.COLUMN_TRIGGER_DATE_TIME, "1");

			if (c.moveToFirst()) {
				trigger = generateTriggerFromCursor(c);
			} 
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getNextUnprocessedTriggerBySerialNumber(): Exception: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return trigger;

	}

	/**
	 * Get all triggers recorded
	 * @return Returns a list of trigger objects. Returns empty list if no trigger record exists.
	 */
	public List<Trigger> getAllTriggers() {
		Cursor cursor = null;
		final List<Trigger> allTriggers = new ArrayList<Trigger>();

		try{

			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Returns every trigger in table order with no sorting. Each row is mapped through
			// generateTriggerFromCursor.
			cursor = readableDatabase.query(TriggerTable.TABLE_NAME, null,
					null, null,
					null, null, null);

			while (cursor.moveToNext()) {
				allTriggers.add(generateTriggerFromCursor(cursor));
			}
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getAllTriggers(): Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return allTriggers;
	}

	public boolean deleteAllTriggers(){
		int rowsAffected = -1;
		SQLiteDatabase writableDatabase = null;

		try{
			writableDatabase = mDbHelper.getWritableDatabase();
			// Deletes every trigger row. The "1" clause makes delete return the count, and any
			// result of 0 or more gives true.
			rowsAffected = writableDatabase.delete(TriggerTable.TABLE_NAME, "1", null);
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getAllTriggers(): Exception: ", e);
		}
		return rowsAffected >= 0;
	}

	/**
	 * Saves a new video
	 * 
	 * @param video
	 * @return videoSID if success, -1 if fail
	 */
	public long saveVideo(Video video) {
		long newVideoSID = -1;
		// A null video returns -1 before its values are built.
		if(video == null){
			return newVideoSID;
		}

		ContentValues contentValues = buildContentValuesOfVideo(video);

		// Insert the new row, returning the primary key value of the new row
		try {
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			// video_sid is left to AUTOINCREMENT and returned. Only SQLiteException is caught
			// here.
			newVideoSID = writableDatabase.insert(VideoTable.TABLE_NAME,
					null, contentValues);
		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG, "saveVideo(): SQLiteException: ", e);
		}

		return newVideoSID;

	}

	/**
	 * Gets a video stored in video table
	 * 
	 * @param video
	 *            with only name, trigger_sid and ssid initialized
	 * @return Video if exists, null if not found
	 */
	public Video getVideo(Video video) {
		Cursor cursor = null;
		try {
			// The row is looked up by trigger sid, ssid and clip name together, read through the
			// writable database.
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			cursor = writableDatabase.query(VideoTable.TABLE_NAME, null,
					VideoTable.COLUMN_TRIGGER_SID + " = ? AND "
							+ VideoTable.COLUMN_SSID + " = ? AND "
							+ VideoTable.COLUMN_NAME + " = ? ", new String[] {
							String.valueOf(video.getTriggerSid()),
							video.getSsid(), video.getName() }, null, null,
					null);

			// check if found
			if (cursor.moveToFirst()) {
				// Assigns a new Video built from the stored row, including its video_sid and
				// status, to the local variable. The caller's object is left as it was. The
				// finally block closes the cursor before either return completes.
				video = generateVideoFromCursor(cursor);
				return video;
			} else {
				return null;
			}
		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG, "getVideo(): SQLiteException: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Deletes a video row using videoSid.
	 * 
	 * @param videoSid videoSid
	 * @return True if deleted. False if not deleted.
	 */
	public boolean deleteVideoBySid(long videoSid) {
		// Sids of 0 or below return false at once.
		if (videoSid <= 0) {
			return false;
		}

		int rowsDeleted = -1;
		try{
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();

			rowsDeleted = writableDatabase.delete(VideoTable.TABLE_NAME,
					VideoTable.COLUMN_VIDEO_SID + " = ?",
					new String[]{String.valueOf(videoSid)});
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "deleteVideoBySid(): Exception: ", e);
		}

		// True only when exactly one row was deleted.
		return rowsDeleted == 1;

	}

	/**
	 * Deletes videos having a specific trigger sid
	 * 
	 * @param triggerSid 
	 * @return True if at least one video was deleted
	 */
	public boolean deleteVideosByTriggerSid(long triggerSid) {
		if (triggerSid <= 0) {
			return false;
		}

		int rowsDeleted = -1;
		try{
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			rowsDeleted = writableDatabase.delete(VideoTable.TABLE_NAME,
					VideoTable.COLUMN_TRIGGER_SID + " = ?",
					new String[]{String.valueOf(triggerSid)});
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "deleteVideosByTriggerSid(): Exception: ", e);
		}
		// Removes every clip of the trigger, whatever its status. The result is true when at least
		// one row went, so a trigger with no videos gives false.
		return rowsDeleted > 0;
	}

	/**
	 * Updates an existing video row. 
	 * 
	 * @param video Video object to be updated
	 * @return True if updated. False if not updated.
	 */
	public boolean updateVideoBySid(Video video) {
		// The values are built outside the try block, and the row keyed by video_sid gets every
		// mapped column rewritten. As with the other updates, a sid that matches no row still
		// returns true.
		ContentValues contentValues = buildContentValuesOfVideo(video);
		int rowsAffected = -1;
		try {
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			rowsAffected = writableDatabase.update(VideoTable.TABLE_NAME,
					contentValues, VideoTable.COLUMN_VIDEO_SID + " = ? ",
					new String[] { String.valueOf(video.getVideoSid()) });
		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG, "updateVideoBySid(): SQLiteException: ", e);
		}
		return rowsAffected >= 0;
	}

	/**
	 * Get video information based on videoSid
	 * 
	 * @param videoSid
	 * @return video object
	 */
	public Video getVideoByVideoSid(long videoSid) {
		Video video = null;
		// A negative sid returns null, and 0 is queried and finds nothing.
		if(videoSid < 0){
			return null;
		}
		Cursor c = null;
		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			c = readableDatabase.query(VideoTable.TABLE_NAME, null, VideoTable.COLUMN_VIDEO_SID + " = ?", new String[]{String.valueOf(videoSid)},
					null, null, null);


			// check if found
			if (c.moveToFirst()) {
				video = generateVideoFromCursor(c);
			} 
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getVideoByVideoSid(): Exception: " + videoSid, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return video;
	}

	/**
	 * Gets a list of video information that trigger_sid = triggerSid passed as parameter
	 * 
	 * @param triggerSid
	 * @return a list of video/s
	 */
	public List<Video> getVideosByTriggerSid(long triggerSid) {
		final List<Video> videoList = new ArrayList<Video>();
		if(triggerSid <= 0){
			return videoList;
		}

		Cursor c = null;
		try {
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Lists the trigger's clips oldest first by start_date_time. The sid is bound as a
			// parameter.
			String query = "SELECT * FROM " + VideoTable.TABLE_NAME + " WHERE "
					+ VideoTable.COLUMN_TRIGGER_SID + " = ? ORDER BY "
					+ VideoTable.COLUMN_START_DATE_TIME + " ASC ;";
			c = readableDatabase.rawQuery(query,
					new String[] { String.valueOf(triggerSid) });
			while (c.moveToNext()) {
				Video video = generateVideoFromCursor(c);
				videoList.add(video);
			}
		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG,"getVideosByTriggerSid(): SQLiteException: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return videoList;
	}

	/**
	 * Get a list of videos that need to be uploaded
	 * 
	 * @param processOrder
	 *            0 = status ascending, 2 = clip start time only, any other value = status descending
	 * @return video list
	 */
	public List<Video> getVideosToBeUploaded(int processOrder) {
		final List<Video> videoList = new ArrayList<Video>();
		Cursor c = null;
		try {

			String sortMode = "";
			// The sort depends on processOrder. 0 sorts by status ascending and then by start
			// time. 2 sorts by start time only. 1 and every other value sort by status descending
			// and then by start time. So a RETRIEVED clip and an UPLOAD_FAILED clip swap places
			// between orders 0 and 1 according to their numeric status values.
			switch (processOrder) {
			case 0:
				sortMode = VideoTable.COLUMN_STATUS + " ASC, "+ VideoTable.COLUMN_START_DATE_TIME + " ASC";
				break;
			case 2:
				sortMode = VideoTable.COLUMN_START_DATE_TIME + " ASC";
				break;
			case 1:
			default:
				sortMode = VideoTable.COLUMN_STATUS + " DESC, "+ VideoTable.COLUMN_START_DATE_TIME + " ASC";
			}

			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Only clips whose status is RETRIEVED or UPLOAD_FAILED are returned, for every serial
			// number and trigger.
			String query = "SELECT * FROM " + VideoTable.TABLE_NAME + " WHERE "
					+ VideoTable.COLUMN_STATUS + " IN (?, ?) ORDER BY "
					+ sortMode;
			c = readableDatabase.rawQuery(query,
					new String[] {String.valueOf(FileUploadStatus.RETRIEVED.getValue()),
					String.valueOf(FileUploadStatus.UPLOAD_FAILED.getValue()) } );
			while (c.moveToNext()) {
				Video video = generateVideoFromCursor(c);
				videoList.add(video);
			}
		} catch (Exception e) {
			Logger.get().e(LOG_TAG,"getVideosToBeUploaded(): Exception: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return videoList;
	}


	/**
	 * Counts the videos of a trigger that are not yet uploaded successfully
	 * 
	 * @param triggerSid 
	 * @return video count
	 */
	public int getVideosCountByTriggerSid(long triggerSid) {
		int videosCount = 0;

		if(triggerSid <= 0){
			return videosCount;
		}

		Cursor c = null;
		try {
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Counts the trigger's clips whose status is anything other than UPLOAD_SUCCESS. For
			// example, three clips that are successful, failed and still to be retrieved give a
			// count of 2.
			String query = "SELECT COUNT(1) FROM " + VideoTable.TABLE_NAME + " WHERE "
					+ VideoTable.COLUMN_TRIGGER_SID + " = ? AND "
					+VideoTable.COLUMN_STATUS + " != ? ";

			c = readableDatabase.rawQuery(query,
					new String[]{String.valueOf(triggerSid), 
					String.valueOf(FileUploadStatus.UPLOAD_SUCCESS.getValue())});

			if (c.moveToFirst()) {
				// COUNT always yields one row, so moveToFirst succeeds and the count is read from
				// column 0. A zero count is returned as 0.
				videosCount = c.getInt(0);
			}

		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG,"getVideosCountByTriggerSid(): SQLiteException: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return videosCount;
	}

	/**
	 * Get a list of missed videos that need to be retrieved.
	 * Finds the lowest trigger sid that has videos still to be retrieved
	 * for the current engine serial number and returns all of its missed videos.
	 * 
	 * @return A List of missed videos. List of videos
	 */
	public List<Video> getMissedVideosForTrigger() {
		final List<Video> videoList = new ArrayList<Video>();
		// The serial number comes from the linked OBC each call. If it is 0 or below, an empty
		// list is returned.
		long currentEngineSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
		if(currentEngineSerialNumber <= 0){
			return videoList;
		}
		Cursor cursor = null;

		try {
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Finds the lowest trigger_sid that still has a TO_BE_RETRIEVED clip for this serial
			// number. With such clips under triggers 9 and 7, the first row belongs to trigger 7.
			cursor = readableDatabase.query(VideoTable.TABLE_NAME, null,
					VideoTable.COLUMN_STATUS + " = ? AND "+ VideoTable.COLUMN_SERIAL_NUMBER+" = ? ",
					new String[] { String.valueOf(FileUploadStatus.TO_BE_RETRIEVED.getValue()), 
					String.valueOf(currentEngineSerialNumber)},
					null, null, VideoTable.COLUMN_TRIGGER_SID, "1");

			// check if found
			if (cursor.moveToFirst()) {
				Video video = generateVideoFromCursor(cursor);
				if(video != null){
					// A second query then returns every TO_BE_RETRIEVED clip of that trigger. It
					// filters on trigger sid alone, not on serial number. The outer cursor stays
					// open until the finally block.
					videoList.addAll(getMissedVideosByTriggerSid(video.getTriggerSid()));
				}
			} 
		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG,"getMissedVideosForNextTrigger(): SQLiteException: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return videoList;
	}

	public List<Video> getFailedVideosForNextTrigger() {
		final List<Video> videoList = new ArrayList<Video>();

		long currentEngineSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
		if(currentEngineSerialNumber <= 0){
			return videoList;
		}
		Cursor cursor = null;

		try {
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Works like getMissedVideosForTrigger. It picks the lowest trigger_sid for the
			// current serial whose clips are UPLOAD_FAILED, RETRIEVED or MISSING, then returns
			// that trigger's clips in those three states.
			cursor = readableDatabase.query(VideoTable.TABLE_NAME, null,
					VideoTable.COLUMN_SERIAL_NUMBER+ " = ? AND "+
					VideoTable.COLUMN_STATUS + " in ( ?, ?, ? )",
					new String[] { String.valueOf(currentEngineSerialNumber), 
					String.valueOf(FileUploadStatus.UPLOAD_FAILED.getValue()),
					String.valueOf(FileUploadStatus.RETRIEVED.getValue()),
					String.valueOf(FileUploadStatus.MISSING.getValue()) },
					null, null, VideoTable.COLUMN_TRIGGER_SID, "1");

			// check if found
			if (cursor.moveToFirst()) {
				Video video = generateVideoFromCursor(cursor);
				if(video != null){
					videoList.addAll(getFailedVideosByTriggerSid(video.getTriggerSid()));
				}
			} 
		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG,"getFailedVideosForNextTrigger(): SQLiteException: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return videoList;
	}

	public List<Video> getFailedVideosByTriggerSid(long triggerSid){
		final List<Video> videoList = new ArrayList<Video>();

		if(triggerSid <= 0){
			return videoList;
		}

		Cursor c = null;
		try {
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// Same three statuses as getFailedVideosForNextTrigger, limited to one trigger and
			// returned in table order.
			String query = "SELECT * FROM " + VideoTable.TABLE_NAME + " WHERE "
					+ VideoTable.COLUMN_TRIGGER_SID + " = ? AND "
					+ VideoTable.COLUMN_STATUS + " in ( ?, ?, ? );";
			c = readableDatabase.rawQuery(query,
					new String[]{String.valueOf(triggerSid),
					String.valueOf(FileUploadStatus.UPLOAD_FAILED.getValue()),
					String.valueOf(FileUploadStatus.RETRIEVED.getValue()),
					String.valueOf(FileUploadStatus.MISSING.getValue())});
			while (c.moveToNext()) {
				Video video = generateVideoFromCursor(c);
				videoList.add(video);
			}
		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG,"getFailedVideosByTriggerSid(): SQLiteException: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return videoList;
	}

	/**
	 * Gets a list of missed video information for a particular triggerSid 
	 * 
	 * @param triggerSid find videos by triggerSid
	 * @return generates a collection of missed videos
	 */
	List<Video> getMissedVideosByTriggerSid(long triggerSid) {
		final List<Video> videoList = new ArrayList<Video>();
		if (triggerSid <= 0) {
			return videoList;
		}
		Cursor c = null;
		try {
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			// The TO_BE_RETRIEVED value is written into the SQL text as a number, and only the
			// trigger sid is bound as a parameter.
			String query = "SELECT * FROM " + VideoTable.TABLE_NAME + " WHERE "
					+ VideoTable.COLUMN_TRIGGER_SID + " = ? AND "
					+ VideoTable.COLUMN_STATUS + " = "+FileUploadStatus.TO_BE_RETRIEVED.getValue()+" ;";
			c = readableDatabase.rawQuery(query,
					new String[] { String.valueOf(triggerSid) });
			while (c.moveToNext()) {
				Video video = generateVideoFromCursor(c);
				videoList.add(video);
			}
		} catch (SQLiteException e) {
			Logger.get().e(LOG_TAG,"getMissedVideosByTriggerSID(): SQLiteException: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return videoList;
	}

	/**
	 * Deletes all the videos from the table.
	 * 
	 * @return true if all the  rows are deleted
	 */
	public boolean deleteAllVideos() {
		int rowsAffected = -1;
		try{
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			// Clears the whole video table. Like the other delete-all methods, it reports true
			// unless an exception was caught.
			rowsAffected = writableDatabase.delete(VideoTable.TABLE_NAME, "1",null);
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "deleteAllVideos(): Exception: ", e);
		}
		return rowsAffected >= 0;
	}

	/**
	 * Get most recent video related to a triggerSid and camera ssid
	 * @param triggerSid find videos by triggerSid
	 * @param cameraSsid camera ssid. Returns null if empty
	 * 
	 * @return video object if found matching video. Returns null, if not found
	 */
	public Video getLastVideo(long triggerSid, String cameraSsid) {
		Video video = null;
		// Both arguments are checked before querying. A non-positive sid or an empty ssid gives
		// null.
		if((triggerSid <= 0) || StringUtils.isEmpty(cameraSsid)){
			return null;
		}
		Cursor cursor = null;
		try{
			SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();
			cursor = readableDatabase.query(VideoTable.TABLE_NAME, null,
					VideoTable.COLUMN_TRIGGER_SID + " = ? AND "+ VideoTable.COLUMN_SSID + " = ? ", new String[]{String.valueOf(triggerSid), cameraSsid},
					null, null, VideoTable.COLUMN_START_DATE_TIME+ " DESC ", "1");

			if (cursor.moveToFirst()) {
				video = generateVideoFromCursor(cursor);
			}
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "getLastVideo(): Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return video;
	}

	// Video Log table
	/**
	 * Save video related log to video_log table
	 * 
	 * @param triggerSid
	 *            For which trigger this log has been generated
	 * @param logValue
	 *            Information regarding the log
	 * @return id of the log row inserted
	 */
	long saveVideoLog(int triggerSid, String logValue) {
		long logSid = -1;

		try {
			ContentValues contentValues = new ContentValues();
			// The log is tied to an int trigger sid. is_printed starts as false, stored as 0,
			// which is the value getAllUnprintedLogs selects.
			contentValues.put(VideoLogTable.COLUMN_TRIGGER_SID, triggerSid);
			contentValues.put(VideoLogTable.COLUMN_LOG_VALUE, logValue);
			contentValues.put(VideoLogTable.COLUMN_IS_PRINTED, false);

			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();

			logSid = writableDatabase.insert(VideoLogTable.TABLE_NAME, null,
					contentValues);
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "saveVideoLog(): Exception: ", e);
		}
		return logSid;
	}

	/**
	 * Marks all logs up to the given logSid as printed 
	 * 
	 * @param logSid logSid
	 * @return True if updated. False if not updated.
	 */
	private boolean updateVideoLogsAsPrinted(int logSid) {
		int rowsAffected = -1;
		try{
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(VideoLogTable.COLUMN_IS_PRINTED, true);
			// Sets is_printed on every row whose log_sid is at or below logSid, including rows
			// already printed. A sid of 0 matches no AUTOINCREMENT row.
			rowsAffected = writableDatabase.update(VideoLogTable.TABLE_NAME, values, VideoLogTable.GET_VIDEO_LOG_LESS_THAN_SELECTION,
					new String[]{String.valueOf(logSid)});
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "updateVideoLogsAsPrinted(): Exception. [logSid <= " + logSid + "]: ", e);
		}

		return rowsAffected >= 0;
	}
	
	/**
	 * Returns all logs that are not yet printed and marks them as printed
	 * 
	 * @return list of unprinted logs. If all logs are printed, empty list 
	 * is returned.
	 */
	public List<String> getAllUnprintedLogs() {
		// Created a List object.
		final List<String> videoLogsList = new ArrayList<String>();
		Cursor cursor = null;
		try {
			SQLiteDatabase dbReadable = mDbHelper.getReadableDatabase();
			// Selects the rows still marked 0 without an ORDER BY, so the rows, and the sid read
			// last in the loop, come in the order SQLite returns them.
			cursor = dbReadable.query(VideoLogTable.TABLE_NAME, null, 
					VideoLogTable.COLUMN_IS_PRINTED + " = ? ", new String[]{"0"}, null, null, null);
			// Stays 0 when there are no unprinted rows, so the later update marks nothing.
			int lastLogSid = 0;
			while (cursor.moveToNext()) {
				videoLogsList.add(cursor.getString(cursor.getColumnIndex(VideoLogTable.COLUMN_LOG_VALUE)));
				lastLogSid = cursor.getInt(cursor.getColumnIndex(VideoLogTable.COLUMN_LOG_SID));
			}
			
			// Runs after all rows are read, and marks as printed every log up to the last sid
			// seen. A log saved with a larger sid after the query stays unprinted for the next
			// call. A failed update only logs inside updateVideoLogsAsPrinted, and the list is
			// still returned.
			updateVideoLogsAsPrinted(lastLogSid);
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "getAllUnprintedLogs(): Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return videoLogsList;
	}
	
	/**
	 * Returns all logs based on a trigger sid.
	 * @param triggerSid trigger sid to filter logs
	 * @return list of Strings containing logValues
	 */
	public List<String> getLogsForTriggerSid(int triggerSid) {
		// Created a List object.
		final List<String> videoLogsList = new ArrayList<String>();
		Cursor cursor = null;
		try {
			SQLiteDatabase dbReadable = mDbHelper.getReadableDatabase();
			
			// Builds a parameterised query for the trigger's logs, returned in table order whether
			// printed or not.
			StringBuilder query = new StringBuilder();
			query.append(" Select * from ");
			query.append(VideoLogTable.TABLE_NAME);
			query.append(" Where ");
			query.append(VideoLogTable.COLUMN_TRIGGER_SID);
			query.append(" = ? ;");
			
			cursor = dbReadable.rawQuery(query.toString(),
					new String[]{String.valueOf(triggerSid)});
			
			while (cursor.moveToNext()) {
				videoLogsList.add(cursor.getString(cursor.getColumnIndex(VideoLogTable.COLUMN_LOG_VALUE)));
			}
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "getLogsForTriggerSID(): Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return videoLogsList;
	}
	
	/**
	 * Deletes all the logs from the table.
	 * 
	 * @return true if all the  rows are deleted
	 */
	public boolean deleteAllLogs(){
		int rowsAffected = -1;
		try{
			SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
			// Removes all log rows, printed or not.
			rowsAffected = writableDatabase.delete(VideoLogTable.TABLE_NAME, "1",null);
		}catch (Exception e) {
			Logger.get().e(LOG_TAG, "deleteAllLogs(): Exception: ", e);
		}
		return rowsAffected >= 0;
	}


	// ****************************************************************************************************
	// GENERATING OBJECTS FROM CURSOR

	/**
	 * Generates Camera object from cursor
	 * 
	 * @param c
	 *            Cursor
	 * @return Camera object
	 */
	private Camera generateCameraFromCursor(Cursor c) {
		// Needs a cursor placed on a row that includes every camera column, because each column is
		// looked up by name. Boolean columns count as true only when they hold exactly 1.
		if (c == null) {
			return null;
		}

		long cameraSid = c.getLong(c.getColumnIndex(CameraTable.COLUMN_SID));
		int vehicleSid = c.getInt(c.getColumnIndex(CameraTable.COLUMN_VEHICLE_SID));
		String name = c.getString(c.getColumnIndex(CameraTable.COLUMN_NAME));
		String model = c.getString(c.getColumnIndex(CameraTable.COLUMN_MODEL));
		String connectionType = c.getString(c.getColumnIndex(CameraTable.COLUMN_CONNECTION_TYPE));
		String cameraSsid = c.getString(c.getColumnIndex(CameraTable.COLUMN_SSID));
		String password = c.getString(c.getColumnIndex(CameraTable.COLUMN_PASSWORD));
		int frameRate = c.getInt(c.getColumnIndex(CameraTable.COLUMN_FRAME_RATE));
		long lastCommunicationTime = c.getLong(c.getColumnIndex(CameraTable.COLUMN_LAST_COMMUNICATION_TIME));
		long hostCameraSid = c.getLong(c.getColumnIndex(CameraTable.COLUMN_SAAS_SID));
		boolean isAvailable = c.getInt(c.getColumnIndex(CameraTable.COLUMN_IS_AVAILABLE)) == 1;
		boolean isDriverFacingEnabled = c.getInt(c.getColumnIndex(CameraTable.COLUMN_IS_DRIVER_FACING_ENABLED)) == 1;
		String newPassword = c.getString(c.getColumnIndex(CameraTable.COLUMN_NEW_PASSWORD));
		boolean isSsidVisible = c.getInt(c.getColumnIndex(CameraTable.COLUMN_IS_SSID_VISIBLE)) == 1;

		// The arguments are passed by position, so their order must match the Camera constructor.
		// saascamera_sid is read back as hostCameraSid.
		return new Camera(cameraSid, vehicleSid , name, model, connectionType, cameraSsid, password, frameRate, lastCommunicationTime, hostCameraSid, isAvailable, isDriverFacingEnabled, newPassword, isSsidVisible);
	}


	/**
	 * Returns ContentValues based on a Camera object
	 * 
	 * @param camera
	 *            Camera object used to fill ContentValues
	 * @return ContentValues
	 */
	private ContentValues buildContentValuesOfCamera(Camera camera) {

		// camera_sid is left out. Inserts therefore get a generated id, and updates keep the row's
		// existing id.
		ContentValues contentValues = new ContentValues();
		contentValues.put(CameraTable.COLUMN_VEHICLE_SID, camera.getVehicleSid());
		contentValues.put(CameraTable.COLUMN_SAAS_SID, camera.getHostCameraSid());
		contentValues.put(CameraTable.COLUMN_NAME, camera.getName());
		// The host model goes into the model column and is read back from it as the Camera's model
		// argument.
		contentValues.put(CameraTable.COLUMN_MODEL, camera.getHostModel()); 
		contentValues.put(CameraTable.COLUMN_CONNECTION_TYPE,camera.getConnectionType());
		contentValues.put(CameraTable.COLUMN_SSID, camera.getSsid());
		contentValues.put(CameraTable.COLUMN_PASSWORD, camera.getPassword());
		contentValues.put(CameraTable.COLUMN_FRAME_RATE, camera.getFrameRate());
		contentValues.put(CameraTable.COLUMN_LAST_COMMUNICATION_TIME, camera.getLastCommunicationTime());
		// Boolean flags are stored as 1 or 0, which the active-camera query and the cursor mapper
		// both rely on.
		contentValues.put(CameraTable.COLUMN_IS_AVAILABLE, camera.isAvailable());
		contentValues.put(CameraTable.COLUMN_IS_DRIVER_FACING_ENABLED, camera.isDriverFacingEnabled());
		contentValues.put(CameraTable.COLUMN_NEW_PASSWORD, camera.getNewPassword());
		contentValues.put(CameraTable.COLUMN_IS_SSID_VISIBLE, camera.getSsidVisibility());
		return contentValues;
	}

	private CameraDelta generateCameraDeltaFromCursor(Cursor c) {
		if (c == null) {
			return null;
		}

		// Each stored long is turned back into a DTDateTime, which pairs the OBC-side time with
		// the camera's time for one ssid.
		String cameraSsid = c.getString(c.getColumnIndex(CameraDeltaTable.COLUMN_SSID));
		DTDateTime time = new DTDateTime(c.getLong(c.getColumnIndex(CameraDeltaTable.COLUMN_TIME)));
		DTDateTime cameraTime = new DTDateTime(c.getLong(c.getColumnIndex(CameraDeltaTable.COLUMN_CAMERA_TIME)));
		return new CameraDelta(cameraSsid, time, cameraTime);
	}


	private ContentValues buildContentValuesOfCameraDelta(CameraDelta delta) {
		ContentValues contentValues = new ContentValues();

		// The OBC time goes into the time column, the one that the latest, earliest, for-time and
		// delete-older-than queries compare against.
		contentValues.put(CameraDeltaTable.COLUMN_SSID, delta.getCameraSsid());
		contentValues.put(CameraDeltaTable.COLUMN_TIME, delta.getObcTime().getTime());
		contentValues.put(CameraDeltaTable.COLUMN_CAMERA_TIME, delta.getCameraTime().getTime());

		return contentValues;
	}


	/**
	 * Generates trigger object from cursor
	 * 
	 * @param c
	 *            Cursor
	 * @return Trigger object
	 */
	private Trigger generateTriggerFromCursor(Cursor c) {
		// Every column is read by name onto a new Trigger. The flags are true only when stored as
		// 1.
		if (c == null) {
			return null;
		}
		Trigger trigger = new Trigger();
		trigger.setEndDateTime(c.getLong(c.getColumnIndex(TriggerTable.COLUMN_END_DATE_TIME)));
		trigger.setEventNumber(c.getLong(c.getColumnIndex(TriggerTable.COLUMN_EVENT_NUMBER)));
		trigger.setIsProcessed(c.getInt(c.getColumnIndex(TriggerTable.COLUMN_IS_PROCESSED)) == 1);
		trigger.setIsScheduled(c.getInt(c.getColumnIndex(TriggerTable.COLUMN_IS_SCHEDULED)) == 1);
		trigger.setSegmentNumber(c.getLong(c.getColumnIndex(TriggerTable.COLUMN_SEGMENT_NUMBER)));
		trigger.setSerialNumber(c.getLong(c.getColumnIndex(TriggerTable.COLUMN_SERIAL_NUMBER)));
		trigger.setStartDateTime(c.getLong(c.getColumnIndex(TriggerTable.COLUMN_START_DATE_TIME)));
		trigger.setTriggerDateTime(c.getLong(c.getColumnIndex(TriggerTable.COLUMN_TRIGGER_DATE_TIME)));
		trigger.setTriggerSid(c.getInt(c.getColumnIndex(TriggerTable.COLUMN_TRIGGER_SID)));
		trigger.setTriggerType(c.getInt(c.getColumnIndex(TriggerTable.COLUMN_TRIGGER_TYPE)));
		trigger.setEventTriggerType(c.getInt(c.getColumnIndex(TriggerTable.COLUMN_EVENT_TRIGGER_TYPE)));
		trigger.setEventTypeVersion(c.getInt(c.getColumnIndex(TriggerTable.COLUMN_EVENT_TYPE_VERSION)));
		trigger.setUserTriggerSid(c.getLong(c.getColumnIndex(TriggerTable.COLUMN_USER_TRIGGER_SID)));
		trigger.setRequestType(c.getInt(c.getColumnIndex(TriggerTable.COLUMN_REQUEST_TYPE)));
		trigger.setCameraSsid(c.getString(c.getColumnIndex(TriggerTable.COLUMN_CAMERA_SSID)));
		trigger.setRequestTime(c.getLong(c.getColumnIndex(TriggerTable.COLUMN_REQUEST_TIME)));
		trigger.setRequestDriverId(c.getString(c.getColumnIndex(TriggerTable.COLUMN_REQUEST_DRIVER_ID)));
		trigger.setScheduledTime((c.getLong(c.getColumnIndex(TriggerTable.COLUMN_SCHEDULED_DATE_TIME))));


		return trigger;
	}

	/**
	 * Returns ContentValues based on a Trigger object
	 * 
	 * @param trigger
	 *            Trigger object used to fill ContentValues
	 * @return ContentValues
	 */
	private ContentValues buildContentValueOfTrigger(Trigger trigger) {
		// Returns null for a null trigger. trigger_sid is excluded, so it is never rewritten on
		// update.
		if(trigger==null){
			return null;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put(TriggerTable.COLUMN_TRIGGER_TYPE, trigger.getTriggerType());
		contentValues.put(TriggerTable.COLUMN_TRIGGER_DATE_TIME, trigger.getTriggerDateTime());
		contentValues.put(TriggerTable.COLUMN_START_DATE_TIME, trigger.getStartDateTime());
		contentValues.put(TriggerTable.COLUMN_END_DATE_TIME, trigger.getEndDateTime());
		contentValues.put(TriggerTable.COLUMN_USER_TRIGGER_SID,	trigger.getUserTriggerSid());
		contentValues.put(TriggerTable.COLUMN_SERIAL_NUMBER, trigger.getSerialNumber());
		contentValues.put(TriggerTable.COLUMN_EVENT_NUMBER, trigger.getEventNumber());
		contentValues.put(TriggerTable.COLUMN_SEGMENT_NUMBER, trigger.getSegmentNumber());
		contentValues.put(TriggerTable.COLUMN_EVENT_TRIGGER_TYPE, trigger.getEventTriggerType());
		contentValues.put(TriggerTable.COLUMN_EVENT_TYPE_VERSION, trigger.getEventTypeVersion());
		contentValues.put(TriggerTable.COLUMN_IS_PROCESSED, trigger.getIsProcessed());
		contentValues.put(TriggerTable.COLUMN_IS_SCHEDULED, trigger.getIsScheduled());
		contentValues.put(TriggerTable.COLUMN_SCHEDULED_DATE_TIME, trigger.getScheduledTime());
		contentValues.put(TriggerTable.COLUMN_REQUEST_TYPE, trigger.getRequestType());
		contentValues.put(TriggerTable.COLUMN_REQUEST_TIME, trigger.getRequestTime());
		contentValues.put(TriggerTable.COLUMN_CAMERA_SSID, trigger.getCameraSsid());
		contentValues.put(TriggerTable.COLUMN_REQUEST_DRIVER_ID, trigger.getRequestDriverId());

		return contentValues;
	}

	/**
	 * Generates Video object from cursor
	 * 
	 * @param c
	 *            Cursor
	 * @return Video object
	 */
	private Video generateVideoFromCursor(Cursor c) {
		if (c == null) {
			return null;
		}

		// Maps one full video row to a Video through its constructor, in positional order. The
		// status integer is kept as it is stored.
		long videoSid = c.getLong(c.getColumnIndex(VideoTable.COLUMN_VIDEO_SID));
		long triggerSid = c.getLong(c.getColumnIndex(VideoTable.COLUMN_TRIGGER_SID));
		long serialNumber = c.getLong(c.getColumnIndex(VideoTable.COLUMN_SERIAL_NUMBER));
		String ssid = c.getString(c.getColumnIndex(VideoTable.COLUMN_SSID));
		String name = c.getString(c.getColumnIndex(VideoTable.COLUMN_NAME));
		String remotePath = c.getString(c.getColumnIndex(VideoTable.COLUMN_REMOTE_PATH));
		long startDateTime = c.getLong(c.getColumnIndex(VideoTable.COLUMN_START_DATE_TIME));
		long endDateTime = c.getLong(c.getColumnIndex(VideoTable.COLUMN_END_DATE_TIME));
		long duration = c.getLong(c.getColumnIndex(VideoTable.COLUMN_DURATION));
		int status = c.getInt(c.getColumnIndex(VideoTable.COLUMN_STATUS));
		String localPath = c.getString(c.getColumnIndex(VideoTable.COLUMN_LOCAL_PATH));
		int retryCount = c.getInt(c.getColumnIndex(VideoTable.COLUMN_RETRY_COUNT));

		return new Video(videoSid, triggerSid, serialNumber, ssid, name, remotePath, startDateTime, endDateTime, duration, status, localPath, retryCount);
	}


	/**
	 * Returns ContentValues based on a Video object
	 * 
	 * @param video
	 *            Video object used to fill ContentValues
	 * @return ContentValues
	 */
	private ContentValues buildContentValuesOfVideo(Video video) {

		// video_sid is excluded so that AUTOINCREMENT assigns it on insert and updates select by
		// it. Every other column, including status and retry_count, comes from the Video.
		ContentValues contentValues = new ContentValues();
		contentValues.put(VideoTable.COLUMN_TRIGGER_SID,video.getTriggerSid());
		contentValues.put(VideoTable.COLUMN_SERIAL_NUMBER,video.getSerialNumber());
		contentValues.put(VideoTable.COLUMN_SSID, video.getSsid());
		contentValues.put(VideoTable.COLUMN_NAME, video.getName());
		contentValues.put(VideoTable.COLUMN_REMOTE_PATH, video.getRemotePath()); 
		contentValues.put(VideoTable.COLUMN_START_DATE_TIME,video.getStartDateTime()); 
		contentValues.put(VideoTable.COLUMN_END_DATE_TIME, video.getEndDateTime()); 
		contentValues.put(VideoTable.COLUMN_DURATION, video.getDuration());
		contentValues.put(VideoTable.COLUMN_STATUS, video.getStatus());
		contentValues.put(VideoTable.COLUMN_LOCAL_PATH, video.getLocalPath());
		contentValues.put(VideoTable.COLUMN_RETRY_COUNT, video.getRetryCount());
		return contentValues;
	}


	// *********************************************************************************
	// SQL Table Objects

	private static class TriggerTable {

		/**
		 * Schema for triggers. trigger_sid is the AUTOINCREMENT key that the video and log tables
		 * store as plain integers.
		 */
		private static final String TABLE_NAME = "video_trigger";
		private static final String COLUMN_TRIGGER_SID = "trigger_sid";
		private static final String COLUMN_TRIGGER_TYPE = "trigger_type";
		private static final String COLUMN_TRIGGER_DATE_TIME = "trigger_date_time";
		private static final String COLUMN_START_DATE_TIME = "start_date_time";
		private static final String COLUMN_END_DATE_TIME = "end_date_time";
		private static final String COLUMN_USER_TRIGGER_SID = "user_trigger_sid";
		private static final String COLUMN_SERIAL_NUMBER = "rt_serial_number";
		private static final String COLUMN_EVENT_NUMBER = "rt_event_number";
		private static final String COLUMN_SEGMENT_NUMBER = "rt_segment_number";
		private static final String COLUMN_EVENT_TRIGGER_TYPE = "event_trigger_type";
		private static final String COLUMN_EVENT_TYPE_VERSION = "event_type_version";
		private static final String COLUMN_REQUEST_TYPE = "request_type";
		private static final String COLUMN_REQUEST_TIME = "request_time";
		private static final String COLUMN_CAMERA_SSID = "camera_ssid";
		private static final String COLUMN_REQUEST_DRIVER_ID = "driver_id";
		private static final String COLUMN_IS_PROCESSED = "is_processed";
		private static final String COLUMN_IS_SCHEDULED = "is_scheduled";
		private static final String COLUMN_SCHEDULED_DATE_TIME = "scheduled_date_time";

		/**
		 * Selection on the primary key, shared by the trigger update, delete and lookup methods.
		 */
		private static final String GET_VIDEO_TRIGGER_BY_SID_SELECTION = COLUMN_TRIGGER_SID + " = ?";

		/**
		 * BOOLEAN columns hold 1 or 0 as written by ContentValues. AUTOINCREMENT keeps ids from
		 * deleted triggers from being handed out again.
		 */
		private static final String CREATE_TABLE_SQL = 
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
						+ COLUMN_TRIGGER_SID + " INTEGER" + " PRIMARY KEY AUTOINCREMENT"
						+ ", " + COLUMN_TRIGGER_TYPE + " INTEGER"
						+ ", " + COLUMN_TRIGGER_DATE_TIME + " INTEGER"
						+ ", " + COLUMN_START_DATE_TIME + " INTEGER"
						+ ", " + COLUMN_END_DATE_TIME + " INTEGER"
						+ ", " + COLUMN_USER_TRIGGER_SID + " INTEGER"
						+ ", " + COLUMN_SERIAL_NUMBER + " INTEGER"
						+ ", " + COLUMN_EVENT_NUMBER + " INTEGER"
						+ ", " + COLUMN_SEGMENT_NUMBER + " INTEGER"
						+ ", " + COLUMN_EVENT_TRIGGER_TYPE + " INTEGER"
						+ ", " + COLUMN_EVENT_TYPE_VERSION + " INTEGER"
						+ ", " + COLUMN_SCHEDULED_DATE_TIME + " INTEGER"
						+ ", " + COLUMN_IS_PROCESSED + " BOOLEAN"
						+ ", " + COLUMN_IS_SCHEDULED + " BOOLEAN"
						+ ", " + COLUMN_REQUEST_TYPE+ " INTEGER"
						+ ", " + COLUMN_REQUEST_TIME+ " INTEGER"
						+ ", " + COLUMN_REQUEST_DRIVER_ID+ " TEXT"
						+ ", " + COLUMN_CAMERA_SSID+ " TEXT"
						+ ");";

	}

	private static class VideoTable {

		/**
		 * Schema for video clips. status holds FileUploadStatus values, and serial_number is used
		 * to limit the missed and failed lookups to the linked OBC.
		 */
		private static final String TABLE_NAME = "video_video";
		private static final String COLUMN_VIDEO_SID = "video_sid";
		private static final String COLUMN_TRIGGER_SID = "trigger_sid";
		private static final String COLUMN_SERIAL_NUMBER = "serial_number";
		private static final String COLUMN_SSID = "ssid";
		private static final String COLUMN_NAME = "name";
		private static final String COLUMN_REMOTE_PATH = "remote_path";
		private static final String COLUMN_START_DATE_TIME = "start_date_time";
		private static final String COLUMN_END_DATE_TIME = "end_date_time";
		private static final String COLUMN_DURATION = "duration";
		private static final String COLUMN_STATUS = "status";
		private static final String COLUMN_LOCAL_PATH = "local_path";
		private static final String COLUMN_RETRY_COUNT = "retry_count";

		/**
		 * retry_count defaults to 0. buildContentValuesOfVideo always writes the column
		 * explicitly, so the default applies only to rows inserted some other way.
		 */
		private static final String CREATE_TABLE_SQL = 
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
						+ COLUMN_VIDEO_SID + " INTEGER" + " PRIMARY KEY AUTOINCREMENT"
						+ ", " + COLUMN_TRIGGER_SID + " INTEGER"
						+ ", " + COLUMN_SERIAL_NUMBER + " INTEGER"
						+ ", " + COLUMN_SSID + " TEXT"
						+ ", " + COLUMN_NAME + " TEXT"
						+ ", " + COLUMN_REMOTE_PATH + " TEXT"
						+ ", " + COLUMN_START_DATE_TIME + " INTEGER"
						+ ", " + COLUMN_END_DATE_TIME + " INTEGER"
						+ ", " + COLUMN_DURATION + " INTEGER"
						+ ", " + COLUMN_STATUS + " INTEGER"
						+ ", " + COLUMN_LOCAL_PATH + " TEXT"
						+ ", " + COLUMN_RETRY_COUNT + " INTEGER DEFAULT (0) "
						+ ");";
	}

	private static class CameraTable {

		/**
		 * Schema for cameras, keyed by an AUTOINCREMENT camera_sid. ssid is the field that the
		 * ssid lookups match on.
		 */
		private static final String TABLE_NAME = "video_camera";
		private static final String COLUMN_SID = "camera_sid";
		private static final String COLUMN_VEHICLE_SID = "vehicle_sid";
		private static final String COLUMN_NAME = "name";
		private static final String COLUMN_MODEL = "model";
		private static final String COLUMN_CONNECTION_TYPE = "connection_type";
		private static final String COLUMN_SSID = "ssid";
		private static final String COLUMN_PASSWORD = "password";
		private static final String COLUMN_FRAME_RATE = "frame_rate";
		private static final String COLUMN_SAAS_SID = "saascamera_sid";
		private static final String COLUMN_LAST_COMMUNICATION_TIME = "last_communication_time";
		private static final String COLUMN_IS_AVAILABLE = "is_available";
		private static final String COLUMN_IS_DRIVER_FACING_ENABLED = "is_driver_facing_enabled";
		private static final String COLUMN_NEW_PASSWORD = "new_password";
		private static final String COLUMN_IS_SSID_VISIBLE = "is_ssid_visible";

		/**
		 * Selection on camera_sid, shared by the camera get, update and delete by sid.
		 */
		private static final String GET_VIDEO_CAMERA_BY_SID_SELECTION = COLUMN_SID + " = ?";

		private static final String CREATE_TABLE_SQL = 
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
						+ COLUMN_SID + " INTEGER" + " PRIMARY KEY AUTOINCREMENT"
						+ ", " + COLUMN_VEHICLE_SID + " INTEGER "
						+ ", " + COLUMN_NAME + " TEXT"
						+ ", " + COLUMN_MODEL + " TEXT"
						+ ", " + COLUMN_CONNECTION_TYPE + " TEXT"
						+ ", " + COLUMN_SSID + " TEXT"
						+ ", " + COLUMN_PASSWORD + " TEXT"
						+ ", " + COLUMN_FRAME_RATE + " INTEGER"
						+ ", " + COLUMN_SAAS_SID + " INTEGER"
						+ ", " + COLUMN_LAST_COMMUNICATION_TIME + " INTEGER"
						+ ", " + COLUMN_IS_AVAILABLE + " BOOLEAN"
						+ ", " + COLUMN_IS_DRIVER_FACING_ENABLED + " BOOLEAN"
						+ ", " + COLUMN_NEW_PASSWORD + " TEXT"
						+ ", " + COLUMN_IS_SSID_VISIBLE+ " BOOLEAN"
						+ ");";
	}

	/**
	 * Has no primary key, so duplicate ssid and time pairs can coexist, and the latest, earliest
	 * and for-time lookups just take the first row of their sort order.
	 */
	private static class CameraDeltaTable {
		private static final String TABLE_NAME = "video_camera_delta";
		private static final String COLUMN_SSID = "ssid";
		private static final String COLUMN_TIME = "time";
		private static final String COLUMN_CAMERA_TIME = "camera_time";

		private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
				+ COLUMN_SSID + " TEXT"
				+ ", " + COLUMN_TIME + " INTEGER"
				+ ", " + COLUMN_CAMERA_TIME + " INTEGER"
				+ ");";
	}

	private static class VideoLogTable{

		private static final String TABLE_NAME = "video_log";
		private static final String COLUMN_LOG_SID = "log_sid";
		private static final String COLUMN_TRIGGER_SID = "trigger_sid";
		private static final String COLUMN_LOG_VALUE = "log_value";
		private static final String COLUMN_IS_PRINTED = "is_printed";

		/**
		 * Uses <= so that one update marks a whole range of log ids as printed.
		 */
		private static final String GET_VIDEO_LOG_LESS_THAN_SELECTION = COLUMN_LOG_SID + " <= ?";

		/**
		 * The AUTOINCREMENT log_sid rises with each insert, which is what the range update in
		 * updateVideoLogsAsPrinted depends on.
		 */
		private static final String CREATE_TABLE_SQL = 
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
						+ COLUMN_LOG_SID + " INTEGER" + " PRIMARY KEY AUTOINCREMENT"
						+ ", " + COLUMN_TRIGGER_SID + " INTEGER"
						+ ", " + COLUMN_LOG_VALUE + " TEXT"
						+ ", " + COLUMN_IS_PRINTED + " BOOLEAN "
						+ ");";
	}
}
