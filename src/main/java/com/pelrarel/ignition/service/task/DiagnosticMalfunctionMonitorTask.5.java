package com.pelrarel.ignition.service.task;
import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionState;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.logger.contract.ILog;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.http.PlatformCalls;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.http.TlsSocketFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class DiagnosticMalfunctionMonitorTask extends ITask
{
    private static final String LOG_TAG;
    private static final int CONSECUTIVE_ERROR_THRESHOLD = 3;

    public enum TransactionStatusType
    {
        SUCCESS,
        FAILURE,
        PENDING
    }

    private static final int US_SELF_TEST_PERIOD_DAYS = 7;

    private static final int SELF_TEST_PERIOD_MINUTES = 15;
    private static final int DEBOUNCE_TIME_MINUTES = 6;

    private static final byte SELF_TEST_TRANS_FILE_NUMBER = 1;
    private static final byte SELF_TEST_INSP_FILE_NUMBER = 2;

    private boolean mHaveReceivedUdpRequestSinceLastDisconnection = true;
    private boolean mHaveReceivedReadAllSinceLastDisconnection = true;

    private long mObcSerialNumber = 0;
    private long mPreviousObcSerialNumber = 0;

    private DTDateTime mErodsFileTestDateUtc;
    private DTDateTime mErodsFileTestDateUtcCanadian;
    private DTDateTime mErodsTransferTestDateUtc;

    private int mErodsFileErrorCount;
    private int mErodsFileErrorCountCanadian;

    private boolean mIsTestDateReseted;
    private int mFileTransferAttempts;

    private SystemDiagnosticMalfunctionState mDriverDmState;
    private SystemDiagnosticMalfunctionState mCoDriverDmState;
    private SystemDiagnosticMalfunctionState mUnassignedDmState;

    private int mConnectionTimeout;
    private int mReadTimeout;

    private final DiagnosticMalfunctionProcessor mPowerComplianceDmProcessor;
    private final DTDateTime mLastProcessedPowerComplianceTimestamp;
    private final DiagnosticMalfunctionProcessor mEngineSyncDmProcessor;
    private final DTDateTime mLastProcessedEngineSyncTimestamp;
    private final DiagnosticMalfunctionProcessor mPositionComplianceDmProcessor;
    private final DTDateTime mLastProcessedPositionComplianceTimestamp;
    private final DiagnosticMalfunctionProcessor mDataRecordingDmProcessor;
    private final DTDateTime mLastProcessedDataRecordingTimestamp;
    private final DiagnosticMalfunctionProcessor mEngineSyncFromPowerComplianceDmProcessor;
    private final DTDateTime mLastProcessedEngineSyncFromPowerComplianceTimestamp;

    private final LoginApplication mLoginApplication;
    private final IDriverLogManager mDriverLogManager;
    private final IHos mHos;
    private final HOSModule mHosModule;

    private void attemptToGenerateErodsFile(IHos.JurisdictionType jurisdictionType, int errorCount, DTDateTime testDateUtc, DriverStatus driverStatus, boolean isEventTriggered)
    {
        DTDateTime now = DTDateTime.now();
        boolean isDirty = false;

        // When the self-test mode is switched on, the pending test date is dropped once so the test runs right away
        if (IgnitionGlobals.isSelfTestDiagnosticActive())
        {
            if (!mIsTestDateReseted && testDateUtc != null)
            {
                mIsTestDateReseted = true;
                testDateUtc = null;
            }
        }
        else if (mIsTestDateReseted)
        {
            mIsTestDateReseted = false;
        }

        boolean isObcChanged = mPreviousObcSerialNumber != mObcSerialNumber;
        // A test is skipped only while a test date exists and has not passed; an event-triggered
        // call with a zero error count always falls through and runs the test now, so events can
        // force a retest whenever nothing is failing.
        if (testDateUtc != null && (!isEventTriggered || errorCount != 0) && !now.isGreater(testDateUtc))
        {
            // While waiting for the next retry, an event-triggered call re-asserts the current
            // diagnostic or malfunction only when the OBC serial number changed, so the new unit's
            // logs get entries covering the window since the last failed test.
            if (isEventTriggered && errorCount > 0 && isObcChanged)
            {
                DTDateTime previousTestDateUtc;
                if (IgnitionGlobals.isSelfTestDiagnosticActive())
                {
                    // The window start is rebuilt by stepping back the same interval used to
                    // schedule a retry after failure: 6 minutes in self-test mode, otherwise 24
                    // hours.
                    previousTestDateUtc = testDateUtc.getDateOffsetByMinutes(-DEBOUNCE_TIME_MINUTES);
                }
                else
                {
                    previousTestDateUtc = testDateUtc.getDateOffsetByHours(-24L);
                }
                Logger.get().d(LOG_TAG, String.format(Locale.US, "attemptToGenerateErodsFile(): ELD Logging in (%1$s), Previous test @ %2$s, Next test @ %3$s, Error count: %4$d",
                        jurisdictionType.name(), DTUtils.toLocal(previousTestDateUtc), DTUtils.toLocal(testDateUtc), Integer.valueOf(errorCount)));
                isDirty = setDataTransferDiagnosticOrMalfunction(driverStatus, previousTestDateUtc, testDateUtc, errorCount);
            }
        }
        else
        {
            boolean isTestSuccessful;
            if (jurisdictionType == IHos.JurisdictionType.CAN_ERODS)
            {
                TransactionStatusType edsHealth;
                do
                {
                    mFileTransferAttempts++;
                    edsHealth = getEdsHealth();
                }
                while (edsHealth == TransactionStatusType.PENDING && mFileTransferAttempts < mHosModule.getEtsMaxConnectionRetries());

                // The Canadian test passes only when the file is generated and the health check
                // returned SUCCESS; generateErodsFile runs even when the check failed, since it
                // comes first in the expression.
                isTestSuccessful = generateErodsFile(IHos.JurisdictionType.CAN_ERODS) && edsHealth == TransactionStatusType.SUCCESS;
                mFileTransferAttempts = 0;
            }
            else
            {
                isTestSuccessful = generateErodsFile(IHos.JurisdictionType.US_ERODS);
            }

            if (isTestSuccessful)
            {
                if (errorCount > 0)
                {
                    // Fewer than CONSECUTIVE_ERROR_THRESHOLD (3) failures means only a diagnostic
                    // was raised; at 3 or more the diagnostic was already replaced by a
                    // malfunction, so that is what gets cleared.
                    if (errorCount < CONSECUTIVE_ERROR_THRESHOLD)
                    {
                        clearDataTransferDiagnostic(driverStatus);
                    }
                    else
                    {
                        clearDataTransferMalfunction(driverStatus);
                    }
                }

                // The next date is offset in local time and converted back, so a 7-day period
                // keeps the same local clock time across a daylight-saving change; for example, a
                // test at 09:00 local runs again at 09:00 local a week later.
                DTDateTime nowLocal = DTUtils.toLocal(now);
                DTDateTime nextTestDateUtc;
                if (IgnitionGlobals.isSelfTestDiagnosticActive())
                {
                    nextTestDateUtc = DTUtils.fromLocal(nowLocal.getDateOffsetByMinutes(SELF_TEST_PERIOD_MINUTES));
                }
                else
                {
                    nextTestDateUtc = DTUtils.fromLocal(nowLocal.getDateOffsetByDays(7L));
                }
                Logger.get().d(LOG_TAG, String.format(Locale.US, "attemptToGenerateErodsFile(): eRODS transfer (%1$s) self-test successful. Test started @ %2$s, Next test @ %3$s",
                        jurisdictionType.name(), DTUtils.toLocal(now), DTUtils.toLocal(nextTestDateUtc)));
                testDateUtc = nextTestDateUtc;
                errorCount = 0;
            }
            else
            {
                // Each failure schedules a retry rather than a full period: now + 6 minutes in
                // self-test mode, otherwise now + 24 hours; a third consecutive failure escalates
                // to a malfunction.
                errorCount++;
                if (IgnitionGlobals.isSelfTestDiagnosticActive())
                {
                    testDateUtc = now.getDateOffsetByMinutes(DEBOUNCE_TIME_MINUTES);
                }
                else
                {
                    testDateUtc = now.getDateOffsetByHours(24L);
                }
                Logger.get().w(LOG_TAG, String.format(Locale.US, "attemptToGenerateErodsFile(): eRODS transfer (%1$s) self-test failed. Test started @ %2$s, Next test @ %3$s, Error count: %4$d",
                        jurisdictionType.name(), DTUtils.toLocal(now), DTUtils.toLocal(testDateUtc), Integer.valueOf(errorCount)));
                setDataTransferDiagnosticOrMalfunction(driverStatus, now, testDateUtc, errorCount);
            }
            // Running a test always changes the stored date or error count, so the state is marked
            // dirty whether or not it passed.
            isDirty = true;
        }

        // Results are written back per jurisdiction because the parameters are local copies;
        // without this the new date and count would be lost.
        if (jurisdictionType == IHos.JurisdictionType.CAN_ERODS)
        {
            mErodsFileTestDateUtcCanadian = testDateUtc;
            mErodsFileErrorCountCanadian = errorCount;
        }
        else
        {
            mErodsFileTestDateUtc = testDateUtc;
            mErodsFileErrorCount = errorCount;
        }

        if (isDirty)
        {
            setIsDataDirty(true);
            publishDmChangedBusEvent();
        }
    }

    /**
     * Probes the ETS health URL with a GET. Returns SUCCESS only on HTTP 200, PENDING only on a
     * socket timeout so the caller can retry, and FAILURE for any other response or exception.
     */
    private TransactionStatusType getEdsHealth()
    {
        TransactionStatusType status = TransactionStatusType.FAILURE;
        try
        {
            ILog log = Logger.get();
            String tag = LOG_TAG;
            log.d(tag, "getEdsHealth(): URL: " + mHosModule.getEtsHealthUrl());
            HttpsURLConnection connection = (HttpsURLConnection) new URL(mHosModule.getEtsHealthUrl()).openConnection();
            connection.setSSLSocketFactory(new TlsSocketFactory());
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mReadTimeout);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cache-Control", "no-cache");

            URL url = connection.getURL();
            String host = url.getHost();
            // URL.getPort returns -1 when no port is given, so the HTTPS default 443 is used for
            // the address lookup.
            int port = url.getPort() != -1 ? url.getPort() : 443;
            // The resolved and public addresses are looked up only so they can be written to the
            // log; a failed lookup throws and ends as FAILURE, not PENDING.
            String hostAddress = InetAddress.getByName(host).getHostAddress();
            String publicIpAddress = PlatformCalls.getPublicIpAddress(host, port);

            int responseCode = connection.getResponseCode();
            if (responseCode == 200)
            {
                Logger.get().i(tag, String.format(Locale.US, "getEdsHealth(): Success. DNS Server IP Address: %1$s, Local IP Address: %2$s", hostAddress, publicIpAddress));
                status = TransactionStatusType.SUCCESS;
            }
            else
            {
                Logger.get().e(tag, String.format(Locale.US, "getEdsHealth(): get status failed. DNS Server IP Address: %1$s, Local IP Address: %2$s, Response code: %3$d",
                        hostAddress, publicIpAddress, Integer.valueOf(responseCode)));
            }
        }
        catch (MalformedURLException e)
        {
            Logger.get().e(LOG_TAG, "getEdsHealth(): MalformedURLException", e);
        }
        catch (SocketTimeoutException e)
        {
            Logger.get().e(LOG_TAG, String.format(Locale.US, "getEdsHealth(): SocketTimeoutException. Retrying... Attempt: %1$d", Integer.valueOf(mFileTransferAttempts)), e);
            return TransactionStatusType.PENDING;
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "getEdsHealth(): Exception", e);
        }
        return status;
    }

    private void performErodsFileTransferMonitoring()
    {
        // Without explicit parentheses this reads as (module present and not a mobile reference
        // unit) or not logged in; a null module with a logged-in user continues past this check.
        if (mHosModule != null && !mHosModule.isMobileReferenceUnit() || !mLoginApplication.isLogin())
        {
            return;
        }

        DTDateTime now = DTDateTime.now();

        // The US transfer test runs on the first call and then once every
        // US_SELF_TEST_PERIOD_DAYS, starting both file numbers as non-manual transfers.
        if (mErodsTransferTestDateUtc == null || now.isGreater(mErodsTransferTestDateUtc))
        {
            EldDataFileInfo testInfo = createEldDataFile(SELF_TEST_TRANS_FILE_NUMBER, IHos.JurisdictionType.US_ERODS);
            mHos.startFileTransfer(testInfo, false);
            testInfo = createEldDataFile(SELF_TEST_INSP_FILE_NUMBER, IHos.JurisdictionType.US_ERODS);
            mHos.startFileTransfer(testInfo, false);

            // The 7-day offset is applied in local time and converted back, as for the eRODS file
            // test.
            mErodsTransferTestDateUtc = DTUtils.fromLocal(DTUtils.toLocal(now).getDateOffsetByDays(US_SELF_TEST_PERIOD_DAYS));

            setIsDataDirty(true);
        }
    }

    public void performManualErodsFileTransferTest(int fileNumber)
    {
        EldDataFileInfo testInfo = createEldDataFile(fileNumber, IHos.JurisdictionType.US_ERODS);
        mHos.startFileTransfer(testInfo, true);
    }

    public void performManualCanadianDataFileTransferTest()
    {
        EldDataFileInfo testInfo = createEldDataFile(4, IHos.JurisdictionType.CAN_ERODS);
        mHos.startFileTransfer(testInfo, true);
    }

    private void performMissingDataMonitoring()
    {
        DTDateTime now = DTDateTime.now();
        // Starts inactive so the unassigned state is set to inactive when no driver is logged in;
        // otherwise the unassigned state takes the last driver's value computed below, with the
        // co-driver's result overriding the primary's.
        IDiagnosticMalfunctionState missingDataDiagState = new DiagnosticMalfunctionState(0, now, 0, 1);
        IDiagnosticMalfunctionDriverLogEntry unidentifiedDriverDiagnosticLogEntry;

        boolean isDirty = false;

        if (mLoginApplication.isLogin())
        {
            unidentifiedDriverDiagnosticLogEntry = getDiagnosticMalfunctionDriverLogEntry(mDriverLogManager.getDriverLog(), now);
            boolean isUnidentifiedDriverDiagnosticLogEntryActive = unidentifiedDriverDiagnosticLogEntry != null && unidentifiedDriverDiagnosticLogEntry.getEventCode() == 3;
            missingDataDiagState = new DiagnosticMalfunctionState(isUnidentifiedDriverDiagnosticLogEntryActive ? 1 : 0, now, 0, 1);
            IDiagnosticMalfunctionState currentMonitoreStatus = mDriverDmState.getMissingDataDiagState();

            // Only a status change marks data dirty; the first evaluation, with no previous state,
            // updates silently.
            if (currentMonitoreStatus != null && currentMonitoreStatus.getStatus() != missingDataDiagState.getStatus())
            {
                isDirty = true;
            }
            mDriverDmState.setMissingDataDiagState(missingDataDiagState);
        }

        if (mLoginApplication.isCoLogin())
        {
            unidentifiedDriverDiagnosticLogEntry = getDiagnosticMalfunctionDriverLogEntry(mDriverLogManager.getCoDriverLog(), now);
            boolean isUnidentifiedDriverDiagnosticLogEntryActive = unidentifiedDriverDiagnosticLogEntry != null && unidentifiedDriverDiagnosticLogEntry.getEventCode() == 3;
            missingDataDiagState = new DiagnosticMalfunctionState(isUnidentifiedDriverDiagnosticLogEntryActive ? 1 : 0, now, 0, 1);

            IDiagnosticMalfunctionState currentMonitoreStatus = mCoDriverDmState.getMissingDataDiagState();
            if (currentMonitoreStatus != null && currentMonitoreStatus.getStatus() != missingDataDiagState.getStatus())
            {
                isDirty = true;
            }
            mCoDriverDmState.setMissingDataDiagState(missingDataDiagState);
        }

        mUnassignedDmState.setMissingDataDiagState(missingDataDiagState);
        if (isDirty)
        {
            publishDmChangedBusEvent();
            setIsDataDirty(true);
        }
    }

    /**
     * Scans the entries returned for type 66 before the given time, newest first, and returns the
     * most recent one whose diagnostic malfunction code is '3', or null if none. Each entry is
     * cast, so the list must hold only diagnostic malfunction entries.
     */
    private IDiagnosticMalfunctionDriverLogEntry getDiagnosticMalfunctionDriverLogEntry(IDriverLog driverLog, DTDateTime utcDateTime)
    {
        List<IDriverLogEntry> driverLogEntryList = driverLog.getDriverLogEntriesBeforeCertainTime(66, utcDateTime);
        for (ListIterator<IDriverLogEntry> iterator = driverLogEntryList.listIterator(driverLogEntryList.size()); iterator.hasPrevious(); )
        {
            IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry = (IDiagnosticMalfunctionDriverLogEntry) iterator.previous();
            if (diagnosticMalfunctionDriverLogEntry.getDiagnosticMalfunctionCode() == '3')
            {
                return diagnosticMalfunctionDriverLogEntry;
            }
        }
        return null;
    }

    /**
     * Raises a data-transfer diagnostic below the error threshold, or a malfunction at or above
     * it, for each present, non-exempt driver. It also clears any active diagnostic when
     * escalating. A log entry is added only when none is already active, so repeated calls do not
     * duplicate entries. Returns true only when an in-memory state changed; new log entries alone
     * do not count.
     */
    private boolean setDataTransferDiagnosticOrMalfunction(DriverStatus driverStatus, final DTDateTime startTime, final DTDateTime endTime, int errorCount)
    {
        DTDateTime nowUtc = DTDateTime.now();
        // One state object is shared by every setter call here, so primary and co-driver may hold
        // the same instance.
        DiagnosticMalfunctionState newDiagnosticStatus = new DiagnosticMalfunctionState(1, nowUtc, 0, 1);

        boolean isDirty = false;
        if (errorCount < CONSECUTIVE_ERROR_THRESHOLD)
        {
            if (driverStatus.havePrimaryDriver() && driverStatus.isPrimaryNotExempt())
            {
                if (mDriverDmState.getDataTransferComplianceDiagState().getStatus() == 0)
                {
                    mDriverDmState.setDataTransferComplianceDiagState(newDiagnosticStatus);
                    isDirty = true;
                }
                IDriverLog driverLog = mDriverLogManager.getDriverLog();
                // The diagnostic check is limited to the window between startTime and endTime,
                // while the malfunction check below takes no window.
                if (!isDataTransferDiagnosticDriverLogEntryActive(driverLog, startTime, endTime))
                {
                    createDriverLogEntry(driverLog, nowUtc, 3, 52);
                }
            }

            if (driverStatus.haveCoDriver() && driverStatus.isCoNotExempt())
            {
                if (mCoDriverDmState.getDataTransferComplianceDiagState().getStatus() == 0)
                {
                    mCoDriverDmState.setDataTransferComplianceDiagState(newDiagnosticStatus);
                    isDirty = true;
                }
                IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
                if (!isDataTransferDiagnosticDriverLogEntryActive(driverLog, startTime, endTime))
                {
                    createDriverLogEntry(driverLog, nowUtc, 3, 52);
                }
            }
        }
        else
        {
            if (driverStatus.havePrimaryDriver() && driverStatus.isPrimaryNotExempt())
            {
                if (mDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1)
                {
                    mDriverDmState.setDataTransferComplianceDiagState(new DiagnosticMalfunctionState(0, nowUtc, 0, 1));
                    isDirty = true;
                }

                if (mDriverDmState.getDataTransferComplianceMalfState().getStatus() == 0)
                {
                    mDriverDmState.setDataTransferComplianceMalfState(newDiagnosticStatus);
                    isDirty = true;
                }

                IDriverLog driverLog = mDriverLogManager.getDriverLog();
                if (!isDataTransferMalfunctionDriverLogEntryActive(driverLog))
                {
                    createDriverLogEntry(driverLog, nowUtc, 1, 83);
                }
            }

            if (driverStatus.haveCoDriver() && driverStatus.isCoNotExempt())
            {
                if (mCoDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1)
                {
                    mCoDriverDmState.setDataTransferComplianceDiagState(new DiagnosticMalfunctionState(0, nowUtc, 0, 1));
                    isDirty = true;
                }
                if (mCoDriverDmState.getDataTransferComplianceMalfState().getStatus() == 0)
                {
                    mCoDriverDmState.setDataTransferComplianceMalfState(newDiagnosticStatus);
                    isDirty = true;
                }
                IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
                if (!isDataTransferMalfunctionDriverLogEntryActive(driverLog))
                {
                    createDriverLogEntry(driverLog, nowUtc, 1, 83);
                }
            }
        }

        return isDirty;
    }

    /**
     * Clears an active data-transfer diagnostic for each present, non-exempt driver and writes a
     * clearing log entry only when the log still shows it active. Unlike the setter, it reports no
     * dirty flag; the caller marks data dirty after every test.
     */
    private void clearDataTransferDiagnostic(DriverStatus driverStatus)
    {
        DTDateTime nowUtc = DTDateTime.now();
        DiagnosticMalfunctionState inactiveDiagnosticStatus = new DiagnosticMalfunctionState(0, nowUtc, 0, 1);

        if (driverStatus.havePrimaryDriver() && driverStatus.isPrimaryNotExempt())
        {
            if (mDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1)
            {
                mDriverDmState.setDataTransferComplianceDiagState(inactiveDiagnosticStatus);
            }

            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            // A null start time checks for an active diagnostic with no lower bound up to now.
            if (isDataTransferDiagnosticDriverLogEntryActive(driverLog, null, nowUtc))
            {
                createDriverLogEntry(driverLog, nowUtc, 4, 52);
            }
        }

        if (driverStatus.haveCoDriver() && driverStatus.isCoNotExempt())
        {
            if (mCoDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1)
            {
                mCoDriverDmState.setDataTransferComplianceDiagState(inactiveDiagnosticStatus);
            }
            IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
            if (isDataTransferDiagnosticDriverLogEntryActive(driverLog, null, nowUtc))
            {
                createDriverLogEntry(driverLog, nowUtc, 4, 52);
            }
        }
    }

    /**
     * Counterpart of clearDataTransferDiagnostic for the malfunction state, with the same
     * per-driver and active-entry conditions.
     */
    private void clearDataTransferMalfunction(DriverStatus driverStatus)
    {
        DTDateTime nowUtc = DTDateTime.now();
        DiagnosticMalfunctionState inactiveMalfunctionStatus = new DiagnosticMalfunctionState(0, nowUtc, 0, 1);

        if (driverStatus.havePrimaryDriver() && driverStatus.isPrimaryNotExempt())
        {
            if (mDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1)
            {
                mDriverDmState.setDataTransferComplianceMalfState(inactiveMalfunctionStatus);
            }
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            if (isDataTransferMalfunctionDriverLogEntryActive(driverLog))
            {
                createDriverLogEntry(driverLog, nowUtc, 2, 83);
            }
        }

        if (driverStatus.haveCoDriver() && driverStatus.isCoNotExempt())
        {
            if (mCoDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1)
            {
                mCoDriverDmState.setDataTransferComplianceMalfState(inactiveMalfunctionStatus);
            }

            IDriverLog driverLog = mDriverLogManager.getCoDriverLog();

            if (isDataTransferMalfunctionDriverLogEntryActive(driverLog))
            {
                createDriverLogEntry(driverLog, nowUtc, 2, 83);
            }
        }
    }

    /**
     * Zeroes each last-processed timestamp in place, since the fields are final, and resets each
     * processor so unassigned events are processed again from the start.
     */
    public void resetUnassignedDmTimestamps()
    {
        mLastProcessedPowerComplianceTimestamp.setTime(0);
        mLastProcessedEngineSyncTimestamp.setTime(0);
        mLastProcessedPositionComplianceTimestamp.setTime(0);
        mLastProcessedDataRecordingTimestamp.setTime(0);
        mLastProcessedEngineSyncFromPowerComplianceTimestamp.setTime(0);

        mPowerComplianceDmProcessor.reset();
        mEngineSyncDmProcessor.reset();
        mPositionComplianceDmProcessor.reset();
        mDataRecordingDmProcessor.reset();
        mEngineSyncFromPowerComplianceDmProcessor.reset();
    }

    public void onUdpCommandSuccessful()
    {
        mHaveReceivedUdpRequestSinceLastDisconnection = true;
    }

    public void onReadAllCommandSuccessful()
    {
        mHaveReceivedReadAllSinceLastDisconnection = true;
    }

    /**
     * OBC diagnostic and malfunction entries are processed only after both a UDP request and a
     * read-all have succeeded since the last disconnection; both flags start true.
     */
    private boolean canProcessObcDiagMalfEntries()
    {
        return mHaveReceivedUdpRequestSinceLastDisconnection && mHaveReceivedReadAllSinceLastDisconnection;
    }

    /**
     * Snapshot of which drivers are present and exempt; every set and clear path acts on a driver
     * only when present and not exempt.
     */
    private static class DriverStatus
    {
        private final boolean mHavePrimaryDriver;
        private final boolean mIsPrimaryExempt;
        private final boolean mHaveCoDriver;
        private final boolean mIsCoExempt;

        DriverStatus(boolean havePrimaryDriver, boolean isPrimaryExempt, boolean haveCoDriver, boolean isCoExempt)
        {
            this.mHavePrimaryDriver = havePrimaryDriver;
            this.mIsPrimaryExempt = isPrimaryExempt;
            this.mHaveCoDriver = haveCoDriver;
            this.mIsCoExempt = isCoExempt;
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
