package com.pelrarel.ignition.application.hos;

import android.content.Context;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverCarrierChangeEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.rule.BreakPeriod;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.util.CarrierDatabaseHelper;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.ConsecutiveTimeOffEventData;
import com.pelrarel.ignition.common.ipcevent.DriveTimeLeftEventData;
import com.pelrarel.ignition.common.ipcevent.DutyTimeLeftEventData;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.ipcevent.ShiftTimeLeftEventData;
import com.pelrarel.ignition.common.ipcevent.TimeToViolationEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Hours of service application.
 */
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
    private static final String LOG_TAG = HOSApplication.class.getSimpleName();
    
    private boolean mIsAutoDutyStatusEventManualInputLocationInProgress = false;
    private static GpsLocation mDutyStatusEventMobileGpsLocation;
    
    private int mRemarkId;
    private int mMobileApiNewDutyStatus;
    private int mNewRemarkProcessFlag = 3;
    
    private boolean mIsSetHosStatusCommandActive = false;
    
    private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
    
    private final Config mConfig = Config.getInstance();
    
    /**
     * Switches the driver log to another rule when its current rule is no longer enabled.
     * @param driverLog
     */
    private void changeRule(IDriverLog driverLog)
    {
        int lastModifiedRuleId = driverLog.getLastHosRuleId();
        IHosRule lastModifiedRule = mConfig.getHosRules().getRule(lastModifiedRuleId);
                
        // Nothing changes while the last rule on the log is still enabled for this driver.
        if (mConfig.getHosModule(driverLog.getDriverId()).isRuleEnabled(lastModifiedRuleId))
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "changeRule(): current rule %1$d (%2$s) is enabled. No need to switch rules.", lastModifiedRuleId, lastModifiedRule != null ? lastModifiedRule.getRuleAbbreviation() : "null"));
            return;
        }
        
        // The default rule is checked first; a federal to state switch happens only if allowed now
        // or if the current rule was not reached by switching from a state rule.
        int newRuleId = getDefaultHOSRule(driverLog, DTDateTime.now());
        IHosRule newRule = mConfig.getHosRules().checkRule(newRuleId);
        // if new rule is State rule need to check with current rule type.
        // if current rule it's a federal rule need to switch to state only if it can.
        if (newRule != null &&
                newRule.isStateRule() &&
                lastModifiedRule != null &&
                lastModifiedRule.isUsFederalRule() &&
                (((boolean)driverLog.isAndWhenEnabledToSwitchRule(IHosRule.RuleTypes.UsState).getFirst()) ||
                        !driverLog.isCurrentRuleSwitchFromStateRule()))
        {
            mDriverLogUtils.createRuleChangeDriverLogEntry(driverLog, newRule.getRuleId(), lastModifiedRuleId);
            HOSProcessor.getInstance().recalculateHosAsap();
            return;
        }
        
        boolean isShortHaulRule = false;
        boolean isCanRule = false;
            
        IHosRule newRuleConfig = null;
  
        if(lastModifiedRule != null)
        {
            isShortHaulRule = lastModifiedRule.isShortHaulRule();
            isCanRule =lastModifiedRule.isCanadianRule();
        }

        // Otherwise the first enabled non-state rule of the same family is taken: Canadian for
        // Canadian, and for others the same short-haul setting. Order of the enabled list decides
        // the winner.
        Integer[] enabledRulesInt = mConfig.getHosModule(driverLog.getDriverId()).getEnabledRulesInt(); 
        // If no enabled rule matches, the log keeps its current rule and no entry is written.
        for(int newRuleInt :enabledRulesInt)
        {

            newRuleConfig = mConfig.getHosRules().getRule(newRuleInt);
            if(newRuleConfig != null &&
               !newRuleConfig.isStateRule() &&
               (
                    (isCanRule && newRuleConfig.isCanadianRule())
                 ||
                    (!isCanRule && !newRuleConfig.isCanadianRule() && isShortHaulRule == newRuleConfig.isShortHaulRule())
               ))
            {
                newRuleId = newRuleInt;
                mDriverLogUtils.createRuleChangeDriverLogEntry(driverLog, newRuleId, lastModifiedRuleId);
                HOSProcessor.getInstance().recalculateHosAsap();
                
                Logger.get().i(LOG_TAG, "changeRule(): HOS do rule change "+lastModifiedRuleId+" -> "+newRuleId+newRuleConfig.getRuleAbbreviation());
                break;
            }
            else if(newRuleConfig == null)
            {   
                Logger.get().e(LOG_TAG, "changeRule() The enabled rule ("+newRuleInt+") configuration is not retrieved from Host.");
            }
        }
    }
    
    /**
     * Switches the driver log to the given rule, if the rule is known, and recalculates HOS.
     * @param ruleId
     * @param driverLog
     * @param date
     */
    public void changeRule(int ruleId, IDriverLog driverLog, DTDateTime date)
    {
        IHosRule newRuleConfig = mConfig.getHosRules().checkRule(ruleId);
        // Unknown rule ids are ignored, so no entry is written and HOS is not recalculated.
        if(newRuleConfig == null)
        {
            return;
        }
        int lastModifiedRuleId = driverLog.getLastHosRuleId();
        // The entry is created before recalculation so the new rule is seen by it.
        mDriverLogUtils.createRuleChangeDriverLogEntry(driverLog, date, ruleId, lastModifiedRuleId);
        Logger.get().w(LOG_TAG, String.format(Locale.US, "changeRule(): Hos rule change from current rule [%d] to new rule [%d]", lastModifiedRuleId, ruleId));
        HOSProcessor.getInstance().recalculateHosAsap();
    }

    public void resetStatusWhenBackToDashboard()
    {
        if (mIsAutoDutyStatusEventManualInputLocationInProgress)
        {
            mIsAutoDutyStatusEventManualInputLocationInProgress = false;
        }
    }
    
    public boolean isAutoDutyStatusEventManualInputLocationInProgress()
    {
        return mIsAutoDutyStatusEventManualInputLocationInProgress;
    }
    
    public void setAutoDutyStatusEventManualInputLocationInProgress(boolean isDutyStatusChanged)
    {
        mIsAutoDutyStatusEventManualInputLocationInProgress = isDutyStatusChanged;
    }
    
    public DTDateTime getLastSmallResetDateTimeForPrimaryDriver()
    {
        DTDateTime lastSmallResetDateTime = DTDateTime.now();
        HOSRulesResults lastHOSResults = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
        if (lastHOSResults != null)
        {
            lastSmallResetDateTime = lastHOSResults.getLastSmallResetDateTime();
        }
        
        return lastSmallResetDateTime;
    }
    
    public static GpsLocation getDutyStatusEventMobileGpsLocation()
    {
        return mDutyStatusEventMobileGpsLocation;
    }
    // used for manually input the address to generate a duty status change event
    public static void setManualDutyStatusEventMobileGpsLocation(GpsLocation location)
    {
        mDutyStatusEventMobileGpsLocation = location;
    }
    
    public static boolean canChangeToSB(DriverSession driverSession)
    {
    	boolean isTractorAllowed = true; 
    	boolean isSBAllowed = true;
        // Without a linked OBC id no tractor is looked up and the berth check passes.
        String obcId = VehicleApplication.getLinkedObc().getObcDeviceId();
        Tractor tractor = null;
        if (StringUtils.hasContent(obcId))
        {
            tractor = Fleet.getInstance().getTractorByAddress(obcId);
        }
        
        // a known tractor without a berth does not allow sleeper berth
        if (tractor != null && tractor.hasBerth() == false )
        {
            isTractorAllowed = false;
        }
        
        HOSRulesResults hosResult = driverSession.getLastHOSResults();
        if(hosResult != null){
        	isSBAllowed = hosResult.getHosRules().isSbActive();
        }
        
        Driver primary = driverSession.getDriver();
        
        // Sleeper berth also needs a primary driver who is not ELD exempt.
        return isTractorAllowed && isSBAllowed && primary!=null && !primary.isEldExempt();
    }
    
    public boolean isPCInViolation(){
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession();
        HOSRulesResults hosData = driverSession.getLastHOSResults();
        boolean isPCInViolation = false;
        // Personal conveyance violation is only checked under Canadian rules; otherwise it is
        // false.
        if(hosData != null && hosData.getHosRules().isCanadianRule()){
            PersonalConveyanceHandler phandler = PersonalConveyanceHandler.getInstance();
            isPCInViolation = phandler.isPCInViolation(hosData);
        }
        return isPCInViolation;
    }
    
    public int getNewRemarkProcessFlag()
    {
        return mNewRemarkProcessFlag;
    }
    
    public void setNewRemarkProcessFlag(int newRemarkProcessFlag)
    {
        mNewRemarkProcessFlag = newRemarkProcessFlag;
    }

    public int getRemarkId()
    {
        return mRemarkId;
    }
    
    public int getMobileApiNewDutyStatus()
    {
        return mMobileApiNewDutyStatus;
    }
    
    public boolean isSetHosStatusCommandActive() {
    	return mIsSetHosStatusCommandActive;
    }
    
    public void publishHosCallbackEventData(HOSRulesResults result)
    {
    	int driveSeconds = result.getDriveSecondsLeftToViolation();
    	int driveSecondsLeft = result.getDriveSecondsLeft();
        int effectiveShiftSeconds = result.getEffectiveShortOnDutySecondsLeft();
        int onDutySeconds = result.getTotalLongOnDutySecondsLeft();
        int consecutiveTimeOff = result.getConsecSecondsOff();
   
        // Drive time is capped by the shift and long on-duty limits, so the smallest of the three
        // is shown.
        int driveTimeLeft = Math.min(Math.min(driveSecondsLeft,effectiveShiftSeconds), onDutySeconds);
        int dutyTimeLeft = Math.min(effectiveShiftSeconds, onDutySeconds);
        // Time to violation also considers the drive seconds left before a violation.
        int cycleSeconds = Math.min(driveTimeLeft, driveSeconds);
        
        IHosRule rule = result.getHosRules();
        int maxTimeOff = rule.getLongOnDutyTimeFrameSeconds();
        // Consecutive time off is clamped to the rule's long on-duty time frame before it is
        // published.
        if(consecutiveTimeOff > maxTimeOff)
        consecutiveTimeOff = maxTimeOff;
                
        // All published values are whole minutes; integer division drops leftover seconds, e.g.
        // 119 seconds becomes 1.
        DriveTimeLeftEventData driveLeft = new DriveTimeLeftEventData(driveTimeLeft / 60);
        EventBus.publish(BusEvent.DriveTimeLeft, driveLeft);
        
        DutyTimeLeftEventData dutyLeft = new DutyTimeLeftEventData(dutyTimeLeft / 60);
        EventBus.publish(BusEvent.DutyTimeLeft, dutyLeft);
        
        ShiftTimeLeftEventData shiftLeft = new ShiftTimeLeftEventData(result.getEffectiveShortOnDutySecondsLeft() / 60);
        EventBus.publish(BusEvent.ShiftTimeLeft, shiftLeft);
        
        TimeToViolationEventData cycle = new TimeToViolationEventData(cycleSeconds / 60);
        EventBus.publish(BusEvent.TimeToViolation, cycle);
        
        ConsecutiveTimeOffEventData timeOff = new ConsecutiveTimeOffEventData(consecutiveTimeOff / 60);
        EventBus.publish(BusEvent.ConsecutiveTimeOff, timeOff);
    }
    
    public void disableShortHaul(boolean isDriver, Context context)
    {
        DriverSession session = LoginApplication.getInstance().getDriverSession(isDriver);
        
        final HOSRulesResults hosResults = session.getLastHOSResults();
        if (hosResults != null && hosResults.getHosRules().isShortHaulRule())
        {
            switchToFallbackRule(isDriver, null);
        }
        
        if (context != null)
        {
            // The application with this id is restarted only when a context is given.
            ApplicationManager.getInstance().getApplicationById(69905).onStart(context);
        }
    }
    
    /**
     * Switches the driver or co-driver to the fallback rule of the current rule.
     * 
     * @param isDriver true for the driver; false for the co-driver.
     * @param date Time of the rule change.
     * @return The fallback rule.
     */
    public IHosRule switchToFallbackRule(boolean isDriver, DTDateTime date)
    {
        // The fallback is looked up from the current rule of the chosen driver; its result is used
        // without a null check.
        IHosRule fallbackRule = mConfig.getHosRules().getFallbackRule(isDriver, isDriver ? getDriverHosRule() : getCoDriverHosRule());
        
        IDriverLog driverLogToLogoutWith = mDriverLogManager.getDriverLog(isDriver);
        
        changeRule(fallbackRule.getRuleId(), driverLogToLogoutWith, date);
        
        return fallbackRule;
    }
    
    /**
     * Based on some driver info, determines if a short-haul rule change is possible.
     * 
     * @param isDriver True to check the driver, false to check the co-driver.
     * @param currentDutyStatus Current duty status.
     * @return True if short-haul is possible, false if it is not.
     */
    public boolean isEligibleForShortHaul(boolean isDriver, int currentDutyStatus)
    {
        LoginApplication loginApp = LoginApplication.getInstance();
        
        DriverSession session = isDriver ? loginApp.getDriverSession() : loginApp.getCoDriverSession();
        
        IHosRule rule = isDriver ? getDriverHosRule() : getCoDriverHosRule();
        
        if (rule != null)
        {
            Driver driver = loginApp.getDriver(isDriver);
            boolean isELDExempt = driver != null && driver.isEldExempt();
            
            HOSModule hosConfig = mConfig.getHosModule(LoginApplication.getInstance().getDriverSession(isDriver).getDriverId());
            // Short-haul needs a shift reset, current duty status 3, short-haul enabled in the HOS
            // module and a driver who is not ELD exempt.
            return session.isShiftReset() && 
                   (currentDutyStatus == 3) && 
                   hosConfig.isShortHaulEnabled() &&
                   !isELDExempt;
        }
        
        return false;
    }
    
    /**
     * Checks all relevant items that determine if short-haul is possible and turns off short-haul if appropriate at the login prompt.
     * 
     * @param isDriver True to check the driver, false to check the co-driver.
     * @param hosResults HOS results.
     * 
     * @return true - short-haul was disabled. false - short-haul is allowed to remain enabled.
     */
    public boolean autoDisableShortHaul(boolean isDriver, HOSRulesResults hosResults)
    {
        if (hosResults == null)
        {
            return false;
        }
        
        final Driver driver = LoginApplication.getInstance().getDriver(isDriver);
        final boolean isELDExempt = driver != null && driver.isEldExempt();
        // A missing driver counts as not supported, which switches a short-haul rule to the
        // fallback.
        final boolean isShortHaulSupported = driver != null &&
                                             mConfig.getHosModule(driver.getId()).isShortHaulEnabled() &&
                                             !isELDExempt; 
        
        if (hosResults.getHosRules().isShortHaulRule() && 
           !isShortHaulSupported)
        {
            // The user no longer has short-haul enabled for them.
            switchToFallbackRule(isDriver, null);
            return true;
        }
        
        return false;
    }

    /**
     * Tests for the ability to enabled short-haul after on-duty.
     * 
     * @param isDriver True to check the driver, false to check the co-driver.
     * @param hosResults HOS results.
     * @param driverLog Log to examine.
     * 
     * @return True if it is possible to enable the short-haul rule, false if not.
     */
    public boolean checkWhetherShortHaulAllowedAfterOnDuty(boolean isDriver, 
                                                           HOSRulesResults hosResults, 
                                                           IDriverLog driverLog)
    {
        boolean toggleToShortHaulOnDuty = false;
        
        final Driver driver = LoginApplication.getInstance().getDriver(isDriver);
        final boolean isELDExempt = driver != null && driver.isEldExempt();
        final boolean isShortHaulSupported = driver != null && mConfig.getHosModule(driver.getId()).isShortHaulEnabled() && !isELDExempt;
        
        if (isShortHaulSupported && hosResults != null)
        {
        // allowed when the latest duty status since the last small reset is status 3 and,
        // unless this is the first login of the day, no work status follows it
            if (driverLog != null)
            {
                DTDateTime lastResetTime = hosResults.getLastSmallResetDateTime();
                if (lastResetTime != null)
                {
                    // The query starts one second before the last small reset so an entry at the
                    // reset instant is kept.
                    List<IDriverLogEntry> driverStatuses =
                        driverLog.getDriverLogEntriesAfterCertainTime(41,
                                                                      lastResetTime.getDateOffsetBySeconds(-1));
                    // The last entry found must be duty status 3; the cast assumes type 41 entries
                    // are duty status entries.
                    toggleToShortHaulOnDuty = driverStatuses.size() > 0 &&
                                              ((IDutyStatusDriverLogEntry)driverStatuses.get(driverStatuses.size() - 1)).getDutyStatus() == 3;
                    
                    if (toggleToShortHaulOnDuty == true)
                    {
                        IDriverLogEntry lastLoginEntry = driverLog.getLastDriverLogEntry(40);
                        final boolean isInitialLoginOfTheDay = isFirstLoginOfDay(isDriver, lastLoginEntry != null ? lastLoginEntry.getTimestamp() : null);
                        // On the first login of the day work statuses since the reset are allowed;
                        // otherwise any work status blocks short-haul.
                        if (!isInitialLoginOfTheDay)
                        {
                            // check that no work status is recorded in these entries
                            for (int index = driverStatuses.size() - 1; (index >= 0) && toggleToShortHaulOnDuty; --index)
                            {
                                IDutyStatusDriverLogEntry status = (IDutyStatusDriverLogEntry) driverStatuses.get(index);
                                if (DutyStatus.isWork(status.getDutyStatus()))
                                {
                                    toggleToShortHaulOnDuty = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return toggleToShortHaulOnDuty;
    }

    /**
     * Retrieves the name of the assigned carrier.
     * 
     * @param isDriver true to retrieve the driver; false to retrieve the co-driver.
     * @return Name of the carrier; null if no assigned carrier.
     */
    public String getAssignedCarrierName(boolean isDriver)
    {
        IDriverLog log = mDriverLogManager.getDriverLog(isDriver);
        if (log == null)
        {
            return null;
        }
        
        IDriverCarrierChangeEntry carrierChangeEntry =
            (IDriverCarrierChangeEntry) log.getLastDriverLogEntry(108);
        
        return getCarrierName(carrierChangeEntry);
    }
    
    /**
     * Retrieves the carrier name from the Carrier Change Driver Log Entry.
     * 
     * @param carrierChangeEntry Carrier Change Driver Log Entry of interest.
     * @return Carrier name; null if the entry or its carrier identity is null.
     */
    public String getCarrierName(IDriverCarrierChangeEntry carrierChangeEntry)
    {
        if (carrierChangeEntry == null)
        {
            return null;
        }
        
        UUID carrierId = carrierChangeEntry.getCarrierIdentity();
        if (carrierId == null)
        {
            return null;
        }
        
        String carrierIdStr = carrierId.toString();
        
        return CarrierDatabaseHelper.getInstance().getCarrierName(carrierIdStr);
    }
    
    /**
     * Retrieves the assigned start date.
     * 
     * @param isDriver true to retrieve the driver; false to retrieve the co-driver.
     * @return A non-null object if successful, null if not.
     */
    public DTDateTime getAssignedStartDate(boolean isDriver)
    {
        IDriverLog log = mDriverLogManager.getDriverLog(isDriver);
        if (log == null)
        {
            return null;
        }
        
        IDriverCarrierChangeEntry carrierChangeEntry =
            (IDriverCarrierChangeEntry) log.getLastDriverLogEntry(108);
        
        return carrierChangeEntry != null ? carrierChangeEntry.getTimestamp() : null;
    }
    
    /**
     * Determine if this is the driver's first time logging in for the day.
     * 
     * @param isDriver True to check the driver, false to check the co-driver.
     * @param currentTime Current time.
     * 
     * @return True if this is the first login of the day, false if not.
     */
    private boolean isFirstLoginOfDay(boolean isDriver, DTDateTime currentTime)
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog(isDriver);
        if (driverLog == null)
        {
            return false;
        }
        
        final int dayStartHour = driverLog.getDayStartHour();
        final DTDateTime currentTimeLocal = DTUtils.toLocal(currentTime);
        
        // First login means no login between the start of the local log day and the given time; a
        // missing log counts as not first login.
        return !driverLog.isDriverLoggedInBetweenTimes(
                DTUtils.fromLocal(currentTimeLocal.getDayStart(dayStartHour)), 
                currentTime);
    }
    
    public int calculateRecapTomorrow(IDriverLog driverLog, HOSRulesResults hosResult)
    {
        if (driverLog == null || hosResult == null)
        {
            return -1;
        }
        DayTotals dayTotalCached = new DayTotals();
        final int dayStartHour = driverLog.getDayStartHour();
        DTDateTime lastReset = hosResult.getLastBigResetDateTime();
        // Works in device-local time so day boundaries follow the log's day start hour; lastReset
        // is converted the same way before comparing.
        DTDateTime currentTime = DTUtils.toLocal(DTDateTime.now());
        // Whole days in the cycle window, e.g. a 604800 second frame gives 7 and a 1209600 second
        // frame gives 14; any remainder of a day is dropped.
        int cycleDays = hosResult.getHosRules().getLongOnDutyTimeFrameSeconds() / (60*60*24);
        DTDateTime todayStart = currentTime.getDayStart(dayStartHour);
        // only computed when the last big reset is at least cycleDays - 1 days before today
        if(lastReset == null || (todayStart.getDiffInDays(DTUtils.toLocal(lastReset).getDayStart(dayStartHour))) >= (cycleDays - 1)) {
            // Picks the day that falls out of the cycle window tomorrow: with cycleDays 7 this is
            // six days before today, since 1 - 7 = -6.
            DTDateTime timeToCalculate = currentTime.getDateOffsetByDays(1 - cycleDays);
            DTDateTime localTimeToCalculate = DTUtils.fromLocal(timeToCalculate);
            DTDateTime recapDayStart = DTUtils.fromLocal(timeToCalculate.getDayStart(dayStartHour));
            DTDateTime recapDayEnd = DTUtils.fromLocal(timeToCalculate.getDayEnd(dayStartHour));
            // The window is widened by one second on each side so entries stamped exactly on the
            // day start or end are included.
            List<IDriverLogEntry> results = driverLog.getDriverLogEntriesBetweenTimes(41, recapDayStart.getDateOffsetBySeconds(-1), recapDayEnd.getDateOffsetBySeconds(1));
            
            // If no duty status precedes the recap day, the day is assumed to open in status 0.
            int defaultStatus = 0;
            IDutyStatusDriverLogEntry statusBeforeToday = (IDutyStatusDriverLogEntry)driverLog.getLastDriverLogEntryBeforeCertainTime(41, recapDayStart);
            if (statusBeforeToday != null) {
                defaultStatus = statusBeforeToday.getDutyStatus();
            }
            dayTotalCached.calculate(results, localTimeToCalculate, defaultStatus, dayStartHour);
            // Returns the seconds of statuses 3 and 2 on that day; -1 is returned when either
            // input is null or the reset is too recent.
            return (int)(dayTotalCached.getTotalSeconds(3) + dayTotalCached.getTotalSeconds(2));
        }
        else
        {
            return -1;
        }
    }
    
    public DTDateTime calculateNextAvailableResetTime(IDriverLog driverLog, HOSRulesResults hosResult)
    {
        if (driverLog == null || hosResult == null)
        {
            return null;
        }
        DTDateTime candidate = null;
        IRemarkDriverLogEntry hurryResetRemark = driverLog.getLastRemarkBeforeCertainTime(4, DTDateTime.now());
        DTDateTime lastHurryReset = hurryResetRemark == null ? null : hurryResetRemark.getTimestamp();
        int minPeriod = hosResult.getHosRules().getBigResetMinPeriodSeconds();
        DTDateTime nextPreResetTime = null;
        DTDateTime now = DTDateTime.now();
        BreakPeriod currentBreak = hosResult.getCurrBreakPeriod();
        // Without a current break the most recent recorded break is used; with no breaks at all
        // the start falls back to now.
        if (currentBreak == null){
            List<BreakPeriod> breaks = hosResult.getAllBreakPeriods();
            if (breaks != null && breaks.size() > 0){
                currentBreak = breaks.get(breaks.size()-1);
            }
        }
        DTDateTime startTime = currentBreak == null ? now : currentBreak.getStartTime();
        if (lastHurryReset != null)
        {
            // A recorded hurry reset wins when its minimum period ends at or after the start of
            // the current break.
            if (lastHurryReset.getDateOffsetBySeconds(minPeriod).getTime() >= startTime.getTime())
            {
                return lastHurryReset.getDateOffsetBySeconds(minPeriod);
            }
        }
        IRemarkDriverLogEntry preResetRemark = driverLog.getLastRemarkBeforeCertainTime(8, now);
        DTDateTime lastPreReset = preResetRemark == null ? null : preResetRemark.getTimestamp();
                                
        // A pre-reset time is offered when there is no pre-reset remark but the break already
        // counts on-duty seconds, or when work status follows the last pre-reset remark.
        if((lastPreReset == null && currentBreak != null && currentBreak.getBigResetOnDutySeconds()>0)
                || (lastPreReset != null && driverLog.hasWorkDutyStatusAfterCertainTime(lastPreReset)))
            nextPreResetTime = startTime;
        
        if(nextPreResetTime != null)
            candidate = nextPreResetTime;
        return candidate;
    }
    
    public DTDateTime calculateResetCompleteOn(HOSRulesResults hosResult, DTDateTime currentTime)
    {
        if(currentTime == null || hosResult == null)
            return null;
        // The default completion time is the rule's big reset length added to currentTime.
        DTDateTime reset24CompleteTime = currentTime.getDateOffsetBySeconds(hosResult.getEffectiveRuleBigResetSeconds());
        // The inclusive hour window applies only when the oilfield shorter reset is not eligible.
        if(!hosResult.isOilfieldEligibleForShorterReset())
        {
            IHosRule rule = hosResult.getHosRules();
            int startHour = rule.getBigResetInclusiveStartHour();
            int endHour = rule.getBigResetInclusiveEndHour();
            int remainingResetTime = rule.getBigResetInclusiveCount();
            // The window is skipped when no inclusive periods are required or when it crosses
            // midnight (endHour not after startHour).
            if(remainingResetTime>0 && endHour>startHour)
            {
                DTDateTime currentTimeLocal = DTUtils.toLocal(currentTime);
                // start and end are built from local date fields, so they are local times and must
                // go through fromLocal before comparing with UTC values.
                DTDateTime start = new DTDateTime(currentTimeLocal.getYear(), currentTimeLocal.getMonth(), currentTimeLocal.getDay(), startHour,0,0);
                DTDateTime end = new DTDateTime(currentTimeLocal.getYear(), currentTimeLocal.getMonth(), currentTimeLocal.getDay(), endHour,0,0);
                DTDateTime currentTimeLocalPreDayStart = DTUtils.fromLocal(start);
                // If today's window has already begun, the first usable window ends tomorrow.
                if(currentTimeLocalPreDayStart.isLess(currentTime))
                    end = end.getDateOffsetByDays(1);
                // Each further required period adds one day: with count 2 and a window from 1 to
                // 5, a reset begun at 03:00 local ends at 05:00 two days later.
                end = end.getDateOffsetByDays(remainingResetTime-1);
                DTDateTime endtUTC = DTUtils.fromLocal(end);
                // The later of the two completion times wins, so the inclusive window can only
                // extend the reset.
                if(endtUTC.isGreater(reset24CompleteTime))
                    return endtUTC;
            }
        }
        return reset24CompleteTime;
    }
}
