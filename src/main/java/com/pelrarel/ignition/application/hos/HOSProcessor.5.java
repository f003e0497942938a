package com.pelrarel.ignition.application.hos;
import android.content.Context;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.ILoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.util.IHosStateChangeInfoHolder;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IEldAttributes;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HOSProcessor implements iDSController, iHOSCalcEvents 
{
    private static final String LOG_TAG;

    private long mTick;
    // A negative tick forces the next HOS recalculation as soon as possible.
    private long mLastHosRecalculationTick = -6L;

    private int mDriverAccumulateSeconds;

    private int mCoDriverAccumulateSeconds;
   
    private final Context  mApplicationContext = mContainer.resolve(Context.class);
    private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
    private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();
    private IDriverLog mCoDriverLog;
    private final LoginApplication mLoginApplication = LoginApplication.getInstance();
    private final HOSApplication mHosApplication = HOSApplication.getInstance();
    private DriverSession mDriverSession;
    private final IHosStateChangeInfoHolder mHosStateChangeInfoHolder = mContainer.resolve(IHosStateChangeInfoHolder.class);

    private boolean mIsPromptCycleToChangeToOnDuty;

    private boolean mFirstAutoOnDutyPrompted;

    private HOSCalc mHosCalc;

    private HOSCalc mCoHosCalc;

    private DriverSession mCoDriverSession;

    private volatile boolean mDriverShiftResetFired;
    private volatile boolean mCoDriverShiftResetFired;
    
    private volatile DTDateTime mPromptDriverForDutyStatusArmingStopTimeUtc;

    private final Lock mApplicationLock = new ReentrantLock();
    
    /*
     * Checks for an automatic driving duty status that was not created by the currently linked OBC.
     *
     * If the driver is logged in, ELD-logged-in now and was associated and ELD-logged-in when the
     * driving status started, the driving status is changed to a manual drive and the On Duty
     * prompt is re-armed.
     */
    private void checkDrivingWithNoObc()
    {   
        IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = mDriverLog.getCurrentDutyStatusDriverLogEntry();
        // Serial number of the linked OBC.
        long linkedSerialNo = VehicleApplication.getLinkedObc().getSerialNoLong();
            
        if ((null != dutyStatusDriverLogEntry)
            // Verify if the driver is driving with auto assigned duty status.
            && (2 == dutyStatusDriverLogEntry.getDutyStatus())
            && dutyStatusDriverLogEntry.isAutoChanged() 
            // Verify if this driving duty status event is not assigned by the linked OBC automatically.
            && ((0 == linkedSerialNo)
                || (linkedSerialNo != dutyStatusDriverLogEntry.getSerialNumber()))
            )
        {
            // Find the last login/logout event.
            IDriverLogEntry driverLogEntry = mDriverLog.getLastDriverLogEntry(40);
            if (null != driverLogEntry)
            {
                // The cast relies on entries of type 40 being login/logout entries.
                ILoginLogoutDriverLogEntry loginLogoutDriverLogEntry = (ILoginLogoutDriverLogEntry) driverLogEntry;
            
                // Verify if this impacted driver is currently logged in.
                if (1 == loginLogoutDriverLogEntry.getAction())
                {
                    DTDateTime currentTime = DTDateTime.now();
                    // The driver must be ELD-logged-in at the current time.
                    if (!mDriverLog.isDriverEldLoggedIn(currentTime))
                    {
                        Logger.get().d(LOG_TAG, "checkDrivingWithNoObc(): skipped re-stamp; "
                                + String.format(Locale.US,
                                        "currentEldLoggedIn=false, originSerial=%1$d",
                                        dutyStatusDriverLogEntry.getSerialNumber()));
                        return;
                    }

                    // Time at which the driving duty status started.
                    DTDateTime originEventUtc = dutyStatusDriverLogEntry.getTimestamp();

                    // Verify that the vehicle of the driving event was associated at that time.
                    boolean originAssociated = hasActiveAssociationForSerialAtTime(
                            mDriverLog, originEventUtc, dutyStatusDriverLogEntry.getSerialNumber());
                    if (!originAssociated)
                    {
                        Logger.get().d(LOG_TAG, "checkDrivingWithNoObc(): skipped re-stamp; "
                                + String.format(Locale.US,
                                        "currentEldLoggedIn=true, originAssociated=%1$b, originSerial=%2$d",
                                        originAssociated, dutyStatusDriverLogEntry.getSerialNumber()));
                        return;
                    }

                    // Verify that the driver was ELD-logged-in when the driving event occurred.
                    boolean originEldLoggedIn = mDriverLog.isDriverEldLoggedIn(originEventUtc);
                    if (!originEldLoggedIn)
                    {
                        Logger.get().d(LOG_TAG, "checkDrivingWithNoObc(): skipped re-stamp; "
                                + String.format(Locale.US,
                                        "currentEldLoggedIn=true, originAssociated=true, originEldLoggedIn=%1$b, originSerial=%2$d",
                                        originEldLoggedIn, dutyStatusDriverLogEntry.getSerialNumber()));
                        return;
                    }
                    
                    DTDateTime loginEventTime = loginLogoutDriverLogEntry.getTimestamp();
                    DTDateTime loginTimeAdditive = (null != loginEventTime) ? loginEventTime.getDateOffsetByMinutes(5) : null;
                    
                    // If the current time is later than the login time + 5 minutes, or there is no login time,
                    // use the current time as the event time; otherwise use the login time.
                    DTDateTime autoChangedEventTime = ((null == loginTimeAdditive) || currentTime.isGreater(loginTimeAdditive))
                                                    ? currentTime : loginEventTime;
                    
                    getDutyStatusHandler().changeDutyStatusEvent(mDriverLog, 2, autoChangedEventTime, 0, false, null);
                    // Clear pending OnDuty prompt state.
                    clearPromptDriverForDutyStatus();
                    // Arm a new On Duty prompt for the manual drive.
                    triggerManualDriveDSChangeToOnDutyPrompt(autoChangedEventTime);
                    Logger.get().v(LOG_TAG, "checkDrivingWithNoObc(): autoSelectDutyStatus to MANUAL DRIVE");
                }
            }
        }
    }
    
    @Override
    public void onNewBigResetEvent(HOSCalc hosCalc, DTDateTime timeGenerated) 
    {
        // big reset
        IDriverLog driverLog = null;       
        DriverSession driverSession = null;
        // The calculator is matched by identity to pick the driver or the co-driver. A calculator
        // that matches neither leaves both values null, and the event is ignored.
        if (hosCalc == mHosCalc) 
        {
            
            driverLog = mDriverLog;
            driverSession = mDriverSession;            
         
        } 
        else if (hosCalc == mCoHosCalc) 
        {
            
            driverLog = mCoDriverLog;
            driverSession = mCoDriverSession;
           
        }
        
        if (null != driverLog && null != driverSession)
        {
            if (Config.getInstance().getHosModule(driverLog.getDriverId()).getAutoBigResetSelection()) 
            {
                mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                        driverLog, 
                        timeGenerated,
                        4, 
                        "");
            } 
            else 
            {
                // Only the first big reset time is recorded. A later reset never overwrites a
                // pending manual reset time.
                if (null == driverSession.getManualBigResetTime())
                {
                    driverSession.setManualBigResetTime(timeGenerated);                 
                }
            }

            // Detect a new active start of day.
            mHosApplication.detectNewActiveStartOfDay(driverSession);
        }
    }
        
    
    /**
     * Tries to acquire mutex
     */
    public boolean waitForLock()
    {
        boolean gotLock = false;
        
        try 
        {
            // The wait is bounded at 250 ms so the caller never blocks indefinitely. The caller
            // must call unlock only when this returns true.
            gotLock=mApplicationLock.tryLock(250, TimeUnit.MILLISECONDS);
        } 
        catch (InterruptedException e1) 
        {
            gotLock=false;
        } 
        
        return gotLock;
    }

    @Override
    public void onCanadianDeferralViolation(HOSCalc hosCalc, DTDateTime timeGenerated, int obcEventId) 
    {
        IDriverLog driverLog = null;
        
        int deferralType = 0;
        String description = "";
        int assocCode = -1;
        
        if (hosCalc == mHosCalc) 
        {          
            // check if violation creation is allowed regards the current state of EM
            if (isViolationCreationAllowed())
            {
                driverLog = mDriverLog; 
            }
        } 
        else if (hosCalc == mCoHosCalc) 
        {
            driverLog = mCoDriverLog;
        }

        if (null != driverLog)
        {              
            switch (obcEventId) 
            {
                case 11:
                    deferralType = 112;
                    assocCode = R.string.hos_violation_name_can_deferral_cancel_day2_total_drive;
                    break;
                case 12:
                    deferralType = 113;
                    assocCode = R.string.hos_violation_name_can_deferral_cancel_day2_total_offduty;
                    break;
                case 13:
                    deferralType = 110;
                    assocCode = R.string.hos_violation_name_can_deferral_cancel_day1_offduty;
                    break;
                case 14:
                    deferralType = 111;
                    assocCode = R.string.hos_violation_name_can_deferral_cancel_day2_offduty;
                    break;
                default:
                    break;
            }
            
            // Unknown event ids leave assocCode at -1, so the remark is still created with
            // deferral type 0 and an empty description.
            if (assocCode >= 0)
            {
                description = mApplicationContext.getString(assocCode);
            }
            
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                    driverLog, 
                    timeGenerated,
                    10, 
                    deferralType,
                    description);
        }
    }

    /*
     * Indicates that the HOS Calc has registered a shift reset event
     */
    @Override
    public void onShiftResetEvent(HOSCalc hosCalc, DTDateTime timeGenerated)
    {
        // These flags are volatile because the calculator callbacks may set them on a different
        // thread from the one that reads them.
        if (mHosCalc == hosCalc)
        {
            mDriverShiftResetFired = true;
        }
        else if (mCoHosCalc == hosCalc)
        {
            mCoDriverShiftResetFired = true;
        }
      
        // timeGenerated must be non-null, because toString() is called on it.
        Logger.get().z(LOG_TAG, String.format("onShiftResetEvent(): shiftResetTime=%1$s", timeGenerated.toString()));
    }
    
    @Override
    public int getSelectedDutyStatus()
    {
        // This requires mDriverSession to be set, since there is no null check here unlike in
        // setDriverTimeOffset.
        return mDriverSession.getSelectedDutyStatus();
    }



    @Override
    public DTDateTime getLastDSChangeTimestamp() 
    {
        return mDriverSession.getDutyStatusChangeTime();
    }
    
    
    public void setDriverTimeOffset(int offsetMilliSec, boolean isDriver)
    {
        if (isDriver)
        {
            if (null != mDriverSession)
            {
                mDriverSession.setTimeOffset(offsetMilliSec);
            }
        }
        else
        {
            if (null != mCoDriverSession)
            {
                mCoDriverSession.setTimeOffset(offsetMilliSec);
            }
        }
    }
    
    public long getTick()
    {
        return mTick;
    }
    
    public void selectDutyStatus(int selectedDS, DTDateTime selectedDateTime, boolean autoSelected, boolean isDriver) 
    {
        if (isDriver)
        {
            mDriverSession.setSelectedDutyStatus(selectedDS, selectedDateTime, autoSelected);
        }
        else
        {
            // Co-driver selections are dropped silently until co-driver synchronization is done.
            if (mLoginApplication.isCoSynchronizeDone())
            {
                if (null != mCoDriverSession)
                {
                    mCoDriverSession.setSelectedDutyStatus(selectedDS, selectedDateTime, autoSelected);
                }
            }

        }
    }
    
    public void recalculateHosAsap()
    {
        // This sets the same negative sentinel as the field initializer, so the next tick
        // recalculates immediately.
        mLastHosRecalculationTick = -6L;
    }

    private void initDriverCurrentHosRules() {
        try {
            IHosRule hosRule = mHosApplication.getDriverHosRule();
            
            if(hosRule != null) {
                // The old calculator is detached before it is replaced, so stale instances do not
                // keep calling back into this processor.
                if (mHosCalc != null)
                {
                    mHosCalc.removeHOSCalcEvents(this);
                }
                
                // Create HOS Calc. calculator
                mHosCalc = new HOSCalc(hosRule);      
                
                mHosCalc.addHOSCalcEvents(this);
            }
        }
        catch(Exception e){
            // A failure leaves the previous calculator in place rather than replacing it with
            // null.
            Logger.get().e(LOG_TAG, "initDriverCurrentHosRules(): Exception", e);
        }
    }
    
    private void initCoDriverCurrentHosRules() 
    {
        try {
            IHosRule hosRule = mHosApplication.getCoDriverHosRule();
            
            if(hosRule != null) {
                if (mCoHosCalc != null)
                {
                    mCoHosCalc.removeHOSCalcEvents(this);
                }
                mCoHosCalc = new HOSCalc(hosRule);                       
                mCoHosCalc.addHOSCalcEvents(this);
            }
        }
        catch(Exception e){
            Logger.get().e(LOG_TAG, "initCoDriverCurrentHosRules(): Exception", e);
        }
    }
    
    @Override
    public void autoSelectDutyStatus(int newDutyStatus, DTDateTime autoChangeEventTime, boolean autoSelected) 
    {
        if (null != mDriverLog)
        {
            selectDutyStatus(newDutyStatus, autoChangeEventTime, autoSelected, true);
        }
    }
    
    private void checkOilfieldAutoEnd(IHosStateChangeObcEntry obcEntry)
    {
        //if oilfield wait switched on, we should finish oilfield entry
        if (null != obcEntry)
        {
            if (null != mDriverSession && null != mDriverSession.getLastHOSResults() && mDriverSession.getLastHOSResults().isOilfieldWaitOn()) 
            {
                mDriverLogUtils.createOilfieldDriverLogEntry(
                    mDriverLog,
                    3,
                    1, obcEntry);
                
                Logger.get().d(LOG_TAG, "checkOilfieldAutoEnd(): created oilfield end driver log entry");
                
            }
        }
    }
    
    private void checkOilfieldAutoEndInAvl(AvlData avlData)
    {
        //if oilfield wait switched on, we should finish oilfield entry
        if (null != avlData)
        {
            if (null != mDriverSession && null != mDriverSession.getLastHOSResults() && mDriverSession.getLastHOSResults().isOilfieldWaitOn()) 
            {
                mDriverLogUtils.createOilfieldDriverLogEntry(
                    mDriverLog, avlData.getDateTime(),
                    3,
                    1);
                
                Logger.get().v(LOG_TAG, "checkOilfieldAutoEndInAvl(): created oilfield driver log entry");
            }
        }
    }
    
    public int getDriverAccumulateSeconds()
    {
        return mDriverAccumulateSeconds;
    }
    
    public void setDriverAccumulateSeconds(int accumulateSeconds)
    {
        mDriverAccumulateSeconds = accumulateSeconds;
    }
    
    public int getCoDriverAccumulateSeconds()
    {
        return mCoDriverAccumulateSeconds;
    }

    private boolean isPromptCycleToChangeToOnDuty()
    {
        return mIsPromptCycleToChangeToOnDuty;
    }
    
    public boolean isFirstAutoOnDutyPrompted()
    {
        return mFirstAutoOnDutyPrompted;
    }
    
    public void setCoDriverAccumulateSeconds(int accumulateSeconds)
    {
        mCoDriverAccumulateSeconds = accumulateSeconds;
    }

    /**
     * Clears prompt-related state for arming the On Duty prompt.
     */
    public void clearPromptDriverForDutyStatus()
    {
        setFirstAutoOnDutyPrompted(false);
        setPromptDriverForDutyStatusTriggerTime(null);
        mHosStateChangeInfoHolder.setStateChangeInfo(null);
    }

    /**
     * Clears prompt state after a duty-status change, unless the change is not
     * newer than the current armed-stop timestamp.
     */
    private void clearPromptDriverForDutyStatusForDutyStatusChange(DTDateTime dutyStatusChangeTime)
    {
        // Keep an armed prompt when the duty status change is not newer than the arming stop.
        DTDateTime armedPromptAnchorTime = mPromptDriverForDutyStatusArmingStopTimeUtc;
        // Only a change that is strictly newer than the arming stop clears the prompt. A change at
        // exactly the stop time keeps it, and a null time or null stop always clears it.
        if (armedPromptAnchorTime != null
            && dutyStatusChangeTime != null
            && !dutyStatusChangeTime.isGreater(armedPromptAnchorTime))
        {
            Logger.get().i(LOG_TAG,
                    String.format(Locale.US,
                            "clearPromptDriverForDutyStatusForDutyStatusChange(): keeping armed ON Duty prompt; duty status change at %1$s is not newer than the arming stop at %2$s",
                            dutyStatusChangeTime.toUniversalString(),
                            armedPromptAnchorTime.toUniversalString()));
            return;
        }

        clearPromptDriverForDutyStatus();
    }

    /**
     * Decides whether a duplicate assigned mobile-disconnected UVA stop is still processed:
     * only when no automatic duty status with the same event number was logged within
     * 360 seconds after the stop.
     */
    private boolean shouldProcessDuplicateAssignedUvaStop(IHosStateChangeObcEntry hosStateChangeObcEntry,
                                                          int crrHosState)
    {
        // Only a duplicate event whose HOS state is 2 and that carries ELD data can be replayed. A
        // null entry, a non-duplicate entry or any other state is never reprocessed by this check.
        if (hosStateChangeObcEntry == null
                || !hosStateChangeObcEntry.isDuplicateEvent()
                || crrHosState != 2
                || !(hosStateChangeObcEntry instanceof HosEldObcEntry))
        {
            return false;
        }

        HosEldObcEntry hosEldObcEntry = (HosEldObcEntry) hosStateChangeObcEntry;
        // Only assigned mobile-disconnected UVA stops are considered.
        if (!hosEldObcEntry.isAssignedModeUva() || !hosEldObcEntry.isMobileDisconnectedUva())
        {
            return false;
        }

        DTDateTime stopTimeUtc = hosStateChangeObcEntry.getDateTime();
        // End of the window in which an already applied stop is searched.
        DTDateTime windowEndUtc = stopTimeUtc.getDateOffsetBySeconds(360);
        long originalVehicleDriveEventId = hosStateChangeObcEntry.getEventNumber();
        // Lower 16 bits of the event number, compared against the ELD record sequence.
        int originalVehicleDriveEventId16 = (int) (originalVehicleDriveEventId & 0xffff);

        // Look for an automatic transition stamped with the same ELD event number as the live stop.
        for (IDriverLogEntry driverLogEntry : mDriverLog.getDriverLogEntriesBetweenTimesInclusive(
                41,
                stopTimeUtc,
                windowEndUtc))
        {
            // The cast assumes that every entry of type 41 returned by the log implements
            // IDutyStatusDriverLogEntry. Any other entry would throw ClassCastException here.
            IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry) driverLogEntry;
            // Ignore entries that are not automatic ELD duty statuses.
            if (!dutyStatusDriverLogEntry.isAutoChanged()
                    || !(dutyStatusDriverLogEntry instanceof IEldDutyStatusData))
            {
                continue;
            }

            int dutyStatus = dutyStatusDriverLogEntry.getDutyStatus();
            // Only duty statuses 0 and 3 are compared.
            if (dutyStatus != 0
                    && dutyStatus != 3)
            {
                continue;
            }

            IEldAttributes eldAttributes = ((IEldDutyStatusData) dutyStatusDriverLogEntry).getEldAttributes();
            if (eldAttributes != null
                    && Short.toUnsignedInt(eldAttributes.getRecordSequence()) == originalVehicleDriveEventId16)
            {
                // A matching automatic transition means this stop was already applied, so the
                // duplicate is dropped instead of producing a second change.
                return false;
            }
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "shouldProcessDuplicateAssignedUvaStop(): allowing duplicate STOP UVA replay; event#=%1$d,stop=%2$s, expectedAutoTransition=%3$s",
                originalVehicleDriveEventId,
                stopTimeUtc.toUniversalString(),
                windowEndUtc.toUniversalString()));

        return true;
    }

    /**
     * Blocks assigned mobile-disconnected UVA stops that do not belong to the current driver.
     * Allows them if the event's vehicle was associated around the event timestamp or the event
     * is attributable to the live OBC association.
     */
    private boolean shouldBlockAssignedMobileDisconnectedUvaForCurrentDriver(IDriverLog driverLog, IHosStateChangeObcEntry hosStateChangeObcEntry)
    {
        if (!(hosStateChangeObcEntry instanceof HosEldObcEntry))
        {
            return false;
        }

        HosEldObcEntry hosEldObcEntry = (HosEldObcEntry) hosStateChangeObcEntry;
        if (!hosEldObcEntry.isAssignedModeUva() || !hosEldObcEntry.isMobileDisconnectedUva())
        {
            return false;
        }

        // Without a driver id there is no owner context, so reject the assigned event.
        if (!StringUtils.hasContent(driverLog.getDriverId()))
        {
            return true;
        }

        // Allow the event when its vehicle was associated to the driver around the event time.
        if (hasActiveAssociationForSerialAtTime(driverLog, hosEldObcEntry.getDateTime(), hosEldObcEntry.getSerialNumber()))
        {
            return false;
        }

        // This is the last chance to allow the event: it is blocked unless the live OBC
        // association accounts for it.
        return !VehicleApplication.isAttributableToLiveObcAssociation(driverLog, hosEldObcEntry, VehicleApplication.getLinkedObc());
    }

    /**
     * Checks whether one serial was associated to the driver at the given time or one minute later.
     */
    private boolean hasActiveAssociationForSerialAtTime(IDriverLog driverLog, DTDateTime dateTimeUtc, long vdmSerialNumber)
    {
        // Without a timestamp no association can be checked, so the event is treated as
        // unassociated.
        if (dateTimeUtc == null)
        {
            return false;
        }

        // The second lookup covers an association that is logged up to one minute after the event.
        // An event at 10:00:00 also counts as associated if the association in force at 10:01:00
        // has the same serial.
        DTDateTime dateTimePlusOneMinute = dateTimeUtc.getDateOffsetBySeconds(60);

        return (isVehicleAssociatedAtTime(driverLog, dateTimeUtc, vdmSerialNumber)
                || isVehicleAssociatedAtTime(driverLog, dateTimePlusOneMinute, vdmSerialNumber));
    }

    private boolean isVehicleAssociatedAtTime(IDriverLog driverLog, DTDateTime timeUtc, long vdmSerialNumber)
    {
        IVehicleAssociationDriverLogEntry vehicleAssociationDriverLogEntry =
            driverLog.getVehicleAssociationEventBeforeCertainTime(timeUtc);
        
        // A match needs both the same serial and an association type of 1. The latest association
        // before the time decides the result, so a later disassociation for that serial yields
        // false.
        return vehicleAssociationDriverLogEntry != null
                && vehicleAssociationDriverLogEntry.getSerialNumber() == vdmSerialNumber
                && vehicleAssociationDriverLogEntry.getVehicleAssociationType() == 1;
    }

    /**
     * Blocks HOS state changes unless they land in an active association window.
     */
    private boolean shouldBlockHosStateChangeOutsideActiveWindow(IDriverLog driverLog, IHosStateChangeObcEntry hosStateChangeObcEntry)
    {
        if (!(hosStateChangeObcEntry instanceof HosEldObcEntry))
        {
            return false;
        }

        DTDateTime eventDateTimeUtc = ((HosEldObcEntry) hosStateChangeObcEntry).getDateTime();
        // Also accept the event if the driver is in an association period one minute later.
        DTDateTime eventDateTimePlusOneMinuteUtc = eventDateTimeUtc.getDateOffsetBySeconds(60);
        // The event is accepted if either the event time or the time one minute later falls inside
        // an association period. It is blocked only when both fall outside.
        boolean inActiveAssociationWindow =
                driverLog.isDriverInAssociationPeriod(eventDateTimeUtc)
                || driverLog.isDriverInAssociationPeriod(eventDateTimePlusOneMinuteUtc);

        return !inActiveAssociationWindow;
    }

    /**
     * Determines whether an assigned mobile-disconnected UVA stop should trigger a prompt.
     * A prompt is required only within 360 seconds after the event.
     */
    private boolean shouldPromptForAssignedMobileDisconnectedUvaStop(HosEldObcEntry hosEldObcEntry)
    {
        if (!hosEldObcEntry.isAssignedModeUva()
                || !hosEldObcEntry.isMobileDisconnectedUva()
                || hosEldObcEntry.getCrrHosState() != 2)
        {
            return false;
        }

        DTDateTime wakeTimeUtc = hosEldObcEntry.getDateTime();
        // The prompt is only worth showing while the stop is recent. An event at 10:00:00 prompts
        // until just before 10:06:00, and from that moment on it no longer prompts.
        DTDateTime wakeExpiryUtc = wakeTimeUtc.getDateOffsetBySeconds(360);
        return DTDateTime.now().isLess(wakeExpiryUtc);
    }
}
