package com.pelrarel.ignition.application.trip.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class manages database operation for Trips and custom activities.
 */

public class TripDatabaseHelper
{
    private static final String LOG_TAG = "TripDatabaseHelper";
    
    //trip table
    public static final String TRIP_TABLE_NAME                  ="trip_table";
    private static final String TRIP_TABLE_COLUMN_DRIVERID      = "DriverId";
    private static final String TRIP_TABLE_COLUMN_DATA          = "Data";
    private static final String TRIP_TABLE_COLUMN_SID           = "Sid";     
    private static final String TRIP_TABLE_COLUMN_STATUS        = "Status";
    private static final String TRIP_TABLE_COLUMN_TRIPID        = "TripId";
    private static final String TRIP_TABLE_COLUMN_GROUP_TYPE    ="goupType";
    private static final String TRIP_TABLE_COLUMN_LAST_STATUS_TIME	= "LastStatusTime";

    public static final String CUSTOM_ACTIVITY_TABLE_NAME = "custom_activity_table";
    private static final String CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID = "CustomActivitySID";
    private static final String CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_NAME = "CustomActivityName";
    private static final String CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_DATA = "CustomActivityData";
    private static final String CUSTOM_ACTIVITY_TABLE_COLUMN_MARK_FOR_DELETE = "MarkForDelete";

    private SQLiteOpenHelper mDbHelper;   
    
    private static TripDatabaseHelper mInstance;
    
    private static final String CREATE_TRIP_TABLE_SQL = 
    	"CREATE TABLE IF NOT EXISTS " + TRIP_TABLE_NAME +" ("+
    	TRIP_TABLE_COLUMN_SID + " TEXT PRIMARY KEY, " + 
    	TRIP_TABLE_COLUMN_DRIVERID + " TEXT, " +
    	TRIP_TABLE_COLUMN_TRIPID + " TEXT, " +
    	TRIP_TABLE_COLUMN_STATUS + " INTEGER, " + 
    	TRIP_TABLE_COLUMN_DATA + " BLOB, " +
    	TRIP_TABLE_COLUMN_GROUP_TYPE + " INTEGER, " +
    	TRIP_TABLE_COLUMN_LAST_STATUS_TIME + " INTEGER);";
    
    private static final String CREATE_CUSTOM_ACTIVITY_TABLE_SQL = 
        	"CREATE TABLE IF NOT EXISTS " + CUSTOM_ACTIVITY_TABLE_NAME +" ( "+
        	CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID + " INTEGER PRIMARY KEY, " + 
        	CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_NAME + " TEXT, " + 
        	CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_DATA + " BLOB, " +
        	CUSTOM_ACTIVITY_TABLE_COLUMN_MARK_FOR_DELETE + " BOOLEAN);";

    private static final String GET_TRIP_BY_ID_SELECTION = 
        TRIP_TABLE_COLUMN_SID + " = ? AND " + TRIP_TABLE_COLUMN_DRIVERID + " = ?";

    /**
     * Queued trips are status 2 or 5 with group type 2, scoped to one driver.
     */
    private static final String GET_QUEUED_TRIPS_BY_STATUS_SELECTION = 
            TRIP_TABLE_COLUMN_DRIVERID + " = ? AND ("
            + TRIP_TABLE_COLUMN_STATUS+" = 2"
            +" OR "+TRIP_TABLE_COLUMN_STATUS+" = 5"
            + ") AND " + TRIP_TABLE_COLUMN_GROUP_TYPE + " = 2";

    /**
     * Unlike the driver-scoped query below, this selection matches any driver and leaves out
     * status 6.
     */
    private static final String GET_CURRENT_NOT_COMPLETED_TRIPS =
            TRIP_TABLE_COLUMN_STATUS+" IN (3"
            +" , 5"
            +") AND " + TRIP_TABLE_COLUMN_GROUP_TYPE + " = 1";

    /**
     * Current trips are status 3, 5 or 6 with group type 1; the caller takes the newest by
     * LastStatusTime.
     */
    private static final String GET_CURRENT_TRIPS_BY_STATUS_SELECTION = 
        TRIP_TABLE_COLUMN_DRIVERID + " = ? AND "+TRIP_TABLE_COLUMN_STATUS+" IN (3"
        +" , 6"
        +" , 5"
        +") AND " + TRIP_TABLE_COLUMN_GROUP_TYPE + " = 1";

    /**
     * No driver or group-type filter, so this spans every driver's trips in the table.
     */
    private static final String GET_COMPLETED_SUSPENDED_OR_INPROGRESS_TRIPS =
        TRIP_TABLE_COLUMN_STATUS+" IN (6"
        +" , 3"
        +" , 5"
        +")";	

    /**
     * MarkForDelete is bound as "0", matching how the boolean column is stored, so only live
     * activities are matched.
     */
    private static final String GET_CUSTOM_ACTIVITY_BY_ACTIVITY_NAME = CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_NAME+" = ?"+
        " AND " + CUSTOM_ACTIVITY_TABLE_COLUMN_MARK_FOR_DELETE+" = ?";


    protected TripDatabaseHelper()
    {
        mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
    }

    /**
     * 
     * get instance of TripDatabaseHelper
     */
    public static TripDatabaseHelper getInstance()
    {
        // Lazy creation without synchronization; two threads calling first at the same time may
        // each build an instance.
        if (mInstance == null)
            mInstance = new TripDatabaseHelper();

        return mInstance;
    }

    /**
     * when onCreate() get called, create our tables.
     * @param db
     */
    public void onCreate(SQLiteDatabase db){
        db.execSQL(CREATE_TRIP_TABLE_SQL);
        db.execSQL(CREATE_CUSTOM_ACTIVITY_TABLE_SQL);        
    }

