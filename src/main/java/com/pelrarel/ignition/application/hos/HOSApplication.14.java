package com.pelrarel.ignition.application.hos;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dorderix.busevents.contract.application.EngineStateChanged;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.util.CarrierDatabaseHelper;
import com.pelrarel.ignition.application.hos.util.OperatingZoneUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * HOS application; handles HOS mobile API commands and bus events.
 */
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
    /**
     * Local logging tag.
     */
    private static final String LOG_TAG;
    private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
    //Whether an OZ change event has already been posted for the driver / co-driver
    private boolean mHasAlreadyPostedOZEventDriver = false;
    private boolean mHasAlreadyPostedOZEventCoDriver = false;

    //Deque that will hold the OZ change records for driver
    private static final ConcurrentLinkedDeque<OperatingZoneChangeRecord> mOperatingZoneChangeDeque;
    //Deque that will hold the OZ change records for codriver
    private static final ConcurrentLinkedDeque<OperatingZoneChangeRecord> mOperatingZoneChangeDequeCoDriver;
    private volatile boolean mDriverOzManuallyChanged = false;
    private volatile boolean mCoDriverOzManuallyChanged = false;

    //Used to wait for the API activity to complete
    private final Object mApiActivitySyncObject = new Object();
    private boolean mApiActivityCompleted = false;

    private final Config mConfig = Config.getInstance();

    /**
     * True if waiting for the driver to confirm personal conveyance
     */
    private boolean mIsAwaitingPcConfirmation;
    private String mAwaitingPcConfirmationPromptString;

    /**
     * Given driver log entry, create hourly odometer entry, and for the driver the Start of Day
     * and Canadian Exemption remarks.
     *
     * @param driverLog driver's log
     */
    private void createHourlyOdometerEntriesForDriverLog(IDriverLog driverLog, IHosStateChangeObcEntry hourlyOdometerUpdateObcEntry, boolean isDriver){
        // The hourly entry is written for driver and co-driver alike; the remarks below are
        // written only when isDriver is set.
        if(driverLog == null) {
            return;
        }
        // create additional hourly odometer entry
        mDriverLogUtils.createHourlyOdometerDriverLogEntry(driverLog, hourlyOdometerUpdateObcEntry.getDateTime(), hourlyOdometerUpdateObcEntry);
        if(isDriver) {
            DTDateTime eventTime = hourlyOdometerUpdateObcEntry.getDateTime();
            //Start of Day and Canadian Exemption remark can only be generated for the Driver, not CoDriver
            if(VehicleApplication.getLinkedObc().isEldCapable()){
                mDriverLogUtils.createStartOfDayRemarkDriverLogEntry(driverLog, eventTime,
                        (float)hourlyOdometerUpdateObcEntry.getOdometerMiles(),
                        (float)hourlyOdometerUpdateObcEntry.getEngineHours());
            }
            // create Canadian Exemption Declaration remark if new odometer entry is work and in a Canadian Exemption Rule
            int currentDutyStatus = driverLog.getCurrentDutyStatus();
            // The last rule id of the log decides whether the remark applies. An unknown id gives
            // a null rule, and no remark is made.
            int canadianFertilizerRuleId = driverLog.getLastHosRuleId();
            IHosRule canadianFertilizerRule = mConfig.getHosRules().getRule(canadianFertilizerRuleId);
            if(DutyStatus.isWork(currentDutyStatus) && (canadianFertilizerRule != null) && (canadianFertilizerRule.getRuleType() == IHosRule.RuleTypes.CanadianExemption)) {
                String canadianExemptionDeclaration = mApplicationContext.getString(R.string.hos_remark_canadian_fertilizer_exemption);
                mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, eventTime, 17, canadianExemptionDeclaration);
                Logger.get().v(LOG_TAG,"createHourlyOdometerEntriesForDriverLog(): created the Canadian Exemption Declaration remark for driver: " + driverLog.getDriverId());
            }
        }
    }

    /**
     * Determines whether log edits are allowed for the driver or co-driver.
     *
     * @param isDriver True for the driver, false for the co-driver
     * @param isAobrdDriver True if the edits are requested for an AOBRD driver
     * @return True if edits are allowed. Otherwise false.
     */
    public boolean allowAccessToEdits(boolean isDriver, boolean isAobrdDriver){

        //edits are always allowed in ELD test mode
        if(IgnitionGlobals.isEldTest()){
            return true;
        }

        // Duty status 2 is treated as moving in modes 1 and 3. Mode 2 instead reads the status
        // from the log itself.
        final int currentDutyStatus = (isDriver) ? getDriverDutyStatus() : getCoDriverDutyStatus();
        final int hostMode = mConfig.getHosModule().getHostMode();
        final boolean isAobrdLogEditAllowed = mConfig.getHosModule().isAllowAobrdLogEdit();
        final VehicleApplication vehicleApplication = VehicleApplication.getInstance();
        final boolean isMoving = (currentDutyStatus == 2);

        switch (hostMode) {

            case 1:
                // allow edit when not driving; for an AOBRD driver only if AOBRD log edits are allowed
                return !isMoving && (!isAobrdDriver || isAobrdLogEditAllowed);

            case 2: {
                // allow edit if the log's duty status is not driving
                IDriverLog driverLog = mDriverLogManager.getDriverLog(isDriver);
                // With no log, status 0 is assumed, so edits are allowed.
                int driverDutyStatus = (driverLog != null) ? driverLog.getCurrentDutyStatus() : 0;
                return (driverDutyStatus != 2);
            }

            case 3: {
                boolean engineOn = vehicleApplication.isInState(8192);

                // on an ELD vehicle with the engine on
                // allow edit if the log's duty status is not driving
                if ((VehicleApplication.getLinkedObc().isEldVehicle()) && engineOn) {
                    IDriverLog driverLog = mDriverLogManager.getDriverLog(isDriver);
                    int driverDutyStatus = (driverLog != null) ? driverLog.getCurrentDutyStatus() : 0;
                    return (driverDutyStatus != 2);
                }

                // otherwise allow edit when not driving; for an AOBRD driver only if AOBRD log edits are allowed
                return !isMoving && (!isAobrdDriver || isAobrdLogEditAllowed);
            }

            // An unknown host mode denies edits.
            default:
                return false;
        }
    }

    /**
     * Applies a changed start of day of the session's driver and logs a remark for it.
     *
     * @param driverSession the driver session to check
     */
    public void detectNewActiveStartOfDay(DriverSession driverSession) {
        Driver driver = driverSession.getDriver();
        if (driver == null) {
            return;
        }
        IDriverLog driverLog = mDriverLogManager.getLog(driver.getId());
        int currentStartOfDay = driver.getCurrentStartOfDay();
        // The remark and recalculation happen only when the start of day differs from the one last
        // seen. The previous value is updated, so a repeated call does nothing.
        if (currentStartOfDay != driver.getPreviousStartOfDay()) {
            driverSession.setActiveStartOfDay(currentStartOfDay);
            driver.setPreviousStartOfDay(currentStartOfDay);
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, DTDateTime.now(), 14,
                    driver.getActiveStartOfDay(),
                    String.format(mApplicationContext.getString(R.string.hos_remark_start_of_day_changed),
                            driver.getActiveStartOfDay()));
            // The updated session is cached before HOS is recalculated, so the recalculation sees
            // the new start of day.
            SessionCacheManager.getInstance().updateDriverSession(driverSession);
            HOSProcessor.getInstance().recalculateHosAsap();
        }
    }

    /**
     * Determines whether the confirm personal conveyance prompt should be displayed
     * @return true  confirm personal conveyance prompt should be displayed, false not
     */
    private boolean shouldConfirmPersonalConveyance(EngineStateChanged event){
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        boolean conveyancePromptRequired = false;
        if( driverLog != null){
            conveyancePromptRequired = driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now());
            if(conveyancePromptRequired){
                // A prompt is only considered when the engine state is 2. Any other state returns
                // false, even if a PC check is required.
                if( event.getEngineState() == 2 ){
                    //first check if the PC is actively in effect
                    IPersonalConveyanceDriverLogEntry personalConveyanceDrivingRemark = (IPersonalConveyanceDriverLogEntry) driverLog.getLastDriverLogEntryBeforeCertainTime(49,DTDateTime.now());
                    if( personalConveyanceDrivingRemark == null ){
                        //nothing to do
                        return false;
                    }

                    IEngineOnOffDataLogEntry engineIgnitionDetailEntry;

                    //search for the last form update - we require this result
                    engineIgnitionDetailEntry = (IEngineOnOffDataLogEntry) driverLog.getLastDriverLogEntryBeforeCertainTime(65, personalConveyanceDrivingRemark.getTimestamp());
                    if( engineIgnitionDetailEntry == null ){
                        //In this case this should not occur
                        return false;
                    }
                    //get the event code associated with the update - we need the result from this query
                    int lastEventcode = engineIgnitionDetailEntry.getEldAttributes().getEventCode();

                    // If the engine on/off entry before the PC remark has event code 1 or 2, the
                    // driver is prompted right away.
                    if ((lastEventcode == 1)||
                        (lastEventcode == 2)){
                        return true;
                    }
                    //we need to find events after the remark to determine if we need to prompt to set PC
                    List<IDriverLogEntry> newerUpdatesAfterPersonalConveyanceUpdate = driverLog.getDriverLogEntriesAfterCertainTime(65, personalConveyanceDrivingRemark.getTimestamp());
                    //if the list exceeds a single element we need to prompt the user to select a PC status
                    if( newerUpdatesAfterPersonalConveyanceUpdate.size() > 1 ){
                        return true;
                    } else if ( newerUpdatesAfterPersonalConveyanceUpdate.size() == 1 ){
                        //check the event code of the single update
                        engineIgnitionDetailEntry = (IEngineOnOffDataLogEntry) newerUpdatesAfterPersonalConveyanceUpdate.get(0);
                        lastEventcode = engineIgnitionDetailEntry.getEldAttributes().getEventCode();
                        if( (lastEventcode == 3)||
                            (lastEventcode == 4)){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determine if user should be prompted to set remain in yardmove.
     * @param event engine state changed event
     * @return true if user should be prompted, false otherwise
     */
    private boolean shouldShowRemainInYardMovePrompt(EngineStateChanged event) {
        // get driver session
        LoginApplication loginApplication = LoginApplication.getInstance();
        // The session is used without a null check, so getDriverSession(true) must return one
        // here.
        DriverSession driverSession = loginApplication.getDriverSession(true);
        IDriverLog driverLog = mDriverLogManager.getLog(driverSession.getDriverId());
        Driver driver = driverSession.getDriver();

        if ((driverLog == null) || (driver == null)) {
            return false;
        }

        // check local yardmove DB entries if latest yardmove were terminated
        boolean isOnYardMove = driverLog.checkLatestYardMoveStatus(DTDateTime.now());
        if (!isOnYardMove) {
            return false;
        }

        // on yard move - check if any event requires showing the remain in yard move prompt
        boolean isEldVehicle = VehicleApplication.getLinkedObc().isEldVehicle();
        boolean isOz = driverLog.isLastOperatingZoneCanadian();
        boolean lastOzIsCanadaAndUsEld = isEldVehicle && isOz;
        // When the last operating zone is Canadian on an ELD vehicle, engine state 2 prompts.
        // Otherwise a prompt needs a non-Canadian zone, power-cycle termination and engine state
        // 1.
        if (lastOzIsCanadaAndUsEld && (event.getEngineState() == 2)) {
            return true;
        }

        boolean terminateByPower = driver.isYardMoveTerminatedByPowerCycle();
        return !isOz && terminateByPower && (event.getEngineState() == 1);
    }

    /*********************************************
     /********Getters and Setters *****************
     /*********************************************/

    /**
     * True if waiting for the driver to confirm personal conveyance
     */
    boolean isAwaitingPcConfirmation() {
        return mIsAwaitingPcConfirmation;
    }

    /**
     * Sets whether a personal conveyance confirmation by the driver is awaited.
     * @param isPcConfirmation True if a personal conveyance confirmation is awaited. Otherwise
     * false
     */
    public void isAwaitingPcConfirmation(boolean isPcConfirmation){
        mIsAwaitingPcConfirmation = isPcConfirmation;
    }

    /**
     * @return returns the awaiting PC confirmation prompt string
     */
    private String getAwaitingPcConfirmationPromptString(){
        return mAwaitingPcConfirmationPromptString;
    }

    /**
     * Logs a confirmed operating zone change for the driver or the co-driver and processes the related rule change.
     * @param ozChangeRecord the operating zone change record of a manual change
     */
    public void processOperatingZoneChangeConfirmation(OperatingZoneChangeRecord ozChangeRecord, int lastOperatingZone,
                                                       String location,boolean isManualChangeRequested,
                                                       boolean shouldLogEvent, boolean shouldSendRuleEvent){

        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
        DTDateTime timeNow = DTDateTime.now();

        // The driver log is required for both manual and automatic changes; without it nothing is
        // recorded.
        if(driverLog == null){
            return;
        }

        // If there is no validated AVL fix, the coordinates stay at 0,0.
        float longitude = 0;
        float latitude = 0;
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        if(avlData != null){
            longitude = avlData.getLongitude();
            latitude = avlData.getLatitude();
        }

        if(isManualChangeRequested){
            //the last rule id of the driver's or the co-driver's log
            final int lastRuleId = ((!shouldLogEvent) && (coDriverLog != null)) ? coDriverLog.getLastHosRuleId() : driverLog.getLastHosRuleId();
            if (ozChangeRecord == null){
                Logger.get().e(LOG_TAG, "processOperatingZoneChangeConfirmation(): Manual OZ change, but null OZ change record!");
                return;
            }
            OperatingZone currentOperatingZone = ozChangeRecord.getCurrentOperatingZone();
            OperatingZone previousOperatingZone = ozChangeRecord.getPreviousOperatingZone();
            // shouldLogEvent selects the target: true writes to the driver log, false writes to
            // the co-driver log when one exists.
            if (shouldLogEvent) {
                //indicate that the driver OZ was changed manually
                mDriverOzManuallyChanged = true;
                Logger.get().w(LOG_TAG, String.format(Locale.US, "processOperatingZoneChangeConfirmation(): Driver - OZ change Event MANUAL log. " +
                        "From OZ [%s] to OZ [%s]", previousOperatingZone.name(), currentOperatingZone.name()));
                // Persist the manual operating zone as a driver log entry.
                mDriverLogUtils.createOperatingZoneChangeDriverLogEntry(driverLog,location,timeNow,currentOperatingZone,
                        ozChangeRecord.getAvlData(),timeNow,longitude,latitude,isManualChangeRequested);
                if (shouldSendRuleEvent) {
                    processRuleChange(previousOperatingZone,currentOperatingZone,driverLog,timeNow,lastRuleId,
                            lastOperatingZone,false);
                }
            }
            if(!shouldLogEvent && (coDriverLog != null)){
                //indicate that the codriver OZ was changed manually
                mCoDriverOzManuallyChanged = true;
                Logger.get().w(LOG_TAG, String.format(Locale.US, "processOperatingZoneChangeConfirmation(): Co-driver - OZ change Event MANUAL log. " +
                        "From OZ [%s] to OZ [%s]", previousOperatingZone.name(), currentOperatingZone.name()));
                mDriverLogUtils.createOperatingZoneChangeDriverLogEntry(coDriverLog, location, timeNow, currentOperatingZone, ozChangeRecord.getAvlData(),timeNow,longitude,latitude,isManualChangeRequested);
                if (shouldSendRuleEvent) {
                    processRuleChange(previousOperatingZone,currentOperatingZone,coDriverLog,timeNow,lastRuleId,
                            lastOperatingZone,false);
                }
            }

        } else {
            // if !isManualChangeRequested, pop the next operating zone change record from the queue
            if (shouldLogEvent) {
                // An automatic change takes the oldest queued record for the driver. The posted
                // flag is cleared even when the queue is empty, so a new event can be posted.
                ozChangeRecord = mOperatingZoneChangeDeque.poll();
                //indicate that a driver OZ event has not been posted
                mHasAlreadyPostedOZEventDriver = false;
            } else {
                // Same as for the driver, using the co-driver deque and flag.
                ozChangeRecord = mOperatingZoneChangeDequeCoDriver.poll();
                //indicate that a Codriver OZ event has not been posted
                mHasAlreadyPostedOZEventCoDriver = false;
            }
            // An empty deque means there is nothing to confirm, so nothing is logged.
            if (ozChangeRecord == null) {
               return;
            }
            //the last rule id of the driver's or the co-driver's log
            int lastRuleId = ((!shouldLogEvent) && (coDriverLog != null)) ? coDriverLog.getLastHosRuleId() : driverLog.getLastHosRuleId();
            // getAvlData() is dereferenced without a null check, so an automatic record must
            // always carry AVL data.
            DTDateTime locationTimestamp = ozChangeRecord.getAvlData().getDateTime();
            OperatingZone currentOperatingZone = ozChangeRecord.getCurrentOperatingZone();
            OperatingZone previousOperatingZone = ozChangeRecord.getPreviousOperatingZone();
            if (!isSpecifiedDriverEldExempt(true)) {
                if (shouldLogEvent) {
                    Logger.get().w(LOG_TAG, String.format(Locale.US, "processOperatingZoneChangeConfirmation(): Driver - OZ change Event AUTO log. " +
                            "From OZ [%s] to OZ [%s]", previousOperatingZone.name(), currentOperatingZone.name()));
                    // if operating zone change was not initiated by the driver,
                    // set it as an automatic transition
                    mDriverLogUtils.createOperatingZoneChangeDriverLogEntry(driverLog, location, ozChangeRecord.getTimestamp(), currentOperatingZone,
                            ozChangeRecord.getAvlData(), timeNow, longitude, latitude,isManualChangeRequested);
                    if (shouldSendRuleEvent) {
                        processRuleChange(previousOperatingZone, currentOperatingZone, driverLog, timeNow, lastRuleId,
                                lastOperatingZone, false);
                    }
                }
            }

            // The co-driver path needs a co-login. processRuleChange is still called when
            // coDriverLog is null, as long as shouldSendRuleEvent is set.
            if (LoginApplication.getInstance().isCoLogin() && !shouldLogEvent) {
                if ((coDriverLog != null) && !isSpecifiedDriverEldExempt(false)) {
                    Logger.get().w(LOG_TAG, String.format(Locale.US, "processOperatingZoneChangeConfirmation(): Co-driver - OZ change Event AUTO log. " +
                            "From OZ [%s] to OZ [%s]", previousOperatingZone.name(), currentOperatingZone.name()));
                    mDriverLogUtils.createOperatingZoneChangeDriverLogEntry(coDriverLog, location, ozChangeRecord.getTimestamp(), currentOperatingZone,
                            ozChangeRecord.getAvlData(), timeNow, longitude, latitude,isManualChangeRequested);
                }
                if (shouldSendRuleEvent) {
                    processRuleChange(previousOperatingZone, currentOperatingZone, coDriverLog, timeNow, lastRuleId,
                                      lastOperatingZone, false);
                }
            }
        }
    }

    /**
     * Determine whether the rule change requires a cycle change
     * @param newOperatingZone the new intended operating zone to check change for
     * @param benchMarkRule the new rule that been determined in the context of the OZ
     *@param previousRule the previous rule that been determined for the log
     * @return true if a cycle change is required
     */
    private boolean checkForCycleChange(OperatingZone newOperatingZone,IHosRule benchMarkRule,IHosRule previousRule){

        boolean changeRequired = false;
        //Only compare when both rules are known
        if (benchMarkRule != null && previousRule != null) {
                // A cycle change is needed only when the long on-duty time frames differ and the
                // new zone is Canadian. If either rule is unknown, the result is false.
                if( ( benchMarkRule.getLongOnDutyTimeFrame() != previousRule.getLongOnDutyTimeFrame()) && OperatingZoneUtils.isOperatingZoneCanadian(newOperatingZone.getValue())){
                    changeRequired =true;
                }
            Logger.get().e(LOG_TAG, "checkForCycleChange(): previous rule cycle is: " + previousRule.getCanadianCycleNo() + " new rule cycle is: " + benchMarkRule.getCanadianCycleNo() + " New Operating Zone:" + newOperatingZone.getValue()  + " will change:" + changeRequired);
        }
        return changeRequired;
    }

    /**
     * Processes the cycle change prompt acceptance for the driver or the co-driver
     * and recalculates HOS
     * @param mNewRuleForOZ the rule chosen from the prompt
     * @param timeNow the time of the change
     * @param location the location where the transition takes place
     * @param isDriver true for the driver, false for the co-driver
     */
    public void applyCycleChange(IHosRule mNewRuleForOZ, DTDateTime timeNow,String location, boolean isDriver){

        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

        // The rule must not be null, because its id is read before any log is checked.
        int mNewRuleId = mNewRuleForOZ.getRuleId();
        int newCycle = mNewRuleForOZ.getCanadianCycleNo();
        // Only the selected driver's log gets the entry. The co-driver also needs a co-login, and
        // a missing log is skipped with no error.
        if( ( driverLog != null ) && isDriver ){
            mDriverLogUtils.createCycleChangeDriverLogEntry(driverLog,timeNow, mNewRuleId, location);
            Logger.get().d(LOG_TAG, String.format(Locale.US,"applyCycleChange(): Driver Hos cycle change to new cycle %1$d", newCycle));
            HOSProcessor.getInstance().recalculateHosAsap(); 
        }
        if( ( LoginApplication.getInstance().isCoLogin() && ( ( !isDriver ) && ( coDriverLog != null ) ) ) ){
            mDriverLogUtils.createCycleChangeDriverLogEntry(coDriverLog,timeNow, mNewRuleId, location);
            Logger.get().d(LOG_TAG, String.format(Locale.US,"applyCycleChange(): Co-Driver Hos cycle change to new cycle %1$d", newCycle));
            HOSProcessor.getInstance().recalculateHosAsap(); 
        }
    }

    /**
     * Sets the awaiting PC confirmation prompt string.
     * @param text The prompt text.
     */
    public void setAwaitingPcConfirmationPromptString(String text){
        mAwaitingPcConfirmationPromptString = text;
    }

    /**
     * Starts an activity to complete an API command and waits for the activity to complete.
     * The activity must notify when it finishes.
     * @param startApiScreenIntent The intent to start the screen to complete the API command.
     */
    private void startApiScreenAndWaitToComplete(final Intent startApiScreenIntent)    {
        // The monitor is held from registration until wait() releases it, so the receiver cannot
        // set the flag and notify in the gap between the flag check and the wait.
        synchronized (mApiActivitySyncObject) {
            // We will receive a broadcast when API activity is completed. Set up to receive local broadcasts.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mApplicationContext);
            IntentFilter intentFilter = new IntentFilter("HOSApplication.ACTION_API_COMPLETED");
            try {
                // The receiver is registered before the start broadcast is sent, so a completion
                // that arrives quickly is not missed; it is always unregistered in the finally
                // block.
                localBroadcastManager.registerReceiver(mApiActivityReceiver, intentFilter);

                // A completion flag left over from an earlier run would make the wait below be
                // skipped, so it is cleared before the screen is launched.
                if (mApiActivityCompleted) {
                    Logger.get().d(LOG_TAG, "startApiInspectionScreenAndWaitToComplete(): Invalid state. Inspection already marked as completed. Resetting flag");
                    mApiActivityCompleted = false;
                }

                // launch the API screen
                Logger.get().d(LOG_TAG, "startApiScreenAndWaitToComplete(): Starting new activity");

                // Start activity via a broadcast that the top-most activity will handle.
                localBroadcastManager.sendBroadcast(startApiScreenIntent);
                // Bring App to the front.
                mAppViewHandler.bringApplicationToFront();

                // Wait for the activity to complete
                if (!mApiActivityCompleted) {
                    Logger.get().d(LOG_TAG, "startApiScreenAndWaitToComplete(): Waiting for activity to complete");
                    try {
                        // wait() is not in a loop, so a spurious wakeup or an interrupt returns
                        // before the activity finishes; the finally block still resets the flag
                        // and unregisters the receiver.
                        mApiActivitySyncObject.wait();
                    } catch (InterruptedException e) {
                        Logger.get().e(LOG_TAG, "startApiScreenAndWaitToComplete(): Waiting for activity interrupted", e);
                    }
                }
                Logger.get().d(LOG_TAG, "startApiInspectionScreenAndWaitToComplete(): activity completed");
            } finally {
                // Cleanup before leaving method.
                mApiActivityCompleted = false;
                localBroadcastManager.unregisterReceiver(mApiActivityReceiver);
            }
        }
    }

    /**
     * Returns true if the specified duty status has not been applied to a log for the specified driver since the log's start of day.
     *
     * @param isDriver True if getting driver's log. False if co-driver should be used.
     * @param poweredOnTime The power on date time to be compared against the log's logged duty status times
     * @param requestedtDutyStatus the duty status to be checked
     * @return Returns true if the specified duty status has not been applied to the log. Otherwise false.
     */
    public boolean isFirstDutyStatusOfDay(boolean isDriver, DTDateTime poweredOnTime, int requestedtDutyStatus) {
        IDriverLog driverLog = mDriverLogManager.getDriverLog(isDriver);
        if (driverLog == null) {
            return false;
        }

        int startOfDayHour = driverLog.getDayStartHour();
        // Start of day is found in local time at the log's day start hour, then converted back.
        // Example: with start hour 6 and a local power-on at 03:00, it falls to 06:00 of the
        // previous day.
        DTDateTime startOfDay = DTUtils.fromLocal(DTUtils.toLocal(poweredOnTime).getDayStart(startOfDayHour));

        // The check includes both ends, so a status applied exactly at power-on counts as already
        // applied.
        return !driverLog.isDutyStatusChangedBetweenTimesInclusive(requestedtDutyStatus,startOfDay,poweredOnTime);
    }

    /**
     * add carrier change inbox notification
     * @param carrierId carrier ID
     * @param changeTimestamp carrier change timestamp
     * @param driverId driver ID
     */
    private void sendInboxNotification(String carrierId, DTDateTime changeTimestamp, String driverId){
        // All failures are logged and swallowed, so a notification error never reaches the caller.
        try {
            String title = mApplicationContext.getString(R.string.carrier_change);
            String text = getCarrierChangeNotificationText(mApplicationContext, carrierId, changeTimestamp);
            Notification notification;
            notification = NotificationFactory.create(2,
                17891361,
                title,
                text,
                title,
                null);
            ApplicationManager.getInstance().sendNotification(notification);
            Logger.get().i(LOG_TAG, "Saved carrier assignment inbox notification for driver " + driverId);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "Error sending carrier assignment inbox notification for driver " + driverId, e);
        }
    }

    /**
     * Returns the carrier change notification text for an inbox notification.
     * @param applicationContext application context
     * @param carrierId carrier ID
     * @param changeTimeGMT carrier change timestamp
     * @return the carrier change notification text for an inbox notification
     */
    public static String getCarrierChangeNotificationText(Context applicationContext, String carrierId, DTDateTime changeTimeGMT) {
        // The time is shown in local time, converted from the given GMT timestamp.
        String timestamp = DTUtils.toLocal(changeTimeGMT).toString("MM/dd/yyyy hh:mm ap");
        Object[] timestampFormatArgs = {timestamp};
        String carrierName = CarrierDatabaseHelper.getInstance().getCarrierName(carrierId);
        Object[] carrierNameFormatArgs = {carrierName};
        String carrierChange = applicationContext.getString(R.string.notify_carrier_change, carrierNameFormatArgs);
        String title = applicationContext.getString(R.string.carrier_change);

        // trim() removes the trailing whitespace left when a resource string is empty.
        return (new StringBuilder())
                .append(title).append("\n\n")
                .append(carrierChange).append("\n\n")
                .append(applicationContext.getString(R.string.hos_carrier_change_date_time, timestampFormatArgs))
                .toString()
                .trim();
    }
}
