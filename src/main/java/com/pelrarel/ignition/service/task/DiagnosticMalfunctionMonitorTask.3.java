package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.ReferenceTime;
import java.util.List;

public class DiagnosticMalfunctionMonitorTask extends ITask {

    private static final String LOG_TAG;

    private SystemDiagnosticMalfunctionState mCoDriverDmState;
    private SystemDiagnosticMalfunctionState mDriverDmState;
    private SystemDiagnosticMalfunctionState mUnassignedDmState;
    private boolean mCanProcessMobileDiagMalfEntries = false;
    private CycleInfo mAppRestartCycleInfo = null;
    private DTDateTime mLastTimingCheckUtc = null;
    private boolean mReferenceTimeError = false;

    private final LoginApplication mLoginApplication;
    private final Config mConfig;

    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogUtils mDriverLogUtils;

    private final DiagnosticMalfunctionProcessor mEngineSyncDmProcessor;
    private final DiagnosticMalfunctionProcessor mPositionComplianceDmProcessor;
    private final DiagnosticMalfunctionProcessor mDataRecordingDmProcessor;
    private final DiagnosticMalfunctionProcessor mEngineSyncFromPowerComplianceDmProcessor;

    private final DTDateTime mLastProcessedEngineSyncTimestamp;
    private final DTDateTime mLastProcessedPositionComplianceTimestamp;
    private final DTDateTime mLastProcessedDataRecordingTimestamp;
    private final DTDateTime mLastProcessedEngineSyncFromPowerComplianceTimestamp;

    private float mDistanceThreshold;
    private int mTimingCheckInterval;
    private int mEldTimeToLive;

    /**
     * Monitors the OBC for power compliance malfunction entries and creates a copy of each one with a modified timestamp, malfunction code,
     * sub code and event number, so that the copy is processed as an engine synchronization entry.
     */
    private void performObcEngineSyncPowerMonitoring() {
        Logger.get().z(LOG_TAG, "performObcEngineSyncPowerMonitoring(): checking for malfunctions");

        final IFunction1<IDiagnosticMalfunctionObcEntry, IDiagnosticMalfunctionObcEntry> obcEngineSyncCopyEntry = new IFunction1<IDiagnosticMalfunctionObcEntry, IDiagnosticMalfunctionObcEntry>() {

            @Override
            public IDiagnosticMalfunctionObcEntry call(IDiagnosticMalfunctionObcEntry powerComplianceEntry) {
                try {
                    IDiagnosticMalfunctionObcEntry result = new DiagnosticMalfunctionObcEntry(powerComplianceEntry);
                    // The copy is stamped one second after the source entry so it orders strictly
                    // after it, and its event number is one higher so the two entries never share
                    // an event number.
                    result.setDateTime(powerComplianceEntry.getDateTime().getDateOffsetBySeconds(1L));
                    result.setCode(50);
                    result.setSubCode(1);
                    result.setEventNumber(powerComplianceEntry.getEventNumber() + 1L);
                    return result;
                } catch (ObcEntryLengthException ex) {
                    Logger.get().e(LOG_TAG, "performObcEngineSyncPowerMonitoring(): copy of DM event failed: ", ex);
                    // On exception, return the original entry passed in
                    return powerComplianceEntry;
                }
            }
        };

        // Entries with code 49 are read from the OBC and each is turned into a code 50 engine sync
        // entry before the processor sees it, tracked by its own last-processed timestamp so it is
        // independent of plain engine sync monitoring.
        performObcMonitoringWithTransform(49, this.mLastProcessedEngineSyncFromPowerComplianceTimestamp, this.mEngineSyncFromPowerComplianceDmProcessor, obcEngineSyncCopyEntry);
    }