    /**
     * Drop the trip and custom activity tables.
     * @param db
     */
    public void dropStorage(SQLiteDatabase db) {
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", TRIP_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", CUSTOM_ACTIVITY_TABLE_NAME));
    }

    /**
     * save one Route to DB
     * <p>
     * 
     * @param trip
     * @return the row ID of your inserted trip, or -1 if an error occurs.
     */
    public long save(ITripDetail trip)
    {
        long sid = -1;
        if(trip == null){
            return sid;
        }
        setLocalTripStopData(trip);
        try
        {
        	ContentValues values = buildContentValueOfTrip(trip);
            sid = mDbHelper.getWritableDatabase().insert(TRIP_TABLE_NAME, null, values);
        }
        catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Save trip detail into database failed!", e);
            e.printStackTrace();
        }
        return sid;
    }

    /**
     * save Routes to DB
     * <p>
     * 
     * @param trips
     * @return the number of trips that saved successfully, or -1 if there are no trips
     */
    public long save(List<ITripDetail> trips)
    {
        long count = 0;
        if(trips == null || trips.isEmpty())
            return -1;

        SQLiteDatabase db = null;
        try
        {
            db = mDbHelper.getWritableDatabase();
            // All inserts share one transaction; if any insert throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back every row, although count still reports the
            // inserts done before the failure.
            db.beginTransaction();
            for(ITripDetail trip : trips){
                // Stops and activities get their back-references and 1-based activity sequence
                // before serialization, so the blob carries them.
                setLocalTripStopData(trip);

                ContentValues values = buildContentValueOfTrip(trip);
                // insert returns -1 for a rejected row such as a duplicate Sid primary key; that
                // row is skipped and the loop continues.
                long sid = db.insert(TRIP_TABLE_NAME, null, values);

                if(sid != -1){
                    count++;
                }
            }
            db.setTransactionSuccessful();
        }catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Save trip detail into database failed!", e);
            e.printStackTrace();
        }finally{
            if(db != null)
                db.endTransaction();
        }
        return count;
    }
    
    /**
     * delete all trips by driver id.
     * <p>
     * 
     * @param driverId
     * @return the number of delete trips
     */
    public int deleteTripsByDriverId(String driverId){
        if(StringUtils.isEmpty(driverId)){
            return 0;
        }
        int count = 0;
        
        try
        {
            count = mDbHelper.getWritableDatabase().delete(TRIP_TABLE_NAME, 
                                                           TRIP_TABLE_COLUMN_DRIVERID + " = ?", 
                                                           new String[]{ driverId });
        }
        catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "deleteTripsByDriverId:" + driverId + " failed!", e);
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Updates trip in DB using the trip's driver ID.
     * 
     * @param trip
     * @return Row number of updated rows, or 0 if the trip cannot be found or an error occurs
     */
    public int update(ITripDetail trip){
        
        return update(trip.getDriverId(), trip);
    }

    /**
     * Updates the trip for the driver
     *
     * @param driverId ID of driver whose trip will be updated
     * @param aTrip trip to be saved to DB
     * @return Row number of updated rows, or 0 if the trip cannot be found or an error occurs
     */
    public int update(String driverId, ITripDetail aTrip) {
        
        int count = 0;
        if(StringUtils.isEmpty(driverId) || aTrip == null)
            return count;
        
        String tripID = aTrip.getID();

        //update
        try
        {
        	ContentValues values = buildContentValueOfTrip(aTrip);
			count = mDbHelper.getWritableDatabase().update(TRIP_TABLE_NAME, 
					values, 
					GET_TRIP_BY_ID_SELECTION, 
					new String[] { tripID, driverId.toLowerCase() });

        }
        catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, 
                    "update trip [driverId:" + driverId + ", tripSid:" + tripID + "] failed!", e);
            e.printStackTrace();
        }
        //it only support to update one route every time.
        return count;
    }

    /**
     * delete one Route from DB
     * <p>
     * 
     * @param routeID
     * @return Row number of deleted rows, or 0 if the route cannot be found or an error occurs
     */
    public int delete(String routeID)
    {   
        int count = 0;
          
        // Uses the logged-in driver, so routes of other drivers are never deleted here.
        String driverId = LoginApplication.getInstance().getDriverId();
        try
        {
            count = mDbHelper.getWritableDatabase().delete(TRIP_TABLE_NAME, 
                    GET_TRIP_BY_ID_SELECTION, 
                    new String[] { routeID, driverId.toLowerCase() });

        }
        catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, 
                    "delete trip [driverId:" + driverId + ", tripId:" + routeID + "] failed!", e);
            e.printStackTrace();
        }

        return count;
    }

    /**
     * delete routes from DB
     * <p>
     * 
     * @param routeIds
     * @return Row number of deleted rows
     */
    public int delete(List<String> routeIds)
    {
        int count = 0;

        if(routeIds == null || routeIds.isEmpty())
            return count;

        try
        {            
            StringBuilder builder = new StringBuilder("delete from ");
            builder.append(TRIP_TABLE_NAME);
            builder.append(" where ");
            builder.append(TRIP_TABLE_COLUMN_SID);
            builder.append(" in (");
            
            // one bound placeholder per route id
            for (int i = 0; i < routeIds.size(); i++){
                builder.append("?");
                builder.append(" , ");
            }
            // Replaces the trailing " , " (three characters) with the closing parenthesis; for two
            // ids the text becomes "... in (? , ?)".
            builder.replace(builder.length()-3, builder.length(), ")");

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // Each id is bound to one placeholder, so the id count must stay within SQLite's
            // bound-parameter limit.
            db.execSQL(builder.toString(), routeIds.toArray());  
            
            // execSQL returns no row count, so this is the number of ids requested, not the number
            // actually deleted.
            count = routeIds.size();
        }
        catch (Exception e)
        {   
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "delete trips [" + routeIds + "] failed!", e);
            e.printStackTrace();
        }

        return count;
    }

    /**
     * get the trip detail of the logged in driver by trip id.
     * 
     * @param tripId 
     * @return trip detail that matches the given sid and driver id, else null if no match is found.
     */
    public ITripDetail getTripById(String tripId)
    {
        // The application id selects the login application; a null result ends the lookup with
        // null instead of throwing.
        LoginApplication loginApp = (LoginApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN);
        if (loginApp == null)
        {
        	Logger.get().e(LOG_TAG, "loginApp is null");
        	return null ;
        }
        return  getTripById(loginApp.getDriverId(), tripId);
    	
    }

    /**
     * get the trip detail by driver Id and trip id.
     * 
     * @param driverId 
     * @param tripId 
     * @return trip detail that matches the given sid and driver id, else null if no match is found.
     */
    public ITripDetail getTripById(String driverId, String tripId)
    {
        if(StringUtils.isEmpty(driverId) || StringUtils.isEmpty(tripId))
        {
        	Logger.get().d(LOG_TAG, String.format(Locale.US, "driverId=%1$s, tripId=%2$s", 
				StringUtils.notNullStr(driverId),
				StringUtils.notNullStr(tripId)));
            return null;
        }
        
        ITripDetail trip = null;
        Cursor cursor= null;
        try
        {
            cursor = mDbHelper.getReadableDatabase().query(TRIP_TABLE_NAME, 
                    null, 
                    GET_TRIP_BY_ID_SELECTION, 
                    new String[] { tripId, driverId.toLowerCase() }, 
                    null, 
                    null, 
                    null);

            if(cursor.moveToFirst()){
                trip = generateTripDetailFromCursor(cursor);
            }
        }
        catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "getTripById:" + tripId + " failed!", e);
            e.printStackTrace();
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
        return trip;
    }

    /**
     * get the routes with the specified driverId
     * 
     * @param driverId 
     * 
     * @return the routes of the driver
     */
    public List<ITripDetail> getRoutesByDriverId(String driverId){
        
        List<ITripDetail> trips = new ArrayList<ITripDetail>();
        
        if (StringUtils.isEmpty(driverId))
        {
        	return trips ;
        }
        
        Cursor cursor= null;
        try
        {
            cursor = mDbHelper.getReadableDatabase().query(TRIP_TABLE_NAME, 
                    null, 
                    TRIP_TABLE_COLUMN_DRIVERID + " = ?", 
                    new String[] { driverId.toLowerCase() }, 
                    null, 
                    null, 
                    null);

            while (cursor.moveToNext())
            {
                trips.add(generateTripDetailFromCursor(cursor));            
            }
        }
        catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, 
                    "getQueuedTripDetail [driverId:" + driverId + "] failed!", e);
            e.printStackTrace();
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
        return trips;
        
    }
    
    /**
     * get the queued trips of the logged in driver
     * 
     * @return the queued trip details of a driver
     */
    
    public List<ITripDetail> getQueuedTripDetail(){
        LoginApplication loginApp = (LoginApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN);
        // Unlike getTripById(String), there is no null check on the login application here.
        return getQueuedTripDetail(loginApp.getDriverId());
    }

    /**
     * get the queued trips with the specified driverId
     * 
     * @param driverId 
     * 
     * @return the queued trip details of a driver
     */
    public List<ITripDetail> getQueuedTripDetail(String driverId){
        List<ITripDetail> trips = new ArrayList<ITripDetail>();
        
        if (StringUtils.isEmpty(driverId))
        {
        	return trips ;
        }
        
        Cursor cursor= null;
        try
        {
            cursor = mDbHelper.getReadableDatabase().query(TRIP_TABLE_NAME, 
                    null, 
                    GET_QUEUED_TRIPS_BY_STATUS_SELECTION, 
                    new String[] { driverId.toLowerCase() }, 
                    null, 
                    null, 
                    null);

            while (cursor.moveToNext())
            {
                trips.add(generateTripDetailFromCursor(cursor));            
            }
        }
        catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, 
                    "getQueuedTripDetail [driverId:" + driverId + "] failed!", e);
            e.printStackTrace();
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
                
        return trips;
    }
    
    /**
     * get the started trip
     * 
     * 
     * @return the started trip
     */
    public ITripDetail getCurrentTripDetail(){
        LoginApplication loginApp = (LoginApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN);
        return getCurrentTripDetail(loginApp.getDriverId());
    }

    /**
     * get the started trip for a given driverId
     * 
     * @param driverId 
     * @return the started trip
     */
    public ITripDetail getCurrentTripDetail(String driverId){

        if (StringUtils.isEmpty(driverId))
            return null;

        ITripDetail trip = null;

        Cursor cursor= null;
        try
        {
            cursor = mDbHelper.getReadableDatabase().query(TRIP_TABLE_NAME, 
                    null, 
                    GET_CURRENT_TRIPS_BY_STATUS_SELECTION, 
                    new String[] { driverId.toLowerCase() },
                    null,
                    null, 
                    TRIP_TABLE_COLUMN_LAST_STATUS_TIME + " DESC");

            if(cursor.moveToFirst()){
                trip = generateTripDetailFromCursor(cursor);
            }

        }
        catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, 
                    "getCurrentTripDetail [driverId:" + driverId + "] failed!", e);
            e.printStackTrace();
        }
        finally{
            if(cursor != null)
                cursor.close();
        }

        return trip; 
    }

    /**
     * Changes the status of a trip in the database.
     * @param trip trip to be updated
     * @param aStatus new status for the trip
     * @return indication if the update succeeded
     */
    public boolean updateRoutetatus(ITripDetail trip, byte aStatus)
    {
        if(trip == null)
            return false;

        // All the update helpers below reload the stored trip and change that copy, so fields of
        // the passed-in trip other than its id are ignored unless copied over explicitly.
        ITripDetail oldTrip = getTripById(trip.getID());
        if (oldTrip == null)
        	return false;
        
        oldTrip.setStatus(aStatus);
        // update returns the number of rows changed; exactly one row means the Sid and driver pair
        // matched.
        if (update(oldTrip) == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Changes the status of a stop in a trip in the database.
     * @param trip trip to be updated
     * @param aStopDetail the stop to be updated
     * @param aNewStopStatus new status for the stop
     * @return indication if the stop succeeded
     */
    public boolean updateStopStatus(ITripDetail trip, IStopDetail aStopDetail, byte aNewStopStatus)
    {
        if(trip == null || aStopDetail == null)
            return false;

        ITripDetail oldTrip = getTripById(trip.getID());
        if (oldTrip == null)
        	return false;
        
        IStopDetail theStop = oldTrip.getStopByUUID(aStopDetail.getUnplannedUUID());
        // A stop already in the requested status is left alone and the method returns false.
        if (theStop != null && theStop.getStatus() != aNewStopStatus)
        {
            //Update arrival and/or departure time
            theStop.setActualArrivalTime(aStopDetail.getActualArrivalTime());
            theStop.setActualDepartureTime(aStopDetail.getActualDepartureTime());
            
            //Update the status of the stop
            theStop.setStopStatus(aNewStopStatus);
            
            Logger.get().v(LOG_TAG, "updateStopStatus(): Changing status in DB for stop name: " 
            			+ aStopDetail.getStopName() + ", Site ID: "+aStopDetail.getSiteID());

            // Update stop's driver and vehicle information to reflect app state.
            TripApplication trpApp = TripApplication.getInstance();
            // Driver and vehicle data on the stop are refreshed from the current app state before
            // the trip is written back.
            trpApp.updateStopDriverVehicleInfo(theStop);

            if (update(oldTrip) == 1)
            {
                return true;
            }
        }
        
        return false;

    }

    /**
     * Changes the stop information in a trip in the database.
     * @param trip trip to be updated
     * @param aStopDetail new information for the stop
     * @return indication if the stop succeeded
     */
    public boolean updateStopInfo(ITripDetail trip, IStopDetail aStopDetail)
    {
        if(trip == null || aStopDetail == null)
            return false;

        ITripDetail oldTrip = getTripById(trip.getID());
        if (oldTrip == null)
        	return false;
        
        //Replace the stop information
        IStopDetail theStop = oldTrip.getStopByUUID(aStopDetail.getUnplannedUUID());
        // A stop not found by UUID is added as an unplanned stop; otherwise the stored stop is
        // overwritten in place.
        if (theStop == null)
        {
            oldTrip.addUnplannedStop(aStopDetail);
        }
        else	//Stop already exists
        {
        	theStop.copyFrom(aStopDetail);
        }

        if (update(oldTrip) == 1)
        {
            return true;
        }
        return false;

    }

    /**
     * Update the actual SID of the activity.
     * @param driverId is the driver ID
     * @param actualSid is the actual SID to be saved
     * @param isPlannedActivity is the flag to indicate whether the activity is planned (its id is a SID) or not
     * @param activityId is the activity UUID for unplanned activity or the activity SID for planned activity
     * @param stopUuId is the UUID of the stop the activity belongs to
     * @param tripId is the planned trip ID the activity belongs to
     * @return indication if the activity was updated successfully
     */
    public boolean updateActivityActualSid(String driverId, long actualSid, boolean isPlannedActivity, String activityId, String stopUuId, String tripId)
    {
        if (StringUtils.isEmpty(stopUuId) || StringUtils.isEmpty(tripId) || StringUtils.isEmpty(activityId))
        {
        	return false;
        }
        
        ITripDetail oldTrip = getTripById(driverId, tripId);
        if (oldTrip == null)
        	return false;
        
        //Find the stop
        IStopDetail aStop = oldTrip.getStopByUUID( stopUuId);
        if (aStop == null)
        {
            return false;
        }
        
        //Find the activity
        IActivityDetail anActivity = aStop.getActivityById(activityId, isPlannedActivity);
        if (anActivity == null)
        {
        	return false;
        }
        
        //Update the actual SID
        anActivity.setActualSID(actualSid);
        
        if (update(oldTrip) == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Adds an activity to a stop in the database.
     * @param trip trip to be updated 
     * @param aStopDetail for which the activity will be added
     * @param anActivity activity to be added to the stop
     * @return indication if the stop succeeded
     */
    public boolean addActivityToStop(ITripDetail trip, IStopDetail aStopDetail, IActivityDetail anActivity)
    {
        if(trip == null || aStopDetail == null || anActivity == null)
            return false;

        ITripDetail oldTrip = getTripById(trip.getID());
        if (oldTrip == null)
        	return false;
        
        //Find the stop
        IStopDetail theStop = oldTrip.getStopByUUID( aStopDetail.getUnplannedUUID());
        if (theStop == null)
        {
            return false;
        }
        
        //Add the activity
        theStop.addActivity(anActivity);
        
        if (update(oldTrip) == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Add a new stop to a trip in the database.
     * @param trip trip to be updated
     * @param newStop new stop to be added to the trip
     * @return indication if adding stop succeeded
     */
    public boolean addStopToRoute(ITripDetail trip, IStopDetail newStop)
    {
        if(trip == null || newStop == null)
            return false;

        ITripDetail oldTrip = getTripById(trip.getID());
        if (oldTrip == null)
        	return false;

        //Add the stop
        oldTrip.addUnplannedStop(newStop);
        // Redone after adding the stop so the new stop and its activities carry back-references
        // and sequences in the blob.
        setLocalTripStopData(oldTrip);

        if (update(oldTrip) == 1)
        {
            return true;
        }
        return false;

    }

    /**
     * Update an activity with actual SID set, before merging if actual SID doesn't exist and the client's DB record has value set for it, make it still exists.
     * @param activity The activity to be updated
     * @param stop The stop which contains the activity
     * @param trip The trip which conatins the stop
     * @return If the update is successful, return true, else return false
     */
    public boolean updateActivityWithCheckActualSid(IActivityDetail activity, IStopDetail stop, ITripDetail trip)
    {
        if(activity == null || stop == null || trip == null)
            return false;
        
        ITripDetail oldTrip = getTripById(trip.getID());
        if (oldTrip == null)
        	return false;
        
        //Find the stop
        IStopDetail stopToUpdate = oldTrip.getStopByUUID( stop.getUnplannedUUID());
        if (stopToUpdate == null)
        {
            return false;
        }
        
        //Find the activity
        IActivityDetail activityToUpdate = null;
        // Unplanned activities are matched by UUID, planned ones by SID.
        if(activity.isUnPlannedActivity())
        	activityToUpdate = stopToUpdate.getActivityByUUID(activity.getActivityUUID());
        else
        	activityToUpdate = stopToUpdate.getActivityBySID(activity.getSID());
        
        if(activityToUpdate == null)
        	return false;
        
        // Keeps an actual SID already stored when the incoming activity has none, so the copy
        // below cannot clear it.
        if (activityToUpdate.haveActualSid() && !activity.haveActualSid())
        	activity.setActualSID(activityToUpdate.getActualSID());
        activityToUpdate.copyFromWithoutStop(activity);

        if (update(oldTrip) == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Update an activity.
     * @param activity The activity to be updated
     * @param stop The stop which contains the activity
     * @param trip The trip which conatins the stop
     * @return If the update is successful, return true, else return false
     */
    public boolean updateActivity(ActivityDetail activity, StopDetail stop, TripDetail trip)
    {
        if(activity == null || stop == null || trip == null)
            return false;
        
        ITripDetail oldTrip = getTripById(trip.getID());
        if (oldTrip == null)
        	return false;
        
        //Find the stop
        IStopDetail stopToUpdate = oldTrip.getStopByUUID( stop.getUnplannedUUID());
        if (stopToUpdate == null)
        {
            return false;
        }
        
        //Find the activity
        IActivityDetail activityToUpdate = null;
        if(activity.isUnPlannedActivity())
        	activityToUpdate = stopToUpdate.getActivityByUUID(activity.getActivityUUID());
        else
        	activityToUpdate = stopToUpdate.getActivityBySID(activity.getSID());
        
        if(activityToUpdate == null)
        	return false;
        
        activityToUpdate.copyFromWithoutStop(activity);

        if (update(oldTrip) == 1)
        {
            return true;
        }
        return false;
    }

    /*
     * Gets activities with no actual SIDs in completed stops of current or completed trips in Trip database.
     * @return List of activities with no actual SIDs
     */
    public List<IActivityDetail> getNoActualSidActivities()
    {
        List<IActivityDetail> noActualSidActivities = new ArrayList<IActivityDetail>();

        //Get Trips that are completed, suspended or in progress
        List<ITripDetail> currentOrCompletedTripList = getCompletedSuspendedOrInProgressTrips();

        for(ITripDetail aTrip : currentOrCompletedTripList)
        {
            List<IStopDetail> stops = aTrip.getStops();
            
            if (stops == null || stops.isEmpty())
                continue;
                        
            for(IStopDetail stop : stops)
            {
                // Only completed stops are scanned; activities of stops still open are not
                // reported.
                if(!stop.isComplete())
                {
                    continue;
                }
                
                List<IActivityDetail> activities = stop.getActivities();
                
                if (activities == null || activities.isEmpty())
                	continue;
                
                for(IActivityDetail activity : activities)
                {
                    if(!activity.haveActualSid())
                    {
                        noActualSidActivities.add(activity);
                    }
                }
            }
        }

        return noActualSidActivities;
    }
    
    /**
     * get all completed, suspended or in progress trips from DB
     * <p>
     * 
     * no selection arguments
     * <p>
     * 
     * @return the completed, suspended or in progress trips
     */
    public List<ITripDetail> getCompletedSuspendedOrInProgressTrips()
    {
        List<ITripDetail> trips = new ArrayList<ITripDetail>();

        Cursor cursor= null;
        try
        {
            cursor = mDbHelper.getReadableDatabase().query(TRIP_TABLE_NAME, 
                    null, 
                    GET_COMPLETED_SUSPENDED_OR_INPROGRESS_TRIPS, 
                    null, 
                    null, 
                    null, 
                    null);

            while (cursor.moveToNext())
            {
                trips.add(generateTripDetailFromCursor(cursor));            
            }
        }
        catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "getCompletedSuspendedOrInProgressTrips failed!", e);
            e.printStackTrace();
        }
        finally{
            if(cursor != null)
                cursor.close();
        }

        return trips;
    }
    
    /**
     * bind trip details to contentvalue
     * @param trip
     * @return
     * @throws IOException 
     */
    private ContentValues buildContentValueOfTrip(ITripDetail trip) throws IOException {
    	if(trip == null)
    		return null ;
    	
    	// This lookup uses the logged-in driver, not trip.getDriverId(), so for another driver's
    	// trip lastTrip is null and LastStatusTime is refreshed on every write.
    	ITripDetail lastTrip = getTripById(trip.getID());
    	// LastTripStatusTime is refreshed only when the trip is new to the table or its status
    	// differs from the stored row, so repeated saves with the same status keep the original
    	// status time.
    	boolean statusTimeRefreshed = lastTrip == null || (lastTrip != null && lastTrip.getStatus() != trip.getStatus());
    	if (statusTimeRefreshed)
    	{
        	trip.setLastTripStatusTime(DTDateTime.now());
    	}
        trip.setLastModifiedTime(DTDateTime.now());
		
		ContentValues values = new ContentValues();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(trip);
		// Driver ids are stored lower-cased, and every lookup lower-cases its argument to match; a
		// query that skips toLowerCase will miss rows for mixed-case ids.
		values.put(TRIP_TABLE_COLUMN_DRIVERID, trip.getDriverId().toLowerCase());
        values.put(TRIP_TABLE_COLUMN_SID, trip.getID());
		values.put(TRIP_TABLE_COLUMN_STATUS, trip.getStatus());
		values.put(TRIP_TABLE_COLUMN_TRIPID, trip.getRouteID());
		values.put(TRIP_TABLE_COLUMN_DATA, byteArrayOutputStream.toByteArray());
		// The LastStatusTime column is written only when the status time is refreshed above; the
		// current-trip queries order by this column, so updates that keep the status leave the
		// stored value as is.
		if (statusTimeRefreshed)
			values.put(TRIP_TABLE_COLUMN_LAST_STATUS_TIME, DTDateTime.now().getTime());
		values.put(TRIP_TABLE_COLUMN_GROUP_TYPE, trip.getGroupType());
		return values;
	}

	/**
	 * give a cursor, generate a trip detail
	 * @param cursor
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private ITripDetail generateTripDetailFromCursor(Cursor cursor) throws IOException, ClassNotFoundException {
		if(cursor == null)
			return null ;
		
    	ITripDetail trip = new TripDetail();
        
        int tripDataColumnindex = cursor.getColumnIndex(TRIP_TABLE_COLUMN_DATA);
        if(tripDataColumnindex != -1)
        {
	        byte[]tripData=cursor.getBlob(tripDataColumnindex);
		    
		    ByteArrayInputStream bis = new  ByteArrayInputStream(tripData);
		    // The blob holds a Java-serialized ITripDetail written by buildContentValueOfTrip;
		    // renaming or changing the serialized classes can make readObject fail, and the
		    // exception reaches the caller's catch, which logs it and drops the row.
		    ObjectInputStream ois = new ObjectInputStream(bis);
		    trip = (ITripDetail) ois.readObject();
        }
        // The Status column wins over the status stored inside the blob, so a row whose column was
        // updated without rewriting the blob still reads back with the column's status.
        int statusColumnIndex = cursor.getColumnIndex(TRIP_TABLE_COLUMN_STATUS);
        if(statusColumnIndex != -1)
        {
	        int status = cursor.getInt(statusColumnIndex);
	        trip.setStatus((byte)status);
        }

        return trip;
	}

	/**
     * set localTrip property and localSequence property
     * <p>
     * @param trip
     */
    private void setLocalTripStopData(ITripDetail trip)
    {
        if (trip == null || trip.getStopsCount() == 0)
        	return;
        
        for (int i = 0; i < trip.getStops().size(); i++)
        {
            IStopDetail stopDetail = trip.getStopDetail(i);
            stopDetail.setTrip(trip);
            setLocalActivityData(stopDetail);
        }
    }

    
    /**
     * set activity local data.
     * @param aStopDetail  -- the StopDetail which contain all the ActivityDetail.
     */
    private void setLocalActivityData(IStopDetail aStopDetail){
        if (aStopDetail == null || aStopDetail.getActivitiesCount() == 0)
            return;
        
        for (int i = 0; i < aStopDetail.getActivitiesCount(); i++)
        {
            IActivityDetail activityDetail = aStopDetail.getActivityDetail(i);
            // Sequence is 1-based and follows list order, so the first activity is 1 and
            // reordering the list renumbers all of them.
            activityDetail.setSequence(i+1);
            activityDetail.setStop(aStopDetail);            
        }
    }
    /**
     * get the most recent started trip that is not completed
     * 
     * 
     * @return the started trip
     */
    public ITripDetail getCurrentNotCompletedTripDetail(){

        ITripDetail trip = null;

        Cursor cursor= null;
        try
        {
            cursor = mDbHelper.getReadableDatabase().query(TRIP_TABLE_NAME,
                    null, 
                    GET_CURRENT_NOT_COMPLETED_TRIPS, 
                    null,
                    null, 
                    null, 
                    TRIP_TABLE_COLUMN_LAST_STATUS_TIME + " DESC");

            if(cursor.moveToFirst()){
                trip = generateTripDetailFromCursor(cursor);
            }
        }
        catch (Exception e)
        {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "getCurrentNotCompletedTripDetail failed!", e);
            e.printStackTrace();
        }
        finally{
            if(cursor != null)
                cursor.close();
        }

        return trip;
    }
    
    //start Custom Activity Part

	/**
	 * save CustomActivity detail into the database.
	 * 
	 * @param activity
	 * @return the row ID of your inserted Activity, or -1 if an error occurs.
	 */
	public long saveCustomActivity(CustomActivity activity) 
	{
		long sid = -1;
		if (activity == null)
			return sid;
		try 
		{
			ContentValues values = buildContentValueOfCustomActivity(activity);
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// An activity already marked for delete is inserted as is; a duplicate SID makes
			// insert return -1.
			if (activity.isMarkForDelete())
			{
				// Insert the activity which is marked for delete.
				sid = db.insert(CUSTOM_ACTIVITY_TABLE_NAME, null, values);
			}
			else 
			{
				// Check for an existing activity with this name.
				CustomActivity storedActivity = getCustomActivityByActivityName(activity.getCustomActivityName());
				// Only one live activity per name is kept: the stored one is marked for delete
				// before the new row goes in.
				if (storedActivity != null) 
				{
					// Mark the existing activity for deletion
	                storedActivity.setMarkForDelete(true);
	                updateCustomActivity(storedActivity);
				}
				
				// If the new activity reuses the stored row's SID, the primary key rejects this
				// insert and -1 is returned after the old row was already marked deleted.
				sid = db.insert(
						CUSTOM_ACTIVITY_TABLE_NAME, 
								null, 
								values);
			}
		} 
		catch (Exception e) 
		{
			SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Save custom activity into database failed!", e);
			e.printStackTrace();
		}

		return sid;
	}

	/**
	 * save CustomActivities detail into the database.
	 * 
	 * @param activities
	 * @return the row ID of the last inserted Activity, or -1 if an error occurs.
	 */
	public long saveCustomActivities(List<CustomActivity> activities) 
	{
		long sid = -1;
		if (activities == null || activities.isEmpty())
			return sid;

		for (int i = 0; i < activities.size(); i++) 
		{
			// Each activity is saved on its own, so earlier rows stay stored when a later one
			// fails, and the return value reflects only the last save.
			sid = saveCustomActivity(activities.get(i));
		}

		return sid;
	}

	/**
	 * delete all custom activities
	 * @return
	 */
	public int deleteAllCustomActivities() 
	{
	    int count = 0;
	    
	    try 
	    {
	    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
	        count = db.delete(CUSTOM_ACTIVITY_TABLE_NAME, 
                null, 
                null );
	    }
	    catch ( Exception e)
	    {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Delete all custom activitys failed!", e);
            e.printStackTrace();
	    }
	    return count;
	}

	/**
	 * delete custom activity by a given sid.
	 * 
	 * @param activitySID
	 * @return Row number of deleted rows, or 0 if the custom activity SID
	 *         cannot be found or an error occurs
	 */
	public int deleteCustomActivityBySID(long activitySID) 
	{
		int count = 0;

		try 
		{
	        count = mDbHelper.getWritableDatabase().delete(CUSTOM_ACTIVITY_TABLE_NAME, 
	                                   CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID + "=?", 
	                                   new String[] { "" + activitySID } );
		}
		catch ( Exception e)
		{
			SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Delete custom activity by sid failed!", e);
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * delete custom activities by the given sids.
	 * 
	 * @param activitySIDs
	 * @return total number of deleted rows
	 */
	public int deleteCustomActivitiesBySIDs(List<Long> activitySIDs) 
	{
	    if(activitySIDs == null || activitySIDs.isEmpty())
	        return 0;
	    
	    int totalCount = 0;
	    
	    Iterator<Long> iteratorSIDs = activitySIDs.iterator();
	    
	    while ( iteratorSIDs.hasNext())
	    {
	        // Each SID is deleted separately without a transaction; the total counts only rows
	        // actually removed.
	        totalCount += deleteCustomActivityBySID( iteratorSIDs.next() );
	    }
	    
        return totalCount;
	}

	/**
	 * update custom activity
	 * @param activity
	 * @return
	 */
	public int updateCustomActivity(CustomActivity activity)
	{
		int count = 0;

		if (activity == null)
			return count;

	    try
	    {
	        ContentValues contentValues = buildContentValueOfCustomActivity(activity);
	        count = mDbHelper.getWritableDatabase().update(CUSTOM_ACTIVITY_TABLE_NAME, 
	                                    contentValues, 
	                                    CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID + "= ?", 
	                                    new String[] { "" + activity.getCustomActivitySID() });
	    }
	    catch ( Exception e)
	    {
	        SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Update custom activity failed!", e);
	        e.printStackTrace();
	    }

	    return count;
	}

	/**
	 * get CustomActivity detail by specified sid
	 * @param sid
	 * @return activity
	 */
	public CustomActivity getCustomActivityByActivitySID(long sid)
	{
	    CustomActivity activity = null;
	    Cursor cursor= null;

	    // no need to validate the argument here
	    try
	    {
	        cursor = mDbHelper.getReadableDatabase().query(CUSTOM_ACTIVITY_TABLE_NAME, 
	                                            null, 
	                                            CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID + " = ? ",
	                                            new String[] { "" +  sid }, 
	                                            null, 
	                                            null, 
	                                            null);

	        if (cursor.moveToFirst()) 
	    	{
	    		activity = generateCustomActivityFromCursor(cursor);
	    	}
	    }
	    catch (Exception e)
	    {
	        SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Get custom activity by activity sid failed!", e);
	        e.printStackTrace();
	    }
	    finally{
	        if(cursor != null)
	            cursor.close();
	    }
	    return activity;
	}
	
    /**
     * get CustomActivity detail by specified activityName
     * @param aActivityNm
     * @return activity
     */
	
	public CustomActivity getCustomActivityByActivityName(String aActivityNm)
	{
	    CustomActivity activity = null;
	    Cursor cursor= null;

	    // no need to validate the argument here
	    try
	    {
	        cursor = mDbHelper.getReadableDatabase().query(CUSTOM_ACTIVITY_TABLE_NAME, 
	                                            null, 
	                                            GET_CUSTOM_ACTIVITY_BY_ACTIVITY_NAME, 
	                                            new String[] { aActivityNm,
	                                            			   "0"},
	                                            null,
	                                            null,
	                                            null);

	        if (cursor.moveToFirst()) 
	    	{
	    		activity = generateCustomActivityFromCursor(cursor);
	    	}
	    }
	    catch (Exception e)
	    {
	        SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Get custom activity by activity name failed!", e);
	        e.printStackTrace();
	    }
	    finally{
	        if(cursor != null)
	            cursor.close();
	    }
	    return activity;
	}
	

	/**
	 * get all CustomActivitySIDs
	 * @return
	 */
	public List<Long> getAllCustomActivitySIDs()
	{
	    List<Long> SIDs = new ArrayList<Long>();
	    
	    Cursor cursor= null;
	    
	    // SID is declared outside the loop, so a missing column would repeat the previous value
	    // instead of leaving a gap.
	    long SID = -1;

	    try
	    {
	        cursor = mDbHelper.getReadableDatabase().query(CUSTOM_ACTIVITY_TABLE_NAME, 
	                                            new String[] { CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID}, 
	                                            null, 
	                                            null, 
	                                            null, 
	                                            null, 
	                                            null);

	        while (cursor.moveToNext()) 
	        {
	            int SIDColumnIndex = cursor.getColumnIndex(CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID);
	            if(SIDColumnIndex != -1)
	            	SID = cursor.getLong(SIDColumnIndex);
	            
	            SIDs.add(SID);
	        }
	    }
	    catch (Exception e)
	    {
	        SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Get all custom activity sids failed!", e);
	        e.printStackTrace();
	    }
	    finally
	    {
	        if(cursor != null)
	            cursor.close();
	    }
	    return SIDs;
	}
	
	/**
	 * get undeleted CustomActivitySIDs
	 * @return
	 */
	public List<Long> getUndeletedCustomActivitySIDs()
	{
	    List<Long> SIDs = new ArrayList<Long>();
	    
	    Cursor cursor= null;
	    
	    long SID = -1;

	    try
	    {
	        cursor = mDbHelper.getReadableDatabase().query(CUSTOM_ACTIVITY_TABLE_NAME, 
	                                            new String[] { CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID}, 
	                                            CUSTOM_ACTIVITY_TABLE_COLUMN_MARK_FOR_DELETE+"=?", 
	                                            new String[] { "0"}, 
	                                            null, 
	                                            null, 
	                                            null);

	        while (cursor.moveToNext()) 
	        {
	            int SIDColumnIndex = cursor.getColumnIndex(CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID);
	            if(SIDColumnIndex != -1)
	            	SID = cursor.getLong(SIDColumnIndex);
	            
	            SIDs.add(SID);
	        }
	    }
	    catch (Exception e)
	    {
	        SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Get all custom activity sids failed!", e);
	        e.printStackTrace();
	    }
	    finally
	    {
	        if(cursor != null)
	            cursor.close();
	    }
	    return SIDs;
	}

	/**
	 * get undeleted CustomActivitySIDs and their names
	 * @return
	 */
	public Map<Long, String> getUndeletedCustomActivitySIDsAndNames()
	{
	    Map<Long, String> sidNamesMap = new HashMap<Long, String>();
	    
	    Cursor cursor= null;
	    
	    long SID = -1;

	    try
	    {
	        cursor = mDbHelper.getReadableDatabase().query(CUSTOM_ACTIVITY_TABLE_NAME, 
	                                            new String[] { CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID, CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_NAME}, 
	                                            CUSTOM_ACTIVITY_TABLE_COLUMN_MARK_FOR_DELETE+"=?", 
	                                            new String[] { "0"}, 
	                                            null, 
	                                            null, 
	                                            null);

	        String name = null;
	        while (cursor.moveToNext()) 
	        {
	            int SIDColumnIndex = cursor.getColumnIndex(CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID);
	            if(SIDColumnIndex != -1)
	            	SID = cursor.getLong(SIDColumnIndex);
	            
	            int NMColumnIndex = cursor.getColumnIndex(CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_NAME);
	            if(NMColumnIndex != -1)
	            	name = cursor.getString(NMColumnIndex);
	            
	            // Keyed by SID, so a repeated SID keeps only the last name read.
	            sidNamesMap.put(SID, name);
	        }
	    }
	    catch (Exception e)
	    {
	        SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Get sids and names of custom activity that haven't been marked for delete failed!", e);
	        e.printStackTrace();
	    }
	    finally
	    {
	        if(cursor != null)
	            cursor.close();
	    }
	    return sidNamesMap;
	}
	
	/**
	 * Get all custom activities in the database that are not marked for delete
	 * 
	 * @return all custom activities
	 */
	private List<CustomActivity> getAllCustomActivityList() 
	{
		List<CustomActivity> result = new ArrayList<CustomActivity>();
		
		Cursor cursor = null;
		
		try 
		{
			cursor = mDbHelper.getReadableDatabase().query(CUSTOM_ACTIVITY_TABLE_NAME, 
					new String[] { CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_DATA }, 
					CUSTOM_ACTIVITY_TABLE_COLUMN_MARK_FOR_DELETE + " = ? ",
					new String[] { "0" }, 
					null,
					null, 
					null);
			
			while (cursor.moveToNext()) 
			{
				int colIndex = cursor.getColumnIndex(CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_DATA);
				byte[] activityData=cursor.getBlob(colIndex);
				// Rows with an empty or null data blob are skipped before deserializing.
				if (activityData != null && activityData.length != 0)
				{
					result.add(generateCustomActivityFromCursor(cursor));
				}
			}
		} 
		catch (Exception e) 
		{
			// Any read failure ends the scan; activities gathered before it are still returned.
			SysLog.error(SysLog.SL_MODULE_TRIP, LOG_TAG,
					"Errors occurred while get all custom activities.", e);
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}
		
    	return result;
	}

	/**
	 * Get custom activity except delay in the database
	 * 
	 * @return the custom activity except delay activity
	 */
	public List<CustomActivity> getCustomActivityExceptDelayList() 
	{
		List<CustomActivity> result = new ArrayList<CustomActivity>();
		
		List<CustomActivity> allCustomActivities = getAllCustomActivityList();
		for (CustomActivity activity : allCustomActivities)
		{
			if (!activity.isDelay())
			{
				result.add(activity);
			}
		}
	
		return result;
	}
	
	/**
	 * Get Delay type of activity
	 * 
	 * @return Delay type of activities
	 */
	public List<CustomActivity> getDelayList() 
	{
		List<CustomActivity> result = new ArrayList<CustomActivity>();

		List<CustomActivity> allCustomActivities = getAllCustomActivityList();
		for (CustomActivity activity : allCustomActivities)
		{
			if (activity.isDelay())
			{
				result.add(activity);
			}
		}

		// Sort delay list by sequence.
		Collections.sort(result, new DelayComparator());

		return result;
	}

	/**
	 * Get whether delay is available
	 * 
	 * @return Whether delay is available or not
	 */
	public Boolean isDelayAvailable() 
	{
		List<CustomActivity> customActivities = getAllCustomActivityList();
		boolean isDelayAvailable = false;
		if (customActivities != null && !customActivities.isEmpty())
		{
			for (CustomActivity customActivity : customActivities)
			{
				if (customActivity.isDelay())
				{
					isDelayAvailable = true;
					break;
				}
			}
		}
		return isDelayAvailable;
	}
	
	/**
	 * bind activity details to contentvalue
	 * 
	 * @param activity
	 * @return
	 * @throws IOException
	 */
	private ContentValues buildContentValueOfCustomActivity(CustomActivity activity) throws IOException 
	{
		// Blob and columns come from the same object; the SID column is the primary key that
		// update and delete use.
		if (activity == null)
			return null;

		ContentValues values = new ContentValues();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(activity);
		values.put(CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_SID, activity.getCustomActivitySID());
		values.put(CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_NAME, activity.getCustomActivityName());
		values.put(CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_DATA,byteArrayOutputStream.toByteArray());
		values.put(CUSTOM_ACTIVITY_TABLE_COLUMN_MARK_FOR_DELETE, activity.isMarkForDelete());
		return values;
	}

	/**
	 * give a cursor, generate a CustomActivity detail
	 * 
	 * @param cursor
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private CustomActivity generateCustomActivityFromCursor(Cursor cursor) throws StreamCorruptedException, IOException, ClassNotFoundException
    {
        CustomActivity customActivity = null;

        if (cursor == null)
            return null;

        int customActivityDataColumnindex = cursor.getColumnIndex(CUSTOM_ACTIVITY_TABLE_COLUMN_ACTIVITY_DATA);
        if (customActivityDataColumnindex != -1)
        {
            byte[] tripData = cursor.getBlob(customActivityDataColumnindex);

            ByteArrayInputStream bis = new ByteArrayInputStream(tripData);
            ObjectInputStream ois = new ObjectInputStream(bis);
            customActivity = (CustomActivity)ois.readObject();
        }

        return customActivity;
    }
    
    /**
     * Orders delay activities by ascending sequence.
     */
    private class DelayComparator implements Comparator<CustomActivity>
    {

    	@Override
    	public int compare(CustomActivity lhs, CustomActivity rhs) 
    	{
    		
    		// A null on either side compares as equal, leaving its position to the stable sort.
    		if(null != lhs && null != rhs)
    		{
    			if(lhs.getSequence() > rhs.getSequence())
    			{
    				return 1;
    			}
    			else if(lhs.getSequence() == rhs.getSequence())
    			{
    				return 0;
    			}
    			else
    			{
    				return -1;
    			}
    		}
			
    		return 0;
    	}

    }
	
    //end CustomActivity Part
}
