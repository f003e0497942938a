package com.pelrarel.ignition.service.task;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DiagnosticMalfunctionMonitorTask extends ITask {
    private static final String LOG_TAG;

    private boolean mIsDataDirty = false;
    private long mObcSerialNumber = 0L;
    private long mPreviousObcSerialNumber = 0L;
    private boolean mCanProcessMobileDiagMalfEntries = false;
    private boolean mCanProcessEldEntries = false;
    private boolean mAssociatedToVehicle = false;

    private int mDayStartHour;

    private DTDateTime mErodsFileTestDateUtc;
    private DTDateTime mErodsFileTestDateUtcCanadian;
    private DTDateTime mErodsTransferTestDateUtc;
    private int mErodsFileErrorCount;
    private int mErodsFileErrorCountCanadian;

    private final DTDateTime mLastProcessedPowerComplianceTimestamp;
    private final DTDateTime mLastProcessedEngineSyncTimestamp;
    private final DTDateTime mLastProcessedPositionComplianceTimestamp;
    private final DTDateTime mLastProcessedDataRecordingTimestamp;
    private final DTDateTime mLastProcessedEngineSyncFromPowerComplianceTimestamp;

    private SystemDiagnosticMalfunctionState mDriverDmState;
    private SystemDiagnosticMalfunctionState mCoDriverDmState;
    private SystemDiagnosticMalfunctionState mUnassignedDmState;

    private final RecStoreUtils mRecStoreUtils;
    private final String mClassStorage;
    private final String mDriverStorage;
    private final String mCoDriverStorage;
    private final String mUnassignedStorage;
    private final String mVehicleStorage;
    private final String mLastCycleStorage;
    private Map<String, Boolean> mInPlmFromMalfunction;

    private final IDriverLogManager mDriverLogManager;
    private final Config mConfig;
    private final UdpDiagnosticRecordHolder mUdpDiagnosticRecordHolder;

    private final IDriverLogEntryFactory mDriverLogEntryFactory;

    private void saveData() {
        try {
            // All five writes run even if one fails; the dirty flag clears only when every write
            // returned true, so a partial failure is retried on the next save.
            List<String> list = new ArrayList<>(mDriverDmState.toStringList());
            boolean result = mRecStoreUtils.writeTextStorage(mDriverStorage, list);

            list.clear();
            list.addAll(mCoDriverDmState.toStringList());
            result &= mRecStoreUtils.writeTextStorage(mCoDriverStorage, list);

            list.clear();
            list.addAll(mUnassignedDmState.toStringList());
            result &= mRecStoreUtils.writeTextStorage(mUnassignedStorage, list);

            // The vehicle record is positional: five timestamps in this exact order, then the
            // vehicle state lines. restoreData reads indexes 0 to 4 and treats index 5 onward as
            // the vehicle state, so reordering here breaks restore.
            list.clear();
            list.add(mLastProcessedPowerComplianceTimestamp.toString());
            list.add(mLastProcessedEngineSyncTimestamp.toString());
            list.add(mLastProcessedEngineSyncFromPowerComplianceTimestamp.toString());
            list.add(mLastProcessedPositionComplianceTimestamp.toString());
            list.add(mLastProcessedDataRecordingTimestamp.toString());
            list.addAll(getVehicleState().toStringList());
            result &= mRecStoreUtils.writeTextStorage(mVehicleStorage, list);

            // The class record is a single line of named parameters, read back by name in
            // restoreData, so the order of these appends does not matter but the names must match.
            list.clear();
            StringBuilder classParamList = new StringBuilder();
            StringUtils.appendParameter(classParamList, "relaySerialNumber", mObcSerialNumber);
            StringUtils.appendParameter(classParamList, "previousRelaySerialNumber", mPreviousObcSerialNumber);
            StringUtils.appendParameter(classParamList, "canProcessDiagMalfEntries", mCanProcessMobileDiagMalfEntries);
            StringUtils.appendParameter(classParamList, "canProcessEldEntries", mCanProcessEldEntries);
            StringUtils.appendParameter(classParamList, "associatedToVehicle", mAssociatedToVehicle);
            // Stored as "{key:bool/key:bool}", for example two entries give "{a:true/b:false}";
            // restoreData strips the braces and splits on '/', so a key containing '/' or ':'
            // would not restore intact.
            StringUtils.appendParameter(classParamList, "inPlmFromMalfunction", mapToString(mInPlmFromMalfunction));
            // A null date is saved as an empty string, which restoreData skips, leaving the field
            // null.
            StringUtils.appendParameter(classParamList, "erodsFileTestDate", null != mErodsFileTestDateUtc ? mErodsFileTestDateUtc.toString() : "");
            StringUtils.appendParameter(classParamList, "erodsFileErrorCount", mErodsFileErrorCount);
            StringUtils.appendParameter(classParamList, "erodsTransferTestDate", null != mErodsTransferTestDateUtc ? mErodsTransferTestDateUtc.toString() : "");
            StringUtils.appendParameter(classParamList, "erodsFileTestDateCan", null != mErodsFileTestDateUtcCanadian ? mErodsFileTestDateUtcCanadian.toString() : "");
            StringUtils.appendParameter(classParamList, "erodsFileErrorCountCan", mErodsFileErrorCountCanadian);

            list.add(classParamList.toString());
            result &= mRecStoreUtils.writeTextStorage(mClassStorage, list);

            if (result) {
                setIsDataDirty(false);
            }
        }
        catch (Exception e) {
            Logger.get().e(LOG_TAG, "saveData(): Exception", e);
        }
    }

    /**
     * Serializes the map as braces around "key:value" pairs joined by '/'. A null or empty map
     * gives "{}".
     */
    private String mapToString(Map<String, Boolean> in) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');

        if (in != null && !in.isEmpty()) {
            boolean first = true;
            for (Map.Entry<String, Boolean> kvp : in.entrySet()) {
                if (!first) {
                    sb.append('/');
                }
                else {
                    first = false;
                }

                // %b prints "true" or "false" (a null value prints "false"), matching
                // Boolean.parseBoolean on restore.
                String obstr = String.format("%1$s%2$c%3$b", kvp.getKey(), ':', kvp.getValue());
                sb.append(obstr);
            }
        }

        sb.append('}');

        return sb.toString();
    }

    /**
     * Restores the state of the saved data.
     */
    private void restoreData() {
        // Each driver state falls back to a fresh state when its storage is empty, so the three
        // state fields are never left null after a restore that does not throw.
        try {
            List<String> list = mRecStoreUtils.readTextStorage(mDriverStorage);
            if (!list.isEmpty()) {
                mDriverDmState = new SystemDiagnosticMalfunctionState(list);
            }
            else {
                mDriverDmState = new SystemDiagnosticMalfunctionState();
            }

            list = mRecStoreUtils.readTextStorage(mCoDriverStorage);
            if (!list.isEmpty()) {
                mCoDriverDmState = new SystemDiagnosticMalfunctionState(list);
            }
            else {
                mCoDriverDmState = new SystemDiagnosticMalfunctionState();
            }

            list = mRecStoreUtils.readTextStorage(mUnassignedStorage);
            if (!list.isEmpty()) {
                mUnassignedDmState = new SystemDiagnosticMalfunctionState(list);
            }
            else {
                mUnassignedDmState = new SystemDiagnosticMalfunctionState();
            }

            list = mRecStoreUtils.readTextStorage(mVehicleStorage);
            // At least six lines are required, five timestamps plus one or more vehicle state
            // lines; otherwise the timestamps and vehicle state keep their current values.
            if (!list.isEmpty() && list.size() > 5) {
                mLastProcessedPowerComplianceTimestamp.fromString(list.get(0));
                mLastProcessedEngineSyncTimestamp.fromString(list.get(1));
                mLastProcessedEngineSyncFromPowerComplianceTimestamp.fromString(list.get(2));
                mLastProcessedPositionComplianceTimestamp.fromString(list.get(3));
                mLastProcessedDataRecordingTimestamp.fromString(list.get(4));
                // subList is a view over the read list, passed straight to the state constructor.
                setVehicleState(new SystemDiagnosticMalfunctionState(list.subList(5, list.size())));
            }

            list = mRecStoreUtils.readTextStorage(mClassStorage);
            if (!list.isEmpty()) {
                final String classStr = list.get(0);
                mObcSerialNumber = StringUtils.getParseValue(classStr, "relaySerialNumber", 0L);
                mPreviousObcSerialNumber = StringUtils.getParseValue(classStr, "previousRelaySerialNumber", 0L);
                mCanProcessMobileDiagMalfEntries = StringUtils.getParseValue(classStr, "canProcessDiagMalfEntries", false);
                mCanProcessEldEntries = StringUtils.getParseValue(classStr, "canProcessEldEntries", false);
                mAssociatedToVehicle = StringUtils.getParseValue(classStr, "associatedToVehicle", false);

                // The map is replaced even when the stored value is empty, so stale entries do not
                // survive a restore.
                mInPlmFromMalfunction = new HashMap<>();
                String prm = StringUtils.getParseValue(classStr, "inPlmFromMalfunction", "");
                // The length check guards the substring that drops the enclosing braces; "{}"
                // yields an empty inner string and no entries.
                if (!StringUtils.isEmpty(prm) && prm.length() >= 2) {
                    String[] tokens = StringUtils.split(prm.substring(1, prm.length() - 1), '/');
                    for (String t : tokens) {
                        t = t.trim();
                        int colon = t.indexOf(':');
                        // Tokens without a colon, such as an empty token from "{}", are skipped.
                        if (colon >= 0) {
                            String key = t.substring(0, colon);
                            boolean val = Boolean.parseBoolean(t.substring(colon + 1));
                            mInPlmFromMalfunction.put(key, val);
                        }
                    }
                }

                // Dates are only set when a value is present; a missing value leaves any existing
                // date unchanged rather than nulling it.
                String dateStr = StringUtils.getParseValue(classStr, "erodsFileTestDate", "");
                if (StringUtils.hasContent(dateStr)) {
                    mErodsFileTestDateUtc = new DTDateTime(dateStr);
                }

                mErodsFileErrorCount = StringUtils.getParseValue(classStr, "erodsFileErrorCount", 0);

                dateStr = StringUtils.getParseValue(classStr, "erodsFileTestDateCan", "");
                if (StringUtils.hasContent(dateStr)) {
                    mErodsFileTestDateUtcCanadian = new DTDateTime(dateStr);
                }

                mErodsFileErrorCountCanadian = StringUtils.getParseValue(classStr, "erodsFileErrorCountCan", 0);

                dateStr = StringUtils.getParseValue(classStr, "erodsTransferTestDate", "");
                if (!StringUtils.isEmpty(dateStr)) {
                    mErodsTransferTestDateUtc = new DTDateTime(dateStr);
                }
            }
        }
        catch (Exception e) {
            Logger.get().e(LOG_TAG, "restoreData(): Exception", e);
        }
    }

    /**
     * Builds a readable dump of all diagnostic state. On an exception the lines gathered so far
     * are still returned.
     */
    public List<String> getDiagStateInfo() {
        List<String> dump = new ArrayList<>();
        try {
            dump.add("Driver state data");
            dump.addAll(mDriverDmState.toStringList());

            dump.add("Co-driver state data");
            dump.addAll(mCoDriverDmState.toStringList());

            dump.add("Unassigned driver state data");
            dump.addAll(mUnassignedDmState.toStringList());

            dump.add("Vehicle state data");
            dump.addAll(getVehicleState().toStringList());

            dump.add("Data transfer compliance monitoring");
            dump.add(String.format("Next eRODS file creation test: %1$s",
                    null != mErodsFileTestDateUtc ? mErodsFileTestDateUtc.toUniversalString() : ""));
            dump.add(String.format(Locale.US, "eRODS file creation error count: %1$d", mErodsFileErrorCount));
            dump.add(String.format("Next eRODS Canadian file creation test: %1$s",
                    null != mErodsFileTestDateUtcCanadian ? mErodsFileTestDateUtcCanadian.toUniversalString() : ""));
            dump.add(String.format(Locale.US, "eRODS Canadian file creation error count: %1$d",
                    mErodsFileErrorCountCanadian));
            dump.add(String.format("Next eRODS file transfer test: %1$s",
                    null != mErodsTransferTestDateUtc ? mErodsTransferTestDateUtc.toUniversalString() : ""));
        }
        catch (Exception e) {
            Logger.get().e(LOG_TAG, "getDiagStateInfo(): Exception", e);
        }

        return dump;
    }

    /**
     * Resets in-memory state and persists it at once; the last-cycle storage is deleted rather
     * than rewritten. The eRODS dates, error counts and processed timestamps are not reset here.
     */
    public void clearAllData() {
        mDriverDmState = new SystemDiagnosticMalfunctionState();
        mCoDriverDmState = new SystemDiagnosticMalfunctionState();
        mUnassignedDmState = new SystemDiagnosticMalfunctionState();
        mObcSerialNumber = 0L;
        mPreviousObcSerialNumber = 0L;
        mCanProcessMobileDiagMalfEntries = false;
        mCanProcessEldEntries = false;
        mAssociatedToVehicle = false;
        mInPlmFromMalfunction = new HashMap<>();
        mRecStoreUtils.removeAllRecords(mLastCycleStorage);
        saveData();
    }

    /**
     * Retrieves the UVA diagnostic record file from the OBC and logs its records within the
     * allowed time window to the unassigned driver log.
     */
    public void retrieveUvaDiagnosticObcFile() {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // Falls back to 7 days when there is no driver log or its last HOS rule is unknown.
        int logDisplayDays = 7;
        if (driverLog != null) {
            IHosRule rule = mConfig.getHosRules().getRule(driverLog.getLastHosRuleId());
            if (rule != null) {
                logDisplayDays = rule.getLogDisplayDays();
            }
        }
        // Start of the window: the start of today's log day, minus the display days. With 7 days
        // and a day start hour of 0, a call on the 10th gives the 3rd at 00:00.
        DTDateTime earliestUvaEventTime = DTDateTime.now().getDayStart(mDayStartHour).getDateOffsetByDays(-logDisplayDays);
        boolean isActive = false;
        UdpDiagnosticRecordFile diagnosticRecordFile = UdpDiagnosticRecordFile.retrieveFileFromObc(mDayStartHour);
        IDriverLog unassignedDriverLog = mDriverLogManager.getUnassignedDriverLog();
        boolean isAnyDiagnosticEventApplied = false;

        for (UdpDiagnosticRecord udpDiagnosticRecord : diagnosticRecordFile.getUdpDiagnosticRecords()) {
            // Does this diagnostic record fall within the allowed time window?
            DTDateTime udpDiagnosticRecordTimestamp = udpDiagnosticRecord.getTimestamp();
            // The record timestamp moved forward by the display-day count, used to accept records
            // just before the window start whose span still reaches into it.
            DTDateTime udpDiagnosticRecordEndOfDay = udpDiagnosticRecordTimestamp.getDateOffsetByDays(logDisplayDays);

            // Accepts records after the window start, or before it whose timestamp plus the
            // display days is still past the start. With a 7-day window starting on the 3rd, a
            // record on the 1st passes because the 1st plus 7 days is the 8th.
            if (udpDiagnosticRecordTimestamp.isGreater(earliestUvaEventTime)
                    || (earliestUvaEventTime.isGreater(udpDiagnosticRecordTimestamp) && udpDiagnosticRecordEndOfDay.isGreater(earliestUvaEventTime))) {
                // Status 1 means active; isActive is overwritten per accepted record, so it ends
                // up holding the last accepted record's value.
                isActive = udpDiagnosticRecord.getStatus() == 1;

                IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry =
                        mDriverLogEntryFactory.createUdpDiagnosticDriverLogEntry(
                                udpDiagnosticRecordTimestamp,
                                isActive ? 3 : 4,
                                udpDiagnosticRecord.getLatitude(),
                                udpDiagnosticRecord.getLongitude(),
                                udpDiagnosticRecord.getStateCode(),
                                VehicleApplication.getLinkedObc().getSerialNoLong(),
                                udpDiagnosticRecord.getOdometer(),
                                53,
                                0,
                                1,
                                udpDiagnosticRecord.getEngineHours(),
                                udpDiagnosticRecord.getSequenceId());
                // Entries are still built and the state still updated when there is no unassigned
                // log; only the log write is skipped.
                if (unassignedDriverLog != null) {
                    unassignedDriverLog.addDriverLogEntry(diagnosticMalfunctionDriverLogEntry, 7);
                }

                // Only records on or after the start of the allowed time window update the unassigned UVA state
                if (udpDiagnosticRecordTimestamp.isSameCalendarDate(earliestUvaEventTime) || udpDiagnosticRecordTimestamp.isGreater(earliestUvaEventTime)) {
                    mUnassignedDmState.setUvaComplianceDiagState(new DiagnosticMalfunctionState(udpDiagnosticRecord.getStatus(),
                            udpDiagnosticRecordTimestamp,
                            0,
                            1));
                }

                isAnyDiagnosticEventApplied = true;
            }
        }

        // The active flag follows the status of the last record within the allowed time window
        diagnosticRecordFile.setDiagnosticActiveFromThisEldLogin(isActive);

        // Save the diag telemetry in the UDP data holder
        mUdpDiagnosticRecordHolder.set(diagnosticRecordFile);

        Logger.get().d(LOG_TAG, String.format(Locale.US, "retrieveUvaDiagnosticObcFile(): isDiagnosticActiveFromThisEldLogin: %1$s, " +
                "earliestUvaEventTime: %2$s", diagnosticRecordFile.isDiagnosticActiveFromThisEldLogin(), earliestUvaEventTime.toUniversalString()));

        // Persisting and notifying happen only when at least one record fell within the window.
        if (isAnyDiagnosticEventApplied) {
            setIsDataDirty(true);
            publishDmChangedBusEvent();
        }
    }

    /**
     * Logs a cleared UVA diagnostic to the unassigned driver log and resets the unassigned UVA diagnostic state.
     */
    public IDiagnosticMalfunctionDriverLogEntry createUdpDiagnosticClear(DTDateTime timestamp) {
        float latitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
        float longitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
        int stateCode = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
        long serialNumber = mObcSerialNumber;
        float odometer = -1;
        float engineHours = -1;
        AvlData avlData = IgnitionGlobals.getValidatedAvl();

        if (avlData != null) {
            latitude = avlData.getLatitude();
            longitude = avlData.getLongitude();
            stateCode = avlData.getStateCode();
            serialNumber = avlData.getSerialNoLong();
            odometer = avlData.getOdometer();
            engineHours = avlData.getTotalEngineHours();
        }

        IDiagnosticMalfunctionDriverLogEntry malfunctionDriverLogEntry = mDriverLogEntryFactory.createUdpDiagnosticDriverLogEntry(
                timestamp,
                4,
                latitude,
                longitude,
                stateCode,
                serialNumber,
                odometer,
                53,
                0,
                1,
                engineHours,
                (short) 0);

        IDriverLog unassignedDriverLog = mDriverLogManager.getUnassignedDriverLog();
        if (unassignedDriverLog != null) {
            unassignedDriverLog.addDriverLogEntry(malfunctionDriverLogEntry, 6);
        }

        // Resets the unassigned UVA state to status 0 at the clear time, then marks the data dirty
        // and publishes the change.
        mUnassignedDmState.setUvaComplianceDiagState(new DiagnosticMalfunctionState(0,
                timestamp,
                0,
                0));
        setIsDataDirty(true);
        publishDmChangedBusEvent();

        return malfunctionDriverLogEntry;
    }

    /**
     * The dirty flag is guarded by the instance lock so readers and writers on different threads
     * see a consistent value.
     */
    private synchronized boolean isDataDirty() {
        return mIsDataDirty;
    }

    private synchronized void setIsDataDirty(boolean value) {
        mIsDataDirty = value;
    }

    /**
     * A null log yields an empty, mutable list rather than null, so callers can iterate without a
     * check.
     */
    private List<IDiagnosticMalfunctionDriverLogEntry> getDiagnosticMalfunctionDriverLogEntries(IDriverLog eldLog, int filter) {
        if (eldLog == null) {
            return new ArrayList<>();
        }

        return eldLog.getDiagnosticMalfunctionDriverLogEntries(filter, getOldestStartTimeUtc(eldLog), null);
    }

    private List<IDiagnosticMalfunctionDriverLogEntry> getDiagnosticMalfunctionDriverLogEntriesBetweenTimes(
            IDriverLog eldLog, int filter, DTDateTime startTimeUtc, DTDateTime endTimeUtc) {
        if (eldLog == null) {
            return new ArrayList<>();
        }

        return eldLog.getDiagnosticMalfunctionDriverLogEntries(filter, startTimeUtc, endTimeUtc);
    }

    /**
     * Same window start as in retrieveUvaDiagnosticObcFile, but the day start is taken in local
     * time and converted back to UTC. Falls back to 7 days when the rule is unknown.
     */
    private DTDateTime getOldestStartTimeUtc(IDriverLog eldLog)
    {
        IHosRule rule = mConfig.getHosRules().getRule(eldLog.getLastHosRuleId());
        int logDisplayDays = rule != null ? rule.getLogDisplayDays() : 7;
        return DTUtils.fromLocal(DTUtils.toLocal(DTDateTime.now()).getDayStart(mDayStartHour).getDateOffsetByDays(-logDisplayDays));
    }

    /**
     * Looks only at entries since the start of the current log day. Returns false for a null log
     * or when this serial number has no entry today.
     */
    private boolean isMalfunctionActiveOnCurrentDay(IDriverLog eldLog, int filter, long serialNumber) {
        if (eldLog == null) {
            return false;
        }

        boolean isMalfunctionActive = false;

        List<IDiagnosticMalfunctionDriverLogEntry> malfunctionDriverLogEntries = eldLog.
                getDiagnosticMalfunctionDriverLogEntries(filter, DTUtils.getDayStartInUtc(DTDateTime.now(), mDayStartHour), null);

        if (!malfunctionDriverLogEntries.isEmpty()) {
            // Entries are scanned from the end so the latest one for the serial number decides;
            // event code 1 means active.
            for (int i = malfunctionDriverLogEntries.size() - 1; i >= 0; i--) {
                // Only use the most recent entry from a piece of hardware
                IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry = malfunctionDriverLogEntries.get(i);
                if (diagnosticMalfunctionDriverLogEntry.getSerialNumber() == serialNumber) {
                    isMalfunctionActive = diagnosticMalfunctionDriverLogEntry.getEventCode() == 1;
                    break;
                }
            }
        }

        return isMalfunctionActive;
    }

    /**
     * Returns the latest UVA entry for the current OBC serial number, either over the whole
     * display window or only within the log day containing the target date; null if none matches.
     */
    private IDiagnosticMalfunctionDriverLogEntry getUvaDiagnosticDriverLogEntry(IDriverLog eldLog, DTDateTime targetDiagnosticDate) {
        List<IDiagnosticMalfunctionDriverLogEntry> uvaDiagnosticMalfunctionDriverLogEntries;

        // Get all of the UVA Compliance Diagnostic entries to find what was most recently applied for this OBC (filter by target date if given)
        if (targetDiagnosticDate == null)
            uvaDiagnosticMalfunctionDriverLogEntries = getDiagnosticMalfunctionDriverLogEntries(eldLog, 53);
        else {
            // With no log, the day boundary falls back to hour 0.
            int dayStartHour = 0;
            if (null != eldLog) {
                dayStartHour = eldLog.getDayStartHour();
            }
            DTDateTime startTime = DTUtils.getDayStartInUtc(targetDiagnosticDate, dayStartHour);
            DTDateTime endTime = DTUtils.fromLocal(DTUtils.toLocal(startTime).getDayEnd(dayStartHour));
            uvaDiagnosticMalfunctionDriverLogEntries = getDiagnosticMalfunctionDriverLogEntriesBetweenTimes(eldLog, 53, startTime, endTime);
        }

        if (!uvaDiagnosticMalfunctionDriverLogEntries.isEmpty()) {
            for (int i = uvaDiagnosticMalfunctionDriverLogEntries.size() - 1; i >= 0; i--) {
                // Only use the most recent entry from a piece of hardware
                IDiagnosticMalfunctionDriverLogEntry uvaDiagnosticDriverLogEntry = uvaDiagnosticMalfunctionDriverLogEntries.get(i);
                if (uvaDiagnosticDriverLogEntry.getSerialNumber() == mObcSerialNumber) {
                    return uvaDiagnosticDriverLogEntry;
                }
            }
        }

        return null;
    }

    /**
     * Active only when the latest entry for the current OBC serial number within the range has
     * event code 3; a null log or no matching entry gives false.
     */
    private boolean isDataTransferDiagnosticDriverLogEntryActive(IDriverLog eldLog, DTDateTime startTimeUtc, DTDateTime endTimeUtc) {
        if (eldLog == null) {
            return false;
        }

        boolean isMalfunctionActive = false;

        List<IDiagnosticMalfunctionDriverLogEntry> malfunctionDriverLogEntries = eldLog.
                getDiagnosticMalfunctionDriverLogEntries(52, startTimeUtc, endTimeUtc);

        if (!malfunctionDriverLogEntries.isEmpty()) {
            for (int i = malfunctionDriverLogEntries.size() - 1; i >= 0; i--) {
                // Only use the most recent entry from a piece of hardware
                IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry = malfunctionDriverLogEntries.get(i);
                if (diagnosticMalfunctionDriverLogEntry.getSerialNumber() == mObcSerialNumber) {
                    isMalfunctionActive = diagnosticMalfunctionDriverLogEntry.getEventCode() == 3;
                    break;
                }
            }
        }

        return isMalfunctionActive;
    }
}