    private void performMobilePowerMonitoring() {
        // process AppRestartCycleInfo, the power compliance malf might need to be recorded when we power cycle
        IDiagnosticMalfunctionDriverLogEntry avlEntry = null;
        if (mAppRestartCycleInfo != null) {
            AvlData currentAvl = IgnitionGlobals.getValidatedAvl();
            if (currentAvl != null) {
                AvlData lastAvl = mAppRestartCycleInfo.getAvlData();
                //if this is the same truck record the entry
                if (lastAvl != null && lastAvl.getSerialNoLong() == currentAvl.getSerialNoLong()) {
                    DTDateTime appRestartTimestamp = lastAvl.getDateTime();
                    //and it's a restart where the avl time changed
                    if (currentAvl.getDateTime().isGreater(appRestartTimestamp)) {
                        //if the current avl has a valid odometer
                        float appRestartOdometer = currentAvl.getOdometer();
                        // An odometer of -1 means no reading; a reading older than the ELD
                        // time-to-live is treated as stale, so no entries are written and the
                        // cycle info is kept for a later pass.
                        if (appRestartOdometer != -1.0f && currentAvl.getTimeSinceValidOdometer() <= mEldTimeToLive) {
                            //and it's a different odometer record it
                            float lastOdometer = lastAvl.getOdometer();
                            // An unchanged odometer means the vehicle did not move between the
                            // restart and now, so nothing is recorded, but the cycle info is still
                            // cleared below.
                            if (lastOdometer != appRestartOdometer) {
                                DTDateTime timestamp = mAppRestartCycleInfo.getTimestamp();
                                DTDateTime nowTimestamp = DTDateTime.now();
                                long serialNumber = lastAvl.getSerialNoLong();
                                //record in driver log if driver is logged on.
                                if (mLoginApplication.isLogin()) {
                                    IDriverLog driver0DriverLog = mDriverLogManager.getDriverLog();
                                    // This check runs before any entry is written, so the event 3
                                    // and event 4 entries for one driver are written together or
                                    // not at all.
                                    if (canCreatePowerDiagnosticDriverLogEntry(driver0DriverLog, 49, serialNumber)) {
                                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, timestamp, 3, lastAvl.getLatitude(), lastAvl.getLongitude(), lastAvl.getStateCode(), serialNumber, lastOdometer, 49, 0, 1, lastAvl.getTotalEngineHours(), lastAvl.getTimeSinceValidOdometer(), lastAvl.getTimeSinceValidTotalEngineHours());
                                        // The cycle timestamp may be null; only the code 49 entry
                                        // is written in that case, because offsetting a null
                                        // timestamp by one second is not possible.
                                        if (timestamp != null) {
                                            mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, timestamp.getDateOffsetBySeconds(1L), 3, lastAvl.getLatitude(), lastAvl.getLongitude(), lastAvl.getStateCode(), serialNumber, lastOdometer, 50, 1, 1, lastAvl.getTotalEngineHours(), lastAvl.getTimeSinceValidOdometer(), lastAvl.getTimeSinceValidTotalEngineHours());
                                        }
                                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, nowTimestamp, 4, currentAvl.getLatitude(), currentAvl.getLongitude(), currentAvl.getStateCode(), serialNumber, appRestartOdometer, 49, 0, 1, currentAvl.getTotalEngineHours(), currentAvl.getTimeSinceValidOdometer(), currentAvl.getTimeSinceValidTotalEngineHours());
                                        // The second "now" entry is stamped one second after the
                                        // first so the code 50 entry always sorts after the code
                                        // 49 entry it pairs with; both reuse the restart AVL
                                        // values.
                                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, nowTimestamp.getDateOffsetBySeconds(1L), 4, currentAvl.getLatitude(), currentAvl.getLongitude(), currentAvl.getStateCode(), serialNumber, appRestartOdometer, 50, 1, 1, currentAvl.getTotalEngineHours(), currentAvl.getTimeSinceValidOdometer(), currentAvl.getTimeSinceValidTotalEngineHours());
                                    }
                                }
                                if (mLoginApplication.isCoLogin()) {
                                    IDriverLog driver1DriverLog = mDriverLogManager.getCoDriverLog();
                                    if (canCreatePowerDiagnosticDriverLogEntry(driver1DriverLog, 49, serialNumber)) {
                                        // The co-driver gets only the code 49 pair; unlike the
                                        // driver, no code 50 companion entries are written here.
                                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver1DriverLog, timestamp, 3, lastAvl.getLatitude(), lastAvl.getLongitude(), lastAvl.getStateCode(), serialNumber, lastOdometer, 49, 0, 1, lastAvl.getTotalEngineHours(), lastAvl.getTimeSinceValidOdometer(), lastAvl.getTimeSinceValidTotalEngineHours());
                                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver1DriverLog, nowTimestamp, 4, currentAvl.getLatitude(), currentAvl.getLongitude(), currentAvl.getStateCode(), serialNumber, appRestartOdometer, 49, 0, 1, currentAvl.getTotalEngineHours(), currentAvl.getTimeSinceValidOdometer(), currentAvl.getTimeSinceValidTotalEngineHours());
                                    }
                                }
                            }
                            //clear cycle info
                            mAppRestartCycleInfo = null;
                            clearCycleInfo();
                        }
                    }
                } else {
                    //start over the avl serial number has probably changed(or it's uninitialized)
                    mAppRestartCycleInfo = null;
                    clearCycleInfo();
                }
            }
        }

        // Restart handling above runs on every call; the distance accumulation below is skipped
        // until mobile entries may be processed.
        if (!mCanProcessMobileDiagMalfEntries) {
            return;
        }

        long malfunctionTimeWindowLength = HiddenDiagnosticsActivity.getMalfunctionTimeWindowLength();
        // The window length is in hours; engine-on entries stamped before this cutoff are not
        // counted toward the distance.
        DTDateTime timeCutoff = DTDateTime.now().getDateOffsetByHours(malfunctionTimeWindowLength);

        boolean newPowerComplAcvtive = false;
        float totalMalfDistance = 0.0f;
        try {
            IDriverLog currentDriverLog = this.mDriverLogManager.getDriverLog();

            List<IDiagnosticMalfunctionDriverLogEntry> dmEntries = getDiagnosticMalfunctionDriverLogEntries(currentDriverLog, 49);

            float beginingOdometer = -1;

            //walk the list to get the total(if there is one)
            for (IDiagnosticMalfunctionDriverLogEntry entry : dmEntries) {
                // only entries with system id 1 are used
                if (entry.getSystemId() != 1) {
                    continue;
                }

                if (entry.getEventCode() == 3) {
                    beginingOdometer = entry.getOdometer();
                } else if (entry.getEventCode() == 4) {
                    // reset beginning odometer if timestamp of engine on event is older than the malf time window
                    DTDateTime entryTimestamp = entry.getTimestamp();
                    if (entryTimestamp != null && entryTimestamp.isLess(timeCutoff)) {
                        beginingOdometer = -1;
                        continue;
                    }
                    // set the active ending odometer to monitor
                    float odometer = entry.getOdometer();
                    // calculate accumulated distance
                    if (beginingOdometer == -1 || odometer == -1) {
                        continue;
                    }
                    // endodo > beginodo
                    else if(odometer > beginingOdometer) {
                        // update total malfunction distance
                        totalMalfDistance += (odometer - beginingOdometer);
                        avlEntry = entry;
                        // check for the threshold
                        if (totalMalfDistance >= this.mDistanceThreshold) {
                            // threshold met, check for malf
                            break;
                        }
                        beginingOdometer = -1;
                    }
                    else {
                        //cycle
                        beginingOdometer = -1;
                        continue;
                    }

                }

            }

            // is the distance actively monitored?
            if (isPowerComplianceMalfunctionActive()) {
                // update distance
                updatePowerComplianceMalfunctionTotalDistance(totalMalfDistance);
                return;
            }

            DiagnosticMalfunctionState newPowerCompliance = null;

            // avlEntry is set only when some distance was added, so it is never null once the
            // total is positive; the extra check still keeps a zero threshold from activating
            // without an entry.
            if (totalMalfDistance >= this.mDistanceThreshold && avlEntry != null) {

                // threshold met: activate the malfunction as of the entry that reached it
                newPowerCompliance = new DiagnosticMalfunctionState(1, avlEntry.getTimestamp(), 0, 1, totalMalfDistance);

                boolean driver0EntryCreated = false;
                boolean driver1EntryCreated = false;
                // driver 0;
                if (mLoginApplication.isLogin()) {
                    IDriverLog driver0DriverLog = this.mDriverLogManager.getDriverLog();
                    // create a driver log entry if we're not already active
                    if (this.mDriverDmState.getPowerComplianceMalfState().getStatus() != 1) {
                        // driver log entry - create
                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, avlEntry.getTimestamp(), 1, avlEntry.getLat(), avlEntry.getLon(), avlEntry.getStateCode(), avlEntry.getSerialNumber(), avlEntry.getOdometer(), 80, 0, 1, avlEntry.getEngineHours(), 0, 0);
                        driver0EntryCreated = true;
                    }
                    // diagnostic cycle state - activate
                    this.mDriverDmState.setPowerComplianceMalfState(newPowerCompliance);
                    newPowerComplAcvtive = true;
                }
                // driver 1;
                if (mLoginApplication.isCoLogin()) {
                    IDriverLog driver1DriverLog = this.mDriverLogManager.getCoDriverLog();
                    // create a driver log entry if we're not already active
                    if (this.mCoDriverDmState.getPowerComplianceMalfState().getStatus() != 1) {
                        // driver log entry - create
                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver1DriverLog, avlEntry.getTimestamp(), 1, avlEntry.getLat(), avlEntry.getLon(), avlEntry.getStateCode(), avlEntry.getSerialNumber(), avlEntry.getOdometer(), 80, 0, 1, avlEntry.getEngineHours(), 0, 0);
                        driver1EntryCreated = true;
                    }
                    // diagnostic cycle state - activate
                    this.mCoDriverDmState.setPowerComplianceMalfState(newPowerCompliance);
                    newPowerComplAcvtive = true;
                }
                // if neither driver entry was created, set the unassigned driver entry
                if (!driver0EntryCreated && !driver1EntryCreated) {
                    this.mUnassignedDmState.setPowerComplianceMalfState(newPowerCompliance);
                    newPowerComplAcvtive = true;
                }
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "performMobilePowerMonitoring(): Exception:", e);
        } finally {
            // save/publish changes if necessary
            if (newPowerComplAcvtive) {
                setIsDataDirty(true);
                publishDmChangedBusEvent();
            }
        }
    }

    /**
     * check if the malfunction entries distance changed. If it has, update it, else return
     *
     * @param totalMalfDistance the accumulated malfunction distance
     */
    private void updatePowerComplianceMalfunctionTotalDistance(float totalMalfDistance) {
        // Only states whose status is 1 are updated, and only when the value differs, so an
        // unchanged distance does not mark the data dirty.
        boolean entryModified = false;
        // check if driver malf is active
        if (this.mDriverDmState.getPowerComplianceMalfState().getStatus() == 1 &&
                this.mDriverDmState.getPowerComplianceMalfState().getAccumulatedUnits() != totalMalfDistance) {
            this.mDriverDmState.getPowerComplianceMalfState().setAccumulatedUnits(totalMalfDistance);
            entryModified = true;
        }
        // check if co-driver malf is active
        if (this.mCoDriverDmState.getPowerComplianceMalfState().getStatus() == 1 &&
                this.mCoDriverDmState.getPowerComplianceMalfState().getAccumulatedUnits() != totalMalfDistance) {
            this.mCoDriverDmState.getPowerComplianceMalfState().setAccumulatedUnits(totalMalfDistance);
            entryModified = true;
        }
        // check if unassigned malf is active
        if (this.mUnassignedDmState.getPowerComplianceMalfState().getStatus() == 1 &&
                this.mUnassignedDmState.getPowerComplianceMalfState().getAccumulatedUnits() != totalMalfDistance) {
            this.mUnassignedDmState.getPowerComplianceMalfState().setAccumulatedUnits(totalMalfDistance);
            entryModified = true;
        }
        // save if necessary
        if (entryModified) {
            setIsDataDirty(true);
        }
    }

    /**
     * Monitors the OBC for engine synchronization malfunction entries.
     */
    private void performEngineSynchronizationMonitoring() {
        Logger.get().z(LOG_TAG, "performEngineSynchronizationMonitoring(): checking for malfunctions");
        this.performObcMonitoring(50, this.mLastProcessedEngineSyncTimestamp, this.mEngineSyncDmProcessor);
    }

    /**
     * detects if the timing compliance malf exists
     * create an entry in the driver log and save the data.
     */
    private void performTimingMonitoring() {
        long currentTime = DTDateTime.now().getTotalSeconds();
        // With no previous check the last time counts as 0, so the first call always runs the
        // check.
        long lastTimingCheck = this.mLastTimingCheckUtc == null ? 0 : this.mLastTimingCheckUtc.getTotalSeconds();
        // The absolute value means a clock moved backwards also counts as elapsed time and
        // triggers a check.
        long diff = Math.abs(currentTime - lastTimingCheck);

        //if enough time has passed
        if (diff >= mTimingCheckInterval ||
            ( mReferenceTimeError && diff >= mTimingCheckInterval/4 )) {
            //check for the malfunction
            this.mLastTimingCheckUtc = DTDateTime.now();

            Tuple<Integer, Long> timeTuple = ReferenceTime.getInstance().getReferenceTime(mConfig.getHosModule().getTimeReferenceSource());
            long referenceTime = -1;
            if (timeTuple != null) {
                referenceTime = timeTuple.getSecond();
            }

            // A missing tuple and a reference value of -1 are both treated as a reference error;
            // no malfunction state changes in that case.
            if (referenceTime == -1) {
                mReferenceTimeError = true;
                return;
            }
            mReferenceTimeError = false;

            DTDateTime dateTime = DTDateTime.now();

            long systemTime = dateTime.getTotalSeconds();
            // deviation from the reference time in seconds
            long deviation = Math.abs((referenceTime / 1000) - systemTime);

            // whether the malf is currently active
            boolean timeDeviationCurrentState = this.isTimingComplianceMalfunctionActive();

            // if the deviation is more than 10 min
            if (deviation > 600) {
                // An already active malfunction is left as it is, so entries and events are not
                // repeated on every check.
                if (!timeDeviationCurrentState) {
                    DiagnosticMalfunctionState timeDeviationState = new DiagnosticMalfunctionState(1, dateTime, 0, 1);
                    boolean driverStateUpdated = false;

                    // set default values
                    float latitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
                    float longitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
                    int stateCode = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
                    long serialNumber = 0L;
                    float odometer = -1.0f;
                    float engineHours = -1.0f;
                    int timeSinceValidOdometer = -1;
                    int timeSinceValidEngineHours = -1;

                    // set avl data values
                    AvlData avl = IgnitionGlobals.getValidatedAvl();
                    if (avl != null) {
                        latitude = avl.getLatitude();
                        longitude = avl.getLongitude();
                        stateCode = avl.getStateCode();
                        serialNumber = avl.getSerialNoLong();
                        odometer = avl.getOdometer();
                        engineHours = avl.getTotalEngineHours();
                        timeSinceValidOdometer = avl.getTimeSinceValidOdometer();
                        timeSinceValidEngineHours = avl.getTimeSinceValidTotalEngineHours();
                    }

                    // driver 0
                    if (this.mLoginApplication.isLogin()) {
                        IDriverLog driver0DriverLog = this.mDriverLogManager.getDriverLog();
                        // create a driver log entry if we're not already active on that day.
                        if (!isMalfunctionActiveOnCurrentDay(driver0DriverLog, 84, serialNumber)) {
                            // driver log entry - create
                            mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, dateTime, 1, latitude, longitude, stateCode, serialNumber, odometer, 84, 0, 1, engineHours, timeSinceValidOdometer, timeSinceValidEngineHours);
                        }
                        // diagnostic cycle state - activate
                        this.mDriverDmState.setTimingComplianceMalfState(timeDeviationState);
                        driverStateUpdated = true;
                    }

                    // driver 1
                    if (this.mLoginApplication.isCoLogin()) {
                        IDriverLog driver1DriverLog = this.mDriverLogManager.getCoDriverLog();
                        // create a driver log entry if we're not already active on that day.
                        if (!isMalfunctionActiveOnCurrentDay(driver1DriverLog, 84, serialNumber)) {
                            // driver log entry - create
                            mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver1DriverLog, dateTime, 1, latitude, longitude, stateCode, serialNumber, odometer, 84, 0, 1, engineHours, timeSinceValidOdometer, timeSinceValidEngineHours);
                        }
                        // diagnostic cycle state - activate
                        this.mCoDriverDmState.setTimingComplianceMalfState(timeDeviationState);
                        driverStateUpdated = true;
                    }

                    // unassigned driver
                    // diagnostic cycle state
                    this.mUnassignedDmState.setTimingComplianceMalfState(timeDeviationState);

                    // save
                    setIsDataDirty(true);
                    // notify
                    publishDmChangedBusEvent();

                    // check whether paper log mode should begin for a logged in driver
                    if (driverStateUpdated) {
                        checkBeginPaperLogMode("Timing Compliance");
                    }
                }
            }
            // detected cleared malf but time deviation was active,
            else if (timeDeviationCurrentState) {
                DiagnosticMalfunctionState timeDeviationState = new DiagnosticMalfunctionState(0, dateTime, 0, 1);

                // driver 0
                if (this.mLoginApplication.isLogin()) {
                    IDriverLog driver0DriverLog = this.mDriverLogManager.getDriverLog();
                    createDriverLogEntry(driver0DriverLog, dateTime, 2, 84);
                    // diagnostic cycle state - deactivate
                    this.mDriverDmState.setTimingComplianceMalfState(timeDeviationState);
                }

                // driver 1
                if (this.mLoginApplication.isCoLogin()) {
                    IDriverLog driver1DriverLog = this.mDriverLogManager.getCoDriverLog();
                    createDriverLogEntry(driver1DriverLog, dateTime, 2, 84);
                    // diagnostic cycle state - deactivate
                    this.mCoDriverDmState.setTimingComplianceMalfState(timeDeviationState);
                }

                // unassigned driver
                // diagnostic cycle state - deactivate
                this.mUnassignedDmState.setTimingComplianceMalfState(timeDeviationState);

                // save
                setIsDataDirty(true);
                // notify
                publishDmChangedBusEvent();

            }

        }

    }

    /**
     * Monitors the OBC for position compliance malfunction entries.
     */
    private void performPositionMonitoring() {
        Logger.get().z(LOG_TAG, "performPositionMonitoring(): checking for malfunctions");
        // Code 1 entries from the OBC are position compliance malfunctions, each tracked by its
        // own last-processed timestamp.
        this.performObcMonitoring(1, this.mLastProcessedPositionComplianceTimestamp, this.mPositionComplianceDmProcessor);
    }

    /**
     * Monitors the OBC and the mobile created entries for data recording malfunctions.
     */
    private void performDataRecordingMonitoring() {
        // Process data recording entries from the obc
        performObcDataRecordingMonitoring();
        // Process mobile created data recording entries
        performMobileDataRecordingMonitoring();
    }

    private void performObcDataRecordingMonitoring() {
        Logger.get().z(LOG_TAG, "performObcDataRecordingMonitoring(): checking for malfunctions");
        // Code 82 entries from the OBC are handled first; mobile-created data recording entries
        // are processed afterwards by the caller.
        this.performObcMonitoring(82, this.mLastProcessedDataRecordingTimestamp, this.mDataRecordingDmProcessor);
    }
}
