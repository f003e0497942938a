/*
 * Builds and stores many kinds of driver log entries for the HOS, vehicle, trip, schedule and
 * video code, with one public create method per entry type. Most create methods follow the same
 * path: build the entry with a timestamp that defaults to now, fill its location, vehicle and ELD
 * fields through addMissingAttributes, coarsen them during personal conveyance with
 * obscureDataDuringPersonalConveyance, store it with IDriverLog.addDriverLogEntry, then pass it to
 * processMissingDataDiagnostic, which may add a missing-data diagnostic entry. Besides the log,
 * the methods update shared singletons such as HOSApplication, HOSProcessor, LoginApplication and
 * the session's HOS results, and announce changes on the EventBus and the pub-sub. Video and
 * camera events bypass the driver log and go straight to the database manager. Most create methods
 * catch and log every exception, while the OrThrow variants raise IllegalStateException when the
 * store returns -1.
 */
package com.dorderix.driverlog.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.CameraPasswordChangeEvent;
import com.dorderix.driverlog.CertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.CertifyRepairDriverLogEntry;
import com.dorderix.driverlog.CoDriverDriverLogEntry;
import com.dorderix.driverlog.CorruptEventDriverLogEntry;
import com.dorderix.driverlog.CycleChangeDriverLogEntry;
import com.dorderix.driverlog.DelayDriverLogEntry;
import com.dorderix.driverlog.DiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.DistanceFixDriverLogEntry;
import com.dorderix.driverlog.DriverCarrierChangeEntry;
import com.dorderix.driverlog.DriverLogEditedDriverLogEntry;
import com.dorderix.driverlog.DriverLogEntry;
import com.dorderix.driverlog.DriverTriggeredVideoDriverLogEntry;
import com.dorderix.driverlog.DriverVehicleLinkDriverLogEntry;
import com.dorderix.driverlog.DutyStatusDriverLogEntry;
import com.dorderix.driverlog.EldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.EngineOnOffDriverLogEntry;
import com.dorderix.driverlog.EngineTriggeredVideoDriverLogEntry;
import com.dorderix.driverlog.ExceptionDriverLogEntry;
import com.dorderix.driverlog.FingerprintDriverLogEntry;
import com.dorderix.driverlog.FuelPurchaseDriverLogEntry;
import com.dorderix.driverlog.HosAcceptedUnassignedActivityLogEntry;
import com.dorderix.driverlog.HosDailyLogDriverLogEntry;
import com.dorderix.driverlog.HosLowDriveTimeDriverLogEntry;
import com.dorderix.driverlog.HosLowDutyTimeDriverLogEntry;
import com.dorderix.driverlog.HourlyOdometerDriverLogEntry;
import com.dorderix.driverlog.InspectionDriverLogEntry;
import com.dorderix.driverlog.IntermediateDriverLogEntry;
import com.dorderix.driverlog.LogAcknowledgeDriverLogEntry;
import com.dorderix.driverlog.LoginLogoutDriverLogEntry;
import com.dorderix.driverlog.MessageOwnerDriverLogEntry;
import com.dorderix.driverlog.MobileAuditDriverLogEntry;
import com.dorderix.driverlog.OperatingZoneChangeDriverLogEntry;
import com.dorderix.driverlog.PersonalConveyanceDistanceExceededDriverLogEntry;
import com.dorderix.driverlog.PersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.R;
import com.dorderix.driverlog.RejectedUvaDriverLogEntry;
import com.dorderix.driverlog.RemarkDriverLogEntry;
import com.dorderix.driverlog.RetryUploadVideoDriverLogEntry;
import com.dorderix.driverlog.RouteOwnerDriverLogEntry;
import com.dorderix.driverlog.RouteVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.RuleChangeDriverLogEntry;
import com.dorderix.driverlog.ScheduleArrivalDriverLogEntry;
import com.dorderix.driverlog.ScheduleDepartureDriverLogEntry;
import com.dorderix.driverlog.ScheduleDetentionDriverLogEntry;
import com.dorderix.driverlog.ShipperInfoDriverLogEntry;
import com.dorderix.driverlog.StopArrivalDriverLogEntry;
import com.dorderix.driverlog.StopDepartureDriverLogEntry;
import com.dorderix.driverlog.TripInboundMessageLinkDriverLogEntry;
import com.dorderix.driverlog.UserTriggeredVideoMobileEvent;
import com.dorderix.driverlog.VehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.VideoHeartbeatDriverLogEntry;
import com.dorderix.driverlog.ViolationDriverLogEntry;
import com.dorderix.driverlog.ViolationEndDriverLogEntry;
import com.dorderix.driverlog.WorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.YardMoveDriverLogEntry;
import com.dorderix.driverlog.assist.DriverHistory;
import com.dorderix.driverlog.assist.DriverLogEntryLocation;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.assist.RodsAttributes;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.ICycleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDualDriverApproval;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IStopArrivalDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.assist.IRodsAttributes;
import com.dorderix.driverlog.contract.assist.IShipping;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.edit.IEventCheckDataEdit;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.IDutyStatusLocator;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.driverlog.expand.StartOfDayDevRemarkDriverLogEntry;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.ArrayUtils;
import com.dorderix.utility.BluetoothUtils;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.VehicleIdNumberUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.vehicle.contract.IVehicleInfo;
import com.dorderix.xrselddatafile.contract.IEldAttributes;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.worker.HOSLowDutyEventsGenerator;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.schedule.StopMonitor;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.VehicleUserList;
import com.pelrarel.ignition.application.vehicle.util.ValidatedVehicleInfo;
import com.pelrarel.ignition.application.vehicle.worker.ManualDutyStatusStopObcWorker;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.ipcevent.ArriveStopEventData;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.DepartStopEventData;
import com.pelrarel.ignition.common.ipcevent.DriveTimeViolationEventData;
import com.pelrarel.ignition.common.ipcevent.DutyStatusChangeEventData;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.LowDriveTimeEventData;
import com.pelrarel.ignition.common.ipcevent.LowDutyTimeEventData;
import com.pelrarel.ignition.common.messaging.AutoFieldDataManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Holds no mutable state of its own beyond the collaborators resolved at construction, so each
 * method's effect depends on the log passed in and on application-wide singletons read at call
 * time.
 */
public class DriverLogUtils implements IDriverLogUtils
{
  private final static String LOG_TAG = "DriverLogUtils";

  /**
   * Resolved once from the global container and kept so that Context and IDriverLogDatabaseManager
   * can be resolved later, when they are needed, rather than at construction.
   */
  private final IPortableIoC mContainer;
  /**
   * Supplies the driver, co-driver and unassigned logs when a method is not handed a log, for
   * example in login/logout, co-driver and missing-data diagnostic handling.
   */
  private final IDriverLogManager mDriverLogManager;
  /**
   * Asked for the GPS position of automatic duty status changes when the caller gives none; see
   * setGpsForDutyStatusChangeEvent.
   */
  private final IDutyStatusLocator mDutyStatusLocator;
  /**
   * Carries DriverLogDataChanged after rule changes and start-of-day remarks, and
   * DriverActionRequired when the empty-fields alert is routed through the pub-sub.
   */
  private final IPubSub mPubSub;
  /**
   * Used only for VehicleUserList; string resources are read from the Context resolved out of the
   * container instead.
   */
  private final Context mContext;

  /**
   * All three collaborators must already be registered in the container when this constructor
   * runs, because they are resolved here once and never looked up again.
   */
  public DriverLogUtils(Context context) {
    mContainer = Container.getInstance();
    mContext = context;
    mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
    mDutyStatusLocator = mContainer.resolve(IDutyStatusLocator.class);
    mPubSub =  mContainer.resolve(IPubSub.class);
  }

  /**
   * Creates one duty status entry and drives all follow-up work: attributes and GPS, duplicate
   * filtering for OBC changes, replacing a stored manual on-duty entry, stop site naming, storing,
   * location prompts, missing-data diagnostics, HOS recalculation, bus events and the Canadian
   * exemption remark. With a null log only the timing lines are logged. Any exception is logged
   * and swallowed, so callers cannot tell whether the entry was stored.
   */
  @Override
  public void createDutyStatusDriverLogEntry(IDriverLog log, int dutyStatus, DTDateTime time, int dutyTimeOffset, boolean auto, IHosStateChangeObcEntry hosStateChangeEntry, String manualLocation, GpsLocation gpsLocation, boolean allowManualDS, boolean isSubmitted, String logEditComment, String currentSpecialDrivingCommentOne, String currentSpecialDrivingCommentTwo)
  {
    // The timer only feeds the elapsed-time log lines at the start, at points 1, 1.1 and 2, and at
    // the end.
    PerformanceTimer sw = new PerformanceTimer();
    sw.start();
    Logger.get().i(LOG_TAG, String.format(Locale.US, "createDutyStatusDriverLogEntry() Start=%1$.6fs", sw.getElapsedTimeAtThisPointFromStart()));

    try
    {
      if (log != null)
      {
        // mode: 2 for automatic, 1 for manual changes
        final int mode = auto ? 2 : 1;

        // Normalises the requested status before it is used both in the entry and in the published
        // event, so the two always agree.
        final int validDutyStatus = DutyStatus.validDutyStatus( dutyStatus );
        // Captured once before any work, so the later checks and the HOS calculation window refer
        // to the moment the call began, not to when it reaches them.
        DTDateTime currentDateTime = DTDateTime.now();
        // A null time becomes a non-null value here, which is what makes the later getTimestamp()
        // fallback to now normally unneeded.
        DTDateTime eventTime = DTUtils.notNull( time );

        String msg = String.format( "createDutyStatusDriverLogEntry(): dutyStatus=%1$s, timestamp=%2$s",
            DutyStatus.getName( validDutyStatus ),
            eventTime.toUniversalString() );
        Logger.get().d( LOG_TAG, msg );

        // Writes the caller's stack at level z so that unexpected duty status writes can be traced
        // to the code that made them.
        printEventWriteStackTrace( "createDutyStatusDriverLogEntry()" );

        // When the change came from the OBC, the state change entry itself supplies the vehicle
        // data; otherwise the current validated AVL is used.
        IVehicleInfo avl = hosStateChangeEntry != null ? hosStateChangeEntry : IgnitionGlobals.getValidatedAvl();

        String driverId = log.getDriverId();
        final DutyStatusDriverLogEntry currentDutyStatusEntry;
        // Without a manual location the entry takes the duty time offset in its constructor; with
        // one, the offset is set afterwards and the accuracy byte is seeded with only the
        // manual-position flag.
        if( StringUtils.isEmpty(manualLocation) )
        {
          currentDutyStatusEntry = new DutyStatusDriverLogEntry( eventTime, driverId, validDutyStatus, mode, dutyTimeOffset, isSubmitted );
        }
        else
        {
          currentDutyStatusEntry = new DutyStatusDriverLogEntry( eventTime, driverId, validDutyStatus, manualLocation, mode, isSubmitted );
          currentDutyStatusEntry.setDutyTimeOffset( dutyTimeOffset );
          // addMissingAttributes later recomputes the accuracy from the entry, and keeps the
          // manual flag as long as the entry reports a manual location.
          currentDutyStatusEntry.getEldAttributes().setVehicleInfoAccuracy( VehicleInfoAccuracy.setManualPosition((byte) 0) );
        }

        // HOSApplication may be absent, so every later use of hosApplication is guarded or sits
        // behind isAutoDsEventManualInputNeeded, which already requires it.
        final HOSApplication hosApplication = HOSApplication.getInstance();
        SpecialDrivingCondition sdc = null;
        if( hosApplication != null ) {
          sdc = hosApplication.getPendingSpecialDrivingCondition();
        }
        // A pending special driving condition takes priority over the comments the caller passed;
        // those comments are used only when no condition is pending.
        if( sdc != null ) {
          currentDutyStatusEntry.setDutyStatusChangeCommentOne( sdc.getCommentOne() );
          currentDutyStatusEntry.setDutyStatusChangeCommentTwo( sdc.getCommentTwo() );
        }
        else {
          currentDutyStatusEntry.setDutyStatusChangeCommentOne( currentSpecialDrivingCommentOne );
          currentDutyStatusEntry.setDutyStatusChangeCommentTwo( currentSpecialDrivingCommentTwo );
        }

        if ( StringUtils.hasContent(logEditComment) ) {
          currentDutyStatusEntry.setLogEditComment( logEditComment );
        }

        // Fills location, ELD and RODS fields from the vehicle data before the GPS step, so any
        // position chosen by setGpsForDutyStatusChangeEvent replaces the one taken from the AVL
        // here.
        addMissingAttributes( log, currentDutyStatusEntry, avl, currentDutyStatusEntry.getEldAttributes(), currentDutyStatusEntry.getRodsAttributes() );

        // The result matters only for automatic changes; manual mode and user-supplied GPS always
        // return false.
        boolean gpsMissing = setGpsForDutyStatusChangeEvent(hosStateChangeEntry, currentDutyStatusEntry, gpsLocation, log.isLastOperatingZoneCanadian());

        // endTime is the entry's own timestamp and is what the HOS window, the session change
        // time, the drive segment and the published event all use.
        DTDateTime endTime = currentDutyStatusEntry.getTimestamp() != null ? currentDutyStatusEntry.getTimestamp() : DTDateTime.now();
        // -1 means no stored entry is to be replaced; any other value is the raw id removed once
        // the new entry is stored.
        long previousOnDutyDrivingDutyStatusRawId = -1;

        // OBC-originated changes are checked against the log so that a repeated state change does
        // not write a second identical entry.
        if (hosStateChangeEntry != null)
        {
          DTDateTime lastDutyStatusChangeDateTime = log.getLastDutyStatusChangeDateTime();
          DTDateTime dsChangeTime = hosStateChangeEntry.getDateTime();

          // Proceed when the log has no earlier change, when this change is not later than the
          // last one, or when the status differs. Example: last change at 10:00 to status 3, new
          // OBC change at 10:05 to status 3, so the condition is false and the else branch
          // decides.
          if(lastDutyStatusChangeDateTime == null ||
              !dsChangeTime.isGreater(lastDutyStatusChangeDateTime) ||
              log.getCurrentDutyStatus() != currentDutyStatusEntry.getDutyStatus()) {

            // A change dated before the last recorded one is back-filled, so the code looks at the
            // first type 41 entry, read as a duty status, after the new entry's time.
            if(lastDutyStatusChangeDateTime != null &&
                dsChangeTime.isLess(lastDutyStatusChangeDateTime)) {
              DutyStatusDriverLogEntry dutyStatusInDb =
                  (DutyStatusDriverLogEntry) log.getFirstDriverLogEntryAfterCertainTime( 41, endTime );
              // A stored manual (mode 1) on-duty (status 3) entry that follows a new automatic
              // (mode 2) on-duty entry is remembered for removal, so the automatic record takes
              // its place.
              if(dutyStatusInDb != null &&
                  dutyStatusInDb.getDutyStatus() == 3 &&
                  dutyStatusInDb.getMode() == 1 &&
                  currentDutyStatusEntry.getDutyStatus() == 3 &&
                  currentDutyStatusEntry.getMode() == 2) {
                previousOnDutyDrivingDutyStatusRawId = dutyStatusInDb.getDbRawId();
              }
            }
          }
          else if (!auto || validDutyStatus != 2) {
            Logger.get().i( LOG_TAG, "createDutyStatusDriverLogEntry(): HosStateChangeObcEntry invalidate, ignore!!! Don't add duty status event." );
            return;
          }

          // Both values only enrich the log line below; they are read only when the OBC entry is a
          // HosEldObcEntry, otherwise 0 and false.
          byte uvaGenerated = (hosStateChangeEntry instanceof HosEldObcEntry) ? ((HosEldObcEntry) hosStateChangeEntry).getUvaGenerated() : 0;
          boolean ackQueued = hosStateChangeEntry instanceof HosEldObcEntry && ((HosEldObcEntry) hosStateChangeEntry).isUva();
          Logger.get().i( LOG_TAG, String.format(Locale.US,
              "createDutyStatusDriverLogEntry():  Auto HOSSC change: %1$s, HOSSC: %2$s, UvaGenerated=0x%3$02X; ackQueued=%4$b",
              currentDutyStatusEntry, hosStateChangeEntry, uvaGenerated, ackQueued) );
        }
        else
        {
          // Mode 2 without an OBC entry comes from the automatic duty status correction path, mode
          // 1 from a manual change; the branch differs only in the log text.
          if (currentDutyStatusEntry.getMode() == 2) {
            Logger.get().i(LOG_TAG, "createDutyStatusDriverLogEntry(): Auto Duty Status Correction Monitor: " + currentDutyStatusEntry);
          } else {
            Logger.get().i(LOG_TAG, "createDutyStatusDriverLogEntry() Manual change: " + currentDutyStatusEntry);
          }
        }

        // Asking the driver for a location is needed only for automatic changes where GPS could
        // not be found, manual input is allowed, and no such prompt is already in progress.
        final boolean isAutoDsEventManualInputNeeded = auto && allowManualDS && gpsMissing && hosApplication != null && !hosApplication.isAutoDutyStatusEventManualInputLocationInProgress();
        // On-duty entries open the location screen directly, while others go through
        // processManualLocationForAutoDutyStatusEvent.
        final boolean createdOnDuty = currentDutyStatusEntry.getDutyStatus() == 3;
        // The prompt and the location screen both start after the add, because they need the
        // stored raw id.

        if( !VehicleInfoAccuracy.isManualPosition(currentDutyStatusEntry.getVehicleInfoAccuracy())
            && ApplicationManager.getInstance().isAppAvailable(69649) )
        {
          // Only the first in-progress stop is checked. If the entry's position lies inside its
          // geofence, the stop's site id becomes the manual location: type 2 stops give a detail
          // site id, type 1 schedule stops a stop site id, and any other type gives an empty
          // string.
          List<IStop> inProgressStopList = TripManager.getInstance().getInProgressStop();
          if(!inProgressStopList.isEmpty())
          {
            IStop stop = inProgressStopList.get(0);

            GpsLocation stopLocation = new GpsLocation(currentDutyStatusEntry.getLatitude(), currentDutyStatusEntry.getLongitude());
            boolean locInGeoFence = StopMonitor.isLocationInStopGeofence(stop, stopLocation, true);

            if(locInGeoFence)
            {
              String stopSiteID = "";
              if(stop.getStopType() == 2)
              {
                stopSiteID = ((IStopDetail) stop).getSiteID();
              }
              else if(stop.getStopType() == 1)
              {
                stopSiteID = ((IScheduleStop) stop).getStopSiteID();
              }

              currentDutyStatusEntry.setManualLocation(stopSiteID);
              Logger.get().d(LOG_TAG, "DS manual location to site Id: " + stopSiteID);
            }
          }
        }

        // Once stored, the entry carries its raw id, which the location prompts and the
        // stored-entry match in processManualLocationForAutoDutyStatusEvent depend on.
        log.addDriverLogEntry(currentDutyStatusEntry, 6);

        // Here the entry is not on duty, so the helper's current-entry check only acts when it is
        // a driving entry (status 2) and the log's current duty status entry, which raises an
        // alert without a raw id.
        if( isAutoDsEventManualInputNeeded && !createdOnDuty )
        {
          this.processManualLocationForAutoDutyStatusEvent( log, currentDutyStatusEntry, /*isDutyStatusChangeAllowed*/ true );
        }

        // The on-duty case skips the helper and opens the location screen for this entry's raw id
        // and timestamp.
        if ( isAutoDsEventManualInputNeeded && createdOnDuty )
        {
          hosApplication.startEnterLocationScreen( currentDutyStatusEntry.getDbRawId(), currentDutyStatusEntry.getTimestamp(), log );
        }

        // Attribute checks as evaluated by hasMissingAttributes()
        final int[] requiredAttributes = new int[]
        {
            2, // location or manual location
            3, // event code
            4, // event date and time
            7, // miles since engine on
            8, // hours since engine on
            9  // miles since last valid coordinate
        };

        // An empty ELD vehicle id, which blankEventFields writes when there is no validated
        // vehicle, skips the missing-data diagnostic for this entry.
        if (!currentDutyStatusEntry.getEldVehicleId().isEmpty()) {
          this.processMissingDataDiagnostic(
              log, currentDutyStatusEntry,
              currentDutyStatusEntry.getEldAttributes(),
              currentDutyStatusEntry.getRodsAttributes(),
              requiredAttributes,
              false);
        }

        // Only an event not later than the call's start updates the current duty status kept for
        // auto-filled fields, so a future-dated entry does not change it yet.
        if(endTime.isLessEq(currentDateTime)){
          AutoFieldDataManager.getInstance().setCrrDutyStatus(currentDutyStatusEntry.getDutyStatus(), log.getDriverId());
        }

        // Records the change time in milliseconds on the login side for this driver.
        LoginApplication.getInstance().updateDSChangeTime(driverId, endTime.getTime());

        Logger.get().z( LOG_TAG, String.format(Locale.US, "createDutyStatusDriverLogEntry(): point 1=%1$.6fs", sw.getElapsedTimeAtThisPointFromStart()));

        // HOS work runs only when the HOS app is enabled in settings; otherwise no recalculation,
        // end-violation check or daily log entry happens.
        if( Config.getInstance().getSettingModule().isEnabledHOSApp() )
        {
          final HOSProcessor hosProcessor = HOSProcessor.getInstance();
          // Two calculation points bracket the change: one second before the event and one second
          // after the call began. Example: event 08:00:00, call at 08:05:00 gives points 07:59:59
          // and 08:05:01.
          hosProcessor.addHosCalculationTime(endTime.getDateOffsetBySeconds(-1));
          hosProcessor.addHosCalculationTime(currentDateTime.getDateOffsetBySeconds(1));
          hosProcessor.recalculateHosAsap();

          // Check for an end violation event.
          hosProcessor.checkForEndViolationEvent(log, currentDutyStatusEntry );

          Logger.get().z( LOG_TAG, String.format(Locale.US, "createDutyStatusDriverLogEntry(): point 1.1=%1$.6fs", sw.getElapsedTimeAtThisPointFromStart()));

          if (hosApplication != null) {
            // The daily log entry is dated one second after the event.
            hosApplication.createHosDailyLogDriverLogEntry(log, endTime.getDateOffsetBySeconds(1));
          }
        }

        Logger.get().z(LOG_TAG, String.format(Locale.US, "createDutyStatusDriverLogEntry(): point 2=%1$.6fs", sw.getElapsedTimeAtThisPointFromStart()));

        // The replaced manual on-duty entry is removed only after the new one is stored and the
        // HOS work is queued, so the log never lacks an on-duty record in between.
        if (previousOnDutyDrivingDutyStatusRawId != -1) {
          log.removeDriverLogEntryByDbRawId(previousOnDutyDrivingDutyStatusRawId);
        }

        // The event location is sent as "lat,lon" text built from the entry's stored coordinates.
        IDriverLogEntryLocation dleLocation = currentDutyStatusEntry.getDriverLogEntryLocation();
        String eventLocation = dleLocation.getLat() + "," + dleLocation.getLon();
        // The manual-location flag is 1 only when the entry's accuracy marks a valid manual
        // location; the mode is sent as 0 for automatic and 1 for manual changes.
        EventBus.publish( BusEvent.DutyStatusChange,
                new DutyStatusChangeEventData(endTime,
                    eventLocation,
                    currentDutyStatusEntry.isManualLocationValid(currentDutyStatusEntry.getVehicleInfoAccuracy()) ? 1 : 0,
                    (mode == 2) ? 0 : mode,
                    validDutyStatus,
                    StringUtils.notNullStr(driverId)) );

        if( StringUtils.hasContent(driverId) )
        {
          // Every change except an automatic change to driving counts as manual and enables the
          // duty status handler for this driver.
          boolean isManualDS = !auto || validDutyStatus != 2;
          HOSProcessor.getInstance().getDutyStatusHandler().setEnabled(driverId, isManualDS);
        }

        // Driving status starts a drive segment in the vehicle user list at the event time.
        if ( validDutyStatus == 2 ) {
          VehicleUserList.getInstance(mContext).saveDriveSegment(driverId, endTime);
        }

        // Runs after the entry is stored so that a new work status since day start is seen when
        // deciding on the exemption remark.
        processCanadianExemptionRemark(log, endTime);
      }

      Logger.get().z(LOG_TAG, String.format(Locale.US, "createDutyStatusDriverLogEntry(): total=%1$.6fs", sw.getElapsedTimeAtThisPointFromStart()));
    }
    catch ( Exception e )
    {
      Logger.get().e( LOG_TAG, "createDutyStatusDriverLogEntry(): Exception: " + log, e );
    }
  }

