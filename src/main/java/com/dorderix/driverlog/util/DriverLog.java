package com.dorderix.driverlog.util;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.DriverLogEntry;
import com.dorderix.driverlog.DutyStatusDriverLogEntry;
import com.dorderix.driverlog.PersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.RuleChangeDriverLogEntry;
import com.dorderix.driverlog.StopArrivalDriverLogEntry;
import com.dorderix.driverlog.StopDepartureDriverLogEntry;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.assist.LogEditedInfo;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverCarrierChangeEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.ILoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IOperatingZoneChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IRuleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.IStopArrivalDriverLogEntry;
import com.dorderix.driverlog.contract.IStopDepartureDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationEndDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.IDemoEvent;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.assist.ILogEditedInfo;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTInterval;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.CarrierMotorVehicle;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataWorker;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the per-driver values every manager call needs: id, SID, day-start hour, the
 * earliest-valid bound and the audit info. The manager, entry factory and utils are resolved from
 * the Container as field initializers when an instance is built, so the container must already
 * hold bindings for those three interfaces before a DriverLog is constructed, or construction
 * fails.
 */
public class DriverLog implements IDriverLog
{
    public static final int MAX_SEARCH_TIME_FOR_UVA_PAIR = 8; //hrs
    
    /**
     * Every log line written here uses this tag, and because it takes the interface's simple name
     * the output is tagged IDriverLog rather than DriverLog.
     */
    public static final String LOG_TAG = IDriverLog.class.getSimpleName();
    private final String mDriverId;
    /**
     * Changed only through setDayStartHour, and read by every day-start calculation in this class:
     * the earliest-valid bound, the HOS engine window, aged-entry removal, today's deferral
     * window, the retained shipping window and rule-switch timing.
     */
    private int mDayStartHour;
    /**
     * Stays 0 until setDriverSid is called; deleteDriverLogEntry and editDriverLogEntry copy it
     * into the edited-by field of the new row, so an edit made before it is set records a SID of
     * 0.
     */
    private long mDriverSid = 0;
    /**
     * Lower time bound passed to most "last entry before" and several range lookups. It is
     * assigned only in the constructor and in updateEarliestValidDriverLogs, so calling
     * setDayStartHour alone does not move it until updateEarliestValidDriverLogs runs again.
     */
    private DTDateTime mEarliestValidDriverLogTimeInUtc;
    /**
     * restoreAuditInfo replaces this reference outright, and getLogEditedInfo hands back this same
     * object rather than a copy, so every caller sees one shared instance.
     */
    private ILogEditedInfo mLogEditedInfo = new LogEditedInfo();
    private final Config mConfig;
    /**
     * Field initializers run before the constructor body, so the manager is already available when
     * the constructor computes the earliest-valid bound; all persistence in this class goes
     * through this one object.
     */
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager = Container.getInstance().resolve(IDriverLogDatabaseManager.class);
    private final IDriverLogEntryFactory mDriverLogEntryFactory = Container.getInstance().resolve(IDriverLogEntryFactory.class);
    private final IDriverLogUtils mDriverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);

    /**
     * Constructor
     *
     * @param driverId the driver whose log is handled
     * @param dayStartHour the hour at which the driver's day starts
     * @param config Specific configuration object to use.
     */
    public DriverLog(String driverId, int dayStartHour, Config config)
    {
        mDriverId = driverId;
        mDayStartHour = dayStartHour;
        mConfig = config;
        // Has to follow the assignment of mDayStartHour, because the bound is computed from it. It
        // is computed from the current time, so a long-lived instance keeps this bound until
        // updateEarliestValidDriverLogs is called again.
        updateEarliestValidDriverLogs(DTDateTime.now());
    }

    @Override
    public void setDriverSid(long driverSid)
    {
        mDriverSid = driverSid;
    }

    @Override
    public void setDayStartHour(int dayStartHour)
    {
        mDayStartHour = dayStartHour;

    }

    @Override
    public void updateEarliestValidDriverLogs(DTDateTime currentDateTimeUtc)
    {
        // DTUtils is asked for the start of the driver's day 23 days before the given time, at
        // mDayStartHour. Every lookup that passes mEarliestValidDriverLogTimeInUtc is then bounded
        // below by that instant, so a caller that never refreshes it keeps searching from the day
        // computed at construction.
        mEarliestValidDriverLogTimeInUtc = DTUtils.getDayStartInUtc(
                                                                    currentDateTimeUtc,
                                                                    -23,
                                                                    mDayStartHour);
    }

    @Override
    public ILogEditedInfo getLogEditedInfo()
    {
        return mLogEditedInfo;
    }

    @Override
    public void restoreAuditInfo(ILogEditedInfo info)
    {
        // The given object is stored as is, with no null check, so a null passed here is what
        // getLogEditedInfo returns afterwards.
        this.mLogEditedInfo = info;
    }

    @Override
    public String getDriverId()
    {
        return mDriverId;
    }

    @Override
    public long getDriverSid()
    {
        return mDriverSid;
    }

    @Override
    public void addDriverLogEntryToSentStore(IDriverLogEntry driverLogEntry)
    {
        // Passing false selects store type 2 in the boolean overload, the same store type used for
        // demo events.
        this.addDriverLogEntry(driverLogEntry, false);
    }

    @Override
    public void addDriverLogEntry(IDriverLogEntry driverLogEntry, boolean updateUnsentCount)
    {
        int storeType;

        // Maps the flag to a numeric store type: true gives 1 and false gives 2. The raw id
        // returned by the int overload is dropped here, so callers of this overload cannot tell
        // whether the entry was rejected.
        if (updateUnsentCount)
        {
            storeType = 1;
        }
        else
        {
            storeType = 2;
        }

        addDriverLogEntry(driverLogEntry, storeType);
    }

    @Override
    public long addDriverLogEntry(IDriverLogEntry driverLogEntry, int storeType)
    {
        // -1 is the failure value. It is returned unchanged when the entry is null or has a
        // missing or empty timestamp, and deleteDriverLogEntry, editDriverLogEntry and
        // editDriverLogEntryComment compare the result against it to decide whether to continue.
        long dbRawId = -1;

        if (driverLogEntry == null)
        {
            return dbRawId;
        }

        DTDateTime timestamp = driverLogEntry.getTimestamp();
        if(timestamp == null || timestamp.isEmpty())
        {
            // Missing or zero DateTime is invalid so cannot add
            return dbRawId;
        }

        // for demo app's demodata
        if ("omnidemodriver1".equals(mDriverId) || "omnidemodriver2".equals(mDriverId))
        {
            // For the two demo driver ids any requested store type is replaced by 2. Because 2 is
            // neither 6 nor 7, entries written for those drivers never wake the dispatch thread in
            // the step below.
            storeType = 2;
        }

        dbRawId = mDriverLogDatabaseManager.addDriverLogEntry(driverLogEntry, mDriverId, storeType);
        // The raw id is written back onto the entry so that later updates keyed by getDbRawId,
        // such as the location, route stop and edit updates in this class, address the row just
        // created.
        driverLogEntry.setDbRawId(dbRawId);

        // trigger processing of the net messages immediately for these store types
        if (storeType == 6 ||
            storeType == 7)
        {
            // Only store types 6 and 7 ask the dispatch thread to process now; other store types
            // do not trigger it from here.
            NetDispatchThread.getInstance().requestProcessingNow();
        }

        return dbRawId;
    }

    @Override
    public void removeDriverLogEntryByDbRawId(long dbRawId)
    {
        mDriverLogDatabaseManager.removeDriverLogEntryByDbRawId(dbRawId);
    }

    @Override
    public void removeMobileEditedDriverLogEntries()
    {
        // Removes this driver's rows matched by 4, the store type that deleteDriverLogEntry,
        // editDriverLogEntry and editDriverLogEntryComment write their new rows with.
        mDriverLogDatabaseManager.removeAllDriverLogEntries(getDriverId(),
                                                            new Integer[] {4});
    }

    /**
     * Replaces the driver's log entries with a list of decoded host edited log entries.
     *
     * @param hostList the host edited log entries
     * @return true if the list was successfully replaced false otherwise
     */
    @Override
    public boolean replaceDriverLogEntriesFromHost(List<IDriverLogEntry> hostList)
    {
        // The manager's success flag is returned as is; this class changes none of its own fields
        // (audit info, bounds) on either outcome.
        return mDriverLogDatabaseManager.replaceDriverLogEntriesFromHost(mDriverId, hostList);
    }

    @Override
    public void replaceEngineOnOffDriverLogEntriesFromHost(List<IDriverLogEntry> hostList)
    {
        // Unlike replaceDriverLogEntriesFromHost this passes no driver id, so any scoping of the
        // replacement is left to the manager.
        mDriverLogDatabaseManager.replaceEngineOnOffDriverLogEntriesFromHost(hostList);
    }
    
    @Override
    public void updateDriverLogEntryGeoTag(IDriverLogEntry driverLogEntry, boolean setDispositionToSend)
    {
        if (driverLogEntry == null)
        {
            return;
        }

        DTDateTime timestamp = driverLogEntry.getTimestamp();
        if(timestamp == null || timestamp.isEmpty())
        {
            // Missing or zero DateTime is invalid so cannot update
            return;
        }

        // This guard checks the driver id carried by the entry itself, not mDriverId. All three
        // guards return silently, so a caller cannot tell a skipped update from one that was
        // written.
        if (StringUtils.isEmpty(driverLogEntry.getDriverId()))
        {
            // Empty driverId is invalid so cannot update
            return;
        }

        mDriverLogDatabaseManager.updateDriverLogEntryGeoTag(driverLogEntry, setDispositionToSend);
    }

    @Override
    public void updateDutyStatusDriverLogEntryLocation(IDutyStatusDriverLogEntry dutyStatusDriverLogEntry, boolean setDispositionToSend)
    {
        if (dutyStatusDriverLogEntry == null)
        {
            return;
        }

        // Update the DB rawEvent column based on the new data because the duty status DriverLogEntry itself
        // was modified and not restored from the DB.
        String[] changedColumns = new String[] {
                "geotag",
                "location_autofilled",
                "jurisdiction_code",
                "latitude",
                "longitude",
                "raw_event"
        };

        // true selects the overload that also passes 1 ahead of the raw id; false selects the one
        // without it. Both rewrite the same six columns of the row found by the entry's raw id, so
        // the entry must already have been stored through addDriverLogEntry to carry a valid id.
        if (setDispositionToSend == true)
        {
            mDriverLogDatabaseManager.updateDriverLogEntry(
                                                           dutyStatusDriverLogEntry,
                                                           1,
                                                           dutyStatusDriverLogEntry.getDbRawId(),
                                                           changedColumns);
        }
        else
        {
            mDriverLogDatabaseManager.updateDriverLogEntry(
                                                           dutyStatusDriverLogEntry,
                                                           dutyStatusDriverLogEntry.getDbRawId(),
                                                           changedColumns);
        }
    }

    @Override
    public void updateExistingEditedDriverLogEntry(IDriverLogEntry driverLogEntry)
    {
        // Update the DB rawEvent column based on the new data because the duty status DriverLogEntry itself
        // was modified and not restored from the DB.
        String[] changedColumns = new String[] {
                "timestamp",
                "raw_event",
                "raw_event_extra"
        };

        // Rewrites the timestamp and both raw event columns of the row found by raw id. There is
        // no null guard, so a null entry throws when its raw id is read.
        mDriverLogDatabaseManager.updateDriverLogEntry(
                                                       driverLogEntry,
                                                       driverLogEntry.getDbRawId(),
                                                       changedColumns);
    }

    @Override
    public void updateDriverLogEntryFinalEditAction(IDriverLogEntry driverLogEntry)
    {
        // Update the DB rawEvent column based on the new data because the duty status DriverLogEntry itself
        // was modified and not restored from the DB.
        String[] changedColumns = new String[] {
                "raw_event",
                "raw_event_extra"
        };

        // Same as updateExistingEditedDriverLogEntry except the timestamp column is left as it is
        // and only the two raw event columns are rewritten.
        mDriverLogDatabaseManager.updateDriverLogEntry(
                                                       driverLogEntry,
                                                       driverLogEntry.getDbRawId(),
                                                       changedColumns);
    }

    @Override
    public List<IViolationDriverLogEntry> getViolationStartEvents(DTDateTime cutOffTime)
    {
        List<IViolationDriverLogEntry> violationStartEntries = new  ArrayList<IViolationDriverLogEntry>();
        
        // Looks up the latest type 41 entry strictly before the cut-off, bounded below by the
        // earliest-valid time, and goes on only when its duty status is 2. Any other status, or no
        // entry at all, gives an empty list rather than null.
        IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry) getLastDriverLogEntryBeforeCertainTime(
                                                                                                                  41,
                                                                                                                  cutOffTime);
        if (dutyStatus != null && dutyStatus.getDutyStatus() == 2)
        {
            Integer[] driverLogEntryType = new Integer[1];
            driverLogEntryType[0] = 48;
            // Collects type 48 entries from that duty status entry's timestamp up to the cut-off,
            // so only those recorded since the latest status-2 entry are returned, each cast to a
            // violation entry.
            List<IDriverLogEntry> logEntries = mDriverLogDatabaseManager.getDriverLogEntriesByType(driverLogEntryType, dutyStatus.getTimestamp(), cutOffTime, mDriverId);
            if (logEntries.size() > 0)
            {
                for (IDriverLogEntry entry : logEntries)
                {
                    IViolationDriverLogEntry violationEntry = (IViolationDriverLogEntry)entry;
                    violationStartEntries.add(violationEntry);
                }
            }
        }
        return violationStartEntries;
    }
    
    @Override
    public IDriverLogEntry getViolationStartEventsAtCertainTime(int violationCode, DTDateTime logTime)
    {
        IDriverLogEntry targetLogEntry = null;
        
        // Fetches type 48 entries stamped exactly at logTime and returns the first whose type
        // equals violationCode; with no match, or no entries, the result is null.
        List<IDriverLogEntry> logEntries = mDriverLogDatabaseManager.getDriverLogEntriesAtCertainTime(mDriverId, 48, logTime);
        for (IDriverLogEntry logEntry : logEntries)
        {
            IViolationDriverLogEntry violationLogEntry = (IViolationDriverLogEntry) logEntry;
            if (violationLogEntry.getType() == violationCode)
            {
                targetLogEntry = logEntry;
                break;
            }
        }
        
        return targetLogEntry;
    }
    
    @Override
    public IDriverLogEntry getViolationEndEventsAtCertainTime(int violationCode, DTDateTime logTime)
    {
        IDriverLogEntry targetLogEntry = null;

        // Same lookup as getViolationStartEventsAtCertainTime but for type 53 entries cast to the
        // violation end interface; when several match at the same time only the first in list
        // order is returned.
        List<IDriverLogEntry> logEntries = mDriverLogDatabaseManager.getDriverLogEntriesAtCertainTime(mDriverId, 53, logTime);
        for (IDriverLogEntry logEntry : logEntries)
        {
            IViolationEndDriverLogEntry violationLogEntry = (IViolationEndDriverLogEntry) logEntry;
            if (violationLogEntry.getType() == violationCode)
            {
                targetLogEntry = logEntry;
                break;
            }
        }

        return targetLogEntry;
    }
    
    @Override
    public List<IStopArrivalDriverLogEntry> getRouteStopArrivalEvents(DTDateTime startTime, DTDateTime endTime)
    {
        Integer[] driverLogEntryType = new Integer[1];
        driverLogEntryType[0] = 90;
        List<IDriverLogEntry> driverLogEntries = mDriverLogDatabaseManager.getDriverLogEntriesByType
                                                                                                    (
                                                                                                     driverLogEntryType,
                                                                                                     startTime,
                                                                                                     endTime,
                                                                                                     mDriverId);
        List<IStopArrivalDriverLogEntry> stopArrivalDriverLogEntries = new ArrayList<IStopArrivalDriverLogEntry>();
        for (IDriverLogEntry logEntry : driverLogEntries)
        {
            // The instanceof test drops anything returned for type 90 that is not a stop arrival
            // entry, so the result only holds stop arrival entries.
            if (logEntry instanceof IStopArrivalDriverLogEntry)
            {
                stopArrivalDriverLogEntries.add((StopArrivalDriverLogEntry) logEntry);
            }
        }
        return stopArrivalDriverLogEntries;
    }

    @Override
    public List<IStopDepartureDriverLogEntry> getRouteStopDepartureEvents(DTDateTime startTime, DTDateTime endTime)
    {
        Integer[] driverLogEntryType = new Integer[1];
        driverLogEntryType[0] = 91;
        List<IDriverLogEntry> driverLogEntries = mDriverLogDatabaseManager.getDriverLogEntriesByType
                                                                                                    (
                                                                                                     driverLogEntryType,
                                                                                                     startTime,
                                                                                                     endTime,
                                                                                                     mDriverId);
        List<IStopDepartureDriverLogEntry> stopDepartureDriverLogEntries = new ArrayList<IStopDepartureDriverLogEntry>();
        for (IDriverLogEntry logEntry : driverLogEntries)
        {
            // This test is against the concrete StopDepartureDriverLogEntry class, not the
            // interface, so only instances of that class reach the result.
            if (logEntry instanceof StopDepartureDriverLogEntry)
            {
                stopDepartureDriverLogEntries.add((IStopDepartureDriverLogEntry) logEntry);
            }
        }
        return stopDepartureDriverLogEntries;
    }
    
    
    @Override
    public void updateRouteStopEvents(IDriverLogEntry driverLogEntry)
    {
        if (driverLogEntry == null)
        {
            return;
        }

        
        // Update the DB rawEvent column based on the new data because the duty status DriverLogEntry itself
        // was modified and not restored from the DB.
        String[] changedColumns = new String[] {
                "disposition",
                "raw_event"
        };

        // Passes 1 with the raw id together with a column list that includes disposition, so the
        // row's disposition and raw event are rewritten together; a null entry returns before any
        // write.
        mDriverLogDatabaseManager.updateDriverLogEntry(
                                                       driverLogEntry,
                                                       1,
                                                       driverLogEntry.getDbRawId(),
                                                       changedColumns);
    }

    @Override
    public void genDemoData(int logId)
    {
        // Demo lines come from the container's IDemoEvent for this logId. The rows stored under
        // the logId as a string are cleared first, so running this again replaces the demo set
        // instead of adding a second copy.
        String[] demoData = Container.getInstance().resolve(IDemoEvent.class).getDemoData(logId);

        // clean up old demo data
        mDriverLogDatabaseManager.removeAllDriverLogEntries(Integer.toString(logId), true);

        // anything to add?
        if (demoData.length > 0)
        {
            DTDateTime now = DTDateTime.now();
            // get observed duty start time from last one, offset all entries base on current time and observed time diff
            IDriverLogEntry lastEntry = mDriverLogEntryFactory.fromDemoString(mDriverId, demoData[demoData.length - 1], 0);
            int offsetDays = 0;
            // If the last demo line cannot be turned into an entry, nothing is added at all, even
            // when earlier lines are valid.
            if (lastEntry != null)
            {
                DTDateTime obsDutyStartTime = lastEntry.getTimestamp();
                // Every line is shifted by the same number of days, the difference getDiffInDays
                // reports between now and the last line's timestamp, so the lines keep their
                // spacing relative to each other; a missing timestamp gives a shift of 0.
                offsetDays = obsDutyStartTime == null ? 0 : now.getDiffInDays(obsDutyStartTime);
                // When IgnitionGlobals.isDemo() is true the shift is forced to 0, so the lines
                // keep the dates written in the demo strings.
                if (IgnitionGlobals.isDemo())
                {
                    offsetDays = 0;
                }
                for (String d : demoData)
                {
                    addDemoEvent(offsetDays, d);
                }
            }
        }
    }

    private void addDemoEvent(int offsetDays, String demoEvent)
    {
        // The factory applies the day shift while parsing. The boolean overload with false stores
        // the entry as store type 2, and a null from the factory is discarded by the null guard in
        // addDriverLogEntry.
        IDriverLogEntry logEntry = mDriverLogEntryFactory.fromDemoString(mDriverId, demoEvent, offsetDays);
        // Don't mark these log entries as being unsent so that they are not sent to the host.
        addDriverLogEntry(logEntry, false);
    }

    @Override
    public List<IDutyStatusDriverLogEntry> retrieveDutyStatusDriverLogEntriesWithInvalidLocation(DTDateTime timeFrameStartUtc)
    {
        List<IDutyStatusDriverLogEntry> dutyStatusDriverLogEntries = new ArrayList<IDutyStatusDriverLogEntry>();
        final Integer[] dutyStatusEvent = { 41 };

        List<IDriverLogEntry> driverLogEntries =
            mDriverLogDatabaseManager.getDriverLogEntriesByType(dutyStatusEvent, timeFrameStartUtc, null, mDriverId);

        if (!driverLogEntries.isEmpty())
        {
            // Walks the returned list from its end, so the result holds the matches in the reverse
            // of the order the manager returned them.
            for (int index = driverLogEntries.size() - 1; index >= 0; index--)
            {
                IDutyStatusDriverLogEntry logEntry = (IDutyStatusDriverLogEntry) driverLogEntries.get(index);

                // Each type 41 entry is also cast to IDriverLogEntryLocation, and validity is
                // judged against that entry's own vehicle-info accuracy; entries with a valid
                // location are left out.
                if (!((IDriverLogEntryLocation) logEntry).isLocationValid(logEntry.getVehicleInfoAccuracy()))
                {
                    dutyStatusDriverLogEntries.add(logEntry);
                }
            }
        }

        return dutyStatusDriverLogEntries;
    }

    @Override
    public IDutyStatusDriverLogEntry retrieveLatestInvalidLocationDutyStatusDriverLogEntry(DTDateTime timeFrameStartUtc)
    {
        IDutyStatusDriverLogEntry latestDutyStatusDriverLogEntry = null;
        List<IDriverLogEntry> driverLogEntries =
            mDriverLogDatabaseManager.getDriverLogEntriesByType(new Integer[] {
                                                        41 },
                                                                timeFrameStartUtc,
                                                                null,
                                                                mDriverId);

        if (!driverLogEntries.isEmpty())
        {
            // Same test as retrieveDutyStatusDriverLogEntriesWithInvalidLocation, but the walk
            // stops at the first match from the end of the list and returns that single entry, or
            // null when every entry has a valid location.
            for (int index = driverLogEntries.size() - 1; index >= 0; index--)
            {
                IDutyStatusDriverLogEntry logEntry = (IDutyStatusDriverLogEntry) driverLogEntries.get(index);
                if (!((IDriverLogEntryLocation) logEntry).isLocationValid(logEntry.getVehicleInfoAccuracy()))
                {
                    latestDutyStatusDriverLogEntry = logEntry;
                    break;
                }
            }
        }

        return latestDutyStatusDriverLogEntry;
    }

    @Override
    public IDutyStatusDriverLogEntry retrieveDutyStatusDriverLogEntryWithValidGpsLocationOrUserInputLocation(DTDateTime timeFrameStartUtc,
            float eldOdometer)
    {
        DutyStatusDriverLogEntry dutyStatusDriverLogEntry = null;

        // First search forward from the reference time to find the duty status log entry with a valid location.
        dutyStatusDriverLogEntry =
                retrieveDutyStatusEventWithValidGpsLocationOrUserInputLocation(timeFrameStartUtc, false, eldOdometer);

        // If an eligible candidate was not found when searching forward from the reference time,
        // search back starting from the reference to find a log entry with a valid location.
        if (dutyStatusDriverLogEntry == null)
        {
            dutyStatusDriverLogEntry =
                    retrieveDutyStatusEventWithValidGpsLocationOrUserInputLocation(timeFrameStartUtc, true, eldOdometer);
        }

        return dutyStatusDriverLogEntry;
    }


    /**
     * Looks on one side of timeFrameStartUtc for a type 41 entry whose odometer is close to
     * eldOdometer and whose location is usable. The direction decides both the query range (null
     * on the open side) and the walk order, and the public caller tries forward first and only
     * then backward.
     */
    private DutyStatusDriverLogEntry retrieveDutyStatusEventWithValidGpsLocationOrUserInputLocation(DTDateTime timeFrameStartUtc,
                                                                                                    boolean searchBackward,
                                                                                                    float eldOdometer)
    {

        DutyStatusDriverLogEntry dutyStatusDriverLogEntry = null;
        List<IDriverLogEntry> driverLogEntries = null;
        final Integer[] dutyStatusEvent = { 41 };

        if (searchBackward == true)
        {
            // retrieve the driver logs of type Duty Status up to the given timeFrameStart
            driverLogEntries =
                mDriverLogDatabaseManager.getDriverLogEntriesByType(dutyStatusEvent,
                                                                    null,
                                                                    timeFrameStartUtc,
                                                                    mDriverId);
        }
        else
        {
            // retrieve the driver logs of type Duty Status that follow the given timeFrameStart
            driverLogEntries =
                mDriverLogDatabaseManager.getDriverLogEntriesByType(dutyStatusEvent,
                                                                    timeFrameStartUtc,
                                                                    null,
                                                                    mDriverId);
        }

        // was any duty status driver log entry found?
        if (!driverLogEntries.isEmpty())
        {
            // Backward walks start at the last element and count down; forward walks start at 0
            // and count up. The loop guard checks both list bounds, so either direction ends when
            // it leaves the list.
            int startIndex = 0;

            if (searchBackward == true)
            {
                // if the search is backwards, set the starting index to the index of the last entry in the list
                startIndex = driverLogEntries.size() - 1;
            }

            // loop through the entries in the correct direction
            for (int index = startIndex; (index < driverLogEntries.size() && index >= 0); )
            {
                // Cast to the concrete class because the odometer, mode and location checks used
                // below are called on that class.
                DutyStatusDriverLogEntry logEntry = (DutyStatusDriverLogEntry) driverLogEntries.get(index);
                // The tolerance is strict: with eldOdometer 1001.5 an entry at 1000.0 differs by
                // 1.5 and is examined, while one at 1002.0 differs by 2.0 exactly and ends the
                // search, since the first out-of-range entry breaks the loop instead of being
                // skipped. Inside the range, only mode 2 entries are examined; others are passed
                // over.
                if (Math.abs(logEntry.getOdometer() - eldOdometer) < 2.0F)
                {
                	// the event must be close to the given odometer and carry a valid GPS or user input location
                    if (logEntry.getMode() == 2)
                    {
                        // A valid GPS location is accepted first. A manual location is accepted
                        // only when it was not auto-filled and not entered through a time-out. An
                        // auto-filled location never makes an entry a candidate on either path.
                        if (logEntry.isGpsLocationValid() && !logEntry.isLocationAutoFilled())
                        {
                        	//this is a good candidate, we are looking for location information
                            dutyStatusDriverLogEntry = logEntry;
                            break;
                        }
                        else
                        {
                        	// check for a valid user input location
                            if (logEntry.isManualLocationValid(logEntry.getVehicleInfoAccuracy())
                                && !logEntry.isLocationAutoFilled()
                                && !logEntry.isLocationEnteredByTimeOut())
                            {
                            	// this is a good candidate
                                dutyStatusDriverLogEntry = logEntry;
                                break;
                            }
                        }

                    }
                }
                else
                {
                	// not a candidate, this event is not in the range we are looking for
                    break;
                }

                if (searchBackward == true)
                {
                    --index;    // move index to previous entry
                }
                else
                {
                    ++index;    // move index to next entry
                }
            }
        }

        return dutyStatusDriverLogEntry;
    }

    @Override
    public DTDateTime getOldestHostEditedOnlyLocalDateTime()
    {
    	DTDateTime hostEditedOnlyUtcDateTime = getOldestHostEditedOnlyUtcDateTime();
    	// Converts only a found UTC time to local time; when no edited-only entry exists the null
    	// passes through unconverted.
    	return hostEditedOnlyUtcDateTime != null ? DTUtils.toLocal(hostEditedOnlyUtcDateTime) : null;
    }

    @Override
    public DTDateTime getOldestHostEditedOnlyUtcDateTime()
    {
        DTDateTime hostEditedUtcDateTime = null;

        // Asks the manager for at most one edited-only entry, passing 5, true and a limit of 1;
        // the timestamp of the first element, when present, is the result.
        List<IDriverLogEntry> hostEditedOnlyUtcList =
                mDriverLogDatabaseManager.getEditedOnlyDriverLogEntries(
                                                            mDriverId,
                                                            5,
                                                            true,
                                                            1);

        if (hostEditedOnlyUtcList.size() != 0)
        {
            hostEditedUtcDateTime = hostEditedOnlyUtcList.get(0).getTimestamp();
        }

        return hostEditedUtcDateTime;
    }

    @Override
    public boolean checkPersonalConveyanceStatusForPreviousTime(DTDateTime dateTime)
    {
        PersonalConveyanceDriverLogEntry personalConveyanceLogEntry = null;
        boolean isPCModeForPreviousTime = false;

        IDriverLogEntry dutyStatusLogEntry = null;

        // Type 49 entries are cast to PersonalConveyanceDriverLogEntry here. A begin/end flag of 0
        // is what isSpecialDrivingConditionStartEvent also treats as a start.
        personalConveyanceLogEntry =
                        (PersonalConveyanceDriverLogEntry) mDriverLogDatabaseManager
                                .getLastDriverLogEntryBeforeCertainTime(
                                                                        49,
                                                                        mEarliestValidDriverLogTimeInUtc,
                                                                        dateTime,
                                                                        mDriverId);


        // A start counts as still active at dateTime only when no type 41 entry precedes dateTime
        // within the earliest-valid bound, or when the latest one is strictly older than the
        // start. An end (flag 1) as the latest type 49 entry gives false at once.
        if((personalConveyanceLogEntry != null)
                && (personalConveyanceLogEntry.getBeginEndFlag() == 0))
        {
            // Make sure there hasn't been a duty status event since the last PC Begin.
            dutyStatusLogEntry = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(
                                                                                                  41,
                                                                                                  mEarliestValidDriverLogTimeInUtc,
                                                                                                  dateTime,
                                                                                                  mDriverId);
            if(dutyStatusLogEntry == null)
            {
                // None found, PC mode is still active.
                isPCModeForPreviousTime = true;
            }
            else
            {
                // Example: a start at 08:00 with the latest duty status at 07:30 gives true. A
                // duty status at 08:00 exactly gives false because the times must differ, and a
                // null timestamp on either entry also gives false.
                DTDateTime pcTime = personalConveyanceLogEntry.getTimestamp();
                DTDateTime dsTime = dutyStatusLogEntry.getTimestamp();
                
                // the PC begin event is after the last duty status event, so PC mode has not ended.
                if(pcTime != null && dsTime != null && pcTime.getTime() > dsTime.getTime())
                {
                    isPCModeForPreviousTime = true;
                }

            }

        }
        // return the appropriate PC mode flag.
        return isPCModeForPreviousTime;
    }

    @Override
    public boolean checkLatestPersonalConveyanceStatus(DTDateTime dateTime)
    {
        IPersonalConveyanceDriverLogEntry personalConveyanceLogEntry = null;
        boolean isPCMode = false;
        // Unlike checkPersonalConveyanceStatusForPreviousTime, duty status entries are not
        // consulted here: the latest type 49 entry before dateTime having flag 0 is enough.
        personalConveyanceLogEntry = (IPersonalConveyanceDriverLogEntry) mDriverLogDatabaseManager.
                                                getLastDriverLogEntryBeforeCertainTime(
                                                                     49,
                                                                     mEarliestValidDriverLogTimeInUtc,
                                                                     dateTime,
                                                                     mDriverId);
        if((personalConveyanceLogEntry != null)
           && (personalConveyanceLogEntry.getBeginEndFlag() == 0))
        {
            // Personal Conveyance Begin event found;
            isPCMode = true;
        }

        return isPCMode;
    }

    @Override
    public boolean checkLatestPositionComplianceMalfunctionActive(DTDateTime dateTime)
    {
        IDiagnosticMalfunctionDriverLogEntry positionComplianceEntry = null;
        Integer[] eventType = new Integer[1];
        eventType[0] = 66;
        // Fetches type 66 entries before dateTime through the Desc query, then takes the first one
        // in that returned order whose malfunction code is 'L'; entries of other classes or codes
        // are skipped.
        List<IDriverLogEntry> driverLogEntries = mDriverLogDatabaseManager.getDriverLogEntriesBeforeCertainTimeDesc(
                                                                                                                    eventType,
                                                                                                                    dateTime,
                                                                                                                    mDriverId);

        for(IDriverLogEntry driverLogEntry : driverLogEntries)
        {
            if(driverLogEntry instanceof IDiagnosticMalfunctionDriverLogEntry)
            {
                IDiagnosticMalfunctionDriverLogEntry malfunctionEntry = (IDiagnosticMalfunctionDriverLogEntry)driverLogEntry;
                if(malfunctionEntry.getDiagnosticMalfunctionCode() == 'L')
                {
                    positionComplianceEntry = malfunctionEntry;
                    break;
                }
            }
        }
        // Active only when that entry's event code is 1; no 'L' entry, or one with another event
        // code, gives false.
        return positionComplianceEntry != null && positionComplianceEntry.getEventCode() == 1;
    }

    @Override
    public boolean checkLatestYardMoveStatus(DTDateTime dateTime)
    {
        IYardMoveDriverLogEntry yardMoveLogEntry = null;
        boolean isYardMoveMode = false;
        yardMoveLogEntry = (IYardMoveDriverLogEntry) mDriverLogDatabaseManager.
                                                getLastDriverLogEntryBeforeCertainTime(
                                                                     68,
                                                                     mEarliestValidDriverLogTimeInUtc,
                                                                     dateTime,
                                                                     mDriverId);
        // Type 68 entries are cast to the yard move interface; event code 2 in their ELD
        // attributes counts as a start here, the same code isSpecialDrivingConditionStartEvent
        // checks, while isSpecialDrivingConditionEndEvent uses 0 for an end.
        if((yardMoveLogEntry != null)
           && (yardMoveLogEntry.getEldAttributes().getEventCode() == 2))
        {
            // Yard Move Begin event found;
            isYardMoveMode = true;
        }

        return isYardMoveMode;
    }

    @Override
    public boolean overlapsSpecialDrivingCondition(int conditionType, DTDateTime startTime, DTDateTime endTime)
    {
        // safety checks
        if ((startTime == null) || (endTime == null))
        {
            return false;
        }

        // Only types 49 and 68 are handled; any other type returns false before any lookup. The
        // two helper checks below rely on this, since they treat every type other than 49 as 68.
        if (conditionType != 49 &&
            conditionType != 68)
        {
            return false;
        }

        // check special condition active at start time
        DTDateTime activeConditionStartTime = null;
        // Seeds the state with whatever is active when the window opens: the latest entry of the
        // type at or before startTime counts only if it is a start event, and its timestamp
        // becomes the open start.
        IDriverLogEntry predecessor = getLastDriverLogEntryBeforeCertainTimeInclusive(conditionType, startTime);
        if ((predecessor != null) && (isSpecialDrivingConditionStartEvent(predecessor, conditionType)))
        {
            activeConditionStartTime = predecessor.getTimestamp();
        }

        // loop through the time range to check for special condition start/end occurrences
        List<IDriverLogEntry> specialDrivingConditionLogEntries = getDriverLogEntriesBetweenTimesInclusive(conditionType, startTime, endTime);
        // Each start inside the window replaces the remembered start time; each end closes the
        // open period and is ignored when nothing is open, so two ends in a row only test the
        // first.
        for (IDriverLogEntry driverLogEntry : specialDrivingConditionLogEntries)
        {
            if (isSpecialDrivingConditionStartEvent(driverLogEntry, conditionType))
            {
                // special condition start event found
                activeConditionStartTime = driverLogEntry.getTimestamp();
            }
            else if (isSpecialDrivingConditionEndEvent(driverLogEntry, conditionType))
            {
                // special condition end event found

                if (activeConditionStartTime != null)
                {
                    // active condition start event exists, verify start time is before
                    // current time range end time and current end time is after time range start time
                    if (activeConditionStartTime.isLess(endTime) && startTime.isLess(driverLogEntry.getTimestamp()))
                    {
                        // The closed period overlaps when its start is before endTime and its end
                        // is after startTime, both strictly. Example: window 10:00 to 11:00 with a
                        // start at 09:30 and an end at 10:15 gives 09:30 < 11:00 and 10:00 <
                        // 10:15, so true; an end at exactly 10:00 fails the second test and that
                        // period is discarded.
                        return true;
                    }

                    // clear active start time
                    activeConditionStartTime = null;
                }
            }
        }

        // verify active condition start time is prior to end time
        if ((activeConditionStartTime != null) && (activeConditionStartTime.isLess(endTime)))
        {
            // A start never closed inside the window overlaps if it began before endTime. Example:
            // in a 10:00 to 11:00 window a start at 10:59 returns true, while one at 11:00 exactly
            // returns false.
            return true;
        }

        // still here so return false
        return false;
    }

    /**
     * A null entry gives false. For type 49 a personal conveyance entry with flag 0 is a start;
     * every other condition type falls to the yard move test with event code 2, which is why
     * overlapsSpecialDrivingCondition filters the types first.
     */
    private boolean isSpecialDrivingConditionStartEvent(IDriverLogEntry driverLogEntry, int conditionType)
    {
        if (driverLogEntry == null)
        {
            return false;
        }

        if (conditionType == 49)
        {
            if ((driverLogEntry instanceof IPersonalConveyanceDriverLogEntry) &&
                    (((IPersonalConveyanceDriverLogEntry) driverLogEntry).getBeginEndFlag() == 0))
            {
                return true;
            }

        }
        else
        {
            if ((driverLogEntry instanceof IYardMoveDriverLogEntry) &&
                    (((IYardMoveDriverLogEntry) driverLogEntry).getEldAttributes().getEventCode() == 2))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of the start test: flag 1 ends a personal conveyance period and event code 0 ends a
     * yard move period; an entry of another class gives false.
     */
    private boolean isSpecialDrivingConditionEndEvent(IDriverLogEntry driverLogEntry, int conditionType)
    {
        if (driverLogEntry == null)
        {
            return false;
        }

        if (conditionType == 49)
        {
            if ((driverLogEntry instanceof IPersonalConveyanceDriverLogEntry) &&
                    (((IPersonalConveyanceDriverLogEntry) driverLogEntry).getBeginEndFlag() == 1))
            {
                return true;
            }
        }
        else
        {
            if ((driverLogEntry instanceof IYardMoveDriverLogEntry) &&
                    (((IYardMoveDriverLogEntry) driverLogEntry).getEldAttributes().getEventCode() == 0))
            {
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean checkPreviousDutyStatusOfTypeWasAdjusted(int dutyStatus)
    {
        boolean isPreviousDutyStatusWasAdjusted = false;
        // Uses the latest type 41 entry at or before now and reports an adjustment only when its
        // duty status equals the argument and its duty time offset is not zero; a zero offset,
        // another status or no entry gives false.
        IDutyStatusDriverLogEntry currentDutyStatus = getCurrentDutyStatusDriverLogEntry();

        if(currentDutyStatus != null && currentDutyStatus.getDutyStatus() == dutyStatus)
        {
            if(currentDutyStatus.getDutyTimeOffset() != 0)
            {
                isPreviousDutyStatusWasAdjusted = true;
            }
        }

        return isPreviousDutyStatusWasAdjusted;
    }

    @Override
    public void acknowledgeDriverLogEntryEdits()
    {
        // Get a list of the driver log entries that were modified by Host edits and acknowledge them
        // by updating their edit action and record status
        List<IDriverLogEntry> hostModifiedLogs = mDriverLogDatabaseManager.getAllHostEditedOnlyDriverLogEntries(mDriverId);
        for (IDriverLogEntry log : hostModifiedLogs)
        {
            // Only entries that also implement IDriverLogEntryEdit are processed, and their edit
            // object is read by casting to the concrete DriverLogEntry class.
            if (log instanceof IDriverLogEntryEdit)
            {
                DriverLogEntryEdit logEdit = ((DriverLogEntry)log).getDriverLogEntryEdit();
                // Deleted edits get edit action 2 and record status 2 and are written with 9; all
                // others get action 0 and status 1 and are written with 2. Both branches rewrite
                // the same three columns of the row found by raw id.
                if (logEdit.isDeleted())
                {
                    logEdit.setEditAction(2);
                    logEdit.setRecordStatus(2);
                    String[] changedColumns = new String[] {
                            "edit_action",
                            "record_status",
                            "raw_event" };
                    mDriverLogDatabaseManager.updateDriverLogEntry(
                                                                   log,
                                                                   9,
                                                                   log.getDbRawId(),
                                                                   changedColumns);
                }
                else
                {
                    logEdit.setEditAction(0);
                    logEdit.setRecordStatus(1);
                    String[] changedColumns = new String[] {
                            "edit_action",
                            "record_status",
                            "raw_event" };
                    mDriverLogDatabaseManager.updateDriverLogEntry(
                                                                   log,
                                                                   2,
                                                                   log.getDbRawId(),
                                                                   changedColumns);
                }
            }
        }
    }

    @Override
    public DTDateTime[] retrieveLastPersonalConveyancePeriod()
    {
        // Index 0 holds the start and index 1 the end, and either may be null: an open period
        // gives [start, null], a closed one [start, end], and no type 49 entry within the bound
        // gives [null, null].
        final DTDateTime[] personalConveyancePeriod = new DTDateTime[2];
        DTDateTime startDateTime = null;
        DTDateTime endDateTime = null;
        PersonalConveyanceDriverLogEntry lastPCLogEntry = (PersonalConveyanceDriverLogEntry) mDriverLogDatabaseManager
                .getLastDriverLogEntryBeforeCertainTime(
                                                        49,
                                                        mEarliestValidDriverLogTimeInUtc,
                                                        DTDateTime.now(),
                                                        mDriverId);

        // No PC begin found is not an error condition.

        if(lastPCLogEntry != null)
        {
            // If the latest entry is a start the period is still open and no end is set. Otherwise
            // that entry is the end, and a second lookup strictly before its timestamp looks for
            // the start; if that entry is another end, the start stays null.
            boolean isPCBeginEvent = lastPCLogEntry.getBeginEndFlag() == 0;
            if(isPCBeginEvent == true)
            {
                startDateTime = lastPCLogEntry.getTimestamp();
            }
            else
            {
                // get last PC begin which is the startDateTime
                endDateTime = lastPCLogEntry.getTimestamp();
                lastPCLogEntry = (PersonalConveyanceDriverLogEntry)mDriverLogDatabaseManager
                    .getLastDriverLogEntryBeforeCertainTime(
                                            49,
                                            mEarliestValidDriverLogTimeInUtc,
                                            endDateTime,
                                            mDriverId);

                if((lastPCLogEntry != null) && 
                   (lastPCLogEntry.getBeginEndFlag() == 0))
                {
                    startDateTime = lastPCLogEntry.getTimestamp();
                }
            }
        }

        personalConveyancePeriod[0] = startDateTime;
        personalConveyancePeriod[1] = endDateTime;

        return personalConveyancePeriod;
    }

    @Override
    public boolean isInPassengerSeatOfMovingVehicle(DTDateTime time)
    {
        // Process each entry as it is consumed:
        // a co-driver entry stores whether the co-driver is on,
        // a duty status entry stores whether the duty status is off,
        // a remark entry records whether it is a passenger seat remark while both of the above hold.

        // Get the following entries from the database: set duty status, co-driver on/off, remark
        Integer[] eventTypes = { 41, 43, 45 };
        boolean isPassengerOnAndMoving = false;
        boolean coDriverOn = false;
        boolean dutyStatusOff = false;

        // Get all logs from the specified time filtered to only those of specified type
        List<IDriverLogEntry> entries = mDriverLogDatabaseManager.getDriverLogEntriesByType(eventTypes, time,
                mDriverId);
        // Entries are handled in the order the manager returns them, so the two flags describe the
        // state as of each remark when that remark is reached.
        for (IDriverLogEntry entry : entries)
        {
            // Entries with a null timestamp are skipped before the type switch, so they cannot
            // change any flag.
            if (entry.getTimestamp() == null)
            {
                continue;
            }

            if (!(entry instanceof IDriverLogEntryEdit)
                || ((IDriverLogEntryEdit) entry).isInactive() == true)
            {
                // skip entries without edit info and entries that are marked as INACTIVE
                continue;
            }

            switch (entry.getEventType())
            {
                case 41:
                    IDutyStatusDriverLogEntry dutyStatusLogEntry = (IDutyStatusDriverLogEntry) entry;
                    dutyStatusOff = dutyStatusLogEntry.getDutyStatus() == 0;
                    break;
                case 43:
                    ICoDriverDriverLogEntry coDriverLogentry = (ICoDriverDriverLogEntry) entry;
                    coDriverOn = coDriverLogentry.getTypeFlag() == 0;
                    break;
                case 45:
                    IRemarkDriverLogEntry remarkLogEntry = (IRemarkDriverLogEntry) entry;
                    // Each remark overwrites the result, so a later remark of another type, or one
                    // seen after the flags stop holding, resets it to false. Example: a co-driver
                    // entry with flag 0, then duty status 0, then a type 5 remark gives true; a
                    // later duty status change alone leaves it true until another remark arrives.
                    isPassengerOnAndMoving = coDriverOn && dutyStatusOff
                            && remarkLogEntry.getRemarkType() == 5;
                    break;
                default:
                    break;
            }
        }

        // return the state computed from the last remark entry
        return isPassengerOnAndMoving;
    }

    @Override
    public IDriverLogEntry getFirstDriverLogEntryAfterCertainTime(int eventType, DTDateTime logTime)
    {
        return mDriverLogDatabaseManager.getFirstDriverLogEntryAfterCertainTime(eventType, logTime, mDriverId);
    }

    @Override
    public IDutyStatusDriverLogEntry getNextNonDriveDutyStatus(DTDateTime startTime)
    {
        // Fetches type 41 entries after startTime and returns the first whose duty status is not
        // 2, skipping over any leading run of status 2 entries; null when there are none or every
        // later entry has status 2.
        List<IDriverLogEntry> entries = getDriverLogEntriesAfterCertainTime(41, startTime);
        int i;
        for (i = 0; i < entries.size(); ++i)
        {
            if (entries.get(i) instanceof IDutyStatusDriverLogEntry)
            {
                IDutyStatusDriverLogEntry nextDutyStatus = (IDutyStatusDriverLogEntry)entries.get(i);
                if (nextDutyStatus.getDutyStatus() != 2)
                {
                    return nextDutyStatus;
                }
            }
        }

        return null;
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntryBeforeCertainTime(int entryType, DTDateTime time, int dispositionType, boolean includeEntriesByStatus)
    {
        // The earliest-valid bound is supplied here as the lower limit, so callers give only the
        // upper time plus the disposition options.
        return mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(entryType, mEarliestValidDriverLogTimeInUtc, time, mDriverId, dispositionType, includeEntriesByStatus);
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntryBeforeCertainTime(int entryType, DTDateTime time)
    {
        return mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(entryType, mEarliestValidDriverLogTimeInUtc, time, mDriverId);
    }

    @Override
    public int walkBackToPreDriveDutyStatus(DTDateTime beforeTime)
    {
        int preDriveDutyStatus;
        DTDateTime searchEndTime = beforeTime;
        // Steps back one type 41 entry at a time, using each found timestamp as the next upper
        // bound, for as long as the status found is 2. Example: entries with status 0 at 07:00, 2
        // at 08:00 and 2 at 09:00, searched before 10:00, return 0 after three lookups.
        do
        {
            IDutyStatusDriverLogEntry entry = 
                    (IDutyStatusDriverLogEntry)getLastDriverLogEntryBeforeCertainTime(41, searchEndTime);
            // Reset before each lookup, so running out of entries yields 0 and ends the loop; a
            // history holding only status 2 entries therefore returns 0.
            preDriveDutyStatus = 0;
            searchEndTime = null;
            if (entry != null)
            {
                preDriveDutyStatus = entry.getDutyStatus(); 
                searchEndTime = entry.getTimestamp();
            }
        }
        while (preDriveDutyStatus == 2);
        return preDriveDutyStatus;
        
    }
    @Override
    public ICoDriverDriverLogEntry getLastCoDriverSwitchBeforeCertainTime(DTDateTime time)
    {
        // The lookup is bounded below by the earliest-valid time. Only a latest type 43 entry with
        // flag 0 is returned, so a newer flag-1 entry hides an older flag-0 one and the result is
        // null.
        IDriverLogEntry entry = getLastDriverLogEntry(43, time);
        if (entry instanceof ICoDriverDriverLogEntry)
        {
            ICoDriverDriverLogEntry coDriverSwitch = (ICoDriverDriverLogEntry)entry;
            if (coDriverSwitch.getTypeFlag() == 0)
            {
                return coDriverSwitch;
            }
        }

        return null;
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntryBeforeCertainTimeInclusive(int entryType, DTDateTime time)
    {
        return mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTimeInclusive(entryType, mEarliestValidDriverLogTimeInUtc, time, mDriverId);
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntryBetweenTimesInclusive(int entryType, DTDateTime startTime, DTDateTime endTime)
    {
        // Unlike getLastDriverLogEntryBeforeCertainTimeInclusive, the caller's startTime replaces
        // the earliest-valid bound as the lower limit.
        return mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTimeInclusive(entryType, startTime, endTime, mDriverId);
    }

    @Override
    public IDriverLogEntry getFirstDriverLogEntryBetweenTimesInclusive(int entryType, DTDateTime startTime, DTDateTime endTime)
    {
        // Calls the manager's first-entry inclusive query over the caller's own range, with no
        // earliest-valid bound.
        return mDriverLogDatabaseManager.getFirstDriverLogEntryBeforeCertainTimeInclusive(entryType, startTime, endTime, mDriverId);
    }

    @Override
    public IDutyStatusDriverLogEntry getPreviousDutyStatus(DTDateTime time)
    {
        IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = null;
        IDriverLogEntry logEntry = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(
                                                                  41,
                                                                  mEarliestValidDriverLogTimeInUtc,
                                                                  time,
                                                                  mDriverId);
        if ( logEntry != null )
        {
            dutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry) logEntry;
        }
        return dutyStatusDriverLogEntry;
    }
    
    /**
     * Decides whether raw relay records back a duty status entry as an automatic stop. Each record
     * is parsed, the latest state-changing one within six minutes before the entry's time is kept,
     * and the result is true only if that record moved into HOS state 2 from a different state.
     */
    public boolean hasBackingAutomaticStopEvent(IDutyStatusDriverLogEntry event, List<EntryStorageRecord> eventStorageRecords)
    {
        DTDateTime eventDateTime = event.getTimestamp();
        if (eventDateTime == null)
        {
            return false;
        }
        
        // ELD event could be up to 6 minutes older than duty status event
        DTDateTime throughDateTime = eventDateTime.getDateOffsetBySeconds(-360);

        HosEldObcEntry latestEldEntry = null;
        DTDateTime prevEventDateTime = null;
        for (EntryStorageRecord eventRecord : eventStorageRecords)
        {
            try
            {
                HosEldObcEntry hosEldObcEntry = new HosEldObcEntry(eventRecord.getValue());
                DTDateTime eldDateTime = hosEldObcEntry.getDateTime();
                // Both ends of the window are inclusive: for a duty status at 12:00:00, records
                // from 11:54:00 through 12:00:00 qualify. Records whose current and previous
                // states are equal are not changes and are ignored, as are records with no time.
                if (eldDateTime != null && !eldDateTime.isLess(throughDateTime) && !eldDateTime.isGreater(eventDateTime)
                    && hosEldObcEntry.getCrrHosState() != hosEldObcEntry.getPrevHosState())
                {
                    // multiple events are supported for backing a stop event, but we only want the last event in source
                    // order that matches the search criteria
                    boolean isDateTimeLatest = (prevEventDateTime == null || eldDateTime.isGreater(prevEventDateTime));
                    // Ties on time are broken by event number: with two records at 11:58:10
                    // numbered 7 and 8, the one numbered 8 is kept whichever order the list holds
                    // them in, because an equal time only replaces the kept record when its number
                    // is higher.
                    boolean isSourceOrderLatest = (latestEldEntry != null && eldDateTime.equals(prevEventDateTime) && hosEldObcEntry.getEventNumber() > latestEldEntry.getEventNumber());
                    if (isDateTimeLatest || isSourceOrderLatest)
                    {
                        latestEldEntry = hosEldObcEntry;
                        prevEventDateTime = eldDateTime;
                    }
                }
            }
            catch (ObcEntryLengthException e)
            {
                // A record too short to parse is logged and skipped, so one bad record does not
                // end the search or the method.
                Logger.get().w(LOG_TAG, "hasBackingAutomaticStopEvent(): invalid HOS ELD entry for driver " + event.getDriverId(), e);
            }
        }

        // Example: a latest record moving from state 1 to state 2 gives true; a latest record
        // moving into state 1, or no qualifying record at all, gives false.
        boolean result = (latestEldEntry != null && latestEldEntry.getCrrHosState() == 2 && latestEldEntry.getPrevHosState() != 2);

        // leave debug routine for support troubleshooting
        Logger.get().i(LOG_TAG, String.format(Locale.US, "hasBackingAutomaticStopEvent(): dutyTime=%s, latestEvent=%s, prevState=%s, currentState=%s, result=%s",
                eventDateTime, prevEventDateTime, latestEldEntry != null ? latestEldEntry.getPrevHosState() : (byte) -1, latestEldEntry != null ? latestEldEntry.getCrrHosState() : (byte) -1, result));

        return result;
    }

    /**
     * Looks for a relay record that moved into state 1 from a different state at exactly the duty
     * status entry's time. There is no window here, unlike the stop check, so a record one second
     * away does not count.
     */
    private boolean hasBackingAutomaticDrivingEvent(IDutyStatusDriverLogEntry event, List<EntryStorageRecord> eventStorageRecords)
    {
        DTDateTime eventDateTime = event.getTimestamp();
        if (eventDateTime == null)
        {
            return false;
        }

        HosEldObcEntry hosEldObcEntry = null;
        for (EntryStorageRecord eventRecord : eventStorageRecords)
        {
            try
            {
                hosEldObcEntry = new HosEldObcEntry(eventRecord.getValue());

                if (hosEldObcEntry.getCrrHosState() != 2 &&
                        hosEldObcEntry.getCrrHosState() == 1 &&
                        hosEldObcEntry.getPrevHosState() != 1)
                {
                        // The first record meeting both the state change and the exact time
                        // returns true; records that fail to parse are logged and skipped.
                        if (hosEldObcEntry.getDateTime().equals(eventDateTime))
                        {
                            return true;
                        }
                    }
                }
            catch (ObcEntryLengthException e)
            {
                Logger.get().w(LOG_TAG, "hasBackingAutomaticDrivingEvent(): invalid HOS ELD entry for driver " + event.getDriverId(), e);
            }
        }

        return false;
    }

    @Override
    public IDutyStatusDriverLogEntry getLastAutomaticDutyStatus(String targetDriverId, DTDateTime endTime)
    {
        // Passes null for the serial number, so records from every relay take part in the backing
        // checks.
        return getLastAutomaticDutyStatusForObc(targetDriverId, endTime, null);
    }

    @Override
    public IDutyStatusDriverLogEntry getLastAutomaticDutyStatus(String targetDriverId, DTDateTime endTime, long acceptedRelaySerialNumber)
    {
        // The serial is boxed so the shared helper can tell a requested relay filter apart from
        // the null that means no filter.
        return getLastAutomaticDutyStatusForObc(targetDriverId, endTime, Long.valueOf(acceptedRelaySerialNumber));
    }

    /**
     * Returns the newest type 41 drive entry that relay records back as automatic and that no
     * later relay stop has closed, or null. Walking from the newest entry, the first backed stop
     * or backed drive settles the answer.
     */
    private IDutyStatusDriverLogEntry getLastAutomaticDutyStatusForObc(String targetDriverId, DTDateTime endTime, Long acceptedRelaySerialNumber)
    {
        if (StringUtils.isEmpty(targetDriverId))
        {
            Logger.get().w(LOG_TAG, "getLastAutomaticDutyStatus(): invalid parameters - driverId or endTime is null");
            return null;
        }

        // retrieve the HOS ELD relay events and the duty status events of the 8 hours prior to the given endTime.
        // both lists are then processed to find the last automatic duty status event.
        DTDateTime startTime = endTime.getDateOffsetByHours(-8);
        // The window reaches 8 hours back from endTime, and the same start bounds both the type 25
        // record query and the duty status query, so drives older than that window are not
        // considered; endTime must therefore be non-null.
        List<EntryStorageRecord> eventStorageRecords =
                mDriverLogDatabaseManager.getObcEntryRecordsByType(new Integer[]{ 25 },
                                                                   targetDriverId,
                                                                   startTime,
                                                                   endTime);

        // filter supporting ELD events that contain data for the relay whose serial number was last accepted 
        List<EntryStorageRecord> driverEventStorageRecords = new ArrayList<EntryStorageRecord>();
        for (EntryStorageRecord eventRecord : eventStorageRecords)
        {
            if (acceptedRelaySerialNumber == null)
            {
                // populate with supporting ELD events for ALL relays
                driverEventStorageRecords.add(eventRecord);
            }
            else
            {
                try
                {
                    HosEldObcEntry obcEntry = new HosEldObcEntry(eventRecord.getValue());
                    // With a serial given, a record is kept only when it comes from that relay and
                    // its event trigger includes reason 1 according to
                    // BaseObcEntry.hasTriggerReason; records that fail to parse are logged and
                    // left out.
                    if (obcEntry.getSerialNumber() == acceptedRelaySerialNumber && BaseObcEntry.hasTriggerReason(obcEntry.getEventTrigger(), 1))
                    {
                        // event data is for accepted relay so include in processing
                        driverEventStorageRecords.add(eventRecord);
                    }
                }
                catch (ObcEntryLengthException e)
                {
                    Logger.get().w(LOG_TAG, "getLastAutomaticDutyStatus(): invalid HOS ELD entry", e);
                }
            }
        }

        // retrieve all previous duty status events
        List<IDriverLogEntry> dutyStatusEntries = mDriverLogDatabaseManager.getDriverLogEntriesBeforeCertainTime(
                                                                  new Integer[]{41},
                                                                  startTime,
                                                                  endTime,
                                                                  targetDriverId);

        if (dutyStatusEntries.isEmpty())
        {
            // nothing found so return null
            return null;
        }

        // Process the duty status events from newest to oldest. If the duty status event has a backing
        // relay stop event, there is no open automatic drive so return null; if it is a drive with a
        // backing relay driving event, return it unless the relay recorded a stop since then.
        for (int dutyStatusIndex = dutyStatusEntries.size() - 1; dutyStatusIndex >= 0; dutyStatusIndex--)
        {
            IDutyStatusDriverLogEntry dutyStatusLogEntry = (IDutyStatusDriverLogEntry) dutyStatusEntries.get(dutyStatusIndex);
            DTDateTime dutyStatusTimestamp = null;
            // Entries without a timestamp are skipped, so they neither end the search nor become
            // the result.
            if ((dutyStatusTimestamp = dutyStatusLogEntry.getTimestamp()) == null)
            {
                continue; // skip this entry its timestamp is null
            }

            // A status 3 or 0 entry backed by a relay stop ends the search with null. Entries that
            // match neither branch, for example a drive with no exact-time relay record, are
            // passed over and the walk continues to older entries.
            if ((dutyStatusLogEntry.getDutyStatus() == 3
                || dutyStatusLogEntry.getDutyStatus() == 0) && hasBackingAutomaticStopEvent(dutyStatusLogEntry, driverEventStorageRecords))
            {
                return null;
            }
            else if (dutyStatusLogEntry.getDutyStatus() == 2 && hasBackingAutomaticDrivingEvent(dutyStatusLogEntry, driverEventStorageRecords))
            {
                // A backed drive is still rejected when a relay stop lies between it and endTime
                // and is not bridged by a quick resume; a pairing stop rejects it at once.
                if (hasInterveningRelayStopEvent(dutyStatusTimestamp, endTime, driverEventStorageRecords))
                {
                    Logger.get().i(LOG_TAG,
                            "getLastAutomaticDutyStatus(): rejecting DRIVE at " + dutyStatusTimestamp
                                    + " - the relay recorded a stop before " + endTime
                                    + "; no open drive to pair");
                    return null;
                }
                return dutyStatusLogEntry;
            }
        }

        return null;
    }

    /**
     * Considers only records strictly after the drive and strictly before currentTime, and sorts
     * state changes into stops (into state 2) and drive starts (into state 1). A stop that
     * UvaReviewDataWorker.isPairingStop accepts returns true immediately; any other stop closes
     * the drive only if no drive start follows it within six minutes.
     */
    private boolean hasInterveningRelayStopEvent(DTDateTime driveEventDateTime,
                                                 DTDateTime currentTime,
                                                 List<EntryStorageRecord> eventStorageRecords)
    {
        List<DTDateTime> stopEventDateTimes = new ArrayList<DTDateTime>();
        List<DTDateTime> driveEventDateTimes = new ArrayList<DTDateTime>();
        for (EntryStorageRecord eventRecord : eventStorageRecords)
        {
            try
            {
                HosEldObcEntry hosEldObcEntry = new HosEldObcEntry(eventRecord.getValue());
                DTDateTime eldDateTime = hosEldObcEntry.getDateTime();
                // Both ends are exclusive: a record stamped at the drive's own time or at
                // currentTime is ignored, as is one without a time.
                if (eldDateTime == null
                        || !eldDateTime.isGreater(driveEventDateTime)
                        || !eldDateTime.isLess(currentTime))
                {
                    continue;
                }

                if (hosEldObcEntry.getCrrHosState() == 2
                        && hosEldObcEntry.getPrevHosState() != 2)
                {
                    // A pairing stop ends the method at once, without looking at drive starts that
                    // may follow it.
                    if (UvaReviewDataWorker.isPairingStop(hosEldObcEntry))
                    {
                        return true;
                    }
                    stopEventDateTimes.add(eldDateTime);
                }
                else if (hosEldObcEntry.getCrrHosState() == 1
                        && hosEldObcEntry.getPrevHosState() != 1)
                {
                    driveEventDateTimes.add(eldDateTime);
                }
            }
            catch (ObcEntryLengthException e)
            {
                Logger.get().w(LOG_TAG, "hasInterveningRelayStopEvent(): invalid HOS ELD entry", e);
            }
        }

        // A stop closes the drive unless a drive resumes shortly after it.
        for (DTDateTime stopEventDateTime : stopEventDateTimes)
        {
            // Example: stops at 10:00 and 10:30 with one drive start at 10:03. The 10:00 stop is
            // bridged, the 10:30 stop has no resume within six minutes, so the result is true.
            if (!isStopBridgedByShortResume(stopEventDateTime, driveEventDateTimes))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Tells whether a drive start follows a stop closely enough that the stop does not end the
     * open drive; the six-minute gap is a local constant.
     */
    private boolean isStopBridgedByShortResume(DTDateTime stopEventDateTime,
                                               List<DTDateTime> driveEventDateTimes)
    {
        // maximum gap between a stop and the resumed drive (6 minutes)
        final long HOST_PAIR_MAX_STOPPED_SECONDS = 360;

        // The deadline is the stop time plus 360 seconds and both ends are strict: with a stop at
        // 10:00:00 a drive start at 10:05:59 bridges it, while one at 10:06:00, or at 10:00:00
        // itself, does not.
        DTDateTime resumeDeadline = stopEventDateTime.getDateOffsetBySeconds(HOST_PAIR_MAX_STOPPED_SECONDS);
        for (DTDateTime driveEventDateTime : driveEventDateTimes)
        {
            if (driveEventDateTime.isGreater(stopEventDateTime) && driveEventDateTime.isLess(resumeDeadline))
            {
                // A resume followed within the gap: this stop does not close the open drive.
                return true;
            }
        }
        return false;
    }

    @Override
    public IWorkTimeExtDriverLogEntry getLastOffDutyDeferralEntryToday(int deferralStatus)
    {
        // Today runs from the driver's day start, at getDayStartHour, up to now, and the inclusive
        // query takes type 47 entries over that span.
        final DTDateTime startTodayDateTimeUtc = DTUtils.getDayStartInUtc(DTDateTime.now(),
                getDayStartHour());
        final DTDateTime endTodayDateTimeUtc = DTDateTime.now();
        final List<IDriverLogEntry> deferralEntries = getDriverLogEntriesBetweenTimesInclusive(
                47, startTodayDateTimeUtc, endTodayDateTimeUtc);

        // The day start is passed on only for the debug message inside filterDeferralEntries; the
        // entry choice itself does not use it.
        return filterDeferralEntries(deferralEntries, deferralStatus, startTodayDateTimeUtc);
    }

    @Override
    public IWorkTimeExtDriverLogEntry getLastOffDutyDeferralEntryBeforeCertainTimeInclusive(DTDateTime timeUtc,
            int deferralStatus)
    {
        final Integer[] workTimeExtType = { 47 };
        // Here every type 47 entry up to and including timeUtc is passed to the filter, not only
        // today's, and the last matching entry is again the result.
        final List<IDriverLogEntry> deferralEntries =
            mDriverLogDatabaseManager.getDriverLogEntriesBeforeCertainTimeInclusive(
                                                                                    workTimeExtType,
                                                                                    timeUtc,
                                                                                    mDriverId);
        return filterDeferralEntries(deferralEntries, deferralStatus, timeUtc);
    }

    /**
     * Keeps the type 4 work time extension entries, then scans them from the end for the first
     * whose detail matches the requested status. startTimeUtc appears only in the debug message.
     */
    private IWorkTimeExtDriverLogEntry filterDeferralEntries(List<IDriverLogEntry> deferralEntries,
                                                             int deferralStatus,
                                                             DTDateTime startTimeUtc)
    {
        List<IDriverLogEntry> offDutyDeferralEntries = new ArrayList<IDriverLogEntry>();
        for (IDriverLogEntry deferralEntry : deferralEntries)
        {
            IWorkTimeExtDriverLogEntry workTimeExtdeferralEntry = (IWorkTimeExtDriverLogEntry) deferralEntry;
            // Every input entry is cast to the work time extension interface, so the list must
            // hold only such entries; only those whose getType is 4 go on to the detail test.
            if (workTimeExtdeferralEntry.getType() == 4)
            {
                offDutyDeferralEntries.add(workTimeExtdeferralEntry);
            }
        }

        Logger.get()
              .d(LOG_TAG,
                                String.format(
                                              Locale.US,
                                              "getLastOffDutyDeferralEntryTime(): startTodayDateTimeLocal: %1$s, Number of deferral entries %2$d, deferral status: %3$s",
                                              DTUtils.toLocal(startTimeUtc).toUniversalString(),
                                              offDutyDeferralEntries.size(),
                                              deferralStatus));
        if (!offDutyDeferralEntries.isEmpty())
        {
            for (int entryIndex = offDutyDeferralEntries.size() - 1; entryIndex >= 0; entryIndex--)
            {
                IWorkTimeExtDriverLogEntry offDutyDeferralEntry =
                    (IWorkTimeExtDriverLogEntry) offDutyDeferralEntries.get(entryIndex);
                Logger.get()
                      .d(LOG_TAG,
                                        String.format(
                                                      Locale.US,
                                                      "getLastOffDutyDeferralEntryTime(): Last deferral entry: Timestamp: %1$s, Deferral Status: %2$s, Detail: %3$s, Deferred time: %4$s",
                                                      offDutyDeferralEntry.getTimestamp(),
                                                      offDutyDeferralEntry.getDeferralStatus(),
                                                      offDutyDeferralEntry.getDetail(),
                                                      offDutyDeferralEntry.getDeferredTime()));
                // && binds tighter than ||, so this reads as (status 1 and detail 0) or (status 2
                // and detail 1). Any other deferralStatus never matches and the method returns
                // null.
                if (deferralStatus == 1 &&
                    offDutyDeferralEntry.getDetail() == 0 ||
                    deferralStatus == 2 &&
                    offDutyDeferralEntry.getDetail() == 1)
                {
                    return offDutyDeferralEntry;
                }
            }
        }
        return null;
    }

    @Override
    public IWorkTimeExtDriverLogEntry getOffDutyDeferralEntryByTime(DTDateTime time)
    {
        IWorkTimeExtDriverLogEntry offDutyDeferralEntry = null;
        // Searches from time up to one day later and returns the last entry whose detail is 0 or
        // 1. Unlike filterDeferralEntries there is no check on getType here, and a null time
        // throws.
        final List<IDriverLogEntry> deferralEntries = getDriverLogEntriesBetweenTimes(
                47, time, time.getDateOffsetByDays(1));
        for (int entryIndex = deferralEntries.size() - 1; entryIndex >= 0; --entryIndex)
        {
            IWorkTimeExtDriverLogEntry deferralEntry = (IWorkTimeExtDriverLogEntry) deferralEntries.get(entryIndex);
            if (deferralEntry.getDetail() != 0 &&
                deferralEntry.getDetail() != 1)
            {
                continue;
            }
            offDutyDeferralEntry = deferralEntry;
            break;
        }
        return offDutyDeferralEntry;
    }

    @Override
    public IWorkTimeExtDriverLogEntry getLastOffDutyDeferralEntry()
    {
        int entryIndex;
        // Same detail test as getOffDutyDeferralEntryByTime, applied to every type 47 entry up to
        // now; the last qualifying entry in list order is returned, or null.
        final List<IDriverLogEntry> deferralEntries = getDriverLogEntriesBeforeCertainTimeInclusive(
                47, DTDateTime.now());
        for (entryIndex = deferralEntries.size() - 1; entryIndex >= 0; --entryIndex)
        {

            IWorkTimeExtDriverLogEntry deferralEntry = (IWorkTimeExtDriverLogEntry) deferralEntries.get(entryIndex);
            if (deferralEntry.getDetail() == 0 ||
                deferralEntry.getDetail() == 1)
            {
                return deferralEntry;
            }
        }
        return null;
    }

    @Override
    public IDutyStatusDriverLogEntry getNextDutyStatus(DTDateTime startTime)
    {
        // The first type 41 entry after startTime, or null; casting null is allowed, so no entry
        // gives null rather than an exception.
        return (IDutyStatusDriverLogEntry) getFirstDriverLogEntryAfterCertainTime(41,
                                                                                  startTime);
    }

    @Override
    public IDriverLogEntry getFirstDriverLogEntryAfterCertainTimeWithinSeconds(int entryType,
                                                                                final DTDateTime afterTimeUtc,
                                                                                String driverId,
                                                                                long maxSecondsAfterTimeUtc)
    {
        // The upper bound is built in milliseconds as afterTimeUtc plus maxSecondsAfterTimeUtc
        // times 1000; for example 90 seconds adds 90000 ms.
        DTDateTime maxTimeUtc = new DTDateTime(afterTimeUtc.getTime() + (maxSecondsAfterTimeUtc * 1000L));
        Integer[] eventTypes = { entryType };
        // Uses the driverId argument instead of mDriverId and asks for a single row through the
        // final limit of 1; an empty result gives null.
        List<IDriverLogEntry> entries = mDriverLogDatabaseManager.getDriverLogEntries(eventTypes,
                                                                                      driverId,
                                                                                      afterTimeUtc,
                                                                                      maxTimeUtc,
                                                                                      -2,
                                                                                      false,
                                                                                      true,
                                                                                      1);

        return entries.isEmpty() == false ? entries.get(0) : null;
    }

    @Override
    public void checkDeletedDutyStatusAffectOnPassengerSeatRemarks(IDutyStatusDriverLogEntry driverLogEntry)
    {
        final DTDateTime eventTimeStamp = driverLogEntry.getTimestamp();
        final IDutyStatusDriverLogEntry previousStatus = getPreviousDutyStatus(eventTimeStamp);
        // No previous type 41 entry counts as status 0, which ends the method, so remarks are
        // removed only when a previous non-zero status exists.
        final int previousDutyStatus = previousStatus != null ? previousStatus.getDutyStatus() : 0;
        if (previousDutyStatus == 0)
        {
            // if previous duty status is off duty we dont want to delete any passenger seat remarks so return
            return;
        }

        // now find the status after this event; passenger seat remarks between this event and that status are deleted
        final IDutyStatusDriverLogEntry nextStatus = getNextDutyStatus(eventTimeStamp);

        // if the next duty status is null, then it means current event status change is the most recent.
        // so we set the end time to now() for start time = event time and end time = now()
        final DTDateTime end = nextStatus == null ? DTDateTime.now() : nextStatus.getTimestamp();
        // Type 5 remarks from the entry's time through the next type 41 entry, or now, are fetched
        // with the inclusive remark query and passed one by one to deleteDriverLogEntry, which
        // writes each as a new edit-action-2 row rather than removing it.
        final List<IRemarkDriverLogEntry> passengerSeatRemarks = getRemarkListInBetweenTimes(
                5, eventTimeStamp, end);

        // delete any passenger seat remarks associated to current deleted duty status event
        if (!passengerSeatRemarks.isEmpty())
        {
            Logger.get().d(LOG_TAG,
                    String.format(Locale.US,
                            "checkDeletedDutyStatusAffectOnPassengerSeatRemarks(): %1$d passenger seats remarks found from %2$s to %3$s to delete",
                            passengerSeatRemarks.size(), eventTimeStamp, end));
            for (IRemarkDriverLogEntry remarkDriverLogEntry : passengerSeatRemarks)
            {
                deleteDriverLogEntry(remarkDriverLogEntry);
            }
        }
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBetweenTimes(int entryType, DTDateTime startTime, DTDateTime endTime)
    {
        final Integer[] type = new Integer[]
        { entryType };
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(type, startTime, endTime, mDriverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBetweenTimesInclusive(int entryType, DTDateTime startTime, DTDateTime endTime)
    {
        final Integer[] type = new Integer[]
        { entryType };
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(type, 
                                                                   startTime, 
                                                                   endTime, 
                                                                   mDriverId, 
                                                                   true, 
                                                                   true);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBetweenTimes(Integer[] types, DTDateTime startTime,
            DTDateTime endTime, int dispositionType, boolean includeEntriesByStatus)
    {
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(types, startTime, endTime, mDriverId, dispositionType,
                includeEntriesByStatus);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBetweenTimesByDriverId(Integer[] types,
                                                                           final DTDateTime startTime,
                                                                           final DTDateTime endTime,
                                                                           int dispositionType,
                                                                           boolean includeEntriesByStatus,
                                                                           String tmwDriverId)
    {
        // The caller's tmwDriverId is used instead of mDriverId, so this instance can read another
        // driver's entries.
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(types,
                                                                   startTime,
                                                                   endTime,
                                                                   tmwDriverId,
                                                                   dispositionType,
                                                                   includeEntriesByStatus);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBetweenTimesInclusive(Integer[] types, DTDateTime startTime,
            DTDateTime endTime, int dispositionType, boolean includeEntriesByStatus)
    {
        return mDriverLogDatabaseManager.getDriverLogEntriesByTypeInclusive(types,
                                                                            startTime,
                                                                            endTime,
                                                                            mDriverId,
                                                                            dispositionType,
                                                                            includeEntriesByStatus);
    }

    @Override
    public int getCalculationDutyStatus(IDutyStatusDriverLogEntry dutyStatusEntry)
    {
        // The value returned is the entry's own duty status; a null argument throws on this first
        // call.
        int dutyStatus = dutyStatusEntry.getDutyStatus();
        if (dutyStatus == 0)
        {
            mDriverLogDatabaseManager.getDriverLogEntriesAtCertainTime(
                                                                mDriverId,
                                                                45,
                                                                dutyStatusEntry.getTimestamp());
        }

        return dutyStatus;
    }

    @Override
    public IRuleChangeDriverLogEntry getLastHosRulesEvent()
    {
        // Uses now as the reference time, so a rule change stamped later than the device clock is
        // not returned.
        DTDateTime today = DTDateTime.now();

        return getLastRuleChangeDriverLogEntryBeforeOrEqualsTime(today);

    }

    @Override
    public int getLastHosRuleId()
    {
        return getLastHosRuleIdByTime(DTDateTime.now());
    }

    @Override
    public int getLastHosRuleIdByTime(DTDateTime referenceTimeUtc)
    {
        // The default passed on is what HOSApplication chooses for this log and for the operating
        // zone in force at the reference time, with the host setting applied when no zone change
        // entry exists.
        return getLastHosRuleIdByTime(referenceTimeUtc,
                                      HOSApplication.getDefaultHOSRule(this, getLastOperatingZoneByTime(referenceTimeUtc)));
    }

    @Override
    public int getLastHosRuleIdByTime(DTDateTime referenceTimeUtc, int defaultHosRuleId)
    {
        int selectedHosRuleId = defaultHosRuleId;
        DTDateTime currentDateTimeUtc = DTDateTime.now();

        // -1 means no type 46 entry exists at or before the reference time; that lookup has no
        // earliest-valid bound.
        int lastHosRuleId = getLastHosRuleIdNoHosModifications(referenceTimeUtc);

        ModHOSRules hosRules = mConfig.getHosRules();

        HOSModule hosModule = mConfig.getHosModule(mDriverId);

        // no User driverlog rule event found, have to use predefined rule of Config.Hos.PreHOSRuleId
        if (lastHosRuleId == -1)
        {
            // With no rule change on record, this driver's configured pre-HOS rule is used if the
            // rule set contains it; otherwise the default is used.
            int preHosRuleID = hosModule.getPreHOSRuleId();

            // the pre-hos rule id may not exist in the valid hos rules.
            if (!hosRules.checkRuleExists(preHosRuleID))
            {
                Logger.get()
                      .w(LOG_TAG,
                                    String.format(Locale.US, "The previous rule with ID [%d] doesn't exist within the valid Hos rules,"
                                            + " the Hos rule will default to [%d]",
                                                  preHosRuleID,
                                                  defaultHosRuleId));
                // A rule change entry is written only when the reference time is empty or
                // getDiffInSeconds against the time captured at the top of the method is 1 or
                // less; otherwise the default is returned and nothing is written.
                selectedHosRuleId = defaultHosRuleId;

                // generate a rule change log, with new rule ID set to DefaultRuleID
                if (DTUtils.isEmptyTime(referenceTimeUtc)
                    || currentDateTimeUtc.getDiffInSeconds(referenceTimeUtc) <= 1)
                {
                    // The previous-rule argument is lastHosRuleId, which on this path is always -1
                    // because no rule change was found.
                    mDriverLogUtils.createRuleChangeDriverLogEntry(this, defaultHosRuleId, lastHosRuleId);
                }
            }
            else
            {
                selectedHosRuleId = preHosRuleID;
            }
        }
        else
        {
            // A stored rule change whose rule is not in the configured rule set falls back to the
            // default, and a corrective entry is written under the same one-second condition as
            // above.
            if (!hosRules.checkRuleExists(lastHosRuleId))
            {
                Logger.get()
                      .w(LOG_TAG,
                                    String.format(Locale.US, "The last rule change with ID [%d] doesn't exist within the valid Hos rules,"
                                            + " the Hos rule will default to [%d]",
                                                  lastHosRuleId,
                                                  defaultHosRuleId));

                selectedHosRuleId = defaultHosRuleId;

                // if rule id is not valid, generate a rule change log, with new rule ID set to DefaultRuleID
                if (DTUtils.isEmptyTime(referenceTimeUtc)
                    || currentDateTimeUtc.getDiffInSeconds(referenceTimeUtc) <= 1)
                {
                    mDriverLogUtils.createRuleChangeDriverLogEntry(this, defaultHosRuleId, lastHosRuleId);
                }
            }
            else
            {
                selectedHosRuleId = lastHosRuleId;
            }
        }

        return selectedHosRuleId;
    }

    @Override
    public int getLastHosRuleIdNoHosModifications(DTDateTime referenceTimeUtc)
    {
        IRuleChangeDriverLogEntry ruleChangeEvent = getLastRuleChangeDriverLogEntryBeforeOrEqualsTime(referenceTimeUtc);

        if (ruleChangeEvent == null)
        {
            return -1;
        }
        else
        {
            return ruleChangeEvent.getNewRuleId();
        }
    }

    @Override
    public OperatingZone getLastOperatingZoneByTime(DTDateTime referenceTimeUtc, boolean doApplyHostSetting)
    {
        IOperatingZoneChangeDriverLogEntry operatingZoneChangeEvent =
                getLastOperatingZoneChangeDriverLogEntryBeforeOrEqualsTime(referenceTimeUtc);
        
        // INVALID_OPERATING_ZONE stands for no zone change found at or before the reference time;
        // it is the return value when doApplyHostSetting is false.
        OperatingZone selectedOperatingZone = OperatingZone.INVALID_OPERATING_ZONE;
        if (operatingZoneChangeEvent != null)
        {
            selectedOperatingZone = operatingZoneChangeEvent.getNewOperatingZone();
        }
        
        // With the host setting applied, a missing zone change is replaced by the zone this
        // driver's HOS module reports from the host, mapped through OperatingZone.getZone.
        if( doApplyHostSetting == true && selectedOperatingZone == OperatingZone.INVALID_OPERATING_ZONE )
        {
            selectedOperatingZone = OperatingZone.getZone(mConfig.getHosModule(mDriverId).getOperatingZoneFromHost());
        }
        return selectedOperatingZone;
    }

    @Override
    public OperatingZone getLastOperatingZoneByTime(DTDateTime referenceTimeUtc)
    {
        return getLastOperatingZoneByTime(referenceTimeUtc, true);
    }

    @Override
    public boolean isLastOperatingZoneCanadian()
    {
        DTDateTime now = DTDateTime.now();
        OperatingZone lastOperatingZone = getLastOperatingZoneByTime(now);
        // Both Canadian zones count; USA or the invalid zone gives false. The zone is read with
        // the host fallback applied.
        return (lastOperatingZone == OperatingZone.CANADA_SOUTH ||
                lastOperatingZone == OperatingZone.CANADA_NORTH);
    }
    
    @Override
    public boolean isLastOperatingZoneUs()
    {
        DTDateTime now = DTDateTime.now();
        OperatingZone lastOperatingZone = getLastOperatingZoneByTime(now);
        return (lastOperatingZone == OperatingZone.USA);
    }
    
    @Override
    public IRuleChangeDriverLogEntry getLastRuleChangeDriverLogEntryBeforeOrEqualsTime(DTDateTime referenceTimeUtc)
    {
        // Uses the before-or-equal query with no earliest-valid bound, unlike
        // getLastRuleChangeDriverLogEntryBeforeTime, so a rule change older than that bound is
        // still found.
        IDriverLogEntry logEntry = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeOrEqualsCertainTime(
                                                      46,
                                                      referenceTimeUtc,
                                                      mDriverId);
        if (logEntry == null)
        {
            return null;
        }
        else
        {
            return (IRuleChangeDriverLogEntry) logEntry;
        }
    }

    @Override
    public IOperatingZoneChangeDriverLogEntry getLastOperatingZoneChangeDriverLogEntryBeforeOrEqualsTime(DTDateTime referenceTimeUtc)
    {
        // Same before-or-equal query for type 106 zone changes, again without the earliest-valid
        // bound.
        IDriverLogEntry logEntry = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeOrEqualsCertainTime(
                                    106,
                                    referenceTimeUtc,
                                    mDriverId);
        if (logEntry == null)
        {
            return null;
        }
        else
        {
            return (IOperatingZoneChangeDriverLogEntry) logEntry;
        }
    }

    @Override
    public IRuleChangeDriverLogEntry getLastRuleChangeDriverLogEntryBeforeTime(DTDateTime referenceTimeUtc)
    {
        // Strictly-before variant bounded below by the earliest-valid time;
        // isAndWhenEnabledToSwitchRule and getLastCanadaFederalRuleId call it repeatedly with each
        // found timestamp to step back one rule change at a time.
        IDriverLogEntry logEntry = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(
                                                      46,
                                                      mEarliestValidDriverLogTimeInUtc,
                                                      referenceTimeUtc,
                                                      mDriverId);
        if (logEntry == null)
        {
            return null;
        }
        else
        {
            return (IRuleChangeDriverLogEntry) logEntry;
        }
    }

    @Override
    public int getDutyStatus(DTDateTime refernceTime)
    {
        // No entry before the reference time gives 0, the same fallback getCurrentDutyStatus uses.
        IDutyStatusDriverLogEntry logEntry = getDutyStatusEvent(refernceTime);
        if (logEntry == null)
        {
            return 0;
        }
        else
        {
            return logEntry.getDutyStatus();
        }
    }

    @Override
    public IDutyStatusDriverLogEntry getDutyStatusEvent(DTDateTime referenceTime)
    {
        // Strictly before referenceTime, so an entry stamped exactly at that time is not returned;
        // getCurrentDutyStatusDriverLogEntry uses the inclusive query instead.
        IDutyStatusDriverLogEntry logEntry = (IDutyStatusDriverLogEntry) mDriverLogDatabaseManager.
                getLastDriverLogEntryBeforeCertainTime(
                        41,
                        mEarliestValidDriverLogTimeInUtc,
                        referenceTime,
                       mDriverId);
        return logEntry;
    }

    @Override
    public int getCurrentDutyStatus()
    {
        DutyStatusDriverLogEntry dutyStatusDriverLogEntry = getCurrentDutyStatusDriverLogEntry();
        return dutyStatusDriverLogEntry != null ? dutyStatusDriverLogEntry.getDutyStatus() : 0;
    }

    @Override
    public DutyStatusDriverLogEntry getCurrentDutyStatusDriverLogEntry()
    {
        DutyStatusDriverLogEntry dutyStatusLogEntry = null;

        // Inclusive up to now and bounded by the earliest-valid time; the result is cast to the
        // concrete class, whose odometer, mode and location accessors the location search in this
        // class uses.
        IDriverLogEntry mostRecentDutyLogEntry =
            mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTimeInclusive(
                    41,
                    mEarliestValidDriverLogTimeInUtc,
                    DTDateTime.now(),
                    mDriverId);

        if (mostRecentDutyLogEntry != null)
        {
            dutyStatusLogEntry = (DutyStatusDriverLogEntry) mostRecentDutyLogEntry;
        }

        return dutyStatusLogEntry;
    }

    @Override
    public List<IDriverLogEntry> getClockEngineCalcEntries()
    {
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(41,
                                                                   DTDateTime.now(),
                                                                   getDriverId());
    }

    @Override
    public List<IDriverLogEntry> getInspectionAndLoginDriverLogEntries()
    {
        Integer eventTypes[] = { 71, 40 };
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(eventTypes, DTDateTime.now(), getDriverId());
    }

    @Override
    public List<IDriverLogEntry> getInspectionAndAssociationDriverLogEntries()
    {
        Integer eventTypes[] = { 71, 62 };
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(eventTypes, DTDateTime.now(), getDriverId());
    }
    
    @Override
    public List<IDriverLogEntry> getHosEngineCalcEntries(DTDateTime referenceTimeLocal, int dispositionType)
    {
        // Delegates with a null upper time, leaving the range open after the computed start.
        return getHosEngineCalcEntries(referenceTimeLocal, null, dispositionType);
    }

    /**
     * Given a set of DriverLogEntries, this method filters the list ensuring that
     * only the most current, non-inactive entries are included in the final list
     * and that the entries are sorted in Ascending order.
     */
    @Override
    public List<IDriverLogEntry> filterCurrentDriverLogEntries(List<IDriverLogEntry> entries) {
        // Store the entries in a hash map by recordUuid and only add a single entry for
        // each logical record in the DB. Deleted entries are flagged as inactive.
        Map<Object, Tuple<Boolean,IDriverLogEntry>> filteredLogs = new HashMap<>();
        // Walks from the end of the list. Status-3 entries whose final edit action is not 5 always
        // overwrite their UUID's slot, so the one nearest the start of the list ends up in the
        // map, while a status-1 entry is kept only if nothing was stored for its UUID yet.
        for(int i = entries.size() -1; i >= 0; i--){
            IDriverLogEntry entry = entries.get(i);
            // Entries that do not implement IDriverLogEntryEdit, or whose record status is neither
            // 1 nor 3, or 3 with final edit action 5, never enter the map and are dropped from the
            // result.
            if(entry instanceof IDriverLogEntryEdit) {
                IDriverLogEntryEdit logEntry = (IDriverLogEntryEdit) entry;
                // Example: for UUID U with an original at status 1 and a deletion edit at status
                // 3, action 2, the slot for U ends up marked false (the original is only stored
                // when U has no slot yet), so U is left out of the result.
                if ((logEntry.getRecordStatus() == 3
                             && logEntry.getFinalEditAction() != 5)) {
                    if (logEntry.getEditAction() == 2) {
                        filteredLogs.put(logEntry.getRecordUuid(), new Tuple<>(false, entry));
                    }
                    else {
                        // Edits with any other action store true, so the edited version stands in
                        // for the logical record.
                        filteredLogs.put(logEntry.getRecordUuid(), new Tuple<>(true, entry));
                    }
                }
                else if (logEntry.getRecordStatus() == 1 &&
                        !filteredLogs.containsKey(logEntry.getRecordUuid())) {
                    // We are iterating from the end of the list, so if the map does not
                    // already contain this entry then use this entry.
                    filteredLogs.put(logEntry.getRecordUuid(), new Tuple<>(true, entry));
                }
            }
        }

        // Filter the hash map to remove any inactive entries and flatten back to a list
        List<IDriverLogEntry> currentLogs = new ArrayList<>();
        // HashMap iteration order is arbitrary, which is why the flattened list is sorted
        // afterwards.
        for(Tuple<Boolean,IDriverLogEntry> driverLogEntry : filteredLogs.values()){
            // Keep the entry only if its flag is true
            if (driverLogEntry.getFirst()) {
                currentLogs.add(driverLogEntry.getSecond());
            }
        }

        // Once the entries are filtered, sort them into ascending order with respect to timestamp.
        Collections.sort(currentLogs, new Comparator<IDriverLogEntry>() {
            @Override
            public int compare(IDriverLogEntry lhs, IDriverLogEntry rhs) {
                // Sort the entries by timestamp when both timestamps are present and differ;
                // otherwise compare using dbRawIds in ascending order.

                DTDateTime leftTimestamp = lhs.getTimestamp();
                DTDateTime rightTimestamp = rhs.getTimestamp();
                // Timestamps decide when both are present and differ. Equal or missing timestamps
                // fall back to raw ids, so two entries at 09:00 with raw ids 12 and 15 sort 12
                // first, and an entry with a null timestamp is placed by raw id alone against any
                // other.
                if (leftTimestamp != null && rightTimestamp != null && leftTimestamp.isLess(rightTimestamp)) {
                    return -1;
                }
                else if(leftTimestamp != null && rightTimestamp != null && leftTimestamp.isGreater(rightTimestamp)) {
                    return 1;
                }
                else {
                    return Long.compare(lhs.getDbRawId(), rhs.getDbRawId());
                }
            }
        });

        return currentLogs;
    }

    @Override
    public List<IDriverLogEntry> getHosEngineCalcEntries(DTDateTime referenceTimeLocal, DTDateTime otherTimeUtc, int dispositionType)
    {
        // The eight entry types read for the HOS engine; every disposition branch below queries
        // the same set.
        Integer[] types = new Integer[] { 41, 40, 49, 45, 47, 43, 46, 105 };

        // The window starts at the day start 22 days before referenceTimeLocal, at the driver's
        // day-start hour; otherTimeUtc is the upper bound, null when called through the
        // two-argument overload.
        DTDateTime referenceTimeUtc = DTUtils.getDayStartInUtc(referenceTimeLocal, -22, mDayStartHour);

        List<IDriverLogEntry> driverLogEntries = null;
        // Dispositions 0, 1 and 3 map to manager codes -3, -4 and -1, with 0 and 1 also passing
        // true as the first flag; any other value, 2 included, takes the -2 path.
        switch (dispositionType)
        {
            case 0:
                driverLogEntries = mDriverLogDatabaseManager.getDriverLogEntries(types,
                                                                                 mDriverId,
                                                                                 referenceTimeUtc,
                                                                                 otherTimeUtc,
                                                                                 -3,
                                                                                 true,
                                                                                 true,
                                                                                 -1);
                break;
            case 1:
                driverLogEntries = mDriverLogDatabaseManager.getDriverLogEntries(types,
                                                                                 mDriverId,
                                                                                 referenceTimeUtc,
                                                                                 otherTimeUtc,
                                                                                 -4,
                                                                                 true,
                                                                                 true,
                                                                                 -1);
                break;
            case 3:
                driverLogEntries = mDriverLogDatabaseManager.getDriverLogEntries(types,
                                                                                 mDriverId,
                                                                                 referenceTimeUtc,
                                                                                 otherTimeUtc,
                                                                                 -1,
                                                                                 false,
                                                                                 true,
                                                                                 -1);
                break;
            default:
                // Include all the edited and non-edited driver log entries (i.e. original and
                // edit entries should be part of the driver log entries list that will be returned by
                // the getDriverLogEntries method)...
                driverLogEntries =
                mDriverLogDatabaseManager.getDriverLogEntries(types,
                                                              mDriverId,
                                                              referenceTimeUtc,
                                                              otherTimeUtc,
                                                              -2,
                                                              false,
                                                              true,
                                                              -1);
                break;
        }

        // Filter the results for these disposition types to ensure that
        // only the current driver log entries are included.
        if(dispositionType == 0 ||
                dispositionType == 1){
            // Only the lists for dispositions 0 and 1 are reduced to current entries and
            // re-sorted; the other dispositions return the manager's list untouched, originals and
            // edits together.
            driverLogEntries = filterCurrentDriverLogEntries(driverLogEntries);
        }

        return driverLogEntries;
    }

    @Override
    public List<IDriverLogEntry> getHosGraphicLogEntriesInclusive(DTDateTime referenceStartDateTimeLocal,
                                                                  DTDateTime referenceEndDateTimeLocal,
                                                                  int dispositionType)
    {
        // The graph set includes remark, violation and deferral types; off-duty deferral entries
        // among the work time extension entries are then removed by removeUnnecessaryEntries.
        Integer[] driverLogEntryTypes = new Integer[] {43, 41, 46, 71, 40, 49, 64, 65, 66, 67, 68, 45, 48, 52, 42, 47,
                69, 106, 105, 108};
        List<IDriverLogEntry> logEntries = mDriverLogDatabaseManager.getDriverLogEntriesByTypeInclusive(
                                                                                                        driverLogEntryTypes, 
                                                                                                        referenceStartDateTimeLocal,
                                                                                                        referenceEndDateTimeLocal, 
                                                                                                        mDriverId, 
                                                                                                        dispositionType,
                                                                                                        true);
        return removeUnnecessaryEntries(logEntries);
    }

    /**
     * Keeps the original order and drops only work time extension entries that report
     * isOffDutyDeferral; other type 47 entries stay in the result.
     */
    private List<IDriverLogEntry> removeUnnecessaryEntries(List<IDriverLogEntry> logs)
    {
        List<IDriverLogEntry> results = new ArrayList<IDriverLogEntry>();
        for (IDriverLogEntry log : logs)
        {
            if (log instanceof IWorkTimeExtDriverLogEntry)
            {
                IWorkTimeExtDriverLogEntry workTimeExtLog = (IWorkTimeExtDriverLogEntry) log;
                if (workTimeExtLog.isOffDutyDeferral())
                {
                    continue;
                }
            }
            
            results.add(log);
        }
        return results;
    }

    @Override
    public List<IDriverLogEntry> getCanadaHosGraphicLogEntriesInclusive(DTInterval interval, int dispositionType)
    {
        Integer[] driverLogEntryType = new Integer[] {41, 67, 49, 68, 40, 64, 69, 71, 66, 105, 106, 47, 45, 65, 43, 46,
                108};

        // The query runs from the interval start to now rather than to the interval end, so
        // certifications made after the log day are already in hand for the second filter.
        List<IDriverLogEntry> logEntries = mDriverLogDatabaseManager.getDriverLogEntriesByTypeInclusive(
                driverLogEntryType, interval.getStartTime(), DTDateTime.now(), mDriverId, dispositionType, true);
        
        // Entries inside the log day, inclusive at both ends per DTInterval, come first, followed
        // by later certifications that certify that day. No entry can appear twice, because the
        // after-day filter needs a timestamp strictly past the interval end.
        List<IDriverLogEntry> logEntriesDuringLogDay = getEntriesDuringLogDay(logEntries, interval);
        
        DTDateTime logDayStart = interval.getStartTime();
        List<IDriverLogEntry> entriesAfterLogDay = getEntriesAfterLogDay(logEntries, interval.getEndTime());
        // The check uses the interval start, so a later certification counts only if its
        // certification date falls on the calendar day of that start.
        List<IDriverLogEntry> certificationEntriesAfterLogDay = getEntriesThatCertifyLogDay(entriesAfterLogDay, logDayStart);
        
        List<IDriverLogEntry> filteredLogEntries = new ArrayList<IDriverLogEntry>(logEntriesDuringLogDay);
        filteredLogEntries.addAll(certificationEntriesAfterLogDay); // add all certifications after log day that certify logDay
        
        return filteredLogEntries;
    }
    
    private List<IDriverLogEntry> getEntriesDuringLogDay(List<IDriverLogEntry> logEntries, DTInterval interval)
    {
        List<IDriverLogEntry> filtered = new ArrayList<IDriverLogEntry>();
        
        for (IDriverLogEntry logEntry : logEntries)
        {
            if (interval.containsTimestampInclusive(logEntry.getTimestamp()))
            {
                filtered.add(logEntry);
            }
        }
        
        return filtered;
    }
    
    private List<IDriverLogEntry> getEntriesAfterLogDay(List<IDriverLogEntry> logEntries, DTDateTime logDayEnd)
    {
        List<IDriverLogEntry> filtered = new ArrayList<IDriverLogEntry>();
        
        for (IDriverLogEntry logEntry : logEntries)
        {
            DTDateTime timestamp = logEntry.getTimestamp();
            if (timestamp != null && timestamp.isGreater(logDayEnd))
            {
                filtered.add(logEntry);
            }
        }
        
        return filtered;
    }
    
    private List<IDriverLogEntry> getEntriesThatCertifyLogDay(List<IDriverLogEntry> logEntries, DTDateTime logDay)
    {
        List<IDriverLogEntry> filtered = new ArrayList<IDriverLogEntry>();
        
        for (IDriverLogEntry logEntry : logEntries)
        {
            if (logEntry instanceof ICertificationOfRecordsDriverLogEntry && 
                isLogDayCertifiedByEntry(logDay, (ICertificationOfRecordsDriverLogEntry)logEntry))
            {
                filtered.add(logEntry);
            }
        }
        
        return filtered;
    }
    
    @Override
    public boolean isLogDayCertifiedByEntry(DTDateTime logDay, ICertificationOfRecordsDriverLogEntry certification)
    {
        // Uses calendar day bounds rather than the driver's day-start hour, so a log day that
        // crosses midnight is judged by the start's calendar date.
        DTDateTime logDayStart = DTDateTime.getCalendarDayStart(logDay);
        DTDateTime logDayEnd = DTDateTime.getCalendarDayEnd(logDay);
        DTDateTime certificationDate = certification.getLocalCertificationDate();
        
        // The certification date must be at or after the day's start and strictly before
        // getCalendarDayEnd: a date exactly at the start counts, one equal to the end does not. A
        // null certification date throws.
        return logDayStart.isLessEq(certificationDate) && certificationDate.isLess(logDayEnd);
    }
    
    @Override
    public List<IDriverLogEntry> getHosDaySummaryEntries(DTDateTime startLocalDay, DTDateTime endLocalDay)
    {
        Integer[] driverLogEntryTypes = new Integer[] {49, 45, 41, 67, 68, 49, 66, 71, 62, 44, 42, 64};

        // Retrieve the driver's entries
        List<IDriverLogEntry> logEntries = mDriverLogDatabaseManager.getDriverLogEntriesByType(driverLogEntryTypes, 
                                                                                               startLocalDay, 
                                                                                               endLocalDay, 
                                                                                               getDriverId(), 
                                                                                               true, 
                                                                                               true, 
                                                                                               -6);

        // Malfunction entries are read under the driver id -999, the same value
        // getAssociatedDriverId returns for no associated driver, over the same range and with the
        // same flags as the driver's own entries.
        Integer[] malfunctionDriverLogEntryTypes = new Integer[] {66};

        // Retrieve the diagnostic malfunction entries stored under the "-999" driver id
        List<IDriverLogEntry> previousUnresolvedMalfunctionEntries = 
                mDriverLogDatabaseManager.getDriverLogEntriesByType(malfunctionDriverLogEntryTypes, 
                                                                    startLocalDay, 
                                                                    endLocalDay, 
                                                                    "-999",
                                                                    true, 
                                                                    true, 
                                                                    -6);
        
        List<IDriverLogEntry> updatedLogEntries = new ArrayList<IDriverLogEntry>();

        updatedLogEntries.addAll(logEntries);

        // the malfunction entries are added after the driver's entries
        updatedLogEntries.addAll(previousUnresolvedMalfunctionEntries);

        return updatedLogEntries;
    }

    @Override
    public List<IDriverLogEntry> getEldDataEntries(DTDateTime startLocalDay, DTDateTime endLocalDay)
    {
        Integer[] driverLogEntryType = new Integer[] {41, 64, 65, 66, 69};
        
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(driverLogEntryType, startLocalDay, endLocalDay, getDriverId(), false, false);
    }
    
    @Override
    public List<IDriverLogEntry> getEnginePowerCycleEntriesDesc()
    {
        Integer[] eventTypes = { 65 };
        // Type 65 entries from the earliest-valid bound up to a freshly built DTDateTime, with -2
        // as the disposition argument; the engine helpers below take the first match in this
        // returned order.
        return mDriverLogDatabaseManager.getDriverLogEntriesByTypeDesc(eventTypes, mEarliestValidDriverLogTimeInUtc, new DTDateTime(), getDriverId(), -2);
    }

    @Override
    public IDriverLogEntry getOriginalDriverLogEntry(IDriverLogEntry logEntry)
    {
        // Watch for null return value
        IDriverLogEntry originalEntry = null;
        if (logEntry instanceof IDriverLogEntryEdit)
        {
            IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit)logEntry;
            int editAction = editEntry.getEditAction();
            // Action 2 returns the entry itself; action 3 searches every row sharing the record
            // UUID for record status 1; any other action, or an entry that is not an edit, returns
            // null.
            if (editAction == 2)
            {
                // Use this entry because there is no original entry
                originalEntry = logEntry;
            }
            else if (editAction == 3)
            {
                // Find the original entry among the entries with the same record uuid
                List<IDriverLogEntry> entries = mDriverLogDatabaseManager.getDriverLogEntriesByUuid(
                                                                               getDriverId(),
                                                                               editEntry.getRecordUuid().toString());
                for (IDriverLogEntry entry : entries)
                {
                    if (entry instanceof IDriverLogEntryEdit)
                    {
                        editEntry = (IDriverLogEntryEdit)entry;
                        if (editEntry.getRecordStatus() == 1)
                        {
                            // The loop has no break, so when several status-1 rows share the UUID
                            // the last one in the manager's list is returned.
                            originalEntry = entry;
                        }
                    }

                }
            }
        }

        return originalEntry;
    }

    @Override
    public int getOriginalDriverLogEntryType(IDriverLogEntry logEntry)
    {
        int originalEntryType = 0;

        if(logEntry instanceof IDriverLogEntryEdit)
        {
            IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit)logEntry;
            List<IDriverLogEntry> entries = mDriverLogDatabaseManager.getDriverLogEntriesByUuid(
                                                                                                getDriverId(),
                                                                                                editEntry
                                                                                                        .getRecordUuid()
                                                                                                        .toString());
            for(IDriverLogEntry entry : entries)
            {
                if(entry instanceof IDriverLogEntryEdit)
                {
                    IDriverLogEntryEdit edit = (IDriverLogEntryEdit)entry;
                    // Result codes: 0 when no status-3 row with action 3 or 2 shares the UUID, 1
                    // for action 3 and 2 for action 2; when both kinds are present, the last
                    // qualifying row in list order decides.
                    if(edit.getRecordStatus() == 3)
                    {
                        if(edit.getEditAction() == 3)
                        {
                            originalEntryType = 1;
                        }
                        else if(edit.getEditAction() == 2)
                        {
                            originalEntryType = 2;
                        }
                    }
                }
            }
        }

        return originalEntryType;
    }

    @Override
    public void updateMobileEditedDriverLogEntries()
    {
        // Passes 4 for this driver; deleteDriverLogEntry, editDriverLogEntry and
        // editDriverLogEntryComment call this right after writing their new row with store type 4.
        mDriverLogDatabaseManager.updateEditedDriverLogEntries(getDriverId(),
                                                               4);
    }

    @Override
    public void updateVehicleInformationDriverLogEntry(IDriverLogEntry driverLogEntry)
    {
        mDriverLogDatabaseManager.updateVehicleInformationDriverLogEntry(driverLogEntry);
    }

    @Override
    public void updateHostEditedDriverLogEntries()
    {
        // Host counterpart of updateMobileEditedDriverLogEntries, passing 5, the same value
        // getOldestHostEditedOnlyUtcDateTime passes for host edits.
        mDriverLogDatabaseManager.updateEditedDriverLogEntries(getDriverId(),
                                                               5);

    }

    @Override
    public int getDriveLogEntriesCount(int entryStoreType)
    {
        return mDriverLogDatabaseManager.getDriverLogEntriesCount(mDriverId, entryStoreType);
    }

    @Override
    public List<IDriverLogEntry> getAllDriverLogEntries()
    {
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(null, mDriverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntries(Integer[] entryTypes, int dispositionType, boolean includeEntriesByStatus)
    {
        return mDriverLogDatabaseManager.getDriverLogEntries(entryTypes, mDriverId, dispositionType, includeEntriesByStatus);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesByType(int entryType)
    {
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(entryType, mDriverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTime(int entryType, DTDateTime referenceDateTime)
    {
        final Integer[] eventTypes = { entryType };
        return mDriverLogDatabaseManager.getDriverLogEntriesBeforeCertainTime(eventTypes,
                                                                              referenceDateTime,
                                                                              mDriverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTimeInclusive(int entryType,
                                                                               DTDateTime referenceDateTimeUtc)
    {
        final Integer[] eventTypes = { entryType };
        return mDriverLogDatabaseManager.getDriverLogEntriesBeforeCertainTimeInclusive(eventTypes,
                                                                                      referenceDateTimeUtc,
                                                                                      mDriverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTime(Integer[] entryTypes,
                                                                      DTDateTime referenceDateTime,
                                                                      int dispositionType,
                                                                      boolean includeEntriesByStatus)
    {
        // Bounded below by the earliest-valid time and above by referenceDateTime, with the
        // caller's disposition options passed through.
        return mDriverLogDatabaseManager.getDriverLogEntriesByType(entryTypes,
                                                                   mEarliestValidDriverLogTimeInUtc,
                                                                   referenceDateTime,
                                                                   mDriverId,
                                                                   dispositionType,
                                                                   includeEntriesByStatus);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesAfterCertainTime(int eventType, DTDateTime referenceTime)
    {
        final Integer[] eventTypes = { eventType };
        return mDriverLogDatabaseManager.getDriverLogEntriesAfterCertainTime(eventTypes, referenceTime, mDriverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesAfterOrEqualsCertainTime(int eventType, DTDateTime referenceTime)
    {
        final Integer[] eventTypes = { eventType };
        return mDriverLogDatabaseManager.getDriverLogEntriesAfterOrEqualsCertainTime(eventTypes, referenceTime, mDriverId);
    }

    @Override
    public List<IDriverLogEntry> getDriverLogEntriesAfterCertainTimeInclusive(int eventType, DTDateTime referenceTime)
    {
        final Integer[] eventTypes = { eventType };
        return mDriverLogDatabaseManager.getDriverLogEntriesAfterCertainTimeInclusive(eventTypes, referenceTime, mDriverId);
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntry(int entryType)
    {
        // Passes null as the upper bound, so the newest entry of the type after the earliest-valid
        // time is asked for, open-ended as the manager treats null.
        return mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(entryType,
                                                                                mEarliestValidDriverLogTimeInUtc,
                                                                                null,
                                                                                mDriverId);
    }
    @Override
    public IDriverLogEntry getLastDriverLogEntry(int entryType, DTDateTime earliestValidLogTime, DTDateTime referenceDateTime)
    {
        return mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(entryType,
                                                                                earliestValidLogTime,
                                                                                referenceDateTime,
                                                                                mDriverId);
    }
    @Override
    public IDriverLogEntry getLastDriverLogEntry(int entryType, DTDateTime referenceDateTime)
    {
        return mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(entryType,
                                                                                mEarliestValidDriverLogTimeInUtc,
                                                                                referenceDateTime,
                                                                                mDriverId);
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntry(Integer[] eventTypes)
    {
        return mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(eventTypes,
                                                                                mEarliestValidDriverLogTimeInUtc,
                                                                                null,
                                                                                mDriverId);
    }

    @Override
    public IDriverLogEntry getLastDriverLogEntry(Integer[] eventTypes, DTDateTime referenceDateTime)
    {
        return mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(eventTypes,
                                                                                mEarliestValidDriverLogTimeInUtc,
                                                                                referenceDateTime,
                                                                                mDriverId);
    }

    @Override
    public DTDateTime getLastDutyStatusChangeDateTime()
    {
        IDriverLogEntry lastDutyStatus =
            mDriverLogDatabaseManager
                .getLastDriverLogEntryBeforeCertainTime(41,
                                                        mEarliestValidDriverLogTimeInUtc,
                                                        null,
                                                        mDriverId);

        if (lastDutyStatus != null)
        {
            return lastDutyStatus.getTimestamp();
        }
        return null;

    }

    /**
     * Examines the duty status logs to find an automatic driving status change
     * that follows a non-automatic one.
     *
     * @return the automatic driving duty status entry, or null if none is found
     */
    @Override
    public IDutyStatusDriverLogEntry getLastDrivingDutyStatusChangeAfterNonMotion()
    {
        final List<IDriverLogEntry> dutyChanges = mDriverLogDatabaseManager.getDriverLogEntriesAfterCertainTimeDesc(
                new Integer[] {41},
                mEarliestValidDriverLogTimeInUtc,
                mDriverId);

        // Pairs each entry with the next one in the list returned by the Desc query: back1 must be
        // an automatic driving change and back2 must not. The loop stops one short of the end, so
        // fewer than two entries gives null.
        for (int i = 0; i < dutyChanges.size() - 1; ++i)
        {
            final IDutyStatusDriverLogEntry back1 = (IDutyStatusDriverLogEntry)dutyChanges.get(i);
            final IDutyStatusDriverLogEntry back2 = (IDutyStatusDriverLogEntry)dutyChanges.get(i + 1);
            if (back1.isAutomaticDrivingDutyStatusChange() && !back2.isAutomaticDrivingDutyStatusChange())
            {
                return back1;
            }
        }

        return null;
    }

    @Override
    public List<IDriverLogEntry> getNextDrivingDutyStatusChange(DTDateTime currentDateTimeUtc)
    {
        final List<IDriverLogEntry> afterCurrent = mDriverLogDatabaseManager.getDriverLogEntriesAfterCertainTime(
                new Integer[] {41},
                currentDateTimeUtc,
                mDriverId);
        final List<IDriverLogEntry> result = new ArrayList<IDriverLogEntry>();
        for (IDriverLogEntry duty : afterCurrent)
        {
            // Collects the unbroken run of status-2 entries right after currentDateTimeUtc and
            // stops at the first other status; statuses 2, 2, 0, 2 give the first two only, and a
            // first entry that is not 2 gives an empty list.
            if (((IDutyStatusDriverLogEntry)duty).getDutyStatus() != 2)
            {
                break;
            }
            else
            {
                result.add(duty);
            }
        }
        return result;
    }

    @Override
    public HosEldObcEntry getNewestHosEldObcEntry()
    {
        final Integer[] filterTypes = new Integer[] { 25 };

        // Type 25 records for this driver; an empty result returns null before any parsing.
        final List<EntryStorageRecord> entries = mDriverLogDatabaseManager.getObcEntryRecordsByTypeDesc(filterTypes, mDriverId);
        if (entries.isEmpty())
        {
           return null;
        }

        try
        {
            // The list is ordered by event number ascending (only the timestamp sorts descending),
            // so the last element is the newest. If it fails to parse, null is returned.
            return new HosEldObcEntry(entries.get(entries.size() - 1).getValue());
        }
        catch (ObcEntryLengthException e)
        {
            return null;
        }
    }
    
    @Override
    public boolean hasWorkDutyStatusAfterCertainTime(DTDateTime cutOffDateTimeUtc)
    {
        boolean hasWork = false;

        List<IDriverLogEntry> workAfterTime = getDriverLogEntriesAfterCertainTime
                                                                            (
                                                                             41,
                                                                             cutOffDateTimeUtc);

        if (workAfterTime != null)
        {
            Iterator<IDriverLogEntry> workIter = workAfterTime.iterator();
            while (workIter.hasNext())
            {
                IDutyStatusDriverLogEntry item = (IDutyStatusDriverLogEntry) workIter.next();

                // The first entry whose status DutyStatus.isWork accepts ends the scan with true;
                // the null check guards only the list, not its elements.
                if (DutyStatus.isWork(item.getDutyStatus()))
                {
                    hasWork = true;
                    break;
                }
            }
        }

        return hasWork;
    }

    @Override
    public String getEventsStatString()
    {
        StringBuilder sb = new StringBuilder();

        try
        {
            // Builds the disposition state, a slash and this driver's count with -2 as the store
            // type. If either call throws, the exception is logged and whatever was appended so
            // far is returned, possibly an empty string.
            sb.append(mDriverLogDatabaseManager.getDispositionState());
            sb.append("/");
            sb.append(mDriverLogDatabaseManager.getDriverLogEntriesCount(mDriverId,
                                                                         -2));
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "getEventsStatString(): Exception", e);
        }

        return sb.toString();
    }

    @Override
    public IRemarkDriverLogEntry getLastRemarkBeforeCertainTime(int remarkType, DTDateTime cutOffTime)
    {
        // Takes type 45 entries up to the cut-off and lets getRemarkEntryByRemark pick the last
        // one of remarkType, or null.
        IRemarkDriverLogEntry lastRemarkEvent =
            getRemarkEntryByRemark(
                                   mDriverLogDatabaseManager
                                           .getDriverLogEntriesByType(45,
                                                                      cutOffTime,
                                                                      mDriverId),
                                   remarkType);

        return lastRemarkEvent;
    }

    @Override
    public List<IRemarkDriverLogEntry> getRemarkListInBetweenTimes(int remarkType, DTDateTime startTime,
            DTDateTime endTime)
    {
        List<IDriverLogEntry> allRemarks =
                mDriverLogDatabaseManager.getDriverLogEntriesByTypeInclusive(
                                                                      45,
                                                                      startTime,
                                                                      endTime,
                                                                      mDriverId);

        List<IRemarkDriverLogEntry> remarkEntries = new ArrayList<IRemarkDriverLogEntry>();
        int index;
        // The inclusive query covers both ends of the range, and the list is built from the end of
        // the manager's list, so matches come out in the reverse of the manager's order.
        for (index = allRemarks.size() - 1; index >= 0; index--)
        {
            IRemarkDriverLogEntry logEntry = (IRemarkDriverLogEntry) allRemarks.get(index);
            if (logEntry.getRemarkType() == remarkType)
            {
                remarkEntries.add(logEntry);
            }
        }
        return remarkEntries;
    }

    @Override
    public void deletePassengerSeatRemarks(IDutyStatusDriverLogEntry dutyStatusLogEntry)
    {
        // find the passenger seat remarks between this duty status and the next one
        List<IRemarkDriverLogEntry> passengerSeatsRemarks = null;
        final DTDateTime timestamp = dutyStatusLogEntry.getTimestamp();
        final IDutyStatusDriverLogEntry nextEntry = getNextDutyStatus(timestamp);
        final DTDateTime end = nextEntry == null ? DTDateTime.now() : nextEntry.getTimestamp();
        passengerSeatsRemarks = getRemarkListInBetweenTimes(
                5, timestamp, end);

        // Remarks are deleted only when this entry's own status is not 0, whereas
        // checkDeletedDutyStatusAffectOnPassengerSeatRemarks tests the previous status. The range
        // runs from the entry's time through the next type 41 entry, or now.
        if (!passengerSeatsRemarks.isEmpty() &&
            dutyStatusLogEntry.getDutyStatus() != 0)
        {
            Logger.get().d(LOG_TAG,
                    String.format(Locale.US,
                            "deletePassengerSeatRemarks(): %1$d passenger seats remarks found from %2$s to %3$s to delete",
                            passengerSeatsRemarks.size(), timestamp, end));
            for (IRemarkDriverLogEntry remarkDriverLogEntry : passengerSeatsRemarks)
            {
                deleteDriverLogEntry(remarkDriverLogEntry);
            }
        }
    }

    @Override
    public void createPassengerSeatRemarksFromDutyStatus(IDutyStatusDriverLogEntry dutyStatusLogEntry)
    {
        // get previous status.
        final IDutyStatusDriverLogEntry previousStatus = getPreviousDutyStatus(dutyStatusLogEntry.getTimestamp());
        if(previousStatus == null)
        {
            return;
        }
        
        // A type 5 remark with empty text is created at the entry's time only when the previous
        // status is 0 and isInPassengerSeatOfMovingVehicle does not already report that state at
        // that time, so a second remark is not added while it holds; with no previous status
        // nothing is created.
        if(previousStatus.getDutyStatus() == 0
                && !isInPassengerSeatOfMovingVehicle(dutyStatusLogEntry.getTimestamp()))
        {
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(this, dutyStatusLogEntry.getTimestamp(), 5, "");
        }
    }

    @Override
    public IRemarkDriverLogEntry getLastRemarkAtCertainTime(int remarkType, DTDateTime cutOffTime)
    {
        // Start and end are both cutOffTime with the inclusive query, so only remarks stamped
        // exactly at that time are candidates.
        List<IDriverLogEntry> driverLogEntries = mDriverLogDatabaseManager.getDriverLogEntriesByTypeInclusive(
                                                                45,
                                                                cutOffTime,
                                                                cutOffTime,
                                                                mDriverId);
        return getRemarkEntryByRemark(driverLogEntries, remarkType);
    }
    
    /**
     * Returns the last remark entry with the specified remark type from log entries
     */
    private IRemarkDriverLogEntry getRemarkEntryByRemark(List<IDriverLogEntry> logEntries, int remarkType)
    {
        IRemarkDriverLogEntry lastRemarkEvent = null;
        // Loop through the remark events in reverse order
        for (int i = logEntries.size() - 1; i >= 0; i--)
        {
            // Every entry is cast to a remark entry, so the list passed in must hold only remark
            // entries.
            IRemarkDriverLogEntry remarkEvent = (IRemarkDriverLogEntry) logEntries.get(i);
            if (remarkEvent.getRemarkType() == remarkType)
            {
                lastRemarkEvent = remarkEvent;
                break;
            }
        }
        
        return lastRemarkEvent;
    }

    @Override
    public void revertAcceptedPaperLog()
    {
        // Reads every type 45 entry of this driver with no time bound.
        List<IDriverLogEntry> plmRemarks =
                getDriverLogEntriesByType(45);
        
        for (IDriverLogEntry logEntry : plmRemarks)
        {
            IRemarkDriverLogEntry remarkEvent = (IRemarkDriverLogEntry) logEntry;
            if (remarkEvent.getRemarkType() == 7)
            {
                int subType = remarkEvent.getRemarkSubType();
                // Only type 7 remarks with sub type 103 or 102 that are edits with action 3 are
                // reverted; other remarks are left alone.
                boolean canRevertAcknowldgedPaperLog =
                        subType == 103
                        || subType == 102;
                
                if (logEntry instanceof IDriverLogEntryEdit) 
                {
                    IDriverLogEntryEdit logEdit = (IDriverLogEntryEdit) logEntry;
                    
                    if (logEdit.getEditAction() == 3 && canRevertAcknowldgedPaperLog)
                    {
                        // The original entry takes over the edit's raw id, so the update below
                        // overwrites the edit's row with the original's values in the seven listed
                        // columns; a null original throws here.
                        IDriverLogEntry originalEntry = logEdit.getOriginalEntry();
                        long rawId = logEntry.getDbRawId();
                        originalEntry.setDbRawId(rawId);

                        // Update the changed columns in the original entry that collectively hold the originally logged entry.
                        String[] columns = new String[7];
                        columns[0] = "timestamp";
                        columns[1] = "edit_action";
                        columns[2] = "jurisdiction_code";
                        columns[3] = "geotag";
                        columns[4] = "relay_serial_number";
                        columns[5] = "raw_event";
                        columns[6] = "raw_event_extra";
                        mDriverLogDatabaseManager.updateDriverLogEntry(originalEntry, rawId, columns);
                    }
                }
            }
        }
    }

    @Override
    public boolean isInPaperLogMode()
    {
        boolean isInPLM = false;
        
        // get last paper logs remark entry
        DTDateTime timeLocal = DTDateTime.now();
        IRemarkDriverLogEntry lastPaperLogRemark = getLastPaperLogRemark(timeLocal);
        
        if (lastPaperLogRemark != null)
        {
            // True only when the latest type 7 remark up to now has sub type 100; any other sub
            // type, or no such remark, gives false.
            isInPLM = lastPaperLogRemark.getRemarkSubType() == 100;
        }
        
        return isInPLM;
    }
    
    @Override
    public IRemarkDriverLogEntry getLastPaperLogRemark(DTDateTime timeUtc)
    {
        IRemarkDriverLogEntry lastPaperLogRemark = null;
        
        List<IDriverLogEntry> logEntries = mDriverLogDatabaseManager.getDriverLogEntriesByType(45, timeUtc, mDriverId);
        
        // Scans the remarks up to timeUtc from the end and returns the first type 7 remark found,
        // or null.
        for (int i = logEntries.size() - 1; i >= 0; i--)
        {
            IRemarkDriverLogEntry remarkLogEntry = (IRemarkDriverLogEntry) logEntries.get(i);
            if (remarkLogEntry.getRemarkType() == 7)
            {
                lastPaperLogRemark = remarkLogEntry;
                break;
            }
        }

        return lastPaperLogRemark;
    }

    @Override
    public IRemarkDriverLogEntry getLastNotAcceptedPLMRemark(DTDateTime timeLocal)
    {
        IRemarkDriverLogEntry lastPLMRemark = null;
        
        // get remark log list 
        List<IDriverLogEntry> logEntries = mDriverLogDatabaseManager.getDriverLogEntriesByType(45, timeLocal, mDriverId);
        
        if (logEntries.size() > 0)
        {
            for (int i = logEntries.size() - 1; i >= 0; i--)
            {
                IRemarkDriverLogEntry remarkLogEntry = (IRemarkDriverLogEntry) logEntries.get(i);
                if (remarkLogEntry.getRemarkType() == 7)
                {
                    // check if PLM mode was accepted or not
                    int remarkSubType = remarkLogEntry.getRemarkSubType();
                    // Sub types 100 and 101 qualify; others, such as the 102 and 103 that
                    // revertAcceptedPaperLog handles, are passed over and the scan continues to
                    // older remarks.
                    if (remarkSubType == 100
                        || remarkSubType == 101)
                    {
                        lastPLMRemark = remarkLogEntry;
                        break;
                    }
                }
            }
        }
        
        return lastPLMRemark;
    }

    @Override
    public boolean isStartWithPLMEnd(DTDateTime timeLocal, boolean getOriginalPlmInfo)
    {
        boolean isPLMEndAccepted = false;
        
        // getFirstPLMRemark is called with false, so the remark is judged as stored, and true is
        // returned only when the first type 7 remark after timeLocal has sub type 101.
        IRemarkDriverLogEntry remarkLogEntry = getFirstPLMRemark(timeLocal, false);
        
        if (remarkLogEntry != null)
        {
            isPLMEndAccepted = remarkLogEntry.getRemarkSubType() == 101;
        }
        
        return isPLMEndAccepted;
    }

    @Override
    public IRemarkDriverLogEntry getFirstPLMRemark(DTDateTime cutOffTime, boolean getOriginalPlmInfo)
    {
        List<IDriverLogEntry> logEntries = getDriverLogEntriesAfterCertainTime(45, cutOffTime);
        
        if (logEntries.size() > 0)
        {
            for (int i = 0; i < logEntries.size(); i++)
            {
                IRemarkDriverLogEntry remarkLogEntry = null;
                IDriverLogEntry entry = logEntries.get(i);
                // With getOriginalPlmInfo set, an edited remark is judged by its original entry,
                // falling back to the entry itself when there is none; the first type 7 remark in
                // list order after cutOffTime is returned.
                if (getOriginalPlmInfo && entry instanceof IDriverLogEntryEdit)
                {
                    IDriverLogEntryEdit driverLogEdit = (IDriverLogEntryEdit) entry;
                    // get original entry
                    IDriverLogEntry originalEntry = driverLogEdit.getOriginalEntry();
                    remarkLogEntry = (IRemarkDriverLogEntry) (originalEntry != null ? originalEntry : entry);
                }
                else
                {
                    remarkLogEntry = (IRemarkDriverLogEntry) entry;
                }
                
                if (remarkLogEntry.getRemarkType() == 7)
                {
                    return remarkLogEntry;
                }
            }
        }
        
        return null;
    }

    @Override
    public Tuple<Boolean, Integer> isAndWhenEnabledToSwitchRule(IHosRule.RuleTypes ruleType)
    {
        final IRuleChangeDriverLogEntry lastHosRulesEvent = getLastHosRulesEvent();

        ModHOSRules hosRules = mConfig.getHosRules();
        IRuleChangeDriverLogEntry lastRuleChangeDriverLogEntry = lastHosRulesEvent;

        // Starts from a 7-day time frame and enabled; the loop walks rule changes from newest to
        // oldest until it meets a rule of the requested type or runs out.
        int timeFrameDays = 7;
        boolean enabled = true;
        boolean firstRecord = true;

        // With no rule change on record the loop never runs and the result is enabled with 7 days.
        while (lastRuleChangeDriverLogEntry != null)
        {
            IHosRule currentHosRule = hosRules.getRule(lastRuleChangeDriverLogEntry.getNewRuleId());

            if (currentHosRule == null || currentHosRule.getRuleType() != ruleType)
            {
                if (currentHosRule != null && firstRecord)
                {
                    // The time frame comes only from the newest rule, in whole days: 604800
                    // seconds gives 7, 691200 gives 8, and any remainder is dropped by integer
                    // division.
                    timeFrameDays = currentHosRule.getLongOnDutyTimeFrameSeconds() / 86400;
                }

                firstRecord = false;

                DTDateTime currentRuleChangeTime = lastRuleChangeDriverLogEntry.getTimestamp();   // UTC
                // Switching becomes allowed at the rule change's local day start, at the driver's
                // day-start hour, plus the time frame, converted back to UTC; a change on day D
                // with a 7-day frame enables it from the start of day D+7.
                DTDateTime ruleChangeEffectiveStartOfDay =
                    DTUtils.toLocal(currentRuleChangeTime).getDayStart(getDayStartHour()).getDateOffsetByDays(timeFrameDays);
                ruleChangeEffectiveStartOfDay = DTUtils.fromLocal(ruleChangeEffectiveStartOfDay);

                // Each older non-matching change overwrites enabled, so the value left is the one
                // computed for the oldest change visited before a matching rule or the end of
                // history.
                enabled = DTDateTime.now().isGreaterEq(ruleChangeEffectiveStartOfDay);

                lastRuleChangeDriverLogEntry = getLastRuleChangeDriverLogEntryBeforeTime(currentRuleChangeTime);
            }
            else
            {
                lastRuleChangeDriverLogEntry = null;
                // If the newest rule already has the requested type, switching is reported as not
                // enabled; a match further back only stops the walk.
                if (firstRecord == true)
                {
                    enabled = false; // already matching the required rule type
                }
            }
        }

        return new Tuple<Boolean, Integer>(enabled, timeFrameDays);
    }

    /**
     * finds the last shipping info log entry between the previous mobile day and the current mobile day start.
     */
    private List<IShipperInfoDriverLogEntry> getRetainedShippingInfo(DTDateTime currentDateTimeUtc)
    {
        final List<IShipperInfoDriverLogEntry> retainedShippingInfo = new ArrayList<IShipperInfoDriverLogEntry>();

        // Anchored on the latest type 40 entry before the given time; with none found the list
        // stays empty.
        final IDriverLogEntry mostRecentLoginLog = 
                getLastDriverLogEntryBeforeCertainTime(
                                                40,
                                                currentDateTimeUtc);

        if (mostRecentLoginLog != null)
        {
            // A null timestamp on that entry is replaced with now before the day comparison.
            DTDateTime mostRecentLoginTimestamp = 
                                                    mostRecentLoginLog.getTimestamp() != null ? 
                                                            mostRecentLoginLog.getTimestamp() :
                                                            DTDateTime.now();
            
            final DTDateTime currentDateTimeLocal = DTUtils.toLocal(currentDateTimeUtc);
            final DTDateTime latestLoginLogLocal = DTUtils.toLocal(mostRecentLoginTimestamp);
            // Shipping info is carried over only when that entry fell on an earlier mobile day,
            // judged at the driver's day-start hour; a same-day entry returns an empty list.
            if (!latestLoginLogLocal.isSameDate(currentDateTimeLocal, getDayStartHour()))
            {
                // get current mobile day start time in local and convert it to UTC time. All DB time is UTC and DateTime.isLess does not do conversions.
                final DTDateTime currentMobileDayStart = DTUtils.fromLocal(currentDateTimeLocal.getDayStart(getDayStartHour()));
                final DTDateTime previousMobileDayStart = DTUtils.fromLocal(currentDateTimeLocal.getDayStart(
                                                                                                             getDayStartHour())
                        .getDateOffsetByDays(-1));
                // The search starts at the later of the previous mobile day's start and that
                // entry's time and ends at the current mobile day's start; with day start 06:00,
                // now 10:00 and the entry at 20:00 yesterday, the window is yesterday 20:00 to
                // today 06:00.
                final DTDateTime startTime = previousMobileDayStart.isLess(mostRecentLoginTimestamp) ? 
                        mostRecentLoginTimestamp :
                            previousMobileDayStart;

                List<IDriverLogEntry> driverLosEntries =
                                                        getDriverLogEntriesBetweenTimes
                                                                    (
                                                                     42,
                                                                     startTime,
                                                                     currentMobileDayStart);

                // Only the last type 42 entry in that window is kept.
                final int lastRecordIndex = driverLosEntries.size() - 1;
                if (lastRecordIndex >= 0)
                {
                    // return the last shipping info
                    retainedShippingInfo.add((IShipperInfoDriverLogEntry) driverLosEntries.get(lastRecordIndex));
                }
            }
        }

        return retainedShippingInfo;
    }

    @Override
    public List<IShipperInfoDriverLogEntry> getRetainedShippingDriverLogEntries()
    {
        final List<IShipperInfoDriverLogEntry> shippingInfoList = 
                                                                getRetainedShippingInfo(DTDateTime.now());
        final boolean isTripAppEnabled = mConfig.getSettingModule().isTripAppEnabled();
        List<IShipperInfoDriverLogEntry> returnList = new ArrayList<IShipperInfoDriverLogEntry>();
        
        for(IShipperInfoDriverLogEntry log : shippingInfoList)
        {
            // With the trip app enabled, entries of shipping type 2 are dropped from the retained
            // list; every other entry passes through.
            if(log.getShippingType() == 2 && isTripAppEnabled)
            {
                continue;
            }
            returnList.add(log);
        }
        
        return returnList;
    }

    @Override
    public boolean isDutyStatusChangedBetweenTimesInclusive(int dutyStatusType, DTDateTime startTime, DTDateTime endTime)
    {
        boolean dutyStatusChanged = false;
        Integer[] eventTypes = { 41 };
        // Inclusive variant: a type 41 entry stamped exactly at startTime or endTime with the
        // given status counts, while isDutyStatusChangedBetweenTimes uses the plain range query.
        List<IDriverLogEntry> entries = mDriverLogDatabaseManager.getDriverLogEntriesByTypeInclusive(eventTypes,
                                                                                                     startTime,
                                                                                                     endTime,
                                                                                                     mDriverId);
        for(IDriverLogEntry entry : entries)
        {
            int newDutyStatus = ((IDutyStatusDriverLogEntry)entry).getDutyStatus();
            if(newDutyStatus == dutyStatusType)
            {
                dutyStatusChanged = true;
                break;
            }
        }
        return dutyStatusChanged;
    }
    
    @Override
    public boolean isDutyStatusChangedBetweenTimes(int dutyStatusType, DTDateTime startTime, DTDateTime endTime)
    {
        boolean dutyStatusChanged = false;
        Integer[] eventTypes = { 41 };
        List<IDriverLogEntry> entries = mDriverLogDatabaseManager.getDriverLogEntriesByType(eventTypes,
                                                                                            startTime,
                                                                                            endTime,
                                                                                            mDriverId);
        for (IDriverLogEntry entry : entries)
        {
            int newDutyStatus = ((IDutyStatusDriverLogEntry) entry).getDutyStatus();
            if (newDutyStatus == dutyStatusType)
            {
                dutyStatusChanged = true;
                break;
            }
        }
        return dutyStatusChanged;
    }

    @Override
    public boolean isDriverLoggedInBetweenTimes(DTDateTime startTime, DTDateTime endTime)
    {
        Integer[] eventTypes = { 40 };
        List<IDriverLogEntry> entries = mDriverLogDatabaseManager.getDriverLogEntriesByType(eventTypes,
                                                                                            startTime,
                                                                                            endTime,
                                                                                            mDriverId);
        // This returns true when there is at least one login entry in the range.
        return entries.size() > 0;
    }

    
    @Override
    public IVehicleAssociationDriverLogEntry getVehicleAssociationEventBeforeCertainTime(DTDateTime referenceTimeUtc)
    {
        // Before-or-equal lookup with no earliest-valid bound; the cast is applied only to a
        // non-null result.
        IDriverLogEntry logEntry = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeOrEqualsCertainTime(62,
                                                                                                            referenceTimeUtc,
                                                                                                            mDriverId);
        if (logEntry == null)
        {
            return null;
        }
        else
        {
            return (IVehicleAssociationDriverLogEntry) logEntry;
        }
    }
    
    @Override
    public IEldLoginLogoutDriverLogEntry getEldLoginLogoutEventBeforeCertainTime(DTDateTime referenceTimeUtc)
    {
        IDriverLogEntry logEntry = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeOrEqualsCertainTime(64,
                                                                                                            referenceTimeUtc,
                                                                                                            mDriverId);
        if (logEntry == null)
        {
            return null;
        }
        else
        {
            return (IEldLoginLogoutDriverLogEntry) logEntry;
        }
    }
    
    @Override
    public IVehicleAssociationDriverLogEntry getLastVehicleAssociationEvent()
    {
        IDriverLogEntry logEntry = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeOrEqualsCertainTime(62,
                                                                                                            DTDateTime.now(),
                                                                                                            mDriverId);
        if (logEntry == null)
        {
            return null;
        }
        else
        {
            return (IVehicleAssociationDriverLogEntry) logEntry;
        }
    }


    @Override
    public boolean isCurrentRuleSwitchFromStateRule()
    {
        boolean rc = false;
        IRuleChangeDriverLogEntry lastHosRulesEvent = getLastHosRulesEvent();

        if (lastHosRulesEvent != null)
        {
            DTDateTime currentRuleChangeTime = lastHosRulesEvent.getTimestamp(); // UTC
            // The previous rule change is looked up at or before one second earlier than the
            // latest change's time, so the latest change itself is excluded; a null timestamp
            // skips the lookup and the result is false.
            IRuleChangeDriverLogEntry previousHosRulesEvent = currentRuleChangeTime != null ? 
                    getLastRuleChangeDriverLogEntryBeforeOrEqualsTime(currentRuleChangeTime.getDateOffsetBySeconds(-1)) : null;

            if (previousHosRulesEvent != null)
            {
                int previousRuleId = previousHosRulesEvent.getNewRuleId();

                ModHOSRules hosRules = mConfig.getHosRules();
                final IHosRule previousHosRule = hosRules.checkRule(previousRuleId);

                // A null rule from checkRule, or one that is not a state rule, leaves the result
                // false.
                if ((previousHosRule != null) && (previousHosRule.isStateRule()))
                {
                    rc = true;
                }
            }
        }

        return rc;
    }

    @Override
    public boolean checkRemarkAfterSpecifiedTime(DTDateTime logTime, int remarkType)
    {
        boolean hasPassenger = false;
        List<IDriverLogEntry> entries = getDriverLogEntriesAfterCertainTime(
                                                                            45,
                                                                            logTime);
        if (entries.size() > 0)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                // Every type 45 entry after logTime is cast to a remark entry, and the first whose
                // remark type equals the argument returns true, whatever type is asked for.
                IRemarkDriverLogEntry remarkEvent = (IRemarkDriverLogEntry) entries.get(i);
                if (remarkEvent.getRemarkType() == remarkType)
                {
                    hasPassenger = true;
                    break;
                }
            }
        }
        return hasPassenger;
    }
    
    @Override
    public IInspectionDriverLogEntry getInspectionDriverLogEntryAtCertainTime(DTDateTime date)
    {
        // Returns the first type 71 entry stamped exactly at date, cast to an inspection entry, or
        // null.
        List<IDriverLogEntry> entries = mDriverLogDatabaseManager.getDriverLogEntriesAtCertainTime(
                                                                                                    mDriverId,
                                                                                                    71,
                                                                                                    date);

        if (!entries.isEmpty())
        {
            return (IInspectionDriverLogEntry)entries.get(0);
        }

        return null;
    }

    @Override
    public boolean isNeedRestBreakRemark(DTDateTime currentDateTimeUtc)
    {
        final Integer[] eventTypes = { 41, 46 };
        // Takes whichever type 41 or type 46 entry is latest before the time; only a type 46 entry
        // goes further, so any duty status change after the last rule change gives false.
        IDriverLogEntry event = getLastDriverLogEntry(eventTypes, currentDateTimeUtc);
        boolean needRestBreakPer11050 = false;

        if (event != null && event.getEventType() == 46)
        {
            RuleChangeDriverLogEntry ruleEvent = (RuleChangeDriverLogEntry) event;

            final IHosRule preRule = mConfig.getHosRules().getRule(ruleEvent.getPreRuleId());
            // Applies only when the rule in force before the change was a short-haul rule; an
            // unknown previous rule gives false.
            if (preRule != null && preRule.isShortHaulRule())
            {
                // rule change from short haul to other rule set
                final HOSRulesResults hosRulesResultsForTime =
                    HOSApplication.getInstance().calculateHosRulesResultForCertainTime(this, currentDateTimeUtc);

                final IHosRule newRule = mConfig.getHosRules().getRule(ruleEvent.getNewRuleId());
                if (hosRulesResultsForTime != null && newRule != null)
                {
                    final int toBreakTimeSecs = newRule.getMaxTimeBeforeBreakRequiredSeconds();
                    // True when the seconds since the last break exceed the new rule's limit,
                    // strictly: with a 28800-second limit, 28800 seconds gives false and 28801
                    // gives true; a limit of 0 or less disables the check.
                    if (toBreakTimeSecs > 0 && hosRulesResultsForTime.getSecondsSinceLastBreak() > toBreakTimeSecs)
                    {
                        needRestBreakPer11050 = true;
                    }
                }
            }
        }

        return needRestBreakPer11050;
    }

    @Override
    public boolean isDriverEldLoggedIn(DTDateTime timeUtc)
    {
        boolean isDriverEldLoggedIn = false;

        // The latest type 64 entry at or before timeUtc, without the earliest-valid bound; event
        // code 1 gives true, and any other code or no entry gives false.
        IDriverLogEntry logEntry = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeOrEqualsCertainTime(64, timeUtc, mDriverId);

        if( logEntry != null )
        {
            IEldLoginLogoutDriverLogEntry eldLoginLogoutEvent = (IEldLoginLogoutDriverLogEntry) logEntry;
            int eventCode = eldLoginLogoutEvent.getEventCode();
            DTDateTime eventTimestamp = eldLoginLogoutEvent.getTimestamp();
            Logger.get().d(LOG_TAG, 
                    String.format(Locale.US, "isDriverEldLoggedIn(): ELD_LOGIN_LOGOUT event code: %1$d found at: %2$s", eventCode, (eventTimestamp != null ? eventTimestamp.toUniversalString() : "null")));
            if( eventCode == 1 )
            {
                isDriverEldLoggedIn = true;
            }
        }
        
        Logger.get().d(LOG_TAG, 
                           String.format(Locale.US, "isDriverEldLoggedIn(): returning %1$b for driver: %2$s, timestamp=%3$s",
                                         isDriverEldLoggedIn, mDriverId, (timeUtc != null ? timeUtc.toUniversalString() : "null")));

        return isDriverEldLoggedIn;
    }
    
    @Override
    public boolean isDriverInAssociationPeriod(DTDateTime timeUtc)
    {
        boolean isDriverInAssociationPeriod = false;

        IDriverLogEntry associationEvent = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeOrEqualsCertainTime(62, timeUtc, mDriverId);

        // instanceof is false for null as well, so a missing entry and one of another class both
        // take the logging branch and give false.
        if( associationEvent instanceof IVehicleAssociationDriverLogEntry == false )
        {
            Logger.get().d(LOG_TAG, "isDriverInAssociationPeriod(): no VEHICLE_ASSOCIATION driver log entry was found");
        }
        else
        {
            IVehicleAssociationDriverLogEntry vehicleAssociationEvent = (IVehicleAssociationDriverLogEntry) associationEvent;
            int eventCode = vehicleAssociationEvent.getVehicleAssociationType();
            long serialNumber = vehicleAssociationEvent.getSerialNumber();
            DTDateTime eventTimestamp = vehicleAssociationEvent.getTimestamp();
            Logger.get().d(LOG_TAG, 
                    String.format(Locale.US, "isDriverInAssociationPeriod(): VEHICLE_ASSOCIATION event code: %1$d found at: %2$s, for vehicle serial number: %3$d", 
                                  eventCode, (eventTimestamp != null ? eventTimestamp.toUniversalString() : "null"), serialNumber));
            // Association type 1 gives true; the serial number is only written to the debug log.
            if( eventCode == 1 )
            {
                isDriverInAssociationPeriod = true;
            }
        }
        
        Logger.get().d(LOG_TAG, 
                           String.format(Locale.US, "isDriverInAssociationPeriod(): returning %1$b for driver: %2$s, timestamp=%3$s",
                                         isDriverInAssociationPeriod, mDriverId, (timeUtc != null ? timeUtc.toUniversalString() : "null")));

        return isDriverInAssociationPeriod;
    }
    
    @Override
    public void isDriverEldLoggedIn(long driverSid, DTDateTime timeUtc)
    {
        // Writes debug output about the latest type 64 entry at or before timeUtc and returns
        // nothing.
        IDriverLogEntry loginLogoutEvent = mDriverLogDatabaseManager.getLastDriverLogEntryBeforeOrEqualsCertainTime(64, timeUtc, mDriverId);

        if( loginLogoutEvent == null )
        {
            Logger.get().d(LOG_TAG, "isDriverEldLoggedIn(): no ELD_LOGIN_LOGOUT driver log entry was found");
        }
        else
        {
            IEldLoginLogoutDriverLogEntry eldLoginLogoutEvent = (IEldLoginLogoutDriverLogEntry) loginLogoutEvent;
            int eventCode = eldLoginLogoutEvent.getEventCode();
            long serialNumber = eldLoginLogoutEvent.getSerialNumber();
            DTDateTime eventTimestamp = eldLoginLogoutEvent.getTimestamp();
            Logger.get().d(LOG_TAG, 
                    String.format(Locale.US, "isDriverEldLoggedIn(): ELD_LOGIN_LOGOUT event code: %1$d found at: %2$s, for vehicle serial number: %3$d", 
                                  eventCode, (eventTimestamp != null ? eventTimestamp.toUniversalString() : "null"), serialNumber));
        }
    }

    @Override
    public int getDayStartHour() 
    {
        return mDayStartHour;
    }

    @Override
    public List<IDiagnosticMalfunctionDriverLogEntry> getDiagnosticMalfunctionDriverLogEntries(int diagnosticMalfunctionType,
                                                                                               DTDateTime startTime,
                                                                                               DTDateTime endTime)
    {
        return mDriverLogDatabaseManager.getDiagnosticMalfunctionDriverLogEntries(
                                                                          diagnosticMalfunctionType,
                                                                          startTime,
                                                                          endTime,
                                                                          mDriverId);
    }

    @Override
    public void removeAgedDriverLogEntries()
    {
        // Rows older than the day start 24 days back, one day beyond the 23-day earliest-valid
        // bound, are handed to the manager for removal; no driver id is passed.
        DTDateTime removalTime = DTUtils.getDayStartInUtc(DTDateTime.now(),
                                                      -24,
                                                      getDayStartHour());
        mDriverLogDatabaseManager.removeAgedDriverLogEntries(removalTime);
    }

    @Override
    public IInspectionDriverLogEntry getFirstTrailerInspectionEntryAfterCertainTime(final String trailerId,
                                                                              final DTDateTime startDateTime)
    {
        // An empty trailer id returns null before any query; otherwise the first inspection the
        // manager returns for this driver and trailer after startDateTime is the result.
        if(StringUtils.isEmpty(trailerId))
        {
            return null;
        }

        final List<IInspectionDriverLogEntry> allTrailerinspections = mDriverLogDatabaseManager
                .getTrailerInspectionDriverLogEntriesAfterCertainTime(mDriverId, trailerId, startDateTime);

        if(allTrailerinspections.size() > 0)
        {
            return allTrailerinspections.get(0);
        }

        return null;
    }

    @Override
    public boolean deleteDriverLogEntry(IDriverLogEntry driverlog)
    {
        // check if this is a driverLogEntryEdit or not
        if (!(driverlog instanceof IDriverLogEntryEdit))
        {
            return false;
        }

        // a work time extension driver log entry that is still unsent is removed from the DB directly
        if (driverlog instanceof IWorkTimeExtDriverLogEntry
            && mDriverLogDatabaseManager.deleteUnsentDriverLogEntry(driverlog.getDbRawId(),
                                                                    1) == true)
        {
            // Reached when a work time extension entry was still unsent and the manager removed it
            // with 1 as its second argument; otherwise, or for other entry kinds, a deletion row
            // is written below instead.
            Logger.get()
                  .d(LOG_TAG,
                         "deleteDriverLogEntry(): Original work time extension entry removed from DB");
            return true;
        }

        // The clone keeps the caller's object unchanged; only the copy receives edit action 2,
        // record status 3, the current time and the driver SID.
        IDriverLogEntry driverLogEntry = driverlog.clone();

        // update audit info
        IDriverLogEntryEdit driverLogEntryEditEntries = (IDriverLogEntryEdit) driverLogEntry;
        driverLogEntryEditEntries.setEditAction(2);
        driverLogEntryEditEntries.setRecordStatus(3);
        driverLogEntryEditEntries.setEditedTime(DTDateTime.now());
        driverLogEntryEditEntries.setEditedBySid(getDriverSid());

        // Write to the database and if we failed, bail with the status
        if (addDriverLogEntry(driverLogEntry, 4) == -1)
        {
            // -1 means addDriverLogEntry rejected the copy, for example for a missing timestamp,
            // and the mobile edit table is then not refreshed.
            return false;
        }

        // update the mobile edit table
        updateMobileEditedDriverLogEntries();

        return true;
    }

    @Override
    public boolean editDriverLogEntry(IDriverLogEntry driverLogEntry)
    {
        // check if this is an driverLogEntryEdit or not
        if (!(driverLogEntry instanceof IDriverLogEntryEdit))
        {
            return false;
        }
        // Cloned before the audit fields are set, so the caller's entry keeps its old edit action
        // and status while the copy is written as a new row with store type 4.
        driverLogEntry = driverLogEntry.clone();

        // update audit info
        IDriverLogEntryEdit driverLogEntryEditEntries = (IDriverLogEntryEdit) driverLogEntry;

        // the driver's changes are recorded as edited events
        driverLogEntryEditEntries.setEditedTime(DTDateTime.now());
        // Action 3 with record status 3 is the combination getOriginalDriverLogEntryType reports
        // as 1 and getOriginalDriverLogEntry resolves back to the status-1 row sharing the UUID.
        driverLogEntryEditEntries.setEditAction(3);
        driverLogEntryEditEntries.setEditedBySid(getDriverSid());
        driverLogEntryEditEntries.setRecordStatus(3);

        // Write to the database and if we failed, bail with the status
        if (addDriverLogEntry(driverLogEntry, 4) == -1)
        {
            return false;
        }

        // update the mobile edit table
        updateMobileEditedDriverLogEntries();

        return true;
    }

    @Override
    public IDriverLogEntry getLastLogInEventBeforeACertainTime(DTDateTime time, final String driverId)
    {

        // Type 40 entries for the given driver id with no lower bound, up to time, passing 2 for
        // disposition and a limit of 1; the first element, or null when empty, is returned.
        final List<IDriverLogEntry> entries =
                mDriverLogDatabaseManager
                        .getDriverLogEntries(new Integer[] { 40 },
                                             driverId,
                                             null,
                                             time,
                                             2,
                                             false,
                                             false,
                                             1);

        return entries.isEmpty() ? null : entries.get(0);

    }

    @Override
    public boolean editDriverLogEntryComment(IDriverLogEntry dutyChangeDriverLogEntry, String newComment, boolean isCommentOne)
    {
        // Unlike editDriverLogEntry this changes the caller's own entry in place, with no clone,
        // and advances its record sequence; the cast throws for an entry that does not implement
        // the duty status edit interface.
        IDutyStatusDriverLogEntryEdit dutyStatusEdit = (IDutyStatusDriverLogEntryEdit) dutyChangeDriverLogEntry;

        if (isCommentOne == true)
        {
            // edit comment 1
            dutyStatusEdit.setDutyStatusChangeCommentOne(newComment);
        }
        else
        {
            // edit comment 2
            dutyStatusEdit.setDutyStatusChangeCommentTwo(newComment);
        }
        dutyStatusEdit.setEditAction(3);
        dutyStatusEdit.setRecordStatus(3);
        dutyStatusEdit.setEditedTime(DTDateTime.now());
        dutyStatusEdit.nextRecordSequence();

        // The same changed object is written as a new row with store type 4, and the mobile edit
        // table is refreshed only when that write succeeds.
        if (addDriverLogEntry(dutyChangeDriverLogEntry, 4) != -1)
        {
            // update the mobile edit table
            updateMobileEditedDriverLogEntries();

            // Return success
            return true;
        }

        // Error. Return failure
        return false;
    }
    
    @Override
    public List<String> getVehiclesUsedList()
    {
        final List<IEldData> eldDataList = new ArrayList<IEldData>();
        List<IDriverLogEntry> driverLogEntries = new ArrayList<IDriverLogEntry>();
        
        final Integer[] entryTypes = new Integer[]
        {
                41, 49, 64, 65, 66, 67, 68, 47, 105, 106, 69
        };
        // The look-back defaults to 7 days and is replaced by the log display days of the current
        // HOS rule when that rule is found in the configured set.
        int daysForLogs = 7;
        int lastRuleId = getLastHosRuleId();
        final IHosRule hosRule = mConfig.getHosRules().getRule(lastRuleId);
        if (hosRule != null)
        {
            daysForLogs = hosRule.getLogDisplayDays();
        }
        
        final DTDateTime nowTime = DTDateTime.now();
        // Runs from the day start daysForLogs back, at the driver's day-start hour, up to now.
        final DTDateTime rangeStart = DTUtils.getDayStartInUtc(nowTime, -daysForLogs, mDayStartHour);
        LinkedHashMap<String, CarrierMotorVehicle> vehiclesSeen = new LinkedHashMap<>();
        
        // get map of vehicle ids to vins
        Map<String, String> vehiclesUsed = SessionCacheManager.getInstance().getVehiclesUsed(mDriverId);
        List<String> eldDataVehicleIds = new ArrayList<String>();
        final Fleet fleet = Fleet.getInstance();
        
        // collect the ELD related entries of the log display range
        driverLogEntries.addAll(getDriverLogEntriesBetweenTimes(entryTypes, rangeStart, nowTime, -1, true));
        
        // Every returned entry is cast to IEldData, so each listed entry type must implement it.
        for (IDriverLogEntry entry : driverLogEntries)
        {
            eldDataList.add((IEldData) entry);
        }
        
        for (IEldData eldEntry : eldDataList)
        {
            String eldVin = eldEntry.getEldVehicleId();
            // Each vehicle id is kept once, in first-seen order. A VIN from the session cache is
            // preferred and the fleet's tractor record is the fallback; an id found in neither is
            // not recorded, so later entries with it are looked up again.
            if (StringUtils.hasContent(eldVin) && vehiclesSeen.containsKey(eldVin) == false)
            {
                // get VIN from vehicle id
                if (vehiclesUsed.containsKey(eldVin) == true)
                {
                    // VIN found
                    String vin = vehiclesUsed.get(eldVin);
                    CarrierMotorVehicle carrierVehicle = new CarrierMotorVehicle(eldVin, vin);
                    vehiclesSeen.put(eldVin, carrierVehicle);
                    
                    // keep track of VIN
                    eldDataVehicleIds.add(eldVin);
                }
                else
                {
                    // VIN not found in sessionCache, get vin from the inspect data.
                    Tractor tractor = fleet.getTractorByVehicleId(eldVin);
                    if (tractor != null)
                    {
                        // VIN found
                        String vin = tractor.getVin();
                        CarrierMotorVehicle carrierVehicle = new CarrierMotorVehicle(eldVin, vin);
                        vehiclesSeen.put(eldVin, carrierVehicle);
                        
                        // keep track of VIN
                        eldDataVehicleIds.add(eldVin);
                    }
                }
            }
        }
        
        // Only the vehicle ids are returned; the vehiclesSeen map is used here only to skip ids
        // already handled.
        return eldDataVehicleIds;
    }
    
    @Override
    public IOperatingZoneChangeDriverLogEntry getLastCanadaOperatingZoneChange()
    {
        IOperatingZoneChangeDriverLogEntry lastCanadaOperatingZoneChange = null;
        List<IDriverLogEntry> logEntries = mDriverLogDatabaseManager.getDriverLogEntriesByType(106, mDriverId);
        // Scans all type 106 entries of this driver from the end and takes the first whose new
        // zone is either Canadian zone; no time bound applies.
        for(int i = logEntries.size() -1; i >= 0; i--){
            IOperatingZoneChangeDriverLogEntry ozLogEntry = (IOperatingZoneChangeDriverLogEntry)logEntries.get(i);
            OperatingZone operatingZone = ozLogEntry.getNewOperatingZone();
            int operatingZoneId = operatingZone.getValue();
            if(operatingZoneId == OperatingZone.CANADA_SOUTH.getValue() ||
                    operatingZoneId == OperatingZone.CANADA_NORTH.getValue()){
                lastCanadaOperatingZoneChange = ozLogEntry;
                break;
            }
        }

        return lastCanadaOperatingZoneChange;
    }

    @Override
    public int getLastCanadaOperatingZoneId()
    {
        // -1 means no Canadian zone change exists for this driver.
        int canadianOperatingZoneId = -1;
        IOperatingZoneChangeDriverLogEntry ozLogEntry = getLastCanadaOperatingZoneChange();
        if(ozLogEntry!= null){
            canadianOperatingZoneId = ozLogEntry.getNewOperatingZone().getValue();
        }

        return canadianOperatingZoneId;
    }
    
    @Override
    public int getLastCanadaFederalRuleId()
    {
        int ruleId = -1;
        
        // look for most recent rule change event
        IRuleChangeDriverLogEntry lastRuleChange = getLastRuleChangeDriverLogEntryBeforeTime(null);
        // Starts from a lookup with a null reference time, then steps back one rule change at a
        // time until a Canadian federal rule is found or no older change exists.
        boolean ruleFound = false;
        while (lastRuleChange != null && !ruleFound)
        {
            // a rule was found, determine if it's a Canadian federal rule
            int ruleChangeId = lastRuleChange.getNewRuleId();
            // A change qualifies only if its rule is a Canadian federal rule and the operating
            // zone in force at the change's own timestamp is a Canadian zone.
            ruleId = checkCanadianRule(ruleChangeId, lastRuleChange.getTimestamp());
            ruleFound = ruleId != -1;
            
            if (!ruleFound)
            {
                // next check before current time
                lastRuleChange = getLastRuleChangeDriverLogEntryBeforeTime(lastRuleChange.getTimestamp());
            }
        }
        
        if (!ruleFound)
        {
            // no rule change found, check if default rule is a Canadian one
            int preHosRuleId = mConfig.getHosModule(mDriverId).getPreHOSRuleId();
            // With no qualifying change, the driver's configured pre-HOS rule is tested against
            // the zone in force at the earliest-valid bound.
            int checkRuleId = checkCanadianRule(preHosRuleId, mEarliestValidDriverLogTimeInUtc);
            if (checkRuleId != -1)
            {
                // default pre hos rule is a Canadian federal rule
                ruleId = checkRuleId;
            }
        }
        
        return ruleId;
    }
    
    private int checkCanadianRule(int ruleId, DTDateTime eventTime)
    {
        int federalRuleId = -1;
        // Reads the rule set from Config.getInstance() rather than from mConfig; -1 is returned
        // when the rule is unknown, not a Canadian federal rule, or the zone at eventTime is not
        // Canadian.
        final IHosRule hosRule = Config.getInstance().getHosRules().checkRule(ruleId);
        if (hosRule != null && hosRule.isCanadianFederalRule())
        {
            OperatingZone zone = getLastOperatingZoneByTime(eventTime);
            if (zone == OperatingZone.CANADA_NORTH || zone == OperatingZone.CANADA_SOUTH)
            {
                federalRuleId = hosRule.getRuleId();
            }
        }
        
        return federalRuleId;
    }

    @Override
    public boolean isEngineOffAfterEldLogin()
    {
        IEngineOnOffDataLogEntry lastEngineOnOffDriverLogEntry = getLastEngineOnOffDriverLogEntryWhileInEldLogin();
        
        // True only when the first engine entry found after the most recent ELD login reports
        // engine off; no login, a latest type 64 entry that is not a login, or no later engine
        // entry gives false.
        return lastEngineOnOffDriverLogEntry != null && !lastEngineOnOffDriverLogEntry.isEngineOn();
    }

    @Override
    public boolean isDutyStatusManualDrivingFromEngineOff(IDriverLogEntry logEntry)
    {
        boolean isManualDriving = false;
        
        if( !(logEntry instanceof IDutyStatusDriverLogEntry) )
        {
            return isManualDriving;
        }
        
        IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry)logEntry;
        
        IEngineOnOffDataLogEntry lastEngineOffDriverLogEntry = getLastEngineOffDriverLogEntry();
        
        // A manual (not auto-changed) status 2 entry counts only when its timestamp equals the
        // latest engine-off entry's timestamp exactly; a one-second difference gives false.
        if( lastEngineOffDriverLogEntry != null && lastEngineOffDriverLogEntry.getTimestamp() != null && !dutyStatus.isAutoChanged() 
                && dutyStatus.getDutyStatus() == 2)
        {
            isManualDriving = lastEngineOffDriverLogEntry.getTimestamp().equals(logEntry.getTimestamp());
        }
        
        return isManualDriving;
    }
    
    private IEngineOnOffDataLogEntry getLastEngineOnOffDriverLogEntryWhileInEldLogin()
    {
        IEngineOnOffDataLogEntry engineOnOffDataLogEntry = null;
        DTDateTime now = DTDateTime.now();
        IEldLoginLogoutDriverLogEntry eldLoginLogoutEvent = getEldLoginLogoutEventBeforeCertainTime(now);
        
        // Returns the first entry, in the order getEnginePowerCycleEntriesDesc returns them, whose
        // timestamp is strictly after the login's; a login without a timestamp, or a latest type
        // 64 entry that is not a login, gives null.
        if( eldLoginLogoutEvent != null && eldLoginLogoutEvent.isEldLogin()
                && eldLoginLogoutEvent.getTimestamp() != null )
        {
            List<IDriverLogEntry> engineEvents = getEnginePowerCycleEntriesDesc();
            
            for(IDriverLogEntry engineEvent : engineEvents)
            {
                if( engineEvent.getTimestamp() != null && 
                        engineEvent.getTimestamp().isGreater(eldLoginLogoutEvent.getTimestamp()) )
                {
                    engineOnOffDataLogEntry = (IEngineOnOffDataLogEntry)engineEvent;
                    break;
                }
            }
        }
        
        return engineOnOffDataLogEntry;
    }
    
    @Override
    public boolean isDutyStatusEventSubsequentFromManualDrive( IDriverLogEntry driverLogEntry )
    {
        boolean isSubsequentDutyStatusEntry = false;
        IEngineOnOffDataLogEntry lastEngineOffDriverLogEntry = getLastEngineOffDriverLogEntry();
        IDutyStatusDriverLogEntry lastDutyStatus = (IDutyStatusDriverLogEntry) getLastDriverLogEntry(41);
        
        
        
        // Requires a latest engine-off entry and a latest type 41 entry, both with timestamps, the
        // duty status manual and equal to 2, and the two timestamps equal; the given entry must
        // then not be earlier than that duty status.
        if (lastEngineOffDriverLogEntry != null
                && lastEngineOffDriverLogEntry.getTimestamp() != null 
                && lastDutyStatus != null
                && lastDutyStatus.getTimestamp() != null
                && !lastDutyStatus.isAutoChanged() 
                && lastDutyStatus.getDutyStatus() == 2)
        {
            isSubsequentDutyStatusEntry = lastEngineOffDriverLogEntry.getTimestamp()
                                                                     .equals(lastDutyStatus.getTimestamp())
                    && !driverLogEntry.getTimestamp().isLess(lastDutyStatus.getTimestamp());
        }
        
        return isSubsequentDutyStatusEntry;
    }
    
    private IEngineOnOffDataLogEntry getLastEngineOffDriverLogEntry()
    {
        IEngineOnOffDataLogEntry engineOffDataLogEntry = null;
        
        List<IDriverLogEntry> engineEvents = getEnginePowerCycleEntriesDesc();
        
        for(IDriverLogEntry engineEvent : engineEvents)
        {
            IEngineOnOffDataLogEntry engineOnOffDataLogEntry = (IEngineOnOffDataLogEntry)engineEvent;

            // Returns the first entry in getEnginePowerCycleEntriesDesc order that reports engine
            // off; every entry is cast to the engine on/off interface.
            if( !engineOnOffDataLogEntry.isEngineOn() )
            {
                engineOffDataLogEntry = engineOnOffDataLogEntry;
                break;
            }
        }
        
        return engineOffDataLogEntry;
    }
    
    @Override
    public List<IHosRule> getUniqueHosRules(DTDateTime startTime, DTDateTime endTime)
    {
        List<IHosRule> hosRulesList = new ArrayList<IHosRule>();
        
        List<IDriverLogEntry> ruleEvents = getDriverLogEntriesBetweenTimesInclusive( 46, startTime, endTime );
        // The rule in force one second before startTime goes in first, then each rule change in
        // the inclusive range adds its rule if not already present, and the LinkedHashMap keeps
        // first-seen order: a starting rule A followed by changes to B, A and C gives A, B, C.
        // getLastHosRuleIdByTime may write a rule change entry if that time is within a second of
        // now.
        LinkedHashMap<Integer,IHosRule> hosRulesMap = new LinkedHashMap<Integer,IHosRule>();
        // add beginning rule
        IHosRule hosRule = Config.getInstance().getHosRules().getRule(
                                                                      getLastHosRuleIdByTime(
                                                                                             startTime.getDateOffsetBySeconds(-1)));
        if( hosRule != null )
        {
            hosRulesMap.put( hosRule.getRuleId(), hosRule);
        }
        
        // create a unique map that removes duplicate rules from list
        for( IDriverLogEntry entry : ruleEvents )
        {
            // Entries that are not rule change entries, and rule ids unknown to the configured
            // set, add nothing.
            if( entry instanceof IRuleChangeDriverLogEntry )
            {
                int ruleId = ((IRuleChangeDriverLogEntry)entry).getNewRuleId();
                if( !hosRulesMap.containsKey(ruleId) )
                {
                    hosRule = Config.getInstance().getHosRules().getRule(ruleId);
                    if( hosRule != null )
                    {
                        hosRulesMap.put( hosRule.getRuleId(), hosRule);
                    }
                }
            }
        }
        
        hosRulesList = new ArrayList<IHosRule>( hosRulesMap.values() );
        return hosRulesList;
    }

    @Override
    public IDriverCarrierChangeEntry getCurrentAssignedCarrier(DTDateTime timestampUtc)
    {
        IDriverCarrierChangeEntry driverCarrierChangeEntry = null;
        // Inclusive lookup of type 108 up to the timestamp, bounded by the earliest-valid time;
        // anything that is not a carrier change entry, null included, logs a warning and returns
        // null.
        IDriverLogEntry lastDriverCarrierChangeEntry = getLastDriverLogEntryBeforeCertainTimeInclusive(108, timestampUtc);
        
        if( lastDriverCarrierChangeEntry instanceof IDriverCarrierChangeEntry )
        {
            driverCarrierChangeEntry = (IDriverCarrierChangeEntry)lastDriverCarrierChangeEntry;
        }
        else
        {
            driverCarrierChangeEntry = null;
            Logger.get().w(LOG_TAG, "getCurrentAssignedCarrier: No carrier change found");
        }
        
        return driverCarrierChangeEntry;
    }
    
    @Override
    public String getAssociatedDriverId(final DTDateTime timestampUtc, final long serialNumber, boolean canAssociatePcDriver)
    {
        final String noDriverId = "-999";
        if( timestampUtc == null )
        {
            return noDriverId;
        }
        
        boolean currentDriverIsAssociated;
        IVehicleAssociationDriverLogEntry vehicleAssociationEntry = getVehicleAssociationEventBeforeCertainTime(timestampUtc);
        
        // The driver counts as associated only when the latest type 62 entry at or before the time
        // has this serial number and association type 1.
        currentDriverIsAssociated = vehicleAssociationEntry != null
                && vehicleAssociationEntry.getSerialNumber() == serialNumber
                && vehicleAssociationEntry.getVehicleAssociationType() == 1;
        
        if( vehicleAssociationEntry == null )
        {
            Logger.get().v( LOG_TAG, String.format(Locale.US, "getAssociatedDriverId(): No vehicle association found for driverId: %1$s at %2$s", getDriverId(), timestampUtc.toUniversalString()) );
        }
        
        // Otherwise, with canAssociatePcDriver set, the driver is still returned when the latest
        // type 49 entry at that time is a start; every other case gives -999. A null time returns
        // -999 before any lookup.
        return currentDriverIsAssociated ? getDriverId()
                : canAssociatePcDriver ? checkLatestPersonalConveyanceStatus(timestampUtc) ? getDriverId() : noDriverId
                        : noDriverId;
    }
    
    @Override
    public IDriverCarrierChangeEntry getCarrierChangeSinceLogout()
    {
        IDriverCarrierChangeEntry targetEntry = null;
        List<IDriverLogEntry> logList = getDriverLogEntriesBeforeCertainTime(
                                                                              new Integer[] {40, 108},
                                                                              DTDateTime.now(),
                                                                              -1,
                                                                              false);
        if( logList.isEmpty() == true)
        {
            return targetEntry;
        }
        
        // Walks the type 40 and 108 entries up to now from the end; a login/logout entry with
        // action 0 stops the search before any older carrier change, so only a carrier change
        // newer than that entry is returned.
        for(int i = logList.size()-1; i >= 0; --i)
        {
            IDriverLogEntry entry = logList.get(i);
            
            if( entry instanceof ILoginLogoutDriverLogEntry )
            {
                if(((ILoginLogoutDriverLogEntry)entry).getAction() == 0)
                {
                    break;
                }
            }
            else if( entry instanceof IDriverCarrierChangeEntry )
            {
                targetEntry = (IDriverCarrierChangeEntry)entry;
                break;
            }
        }
        
        return targetEntry;
    }

    @Override
    public int getDays()
    {
        // Fixed at 23, the same day count the earliest-valid bound reaches back in
        // updateEarliestValidDriverLogs.
        return 23;
    }
}
