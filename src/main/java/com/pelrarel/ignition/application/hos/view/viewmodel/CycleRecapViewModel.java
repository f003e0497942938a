/*
 * Builds the cycle-recap screen data: one row per day of the current HOS cycle, plus the number of
 * days in the cycle, the cycle time used, and whether distances show in kilometres. The driver log
 * and an HOS result for it are fixed in the constructor. generateRecapSummaries then walks back
 * one day at a time from that result's calculation date, combining each day's drive and on-duty
 * seconds from the log-view generator with a DaySummary computed for that day. Results are
 * published through LiveData with setValue, so both public calculating methods must run on the
 * main thread. isDistanceUnitKm must be called before generateRecapSummaries for mileage to be
 * converted.
 */
package com.pelrarel.ignition.application.hos.view.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.geo.contract.GeoConstants;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.hos.contract.logview.ILogViewDataGenerator;
import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.graphiclog.logic.DaySummary;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.util.RecapSummaryData;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CycleRecapViewModel extends BaseViewModel<IBaseContract.View> {

    private static final String LOG_TAG = "CycleRecapActivity";

    private int mDaysInCycle;
    private String mCycleTimeUsed;
    /**
     * Holds the same list instance across the loop; each day's row is added and the list is then
     * published again.
     */
    private final MutableLiveData<List<RecapSummaryData>> mRecapSummariesLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> mCycleTimeUsedLiveData = new MutableLiveData<>();
    private final MutableLiveData<Integer> mDaysInCycleLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mDistanceUnitsLiveData = new MutableLiveData<>();

    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("CycleRecapViewModel");

    private final HOSApplication mHOSApplication;
    private final LoginApplication mLoginApplication;
    private final Config mConfig;
    private final DriverSession mDriverSession;
    private final IDriverLogManager mDriverLogManager;
    private final IDriverLog mDriverLog;
    private final HOSRulesResults mHosResults;

    public CycleRecapViewModel(Application application) {
        super(application);
        mBackgroundHandler.start();
        IPortableIoC container = Container.getInstance();
        mHOSApplication = HOSApplication.getInstance();
        mLoginApplication = LoginApplication.getInstance();
        mConfig = Config.getInstance();
        mDriverSession = mLoginApplication.getDriverSession();
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mDriverLog = mDriverLogManager.getDriverLog(mLoginApplication.isPrimaryDriverActive());
        // HOS result computed once at construction; with null as the time argument, its
        // calculation date is the starting day of the recap.
        mHosResults = mHOSApplication.calculateHosRulesResultForCertainTime(mDriverLog, null);
    }

    public LiveData<List<RecapSummaryData>> getRecapSummariesLiveData() {
        return mRecapSummariesLiveData;
    }


    public LiveData<String> getCycleTimeUsedLiveData() {
        return mCycleTimeUsedLiveData;
    }

    public LiveData<Integer> getDaysInCycleLiveData() {
        return mDaysInCycleLiveData;
    }

    public LiveData<Boolean> getDistanceUnitsLiveData() {
        return mDistanceUnitsLiveData;
    }

    /**
     * Fills the given summary for one day using the vehicle's final odometer and engine hours, the
     * linked device's serial number and the log's day start hour. Any exception is logged and
     * swallowed, so the caller then reads whatever the summary already held.
     */
    private void calculateSummary(DaySummary summary, DTDateTime date, IDriverLog driverLog) {
        try {
            final VehicleApplication vehicleApplication = VehicleApplication.getInstance();
            float vehicleFinalOdometer = vehicleApplication.getVehicleFinalOdometer();
            float vehicleFinalEngineHours = vehicleApplication.getVehicleFinalEngineHours();
             summary.calculate(driverLog.getDriverId(), date, vehicleFinalOdometer,
                vehicleFinalEngineHours, VehicleApplication.getLinkedObc().getSerialNoLong(),
                driverLog.getDayStartHour());
        } catch (Exception e) {
            Logger.get().w(LOG_TAG, "calculateSummary(): Exception", e);
        }
    }

    /**
     * Checks whether the driver's distance unit is km.
     */
    public void isDistanceUnitKm() {
        // Compares the session's distance symbol with the kilometre abbreviation; any other
        // symbol, such as miles, publishes false.
        boolean isKmUnit = mDriverSession.
                getUnitOfDistanceSymbol().equals(GeoConstants.KM_ABBREVIATION);

        if (isKmUnit) {
            mDistanceUnitsLiveData.setValue(true);
        } else {
            mDistanceUnitsLiveData.setValue(false);
        }
    }

    /**
     * Generates Recap Summaries based on the HOS Results and DriverSession.
     */
    public void generateRecapSummaries() {

        // A fresh summary object is created and calculated for each day in the loop.
        DaySummary summary = new DaySummary();

        boolean isPrimaryDriver = mLoginApplication.isPrimaryDriverActive();

        ILogViewDataGenerator logViewDataGenerator = mHOSApplication.getLogViewDataGenerator(isPrimaryDriver);
        DTDateTime currentDate = mHosResults.getCalculationDateTime();
        int ruleID = mHosResults.getHosRules().getRuleId();
        DTDateTime date = DTUtils.toLocal(currentDate);
        IHosRule rule = mConfig.getHosRules().getRule(ruleID);
        // The cycle length comes from the rule's long on-duty time frame, truncated to whole days.
        // If no rule matches the id, this is 0: the loop is skipped and the cycle time is
        // published from 0 seconds.
        mDaysInCycle = rule != null ? (int) rule.getLongOnDutyTimeFrame() : 0;
        mDaysInCycleLiveData.setValue(mDaysInCycle);
        List<RecapSummaryData> summaryList = new ArrayList<>();
        int secondsInCycle = 0;

        for (int i = 0; i < mDaysInCycle; i++) {
            HosGraphData.Daily daily = null;

            LogViewData logViewData = null;
            if (logViewDataGenerator != null) {
                logViewData = logViewDataGenerator.getLogViewDataForDay(date, null);
            }

            if (logViewData != null) {
                daily = logViewData.getDriverGraphData().getOriginalDaily();
            }

            // A day with no graph data ends the method at once. Rows added so far stay published,
            // but the cycle time used is not published on this path.
            if (daily == null) {
                return;
            }

            summary = new DaySummary();
            this.calculateSummary(summary, date, mDriverLog);

            String formattedDate = date.toString("MM/dd/yyyy");
            double mileageUnit = summary.getDistanceInMiles();
            // Reads the value published by isDistanceUnitKm; if that was never called, the value
            // is null and mileage stays in miles.
            if(Boolean.TRUE.equals(mDistanceUnitsLiveData.getValue()))
                mileageUnit = GeoUtils.milesToKm(mileageUnit);
            // Overwritten on each pass, so the published cycle time comes from the last day
            // processed, the oldest one.
            secondsInCycle = summary.getSecondsInCycle(mHosResults);
            int driveSeconds = daily.getDriveSeconds();
            int onDutySeconds = daily.getOnDutySeconds();

            RecapSummaryData data = new RecapSummaryData(mileageUnit, driveSeconds, onDutySeconds, formattedDate);
            summaryList.add(data);
            // Rows are ordered newest first. For example, with a 7-day cycle starting from a local
            // date of 05/10/2024, the rows run from 05/10/2024 back to 05/04/2024.
            date = date.getPreviousDay();
            mRecapSummariesLiveData.setValue(summaryList);

        }

        mCycleTimeUsed = convertToCustomFormat(StringUtils.secondsToTruncatedMinutesPretty(secondsInCycle));
        mCycleTimeUsedLiveData.setValue(mCycleTimeUsed);

    }

    /**
     * This method converts the input time string to customized format used in the recap screen
     */
    public static String convertToCustomFormat(String time) {
        // Expects "hours:minutes". For example, "5:07" splits into 5 and 7 and becomes "05h 07m".
        // Input without exactly one colon is returned unchanged, while a non-numeric part makes
        // parseInt throw NumberFormatException.
        String[] array = time.split(":");
        // Extract hours and minutes from the array.
        if (array.length != 2) {
            // Invalid input format
            return time;
        }

        int hours = Integer.parseInt(array[0]);
        int minutes = Integer.parseInt(array[1]);

        // Construct the customized time string
        return String.format(Locale.US, "%02d", hours) + "h " + String.format(Locale.US, "%02d", minutes) + "m";
    }

    @Override
    public void onCleared() {
        mBackgroundHandler.stop();
        super.onCleared();
    }
}
