package com.pelrarel.ignition.application.hos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.dorderix.busevents.contract.application.ShippingInfoNeeded;
import com.dorderix.busevents.contract.application.SpecialDrivingConditionActionRequired;
import com.dorderix.busevents.contract.obc.EngineStateChangeReceived;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.obc.contract.entry.EngineStateChangeObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.hos.util.ShippingUtils;
import com.pelrarel.ignition.application.hos.view.UpdateRetainShippingInfoActivity;
import com.pelrarel.ignition.application.hos.worker.HOSTreatBreakOnMonitor;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.application.view.PowerCyclePCConfirmActivity;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.ipcevent.LoginEventData;
import com.pelrarel.ignition.common.ipcevent.LogoutEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * HOS application that reacts to login, logout and engine events, and drives shipping-info
 * prompts, paper log mode handling, treat-break-on monitoring and the end of special driving
 * conditions.
 */
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler {
    private static final String LOG_TAG;
    public enum HosViewMode {
        NORMAL,
        DISCONNECTED,
        DISCONNECTED_CONFIRMED,
        DISCONNECTED_BT_ELD
    }

    private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
    private boolean mIsEndYardMovePromptShowing;
    private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);


    private boolean mIsYmToDriveAfterPowerDownSpeedThresholdRequired = false;

    private HosViewMode mCurrentViewMode = HosViewMode.NORMAL;
    private SpecialDrivingCondition mPendingSpecialDrivingCondition;
    private volatile boolean mDriverOzManuallyChanged = false;
    private volatile boolean mCoDriverOzManuallyChanged = false;
    private static final ConcurrentLinkedDeque<OperatingZoneChangeRecord> mOperatingZoneChangeDeque;
    private static final ConcurrentLinkedDeque<OperatingZoneChangeRecord> mOperatingZoneChangeDequeCoDriver;
    private final Config mConfig = Config.getInstance();
    private final SettingModule mSettingModule = mConfig.getSettingModule();
    private final Fleet mFleet = Fleet.getInstance();



    private void onDriverLogin(EventData eventData) {
        if (eventData == null) {
            return;
        }

        IRemarkDriverLogEntry remark;
        boolean primaryDriver = ((LoginEventData)eventData).isPrimaryDriver();
        IDriverLog log = mDriverLogManager.getDriverLog(primaryDriver);
        if (log != null) {
            remark = log.getLastNotAcceptedPLMRemark(DTDateTime.now());

        } else {
            remark = null;
        }

        if (remark != null) {
            // Subtype 100 ends paper log mode on login, and subtype 101 sends an incomplete alert.
            // Any other subtype does nothing.
            switch (remark.getRemarkSubType()) {
                case 100:
                    endPaperLogMode(primaryDriver, true);
                    break;
                case 101:
                    sendPlmIncompleteAlert();
                    break;
            }
        }
    }

    private void onDriverLogout(EventData eventData) {
        if (eventData == null) {
            return;
        }

        boolean primaryDriver = ((LogoutEventData)eventData).isPrimaryDriver();
        // Logout always ends paper log mode without the flag used on login. It also clears that
        // driver's manual operating zone change flag.
        endPaperLogMode(primaryDriver, false);
        if (primaryDriver) {
            mDriverOzManuallyChanged = false;
        } else {
            mCoDriverOzManuallyChanged = false;
        }
    }

    /**
     * Process the shipping information check rule
     */
    void performShippingInfoCheck() {
        // Without a network the check is skipped entirely, so no event is posted and no screen is
        // shown.
        if (!SystemState.isNetworkAvailable()) {
            return;
        }

        // Don't bring up shipping info screen if routes exist
        TripApplication tripApp = (TripApplication) ApplicationManager.getInstance().getApplicationById(69649);
        boolean hasRoutes = (tripApp != null) ? tripApp.haveAcceptedRoutes() : false;

        // The event is always posted when the list is empty and there are no accepted routes. The
        // shipping screen opens only when the integration is disabled.
        if (!ShippingList.getInstance().hasShippingInfoRecords() && !hasRoutes) {
            mPubSub.post(new ShippingInfoNeeded());
            if (!IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
                mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
                    @Override
                    public void execute(IBaseContract.View view) {
                        Context context = view.getContext();
                        context.startActivity(ShippingUtils.getShippingActivityIntent(context, false, true));
                    }
                });
            }
        }
    }

    /**
     * Prompt to update the retained shipping info when the driver goes on duty for the first time
     * of the day or trailers are attached.
     */
    void checkAndUpdateShippingInfo(final IDriverLog driverLog, DTDateTime logDateTime, int logDutyStatus) {
        if (driverLog == null) return;

        // Only duty status 3 (on duty, as the treat-break-on code also uses) triggers the prompt.
        if (logDutyStatus == 3) {
            DTDateTime now = DTDateTime.now();

            // Stop if any type 42 entry already exists between the start of today's log day and
            // now. The day start comes from the log's day start hour, converted to local time and
            // back.
            if (driverLog.getDriverLogEntriesBetweenTimesInclusive(42,
                    DTUtils.fromLocal(DTUtils.toLocal(now).getDayStart(driverLog.getDayStartHour())), now).size() > 0) return;
            // The prompt needs either the first on-duty status of the day or at least one attached
            // trailer. It also needs retained shipping entries to exist.
            if (isFirstDutyStatusOfDay(true, logDateTime, logDutyStatus) || !InspectionState.getInstance().getTrailerNameList().isEmpty()) {
                if (!driverLog.getRetainedShippingDriverLogEntries().isEmpty()) {
                    mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
                        @Override
                        public void execute(IBaseContract.View view) {
                            Context context = view.getContext();
                            context.startActivity(new Intent(context, UpdateRetainShippingInfoActivity.class));
                        }
                    });
                }
            }
        }
    }

    /**
     * Check if HOS calculation by engine on/off event is allowed.
     * This method will return false if the driver is in Paper Log Mode or
     * the drivers are disconnected from the vehicle while driving or in sleeper berth.

     * @param boPrimaryDriver True for primary driver; False for co-driver.
     * @return True if HOS engine calculation is allowed; otherwise, False
     */
    boolean isHosEngineCalculationAllowed(boolean boPrimaryDriver) {
        DriverSession drvSession = LoginApplication.getInstance().getDriverSession(boPrimaryDriver);
        PaperLogMode paperLogMode = drvSession.getPaperLogMode();
        if ((paperLogMode != null) && paperLogMode.isInPaperLogMode()) {
            return false;
        }

        // When the view is not NORMAL (vehicle disconnected), calculation is allowed only if a log
        // exists and the current status is neither drive nor sleeper berth. A missing log blocks
        // it.
        if (mCurrentViewMode != HosViewMode.NORMAL) {
            IDriverLog log = mDriverLogManager.getLog(drvSession.getDriverId());
            return (log != null) && !DutyStatus.isDriveOrSleeperBerth(log.getCurrentDutyStatus());
        }

        return true;
    }

    /**
     * Get the Time when engine stops HOS calculation.
     *
     * @param boPrimaryDriver True for primary driver; False for co-driver.
     * @return The Time when engine stops HOS calculation.
     * Return NULL if engine DO NOT stop HOS calculation.
     */
    public DTDateTime getHosEngineStopCalculationTime(boolean boPrimaryDriver) {
        if (isHosEngineCalculationAllowed(boPrimaryDriver)) {
            // If HOS Engine calculation is allowed, return NULL
            return null;
        }

        DTDateTime stopTime = null;
        DTDateTime curTime;
        boolean boInPaperLogMode;
        DriverSession drvSession = LoginApplication.getInstance().getDriverSession(boPrimaryDriver);
        IDriverLog driverLog = mDriverLogManager.getDriverLog(boPrimaryDriver);
        PaperLogMode paperLogMode = drvSession.getPaperLogMode();

        boInPaperLogMode = ((paperLogMode != null) && paperLogMode.isInPaperLogMode());
        curTime = DTDateTime.now();
        if (boInPaperLogMode) {
            // Get Time when driver starts PLM
            IRemarkDriverLogEntry entry = (driverLog != null) ? driverLog.getLastPaperLogRemark(curTime) : null;
            stopTime = (entry == null) ? curTime : entry.getTimestamp();
        }

        HOSApplication hos = HOSApplication.getInstance();
        DTDateTime btDisconnectTime = hos.getVehicleLostConnectionTime();
        if (btDisconnectTime != null) {
            // BT Recovery Time in Seconds
            int nRecoveryTime = mConfig.getHosModule(drvSession.getDriverId()).getBtRecoveryTime();
            // The recovery window starts this many seconds after the disconnect. For example, a
            // disconnect at 10:00:00 with a recovery time of 300 gives a recovery begin of
            // 10:05:00.
            DTDateTime recoveryBegin = btDisconnectTime.getDateOffsetBySeconds(nRecoveryTime);
            // The duty status is read at the recovery begin, not now. The stop time only applies
            // if the driver was driving or in sleeper berth when the recovery window ran out.
            if ((driverLog != null) && DutyStatus.isDriveOrSleeperBerth(driverLog.getDutyStatus(recoveryBegin))) {
                // A null stop time means paper log mode is not active, so the BT recovery time
                // becomes the stop time. Otherwise the earlier of the two times wins, so
                // calculation stops at whichever point it first became invalid.
                if ((stopTime == null) || (!recoveryBegin.isGreater(stopTime))) {
                    // Set the BT Recovery Time as Stop Time if
                    // 1. HOS Calculation is not stopped (i.e. NOT in PLM Mode), or
                    // 2. It is not later than the stop time otherwise.
                    stopTime = recoveryBegin;
                }
            }
        }

        return stopTime;
    }

    public boolean isNeedActivateTreatBreakOn() {
        return getTreatBreakOnState() == 1;
    }

    public ConcurrentLinkedDeque<OperatingZoneChangeRecord> getPrimaryDriverOperatingZoneDeque() {
        return mOperatingZoneChangeDeque;
    }

    public ConcurrentLinkedDeque<OperatingZoneChangeRecord> getCoDriverOperatingZoneDeque() {
        return mOperatingZoneChangeDequeCoDriver;
    }

    /**
     * @return 1 if the driver is on duty under a rule that allows breaks on duty,
     * 2 if treat break on does not apply, 3 if it applies but the driver is not on duty
     */
    private int getTreatBreakOnState() {
        IDriverLog log = mDriverLogManager.getDriverLog();
        if (log == null) {
            return 2;
        }

        int ruleId = log.getLastHosRuleId();
        IHosRule rule = mConfig.getHosRules().getRule(ruleId);
        if ((rule == null) || !rule.isAllowBreakOnDuty() || rule.isCountOnlyDriveTowardsTimeBeforeBreak()) {
            return 2;
        }

        LoginApplication loginApp = LoginApplication.getInstance();
        if (loginApp.isCoLogin())
            return 2;

        IDutyStatusDriverLogEntry dutyEntry = log.getCurrentDutyStatusDriverLogEntry();
        if ((dutyEntry != null) && (dutyEntry.getDutyStatus() == 3)) {
            return 1;
        }
        return 3;
    }

    public void detectTreatBreakOnMonitor() {
        if (isNeedActivateTreatBreakOn()) {
            // A new monitor is created and registered each time this runs while the state is 1.
            // The previous monitor reference is replaced, not unregistered, here.
            mHosTreatBreakOnMonitor = new HOSTreatBreakOnMonitor();
            PeriodicTaskManager.getInstance().registerTask(mHosTreatBreakOnMonitor);
        }
    }

    boolean isAvailableTreatBreakOn() {
        return (getTreatBreakOnOptionState() == 0);
    }

    /**
     * Get proper Treat Break on state.
     * @return 0 if the driver has been on duty for at least 30 minutes,
     * 4 if for less than that, otherwise the state from getTreatBreakOnState()
     */
    int getTreatBreakOnOptionState() {
        int flag = getTreatBreakOnState();
        if (flag == 1) {
            // getTreatBreakOnStartTime() is called twice, so the log could change between the null
            // check and the use.
            DTDateTime startTime = (getTreatBreakOnStartTime() != null) ? getTreatBreakOnStartTime() : DTDateTime.now();
            long diff = DTDateTime.now().getDiffInSeconds(startTime);
            // Under 1800 seconds (30 minutes) on duty gives state 4, otherwise 0. A null start
            // time falls back to now, so the difference is 0 and the state is 4.
            flag = (diff < 1800) ? 4 : 0;
        }

        return flag;
    }

    /**
     * Get time of last On-Duty status driver log entry for treat breaking on
     * @return DTDateTime, NULL otherwise
     */
    public DTDateTime getTreatBreakOnStartTime() {
        IDriverLog log = mDriverLogManager.getDriverLog();
        IDutyStatusDriverLogEntry dutyEntry = ((log != null) ? log.getCurrentDutyStatusDriverLogEntry() : null);
        if (dutyEntry == null) {
            return null;
        }

        DTDateTime lastOnDutyTime = dutyEntry.getTimestamp();
        // A later co-driver entry with type flag 2 moves the on-duty start forward. The later of
        // the two timestamps is kept, so a co-driver change restarts the 30-minute count.
        ICoDriverDriverLogEntry coEntry = (ICoDriverDriverLogEntry) log.getLastDriverLogEntry(43, DTDateTime.now());
        if (coEntry != null && coEntry.getTypeFlag() == 2) {
            DTDateTime coTime = coEntry.getTimestamp();
            if (coTime != null && lastOnDutyTime != null && coTime.isGreater(lastOnDutyTime)) {
                lastOnDutyTime = coEntry.getTimestamp();
            }
        }

        return lastOnDutyTime;
    }

    /**
     * Create engine on/off Driver Log Entry.
     */
    private void createEngineOnOffEvent(EngineStateChangeReceived message) {
        if (message == null) {
            return;
        }

        EngineStateChangeObcEntry engineEntry = message.getEngineStateChangeObcEntry();
        int nEngineStateFlag = engineEntry.getCurrentEngineState();
        // 0: unknown engine state
        if (nEngineStateFlag == 0) {
            return;
        }

        IDriverLog primaryDriverLog = mDriverLogManager.getDriverLog();
        // Get the vehicle info first
        String serialNo = mFleet.getTractorName(engineEntry.getSerialNumber());
        // A tractor name from the fleet list is used when there is one. Otherwise the linked OBC's
        // vehicle name is used.
        String vehicleName = StringUtils.hasContent(serialNo) ? serialNo : VehicleApplication.getLinkedObc().getVehicleName();
        String obcDriverId = message.getDriverId();
        DTDateTime dateMobile = engineEntry.getDateTime();
        // 1: engine on event, 3: engine off event
        int eventType = 1;
        boolean isCfdl = mSettingModule.isFixedDisplay();
        Logger.get().v(LOG_TAG, String.format(Locale.US,
                "createEngineOnOffEvent(): engineState=%1$s, vehicleId=%2$s, obcDriverId=%3$s, eventTime=%4$s, isFixedDisplay=%5$b",
                (nEngineStateFlag == 2) ? "RUNNING" : "OFF",
                vehicleName, obcDriverId, dateMobile.toUniversalString(), isCfdl));

        // Flag 2 means running; any other non-zero flag is treated as engine off. A start during
        // an active yard move sets a flag that requires a speed threshold before switching from
        // yard move to drive.
        if (nEngineStateFlag == 2) { //engine start
            if (YardMoveHandler.getInstance().isYardMoveActive()) {
                mIsYmToDriveAfterPowerDownSpeedThresholdRequired = true;
            }
        } else { //engine stop
            eventType = 3;
        }

        // Create Driver Log for Engine On/Off Event of the primary Driver
        // No need to create Driver Log when the driver has been logged out.

        if (((primaryDriverLog != null) && StringUtils.hasContent(obcDriverId) && obcDriverId.equals(primaryDriverLog.getDriverId()))
                || isCfdl)
            // Create Driver Log for Engine On/Off when it is in CFDL mode
        {
            Logger.get().v(LOG_TAG, String.format(Locale.US,
                    "createEngineOnOffEvent(): creating EngineOnOff driver log entry for the primary driver, event time=%1$s",
                    dateMobile.toUniversalString()));
            ShippingList cargoList = ShippingList.getInstance();
            final String shipping = cargoList.getLatestShippingInfo(true);
            String trailer = InspectionState.getInstance().getTrailerNameList();
            // On a fixed display the primary log may be null here; what the utility does with a
            // null log is not shown.
            mDriverLogUtils.createEngineOnOffDriverLogEntry(primaryDriverLog, dateMobile,
                    eventType, shipping, (short) 1, vehicleName, engineEntry.getSerialNumber(), trailer, engineEntry);
            IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
            if (coDriverLog != null) {
                Logger.get().v(LOG_TAG, String.format(Locale.US,
                        "createEngineOnOffEvent(): creating EngineOnOff driver log entry for the co-driver, event time=%1$s",
                        dateMobile.toUniversalString()));
                final String shipping2 = cargoList.getLatestShippingInfo(false);
                mDriverLogUtils.createEngineOnOffDriverLogEntry(coDriverLog, dateMobile,
                        eventType, shipping2, (short) 1, vehicleName, engineEntry.getSerialNumber(), trailer, engineEntry);
            }
        }

        IDriverLog currentDriverLog = mDriverLogManager.getDriverLog();
        if (currentDriverLog != null) {
            int driverDutyStatus = currentDriverLog.getDutyStatus(dateMobile);
            // The entry is only made when the engine turns off (flag 1) while the driver's status
            // at the event time is 2. It records status 2 again at the engine-off time.
            if (driverDutyStatus == 2 &&
                    nEngineStateFlag == 1) {
                HOSProcessor.getInstance().getDutyStatusHandler()
                        .changeDutyStatusEvent(currentDriverLog, 2, dateMobile, 0, false, null);
            }
        }
    }

    /**
     * @return the pendingSpecialDrivingCondition
     */
    public SpecialDrivingCondition getPendingSpecialDrivingCondition() {
        return mPendingSpecialDrivingCondition;
    }

    /**
     * @param pendingSpecialDrivingCondition the pendingSpecialDrivingCondition to set
     */
    public void setPendingSpecialDrivingCondition(SpecialDrivingCondition pendingSpecialDrivingCondition) {
        this.mPendingSpecialDrivingCondition = pendingSpecialDrivingCondition;
    }

    /**
     * Ask the driver to confirm personal conveyance, through the integration event when it is in the
     * foreground, otherwise through the confirmation screen.
     */
    private void confirmPersonalConveyance(final String message) {
        // The confirmation goes through the integration event only when the integration is enabled
        // and in the foreground. Otherwise the confirmation screen is opened on the current view.
        if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()) {
            mPubSub.post(new SpecialDrivingConditionActionRequired("personalconveyanceneedsconfirmation", message));
        } else {
            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
                @Override
                public void execute(IBaseContract.View view) {
                    Context context = view.getContext();
                    context.startActivity(PowerCyclePCConfirmActivity.getIntent(context, message));
                }
            });
        }
    }

    public void endYardMove(final String message, final boolean boBtDisconnect) {
        final IDriverLog log = mDriverLogManager.getDriverLog();
        if (log == null) {
            return;
        }

        // An empty message stops the yard move at once with no prompt. A null message would throw
        // here.
        if (message.isEmpty()) {
            YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
        } else {
            // This flag is set here and is never cleared in this class.
            mIsEndYardMovePromptShowing = true;
            final String title = mApplicationContext.getString(R.string.hos_yard_move_name);

            if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()) {
                mPubSub.post(new SpecialDrivingConditionActionRequired("endyardmove", message));
            } else {
                mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
                    @Override
                    public void execute(IBaseContract.View view) {
                        Activity activity = view.getActivity();
                        Intent intent = new Intent(activity, ConfirmActivity.class);
                        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", title);
                        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
                        // In the Canadian operating zone or after a BT disconnect, the driver must
                        // answer the prompt, which returns request code 32783. Otherwise the yard
                        // move stops first and only an alert is shown.
                        if (log.isLastOperatingZoneCanadian() || boBtDisconnect) {
                            activity.startActivityForResult(intent, 32783);
                        } else {
                            YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
                            intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
                            activity.startActivity(intent);
                        }
                    }
                });
            }

        }
    }

    public void endSpecialDrivingCondition(final int specialDrivingCondition, final String message, final IDriverLog driverLog) {
        final String title = mApplicationContext.getString(R.string.hos_end_special_driving_condition);

        // With the integration enabled, the event is posted even if the app is in the background.
        // Unknown condition values post nothing.
        if (IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
            String specialDrivingConditionType;
            // 2: yard move, 1: personal conveyance
            switch (specialDrivingCondition) {
                case 2:
                    specialDrivingConditionType = "endyardmove";
                    break;
                case 1:
                    specialDrivingConditionType = "endpersonalconveyance";
                    break;
                default:
                    return;
            }
            mPubSub.post(new SpecialDrivingConditionActionRequired(specialDrivingConditionType, message));
        } else {
            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
                @Override
                public void execute(IBaseContract.View view) {
                    Activity activity = view.getActivity();
                    Intent intent = new Intent(activity, ConfirmActivity.class);
                    intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", title);
                    intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
                    int requestCode;
                    // Request code 5 is for yard move and 6 for personal conveyance. Any other
                    // value opens no screen.
                    switch (specialDrivingCondition) {
                        case 2:
                            requestCode = 5;
                            break;
                        case 1:
                            requestCode = 6;
                            break;
                        default:
                            return;
                    }
                    // The Canadian zone shows yes and no buttons; elsewhere an alert is shown.
                    // Both return the same request code.
                    if (driverLog.isLastOperatingZoneCanadian()) {
                        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", activity.getString(R.string.btn_yes));
                        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", activity.getString(R.string.btn_no));
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
                        activity.startActivityForResult(intent, requestCode);
                    }
                }
            });
        }
    }

    private void processNewHourObcEvent(IHosStateChangeObcEntry newHourObcEvent) {
        if (newHourObcEvent == null) {
            return;
        }

        // The hour is in local time and compared with each log's own day start hour. This means
        // the two drivers can reach their day boundary at different events.
        int hour = DTUtils.toLocal(newHourObcEvent.getDateTime()).getHour();
        IDriverLog primaryDriverLog = mDriverLogManager.getDriverLog();
        if (primaryDriverLog != null) {
            int dayStartHour = primaryDriverLog.getDayStartHour();
            boolean boHourStart = (hour == dayStartHour);
            createHourlyOdometerEntriesForDriverLog(primaryDriverLog, newHourObcEvent, boHourStart);

        }
        IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
        if (coDriverLog != null) {
            int dayStartHour = coDriverLog.getDayStartHour();
            boolean boHourStart = (hour == dayStartHour);
            createHourlyOdometerEntriesForDriverLog(coDriverLog, newHourObcEvent, boHourStart);
            // Only the co-driver gets a type 15 remark with the tractor name at day start. It
            // needs an OBC that is associated to a driver and not an ELD vehicle.
            if (boHourStart) {
                LinkedObc obc = VehicleApplication.getLinkedObc();
                if (obc.isAssociatedToDriver() && !obc.isEldVehicle()) {
                    long vehicleSerialNo = obc.getSerialNoLong();
                    Tractor tractor = mFleet.getTractor(vehicleSerialNo);
                    if (tractor != null) {
                        mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(coDriverLog, 15, tractor.getName());
                    }
                }
            }
        }
    }
}
