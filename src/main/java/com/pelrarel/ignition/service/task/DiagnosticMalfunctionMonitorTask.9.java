package com.pelrarel.ignition.service.task;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticMalfunctionMonitorTask extends ITask
{
    private static final String LOG_TAG;

    public enum TransactionStatusType
    {
        SUCCESS,
        FAILURE,
        PENDING
    }

    private long mObcSerialNumber = 0;
    private boolean mAssociatedToVehicle = false;

    final private LoginApplication mLoginApplication;
    final private ApplicationManager mApplicationManager;
    final private RecStoreUtils mRecStoreUtils;
    final private String mLastCycleStorage;
    private DTDateTime mLastCycleTimeUtc;
    private CycleInfo mAppRestartCycleInfo = null;

    /* Information about the last known engine cycle. */
    final private CycleInfo mCycleInfo;

    /* Information about driver paper log mode state (in PLM caused by malfunction). */
    private Map<String, Boolean> mInPlmFromMalfunction;

    private int mDayStartHour;
    private int mEldTimeToLive;

    final private HOSModule mHosModule;

    final private DiagnosticMalfunctionProcessor mPowerComplianceDmProcessor;
    final private DiagnosticMalfunctionProcessor mEngineSyncDmProcessor;
    final private DiagnosticMalfunctionProcessor mPositionComplianceDmProcessor;
    final private DiagnosticMalfunctionProcessor mDataRecordingDmProcessor;
    final private DiagnosticMalfunctionProcessor mEngineSyncFromPowerComplianceDmProcessor;

    /**
     * The unchecked cast to T is erased at runtime, so any Throwable, checked or not, is thrown as
     * is without the caller having to declare it. The RuntimeException return type lets callers
     * write "throw rethrow$(e)" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T
    {
        throw (T) throwable;
    }

    private void checkBeginPaperLogMode(String reason)
    {
        // Callers without an explicit recorder type get 2, the same value used for every co-driver
        // start and every end.
        checkBeginPaperLogMode(reason, 2);
    }

    /**
     * Checks if paper log mode (PLM) should be started for primary and/or co-driver due to a malfunction.
     * <br>
     * Paper logs are not started for this purpose if the logged in driver is ELD exempt.
     *
     * @param reason Start paper log mode for this reason.
     */
    private void checkBeginPaperLogMode(String reason, int recorderType)
    {
        // Mode comes from the HOS module when one exists; without it the method falls back to 3.
        int mode;

        if (mHosModule != null)
        {
            mode = mHosModule.getHostMode();
        }
        else
        {
            mode = 3;
        }

        // This setting is checked on every call, so turning it off stops any new malfunction PLM
        // start, even for drivers already in the map.
        if (!HiddenDiagnosticsActivity.isPlmOnMalfunctionAllowed())
        {
            return;
        }

        // Mode 1 never starts PLM from here.
        if (mode != 1)
        {
            // In mode 3 nothing is started while connected to a non-ELD vehicle
            if (mode == 3)
            {
                // In mode 3 a connected non-ELD vehicle stops the start for both drivers, not only
                // the primary.
                final LinkedObc linkedObc = VehicleApplication.getLinkedObc();
                if (linkedObc.isConnected() && !linkedObc.isEldVehicle())
                {
                    return;
                }
            }
            DTDateTime now = DTDateTime.now();

            String driverId = mLoginApplication.getDriverId();
            // A driver is started only when the map already has a false entry for that id. A
            // driver with no entry, or with true, is left alone, so the map must be seeded
            // elsewhere before a malfunction can start PLM.
            boolean primaryInPaperLogMode = false;

            // Avoid start for non-open logins
            if (mLoginApplication.isLogin() && mInPlmFromMalfunction.containsKey(driverId))
            {
                Boolean value = mInPlmFromMalfunction.get(driverId);
                if (value != null)
                {
                    primaryInPaperLogMode = !value;
                }
            }
            if (primaryInPaperLogMode)
            {
                Driver driver = mLoginApplication.getDriver();
                // A null driver or an ELD exempt driver never gets PLM from a malfunction, and the
                // map entry stays false.
                if ((driver != null) && !driver.isEldExempt())
                {
                    PaperLogMode paperLogMode = mLoginApplication.getDriverSession().getPaperLogMode();
                    if (!paperLogMode.isInPaperLogMode())
                    {
                        Logger.get().d(LOG_TAG, String.format("checkBeginPaperLogMode(): setting PLM for driver %1$s, reason: %2$s", driverId, reason));
                        // The flag is set to true before the notification and the start.
                        // checkEndPaperLogMode will then end only PLM that this task started.
                        mInPlmFromMalfunction.put(driverId, true);
                        // Change UX for PLM event via notification
                        notifyKeepPaperLogs();

                        // Only the primary driver gets the keep paper logs notification; the
                        // co-driver start below sends none.
                        paperLogMode.startPaperLogMode(driverId, now, reason, recorderType);
                    }
                }
            }
            String coDriverId = mLoginApplication.getCoDriverId();
            boolean coDriverInPaperLogMode = false;
            // Avoid start for non-open logins.
            if (mLoginApplication.isCoLogin() && mInPlmFromMalfunction.containsKey(coDriverId))
            {
                Boolean value = mInPlmFromMalfunction.get(coDriverId);
                if (value != null)
                {
                    coDriverInPaperLogMode = !value;
                }
            }
            if (coDriverInPaperLogMode)
            {
                Driver coDriver = mLoginApplication.getCoDriver();
                if ((coDriver != null) && !coDriver.isEldExempt())
                {
                    PaperLogMode paperLogMode = mLoginApplication.getCoDriverSession().getPaperLogMode();
                    if (!paperLogMode.isInPaperLogMode())
                    {
                        Logger.get().d(LOG_TAG, String.format("checkBeginPaperLogMode(): setting PLM for driver %1$s, reason: %2$s", coDriverId, reason));
                        mInPlmFromMalfunction.put(coDriverId, true);
                        // The co-driver always starts with recorder type 2, whatever recorderType
                        // the caller passed.
                        paperLogMode.startPaperLogMode(coDriverId, now, reason, 2);
                    }
                }
            }
        }
    }

    /**
     * Checks if paper log mode (PLM) started due to a malfunction should be ended for primary and/or co-driver.
     *
     * @see #checkBeginPaperLogMode(String, int)
     */
    private void checkEndPaperLogMode()
    {
        // Nothing ends while PLM from other causes is active, so PLM that a driver started by hand
        // is never cleared here.
        if (isOnlyPlmFromMalfunctionActive())
        {
            DTDateTime now = DTDateTime.now();
            // Try to end driver paper log mode
            String driverId = mLoginApplication.getDriverId();
            boolean primaryInPaperLogMode = false;
            // Avoid end for non-open logins
            if (mLoginApplication.isLogin() && mInPlmFromMalfunction.containsKey(driverId))
            {
                Boolean value = mInPlmFromMalfunction.get(driverId);
                if (value != null)
                {
                    // Here the flag is read directly: true means this task started PLM and may now
                    // end it.
                    primaryInPaperLogMode = value;
                }
            }
            if (primaryInPaperLogMode)
            {
                PaperLogMode paperLogMode = mLoginApplication.getDriverSession().getPaperLogMode();
                if (paperLogMode.isInPaperLogMode())
                {
                    Logger.get().d(LOG_TAG, String.format("checkEndPaperLogMode(): clearing PLM for driver %1$s as there are no malfunctions", driverId));
                    // The flag goes back to false rather than being removed. The driver stays
                    // eligible for a later malfunction start.
                    mInPlmFromMalfunction.put(driverId, false);

                    // Change UX for PLM event via notification
                    notifyResumeUseOfEld();
                    paperLogMode.endPaperLogMode(driverId, now, 2);
                }
            }
            // Try to end co-driver paper log mode
            String coDriverId = mLoginApplication.getCoDriverId();
            boolean coPrimaryInPaperLogMode = false;
            // Avoid end for non-open logins
            if (mLoginApplication.isCoLogin() && mInPlmFromMalfunction.containsKey(coDriverId))
            {
                Boolean value = mInPlmFromMalfunction.get(coDriverId);
                if (value != null)
                {
                    coPrimaryInPaperLogMode = value;
                }
            }
            if (coPrimaryInPaperLogMode)
            {
                PaperLogMode paperLogMode = mLoginApplication.getCoDriverSession().getPaperLogMode();
                if (paperLogMode.isInPaperLogMode())
                {
                    Logger.get().d(LOG_TAG, String.format("checkEndPaperLogMode(): clearing PLM for driver %1$s as there are no malfunctions", coDriverId));
                    mInPlmFromMalfunction.put(coDriverId, false);
                    // The co-driver end sends no resume notification; only the primary driver's
                    // end does.
                    paperLogMode.endPaperLogMode(coDriverId, now, 2);
                }
            }
        }
    }

    private void notifyKeepPaperLogs()
    {
        Notification notification = NotificationFactory.create(android.R.bool.config_enableQrCodeScannerOnLockScreen, null);
        mApplicationManager.sendNotification(notification);
    }

    private void notifyResumeUseOfEld()
    {
        Notification notification = NotificationFactory.create(android.R.bool.config_safetyProtectionEnabled, null);
        mApplicationManager.sendNotification(notification);
    }

    /**
     * Checks whether the last transfer malfunction entry for the current OBC serial number is active.
     *
     * @param driverLog the driver log to query the entries
     * @return true if the last transfer malfunction entry for the current serial number is active
     */
    private boolean isDataTransferMalfunctionDriverLogEntryActive(IDriverLog driverLog)
    {
        boolean isTransferMalfunctionFound = false;
        List<IDiagnosticMalfunctionDriverLogEntry> diagnosticMalfunctionEntries =
                getDiagnosticMalfunctionDriverLogEntries(driverLog, 83);

        if (!diagnosticMalfunctionEntries.isEmpty())
        {
            // Entries are walked newest to oldest. The first entry matching the current serial
            // number decides the result, and older entries for that serial are never looked at.
            for (int index = diagnosticMalfunctionEntries.size() - 1; index >= 0; --index)
            {
                final IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunction = diagnosticMalfunctionEntries.get(index);
                // This compares with the field mObcSerialNumber; it starts at 0 until a serial is
                // assigned.
                if (diagnosticMalfunction.getSerialNumber() == mObcSerialNumber)
                {
                    if (diagnosticMalfunction.getEventCode() == 1)
                    {
                        isTransferMalfunctionFound = true;
                    }

                    // break out of loop as we are considering only the last entry of transfer malfunction for a serial number
                    break;
                }
            }
        }
        // An empty list, or no entry for this serial, gives false.
        return isTransferMalfunctionFound;
    }

    /**
     * Checks whether the last of today's malfunction entries with sub-code 1 or 4 for the given OBC serial number
     * is active.
     *
     * @param driverLog       the driver log to query the entries
     * @param obcSerialNumber serial number of the OBC
     * @return true if that entry is active
     */
    private boolean isOtherMalfunctionCurrentlyActive(IDriverLog driverLog, long obcSerialNumber)
    {
        boolean isActive = false;
        if (driverLog == null)
        {
            return false;
        }

        // Only entries since the start of today count, using mDayStartHour. For example, with a
        // start hour of 6, an entry at 05:00 belongs to the previous day and is ignored.
        List<IDiagnosticMalfunctionDriverLogEntry> diagnosticMalfunctionEntries =
                driverLog.getDiagnosticMalfunctionDriverLogEntries(79, DTUtils.getDayStartInUtc(DTDateTime.now(), mDayStartHour), null);

        if (!diagnosticMalfunctionEntries.isEmpty())
        {
            for (int index = diagnosticMalfunctionEntries.size() - 1; index >= 0; --index)
            {
                final IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunction = diagnosticMalfunctionEntries.get(index);
                int subCode = diagnosticMalfunction.getDiagnosticMalfunctionSubCode();
                // Entries with other sub-codes or for another serial number are skipped, so the
                // newest matching entry decides.
                if (((subCode == 1) || (subCode == 4)) && (diagnosticMalfunction.getSerialNumber() == obcSerialNumber))
                {
                    if (diagnosticMalfunction.getEventCode() == 1)
                    {
                        isActive = true;
                    }
                    break;
                }
            }
        }
        return isActive;
    }

    private boolean canCreatePowerDiagnosticDriverLogEntry(IDriverLog driverLog, int diagnosticSubCode,
                                                           long obcSerialNumber)
    {
        return canCreatePowerDiagnosticDriverLogEntry(driverLog, diagnosticSubCode, 0, null, obcSerialNumber);
    }

    /**
     * A power diagnostic entry with sub-code 49 can only be created when no malfunction of type 80 is active on the
     * current day. Other sub-codes are always allowed.
     *
     * @return True if the entry is allowed or false if not.
     */
    private boolean canCreatePowerDiagnosticDriverLogEntry(IDriverLog driverLog, int diagnosticSubCode,
                                                           int filterSubType, DTDateTime eventDateTime, long obcSerialNumber)
    {
        // Only sub-code 49 is checked; every other sub-code returns true without reading the log.
        return (diagnosticSubCode != 49) || !isMalfunctionActiveOnCurrentDay(driverLog, 80, obcSerialNumber);
    }

    /**
     * Keeps the app restart cycle information only if it holds a valid and recent odometer.
     *
     * @param appRestartCycleInfo provides timestamp and avl data for last engine cycle before the app restart
     */
    private void performAppRestartProcessing(CycleInfo appRestartCycleInfo)
    {
        DTDateTime lastEventTime = appRestartCycleInfo.getTimestamp();
        AvlData lastKnownAvl = appRestartCycleInfo.getAvlData();
        if ((lastEventTime != null) && (lastKnownAvl != null))
        {
            // -1 is the odometer value for "no reading"; CycleInfo.setData uses the same check.
            double lastOdometer = lastKnownAvl.getOdometer();
            long age = lastKnownAvl.getTimeSinceValidOdometer();
            // Remember this cycle only if we have a valid and recent odometer
            if ((lastOdometer != -1.0F) && (age <= mEldTimeToLive))
            {
                mAppRestartCycleInfo = appRestartCycleInfo;
            }
            else
            {
                mAppRestartCycleInfo = null;
            }
        }
        else
        {
            // A missing timestamp or missing AVL data also clears any earlier restart cycle.
            mAppRestartCycleInfo = null;
        }
    }

    /**
     * Saves the last cycle time and, when associated to a vehicle, the last cycle information (timestamp and avl data).
     */
    private void storeCycleInfo()
    {
        List<String> cycleInfo = new ArrayList<>();

        // The last cycle time is always saved.
        {
            StringBuilder time = new StringBuilder();
            // A null time is saved as an empty value. getLastCycleInfo then skips it and leaves
            // mLastCycleTimeUtc as it is.
            StringUtils.appendParameter(time, "lastCycleTime", ((mLastCycleTimeUtc == null) ? "" : mLastCycleTimeUtc.toString()));
            // This must be the first line: getLastCycleInfo always reads and removes entry 0 as
            // the cycle time.
            cycleInfo.add(time.toString());
        }
        // New cycle data is not saved when obc is not associated
        if (mAssociatedToVehicle)
        {
            DTDateTime now = DTDateTime.now();
            AvlData validatedAvl = IgnitionGlobals.getValidatedAvl();
            // setData always replaces the timestamp, but keeps the previous AVL data when the new
            // data is null or has no odometer.
            mCycleInfo.setData(now, validatedAvl);
            cycleInfo.addAll(mCycleInfo.toStringList());
        }
        // The whole storage is rewritten, so when not associated any earlier cycle lines are
        // dropped.
        mRecStoreUtils.writeTextStorage(mLastCycleStorage, cycleInfo);
    }

    /**
     * Provides cleaning of the cycle information (timestamp and avl data) in persistence.
     */
    private void clearCycleInfo()
    {
        List<String> cycleInfo = new ArrayList<>();

        // Only the last cycle time is kept.
        {
            StringBuilder time = new StringBuilder();
            StringUtils.appendParameter(time, "lastCycleTime", ((mLastCycleTimeUtc == null) ? "" : mLastCycleTimeUtc.toString()));
            cycleInfo.add(time.toString());
        }
        // Writing only the time line makes getLastCycleInfo return null after the next read.
        mRecStoreUtils.writeTextStorage(mLastCycleStorage, cycleInfo);
    }

    /**
     * Provides getting the stored cycle information (timestamp and avl data) from persistence.
     */
    private CycleInfo getLastCycleInfo()
    {
        CycleInfo cycleInfo = null;

        // An empty storage returns null, and mLastCycleTimeUtc is left untouched.
        List<String> valueList = mRecStoreUtils.readTextStorage(mLastCycleStorage);

        if (!valueList.isEmpty())
        {
            // First entry is the last cycle event time
            String valueText = StringUtils.getParseValue(valueList.get(0), "lastCycleTime", "");
            if (!StringUtils.isEmpty(valueText))
            {
                mLastCycleTimeUtc = new DTDateTime(valueText);
            }
            // Remove that field
            valueList.remove(0);

            if (!valueList.isEmpty())
            {
                // Lines that are present but unreadable still give a CycleInfo, with null
                // timestamp or AVL data.
                cycleInfo = new CycleInfo(valueList);
            }
        }
        return cycleInfo;
    }

    private void setCoDriverLoginStateInDmProcessors(boolean coDriverLogin)
    {
        // Every processor must get the same login state; a processor added later also needs a line
        // here.
        mPowerComplianceDmProcessor.setCoDriverLoggedIn(coDriverLogin);
        mEngineSyncDmProcessor.setCoDriverLoggedIn(coDriverLogin);
        mEngineSyncFromPowerComplianceDmProcessor.setCoDriverLoggedIn(coDriverLogin);
        mPositionComplianceDmProcessor.setCoDriverLoggedIn(coDriverLogin);
        mDataRecordingDmProcessor.setCoDriverLoggedIn(coDriverLogin);
    }

    // Determines the event code from the diagnostic entry type and sub-code
    private int getEventCode(int eventType, int eventSubCode)
    {
        // Unlisted types give 4. For listed types the sub-code selects the code: for example, type
        // 79 with sub-code 1 gives 1 and with sub-code 2 gives 2, while type 1 with sub-code 1
        // gives 3 and any other sub-code leaves 4.
        int eventCode = 4;
        switch (eventType)
        {
            case 1:
            case 49:
            case 50:
            case 52:
            case 53:
            case 54:
                if (eventSubCode == 1)
                {
                    eventCode = 3;
                }
                break;
            case 69:
            case 76:
            case 79:
            case 80:
            case 82:
            case 83:
            case 84:
                eventCode = (eventSubCode == 1 ? 1 : 2);
                break;
            default:
                break;
        }
        return eventCode;
    }

    /**
     * Structure class used return the basic state of the drivers currently logged into the device.
     */
    private static class DriverStatus
    {
        private final boolean mHavePrimaryDriver;
        private final boolean mIsPrimaryExempt;
        private final boolean mHaveCoDriver;
        private final boolean mIsCoExempt;

        DriverStatus(boolean havePrimaryDriver, boolean isPrimaryExempt, boolean haveCoDriver, boolean isCoExempt)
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

        /**
         * This returns the negation of the stored exempt flag, so callers test for a driver who is
         * not exempt.
         */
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

    /**
     * Provides storage with manipulation of cycle data.
     */
    private static class CycleInfo
    {
        private final static String INIT_STR_DATA          = "data";
        private final static String INIT_STR_TIMESTAMP     = "timestamp";
        private final static String INIT_STR_AVL_DATA      = "avlData";

        private DTDateTime mTimestamp = null;
        private AvlData mAvlData = null;

        CycleInfo()
        {
        }

        CycleInfo(List<String> savedStringList)
        {
            fromStringList(savedStringList);
        }

        public void setData(DTDateTime timestamp, AvlData avlData)
        {
            mTimestamp = timestamp;
            // Null AVL data or AVL data without an odometer never overwrites data already held.
            if ((avlData != null) && (avlData.getOdometer() != -1.0F))
            {
                mAvlData = avlData;
            }
        }

        public DTDateTime getTimestamp()
        {
            return mTimestamp;
        }

        public AvlData getAvlData()
        {
            return mAvlData;
        }

        /**
         * Provides saving of the last known cycle information (timestamp and avl data). A string list is
         * produced to the caller to further persist to records store later.
         */
        List<String> toStringList()
        {
            // Each line is the "data" parameter naming the field, then ";" and the value.
            // fromStringList splits on the first ";".
            List<String> savedStringList = new ArrayList<String>();

            {
                StringBuilder time = new StringBuilder();
                if (mTimestamp == null)
                {
                    // Use current time if we don't have time, even though it won't be exact.
                    mTimestamp = DTDateTime.now();
                }
                StringUtils.appendParameter(time, INIT_STR_DATA, INIT_STR_TIMESTAMP);
                savedStringList.add(time.append(String.format(";%1$s", mTimestamp)).toString());
            }
            {
                StringBuilder avl = new StringBuilder();
                if (mAvlData == null)
                {
                    // Store an empty AVL record when none is known
                    mAvlData = new AvlData();
                }
                StringUtils.appendParameter(avl, INIT_STR_DATA, INIT_STR_AVL_DATA);
                savedStringList.add(avl.append(String.format(";%1$s", mAvlData.toInitString())).toString());
            }
            return savedStringList;
        }

        /**
         * Provides getting of the last known cycle information (timestamp and avl data) previously stored
         * as string list.
         */
        private void fromStringList(List<String> saveStringList)
        {
            for (String data : saveStringList)
            {
                String value = StringUtils.getParseValue(data, INIT_STR_DATA, "");
                // -1 when there is no separator; the field is then left unchanged.
                int tsep = data.indexOf(";");
                int total = data.length();

                if (value.compareTo(INIT_STR_TIMESTAMP) == 0)
                {
                    // Timestamp data
                    if ((tsep >= 0) && (++tsep < total))
                    {
                        String stringTime = data.substring(tsep);
                        mTimestamp = new DTDateTime(stringTime);
                    }
                }
                else
                    if (value.compareTo(INIT_STR_AVL_DATA) == 0)
                    {
                        // AVL data
                        if ((tsep >= 0) && (++tsep < total))
                        {
                            String avlData = data.substring(tsep);
                            mAvlData = new AvlData(avlData);
                        }
                    }
            }
        }
    }
}
