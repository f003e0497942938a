package com.dorderix.hos.ui.hostcertify.presenter;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.ui.hostcertify.model.HostCertifyData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one day's log entries, the HOS rule abbreviation, driver info and the certification count
 * for the host certify screen.
 */
class HostCertifyDataLoader extends AsyncTaskLoader<HostCertifyData> {

    // Variables
    private static final String LOG_TAG = HostCertifyDataLoader.class.getSimpleName();
    private IDriverLog mDriverLog;
    private HostCertifyData mHostCertifyData;
    private boolean mFirstLoad = true;
    private int mCurrentDayCertifiedEntriesCount;

    // Initialized from constructor
    private boolean mIsPrimaryDriver;
    private DTDateTime mCurrentDateUtc;

    // Database objects
    protected final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    protected final IDriverLogManager mDriverLogManager;

    /**
     * Constructor
     *
     * @param context The {@link Context} to use
     */
    HostCertifyDataLoader(Context context, boolean isPrimaryDriver, DTDateTime currentDateUtc) {
        super(context);

        mIsPrimaryDriver = isPrimaryDriver;
        mCurrentDateUtc = currentDateUtc;
        mDriverLogDatabaseManager = Container.getInstance().resolve(IDriverLogDatabaseManager.class);
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
    }

    /**
     * Overriding default method. Used to pass back the HostCertifyData model to the Loader Callbacks.
     *
     * @param data - The {@link HostCertifyData} model to deliver.
     */
    @Override
    public void deliverResult(HostCertifyData data) {
        // After a reset, results are thrown away; while stopped they are held back and delivered
        // again on the next start.
        if (isReset()) {
            // Kills the feed
            return;
        }

        if (isStarted()) {
            // As long as the Loader is started, then update the UI
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {

        // Update UI immediately once we're started
        if (mHostCertifyData != null) {
            deliverResult(mHostCertifyData);
        }

        boolean takeContentChanged = takeContentChanged();
        // Cached data is shown at once and a reload happens only on a content change or when
        // nothing is cached.
        if (takeContentChanged || mHostCertifyData == null) {
            // If the data is not set, or the content has been set to has changed
            // Load in background
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {

        // Cancel load when we're no longer running this Loader
        cancelLoad();
    }

    @Override
    protected void onReset() {

        // Stop when we reset
        onStopLoading();
    }

    @Override
    public HostCertifyData loadInBackground() {

        PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();

        // Set driver log only once
        if (mFirstLoad) {
            mFirstLoad = false;
            mDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        }

        DTDateTime currentDateUtc = mCurrentDateUtc;
        DTDateTime currentLocalEOD;
        DTDateTime currentLocalSOD;
        DTDateTime currentUTCEOD;
        DTDateTime currentUTCSOD;
        List<IDriverLogEntry> entries;
        List<IDriverLogEntry> logDetailNormalList = new ArrayList<>();
        DTDateTime startTime;

        // Convert UTC date to local.
        DTDateTime localDateTime = DTUtils.toLocal(currentDateUtc);

        Logger.get().i(LOG_TAG, String.format("current local date %1$s", localDateTime.toString()));

        // The driver's configured start-of-day offset moves the day boundaries, so the day is
        // SOD..EOD in local time, then converted to UTC.
        int activeStartOfDay = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();

        // Create UTC SOD and EOD times from the local date time.
        currentLocalSOD = localDateTime.getDayStart(activeStartOfDay);
        currentLocalEOD = localDateTime.getDayEnd(activeStartOfDay);
        currentLocalSOD = DTUtils.fromLocal(currentLocalSOD);
        currentLocalEOD = DTUtils.fromLocal(currentLocalEOD);
        currentUTCSOD = currentLocalSOD;
        currentUTCEOD = currentLocalEOD;

        startTime = currentUTCSOD;

        // Retrieve log entries from core driver log for the day of interest.
        entries = mDriverLog.getHosGraphicLogEntriesInclusive(startTime, currentUTCEOD, 5);
        // Add entries that are not deleted (final edit action 5) to the LogDetail entries list
        for (int i = 0; i < entries.size(); i++) {
            IDriverLogEntry entry = entries.get(i);
            // Entries whose final edit action is 5 are treated as deleted and skipped.
            if (((IDriverLogEntryEdit) entries.get(i)).getFinalEditAction() != 5) {
                addDriverLogEntryToLogDetailNormalList(entry, logDetailNormalList);
            }
        }


        // The rule shown is the one in force at the end of the day being viewed, not the current
        // rule.
        int hosRuleId = mDriverLog.getLastHosRuleIdByTime(currentUTCEOD);
        IHosRule apHosRule = Config.getInstance().getHosRules().getRule(hosRuleId);
        String ruleAbbreviation = apHosRule.getRuleAbbreviation();
        String driverInfo = GraphicLogUtils.getDriverInfo(mIsPrimaryDriver);

        // Start Hos Screen Certifications
        hosRuleId = mDriverLog.getLastHosRuleId();
        int logDisplayCertifyDays = Config.getInstance().getHosRules().getRule(hosRuleId).getLogDisplayDays();
        int currentDateUtcCertify = -1 * (logDisplayCertifyDays);

        DTDateTime currentDateUTC2 = DTDateTime.now();
        DTDateTime currentDateUTCCertify = currentDateUTC2.getDateOffsetByDays(currentDateUtcCertify);
        // Certification of records entries (type 69)
        List<IDriverLogEntry> certificationOfRecordsDriverLogEntries =
                mDriverLog.getDriverLogEntriesBetweenTimes(69, currentDateUTCCertify, currentDateUTC2);
        List<ICertificationOfRecordsDriverLogEntry> driverLogEntryList = new ArrayList<>();

        // The cutoff for older days uses the viewed day's rule; e.g. 8 display days gives a cutoff
        // of now minus 8 days.
        currentDateUtcCertify = -1 * (apHosRule.getLogDisplayDays());
        DTDateTime currentDateLocalCertify = DTDateTime.now().getDateOffsetByDays(currentDateUtcCertify);

        for (IDriverLogEntry certifyRecordEntry : certificationOfRecordsDriverLogEntries) {
            driverLogEntryList.add((ICertificationOfRecordsDriverLogEntry) certifyRecordEntry);
        }

        if (driverLogEntryList.size() > 0) {
            // Counts every certification record whose local date, converted to UTC, falls within
            // the viewed day, boundaries included.
            for (ICertificationOfRecordsDriverLogEntry driverLogEntry : driverLogEntryList) {
                if(DTUtils.fromLocal(driverLogEntry.getLocalCertificationDate()).isBetweenPeriodInclusive(startTime, currentUTCEOD)){
                    mCurrentDayCertifiedEntriesCount++;
                }
            }

            // This loop repeats the previous count, so each match adds 2. The field is never reset
            // either, so later loads add onto earlier totals.
            for (int j = 0; j < driverLogEntryList.size(); j++) {
                if (DTUtils.fromLocal(driverLogEntryList.get(j).getLocalCertificationDate()).isBetweenPeriodInclusive(startTime, currentUTCEOD)) {
                    mCurrentDayCertifiedEntriesCount++;
                }
            }
        } else if (startTime.isLess(currentDateLocalCertify)) {
            mCurrentDayCertifiedEntriesCount = -1;
        }

        mHostCertifyData = new HostCertifyData(currentDateUtc, driverInfo, ruleAbbreviation,
                logDetailNormalList, mCurrentDayCertifiedEntriesCount);

        return mHostCertifyData;
    }

    /**
     * Adds DriverLogEntry object into the List used to send back to Presenter.
     *
     * @param driverLogManagerEntry - The DriverLogEntry object.
     */
    private void addDriverLogEntryToLogDetailNormalList(IDriverLogEntry driverLogManagerEntry, List<IDriverLogEntry> logDetailNormalList) {

        // If the object implements IDisplayInfo, then it's normal.
        if (driverLogManagerEntry instanceof IDisplayInfo) {
            logDetailNormalList.add(driverLogManagerEntry);
        }
    }
}
