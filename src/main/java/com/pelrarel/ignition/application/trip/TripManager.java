package com.pelrarel.ignition.application.trip;

import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IStopArrivalDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.messaging.contract.trip.entity.ISite;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.CoDriverModel;
import com.pelrarel.ignition.application.trip.common.BaseStopManager;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.ArriveDepartTrigger;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.CustomActivityField;
import com.pelrarel.ignition.application.trip.entity.FieldTypeValue;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.utils.TripActivityXmlParser;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.service.thread.ApplicationThread;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.ignition.session.DriverCoDrivers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Trip management main function entrance. Provide the key function on DB Management. Provide str
 * access and process function logically
 * 
 */
public class TripManager extends BaseStopManager
{
   public static final String LOG_TAG = TripManager.class.getSimpleName();
   private static final String EMPTY_STRING = "";

   private static TripManager mInstance = null;

   /**
    * the trip data was refresed flag. if true still need reload data from db;
    */
   private boolean mIsNeedRefreshData = true;

   /**
    * Current trip detail.
    */
   private ITripDetail mCurrentTrip;

   /**
    * The queue of trips.
    */
   private List<ITripDetail> mQueuedTrips;

   /**
    * Trip messaging
    */
   private IMessaging mMessaging;
   
   /**
    * Driver log manager.
    */
   private IDriverLogManager mDriverLogManager;

   /**
    * Driver log utils.
    */
   private IDriverLogUtils mDriverLogUtils;
   
   /**
    * Get the singleton instance of the {@code TripManager} module.<br/>
    * getInstance
    * 
    * @return The singleton instance.
    */
   public static TripManager getInstance()
   {

      // Lazy creation with no synchronization; this is only correct if it is always called from a
      // single thread.
      if (mInstance == null)
      {
         mInstance = new TripManager();
      }

      return mInstance;
   }

   protected TripManager()
   {
      mMessaging = Container.getInstance().resolve(IMessaging.class);
      mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
      mDriverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
   }

   /**
    * Get current trip detail<br/>
    * getCurrentTrip
    * 
    * @return current TripDetail if no current trip return null
    */
   public ITripDetail getCurrentTrip()
   {
      return mCurrentTrip;
   }

   public ITripDetail getActiveTrip()
   {
      if (mCurrentTrip != null && mCurrentTrip.isInProgress())
      {
         return mCurrentTrip;
      }
      return null;
   }

   /**
    * Get queued trips<br/>
    * getQueuedTrips
    * 
    * @return queued TripDetail list
    */
   public List<ITripDetail> getQueuedTrips()
   {
      return mQueuedTrips;
   }

   /**
    * Set new current trip
    * 
    * @param currentTrip - specified new current
    */
   public void setCurrentTrip(ITripDetail currentTrip)
   {
      mCurrentTrip = currentTrip;
   }

   /**
    * Set queued trips
    * 
    * @param queuedTrips - specified new queuedTrips
    */
   public void setQueuedTrips(List<ITripDetail> queuedTrips)
   {
      mQueuedTrips = queuedTrips;
      if (mQueuedTrips != null)
      {
         Collections.sort(mQueuedTrips);
      }
   }

   /**
    * Refresh trip data from DB<br/>
    * refreshTripData
    */
   public void refreshTripData(boolean forceRefresh)
   {
      // Does nothing when the trip app is disabled, and leaves mIsNeedRefreshData set in that
      // case.
      if (Config.getInstance().getSettingModule().isTripAppEnabled() && (mIsNeedRefreshData || forceRefresh))
      {
         mIsNeedRefreshData = false;
         TripDatabaseHelper tripDatabaseHelper = TripDatabaseHelper.getInstance();
         mCurrentTrip = tripDatabaseHelper.getCurrentTripDetail();
         if (mCurrentTrip == null)
         {
            // With no current trip in the DB, the route the co-driver completed last during the
            // shared period is shown instead.
            mCurrentTrip = getLatestCoDriverCompletedRoute();
         }
         
         mQueuedTrips = tripDatabaseHelper.getQueuedTripDetail();
         Collections.sort(mQueuedTrips);

         TripApplication.getInstance().notifyStopsDataHaveRefreshed();
      }
   }

   /**
    * Whether there is an active trip<br/>
    * hasActiveTrip
    * 
    * @return Whether there is an active trip
    */
   public boolean hasActiveTrip()
   {
      return mCurrentTrip != null && mCurrentTrip.isInProgress();
   }

