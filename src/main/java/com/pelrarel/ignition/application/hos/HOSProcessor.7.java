package com.pelrarel.ignition.application.hos;
import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.busevents.contract.application.VehicleMotionStateChanged;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.contract.ui.IUvaReviewRouter;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HOSProcessor implements iDSController, iHOSCalcEvents
{

    //region Variables

    private static final String LOG_TAG;

    private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);

    private final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
    private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);

    // Driver log of the app session
    private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();

    private final LoginApplication mLoginApplication = LoginApplication.getInstance();
    private final HOSApplication mHosApplication = HOSApplication.getInstance();

    private HosscResolvedUvaAckStore mHosscResolvedUvaAckStore = new HosscResolvedUvaAckStore(mRecStoreUtils);
    private final IHosUi mHosUi = mContainer.resolve(IHosUi.class);
    private final IUvaReviewRouter mUvaReviewRouter = mContainer.resolve(IUvaReviewRouter.class);
    private final AppViewHandler mAppViewHandler = AppViewHandler.getInstance();

    private boolean mIsDeferForPrimaryDriver = false;


    private UnhandledUvaEntriesProcessor mUnhandledUvaEntriesProcessor;

    private HOSCalc mHosCalc;

    private volatile DTDateTime mPromptDriverForDutyStatusTriggerTimeUtc;

    /**
     * Flag indicating that the driver needs to be prompted about the deferral.
     */
    private boolean mIsDeferralPromptNeeded;

    /**
     * Time extension entry state.
     */
    private boolean mExistOffDutyDeferralDay1Entry;

    /**
     * Time extension entry state.
     */
    private DTDateTime mOffDutyDeferralDay1EntryDate;

    /**
     * Maximum additional time to defer on the second day in seconds.
     */
    private int mMaxDeferredTime;

    /**
     * Mandatory off-duty time on the second deferral day in seconds.
     */
    private int mTimeToDeferOnSecondDay;

    /**
     * Flag indicating whether the deferral day 2 notification has been shown.
     */
    private boolean mHasShownDeferralDay2Notification;

    /**
     * Batch of HOSSC-resolved UVA events awaiting acknowledgement.
     * Persisted to HosscResolvedUvaAckStore when flushed.
     */
    private List<HosEldObcEntry> mPendingHosscUvaEvents;

    void checkDay1DeferralChange(DriverSession driverSession) {
        HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
        int canadianDeferralDay = 1;
        IHosRule hosRules = null;
        if (hosRulesResults != null) {
            canadianDeferralDay = hosRulesResults.getCanadianDeferralDay();
            hosRules = hosRulesResults.getHosRules();
        }

        if (hosRules != null && hosRules.isCanadianFederalSouth() && canadianDeferralDay == 2) {
            final IDriverLog driverLog = mDriverLogManager.getLog(driverSession.getDriverId());
            if (driverLog == null) {
                return;
            }
            IDutyStatusDriverLogEntry currentDutyStatusDriverLogEntry = driverLog.getCurrentDutyStatusDriverLogEntry();
            if (currentDutyStatusDriverLogEntry == null) {
                return;
            }

            final DTDateTime currentTime = currentDutyStatusDriverLogEntry.getTimestamp();

            final int currentDutyStatus = currentDutyStatusDriverLogEntry.getDutyStatus();
            IDutyStatusDriverLogEntry previousEntry = driverLog.getPreviousDutyStatus(currentTime);
            int previousDutyStatus = (previousEntry == null) ? 0 : previousEntry.getDutyStatus();

            SpecialDrivingCondition specialDrivingCondition = mHosApplication.getPendingSpecialDrivingCondition();
            // A change from a break status straight to status 3 with no pending special driving
            // condition re-arms the deferral update prompt. A missing previous entry counts as
            // status 0.
            if (DutyStatus.isBreak(previousDutyStatus) &&
                    currentDutyStatus == 3 &&
                    specialDrivingCondition == null) {
                driverSession.setPromptForDeferralUpdated(true);
            }
        }
    }

    private void checkForDeferralUpdate(DriverSession driverSession)
    {
        if ( driverSession == null )
        {
            return;
        }

        final String driverId = driverSession.getDriverId();

        IDriverLog driverLog = mDriverLogManager.getLog(driverId);
        HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();

        if (driverLog == null || hosRulesResults == null)
        {
            return;
        }
        // Only a day 1 entry made today is checked against the remaining deferral time.
        IWorkTimeExtDriverLogEntry workTimeExtensionDriverLogEntry = driverLog.getLastOffDutyDeferralEntryToday(1);

        if ( workTimeExtensionDriverLogEntry == null )
        {
            return;
        }

        int maxDeferralSecondsLeft = hosRulesResults.getCanadianMaxDeferralSeconds();
        // Deferred time is stored in minutes and is converted here to compare with the seconds
        // limit. For example, 120 min gives 7200 s.
        int lastOffDutyDeferralEntrySeconds = workTimeExtensionDriverLogEntry.getDeferredTime() * 60;
        Logger.get().d(LOG_TAG, String.format(Locale.US, "checkReconfirmDeferralTime(): maxDeferralSecondsLeft = %1$d, lastOffDutyDeferralEntrySeconds = %2$d", maxDeferralSecondsLeft, lastOffDutyDeferralEntrySeconds));
        //The last deferral time is longer than the deferral time left.
        if (lastOffDutyDeferralEntrySeconds > maxDeferralSecondsLeft)
        {
            if ( !IgnitionGlobals.isMilesAheadIntegrationEnabled() )
            {
                mAppViewHandler.bringApplicationToFront();
                mAppViewHandler.postToCurrentView(v -> mHosUi.showDriverPromptForDeferralAfterOffDutyTime(v.getContext(), 3));
            }
            else
            {
                mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_HOS_DEFERRAL_DAY1_TIME_UPDATE",
                        3));
            }

            // Cleared only after the prompt is shown or posted. When the deferral still fits the
            // limit, the flag stays set and the check repeats on the next call.
            driverSession.setPromptForDeferralUpdated(false);
        }
    }

    /**
     * Checks the Canadian off-duty deferral state of the driver and flags or posts a deferral prompt
     * when one is needed.
     * 
     * @param appDriverLog The driver's log.
     * @param driverSession The driver session.
     */
    void checkForCanOffDutyDeferral(IDriverLog appDriverLog, DriverSession driverSession)
    {
        if (driverSession == null || driverSession.getDriver() == null) {
            return;
        }
        
        HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
        if (hosRulesResults == null) {
            return;    // Not a HOS driver.
        }
        
        if (appDriverLog.isLastOperatingZoneCanadian() == false) {
            return;    // US driver
        }
        
        // Remembered so that createCanOffDutyDeferralDayTwoEvent later acts on the same driver's
        // session and log.
        mIsDeferForPrimaryDriver = driverSession.getDriver().isPrimaryDriver();
        
        int deferralDay = hosRulesResults.getCanadianDeferralDay();
        
        HOSRulesResults deferralDayResults = null;
        
        // Deferral day 9 needs no simulated calculation. Every other day returns early when no day
        // 1 calculation is available, so deferralDayResults is non-null in cases 1, 2 and 4.
        if(deferralDay != 9){
            deferralDayResults = getHosCalcResultsForDeferralDay2(appDriverLog, driverSession);
        }
        
        if(deferralDayResults == null && deferralDay != 9){
            return;
        }
        
        /*Determine day of Deferral
         *reset mMaxDeferredTime
         */ 
        switch (deferralDay)
        {
            case 1:
            case 2:
                IWorkTimeExtDriverLogEntry workTimeExtensionDriverLogEntry = appDriverLog.getLastOffDutyDeferralEntry();

                if (workTimeExtensionDriverLogEntry != null)
                {
                    //check to see if the deferral is on day 1.
                    if (workTimeExtensionDriverLogEntry.getDetail() == 0)
                    {
                        // These fields keep their values between calls. When the last entry has
                        // another detail value, mExistOffDutyDeferralDay1Entry keeps its previous
                        // setting.
                        mExistOffDutyDeferralDay1Entry = true;
                        mOffDutyDeferralDay1EntryDate = workTimeExtensionDriverLogEntry.getTimestamp();
                    }
                    else if (workTimeExtensionDriverLogEntry.getDetail() == 1)
                    {
                        mExistOffDutyDeferralDay1Entry = false;
                    }
                }
                
                //if no day 1 off duty deferral exists or it was made today, there is nothing to prompt.
                if (mExistOffDutyDeferralDay1Entry == false || workTimeExtensionDriverLogEntry == null || workTimeExtensionDriverLogEntry.getTimestamp() == null
                        || workTimeExtensionDriverLogEntry.getTimestamp().isSameCalendarDate(DTDateTime.now()) == true)
                {
                    Logger.get().d(LOG_TAG, "checkForCanOffDutyDeferral: No previous Deferral");
                    return;
                }
                
                // Identify max deferral time on day 2
                mTimeToDeferOnSecondDay = deferralDayResults.getCanadianDeferralDay2MandatoryOffDutySeconds();
                
                // Deduct the small reset time from the day 2 mandatory off-duty time.
                mMaxDeferredTime = mTimeToDeferOnSecondDay - deferralDayResults.getHosRules().getSmallResetSeconds();
                
                if ( !IgnitionGlobals.isMilesAheadIntegrationEnabled() )
                {
                    // Prompt the driver on the UI
                    mIsDeferralPromptNeeded = true;
                }
                else
                {
                        mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_DEFERRAL_AFTER_DEFERRAL_DAY_2",
                                3));
                }
                break;
            
            case 4:

                // The prompt or post fires only when no entry with detail 2 exists for today, so
                // confirmation is asked once per day.
                workTimeExtensionDriverLogEntry = appDriverLog.getLastOffDutyDeferralEntryToday( 2 );

                // Identify max deferral time on day 2
                mTimeToDeferOnSecondDay = deferralDayResults.getCanadianDeferralDay2MandatoryOffDutySeconds();

                // Deduct the small reset time from the day 2 mandatory off-duty time.
                mMaxDeferredTime = mTimeToDeferOnSecondDay - deferralDayResults.getHosRules().getSmallResetSeconds();
                if (workTimeExtensionDriverLogEntry == null)
                {
                    if ( !IgnitionGlobals.isMilesAheadIntegrationEnabled() )
                    {
                        // Prompt the driver on the UI
                        mIsDeferralPromptNeeded = true;
                    }
                    else
                    {
                        mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_HOS_DEFERRAL_DAY2_TIME_CONFIRMATION",
                                3));
                    }
                }
   
                break;

            case 9:

                // Identify the last generated off-duty deferral entry.
                workTimeExtensionDriverLogEntry = appDriverLog.getLastOffDutyDeferralEntry();

                // The last off-duty deferral entry is a day 1 entry: prompt the driver.
                if ( ( workTimeExtensionDriverLogEntry != null)
                    &&(workTimeExtensionDriverLogEntry.getDetail() == 0))
                {
                    if ( !IgnitionGlobals.isMilesAheadIntegrationEnabled() )
                    {
                        mIsDeferralPromptNeeded = true;
                    }
                    else
                    {
                        mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_HOS_DEFERRAL_DAY2_TIME_CONFIRMATION",
                                3));
                    }
                    
                }

                // Record a time extension entry with detail 2 unless the last one already has it.
                if ( ( workTimeExtensionDriverLogEntry != null)
                    &&(workTimeExtensionDriverLogEntry.getDetail() != 2))
                {
                    // The entry is written to the app-session log mDriverLog, not to appDriverLog.
                    mDriverLogUtils.createWorkTimeExtensionDriverLogEntry(mDriverLog, null, 4, 2, (short) 2, "",
                            (byte) 0, (short) 0, DTUtils.toLocal(DTDateTime.now()));
                    mHasShownDeferralDay2Notification = false;
                }

                break;

            default:

                mHasShownDeferralDay2Notification = false;

                break;
        }

    }

    /**
     * Runs the HOS calculation around the day of the last off-duty deferral day 1 entry.
     * 
     * @param driverLog The log to perform the calc for.
     * @param driverSession The session of the driver to perform the calc for.
     * 
     * @return The HOS results, or null if there is no calculator or no day 1 deferral entry.
     */
    public HOSRulesResults getHosCalcResultsForDeferralDay2(IDriverLog driverLog, DriverSession driverSession)
    {
        // Determine if the last deferral entry was made on day 1.
        IWorkTimeExtDriverLogEntry workTimeExtensionDriverLogEntry = driverLog.getLastOffDutyDeferralEntry();
        // Returns null unless the most recent deferral entry is a day 1 entry (detail 0). Callers
        // treat null as "nothing to check" except for deferral day 9.
        if ( ( mHosCalc == null) || (workTimeExtensionDriverLogEntry == null) || (workTimeExtensionDriverLogEntry.getDetail() != 0))
        {
            return null;
        }
        
        // Whether the driver has SB will-pair set.
        Driver driver = driverSession.getDriver();
        boolean combinedIncludesSB = ( (driver != null) && ( driver.getSBWillPair()) );
        
        // Identify the date for the simulated calculation.
        DTDateTime dayStartPlusOneSecond;

        if ( workTimeExtensionDriverLogEntry.getTimestamp() != null)
        {
            // Start of the day of the deferral entry.
            DTDateTime dayStart = DTUtils.getDayStartInUtc(workTimeExtensionDriverLogEntry.getTimestamp(), driverLog.getDayStartHour());
            // The extra second puts the point just inside the deferral day instead of on the
            // boundary with the previous day.
            dayStartPlusOneSecond = dayStart.getDateOffsetBySeconds(1L);
        }
        else
        {
            // No timestamp: use the start of the previous day.
            DTDateTime currentTime = DTDateTime.now();
            DTDateTime currentDay = DTUtils.getDayStartInUtc(currentTime.getPreviousDay(), driverLog.getDayStartHour());
            dayStartPlusOneSecond = currentDay.getDateOffsetBySeconds(1L);
        }
        
        // The recalculation window runs from one day before to one day after a point one second
        // past the deferral day's start. This covers the day before the deferral, the deferral day
        // and the day after. For a day start of 00:00 on the 10th, the window is 00:00:01 on the
        // 9th to 00:00:01 on the 11th.
        DTDateTime recalcDate = dayStartPlusOneSecond.getPreviousDay();
        DTDateTime recalcEndDate = dayStartPlusOneSecond.getNextDay();

        // Entries and rules come from the app-session log mDriverLog, not the driverLog parameter.
        // The parameter only supplies the deferral entry and its day start hour.
        List<IDriverLogEntry> currDriverLogEntries = mDriverLog.getHosEngineCalcEntries(recalcDate, 2);
        DTDateTime firstDate = IDriverLog.getEarliestDt(currDriverLogEntries);
        
        
        return mHosCalc.calculate(mDriverLog.getUniqueHosRules(firstDate, recalcDate), currDriverLogEntries, recalcEndDate, DTUtils.getTimeOffsets(), mDriverLog.getDayStartHour(), combinedIncludesSB, true);
    }

    /**
     * Creates the day 2 off-duty deferral time extension driver log entry with the remaining deferral
     * time in minutes.
     */
    public void createCanOffDutyDeferralDayTwoEvent()
    {
        // The session and log are chosen by the primary flag saved by the last
        // checkForCanOffDutyDeferral call. That call must have run first, or the default
        // primary=false is used. driverSession is not null-checked here.
        DriverSession driverSession = mLoginApplication.getDriverSession(mIsDeferForPrimaryDriver);
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsDeferForPrimaryDriver);
        HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
        short deferTimeMins = 0;

        if ( hosRulesResults != null )
        {
            // Seconds are turned into whole minutes by truncation, for example 5430 s gives 90
            // min. The cast to short keeps only values up to 32767 minutes.
            deferTimeMins = (short) ((hosRulesResults.getCanadianMaxDeferralSeconds()) / 60);
        }

        //configured status times are local
        DTDateTime statusTime = (mExistOffDutyDeferralDay1Entry == true) ?
            DTUtils.getDayStartInUtc(mOffDutyDeferralDay1EntryDate = mOffDutyDeferralDay1EntryDate.getNextDay() ,mDriverLog.getDayStartHour()) : DTDateTime.now();

        mDriverLogUtils.createWorkTimeExtensionDriverLogEntry(driverLog, null, 4, 1, (short) 2, "", (byte) 2,deferTimeMins,DTUtils.toLocal(statusTime));
    }

    private boolean hasValidObcGpsOrMobileGps(DTDateTime timestamp) {
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        if (avlData != null && avlData.hasValidGps()) {
            return true;
        }

        // -1 stands in for the odometer when no AVL data exists, and is passed on to the mobile
        // GPS validity check.
        float odometer = avlData == null ? -1F : avlData.getOdometer();
        MobileGPSRequestManager mobileGPSRequestManager = MobileGPSRequestManager.getInstance();
        return mobileGPSRequestManager.isGpsLocationValid(mobileGPSRequestManager.getCachedGpsLocation(), odometer, timestamp);
    }

    private void processVehicleMotionStateChangedEvent(VehicleMotionStateChanged vehicleMotionStateChanged)
    {
        Logger.get().d(LOG_TAG, String.format("processVehicleMotionStateChangedEvent(): isPromptDriverForDutyStatusCycle %1$b", isPromptCycleToChangeToOnDuty()));

        if (vehicleMotionStateChanged != null)
        {
            mUvaReviewRouter.notifyMotionState(vehicleMotionStateChanged.isInMotion());
        }

        // Prompt Driver for Duty Status Cycle
        if (isPromptCycleToChangeToOnDuty())
        {
            // vehicleMotionStateChanged is null-checked only for the router call above. Both this
            // branch and the certification check below dereference it.
            if (vehicleMotionStateChanged.isInMotion())
            {
                onMotionStarted();
                Logger.get().i(LOG_TAG, "processVehicleMotionStateChangedEvent(): Vehicle is moving under the threshold");
            }
            else
            {
                // Stopping sets the prompt five minutes ahead. An earlier pending trigger is kept,
                // so a repeated stop cannot push an already scheduled prompt later.
                DTDateTime stopDTDateTime = DTDateTime.now().getDateOffsetByMinutes(5L);
                if (mPromptDriverForDutyStatusTriggerTimeUtc == null || stopDTDateTime.isLess(mPromptDriverForDutyStatusTriggerTimeUtc))
                {
                    setPromptDriverForDutyStatusTriggerTime(stopDTDateTime);
                }
                else
                {
                    Logger.get().i(LOG_TAG, String.format(Locale.US
                            , "processVehicleMotionStateChangedEvent(): keeping existing ON Duty prompt at %1$s instead of delaying to %2$s"
                            , mPromptDriverForDutyStatusTriggerTimeUtc.toUniversalString()
                            , stopDTDateTime.toUniversalString()
                    ));
                }
                Logger.get().i(LOG_TAG, "processVehicleMotionStateChangedEvent(): Vehicle has stopped from the threshold");
            }
        }

        //If certification is pending, but we are not driving, certify pending log days post motion state synchronization.
        if (vehicleMotionStateChanged.isInMotion() == false && isCertificationPending()
                && mDriverLog.getCurrentDutyStatus() != 2)
        {
            certifyPendingPreviousLogDays(mLoginApplication.isPrimaryDriverActive());
        }
    }

    /**
     * If an HOSSC duty-status change was handled, adds its UVA entry to the pending batch so that it is
     * acknowledged by {@link #flushPendingHosscUvaAcks()}. Entries already in the batch are skipped, and
     * nothing is added while no batch is open.
     *
     * @param entry  the ELD obc entry for the HOSSC duty status change
     * @param result the result of handling the duty status change
     */
    private void queueHosscUvaAckIfEligible( IHosStateChangeObcEntry entry, DutyStatusHandler.HosStateChangeDutyStatusResult result)
    {
        // Do not ack UVAs whose duty-status change was not handled.
        if ( result == DutyStatusHandler.HosStateChangeDutyStatusResult.NOT_HANDLED )
        {
            Logger.get().d(LOG_TAG,
                    "queueHosscUvaAckIfEligible(): HOSSC duty-status change was not handled; skipping UVA ack");
            return;
        }

        // Only ELD obc entries carry the UVA fields needed for the ack payload. Other entry types
        // are ignored quietly.
        if ( !(entry instanceof HosEldObcEntry) )
        {
            return;
        }

        final HosEldObcEntry hosEldEntry = (HosEldObcEntry) entry;
        if ( !hosEldEntry.isUva() )
        {
            return;
        }

        // The format string uses %3$b twice, so ackQueued and batched always print the same value:
        // whether a batch is open.
        Logger.get().d(LOG_TAG, String.format(Locale.US, "queueHosscUvaAckIfEligible(): HOSSC auto-resolved UVA entry; event#=%1$d; UvaGenerated=0x%2$02X; ackQueued=%3$b; batched=%3$b",
                hosEldEntry.getEventNumber(),
                hosEldEntry.getUvaGenerated(),
                mPendingHosscUvaEvents != null));

        // With no open batch the entry is dropped, not queued. It is logged above as batched=false
        // and never acknowledged by a flush.
        if ( mPendingHosscUvaEvents != null )
        {
            if ( hasPendingHosscUvaEvent( hosEldEntry))
            {
                Logger.get().d( LOG_TAG, String.format(Locale.US, "queueHosscUvaAckIfEligible(): duplicate pending HOSSC UVA suppressed; event#=%1$d; assigned=%2$b; serial=%3$d",
                        hosEldEntry.getEventNumber(),
                        hosEldEntry.isAssignedModeUva(),
                        hosEldEntry.getSerialNumber()));
                return;
            }

            mPendingHosscUvaEvents.add(hosEldEntry);
        }
    }

    private void ensurePendingHosscUvaBatchInitialized()
    {
        // Open a new batch if none is open.
        if (mPendingHosscUvaEvents == null)
        {
            mPendingHosscUvaEvents = new ArrayList<>();
        }
    }

    private boolean hasPendingHosscUvaEvent(HosEldObcEntry candidate)
    {
        if (mPendingHosscUvaEvents == null)
        {
            return false;
        }

        for (HosEldObcEntry queued : mPendingHosscUvaEvents)
        {
            // Two entries count as the same UVA only when event number, assigned mode and serial
            // number all match. A difference in any one of them keeps both entries in the batch.
            if (queued.getEventNumber() == candidate.getEventNumber()
                    && queued.isAssignedModeUva() == candidate.isAssignedModeUva()
                    && queued.getSerialNumber() == candidate.getSerialNumber())
            {
                return true;
            }
        }

        return false;
    }

    private void flushPendingHosscUvaAcks()
    {
        // An empty batch is closed by setting it to null rather than kept open. After this,
        // queueHosscUvaAckIfEligible drops new entries until ensurePendingHosscUvaBatchInitialized
        // opens a batch again.
        if (mPendingHosscUvaEvents == null || mPendingHosscUvaEvents.isEmpty())
        {
            mPendingHosscUvaEvents = null;
            return;
        }

        // Builds one payload from the whole batch. The count log below uses the same list, so it
        // must not be cleared before that log runs.
        HosscResolvedUvaAckPayload payload = mUnhandledUvaEntriesProcessor.buildHosscResolvedUvaAckPayload(mPendingHosscUvaEvents);
        // Persist for durable retry, clear the in-memory queue only after confirmed persist.
        if ( mHosscResolvedUvaAckStore.appendOrMerge( payload))
        {
            Logger.get().i(LOG_TAG, String.format(Locale.US, "flushPendingHosscUvaAcks(): persisted %1$d assigned + %2$d unassigned status(es) for durable retry; firstEvent#=%3$d",
                    payload.getAssignedStatuses().size(),
                    payload.getUnassignedStatuses().size(),
                    mPendingHosscUvaEvents.isEmpty() ? -1L : mPendingHosscUvaEvents.get(0).getEventNumber()));
            mPendingHosscUvaEvents = null;
        }
        else
        {
            Logger.get().e(LOG_TAG, String.format(Locale.US, "flushPendingHosscUvaAcks(): persistence failed for %1$d event(s); batch retained for retry on next tick",
                    mPendingHosscUvaEvents.size()));
        }
    }

}
