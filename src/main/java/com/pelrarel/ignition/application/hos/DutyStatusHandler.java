/*
 * Reconciles a driver session's selected duty status with the driver log and records duty status
 * changes. tick() runs under the HOS application's duty status change lock. When the session
 * status differs from the log's current entry, it either adopts the log's newer status or picks a
 * location source and calls one of the changeDutyStatusEvent overloads. The location source is the
 * session text, a mobile GPS location or validated AVL. Every overload funnels into
 * changeDutyStatusEventInternal, which filters duplicates, ends personal conveyance or yard move,
 * builds comments and annotations, has the driver log utilities create the entry and then runs
 * follow-up checks. A per-driver enabled map gates tick(), and mCurrentDutyStatus carries the last
 * written status between calls so that entering or leaving a status can trigger side effects.
 */
package com.pelrarel.ignition.application.hos;

import android.content.Context;
import android.content.Intent;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.vehicle.contract.IVehicleInfo;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DutyStatusHandler
{
    private static final String LOG_TAG = DutyStatusHandler.class.getSimpleName();

	/**
	 * Location text handed to the driver log utilities when the entry is created. Every change
	 * request that reaches the location step overwrites it, so it only holds the latest request's
	 * location.
	 */
	private String manualLocationProvided = "";
	// 4 marks that the current duty status has not been read from the driver log yet
	private int mCurrentDutyStatus = 4;

    private final HOSApplication mHosApplication;
    private final LoginApplication mLoginApplication;
	private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    private final IDriverLogUtils mDriverLogUtils;
	/**
	 * Per-driver gate for tick(). A missing key reads as disabled in isEnabled(), but only an
	 * explicit false counts as disabled for the stale-disable recovery. All access is synchronized
	 * on this handler.
	 */
	private Map<String, Boolean> mDriverLogEnabled = new HashMap<String, Boolean>();
	private final Context mApplicationContext;

    /**
     * Takes the HOS and login singletons and resolves the log database, log utilities and
     * application context from the container once. The resolved objects are then kept for the
     * handler's lifetime.
     */
    public DutyStatusHandler()
    {
        mHosApplication = HOSApplication.getInstance();
    	mLoginApplication = LoginApplication.getInstance();

        IPortableIoC portableIoC = Container.getInstance();
        mDriverLogDatabaseManager = portableIoC.resolve(IDriverLogDatabaseManager.class);
        mDriverLogUtils = portableIoC.resolve(IDriverLogUtils.class);
        mApplicationContext = portableIoC.resolve(Context.class);
    }

	/**
	 * Publishes the status with the login application's driver id as the custom AVL string; for
	 * example, status 3 and driver id D7 give ds=3;did=D7. The id always comes from the login
	 * application, not from the driver log whose status changed.
	 */
	public void registerCurrentDS(int dutyStatus)
	{
        IgnitionGlobals.setCustomAvlData("ds=" +  dutyStatus + ";did=" + LoginApplication.getInstance().getDriverId());
	}

    /**
     * Bound on how long tick() waits for the duty status change lock before giving up for this
     * call.
     */
    public static final long TRYLOCK_TIMEOUT = 250;  // timeout in milliseconds.

    /**
     * Outcome of changeDutyStatusEventInternal. NOT_HANDLED means there is no driver log or driver
     * id. HANDLED_WITHOUT_NEW_ENTRY means a duplicate was ignored or the change came through the
     * YMGF path. HANDLED_WITH_NEW_ENTRY means an entry was created.
     */
    enum HosStateChangeDutyStatusResult
    {
        NOT_HANDLED,
        HANDLED_WITHOUT_NEW_ENTRY,
        HANDLED_WITH_NEW_ENTRY,
    }

    /**
     * @return  true if the session duty status differed from the driver log and was handled.  false if it was not.
     */
    public boolean tick(IDriverLog driverLog, DriverSession session, boolean isDriver)
    {
        // Stays false when the lock is not taken, when the driver is not enabled, or when the log
        // and session statuses match.
        boolean result = false;

        // Need to put a try-catch since mHosApplication.getDutyStatusChangeLock().tryLock(DutyStatusHandler.TRYLOCK_TIMEOUT, TimeUnit.MILLISECONDS) can throw InterruptedException.
        boolean dutyStatusChangeTicked = false;
        try
        {
            // A failed wait returns false right away, and setDutyStatusChanging(false) is skipped
            // on that early return. The finally block releases the lock only when this call
            // acquired it.
            dutyStatusChangeTicked = mHosApplication.getDutyStatusChangeLock().tryLock(DutyStatusHandler.TRYLOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (!dutyStatusChangeTicked)
            {
                return false;
            }

            if (driverLog != null && driverLog.getDriverId() != null)
            {
                // Runs before the isEnabled check, so a driver left disabled while the log no
                // longer shows an auto status 2 is re-enabled and handled in this same tick.
                recoverFromStaleAutoDriveDisable(driverLog, driverLog.getDriverId());
            }

            if (driverLog != null && driverLog.getDriverId() != null && isEnabled(driverLog.getDriverId()))
            {
                // Get the ds event.
                int dbDutyStatus = 0;
                DTDateTime dbDSTimestamp = null;
                boolean dbDSAutoSelected = false;
                IDutyStatusDriverLogEntry dbCurrentDSStatusEvent = driverLog.getCurrentDutyStatusDriverLogEntry();

                // if database ds event is null
                if (dbCurrentDSStatusEvent == null)
                {
                    // With no entry, the log side counts as status 0 with a year-2000 timestamp.
                    // Because dbCurrentDSStatusEvent stays null, a differing session status always
                    // goes on to the entry-creation branch.
                    dbDSTimestamp = new DTDateTime(2000, 1, 1, 1, 1, 1);
                    Logger.get().z(LOG_TAG, "tick(): dbCrrDSStatusEvent is null ");
                }
                else
                {
                    dbDutyStatus = dbCurrentDSStatusEvent.getDutyStatus();
                    dbDSTimestamp = dbCurrentDSStatusEvent.getTimestamp();                 
                    dbDSAutoSelected = dbCurrentDSStatusEvent.isAutoChanged();
                }

                // The session's selection, auto flag and time offset are read once and used for
                // the whole comparison.
                int sessionDSStatus = session.getSelectedDutyStatus();
                boolean sessionDSAutoSelected =  session.isAutoSelectedDutyStatus();
                int sessionTimeOffset = session.getTimeOffset();

                DTDateTime sessionDSTimestamp =  null;
                sessionDSTimestamp = session.getDutyStatusChangeTime();

                // Matching statuses need no entry. The pending manual location is dropped unless
                // the session asked to retain it, and result stays false.
                if (dbDutyStatus == sessionDSStatus)
                {
                    if (!session.isRetainedManualLocation())
                    {
                        session.setManualLocationAndTime(null, null);
                    }
                }
                // If different from DB
                else
                {

                    // A session change with no recorded time is treated as happening now.
                    if (sessionDSTimestamp == null)
                    {
                        sessionDSTimestamp = DTDateTime.now();
                    }

                    Logger.get().d(LOG_TAG, "tick(): driver ID=" + driverLog.getDriverId()
                          +", dbCrrDSStatus=" + dbDutyStatus
                          +", dbDSTimestamp=" + ((dbDSTimestamp == null) ? "null" : dbDSTimestamp.toUniversalString())
                          +", sessionDSStatus=" + sessionDSStatus
                          +", sessionDSTimestamp=" + sessionDSTimestamp.toUniversalString()
                          +", NowTime=" + DTDateTime.now());

                    if (dbDSTimestamp != null)
                    {
                        // The log wins when its entry is at or after the session change. If that
                        // entry lies in the future nothing is changed, yet the statuses still
                        // count as handled below. Example: a log entry at 10:05, a session change
                        // at 10:00 and now at 10:06 copy the log's status, time and auto flag into
                        // the session.
                        if (dbCurrentDSStatusEvent != null && !dbDSTimestamp.isLess(sessionDSTimestamp))
                        {
                            // the driver log entry is not older than the session change: take the driver log's duty status
                            if (dbDSTimestamp.isLessEq(DTDateTime.now()) && dbDSTimestamp.isGreaterEq(sessionDSTimestamp))
                            {
                                session.setSelectedDutyStatus(dbDutyStatus, dbDSTimestamp, dbDSAutoSelected);
                                AppSounds.play(1, "Duty Status change", mApplicationContext);
                                Logger.get().d(LOG_TAG, "Manual changeDutyStatusEvent, use db duty status update session duty status, the event is adjust to future when driver does manual change.");
                            }
                        }
                        else if(!isDriverLogEntryNotCreated(driverLog, sessionDSTimestamp, sessionDSStatus, sessionDSAutoSelected))
                        {
                            Logger.get().d(LOG_TAG, "tick(): the event has already created.");
                        }
                        else
                        {
                            // Filled only on the manual path, and replaced below when status 2 is
                            // involved. It becomes the vehicle data for a pending special driving
                            // condition.
                            AvlData avlData = null;
                            if(sessionDSAutoSelected)
                            {
                                // if auto location entered
                                String autoLocation = session.getManualLocation();
                                if(StringUtils.isEmpty(autoLocation))
                                {
                                    changeDutyStatusEventNoCheckInputManualLocation(driverLog, 
                                            sessionDSStatus, sessionDSTimestamp, sessionTimeOffset, sessionDSAutoSelected, null, null);
                                }
                                else
                                {
                                    changeDutyStatusEventNoCheckInputManualLocation(driverLog, 
                                            sessionDSStatus, sessionDSTimestamp, autoLocation, sessionTimeOffset, sessionDSAutoSelected);
                                    session.setManualLocationAndTime(null, null);
                                }
                                Logger.get().d(LOG_TAG, "Auto changeDutyStatusEvent.");
                            }
                            else
                            {
                                avlData = IgnitionGlobals.getValidatedAvl();
                                // Without validated AVL carrying a valid fix, the location falls
                                // back first to a mobile GPS location, then to the session's typed
                                // location, then to none.
                                if(avlData == null || !avlData.hasValidGps())
                                {
                                    GpsLocation gpsLocation = HOSApplication.getDutyStatusEventMobileGpsLocation();
                                    if(gpsLocation != null)
                                    {
                                        changeDutyStatusEventManualWithMobileGPS(driverLog, 
                                                sessionDSStatus, sessionDSTimestamp, sessionTimeOffset, sessionDSAutoSelected, null, gpsLocation);
                                        // Cleared after use so the same mobile location is not
                                        // attached to a later change.
                                        HOSApplication.setManualDutyStatusEventMobileGpsLocation(null);
                                        Logger.get().d(LOG_TAG, "Manual changeDutyStatusEvent with Mobile Manual Location: " + session.getManualLocation() + " Adjusted Time=" + sessionDSTimestamp.toUniversalString());
                                    }
                                    else
                                    {
                                        String manualLocation = session.getManualLocation();
                                        if(!StringUtils.isEmpty(manualLocation))
                                        {
                                            changeDutyStatusEvent(driverLog, sessionDSStatus, sessionDSTimestamp, 
                                                    session.getManualLocation(), sessionTimeOffset, sessionDSAutoSelected);
                                            Logger.get().d(LOG_TAG, "Manual changeDutyStatusEvent with Manual Location: " + session.getManualLocation() + " Adjusted Time=" + sessionDSTimestamp.toUniversalString());
                                            session.setManualLocationAndTime(null, null);  // clear current manual location
                                        }
                                        else
                                        {
                                            // if no input location
                                            Logger.get().d(LOG_TAG, "Manual changeDutyStatusEvent, but no location. " + session.getManualLocation() + " Adjusted Time=" + sessionDSTimestamp.toUniversalString());
                                            // An empty string lets changeDutyStatusEventInternal
                                            // fall back to the session's manual location, or to
                                            // null when that is empty too.
                                            changeDutyStatusEvent(driverLog, sessionDSStatus, sessionDSTimestamp, "", sessionTimeOffset, sessionDSAutoSelected);
                                        }   
                                    }
                                }
                                else
                                {
                                     // Valid AVL GPS is available, so the entry is created without
                                     // a location string or OBC entry. The internal method still
                                     // takes a session manual location if one is set.
                                     changeDutyStatusEvent(driverLog, sessionDSStatus, sessionDSTimestamp, 
                                            sessionTimeOffset, sessionDSAutoSelected, null);
                                    if (sessionDSStatus == 2) //if user selected driving in eld app
                                    {
                                        // if driving duty status was manually selected then we have to manually send the onduty prompt
                                        HOSProcessor.getInstance().triggerManualDriveDSChangeToOnDutyPrompt(sessionDSTimestamp);
                                    }
                                    Logger.get().d(LOG_TAG, "Manual changeDutyStatusEvent, NO manual location.");
                                }
                            }

                            // Reset the accumulated work shift when work starts.
                            if (DutyStatus.isWork(sessionDSStatus))
                            {
                                // isDriver chooses which accumulator is reset, the driver's or the
                                // co-driver's.
                                if (isDriver)
                                {
                                    HOSProcessor.getInstance().setDriverAccumulateSeconds(0);
                                }
                                else
                                {
                                    HOSProcessor.getInstance().setCoDriverAccumulateSeconds(0);
                                }
                            }

                            // Publish the current duty status in the custom AVL data.
                            registerCurrentDS(sessionDSStatus);

                            // When driving is involved, use the AVL data recorded for the duty status change.
                            if (dbDutyStatus == 2 
                                || sessionDSStatus == 2)
                            {
                                // Auto changes prefer the AVL snapshot saved at the status change.
                                // Otherwise, or if none was saved, the current validated AVL is
                                // used. The saved snapshot is cleared either way so the next
                                // change does not reuse it.
                                AvlData lastDAAData = null;
                                if(sessionDSAutoSelected)
                                {
                                    lastDAAData = IgnitionGlobals.getRecentDSChangeAVLData();
                                }
                                if(lastDAAData == null)
                                {
                                    lastDAAData = IgnitionGlobals.getValidatedAvl();
                                }
                                avlData = lastDAAData;
                                IgnitionGlobals.setDSChangeAVLData(null);
                            }

                            // play sound
                            AppSounds.play(1, "Duty Status change", mApplicationContext);  

                            // A pending personal conveyance or yard move starts only on the
                            // entry-creation path. It uses the chosen AVL data and the session's
                            // manual location, which may already have been cleared above.
                            if(mHosApplication.getPendingSpecialDrivingCondition() != null)
                            {
                            	beginPendingSpecialDrivingCondition(mHosApplication.getPendingSpecialDrivingCondition(), driverLog, avlData, session.getManualLocation());
                            }
                        }
                    }

                    // Set whenever the statuses differed: when the log's status was copied, when
                    // the change was already recorded, when the log entry was in the future, or
                    // when a change was requested. The session time offset is cleared in all of
                    // those cases.
                    result = true;
                    session.clearTimeOffset();
                }

            }

            // Reached only with the lock held, after either branch, so the session is no longer
            // marked as mid-change.
            session.setDutyStatusChanging(false);
        }
        catch (InterruptedException e)
        {
            // An interrupted wait is logged and swallowed, and tick() then returns false. The
            // thread's interrupt flag is not restored.
            Logger.get().e(LOG_TAG, "tick(): InterruptedException " + e);
        }
        finally
        {
            if (dutyStatusChangeTicked)
            {
                mHosApplication.releaseDutyStatusChangeLock();
            }
        }

        return result;
    }

    /**
     * Returns false if the given time is in the future and an entry with the given duty status
     * and auto changed flag already exists at that time; otherwise true.
     */
    private boolean isDriverLogEntryNotCreated(final IDriverLog driverLog, DTDateTime dateTime, int dutyStatus,
                                               boolean autoChanged)
    {
        // Past or present times are always reported as not created, so this check never blocks a
        // change at or before now. For a future time, the type-41 entries at exactly that time are
        // cast to duty status entries and compared by status and auto flag.
        if(dateTime.isGreater(DTDateTime.now()))
        {
            for (IDriverLogEntry driverLogEntry : mDriverLogDatabaseManager
                    .getDriverLogEntriesAtCertainTime(driverLog.getDriverId(), 41, dateTime))
            {
                IDutyStatusDriverLogEntry currentDSDriverLogEntry = (IDutyStatusDriverLogEntry)driverLogEntry;

                if (currentDSDriverLogEntry.getDutyStatus() ==  dutyStatus
                    && currentDSDriverLogEntry.isAutoChanged() == autoChanged)
                {
                    return  false;
                }
            }
        }

        return true;
    }

    /**
     * Return true if creating duty status change events is enabled for the driver.
     */
    public synchronized boolean isEnabled(String driverId)
    {
        // Unknown drivers count as disabled, so tick() ignores a driver until setEnabled(id, true)
        // has been called.
        if (mDriverLogEnabled.containsKey(driverId))
        {
            return mDriverLogEnabled.get(driverId);
        }
        else
        {
            return false;
        }
    }

    public synchronized void setEnabled(String driverId, boolean enabled)
    {
        // Overwrites any earlier value for the driver, and the new state is logged.
        mDriverLogEnabled.put(driverId, enabled);
        String message = String.format("DutyStatusHandler.setEnabled: Driver %1s - %2b ", driverId, enabled);
        Logger.get().i(LOG_TAG, message);
    }

    public synchronized void removeEnabled(String driverId)
    {
        // After removal the driver reads as disabled in isEnabled() but not in isDisabled(), so
        // the recovery in tick() no longer re-enables them.
        mDriverLogEnabled.remove(driverId);
    }

    /**
     * If this driver has enabled=false and driver's current duty status is not Autodrive, then we set enabled=true.
     */
    public synchronized boolean enableIfCurrentIsNotAutoDrive(String driverId, IDutyStatusDriverLogEntry currentStatus)
    {
        // Requires an explicit false in the map; a missing key or a null current entry is left
        // alone. The check and the write happen under the same lock, so two concurrent callers
        // cannot both report a re-enable.
        if (currentStatus != null && Boolean.FALSE.equals(mDriverLogEnabled.get(driverId)) && !isAutoDrive(currentStatus))
        {
            setEnabled(driverId, true);
            return true;
        }

        return false;
    }

    /**
     * If this driver is disabled but their current duty status is not Autodrive, then set enabled = true.
     */
    private void recoverFromStaleAutoDriveDisable(IDriverLog driverLog, String driverId)
    {
        // isDisabled() and the re-enable each take the lock separately.
        // enableIfCurrentIsNotAutoDrive repeats the false check, so a change between the two calls
        // is not overridden.
        if (!isDisabled(driverId))
        {
            return;
        }

        IDutyStatusDriverLogEntry currentStatus = driverLog.getCurrentDutyStatusDriverLogEntry();
        if (enableIfCurrentIsNotAutoDrive(driverId, currentStatus))
        {
            // Logs the status symbol, whether the entry was auto or manual, and its timestamp.
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "recoverFromStaleAutoDriveDisable(): duty status change was disabled for driver %1$s but the current duty status is %2$s; re-enabled",
                    driverId,
                    DutyStatus.getSymbol(currentStatus.getDutyStatus()) + (currentStatus.isAutoChanged() ? " (auto)" : " (manual)")
                            + " at " + currentStatus.getTimestamp() ));
        }
    }

    /**
     * Returns true when creating duty status change entries is disabled for this driver.
     */
    private synchronized boolean isDisabled(String driverId)
    {
        return Boolean.FALSE.equals(mDriverLogEnabled.get(driverId));
    }

	/**
	 *  check if duty status is AUTO DRIVE
	 */
	private static boolean isAutoDrive(IDutyStatusDriverLogEntry currentDSDriverLogEntry)
	{
		// Only an auto-changed entry with status 2 counts. A manual status 2 or any other status
		// does not.
		return currentDSDriverLogEntry != null && currentDSDriverLogEntry.isAutoChanged()
				&& currentDSDriverLogEntry.getDutyStatus() == 2;
	}

    /**
     * Change the duty status of the specified driver using the given log location.
      */
    public void changeDutyStatusEvent(IDriverLog driverLog, int dutyStatus, DTDateTime dutyStatusDateTime,
                                      String logLocation, int dutyTimeOffset, boolean autoGenerated)
    {
        // Manual location check on, with no OBC entry or GPS location, and not a correction.
        changeDutyStatusEventInternal(driverLog, dutyStatus, dutyStatusDateTime,
                dutyTimeOffset, autoGenerated, null, logLocation, null, true, false);
    }

    /**
     * Change the duty status with the given location, without checking the input manual location.
     */
    public void changeDutyStatusEventNoCheckInputManualLocation(IDriverLog driverLog, int dutyStatus, DTDateTime dutyStatusDateTime,
                                      String location, int dutyTimeOffset, boolean autoGenerated)
    {
        // Same as the string overload above, but with the manual location check turned off.
        changeDutyStatusEventInternal(driverLog, dutyStatus, dutyStatusDateTime,
                dutyTimeOffset, autoGenerated, null, location, null, false, false);
    }


    /**
     * change duty status with manual mobile GPS location
     */
    private void changeDutyStatusEventManualWithMobileGPS(IDriverLog driverLog, int dutyStatus, DTDateTime dutyStatusDateTime,
                                      int dutyTimeOffset, boolean autoGenerated, IHosStateChangeObcEntry hosStateChangeObcEntry, GpsLocation location)
    {
        // Passes the GPS location instead of a location string, and keeps the manual location
        // check on.
        changeDutyStatusEventInternal(driverLog, dutyStatus, dutyStatusDateTime,
                dutyTimeOffset, autoGenerated, hosStateChangeObcEntry, null, location, true, false);
    }



    /**
     * Change the duty status of the specified driver.
     *
     * @param driverLog    the driver's DriverLog object
     * @param dutyStatus   the new duty status
     * @param dutyStatusDateTime date time when the driver requests to change the duty status; null means now
     * @param autoGenerated true if this is an automatically-generated duty status request
     */
    public void changeDutyStatusEvent(IDriverLog driverLog, int dutyStatus, DTDateTime dutyStatusDateTime,
                                      int dutyTimeOffset, boolean autoGenerated, IHosStateChangeObcEntry hosStateChangeObcEntry)
    {
        // Delegates as a non-correction.
        changeDutyStatusEvent(driverLog, dutyStatus, dutyStatusDateTime, dutyTimeOffset, autoGenerated, hosStateChangeObcEntry, false);
    }

    public void changeDutyStatusEvent(IDriverLog driverLog, int dutyStatus, DTDateTime dutyStatusDateTime,
                                      int dutyTimeOffset, boolean autoGenerated, IHosStateChangeObcEntry hosStateChangeObcEntry, boolean isCorrection)
    {
        // No location string or GPS location is passed, so for a manual change the internal method
        // may take the session's manual location.
        changeDutyStatusEventInternal(driverLog, dutyStatus, dutyStatusDateTime,
                dutyTimeOffset, autoGenerated, hosStateChangeObcEntry, null, null, true, isCorrection);
    }

    /**
     * change duty status without checking the input manual location
     */
    public void changeDutyStatusEventNoCheckInputManualLocation(IDriverLog driverLog, int dutyStatus, DTDateTime dutyStatusDateTime,
                                      int dutyTimeOffset, boolean autoGenerated, IHosStateChangeObcEntry hosStateChangeObcEntry, GpsLocation location)
    {
        // Passes the GPS location with the manual location check turned off, and not as a
        // correction.
        changeDutyStatusEventInternal(driverLog, dutyStatus, dutyStatusDateTime,
                dutyTimeOffset, autoGenerated, hosStateChangeObcEntry, null, location, false, false);
    }

    /**
     * Package-private variant that returns the result, so callers can tell whether a new entry was
     * written.
     */
    HosStateChangeDutyStatusResult changeDutyStatusEventForResult(IDriverLog driverLog, int dutyStatus, DTDateTime dutyStatusDateTime,
                                                                  int dutyTimeOffset, boolean autoGenerated, IHosStateChangeObcEntry hosStateChangeObcEntry, boolean isCorrection)
    {
        return changeDutyStatusEventInternal(driverLog, dutyStatus, dutyStatusDateTime,
                dutyTimeOffset, autoGenerated, hosStateChangeObcEntry, null, null, true, isCorrection);
    }

    /**
     * The real method to change duty status.
     * @param logLocation a log location to use instead of looking up a new location from the log entries
     */
    private HosStateChangeDutyStatusResult changeDutyStatusEventInternal(IDriverLog driverLog, int dutyStatus, DTDateTime dutyStatusDateTime,
                                      int dutyTimeOffset, boolean autoGenerated,
                                      IHosStateChangeObcEntry hosStateChangeObcEntry, String logLocation,
                                                         GpsLocation gpsLocation, boolean checkManualLocation, boolean isCorrection)
    {
        DTDateTime dutyStatusChangeTime;
        DriverSession session = mLoginApplication.getDriverSession();
        // A null log or empty driver id skips every step, including session updates, and yields
        // NOT_HANDLED.
        if (driverLog != null && !StringUtils.isEmpty(driverLog.getDriverId()))
        {
            if (dutyStatusDateTime == null)
            {
                // A null request time means now. This value is used for the previous-entry lookup
                // and every later step.
                dutyStatusDateTime = DTDateTime.now();
            }

            // The previous entry is the last type-41 entry at or before the request time. A
            // request dated in the past is therefore compared with the entry in force then, not
            // with the latest one.
            IDutyStatusDriverLogEntry tempCurrentDutyStatusDriverLogEntry
                    = (IDutyStatusDriverLogEntry)driverLog.getLastDriverLogEntryBeforeCertainTimeInclusive(
                    41, dutyStatusDateTime);

            HOSProcessor hosProcessor = HOSProcessor.getInstance();
            DTDateTime realOnDutyPromptChangeTime = hosProcessor.getRealOnDutyPromptChangeTime();
            // When On Duty Prompt should be triggered by duty_status_change to DRIVING,
            // following scenario happen.
            // DS: ON <- ON <- ON(OnDutyDrivingPrompt) <- OFF
            // We should report ON -> DRIVING
            // | ON | DRIVING | instead of | ON | ON (ON_DUTY_PROMPT) | DRIVING |
            int previousDutyStatus;
            // While an on duty prompt change time is recorded, the previous status is treated as 3
            // whatever the log holds. A request for 3 is then ignored as a duplicate unless it
            // came through the YMGF path.
            if(realOnDutyPromptChangeTime != null)
            {
                // previous change is manual, but we don't care.
                previousDutyStatus = 3;
            }
            else
            {
                // With no earlier entry, the previous status is 0.
                previousDutyStatus = tempCurrentDutyStatusDriverLogEntry == null
                        ? 0 : tempCurrentDutyStatusDriverLogEntry.getDutyStatus();
            }
            DTDateTime previousDutyStatusChangeTime = tempCurrentDutyStatusDriverLogEntry == null ?
                    null : tempCurrentDutyStatusDriverLogEntry.getTimestamp();
            // true when the previous entry's auto mode matches this request
            boolean sameAutoGenerated = (tempCurrentDutyStatusDriverLogEntry != null && tempCurrentDutyStatusDriverLogEntry.getMode() == 2) == autoGenerated;

            Logger.get().d(LOG_TAG, String.format("changeDutyStatusEvent(): realOnDutyPromptChangeTime is %1$s and previousDutyStatus is %2$s", realOnDutyPromptChangeTime, previousDutyStatus));
            // If the new status is the same as the current status, it is not an event that needs to be logged.
            if (dutyStatus == previousDutyStatus && !mHosApplication.isDSChangeFromYMGF()
                    && !(dutyStatus == 2 && !dutyStatusDateTime.equals(previousDutyStatusChangeTime) && !sameAutoGenerated))
            {
                // A repeated status is skipped unless it came through the YMGF path, or it is
                // status 2 at a different time with a different auto mode. Example: a previous
                // status 2 with mode 2 at 10:00 and a manual status 2 request at 10:05 give
                // sameAutoGenerated false, so the request goes on.
                Logger.get().d(LOG_TAG, String.format(Locale.US, "changeDutyStatusEvent(): Ignoring duplicate duty status: %1$s", DutyStatus.getSymbol(dutyStatus))); // ignoring
                return HosStateChangeDutyStatusResult.HANDLED_WITHOUT_NEW_ENTRY;
            }

            // Initialize mCurrentDutyStatus from the databases if this is the first change.
            if (mCurrentDutyStatus == 4)
            {
                // Loaded from the log the first time a change gets this far. After that the field
                // is only updated at the end of a change that creates an entry.
                mCurrentDutyStatus = driverLog.getCurrentDutyStatus();
            }

            // Check whether the driver log belongs to the current session driver.
            boolean isLoggedInAsDriver = driverLog.getDriverId().equals(session.getDriverId());
            // Checked before anything is written, using the request's status and time.
            hosProcessor.checkForCoDriverOffDutyInMovingVehicle(isLoggedInAsDriver, dutyStatus, dutyStatusDateTime);

            // The session for the log's role, driver or co-driver, supplies the change time, the
            // comments and the manual location used below.
            DriverSession currentDriverSession = mLoginApplication.getDriverSession(isLoggedInAsDriver);
            // Check for an off duty deferral on the first such duty status of the day
            if (mHosApplication.isFirstDutyStatusOfDay(isLoggedInAsDriver, dutyStatusDateTime, 3)
                    && dutyStatus == 3)
            {
                // Runs only for status 3, and only when it is the first such status of the day for
                // this role.
                hosProcessor.checkForCanOffDutyDeferral(driverLog, currentDriverSession);
            }
            // Both the session's change time and the request time are passed, so the log utilities
            // can judge a missed break between them.
            dutyStatusChangeTime = currentDriverSession.getDutyStatusChangeTime();

            mDriverLogUtils.checkAndCreateMissedBreak(driverLog, dutyStatusChangeTime,
                    dutyStatusDateTime, dutyStatus, autoGenerated);

            // When the duty status is changed, check to see if we have the current information for a shipping document.
            // This is only checked for the current selected driver.
            if (isLoggedInAsDriver)
            {
                mHosApplication.checkAndUpdateShippingInfo(driverLog, dutyStatusDateTime, dutyStatus);
            }

            // if necessary end personal conveyance mode when a new duty status is selected
            // determine if personal conveyance is active based on ending the prior ds at the time
            // of the new event at one second before it
            if(driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
            {
                // Personal conveyance is checked as of now but ended one second before the request
                // time. For example, a request at 10:00:00 ends it at 09:59:59.
                PersonalConveyanceHandler.getInstance().stopPersonalConveyance(driverLog,
                        dutyStatusDateTime.getDateOffsetBySeconds(-1), logLocation, false);
            }

            // if necessary end yard move mode when a new duty status is selected
            // determine if yard move is active based on ending the prior ds at the time
            // of the new event at one second before it
            if(isLoggedInAsDriver && YardMoveHandler.getInstance().isYardMoveActive() &&
                    VehicleApplication.getLinkedObc().isAssociatedToDriver())
            {
                // Ended only for the logged-in driver while yard move is active and the linked OBC
                // is associated to a driver, using the same one-second offset.
                YardMoveHandler.getInstance().stopYardMove(driverLog,
                        dutyStatusDateTime.getDateOffsetBySeconds(-1), logLocation, autoGenerated);
            }

            String autoComment1 ="";
            String autoComment2 ="";
            // Comment two is taken only when both manual comments are enabled in configuration;
            // otherwise it stays empty.
            if (Config.getInstance().getHosModule().areManualDutyStatusChangeBothCommentsEnabled())
            {
                autoComment1 = currentDriverSession.getDutyStatusCommentOne();
                autoComment2 = currentDriverSession.getDutyStatusCommentTwo();
            }
            else
            {
                autoComment1 = currentDriverSession.getDutyStatusCommentOne();
            }
            // Auto changes carry no comments and keep the given location as it is, including null.
            if (autoGenerated)
            {
                autoComment1 = "";
                autoComment2 = "";

                this.manualLocationProvided = logLocation;
            }
            else
            {
                // Manual changes prefer the given location, fall back to the session's manual
                // location when it is empty, and pass no location when both are empty. The session
                // location is cleared only when it was the one used.
                String manualLocation = currentDriverSession.getManualLocation();
                boolean hasInputLocation = StringUtils.isEmpty(logLocation);
                boolean hasSessionLocation = StringUtils.isEmpty(manualLocation);
                if(hasInputLocation && hasSessionLocation)
                {
                    logLocation = null;
                }
                else if(hasInputLocation)
                {
                    // if no current input location
                    logLocation = manualLocation;
                }
                this.manualLocationProvided = logLocation;

                // remove only if taken from the session location
                if(logLocation != null && hasInputLocation)
                {
                    currentDriverSession.setManualLocationAndTime(null, null);
                }
            }


            // For status 2 with HOS results available, a big day or adverse weather annotation
            // replaces comment one when the remaining time fits within that allowance.
            if (dutyStatus == 2)
            {
                // the annotation is derived from driving ds event
                DriverSession driverSession = mLoginApplication.getDriverSession(isLoggedInAsDriver);

                HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
                if (hosRulesResults != null)
                {
                    IHosRule rule = driverSession.getLastHOSResults().getHosRules();

                    // Example: 18000 short on duty seconds left and 10800 drive seconds left cap
                    // the value at 10800. With big day calculation on and a big day allowance of
                    // at least 10800, the big day annotation is used; otherwise adverse weather is
                    // tried.
                    int shortOnDutySeconds = hosRulesResults.isInSplitBerth()
                            ? hosRulesResults.getEffectiveShortOnDutySecondsLeft()
                            : hosRulesResults.getEffectiveShortOnDutySecondsLeftNoSplitBerth();
                    // apply boundaries to the OnDuty
                    if (hosRulesResults.getDriveSecondsLeft() <= shortOnDutySeconds)
                    {
                        shortOnDutySeconds = hosRulesResults.getDriveSecondsLeft();
                    }

                    // -- annotation and codes
                    if (hosRulesResults.isBigDayToCalculate() && shortOnDutySeconds <= rule.getBigDaySeconds())
                    {
                        autoComment1 = mApplicationContext.getString(R.string.big_day_annotation);
                    }
                    else if (hosRulesResults.isAdverseWeatherToCalculate() && shortOnDutySeconds <= rule.getAdverseConditionsSeconds())
                    {
                        autoComment1 = mApplicationContext.getString(R.string.adverse_weather_annotation);
                    }
                }
            }

            // duty status changes from the ymgf app create no new entry here
            if (mHosApplication.isDSChangeFromYMGF())
            {
               // This return comes after personal conveyance or yard move were ended and the
               // session location may have been cleared. It comes before mCurrentDutyStatus and
               // the session comments are updated.
               return HosStateChangeDutyStatusResult.HANDLED_WITHOUT_NEW_ENTRY;
            }
            
            // create driver log entry
            mDriverLogUtils.createDutyStatusDriverLogEntry(driverLog, dutyStatus,
                                             dutyStatusDateTime, dutyTimeOffset, autoGenerated, hosStateChangeObcEntry,
                                             this.manualLocationProvided, gpsLocation, checkManualLocation,
                                             isCorrection, "", autoComment1, autoComment2);

            // Follow-up checks run only after the entry has been created.
            hosProcessor.checkDay1DeferralChange(currentDriverSession);

            if (DutyStatus.isWork(dutyStatus))
            {

                // Work statuses may begin a new day after a small reset, which
                // checkSmallResetHandling decides from the log entries.
                checkSmallResetHandling(driverLog);
            }
            if (dutyStatus == 3 && isLoggedInAsDriver)
            {
                mHosApplication.detectTreatBreakOnMonitor();
            }

			Driver driver = mLoginApplication.getDriver();
			boolean driverIsEldExempt = driver != null && driver.isEldExempt();
            // mCurrentDutyStatus still holds the previous status here, so this detects a change
            // from status 2 to status 3 by a driver who is not ELD exempt.
            if (mCurrentDutyStatus == 2 && dutyStatus == 3 && !driverIsEldExempt)
            {
            	mHosApplication.performShippingInfoCheck();
            }
            
            // sound for sleeper volume adjustment
            if (dutyStatus == 1)
            {
                // Entering status 1 shows the sleeper volume off message. Leaving it shows the on
                // message, with timed dismissal when the vehicle is in motion.
                displayVolumeMessage(R.string.sleeper_volume_off_message, false);
            }
            if (mCurrentDutyStatus == 1)
            {
                displayVolumeMessage(R.string.sleeper_volume_on_message, VehicleApplication.getInstance().isInMotion());
            }



            // Updated only after the comparisons above, which rely on the old value. The session
            // comments are cleared so they do not carry into the next change.
            mCurrentDutyStatus = dutyStatus;
            currentDriverSession.setDutyStatusCommentOne("");
			currentDriverSession.setDutyStatusCommentTwo("");
            // Pending log day certification is done now unless the new status is 2.
            if (hosProcessor.isCertificationPending() && dutyStatus != 2)
            {
                hosProcessor.certifyPendingPreviousLogDays(isLoggedInAsDriver);
            }

            return HosStateChangeDutyStatusResult.HANDLED_WITH_NEW_ENTRY;
        }
        return HosStateChangeDutyStatusResult.NOT_HANDLED;
    }

    /**
     * Handle small reset calculations
     */
    public void checkSmallResetHandling(IDriverLog driverLog)
    {
    	// The session is found by the log's driver id. Without a session, HOS results or a small
    	// reset time, nothing happens.
    	DriverSession driverSession = LoginApplication.getInstance().getDriverSessionById(driverLog.getDriverId());
        HOSRulesResults rulesResults = (driverSession != null) ? driverSession.getLastHOSResults() : null;
        DTDateTime lastSmallResetTime = (rulesResults != null) ? rulesResults.getLastSmallResetDateTime() : null;

        Driver driver = (driverSession != null) ? driverSession.getDriver() : null;

        if (lastSmallResetTime != null)
        {
            int numOnDuties = 0;
            // Scans type-41 entries from one second after the reset and stops at the second work
            // status. The follow-up checks therefore run only when at most one work entry follows
            // the reset.
            for (IDriverLogEntry entry : driverLog.getDriverLogEntriesAfterCertainTime(41, lastSmallResetTime.getDateOffsetBySeconds(1)))
            {
                IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry) entry;
                if (DutyStatus.isWork(dutyStatus.getDutyStatus()))
                {
                    numOnDuties++;
                    // stop once a second work duty status follows the small reset
                    if (numOnDuties == 2)
                    {
                        return;
                    }
                }
            }
			// see if do new active start of day
			if (rulesResults.getEffectiveRuleBigResetSeconds() == 0)
			{
				// A new active start of day is checked only when the effective big reset seconds
				// are zero.
				mHosApplication.detectNewActiveStartOfDay(driverSession);
			}

            if (driverSession.getDriver().areBigDaysAvailable()
                    && IgnitionSession.getInstance().isOffline(driver.isPrimaryDriver()))
            {
                // Big day validity of the previous duty tour is calculated only when big days are
                // available and the session is offline for this driver's primary flag.
                mHosApplication.calculatePreviousDutyTourValidForBigDay(driverLog, lastSmallResetTime);
            }
        }
    }

    private void beginPendingSpecialDrivingCondition(SpecialDrivingCondition pendingSpecialDrivingCondition, IDriverLog driverLog, IVehicleInfo driverAvlData, String inputTxtLocation)
    {
    	// Type 1 starts personal conveyance and type 2 starts yard move; any other type does
    	// nothing. The pending condition is not cleared here.
    	if(pendingSpecialDrivingCondition == null)
    	{
    		return;
    	}
    	else if(pendingSpecialDrivingCondition.getType() == 1)
    	{
            PersonalConveyanceHandler.getInstance().startPersonalConveyance(driverLog, driverAvlData, inputTxtLocation);
    	}
    	else if(pendingSpecialDrivingCondition.getType() == 2)
    	{
            YardMoveHandler.getInstance().startYardMove(driverLog, driverAvlData, inputTxtLocation);
    	}
    }
    
    private void displayVolumeMessage(int messageId, final boolean isExitingSleeperBerthWithTimeout)
    {
        // Messages appear only for an ELD vehicle without co-login; otherwise the call does
        // nothing.
        boolean isELDVehicle = VehicleApplication.getLinkedObc().isEldVehicle();
        boolean isCoLogin = LoginApplication.getInstance().isCoLogin();
        if(isELDVehicle && !isCoLogin)
        {
            // The text is resolved now from the application context and captured, so the posted
            // action only builds and starts the confirm screen.
            final String message = mApplicationContext.getResources().getString(messageId);
            AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
            {

                @Override
                public void execute(IBaseContract.View view)
                {
                    final Context context = view.getContext();
                    Intent confirmMessage = new Intent(context, ConfirmActivity.class);
                    if(isExitingSleeperBerthWithTimeout)
                    {
                        // Timed dismissal is requested only when the caller passes true, which
                        // happens when leaving status 1 while in motion.
                        confirmMessage.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isTimedDismissal", true);
                    }
                    confirmMessage.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
                    confirmMessage.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
                    // Started from the current view's context, so the confirm screen opens over
                    // whichever view is showing when the action runs.
                    context.startActivity(confirmMessage);
                }
            });
        }
    }
}
