package com.pelrarel.ignition.application.hos;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dorderix.busevents.contract.application.AssignedCarrierChanged;
import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.busevents.contract.application.DriverLoginCompleted;
import com.dorderix.busevents.contract.application.EngineStateChanged;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.VehicleMotionStateChanged;
import com.dorderix.busevents.contract.obc.AvlDataReceived;
import com.dorderix.busevents.contract.obc.EngineStateChangeReceived;
import com.dorderix.busevents.contract.obc.HosStateChangeEntryReceived;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.geohash.util.GeofenceManager;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.util.OperatingZoneUtils;
import com.pelrarel.ignition.application.hos.view.HOSRuleActivity;
import com.pelrarel.ignition.application.hos.worker.RadiusChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.application.view.RuleSetDetailConfirmationActivity;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.routetracker.AVLQueue;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Entry point for processing AVL data for HOS.
 *
 */
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
    private static final String LOG_TAG      = HOSApplication.class.getSimpleName();
    private static final ConcurrentLinkedDeque<OperatingZoneChangeRecord> mOperatingZoneChangeDeque = new ConcurrentLinkedDeque<OperatingZoneChangeRecord>();
    private static final ConcurrentLinkedDeque<OperatingZoneChangeRecord> mOperatingZoneChangeDequeCoDriver = new ConcurrentLinkedDeque<OperatingZoneChangeRecord>();

    private EngineStateChanged mEngineStateChangedWhileCoDriverActive;
    /**
     * These flags stop the same operating zone prompt being posted again on every AVL sample;
     * while either is true neither driver is prompted.
     */
    private boolean mHasAlreadyPostedOZEventDriver = false;
    private boolean mHasAlreadyPostedOZEventCoDriver = false;
    /**
     * Set when a driver chooses a zone by hand, so a mismatch with the AVL state code is not
     * treated as a change; written from several threads, hence volatile.
     */
    private volatile boolean mDriverOzManuallyChanged = false;
    private volatile boolean mCoDriverOzManuallyChanged = false;

    private final RoadnetManifestStateReceiver mRoadnetManifestStateReceiver = new RoadnetManifestStateReceiver();
    private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);

    private IEvent<EngineStateChanged> mEngineStateChangedEvent;
    private IEvent<EngineStateChangeReceived> mEngineStateChangeReceivedEvent;
    private IEvent<HosStateChangeEntryReceived> mHosStateChangeEntryReceivedEvent;
    private IEvent<AssignedCarrierChanged> mDriverCarrierChangedEvent;
    private IEvent<ObcConnectionChanged> mObcConnectionChangedEvent;
    private IEvent<VehicleMotionStateChanged> mMotionStateChangedEvent;
    private IEvent<DriverLoginCompleted> mDriverLoginCompletedEvent;
    private IEvent<AvlDataReceived> mAvlDataReceivedEvent;
    private IEvent<AvlDataReceived> mAvlDataReceivedEventForYardMove;

    private final Handler mMainThreadHandler = mContainer.resolve(MainHandler.class);
    private ChangeDutyStatusStateMachine mChangeDutyStatusStateMachine;
    /**
     * Last HOS state reported by an OBC HOS state change entry.
     */
    private int mLastKnownMotionState;


    @Override
    public void onSetup()
    {
        // Setup runs only once; a second call returns before subscribing again, so handlers are
        // never registered twice.
        if (isSetUp())
        {
            Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
            return;
        }

        super.onSetup();

        Logger.get().v(LOG_TAG, "onSetup()");

        registerApiCommand();

        EventBus.handleBusEventSubscribe(true, BusEvent.VehicleConnectionStatusChanged, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.PaperLogModeChanged, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.DriverSwitched, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.VehicleAssociation, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.Login, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.Logout, this);

        mChangeDutyStatusStateMachine = new ChangeDutyStatusStateMachine();
        mChangeDutyStatusStateMachine.start();

        mHosStateChangeEntryReceivedEvent = new IEvent<HosStateChangeEntryReceived>()
        {
            @Override
            public void onEvent(HosStateChangeEntryReceived event)
            {
                if (null != event)
                {
                    IHosStateChangeObcEntry entry = event.getHosStateChangObcEntry();
                    // Every HOS state change entry updates the last known state, even when it is
                    // not a new hour event.
                    mLastKnownMotionState = entry.getCrrHosState();
                    // Trigger reason 32: new hour event
                    if(BaseObcEntry.hasTriggerReason(entry.getEventTrigger(), 32)){
                        processNewHourObcEvent(entry);
                    }
                }
            }
        };

        mEngineStateChangedEvent = new IEvent<EngineStateChanged>()
        {
            @Override
            public void onEvent(EngineStateChanged event)
            {
                LinkedObc obc = VehicleApplication.getLinkedObc();
                IDriverLog driverLog = mDriverLogManager.getDriverLog();
                // A previous engine state of 0 does not trigger the personal conveyance or yard
                // move power down prompts, and both also need a connected OBC.
                if (shouldConfirmPersonalConveyance(event) && obc.isConnected() && event.getPreviousEngineState() != 0)
                {
                    confirmPersonalConveyance(IgnitionApp.getStringByResId(R.string.hos_personal_conveyance_power_down_message));
                }
                else if (shouldShowRemainInYardMovePrompt(event) && obc.isConnected() && event.getPreviousEngineState() != 0)
                {
                    showPowerDownYMPrompt(driverLog);
                }
                else if (LoginApplication.getInstance().getCoDriverId().equalsIgnoreCase(driverLog.getDriverId()))
                {
                    // Remember the event received while the co-driver is active.
                    mEngineStateChangedWhileCoDriverActive = event;
                    showPowerDownYMPrompt(driverLog);
                }
            }
        };

        mEngineStateChangeReceivedEvent = new IEvent<EngineStateChangeReceived>()
        {
            @Override
            public void onEvent(EngineStateChangeReceived event)
            {
                int eventTrigger = event.getEngineStateChangeObcEntry().getEventTrigger();
                // Engine on and off events are created unless trigger 8 is set without trigger 1;
                // with both set the event is still created.
                if (!BaseObcEntry.hasTriggerReason(eventTrigger, 8)
                        || BaseObcEntry.hasTriggerReason(eventTrigger, 1))
                {
                    createEngineOnOffEvent(event);
                }
            }
        };

        mDriverCarrierChangedEvent = new IEvent<AssignedCarrierChanged>()
        {
            @Override
            public void onEvent(AssignedCarrierChanged event)
            {
                // Only changes coming from the host produce an inbox message and a toast; the
                // toast is posted to the main thread because Toast needs a looper thread.
                if (event.isFromHost())
                {
                    sendInboxNotification(event.getNewCarrierId(), event.getStartDate(), event.getDriverId());
                    final Context context = IgnitionApp.getContext();
                    final String content = context.getString(R.string.downlink_carrier_change);
                    mMainThreadHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
        };

        mObcConnectionChangedEvent = new IEvent<ObcConnectionChanged>()
        {
            @Override
            public void onEvent(ObcConnectionChanged event)
            {
                // A new OBC connection clears the manual zone choices of both drivers so the
                // current position can prompt them again.
                if (event.isObcConnected())
                {
                    // Reset manually changed OZ flags
                    mDriverOzManuallyChanged = false;
                    mCoDriverOzManuallyChanged = false;
                    detectOperatingZoneChangeForDrivers(IgnitionGlobals.getValidatedAvl());
                }
            }
        };

        mMotionStateChangedEvent = new IEvent<VehicleMotionStateChanged>()
        {
            @Override
            public void onEvent(VehicleMotionStateChanged event)
            {
                // A pending personal conveyance confirmation is shown once the vehicle stops,
                // never while it is moving.
                if (!event.isInMotion() && isAwaitingPcConfirmation())
                {
                    confirmPersonalConveyance(getAwaitingPcConfirmationPromptString());
                }
            }
        };

        mDriverLoginCompletedEvent = new IEvent<DriverLoginCompleted>()
        {
            @Override
            public void onEvent(DriverLoginCompleted event)
            {
                Driver driver = LoginApplication.getInstance().getDriverById(event.getDriverId());
                // A login event for a driver not known to the login application is ignored.
                if (null == driver)
                {
                    return;
                }
                boolean primaryDriver = driver.isPrimaryDriver();
                IDriverLog driverLog = mDriverLogManager.getDriverLog(primaryDriver);

                // Check the last known operating zone of the driver.
                if (driverLog != null)
                {
                    OperatingZone lastOperatingZone = driverLog.getLastOperatingZoneByTime(null);
                    // With no known zone, a driver with other rule sets enabled must pick a rule
                    // set from a screen that cannot be cancelled; with only US rules the US zone
                    // is set directly.
                    if (lastOperatingZone == OperatingZone.INVALID_OPERATING_ZONE)
                    {
                        if (!isOnlyUSARulesEnabled(primaryDriver))
                        {
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(mApplicationContext.getApplicationContext(), HOSRuleActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            bundle.putBoolean("com.pelrarel.ignition.HOS.isPrimaryDriver", primaryDriver);
                            bundle.putBoolean("com.pelrarel.ignition.HOS.CanNot_Cancel", true);
                            bundle.putBoolean("com.pelrarel.ignition.HOS.AllRules", true);
                            bundle.putInt("com.pelrarel.ignition.HOS.requestType", 7);

                            intent.putExtras(bundle);
                            mApplicationContext.startActivity(intent);
                        }
                        else
                        {
                            setDefaultUSOperatingZone();
                        }

                        Logger.get().i(LOG_TAG, String.format(Locale.US, "DriverLoginCompleted. Last OZ: %1$s, driverId: %2$s, primary: %3$s",
                                lastOperatingZone.getDisplayName(), driver.getId(), primaryDriver));
                    }
                    else if (lastOperatingZone != OperatingZone.USA && isOnlyUSARulesEnabled(primaryDriver))
                    {
                        AvlData avl = IgnitionGlobals.getValidatedAvl();
                        if (null != avl && avl.hasValidGps(true))
                        {
                            // Nothing to do while a valid GPS position is available
                        }
                        else
                        {
                            setDefaultUSOperatingZone();
                        }
                    }
                }

                // If connected to the vehicle
                LinkedObc obc = VehicleApplication.getLinkedObc();
                if (obc.isConnected())
                {
                    if (driver.isValidCoDriver())
                    {
                        // Only a valid co-driver with a known zone is checked against the current
                        // position at login, and only while the OBC is connected.
                        if (driverLog != null && (driverLog.getLastOperatingZoneByTime(null) != OperatingZone.INVALID_OPERATING_ZONE))
                        {
                            // Check if current location is in a different operating zone
                            detectOperatingZoneChangeForDrivers(IgnitionGlobals.getValidatedAvl());
                        }
                    }
                }
            }
        };

        // Subscribe to AVL data events
        mAvlDataReceivedEvent = new IEvent<AvlDataReceived>()
        {
            @Override
            public void onEvent(AvlDataReceived event)
            {
                if (null == event)
                    return;

                final AvlData data = event.getAvlData();
                if (null == data)
                    return;

                // Handle the operating zone change watching
                IDriverLog driverLog = mDriverLogManager.getDriverLog();
                boolean isOperatingZoneChangeNeeded = hasOperatingZoneChangedForVehicle(data);

                // Check if pre-existing OZ for stateCode and if so send to driver otherwise Ask for the proper operating zone
                final OperatingZone stateOperatingZone = OperatingZoneUtils.getOperatingZoneFromStateCode(data.getStateCode());
                // A zone change read from the vehicle's own state code wins over any manual
                // choice, so both manual flags are cleared and the drivers may be prompted again.
                if (isOperatingZoneChangeNeeded)
                {
                    mDriverOzManuallyChanged = false;
                    mCoDriverOzManuallyChanged = false;
                }
                else
                {

                    // If no change triggered from the stateCode on AVL then check if the change is needed to driver log
                    // Only track OZ changes for the driver and co-driver
                    if (null != driverLog)
                    {
                        OperatingZone lastAcmOperatingZone = driverLog.getLastOperatingZoneByTime(DTDateTime.now());
                        // Only check if there is a change not manually initiated by driver or not unknown
                        if (lastAcmOperatingZone != stateOperatingZone
                                && !mDriverOzManuallyChanged
                                && lastAcmOperatingZone != OperatingZone.INVALID_OPERATING_ZONE)
                        {
                            isOperatingZoneChangeNeeded = true;
                        }
                    }
                    IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
                    if (null != coDriverLog)
                    {
                        OperatingZone lastAcmOperatingZoneCoDriver = coDriverLog.getLastOperatingZoneByTime(DTDateTime.now());
                        // Only check if there is a change not manually initiated by driver
                        if (lastAcmOperatingZoneCoDriver != stateOperatingZone
                                && !mCoDriverOzManuallyChanged
                                && lastAcmOperatingZoneCoDriver != OperatingZone.INVALID_OPERATING_ZONE)
                        {
                            isOperatingZoneChangeNeeded = true;
                        }
                    }

                }
                if (isOperatingZoneChangeNeeded)
                {
                    detectOperatingZoneChangeForDrivers(data);
                }

                // If a change is needed and the driver has not already been prompted, prompt OZ change.
                // When integrated, the request is posted as a driver action instead.
                boolean driverIsAssociated = VehicleApplication.getLinkedObc().isAssociatedToDriver();
                // The driver prompt requires a queued zone change, motion state of at least 3, a
                // driver associated to the vehicle, a driver log, and no personal conveyance in
                // effect now; any of these missing leaves the queued record in place for a later
                // AVL sample.
                if (mOperatingZoneChangeDeque.peek() != null && data.getMotionState() >= 3 && driverIsAssociated && driverLog != null && !driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
                {
                    final OperatingZoneChangeRecord operatingZoneChangeRecord = mOperatingZoneChangeDeque.peek();
                    // A prompt already posted for either driver blocks this one, so at most one
                    // operating zone prompt is outstanding at a time; the record is only peeked,
                    // not removed, so it stays queued after the prompt.
                    if (null != operatingZoneChangeRecord && !mHasAlreadyPostedOZEventDriver && !mHasAlreadyPostedOZEventCoDriver && LoginApplication.getInstance().isPrimaryDriverActive())
                    {
                        if(IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground())
                        {
                            mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_HOS_SELECT_OPERATING_ZONE_DRIVER", 3));
                        }
                        else
                        {
                            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>()
                            {
                                @Override
                                public void execute(IBaseContract.View view)
                                {
                                    Context context = view.getContext();
                                    context.startActivity(RuleSetDetailConfirmationActivity.getOperatingZoneChangeActivityIntent(context,
                                            operatingZoneChangeRecord, operatingZoneChangeRecord.getTimestamp().getTime(), false, true, false));
                                }
                            });
                        }
                        // This set to true to  not bombard driver to prompt with same request.
                        mHasAlreadyPostedOZEventDriver = true;
                    }
                }

                Logger.get().v(LOG_TAG, String.format("AvlDataReceived mOperatingZoneChangeList CO-DRIVER size: %1$s, hasAlreadyPostedEventDRIVER: %4$s, hasAlreadyPostedEventCoDRIVER: %5$s, getMotionState: %2$s, getCurrentHosStatus: %3$s, ", mOperatingZoneChangeDequeCoDriver.size(), data.getMotionState(), data.getCurrentHosStatus(), mHasAlreadyPostedOZEventDriver, mHasAlreadyPostedOZEventCoDriver));
                if (mOperatingZoneChangeDequeCoDriver.peek() != null)
                {
                    final OperatingZoneChangeRecord operatingZoneChangeRecord = mOperatingZoneChangeDequeCoDriver.peek();
                    // The co-driver prompt only appears while the primary driver is not active,
                    // and unlike the driver prompt it does not check motion state, personal
                    // conveyance or the presence of a driver log.
                    if (null != operatingZoneChangeRecord && driverIsAssociated && !mHasAlreadyPostedOZEventCoDriver && !mHasAlreadyPostedOZEventDriver && !LoginApplication.getInstance().isPrimaryDriverActive())
                    {
                        if(IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground())
                        {
                            mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_HOS_SELECT_OPERATING_ZONE_CO_DRIVER", 3));
                        }
                        else
                        {
                            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>()
                            {
                                @Override
                                public void execute(IBaseContract.View view)
                                {
                                    Context context = view.getContext();
                                    context.startActivity(RuleSetDetailConfirmationActivity.getOperatingZoneChangeActivityIntent(context,
                                            operatingZoneChangeRecord, operatingZoneChangeRecord.getTimestamp().getTime(), false, false, false));
                                }
                            });
                        }
                        // This set to true to  not bombard driver to prompt with same request.
                        mHasAlreadyPostedOZEventCoDriver = true;
                    }
                }

                // HOS rule change processing from AVL is held back while a driver zone change is
                // still pending, so the two flows do not act on the rule set at once.
                if (mOperatingZoneChangeDeque.isEmpty())
                    processAvlForHosRuleChange(data, true);

                //
                // Queue the AVL data
                //
                AVLQueue queue = IgnitionGlobals.getAvlQueue();
                queue.setObcDeviceId(data.getObcDeviceId());
                // The sampling rate is set on every sample, before appending, so the queue always
                // uses this rate whatever was set on it earlier.
                queue.setSamplingRate(2);
                queue.appendAvl(data);
                // The last AVL is taken from the queue's last valid element rather than from this
                // sample, so an invalid sample does not replace the stored position.
                IgnitionGlobals.setLastAvlData(queue.lastValidElement());

                // Process all AVL data on the queue.
                HOSProcessor.getInstance().processAvlQueue(queue);
                RadiusChecker.getInstance().processAvl();
            }
        };

        mAvlDataReceivedEventForYardMove = new IEvent<AvlDataReceived>()
        {
            @Override
            public void onEvent(AvlDataReceived event) throws Exception
            {
                // Yard move and geofence checks use the latest validated AVL, not the sample
                // carried by the event, and are skipped when none exists.
                AvlData data = IgnitionGlobals.getValidatedAvl();
                if (null != data)
                {
                    detectYardMoveSpeedTermination(data);
                    GeofenceManager.getInstance().handleVehicleMovement(data);
                }
            }
        };

        // All pub/sub subscriptions are made from one runnable on the main thread, after every
        // handler field above is assigned, so no subscription sees a null handler; events arrive
        // on background threads.
        mMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mPubSub.subscribe(mEngineStateChangedEvent, Mode.Background);
                mPubSub.subscribe(mHosStateChangeEntryReceivedEvent, Mode.Background);
                mPubSub.subscribe(mEngineStateChangeReceivedEvent, Mode.Background);
                mPubSub.subscribe(mObcConnectionChangedEvent, Mode.Background);
                mPubSub.subscribe(mMotionStateChangedEvent, Mode.Background);
                mPubSub.subscribe(mAvlDataReceivedEvent, Mode.Background);
                mPubSub.subscribe(mAvlDataReceivedEventForYardMove, Mode.Background);
                mPubSub.subscribe(mDriverLoginCompletedEvent, Mode.Background);
                mPubSub.subscribe(mDriverCarrierChangedEvent, Mode.Background);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.roadnet.mobile.amx.RouteLoaded");
        filter.addAction("com.roadnet.mobile.amx.ManifestStateChanged");
        // From Android 14 a runtime receiver must declare whether it is exported; the Roadnet
        // broadcasts come from another app, so the receiver is registered as exported there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            mApplicationContext.registerReceiver(mRoadnetManifestStateReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            mApplicationContext.registerReceiver(mRoadnetManifestStateReceiver, filter);
        }

        // The set-up flag is set only after every subscription and the receiver registration have
        // been made.
        setIsSetUp(true);
    }

    private boolean hasOperatingZoneChangedForVehicle(AvlData data)
    {
        AvlData geoAvlData = IgnitionGlobals.getValidatedAvl(); // Use the latest valid AVL for geo data
        // 0xFF is passed when no validated AVL with a valid GPS fix exists, so the check then runs
        // without a geo state code.
        return OperatingZoneUtils.detectOperatingZoneChange(data, geoAvlData != null && geoAvlData.hasValidGps(true) ? geoAvlData.getStateCode() : 0xFF) != null;
    }

    void detectOperatingZoneChangeForDrivers(AvlData avl)
    {
        // Without a valid GPS fix nothing is detected for either driver, since the zone cannot be
        // derived from the position.
        if (null != avl && avl.hasValidGps(true))
        {
            detectOperatingZoneChangeForDriver(avl, true);
            // The co-driver is only checked during a co-login; the primary driver is always
            // checked first.
            if (LoginApplication.getInstance().isCoLogin())
            {
                detectOperatingZoneChangeForDriver(avl, false);
            }
        }
    }

}
