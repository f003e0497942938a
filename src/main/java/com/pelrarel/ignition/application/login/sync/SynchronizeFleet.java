package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Logger;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.inspect.VehicleGroup;
import com.pelrarel.ignition.common.inspect.VehicleMetadataDiagnostics;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.http.request.FleetRequest;
import com.pelrarel.ignition.http.response.FleetResponse;
import com.pelrarel.ignition.lib.http.RequestTimeouts;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Login sync step that refreshes the fleet from the back office and then checks that the linked
 * vehicle is still usable by this driver.
 */
public class SynchronizeFleet extends SynchronizeTask
{
   /**
    * The class print LOG_TAG.
    */
   private final static String LOG_TAG = "SynchronizeFleet";
   private final String mDriverId;
   private final String mVehicleId;
   private final Fleet mFleet;

   /**
    * This method is used to initialize a new instance of the SynchronizeFleet class.
    * @param driverId
    * @param vehicleId
    */
   public SynchronizeFleet(String driverId, String vehicleId, CountDownLatch... args)
   {
      super(args);
      mDriverId = driverId;
      mVehicleId = vehicleId;
      mFleet = Fleet.getInstance();
   }

   /**
    * This method is used to perform all work necessary during login.
    * Gets the fleet information over HTTP from the back office, updates the driver's linked tractor and
    * checks that the linked vehicle is available to the driver.
    */
   @Override
   public ISynchronizeAppContract.SyncRequestResult performOperation()
   {
      PerformanceTimer timer = new PerformanceTimer();
      timer.start();
      Logger.get().i(LOG_TAG, String.format("performOperation(): retrieving fleet for driver %1$s", mDriverId));

      boolean retrieveFleetResult = false;

      DeviceSession session = DeviceSession.getInstance();
      LinkedObc linkedObc = VehicleApplication.getLinkedObc();
      // A null vehicle id falls back to the name of the currently linked OBC, so the request
      // always names a vehicle when one is linked.
      String vehicleId = (mVehicleId == null)
            ? linkedObc.getVehicleName()
            : mVehicleId;
      // The same identifier is sent with the request and stored in the refresh context, so a fleet
      // refresh can be matched to the request that produced it.
      String requestIdentifier = UUID.randomUUID().toString();
      FleetRequest request = new FleetRequest(requestIdentifier, session.getCompanyId(), session.getDeviceId(),
            mDriverId, VehicleApplication.getLinkedVehicleSid(), vehicleId);
      FleetResponse response = new FleetResponse();
      request.setRequestTimeouts(RequestTimeouts.moderate());

      //Retrieve Fleet
      try
      {
         retrieveFleetResult = request.send(response);
      }
      catch (Exception ex)
      {
         // Any exception counts as a failed retrieval; the code goes on, and the vehicle
         // availability check still runs against the fleet data already held.
         retrieveFleetResult = false;
         Logger.get().e(LOG_TAG, "performOperation(): Exception while processing fleet request", ex);
      }

      int responseCode = response.getResponseStatus();
      // Elapsed seconds scaled to milliseconds and rounded, e.g. 1.2345 s gives 1235; this value
      // is passed to the refresh context as its async request id.
      long asyncRequestId = Math.round(timer.getElapsedTimeAtThisPointFromStart() * 1000);
      Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): retrieve fleet http response received in %1$.6f seconds, "
            + "response code: %2$d, vehicleID: %3$s", timer.getElapsedTimeAtThisPointFromStart(), responseCode, vehicleId));
      // Restarting the timer makes the later log report only the response processing time, not the
      // network time.
      timer.start();

      int vehicleGroups = -1; // -1 : unavailable

      // Check fleet response
      if (retrieveFleetResult && responseCode == 0)
      {
         List<VehicleGroup> groupList = response.getVehicleGroups();
         // A successful response with no group list leaves the fleet and the linked OBC cache
         // untouched, and vehicleGroups stays at -1.
         if (groupList != null)
         {
            vehicleGroups = groupList.size();
            mFleet.addVehicleGroups(groupList,
                  new Fleet.RefreshContext(requestIdentifier, mDriverId, vehicleId, responseCode, asyncRequestId));
            // Runs only after the new groups are added, because the cache update looks up the
            // tractor name in the refreshed fleet.
            updateLocalCacheData(mDriverId);
         }
      }
      else
         Logger.get().e(LOG_TAG, "performOperation(): Retrieve fleet error in response");

      // Fail if the linked vehicle is not available to this driver
      if (linkedObc.hasLinkedObc())
      {
         // This check runs even when retrieval failed, so a vehicle missing from the fleet or not
         // available to the driver blocks login before the fleet failure is reported.
         Tractor tractor = mFleet.getTractorByAddress(linkedObc.getObcDeviceId());
         if (tractor == null || !tractor.isAvailableToDriver())
         {
            Logger.get().e(LOG_TAG, String.format("performOperation(): Unavailable vehicle (%1$s) for driver (%2$s)",
                  linkedObc.getObcDeviceId(), mDriverId));
            return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_VEHICLE_UNAVAILABLE;
         }
      }

      Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): processed response in %1$.6f seconds, "
                  + "response code: %2$d, vehicleGroups: %3$s, fleetSnapshot: %4$s",
            timer.getElapsedTimeAtThisPointFromStart(), responseCode,
            VehicleMetadataDiagnostics.count(vehicleGroups), VehicleMetadataDiagnostics.fleetReference()));
      // Vehicle unavailability takes precedence; otherwise success requires both a sent request
      // and response code 0.
      return (retrieveFleetResult && responseCode == 0)
            ? ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS
            : ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_FLEET;
   }

   /**
    * Updates the linked OBC data for the driver after the fleet was refreshed.
    *
    * @param loginId The id of the current user logged into the driver app.
    */
   private void updateLocalCacheData(String loginId)
   {
      Logger.get().d(LOG_TAG, "updateLocalCacheData() for driver: " + loginId);

      LinkedObc linkedObc = VehicleApplication.getLinkedObc();
      String driverId = linkedObc.getDriverId();
      // Both ids must have content; an empty stored or login driver id never counts as another
      // driver.
      if (StringUtils.hasContent(driverId) && StringUtils.hasContent(loginId) && !loginId.equals(driverId))
      {
         // The OBC is linked to another driver
         if (Config.getInstance().getSettingModule().isFixedDisplay())
         {
            // On a fixed display the OBC link stays in place and is handed over to the logging-in
            // driver; otherwise the whole link is dropped.
            linkedObc.setDriverId(loginId);
         }
         else
         {
            // The OBC is cleared, losing all LinkedOBC saved data
            Logger.get().w(LOG_TAG, "updateLocalCacheData(): Clearing OBC - Non-fixed display");
            VehicleApplication.clearLinkedObc();
         }
      }
      else if (linkedObc.hasLinkedObc())
      {
         // driver is the same. Check that they are still linked to the same tractor
         String tractorName = mFleet.getTractorName(linkedObc.getObcDeviceId());
         // An empty name means the linked OBC device id no longer maps to a tractor in the
         // refreshed fleet.
         if (StringUtils.isEmpty(tractorName))
         {
            // vehicle application
            VehicleApplication vehicleApplication = (VehicleApplication) ApplicationManager.getInstance()
                  .getApplicationById(ApplicationID.APP_ID_VEHICLE);
            // The driver is disassociated only when the vehicle application exists and the OBC is
            // associated to a driver; the link is cleared in either case.
            if (vehicleApplication != null && linkedObc.isAssociatedToDriver())
            {
               // DVIR application
               DvirApplication dvirApplication = (DvirApplication) ApplicationManager.getInstance()
                     .getApplicationById(ApplicationID.APP_ID_DVIR);
               if (dvirApplication != null)
                  dvirApplication.setupPostTrip(false);
               vehicleApplication.disassociateVehicle(loginId, 0, IVehicleAssociationEventData.EventSourceType.Unknown);
            }
            Logger.get().w(LOG_TAG, "updateLocalCacheData(): Clearing OBC - Linked tractor name not found in fleet");
            // the tractor was not found so the tractor is not valid to use
            VehicleApplication.clearLinkedObc();
         }
         else
         {
            // the tractor was found and it has a matching OBC Device Id.  Update the LinkedObc
            linkedObc.setVehicleName(tractorName);
         }
      }
      else
      {
         Logger.get().w(LOG_TAG, "updateLocalCacheData(): No linked vehicle.");
      }

      // Checked again because either branch above may have cleared the link.
      if (linkedObc.hasLinkedObc())
         linkedObc.restoreObcInfoFromStorage();

      // Saved on every path, including when no vehicle was linked.
      IgnitionGlobals.save();
   }
}