   public boolean isAllActivitiesReplied(IStopDetail stop)
   {
      if (stop == null || stop.getActivities() == null || stop.getActivities().size() == 0)
      {
         return true;
      }
      for (IActivityDetail activityDetail : stop.getActivities())
      {
         if (!activityDetail.isAllFormReplied())
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Set trip state to IN_PROGRESS<br/>
    * startTrip
    */
   public void startTrip(ITripDetail trip)
   {
      if (trip == null)
      {
         return;
      }

      // A completed current trip is archived (group 3). A suspended one (status 5) goes back to
      // the queue (group 2) only when multiple trips are allowed; otherwise it is archived too.
      if (mCurrentTrip != null && mCurrentTrip.isCompleted())
      {
         mCurrentTrip.setGroupType(3);
         TripDatabaseHelper.getInstance().update(mCurrentTrip);
         mCurrentTrip = null;
      }
      else if (mCurrentTrip != null && mCurrentTrip.getStatus() == 5)
      {
         if (Config.getInstance().getTripModule().isAllowMultipleTrips())
         {
            mCurrentTrip.setGroupType(2);
            mQueuedTrips.add(mCurrentTrip);
         }
         else
         {
            mCurrentTrip.setGroupType(3);
         }
         TripDatabaseHelper.getInstance().update(mCurrentTrip);
         mCurrentTrip = null;
      }
      
      // In single-trip mode every other suspended trip is deleted before the new trip takes over.
      // This also clears mCurrentTrip and reloads the data from the DB.
      if (!Config.getInstance().getTripModule().isAllowMultipleTrips())
      {
         removeCurrentAndAllSuspendedTripsExcept(trip);
      }

      // An existing actual start time is kept, so restarting a suspended trip does not reset it.
      if (trip.getActualStartTime() == null || trip.getActualStartTime().isEq(IgnitionGlobals.NONE_DATE_TIME))
      {
         trip.setActualStartTime(DTDateTime.now());
      }
      trip.setStatus((byte) 3);

      mCurrentTrip = trip;

      // The started trip is removed from the queue so it is never both current and queued.
      removeTripFromQueued(mCurrentTrip);

      TripDatabaseHelper.getInstance().update(mCurrentTrip);

      TripApplication.getInstance().notifyStopsDataHaveRefreshed();
   }

   public void acceptTrip(ITripDetail targetTrip)
   {
      if (targetTrip == null)
      {
         return;
      }

      targetTrip.setStatus((byte) 2);

      if (!Config.getInstance().getTripModule().isAllowMultipleTrips())
      {
         removeCurrentAndAllSuspendedTripsExcept(targetTrip);
      }
      addQueuedTrip(targetTrip);

      TripDatabaseHelper.getInstance().update(targetTrip);

      TripApplication.getInstance().notifyStopsDataHaveRefreshed();
   }

   /**
    * Set trip state to COMPLETED<br/>
    * endTrip
    */
   public void endTrip(ITripDetail tripDetail, DTDateTime ActualEndTime)
   {

      LoginApplication driver = (LoginApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN);
      if (driver == null)
      {
         return;
      }
      endTrip(driver.getDriverId(), tripDetail, ActualEndTime);
   }

   public void endTrip(String driverId, ITripDetail tripDetail, DTDateTime ActualEndTime)
   {
      if (tripDetail == null)
      {
         return;
      }
      // A trip that is neither in progress nor in group 1 has never run, so ending it deletes it
      // instead of recording an end time.
      if (!tripDetail.isInProgress() && tripDetail.getGroupType() != 1)
      {
         // Delete the queued trip, if it's not in progress
         // remove the trip from database
         TripDatabaseHelper.getInstance().delete(tripDetail.getID());

         // remove the trip from cached queued trip list
         if (mQueuedTrips != null)
         {
            mQueuedTrips.remove(tripDetail);
            TripApplication.getInstance().notifyStopsDataHaveRefreshed();
         }
         return;
      }

      if (ActualEndTime == null)
      {
         ActualEndTime = DTDateTime.now();
      }
      tripDetail.setActualEndTime(ActualEndTime);
      tripDetail.setStatus((byte) 6);

      // The completed trip stays current so the UI can still show it until another trip is
      // started.
      TripDatabaseHelper.getInstance().update(driverId, tripDetail);

      mCurrentTrip = tripDetail;

      TripApplication.getInstance().notifyStopsDataHaveRefreshed();
   }

   /**
    * Set trip state to SUSPENDED<br/>
    * suspendTrip
    */
   public void suspendTrip(ITripDetail tripDetail)
   {
      if (tripDetail == null)
      {
         return;
      }

      tripDetail.setStatus((byte) 5);

      TripDatabaseHelper.getInstance().update(tripDetail);

      TripApplication.getInstance().notifyStopsDataHaveRefreshed();
   }

   /**
    * Add trip detail into queued trip list<br/>
    * addQueuedTrip
    */
   public void addQueuedTrip(ITripDetail tripDetail)
   {
      if (tripDetail == null)
      {
         return;
      }

      if (mQueuedTrips == null)
      {
         mQueuedTrips = new ArrayList<ITripDetail>();
      }

      // A trip already queued is replaced, so the list never holds it twice.
      removeTripFromQueued(tripDetail);
      mQueuedTrips.add(tripDetail);
      Collections.sort(mQueuedTrips);
   }

   /**
    * Remove special TripDetail from queued list<br/>
    * removeTripFromQueued
    * 
    * @param tripDetail We want to remove.
    */
   private void removeTripFromQueued(ITripDetail tripDetail)
   {
      // Planned trips are matched by SID and unplanned trips by actual SID. Only the first match
      // is removed, and the method returns at once so the loop never goes on after a list change.
      if (mQueuedTrips == null || tripDetail == null)
      {
         return;
      }

      for (ITripDetail queuedTripDetail : mQueuedTrips)
      {
         if (tripDetail.isPlannedTrip())
         {
            if (queuedTripDetail.getSID() == tripDetail.getSID())
            {
               mQueuedTrips.remove(queuedTripDetail);
               return;
            }
         }
         else
         {
            if (queuedTripDetail.getActualSID() == (tripDetail.getActualSID()))
            {
               mQueuedTrips.remove(queuedTripDetail);
               return;
            }
         }
      }
   }

   /* Override methods defined in BaseStopManager */

   /*************************************************************************/
   /************************* StopManager methods ***************************/
   /*************************************************************************/

   public int getPastNotCompletedStopCount()
   {
      return 0;
   }

   @Override
   public List<?> getAllStopsFromDB(boolean forceRefresh)
   {
      // Loads the data on first use. refreshTripData is forced because the flag has just been
      // cleared.
      if (mIsNeedRefreshData)
      {
         mIsNeedRefreshData = false;
         refreshTripData(true);
      }
      if ((mCurrentTrip != null) && (mCurrentTrip.isInProgress()))
      {
         return mCurrentTrip.getStops();
      }
      else
      {
         return null;
      }
   }

   @Override
   public void onDestroy()
   {
      mQueuedTrips = null;
      mCurrentTrip = null;
      mIsNeedRefreshData = true;
   }

   @Override
   public void triggerArrival(IStop stop)
   {
      if (stop == null || stop.isInProgress())
      {
         return;
      }
      // The refresh flag is cleared while the stop is being updated, so getters called during the
      // arrival work reuse the cached trip instead of reloading it from the DB. It is set again
      // only when the DB status update succeeds.
      mIsNeedRefreshData = false;
      StopDetail stopDetail = (StopDetail) stop;
      if (TripDatabaseHelper.getInstance().updateStopStatus(stopDetail.getTrip(), stopDetail, (byte) 2))
      {
         TripApplication.getInstance().updateStopDriverVehicleInfo(stopDetail);
         //update the stop status as well.
         stopDetail.setStopStatus(2);
         // The arrival log entry is written before the trigger replies, so any unplanned stop site
         // location has already been filled in from that entry.
         createStopArrivalEvent(stopDetail);
         //re-create the trigger reply list if necessary.
         eventTriggerReply(stopDetail, 2);
         mIsNeedRefreshData = true;
         SysLog.info(SysLog.SL_MODULE_TRIP,LOG_TAG,"Stop:"+stop.getStopName()+" is arrival, Stop ID: "+stopDetail.getStopId()+ " Site ID:"+stopDetail.getSiteID());
      }

   }

   @Override
   public void triggerDeparture(IStop stop)
   {
      if (stop == null || stop.isComplete())
      {
         return;
      }
      mIsNeedRefreshData = false;
      StopDetail stopDetail = (StopDetail) stop;
      if (TripDatabaseHelper.getInstance().updateStopStatus(stopDetail.getTrip(), stopDetail, (byte) 3))
      {
         TripApplication.getInstance().updateStopDriverVehicleInfo(stopDetail);
         //update the stop status as well.
         stopDetail.setStopStatus(3);
         createStopDepartureEvent(stopDetail);
         eventTriggerReply(stopDetail, 3);
         mIsNeedRefreshData = true;
         SysLog.info(SysLog.SL_MODULE_TRIP,LOG_TAG,"Stop:"+stop.getStopName()+" is departure, Stop ID: "+stopDetail.getStopId()+ " Site ID:"+stopDetail.getSiteID());
      }

   }

   @Override
   public void triggerComplete(IStop stop)
   {
   }

   @Override
   public void triggerPendingCancel(IStop stop)
   {

   }

   @Override
   public void triggerDetention(IStop stop)
   {

   }

   /*
    * (non-Javadoc)
    * @see com.pelrarel.ignition.application.trip.common.BaseStopManager#haveNotStartedStop()
    */
   @Override
   public boolean haveNotStartedStop()
   {
      if ((mCurrentTrip == null) || (!mCurrentTrip.isInProgress()))
      {
         return false;
      }
      List<IStopDetail> stops = mCurrentTrip.getStops();
      for (IStopDetail stop : stops)
      {
         if (stop.isNotStart()) { return true; }
      }
      return false;
   }

   /*************************************************************************/

   public void sendAutoFormOfNewActivity(IActivityDetail activityDetail)
   {
      List<Long> formTemplateSIDs = getReplyFormSIDsForActivity(activityDetail);
      List<IFormTemplate> templates = getArrivalAutoReplyFormsOfNewActivity(formTemplateSIDs);
      triggerAutomatedReplyForms(activityDetail, templates);
   }

   /**
    * Check if current have accepted routes
    * 
    * @return have accepted routes
    */
   public boolean haveAcceptedRoutes()
   {
      if (mQueuedTrips != null && !mQueuedTrips.isEmpty())
      {
         for (ITripDetail trip : mQueuedTrips)
         {
            if (trip.getStatus() == 2)
            {
               return true;
            }
         }
      }
      return false;
   }

   /*
    * (non-Javadoc)
    * @see com.pelrarel.ignition.application.trip.common.BaseStopManager#getNotCompletedStops()
    */
   @Override
   public List<IStop> getNotCompletedStops()
   {
      if (mIsNeedRefreshData)
      {
         mIsNeedRefreshData = false;
         refreshTripData(true);
      }
      List<IStop> result = new ArrayList<IStop>();
      if ((mCurrentTrip == null) || (mCurrentTrip.getStopsCount() == 0))
         return result;

      if (mCurrentTrip.isInProgress() && mCurrentTrip.getStatus() == 3)
      {
         List<IStopDetail> stops = mCurrentTrip.getStops();
         for (IStopDetail stopDetail : stops)
         {
            if (stopDetail.isComplete() == false)
               result.add(stopDetail);
         }
      }

      return result;
   }

   /**
    * Get in-progress stops
    * 
    * @return List<IStop>
    */
   public List<IStop> getInProgressStop()
   {
      if (mIsNeedRefreshData)
      {
         refreshTripData(true);
      }
      List<IStop> inProgressStops = new ArrayList<IStop>();
      if (mCurrentTrip != null && mCurrentTrip.isInProgress() && mCurrentTrip.getStopsCount() != 0)
      {
         List<IStopDetail> stops = mCurrentTrip.getStops();
         for (IStopDetail stopDetail : stops)
         {
            if (stopDetail.isInProgress() == true)
               inProgressStops.add(stopDetail);
         }
      }
      return inProgressStops;
   }

   /**
    * Get the site IDs of all in-progress stops
    * 
    * @return List<>
    */
   public List<String> getInProgressStopsSiteIDs()
   {
      if (mIsNeedRefreshData)
      {
         refreshTripData(true);
      }
      List<String> inProgressStopsSiteIDs = new ArrayList<String>();
      if (mCurrentTrip != null && mCurrentTrip.isInProgress() && mCurrentTrip.getStopsCount() != 0)
      {
         List<IStopDetail> stops = mCurrentTrip.getStops();
         for (IStopDetail stopDetail : stops)
         {
            if (stopDetail.isInProgress() == true)
            {
               inProgressStopsSiteIDs.add(stopDetail.getSiteID());
            }
         }
      }
      return inProgressStopsSiteIDs;
   }

   /**
    * get A trip detail by given id if not exists return null
    * @param id
    * @return ITripDetail
    */
   public ITripDetail getTripById(String id)
   {
      if (StringUtils.isEmpty(id))
      {
         return null;
      }

      if (mCurrentTrip != null)
      {
         if (id.equals(mCurrentTrip.getID()))
         {
            return mCurrentTrip;
         }
      }
      
      if (mQueuedTrips != null)
      {
         for (ITripDetail queuedTrip : mQueuedTrips)
         {
            if (id.equals(queuedTrip.getID()))
            {
               return queuedTrip;
            }
         }
      }
      
      return null;
   }
   
   /**
    * Get a trip detail by its trip ID, if not exists return null
    * @param tripId
    * @return
    */
   public ITripDetail getTripByTripId(String tripId)
   {
      if (StringUtils.isEmpty(tripId))
      {
         return null;
      }
      
      if (mCurrentTrip != null)
      {
         if (tripId.equals(mCurrentTrip.getTripID()))
         {
            return mCurrentTrip;
         }
      }
      
      if (mQueuedTrips != null)
      {
         for (ITripDetail queuedTrip : mQueuedTrips)
         {
            if (tripId.equals(queuedTrip.getTripID()))
            {
               return queuedTrip;
            }
         }
      }
      
      return null;
   }

   /**
    * get A trip detail by given actual SID if not exists return null
    * @param actualSID
    * @return ITripDetail
    */
   public ITripDetail getTripByActualSID(long actualSID)
   {
      if (mCurrentTrip != null)
      {
         if (actualSID == mCurrentTrip.getActualSID())
         {
            return mCurrentTrip;
         }
      }

      if (mQueuedTrips != null)
      {
         for (ITripDetail queuedTrip : mQueuedTrips)
         {
            if (actualSID == queuedTrip.getActualSID())
            {  
               return queuedTrip;
            }
         }
      }

      return null;
   }

   /**
    * Get stop detail from list of current trip and queued trips. If not exists, return null.
    *
    * @param id Stop's id.
    * @return Retrieved stop object.
    */
   public IStop getStopById(String id)
   {
      if (id == null)
      {
         return null;
      }

      IStop result = getStopInTripById(mCurrentTrip, id);
      if (result == null)
      {
         if (mQueuedTrips == null || mQueuedTrips.size() == 0)
         {
            return result;
         }
         for (ITripDetail queuedTrip : mQueuedTrips)
         {
            result = getStopInTripById(queuedTrip, id);
            if (result != null)
            {
               break;
            }
         }
      }

      return result;
   }

   /**
    * Get a stop detail from given trip detail by given id if not exists return null.
    *
    * @param tripDetail Given trip detail.
    * @param id Given id.
    * @return Retrieved stop detail.
    */
   private IStop getStopInTripById(ITripDetail tripDetail, String id)
   {
      if (id == null || tripDetail == null || tripDetail.getStopsCount() == 0)
      {
         return null;
      }
      List<IStopDetail> stops = tripDetail.getStops();
      for (IStopDetail stopDetail : stops)
      {
         if (stopDetail.getStopId().equals(id))
         {
            return stopDetail;
         }
      }

      return null;
   }
   
   /**
    * get unplanned UUID corresponding stop
    * 
    * @param unplannedUUID unplannedUUID
    * @return IStopDetail
    */
   public IStopDetail getUnplannedStopByUUID(String unplannedUUID)
   {
      IStopDetail result = null;
      if (mCurrentTrip != null)
         result = mCurrentTrip.getStopByUUID(unplannedUUID);
      if (result == null)
      {
         if (mQueuedTrips == null || mQueuedTrips.isEmpty())
         {
            return result;
         }
         for (ITripDetail queuedTrip : mQueuedTrips)
         {
            result = queuedTrip.getStopByUUID(unplannedUUID);
            if (result != null)
               break;
         }
      }
      return result;
   }

   /**
    * Get activity by activitySID from currentStop
    * 
    * @param id Activity ID, can be activity's SID or UUID, depend on the needSID variable
    * @param needSID Whether query the activity by its activity SID. false: query the activity by UUID
    * @return IActivityDetail
    */
   public IActivityDetail getActivityFromActiveTripById(String id, boolean needSID)
   {
      if (StringUtils.isEmpty(id) || mCurrentTrip == null)
      {
         return null;
      }
      if (needSID)
      {
         try
         {
            long activitySID = Long.valueOf(id);
            return mCurrentTrip.getActivityBySID(activitySID);
         }
         catch (Exception exception)
         {
            Logger.get().w(LOG_TAG, "getActivityFromActiveTripById(): " + "Activity's id(" + id + ") is invalid, it must be a digit!", exception);
            return null;
         }
      }
      else
      {
         return mCurrentTrip.getActivityByUUID(id);
      }
   }

   public int getCurrentNotCompletedStopCount()
   {
      if (mCurrentTrip == null || mCurrentTrip.getStops() == null)
      {
         return 0;
      }
      // Completed or suspended current trips report no pending stops.
      if (mCurrentTrip.isCompleted() || mCurrentTrip.getStatus() == 5)
      {
         return 0;
      }

      int activeStopCount = 0;
      List<IStopDetail> currentStops = mCurrentTrip.getStops();
      for(IStopDetail stop : currentStops)
      {
         if(stop.isActive())
         {
            ++activeStopCount;
         }
      }
      
      return activeStopCount;
   }

   public int getFutureNotCompletedStopCount()
   {
      if(mQueuedTrips == null)
      {
         return 0;
      }
      int activeStopCount = 0;
      for (ITripDetail trip : mQueuedTrips)
      {
         // Skips completed (6), status 4, status 1, suspended (5) and stopless trips; only the
         // active stops of the other queued trips are counted.
         if (trip.getStatus() == 6
            || trip.getStatus() == 4
            || trip.getStatus() == 1
            || trip.getStopsCount() <= 0 || trip.getStatus() == 5)
         {
            continue;
         }
         List<IStopDetail> stops = trip.getStops();
         for(IStopDetail stop : stops)
         {
            if(stop.isActive())
            {
               ++activeStopCount;
            }
         }
      }
      return activeStopCount;
   }

   /*************************
    * trip stops management *
    *************************/

   /**
    * Finish add unplanned stop.
    *
    * @param tripDetail Target trip detail.
    * @param stopDetail New add stop detail.
    */
   public void finishAddUnplannedStop(ITripDetail tripDetail, IStopDetail stopDetail)
   {
      if (tripDetail == null || stopDetail == null)
      {
         return;
      }
      // add the new stop into the current route
      if (stopDetail.isNotStart())
      {
         stopDetail.setIsManualArrived(true);
         createStopArrivalEvent(stopDetail);
         TripDatabaseHelper.getInstance().addStopToRoute(tripDetail, stopDetail);
      }
      if (TripDatabaseHelper.getInstance().updateStopStatus(tripDetail, stopDetail, (byte) 3))
      {
         stopDetail.setIsManualDeparted(true);
         stopDetail.setStopStatus(3);
         createStopDepartureEvent(stopDetail);
      }
      //refresh this route and stops if it is current trip
      updateStopDetail(stopDetail);
      refreshTripData(true);

      TripApplication.getInstance().notifyStopsDataHaveRefreshed();
   }
   
   /**
    * Update stop detail.
    *
    * @param stopDetail Target stop detail.
    */
   public void updateStopDetail(IStopDetail stopDetail)
   {
      //get update stop
      if (stopDetail == null || stopDetail.getTrip() == null)
      {
         return;
      }
      //update stop from database
      ITripDetail trip = TripDatabaseHelper.getInstance().getTripById(stopDetail.getTrip().getID());
      if (trip != null)
      {
         IStopDetail updatedStopDetail = trip.getStopByUUID(stopDetail.getUnplannedUUID());
         if (updatedStopDetail != null
            && (!updatedStopDetail.getStopName().equals(stopDetail.getStopName()) || !updatedStopDetail.getManualSiteID().equals(
            stopDetail.getManualSiteID())))
         {
            updatedStopDetail.setName(stopDetail.getStopName());
            updatedStopDetail.setManualSiteID(stopDetail.getManualSiteID());
            updateStopInfo(updatedStopDetail);
         }
      }
   }

   /**
    * Add activity to route stop.
    *
    * @param selectedActivity Add activity.
    * @param toStopDetail To stop detail.
    */
   public void addActivityToRouteStop(IActivityDetail selectedActivity, IStopDetail toStopDetail)
   {
      if (selectedActivity == null || toStopDetail == null)
      {
         return;
      }

      ITripDetail trip = toStopDetail.getTrip();
      if (trip == null)
      {
         return;
      }
      
      // add the new stop into the current route
      if (toStopDetail.isNotStart())
      {
         toStopDetail.setIsManualArrived(true);
         createStopArrivalEvent(toStopDetail);
         toStopDetail.setStopStatus(2);
         Logger.get().v(LOG_TAG, "addActivityToRouteStop(): Stop status changed to IN_PROGRESS for stop name: " + toStopDetail.getStopName() + ", Site ID: " + toStopDetail.getSiteID());
         TripApplication.getInstance().updateStopDriverVehicleInfo(toStopDetail);

         // Unplanned stops are saved as new rows, while planned stops already exist and only need
         // a status change.
         if (!toStopDetail.isPlannedStop())
         {
            trip.addUnplannedStop(toStopDetail);
            TripDatabaseHelper.getInstance().addStopToRoute(trip, toStopDetail);
         }
         else
         {
            TripDatabaseHelper.getInstance().updateStopStatus(trip, toStopDetail, (byte) 2);
         }
      }
      // add to db or update it if exist
      IActivityDetail existAD = toStopDetail.getActivityByUUID(selectedActivity.getActivityUUID());
      if (existAD == null)
      {
         toStopDetail.addActivity(selectedActivity);
         TripDatabaseHelper.getInstance().addActivityToStop(trip, toStopDetail, selectedActivity);
      }
      else
      {
         TripDatabaseHelper.getInstance().updateActivityWithCheckActualSid(selectedActivity, toStopDetail, trip);
      }

      //refresh this route and stops   
      refreshTripData(true);

      TripApplication.getInstance().notifyStopsDataHaveRefreshed();
   }

   /**
    * Get a form template IDs List by a specified activity.<br/>
    * If activity is pre-define type, return the form IDs from the Config settings.
    * Otherwise, return the custom activity's FormNumbers field which contains many specified FormIDs.
    * @param activityDetail Target activity detail
    * @return a List of FormTemplate IDs Set
    */
   public List<Long> getReplyFormSIDsForActivity(IActivityDetail activityDetail)
   {
      if (activityDetail == null)
      {
         return null;
      }

      if (activityDetail.isSystemPreDefinedActivity())
      {
         //Get the predefined activity formIDs from the Config file.
         switch (activityDetail.getActivityType())
         {
            case 6:
               return Config.getInstance().getTripModule().getPickupFormFormat();
            case 5:
               return Config.getInstance().getTripModule().getDeliveryFormFormat();
            case 3:
               return Config.getInstance().getTripModule().getDropFormFormat();
            case 2:
               return Config.getInstance().getTripModule().getHookFormFormat();
            case 8:
               return Config.getInstance().getTripModule().getBackhaulFormFormat();
            case 9:
               return Config.getInstance().getTripModule().getBeginFormFormat();
            case 10:
               return Config.getInstance().getTripModule().getEndFormFormat();
            case 11:
               return Config.getInstance().getTripModule().getBreakFormFormat();
            default:
               return new ArrayList<Long>();
         }
      }
      else
      {
         //Get the formIDs of the specified custom activity.
         CustomActivity customActivity = getCustomActivityByActivitySID(activityDetail.getCustomActivitySID());
         if (customActivity != null)
         {
            String formNumbers = customActivity.getFormNumbers();
            List<Long> result = new ArrayList<Long>();
            String[] splitFormNumbers = StringUtils.split(formNumbers,',');
            for (String formNumber : splitFormNumbers)
            {
               // Entries that do not parse as numbers are dropped instead of failing the whole
               // list.
               long formNumberLong = StringUtils.toLong(formNumber, -1);
               if (formNumberLong != -1)
               {
                  result.add(formNumberLong);
               }
            }
            return result;
         }
      }
      return null;
   }

   /**
    * Get the fields of the specified custom activity.
    * @param activityDetail Target activity detail
    * @return fields of this activity
    */
   public List<IFieldTypeValue> getFieldsForActivity(IActivityDetail activityDetail)
   {
      if(activityDetail == null)
      {
         return null;
      }

      List<IFieldTypeValue> fieldTypeValues = null;
      byte cargoOption;

      if (activityDetail.getStop() != null && activityDetail.getStop().getTrip() != null && activityDetail.getStop().getTrip().isPlannedTrip())
      {
         /**
          * Planned trip
          */
         cargoOption =  activityDetail.getStop().getTrip().getCargoOption();
      }
      else
      {
         /**
          * Unplanned trip
          */
         cargoOption =  Config.getInstance().getTripModule().getCargoOption();
      }

      if (activityDetail.isSystemPreDefinedActivity())
      {
         fieldTypeValues = TripActivityXmlParser.getInstance().getFieldsForActivity(activityDetail.getActivityType(), cargoOption);
      }
      else
      {
         //Get fields of the specified custom activity.
         CustomActivity customActivity = getCustomActivityByActivitySID(activityDetail.getCustomActivitySID());
         if(customActivity != null && customActivity.getCustomActivityFields() != null)
         {
            fieldTypeValues = new ArrayList<IFieldTypeValue>();

            // Activities of type 1 with option 2 get cargo fields ahead of their custom fields:
            // types 1 and 6 when the cargo option is 0, type 2 when it is 1 or 2.
            if (customActivity.getType() == 1
               && customActivity.getActivityOption() == 2)
            {
               if (cargoOption == 0)
               {
                  FieldTypeValue fieldTypeValue = new FieldTypeValue();
                  fieldTypeValue.setType((byte) 1);
                  fieldTypeValues.add(fieldTypeValue);
                  
                  FieldTypeValue convoyIDFieldTypeValue = new FieldTypeValue();
                  convoyIDFieldTypeValue.setType((byte) 6);
                  fieldTypeValues.add(convoyIDFieldTypeValue);
               }
               else if (cargoOption == 1 || cargoOption == 2)
               {
                  FieldTypeValue fieldTypeValue = new FieldTypeValue();
                  fieldTypeValue.setType((byte) 2);
                  fieldTypeValues.add(fieldTypeValue);
               }
            }

            for(CustomActivityField field : customActivity.getCustomActivityFields())
            {
               FieldTypeValue fieldTypeValue = new FieldTypeValue();
               fieldTypeValue.setCustomActivityFieldSID(field.getCustomFieldSID());
               
               fieldTypeValues.add(fieldTypeValue);
            }
         }
      }

      return fieldTypeValues;
   }

   /**
    * Get custom activity of the specified SID in database, if not found, return null.
    * @param activitySID specified SID.
    * @return the custom activity, if not found, return null.
    */
   public CustomActivity getCustomActivityByActivitySID(long activitySID)
   {
      // SIDs of zero or below never match a custom activity, so the DB lookup is skipped.
      if(activitySID <= 0)
      {
         //Invalid activitySID
         return null;
      }

      return TripDatabaseHelper.getInstance().getCustomActivityByActivitySID(activitySID);
   }

   /**
    * Get undeleted CustomActivities SIDs and Names in DB.<br/>
    *
    * @return the customActivity SID and Name list.
    */
   public Map<Long, String> getUndeletedCustomActivitySIDsAndNames()
   {
      return TripDatabaseHelper.getInstance().getUndeletedCustomActivitySIDsAndNames();
   }

   public boolean updateStopInfo(IStopDetail stopDetail)
   {
      if (stopDetail == null || stopDetail.getTrip() == null)
      {
         return false;
      }

      boolean result = TripDatabaseHelper.getInstance().updateStopInfo(stopDetail.getTrip(), stopDetail);
      refreshTripData(true);

      return result;
   }

   /**
    * Delete the specified custom activity, if exists, by set MarkForDelete field to "true".
    *
    * Returns the result of the database update, or 0 if the activity doesn't exist.
    *
    * @param mActivityId ID of the activity we want to delete.
    */
   public int deleteCustomActivityLogicallyBySID(long mActivityId)
   {
      int result = 0;

      CustomActivity customActivity = TripDatabaseHelper.getInstance().getCustomActivityByActivitySID(mActivityId);
      if (customActivity != null)
      {
         customActivity.setMarkForDelete(true);
         result = TripDatabaseHelper.getInstance().updateCustomActivity(customActivity);
      }

      return result;
   }
   
   public int deleteCustomActivitiesLogicallyBySIDs(List<Long> activitySID)
   {
      int result = 0;
      if (activitySID == null || activitySID.isEmpty())
      {
         return result;
      }
      // Only the result of the last delete is returned.
      for (int index = 0; index < activitySID.size(); index++)
      {
         result = deleteCustomActivityLogicallyBySID(activitySID.get(index));
      }
      return result;
   }
   
   public void addUnplannedRoute(ITripDetail route)
   {
      TripDatabaseHelper.getInstance().save(route);
      if (!Config.getInstance().getTripModule().isAllowMultipleTrips())
      {
         removeCurrentAndAllSuspendedTripsExcept(route);
      }

      if (route.getStatus() == 2)
      {
         // Only accepted routes go into the queue; routes with other statuses are picked up by the
         // next refresh.
         addQueuedTrip(route);
      }
      mIsNeedRefreshData = true;

      TripApplication.getInstance().notifyStopsDataHaveRefreshed();
   }

   public void deleteRoutesByVehicleId(String vehicleID)
   {
      if (StringUtils.isEmpty(vehicleID))
      {
         return;
      }

      List<String> tripIds = new ArrayList<String>();
      if (mCurrentTrip != null && vehicleID.equals(mCurrentTrip.getVehicleID()))
      {
         tripIds.add(mCurrentTrip.getID());
         mCurrentTrip = null;
      }

      if (mQueuedTrips != null && !mQueuedTrips.isEmpty())
      {
         for (Iterator<ITripDetail> tripIter = mQueuedTrips.iterator(); tripIter.hasNext();)
         {
            ITripDetail trip = tripIter.next();
            if (vehicleID.equals(trip.getVehicleID()))
            {
               tripIds.add(trip.getID());
               tripIter.remove();
            }
         }
      }

      TripDatabaseHelper.getInstance().delete(tripIds);
      mIsNeedRefreshData = true;

   }

   /**
    * Save new assigned routes into database and refresh data<br/>
    * saveNewAssignedRoutes
    * 
    * @param inboxRoutes
    * @param currentRoute
    */
   public void saveNewAssignedRoutes(List<ITripDetail> inboxRoutes, ITripDetail currentRoute)
   {
      //save all routes to database
      TripDatabaseHelper tripDBHelper = TripDatabaseHelper.getInstance();

      if (inboxRoutes != null && inboxRoutes.size() > 0)
      {
         List<String> ids = new ArrayList<String>();
         for (ITripDetail route : inboxRoutes)
         {
            ids.add(route.getID());
         }
         TripDatabaseHelper.getInstance().delete(ids);
         tripDBHelper.save(inboxRoutes);
      }

      if (currentRoute != null)
      {
         TripDatabaseHelper.getInstance().delete(currentRoute.getID());
         tripDBHelper.save(currentRoute);
         startTrip(currentRoute);
      }

      mIsNeedRefreshData = true;
      refreshTripData(false);

   }

   /**
    * Process downlink routes and start retrieve routes view.
    * 
    * @param routesFromServer New routes.
    * @param syncTimeStamp Server time when sending routes.
    */
   public void processDownlinkRoutes(List<ITripDetail> routesFromServer, DTDateTime syncTimeStamp)
   {
      if (routesFromServer == null || routesFromServer.isEmpty())
      {
         return;
      }

      Logger.get().d(LOG_TAG, "processDownlinkRoutes called");
      final List<ITripDetail> routes = getNoDuplicateDownlinkRoutes(routesFromServer);

      AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
      {
         @Override 
         public void execute(IBaseContract.View view)
         {
            Context context = view.getContext();
            Intent routesIntent = new Intent(context, TripRetrieveRoutesActivity.class);
            routesIntent.putExtra(
               "com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.INTENT_DATA_RETRIEVE_ROUTES",
               (Serializable) routes);
            routesIntent.putExtra(
               "com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.intent_data_driver_id",
               LoginApplication.getInstance().getDriverId());
            context.startActivity(routesIntent);

            Logger.get().d(
               LOG_TAG,
               String.format(Locale.US, "TripRetrieveRoutesActivity started with mRoutes.size() = %1$d",
                  routes.size()));
         }
      });
   }

   /**
    * Get the List of routes from server, in which there should be no duplicate route.
    * @param routesFromServer The List of routes received from server.
    * @return The List of routes after removed all duplicates.
    */
   public List<ITripDetail> getNoDuplicateDownlinkRoutes(List<ITripDetail> routesFromServer)
   {
      // Keeps one route per SID. When a SID repeats, the copy with the later last-modified time
      // wins, and it keeps the position where that SID first appeared.
      List<ITripDetail> routes = new ArrayList<ITripDetail>();
      for (ITripDetail route : routesFromServer)
      {
         boolean addRoute = true;
         for (int i = 0; i < routes.size(); ++i)
         {
            ITripDetail existRoute = routes.get(i);
            if (existRoute.getSID() == route.getSID())
            {
               // Only a strictly later time replaces the stored copy, so among equal times the
               // first one received is kept.
               if (existRoute.getLastModifiedTime().isLess(route.getLastModifiedTime()))
               {
                  routes.set(i, route);
               }
               addRoute = false;
               break;
            }
         }
         if (addRoute) routes.add(route);
      }
      return routes;
   }

   /**
    * update exist route
    * 
    * @param dbRoute
    * @param serverRoute
    */
   public boolean processUpdatedRoute(ITripDetail dbRoute, ITripDetail serverRoute)
   {
      boolean wasHandled = false;
      if (serverRoute != null && dbRoute != null)
      {
         TripDatabaseHelper tripDBHelper = TripDatabaseHelper.getInstance();

         // Active, suspended (5) and status 8 routes are merged stop by stop so driver progress
         // survives. Status 4 routes are deleted. Accepted (2) routes take the server stops as
         // they are, because nothing on them has started yet.
         if (dbRoute.isActive() || dbRoute.getStatus() == 5 || dbRoute.getStatus() == 8)
         {
            if (copyRoutesUpdatedInfo(dbRoute, serverRoute))
            {
               TripApplication.getInstance().resetRouteStopsSequence(dbRoute);
               tripDBHelper.update(dbRoute);
               wasHandled = true;
            }
         }
         else if (dbRoute.getStatus() == 4)
         {
            tripDBHelper.delete(dbRoute.getID());
         }
         else if (dbRoute.getStatus() == 2)
         {
            DTDateTime dbLastModifyTime = dbRoute.getLastModifiedTime();
            DTDateTime svrLastModifyTime = serverRoute.getLastModifiedTime();

            // Uses the same newer-only rule as copyRoutesUpdatedInfo: an equal or missing server
            // time leaves the accepted route unchanged.
            if ((dbLastModifyTime != null && svrLastModifyTime == null)
               || (dbLastModifyTime != null && dbLastModifyTime.isGreaterEq(svrLastModifyTime)))
            {
               Logger.get().d(
                  LOG_TAG,
                  String.format(
                     Locale.US,
                     "Bypassing route update due to modified dates. Original=%1$s Update=%2$s for Route %3$s",
                     dbLastModifyTime.toString(), svrLastModifyTime != null ? svrLastModifyTime.toString() : "",
                     dbRoute.getRouteID()));
               return false;
            }

            // An accepted route also need to know if new stops
            // have been added
            dbRoute.setStops(serverRoute.getStops());

            TripApplication.getInstance().resetRouteStopsSequence(dbRoute);

            tripDBHelper.update(dbRoute);
            wasHandled = true;

         }
         return wasHandled;
      }
      return wasHandled;
   }

   /**
    * Copy both original and updated routes' trip information and stops information 
    * after receiving downlink route modified inbox message. <br>
    * When processing the update, find out the stops which could be modified,
    * which are the stops that at least one activity was modified. 
    * If the stop is still in the updated route, it is regarded as modified. 
    * Check if there are the same activities in updatedStop and dbStop:
    * - Yes: copy activities that have been in-progress or completed from dbStop to updatedStop
    * - No: delete the stop.
    * 
    * @param dbRoute The route in the driver log.
    * @param updatedRoute The updated route received from the server.
    * @return true if some of the route information had been modified.
    */
   private boolean copyRoutesUpdatedInfo(ITripDetail dbRoute, ITripDetail updatedRoute)
   {
      if (dbRoute == null || updatedRoute == null)
      {
         return false;
      }

      // Compare last modified time, only accept the updated one.
      DTDateTime dbLastModifyTime = dbRoute.getLastModifiedTime();
      DTDateTime svrLastModifyTime = updatedRoute.getLastModifiedTime();

      // An update is accepted only when it is strictly newer. Equal times are skipped, and so is
      // an update with no time when the DB copy has one. When the DB time is null the update is
      // always applied.
      if ((dbLastModifyTime != null && svrLastModifyTime == null)
         || (dbLastModifyTime != null && dbLastModifyTime.isGreaterEq(svrLastModifyTime)))
      {
            Logger.get()
               .d(LOG_TAG, String.format(Locale.US, "Bypassing route update due to modified dates. Original=%1$s Update=%2$s for Route %3$s", dbLastModifyTime.toString(), svrLastModifyTime != null ? svrLastModifyTime.toString() : "", dbRoute.getRouteID()));
         return false;
      }

      List<IStopDetail> dbStops = dbRoute.getStops();
      List<IStopDetail> updatedStops = updatedRoute.getStops();

      // With no stops on either side there is nothing to merge, so the route is left as it is and
      // false is returned.
      if ((dbStops == null || dbStops.isEmpty()) && (updatedStops == null || updatedStops.isEmpty())) { return false; }

      if (dbStops == null || dbStops.isEmpty())
      {
         dbRoute.setStops(updatedStops); // There is new stops added to
         // the route
      }
      else if (updatedStops == null || updatedStops.isEmpty())
      {
         // The update has no stops, so only not-started DB stops are dropped here. Started or
         // completed stops stay in dbStops and are carried over by markDeletedStopsAsUnplanned.
         if (updatedStops == null)
         {
            updatedStops = new ArrayList<IStopDetail>();
         }
         Iterator<IStopDetail> deletedStopItr = dbStops.iterator();
         while (deletedStopItr.hasNext())
         {
            IStopDetail deletedStop = deletedStopItr.next();
            if (deletedStop.isNotStart())
            {
               deletedStopItr.remove(); // All the left stops have been
               // deleted
            }
         }
      }
      else
      {
         /*
          * Find out the modified stops, both in DB & Modified Route, and carry the progress
          * of in-progress or completed DB stops over to the updated stops.
          */
         for (IStopDetail modifiedStop : updatedStops)
         {
            // Matched stops are taken out of dbStops, so whatever is left afterwards is exactly
            // the set of DB stops that the update no longer contains.
            IStopDetail dbStop = getAndRemoveStopFromListById(dbStops, modifiedStop.getStopId());

            if (dbStop != null)
            {
               if (dbStop.isInProgress())
               {
                  dbStop.updateInProgressStop(modifiedStop);
               }
               // Progress is copied after updateInProgressStop so the updated stop gets the DB
               // stop's merged in-progress state, not the server's fresh one.
               if (dbStop.isInProgress() || dbStop.isComplete())
               {
                  modifiedStop.copyFrom(dbStop);
               }
            }
         }
      }

      // copy all routes information from modified
      if (dbStops != null && !dbStops.isEmpty())
      {
         markDeletedStopsAsUnplanned(dbStops, updatedStops); 
      }
      // The updated list replaces the route's stops only after the dropped started stops have been
      // put back into it.
      dbRoute.setStops(updatedStops);
      copyRouteMutableInfo(dbRoute, updatedRoute);
      return true;
   }

   /**
    * Copy route mutable information, such as start/end times and vehicle info.
    * @param target
    * @param source
    */
   private void copyRouteMutableInfo(ITripDetail target, ITripDetail source)
   {
      if(target != null && source != null)
      {
         target.setEndTime(source.getEndTime());
         target.setStartTime(source.getStartTime());
         target.setLastModifiedTime(source.getLastModifiedTime());

         target.setVehicleID(source.getVehicleID());
         target.setVehicleSID(source.getVehicleSID());

         target.setDriverId(source.getDriverId());
         target.setDriverName(source.getDriverName());
         target.setDriverSID(source.getDriverSID());
      }
   }

   /**
    * Find the stop detail from the list based on the stopID and remove it.
    * @param dbStops
    * @param stopID
    * @return
    */
   private IStopDetail getAndRemoveStopFromListById(List<IStopDetail> dbStops, String stopID)
   {
      if (dbStops == null || dbStops.isEmpty() || StringUtils.isEmpty(stopID))
         return null;

      for (int i = 0; i < dbStops.size(); ++i)
      {
         IStopDetail stop = dbStops.get(i);
         if (stop.getStopId().equals(stopID))
         {
            dbStops.remove(i);
            return stop;
         }
      }
      return null;
   }

   /**
    * Marks an active stop to Unplanned Status when the server no longer sends this stop to Mobile. 
    *
    * 1. All Active Stops received from the SPACE
    * would be planned stop. But We would add some Unplanned stops to the active
    * stop list sent by the server, so that we could insert them
    * at right position. 2. There are 2 seq numbers for one stop. One is unplanned
    * seq. Its for unplanned stops. And the other one is
    * unplannedReferenceSequence. Its assigned to planned stops with ref to it's
    * order in the list, but also it's added to all unplanned stops too. So that
    * every stop could find its right place in stop list.
    * 
    * @param dbStops all active stops from driver Log.
    * @param updatedStops new active stops from batch message.
    */
   private void markDeletedStopsAsUnplanned(List<IStopDetail> dbStops, List<IStopDetail> updatedStops)
   {
      // Rebuilds the stop order after a server update: each in-progress or completed DB stop that
      // the update dropped is put back into updatedStops at the position it held among the planned
      // stops of the stored trip, or appended when the update is shorter than that position. A
      // stop already in updatedStops with the same unplanned UUID is swapped out, and the DB stop
      // is queued for removal from dbStops. Not-started DB stops are left out.
      if (dbStops == null || updatedStops == null) return;
      IStopDetail stopData;
      List<IStopDetail> unplannedStops = new ArrayList<IStopDetail>();
      int index = 0;
      // Retrieve DB snapshot
      ITripDetail trip = TripDatabaseHelper.getInstance().getTripById(dbStops.get(0).getTrip().getID());

      // Check If we've lost any stops
      for (Iterator<IStopDetail> misingNotStartStop = dbStops.iterator(); misingNotStartStop
         .hasNext();)
      {
         stopData = misingNotStartStop.next();

         // A not_started stop will be deleted or replaced off the list.
         if (!stopData.isNotStart())
         {
            // The index counts only planned stops of the stored trip, so unplanned stops never
            // shift the slot a planned stop is put back into.
            index = 0;

            for (IStopDetail planned : trip.getStops())
            {
               if (planned.isPlannedStop()) // Don't count the unplanned stops
               {
                  // Is this stop still left in the list?
                  if (stopData.getSID() == planned.getSID())
                  {

                     // If we don't have enough stops in our updated
                     // list, we know the missing stop is at the
                     // bottom
                     if (index >= updatedStops.size())
                     {
                        // Check if we've already seen this one
                        for (IStopDetail outOfListStops : updatedStops)
                        {
                           if (stopData.getUnplannedUUID().equalsIgnoreCase(outOfListStops.getUnplannedUUID()))
                           {
                              // Remove it out of the missing stop list
                              updatedStops.remove(outOfListStops);

                              // Add the OUTOFLIST stop objects to the unplanned stops list
                              unplannedStops.add(stopData);
                              break;
                           }
                        }

                        // The dropped stop is added whether or not a matching UUID was found
                        // above, so a matched stop ends up moved to the end rather than added
                        // twice.
                        updatedStops.add(stopData);
                     }
                     else
                     {
                        // Check if we've already seen this one
                        for (IStopDetail foundStop : updatedStops)
                        {
                           if (stopData.getUnplannedUUID().equalsIgnoreCase(foundStop.getUnplannedUUID()))
                           {
                              // Remove it out of the missing stop list
                              updatedStops.remove(foundStop);

                              // Add the OUTOFLIST stop objects to the unplanned stops list
                              unplannedStops.add(stopData);
                              break;
                           }
                        }

                        // Inserting at index shifts the later updated stops down by one, which
                        // keeps the planned order seen in the stored trip.
                        updatedStops.add(index, stopData);

                     }
                  }

                  index++;
               }
            }
         }
      }

      // Now we can remove all the stops unplanned which we found out of the list
      dbStops.removeAll(unplannedStops);
   }

   private void createStopArrivalEvent(IStopDetail stopDetail)
   {
      IDriverLog driverlog = mDriverLogManager.getDriverLog();
      IStopArrivalDriverLogEntry stopArrivalEntry = mDriverLogUtils.createStopArrivalDriverLogEntry(driverlog,stopDetail, stopDetail.getSID(), stopDetail.getTrip().getActualSID(),getOdometer(), getTotalFuelUsed());
      // Unplanned stops take their location from the arrival entry
      if(!stopDetail.isPlannedStop() ){
         resetStopLocation(stopArrivalEntry,stopDetail);
      }
   }
   
   private void createStopDepartureEvent(IStopDetail stopDetail)
   {
      IDriverLog driverlog = mDriverLogManager.getDriverLog();
      mDriverLogUtils.createStopDepartureDriverLogEntry(driverlog,stopDetail, stopDetail.getSID(), stopDetail.getTrip().getActualSID(),getOdometer(), getTotalFuelUsed());
   }
   private void resetStopLocation(IStopArrivalDriverLogEntry driverLogEntry, IStopDetail stopDetail){
      if (driverLogEntry == null || stopDetail == null)
      {
         return;
      }
      ISite site = stopDetail.getSite();
      if(site != null){
         IDriverLogEntryLocation entryLocation = (IDriverLogEntryLocation) driverLogEntry;
         site.setLatitude(entryLocation.getLat());
         site.setLongitude(entryLocation.getLon());
         SysLog.debug(SysLog.SL_MODULE_TRIP, "TripManager resetStopLocation()", String.format(
                 Locale.US, "new stop location (latitude: %1$.4f, longitude: %2$.4f)" , entryLocation.getLat(), entryLocation.getLon()));
      }
   }
   
   private List<IFormTemplate> getArrivalAutoReplyFormsOfNewActivity(List<Long> formTemplateSIDs)
   {
      List<IFormTemplate> resultForms = new ArrayList<IFormTemplate>();

      for (long formTemplateSID : formTemplateSIDs)
      {
         IFormTemplate formTemplate = mMessaging.getFormTemplate(formTemplateSID,
            LoginApplication.getInstance().getDriverId());

         if (formTemplate == null)
            continue;
         String eventTrigger = formTemplate.getMessageEventTrigger();
         // If it is "None", it's also treated as auto reply form.
         if (formTemplate.isNormalVisibleForm() && formTemplate.isAutomatedForm()
            && ("StopArrival".equals(eventTrigger) || "None".equals(eventTrigger)))
         {
            resultForms.add(formTemplate);
         }
      }

      return resultForms;
   }

   /**
    * Sends the stop-level arrival or departure notification form, then auto-replies each
    * activity's forms whose trigger matches. Only event types 2 (arrival) and 3 (departure) are
    * handled; any other type returns without doing anything.
    */
   private void eventTriggerReply(IStop stop, int stopEventType)
   {
      String eventTrigger;
      if (stopEventType == 2)
      {
         eventTrigger = "StopArrival";
      }
      else if (stopEventType == 3)
      {
         eventTrigger = "StopDeparture";
      }
      else
      {
         return;
      }

      if (stop instanceof IStopDetail)
      {
         IFormMessage formMessage = null;

         IStopDetail releatedStop = (IStopDetail) stop;

         String driverId = LoginApplication.getInstance().getDriverId();

         long resultFormTemplateId = -1;
         List<String> inboundMessageIds = releatedStop.getOutboundMessageIds();
         boolean foundFormTemplateId = false;
         boolean checkFromAttachedFormNumbers = true;

         // Forms attached to the stop's messages take priority. The stop's own form numbers are
         // checked only when no message gives a template for this trigger.
         if (inboundMessageIds != null && inboundMessageIds.size() > 0)
         {
            Tuple<Long, IFormMessage> tuple = mMessaging.getFormTemplateIdAndFormMessageForEventTriggerFromMessageIdList(
               inboundMessageIds, eventTrigger, driverId);
            resultFormTemplateId = tuple.getFirst();
            if (resultFormTemplateId != -1)
            {
               foundFormTemplateId = true;
               formMessage = tuple.getSecond();
               checkFromAttachedFormNumbers = false;
            }
         }

         if (checkFromAttachedFormNumbers)
         {
            if (StringUtils.hasContent(releatedStop.getFormNumbers()))
            {
               List<String> formNumbers = new ArrayList<String>();
               String rawFormsNumber = StringUtils.notNullStr(releatedStop.getFormNumbers());
               String[] formNumberArray = StringUtils.split(rawFormsNumber, ',');
               for (String fN : formNumberArray)
               {
                  // Each comma-separated entry may carry a dash suffix; only the part before the
                  // first dash is used as the form number.
                  String[] formNoArray = StringUtils.split(fN, '-');
                  if (formNoArray != null && formNoArray.length > 0)
                  {
                     formNumbers.add(formNoArray[0].trim());
                  }
                  // This is set for any non-empty form-number list, even when no template then
                  // matches. In that case the config fallback below is skipped and
                  // resultFormTemplateId may stay -1, so no notification is sent.
                  foundFormTemplateId = true;
               }
               resultFormTemplateId = mMessaging.getFormTemplateIdForEventTriggerFromFormNumbersList(formNumbers,
                  eventTrigger, driverId);
            }
         }

         boolean sentFormMessage = true;
         if (!foundFormTemplateId)
         {
            // The config fallback form is sent with zero trip and stop SIDs, because
            // sentFormMessage is false here.
            if (stopEventType == 2)
            {
               sentFormMessage = false;
               resultFormTemplateId = Config.getInstance().getTripModule().getStopArrivalFormId();
            }
            else if (stopEventType == 3)
            {
               sentFormMessage = false;
               resultFormTemplateId = Config.getInstance().getTripModule().getStopDepartureFormId();
            }
         }

         if (resultFormTemplateId != -1)
         {
            processArrivalDepartureNotification(resultFormTemplateId, (StopDetail) stop, formMessage, sentFormMessage);
         }

         List<IActivityDetail> activities = releatedStop.getActivities();
         for (IActivityDetail activityDetail : activities)
         {
            List<Long> eventTriggerFormIds = getReplyFormSIDsForActivity(activityDetail);

            // A null form list ends the whole method, so activities after this one get no
            // auto-replies either.
            if (eventTriggerFormIds == null)
               return;

            List<IFormTemplate> activityAutoReplyForms = new ArrayList<IFormTemplate>();
            for (long eventTriggerFormId : eventTriggerFormIds)
            {
               IFormTemplate replyFormTemplate = mMessaging.getFormTemplate(eventTriggerFormId,
                  LoginApplication.getInstance().getDriverId());

               if (replyFormTemplate == null)
               {
                  // form must already exist locally
                  SysLog.warn(SysLog.SL_MODULE_SCHEDULE, LOG_TAG,
                     "There is no reply template in local. Form id: " + eventTriggerFormId, null);
                  continue;
               }

               String eventTriggerType = replyFormTemplate.getMessageEventTrigger();

               if (StringUtils.isEmpty(eventTriggerType))
                  continue; // Skip templates without an event trigger.

               // "None" is handled as the default StopArrival event trigger.
               if (eventTriggerType.equals(eventTrigger) || (eventTriggerType.equals("None") && eventTrigger.equals("StopArrival")))
               {
                  activityAutoReplyForms.add(replyFormTemplate);
               }
            }

            if (!activityAutoReplyForms.isEmpty())
            {
               triggerAutomatedReplyForms(activityDetail, activityAutoReplyForms);
            }
         }
      }
      else
      {
         Logger.get().w(LOG_TAG, "Given stop is not type of IStopDetail, Stop Name: " + stop.getStopName());
      }
   }

   private void triggerAutomatedReplyForms(IActivityDetail activityDetail, List<IFormTemplate> activityAutoReplyForms)
   {
      // Forward to the earliest form.
      for (int index = activityAutoReplyForms.size() - 1; index >= 0; index--)
      {
         IFormTemplate formTemplate = activityAutoReplyForms.get(index);
         if (formTemplate.isAutomatedForm())
         {
            activityDetail.addRepliedFormId(formTemplate.getFormTemplateId());
            mMessaging.replyWithAutomatedFormTemplate(activityDetail, formTemplate);
         }
      }
   }

   private void processArrivalDepartureNotification(long formTemplateID, StopDetail stop, IFormMessage message,
      boolean sentMessage)
   {
      IFormTemplate formTemplate = mMessaging.getFormTemplate(formTemplateID,
         LoginApplication.getInstance().getDriverId());

      if (formTemplate != null)
      {
         IActivityDetail activityDetail = new ActivityDetail();
         activityDetail.setStop(stop);
         // Non-message notifications carry 0 for the stop and trip SIDs.
         long stopSID = sentMessage ? stop.getSID() : 0;
         long tripSID = sentMessage ? stop.getTrip().getActualSID() : 0;

         if (formTemplate.isAutomatedForm())
         {
            mMessaging.replyWithAutomatedFormTemplate(message, activityDetail, tripSID, stopSID, formTemplate,
               LoginApplication.getInstance().getDriverId());
         }
         else
         {
            ArriveDepartTrigger arriveDepartTrigger = new ArriveDepartTrigger(formTemplateID, tripSID, stopSID);
            TripApplication.getInstance().addArriveDepartNotification(arriveDepartTrigger);
         }
      }
   }
   
   public void changeOwner(String driverId, String driverName, String oldDriverId)
   {
      List<ITripDetail> trips = new ArrayList<ITripDetail>();
      
      ITripDetail currentTrip = TripDatabaseHelper.getInstance().getCurrentTripDetail(oldDriverId);
      // Completed current trips keep their owner.
      if (currentTrip != null && 6 != currentTrip.getStatus())
      {
         trips.add(currentTrip);
      }
      
      List<ITripDetail> queuedTrips = TripDatabaseHelper.getInstance().getQueuedTripDetail(oldDriverId);
      if (queuedTrips != null && queuedTrips.size() > 0)
      {
         trips.addAll(queuedTrips);
      }
      if (trips.size() > 0)
      {
         changeOwner(driverId, driverName, trips);
      }
   }

   /**
    * Change trips' owner when driver change on trip app
    * 
    * @param driverId
    * @param driverName
    * @param trips
    */
   public void changeOwner(String driverId, String driverName, List<ITripDetail> trips)
   {
      if (null == trips || trips.size() <= 0) { return; }
      List<Long> plannedRouteSids = new ArrayList<Long>();
      List<Long> unplannedRouteActualIds = new ArrayList<Long>();
      List<String> routeIds = new ArrayList<String>();
      for (ITripDetail trip : trips)
      {
         if (null == trip) { continue; }
         trip.setDriverId(driverId);
         trip.setDriverName(driverName);
         routeIds.add(trip.getID());
         // Status 4 trips still move to the new owner, but they are left out of the owner log
         // entry.
         if (trip.getStatus() != 4)
         {
            if (trip.isPlannedTrip())
            {
               plannedRouteSids.add(trip.getSID());
            }
            else
            {
               unplannedRouteActualIds.add(trip.getActualSID());
            }
         }
      }
      // The rows are deleted and then saved again so the new owner fields are written.
      TripDatabaseHelper.getInstance().delete(routeIds);
      TripDatabaseHelper.getInstance().save(trips);
      if (!plannedRouteSids.isEmpty() || !unplannedRouteActualIds.isEmpty())
      {
         IDriverLog driverLog = mDriverLogManager.getLog(driverId);
         mDriverLogUtils.createRouteOwnerDriverLogEntry(driverLog, plannedRouteSids, unplannedRouteActualIds);
         NetDispatchThread.getInstance().sendPendingDataASAP();
         ApplicationThread.getInstance().executeImmediately();
      }
   }

   /**
    * Associate the trip (either planned or not) with the vehicle.
    *
    * @param trip The trip which needs to be associated to the vehicle.
    */
   public void associateRouteWithVehicle(ITripDetail trip)
   {
      List<ITripDetail> trips = new ArrayList<ITripDetail>();
      trips.add(trip);
      associateRouteWithVehicle(trips);
   }

   /**
    * Associate the trips (either planned or not) with the vehicle.
    *
    * @param trips A list of trips which need to be associated to the vehicle.
    */
   public void associateRouteWithVehicle(List<ITripDetail> trips)
   {
       // check whether it's still associated with vehicle
      if (VehicleApplication.getLinkedObc().isAssociatedToDriver())
      {
         IDriverLog driverLog = mDriverLogManager.getDriverLog();
         mDriverLogUtils.createRouteVehicleAssociationDriverLogEntry(driverLog, trips);
         NetDispatchThread.getInstance().sendPendingDataASAP();
      }
   }

   /**
    * Associate all the trips (including current and future trips/routes) with the vehicle.
    *
    */
   public void associateAllRoutesWithVehicle()
   {
      List<ITripDetail> trips = new ArrayList<ITripDetail>();

      ITripDetail currentTrip = getActiveTrip();
      if (currentTrip != null)
      {
         trips.add(currentTrip);
      }

      List<ITripDetail> futureTrips = getQueuedTrips();
      if (futureTrips != null && futureTrips.size() > 0)
      {
         trips.addAll(futureTrips);
      }

      if (trips.size() > 0)
      {
         associateRouteWithVehicle(trips);
      }
   }

   /**
    * Get the trip which co-driver last finished.
    */
   public ITripDetail getLatestCoDriverCompletedRoute()
   {
      List<ITripDetail> rowCoDriverCompletedRouteDetails = new ArrayList<ITripDetail>();
      DriverCoDrivers driverCoDrivers = new DriverCoDrivers(LoginApplication.getInstance().getDriverId(), true);
      List<CoDriverModel> coDriverModels = driverCoDrivers.getCoDriverModels();

      for (CoDriverModel coDriverModel : coDriverModels)
      {
         String coDriverID = coDriverModel.getCoDriverId();
         List<ITripDetail> coDriverTrips = TripDatabaseHelper.getInstance().getRoutesByDriverId(coDriverID);
         for (ITripDetail coDriverTrip: coDriverTrips)
         {
            if (coDriverTrip.getStatus() == 6)
            {
               DTDateTime actualFinishedTime = coDriverTrip.getActualEndTime(); 
               if (actualFinishedTime!=null)
               {
                  DTDateTime rowStartTime = coDriverModel.getBeginTime();
                  DTDateTime rowEndTime = coDriverModel.getEndTime();
                  // An open co-driver period, with no end time, counts up to now.
                  rowEndTime = rowEndTime == null ? DTDateTime.now() : rowEndTime;
                  
                  if (actualFinishedTime.isBetweenPeriodInclusive(rowStartTime, rowEndTime))
                  {
                     rowCoDriverCompletedRouteDetails.add(coDriverTrip);
                  }
               }
            }
         }
      }

      ITripDetail latestTripDetail = null;
      for (ITripDetail tripDetail: rowCoDriverCompletedRouteDetails)
      {
         if (null == latestTripDetail)
         {
            latestTripDetail = tripDetail;
         }
         else if (latestTripDetail.getActualEndTime().isLess(tripDetail.getActualEndTime()))
         {
            latestTripDetail = tripDetail;
         }
      }

      return latestTripDetail;
   }

   /**
    * Change the owner of the un-planned routes after login as new driver.
    *
    * @param driverId New driver ID.
    * @param driverName New driver name.
    * @param trips Un-planned trips. We don't know if these trips were created by the current driver.
    */
   public void changeUnplannedRoutesOwner(String driverId, String driverName, List<ITripDetail> trips)
   {
      if (trips != null)
      {
         List<ITripDetail> unplannedTrips = new ArrayList<ITripDetail>();
         for (ITripDetail trip: trips)
         {
            if (!trip.isPlannedTrip() && trip.getStatus() != 6)
            {
               // An in-progress un-planned route goes back to accepted when there is already an active trip.
               if (trip.isInProgress() && hasActiveTrip())
               {
                  trip.setStatus((byte) 2);
               }
               unplannedTrips.add(trip);
            }
         }
         if (!unplannedTrips.isEmpty())
         {
            changeOwner(driverId, driverName, unplannedTrips);
         }
      }
   }

   /**
    * Set the status of an unplanned stop to "COMPLETED" if it has a departure time,
    * or "IN_PROGRESS" if it only has arrival time.
    *
    * @param trips A list of routes.
    */
   public void setRoutesUnplannedStopsStatus(List<ITripDetail> trips)
   {
      if (trips == null || trips.isEmpty()) return;
      for (ITripDetail trip : trips)
      {
         if (trip.getStops() == null || trip.getStops().isEmpty()) continue;
         for (IStopDetail stop : trip.getStops())
         {
            if (!stop.isPlannedStop())
            {
               if (stop.getActualDepartureTime().getTime() != IgnitionGlobals.NONE_DATE_TIME.getTime())
               {
                  stop.setStatus((byte) 3);
               }
               else if (stop.getActualArrivalTime().getTime() != IgnitionGlobals.NONE_DATE_TIME.getTime())
               {
                  stop.setStatus((byte) 2);
               }
            }
         }
      }
   }

   /**
    * Delete the current trip if it is suspended and every other suspended queued trip
    * except the given one, then reload the trip data.
    */
   private void removeCurrentAndAllSuspendedTripsExcept(ITripDetail exceptTrip)
   {
      if (mCurrentTrip != null && mCurrentTrip.getStatus() == 5)
      {
         TripDatabaseHelper.getInstance().delete(mCurrentTrip.getID());
      }

      // The current trip is cleared even when it was not suspended; the refresh below reloads it
      // from the DB.
      mCurrentTrip = null;

      if (mQueuedTrips != null)
      {
         for (ITripDetail queuedTrip : mQueuedTrips)
         {
            if (queuedTrip != null && queuedTrip.getStatus() == 5 && !queuedTrip.getID().equals(exceptTrip.getID()))
            {
               TripDatabaseHelper.getInstance().delete(queuedTrip.getID());
            }
         }
      }

      refreshTripData(true);
   }

   /**
    * Remove a trip from database.
    * 
    * @param trip trip to delete
    */
   public void removeTrip(ITripDetail trip)
   {
      if (trip == null)
      {
         return;
      }
      TripDatabaseHelper.getInstance().delete(trip.getID());

      refreshTripData(true);
   }

   /**
    * Create a driver Log delay event.
    * @param activity ActivityDetail
    */
   public void createDelayEvent(ActivityDetail activity)
   {
      IStopDetail iStopDetail = activity.getStop();
      IDriverLog driverLog = mDriverLogManager.getDriverLog();
      ITripDetail tripDetail = getActiveTrip();
      CustomActivity customeActivity = TripDatabaseHelper.getInstance().getCustomActivityByActivitySID(activity.getCustomActivitySID());
      DTDateTime delayBeginTime = null;
      if(activity.getFieldsCount() > 0)
      {
         for(IFieldTypeValue field: activity.getFields())
         {
            if(field.getCustomActivityFieldSID() == customeActivity.getDelayBeginTimeFieldSID())
            {
               // The delay begin time field is parsed as "MM/dd/yyyy HH:mm:ss".
               delayBeginTime = DTUtils.getDTDateTime(field.getValue(),"MM/dd/yyyy HH:mm:ss");
            }
         }
      }
      mDriverLogUtils.createDelayDriverLogEntry(driverLog, iStopDetail, iStopDetail.getSID(), activity.getCustomActivitySID(), tripDetail.getActualSID(), delayBeginTime);
   }
}