  @Override
  public void checkAndCreateMissedBreak(final IDriverLog log, DTDateTime restBreakRequiredTime, DTDateTime missedBreakTime, int dutyStatus, boolean createMissedBreakRemark)
  {
    // The missed break screen is requested only when every condition below holds; otherwise
    // nothing happens.
    final HOSApplication hosApplication = HOSApplication.getInstance();

    // missedBreakTime must be non-null whenever restBreakRequiredTime is non-null, because it is
    // compared only after that check. Example: status 3, rest break required at 12:00, missed
    // break at 12:30, a remark wanted and the log needing one now gives true.
    final boolean wasOnDutyUsed = createMissedBreakRemark &&
        (hosApplication != null) &&
        (dutyStatus != 2) &&
        (restBreakRequiredTime != null) &&
        (missedBreakTime.isGreater(restBreakRequiredTime)) &&
        log.isNeedRestBreakRemark(DTDateTime.now());

    if ( wasOnDutyUsed )
    {
      // The screen starts on whichever view is current when the posted action runs, using that
      // view's context.
      AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>() {
        @Override
        public void execute(IBaseContract.View view) {
          hosApplication.startCreateMissedBreakScreen(view.getContext());
        }
      });
    }
  }

  /**
   * Decides how to ask for a location for an automatic duty status entry whose GPS is missing. The
   * caller must have a non-null HOSApplication, since every branch uses it without a check.
   */
  private void processManualLocationForAutoDutyStatusEvent(final IDriverLog log, DutyStatusDriverLogEntry dse, boolean isDutyStatusChangeAllowed)
  {
    final HOSApplication hosApplication = HOSApplication.getInstance();
    // The log's current entry is compared by raw id, so this must run after the new entry was
    // stored.
    final IDutyStatusDriverLogEntry currentDutyStatusDriverLogEntry = log.getCurrentDutyStatusDriverLogEntry();
    // Entries are matched by raw id. This method runs after the new entry is stored, so its raw
    // id can match the current entry.
    final boolean isCurrentAutoDse = isDutyStatusChangeAllowed && currentDutyStatusDriverLogEntry != null && currentDutyStatusDriverLogEntry.getDbRawId() == dse.getDbRawId();

    // The stored entry is the current one and on duty: the in-progress flag is set before the
    // alert, so createDutyStatusDriverLogEntry will not ask again while this prompt is open.
    if (isCurrentAutoDse && dse.getDutyStatus() == 3)
    {
      hosApplication.setAutoDutyStatusEventManualInputLocationInProgress(true);
        hosApplication.alertInvalidLocationNotification(dse.getDbRawId(), dse.getTimestamp(), log, true);
    }
    else if (isCurrentAutoDse && dse.getDutyStatus() == 2) {
      // A current driving entry raises the alert with no raw id and no time, and does not set the
      // in-progress flag.
      hosApplication.alertInvalidLocationNotification(-1L, null, log, false);
    }
    else if (dse.getDutyStatus() == 3) // processing non-current DSE
    {
      // For an on-duty entry that is not the current one, the latest invalid-location duty status
      // after the primary driver's last small reset is prompted instead; if none exists, nothing
      // happens.
      IDutyStatusDriverLogEntry invalidDutyStatusEvent = log.retrieveLatestInvalidLocationDutyStatusDriverLogEntry(hosApplication.getLastSmallResetDateTimeForPrimaryDriver());
      if (invalidDutyStatusEvent != null) {
        hosApplication.setAutoDutyStatusEventManualInputLocationInProgress(true);
        hosApplication.startEnterLocationScreen(invalidDutyStatusEvent.getDbRawId(), invalidDutyStatusEvent.getTimestamp(), log);
      }
    }
  }

  /**
   * Set GPS location related fields for duty status change record
   * @param hosStateChangeEntry: the OBC state change the record was created from, may be null
   * @param currentDutyStatusLE:  The duty status record to be added to log
   * @param gpsLocation: location provided by the user, may be null
   * @param isCanadaDriver
   * @return gpsMissing: true when no valid GPS location could be determined automatically.
   */
  private boolean setGpsForDutyStatusChangeEvent(IHosStateChangeObcEntry hosStateChangeEntry, DutyStatusDriverLogEntry currentDutyStatusLE, GpsLocation gpsLocation, boolean isCanadaDriver)
  {
    // Sources are tried in order: the caller's location, the duty status locator, then, for
    // automatic entries only, the cached mobile GPS.
    boolean gpsMissing = false;

    // A caller-supplied location always wins and never counts as missing, whatever the mode.
    if(gpsLocation != null) // the user has provided the gps
    {
      currentDutyStatusLE.getDriverLogEntryLocation().setLat(gpsLocation.getLatitude());
      currentDutyStatusLE.getDriverLogEntryLocation().setLon(gpsLocation.getLongitude());
      currentDutyStatusLE.setStateCode(gpsLocation.getStateCode());

      return false; /* gps is not missing as it has been provided by user */
    }

    // The locator gets the OBC entry, which may be null, and whether the last operating zone is
    // Canadian.
    gpsLocation = mDutyStatusLocator.getGpsForDutyStatusDriverLogEntry(hosStateChangeEntry, isCanadaDriver);

    // Manual entries never report missing GPS; they keep any located position, and otherwise the
    // location is left as it was.
    if(currentDutyStatusLE.getMode() == 1)
    {
      if (gpsLocation != null) {
        currentDutyStatusLE.getDriverLogEntryLocation().setLon(gpsLocation.getLongitude());
        currentDutyStatusLE.getDriverLogEntryLocation().setLat(gpsLocation.getLatitude());
        currentDutyStatusLE.setStateCode(gpsLocation.getStateCode());
      }

      return false;
    }

    // From here on the entry is automatic. Without a located position, the cached mobile GPS is
    // used only if the request manager judges it valid for this entry's odometer and time.
    if(gpsLocation == null)
    {
      MobileGPSRequestManager gpsRequestManager = MobileGPSRequestManager.getInstance();
      // The timestamp is normally set, so now is only a fallback for the validity check.
      DTDateTime dsChangeTime = currentDutyStatusLE.getTimestamp() != null ? currentDutyStatusLE.getTimestamp() : DTDateTime.now();
      if(gpsRequestManager.isGpsLocationValid(currentDutyStatusLE.getOdometer(),
          dsChangeTime))
      {
        GpsLocation cachedGpsLocation = gpsRequestManager.getCachedGpsLocation();

        if (cachedGpsLocation != null) {
          currentDutyStatusLE.getDriverLogEntryLocation().setLat(cachedGpsLocation.getLatitude());
          currentDutyStatusLE.getDriverLogEntryLocation().setLon(cachedGpsLocation.getLongitude());
          currentDutyStatusLE.setStateCode(cachedGpsLocation.getStateCode());

          // gpsMissing is still false here, so a usable cached position counts as found.
          return gpsMissing;
        }
      }
      // Reached when the cache is not valid for this odometer and time, or holds no position.
      gpsMissing = true;
    }
    else // a valid gps location was found
    {
      currentDutyStatusLE.getDriverLogEntryLocation().setLon(gpsLocation.getLongitude());
      currentDutyStatusLE.getDriverLogEntryLocation().setLat(gpsLocation.getLatitude());
      currentDutyStatusLE.setStateCode(gpsLocation.getStateCode());
      // The auto-filled flag is cleared only on the locator path; the cached path leaves it as the
      // entry had it.
      currentDutyStatusLE.setLocationAutoFilled(false);
    }
    return gpsMissing;
  }

  @Override
  public void createRemarkDriverLogEntryTypeDetail(IDriverLog log, int remarkType, String comment)
  {
    // Delegates with the current time, so callers of this overload cannot back-date the remark.
    DTDateTime time = DTDateTime.now();
    createRemarkDriverLogEntryTypeDetail(log, time, remarkType, comment);
  }

  @Override
  public void createRemarkDriverLogEntryTypeDetail(IDriverLog log, DTDateTime time, int remarkType, String comment)
  {
    try
    {
      // The explicit null check below still guards the work, so a null log writes nothing.
      SysLog.assertNotNull(log, "createRemarkDriverLogEntryTypeDetail", "log");
      if(log != null)
      {
        // The entry uses the non-null time, while the debug line below logs the time as the caller
        // passed it.
        DTDateTime entryTime = DTUtils.notNull(time);
        String driverId = log.getDriverId();
        RemarkDriverLogEntry currentRemarkEntry = new RemarkDriverLogEntry(entryTime, driverId, remarkType, comment);

        // Takes the position from the current validated AVL; without one the entry keeps its
        // default location.
        addCurrentLocationToLogEntry(currentRemarkEntry);

        log.addDriverLogEntry(currentRemarkEntry, 6);
        Logger.get().d( LOG_TAG, "createRemarkDriverLogEntryTypeDetail(): driverLogEntryTime: " + time );
      }
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createRemarkDriverLogEntryTypeDetail(): Exception", e);
    }
  }

  @Override
  public void createRemarkDriverLogEntryTypeDetail(IDriverLog log, int type, int remarkSubType, String comment)
  {
    // Null time is turned into a non-null time further down the chain.
    createRemarkDriverLogEntryTypeDetail(log, null, type, remarkSubType, comment);
  }

  @Override
  public void createRemarkDriverLogEntryTypeDetail( IDriverLog log, DTDateTime time, int type, int remarkSubType, String comment )
  {
    // No edited time is set for remarks created through this overload.
    createRemarkDriverLogEntryTypeDetail( log, time, type, remarkSubType, comment, null );
  }

  @Override
  public void createRemarkDriverLogEntryTypeDetail( IDriverLog log, DTDateTime time, int type, int remarkSubType, String comment, DTDateTime editedTime )
  {
    try
    {
      SysLog.assertNotNull(log, "createRemarkDriverLogEntryTypeDetail", "log");

      if ( log != null ) {
        time = DTUtils.notNull(time);
        String driverId = log.getDriverId();
        RemarkDriverLogEntry currentRemarkEntry = new RemarkDriverLogEntry(time, driverId, type, remarkSubType, comment);
        // An edited time marks the remark as an edit; without it the entry's edit time stays as
        // the constructor set it.
        if (editedTime != null) {
          currentRemarkEntry.getDriverLogEntryEdit().setEditedTime( editedTime );
        }
        addCurrentLocationToLogEntry(currentRemarkEntry);

        log.addDriverLogEntry(currentRemarkEntry, 6);
      }
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createRemarkDriverLogEntryTypeDetail(): Exception: Remark: " + comment, e);
    }
  }

  /**
   * Creates a work time extension entry, fills its ELD attributes, stores it, resets the pre-duty
   * time used by low duty events, and checks the four required ELD fields.
   */
  @Override
  public void createWorkTimeExtensionDriverLogEntry( IDriverLog log, DTDateTime time, int workTimeExtReason, int detail, short origin, String comment, byte deferralStatus, short deferredTime, DTDateTime localTime )
  {
    try
    {
      SysLog.assertNotNull(log, "createWorkTimeExtensionDriverLogEntry", "log");

      if ( log != null )
      {
        time = DTUtils.notNull(time);
        String driverId = log.getDriverId();
        WorkTimeExtDriverLogEntry currentWorkTimeExtEntry = new WorkTimeExtDriverLogEntry(time, driverId, workTimeExtReason, detail, origin, comment, deferralStatus, deferredTime, localTime);

        IVehicleInfo avl = null;
        // Only reason 4 takes vehicle data from the validated AVL; for every other reason
        // addMissingAttributes receives null vehicle info.
        if( workTimeExtReason == 4 )
        {
          avl = IgnitionGlobals.getValidatedAvl();
        }
        addMissingAttributes( log, currentWorkTimeExtEntry, avl, currentWorkTimeExtEntry.getEldAttributes(), null );

        log.addDriverLogEntry(currentWorkTimeExtEntry, 6);
        // Runs after the store so the next low duty calculation starts from the new extension.
        HOSLowDutyEventsGenerator.resetPreDutyTime();
        Logger.get().d( LOG_TAG, "createWorkTimeExtensionDriverLogEntry(): " + currentWorkTimeExtEntry );

        final int[] requiredAttributes = new int[] {
            3,  // event code
            4,  // event date and time
            12, // deferred time
            13  // deferral status
        };
        // No RODS attributes are passed, so the required list must not contain checks 7, 8 or 9,
        // which would make hasMissingAttributes throw.
        this.processMissingDataDiagnostic(
            log, currentWorkTimeExtEntry,
            currentWorkTimeExtEntry.getEldAttributes(),
            null, /* rodsAttributes = none */
            requiredAttributes,
            false);
      }
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createWorkTimeExtensionDriverLogEntry(): Exception", e);
    }
  }

  /**
   * Stores an oilfield wait change as a work time extension entry with origin 2, an empty comment
   * and zero deferral fields, and mirrors the wait flag into the driver's last HOS results.
   */
  @Override
  public void createOilfieldDriverLogEntry( IDriverLog log, int oilfieldReason, int oilfieldWaitStatus, IHosStateChangeObcEntry destinationEntry )
  {
    try
    {
      SysLog.assertNotNull( log, "createOilfieldDriverLogEntry", "log" );

      if ( log != null )
      {
        // Save the current oilfield status to the last HOS results.
        String driverId = log.getDriverId();
        // The session is looked up by this log's driver, so co-driver logs update the co-driver's
        // results.
        DriverSession driverSession = LoginApplication.getInstance().getDriverSessionById( driverId );
        HOSRulesResults lastHosRulesResults = driverSession != null ? driverSession.getLastHOSResults() : null;
        // Status 0 turns the wait flag on in the cached results; any other status turns it off.
        if ( lastHosRulesResults != null ) {
          lastHosRulesResults.setOilfieldWaitOn( oilfieldWaitStatus == 0 );
        }

        DTDateTime time = DTDateTime.now();
        // Place the event two seconds before the reference time.
        if ( oilfieldWaitStatus == 1 ) {
          // For status 1 the destination OBC entry's time, when present, replaces now as the
          // reference.
          if ( destinationEntry != null ) {
            time = destinationEntry.getDateTime();
          }
          // Sets the seconds component to two less than before, keeping all other components.
          time.setFromComponents( time.getYear(), time.getMonth(), time.getDay(), time.getHour(), time.getMinute(), time.getSecond() - 2 );
        }

        // The received time is the local form of now, independent of the event time.
        DTDateTime receivedDateTime = DTUtils.toLocal( DTDateTime.now() );
        WorkTimeExtDriverLogEntry currentOilfieldEntry = new WorkTimeExtDriverLogEntry(
                time, driverId, oilfieldReason, oilfieldWaitStatus,
                (short) 2,
                "",
                (byte) 0,
                (short) 0, receivedDateTime );
        log.addDriverLogEntry(currentOilfieldEntry, 6);
      }
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createOilfieldDriverLogEntry(): Exception", e);
    }
  }

  @Override
  public void createOilfieldDriverLogEntry( IDriverLog log, DTDateTime dateTime, int oilfieldReason, int oilfieldWaitStatus )
  {
    try
    {
      SysLog.assertNotNull( log, "createOilfieldDriverLogEntry", "log" );

      if ( log != null )
      {
        // This overload always uses the primary driver session, whatever log is passed, and the
        // session must be non-null because it is dereferenced without a check.
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession();
        HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
        if ( hosRulesResults != null ) {
          hosRulesResults.setOilfieldWaitOn( oilfieldWaitStatus == 0 );
        }

        String driverId = log.getDriverId();

        // Null means now; status 1 then moves the time two seconds earlier. Example: 10:00:05
        // becomes 10:00:03.
        if ( dateTime == null )
        {
          dateTime = DTDateTime.now();
        }

        // Place the event two seconds before the given time.
        if ( oilfieldWaitStatus == 1 ) {
          dateTime = dateTime.getDateOffsetBySeconds( -2 );
        }

        DTDateTime receivedDateTime = DTUtils.toLocal( DTDateTime.now() );
        WorkTimeExtDriverLogEntry currentOilfieldEntry = new WorkTimeExtDriverLogEntry(
                dateTime, driverId, oilfieldReason, oilfieldWaitStatus,
                (short) 2,
                "",
                (byte) 0,
                (short) 0, receivedDateTime );
        log.addDriverLogEntry(currentOilfieldEntry, 6);
      }
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createOilfieldDriverLogEntry(): Exception", e);
    }
  }

  @Override
  public void createPersonalConveyanceDriverLogEntry( IDriverLog log, DTDateTime time, int beginEndFlag, IVehicleInfo vehicleData, String manualLocation, boolean removePcFromEldEvents )
  {
    // Delegates with record origin 2.
    createPersonalConveyanceDriverLogEntry(log, time, beginEndFlag, vehicleData, manualLocation, removePcFromEldEvents, 2);
  }

  /**
   * Creates a personal conveyance begin or end entry, then updates the session's HOS results for
   * PC tracking. HOSApplication must exist and a driver session must be present, as both are used
   * without null checks.
   */
  @Override
  public void createPersonalConveyanceDriverLogEntry( IDriverLog log, DTDateTime time, int beginEndFlag, IVehicleInfo vehicleData, String manualLocation, boolean removePcFromEldEvents, int recordOrigin)
  {
    try
    {
      // Null becomes now before anything else, so both the entry and the PC start time stored
      // below use the same value.
      time = time == null ? DTDateTime.now() : time;

      SysLog.assertNotNull(log, "createPersonalConveyanceDriverLogEntry", "log");
      if ( log != null )
      {
        PersonalConveyanceDriverLogEntry pcEntry = new PersonalConveyanceDriverLogEntry(time, log.getDriverId(), beginEndFlag, manualLocation, recordOrigin);

        final HOSApplication hosApplication = HOSApplication.getInstance();

        // Store the PC comments on the entry
        SpecialDrivingCondition sdc = hosApplication.getPendingSpecialDrivingCondition();
        // Only a pending condition of type 1 supplies the PC comments; other types leave them
        // unset.
        if( sdc != null && sdc.getType() == 1) {
          pcEntry.setPersonalConveyanceCommentOne( sdc.getCommentOne() );
          pcEntry.setPersonalConveyanceCommentTwo( sdc.getCommentTwo() );
        }
        addMissingAttributes( log, pcEntry, vehicleData, pcEntry.getEldAttributes(), pcEntry.getRodsAttributes() );
        // Runs after addMissingAttributes, so the rounding applies to the position just filled in.
        obscureDataDuringPersonalConveyance( log, pcEntry, pcEntry.getEldAttributes(), pcEntry.getRodsAttributes() );
        // -1 stands for unknown engine hours when no vehicle data is given.
        double engineHours = vehicleData != null ? vehicleData.getEngineHours() : -1;

        // 0 marks a PC begin and 1 marks a PC end.
        if (beginEndFlag == 0) // begin
        {
          // Flag 0 marks a begin, per the comment above; it records the total engine hours at the
          // start.
          pcEntry.setTotalEngineHours(engineHours);
        }
        else if (beginEndFlag == 1) // end
        {
          // The last type 49 entry before now is linked by its record UUID only if it was a begin,
          // pairing this end with its begin.
          IPersonalConveyanceDriverLogEntry lastBeginPCEvent = (IPersonalConveyanceDriverLogEntry) log.getLastDriverLogEntryBeforeCertainTime(49, DTDateTime.now());
          if (lastBeginPCEvent != null && lastBeginPCEvent.getBeginEndFlag() == 0) {
            pcEntry.setRelatedUuid(lastBeginPCEvent.getDriverLogEntryEdit().getRecordUuid());
          }

          pcEntry.setTotalEngineHours(engineHours);

          // Only an end can be moved out of the ELD events; setting origin 1 does that.
          if (removePcFromEldEvents)
          {
            pcEntry.getEldAttributes().setRecordOrigin(1);
          }
        }

        log.addDriverLogEntry(pcEntry, 6);
        Logger.get().v(LOG_TAG, "createPersonalConveyanceDriverLogEntry(): " + pcEntry);

        // Check 10 makes a begin without a first comment count as missing data.
        final int[] requiredAttributes = new int[] {
                2,  // location or manual location
                3,  // event code
                4,  // event date and time
                7,  // miles since engine on
                8,  // hours since engine on
                9,  // miles since last valid coordinate
                10  // special driving comment
        };
          this.processMissingDataDiagnostic(
              log, pcEntry,
              pcEntry.getEldAttributes(),
              pcEntry.getRodsAttributes(),
              requiredAttributes,
              false);

        // Clears the pending condition so a later PC or yard move does not reuse its comments.
        hosApplication.setPendingSpecialDrivingCondition(null);
      }

      // This part runs even when the log was null, so the session's PC state still follows the
      // requested begin or end.
      final DriverSession driverSession = LoginApplication.getInstance().getDriverSession();
      HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
      if ( beginEndFlag == 0 )
      {
        if (hosRulesResults != null)
        {
          // A begin resets the running PC minutes and miles and records the start time.
          hosRulesResults.setPersonalConveyanceActive( true );
          hosRulesResults.setPersonalConveyanceStartDateTime( time );
          hosRulesResults.setPersonalConveyanceMinutes( 0 );
          hosRulesResults.setPersonalConveyanceMiles( 0 );
        }

        // The second result set is only reset, not marked active.
        hosRulesResults = driverSession.getPCLastHOSResultsWhenPLM();
        if(hosRulesResults != null)
        {
          hosRulesResults.setPersonalConveyanceMinutes( 0 );
          hosRulesResults.setPersonalConveyanceMiles( 0 );
        }
      }
      else if (beginEndFlag == 1)
      {
        if (hosRulesResults != null)
        {
          hosRulesResults.setPersonalConveyanceActive( false );
        }

        // only when an obc is linked and the PC end is not removed from the ELD events
        if( StringUtils.hasContent(VehicleApplication.getLinkedObc().getObcDeviceId()) && !removePcFromEldEvents)
        {
          // An end with a linked OBC device and not removed from ELD events stops the manual duty
          // status on the OBC.
          new ManualDutyStatusStopObcWorker(null).execute();
        }
      }
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createPersonalConveyanceDriverLogEntry(): Exception", e);
    }
  }

  @Override
  public void createPersonalConveyanceDistanceExceededDriverLogEntry( IDriverLog log, float distance )
  {
    try
    {
      SysLog.assertNotNull(log, "createPersonalConveyanceDistanceExceededDriverLogEntry", "log");
      if ( log != null )
      {
        // generate the event with the current times.
        PersonalConveyanceDistanceExceededDriverLogEntry pces = new PersonalConveyanceDistanceExceededDriverLogEntry(
                DTDateTime.now(), log.getDriverId(), distance );
        // Timestamped with the current time only; the distance value is stored as given.
        log.addDriverLogEntry(pces, true);
      }
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createPersonalConveyanceDistanceExceededDriverLogEntry(): Exception", e);
    }
  }


  /**
   * Creates an operating zone change entry with attributes, PC rounding and a missing-data check;
   * a null log is logged and skipped. operatingZone must be non-null, as its value is read without
   * a check.
   */
  @Override
  public void createOperatingZoneChangeDriverLogEntry(IDriverLog log,
                                                      String location,
                                                      DTDateTime dateTime,
                                                      OperatingZone operatingZone,
                                                      IVehicleInfo validatedVehicleData,
                                                      DTDateTime confirmedTime,
                                                      float confirmedLatitude,
                                                      float confirmedLongitude, boolean isManualChangeRequested)
  {
    try
    {
      if (log == null)
      {
        Logger.get().w(LOG_TAG, "createOperatingZoneChangeDriverLogEntry(): null driver log, unable to create OZ event");
        return;
      }

      Logger.get().i(LOG_TAG, "createOperatingZoneChangeDriverLogEntry(): Creating driver log entry...");

      // For a manual change request the passed data is replaced by the current validated AVL;
      // otherwise the caller's vehicle data is used as given.
      IVehicleInfo vehicleData = validatedVehicleData;
      // For a manual change request the current validated AVL replaces the vehicle data passed in.
      if(isManualChangeRequested)
      {
        vehicleData = IgnitionGlobals.getValidatedAvl();
      }

      // The zone appears twice, as its numeric value and as the enum, beside the confirmed time
      // and position.
      OperatingZoneChangeDriverLogEntry ozce = new OperatingZoneChangeDriverLogEntry(dateTime,
                                                                                     log.getDriverId(),
                                                                                     location,
                                                                                     operatingZone.getValue(),
                                                                                     operatingZone,
                                                                                     confirmedTime,
                                                                                     confirmedLatitude,
                                                                                     confirmedLongitude,
                                                                                     isManualChangeRequested);
      addMissingAttributes(log, ozce, vehicleData, ozce.getEldAttributes(), ozce.getRodsAttributes());
      // No RODS attributes are passed, so the RODS step for type 67 in the obscuring switch is
      // skipped for this entry.
      obscureDataDuringPersonalConveyance(log, ozce, ozce.getEldAttributes(), null);
      log.addDriverLogEntry(ozce, 6);

      // Check 1 requires a valid GPS position; a manual location does not satisfy it, unlike check
      // 2.
      final int[] requiredAttributes = new int[] {
              1,  // location
              3,  // event code
              4,  // event date and time
              9,  // miles since last valid coordinate
              15  // operating zone
      };
      processMissingDataDiagnostic(log, ozce, ozce.getEldAttributes(), ozce.getRodsAttributes(), requiredAttributes, false);
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createOperatingZoneChangeDriverLogEntry(): Exception", e);
    }
  }

  @Override
  public void createExceptionDriverLogEntry( IDriverLog log, int exceptionType, String exceptionText )
  {
    try
    {
      SysLog.assertNotNull(log, "createExceptionDriverLogEntry", "log");
      if ( log != null )
      {
        // generate the event with the current times.
        ExceptionDriverLogEntry dle = new ExceptionDriverLogEntry(DTDateTime.now(), log.getDriverId(), exceptionType, exceptionText);
        // Timestamped at the current time; the type and text are stored as given.
        log.addDriverLogEntry(dle, true);
      }
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createExceptionDriverLogEntry(): Exception", e);
    }
  }


  @Override
  public void createViolationStartDriverLogEntry( IDriverLog log, int type, int ruleId, IHosStateChangeObcEntry ev, DTDateTime timestamp )
  {
    try {
      SysLog.assertNotNull(log, "createViolationStartDriverLogEntry", "log");
      if (log != null) {

        // Time falls back first to the OBC entry's time, then to now.
        if (timestamp == null) {
          if (ev != null) {
            timestamp = ev.getDateTime();
          } else {
            timestamp = DTDateTime.now();
          }
        }
        ViolationDriverLogEntry violationEntry = new ViolationDriverLogEntry(timestamp, log.getDriverId(), ruleId, type);
        // Only an OBC entry supplies the violation position; otherwise the location keeps its
        // default.
        if (ev != null) {
          violationEntry.getDriverLogEntryLocation().setLat(ev.getGpsLatitude());
          violationEntry.getDriverLogEntryLocation().setLon(ev.getGpsLongitude());
        }
        log.addDriverLogEntry(violationEntry, true);

        // The bus event carries the same timestamp and driver as the stored entry.
        DriveTimeViolationEventData eventData = new DriveTimeViolationEventData(type, timestamp, log.getDriverId());
        EventBus.publish( BusEvent.DriveTimeViolation, eventData );
        Logger.get().d( LOG_TAG, "createViolationStartDriverLogEntry(): Start violation: " + violationEntry );
      }
    }
    catch ( Exception e ) {
      Logger.get().e( LOG_TAG, "createViolationStartDriverLogEntry(): Exception", e );
    }
  }

  @Override
  public void createViolationEndDriverLogEntry( IDriverLog log, DTDateTime violationStartTime, int type, int ruleId, IDutyStatusDriverLogEntry dutyStatusEntry )
  {
    try {
      SysLog.assertNotNull(log, "createViolationEndDriverLogEntry", "log");
      if (log != null) {

        ViolationEndDriverLogEntry violEndStatus = null;
        // With a duty status entry, the end time and position come from it, which must also
        // implement IDriverLogEntryLocation for the casts below; without one, the end is dated now
        // with no position set.
        if (dutyStatusEntry != null) {
          violEndStatus = new ViolationEndDriverLogEntry(dutyStatusEntry.getTimestamp(), violationStartTime, log.getDriverId(), ruleId, type);
          violEndStatus.getDriverLogEntryLocation().setLat(((IDriverLogEntryLocation) dutyStatusEntry).getLat());
          violEndStatus.getDriverLogEntryLocation().setLon(((IDriverLogEntryLocation) dutyStatusEntry).getLon());
        } else {
          violEndStatus = new ViolationEndDriverLogEntry(DTDateTime.now(), violationStartTime, log.getDriverId(), ruleId, type);
        }

        log.addDriverLogEntry(violEndStatus, true);
        Logger.get().d(LOG_TAG, "createViolationEndDriverLogEntry(): End violation: " + violEndStatus);
      }
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createViolationEndDriverLogEntry(): Exception", e);
    }
  }


  @Override
  public long createShipperInfoDriverLogEntry( IDriverLog log, IShipping info )
  {
    // Delegates with no edited time.
    return createShipperInfoDriverLogEntry(log, info, null);
  }

  @Override
  public long createShipperInfoDriverLogEntry( IDriverLog log, IShipping info, DTDateTime editedTime )
  {
    try
    {
      SysLog.assertNotNull(log, "createShipperInfoDriverLogEntry", "log");
      if ( log != null ) {
        // info must be non-null; its time, type, shipper text, commodity, position and serial
        // number are copied straight onto the entry.
        ShipperInfoDriverLogEntry sile = new ShipperInfoDriverLogEntry(info.getTime(), log.getDriverId(), info.getType(), info.getShipperInfo(), info.getCommodity());
        sile.getDriverLogEntryLocation().setLat(info.getLatitude());
        sile.getDriverLogEntryLocation().setLon(info.getLongitude());
        sile.setSerialNumber(info.getSerialNumber());
        if (editedTime != null) {
          sile.getDriverLogEntryEdit().setEditedTime( editedTime );
        }
        log.addDriverLogEntry(sile, true);

        // The raw id assigned by the store is returned; -1 means the log was null or an exception
        // was caught.
        return sile.getDbRawId();
      }
    }
    catch ( Exception e ) {
      Logger.get().e(LOG_TAG, "createShipperInfoDriverLogEntry(): Exception", e);
    }

    return -1;
  }

  @Override
  public void createRuleChangeDriverLogEntry( IDriverLog log, int newHosRuleId, int oldHosRuleId )
  {
    // A null timestamp becomes now in the delegate.
    createRuleChangeDriverLogEntry(log, null, newHosRuleId, oldHosRuleId);
  }

  /**
   * Stores a rule change in the background and, only once the log reports the new rule at that
   * timestamp, runs postRuleChange on the main thread. The pre-duty reset, the auto-field update
   * and the stack trace run on the calling thread without waiting for the background store.
   */
  @Override
  public void createRuleChangeDriverLogEntry( final IDriverLog driverLog, DTDateTime timestamp, final int newHosRuleId, final int oldHosRuleId )
  {
    try
    {
      SysLog.assertNotNull(driverLog, "createRuleChangeDriverLogEntry", "log");
      if ( driverLog != null ) {
        if (timestamp == null) {
          timestamp = DTDateTime.now();
        }
        // Built on the calling thread so the same entry object is both stored in the background
        // and written to the debug log below.
        final RuleChangeDriverLogEntry rule = new RuleChangeDriverLogEntry(
            timestamp,
            driverLog.getDriverId(),
            newHosRuleId,
            oldHosRuleId);
        // A final copy is needed because the anonymous classes below capture the timestamp.
        final DTDateTime finalTimestamp = timestamp;
        Single.create(new SingleOnSubscribe<Integer>() {
          @Override
          public void subscribe(SingleEmitter<Integer> emitter) {

            // Runs on an io scheduler thread, so the store never blocks the caller.
            driverLog.addDriverLogEntry(rule, true);

            // Check that the new rule is reported as the last rule at its timestamp.
            int hosRuleId;
            // postRuleChange runs on the main thread only when the new rule is visible to readers
            // of the log. Otherwise the single completes with an error.
            hosRuleId = driverLog.getLastHosRuleIdNoHosModifications( finalTimestamp );
            // A mismatch ends the single with an error, and the empty onError handler below drops
            // it, so postRuleChange is skipped without any log line.
            if (newHosRuleId != hosRuleId) {
              emitter.onError(new IllegalStateException("createRuleChangeDriverLogEntry(): new rule " + newHosRuleId + " not reported, found " + hosRuleId));
              return;
            }

            emitter.onSuccess(hosRuleId);
          }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SingleObserver<Integer>() {
              @Override
              public void onSubscribe(Disposable d) {

              }

              @Override
              public void onSuccess(Integer integer) {
                // Delivered on the Android main thread through observeOn.
                postRuleChange(driverLog, finalTimestamp);
              }

              @Override
              public void onError(Throwable e) {

              }
            });

        // Runs right after subscribing, so it may happen before the background store completes.
        HOSLowDutyEventsGenerator.resetPreDutyTime();

        // The new rule id becomes the last rule for this driver's auto-filled fields.
        AutoFieldDataManager.getInstance().setLastHOSRule(newHosRuleId, driverLog.getDriverId());
        Logger.get().d( LOG_TAG, "createRuleChangeDriverLogEntry(): " + rule );

        printEventWriteStackTrace( "createRuleChangeDriverLogEntry" );
      }
    }
    catch ( Exception e ) {
      Logger.get().e( LOG_TAG, "createRuleChangeDriverLogEntry(): Exception", e );
    }
  }

  /**
   * Creates a cycle change entry and then runs postRuleChange synchronously. Unlike most create
   * methods it has no try/catch, so any exception reaches the caller.
   */
  @Override
  public void createCycleChangeDriverLogEntry( IDriverLog log, DTDateTime timestamp, int cycleChangeUsed, String cycleChangeComment )
  {
    SysLog.assertNotNull(log, "createRuleChangeDriverLogEntry", "log");
    if ( log != null ) {
      if (timestamp == null) {
        timestamp = DTDateTime.now();
      }
      CycleChangeDriverLogEntry teleRule = new CycleChangeDriverLogEntry(
          timestamp,
          log.getDriverId(),
          cycleChangeUsed);
      teleRule.setCycleChangeComment( cycleChangeComment );
      // The current validated AVL supplies the vehicle fields; no RODS attributes are passed.
      addMissingAttributes(log, teleRule, IgnitionGlobals.getValidatedAvl(), teleRule.getEldAttributes(), null);

      log.addDriverLogEntry(teleRule, true);

      HOSLowDutyEventsGenerator.resetPreDutyTime();

      // The cycle value is stored as the last HOS rule for auto-filled fields.
      AutoFieldDataManager.getInstance().setLastHOSRule(cycleChangeUsed, log.getDriverId());
      Logger.get().d( LOG_TAG, "createCycleChangeDriverLogEntry(): " + teleRule );

      // Check 14 accepts only cycle values 7 or 14.
      final int[] requiredAttributes = new int[] {
              3,  // event code
              4,  // event date and time
              14  // cycle change used
      };
      this.processMissingDataDiagnostic( log, teleRule, teleRule.getEldAttributes(), null, requiredAttributes, false );

      postRuleChange(log, timestamp);
    }
  }

  /**
   * Runs after a rule or cycle change: decides on the Canadian exemption remark, then tells
   * listeners the logs changed. An unknown driver is reported as not primary.
   */
  private void postRuleChange( IDriverLog log, DTDateTime timestamp )
  {
    // Verify if we need to generate a Canadian Fertilizer Exemption Declaration remark.
    processCanadianExemptionRemark(log, timestamp);

    // Notify that the driver logs have changed.
    final String driverId = log.getDriverId();
    final Driver driver = LoginApplication.getInstance().getDriverById(driverId);
    final boolean isPrimaryDriver = driver != null && driver.isPrimaryDriver();
    DriverLogDataChanged driverLogChangeRequestEvent = new DriverLogDataChanged( isPrimaryDriver );
    mPubSub.post( driverLogChangeRequestEvent );
  }

  /**
   * The exception is created only to capture the current stack as text; it is never thrown.
   */
  private void printEventWriteStackTrace( String methodName )
  {
    String stackTrace = Log.getStackTraceString( new Exception( methodName ) );
    Logger.get().z( LOG_TAG, stackTrace );
  }

  /**
   * Applies only when the log's last rule is of the Canadian exemption type; then a driver with a
   * work status today gets at most one exemption remark.
   */
  private void processCanadianExemptionRemark( IDriverLog log, DTDateTime time )
  {
    final int lastHosRuleId = log.getLastHosRuleId();
    // An unknown rule id yields null and skips the whole check.
    final IHosRule hosRule = Config.getInstance().getHosRules().getRule( lastHosRuleId );
    if( hosRule != null && hosRule.getRuleType() == IHosRule.RuleTypes.CanadianExemption )
    {
      // need to see if the driver has a "work" dutyStatus which needs a remark.
      DTDateTime dayStart = DTUtils.getDayStartInUtc( DTDateTime.now(), log.getDayStartHour() );
      // A null end time here stands for an open-ended range from the day start, whose hour comes
      // from the log.
      List<IDriverLogEntry> statuses = log.getDriverLogEntriesBetweenTimesInclusive( 41, dayStart, null );
      if( !statuses.isEmpty() ) {
        for( IDriverLogEntry entry : statuses ) {
          int dutyStatus = ((IDutyStatusDriverLogEntry)entry).getDutyStatus();
          // One work status since day start is enough; the loop stops at the first.
          if( DutyStatus.isWork(dutyStatus) ) {
            createExemptionRemarkIfNecessary(  log, time, dayStart );
            // Returns so the remark is considered only once, however many work statuses follow.
            return;
          }
        }
      }
      else if( DutyStatus.isWork(log.getCurrentDutyStatus()) ) {
        // No duty status change since the day start and the current duty status is "Work"
        createExemptionRemarkIfNecessary( log, time, dayStart );
      }
    }
  }

  /**
   * Adds the exemption remark dated at the given time unless one of type 17 already exists since
   * day start.
   */
  private void createExemptionRemarkIfNecessary( IDriverLog log, DTDateTime time, DTDateTime dayStart )
  {
    // Need to see if a Fertilizer remark has already been created.
    final List<IDriverLogEntry> remarks = log.getDriverLogEntriesBetweenTimesInclusive(45, dayStart, null);
    // Entries of type 45 are read as remarks; any one of type 17 means the remark already exists.
    for ( IDriverLogEntry remark : remarks ) {
      int reason = ((IRemarkDriverLogEntry)remark).getRemarkType();
      if ( reason == 17 ) {
        return;
      }
    }

    // Context comes from the container rather than mContext.
    final String comment = mContainer.resolve(Context.class).getString(R.string.hos_remark_canadian_fertilizer_exemption);
    createRemarkDriverLogEntryTypeDetail(log, time, 17, comment);

    Logger.get().d( LOG_TAG, "createExemptionRemarkIfNecessary(): created the Canadian Exemption Declaration remark for driver: " + log.getDriverId() );
  }

  @Override
  public void createFuelPurchaseDriverLogEvent( IDriverLog log, DTDateTime time, float volume, float fuelPrice, String vendorName, String stateName, String ticketId, int volumeUnit, int stateCode )
  {
    try
    {
      SysLog.assertNotNull(log, "createFuelPurchaseDriverLogEvent", "log");
      if ( log != null )
      {
        time = DTUtils.notNull(time);
        // The volume unit is narrowed to a byte, keeping only its low eight bits.
        FuelPurchaseDriverLogEntry entry = new FuelPurchaseDriverLogEntry( time, log.getDriverId(), volume, fuelPrice, vendorName, stateName, ticketId, (byte) volumeUnit, stateCode );
        log.addDriverLogEntry( entry, true );
        Logger.get().d( LOG_TAG, "createFuelPurchaseDriverLogEvent " + entry );
      }
    }
    catch ( Exception e ) {
      Logger.get().e( LOG_TAG, "createFuelPurchaseDriverLogEvent(): Exception", e );
    }
  }

  @Override
  public  void createInspectionDriverLogEntry( IDriverLog log, DTDateTime time, int duration, int inspectionType, boolean isTractor, String tractorAddress, ITrailer trailer, boolean isTrailerInventory, int hosRuleId, String notes, int lastInspAck, String location, float inspectionOdometer, String manualLocation, int stateCode, GpsLocation gpsLocation, boolean hasCachedMobileGpsLocation, int isFormFailInspection, boolean isSafeToOperate )
  {
    // Delegates with modifyTrailers true, so trailer inspections update the inspection state's
    // trailer list.
    createInspectionDriverLogEntry(log, time, duration, inspectionType, isTractor, tractorAddress, trailer, isTrailerInventory, hosRuleId, notes,
            lastInspAck, location, inspectionOdometer, manualLocation, stateCode,
            gpsLocation, hasCachedMobileGpsLocation, isFormFailInspection, isSafeToOperate, true);
  }

  /**
   * Writes a tractor or trailer inspection entry and updates the shared inspection state; when
   * neither isTractor holds nor a trailer is given, nothing is written. A null log returns before
   * any work.
   */
  @Override
  public  void createInspectionDriverLogEntry( IDriverLog log, DTDateTime time, int duration, int inspectionType, boolean isTractor, String tractorAddress, ITrailer trailer, boolean isTrailerInventory, int hosRuleId, String notes, int lastInspAck, String location, float inspectionOdometer, String manualLocation, int stateCode, GpsLocation gpsLocation, boolean hasCachedMobileGpsLocation, int isFormFailInspection, boolean isSafeToOperate, boolean modifyTrailers )
  {
    if( log == null )
      return;

    try
    {
      // Fall back to the AVL odometer when no odometer was given.
      float odometer = 0;
      // An inspection odometer of exactly 0 is treated as not given. If no validated AVL exists, the
      // odometer stays 0.
      if( inspectionOdometer == 0 )
      {
        // A given odometer of exactly 0 is replaced by the validated AVL odometer, or stays 0 when
        // there is no AVL.
        final AvlData validatedAvl = IgnitionGlobals.getValidatedAvl();
        if( validatedAvl != null ) {
          odometer = validatedAvl.getOdometer();
        }
      }
      else
      {
        odometer = inspectionOdometer;
      }

      String driverId = log.getDriverId();
      // An inspection that is not safe to operate is flagged as non-OBC data.
      final int nonObcData = !isSafeToOperate ? 1 : 0;
      // Type 0 marks the entry's status as none.
      final int statusNone = inspectionType == 0 ? 1 : 0;

      if (isTractor) // vehicle inspection
      {
        // An empty tractor address falls back to the linked OBC's device id, and the address is
        // normalised before being stored.
        tractorAddress = StringUtils.isEmpty( tractorAddress ) ? VehicleApplication.getLinkedObc().getObcDeviceId() : tractorAddress;
        time = DTUtils.notNull(time);
        final InspectionState inspectionState = InspectionState.getInstance();

        // Inspection type 1 is a pre-inspection and 2 a post-inspection. Pre-inspection state is set
        // before the entry is stored, and post-inspection state after.
        if( inspectionType == 1 )
        {
          // Pre-inspection marks global state dirty even when the vehicle is not safe, but only a
          // safe pre-inspection is recorded as done.
          IgnitionGlobals.setDirty( true );
          if( isSafeToOperate ) {
            inspectionState.setPreInspectionDone();
          }
        }

        // Kind 1 is the tractor entry, with no trailer attached.
        InspectionDriverLogEntry entry = new InspectionDriverLogEntry( time, driverId, duration, inspectionType, 1, BluetoothUtils.normalizeBtAddress(tractorAddress), (ITrailer) null, lastInspAck, nonObcData, isSafeToOperate ? 1 : 0, odometer, notes, hosRuleId, location, manualLocation, statusNone, stateCode, isFormFailInspection );

        DriverLogEntryLocation entryLocation = entry.getDriverLogEntryLocation();
        // A supplied GPS position replaces the entry's location and state code.
        if( gpsLocation != null )
        {
          entryLocation.setLat( gpsLocation.getLatitude() );
          entryLocation.setLon( gpsLocation.getLongitude() );
          entryLocation.setStateCode( gpsLocation.getStateCode() );
        }

        DTDateTime debugTime = entry.getTimestamp();
        String msgInspection = String.format(Locale.US, "createInspectionDriverLogEntry(): Vehicle Inspection, dleLocation: lat=%1$.6f, lon=%2$.6f, stateCode=%3$d; timestamp=%4$s",
            entryLocation.getLat(),
            entryLocation.getLon(),
            entryLocation.getStateCode(),
            debugTime != null ? debugTime.toUniversalString() : "null" );
        Logger.get().i( LOG_TAG, msgInspection );

        log.addDriverLogEntry( entry, 7 );

        if( inspectionType == 2 )
        {
          // Post-inspection completion is recorded only after the entry is stored.
          inspectionState.setPostInspectionDone();
        }
      }
      else if( trailer != null )
      {
        time = DTUtils.notNull(time);
        // Kind 2 is the trailer entry: no tractor address, and the location argument is replaced
        // by an empty string.
        InspectionDriverLogEntry dle = new InspectionDriverLogEntry( time, driverId, duration, inspectionType, 2, "", trailer, lastInspAck, nonObcData, isSafeToOperate ? 1 : 0, odometer, notes, hosRuleId, "", manualLocation, statusNone, stateCode, isFormFailInspection );
        DriverLogEntryLocation entryLocation = dle.getDriverLogEntryLocation();
        if( gpsLocation != null )
        {
          entryLocation.setLat( gpsLocation.getLatitude() );
          entryLocation.setLon( gpsLocation.getLongitude() );
          entryLocation.setStateCode( gpsLocation.getStateCode() );
        }

        DTDateTime debugTime = dle.getTimestamp();

        String msgInspection = String.format(Locale.US, "createInspectionDriverLogEntry(): Trailer Inspection, dleLocation: lat=%1$.6f, lon=%2$.6f, stateCode=%3$d; timestamp=%4$s",
            entryLocation.getLat(),
            entryLocation.getLon(),
            entryLocation.getStateCode(),
            debugTime != null ? debugTime.toUniversalString() : "null" );
        Logger.get().i( LOG_TAG, msgInspection );

        log.addDriverLogEntry( dle, 7 );

        InspectionState inspectionState = InspectionState.getInstance();

        if( inspectionType == 1 )
        {
          // A safe pre-inspection adds the trailer to the inspection state (when modifyTrailers)
          // and marks it done; an unsafe one marks it not done.
          if( isSafeToOperate )
          {
            // With modifyTrailers false, the trailer's flag and last-trailer state still change, but
            // the inspection state list is left alone.
            if( modifyTrailers )
            {
              InspectTrailer inspectTrailerInfo = new InspectTrailer();
              inspectTrailerInfo.setTrailer( trailer );
              inspectionState.addTrailer( inspectTrailerInfo );
            }
            trailer.setPreInspectionDone( true );
          }
          else
          {
            trailer.setPreInspectionDone( false );
          }
          // Pre, post and type 0 inspections all make this trailer the last trailer.
          IgnitionGlobals.setLastTrailer( trailer );
        }
        else if( inspectionType == 2 )
        {
          if( modifyTrailers )
          {
            // Post-inspection removes the trailer by name from the state list, when allowed, and
            // clears its done flag either way.
            inspectionState.removeTrailer( trailer.getName() );
          }
          trailer.setPreInspectionDone( false );
          IgnitionGlobals.setLastTrailer( trailer );
        }
        else if( inspectionType == 0 )
        {
          IgnitionGlobals.setLastTrailer( trailer );
        }
      }
    }
    catch ( Exception e )
    {
      Logger.get().e( LOG_TAG, "createInspectionDriverLogEntry(): Exception", e );
    }
  }

  /**
   * Writes a login (1) or logout (0) entry to the driver or co-driver log, taking the time and
   * duration from LoginApplication. The chosen session must be non-null.
   */
  @Override
  public void createLoginLogoutDriverLogEntry( boolean isDriver, int eventCode )
  {
    try
    {
      IDriverLog driverLog;
      if ( isDriver )
      {
        driverLog = mDriverLogManager.getDriverLog();
      }
      else {
        driverLog = mDriverLogManager.getCoDriverLog();
      }

      SysLog.assertNotNull(driverLog, "createLoginLogoutDriverLogEntry", "log");
      if ( driverLog != null ) {
        final LoginApplication instance = LoginApplication.getInstance();
        final DriverSession driverSession = isDriver ? instance.getDriverSession() : instance.getCoDriverSession();

        // event code 1 is a login, 0 a logout
        int duration = eventCode == 1 ? instance.getLoginProcessDuration() : instance.getLogoutProcessDuration( isDriver );
        // A login is dated at the session's login time; a logout at now minus the logout duration
        // in seconds. Example: a 20 second logout at 17:00:20 is dated 17:00:00.
        DTDateTime eventTimestamp = eventCode == 1 ?
                driverSession.getLoginTime() : DTDateTime.now().getDateOffsetBySeconds( -duration );

        if ( eventCode == 0 ) {
          // Only logout records its computed time back on LoginApplication.
          instance.setLogoutTimestamp( eventTimestamp );
        }

        // The co-driver flag is the inverse of isDriver.
        final LoginLogoutDriverLogEntry loginLogoutEntry = new LoginLogoutDriverLogEntry(
                eventTimestamp, !isDriver, duration, eventCode);

        driverLog.addDriverLogEntry(loginLogoutEntry, true);
      }
    }
    catch ( Exception e ) {
      Logger.get().e( LOG_TAG, "createLoginLogoutDriverLogEntry/" + isDriver + "/" + eventCode, e );
    }
  }

  /**
   * Writes an ELD login or logout entry for the linked OBC's ELD registration. It returns true
   * once stored and checked, and false when any step throws, including a null driverLog.
   */
  @Override
  public boolean createEldLoginLogoutDriverLogEntry(IDriverLog driverLog, DTDateTime time, int eventCode, String loginUserName)
  {
    try
    {
      final LinkedObc linkedObc = VehicleApplication.getLinkedObc();
      long eldSerialNumber = linkedObc.getSerialNoLong();
      AvlData avlData = IgnitionGlobals.getValidatedAvl();
      // AVL data is used only when it belongs to the same serial number as the linked OBC;
      // otherwise the entry gets no vehicle data.
      if ( avlData == null || avlData.getSerialNoLong() != eldSerialNumber)
      {
        avlData = null; //don't include avl data if no vehicle or vehicle serial number doesn't match login
      }

      final String driverId = driverLog.getDriverId();
      // The ELD id comes from this driver's HOS module registration for the linked serial number.
      String eldId = Config.getInstance().getHosModule(driverId).getEldRegistration( eldSerialNumber ).getEldId();

      final EldLoginLogoutDriverLogEntry eldLoginLogoutEntry = new EldLoginLogoutDriverLogEntry(
          time, driverId, eventCode, loginUserName, eldId);
      // In a Canadian operating zone the login or logout also starts a drive segment at the event
      // time.
      if (driverLog.isLastOperatingZoneCanadian())
      {
        VehicleUserList.getInstance(mContext).saveDriveSegment(driverId, time);
      }
      long serialNumber = eldLoginLogoutEntry.getSerialNumber();
      // A logout (code 2) whose entry has no serial number takes the linked OBC's serial, if that
      // is non-zero.
      if (eventCode == 2 && serialNumber == 0 && eldSerialNumber != 0) {
        eldLoginLogoutEntry.setSerialNumber(eldSerialNumber);
      }

      EldAttributes eldAttributes = eldLoginLogoutEntry.getEldAttributes();
      addMissingAttributes(driverLog, eldLoginLogoutEntry, avlData, eldAttributes, null);
      obscureDataDuringPersonalConveyance(driverLog, eldLoginLogoutEntry, eldAttributes, null);
      // An empty vehicle id left by addMissingAttributes is replaced by the linked vehicle's name.
      if ( Objects.equals( eldLoginLogoutEntry.getEldVehicleId(), "" ) ) {
        eldAttributes.setVehicleId(linkedObc.getVehicleName());
      }

      driverLog.addDriverLogEntry(eldLoginLogoutEntry, 6);

      // Check 11 requires a valid VIN and checks 5 and 6 require the odometer and engine hours to
      // be other than -1.
      final int[] requiredAttributes = new int[] {
              3,  // event code
              4,  // event date and time
              5,  // odometer
              6,  // engine hours
              11  // vehicle VIN
      };

      Logger.get().d(LOG_TAG, String.format("createEldLoginLogoutDriverLogEntry(): ELD %1$s, %2$s",
          eventCode == 1 ? "Login" : "Logout",
              eldLoginLogoutEntry));

      this.processMissingDataDiagnostic(driverLog, eldLoginLogoutEntry, eldAttributes, null, requiredAttributes, false);
      return true;
    }
    catch(Exception e)
    {
      Logger.get().e(LOG_TAG, "createEldLoginLogoutDriverLogEntry(): Exception", e);
      return false;
    }
  }

  /**
   * Writes a co-driver entry naming the other logged-in driver; it is skipped when the other
   * driver id is empty. There is no try/catch here.
   */
  @Override
  public void createCoDriverDriverLogEntry( DTDateTime time, int driverChangeType, boolean isDriver, String eventUuid, int isLoggedIn )
  {
    IDriverLog driverLog;
    String otherDriverId;
    if ( isDriver )
    {
      driverLog = mDriverLogManager.getDriverLog();
      otherDriverId = LoginApplication.getInstance().getCoDriverId();
    }
    else {
      driverLog = mDriverLogManager.getCoDriverLog();
      otherDriverId = LoginApplication.getInstance().getDriverId();
    }

    SysLog.assertNotNull(driverLog, "createCoDriverDriverLogEntry", "log");
    // The current log must exist and the other driver id must have content.
    if ( driverLog != null && StringUtils.hasContent(otherDriverId) )
    {
      final CoDriverDriverLogEntry entry = new CoDriverDriverLogEntry(
          time, driverLog.getDriverId(), driverChangeType, otherDriverId, eventUuid, isLoggedIn);
      driverLog.addDriverLogEntry(entry, 6);
    }
  }

  /**
   * Writes the daily HOS summary, adding the time of the last missed-rest-break remark and of the
   * first on-duty change after it. Nothing is written when the last rule id is -1.
   */
  @Override
  public void createHosDailyDriverLogEntry( IDriverLog log, DTDateTime date, int totalDriveTime, int totalOnDutyTime, int availableDriveTimeLeft, int totalDutyTime, int onDutyTimeLeft, int weeklyDutyTimeLeft, int currentDutyStatus, double dailyDistance,
                                            int recapTomorrow, DTDateTime nextAvailableResetPeriod, DTDateTime resetCompleteOn, int dailyOffDutySeconds, int dailyOnDutySeconds, int dailySleeperBerthSeconds, int dailyDriveSeconds, int longOnDutySecondsLeft,
                                            int remainingTimeOnRestBreakClock )
  {
    if ( log != null ) {
      try {
        // Find the last remark of type 4 before now.
        final IRemarkDriverLogEntry lastRemark = log.getLastRemarkBeforeCertainTime( 4, DTDateTime.now() );
        // Remarks of type 4 are searched before now; without one, both derived times stay null.
        DTDateTime missedRestBreakRemarkDateTime = lastRemark == null ? null : lastRemark.getTimestamp();

        // Find the first duty status change with status 3 after the remark.
        IDutyStatusDriverLogEntry lastOffDutyTimeChange = null;
        if( missedRestBreakRemarkDateTime != null ) {
          List<IDriverLogEntry> statuses = log.getDriverLogEntriesAfterCertainTime( 41, missedRestBreakRemarkDateTime );
          for (IDriverLogEntry dutyStatusEntry : statuses) {
            // The first entry in list order with status 3 wins; if none, the time stays null.
            if (((IDutyStatusDriverLogEntry) dutyStatusEntry).getDutyStatus() == 3) {
              lastOffDutyTimeChange = (IDutyStatusDriverLogEntry) dutyStatusEntry;
              break;
            }
          }
        }

        DTDateTime lastOffDutyTimeChangeTime = lastOffDutyTimeChange != null ? lastOffDutyTimeChange.getTimestamp() : null;

        // A null date is stored as now.
        date = date != null ? date : DTDateTime.now();
        if( log.getLastHosRuleId() != -1 ) // no daily log when the last rule id is invalid
        {
          HosDailyLogDriverLogEntry hosDailyLogDriverLogEntry = new HosDailyLogDriverLogEntry( date, log.getDriverId(), totalDriveTime, totalOnDutyTime, availableDriveTimeLeft, totalDutyTime, onDutyTimeLeft, weeklyDutyTimeLeft,
                  log.getLastHosRuleId(), currentDutyStatus, dailyDistance, recapTomorrow, nextAvailableResetPeriod, resetCompleteOn, dailyOffDutySeconds, dailyOnDutySeconds,
                  dailySleeperBerthSeconds, dailyDriveSeconds, missedRestBreakRemarkDateTime, lastOffDutyTimeChangeTime, longOnDutySecondsLeft, remainingTimeOnRestBreakClock );

          log.addDriverLogEntry( hosDailyLogDriverLogEntry, true );
          Logger.get().d( LOG_TAG, "createHosDailyDriverLogEntry(): " + hosDailyLogDriverLogEntry );
        }
        else
          Logger.get().w( LOG_TAG, "createHosDailyDriverLogEntry(): The HosDailyLogDriverLogEntry was not created because the  last rule Id was invalid" );

      } catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createHosDailyDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createCertifyRepairDriverLogEntry( IDriverLog log, DTDateTime time, long inspectionSid, String defectIds, String mechanicNames, String workPerformed, DTDateTime repairDate, boolean isSafe)
  {
    if ( log != null )
    {
      // A null repair date writes nothing and logs nothing.
      if ( repairDate == null )
      {
          return;
      }

      try
      {
        time = DTUtils.notNull(time);
        CertifyRepairDriverLogEntry eae = new CertifyRepairDriverLogEntry( time, log.getDriverId(), inspectionSid, defectIds, mechanicNames, workPerformed, repairDate, isSafe);
        log.addDriverLogEntry(eae, true);
      } catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createCertifyRepairDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createLogAcknowledgeDriverLogEntry( IDriverLog log, DTDateTime latestLogTime, int acknowledgeDays, Long[] auditIds )
  {
    if ( log != null ) {
      try {
        DTDateTime time = DTDateTime.now();

        // Dated now, with the latest log time, day count and audit ids stored as given.
        LogAcknowledgeDriverLogEntry ack = new LogAcknowledgeDriverLogEntry( time, log.getDriverId(), latestLogTime, acknowledgeDays, auditIds );
        log.addDriverLogEntry(ack, true);
      } catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createLogAcknowledgeDriverLogEntry(): Exception", e );
      }
    }
  }

  /**
   * Writes a low drive time entry when a valid rule id exists, and publishes a LowDriveTime event
   * when the minutes left fall on a notification window. The event is published even when the
   * entry was skipped.
   */
  @Override
  public void createLowDriveTimeDriverLogEntry( IDriverLog log, int driveMinutesLeft )
  {
    if ( log != null ) {
      try {
        DTDateTime time = DTDateTime.now();

        if ( log.getLastHosRuleId() != -1) {
          HosLowDriveTimeDriverLogEntry lowDriveTime = new HosLowDriveTimeDriverLogEntry( time, log.getDriverId(), log.getLastHosRuleId(), driveMinutesLeft );

          log.addDriverLogEntry(lowDriveTime, true);
        } else {
          Logger.get().w( LOG_TAG, "createLowDriveTimeDriverLogEntry():" +
                  "The low drive record was not created because the Last HOS rule Id was invalid" );
        }

        final HOSModule hosModule = Config.getInstance().getHosModule(log.getDriverId());
        int firstNotificationWindow = hosModule.getFirstNotificationWindow();
        int secondNotificationWindow = hosModule.getSecondNotificationWindow();

        // 0 means no window matched and suppresses the event.
        int minutesLeftDriving = 0;
        // A window matches when the minutes left are the window or one less; the second window is
        // checked first. Example: second window 30, first 60, with 29 left reports 30, with 59
        // reports 60 and with 45 reports nothing.
        if (driveMinutesLeft >= secondNotificationWindow - 1 && driveMinutesLeft <= secondNotificationWindow)
        {
          minutesLeftDriving = secondNotificationWindow;
        }
        else if (driveMinutesLeft >= firstNotificationWindow - 1 && driveMinutesLeft <= firstNotificationWindow) {
          minutesLeftDriving = firstNotificationWindow;
        }

        if (minutesLeftDriving != 0)
        {
          LowDriveTimeEventData lowDriveTimeEvent = new LowDriveTimeEventData(LowDriveTimeEventData.getWarningTypeByRemainingTime(minutesLeftDriving), minutesLeftDriving, log.getDriverId());
          EventBus.publish( BusEvent.LowDriveTime, lowDriveTimeEvent );
        }

      } catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createLowDriveTimeDriverLogEntry(): Exception", e );
      }
    }
  }

  /**
   * Writes a low duty time entry even when the last rule id is -1, then publishes a LowDutyTime
   * event on the same window rule as low drive time.
   */
  @Override
  public void createLowDutyTimeDriverLogEntry( IDriverLog log, int lowDutyTimeType, int minutesLeftOnDuty )
  {
    if ( log != null ) {
      try {
        String driverId = log.getDriverId();
        DTDateTime time = DTDateTime.now();

         HosLowDutyTimeDriverLogEntry lowDutyTime = new HosLowDutyTimeDriverLogEntry(time, driverId, log.getLastHosRuleId(), lowDutyTimeType, minutesLeftOnDuty);
         log.addDriverLogEntry(lowDutyTime, true);

        final HOSModule hosModule = Config.getInstance().getHosModule(log.getDriverId());
        int firstNotificationWindow = hosModule.getFirstNotificationWindow();
        int secondNotificationWindow = hosModule.getSecondNotificationWindow();

        // Holds the matched window for duty time despite its name; 0 suppresses the event.
        int minutesLeftDriving = 0;
        if (minutesLeftOnDuty >= secondNotificationWindow - 1 && minutesLeftOnDuty <= secondNotificationWindow)
        {
          minutesLeftDriving = secondNotificationWindow;
        }
        else if (minutesLeftOnDuty >= firstNotificationWindow - 1 && minutesLeftOnDuty <= firstNotificationWindow)
        {
          minutesLeftDriving = firstNotificationWindow;
        }

        if (minutesLeftDriving != 0)
        {
          // The warning type depends on the low duty time type as well as the matched window.
          LowDutyTimeEventData lowDutyTimeEvent = new LowDutyTimeEventData(LowDutyTimeEventData.getWarningTypeByRemainingTime(lowDutyTimeType, minutesLeftDriving), minutesLeftDriving, log.getDriverId());
          EventBus.publish( BusEvent.LowDutyTime, lowDutyTimeEvent );
        }

      } catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createLowDutyTimeDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createScheduleArrivalDriverLogEntry( IDriverLog log, String vehicleId, String siteId, String stopName, String scheduledStopId, boolean isManualEvent, IScheduleStop stop )
  {
    if ( log != null )
    {
      try
      {
        String driverId = log.getDriverId();
        DTDateTime dtDateTime = DTDateTime.now();

        // The stop's actual arrival time replaces now unless it is null or one of the two no-date
        // sentinels. stop must be non-null; a null stop throws and is logged.
        if (   stop.getActualArrivalTime() != null
            && !stop.getActualArrivalTime().isEq( IgnitionGlobals.NONE_DATE_TIME)
            && !stop.getActualArrivalTime().isEq( IgnitionGlobals.NONE_DATE_TIME_MOBILE) ) {
          dtDateTime = stop.getActualArrivalTime();
        }

        DTDateTime eventTime = dtDateTime;

        final ScheduleArrivalDriverLogEntry checkArrival = new ScheduleArrivalDriverLogEntry(eventTime, driverId, vehicleId, siteId, stopName, scheduledStopId);
        // Records whether the arrival was entered by hand.
        checkArrival.setIsManualArrived( isManualEvent );
        log.addDriverLogEntry(checkArrival, true);

        // The bus event carries the same time as the entry.
        ArriveStopEventData eventData = new ArriveStopEventData( siteId, stopName, eventTime );
        EventBus.publish( BusEvent.ArriveStop, eventData );

      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createScheduleArrivalDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createScheduleDepartureDriverLogEntry( IDriverLog log, String vehicleId, String siteId, String stopName, String scheduledStopId, boolean isManualEvent, IScheduleStop stop )
  {
    if ( log != null )
    {
      try
      {
        String driverId = log.getDriverId();
        DTDateTime currentTime = DTDateTime.now();

        // Same rule as arrival: the actual departure time wins unless it is missing or a sentinel.
        if (   stop.getActualDepartureTime() != null
               && !stop.getActualDepartureTime().isEq(IgnitionGlobals.NONE_DATE_TIME)
               && !stop.getActualDepartureTime().isEq(IgnitionGlobals.NONE_DATE_TIME_MOBILE) ) {
          currentTime = stop.getActualDepartureTime();
        }

        DTDateTime eventTime = currentTime;

        final ScheduleDepartureDriverLogEntry departureEvent = new ScheduleDepartureDriverLogEntry(
            eventTime, driverId, vehicleId, siteId, stopName, scheduledStopId);
        departureEvent.setIsManualArrived( isManualEvent );
        log.addDriverLogEntry(departureEvent, true);

        DepartStopEventData eventData = new DepartStopEventData( siteId, stopName, eventTime );
        EventBus.publish( BusEvent.DepartStop, eventData );

      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createScheduleDepartureDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createScheduleDetentionDriverLogEntry( IDriverLog log, String vehicleId, String siteId, String stopName, int detentionNumber, DTDateTime arrivalTime )
  {
    if ( log != null )
    {
      try
      {
        String driverId = log.getDriverId();
        DTDateTime currentTime = DTDateTime.now();

        // Always dated now; the stop's arrival time is stored separately.
        final ScheduleDetentionDriverLogEntry detentionEvent = new ScheduleDetentionDriverLogEntry(
            currentTime, driverId, vehicleId, siteId, stopName, detentionNumber, arrivalTime);
        log.addDriverLogEntry(detentionEvent, true);
      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createScheduleDetentionDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createCorruptDriverLogEntry(IDriverLog log, int corruptDataLength, byte[] corruptData)
  {
    if ( log != null )
    {
      try
      {
        String driverId = log.getDriverId();
        // Dated now; the corrupt bytes and their length are stored as given.
        final CorruptEventDriverLogEntry corruptEvent = new CorruptEventDriverLogEntry(DTDateTime.now(), driverId, corruptDataLength, corruptData);
        log.addDriverLogEntry(corruptEvent, true);
      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createCorruptDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createDriverVehicleLinkDriverLogEntry(IDriverLog log) {
    if ( log != null )
    {
      try
      {
        String driverId = log.getDriverId();
        // Dated now and carries only the driver id.
        final DriverVehicleLinkDriverLogEntry link = new DriverVehicleLinkDriverLogEntry(DTDateTime.now(), driverId);
        log.addDriverLogEntry(link, true);
      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createDriverVehicleLinkDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createDriverCarrierChangeDriverLogEntry(IDriverLog log, DTDateTime time, UUID carrier, boolean updateUnsentCount) {
    try
    {
      if ( log != null )
      {
        String driverId = log.getDriverId();
        // The time is passed through unchanged, so a null time is not replaced with now here.
        DriverCarrierChangeEntry driverCarrierEntry = new DriverCarrierChangeEntry(time, driverId, carrier);
        // The caller decides whether the unsent count is updated.
        log.addDriverLogEntry(driverCarrierEntry, updateUnsentCount);
        Logger.get().d( LOG_TAG, "createDriverCarrierChangeDriverLogEntry(): " + driverCarrierEntry );
      }
      else {
        Logger.get().d( LOG_TAG, "createDriverCarrierChangeDriverLogEntry(): Driver log is null, cannot create driver carrier change entry.");
      }
    }
    catch ( Exception e ) {
      Logger.get().e( LOG_TAG, "createDriverCarrierChangeDriverLogEntry(): Exception", e );
    }
  }

  @Override
  public void createStartOfDayRemarkDriverLogEntry( IDriverLog log, DTDateTime time, float odometer, float engineHours )
  {
    if ( log != null ) {
      try
      {
        // Aged entries are removed before the new day's remark is added.
        log.removeAgedDriverLogEntries();

        time = DTUtils.notNull( time );
        String driverId = log.getDriverId();
        // remark type 99 is the start of day remark
        StartOfDayDevRemarkDriverLogEntry remarkEntry = new StartOfDayDevRemarkDriverLogEntry( time, driverId, 99, "" );
        // The start-of-day entry is built only to produce the remark text from the odometer and
        // engine hours.
        remarkEntry.setOdometer( odometer );
        remarkEntry.setEngineHours( engineHours );

        String comment = remarkEntry.getText();

        // What is stored is a plain remark of type 99 with that text, not the start-of-day entry
        // itself.
        log.addDriverLogEntry( new RemarkDriverLogEntry( time, driverId, 99, comment ), true );

        Driver driver = LoginApplication.getInstance().getDriverById(driverId);
        // An unknown driver counts as primary here, the opposite of postRuleChange.
        final boolean isPrimaryDriver = driver == null || driver.isPrimaryDriver();

        DriverLogDataChanged driverLogChangeRequestEvent = new DriverLogDataChanged( isPrimaryDriver );
        mPubSub.post( driverLogChangeRequestEvent );
      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createStartOfDayRemarkDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createFingerprintDriverLogEntry( IDriverLog log )
  {
    if ( log != null )
    {
      try
      {
        String driverId = log.getDriverId();

        // Dated now and carries only the driver id.
        final FingerprintDriverLogEntry entry = new FingerprintDriverLogEntry( DTDateTime.now(), driverId );
        log.addDriverLogEntry(entry, true);

        Logger.get().i( LOG_TAG, "Device Fingerprint: " + entry );
      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createFingerprintDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public IStopArrivalDriverLogEntry createStopArrivalDriverLogEntry( IDriverLog log, IStop stop, long stopSid, long tripSid, float odometer, float totalFuelUsed )
  {
    // Stays null when the log is null or construction fails; once built, the entry is returned
    // even if a later step throws.
    StopArrivalDriverLogEntry entry = null;

    if ( log != null )
    {
      try
      {
        String driverId = log.getDriverId();
        DTDateTime currentTime = DTDateTime.now();

        // The actual arrival time wins unless it is null or a no-date sentinel.
        if (   stop.getActualArrivalTime() != null
               && !stop.getActualArrivalTime().isEq( IgnitionGlobals.NONE_DATE_TIME)
               && !stop.getActualArrivalTime().isEq( IgnitionGlobals.NONE_DATE_TIME_MOBILE) ) {
          currentTime = stop.getActualArrivalTime();
        }

        DTDateTime eventTime = currentTime;

        entry = new StopArrivalDriverLogEntry( eventTime, driverId, stop.isPlannedStop(), stopSid, odometer, totalFuelUsed );
        entry.setStopName( stop.getStopName() );
        entry.setManualSiteId( stop.getManualSiteID() );
        entry.setStopUuid( stop.getUnplannedUUID() );
        entry.setTripSid( tripSid );
        entry.setIsManualArrived( stop.isManualArrived() );
        entry.setMatchedWithOp(stop.isArrivalMatchedWithOP());

        GpsLocation gpsLocation = new GpsLocation(entry.getLat(), entry.getLon());
        // The in-site flag is set only when the position held by the entry after construction is a
        // valid GPS fix.
        if(gpsLocation.isValidGps())
        {
          entry.SetIsArrivedInPlannedSite(StopMonitor.isLocationInStopGeofence(stop, gpsLocation, true ));
        }

        log.addDriverLogEntry(entry, true);
      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createStopArrivalDriverLogEntry(): Exception", e );
      }
    }

    // Callers get the built entry whether or not it was stored.
    return entry;
  }

  @Override
  public void createStopDepartureDriverLogEntry( IDriverLog log, IStop stop, long stopSid, long tripSid, float odometer, float totalFuelUsed )
  {
    if ( log != null )
    {
      try
      {
        String driverId = log.getDriverId();
        DTDateTime currentTime = DTDateTime.now();

        if (   stop.getActualDepartureTime() != null
               && !stop.getActualDepartureTime().isEq(IgnitionGlobals.NONE_DATE_TIME)
               && !stop.getActualDepartureTime().isEq(IgnitionGlobals.NONE_DATE_TIME_MOBILE) ) {
          currentTime = stop.getActualDepartureTime();
        }

        DTDateTime eventTime = currentTime;

        final StopDepartureDriverLogEntry entry = new StopDepartureDriverLogEntry( eventTime, driverId, stop.isPlannedStop(), stopSid, odometer, totalFuelUsed );
        entry.setStopName( stop.getStopName() );
        entry.setManualSiteId( stop.getManualSiteID() );
        entry.setStopUuid( stop.getUnplannedUUID() );
        entry.setTripSid( tripSid );
        entry.setIsManualDeparted( stop.isManualDeparted() );
        entry.setMatchedWithOp(stop.isDepartureMatchedWithOP());

        log.addDriverLogEntry(entry, true);

        // The event uses the stop's manual site id, whereas schedule departures use the site id
        // passed in.
        DepartStopEventData eventData = new DepartStopEventData( stop.getManualSiteID(), stop.getStopName(), eventTime );
        EventBus.publish( BusEvent.DepartStop, eventData );


      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createStopDepartureDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createRouteOwnerDriverLogEntry( IDriverLog log, List<Long> routeOwnerSids, List<Long> stopOwnerSids )
  {
    if ( log != null )
    {
      try
      {
        // Dated now, with both id lists stored as given.
        final RouteOwnerDriverLogEntry entry = new RouteOwnerDriverLogEntry( DTDateTime.now(), log.getDriverId(), routeOwnerSids, stopOwnerSids );
        log.addDriverLogEntry(entry, true);
      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createRouteOwnerDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createMessageOwnerDriverLogEntry( IDriverLog log, List<String> messageEventUuids )
  {
    if ( log != null )
    {
      try
      {
        final MessageOwnerDriverLogEntry entry = new MessageOwnerDriverLogEntry( DTDateTime.now(), log.getDriverId(), messageEventUuids );
        log.addDriverLogEntry(entry, true);
      }
      catch ( Exception e )
      {
        Logger.get().e( LOG_TAG, "createMessageOwnerDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createVehicleAssociationDriverLogEntry(IDriverLog log, DTDateTime dateTime, float odometer, int odometerSource, int vehicleAssociationMethod, int vehicleAssociationType, long serialNumber) {
    // Reorders the arguments for the serial-first overload.
    createVehicleAssociationDriverLogEntry(log, dateTime, serialNumber, odometer, odometerSource, vehicleAssociationMethod, vehicleAssociationType);
  }

  /**
   * Writes a vehicle association or disassociation entry, filling a missing position from an
   * earlier duty status and pairing a method 0 entry with the last type 1 association. A null log
   * is logged as an error and nothing is written.
   */
  @Override
  public void createVehicleAssociationDriverLogEntry( IDriverLog log, DTDateTime time, long serialNumber, float odometer, int odometerSource, int vehicleAssociationMethod, int vehicleAssociationType )
  {
    try
    {
      if ( log != null )
      {
        String driverId = log.getDriverId();

        time = DTUtils.notNull( time );

        final VehicleAssociationDriverLogEntry entry = new VehicleAssociationDriverLogEntry(time, driverId, odometer, odometerSource, vehicleAssociationMethod, vehicleAssociationType);

        // A serial of 0 keeps whatever serial the entry was built with.
        if( serialNumber != 0 ) {
          entry.setSerialNumber( serialNumber );
        }

        // Without a valid GPS fix, the position, raw location and manual location are borrowed
        // from a duty status entry with valid GPS or user input, found by this entry's timestamp
        // and odometer.
        if(!entry.isGpsLocationValid()) {
          final IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = log.retrieveDutyStatusDriverLogEntryWithValidGpsLocationOrUserInputLocation( entry.getTimestamp(), entry.getOdometer() );
          if ( dutyStatusDriverLogEntry != null ) {
            entry.setLocation(
                    new GpsLocation(((IDriverLogEntryLocation)dutyStatusDriverLogEntry).getLat(), ((IDriverLogEntryLocation)dutyStatusDriverLogEntry).getLon(), ((IDriverLogEntryLocation)dutyStatusDriverLogEntry).getStateCode()),
                    ((IDriverLogEntryLocation)dutyStatusDriverLogEntry).getRawLocation(),
                    ((IDriverLogEntryLocation)dutyStatusDriverLogEntry).getManualLocation());
          }
        }

        // type 0 is a disassociation, 1 an association
        if (vehicleAssociationMethod == 0) {
          // For method 0, the time and odometer of the last association event are copied only if
          // that event has association type 1.
          final IVehicleAssociationDriverLogEntry lastVehicleAssociationEvent = log.getLastVehicleAssociationEvent();
          if (   lastVehicleAssociationEvent != null
              && lastVehicleAssociationEvent.getVehicleAssociationType() == 1) {
            entry.setVehAssocTime(lastVehicleAssociationEvent.getTimestamp());
            entry.setVehAssocOdometer(lastVehicleAssociationEvent.getOdometer());
          }
        }

        Logger.get().d( LOG_TAG, String.format("createVehicleAssociationDriverLogEntry(): Vehicle %1$s, %2$s",
                vehicleAssociationMethod == 1 ? "Association" : "Disassociation", entry) );
        // Stored with the boolean overload; failure is not reported to the caller.
        log.addDriverLogEntry(entry, true);
      } else {
        Logger.get().e(LOG_TAG, String.format(Locale.US,
            "createVehicleAssociationDriverLogEntry(): no driver log available; "
                + "VEHICLE_ASSOCIATION (type=%1$d, serial=%2$d, time=%3$s) was NOT recorded",
            vehicleAssociationMethod, serialNumber, DTUtils.notNull( time )));
      }
    }
    catch ( Exception e ) {
      Logger.get().e( LOG_TAG, "createVehicleAssociationDriverLogEntry(): Exception", e );
    }
  }

  /**
   * Same steps as createVehicleAssociationDriverLogEntry but with no null check or catch: log must
   * be non-null, and a failed store raises IllegalStateException.
   */
  @Override
  public void createVehicleAssociationDriverLogEntryOrThrow(IDriverLog log, DTDateTime time, long serialNumber, float odometer, int odometerSource, int vehicleAssociationMethod, int vehicleAssociationType) throws Exception
  {
    String driverId = log.getDriverId();

    time = DTUtils.notNull( time );

    final VehicleAssociationDriverLogEntry entry = new VehicleAssociationDriverLogEntry(time, driverId, odometer, odometerSource, vehicleAssociationMethod, vehicleAssociationType);

    if( serialNumber != 0 ) {
      entry.setSerialNumber( serialNumber );
    }

    if(!entry.isGpsLocationValid()) {
      final IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = log.retrieveDutyStatusDriverLogEntryWithValidGpsLocationOrUserInputLocation( entry.getTimestamp(), entry.getOdometer() );
      if ( dutyStatusDriverLogEntry != null ) {
        entry.setLocation(
            new GpsLocation(((IDriverLogEntryLocation)dutyStatusDriverLogEntry).getLat(), ((IDriverLogEntryLocation)dutyStatusDriverLogEntry).getLon(), ((IDriverLogEntryLocation)dutyStatusDriverLogEntry).getStateCode()),
            ((IDriverLogEntryLocation)dutyStatusDriverLogEntry).getRawLocation(),
            ((IDriverLogEntryLocation)dutyStatusDriverLogEntry).getManualLocation());
      }
    }

    if (vehicleAssociationMethod == 0) {
      final IVehicleAssociationDriverLogEntry lastVehicleAssociationEvent = log.getLastVehicleAssociationEvent();
      if (lastVehicleAssociationEvent != null
          && lastVehicleAssociationEvent.getVehicleAssociationType() == 1) {
        entry.setVehAssocTime(lastVehicleAssociationEvent.getTimestamp());
        entry.setVehAssocOdometer(lastVehicleAssociationEvent.getOdometer());
      }
    }

    Logger.get().d( LOG_TAG, String.format("createVehicleAssociationDriverLogEntryOrThrow(): Vehicle %1$s, %2$s",
        vehicleAssociationMethod == 1 ? "Association" : "Disassociation", entry) );
    // This overload returns the raw id; -1 signals that the insert failed.
    long result = log.addDriverLogEntry(entry, 1);
    if ( result == -1L ) {
      final String eventType = vehicleAssociationMethod == 1
          ? "ASSOCIATE" : "DISASSOCIATE";
      throw new IllegalStateException(String.format(Locale.US,
          "createVehicleAssociationDriverLogEntryOrThrow(): DB insert failed for %1$s entry at %2$s (serialNumber=%3$d)",
          eventType, time, serialNumber));
    }
  }

  @Override
  public void createRouteVehicleAssociationDriverLogEntry( IDriverLog log, List<ITripDetail> trips )
  {
    try
    {
      // Nothing is written for a null log or a null or empty trip list.
      if ( log != null && trips != null && trips.size() > 0 )
      {
        final List<Long> tripSids = new ArrayList<>();
        for( ITripDetail trip : trips ) {
          // Trips with actual SID 0 are skipped; if none remain, no entry is written.
          if( trip.getActualSID() != 0 ) {
            tripSids.add( trip.getActualSID() );
          }
        }
        if( tripSids.size() > 0 ) {
          RouteVehicleAssociationDriverLogEntry entry = new RouteVehicleAssociationDriverLogEntry( DTDateTime.now(), log.getDriverId(), tripSids );
          log.addDriverLogEntry( entry, true );
        }
      }
    }
    catch ( Exception e ) {
      Logger.get().e( LOG_TAG, "createRouteVehicleAssociationDriverLogEntry(): Exception", e );
    }
  }

  @Override
  public void createDelayDriverLogEntry( IDriverLog log, IStop stop, long stopSid, long delaySid, long tripSid, DTDateTime delayBeginTime )
  {
    if ( log != null )
    {
      try
      {
        final DTDateTime currentTime = DTDateTime.now();
        final String driverId = log.getDriverId();
        // Dated now; the stop only supplies whether it is planned.
        final DelayDriverLogEntry entry = new DelayDriverLogEntry( currentTime, driverId, stop.isPlannedStop(), stopSid, delaySid, tripSid, delayBeginTime );
        log.addDriverLogEntry(entry, true);
      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createDelayDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createEngineTriggeredVideoDriverLogEntry(String driverId, DTDateTime triggerDateTime, int triggerEventType, int version, long recordSequence, long eventNumber, long segmentNumber, String cameraSsid, int videoStatus, String videoName, String videoPath, float durationInSeconds, DTDateTime videoStartDateTime, String fileStoreServerAddress, int flag, int deltaInSeconds)
  {
    try
    {
      // An empty driver id writes nothing; the entry is not added to any IDriverLog.
      if(!StringUtils.isEmpty(driverId))
      {
        // The entry keeps the trigger time as its timestamp, unlike the other video entries, which
        // are dated now.
        EngineTriggeredVideoDriverLogEntry engineTriggeredVideoEntry = new EngineTriggeredVideoDriverLogEntry(triggerDateTime, triggerEventType, version, recordSequence, eventNumber, segmentNumber, driverId, cameraSsid, videoStatus, videoName, videoPath, durationInSeconds, videoStartDateTime, fileStoreServerAddress, flag, deltaInSeconds);
        // Add DB Id to the entry
        addVideoDriverLogEntryToDatabase(engineTriggeredVideoEntry,driverId);
        // The raw id in the message was set on the entry by addVideoDriverLogEntryToDatabase.
        String msg = "createEngineTriggeredVideoDriverLogEntry(): "+ "Generated VideoEvent: DbRawId=" +
            engineTriggeredVideoEntry.getDbRawId()+ ", "+ engineTriggeredVideoEntry;
        CommonUtils.printLog(msg);
        Logger.get().d( LOG_TAG, msg);

      }
    }
    catch( Exception ex)
    {
      Logger.get().e( LOG_TAG, "createEngineTriggeredVideoDriverLogEntry(): Exception", ex );
    }
  }

  @Override
  public void createUserTriggeredVideoDriverLogEntry(String driverId, long userTriggerId, int version, long recordSequence, String cameraSsid, int videoStatus, String videoName, String videoPath, float durationInSeconds, DTDateTime videoStartDateTime, String fileStoreServerAddress, int requestType, int flag, int deltaInSeconds)
  {
    try
    {
      if(!StringUtils.isEmpty(driverId))
      {
        // Dated now and stored directly under the driver id, not through a driver log.
        UserTriggeredVideoMobileEvent userTriggeredVideoEntry = new UserTriggeredVideoMobileEvent(DTDateTime.now(), driverId, userTriggerId, version, recordSequence, cameraSsid, videoStatus, videoName, videoPath, durationInSeconds, videoStartDateTime, fileStoreServerAddress, requestType, flag, deltaInSeconds);
        // Add DB Id to the entry
        addVideoDriverLogEntryToDatabase(userTriggeredVideoEntry,driverId);
        String msg = "createUserTriggeredVideoDriverLogEntry(): "+ "Generated VideoEvent: DbRawId=" +
             userTriggeredVideoEntry.getDbRawId()+ ", " +  userTriggeredVideoEntry;
        CommonUtils.printLog(msg);
        Logger.get().d( LOG_TAG, msg);
      }
    }
    catch( Exception ex)
    {
      Logger.get().e( LOG_TAG, "createUserTriggeredVideoDriverLogEntry(): Exception", ex );
    }
  }


  @Override
  public void createDriverTriggeredVideoDriverLogEntry(String driverId, long recordSequence, int version, DTDateTime triggerDateTime, DTDateTime triggerStartTime, DTDateTime triggerEndTime, String cameraSsid, int videoStatus, String videoName, String videoPath, float durationInSeconds, DTDateTime videoStartDateTime, String fileStoreServerAddress, long requestTime, int flag, int deltaInSeconds)
  {
    try
    {
      if(!StringUtils.isEmpty(driverId))
      {
        // The record sequence is boxed for the constructor, and an empty string fills the slot
        // between request time and camera SSID.
        DriverTriggeredVideoDriverLogEntry driverTriggeredVideoEntry = new DriverTriggeredVideoDriverLogEntry(DTDateTime.now(), driverId, Long.valueOf(recordSequence), triggerDateTime, version, triggerStartTime, triggerEndTime, requestTime, "", cameraSsid, videoStatus, videoName, videoPath, durationInSeconds, videoStartDateTime, fileStoreServerAddress, flag, deltaInSeconds);
        // Add DB Id to the entry
        addVideoDriverLogEntryToDatabase(driverTriggeredVideoEntry,driverId);
        String msg = "Generated Driver Trigger VideoEvent: DbRawId=" +
            driverTriggeredVideoEntry.getDbRawId()+ ", " +   driverTriggeredVideoEntry;
        CommonUtils.printLog(msg);
        Logger.get().d( LOG_TAG, msg);

      }
    }
    catch( Exception ex)
    {
      Logger.get().e( LOG_TAG, "createDriverTriggeredVideoDriverLogEntry(): Exception", ex );
    }
  }

  @Override
  public void createVideoHeartbeatLogEntry(String driverId, byte ssidVisibility, byte availabilityStatus, DTDateTime lastConnectionAttempt, byte currentlyRecording, String mostRecentFile, byte directSdCardStatus, byte ignitionStatus, String cameraSerialNumber, String cameraModel, String firmwareVersion, byte relayVoltage, byte hosDutyStatus, byte indirectSdCardStatus)
  {
    try
    {
      if(!StringUtils.isEmpty(driverId))
      {
        // The relay voltage is widened from byte to short, keeping its sign, so a byte read as
        // negative stays negative.
        VideoHeartbeatDriverLogEntry videoHeartbeatDriverLogEntry = new VideoHeartbeatDriverLogEntry(DTDateTime.now(), driverId, ssidVisibility, availabilityStatus, lastConnectionAttempt, currentlyRecording, mostRecentFile, directSdCardStatus, ignitionStatus, cameraSerialNumber, cameraModel, firmwareVersion,(short) relayVoltage, hosDutyStatus, indirectSdCardStatus);
        // Add DB Id to the entry
        addVideoDriverLogEntryToDatabase(videoHeartbeatDriverLogEntry,driverId);
        String msg = String.format(Locale.US, "Generated Heartbeat VideoEvent: DbRawId= %d , %s",
            videoHeartbeatDriverLogEntry.getDbRawId(), videoHeartbeatDriverLogEntry);

        CommonUtils.printLog(msg);
        Logger.get().d( LOG_TAG, msg);

      }
    }
    catch( Exception ex)
    {
      Logger.get().e( LOG_TAG, "createVideoHeartbeatLogEntry(): Exception", ex );
    }
  }

  @Override
  public void createCameraPasswordChangeEvent(long vehicleSid, long cameraSid, String driverId, String oldPassword, String newPassword, byte statusCode)
  {
    try
    {
      if(!StringUtils.isEmpty(driverId))
      {
        // Dated now and stored directly under the driver id, like the video entries.
        CameraPasswordChangeEvent cameraPasswordChangeEvent = new CameraPasswordChangeEvent(DTDateTime.now(), vehicleSid, cameraSid, driverId, oldPassword, newPassword, statusCode);
        // Add DB Id to the entry
        addVideoDriverLogEntryToDatabase(cameraPasswordChangeEvent, driverId);
        String msg = String.format(Locale.US, "Generated Camera Password Change Event: DbRawId= %d , %s",
            cameraPasswordChangeEvent.getDbRawId(), cameraPasswordChangeEvent);
        CommonUtils.printLog(msg);
        Logger.get().d(LOG_TAG, msg);
      }
    }
    catch( Exception ex)
    {
      Logger.get().e( LOG_TAG, "createCameraPasswordChangeEvent(): Exception", ex );
    }
  }

 @Override
  public void createRetryUploadVideoDriverLogEntry(String driverId, int version, long recordSequence, String cameraSsid, String videoName, int videoStatus, String fileStoreServerAddress, float durationInSeconds, DTDateTime videoStartDateTime, String videoPath, DTDateTime triggerDateTime, long userTriggerId, int flag, int deltaInSeconds)
  {
    try
    {
      if(!StringUtils.isEmpty(driverId))
      {
        // Dated now; the original trigger time is kept as a separate field.
        RetryUploadVideoDriverLogEntry retryUploadVideoEntry = new RetryUploadVideoDriverLogEntry(DTDateTime.now(), driverId, version, recordSequence, cameraSsid, videoName, videoStatus, fileStoreServerAddress, durationInSeconds, videoStartDateTime, videoPath, triggerDateTime, userTriggerId, flag, deltaInSeconds);
        // Add DB Id to the entry
        addVideoDriverLogEntryToDatabase(retryUploadVideoEntry,driverId);
        String msg = "createRetryUploadVideoDriverLogEntry(): "+ "Generated VideoEvent: DbRawId=" +
            retryUploadVideoEntry.getDbRawId()+ ", "+  retryUploadVideoEntry ;
        CommonUtils.printLog(msg);
        Logger.get().d( LOG_TAG, msg);

      }
    }
    catch( Exception ex)
    {
      Logger.get().e( LOG_TAG, "createRetryUploadVideoDriverLogEntry(): Exception", ex );
    }
  }

  @Override
  public void createRejectUVAEntry( IDriverLog log, DTDateTime time, String driverId, long eventId, byte motionStatus, float odometer, double engineHours, short distance, float latitude, float longitude, int stateCode )
  {
    if ( log != null )
    {
      try
      {
        // Uses the driverId argument rather than the log's driver, with a fixed reason text and
        // fixed values for the remaining constructor slots.
        final RejectedUvaDriverLogEntry rejectedUvaDriverLogEntry= new RejectedUvaDriverLogEntry(time, driverId, eventId, "Outside of the driver\u2019s cycle", motionStatus, (byte) 2, odometer, engineHours, distance, (short) -1, (byte) 2, latitude, longitude, stateCode );
        log.addDriverLogEntry(rejectedUvaDriverLogEntry, 6);

        Logger.get().d( LOG_TAG, "createRejectedUvaDriverLogEntry(): " + rejectedUvaDriverLogEntry );
      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createRejectedUvaDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createRejectUVAEntryOrThrow( IDriverLog log, DTDateTime time, String driverId, long eventId, byte motionStatus, float odometer, double engineHours, short distance, float latitude, float longitude, int stateCode ) throws IllegalStateException
  {
    // No null check or catch: log must be non-null, and a store result of -1 becomes
    // IllegalStateException.
    final RejectedUvaDriverLogEntry rejectedUvaDriverLogEntry= new RejectedUvaDriverLogEntry(time, driverId, eventId, "Outside of the driver\u2019s cycle", motionStatus, (byte) 2, odometer, engineHours, distance, (short) -1, (byte) 2, latitude, longitude, stateCode );
    long result = log.addDriverLogEntry(rejectedUvaDriverLogEntry, 6);
    if ( result == -1L ) {
      throw new IllegalStateException( "createRejectUVAEntryOrThrow(): failed to persist RejectedUvaDriverLogEntry for eventNumber=" + eventId + " driverId=" + driverId + "; addDriverLogEntry returned DB_INVALID_RAW_ID." );
    }
    Logger.get().d( LOG_TAG, "createRejectUVAEntryOrThrow(): " + rejectedUvaDriverLogEntry );
  }

  @Override
  public void persistAssociatedUvaBoundaryEntryOrThrow(IDriverLog log, DTDateTime time, String driverId,
                                                       int dutyStatus, IVehicleInfo vehicleInfo)
      throws IllegalStateException
  {
    // A mode 2 duty status entry with no manual location or offset, dated at the given time.
    DutyStatusDriverLogEntry entry = new DutyStatusDriverLogEntry(time, driverId, dutyStatus,
                                                                  2);
    // Runs the usual attribute fill first, which sets location, accuracy and check data.
    addMissingAttributes(log, entry, vehicleInfo, entry.getEldAttributes(), entry.getRodsAttributes());
    // Apply the vehicle metrics of the given vehicle info directly, as addMissingAttributes may have left them unset.
    applyBoundaryVehicleMetricsFromSource(entry, vehicleInfo);
    // Check data is recomputed because the metrics were overwritten after addMissingAttributes
    // first computed it.
    entry.calculateEventCheckData();

    long result = log.addDriverLogEntry(entry, 6);
    // -1 is the failed-insert raw id; the exception carries status symbol, driver and time.
    if (result == -1L) {
      throw new IllegalStateException(
          "persistAssociatedUvaBoundaryEntryOrThrow(): failed to insert DutyStatusDriverLogEntry"
          + " dutyStatus=" + DutyStatus.getSymbol(dutyStatus)
          + " driverId=" + driverId
          + " timestamp=" + time.toUniversalString()
          + "; addDriverLogEntry returned DB_INVALID_RAW_ID.");
    }
    Logger.get().d(LOG_TAG, "persistAssociatedUvaBoundaryEntryOrThrow(): persisted "
        + DutyStatus.getSymbol(dutyStatus) + " at " + time.toUniversalString()
        + " for driverId=" + driverId + " with rawId=" + result);
  }

  /**
   * Copies odometer, engine hours and RODS distances from the validated form of the given vehicle
   * info; without a validated form it changes nothing.
   */
  private void applyBoundaryVehicleMetricsFromSource(DutyStatusDriverLogEntry entry, IVehicleInfo vehicleInfo)
  {
    ValidatedVehicleInfo vInfo = IgnitionGlobals.getValidatedVehicleInfo(vehicleInfo);
    if (vInfo == null) {
      return;
    }
    IEldAttributes eldAttrs = entry.getEldAttributes();
    eldAttrs.setOdometerMiles(vInfo.getOdometerMiles());
    eldAttrs.setEngineHours(vInfo.getEngineHours());
    RodsAttributes rodsAttrs = entry.getRodsAttributes();
    // RODS fields are skipped when the entry has none.
    if (rodsAttrs != null) {
      rodsAttrs.setMileSinceLastValidCoordinate(vInfo.getDistanceSinceValidCoordinate());
      rodsAttrs.setHoursSinceEngineOn(vInfo.getElapsedHoursSinceEngineOn());
      rodsAttrs.setMilesSinceEngineOn(vInfo.getAccumulatedMilesSinceEngineOn());
    }
  }

  @Override
  public void createAcceptedUvaEntry( IDriverLog log, DTDateTime time, String driverId, byte eventCode, byte eventType, DTDateTime eventDate, float odometer, float engineHours, long eventId, DTDateTime eventStartTime, long eventNumber, UUID uvaPairGuid )
  {
    if ( log != null )
    {
      try
      {
        // Only the time, driver, event number and pair GUID are stored, with the driverId argument
        // as given.
        final HosAcceptedUnassignedActivityLogEntry hosAcceptedUnassignedActivityLogEntry= new HosAcceptedUnassignedActivityLogEntry(time, driverId, eventNumber, uvaPairGuid);
        log.addDriverLogEntry(hosAcceptedUnassignedActivityLogEntry, 6);

        Logger.get().d( LOG_TAG, "createAcceptedUvaEntry(): " + hosAcceptedUnassignedActivityLogEntry );
      }
      catch ( Exception e ) {
        Logger.get().e( LOG_TAG, "createAcceptedUvaEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createDiagnosticMalfunctionDriverLogEntry( IDriverLog log,
                                                         DTDateTime time, int eventCode,
                                                         float lat, float lon, int stateCode,
                                                         long serialNumber, float odometer,
                                                         int diagnosticCode,
                                                         int subCode,
                                                         int systemId, float engineHours, int timeSinceValidOdometer,
                                                         int timeSinceValidEngineHours )
  {
    if ( log != null )
    {
      try
      {
        time = DTUtils.notNull( time );

        // Use the stored lat/lng unless it is not set.
        GpsLocation gps = new GpsLocation(lat, lon, stateCode);
        // An invalid stored position is replaced by the validated AVL position when that has a
        // valid fix; otherwise gps becomes null.
        if( !gps.isValidGps() )
        {
          final AvlData validatedAvl = IgnitionGlobals.getValidatedAvl();
          gps = validatedAvl != null && validatedAvl.hasValidGps() ? new GpsLocation(validatedAvl.getLatitude(), validatedAvl.getLongitude(),validatedAvl.getStateCode()): null;
        }

        // Odometer and engine hours older than the HOS module's time-to-live are stored as -1.
        // Example: ttl 300 and timeSinceValidOdometer 301 give odometer -1, which check 5 below
        // then reports as missing.
        int ttl = Config.getInstance().getHosModule(log.getDriverId()).getEldTimeToLive();
        if ( timeSinceValidOdometer > ttl ) {
          odometer = -1f;
        }
        if ( timeSinceValidEngineHours > ttl ) {
          engineHours = -1f;
        }

        DiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry = new DiagnosticMalfunctionDriverLogEntry(time,
                                                                                      log.getDriverId(),
                                                                                      eventCode,
                                                                                      gps,
                                                                                      "",
                                                                                      serialNumber,
                                                                                      odometer,
                                                                                      diagnosticCode,
                                                                                      subCode,
                                                                                      systemId,
                                                                                      engineHours );

        // No vehicle info and no RODS attributes are passed.
        addMissingAttributes(log, diagnosticMalfunctionDriverLogEntry, null, diagnosticMalfunctionDriverLogEntry.getEldAttributes(), null);
        obscureDataDuringPersonalConveyance(log, diagnosticMalfunctionDriverLogEntry, diagnosticMalfunctionDriverLogEntry.getEldAttributes(), null);

        log.addDriverLogEntry(diagnosticMalfunctionDriverLogEntry, 6);

        final int[] requiredAttributes = new int[] {
                3,  // event code
                4,  // event date and time
                5,  // odometer
                6   // engine hours
        };
        this.processMissingDataDiagnostic( log, diagnosticMalfunctionDriverLogEntry, diagnosticMalfunctionDriverLogEntry.getEldAttributes(), null, requiredAttributes, false );
        Logger.get().d( LOG_TAG, "createDiagnosticMalfunctionDriverLogEntry(): " + diagnosticMalfunctionDriverLogEntry );
      } catch (Exception e) {
        Logger.get().e( LOG_TAG, "createDiagnosticMalfunctionDriverLogEntry(): Exception", e );
      }
    }
  }


  @Override
  public void createMissingDataDiagnosticDriverLogEntry( IDriverLog log,
                                                         DTDateTime time, GpsLocation gps,
                                                         String manualOrUnidentifiedSerialNumberCode,
                                                         long eldSerialNumber, float locationRawOdometer, float engineHours, boolean protocolDetected )
  {
    // Delegates with store flag 6, the same flag most create methods use.
    createMissingDataDiagnosticDriverLogEntry(log, time, gps, manualOrUnidentifiedSerialNumberCode, eldSerialNumber, locationRawOdometer, engineHours, protocolDetected, 6);
  }

  /**
   * Writes the missing-data diagnostic itself, using the fixed code 51, sub code 0 and system id
   * 1. Event code 4 is used when protocolDetected is true and 3 otherwise;
   * processMissingDataDiagnostic counts these later.
   */
  public void createMissingDataDiagnosticDriverLogEntry( IDriverLog log,
                                                         DTDateTime time, GpsLocation gps,
                                                         String manualOrUnidentifiedSerialNumberCode,
                                                         long eldSerialNumber, float locationRawOdometer, float engineHours, boolean protocolDetected, int updateDb )
  {
    if ( log != null )
    {
      try
      {
        time = DTUtils.notNull( time );

        int diagnosticMalfunctionCode = protocolDetected ? 4 : 3;

        DiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry = new DiagnosticMalfunctionDriverLogEntry(time,
                                                                                      log.getDriverId(),
                                                                                      diagnosticMalfunctionCode,
                                                                                      gps,
                                                                                      manualOrUnidentifiedSerialNumberCode,
                                                                                      eldSerialNumber,
                                                                                      locationRawOdometer,
                                                                                      51,
                                                                                      0,
                                                                                      1,
                                                                                      engineHours);
        // addMissingAttributes is not used here, so the record sequence is advanced explicitly.
        diagnosticMalfunctionDriverLogEntry.nextRecordSequence();
        // The caller chooses the store flag; the YM path of processMissingDataDiagnostic passes 4.
        log.addDriverLogEntry(diagnosticMalfunctionDriverLogEntry, updateDb);
        Logger.get().d( LOG_TAG, "createMissingDataDiagnosticDriverLogEntry(): " + diagnosticMalfunctionDriverLogEntry );
      } catch (Exception e) {
        Logger.get().e( LOG_TAG, "createMissingDataDiagnosticDriverLogEntry(): Exception", e );
      }
    }
  }


  @Override
  public void createCertificationOfRecordsDriverLogEntry(IDriverLog log, DTDateTime time,
                                                         DTDateTime certificationDate,
                                                         int daysRequested) {
    if ( log != null )
    {
      try
      {
        time = DTUtils.notNull( time );
        // Caps the requested days at 9. Example: 12 becomes 9, and 5 stays 5.
        daysRequested = Math.min(daysRequested, 9);
        AvlData vehicleInfo = IgnitionGlobals.getValidatedAvl();
        CertificationOfRecordsDriverLogEntry certificationOfRecordsDriverLogEntry = new CertificationOfRecordsDriverLogEntry(time,
            log.getDriverId(),
            certificationDate,
            daysRequested);

        addMissingAttributes(log, certificationOfRecordsDriverLogEntry, vehicleInfo, certificationOfRecordsDriverLogEntry.getEldAttributes(), null);
        obscureDataDuringPersonalConveyance(log, certificationOfRecordsDriverLogEntry, certificationOfRecordsDriverLogEntry.getEldAttributes(), null);

        log.addDriverLogEntry(certificationOfRecordsDriverLogEntry, 6);

        // Only the event code and time are required; certification entries do not need vehicle
        // fields here.
        final int[] requiredAttributes = new int[] {
                3,  // event code
                4   // event date and time
        };
        this.processMissingDataDiagnostic( log, certificationOfRecordsDriverLogEntry, certificationOfRecordsDriverLogEntry.getEldAttributes(), null, requiredAttributes, false );
        Logger.get().d( LOG_TAG, "createCertificationOfRecordsDriverLogEntry(): " + certificationOfRecordsDriverLogEntry );

      } catch (Exception e) {
        Logger.get().e( LOG_TAG, "createCertificationOfRecordsDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createIntermediateDriverLogEntry(IDriverLog log, DTDateTime time, int eventCode)
  {
    if ( log != null )
    {
      try
      {
        time = DTUtils.notNull( time );
        AvlData vehicleInfo = IgnitionGlobals.getValidatedAvl();
        IntermediateDriverLogEntry intermediateDriverLogEntry = new IntermediateDriverLogEntry(time,
                                                                                               log.getDriverId(),
                                                                                               eventCode);

        addMissingAttributes(log, intermediateDriverLogEntry, vehicleInfo, intermediateDriverLogEntry.getEldAttributes(), intermediateDriverLogEntry.getRodsAttributes());
        obscureDataDuringPersonalConveyance(log, intermediateDriverLogEntry, intermediateDriverLogEntry.getEldAttributes(), intermediateDriverLogEntry.getRodsAttributes());

        log.addDriverLogEntry(intermediateDriverLogEntry, 6);

        // Check 1 requires a real GPS position; a manual location does not count.
        final int[] requiredAttributes = new int[] {
                1,  // location
                3,  // event code
                4,  // event date and time
                7,  // miles since engine on
                8,  // hours since engine on
                9   // miles since last valid coordinate
        };
        this.processMissingDataDiagnostic( log, intermediateDriverLogEntry, intermediateDriverLogEntry.getEldAttributes(), intermediateDriverLogEntry.getRodsAttributes(), requiredAttributes, false );
        Logger.get().d( LOG_TAG, "createIntermediateDriverLogEntry(): " + intermediateDriverLogEntry );

      } catch (Exception e) {
        Logger.get().e( LOG_TAG, "createIntermediateDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createEngineOnOffDriverLogEntry(IDriverLog log, DTDateTime time, int eventCode, String shippingDocumentNumbers, short recordOrigin, String eldVehicleId, long serialNumber, String trailerNames, IVehicleInfo vehicleData)
  {
    if ( log != null )
    {
      try
      {
        // vehicleData must be non-null; it is read here for the log line and again for the
        // distance since a valid coordinate.
        String msg = String.format(
            Locale.US,
            "createEngineOnOffDriverLogEntry(): vehicleInfo: lat=%1$.6f, lon=%2$.6f, stateCode=%3$d, engine hours=%4$.6f, timestamp=%5$s",
            vehicleData.getLatitude(),
            vehicleData.getLongitude(),
            vehicleData.getStateCode(),
            vehicleData.getEngineHours(),
            time != null ? time.toUniversalString() : "null" );
        Logger.get().i( LOG_TAG, msg );

        EngineOnOffDriverLogEntry engineOnOffDriverLogEntry = new EngineOnOffDriverLogEntry(time,
                                                                                      log.getDriverId(),
                                                                                      eventCode,
                                                                                      shippingDocumentNumbers,
                                                                                      recordOrigin,
                                                                                      eldVehicleId,
                                                                                      serialNumber,
                                                                                      trailerNames,
                                                                                     vehicleData.getDistanceSinceValidCoordinate());



        // The entry's own data plus the given vehicle info fill the attributes; the engine-on
        // exception in fillInOptionalVehicleInfo lets engine-on entries get odometer and engine
        // hours.
        addMissingAttributes( log, engineOnOffDriverLogEntry, vehicleData, engineOnOffDriverLogEntry.getEldAttributes(), null );
        obscureDataDuringPersonalConveyance(log, engineOnOffDriverLogEntry, engineOnOffDriverLogEntry.getEldAttributes(), null);

        DriverLogEntryLocation dleLocation = engineOnOffDriverLogEntry.getDriverLogEntryLocation();
        DTDateTime debugTime = engineOnOffDriverLogEntry.getTimestamp();
        String msgEventCreated = String.format(Locale.US, "createEngineOnOffDriverLogEntry(): dleLocation: lat=%1$.6f, lon=%2$.6f, stateCode=%3$d; timestamp=%4$s",
            dleLocation.getLat(),
            dleLocation.getLon(),
            dleLocation.getStateCode(),
            debugTime != null ? debugTime.toUniversalString() : "null" );
        Logger.get().i( LOG_TAG, msgEventCreated);

        log.addDriverLogEntry(engineOnOffDriverLogEntry, 6);

        final int[] requiredAttributes = new int[] {
                1,  // location
                3,  // event code
                5,  // odometer
                6,  // engine hours
                9   // miles since last valid coordinate
        };
        // A separate RODS object holds only the distance since the last valid coordinate, which
        // check 9 reads; the required list has no 7 or 8.
        RodsAttributes rodsAttributes = new RodsAttributes();
        rodsAttributes.setMileSinceLastValidCoordinate(engineOnOffDriverLogEntry.getDistanceSinceLastValidCoordinates());
        this.processMissingDataDiagnostic( log, engineOnOffDriverLogEntry, engineOnOffDriverLogEntry.getEldAttributes(), rodsAttributes, requiredAttributes, false );
        Logger.get().d( LOG_TAG, String.format("createEngineOnOffDriverLogEntry(): %1$s, %2$s", engineOnOffDriverLogEntry.getEventCodeString(eventCode), engineOnOffDriverLogEntry) );

      } catch (Exception e) {
        Logger.get().e( LOG_TAG, "createEngineOnOffDriverLogEntry(): Exception", e );
      }
    }
  }

  /**
   * Copies an engine-on entry into another driver's log by changing the passed object in place:
   * its driver id and record sequence change before storing.
   */
  @Override
  public void copyEngineOnDriverLogEntry( IDriverLogEntry driverLogEntry, IDriverLog log )
  {
    // The entry must be an EngineOnOffDriverLogEntry or the cast throws before the try.
    EngineOnOffDriverLogEntry engineOnOffDriverLogEntry = (EngineOnOffDriverLogEntry) driverLogEntry;
    engineOnOffDriverLogEntry.setDriverId(log.getDriverId());
    // A new record sequence keeps the copy from sharing the original's sequence.
    engineOnOffDriverLogEntry.getEldAttributes().nextRecordSequence();

    try {
      log.addDriverLogEntry(engineOnOffDriverLogEntry, 6);
      final int[] reqAttr = new int[] {
              1,  // location
              3,  // event code
              5,  // odometer
              6,  // engine hours
              9   // miles since last valid coordinate
      };
      RodsAttributes rodsAttributes = new RodsAttributes();
      rodsAttributes.setMileSinceLastValidCoordinate(engineOnOffDriverLogEntry.getDistanceSinceLastValidCoordinates());
      this.processMissingDataDiagnostic( log, engineOnOffDriverLogEntry, engineOnOffDriverLogEntry.getEldAttributes(), rodsAttributes, reqAttr, false );
      Logger.get().d( LOG_TAG, "copyEngineOnDriverLogEntry(): " + engineOnOffDriverLogEntry );
      Logger.get().d( LOG_TAG, String.format("copyEngineOnDriverLogEntry(): %1$s, %2$s", engineOnOffDriverLogEntry.getEventCodeString(engineOnOffDriverLogEntry.getEventCode()), engineOnOffDriverLogEntry) );

    } catch (Exception e) {
      Logger.get().e( LOG_TAG, "copyEngineOnDriverLogEntry(): Exception", e );
    }
  }

  @Override
  public void createDriverLogEditedDriverLogEntry( IDriverLog log, DTDateTime time, int beginEndFlag, List<DTDateTime> affectedDays )
  {
    if ( log != null )
    {
      try
      {
        time = DTUtils.notNull( time );

        final DriverLogEditedDriverLogEntry editEntry = new DriverLogEditedDriverLogEntry(
            time, log.getDriverId(), beginEndFlag, affectedDays );

        // After storing, net dispatch is asked to process now, so the edit is sent without waiting
        // for its next cycle.
        log.addDriverLogEntry(editEntry, true);

        NetDispatchThread.getInstance().requestProcessingNow();

        Logger.get().d( LOG_TAG, "createDriverLogEditedDriverLogEntry(): " + editEntry );
      } catch (Exception e) {
        Logger.get().e( LOG_TAG, "createDriverLogEditedDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createTripInboundMessageLink( IDriverLog log, DTDateTime time, long tripSid, long stopSid, String messageId )
  {
    if ( log == null ) {
      return;
    }

    try
    {
      // A null time becomes now; trip, stop and message ids are stored as given.
      time = DTUtils.notNull(time);
      String driverId = log.getDriverId();

      final TripInboundMessageLinkDriverLogEntry linkEntry = new TripInboundMessageLinkDriverLogEntry(time, driverId, tripSid, stopSid, messageId);
      log.addDriverLogEntry(linkEntry, true);
    }
    catch ( Exception e ) {
      Logger.get().e( LOG_TAG, "createTripInboundMessageLink(): Exception", e );
    }
  }

  @Override
  public void createYardMoveDriverLogEntry(IDriverLog log, DTDateTime time, int status, IVehicleInfo vehicleData, String manualLocation, boolean removeYmFromEldEvents)
  {
    // Delegates with record origin 2.
    createYardMoveDriverLogEntry(log, time, status, vehicleData, manualLocation, 2, removeYmFromEldEvents);
  }

  /**
   * Creates a yard move entry; HOSApplication must exist, as it is used without a check. Status 0
   * links to the last yard move entry and may move this one out of ELD events.
   */
  @Override
  public void createYardMoveDriverLogEntry(IDriverLog log, DTDateTime time, int status, IVehicleInfo vehicleData, String manualLocation, int recordOrigin, boolean removeYmFromEldEvents)
  {
    try
    {
      SysLog.assertNotNull(log, "createYardMoveDriverLogEntry", "log");

      if (log != null)
      {
        time = DTUtils.notNull(time);

        YardMoveDriverLogEntry ymEntry = new YardMoveDriverLogEntry(time, log.getDriverId(), status, manualLocation, recordOrigin);

        //Set comment if necessary
        final SpecialDrivingCondition sdc = HOSApplication.getInstance().getPendingSpecialDrivingCondition();
        // Only a pending condition of type 2 supplies the yard move comments.
        if (sdc != null && sdc.getType() == 2) {
          ymEntry.setYardMoveCommentOne(sdc.getCommentOne());
          ymEntry.setYardMoveCommentTwo(sdc.getCommentTwo());
        }

        addMissingAttributes(log, ymEntry, vehicleData, ymEntry.getEldAttributes(), ymEntry.getRodsAttributes());

        if (status == 0) {
          // The last type 68 entry before now is linked by record UUID only if its ELD event code
          // is 2, the code hasMissingAttributes requires a comment for.
          IYardMoveDriverLogEntry lastBeginPCEvent = (IYardMoveDriverLogEntry) log.getLastDriverLogEntryBeforeCertainTime(68, DTDateTime.now());
          if (lastBeginPCEvent != null && lastBeginPCEvent.getEldAttributes().getEventCode() == 2) {
            ymEntry.setRelatedUuid(lastBeginPCEvent.getDriverLogEntryEdit().getRecordUuid());
          }

          // Only status 0 entries can get origin 1.
          if (removeYmFromEldEvents) {
            ymEntry.getEldAttributes().setRecordOrigin(1);
          }
        }

        log.addDriverLogEntry(ymEntry, 6);
        Logger.get().v( LOG_TAG, "createYardMoveDriverLogEntry(): " + ymEntry );

        final int[] requiredAttributes = new int[] {
                2,  // location or manual location
                3,  // event code
                4,  // event date and time
                7,  // miles since engine on
                8,  // hours since engine on
                9,  // miles since last valid coordinate
                10  // special driving comment
        };
        this.processMissingDataDiagnostic( log, ymEntry, ymEntry.getEldAttributes(), ymEntry.getRodsAttributes(), requiredAttributes, false );
      }

      // Status 0 with a linked OBC device stops the manual duty status on the OBC, even when the
      // log was null.
      if (status == 0 && StringUtils.hasContent(VehicleApplication.getLinkedObc().getObcDeviceId()))
      {
        new ManualDutyStatusStopObcWorker(null).execute();
      }
    }
    catch (Exception e)
    {
      Logger.get().e(LOG_TAG, "createYardMoveDriverLogEntry(): Exception", e);
    }
  }

  /**
   * Builds the accuracy byte from four independent flags: invalid position, active position
   * malfunction at the entry time, manual location, and personal conveyance (active at that time,
   * or this entry is a type 49 begin). Example: an invalid fix with a manual location sets both
   * flags.
   */
  @Override
  public byte calculateVehicleInfoAccuracy(IDriverLog log, IDriverLogEntry driverLogEntry) {
    boolean validCurrentLocation = driverLogEntry.isGpsLocationValid();
    byte vehicleInfoAccuracy = 0;
    if( !validCurrentLocation ) {
      vehicleInfoAccuracy = VehicleInfoAccuracy.setPositionInvalid( vehicleInfoAccuracy );
    }

    if( log.checkLatestPositionComplianceMalfunctionActive(driverLogEntry.getTimestamp()) ) {
      vehicleInfoAccuracy = VehicleInfoAccuracy.setPositionMalfunction( vehicleInfoAccuracy );
    }

    if( !StringUtils.isEmpty( driverLogEntry.getManualLocation() ) ) {
      vehicleInfoAccuracy = VehicleInfoAccuracy.setManualPosition( vehicleInfoAccuracy );
    }

    // The cast runs only for type 49 entries, which must implement the PC interface.
    if( log.checkLatestPersonalConveyanceStatus(driverLogEntry.getTimestamp()) ||
            (driverLogEntry.getEventType() == 49 &&
                    ((IPersonalConveyanceDriverLogEntry)driverLogEntry).getBeginEndFlag() == 0)) {
      vehicleInfoAccuracy = VehicleInfoAccuracy.setPersonalConveyance( vehicleInfoAccuracy );
    }

    return vehicleInfoAccuracy;
  }

  @Override
  public byte calculateVehicleInfoAccuracy(DTDateTime eventTime, float latitude, float longitude, IDriverLog log)
  {
    // The same flags from raw coordinates, except that the malfunction flag uses the monitor's
    // current state rather than the log's history, and there is no manual-location flag.
    boolean validCurrentLocation = new GpsLocation(latitude, longitude).isValidGps();
    byte vehicleInfoAccuracy = 0;
    if( !validCurrentLocation )
    {
      vehicleInfoAccuracy = VehicleInfoAccuracy.setPositionInvalid( vehicleInfoAccuracy );
    }

    final DiagnosticMalfunctionMonitorThread diagnosticMalfunctionMonitorThread = DiagnosticMalfunctionMonitorThread.getInstance();
    if( diagnosticMalfunctionMonitorThread.isPositionComplianceMalfunctionActive() )
    {
      vehicleInfoAccuracy = VehicleInfoAccuracy.setPositionMalfunction( vehicleInfoAccuracy );
    }

    if( log.checkLatestPersonalConveyanceStatus(eventTime) )
    {
      vehicleInfoAccuracy = VehicleInfoAccuracy.setPersonalConveyance( vehicleInfoAccuracy );
    }

    return vehicleInfoAccuracy;
  }


  /**
   * Fills a new entry's generated fields in a fixed order: next record sequence, vehicle data or
   * blanks, malfunction and diagnostic flags, accuracy byte, and finally event check data, so that
   * the check data sees every field set before it.
   */
  private void addMissingAttributes(IDriverLog log,
                                    DriverLogEntry driverLogEntry,
                                    IVehicleInfo avl,
                                    IEldAttributes eldAttributes,
                                    RodsAttributes rodsAttributes)
  {
    // Only entries with editable record sequences advance; others keep theirs.
    if( driverLogEntry instanceof IRecordSequenceEdit)
    {
      ((IRecordSequenceEdit) driverLogEntry).nextRecordSequence();
    }

    addVehicleInfoToDriverLogEntry( log, avl, driverLogEntry, eldAttributes, rodsAttributes );
    // The flags reflect the monitor's state when the entry is created, not at its timestamp.
    if( rodsAttributes != null )
    {
      DiagnosticMalfunctionMonitorThread diagnosticMonitor = DiagnosticMalfunctionMonitorThread.getInstance();
      rodsAttributes.setMalfunction( diagnosticMonitor.isAnyMalfunctionActive());
      rodsAttributes.setDiagnostic( diagnosticMonitor.isAnyDiagnosticActive());
    }

    // Computed after the location was filled so the invalid-position flag reflects it.
    eldAttributes.setVehicleInfoAccuracy( calculateVehicleInfoAccuracy( log, driverLogEntry ) );

    if (driverLogEntry instanceof IEventCheckDataEdit) {
      ((IEventCheckDataEdit)driverLogEntry).calculateEventCheckData();
    }
  }

  /**
   * Checks each requested attribute in array order and returns true if any is missing; every check
   * runs, so the logged attributeType is the last missing one. Example: with 3, 5, 6 and both 5
   * and 6 missing, it logs 6.
   */
  @Override
  public boolean hasMissingAttributes(IDriverLogEntry driverLogEntry, IDriverLogEntryLocation dleLocation, IEldAttributes eldAttributes, IRodsAttributes rodsAttributes, int[] requiredAttributes)
  {
    // checks 7, 8 and 9 need the RODS attributes
    if ( rodsAttributes == null && ArrayUtils.containsAny(requiredAttributes, new int[]{ 8, 7, 9 }) ){
      // Checks 7, 8 and 9 read RODS fields, so asking for them without RODS attributes is rejected
      // with a RuntimeException.
      throw new RuntimeException("The given attribute requirements are invalid without passing a RodsAttribute parameter");
    }

    int attributeType = 0;
    boolean hasMissingAttributes = false;
    for ( int requiredAttribute : requiredAttributes) {
      switch (requiredAttribute) {
        case 1: // location
        {
          GpsLocation gps = new GpsLocation(dleLocation.getLat(), dleLocation.getLon());
          if (!gps.isValidGps()) {
            attributeType = 1;
            hasMissingAttributes = true;
          }
          break;
        }
        case 2: // location or manual location
        {
          GpsLocation gps = new GpsLocation(dleLocation.getLat(), dleLocation.getLon());
          // Check 2 fails only when both the GPS fix is invalid and the manual location is empty.
          if (!gps.isValidGps() && TextUtils.isEmpty(driverLogEntry.getManualLocation())) {
            attributeType = 2;
            hasMissingAttributes = true;
          }
          break;
        }
        case 3: // event code
          if (!eldAttributes.isValidEventCode()) {
            attributeType = 3;
            hasMissingAttributes = true;
          }
          break;
        case 4: // event date and time
          if (driverLogEntry.getTimestamp() == null) {
            attributeType = 4;
            hasMissingAttributes = true;
          }
          break;
        case 5: // odometer
          // -1 is the value blankEventFields and the TTL rule write for unknown odometer and
          // engine hours.
          if (eldAttributes.getOdometerMiles() == -1.0) {
            attributeType = 5;
            hasMissingAttributes = true;
          }
          break;
        case 6: // engine hours
          if (eldAttributes.getEngineHours() == -1.0) {
            attributeType = 6;
            hasMissingAttributes = true;
          }
          break;
        case 7: // miles since engine on
          if (rodsAttributes != null && rodsAttributes.getMilesSinceEngineOn() == -1f) {
            attributeType = 7;
            hasMissingAttributes = true;
          }
          break;
        case 8: // hours since engine on
          if (rodsAttributes != null && rodsAttributes.getHoursSinceEngineOn() == -1f) {
            attributeType = 8;
            hasMissingAttributes = true;
          }
          break;
        case 9: // miles since last valid coordinate
          if (rodsAttributes != null && rodsAttributes.getMileSinceLastValidCoordinate() == -1f) {
            attributeType = 9;
            hasMissingAttributes = true;
          }
          break;
      // Only a PC begin (flag 0) or a yard move with event code 2 requires a first comment; other
      // types never fail check 10.
      case 10: { // comment of a personal conveyance or yard move begin
        final int driverLogEntryEventType = driverLogEntry.getEventType();
        final String comment;
        final boolean commentRequired;
        switch (driverLogEntryEventType) {
          case 49:
            PersonalConveyanceDriverLogEntry pcEvent = (PersonalConveyanceDriverLogEntry) driverLogEntry;
            comment = pcEvent.getPersonalConveyanceCommentOne();
            commentRequired = pcEvent.getBeginEndFlag() == 0;
            break;
          case 68:
            YardMoveDriverLogEntry ym = (YardMoveDriverLogEntry) driverLogEntry;
            comment = ym.getYardMoveCommentOne();
            commentRequired = eldAttributes.getEventCode() == 2;
            break;
          default:
            comment = null;
            commentRequired = false;
            break;
        }
        if (commentRequired && TextUtils.isEmpty(comment)) {
          attributeType = 10;
          hasMissingAttributes = true;
        }
        break;
      }
      case 11: // vehicle VIN
        if (VehicleIdNumberUtils.isInvalidVin(eldAttributes.getVehicleVin())) {
          attributeType = 11;
          hasMissingAttributes = true;
        }
        break;
      // Checks 12, 13, 14 and 15 apply only to their own entry classes and pass for any other
      // entry.
      case 12: // deferred time
        if (driverLogEntry instanceof WorkTimeExtDriverLogEntry
            && ((WorkTimeExtDriverLogEntry) driverLogEntry).getDeferredTime() < 0) {
          attributeType = 12;
          hasMissingAttributes = true;
        }
        break;
      case 13: // deferral status
        if (driverLogEntry instanceof WorkTimeExtDriverLogEntry) {
          WorkTimeExtDriverLogEntry workTimeExtEvent = (WorkTimeExtDriverLogEntry) driverLogEntry;
          if (!workTimeExtEvent.isDeferralStatusValid(workTimeExtEvent.getDeferralStatus())) {
            attributeType = 13;
            hasMissingAttributes = true;
          }
        }
        break;
      case 14: // cycle change used
        if (driverLogEntry instanceof CycleChangeDriverLogEntry) {
          CycleChangeDriverLogEntry cycleChangeEvent = (CycleChangeDriverLogEntry) driverLogEntry;
          // A cycle change must use 7 or 14.
          if (cycleChangeEvent.getCycleChangeUsed() != 7 && cycleChangeEvent.getCycleChangeUsed() != 14) {
            attributeType = 14;
            hasMissingAttributes = true;
          }
        }
        break;
      case 15: // operating zone
        if (driverLogEntry instanceof OperatingZoneChangeDriverLogEntry
            && !OperatingZone.isOperatingZoneValid(((OperatingZoneChangeDriverLogEntry) driverLogEntry).getOperatingZone())) {
          attributeType = 15;
          hasMissingAttributes = true;
        }
        break;
      default:
        break;
      }
    }

    if (hasMissingAttributes) {
      Logger.get().d( LOG_TAG, "hasMissingAttributes(): " + String.format(Locale.US, "missing attribute %d", attributeType));
    }
    return hasMissingAttributes;
  }

  /**
   * Decides whether to add a missing-data diagnostic for an entry just created, based on its
   * attributes and on the diagnostics of the past day. driverLogEntry must be a DriverLogEntry for
   * the cast below.
   */
  @Override
  public void processMissingDataDiagnostic(IDriverLog log,
                                           IDriverLogEntry driverLogEntry,
                                           IEldAttributes eldAttributes,
                                           IRodsAttributes rodsAttributes,
                                           int[] requiredAttributes, boolean gpsOffDuringYM)
  {
    final DriverLogEntry realDriverLogEntry = (DriverLogEntry) driverLogEntry;
    final DTDateTime time = realDriverLogEntry.getTimestamp();

    // The look-back window is the 24 hours before the entry's time, or before now when it has
    // none.
    DTDateTime cutOffTimestamp = time != null
                                     ? time.getDateOffsetByDays(-1)
                                     : DTDateTime.now().getDateOffsetByDays(-1);

    // The same object serves as entry and location source.
    boolean hasMissingAttributes = hasMissingAttributes(realDriverLogEntry,
                                                        realDriverLogEntry,
                                                        eldAttributes,
                                                        rodsAttributes,
                                                        requiredAttributes);

    IDriverLog unassignedDriverLog;
    IDiagnosticMalfunctionDriverLogEntry lastEventCode3 = null;
    int eventCode3Count = 0;
    int eventCode4Count = 0;

    unassignedDriverLog = mDriverLogManager.getUnassignedDriverLog();
    LinkedObc obc = VehicleApplication.getLinkedObc();

    // Connected means associated with a driver, connected, and OBC state 1.
    boolean isObcConnected = (obc.isAssociatedToDriver() && obc.isConnected() && SystemState.getObcState() == 1);
    List<IDriverLogEntry> logEntries = new ArrayList<>();
    IDriverLog logToUse;

    // While connected, and for every ELD login or logout, diagnostics come from and go to the
    // driver's own log; otherwise the unassigned log is used.
    if ( isObcConnected || (realDriverLogEntry instanceof EldLoginLogoutDriverLogEntry))
    {
      logEntries = log.getDriverLogEntriesBetweenTimesInclusive(66, cutOffTimestamp, time);
      logToUse = log;
    }
    else
    {
      if (unassignedDriverLog != null)
      {
        logEntries = unassignedDriverLog.getDriverLogEntriesBetweenTimesInclusive(66, cutOffTimestamp, time);
        // The unassigned list is sorted by entry time; the reverse scan below treats the end of
        // the list as the latest entry.
        Collections.sort(logEntries, IDriverLogEntry.ENTRY_TIME_COMPARATOR);
      }
      // May be null, in which case createMissingDataDiagnosticDriverLogEntry writes nothing.
      logToUse = unassignedDriverLog;
    }

    // Find the latest diagnostic with code '3'.
    ListIterator<IDriverLogEntry> logEntriesIterator = logEntries.listIterator(logEntries.size());
    while (logEntriesIterator.hasPrevious()) {
      IDiagnosticMalfunctionDriverLogEntry driverLogEntry2 = (IDiagnosticMalfunctionDriverLogEntry) logEntriesIterator.previous();
      // The char literal '3' compares as the int 51, the fixed code value
      // createMissingDataDiagnosticDriverLogEntry passes when it builds entries.
      if (driverLogEntry2.getDiagnosticMalfunctionCode() == '3') {
        lastEventCode3 = driverLogEntry2;
        break;
      }
    }

    // Counts the day's diagnostics by event code: 3 is written when attributes were missing, 4
    // when none were.
    for (IDriverLogEntry driverLogEntry2 : logEntries){
      IDiagnosticMalfunctionDriverLogEntry event = (IDiagnosticMalfunctionDriverLogEntry)driverLogEntry2;
      if (event.getDiagnosticMalfunctionCode() == '3') {
        if (event.getEventCode() == 3) {
          eventCode3Count++;
        } else if (event.getEventCode() == 4) {
          eventCode4Count++;
        }
      }
    }

    // True when the latest such diagnostic recorded missing data.
    boolean engineRunning = (lastEventCode3 != null && lastEventCode3.getEventCode() == 3);

    // A new diagnostic is written when data is missing now, or when none is missing now but the
    // last one recorded missing data; the second case writes event code 4. Example: the last
    // diagnostic has code 3 and this entry is complete, so code 4 follows.
    if( hasMissingAttributes || engineRunning )
    {
      // Only for the current driver who is not ELD exempt
      final LoginApplication app = LoginApplication.getInstance();
      final String driverId = log.getDriverId();
      Driver driver = app.getDriver();

      // Only the logged-in primary driver, who is not ELD exempt, gets diagnostics.
      if ( StringUtils.hasContent(driverId) && driverId.equals(app.getDriverId()) && driver != null && !driver.isEldExempt() )
      {

        if ( gpsOffDuringYM )
        {
          // During a yard move with GPS off, a diagnostic is added only when the day has more code
          // 3 than code 4 events. Example: 2 and 1 add one; 1 and 1 add none.
          if ( eventCode3Count > eventCode4Count )
          {
            final float gpsOdometerReading = (float) eldAttributes.getOdometerMiles();
            final float engineHours = (float) eldAttributes.getEngineHours();
            final boolean protocolDetected = !hasMissingAttributes;
            // This path dates the diagnostic at the entry's edited time and stores it with flag 4.
            createMissingDataDiagnosticDriverLogEntry(logToUse, realDriverLogEntry.getEditedTime(),
                                                      new GpsLocation(realDriverLogEntry.getLat(), realDriverLogEntry.getLon(), realDriverLogEntry.getStateCode()),
                                                      realDriverLogEntry.getLocation(), realDriverLogEntry.getSerialNumber(),
                                                      gpsOdometerReading, engineHours, protocolDetected,
                                                      4);
          }
        }
        else
        {
          final float gpsOdometerReading = (float) eldAttributes.getOdometerMiles();
          final float engineHours = (float) eldAttributes.getEngineHours();
          final boolean protocolDetected = !hasMissingAttributes;
          // Normal path: dated at the entry time and stored with the default flag.
          createMissingDataDiagnosticDriverLogEntry(logToUse, time,
                                                    new GpsLocation(realDriverLogEntry.getLat(), realDriverLogEntry.getLon(), realDriverLogEntry.getStateCode()),
                                                    realDriverLogEntry.getLocation(), realDriverLogEntry.getSerialNumber(),
                                                    gpsOdometerReading, engineHours, protocolDetected);

        }
      }
    }
  }

  /**
   * When personal conveyance is active at the entry's time, or the entry is PC itself, rounds the
   * stored position and blanks or adjusts some fields by entry type.
   */
  private void obscureDataDuringPersonalConveyance(IDriverLog log, DriverLogEntry driverLogEntry, IEldAttributes eldAttributes, RodsAttributes rodsAttributes)
  {
    boolean personalConveyanceStatus = log.checkLatestPersonalConveyanceStatus(driverLogEntry.getTimestamp());
    final IVehicleInfo vInfo = IgnitionGlobals.getValidatedAvl();
    if (personalConveyanceStatus ||
        (driverLogEntry.getEventType() == 49)) {
      boolean lastOzCanadian = log.isLastOperatingZoneCanadian();
      float latitude;
      float longitude;

      if (VehicleApplication.getLinkedObc().isEldVehicle()) {
        // On ELD vehicles the position is rounded to 2 decimals in a Canadian zone and 1
        // elsewhere. Example: 45.12345 becomes 45.12 or 45.1. Other vehicles keep full precision.
        int precision = lastOzCanadian ? 2 : 1;

        latitude = (float) NumberUtils.roundDouble(driverLogEntry.getLat(), precision);
        longitude = (float) NumberUtils.roundDouble(driverLogEntry.getLon(), precision);
      } else {
        latitude = driverLogEntry.getLat();
        longitude = driverLogEntry.getLon();
      }
      // The rounded values are written back into the entry's own location.
      DriverLogEntryLocation location = driverLogEntry.getDriverLogEntryLocation();
      location.setLat(latitude);
      location.setLon(longitude);

      switch (driverLogEntry.getEventType())
      {
        // Types 64 and 69 always lose odometer and engine hours while PC is active.
        case 64:
        case 69:
          eldAttributes.setOdometerMiles(-1.0);
          eldAttributes.setEngineHours(-1.0);
          break;
        // Engine on/off entries apply their own precision reduction on top of the rounding above.
        case 65: // engine on/off
          ((EngineOnOffDriverLogEntry)driverLogEntry).reduceLocationPrecision();
          break;
        // Diagnostic entries keep odometer and hours in a Canadian zone and lose them elsewhere.
        case 66: // diagnostic/malfunction
          if (!lastOzCanadian) {
            eldAttributes.setOdometerMiles(-1.0);
            eldAttributes.setEngineHours(-1.0);
          }
          break;
        // Type 67 entries get event code 2, and their miles since engine on come from the
        // validated AVL only when HOS results exist; otherwise -1. The primary driver session must
        // exist.
        case 67:
        {
          eldAttributes.setEventCode(2);
          final HOSRulesResults hosRulesResults = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
          if( rodsAttributes != null ) {
            if( hosRulesResults != null && vInfo != null ) {
              rodsAttributes.setMilesSinceEngineOn(vInfo.getAccumulatedMilesSinceEngineOn());
            }
            else {
              rodsAttributes.setMilesSinceEngineOn( -1f );
            }
          }
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * With validated vehicle info, sets the location and hands off to fillInOptionalVehicleInfo;
   * without it, blanks fields only for types that need explicit blanks.
   */
  private void addVehicleInfoToDriverLogEntry(IDriverLog log,
                                              IVehicleInfo vInfo,
                                              DriverLogEntry driverLogEntry,
                                              IEldAttributes eldAttributes,
                                              RodsAttributes rodsAttributes)
  {
    ValidatedVehicleInfo validatedInfo = IgnitionGlobals.getValidatedVehicleInfo(vInfo);
    if( validatedInfo != null )
    {
      DriverLogEntryLocation location = driverLogEntry.getDriverLogEntryLocation();
      location.setLat( validatedInfo.getLatitude() );
      location.setLon( validatedInfo.getLongitude() );
      location.setStateCode( validatedInfo.getStateCode() );

      fillInOptionalVehicleInfo( driverLogEntry, log, vInfo, eldAttributes, rodsAttributes);
    }
    else
    {
      // Other types without vehicle info keep their constructor values and raise no notification.
      if ( areEmptyFieldsRequired(driverLogEntry) ) {
        blankEventFields(eldAttributes, driverLogEntry, rodsAttributes);
      }
    }
  }

  /**
   * Sums PC miles driven since the last engine power-up after the latest association, pairing
   * begins and ends by their odometers. Example: begin 100, end 112, begin 120,
   * timeOfLastValidCoord 125 gives 12 plus 5, which is 17.
   */
  private float calculatePcDistanceAfterEnginePowerCycle(IDriverLog log,
                                                         float prevDistance,
                                                         float timeOfLastValidCoord,
                                                         DTDateTime timestamp)
  {
    // Total PC distance driven after the last engine power up following the latest vehicle association.
    float miles = 0;
    // Type 62 entries are read as vehicle associations; only an association type 1 counts,
    // otherwise the result is 0.
    IVehicleAssociationDriverLogEntry vehicleAssociatedEvent = (IVehicleAssociationDriverLogEntry) log.getLastDriverLogEntryBeforeCertainTime( 62, timestamp );
    if ( vehicleAssociatedEvent != null && vehicleAssociatedEvent.getVehicleAssociationType() == 1 ) {
      float prevPCMiles = 0;
      float curPCMiles = 0;
      float milesChange = 0;
      boolean bValidData = false;

      // Look for the last power up or engine start.
      DTDateTime associationTimestamp = vehicleAssociatedEvent.getTimestamp();
      List<IDriverLogEntry> powerUpLogEntries = log.getDriverLogEntriesBetweenTimesInclusive(
              65,
              associationTimestamp,
              timestamp);

      final DTDateTime powerEventTime;
      // Walks backwards so the latest type 65 entry with event code 1 or 2 sets the power time;
      // without one, the association time is used.
      int powerUpIndex = powerUpLogEntries.size()-1;
      IDriverLogEntry powerUpEntry = null;
      while( powerUpIndex >= 0 ){
        powerUpEntry = powerUpLogEntries.get(powerUpIndex);
        int eventCode = ((IEldData)powerUpEntry).getEventCode();
        if( eventCode == 1 || eventCode == 2 ) {
          break;
        }
        powerUpEntry = null;
        powerUpIndex--;
      }
      powerEventTime = powerUpEntry == null ? associationTimestamp : powerUpEntry.getTimestamp();

      // PC entries after the power event.
      List<IDriverLogEntry> pcEntries = log.getDriverLogEntriesAfterOrEqualsCertainTime(49, powerEventTime);
      // An empty PC list leaves the result 0.
      if ( pcEntries.size() > 0 ) {
        for ( IDriverLogEntry driverLogEntry : pcEntries ) {
          IPersonalConveyanceDriverLogEntry powerUpEntry2 = (IPersonalConveyanceDriverLogEntry) driverLogEntry;
          float cumulativeDistance = powerUpEntry2.getOdometer();

          // A begin resets the start odometer, with negative readings read as 0, and marks the
          // segment open.
          if ( powerUpEntry2.getBeginEndFlag() == 0 ) { // begin
            prevPCMiles = cumulativeDistance < 0 ? 0 : cumulativeDistance;
            bValidData = false;
          }
          else if ( powerUpEntry2.getBeginEndFlag() == 1) { // end
            // An end with a start below 1 mile uses prevDistance as its start.
            if (prevPCMiles < 1) { // without a previous begin use the given start distance
              prevPCMiles = prevDistance;
            }
            curPCMiles = cumulativeDistance < 0 ? 0 : cumulativeDistance;
            milesChange = curPCMiles - prevPCMiles;
bValidData = true;
            prevPCMiles = curPCMiles;
          }
          // Each end adds its segment; a begin does not add anything.
          if ( bValidData ) {
miles += milesChange;
          }
        }
      }

      // Without a closing end event add the distance since the last PC entry.
      if ( !bValidData && pcEntries.size() > 0) {
        // An open segment at the end adds the distance from its begin up to the
        // timeOfLastValidCoord value.
        miles += timeOfLastValidCoord - prevPCMiles;
      }
    }
    return miles;
  }

  /**
   * Fills vehicle id, VIN, odometer, hours and RODS distances from the validated vehicle info, or
   * blanks them when the vehicle is not usable. The engine-off-after-login rules decide when
   * odometer and hours are withheld.
   */
  @Override
  public void fillInOptionalVehicleInfo( IDriverLogEntry driverLogEntry, IDriverLog log, IVehicleInfo vInfo, IEldAttributes eldAttributes, IRodsAttributes rodsAttributes)
  {
    ValidatedVehicleInfo validatedInfo = IgnitionGlobals.getValidatedVehicleInfo(vInfo);

    // Blank the fields when not associated and connected in a Canadian operating zone.
    if( !isVehicleAssociatedAndConnected( driverLogEntry ) &&
        log.isLastOperatingZoneCanadian() &&
        areEmptyFieldsRequired( driverLogEntry ) ) {
      // In a Canadian zone, entry types that need blanks are blanked when the vehicle is not
      // associated and connected.
      blankEventFields(eldAttributes, driverLogEntry, rodsAttributes);
      return;
    }

    // Vehicle data is used when validated info exists and the vehicle is associated, or for ELD
    // login/logout and engine on/off entries.
    if( validatedInfo != null &&
        (VehicleApplication.getInstance().isVehicleAssociated() ||
            driverLogEntry instanceof EldLoginLogoutDriverLogEntry ||
            driverLogEntry instanceof EngineOnOffDriverLogEntry) ) {
      final LinkedObc obc = VehicleApplication.getLinkedObc();
      // The tractor is found by the linked OBC's serial; without one, vehicle id and VIN keep
      // their current values.
      final Tractor tractor = Fleet.getInstance().getTractor(obc.getSerialNoLong());

      if( tractor != null )
      {
        eldAttributes.setVehicleVin(tractor.getVin());
        eldAttributes.setVehicleId(tractor.getName());
      }

      // After an engine-off following ELD login, only PC entries and engine-on entries still take
      // odometer and hours.
      if (!log.isEngineOffAfterEldLogin() || driverLogEntry instanceof IPersonalConveyanceDriverLogEntry ||
              (driverLogEntry instanceof IEngineOnOffDataLogEntry && ((IEngineOnOffDataLogEntry) driverLogEntry).isEngineOn())) {
        eldAttributes.setOdometerMiles(validatedInfo.getOdometerMiles());
        eldAttributes.setEngineHours(validatedInfo.getEngineHours());
      }

      if( rodsAttributes != null ) {
        rodsAttributes.setMileSinceLastValidCoordinate(validatedInfo.getDistanceSinceValidCoordinate());

        // Evaluates as: not a duty status entry, or else (engine not off after login, or manual
        // driving from engine off) and not a change following a manual drive; only then are hours
        // and miles since engine on set.
        if (!(driverLogEntry instanceof DutyStatusDriverLogEntry)
            || (!log.isEngineOffAfterEldLogin() || log.isDutyStatusManualDrivingFromEngineOff(driverLogEntry))
               && !log.isDutyStatusEventSubsequentFromManualDrive(driverLogEntry)) {
          rodsAttributes.setHoursSinceEngineOn(validatedInfo.getElapsedHoursSinceEngineOn());
          rodsAttributes.setMilesSinceEngineOn(validatedInfo.getAccumulatedMilesSinceEngineOn());
        }
      }
    }
    else
    {
      // Without usable vehicle data the fields are blanked whatever the entry type, and the
      // notification rules in blankEventFields apply.
      blankEventFields(eldAttributes, driverLogEntry, rodsAttributes);
    }
  }

  private boolean isConnectedToVehicle()
  {
    LinkedObc linkedObc = VehicleApplication.getLinkedObc();
    // OBC state 1 is required in addition to the link reporting connected.
    return linkedObc.isConnected() && SystemState.getObcState() == 1;
  }

  private boolean isVehicleAssociatedAndConnected( final IDriverLogEntry driverLogEntry )
  {
    // If the event is received during ELD Login/Logout
    if( driverLogEntry instanceof IEldLoginLogoutDriverLogEntry )
    {
      int eventCode = ((IEldLoginLogoutDriverLogEntry)driverLogEntry).getEventCode();
      // check if the ELD is Logout
      if( eventCode == 2 )
      {
        // An ELD logout (code 2) always counts as associated and connected, so its fields are
        // never blanked by the Canadian rule.
        return true;
      }
    }

    final boolean connected = isConnectedToVehicle();
    final boolean associated = VehicleApplication.getInstance().isVehicleAssociated();

    final String msg = String.format(Locale.US,
        "isVehicleAssociatedAndConnected(): Event(%1$s) received, relay state %2$s connected and %3$s associated",
        driverLogEntry, connected ? "is" : "not", associated ? "is" : "not");
    // The result is true only when the vehicle is both associated and connected.
    Logger.get().d( LOG_TAG, msg);

    // Check if the obc is associated or not
    return !( !associated || !connected );
  }

  private boolean areEmptyFieldsRequired( final IDriverLogEntry driverLogEntry )
  {
    // Duty status, certification, off-duty deferral extensions and cycle changes need explicit
    // blanks when no vehicle data is available.
    return driverLogEntry instanceof IDutyStatusDriverLogEntry ||
           driverLogEntry instanceof ICertificationOfRecordsDriverLogEntry ||
           (driverLogEntry instanceof IWorkTimeExtDriverLogEntry && ((IWorkTimeExtDriverLogEntry)driverLogEntry).isOffDutyDeferral()) ||
           driverLogEntry instanceof ICycleChangeDriverLogEntry;
  }

  private void blankEventFields(IEldAttributes eldAttributes,
                                IDriverLogEntry driverLogEntry,
                                IRodsAttributes rodsAttributes)
  {
    // -1 and empty strings are the markers hasMissingAttributes tests for.
    eldAttributes.setOdometerMiles(-1);
    eldAttributes.setEngineHours(-1);
    eldAttributes.setVehicleId("");
    eldAttributes.setVehicleVin("");

    if( driverLogEntry instanceof IWorkTimeExtDriverLogEntry )
    {
      ((WorkTimeExtDriverLogEntry) driverLogEntry).setVehicleId("");
    }

    // RODS distances are blanked only when present; miles since the last valid coordinate is left
    // unchanged.
    if (rodsAttributes != null) {
      rodsAttributes.setMilesSinceEngineOn(-1f);
      rodsAttributes.setHoursSinceEngineOn(-1f);
    }

    // No notification for event type 47 or for historic certification events.
    if (driverLogEntry.getEventType() != 47) {
      // Type 47 and historic certifications raise no alert; when the OBC is connected only a
      // warning is logged, otherwise the driver sees the lost-connection notification.
      if( !isHistoricCertificationEvent(driverLogEntry) ){
        if (isConnectedToVehicle()) {
          Logger.get().w(LOG_TAG, "blankEventFields(): fields blanked while the OBC is connected - " +
              "driver is not vehicle-associated; suppressing the ECM link alert");
        } else {
          showEmptyFieldsNotification();
        }
      }
    }
  }

  /**
   * A certification counts as historic when its local date falls before the first displayable log
   * day of the driver's last HOS results. Without a session or results it is never historic.
   */
  private boolean isHistoricCertificationEvent( final IDriverLogEntry entry )
  {
    // if the Event is not Certification, return false.
    if( !(entry instanceof ICertificationOfRecordsDriverLogEntry)) {
      return false;
    }

    final LoginApplication app = LoginApplication.getInstance();
    final DriverSession driverSession = app.getDriverSessionById(entry.getDriverId());
    if(driverSession != null ) {
      final HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
      if( hosRulesResults != null )
      {
        DTDateTime startOfLogDisplayDay = DTUtils.toLocal( DTDateTime.now() );
        // Day start uses the session's active start of day. Example: display days 7 and today's
        // start on day 15 give a cutoff at the start of day 8.
        startOfLogDisplayDay = startOfLogDisplayDay.getDayStart( driverSession.getActiveStartOfDay() );
        startOfLogDisplayDay = startOfLogDisplayDay.getDateOffsetByDays( -hosRulesResults.getHosRules().getLogDisplayDays() );

        // Now check if the event certification date is before the start of the displayable days.
        if( ((ICertificationOfRecordsDriverLogEntry)entry).getLocalCertificationDate().isLess( startOfLogDisplayDay )) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Routes the lost-connection message either through the pub-sub as a driver action, when the
   * integration is enabled and in the foreground or during login or logout, or as an alert
   * activity on the current view.
   */
  private void showEmptyFieldsNotification() {
    final Context context = mContainer.resolve(Context.class);
    final LoginApplication app = LoginApplication.getInstance();
    final String message = context.getString(R.string.notification_eld_lost_connection);

    if ( IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground() ||
            ( IgnitionGlobals.isMilesAheadIntegrationEnabled() && (app.isLogoutInProgress() || app.isPerformingLoginProcess()) )) {
      final String title = context.getString(R.string.settings_eld_vehicle);
      final String buttonText = context.getString(R.string.btn_ok);
      // Code 3 is passed with empty id fields; only the title, message and button text carry
      // content.
      final DriverActionRequired driverActionRequired =
              new DriverActionRequired("", "",
                                       3, title, message, buttonText, "");
      mPubSub.post(driverActionRequired);
    } else {
      AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>() {
        @Override
        public void execute(IBaseContract.View view) {
          Context context = view.getContext();
          // The extras mark the confirm screen as an alert; the new-task flag lets it start from
          // the view's context.
          Intent confirmIntent = new Intent(context, ConfirmActivity.class);
          confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
          confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
          confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          view.startActivity(confirmIntent);
        }
      });
    }
  }

  @Override
  public void createHourlyOdometerDriverLogEntry( IDriverLog log, DTDateTime time, IVehicleInfo avlData )
  {
    if ( log != null ) {
      try {
        // The time is not defaulted, so the caller must supply it.
        final HourlyOdometerDriverLogEntry entry = new HourlyOdometerDriverLogEntry( time, log.getDriverId() );

        // No RODS attributes are passed; the vehicle fields come from avlData.
        addMissingAttributes(log, entry, avlData, entry.getEldAttributes(), null);
        log.addDriverLogEntry( entry, true );

        Logger.get().d( LOG_TAG, "createHourlyOdometerDriverLogEntry(): " + entry );
      } catch (Exception e) {
        Logger.get().e( LOG_TAG, "createHourlyOdometerDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public void createDistanceFix(IDriverLog log, DTDateTime time, int fixType, float newDistance, String message) {
    if ( log != null ) {
      try {
        // Stored as given, with no attribute fill.
        final DistanceFixDriverLogEntry entry = new DistanceFixDriverLogEntry(
                time, log.getDriverId(), fixType, newDistance, message);
        log.addDriverLogEntry( entry, true );
        Logger.get().d( LOG_TAG, "createDistanceFix(): " + entry );
      } catch (Exception e) {
        Logger.get().e( LOG_TAG, "createDistanceFix(): Exception", e );
      }
    }
  }

  private void addCurrentLocationToLogEntry(DriverLogEntry driverLogEntry)
  {
    // Uses the validated form of the current AVL; without one the location is left unchanged.
    ValidatedVehicleInfo vInfo = IgnitionGlobals.getValidatedVehicleInfo(IgnitionGlobals.getValidatedAvl());
    if( vInfo != null )
    {
      driverLogEntry.getDriverLogEntryLocation().setLat( vInfo.getLatitude() );
      driverLogEntry.getDriverLogEntryLocation().setLon( vInfo.getLongitude() );
      driverLogEntry.getDriverLogEntryLocation().setStateCode( vInfo.getStateCode() );
    }
  }

  @Override
  public void createHosMobileAuditDriverLogEntry( IDriverLog log, DTDateTime timestamp, String originalEvent, String updatedEvent )
  {
    if ( log != null ) {
      try {
        String driverId = log.getDriverId();
        // Stores both event texts as given at the caller's timestamp.
        MobileAuditDriverLogEntry auditEntry = new MobileAuditDriverLogEntry( timestamp, driverId, originalEvent, updatedEvent );
        log.addDriverLogEntry( auditEntry, true );

        Logger.get().d( LOG_TAG, "createHosMobileAuditDriverLogEntry(): " + auditEntry );
      } catch (Exception e) {
        Logger.get().e( LOG_TAG, "createHosMobileAuditDriverLogEntry(): Exception", e );
      }
    }
  }

  @Override
  public IDriverHistory getNewDriverHistory(Integer timeZone, String carrier,
                                            String carrierAddress, String fleet,
                                            String fleetAddress, String usDotNumber,
                                            Integer exemptStatus, Integer startOfDay,
                                            String timeZoneAbbr) {
    // A plain factory: the values are passed straight to the DriverHistory constructor.
    return new DriverHistory(timeZone, carrier,
        carrierAddress, fleet,
        fleetAddress, usDotNumber,
        exemptStatus, startOfDay,
        timeZoneAbbr);
  }

  /**
   * Video entries go straight to the database manager under the driver id. The two demo drivers
   * use store type 2 and all others 1. The returned id is stored on the entry.
   */
  private long addVideoDriverLogEntryToDatabase(IDriverLogEntry logEntry, String driverId)
  {
    // demo drivers are stored with 2, all others with 1
    final int primaryDriverIdToUse = ("omnidemodriver1".equals(driverId) || "omnidemodriver2".equals(driverId)) ?
                                      2
                                      : 1;
    // Resolved per call from the container rather than held in a field.
    final IDriverLogDatabaseManager driverLogDatabaseManager = mContainer.resolve(IDriverLogDatabaseManager.class);
    long entryId = driverLogDatabaseManager.addDriverLogEntry(logEntry, driverId, primaryDriverIdToUse);
    // The raw id is written back so callers can log it and refer to the entry later.
    logEntry.setDbRawId( entryId );
    return entryId;
  }

  @Override
  public List<IDriverLogEntry> getDdaPendingDriverLogEntries(IDriverLog primaryDriverLog, DTDateTime fromTime, DTDateTime toTime) {
    // Reads entries of types 41 and 43 in the range, with the extra filter arguments -2 and true.
    List<IDriverLogEntry> personalAndOnDuty = primaryDriverLog.getDriverLogEntriesBetweenTimesInclusive(
        new Integer[]{41, 43},
        fromTime, toTime, -2, true);

    List<IDriverLogEntry> ddaPendingEntries = new ArrayList<>();

    for( IDriverLogEntry entry : personalAndOnDuty ){
      // Only entries that support dual driver approval are considered.
      if ( entry instanceof IDualDriverApproval ) {
        IDualDriverApproval ddaEntry = (IDualDriverApproval) entry;

        // Pending means a transaction id with content, still awaiting approval, and record status
        // 3.
        if ( StringUtils.hasContent(ddaEntry.getDdaTransactionId())
            && ddaEntry.isAwaitingApproval() && entry.getRecordStatus() == 3) {
          ddaPendingEntries.add(entry);
        }
      }
    }

    return ddaPendingEntries;
  }

  @Override
  public void deleteLastViolation(IDriverLog driverLog) {
    if( driverLog != null ) {
      DTDateTime currentTime = DTDateTime.now();
      // Reads violations (type 48) from the calendar day start up to now.
      List<IDriverLogEntry> violationsSinceMidnight = driverLog.getDriverLogEntriesBetweenTimes(48,
          DTDateTime.getCalendarDayStart(currentTime), currentTime);
      // Deletes at most one: the first violation in the returned order that is not already marked
      // deleted.
      for ( int i = 0; i < violationsSinceMidnight.size(); i++ ) {
        IViolationDriverLogEntry entry = (IViolationDriverLogEntry) violationsSinceMidnight.get(i);
        if( !entry.getDriverLogEntryEdit().isDeleted() ) {
          deleteViolation(driverLog, entry);
          break;
        }
      }
    }
    else
      Logger.get().w( LOG_TAG, "deleteLastViolation(): The driver log was null" );
  }

  /**
   * Marks the violation deleted by editing it in place and re-adding it with flag 1; the entry
   * must implement IDriverLogEntryEdit for the cast.
   */
  private void deleteViolation(IDriverLog driverLog, IViolationDriverLogEntry entry) {
    IDriverLogEntryEdit edit = (IDriverLogEntryEdit) entry;
    // Record status 1 and edit action 2 are set together with the edit time and the driver's SID.
    edit.setRecordStatus( 1 );
    edit.setEditedTime( DTDateTime.now() );
    edit.setEditAction( 2 );
    edit.setEditedBySid( driverLog.getDriverSid() );
    driverLog.addDriverLogEntry(entry, 1);
  }

}
