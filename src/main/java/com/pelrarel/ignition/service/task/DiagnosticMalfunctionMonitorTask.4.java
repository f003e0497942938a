package com.pelrarel.ignition.service.task;
import android.os.Environment;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.IHos;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.utility.ListUtils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTInterval;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.xrselddatafile.contract.IEldAttributes;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.MemoryDiagnosticData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DiagnosticMalfunctionMonitorTask extends ITask
{
    private final LoginApplication mLoginApplication;
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogUtils mDriverLogUtils;
    private final Config mConfig;
    private final HOSModule mHosModule;
    private final UdpDiagnosticRecordHolder mUdpDiagnosticRecordHolder;
    private final IDriverLogEntryFactory mDriverLogEntryFactory;

    private static final String LOG_TAG = DiagnosticMalfunctionMonitorTask.class.getSimpleName();

    private SystemDiagnosticMalfunctionState mDriverDmState;
    private SystemDiagnosticMalfunctionState mUnassignedDmState;
    private SystemDiagnosticMalfunctionState mCoDriverDmState;
    private long mObcSerialNumber = 0;
    private boolean mCanProcessMobileDiagMalfEntries = false;
    private int mDataRecordingMalfunctionStorageThreshold;
    private DTDateTime mDataRecordingMalfunctionMemoryStartTimeUtc = null;
    private boolean mDataRecordingMalfOnDevice;
    private int mDayStartHour;

    private DTDateTime mErodsFileTestDateUtc;
    private DTDateTime mErodsFileTestDateUtcCanadian;
    private int mErodsFileErrorCount;
    private int mErodsFileErrorCountCanadian;

    private void performMobileDataRecordingMonitoring()
    {
        // Defaults used when no HOS module is present: 15% heap and five minutes.
        int availableAlertPercent = 15;
        int malfunctionDurationSeconds = 300;
        if (mHosModule != null)
        {
            availableAlertPercent = mHosModule.getEldDataRecordingComplianceMonitoringAvailableMemoryPercentage();
            // The module gives minutes; the duration is compared in seconds.
            malfunctionDurationSeconds = mHosModule.getEldDataRecordingAvailableMemoryMalfunctionDuration() * 60;
        }
        int availableHeapPercent;
        // Hardcoded transition percent from OBC implementation.
        int clearHeapPercent = Math.min(availableAlertPercent + 15, 100);
        // Storage must reach twice the trigger threshold to clear, which avoids toggling on and
        // off near the threshold.
        int clearMemory = mDataRecordingMalfunctionStorageThreshold * 2;
        int internalFreeMemory = getStorageFreeSpace(Environment.getDataDirectory());
        int sdCardFreeMemory = getStorageFreeSpace(PermissionUtils.getFolder(""));
        boolean internalMemoryThresholdMet = false;
        boolean sdCardMemoryThresholdMet = false;
        boolean memoryUsageThresholdMet = false;

        MemoryDiagnosticData memoryDiagnosticData = MemoryDiagnosticData.getMemoryDiagnosticData();
        availableHeapPercent = memoryDiagnosticData.getAvailableHeapPercent();

        if (!mDataRecordingMalfOnDevice)
        {
            if (internalFreeMemory <= mDataRecordingMalfunctionStorageThreshold)
            {
                internalMemoryThresholdMet = true;
            }

            if (sdCardFreeMemory <= mDataRecordingMalfunctionStorageThreshold)
            {
                sdCardMemoryThresholdMet = true;
            }

            if (availableHeapPercent <= availableAlertPercent)
            {
                // The low-heap start time is set once and kept across calls until the heap
                // recovers, so the duration measures continuous low memory.
                if (mDataRecordingMalfunctionMemoryStartTimeUtc == null)
                {
                    mDataRecordingMalfunctionMemoryStartTimeUtc = DTDateTime.now();
                }

                //  Don't report memory malfunctions until the low memory condition has been occurring for a certain duration
                //  to avoid false positives
                DTTimeSpan timeSpan = new DTTimeSpan(mDataRecordingMalfunctionMemoryStartTimeUtc);

                long durationOfMemoryUsageExceededSeconds = timeSpan.getTotalSeconds();

                if (durationOfMemoryUsageExceededSeconds >= malfunctionDurationSeconds)
                {
                    memoryUsageThresholdMet = true;
                }

                String message = String.format(Locale.US, "performDataRecordingMonitoring(): high memory usage detected: total memory=%1$d, free memory=%2$d, max heap=%3$d, used memory=%4$d, available heap=%5$d, available heap percent=%6$d, duration=%7$d, heapMalfunction=%8$b",
                        memoryDiagnosticData.getTotalMemory(),
                        memoryDiagnosticData.getFreeMemory(),
                        memoryDiagnosticData.getMaxHeap(),
                        memoryDiagnosticData.getUsedMemory(),
                        memoryDiagnosticData.getAvailableHeap(),
                        availableHeapPercent,
                        durationOfMemoryUsageExceededSeconds,
                        memoryUsageThresholdMet);

                Logger.get().w(LOG_TAG, message);
            }
            else
            {
                // Any recovery above the alert percent restarts the duration count.
                mDataRecordingMalfunctionMemoryStartTimeUtc = null;
            }

            if (internalMemoryThresholdMet || sdCardMemoryThresholdMet || memoryUsageThresholdMet)
            {
                boolean didActivateLog = false;
                // Set before logging so the next call takes the clearing branch instead of raising
                // the malfunction again.
                mDataRecordingMalfOnDevice = true;
                DTDateTime timestamp = DTDateTime.now();
                int code = 82; // data recording compliance malfunction
                int type = 1; // active

                // Default values if the AVL is null
                float latitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
                float longitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
                int stateCode = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;

                long obcSerialNumber = 0;
                float odometer = -1;
                float engineHours = -1;
                int timeSinceValidOdometer = -1;
                int timeSinceValidEngineHours = -1;

                AvlData avlData = IgnitionGlobals.getValidatedAvl();
                if (avlData != null)
                {
                    // If the avl is valid, override the defaults
                    latitude = avlData.getLatitude();
                    longitude = avlData.getLongitude();
                    stateCode = avlData.getStateCode();
                    obcSerialNumber = avlData.getSerialNoLong();
                    odometer = avlData.getOdometer();
                    engineHours = avlData.getTotalEngineHours();
                    timeSinceValidOdometer = avlData.getTimeSinceValidOdometer();
                    timeSinceValidEngineHours = avlData.getTimeSinceValidTotalEngineHours();
                }

                // Bit flags: 1 = internal storage, 2 = SD card, 4 = memory usage
                int dataRecordingMalfunction = 0;

                if (internalMemoryThresholdMet)
                {
                    dataRecordingMalfunction = 1;
                }

                if (sdCardMemoryThresholdMet)
                {
                    dataRecordingMalfunction |= 2;
                }

                if (memoryUsageThresholdMet)
                {
                    dataRecordingMalfunction |= 4;
                }

                // The same state object is shared by the driver, co-driver and unassigned states.
                int status = 1;

                DiagnosticMalfunctionState dmState = new DiagnosticMalfunctionState(type,
                                                                                    timestamp,
                                                                                    dataRecordingMalfunction,
                                                                                    status);

                if (mLoginApplication.isLogin())
                {
                    IDriverLog driverLog = mDriverLogManager.getDriverLog();

                    // Only active if the current day has no other
                    // ELD malfunctions of the same code
                    if (!isMalfunctionActiveOnCurrentDay(driverLog, code, obcSerialNumber))
                    {
                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driverLog, timestamp, type, latitude,
                                                                                  longitude, stateCode,
                                                                                  obcSerialNumber, odometer, code,
                                                                                  dataRecordingMalfunction, status,
                                                                                  engineHours, timeSinceValidOdometer,
                                                                                  timeSinceValidEngineHours);
                    }

                    mDriverDmState.setDataRecordingComplianceMalfState(dmState);
                    didActivateLog = true;
                }

                if (mLoginApplication.isCoLogin())
                {
                    IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

                    // Only active if the current day has no other
                    // ELD malfunctions of the same code
                    if (!isMalfunctionActiveOnCurrentDay(coDriverLog, code, obcSerialNumber))
                    {
                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(coDriverLog, timestamp, type, latitude,
                                                                                  longitude, stateCode,
                                                                                  obcSerialNumber, odometer, code,
                                                                                  dataRecordingMalfunction, status,
                                                                                  engineHours, timeSinceValidOdometer,
                                                                                  timeSinceValidEngineHours);
                    }

                    mCoDriverDmState.setDataRecordingComplianceMalfState(dmState);
                    didActivateLog = true;
                }

                // The unassigned state is always updated, even when nobody is logged in.
                mUnassignedDmState.setDataRecordingComplianceMalfState(dmState);

                setIsDataDirty(true);
                publishDmChangedBusEvent();

                // Paper log mode is checked only when a logged-in driver or co-driver log was
                // touched.
                if (didActivateLog)
                {
                    checkBeginPaperLogMode("Data Recording Compliance");
                }
            }
        }
        else // Diagnostic turned off logic for Data Recording Malfunction
        {
            // All three measures must be back above their clear levels; recovery of only one keeps
            // the malfunction active.
            if (internalFreeMemory >= clearMemory && sdCardFreeMemory >= clearMemory && availableHeapPercent >= clearHeapPercent)
            {
                mDataRecordingMalfOnDevice = false;
                mDataRecordingMalfunctionMemoryStartTimeUtc = null;
                DTDateTime timestamp = DTDateTime.now();
                DiagnosticMalfunctionState dmState = new DiagnosticMalfunctionState(0,
                                                                                    timestamp,
                                                                                    0,
                                                                                    1);

                if (mLoginApplication.isLogin())
                {
                    IDriverLog driverLog = mDriverLogManager.getDriverLog();

                    // Type 2 with code 82 records the clearing event; unlike activation, no
                    // same-day check is applied.
                    createDriverLogEntry(driverLog, timestamp, 2, 82);

                    mDriverDmState.setDataRecordingComplianceMalfState(dmState);
                }

                if (mLoginApplication.isCoLogin())
                {
                    IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

                    createDriverLogEntry(coDriverLog, timestamp, 2, 82);

                    mCoDriverDmState.setDataRecordingComplianceMalfState(dmState);
                }

                mUnassignedDmState.setDataRecordingComplianceMalfState(dmState);

                setIsDataDirty(true);
                publishDmChangedBusEvent();
            }
        }
    }

    private void performObcMonitoring(int diagnosticMalfunction,
                                      DTDateTime currentHash,
                                      DiagnosticMalfunctionProcessor processor)
    {
        performObcMonitoringWithTransform(diagnosticMalfunction, currentHash, processor, null);
    }

    private void performObcMonitoringWithTransform(int diagnosticMalfunction,
                                                   DTDateTime currentHash,
                                                   DiagnosticMalfunctionProcessor processor,
                                                   IFunction1<IDiagnosticMalfunctionObcEntry, IDiagnosticMalfunctionObcEntry> transform)
    {
        // Both flags must hold; otherwise the hash is not advanced and pending entries are picked
        // up on a later call.
        if (mCanProcessMobileDiagMalfEntries && canProcessObcDiagMalfEntries())
        {
            List<IDiagnosticMalfunctionObcEntry> history = mDriverLogDatabaseManager.getDiagnosticMalfunctionObcEntries(diagnosticMalfunction, null,
                                                                                                                        currentHash, mObcSerialNumber);
            // Starts one second past the hash, so the entry at the hash itself falls in history
            // and is not processed twice.
            List<IDiagnosticMalfunctionObcEntry> changedEntries = mDriverLogDatabaseManager.getDiagnosticMalfunctionObcEntries(diagnosticMalfunction,
                                                                                                                               currentHash.getDateOffsetBySeconds(1L),
                                                                                                                               null,
                                                                                                                               mObcSerialNumber);
            if (transform != null)
            {
                history = ListUtils.map(history, transform);
                changedEntries = ListUtils.map(changedEntries, transform);
            }
            // The last argument is true only for codes 82 and 1.
            boolean dmUpdated = processor.process(changedEntries, history, diagnosticMalfunction == 82
                    || diagnosticMalfunction == 1);

            if (!changedEntries.isEmpty())
            {
                // Moves the hash to the newest changed entry so the next call only fetches entries
                // after it; this assumes the list is sorted by time ascending.
                currentHash.setTime(changedEntries.get(changedEntries.size() - 1).getDateTime().getTime());
            }

            if (dmUpdated)
            {
                setIsDataDirty(true);
                publishDmChangedBusEvent();
            }
        }
    }

    private void performUdpRecordMonitoring(List<HosEldObcEntry> allVehicleObcEntries)
    {
        final int numSecondsInSixMins = 360;
        final int numSecondsInThirtyMins = 1800;
        IDriverLog dlLogin = mDriverLogManager.getDriverLog();
        IHosRule rule;
        int logDisplayDays = 7;
        // Uses the log display days of the driver's last HOS rule, falling back to 7 days when
        // there is no driver log or the rule is not found.
        if (dlLogin != null && (rule = mConfig.getHosRules().getRule(dlLogin.getLastHosRuleId())) != null)
        {
            logDisplayDays = rule.getLogDisplayDays();
        }
        // Only UVA events within the displayed log days, counted from the configured day start
        // hour, are considered.
        final DTDateTime earliestUvaEventTime = DTDateTime.now().getDayStart(mDayStartHour).getDateOffsetByDays(-logDisplayDays);

        UdpDiagnosticRecordFile udpDiagnosticRecordFile = mUdpDiagnosticRecordHolder.get();
        if (udpDiagnosticRecordFile == null)
        {
            udpDiagnosticRecordFile = UdpDiagnosticRecordFile.retrieveFileFromObc(mDayStartHour);
        }
        final IDriverLog defaultDriverLog = mDriverLogManager.getUnassignedDriverLog();
        final boolean isDataDiagnosticActive = udpDiagnosticRecordFile.isDiagnosticActiveNow(mDayStartHour, logDisplayDays);
        // UDP - calculate and generate UDP active diagnostic event and persist.
        if (isDataDiagnosticActive)
        {
            udpDiagnosticRecordFile.setDiagnosticActiveFromThisEldLogin(false);
            mUdpDiagnosticRecordHolder.set(udpDiagnosticRecordFile);
        }
        else
        {
            final List<HosEldObcEntry> obcUvas = ListUtils.filter(allVehicleObcEntries, new IFunction1<HosEldObcEntry, Boolean>()
            {
                @Override
                public Boolean call(HosEldObcEntry hosEldObcEntry)
                {
                    return hosEldObcEntry.isUnassignedModeUva() && hosEldObcEntry.getDateTime().isGreaterEq(earliestUvaEventTime);
                }
            });

            List<DTInterval> drivingTimeIntervals = new ArrayList<DTInterval>();
            HosEldObcEntry initialDrive = null;
            HosEldObcEntry stopPrecedingDrive = null;
            // Calculate distinct periods of time where the vehicle was in motion.
            // These are delineated by gaps of at least six minutes in between recorded UVA events.
            // This is because we cannot be sure that a vehicle wasn't in motion for a few minutes
            // before and after it is turned off due to the fact that movement (binary status) information
            // is only periodically updated.
            for (HosEldObcEntry entry : obcUvas)
            {
                // Only drive (1) and stop (2) states are used; other states are ignored.
                byte crrHosState = entry.getCrrHosState();
                if (crrHosState == 1) // drive
                {
                    if (initialDrive == null)
                    {
                        initialDrive = entry;
                    }
                    else if (stopPrecedingDrive == null)
                    {
                        // A repeated drive without a stop keeps the first drive as the interval
                        // start.
                        Logger.get().w(LOG_TAG, "performUdpRecordMonitoring(): " +
                                                "Two sequential UVA drive events detected with no stop between them");
                    }
                    else
                    {
                        // Gap between a stop and the next drive; only gaps over six minutes split
                        // the motion into separate intervals, shorter gaps merge into the current
                        // interval.
                        long timeSpan = new DTTimeSpan(entry.getDateTime(), stopPrecedingDrive.getDateTime()).getTotalSeconds();
                        if (timeSpan > numSecondsInSixMins)
                        {
                            DTDateTime end = stopPrecedingDrive.getDateTime();
                            // Each interval runs from its first drive to six minutes past the
                            // closing stop, since motion may continue after the last stop event is
                            // recorded.
                            DTInterval interval = new DTInterval(initialDrive.getDateTime(), end.getDateOffsetBySeconds(numSecondsInSixMins));
                            drivingTimeIntervals.add(interval);
                            initialDrive = entry;
                        }
                        // Clearing the stop means the next stop closes the current (possibly
                        // merged) interval.
                        stopPrecedingDrive = null;
                    }

                }
                else if (crrHosState == 2) // stop
                {
                    if (stopPrecedingDrive == null)
                    {
                        stopPrecedingDrive = entry;
                    }
                    else
                    {
                        Logger.get().w(LOG_TAG, "performUdpRecordMonitoring(): " +
                                                "Two sequential UVA stop events detected with no drive between them");
                    }
                }
            }
            // A trailing drive with no stop after it adds no interval, so motion still in progress
            // does not count toward the thirty minutes.
            if (initialDrive != null && stopPrecedingDrive != null)
            {
                DTDateTime end = stopPrecedingDrive.getDateTime();
                DTInterval interval = new DTInterval(initialDrive.getDateTime(), end.getDateOffsetBySeconds(numSecondsInSixMins));
                drivingTimeIntervals.add(interval);
            }
            long vehicleDrivingSeconds = 0;
            // Loop through the intervals and increment an accumulator.  If tripTime exceeds 30 minutes,
            // generate a diagnostic record (a UVA event created at the same time as the generated diagnostic).
            for (DTInterval interval : drivingTimeIntervals)
            {
                // Running total across intervals; example: intervals of 1200 s and 900 s give 2100
                // s, which exceeds 1800 s during the second interval.
                long numDrivingSeconds = vehicleDrivingSeconds + interval.asTimeSpan().getTotalSeconds();
                if (numDrivingSeconds > numSecondsInThirtyMins)
                {
                    // The diagnostic time is where the total crosses thirty minutes; with 1200 s
                    // already counted, it falls 600 s after the second interval's start.
                    DTDateTime udpDiagnosticOccurrenceTime =
                            interval.getStartTime().getDateOffsetBySeconds((int) (numSecondsInThirtyMins - vehicleDrivingSeconds));
                    // The list is non-empty here because an interval exists only after at least
                    // one UVA entry was seen.
                    HosEldObcEntry preceedingUvaEvent = obcUvas.get(0);
                    // Get the UVA event which was closest in time to the diagnostic event.
                    // (One should theoretically always have occurred exactly at the time of the diagnostic).
                    for (HosEldObcEntry uva : obcUvas)
                    {
                        // Picks the UVA entry nearest the diagnostic time; on ties the earlier
                        // entry in list order is kept.
                        if (udpDiagnosticOccurrenceTime.getDiffInSeconds(uva.getDateTime())
                            < udpDiagnosticOccurrenceTime.getDiffInSeconds(preceedingUvaEvent.getDateTime()))
                        {
                            preceedingUvaEvent = uva;
                        }

                    }
                    // Properties from the UVA event preceding the diagnostic are set on the
                    // diagnostic entry and saved within a diagnostic file on the OBC.
                    IDiagnosticMalfunctionDriverLogEntry entry =
                            mDriverLogEntryFactory.createUdpDiagnosticDriverLogEntry(udpDiagnosticOccurrenceTime,
                                                                                     3,
                                                                                     preceedingUvaEvent.getLatitude(),
                                                                                     preceedingUvaEvent.getLongitude(),
                                                                                     preceedingUvaEvent.getStateCode(),
                                                                                     VehicleApplication.getLinkedObc().getSerialNoLong(),
                                                                                     preceedingUvaEvent.getOdometer(),
                                                                                     53,
                                                                                     0,
                                                                                     1,
                                                                                     (float) preceedingUvaEvent.getEngineHours(),
                                                                                     (short) 0);

                    if (defaultDriverLog != null)
                    {
                        // The entry is saved to the unassigned log only if one exists; the state
                        // and OBC file are updated either way.
                        defaultDriverLog.addDriverLogEntry(entry, 6);
                    }

                    DiagnosticMalfunctionState dmState = new DiagnosticMalfunctionState(1,
                                                                                        udpDiagnosticOccurrenceTime,
                                                                                        0,
                                                                                        1);
                    mUnassignedDmState.setUvaComplianceDiagState(dmState);
                    GpsLocation gpsLoc = entry.getGPSLocation();
                    IEldAttributes eldAttrs = entry.getEldAttributes();
                    UdpDiagnosticRecord udpRecord = new UdpDiagnosticRecord(udpDiagnosticOccurrenceTime,
                                                                            1,
                                                                            gpsLoc.getLatitude(),
                                                                            gpsLoc.getLongitude(),
                                                                            gpsLoc.getStateCode(),
                                                                            (float) eldAttrs.getOdometerMiles(),
                                                                            (float) eldAttrs.getEngineHours(),
                                                                            eldAttrs.getRecordSequence());

                    udpDiagnosticRecordFile.addNewUdpDiagnosticRecord(udpRecord);

                    udpDiagnosticRecordFile.setDiagnosticActiveFromThisEldLogin(true);
                    mUdpDiagnosticRecordHolder.set(udpDiagnosticRecordFile);
                    Logger.get().d(LOG_TAG, String.format(Locale.US, "performUdpRecordMonitoring(): isDiagnosticActiveFromThisEldLogin: %1$s", udpDiagnosticRecordFile.isDiagnosticActiveFromThisEldLogin()));

                    setIsDataDirty(true);
                    publishDmChangedBusEvent();
                    // At most one UDP diagnostic is created per call; later intervals are not
                    // examined.
                    break;
                }
                else
                {
                    vehicleDrivingSeconds = numDrivingSeconds;
                }
            }
        }
    }

    private void performErodsFileGenerationMonitoring(boolean generateNow)
    {
        boolean isPrimaryUserLoggedIn = mLoginApplication.isLogin();
        Driver primaryUserDriver = mLoginApplication.getDriver();
        boolean isPrimaryUserExempt = isPrimaryUserLoggedIn &&
                                      primaryUserDriver != null &&
                                      primaryUserDriver.isEldExempt();

        // If a primary driver is logged in and exempt then do not generate file
        if (isPrimaryUserLoggedIn && isPrimaryUserExempt)
        {
            return;
        }

        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        // Generation needs a connected ELD vehicle in state 8448.
        if (!linkedObc.isConnected() || !linkedObc.isEldVehicle() || !VehicleApplication.getInstance().isInState(8448))
        {
            return;
        }

        boolean isCoDriverLoggedIn = mLoginApplication.isCoLogin();
        Driver coDriverDriver = mLoginApplication.getCoDriver();
        boolean isCoDriverExempt = isCoDriverLoggedIn &&
                                   coDriverDriver != null &&
                                   coDriverDriver.isEldExempt();

        // Login and exemption flags are captured once so both jurisdiction attempts see the same
        // snapshot.
        DriverStatus driverStatus = new DriverStatus(isPrimaryUserLoggedIn,
                                                     isPrimaryUserExempt,
                                                     isCoDriverLoggedIn,
                                                     isCoDriverExempt);

        // Each jurisdiction passes its own error count and test date. Primitive and reference
        // values are passed, so this method's fields change only if the callee updates them.
        attemptToGenerateErodsFile(IHos.JurisdictionType.CAN_ERODS,
                                   mErodsFileErrorCountCanadian,
                                   mErodsFileTestDateUtcCanadian,
                                   driverStatus,
                                   generateNow);

        attemptToGenerateErodsFile(IHos.JurisdictionType.US_ERODS,
                                   mErodsFileErrorCount,
                                   mErodsFileTestDateUtc,
                                   driverStatus,
                                   generateNow);
    }

    /**
     * Immutable snapshot of who is logged in and who is ELD-exempt, taken once per generation
     * check.
     */
    private static class DriverStatus
    {
        private final boolean mHavePrimaryDriver;
        private final boolean mIsPrimaryExempt;
        private final boolean mHaveCoDriver;
        private final boolean mIsCoExempt;

        DriverStatus(boolean havePrimaryDriver,
                     boolean isPrimaryExempt,
                     boolean haveCoDriver,
                     boolean isCoExempt)
        {
            mHavePrimaryDriver = havePrimaryDriver;
            mIsPrimaryExempt = isPrimaryExempt;
            mHaveCoDriver = haveCoDriver;
            mIsCoExempt = isCoExempt;
        }

        boolean havePrimaryDriver()
        {
            return mHavePrimaryDriver;
        }

        boolean isPrimaryNotExempt()
        {
            return !mIsPrimaryExempt;
        }

        boolean haveCoDriver()
        {
            return mHaveCoDriver;
        }

        boolean isCoNotExempt()
        {
            return !mIsCoExempt;
        }
    }
}
