package com.pelrarel.ignition.application.hos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.dorderix.busevents.contract.application.AssignedCarrierChanged;
import com.dorderix.busevents.contract.application.DriverLoginCompleted;
import com.dorderix.busevents.contract.application.EngineStateChanged;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.VehicleMotionStateChanged;
import com.dorderix.busevents.contract.obc.AvlDataReceived;
import com.dorderix.busevents.contract.obc.EngineStateChangeReceived;
import com.dorderix.busevents.contract.obc.HosStateChangeEntryReceived;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.thread.MainHandler;
import com.dorderix.vehicle.contract.IEngineState;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.view.ChangeDutyStatusWithAdjustmentActivity;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import androidx.core.content.ContextCompat;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.HOSViolations;
import com.pelrarel.ignition.application.hos.util.ShippingUtils;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.util.DriverHistoryUtils;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.SessionCacheManager;
import java.util.Locale;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.hos.contract.logview.ILogViewDataGenerator;
import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.utility.Tuple;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.worker.LowOnDutyTimeChecker;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;
import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.pubsub.contract.Mode;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.geohash.util.GeofenceManager;
import com.pelrarel.ignition.application.hos.util.OperatingZoneUtils;
import com.pelrarel.ignition.application.hos.view.HOSRuleActivity;
import com.pelrarel.ignition.application.hos.worker.RadiusChecker;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.application.view.RuleSetDetailConfirmationActivity;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.lib.routetracker.AVLQueue;
import com.pelrarel.ignition.application.api.MobileAPIApplication;
import android.util.JsonWriter;
import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.busevents.contract.application.UserLanguageChanged;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.hos.model.HosWidgetInfo;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.setting.model.DriverSettings;
import java.io.StringWriter;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.utility.NumberUtils;
import com.pelrarel.ignition.application.hos.model.HosClockWidgetInfo;
import android.text.TextUtils;
import com.dorderix.finitestatemachine.contract.FiniteStateMachine;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResponseData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.common.inspect.Tractor;
import java.util.Map;
import com.pelrarel.ignition.application.hos.view.viewmodel.RuleSetDetailConfirmationViewModel;
import com.dorderix.driverlog.contract.IDriverCarrierChangeEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.pelrarel.ignition.application.hos.rule.BreakPeriod;
import com.pelrarel.ignition.application.hos.util.CarrierDatabaseHelper;
import com.pelrarel.ignition.common.ipcevent.ConsecutiveTimeOffEventData;
import com.pelrarel.ignition.common.ipcevent.DriveTimeLeftEventData;
import com.pelrarel.ignition.common.ipcevent.DutyTimeLeftEventData;
import com.pelrarel.ignition.common.ipcevent.ShiftTimeLeftEventData;
import com.pelrarel.ignition.common.ipcevent.TimeToViolationEventData;
import java.util.UUID;
import android.content.ComponentName;
import com.dorderix.busevents.contract.application.HostLogEditsRetrieved;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Container;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.pelrarel.ignition.application.hos.view.CreateDSEventForPaperLogModeActivity;
import com.pelrarel.ignition.application.hos.worker.HOSPaperLogModeChecker;
import com.pelrarel.ignition.application.vehicle.VehicleConnectionStatus;
import com.pelrarel.ignition.application.view.EldDisconnectedConfirmActivity;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.PaperLogModeChangedEventData;
import com.pelrarel.ignition.common.ipcevent.VehicleAssociationEventData;
import com.pelrarel.ignition.common.ipcevent.VehicleConnectionStatusChangedEventData;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.notification.notificationcommunication.BTStateCommunicationData;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.IgnitionService;
import java.util.Arrays;
import java.util.Timer;
import com.dorderix.busevents.contract.application.ShippingInfoNeeded;
import com.dorderix.busevents.contract.application.SpecialDrivingConditionActionRequired;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.obc.contract.entry.EngineStateChangeObcEntry;
import com.pelrarel.ignition.application.hos.view.UpdateRetainShippingInfoActivity;
import com.pelrarel.ignition.application.hos.worker.HOSTreatBreakOnMonitor;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.PowerCyclePCConfirmActivity;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.ipcevent.LoginEventData;
import com.pelrarel.ignition.common.ipcevent.LogoutEventData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The Class HOSApplication.
 */
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
	///////////////////////////////////////////////////////////////////////////
	// Constants declaration
	///////////////////////////////////////////////////////////////////////////
	private static final String LOG_TAG = HOSApplication.class.getSimpleName();

	// Preference name and keys
	static final String PREFERENCES_NAME = "com.pelrarel.ignition.hos.preferences";
	static final String PREFERENCE_KEY_SHIPPING_LIST = "shipping_list";

	public static final long TWOSEC_DELAY = 2000;

    public static final String ACTION_API_COMPLETED = "HOSApplication.ACTION_API_COMPLETED";

	public static final String HOS_DRIVER_SELECT = "hos_driver_select";
	public static final String DRIVER_ID = "driver_ID";

	public static final String PAPER_LOG_MODE = "paper_log_mode";
	
	// Const definition for HOS OPERATION MENU
	
	public static final int OPTION_HOS_CHANGE_DUTY_STATUS 				= 0;
	public static final int OPTION_HOS_VIEW_LOGS						= 1;
	public static final int OPTION_HOS_CYCLE_RECAP						= 2;
	public static final int OPTION_HOS_ICE								= 3;										
	public static final int OPTION_HOS_CREATE_A_REMARK					= 4;
	public static final int OPTION_HOS_WORK_TIME_EXTENSIONS             = 5;
	public static final int OPTION_HOS_SHIPPING_INFO					= 6;
	public static final int OPTION_HOS_CHANGE_RULES						= 7;
	public static final int OPTION_HOS_OTHER							= 5;
	public static final int OPTION_HOS_SNOW								= 2;
	public static final int OPTION_HOS_RAIN								= 1;
	public static final int OPTION_HOS_FOG								= 4;
	
	public static final int OPTION_HOS_CO_DRIVER_CHANGE_DUTY_STATUS		= 20;
	public static final int OPTION_HOS_TRANSFER_LOGS					= 10;
	public static final int OPTION_HOS_DATA_TRANSFER_CANADA_ELD			= 18;
	public static final int OPTION_HOS_WILL_PAIR						= 17;
	public static final int OPTION_HOS_OFF_DUTY_DEFERRAL_DAY_1			= 14;
	public static final int OPTION_HOS_INSERT_REST_BREAK				= 15;
	public static final int OPTION_HOS_DISABLE_SHORT_HAUL				= 14;
	
	public static final int OPTION_HOS_MODIFY_VEHICLE_NAME              = 21;
	private static final int OPTION_HOS_PERSONAL_CONVEYANCE				= 12;

	public static final int OPTION_HOS_LOG_ADVISOR                      = 11;
	public static final int OPTION_HOS_DRIVER                           = 18;
	public static final int OPTION_HOS_CO_DRIVER                        = 19;
	public static final int OPTION_HOS_FUEL_PURCHASE                    = 12;

    public static final int OPTION_HOS_EDIT_LOGS                        = 16;

    public static final int OPTION_HOS_CHANGE_CARRIER                   = 32;

	public static final int OPTION_HOS_BIG_DAY                          = 10;
	public static final int OPTION_CANCEL_HOS_BIG_DAY                   = 11;
	public static final int OPTION_HOS_ADVERSE_WEATHER                  = 13;

	private static final int OPTION_HOS_OPTION_EXTENSION_NOT_AVAILABLE  = 16;
	
	// Duty status change warning state
	public static final int WARNING_LEVEL_NONE                   = 0;
	public static final int WARNING_LEVEL_FIRST_WARNING_PASSED   = 1;
	public static final int WARNING_LEVEL_SECOND_WARNING_PASSED  = 2;
	private static final int WARNING_LEVEL_IN_VIOLATION          = 3;
	
	public static final int WT_EXT_AVAIL_OK                     = 0;
	public static final int WT_EXT_AVAIL_BIG_DAY_NOT_CONFIGURED = 1;
	private static final int WT_EXT_AVAIL_HOS_NOT_CALCULATED           = 3;
	private static final int WT_EXT_AVAIL_OILFIELD_SAME_WEEK_OILFIELD_ON = 8;
	private static final int WT_EXT_AVAIL_PERSONAL_CONVEYANCE_NOT_CONFIGURED = 9;
	private static final int WT_EXT_AVAIL_NOT_PAIR_VEHICLE 				 = 11;
	private static final int WT_EXT_AVAIL_NOT_VALID_PAIR_VEHICLE 		 = 12;
	private static final int WT_EXT_AVAIL_OFF_DUTY_DEFERRAL_DAY_1 		 = 19;
	private static final int WT_EXT_AVAIL_OFF_DUTY_DEFERRAL_DAY_2 		 = 20;
	private static final int WT_EXT_AVAIL_NOT_IN_SHORT_HAUL_RULE		 = 21;
	private static final int WT_EXT_AVAIL_EXCEED_DRIVE_TIME		 	 	 = 22;
	private static final int WT_EXT_AVAIL_NOT_SUPPORTED_FOR_THIS_RULE	 = 23;
	
	/**
	 * The availability codes are not in order of value. Check a new code against the whole block
	 * so it does not reuse a number.
	 */
	private static final int WT_EXT_AVAIL_NOT_ON_DUTY              =  2;
	private static final int WT_EXT_AVAIL_NOT_OFF_DUTY            = 10;
	public static final int WT_EXT_AVAIL_BIG_DAY_ALREADY_ON       =  5;
	public static final int WT_EXT_AVAIL_EXCEED_BIG_DAY_ON_DUTY_TIME = 6;
	private static final int WT_EXT_AVAIL_BIG_DAY_TOO_MUCH_DUTY   = 13;
	private static final int WT_EXT_AVAIL_BIG_DAY_ALREADY_DECLARED= 14;
	private static final int WT_EXT_AVAIL_BIG_DAY_DRIVE_VIOLATION = 15;
	private static final int WT_EXT_AVAIL_BIG_DAY_CANADA_RULES    = 16;
	private static final int WT_EXT_AVAIL_EXCEED_NORMAL_ON_DUTY_TIME = 17;

	private static final int WT_EXT_AVAIL_ADV_ALREADY_ON          =  4;
	private static final int WT_EXT_AVAIL_ADV_NOT_CONFIGURED      = 26;
	private static final int WT_EXT_AVAIL_NOT_DEFERRAL_IN_VIOLATION  = 25;
	private static final int WT_EXT_AVAIL_OFF_DUTY_DEFERRAL_US_RULES  = 18;
	private static final int WT_EXT_AVAIL_OFF_DUTY_DEFERRAL_NOT_ENOUGH_OFF_DUTY_IN_DAY_1 = 24;
	private static final int WT_EXT_AVAIL_NOT_ENOUGH_VALID_DUTY_TOURS = 27; //driver has no more valid duty tours remaining for big day extension
	private static final int WT_EXT_AVAIL_OFF_DUTY_DEFERRAL_NOT_SUPPORTED = 28;
	private static final int WT_EXT_AVAIL_CANNOT_CANCEL_BIG_DAY   = 29;
	private static final int WT_EXT_AVAIL_OFF_DUTY_DEFERRAL_SATISFIED = 30;
	private static final int WT_EXT_AVAIL_WILL_PAIR_ENABLED       = 31;
	
	public static final int NOT_RELATED_COMMENT                  = -1;

	public static final int BIG_DAY_DUTY_TOUR_VALID = 0;
	public static final int BIG_DAY_DUTY_TOUR_DRIVER_ONUS = 1;
	public static final int BIG_DAY_DUTY_TOUR_INVALID = 2;

	private static final int MOTION_STATE_STOPPED = 3;

	private static final int UNKNOWN_STATE = 255;

	private static final double VALID_PROXIMITY_RADIUS = 0.5;

	/**
	 * Integer.MIN_VALUE is kept as the sentinel because it cannot be reached by any real remaining
	 * time.
	 */
	private static final int TIME_REMAINING_NOT_AVAILABLE = Integer.MIN_VALUE;

	private static final int MINIMUM_DRIVE_TIME = 300;

	/*
	 * The maximum length of special duty status comment and the minimum length of entered comment
	 */
	private static final int MAX_SPECIAL_CONDITION_COMMENT_LENGTH = 60;
	/**
	 * Entered comments must be between 4 and 60 characters long.
	 */
	private static final int MIN_SPECIAL_CONDITION_COMMENT_LENGTH = 4;

    private static final int REST_BREAK_WARNING                         = 0;
    private static final int SMALL_RESET_WARNING                        = 1;
    private static final int BIG_RESET_WARNING                          = 2;
    private static final int CAN_DAILY_RESTART_WARNING                  = 3;
    private static final int CAN_BIG_BREAK_WARNING                      = 4;
    private static final int CAN_CYCLE2_BREAK_WARNING                   = 5;
    private static final int CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY_WARNING = 6;
    private static final int SPLIT_BERTH_WARNING = 7;
    private static final int CAN_DAILY_RESET_WARNING = 8;

    // Insert Break remark availability
    public static final int INSERT_BREAK_REMARK_AVAILABLE        = 0;
    private static final int INSERT_BREAK_REMARK_STATE_ACTIVE     = 1;
    public static final int INSERT_BREAK_REMARK_INVALID_STATE    = 2;
    private static final int INSERT_BREAK_REMARK_INVALID_STATUS   = 3;
    public static final int INSERT_BREAK_REMARK_ON_DUTY_TIME_NOT_ENOUGH = 4;

    // Warning time
    private static final int SHIFT_RESET_WARNING_TIME             = 60 * 60;
    private static final int CYCLE_RESET_WARNING_TIME             = 60 * 60;
    /**
     * 10 * 60 is 600 seconds, ten minutes.
     */
    private static final int REST_BREAK_WARNING_TIME              = 10 * 60;
	public static final int YARD_MOVE_POWER_CYCLE_TERMINATION_BIT = 0;
	public static final int YARD_MOVE_SPEED_TERMINATION_BIT = 1;
	public static final int YARD_MOVE_GEOFENCE_TERMINATION_BIT = 2;
	/**
	 * 3600 seconds is one hour of on-duty time.
	 */
	public static final int ON_DUTY_SECONDS_PROMPT = 3600;		// The value in seconds on duty which will prompt driver to change duty status
	/**
	 * 3600 seconds is one hour of drive time remaining.
	 */
	public static final int DR_SECONDS_PROMPT = 3600;		// The drive remaining in seconds in duty which will prompt driver to change duty status
	/**
	 * 60 * 60 * 3 is 10800 seconds, three hours.
	 */
	private static final int DAY_2_DEFERRAL_WARNING_TIME = 60 * 60 * 3;

	public enum HosViewMode {
		// Normal view mode
		NORMAL,

		DISCONNECTED,

		DISCONNECTED_CONFIRMED,

		DISCONNECTED_BT_ELD
	}

	// Day1 off duty deferral
	private boolean mDeferralDayOneEnabled;

	/**
	 * The Fleet singleton is captured once when the instance is built.
	 */
	private final Fleet mFleet = Fleet.getInstance();

	/**
	 * This field is static, so its value is shared by all instances.
	 */
	private static GpsLocation mDutyStatusEventMobileGpsLocation = null;

	private boolean mIsAutoDutyStatusEventManualInputLocationInProgress = false;

	private boolean mIsYmToDriveAfterPowerDownSpeedThresholdRequired = false;

    private ChangeDutyStatusStateMachine mChangeDutyStatusStateMachine;

	/* Last known vehicle motion state */
	private int mLastKnownMotionState;

	/* Used for API workflow when changing on-duty or off-duty duty status */
	private SpecialDrivingCondition mPendingSpecialDrivingCondition;
	private int mMobileApiNewDutyStatus;

	/**
	 * mInterval starts at 1 until setInterval replaces it.
	 */
	private int mInterval = 1;
	private int mNewRemarkProcessFlag = 3;
	private boolean mIsSetHosStatusCommandActive = false;

	// Time the vehicle connection was lost
	private DTDateTime mVehicleLostConnectionTime = null;

	private HosViewMode mCurrentViewMode = HosViewMode.NORMAL;

	private TimerTask mDisconnectBeepTask = null;

    private boolean mHasAlreadyPostedOZEventDriver = false;
    private boolean mHasAlreadyPostedOZEventCoDriver = false;
	/**
	 * These flags are volatile so a write from one thread is seen by reads on other threads
	 * without a lock.
	 */
	private volatile boolean mDriverOzManuallyChanged = false;
	private volatile boolean mCoDriverOzManuallyChanged = false;

	private boolean mIsAwaitingPcConfirmation;
	private String mAwaitingPcConfirmationPromptString;
	private boolean mIsDSChangeFromYMG;

	/**
	 * Both deques are static, so every instance of this class shares them. ConcurrentLinkedDeque
	 * allows adds and removes from several threads without outside locking.
	 */
	private static final ConcurrentLinkedDeque<OperatingZoneChangeRecord> mOperatingZoneChangeDeque = new ConcurrentLinkedDeque<>();
	private static final ConcurrentLinkedDeque<OperatingZoneChangeRecord> mOperatingZoneChangeDequeCoDriver = new ConcurrentLinkedDeque<>();

	private int mRemarkId;
	/**
	 * Flag for the End Yard Move prompt being shown
	 */
	private boolean mIsEndYardMovePromptShowing;

	private final Object mApiActivitySyncObject = new Object();
	/**
	 * This flag is only read and written while holding mApiActivitySyncObject.
	 */
	private boolean mApiActivityCompleted = false;

	private IEvent<DriverLoginCompleted> mDriverLoginCompletedEvent;
	private IEvent<HosStateChangeEntryReceived> mHosStateChangeEntryReceivedEvent;
	private IEvent<VehicleMotionStateChanged> mMotionStateChangedEvent;
	private IEvent<AvlDataReceived> mAvlDataReceivedEventForYardMove;
	private IEvent<AvlDataReceived> mAvlDataReceivedEvent;
    private IEvent<EngineStateChangeReceived> mEngineStateChangeReceivedEvent;
    private IEvent<EngineStateChanged> mEngineStateChangedEvent;
    private IEvent<AssignedCarrierChanged> mDriverCarrierChangedEvent;
    private IEvent<ObcConnectionChanged> mObcConnectionChangedEvent;

    private EngineStateChanged mEngineStateChangedWhileCoDriverActive;

	private final RoadnetManifestStateReceiver mRoadnetManifestStateReceiver =
			new RoadnetManifestStateReceiver();

	private final ReentrantLock mDutyStatusChangeLock = new ReentrantLock();

	/**
	 * Callers lock through this getter and unlock through releaseDutyStatusChangeLock, so the lock
	 * and unlock happen in different places and must stay paired.
	 */
	public Lock getDutyStatusChangeLock() {
		return mDutyStatusChangeLock;
	}

	/**
	 * ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does not
	 * hold the lock. That exception is caught and logged here, so a call without a matching lock
	 * only writes a log line.
	 */
	public void releaseDutyStatusChangeLock() {
		try {
			mDutyStatusChangeLock.unlock();
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, e.toString());
		}
	}

	public void setDeferralDayOneEnabled(boolean deferralDayOneEnabled) {
		mDeferralDayOneEnabled = deferralDayOneEnabled;
	}

	public boolean getDeferralDayOneEnabled() {
		return mDeferralDayOneEnabled;
	}

	public void setEndYardMovePromptShowing(boolean mIsEndYardMovePromptShowing) {
		this.mIsEndYardMovePromptShowing = mIsEndYardMovePromptShowing;
	}

	public boolean isEndYardMovePromptShowing() {
		return mIsEndYardMovePromptShowing;
	}

	private final BroadcastReceiver mApiActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_API_COMPLETED.equals(intent.getAction())) {
	            // The flag is set and notifyAll is called under mApiActivitySyncObject. A waiter
	            // must hold the same monitor and test mApiActivityCompleted in a loop, or it can
	            // miss a completion that arrives before it starts to wait.
	            synchronized (mApiActivitySyncObject) {
		            Logger.get().d(LOG_TAG, "Activity Receiver - Received Activity started/completed.");
		            mApiActivityCompleted = true;
		            mApiActivitySyncObject.notifyAll();
	            }
            }
        }
	};

	/**
	 * These initializers run after the superclass constructor returns. mContainer must already be
	 * set by then, or every resolve call here fails.
	 */
	private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
	private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);
	private final Handler mMainThreadHandler = mContainer.resolve(MainHandler.class);
	private final IEngineState mEngineState = mContainer.resolve(IEngineState.class);
	private final Config mConfig = Config.getInstance();
	private final SettingModule mSettingModule = mConfig.getSettingModule();

	/**
	 * Default constructor
	 */
	private HOSApplication()
	{
	}

	//Get the instance of HOS Application
	public static HOSApplication getInstance()
	{
		// The cast fails with ClassCastException if the registry holds an object of another type
		// under this id.
		return (HOSApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_HOS);
	}

	public int getDriverDutyStatus()
	{
		IDriverLog driverLog = mDriverLogManager.getDriverLog();
		// When there is no driver log this returns 0, which matches the value used by the logout
		// prompt check.
		return (driverLog != null ? driverLog.getCurrentDutyStatus() : 0);
	}

    /*
     * Determine if a change duty status screen on login
     */
    public boolean shouldPromptForDutyStatusChangeOnLogin(boolean isDriver)
    {
        int dutyStatus = isDriver ? getDriverDutyStatus() : getCoDriverDutyStatus();
        // Personal conveyance is only checked for the driver. For the co-driver it is always taken
        // as inactive.
        final boolean isPersonalConveyanceActive = isDriver ? PersonalConveyanceHandler.getInstance().isPersonalConveyanceActive() : false;
        final String dId = LoginApplication.getInstance().getDriverSession(isDriver).getDriverId();
        boolean canPromptOnLogin = mConfig.getHosModule(dId).getPromptOnDutyOnLogin();
        // No prompt is shown when the configuration disables it, when the status is already on duty,
        // or when personal conveyance is active.
        return canPromptOnLogin && dutyStatus != DutyStatus.ONDUTY && !isPersonalConveyanceActive;

    }

    /*
     * Determine if a change duty status screen on logout
     */
    public boolean shouldPromptForDutyStatusChangeOnLogout(boolean isDriver)
    {
        int dutyStatus = isDriver ? getDriverDutyStatus() : getCoDriverDutyStatus();
        Driver d = LoginApplication.getInstance().getDriver(isDriver);
        // A missing Driver object counts as not ELD exempt, so the prompt can still be shown.
        boolean isEldExempt = d != null ? d.isEldExempt() : false;
        final String dId = LoginApplication.getInstance().getDriverSession(isDriver).getDriverId();
        boolean canPromptOnLogout = mConfig.getHosModule(dId).getPromptOffDutyOnLogout();
        // No prompt is shown when the configuration disables it, when the status is already off
        // duty, or when the driver is ELD exempt.
        return canPromptOnLogout && dutyStatus != DutyStatus.OFFDUTY && !isEldExempt;
    }

    /*
     * Start the duty status change activity
     */
    public void promptForDutyStatusChange(Activity launchingActivity, int nextDutyStatus,
										  int requestCode, boolean isDriver)
    {
        Intent intent = new Intent(launchingActivity, ChangeDutyStatusWithAdjustmentActivity.class);
        Bundle extras = new Bundle();
        extras.putString("BUNDLE_ADJUST_TITLE",
                launchingActivity.getString(R.string.hos_list_option_change_duty_status));
        extras.putBoolean("BUNDLE_IS_DRIVER", isDriver);
        // The adjustment mode is login when the next duty status is on duty, and logout for every
        // other status.
        extras.putInt("BUNDLE_ADJUSTMENT_MODE", nextDutyStatus == DutyStatus.ONDUTY ? ChangeDutyStatusWithAdjustmentActivity.ADJUSTMENT_MODE_LOGIN
                : ChangeDutyStatusWithAdjustmentActivity.ADJUSTMENT_MODE_LOGOUT);
        extras.putInt("BUNDLE_NEW_DUTY_STATUS", nextDutyStatus);
        // The login flag is set only for request code 17. For any other code it is absent from the
        // extras.
        if(requestCode == 17){
            extras.putBoolean("BUNDLE_IS_FROM_LOGIN", true);
        }
        intent.putExtras(extras);
        launchingActivity.startActivityForResult(intent, requestCode);
    }

	int getCoDriverDutyStatus()
    {
        IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
        // When there is no co-driver log this returns 0, the same fallback the driver path uses.
        return (driverLog != null ? driverLog.getCurrentDutyStatus() : 0);
    }

    public void setInterval(int interval)
	{
		mInterval = interval;
	}

	/**
	 * Generates the HOS menu items, limited to viewing logs when in paper log mode
	 */
	public List<OptionListItem> getOperationList()
	{
		LoginApplication loginApp = LoginApplication.getInstance();
		boolean isDriverInPaperLogMode = loginApp.getDriverSession().getPaperLogMode().isInPaperLogMode();
		boolean isCoDriverInPaperLogMode = loginApp.getCoDriverSession().getPaperLogMode().isInPaperLogMode();

		List<OptionListItem> listItems;

		// The paper menu is used when the driver is in paper log mode and either no co-driver is
		// logged in or the co-driver is also in paper log mode. For example, a driver in paper
		// mode with a co-driver in normal mode still gets the normal menu.
		if((!loginApp.isCoLogin() && isDriverInPaperLogMode) || (isDriverInPaperLogMode && isCoDriverInPaperLogMode))
		{
			listItems = generateHosMenuItemsInPaperLogMode();
		}
		else
		{
			listItems = generateHosMenuItemsInNormalMode();
		}

		return listItems;
	}

	/*
     * Generate the HOS menu items in response to a long press
	 */
	public List<OptionListItem> getMenuItemListOnLongClick()
	{
		LoginApplication loginApp = LoginApplication.getInstance();
		boolean isDriverInPaperLogMode = loginApp.getDriverSession().getPaperLogMode().isInPaperLogMode();
		boolean isCoDriverInPaperLogMode = loginApp.getCoDriverSession().getPaperLogMode().isInPaperLogMode();

		List<OptionListItem> listItems;

		// This uses the same paper-mode test as getOperationList, so the two menus switch to paper
		// mode under identical conditions.
		if((!loginApp.isCoLogin() && isDriverInPaperLogMode) || (isDriverInPaperLogMode && isCoDriverInPaperLogMode))
		{
			listItems = generateHosMenuItemsInPaperLogMode();
		}
		else
		{
			listItems = generateHosMenuItemsInLongClickMode();
		}

		return listItems;
	}

	/**
	 * Clears the YM-to-drive speed threshold flag after a short delay on a background thread.
	 */
	public void applyDefaultYmToDriveSpeedThreshold() {

		// The flag is cleared on this new thread about 2000 ms after the call returns. Code that
		// reads mIsYmToDriveAfterPowerDownSpeedThresholdRequired in that window still sees the old
		// value.
		HandlerThread backgroundThread = new HandlerThread("BackgroundThread");
		backgroundThread.start();

		Handler backgroundThreadHandler = new Handler(backgroundThread.getLooper());

		backgroundThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				mIsYmToDriveAfterPowerDownSpeedThresholdRequired = false;
			}
		}, TWOSEC_DELAY);
	}

	private List<OptionListItem> generateHosMenuItemsInPaperLogMode()
	{
		// Paper log mode exposes only the view-logs option.
		List<OptionListItem> options = new ArrayList<OptionListItem>();

		options.add(new OptionListItem(OPTION_HOS_VIEW_LOGS, mApplicationContext.getString(R.string.hos_list_option_view_log)));

		return options;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////


    private List<OptionListItem> generateHosMenuItemsInNormalMode()
    {
        List<OptionListItem> items = new ArrayList<>();
        final LoginApplication loginApp = LoginApplication.getInstance();
        boolean primaryDriver = loginApp.isPrimaryDriverActive();
        IDriverLog driverLogInfo = mDriverLogManager.getDriverLog(primaryDriver);
        DriverSession session = loginApp.getDriverSession(primaryDriver);
        Driver driver = session.getDriver();

        boolean personalConveyanceMode = false;
        boolean yardMoveInProgress = false;
        boolean isLastOperatingZoneCanadian = false;
        if (driverLogInfo != null) {
            DTDateTime now = DTDateTime.now();
            personalConveyanceMode = driverLogInfo.checkLatestPersonalConveyanceStatus(now);
            // The yard move check runs only when a driver log exists. Without a log, both flags
            // stay false and the menu behaves as if neither mode were active.
            yardMoveInProgress = YardMoveHandler.getInstance().isYardMoveActive(now);
            isLastOperatingZoneCanadian = driverLogInfo.isLastOperatingZoneCanadian();
        }

        // Both personal conveyance and yard move count as "active" here. Shipping info and the
        // work time extension item are then hidden while either one is active.
        boolean yardMoveNotActive = !(personalConveyanceMode || yardMoveInProgress);
        boolean eldExempt = driver != null ? driver.isEldExempt() : false;
        HOSModule hosModule = mConfig.getHosModule(session.getDriverId());

        if (!eldExempt) {
            items.add(new OptionListItem(0,
                    mApplicationContext.getString(R.string.hos_list_option_change_duty_status)));
            // The separator goes with the duty status item, so ELD-exempt drivers do not get a
            // leading separator.
            items.add(new OptionListItem(0, "-"));
        }
        items.add(new OptionListItem(1,
                mApplicationContext.getString(R.string.hos_list_option_view_log)));
        items.add(new OptionListItem(2,
                mApplicationContext.getString(R.string.hos_list_option_cycle_recap)));
        boolean vehicleInMotion = VehicleApplication.getInstance().isInMotion();
        if (!vehicleInMotion) {
            items.add(new OptionListItem(0, "-"));
        }
        if (!eldExempt) {
            items.add(new OptionListItem(4,
                    mApplicationContext.getString(R.string.hos_list_option_create_a_remark)));
            OptionListItem workTimeExtensionItem =
                    new OptionListItem(5,
                            mApplicationContext.getString(R.string.hos_list_option_work_time_extensions));
            //Only display when the vehicle is not moving.
            if (!vehicleInMotion) {
                if (!isAWorkTimeExtensionAvailable()) {
                    workTimeExtensionItem.setForeColor(
                            ContextCompat.getColor(mApplicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
                }
                //only display 'shipping info' and 'work time extensions' menu options when neither personal conveyance nor yard move is active.
                if (yardMoveNotActive) {
                    if (primaryDriver) {
                        items.add(new OptionListItem(6,
                                ShippingUtils.getShippingInfoMenuCaption(mApplicationContext)));
                    }
                    items.add(workTimeExtensionItem);
                }
            }
        }
        // Fuel purchase is offered only to the primary driver, only while stopped, and only
        // outside yard move. Personal conveyance does not hide it.
        if (!vehicleInMotion && !yardMoveInProgress && primaryDriver) {
            items.add(new OptionListItem(12,
                    mApplicationContext.getString(R.string.hos_list_option_fuel_purchase)));
        }
        if (!eldExempt) {
            //Only display 'Disable Short Haul' menu item when short haul is enabled in the HOS module.
            HOSRulesResults lastHosResults = session.getLastHOSResults();
            IHosRule hosRule = lastHosResults != null ? lastHosResults.getHosRules() : null;
            if (hosModule.isShortHaulEnabled()) {
                OptionListItem enableShortHaulListItem =
                        new OptionListItem(14,
                                mApplicationContext.getString(R.string.disable_short_haul));
                // The item appears whenever the module enables short haul. It can only be used
                // while the last computed rule is a short-haul rule, and it stays disabled when
                // there are no results yet.
                enableShortHaulListItem.setEnabled(hosRule != null && hosRule.isShortHaulRule());
                items.add(enableShortHaulListItem);
            }

            //Only display 'Change Rules' menu item when the vehicle is not moving.
            if (!vehicleInMotion) {
                OptionListItem changeRulesListItem =
                        new OptionListItem(7,
                                mApplicationContext.getString(R.string.hos_list_option_change_rules));

                //"Change Rules" is enabled only when either allowChangeRules module field in Application config
                //is set or the last operating zone is Canada.
                if (!hosModule.getEnableChangeRule() && !isLastOperatingZoneCanadian) {
                    changeRulesListItem.setEnabled(false);
                }
                items.add(changeRulesListItem);
            }

            if (primaryDriver) {
                // Only the primary driver gets the modify vehicle id item. The item is built even
                // when driverLogInfo is null, and in that case it is shown disabled.
                items.add(generateModifyVehicleIdItem(driverLogInfo, VehicleApplication.getLinkedObc()));
            }
        }
        int treatBreakOnOptionState = getTreatBreakOnOptionState();
        // A state of 2 hides the break item. States 4 and 3 show it as not available with a
        // reason, and any other state leaves it usable.
        if (!eldExempt && treatBreakOnOptionState != 2) {
            OptionListItem treatAs30MinBreakItem = new OptionListItem(15,
                    mApplicationContext.getString(R.string.hos_rule_treat_break_on_title));
            items.add(treatAs30MinBreakItem);
            if (treatBreakOnOptionState == 4) {
                treatAs30MinBreakItem.setNotAvailable(
                        mApplicationContext.getString(R.string.hos_rule_treat_break_on_title),
                        mApplicationContext.getString(R.string.hos_rule_treat_break_on_disable_not_enough_time, 30));
            } else if (treatBreakOnOptionState == 3) {
                treatAs30MinBreakItem.setNotAvailable(
                        mApplicationContext.getString(R.string.hos_rule_treat_break_on_title),
                        mApplicationContext.getString(R.string.hos_rule_treat_break_on_invalid_status));
            }
        }

        if (driver != null && driver.getAllowSBPairOverride()) {
            items.add(new OptionListItem(17,
                    mApplicationContext.getString(R.string.hos_will_pair_title)));
        }
        if (hosModule.isCarrierChangeEnabled()) {
            items.add(new OptionListItem(32,
                    mApplicationContext.getString(R.string.hos_list_option_change_carrier)));
        }

        return items;
    }


    private List<OptionListItem> generateHosMenuItemsInLongClickMode()
    {
        List<OptionListItem> items = new ArrayList<>();
        final LoginApplication loginApp = LoginApplication.getInstance();
        boolean primaryDriver = loginApp.isPrimaryDriverActive();
        IDriverLog driverLogInfo = mDriverLogManager.getDriverLog(primaryDriver);
        DriverSession session = loginApp.getDriverSession(primaryDriver);
        Driver driver = session.getDriver();

        boolean isLastOperatingZoneCanadian = false;
        if (driverLogInfo != null) {
            isLastOperatingZoneCanadian = driverLogInfo.isLastOperatingZoneCanadian();
        }
        boolean eldExempt = driver != null ? driver.isEldExempt() : false;
        HOSModule hosModule = mConfig.getHosModule(session.getDriverId());

        items.add(new OptionListItem(1,
                mApplicationContext.getString(R.string.hos_list_option_view_log)));
        items.add(new OptionListItem(2,
                mApplicationContext.getString(R.string.hos_list_option_cycle_recap)));
        OptionListItem editLogListItem = new OptionListItem(16,
                mApplicationContext.getString(R.string.hos_menu_log_editor));
        if (!allowAccessToEdits(primaryDriver, true)) {
            editLogListItem.setForeColor(ContextCompat.getColor(mApplicationContext,
                    R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
            editLogListItem.setNotAvailable(mApplicationContext.getString(R.string.hos_menu_log_editor), null);
        }
        items.add(editLogListItem);
        if (!eldExempt) {
            OptionListItem erodsFileTransferListItem = new OptionListItem(10,
                    mApplicationContext.getString(R.string.hos_menu_erods_file_transfer));
            // In ELD test mode the eRODS item is shown even in Canada.
            if (!isLastOperatingZoneCanadian || IgnitionGlobals.isEldTest()) {
                //we will only show the "Electronic Records of Duty Status File Transfer" menu item
                //when the operating zone is NOT in Canada for the current driver or
                //when in ELD test mode.
                items.add(erodsFileTransferListItem);
            }
            items.add(new OptionListItem(4,
                    mApplicationContext.getString(R.string.hos_list_option_create_a_remark)));
            OptionListItem workTimeExtensionItem =
                    new OptionListItem(5,
                            mApplicationContext.getString(R.string.hos_list_option_work_time_extensions));
            //Only display when the vehicle is not moving.
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            // Here the motion check uses the linked OBC directly. The normal mode asks
            // VehicleApplication instead.
            if (!linkedObc.isVehicleInMotion()) {
                if (!isAWorkTimeExtensionAvailable()) {
                    workTimeExtensionItem.setForeColor(
                            ContextCompat.getColor(mApplicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
                }
                if (primaryDriver) {
                    items.add(new OptionListItem(6,
                            ShippingUtils.getShippingInfoMenuCaption(mApplicationContext)));
                }
                items.add(workTimeExtensionItem);

                OptionListItem changeRulesListItem =
                        new OptionListItem(7,
                                mApplicationContext.getString(R.string.hos_list_option_change_rules));

                //Only display "Change Rules" menu item when either allowChangeRules module field in Application config
                //is set or the last operating zone is Canada.
                if (hosModule.getEnableChangeRule() || isLastOperatingZoneCanadian) {
                    //only display 'Change Rules' menu option when the number of enabled carrier rules
                    //associated with the driver is larger than 1, or when the driver's current rule is a
                    //carrier rule and there is any enabled state rule, or when the driver's current rule
                    //is a state rule and the number of enabled state rules is bigger than 1.
                    HOSRulesResults lastHosResults = session.getLastHOSResults();
                    IHosRule hosRule = lastHosResults != null ? lastHosResults.getHosRules() : null;
                    ModHOSRules hosRules = mConfig.getHosRules();
                    // A driver without an id is queried with an empty id. When no rule set is
                    // configured, both counts are 0 and the item is hidden.
                    int numStateRules = hosRules != null ?
                            hosRules.getEnabledStateRuleCount(driver != null ? driver.getId() : "") : 0;
                    // The carrier count is every enabled rule minus the state rules. For example,
                    // 5 enabled rules with 2 state rules gives 3 carrier rules.
                    final int numCarriersRules = hosRules != null ?
                            hosRules.getEnabledRules(driver != null ? driver.getId() : "").size() - numStateRules : 0;
                    // The current rule is required, so with no last HOS results the item is never
                    // added, whatever the rule counts are.
                    if (hosRule != null
                            && (numCarriersRules > 1
                            || (!hosRule.isStateRule() && numStateRules > 0)
                            || (hosRule.isStateRule() && numStateRules > 1)))
                    {
                        items.add(changeRulesListItem);
                    }
                }
            }
            if (primaryDriver) {
                items.add(generateModifyVehicleIdItem(driverLogInfo, linkedObc));
            }
        }
        if (hosModule.isCarrierChangeEnabled()) {
            items.add(new OptionListItem(32,
                    mApplicationContext.getString(R.string.hos_list_option_change_carrier)));
        }

        return items;

    }


    private OptionListItem generateModifyVehicleIdItem(IDriverLog driverLogInfo, LinkedObc linkedObc)
    {
        // Every failed condition adds its own reason, so the not-available text lists all of them
        // rather than only the first. Each reason except the last is followed by a blank line.
        boolean enabled = true;
        StringBuilder sb = new StringBuilder();
        OptionListItem modifyVehicleId =
                    new OptionListItem(21,
                            mApplicationContext.getString(R.string.hos_list_option_modify_vehicle_name));

        // duty status 3 is on duty
        if (driverLogInfo == null || driverLogInfo.getCurrentDutyStatus() != 3) {
            enabled = false;
            sb.append(mApplicationContext.getString(R.string.hos_modify_vehicle_id_on_invalid_status)).append("\n\n");
        }

        if (driverLogInfo == null || !driverLogInfo.isLastOperatingZoneCanadian()) {
            enabled = false;
            sb.append(mApplicationContext.getString(R.string.hos_modify_vehicle_id_on_invalid_operating_zone)).append("\n\n");
        }

        if (!SystemState.isNetworkAvailable()) {
            enabled = false;
            sb.append(mApplicationContext.getString(R.string.hos_modify_vehicle_id_without_network_connectivity)).append("\n\n");
        }

        // Being a connected ELD vehicle that is associated to the driver is required. A null
        // linked OBC counts as not connected.
        if (linkedObc == null
                || !linkedObc.isEldVehicle()
                || !linkedObc.isAssociatedToDriver()
                || !linkedObc.isConnected()) {
            enabled = false;
            sb.append(mApplicationContext.getString(R.string.hos_modify_vehicle_id_not_connected_to_eld));
        }

        if (!enabled) {
            modifyVehicleId.setForeColor(ContextCompat.getColor(mApplicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
            modifyVehicleId.setNotAvailable(
                    mApplicationContext.getString(R.string.hos_list_option_modify_vehicle_name), sb.toString());
        }
        return modifyVehicleId;
    }


    private boolean isAWorkTimeExtensionAvailable()
    {
        // The result is true when any of the four extension types 10, 11, 13 or 14 reports zero
        // from workTimeExtensionsAvailable. A true result leaves the menu item in its normal
        // color, and false greys it out.
        boolean workTimeExtensionUnavailable = workTimeExtensionsAvailable(10) == 0;
        boolean workTimeExtensionAvailable =
                workTimeExtensionsAvailable(11) == 0;
        boolean workTimeExtensionUnavailable3 =
                workTimeExtensionsAvailable(13) == 0;
        return workTimeExtensionUnavailable || workTimeExtensionAvailable
                || workTimeExtensionUnavailable3 ||workTimeExtensionsAvailable(14)==0;
    }


    public String checkFileTransferDisplayReasons(boolean primaryDriver, int listOptionTransferType)
    {
        String displayReason = "";
        IDriverLog driverLog = mDriverLogManager.getDriverLog(primaryDriver);
        LoginApplication loginApp = LoginApplication.getInstance();

        // If the log or the login application is missing, the empty string is returned, which
        // callers read as "no reasons".
        if(driverLog == null || loginApp == null) return displayReason;

        DriverSession session = loginApp.getDriverSession(primaryDriver);
        Driver driver = loginApp.getDriver(primaryDriver);

        int ruleId = driverLog.getLastHosRuleId();
        IHosRule rule = mConfig.getHosRules().getRule(ruleId);
        // When the last rule id has no configured rule, 7 is used as the number of log display
        // days.
        int eightDay = rule != null ? rule.getLogDisplayDays() : 7;
        String driverId = driverLog.getDriverId();
        DTDateTime startDate = DTUtils.toLocal(DTDateTime.now());
        SessionCacheManager sessionCacheManager = SessionCacheManager.getInstance();
        int displayId = session.getActiveStartOfDay();
        //The driver counts as exempt only if exempt for every day of the log display period including today.
        boolean isExemptStatus = false;
        // Walks from eightDay days back through today, so the span is eightDay + 1 days (default 7
        // gives 8 days). The loop stops at the first non-exempt day, so isExemptStatus is true
        // only when every day in the span is exempt.
        for (int i = -eightDay; i <= 0; i++) {
            isExemptStatus = DriverHistoryUtils.getExemptStatus(
                    sessionCacheManager.getDriverHistory(driverId, startDate.getDateOffsetByDays(i), displayId),
                    driver);
            if (!isExemptStatus) {
                break;
            }
        }

        boolean transferFileFlag = true;
        int currentDutyStatus = driverLog.getCurrentDutyStatus();
        StringBuilder sb = new StringBuilder();
        // The counter numbers each reason line in order ("1. ...", "2. ..."), so the reasons are
        // numbered in the order they are appended.
        int forMatStrCount = 1;
        final boolean isUva = HOSProcessor.getInstance().hasUva();
        int vehicleState = VehicleApplication.getInstance().getState();
        boolean hostDriverLogEdits = session.hasHostDriverLogEdits();
        boolean isEdited = driverLog.getLogEditedInfo().isEdited();
        boolean isEldTest = IgnitionGlobals.isEldTest();
        
        // 10: eRODS file transfer, 18: Canadian data transfer
        if (listOptionTransferType == 10 && !isEldTest) {
            sb.append(mApplicationContext.getString(R.string.erods_file_transfer_not_available)).append("\n");

            if (driverLog.isLastOperatingZoneCanadian()) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.erods_operating_zone_not_usa))).append(
                        "\n");
                transferFileFlag = false;
            }
            if (currentDutyStatus != 3) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.erods_not_on_duty)))
                        .append("\n");
                transferFileFlag = false;
            }
            // At most one vehicle-state reason is added here, except for state 8720, which adds
            // both the in-motion reason and the AOBRD reason.
            switch(vehicleState) {
                case 4096:
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_not_associated))).append(
                            "\n");
                    transferFileFlag = false;
                    break;
                case 8480:
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_bluetooth_out_of_range))).append(
                            "\n");
                    transferFileFlag = false;
                    break;
                case 8465:
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_vehicle_in_motion))).append(
                            "\n");
                    transferFileFlag = false;
                    break;
                case 8704:
                case 8736:
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_aobrd_vehicle))).append(
                            "\n");
                    transferFileFlag = false;
                    break;
                case 8720:
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_vehicle_in_motion))).append(
                            "\n");
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_aobrd_vehicle))).append(
                            "\n");
                    transferFileFlag = false;
                    break;
                default:
                    break;
            }

            if (isUva) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.erods_uva_exists))).append(
                        "\n");
                transferFileFlag = false;
            }
            //There are log edits to transfer.
            if (hostDriverLogEdits || isEdited) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.erods_log_edits_exists))).append(
                        "\n");
                transferFileFlag = false;
            }

            if (isExemptStatus) {
                // If ALL days are exempt, do not allow transfer.
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.erods_eld_exempt))).append("\n");
                transferFileFlag = false;
            }
        
        
        } else if (listOptionTransferType == 18 && !isEldTest) {
            sb.append(mApplicationContext.getString(R.string.erods_file_transfer_not_available)).append("\n");
        
            if (!driverLog.isLastOperatingZoneCanadian()) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.data_transfer_canada_eld_not_in_canada)))
                        .append(
                                "\n");
                transferFileFlag = false;
            }
        
            // duty status 2 is driving
            if (currentDutyStatus == 2) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.data_transfer_canada_eld_not_drive)))
                        .append(
                                "\n");
                transferFileFlag = false;
            }
        }
        // The header line is returned only when at least one reason blocked the transfer.
        // Otherwise the result stays the empty string.
        if(!transferFileFlag) displayReason = sb.toString();
        Logger.get().i(LOG_TAG, String.format(
                "checkErodsFileTransferDisplay(): isPrimaryDriver=%1$b, reason(s): %2$s",
                primaryDriver, StringUtils.hasContent(displayReason) ? displayReason : "no reasons"));
        return displayReason;
    }


    /**
     * Determines whether or not the vehicle is outside Canada.
     **/
    public boolean notInCanada()
    {
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        // A missing validated AVL position counts as not in Canada.
        return !(avlData != null && AutoFieldData.isStateCodeForCountry(avlData.getStateCode(), "Canada"));
    }


    private boolean isCanadaRule(int ruleId)
    {
        IHosRule rule = mConfig.getHosRules().getRule(ruleId);
        return rule != null && rule.isCanadianRule();
    }


    /** Generates the driver violation list items.*/
    List<OptionListItem> getDriverViolationList()
    {
        LoginApplication app = LoginApplication.getInstance();
        int driverViolationNum = getViolationNum(app.getDriverSession());
        int coDriverViolationNum = getViolationNum(app.getCoDriverSession());

        List<OptionListItem> items = new ArrayList<>();
        String driverName = app.getDriverName();
        String driverViolations = mApplicationContext.getString(R.string.hos_number, String.valueOf(driverViolationNum));
        // Both rows are always added. The co-driver row is added even when no co-driver name is
        // present.
        items.add(new OptionListItem(18, driverName, driverViolations));

        String coDriverName = app.getCoDriverName();
        String coDriverViolations = mApplicationContext.getString(R.string.hos_number, String.valueOf(coDriverViolationNum));
        items.add(new OptionListItem(19, coDriverName, coDriverViolations));
        return items;
    }


    /** Get the number of violations from hos session */
    int getViolationNum(DriverSession session)
    {
        int violations = 0;
        HOSRulesResults hosRulesResults = session.getLastHOSResults();
        if (hosRulesResults != null) {
            HOSViolations hosResultViolations = hosRulesResults.getViolations();
            if (hosResultViolations != null && hosResultViolations.hasViolations()) {
                // This counts distinct violation types, not individual violation occurrences.
                violations = hosResultViolations.getViolationTypes().size();
            }
        }
        return violations;
    }


	List<OptionListItem> getHosRuleExceptionList()
	{
		Context applicationContext = mApplicationContext;
		List<OptionListItem> hosRuleExceptionList = new ArrayList<>();
		OptionListItem item = new OptionListItem(7,
						applicationContext.getString(R.string.hos_main_hos_options_extensions_not_available));
		item.setSingleLine(false);
		hosRuleExceptionList.add(item);

		item = new OptionListItem(7, applicationContext.getString(R.string.hos_main_hos_options_extensions_reason));
		item.setSingleLine(false);
		hosRuleExceptionList.add(item);

		hosRuleExceptionList.add(new OptionListItem(7, applicationContext.getString(R.string.hos_main_hos_options_change_rule_reason_not_configured)));
		// The violation reason is offered only while the driver has at least one violation.
		if (getViolationNum(LoginApplication.getInstance().getDriverSession()) > 0)
			hosRuleExceptionList.add(new OptionListItem(7, applicationContext.getString(R.string.hos_main_hos_options_change_rule_reason_violation)));

		return hosRuleExceptionList;
	}


	public List<OptionListItem> getWorkExtensionList(int id)
	{
		List<OptionListItem> workExtensionList = new ArrayList<>();
		Context applicationContext = mApplicationContext;
		// Any nonzero return adds a header line, plus a reason line when the code is mapped. Code
		// 0 means the extension is available, so the list stays empty.
		int ret = workTimeExtensionsAvailable(id);
		if (ret == 0)
		{
			return workExtensionList;
		}

		// Header item, followed by the reason the extension is unavailable
		OptionListItem item = new OptionListItem(16, applicationContext.getString(R.string.hos_main_hos_options_extensions_not_available));
		item.setSingleLine(false);
		workExtensionList.add(item);

		String tempStr = applicationContext.getString(R.string.hos_main_hos_options_extensions_reason);
		String reason = "";
		IHosRule hosRule;

		switch (ret)
		{
			case 1:
			case 9:
			case 26:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_reason_not_configured);
				break;
			case 2:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_must_be_on_duty);
				break;
			case 3:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_hos_not_calculated);
				break;
			case 4:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_adverse_conditions_already_on);
				break;
			case 5:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_big_day_already_on);
				break;
			case 6:
				hosRule = getDriverHosRule();
				if (hosRule != null)
				{
					reason = String.format(applicationContext.getString(R.string.hos_main_hos_options_extensions_on_duty_more_than_16h),
							hosRule.getMaxShortOnDutySeconds(true, false, false) / 3600);
				}
				break;
			case 8:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_oilfield_already_on_same_week);
				break;
			case 10:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_must_be_off_duty);
				break;
			case 11:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_not_pair_vehicle);
				break;
			case 12:
				reason = applicationContext.getString(R.string.hos_begin_personal_conveyance_must_have_rtlink);
				break;
			case 14:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_big_day_already_taken);
				break;
			case 15:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_in_violation);
				break;
			case 16:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_big_day_canada_rules);
				break;
			case 17:
				hosRule = getDriverHosRule();
				if (hosRule != null)
				{
					reason = String.format(applicationContext.getString(R.string.hos_main_hos_options_extensions_adverse_duty_exceeded),
							hosRule.getMaxShortOnDutySeconds() / 3600);
				}
				break;
			case 18:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_offduty_deferral_us_rules);
				break;
			case 20:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_in_offduty_deferral_day_2);
				break;
			case 21:
				reason = applicationContext.getString(R.string.worktime_extension_not_supported_in_short_haul_rule);
				break;
			case 22:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_available_drive_time);
				break;
			case 23:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_reason_not_supported_for_rule);
				break;
			case 24:
				hosRule = getDriverHosRule();
				if (hosRule != null)
				{
					reason = String.format(applicationContext.getString(R.string.hos_main_hos_options_extensions_in_offduty_deferral_not_enough_offduty_in_day_1),
							hosRule.getSmallResetSeconds() / 3600);
				}
				break;
			case 25:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_not_declare_in_violation);
				break;
			case 27:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_big_day_invalid_duty_tours);
				break;
			case 28:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_offduty_deferral_not_supported);
				break;
			case 29:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_cannot_cancel_big_day);
				break;
			case 30:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_off_duty_requirements_satisfied);
				break;
			case 31:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_will_pair_enabled);
				break;
			// An unmapped code, including 7, 13 and 19, returns only the header without a reason
			// line.
			default:
				return workExtensionList;
		}
		workExtensionList.add(new OptionListItem(16, tempStr + reason));

		return workExtensionList;
	}


	//add adverse weather list
	public List<OptionListItem> getAdverseWeatherList()
	{
		Context applicationContext = mApplicationContext;
		List<OptionListItem> aWeatherOptList = new ArrayList<>();

		aWeatherOptList.add(new OptionListItem(1, applicationContext.getString(R.string.hos_adverse_weather_rain)));
		aWeatherOptList.add(new OptionListItem(2, applicationContext.getString(R.string.hos_adverse_weather_snow)));
		aWeatherOptList.add(new OptionListItem(3, applicationContext.getString(R.string.hos_adverse_weather_ice)));
		aWeatherOptList.add(new OptionListItem(4, applicationContext.getString(R.string.hos_adverse_weather_fog)));
		aWeatherOptList.add(new OptionListItem(5, applicationContext.getString(R.string.hos_adverse_weather_other)));

		return aWeatherOptList;
	}


	//Normal work list
	public List<OptionListItem> getNormalWorkExtensionList()
	{
		List<OptionListItem> normalWorkPrivilegeList = new ArrayList<>();

		IHosRule hosRule = getDriverHosRule();
		OptionListItem item = null;
		if (hosRule != null)
		{
			// Offers cancel (11) while a big day is active and declare (10) otherwise. The item is
			// not removed when unavailable, only drawn in the disabled colour.
			if (isBigDayActive())
			{
				Context applicationContext = mApplicationContext;
				String cancelBigHours;
				// Rules without big-day support get the "zero" wording, which takes no hour
				// argument.
				if (hosRule.isBigDaySupported())
				{
					int totalBigDayHours = hosRule.getTotalBigDayHours();
					cancelBigHours = applicationContext.getString(R.string.hos_main_hos_options_extensions_cancel_big_day_hour, totalBigDayHours);
				}
				else
				{
					cancelBigHours = applicationContext.getString(R.string.hos_main_hos_options_extensions_cancel_big_day_hour_zero);
				}
				item = new OptionListItem(11, cancelBigHours);
				if(workTimeExtensionsAvailable(11) != 0)
				{
					item.setForeColor(ContextCompat.getColor(applicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
				}
			}
			else
			{
				Context applicationContext = mApplicationContext;
				String declareBigHours;

				if (hosRule.isBigDaySupported())
				{
					int totalBigDayHours = hosRule.getTotalBigDayHours();
					declareBigHours = applicationContext.getString(R.string.hos_main_hos_options_extensions_declare_big_day_hour, totalBigDayHours);
				}
				else
				{
					declareBigHours = applicationContext.getString(R.string.hos_main_hos_options_extensions_declare_big_day_hour_zero);
				}
				item = new OptionListItem(10, declareBigHours);
				if (workTimeExtensionsAvailable(10) != 0)
				{
					item.setForeColor(ContextCompat.getColor(applicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
				}
			}
		}
		OptionListItem weatherItem = new OptionListItem(13,
				mApplicationContext.getString(R.string.hos_list_option_adverse_weather));
		if(workTimeExtensionsAvailable(13) != 0)
		{
			weatherItem.setForeColor(ContextCompat.getColor(mApplicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
		}

		OptionListItem deferralItem = new OptionListItem(
				14, mApplicationContext.getString(R.string.hos_list_option_can_offduty_deferral_day_1));
		// Deferral is also greyed out while mDeferralDayOneEnabled is false. Nothing shown here
		// sets that flag, so it keeps its default of false.
		if((workTimeExtensionsAvailable(14) != 0) || !mDeferralDayOneEnabled)
		{
			deferralItem.setForeColor(ContextCompat.getColor(mApplicationContext,R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
		}
		// Stays null when the driver has no HOS rule, and then only the weather and deferral items
		// are listed.
		if(item != null)
		{
			normalWorkPrivilegeList.add(item);
		}
		normalWorkPrivilegeList.add(weatherItem);
		normalWorkPrivilegeList.add(deferralItem);
		return normalWorkPrivilegeList;
	}


	@Override
	public void runTask()
	{
		// Advances the HOS processor by mInterval, which is 1 here, on each scheduled run.
		HOSProcessor.getInstance().tick(mInterval);
	}

	
	public void activeSwitchDriver()
	{
		//Record accumulated time at the last HOS-calculation
		HOSProcessor.getInstance().switchDriverAccumulateSeconds();
		ApplicationsRuntimeData.getInstance().clear();
		
		Logger.get().d(LOG_TAG, "activeSwitchDriver(): Switch rule, activate rule");
	}

	
	public void activeDriverLogout()
	{
		ApplicationsRuntimeData.getInstance().clear();
		
		Logger.get().d(LOG_TAG, "activeDriverLogout(): Driver logout, activate rule");
	}


	/**
	 * @return 0 if the requested extension is available, otherwise a reason code
	 */
	public int workTimeExtensionsAvailable(int id)
	{
		IDriverLog driverLog = mDriverLogManager.getDriverLog();
		// With no driver log the status is 0, which is never 3, so the on-duty checks report code
		// 2.
		int driverStatus = driverLog != null ? driverLog.getCurrentDutyStatus() : 0;

		LoginApplication loginInstance = LoginApplication.getInstance();
		// Personal conveyance
		if (id == 12)
		{
			Driver currentDriver = loginInstance.getDriver();
			if (currentDriver != null && currentDriver.isPersonalConveyanceEnabled())
			{
				return 9;
			}
			return 0;
		}

		DriverSession activeSession = loginInstance.getActiveDriverSession();
		int startOfDayMinutes = activeSession.getActiveStartOfDay();
		HOSRulesResults latestHosRuleResults = activeSession.getLastHOSResults();
		// Every later check reads these results, so without a calculation the answer is code 3 for
		// all remaining ids.
		if (latestHosRuleResults == null)
		{
			return 3;
		}
		IHosRule latestHosRules = latestHosRuleResults.getHosRules();
		// Off duty deferral
		if(id == 14)
		{
			if (latestHosRuleResults.isCanadianRule())
			{
				if(latestHosRules.getCanadianAllowDeferral())
				{
					int deferralDays = latestHosRuleResults.getCanadianDeferralDay();
					// Bit 2 of the deferral day means deferral is available now (code 0). Bit 4
					// means day 2 is already running (code 20). Bit 2 is tested first, so it wins
					// when both are set.
					if ((deferralDays & 2) == 2)
					{
						return 0;
					}
					else if ((deferralDays & 4) == 4)
					{
						return 20;
					}
					else if (latestHosRuleResults.getCanadianMaxDeferralSeconds() <= 0)
					{
						return 30;
					}
					else if (latestHosRuleResults.isSmallResetUsedToday() || isTimeForSmallResetAvailableToday(latestHosRuleResults, startOfDayMinutes))
					{
						return 0;
					}
					else
					{
						return 24;
					}
				}
				else
				{
					return 28;
				}
			}
			else 
			{
				return 18;
			}
		}

		// Cancel big day
		if (id == 11)
		{
			int effectiveShortOnDutySecondsLeft = latestHosRuleResults.getEffectiveShortOnDutySecondsLeft();
			// A big day can be cancelled only while its on-duty time left is still greater than
			// the big-day seconds. Otherwise cancelling would leave the driver over the normal
			// limit.
			if (latestHosRuleResults.isBigDayToCalculate() && effectiveShortOnDutySecondsLeft > latestHosRules.getBigDaySeconds())
			{
				return 0;
			}
			else
			{
				return 29;
			}
		}
		else
		{
			// The remaining extensions require the driver to be on duty
			if (driverStatus != 3)
			{
				return 2;
			}

			// Declare adverse conditions
			if(id == 13)
			{
				Driver currentDriver = loginInstance.getActiveDriverSession().getDriver();
				if(currentDriver != null && !currentDriver.isAdverseWeatherOptionEnabled())
				{
					return 26;
				}

				if(latestHosRules.isShortHaulRule())
				{
					return 21;
				}

				if(latestHosRules.getAdverseConditionsSeconds() == 0)
				{
					return 23;
				}

				if(latestHosRuleResults.areAdverseConditionsOn())
				{
					return 4;
				}

				if(latestHosRuleResults.isBigDayToCalculate())
				{
					return 5;
				}

				if (hasExceededNormalOnDutyTime(latestHosRuleResults))
				{
					return 17;
				}

				// Returns 22 when the violation check on drive time finds less than 2 hours left.
				if(!violationDriveTimeLess2Hours(latestHosRuleResults))
				{
					return 0;
				}
				else
				{
					return 22;
				}

			}
			//allow declare a big day
			else if (id == 10)
			{
				Driver currentDriver = loginInstance.getActiveDriverSession().getDriver();

				if (latestHosRules.isShortHaulRule())
				{
					return 21;
				}

				if (!latestHosRules.isBigDaySupported())
				{
					return 23;
				}

				if (currentDriver != null && !currentDriver.areBigDaysAvailable())
				{
					return 1;
				}

				if (latestHosRuleResults.isCanadianRule())
				{
					return 16;
				}

				if (latestHosRuleResults.isOilfieldAffectBigDay())
				{
					return 8;
				}

				if (latestHosRuleResults.isAdverseWeatherToCalculate())
				{
					return 4;
				}

				if (hasExceededBigDayOnDutyTime())
				{
					return 6;
				}

				// Checked after the on-duty-time test, so code 6 takes priority over code 14 when
				// both apply.
				if (hasDeclaredBigDayThisWeek(latestHosRuleResults, startOfDayMinutes))
				{
					return 14;
				}

				if(currentDriver != null && !currentDriver.hasRequiredDutyToursForBigDay())
				{
					return 27;
				}
				if(currentDriver != null && currentDriver.getSBWillPair())
				{
					return 31;
				}
				if(!violationDriveTimeLess2Hours(latestHosRuleResults))
				{
					return 0;
				}
				else
				{
					return 22;
				}
			}
		}
		// Reached only for ids that none of the branches above handle.
		return 0;
	}


	/*
	* Is the oilfield wait active and supported by the current rule
	*/
	public boolean isOilfieldOn(boolean duringPrimaryDriver)
	{
		LoginApplication loginInstance = LoginApplication.getInstance();
		HOSRulesResults dayStatusResult = loginInstance.getDriverSession(duringPrimaryDriver).getLastHOSResults();
		// Both conditions are required: the wait must be on in the latest results and the current
		// rule must be an oilfield rule.
		boolean isOilfieldWaitOnInEffect = (dayStatusResult != null && dayStatusResult.isOilfieldWaitOn());
		boolean isOilfieldWaitEnabledInRule = isCurrentRuleOilfield(duringPrimaryDriver);

		return (isOilfieldWaitEnabledInRule && isOilfieldWaitOnInEffect);
	}


	public boolean isCurrentRuleOilfield(boolean duringPrimaryDriver)
	{
		IHosRule hosRule = duringPrimaryDriver ? getDriverHosRule() : getCoDriverHosRule();

		return (hosRule != null) && hosRule.isOilfieldRule();
	}


	public IHosRule getDriverHosRule()
	{
		final IDriverLog driverLog = mDriverLogManager.getDriverLog();
		// With no driver log the id -1 is passed, so the result depends on how getRule handles an
		// unknown id.
		final int ruleId = driverLog != null ? driverLog.getLastHosRuleId() : -1;

		return mConfig.getHosRules().getRule(ruleId);
	}


	public IHosRule getCoDriverHosRule()
	{
		final IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

		return (coDriverLog != null) ? mConfig.getHosRules().getRule(coDriverLog.getLastHosRuleId()) : null;
	}


	boolean isAvailableToActivateBigDay()
	{
		return !hasExceededBigDayOnDutyTime();
	}


	public boolean hasExceededBigDayOnDutyTime()
	{
		boolean exceededMaxBigDayAllowedOnDutyTime = false;
		LoginApplication loginInstance = LoginApplication.getInstance();
		if (loginInstance.isLogin())
		{
			DriverSession activeDriverSession = loginInstance.getDriverSession();
			HOSRulesResults hosRulesResults = activeDriverSession.getLastHOSResults();

			if (hosRulesResults != null)
			{
				IHosRule hosRule = hosRulesResults.getHosRules();
				// The arguments true, false, false ask for the on-duty limit with the big-day
				// extension applied. The normal limit, without arguments, is used in
				// hasExceededNormalOnDutyTime.
				int allowedOnDutySeconds = hosRule.getMaxShortOnDutySeconds(true, false, false);
				int effectiveShortOnDutySeconds = hosRulesResults.getEffectiveShortOnDutySeconds();
				exceededMaxBigDayAllowedOnDutyTime = effectiveShortOnDutySeconds > allowedOnDutySeconds;
			}
		}

		return exceededMaxBigDayAllowedOnDutyTime;
	}


	private boolean hasExceededNormalOnDutyTime(HOSRulesResults hosRulesResults)
	{
		boolean exceeded = false;
		if (hosRulesResults != null)
		{
			IHosRule hosRule = hosRulesResults.getHosRules();
			int allowedShortOnDutySeconds = hosRule.getMaxShortOnDutySeconds();
			int effectiveShortOnDutySeconds = hosRulesResults.getEffectiveShortOnDutySeconds();
			exceeded = effectiveShortOnDutySeconds > allowedShortOnDutySeconds;
		}

		return exceeded;
	}


	/**
	 * @param hosRuleResults HOSRuleResult calculated in this tick.
	 * @return true if a big day was declared within the rule's previous-days window
	 * and no big reset followed it.
	 */
	private boolean hasDeclaredBigDayThisWeek(HOSRulesResults hosRuleResults, int startOfDayMinutes)
	{
		// With null results this defaults to true, so a big day counts as already taken.
		boolean alreadyBigDayThisWeek = true;
		if (hosRuleResults != null)
		{
			final DTDateTime lastBigDay = hosRuleResults.getLastBigDayDateTime();
			final DTDateTime lastBigReset = hosRuleResults.getLastBigResetDateTime();
			// Converted before the null check; it is used only when lastBigDay is not null.
			final DTDateTime localLastBigDayDateTime = DTUtils.toLocal(lastBigDay);
			if(lastBigDay != null)
			{
				if(lastBigReset == null)
				{
					int previousDays = (int) hosRuleResults.getHosRules().getBigDayPrevDays();
					// The difference is counted from the start of today's log day. Once the last
					// big day is at least getBigDayPrevDays() days old, a new one is allowed.
					int diffInDays = DTUtils.toLocal(DTDateTime.now()).getDayStart(startOfDayMinutes).getDiffInDays(localLastBigDayDateTime);
					if (diffInDays >= previousDays)
					{
						alreadyBigDayThisWeek = false;
					}
				}
				else
				{
					// A big reset taken after the last big day clears it. Only a big day that
					// comes after the reset still blocks a new one inside the window.
					alreadyBigDayThisWeek = lastBigReset.isLess(lastBigDay);
					if (alreadyBigDayThisWeek)
					{
						int previousDays = (int) hosRuleResults.getHosRules().getBigDayPrevDays();
						int diffInDays = DTUtils.toLocal(DTDateTime.now()).getDayStart(startOfDayMinutes).getDiffInDays(localLastBigDayDateTime);
						if (diffInDays >= previousDays)
						{
							alreadyBigDayThisWeek = false;
						}
					}
				}
			}
			else
			{
				alreadyBigDayThisWeek = false;
			}
		}

		return alreadyBigDayThisWeek;
	}


	public boolean isBigDayActive()
	{
		HOSRulesResults lastHOSResults = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
		return (lastHOSResults != null) ? lastHOSResults.isBigDayToCalculate() : false;
	}


	public boolean needPromptToCancelBigDay()
	{
		// Cancel availability is checked even when no big day is active. The prompt appears only
		// when both conditions hold.
		boolean cancelAvailable = workTimeExtensionsAvailable(11) == 0;
		return isBigDayActive() && cancelAvailable;
	}


	private boolean isTimeForSmallResetAvailableToday(HOSRulesResults hosRulesResults, int startOfDayMinutes)
	{
		boolean available = false;
		LoginApplication loginInstance = LoginApplication.getInstance();
		if (loginInstance.isLogin() && hosRulesResults != null)
		{
			final DTDateTime now = DTDateTime.now();
			final DTDateTime nextDayStart = DTUtils.fromLocal(DTUtils.toLocal(now).getDayStart(startOfDayMinutes).getNextDay());
			// Runs from now to the start of the next local log day, which is offset by
			// startOfDayMinutes, and the day boundary is worked out in local time.
			final DTTimeSpan timeBeforeNextDay = new DTTimeSpan(nextDayStart, now);
			available = (timeBeforeNextDay.getTotalSeconds() + hosRulesResults.getConsecSecondsOff()) >= hosRulesResults.getRuleSmallResetSeconds();
		}

		return available;
	}


	/**
	 * @return true if the active driver has rest break warning times
	 */
	public boolean isEarlyOnDutyWarningRequired()
	{
		LoginApplication loginInstance = LoginApplication.getInstance();
		// Reads the session of whichever driver is active, primary or co-driver, unlike the other
		// checks that use getDriverSession() with no arguments.
		DriverSession activeDriverSession = loginInstance.getDriverSession(loginInstance.isPrimaryDriverActive());
		HOSRulesResults latestHosRuleResults = activeDriverSession.getLastHOSResults();
		List<?> breakWarningTimes = getRestBreakWarningTimes(latestHosRuleResults);
		return breakWarningTimes.size() > 0;
	}


	/**
	 * Builds the warning text shown when the driver goes on duty shortly before a pending break or reset
	 * would complete.
	 *
	 * @return Text describing the early on duty issue or an empty string if no issue is detected.
	 */
	public  String getEarlyOnDutyMessage()
	{
		String message = "";
		LoginApplication loginApplication = LoginApplication.getInstance();
		// The last results stored for the active driver; null when no calculation has been stored
		// yet.
		HOSRulesResults hosRulesResults = loginApplication.getDriverSession(loginApplication.isPrimaryDriverActive()).getLastHOSResults();
		if (hosRulesResults == null)
		{
			return message;
		}

		StringBuilder builder = new StringBuilder();
		List<Tuple<Integer, Integer>> tuples = getRestBreakWarningTimes(hosRulesResults);
		// Warning types: 0 rest break, 1 shift reset, 2 cycle reset, 4 Canadian big break,
		// 6 day 2 mandatory off duty, 7 split berth, 8 Canadian daily restart
		for (Tuple<Integer, Integer> tuple: tuples)
		{
			switch(tuple.getFirst())
			{
				case 1:
					builder.append(mApplicationContext.getString(hosRulesResults.isSpareTimeAccommodatedForSmallReset()
							? R.string.hos_warn_shift_reset_spare_time_accommodated:R.string.hos_warn_shift_reset,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));
					break;
				case 0:
				{
					String formatString = "hh:mm:ss ap";

					builder.append(mApplicationContext.getString(R.string.hos_warn_rest_break,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString(formatString)));
					break;
				}
				case 2:
					builder.append(mApplicationContext.getString(R.string.hos_warn_cycle_reset,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));
					break;
				case 7:

					builder.append(mApplicationContext.getString(R.string.hos_warn_split_berth,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));
					break;
				case 4:
					builder.append(mApplicationContext.getString(R.string.hos_warn_can_big_break,
							(int)hosRulesResults.getHosRules().getCanadianMinReqConsecBreakTime(),
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));

					break;
				case 8:
					builder.append(mApplicationContext.getString(R.string.hos_warn_can_daily_restart,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));

					break;
				case 6:
					builder.append(mApplicationContext.getString(R.string.hos_warn_day_2_mandatory_off_duty,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));

					break;
				default:
					break;
			}
		}

		// The confirmation prompt is appended only when at least one warning was written, so no
		// warning yields an empty string.
		if (builder.length() > 0) {
			builder.append(mApplicationContext.getString(R.string.hos_warn_confirm_duty_status_change));
		}

		return builder.toString();
	}


	/**
	 * Returns pairs of warning type and seconds until that break or reset completes, in the order
	 * rest break, split berth, shift reset, day 2 off duty, Canadian big break, cycle reset,
	 * Canadian daily restart. The list is empty for null results.
	 */
	private List<Tuple<Integer, Integer>> getRestBreakWarningTimes( HOSRulesResults hosRulesResults)
	{
		if(hosRulesResults == null)
		{
			return new ArrayList<>();
		}

		List<Tuple<Integer, Integer>> restBreakWarningTimes = new ArrayList<>();
		DTDateTime calcDateTime =  hosRulesResults.getCalculationDateTime();
		int timeSeconds = 0;
		if(calcDateTime != null)
		{
			// Rule times appear to be measured from the calculation instant; subtracting the
			// seconds elapsed since then rebases them on now. Example: 900 seconds remaining at a
			// calculation 400 seconds old leaves 500.
			timeSeconds = (int) new DTTimeSpan(calcDateTime).getTotalSeconds();
		}
		IHosRule rule = hosRulesResults.getHosRules();

		// A rest break warning applies only when the rule sets a limit before a break, no break
		// has already been taken since the last shift reset, and not only drive time counts toward
		// that limit.
		if(hosRulesResults.getRuleMaxTimeBeforeBreakRequiredSeconds() > 0 &&
				!hosRulesResults.isRestBreakExistsAfterShiftReset() &&
				!rule.isCountOnlyDriveTowardsTimeBeforeBreak())
		{
			int timeRemainingToCompleteRestBreak = hosRulesResults.getTimeRemainingToCompleteRestBreak();
			// Integer.MIN_VALUE means the rule reports no pending completion for this clock, so it
			// must be skipped before subtracting, which would otherwise overflow.
			if(timeRemainingToCompleteRestBreak != Integer.MIN_VALUE)
			{
				timeRemainingToCompleteRestBreak -= timeSeconds;
				// Only a rest break ending within the next 10 minutes (600 seconds) produces a
				// warning; a break already complete (zero or less) does not.
				if(timeRemainingToCompleteRestBreak > 0 && timeRemainingToCompleteRestBreak <= 600)
				{
					restBreakWarningTimes.add(new Tuple<Integer, Integer>(0,
							timeRemainingToCompleteRestBreak));
				}
			}
		}

		int timeRemainingToCompleteSplitBerth = hosRulesResults.getTimeRemainingToCompleteSplitBerth();
		if(timeRemainingToCompleteSplitBerth != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteSplitBerth -= timeSeconds;
			boolean pairSB = false;
			LoginApplication loginApplication = LoginApplication.getInstance();
			Driver driver = loginApplication.getDriverSession(loginApplication.isPrimaryDriverActive()).getDriver();
			if(driver != null && driver.getSBWillPair())
			{
				pairSB = true;
			}

			// A split berth warning has no time window; any positive remainder is reported, but
			// only for the US federal co-driver rule or when the driver is set to pair sleeper
			// berth periods.
			if(rule.getRuleType() == IHosRule.RuleTypes.UsFederalCoDriver || pairSB)
			{
				if(timeRemainingToCompleteSplitBerth > 0)
				{
					restBreakWarningTimes.add(new Tuple<Integer, Integer>(7,
							timeRemainingToCompleteSplitBerth));

				}
			}
		}

		int timeRemainingToCompleteSmallReset = hosRulesResults.getTimeRemainingToCompleteSmallReset();
		if(timeRemainingToCompleteSmallReset != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteSmallReset -= timeSeconds;
			if(timeRemainingToCompleteSmallReset > 0 && timeRemainingToCompleteSmallReset <= 3600)
			{
				restBreakWarningTimes.add(new Tuple<Integer, Integer>(1,
						timeRemainingToCompleteSmallReset));
			}
		}

		int timeRemainingToCompleteCanDeferralDay2Mandatory10Hours = hosRulesResults.getTimeRemainingToCompleteCanDeferralDay2MandatoryOffDuty();
		if(timeRemainingToCompleteCanDeferralDay2Mandatory10Hours != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteCanDeferralDay2Mandatory10Hours -= timeSeconds;
			// The day 2 mandatory off duty warning uses a wider window of 3 hours (10800 seconds);
			// the other resets use 1 hour (3600 seconds).
			if(timeRemainingToCompleteCanDeferralDay2Mandatory10Hours > 0 && timeRemainingToCompleteCanDeferralDay2Mandatory10Hours <= 10800)
			{
				restBreakWarningTimes.add(new Tuple<Integer, Integer>(6,
						timeRemainingToCompleteCanDeferralDay2Mandatory10Hours));
			}
		}

		int timeRemainingToCompleteCanBigBreak = hosRulesResults.getTimeRemainingToCompleteCanBigBreak();
		if(timeRemainingToCompleteCanBigBreak != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteCanBigBreak -= timeSeconds;
			if(timeRemainingToCompleteCanBigBreak > 0 && timeRemainingToCompleteCanBigBreak <= 3600)
			{
				restBreakWarningTimes.add(new Tuple<Integer, Integer>(4,
						timeRemainingToCompleteCanBigBreak));
			}
		}

		int timeRemainingToCompleteBigReset = hosRulesResults.getTimeRemainingToCompleteBigReset();
		if(timeRemainingToCompleteBigReset != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteBigReset -= timeSeconds;
			if(timeRemainingToCompleteBigReset > 0 && timeRemainingToCompleteBigReset <= 3600)
			{
				restBreakWarningTimes.add(new Tuple<Integer, Integer>(2,
						timeRemainingToCompleteBigReset));
			}
		}

		int timeRemainingToCompleteCanDailyRestart = hosRulesResults.getTimeRemainingToCompleteCanDailyRestart();
		if(timeRemainingToCompleteCanDailyRestart != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteCanDailyRestart -= timeSeconds;
			if(timeRemainingToCompleteCanDailyRestart > 0 && timeRemainingToCompleteCanDailyRestart <= 3600)
			{
				restBreakWarningTimes.add(new Tuple<Integer, Integer>(8,
						timeRemainingToCompleteCanDailyRestart));
			}
		}

		return restBreakWarningTimes;
	}



	/**
	 * Treats the drive limit as reached once total drive time is within 300 seconds of the
	 * effective maximum. Example: an 11 hour limit of 39600 seconds counts as exceeded from 39300
	 * seconds on.
	 */
	private boolean hasExceededDriveTime(HOSRulesResults results)
	{
		if(results == null)
		{
			return false;
		}

		int maxTotalDriveSeconds = results.getRuleEffectiveMaxTotalDriveSeconds();
		int totalDriveSeconds = results.getTotalDriveSeconds();

		// Within 5 minutes is considered already exceeded
		maxTotalDriveSeconds = maxTotalDriveSeconds - 300;
		return maxTotalDriveSeconds <= totalDriveSeconds;
	}


	/**
	 * Checks whether the drive time exceeds the rule maximum by at least the adverse conditions allowance.
	 */
	private boolean violationDriveTimeLess2Hours(HOSRulesResults results)
	{
		boolean huge = false;
		if(results != null)
		{
			IHosRule rule = results.getHosRules();
			int maxTotalDriveSeconds = rule.getMaxTotalDriveSeconds();
			int totalDriveSeconds = results.getTotalDriveSeconds();
			// The difference is measured against the rule's base maximum, not the effective
			// maximum, so an allowed extension does not hide it.
			if(totalDriveSeconds - maxTotalDriveSeconds >= rule.getAdverseConditionsSeconds())
			{
				huge = true;
			}
		}

		return huge;
	}


	/**
	 * Returns true when no small reset has been recorded, or when the latest entry of type 48 is
	 * later than the last small reset. Returns false when the log, results or that entry is
	 * missing.
	 */
	private boolean hasViolationsToday(IDriverLog driverLog, HOSRulesResults results )
	{
		boolean hasViolation = false;
		if(driverLog != null)
		{
			if(results == null)
			{
				return hasViolation;
			}

			IDriverLogEntry lastShiftReset = driverLog.getLastDriverLogEntry(48);
			if(lastShiftReset == null)
			{
				return hasViolation;
			}

			DTDateTime lastSmallResetDateTime = results.getLastSmallResetDateTime();
			if(lastSmallResetDateTime == null)
			{
				return true;
			}

			DTDateTime dt = lastShiftReset.getTimestamp();
			if(dt != null && dt.isGreater(lastSmallResetDateTime))
			{
				return true;
			}
		}
		return hasViolation;
	}


	public void startDetectLowOnDutyTime()
	{
		mLowOnDutyTimeChecker.startDetectWorkTimeExtension();
	}


	public LowOnDutyTimeChecker getLowOnDutyTimeChecker()
	{
		return mLowOnDutyTimeChecker;
	}


	public void createHosDailyLogDriverLogEntry(IDriverLog driverLog)
	{
		createHosDailyLogDriverLogEntry(driverLog, null);
	}


	public void createHosDailyLogDriverLogEntry(IDriverLog driverLog, DTDateTime calcTime)
	{
		HOSRulesResults results = calculateHosRulesResultForCertainTime(driverLog, calcTime);
		createHosDailyLogDriverLogEntry( results, driverLog);
	}


	public void createHosDailyLogDriverLogEntry(HOSRulesResults results, IDriverLog driverLog)
	{
		if(results == null || driverLog == null)
		{
			return;
		}

		int totalDriveSeconds = results.getTotalDriveSeconds();
		int totalLongOnDutySeconds = results.getTotalLongOnDutySeconds();

		int driveSecondsLeft = results.getDriveSecondsLeft();
		int effectiveShortOnDutySecondsLeft = results.getEffectiveShortOnDutySecondsLeft();
		int totalAccumulateSeconds = results.getOnDutySecondsLeft();
		int weeklyDutyTimeLeftSeconds = results.getTotalLongOnDutySecondsLeft();

		// Drive time left is bounded by whichever of the drive, shift on-duty and weekly limits
		// runs out first; on-duty time left ignores the drive limit.
		int nextDriveEventSeconds = Math.min(effectiveShortOnDutySecondsLeft, driveSecondsLeft);
		nextDriveEventSeconds = Math.min(nextDriveEventSeconds, weeklyDutyTimeLeftSeconds);
		int nextOnDutyEventSeconds = Math.min(effectiveShortOnDutySecondsLeft, weeklyDutyTimeLeftSeconds);

		int currentDutyStatus = driverLog.getCurrentDutyStatus();

		DTDateTime calculationTime = results.getCalculationDateTime();
		DTDateTime calcDayLocal = DTUtils.toLocal(calculationTime);
		double dailyDistance = GraphicLogUtils.getDayDistanceInMiles(driverLog.getDriverId(), calcDayLocal, driverLog.getDayStartHour());

		int recapTomorrow = 0;
		DTDateTime nextAvailableReset = null;
		DTDateTime resetCompleteOn = null;
		IHosRule rule = results.getHosRules();
		// Recap and reset times are only worked out while the current segment is a break under a
		// non-Canadian rule that defines a big reset; otherwise they stay 0 and null.
		if(DutyStatus.isBreak(results.getSegmentDutyStatus()) && !rule.isCanadianRule() && rule.getBigReset() > 0)
		{
			recapTomorrow = calculateRecapTomorrow(driverLog, results);
			nextAvailableReset = calculateNextAvailableResetTime(driverLog, results);
			resetCompleteOn = calculateResetCompleteOn( results, nextAvailableReset);
		}

		// The rule abbreviation is matched by substring, so any rule whose name contains this text
		// drops the next available reset, even though the reset completion time is kept.
		if(rule.getRuleAbbreviation().contains("Dec 2014"))
		{
			// Do not set nextAvailableReset if in a Dec 2014 rule.
			nextAvailableReset = null;
		}

		ILogViewDataGenerator logViewDataGenerator = getLogViewDataGenerator(LoginApplication.getInstance().isPrimaryDriverActive());

		LogViewData logViewData = null;
		if(logViewDataGenerator != null)
		{
			DTDateTime customDateTime = results.getCalculationDateTime();
            // Uses the calculation time when present, falling back to now, so the daily totals
            // match the day the results describe.
            logViewData = logViewDataGenerator.getLogViewDataForDay(customDateTime != null ? customDateTime : DTDateTime.now(), null);
		}
		else{
			Logger.get().w(LOG_TAG, "createHosDailyLogDriverLogEntry(): logViewDataGenerator is null" );
		}

		int offDutySeconds = 0;
		int onDutySeconds = 0;
		int sleeperBerthSeconds = 0;
		int driveSeconds = 0;

		if(logViewData != null)
		{
			HosGraphData.Daily dailyGraphData = logViewData.getDriverGraphData().getOriginalDaily();
			offDutySeconds = dailyGraphData.getOffDutySeconds();
			onDutySeconds = dailyGraphData.getOnDutySeconds();
			sleeperBerthSeconds = dailyGraphData.getSleeperBerthSeconds();
			driveSeconds = dailyGraphData.getDriveSeconds();
		}else{
			Logger.get().d(LOG_TAG, "createHosDailyLogDriverLogEntry(): logViewData is null" );
		}

		//read daily remaining time on rest break clock from the violations
		int remainingTimeOnRestBreakClock = 0;
		HOSViolations violations = results.getViolations();

		if(violations != null)
		{
			// The rest break clock remainder is read from the violation limit with id 10 and stays
			// 0 when there are no violations or no such limit.
			Integer limit = violations.getViolationLimit(10);
			if(limit != null)
			{
				remainingTimeOnRestBreakClock = limit;
			}
		}

		// The total long on-duty seconds are passed twice, once as total on-duty time and once as
		// the total accumulated time, matching the logged fields.
		mDriverLogUtils.createHosDailyDriverLogEntry(driverLog,
				calculationTime, totalDriveSeconds, totalLongOnDutySeconds,
				nextDriveEventSeconds, totalLongOnDutySeconds, nextOnDutyEventSeconds, weeklyDutyTimeLeftSeconds, currentDutyStatus,
				dailyDistance, recapTomorrow,  nextAvailableReset, resetCompleteOn,
				offDutySeconds, onDutySeconds,
				sleeperBerthSeconds, driveSeconds, totalAccumulateSeconds, remainingTimeOnRestBreakClock);

		Logger.get().v(LOG_TAG, "createHosDailyLogDriverLogEntry(): calculationTime=" + getUniversalTimeString(calculationTime) +
				";totalDriveTime=" + totalDriveSeconds +
				";totalOnDutyTime=" + totalLongOnDutySeconds +
				";driveTimeLeft=" + nextDriveEventSeconds +
				";totalAccumulateTime=" + totalLongOnDutySeconds +
				";onDutyTimeLeft=" + nextOnDutyEventSeconds +
				";weeklyDutyTimeLeft=" + weeklyDutyTimeLeftSeconds +
				";currentDutyStatus=" + currentDutyStatus +
				";dailyDistance=" + dailyDistance +
				";recapTomorrow=" + recapTomorrow +
				";nextAvailableReset=" + getUniversalTimeString(nextAvailableReset) +
				";resetCompleteOn=" + getUniversalTimeString(resetCompleteOn) +
				";dailyOffDutySeconds=" + offDutySeconds +
				";dailyOnDutySeconds=" + onDutySeconds +
				";dailySleeperBerthSeconds=" + sleeperBerthSeconds +
				";dailyDriveSeconds=" + driveSeconds +
				";longOnDutySecondsLeft=" + totalAccumulateSeconds +
				";remainingTimeOnRestBreakClock=" + remainingTimeOnRestBreakClock );

	}


	public void annotateBigDayOrAdverseCondition(DTDateTime calcTime, IDriverLog driverLog, int extensionType)
	{
		IDutyStatusDriverLogEntry currentEntry = driverLog.getDutyStatusEvent(calcTime);
		if(currentEntry == null)
		{
			return;
		}

		annotateDriverLogEntry(currentEntry, extensionType, driverLog);
	}


	private void annotateDriverLogEntry(IDutyStatusDriverLogEntry currentEntry, int extensionType, IDriverLog driverLog)
	{

		// Only entries with duty status 2 are annotated; all others are left unchanged.
		if(currentEntry.getDutyStatus() != 2)
		{
			return;
		}

		String dutyStatusChangeOneComment = currentEntry.getDutyStatusChangeCommentOne();
		String dutyStatusChangeTwoComment = currentEntry.getDutyStatusChangeCommentTwo();
		// An entry already holding an annotation of the same extension type in either comment is
		// skipped, so repeated calls do not add it again.
		if(!areCommentsUnrelatedWithExtensionType(dutyStatusChangeOneComment, dutyStatusChangeTwoComment, extensionType))
		{
			return;
		}

		int exceptionComment;
		// Extension type 1 means big day; any other value is annotated as adverse weather.
		if(extensionType == 1)
		{
			exceptionComment = R.string.big_day_annotation;
		}
		else{
			exceptionComment = R.string.adverse_weather_annotation;
		}
		// When the first comment is empty the annotation is written as the change comment;
		// otherwise it goes to the other comment slot.
		boolean isEntryChangeType = StringUtils.isEmpty(dutyStatusChangeOneComment);
		driverLog.editDriverLogEntryComment(currentEntry, mApplicationContext.getString(exceptionComment), isEntryChangeType);
	}


	public void annotateInViolation(DTDateTime currentDateTime, DTDateTime violationBeginTime, IDriverLog driverLog, int extensionType){
		// Collects entries of type 41 inside the violation window, then also adds the duty status
		// already in effect at its start, since that status may have begun before the window.
		List<IDriverLogEntry> listDriverLogEntry = driverLog.getDriverLogEntriesBetweenTimes(41, violationBeginTime, currentDateTime);

		if(!listDriverLogEntry.isEmpty())
		{
			// Also include the duty status in effect before the first entry
			IDriverLogEntry driverLogEntry = listDriverLogEntry.get(0);
			IDutyStatusDriverLogEntry prevDutyStatusDriverLogEntry = driverLog.getPreviousDutyStatus(driverLogEntry.getTimestamp());

			if(prevDutyStatusDriverLogEntry != null){
				listDriverLogEntry.add(0, prevDutyStatusDriverLogEntry);
			}
		}

		for(IDriverLogEntry driverLogEntry : listDriverLogEntry)
		{
			if(driverLogEntry instanceof IDutyStatusDriverLogEntry)
			{
				IDutyStatusDriverLogEntry currentEntry = (IDutyStatusDriverLogEntry) driverLogEntry;
				annotateDriverLogEntry(currentEntry, extensionType, driverLog);
			}
		}
	}


	public boolean areCommentsUnrelatedWithExtensionType(String comment1, String comment2, int extensionType){
		int newComment1Type = isCommentRelatedToWorkTimeExtensions(comment1);
		boolean isComment1ExtensionDifferent = (newComment1Type != extensionType) ? true : false;

		int newComment2Type = isCommentRelatedToWorkTimeExtensions(comment2);
		boolean isComment2ExtensionDifferent = (newComment2Type != extensionType) ? true : false;

		return ((isComment1ExtensionDifferent) && (isComment2ExtensionDifferent));
	}


	// Returns 1 for a big day comment, 0 for an adverse weather comment, -1 otherwise
	private int isCommentRelatedToWorkTimeExtensions(String driverLogChangeComment){
		// Matching uses contains, so an annotation embedded in longer driver text still counts; a
		// big day match wins when both are present.
		if (driverLogChangeComment != null && driverLogChangeComment.contains(mApplicationContext.getString(R.string.big_day_annotation)))
		{
			return 1;
		}
		else if (driverLogChangeComment != null && driverLogChangeComment.contains(mApplicationContext.getString(R.string.adverse_weather_annotation)))
		{
			return 0;
		}
		else{
			return -1;
		}
	}


	private String getUniversalTimeString(DTDateTime dateTime){
		return dateTime != null ? dateTime.toUniversalString() : "null";
	}


	public void doCalculation(boolean isDriverOne)
	{
		IDriverLog driverLog = mDriverLogManager.getDriverLog(isDriverOne);
		if(driverLog == null)
			return;

		HOSRulesResults results = calculateHosRulesResultForCertainTime(driverLog, null);
		// Stores the results in the session so later warnings read from getLastHOSResults use this
		// calculation.
		LoginApplication.getInstance().getDriverSession(isDriverOne).setLastHOSResults(results, isDriverOne);
	}


	/**
	 * With no time given, the rule comes from the last rule on the log and the calculation uses
	 * now; with a time, the rule in effect at that time is used. Falls back to the default rule,
	 * and returns null when no rule can be found.
	 */
	public HOSRulesResults calculateHosRulesResultForCertainTime(IDriverLog driverLog, DTDateTime dateTime)
	{
		if(driverLog == null)
		{
			return null;
		}
		IHosRule rule = null;
		DTDateTime calcDT = dateTime;
		if(calcDT == null){
			rule = mConfig.getHosRules().getRule(driverLog.getLastHosRuleId());
			calcDT = DTDateTime.now();
		}
		else{
			int hosRuleIndex = driverLog.getLastHosRuleIdByTime(calcDT);
			rule = mConfig.getHosRules().getRule(hosRuleIndex);
		}

		if(rule == null)
		{
			int defaultHOSRule = getDefaultHOSRule( driverLog, dateTime );
			rule = mConfig.getHosRules().getRule(defaultHOSRule);
		}

		if(rule == null)
		{
			return null;
		}

		String driverId = driverLog.getDriverId();
		LoginApplication loginApplication = LoginApplication.getInstance();
		Driver driver = loginApplication.getDriverById(driverId);
		boolean sbPairing = (driver != null && driver.getSBWillPair());

		HOSCalc hosCalc = new HOSCalc(rule);

		// The events used start from the earliest engine entry, so the set of distinct rules is
		// taken over that same span up to the calculation time.
		List<IDriverLogEntry> hosEngineEvents = driverLog.getHosEngineCalcEntries(calcDT, 2);
		DTDateTime earliestDriverLogEntry = IDriverLog.getEarliestDt(hosEngineEvents);

		int dayStartHour = driverLog.getDayStartHour();

		return hosCalc.calculate(driverLog.getUniqueHosRules(earliestDriverLogEntry, calcDT), hosEngineEvents, calcDT,
				DTUtils.getTimeOffsets(), dayStartHour, sbPairing, false);
	}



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


	@Override
	public void onDestroy() {
		// Skipping here keeps teardown from running on an instance that was never set up, or
		// twice. It also avoids closing a null state machine.
		if (!isSetUp()) {
			Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
			return;
		}

		Logger.get().v(LOG_TAG, "onDestroy()");
		// This block runs later on the main thread, so the unsubscribes may finish after the rest
		// of onDestroy and after setIsSetUp(false). Code below must not depend on them having
		// happened.
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Unsubscribe from events. Note: events must be unsubscribed on the UI thread!
				mPubSub.unsubscribe(mHosStateChangeEntryReceivedEvent);
				mHosStateChangeEntryReceivedEvent = null;
				mPubSub.unsubscribe(mEngineStateChangedEvent);
				mEngineStateChangedEvent = null;
				mPubSub.unsubscribe(mEngineStateChangeReceivedEvent);
				mEngineStateChangeReceivedEvent = null;
				mPubSub.unsubscribe(mObcConnectionChangedEvent);
				mObcConnectionChangedEvent = null;
				mPubSub.unsubscribe(mMotionStateChangedEvent);
				mMotionStateChangedEvent = null;
				mPubSub.unsubscribe(mAvlDataReceivedEvent);
				// Both AVL subscriptions are released. Only mAvlDataReceivedEvent is nulled
				// afterwards.
				mPubSub.unsubscribe(mAvlDataReceivedEventForYardMove);
				mAvlDataReceivedEvent = null;

				mPubSub.unsubscribe(mDriverLoginCompletedEvent);
				mPubSub.unsubscribe(mDriverCarrierChangedEvent);
				mDriverLoginCompletedEvent = null;
				mDriverCarrierChangedEvent = null;
			}
		});

		// Unsubscribe from IPC events
		EventBus.handleBusEventSubscribe(false, BusEvent.DriverSwitched, this);
		// This list must match the IPC subscriptions made at setup. A subscription left out here
		// keeps this instance receiving events after destroy.
		EventBus.handleBusEventSubscribe(false, BusEvent.PaperLogModeChanged, this);
		EventBus.handleBusEventSubscribe(false, BusEvent.VehicleConnectionStatusChanged, this);
		EventBus.handleBusEventSubscribe(false, BusEvent.VehicleAssociation, this);
		EventBus.handleBusEventSubscribe(false, BusEvent.Login, this);
		EventBus.handleBusEventSubscribe(false, BusEvent.Logout, this);

		// Un-register API command
		unregisterApiCommand();

		// Close the change duty status state machine.
		mChangeDutyStatusStateMachine.close();
		mChangeDutyStatusStateMachine = null;

		// Unregistering a receiver that was never registered throws. This relies on the guard
		// above having confirmed setup.
		mApplicationContext.unregisterReceiver(mRoadnetManifestStateReceiver);

		super.onDestroy();

		// Cleared last so a second onDestroy call takes the early return.
		setIsSetUp(false);
	}


	@Override
	public void registerApiCommand() {
		// If the API application with this id is absent, nothing is registered and no error is
		// reported.
		MobileAPIApplication app = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);
		if( app == null ){
			return;
		}

		// Each name and version registered here needs a matching entry in unregisterApiCommand and
		// a case in execute. Otherwise the call falls to "Command not found".
		app.registerCommand("hosstatus", "1.0", this);
		app.registerCommand("hosstatus", "2.0", this);
		app.registerCommand("newremark", "1.0", this);
		app.registerCommand("sethosstatus", "1.0", this);
		app.registerCommand("dsloc", "1.0", this);
		app.registerCommand("drivetimeleft", "1.0", this);
		app.registerCommand("onduty", "1.0", this);
		app.registerCommand("offduty", "1.0", this);
		app.registerCommand("viewsummary", "1.0", this);
		app.registerCommand("viewlog", "1.0", this);
		app.registerCommand("shippinginfo", "1.0", this);
		app.registerCommand("viewdutystatus", "1.0", this);
		app.registerCommand("changeunitofdistance", "1.0", this);
		app.registerCommand("getunitofdistance", "1.0", this);
		app.registerCommand("setlanguage", "1.0", this);
		app.registerCommand("getlanguage", "1.0", this);
		app.registerCommand("carrierenabled", "1.0", this);

		// private commands
		app.registerPrivateCommand("setdutystatus", "1.0", this);
		app.registerPrivateCommand("hosclocks", "1.0", this);
		app.registerPrivateCommand("specialdrivingcondition", "1.0", this);
		app.registerPrivateCommand("unhandleduvaexists", "1.0", this);
		app.registerPrivateCommand("unacknowledgedcarriereditsexist", "1.0", this);
		app.registerPrivateCommand("integrateddutystatuschange", "1.0", this);
		app.registerPrivateCommand("continueintegrateddutystatuschange", "1.0", this);
		app.registerPrivateCommand("getavailabledutystatuses", "1.0", this);
	}


	@Override
	public void unregisterApiCommand() {
		MobileAPIApplication app = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);
		if( app == null ){
			return;
		}

		app.unregisterCommand("hosstatus", "1.0");
		app.unregisterCommand("hosstatus", "2.0");
		app.unregisterCommand("newremark", "1.0");
		app.unregisterCommand("sethosstatus", "1.0");
		app.unregisterCommand("dsloc", "1.0");
		app.unregisterCommand("drivetimeleft", "1.0");
		app.unregisterCommand("onduty", "1.0");
		app.unregisterCommand("offduty", "1.0");
		app.unregisterCommand("viewsummary", "1.0");
		app.unregisterCommand("viewlog", "1.0");
		app.unregisterCommand("shippinginfo", "1.0");
		app.unregisterCommand("viewdutystatus", "1.0");
		app.unregisterCommand("changeunitofdistance", "1.0");
		app.unregisterCommand("getunitofdistance", "1.0");
		app.unregisterCommand("setlanguage", "1.0");
		app.unregisterCommand("getlanguage", "1.0");
		app.unregisterCommand("carrierenabled", "1.0");

		// private commands
		app.unregisterPrivateCommand("setdutystatus", "1.0");
		app.unregisterPrivateCommand("hosclocks", "1.0");
		app.unregisterPrivateCommand("specialdrivingcondition", "1.0");
		app.unregisterPrivateCommand("unhandleduvaexists", "1.0");
		app.unregisterPrivateCommand("unacknowledgedcarriereditsexist", "1.0");
		app.unregisterPrivateCommand("integrateddutystatuschange", "1.0");
		app.unregisterPrivateCommand("continueintegrateddutystatuschange", "1.0");
		app.unregisterPrivateCommand("getavailabledutystatuses", "1.0");
	}


	@Override
	public String execute(String command) {
		// Trimmed and lower-cased, so "HOSStatus " matches "hosstatus". A missing cmd becomes ""
		// and gets code 11.
		String cmd = StringUtils.getParseValue(command, "cmd", "").trim().toLowerCase();
		// Only hosstatus reads the version. It defaults to "1.0" when the caller omits it.
		String version = StringUtils.getParseValue(command, "version", "1.0");

		String response;
		switch (cmd) {
		case "hosstatus":
			response = executeHosStatusCmd(version);
			break;
		case "integrateddutystatuschange":
			response = executeIntegratedDutyStatusChangeCmd(command);
			break;
		case "continueintegrateddutystatuschange":
			response = continueIntegratedDutyStatusChangeCmd(command);
			break;
		case "setdutystatus":
			response = executeSetHosStatusCmd(command, true);
			break;
		case "sethosstatus":
		// onduty and offduty share the sethosstatus path. The second argument is true only for the
		// private setdutystatus command.
		case "onduty":
		case "offduty":
			response = executeSetHosStatusCmd(command, false);
			break;
		case "unhandleduvaexists":
			response = executeUnhandledUvaExists();
			break;
		case "unacknowledgedcarriereditsexist":
			response = executeUnacknowledgedCarrierEditsExist(command);
			break;
		case "getavailabledutystatuses":
			response = executeGetAvailableDutyStatusesCmd(command);
			break;
		case "newremark":
			response = executeNewRemarkCmd(command);
			break;
		case "dsloc":
			response = executeSetDsLocCmd(command);
			break;
		case "drivetimeleft":
			response = executeDriveTimeLeft();
			break;
		case "viewlog":
			response = executeViewLogCmd();
			break;
		case "viewsummary":
			response = executeViewSummaryCmd();
			break;
		case "shippinginfo":
			response = executeShippingInfoCmd(command);
			break;
		case "viewdutystatus":
			response = executeViewDutyStatusCmd();
			break;
		case "specialdrivingcondition":
			response = executeSpecialDrivingConditionCmd(command);
			break;
		case "hosclocks":
			response = executeClocksCmd(command);
			break;
		case "changeunitofdistance":
			response = executeChangeDriversUnitOfDistanceCmd(command);
			break;
		case "setlanguage":
			response = executeChangeLanguage(command);
			break;
		case "getlanguage":
			response = executeGetCurrentLanguage();
			break;
		case "getunitofdistance":
			response = executeDriversUnitOfDistanceCmd(command);
			break;
		case "carrierenabled":
			response = cmdCarrierEnabled(command);
			break;
		default:
			response = MobileAPIApplication.buildResponse(11, "text=Command not found.");
			break;
		}

		return response;
	}


	/**
	 * Detects an operating zone change for the driver or co-driver based on the current AvlData and queues it,
	 * unless all present drivers are ELD exempt or the operating zone was changed manually.
	 *
	 * @param avlData the current AVL data
	 * @param isPrimaryDriver true for the primary driver, false for the co-driver
	 */
	private void detectOperatingZoneChangeForDriver(AvlData avlData, boolean isPrimaryDriver) {
		IDriverLog driverLog = mDriverLogManager.getDriverLog(isPrimaryDriver);
		if (driverLog == null) {
			// guard: no driver log yet, abort trying to validate operating zone change
			return;
		}

		boolean isSameAsPreviousOperatingZone = true;

		// Determine if DriverOrCoDriverOperatingZoneChange has previously been triggered
		// and has not yet been answered by the user.
		// If it has not been answered and yet the screen is currently being displayed then exit
		// otherwise clear the operating zone change triggered flag.
		boolean hasAlreadyReportedOperatingZoneChangeEvent = !(isPrimaryDriver ?
				mOperatingZoneChangeDeque.isEmpty() : mOperatingZoneChangeDequeCoDriver.isEmpty());
		if (hasAlreadyReportedOperatingZoneChangeEvent) {
			if (!RuleSetDetailConfirmationActivity.hasActiveInstance()) {
				// Last driver operatingZone change request has been answered, can now process the next request
				if (isPrimaryDriver && mHasAlreadyPostedOZEventDriver) {
					mHasAlreadyPostedOZEventDriver = false;
				} else if (!isPrimaryDriver && mHasAlreadyPostedOZEventCoDriver) {
					mHasAlreadyPostedOZEventCoDriver = false;
				}
			}
			// Always returns while a record is pending, even after the flags are reset. A new
			// change can only be queued on a later call.
			return; // still handling a previous request, for debounce, return
		}

		OperatingZone opZoneImpl = driverLog.getLastOperatingZoneByTime(DTDateTime.now());


		//detect OpZone change
		OperatingZoneChangeRecord ozCR = OperatingZoneUtils.detectOperatingZoneChange(avlData, opZoneImpl);
		if (ozCR == null) {
			return; //guard: no operating zone change record available
		}
		// Reference comparison: a zone counts as unchanged only when it is the same object the
		// driver log returned.
		isSameAsPreviousOperatingZone = (opZoneImpl == ozCR.getCurrentOperatingZone());

		//ELD exempt case and manual OZ change case skip the OZ automation code
		//ELD exempt carriers never show operating zone change
		if (!isSameAsPreviousOperatingZone && !areAllPresentDriversEldExempt()) {
			//manual OZ change case
			boolean isOperatingZoneChangeManuallyAsPrimary = isPrimaryDriver ? mDriverOzManuallyChanged : mCoDriverOzManuallyChanged;
			if (isOperatingZoneChangeManuallyAsPrimary) {
				Logger.get().i(LOG_TAG, String.format("detectOperatingZoneChangeForDriver(): Manual OZ change suppressed for %s driver", isPrimaryDriver ? "primary" : "co"));
				return;
			}
			if(isPrimaryDriver){
				// The isEmpty check keeps a single pending record per driver even if two calls
				// race past the earlier check.
				if(mOperatingZoneChangeDeque.isEmpty())
					mOperatingZoneChangeDeque.add(ozCR);
			} else {
				if(mOperatingZoneChangeDequeCoDriver.isEmpty())
					mOperatingZoneChangeDequeCoDriver.add(ozCR);
			}
		}
		Logger.get().i(LOG_TAG, String.format("triggerOperatingZoneChangeIfRequired(): isSameAsPreviousOperatingZone=%1$b, " +
				"isPrimaryDriver=%2$b", isSameAsPreviousOperatingZone, isPrimaryDriver));
	}


	private String executeDriveTimeLeft() {
		StringBuffer responseData = new StringBuffer();
		String responseText = "text=HOS data not ready";
		String numMinutesToNextViolation;
		String extendedDuty = "";
		boolean contextSensitiveDisplay = false;
		String breakMessage = "";
		// 29 is returned when no HOS results exist yet. It becomes 0 once results are available.
		int mobileAPIResponseCode = 29;

		HOSRulesResults hosRulesResults = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
		if( hosRulesResults != null ){
			// Example: 5430 seconds left gives "90" when the value is truncated to whole minutes.
			// The same string is parsed back to an int for the warning level.
			numMinutesToNextViolation = "" + (DTUtils.getTruncatedMinutes(hosRulesResults.getDriveSecondsLeftToViolation()));
			extendedDuty = "" + hosRulesResults.getExtendDriveCondition();

			int warningLevel = 0;
			if( hosRulesResults.isInViolation() ) {
				// Being in violation forces the top level, 3, without consulting the checker.
				warningLevel = 3;
			}
			else if( mLowOnDutyTimeChecker != null ) {
				warningLevel = mLowOnDutyTimeChecker.getDriveTimeWarningLevel(Integer.parseInt(numMinutesToNextViolation));
			}

			contextSensitiveDisplay = warningLevel != 0;

			IDriverLog driverLog = mDriverLogManager.getDriverLog();
			int currentStatusCode = (driverLog != null ? driverLog.getCurrentDutyStatus() : 0);
			// The break or violation message is filled only for duty status codes 2 and 3. Other
			// statuses send an empty warning.
			if(currentStatusCode == 2 || currentStatusCode == 3) {
				if( hosRulesResults.isInViolation() ) {
					// if any, get driver's top drive time violation type to be included in the warning string
					String violTypes = StringUtils.merge(hosRulesResults.getViolations().getViolationTypes().toArray(), ",");
					breakMessage = String.format("In Violation - (%s)", violTypes);
				} else if( contextSensitiveDisplay ) {
					breakMessage = LowOnDutyTimeChecker.getBreakTypeMessage(hosRulesResults);
				}
			}

			responseText = "";
			mobileAPIResponseCode = 0;

			// Locale.US keeps the %d fields in ASCII digits whatever the device locale is. Example
			// output: violtime=90;break=...;warning=;show=0;warninglevel=0.
			responseData.append(String.format(Locale.US, "violtime=%1$s;break=%2$s;warning=%3$s;show=%4$d;warninglevel=%5$d",
					numMinutesToNextViolation, extendedDuty, breakMessage, contextSensitiveDisplay ? 1 : 0, warningLevel));
		}

		return MobileAPIApplication.buildResponse(mobileAPIResponseCode, responseText + responseData);
	}


	private String executeShippingInfoCmd(String command) {
		// Grab the parameters.
		String text = StringUtils.getParseValue(command, "text", "").trim();
		String subtext = StringUtils.getParseValue(command, "subtext", "").trim();
		// The caller's type is shifted by one, so a missing type (-1) becomes 0, meaning none.
		// Sent values 0 to 3 map to internal types 1 to 4.
		int type = StringUtils.getParseValue(command, "type", -1) + 1;
		boolean isGet = type != 0;



		boolean isTextNullOrEmpty = StringUtils.isEmpty(text);
		boolean isSubtextNullOrEmpty = StringUtils.isEmpty(subtext);

		// With no type and no text, this only reports whether any shipping records exist yet.
		if( !isGet && isSubtextNullOrEmpty && isTextNullOrEmpty ){
			// No type and no text: report whether shipping info is still needed
			return MobileAPIApplication.buildResponse(0, "infoneeded=" + !ShippingList.getInstance().hasShippingInfoRecords());
		}
		else if( !isGet || type < 1 || type > 4 ) {
			return MobileAPIApplication.buildResponse(15, "text=Invalid type");
		}

		ShippingList shippingList = ShippingList.getInstance();
		// A valid type with no text lists the existing entries of that type, comma-separated.
		if( isTextNullOrEmpty && isSubtextNullOrEmpty ){
			StringBuilder responseBuilder = new StringBuilder();
			for (Shipping shipping : shippingList) {
				if (type == shipping.getType()) {
					if (responseBuilder.length() > 0) {
						responseBuilder.append(",");
					}
					responseBuilder.append(shipping);
				}
			}
			return MobileAPIApplication.buildResponse(0, "list=" + responseBuilder);
		}
		else if( isTextNullOrEmpty ){
			return MobileAPIApplication.buildResponse(15, "text=Missing text");
		}
		else{
			Shipping shipping;
			switch( type ){
				case 1:
					shipping = Shipping.buildManifestNumber(Shipping.OPT.ADD, text);
					break;

				case 2:
					shipping = Shipping.buildRouteNumber(Shipping.OPT.ADD, text);
					break;

				case 3:
					shipping = Shipping.buildShipperCommodity(Shipping.OPT.ADD, text, subtext);
					break;

				case 4:
					shipping = Shipping.buildLoadInfo(Shipping.OPT.ADD, text, subtext);
					break;

				default:
					return MobileAPIApplication.buildResponse(15, "text=Invalid type");
			}

			// Every branch above builds with OPT.ADD, so this holds for all four types.
			if( shipping.getOpt() == Shipping.OPT.ADD.mV ) {
				// Now, send the shipping info to the proper driver(s).
				shippingList.add(shipping.clone(), true);
				if( mDriverLogManager.getCoDriverLog() != null ) {
					shippingList.add(shipping.clone(), false);
				}
			}
			// Saved even when nothing was added in this call.
			shippingList.save();
			return MobileAPIApplication.buildResponse(0, "text=success");
		}
	}


	private String executeViewLogCmd() {
		String text;
		int error;

		// The motion check comes first, so a moving vehicle gets 27 even when no HOS session
		// exists.
		if (VehicleApplication.getInstance().isInMotion()) {
			error = 27;
			text = "text=Vehicle is in motion";
		} else {
			ApplicationManager appManager = ApplicationManager.getInstance();
			if (appManager != null && appManager.getApplicationById(ApplicationID.APP_ID_HOS) != null){
				// Starts the screen and waits for it to complete before answering. The response is
				// built only after that wait.
				startApiScreenAndWaitToComplete(new Intent("IDashboardContract.ACTION_SHOW_LOG_VIEW"));
				error = 0;
				text = "text=Showing driver log";
			} else {
				error = 8;
				text = "text=No HOS session running";
			}
		}
		return MobileAPIApplication.buildResponse(error, text);
	}


	private String executeViewDutyStatusCmd() {
		String text;
		int error;

		if (VehicleApplication.getInstance().isInMotion()) {
			error = 27;
			text = "text=Vehicle is in motion";
		} else {
			ApplicationManager appManager = ApplicationManager.getInstance();
			if (appManager != null && appManager.getApplicationById(ApplicationID.APP_ID_HOS) != null) {
				startApiScreenAndWaitToComplete(new Intent("IDashboardContract.ACTION_DUTY_STATUS"));
				error = 0;
				text = "text=Showing duty status change screen";
			} else {
				error = 8;
				text = "text=No HOS session running";
			}
		}
		return MobileAPIApplication.buildResponse(error, text);
	}


	private String executeViewSummaryCmd() {
		String text;
		int error;

		if (VehicleApplication.getInstance().isInMotion()) {
			error = 27;
			text = "text=Vehicle is in motion";
		} else {
			ApplicationManager appManager = ApplicationManager.getInstance();
			if (appManager != null && appManager.getApplicationById(ApplicationID.APP_ID_HOS) != null){
				// The summary command opens the same log view intent as viewlog. Only the response
				// text differs.
				startApiScreenAndWaitToComplete(new Intent("IDashboardContract.ACTION_SHOW_LOG_VIEW"));
				error = 0;
				text = "text=Showing summary";
			} else {
				error = 8;
				text = "text=No HOS session running";
			}
		}
		return MobileAPIApplication.buildResponse(error, text);
	}


	@SuppressWarnings("unused")
	private String executeSetDsLocCmd(String pArgs)
	{
		int retType = 0;
		String text = "";

		String val = StringUtils.getParseValue(pArgs, "text", "");
		String lat = StringUtils.getParseValue(pArgs, "lat", "");
		String lon = StringUtils.getParseValue(pArgs, "lon", "");
		// Coordinates take priority over text: both lat and lon must be present, and then any
		// "text" is ignored.
		if(StringUtils.hasContent(lat) && StringUtils.hasContent(lon))
		{	
			String loc = lat.concat(",").concat(lon);					
			setManualDutyStatusEventMobileGpsLocation(new GpsLocation(loc));
		}
		else if(pArgs.contains("text="))
		{
			LoginApplication.getInstance().getDriverSession().setManualLocationAndTime(val, null, true);
		}
		else
		{
			text = "text=Missing parameter.";
			retType = 2;
		}

		return MobileAPIApplication.buildResponse(retType, text);
	}


	/**
	 * sethosstatus command
	 * @param pArgs command args
	 * @param isInternal whether the command is called internally or not
	 * @return The mobile API response.
	 */
	private String executeSetHosStatusCmd(String pArgs, boolean isInternal)
	{
		// Vehicle in motion?
		LinkedObc vehicleObc = VehicleApplication.getLinkedObc();
		if(VehicleApplication.getInstance().isInMotion())
		{
			Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - vehicle is in motion");
			return MobileAPIApplication.buildResponse(27, "text=Vehicle is in motion");
		}

		// Driver session is in paper log?
		LoginApplication loginApp = LoginApplication.getInstance();
		PaperLogMode paperLogMode = loginApp.getDriverSession().getPaperLogMode();
		if(paperLogMode != null && paperLogMode.isInPaperLogMode())
		{
			Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - driver session is in paper log mode");
			return MobileAPIApplication.buildResponse(57, "text=Vehicle is in Paper Log Mode");
		}

		// Internal callers skip the ELD company and ELD vehicle checks; only external requests are
		// limited by them.
		if(!isInternal)
		{
			// Check for ELD company...
			if(mConfig.getHosModule().getHostMode() == 2)
			{
				Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - public API disallowed for ELD company");
				return MobileAPIApplication.buildResponse(11, "text=Request is disallowed for ELD company");
			}

			// Check for ELD vehicle...
			if(vehicleObc.isAssociatedToDriver() && vehicleObc.isEldVehicle())
			{
				Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - public API disallowed for ELD vehicle");
				return MobileAPIApplication.buildResponse(11, "text=Request is disallowed for ELD vehicle");
			}
		}

		int retType = 2;
		String text = "text=Failed";

		String cmd = StringUtils.getParseValue(pArgs, "cmd", "").trim().toLowerCase();
		final String mode = StringUtils.getParseValue(pArgs, "mode", "").trim().toLowerCase();

		// No duty status requested yet
		mMobileApiNewDutyStatus = 4;

		// Was the SetHosStatus a setondduty or setoffduty command?
		if("onduty".equals(cmd) || "offduty".equals(cmd))
		{
			text = "text=No HOS session running";
			retType = 8;

			if(loginApp.isLogin() && HOSProcessor.getInstance() != null)
			{
				retType = 0;
				text = "text=Success";

				if("onduty".equals(cmd))
				{
					mMobileApiNewDutyStatus = 3;
				}
				else
				{
					mMobileApiNewDutyStatus = 0;
				}

				mIsSetHosStatusCommandActive = true;
				startApiScreenAndWaitToComplete(new Intent("IDashboardContract.ACTION_DUTY_STATUS"));

				// The HOSProcessor changes the duty status, so verify that it applied the requested one.
				if(HOSProcessor.getInstance().getSelectedDutyStatus() != mMobileApiNewDutyStatus)
				{
					retType = 18;
					text = "text=Failed";
				}
				else
				{
					// Return success, and set text to reflect the process
					text = "text=Setting driver ".concat(mMobileApiNewDutyStatus == 3 ? "on duty" : "off duty");
				}

				mMobileApiNewDutyStatus = 4;
				mIsSetHosStatusCommandActive = false;
			}
		}
		else
		{
			String status = StringUtils.getParseValue(pArgs, "status", "").trim().toLowerCase();
			if (StringUtils.isEmpty(status))
			{
				Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - missing duty status parameter");
				retType = 2;
				text = "text=Missing duty status";
			}
			else
			{
				switch(status)
				{
				case "off":
					mMobileApiNewDutyStatus = 0;
					break;
				case "sleep":
					mMobileApiNewDutyStatus = 1;
					break;
				case "drive":
					mMobileApiNewDutyStatus = 2;
					break;
				case "on":
					mMobileApiNewDutyStatus = 3;
					break;
				}

				text = "text=No HOS session running";
				retType = 8;

				if(loginApp.isLogin() && HOSProcessor.getInstance() != null)
				{
					// Off duty (0) through on duty (3)
					if (mMobileApiNewDutyStatus >= 0 && 
							mMobileApiNewDutyStatus <= 3 ) 
					{
						/*
						 * If driver is in Personal Conveyance mode, duty status
						 * cannot be changed from Off Duty.
						 */

						Driver driver = LoginApplication.getInstance().getDriver();
						boolean isEldVehicleConnected =
								driver != null && !driver.isEldExempt() && driver.isPrimaryDriver() &&
								vehicleObc.isAssociatedToDriver() &&
								vehicleObc.isConnected() && 
								SystemState
								.getObcState() == 1;

						IDriverLog driverLog = mDriverLogManager.getDriverLog();

						// A Canadian personal conveyance period still active now only permits Off
						// Duty (0); every other status is turned down with code 11 before the flag
						// is set.
						if (mMobileApiNewDutyStatus != 0
								&& driverLog != null
								&& driverLog.checkLatestPersonalConveyanceStatus(DTDateTime
										.now()) && driverLog.isLastOperatingZoneCanadian()) 
						{
							Logger.get().w(
									LOG_TAG,
									"executeSetHosStatusCmd(): rejected - personal conveyance active, only Off Duty allowed");
							return MobileAPIApplication
									.buildResponse(
											11,
											"text=The only option while in Personal Conveyance is Off Duty");
						} 
						else if (mMobileApiNewDutyStatus == 2
								&& !isEldVehicleConnected) 
						{
							Logger.get()
							.w(LOG_TAG,
									"executeSetHosStatusCmd(): rejected - Drive not allowed without connected ELD vehicle");
							return MobileAPIApplication
									.buildResponse(
											11,
											"text=Drive status cannot be selected manually when there is no ELD vehicle connected");
						} 
						else if (mMobileApiNewDutyStatus == 2
								&& !isEngineOn()) 
						{
							Logger.get()
							.w(LOG_TAG, "executeSetHosStatusCmd(): rejected - Drive not allowed when engine is off");
							return MobileAPIApplication
									.buildResponse(
											11,
											"text=The vehicle must be powered on to select a Drive status manually.");
						}

						// The flag stays true only while the status change is carried out and is
						// cleared again below; the early returns above happen before it is set, so
						// they never leave it true.
						mIsSetHosStatusCommandActive = true;
						// Silent mode sets the duty status without showing the dashboard.
						if ("silent".equals(mode)) 
						{
							loginApp.getDriverSession().setSelectedDutyStatus(mMobileApiNewDutyStatus, new DTDateTime(), false);
						}
						else
						{
							startApiScreenAndWaitToComplete(new Intent(
									"IDashboardContract.ACTION_DUTY_STATUS"));
						}

						// The HOSProcessor changes the duty status, so verify that it applied the requested one.
						if (HOSProcessor.getInstance().getSelectedDutyStatus() == mMobileApiNewDutyStatus)
						{
							retType = 0;
							text = "text=Success";
						}
						else
						{
							Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - requested duty status was not applied");
							retType = 18;
							text = "text=Failed";
						}

						// Put back to the "none" value so later reads of these fields see no
						// pending API request.
						mMobileApiNewDutyStatus = 4;
						mIsSetHosStatusCommandActive = false;
					} else {
						Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - invalid duty status parameter");
						retType = 15;
						text = "text=Invalid duty status";
					}
				} else {
					Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - no HOS session running");
				}
			}

		}

		// Send the response.
		return MobileAPIApplication.buildResponse(retType, text);
	}


	/**
	 * specialdrivingcondition command
	 * @param pArgs command args
	 * @return The mobile API response.
	 */
	private String executeSpecialDrivingConditionCmd(String pArgs)
	{
		int retType = 2;
		String text = "";

		String type = StringUtils.getParseValue(pArgs, "type", "").trim().toLowerCase();
		// The comment is lowercased before it is stored in the pending condition, so the original
		// case is lost.
		String comment = StringUtils.getParseValue(pArgs, "comment", "").trim().toLowerCase();
		// The length is checked after trimming. Type "none" takes any comment length, because it
		// only ends conditions.
		if(comment.length() < 4 || comment.length() > 60)
		{
			if(!type.equals("none"))
			{
				return MobileAPIApplication.buildResponse(55, "text=comment must be between 4 and 60 characters");
			}
		}

		LoginApplication loginApp = LoginApplication.getInstance();
		LinkedObc linkedObc = VehicleApplication.getLinkedObc();
		boolean isObcConnected = linkedObc.isAssociatedToDriver() && 
				linkedObc.isConnected() && 
				SystemState.getObcState() == 1;

		switch(type)
		{
		case "none":
		{
			// End both Personal Conveyance and Yard Move 
			IDriverLog driverLog = mDriverLogManager.getDriverLog();
			// Personal conveyance is stopped only when it is active now, while yard move stop is
			// called every time, even with a null driver log.
			if (driverLog != null && driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
			{
				PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog());
			}
			YardMoveHandler.getInstance().stopYardMove(driverLog);
			retType = 0;
			text = "text=Success";
		}
		break;

		case "personalconveyance":			
			// Personal conveyance needs Off Duty (0) and yard move needs On Duty (3), and both
			// need a connected vehicle; yard move also needs the engine on.
			if(HOSProcessor.getInstance().getSelectedDutyStatus() != 0)
			{
				return MobileAPIApplication.buildResponse(33, "text=Must be Off Duty to enter personal conveyance");
			}

			if (!isObcConnected)
			{
				return MobileAPIApplication.buildResponse(5, "text=Failure because no vehicle connected");
			}

			// put the comment into PersonalConveyance
			mPendingSpecialDrivingCondition = new SpecialDrivingCondition(
					1, comment, null);
			PersonalConveyanceHandler.getInstance().startPersonalConveyance(mDriverLogManager.getDriverLog(), IgnitionGlobals.getValidatedAvl(), loginApp.getDriverSession().getManualLocation());
			retType = 0;
			text = "text=Success";
			break;
		case "yardmove":			
			if(HOSProcessor.getInstance().getSelectedDutyStatus() != 3)
			{
				return MobileAPIApplication.buildResponse(32, "text=Must be On Duty to enter yard move");
			}

			if (!isObcConnected)
			{
				return MobileAPIApplication.buildResponse(5, "text=Failure because no vehicle connected");
			}

			if(!isEngineOn())
			{
				return MobileAPIApplication.buildResponse(56, "text=Failure because vehicle must be powered on");
			}

			// put the comment into YardMove
			mPendingSpecialDrivingCondition = new SpecialDrivingCondition(
					2, comment, null);
			YardMoveHandler.getInstance().startYardMove(mDriverLogManager.getDriverLog(), IgnitionGlobals.getValidatedAvl(), loginApp.getDriverSession().getManualLocation());
			retType = 0;
			text = "text=Success";
			break;
		default:
			return MobileAPIApplication.buildResponse(15, "text=Not a valid special driving condition");
		}

		return MobileAPIApplication.buildResponse(retType, text);
	}


	/**
	 * Execute the NewRemark command
	 * @param pArgs command args
	 * @return The mobile API response.
	 */
	private String executeNewRemarkCmd(String pArgs)
	{
		// Vehicle in motion?
		if(VehicleApplication.getInstance().isInMotion())
		{
			return MobileAPIApplication.buildResponse(27, "text=Vehicle is in motion");
		}

		int retType;
		String text;

		switch(cmdNewRemark(pArgs))
		{
		case 0:
			retType = 0;
			text = "text=Success";
			break;
		case 1:
			retType = 8;
			text = "text=No HOS session running";
			break;
		default:
			retType = 10;
			text = "text=Cannot fulfill the request a.t.m.";
			break;
		}

		return MobileAPIApplication.buildResponse(retType, text);
	}


	/**
	 * cmdNewRemark - executes a newremark command
	 * @param pMsgText - command args
	 * @return 	0 - success
	 * 			1 - hos session is invalid
	 * 			otherwise - the remark was not processed
	 */
	private int cmdNewRemark(String pMsgText)
	{
		LoginApplication loginApp = LoginApplication.getInstance();

		if (ApplicationManager.getInstance() == null || !loginApp.isLogin())
			return 1;

		// The stored id is one more than the value sent, so a missing "id" (default -1) stores 0,
		// the same value that is set after the screen-based remark finishes.
		mRemarkId = StringUtils.getParseValue(pMsgText, "id", -1) + 1;

		// Get the message to remark
		pMsgText = StringUtils.getParseValue(pMsgText, "msg", "");

		// A remark with message text is written straight to the driver log with no screen, and
		// success is returned at once without touching the flag.
		if(StringUtils.hasContent(pMsgText))
		{
			IDriverLog log = mDriverLogManager.getDriverLog();
			mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(log, 2, pMsgText);
			return 0;
		}
		else
		{
			if(loginApp.isLogin())
			{
				// Reset before the screen starts so a flag of 0 left by an earlier remark cannot
				// end the wait loop at once; if the screen never clears it, the call returns 3 and
				// the caller answers "Cannot fulfill".
				mNewRemarkProcessFlag = 3; 

				// Send intent to dashboard to start new remark screen
				Intent intent = new Intent("IDashboardContract.ACTION_NEW_REMARK");
				intent.putExtra("cmd", true);
				startApiScreenAndWaitToComplete(intent);

				// wait for new remark to complete.  timeout after 2 minutes
				int retries = 0; 
				// Blocks for at most about 120 seconds: up to 120 one-second pauses while the flag
				// stays nonzero, so the remark screen has that long to report completion before a
				// nonzero flag is returned.
				while (mNewRemarkProcessFlag != 0 && retries < 120)
				{
					GenUtils.pause(1000);
					retries++;
				}
			}

			// Cleared on both paths without a message, including when the driver is no longer
			// logged in and no screen was shown.
			mRemarkId = 0;
		}
		return mNewRemarkProcessFlag;
	}


	/**
	 * clocks command
	 * @param pArgs command args
	 * @return The mobile API response.
	 */
	private String executeClocksCmd(String pArgs)
	{
		String error = null;
		DriverSession driverSession;
		IDriverLog driverLog;
		String did = StringUtils.getParseValue(pArgs, "did", "");
		StringWriter stringWriter = new StringWriter();
		driverSession = LoginApplication.getInstance().getDriverSessionById(did);        
		// The log is looked up only for a session that was found, and either one missing gives
		// code 3.
		driverLog = (driverSession == null) ? null : mDriverLogManager.getLog(did);
		if( driverSession == null || driverLog == null )
		{
			error = "text=Driver not logged in.";
			return MobileAPIApplication.buildResponse(
					3, error);
		}

		final HOSRulesResults lastHOSResults = driverSession.getLastHOSResults();

		if( lastHOSResults == null )
		{
			return MobileAPIApplication.buildResponse(29, 
					"text=No HOS data has been calculated for the driver yet.");
		}

		String specialCondition;
		final Driver driver = driverSession.getDriver();

		// Exempt takes priority over paper log mode, so an exempt driver in paper log mode reports
		// "exempt".
		if(lastHOSResults.getHosRules().isExemptRule() ||
				driver != null && driver.isEldExempt())
		{
			specialCondition = "exempt";
		}
		else
		{
			PaperLogMode paperLogMode = driverSession.getPaperLogMode();
			// Unlike the set-status command, this assumes the paper log mode object is never null.
			if (paperLogMode.isInPaperLogMode()) 
			{
				specialCondition = "paperlogmode";
			} 
			else 
			{
				specialCondition = "none";
			}
		}

		// Build the messages displayed on the clocks.
		List<HosWidgetInfo> clockDataList = hosWidgetsForDriver(driverSession, driverLog);
		JsonWriter jsonWriter;

		try
		{
			jsonWriter = new JsonWriter(stringWriter);
			jsonWriter.beginArray();

			for(HosWidgetInfo infoObj : clockDataList)
			{
				jsonWriter.beginObject();
				// A failure in one clock is only logged, and its object is still closed, so the
				// array stays well formed and the other clocks are still sent.
				try
				{
					infoObj.appendToJsonWriter(jsonWriter);
				}
				catch(Exception e)
				{
					Logger.get().e(LOG_TAG, "Exception while formatting individual clock data", e);
				}
				jsonWriter.endObject();
			}

			jsonWriter.endArray();
			jsonWriter.flush();

			// Example of the result: special_condition=none;clock_data=[{...},{...}].
			error = String.format("special_condition=%s;clock_data=%s", specialCondition, stringWriter);
		}
		catch(Exception e)
		{
			Logger.get().e(LOG_TAG, "Exception while formatting overall clock data", e);
			// Any failure while building the array gives an empty payload that is still sent with
			// code 0.
			error="";
		}


		return MobileAPIApplication.buildResponse(0, error);
	}


    private String executeChangeDriversUnitOfDistanceCmd(String pArgs)
    {
        DriverSession driverSession;
        IDriverLog driverLog;
        String did = StringUtils.getParseValue(pArgs, "did", "");
        driverSession = LoginApplication.getInstance().getDriverSessionById(did);
        String unitOfDistance = StringUtils.getParseValue(pArgs, "unitofdistance", "");
        // The log is fetched before the session check; without a log, a logged-in driver gets code
        // 64 with empty text and no change is made.
        driverLog = mDriverLogManager.getLog(did);
        if (driverSession == null)
        {
            return MobileAPIApplication.buildResponse(
                    3,
                    "text=Driver not logged in.");
        }
        if (driverLog != null)
        {
            String currUnitOfDistance = driverSession.isDriversUnitOfDistanceKm() ? "kilometers" : "miles";
            // Only the exact lowercase words "kilometers" or "miles" are accepted; the value is
            // not trimmed or lowercased.
            if(!(unitOfDistance.equals("kilometers") || unitOfDistance.equals("miles")))
            {
                return MobileAPIApplication.buildResponse(15, "text=Invalid unit of distance.");
            }
            if(unitOfDistance.equals(currUnitOfDistance))
            {
                return MobileAPIApplication.buildResponse(
                        64, "text=Desired unit of distance is already setup.");
            }
            else
            {
                driverSession.setDriversUnitOfDistanceKm(unitOfDistance.equals("kilometers"));
                // The changed session is saved to the session cache so the new unit stays after
                // the session is read back.
                SessionCacheManager.getInstance().updateDriverSession(driverSession);
                return MobileAPIApplication.buildResponse(
                        0, "text=Unit of distance changed successfully to " + unitOfDistance + " for driver " + did);
            }
        }
        return MobileAPIApplication.buildResponse(64, "");
    }


    private String executeChangeLanguage(String pArgs)
    {
    	String languageCode = StringUtils.getParseValue(pArgs, "language", "");
    	// Only codes in the available language list are accepted; a missing parameter is the empty
    	// string and is checked against that list.
    	if(SettingsApplication.getAvailableLanguages().contains(languageCode))
        {
    		String currLanguageCode = SettingsApplication.getLastCheckedLanguage();
    		if(languageCode.equals(currLanguageCode))
    		{
    			return MobileAPIApplication.buildResponse(65, "text=Desired language is already setup.");
    		}
    		else
    		{
    			// The global language is saved before the active driver's id is read; that call
    			// assumes an active session exists.
    			SettingsApplication.setLastCheckedLanguage(languageCode);
    			// Looked up by application id and cast; the id must belong to the settings
    			// application.
    			SettingsApplication settings = (SettingsApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_SETTINGS);
                LoginApplication loginApplication = LoginApplication.getInstance();
                String driverId = loginApplication.getActiveDriverSession().getDriverId();

    			settings.setLangLocal(languageCode);
    			
    			// Notify that the driver log data changed
                mPubSub.post(new DriverLogDataChanged(loginApplication.isPrimaryDriverActive()));

                // Save the language for the driver
                DriverSettings.saveDriverSetting(driverId, languageCode);

                // Notify listeners about the language change.
                mPubSub.post(new UserLanguageChanged(languageCode));

    			String va = "text=Language changed successfully to " + languageCode + " for driver " + driverId;
    			return MobileAPIApplication.buildResponse(
                        0, va);
    		}
        }
    	else
        {
    		String error = "text=Language not available on XRS app";
    		return MobileAPIApplication.buildResponse(65, error);
        }
    }


    private String executeGetCurrentLanguage()
    {
        String currLanguageCode = SettingsApplication.getLastCheckedLanguage();

        // A null last-checked language means none has been set, so the configured default is
        // reported, still with code 0.
        if (currLanguageCode == null)
        {
            String error = "text=Default language " + mConfig.getSettingModule().getDefaultLang() + " is set";
            return MobileAPIApplication.buildResponse(0, error);
        }
        else
        {
            String error = "text=Current XRS language is: " + currLanguageCode;
            return MobileAPIApplication.buildResponse(0, error);
        }
    }


    private String cmdCarrierEnabled(String pApiCmdArgs)
	{
		// Read from the argument map, not with getParseValue like the other commands; a missing
		// key fails the content check below.
		String did = MobileAPIApplication.getApiArgMap(pApiCmdArgs).get("did");

		if(!StringUtils.hasContent(did))
		{
			return MobileAPIApplication.buildResponse(2,
					"text=Missing driver id");
		}

		LoginApplication loginApp = LoginApplication.getInstance();
		if(loginApp.getDriverSessionById(did) == null)
		{
			return MobileAPIApplication.buildResponse(3,
					"text=Driver not logged in");
		}

		// The HOS module is looked up for this driver, so the answer can differ between drivers
		// logged in together.
		boolean carrierEnabled = mConfig.getHosModule(did).isCarrierChangeEnabled();
		return MobileAPIApplication.buildResponse(0, "multiauthority=" + (carrierEnabled ? "1" : "0"));
	}


    /**
     * Builds the clock widgets for one driver from the last computed HOS results. It returns an
     * empty list when the session, the log or the results are missing. Otherwise the list starts
     * with at most one status clock, then drive, short duty and long duty, then either personal
     * conveyance or time to violation.
     */
    private List<HosWidgetInfo> hosWidgetsForDriver(DriverSession driverSession, IDriverLog driverLog)
    {
        if (driverSession == null || driverLog == null)
        {
            return new ArrayList<HosWidgetInfo>();
        }
        HOSRulesResults hosRuleResults = driverSession.getLastHOSResults();
        if (hosRuleResults == null)
        {
            return new ArrayList<HosWidgetInfo>();
        }
        List<HosWidgetInfo> widgetList = new ArrayList<HosWidgetInfo>();
        IHosRule hosRules = hosRuleResults.getHosRules();
        int maxDriveHours, maxDutyHours, maxLongDutyHours;
        // The boolean asks for the radius of the logged-in driver when this log belongs to them.
        // The ID match ignores case, and a null log driver ID counts as not the logged-in driver.
        float distFromStart = RadiusChecker.getInstance().getDriverCurrentRadius(driverLog.getDriverId() != null && driverLog.getDriverId().equalsIgnoreCase(LoginApplication.getInstance().getDriverId()));
        distFromStart = NumberUtils.floatScale(distFromStart, 1, 0);

        int driveSecondsLeft = hosRuleResults.getDriveSecondsLeft();
        int shortDutySecondsLeft   = hosRuleResults.getEffectiveShortOnDutySecondsLeft();
        int longDutyTotalSecondsLeftBeforeViolation = hosRuleResults.getTotalLongOnDutySecondsLeft();
        int onDutySecondsLeft      = hosRuleResults.getOnDutySecondsLeft();
        int consecSecondsOffExemptRule = hosRuleResults.getConsecSecondsOff();
        int timeSecondsLeft      = hosRuleResults.getDriveSecondsLeftToViolation(); // drive time only
        // Time left before a break is required is the rule maximum minus the time since the last
        // break. For example, 28800 - 21600 = 7200 seconds. It goes negative once overdue and is
        // clamped to zero further down.
        int timeBeforeBreak      = hosRuleResults.getRuleMaxTimeBeforeBreakRequiredSeconds() - hosRuleResults.getSecondsSinceLastBreak();

        boolean isAdverseWeather = hosRuleResults.isAdverseWeatherToCalculate();
        boolean isBigDay         = hosRuleResults.isBigDayToCalculate();
        boolean isInSplitBerth   = hosRuleResults.isInSplitBerth();
        HOSViolations hos_violations = hosRuleResults.getViolations();

        // on duty violation boundary, limited to actual remaining available on duty
        timeBeforeBreak = Math.min(timeBeforeBreak, shortDutySecondsLeft);

        // rule maximums rounded to whole hours
        maxDriveHours = (int)(hosRules.getMaxTotalDriveSeconds(isAdverseWeather) / 3600 + 0.5F);
        maxDutyHours  = (int)(hosRules.getMaxShortOnDutySeconds(isBigDay, isInSplitBerth, isAdverseWeather) / 3600 + 0.5F);
        if (hosRules.isCanadianRule())
        {
            final int maxSeconds = hosRules.getCanadianMaxAccumulatedWorkSeconds();
            maxDutyHours = (int)(maxSeconds / 3600 + 0.5F);
            // For Canadian rules the short duty countdown is measured against accumulated work
            // rather than the effective short on-duty time. With the XRS style it is replaced
            // again below by on-duty seconds left, so the order of these steps decides which value
            // is shown.
            shortDutySecondsLeft = maxSeconds - hosRuleResults.getCanadianAccumulatedWorkSeconds();  // adjust for accumulated work
        }
        maxLongDutyHours = (int)(hosRules.getMaxTotalLongOnDutySeconds() / 3600 + 0.5F);

        // Find singular or plural label
        String driveTimeTitle = mApplicationContext.getResources().getQuantityString(R.plurals.hos_rule_drive_time_title_format, maxDriveHours, maxDriveHours);
        String shortDutyTimeTitle = mApplicationContext.getResources().getQuantityString(R.plurals.hos_rule_duty_time_title_format, maxDutyHours, maxDutyHours);
        String longDutyTimeTitle = mApplicationContext.getResources().getQuantityString(R.plurals.hos_rule_duty_time_title_format, maxLongDutyHours, maxLongDutyHours);

        String clockCountdownStyle = mConfig.getHosModule().getClockCountdownStyle();

        // The configured countdown style decides which limits cap the drive and short duty clocks.
        // Any style other than XRS or ES leaves them uncapped.
        if (clockCountdownStyle.equals("XRS"))
        {
          if (hosRuleResults.isCanadianRule())
          {
              driveSecondsLeft        = Math.min(driveSecondsLeft, onDutySecondsLeft);
              shortDutySecondsLeft    = onDutySecondsLeft;
          }
          else
          {
              driveSecondsLeft        = Math.min(driveSecondsLeft, shortDutySecondsLeft);
          }
        }
        else if (clockCountdownStyle.equals("ES"))
        {
          // ES caps drive time by both duty limits, so it never shows more driving than the duty
          // clocks allow. For example, 36000 drive, 7200 short and 3600 long gives 3600.
          driveSecondsLeft        = Math.min(Math.min(driveSecondsLeft,shortDutySecondsLeft),longDutyTotalSecondsLeftBeforeViolation);
          shortDutySecondsLeft    = Math.min(shortDutySecondsLeft,longDutyTotalSecondsLeftBeforeViolation);
        }

        // Time to violation is the smallest remaining limit, taken after the style caps and before
        // clamping. For example, drive 5400, short 3600, long 90000 and drive-to-violation 7200
        // gives 3600.
        int timeBeforeViolation  = Math.min(driveSecondsLeft, shortDutySecondsLeft);
        timeBeforeViolation  = Math.min(timeBeforeViolation, longDutyTotalSecondsLeftBeforeViolation);
        timeBeforeViolation  = Math.min(timeBeforeViolation, timeSecondsLeft);

        // number must not be negative
        driveSecondsLeft         = Math.max(driveSecondsLeft, 0);
        shortDutySecondsLeft     = Math.max(shortDutySecondsLeft, 0);
        // timeSecondsLeft is overwritten with the clamped overall minimum, so from here on it no
        // longer holds only the drive-to-violation value.
        timeSecondsLeft          = Math.max(timeBeforeViolation, 0);
        longDutyTotalSecondsLeftBeforeViolation = Math.max(longDutyTotalSecondsLeftBeforeViolation,0);
        timeBeforeBreak          = Math.max(timeBeforeBreak, 0);

        IHosRule hosRules2 = hosRuleResults.getHosRules();
        // consecutive off time is capped at the long on-duty time frame
        if (consecSecondsOffExemptRule > hosRules2.getLongOnDutyTimeFrameSeconds())
        {
            consecSecondsOffExemptRule = hosRules2.getLongOnDutyTimeFrameSeconds();
        }

        String driveTimeLeftTimeDisplay      = StringUtils.secondsToTruncatedMinutesPretty(driveSecondsLeft);
        String shortOnDutyTimeDisplay        = StringUtils.secondsToTruncatedMinutesPretty(shortDutySecondsLeft);
        String longOnDutyLeftToViolationDisplay = StringUtils.secondsToTruncatedMinutesPretty(longDutyTotalSecondsLeftBeforeViolation);
        String timeLeft                      = StringUtils.secondsToTruncatedMinutesPretty(timeSecondsLeft);
        String timeLeftBreak                 = StringUtils.secondsToTruncatedMinutesPretty(timeBeforeBreak);

        Driver driver = driverSession.getDriver();
        // Exempt rules, ELD-exempt drivers and paper log mode show "none" on every countdown. Only
        // the display strings change; the numeric values set on the widgets still carry the
        // computed seconds.
        if (hosRules.isExemptRule() || (driver != null && driver.isEldExempt()) || driverSession.getPaperLogMode().isInPaperLogMode())
        {
            longOnDutyLeftToViolationDisplay = timeLeft = shortOnDutyTimeDisplay = timeLeftBreak = driveTimeLeftTimeDisplay =  mApplicationContext.getString(R.string.hos_daily_summary_none);
        }

        // Swap in the Air Miles clock if motion state is appropriate
        if (shouldDisplayAirMiles(hosRuleResults, driverLog))
        {
            String distFromStartText = mApplicationContext.getString(R.string.hos_blank);
            // A negative radius is shown as the blank text instead of a number.
            if (distFromStart >= 0)
            {
                distFromStartText = String.valueOf(distFromStart);
            }
            HosWidgetInfo widget = new HosWidgetInfo();
            widget.setId("air_miles");
            widget.setLocalizedName(mApplicationContext.getString(R.string.hos_short_haul_radius_distance));
            widget.setDisplayValue(distFromStartText);
            widget.setDataType(HosWidgetInfo.DataType.Distance);
            widgetList.add(widget);
        }
        else if (DutyStatus.isWork(driverLog.getCurrentDutyStatus()))
        {
            // on duty status add rest clock or elapsed clock (depending on canadian rule or not)
            if (hosRules.isCanadianRule())
            {
                // This uses the plain short on-duty maximum, without the big day, split berth or
                // adverse weather adjustments used for the short duty clock.
                int maxHours = (int)(hosRules.getMaxShortOnDutySeconds() / 3600 + 0.5F);
                String elapsedTimeTitle = mApplicationContext.getResources().getQuantityString(R.plurals.hos_rule_elapsed_title_format, maxHours, maxHours);
                // Read fresh from the results, so neither the Canadian accumulated work adjustment
                // nor the clamp to zero applies here.
                long elapsedTimeSecLeft = hosRuleResults.getEffectiveShortOnDutySecondsLeft();
                String elapsedTimeSecondsDisplay = StringUtils.secondsToTruncatedMinutesPretty(elapsedTimeSecLeft);

                HosClockWidgetInfo elapsedTimeWidget = new HosClockWidgetInfo();
                elapsedTimeWidget.setDisplayValue(elapsedTimeSecondsDisplay);
                elapsedTimeWidget.setId("elapsed_time");
                elapsedTimeWidget.setLocalizedName(elapsedTimeTitle);
                elapsedTimeWidget.setValue(elapsedTimeSecLeft);
                elapsedTimeWidget.setMaxValue(hosRules.getMaxShortOnDutySeconds());
                elapsedTimeWidget.setInViolation(hos_violations.hasViolation(3));

                widgetList.add(elapsedTimeWidget);
            }
            else
            {
                int maxHours = (int)(hosRules.getMaxTimeBeforeBreakRequiredSeconds() / 3600 + 0.5F);
                String restBreakTimeTitle = mApplicationContext.getString(R.string.hos_rule_rest_break_title_format, maxHours);

                HosClockWidgetInfo restBreakWidget = new HosClockWidgetInfo();
                restBreakWidget.setDisplayValue(timeLeftBreak);
                restBreakWidget.setId("rest_break");
                restBreakWidget.setLocalizedName(restBreakTimeTitle);
                restBreakWidget.setValue(timeBeforeBreak);
                restBreakWidget.setMaxValue(hosRules.getMaxTimeBeforeBreakRequiredSeconds());
                restBreakWidget.setInViolation(hos_violations.hasViolation(10));

                widgetList.add(restBreakWidget);
            }
        }
        else if (!driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
        {
            // off duty, sleeper duty status other than personal conveyance time, add a consecutive time off clock
            // personal conveyance is off duty but is not counted toward consecutive time
            HosClockWidgetInfo consecTimeOffWidget = new HosClockWidgetInfo();
            // The value is already capped at the long on-duty time frame.
            consecTimeOffWidget.setDisplayValue(StringUtils.secondsToTruncatedMinutesPretty(consecSecondsOffExemptRule));
            consecTimeOffWidget.setId("consec_time_off");
            consecTimeOffWidget.setLocalizedName(mApplicationContext.getString(R.string.hos_consec_time_off_text));
            consecTimeOffWidget.setValue(consecSecondsOffExemptRule);

            widgetList.add(consecTimeOffWidget);
        }

        // create the remaining widgets - drive time are always shown
        HosClockWidgetInfo driveTimeWidget = new HosClockWidgetInfo();
        driveTimeWidget.setDisplayValue(driveTimeLeftTimeDisplay);
        driveTimeWidget.setId("drive");
        driveTimeWidget.setLocalizedName(driveTimeTitle);
        driveTimeWidget.setValue(driveSecondsLeft);

        driveTimeWidget.setMaxValue(hosRules.getMaxTotalDriveSeconds(isAdverseWeather));
        driveTimeWidget.setInViolation((hos_violations.hasViolation(0) || hos_violations.hasViolation(4)));

        widgetList.add(driveTimeWidget);

        // short duty  time
        HosClockWidgetInfo shortDutyTimeWidget = new HosClockWidgetInfo();
        shortDutyTimeWidget.setDisplayValue(shortOnDutyTimeDisplay);
        shortDutyTimeWidget.setLocalizedName(shortDutyTimeTitle);
        shortDutyTimeWidget.setValue(shortDutySecondsLeft);
        shortDutyTimeWidget.setId("short_duty");
        shortDutyTimeWidget.setMaxValue(hosRules.getMaxShortOnDutySeconds(isBigDay, isInSplitBerth, isAdverseWeather));
        // The short duty clock counts as in violation if any of these three violation codes is
        // set.
        shortDutyTimeWidget.setInViolation(hos_violations.hasViolation(16)
                                           || hos_violations.hasViolation(1)
                                           || hos_violations.hasViolation(5));

        widgetList.add(shortDutyTimeWidget);

        // Long duty
        HosClockWidgetInfo longDutyTimeWidget = new HosClockWidgetInfo();
        longDutyTimeWidget.setDisplayValue(longOnDutyLeftToViolationDisplay);
        longDutyTimeWidget.setLocalizedName(longDutyTimeTitle);
        longDutyTimeWidget.setValue(longDutyTotalSecondsLeftBeforeViolation);
        longDutyTimeWidget.setMaxValue(hosRules.getMaxTotalLongOnDutySeconds());
        longDutyTimeWidget.setInViolation(hos_violations.hasViolation(2));
        longDutyTimeWidget.setId("long_duty");
        widgetList.add(longDutyTimeWidget);

        // Presently support either TimeToViolation or Personal Conveyance, not both
        if (driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
        {
            // Personal Conveyance time
            HosClockWidgetInfo pcTimeWidget = new HosClockWidgetInfo();
            pcTimeWidget.setId("pc_time");
            // Whole minutes only, so any leftover seconds are dropped. For example, 150 seconds
            // becomes 2 minutes.
            pcTimeWidget.setDisplayValue(StringUtils.minutesToPretty(hosRuleResults.getPersonalConveyanceTotalSeconds() / 60, false));
            // Unlike the other clocks, this value is in milliseconds. For example, 90 seconds
            // becomes 90000.
            pcTimeWidget.setValue(hosRuleResults.getPersonalConveyanceTotalSeconds() * 1000L);
            pcTimeWidget.setLocalizedName(mApplicationContext.getString(R.string.hos_personal_conveyance_time));
            widgetList.add(pcTimeWidget);

            // Personal Conveyance distance
            HosWidgetInfo pcDistanceWidget = new HosWidgetInfo();
            pcDistanceWidget.setId("pc_dist");
            pcDistanceWidget.setDataType(HosWidgetInfo.DataType.Distance);
            pcDistanceWidget.setInViolation(hos_violations.hasViolation(9));

            // The unit of distance comes from the active login session, not from the session
            // passed in.
            DriverSession driverSession2 = LoginApplication.getInstance().getActiveDriverSession();
            pcDistanceWidget.setLocalizedName(String.format("%s (%s)", mApplicationContext.getString(R.string.hos_personal_conveyance_distance), driverSession2.getUnitOfDistanceSymbol()));
            // The distance is stored in miles and converted when the driver uses kilometres. It is
            // formatted to one decimal place in the default locale, with a trailing space.
            pcDistanceWidget.setDisplayValue(String.format(Locale.getDefault(), "%.1f ",
                                                           driverSession2.isDriversUnitOfDistanceKm() ? (float) GeoUtils.milesToKm(hosRuleResults.getPersonalConveyanceTotalMiles()) : hosRuleResults.getPersonalConveyanceTotalMiles()));
            widgetList.add(pcDistanceWidget);
        }
        else
        {
            // Otherwise add our "Time to Violation" widget
            HosClockWidgetInfo timeToViolationWidget = new HosClockWidgetInfo();

            // Time to violation
            timeToViolationWidget.setDisplayValue(timeLeft);
            timeToViolationWidget.setLocalizedName(mApplicationContext.getString(R.string.hos_drive_time_to_violation));
            timeToViolationWidget.setValue(timeSecondsLeft);
            timeToViolationWidget.setId("time_to_violation");
            widgetList.add(timeToViolationWidget);
        }
        return widgetList;
    }


    /**
     * Returns true only when the rule is distance restricted, the driver is in a work status now,
     * and the driver is not in personal conveyance, yard move, or oilfield wait on an oilfield
     * rule. A null log yields status 0 and is tested as such.
     */
    private boolean shouldDisplayAirMiles(HOSRulesResults hosRulesResults, IDriverLog driverLog)
    {
        // Whether air miles clock is supposed to be displayed
        boolean displayAirMiles = hosRulesResults.getHosRules().isDistanceRestricted();

        // Determine whether the active driver is duty movement exempt
        boolean isExemptFromDutyMovement = false;
        if (driverLog != null)
        {
            if (driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()) ||
                    driverLog.checkLatestYardMoveStatus(DTDateTime.now()) ||
                    (hosRulesResults.getHosRules().isOilfieldRule() && hosRulesResults.isOilfieldWaitOn()))
            {
                isExemptFromDutyMovement = true;
            }
        }
        // Determine whether the active driver is in a WORK duty status
        int dutyStatus = 0;
        if (driverLog != null)
        {
            dutyStatus = driverLog.getDutyStatus(DTDateTime.now());
        }

        return !isExemptFromDutyMovement && displayAirMiles && DutyStatus.isWork(dutyStatus);
    }


	/**
	 * Builds the HOS status response for the driver and the co-driver. Version "2.0" reports the lowest of the
	 * remaining timers and adds the time to violation.
	 */
    private String executeHosStatusCmd(String apiVer)
    {
		StringBuilder data = new StringBuilder();
		
		LoginApplication loginApp 	= LoginApplication.getInstance();
		if (!loginApp.isLogin()) {
			data.append(MobileAPIApplication.buildResponse(8, "No HOS session running!"));
			return data.toString();
		}

        Driver driver 				= loginApp.getDriver();
        Driver codriver 			= loginApp.getCoDriver();
        DriverSession session       = loginApp.getDriverSession();
        DriverSession coSession     = loginApp.getCoDriverSession();
        HOSRulesResults results 	= session.getLastHOSResults();
        LinkedObc linkedObc			= VehicleApplication.getLinkedObc();
        boolean negativeTimersEnabled = mConfig.getHosModule().isNegativeHosTimersEnabled();
        String name;
        Tractor tractor;

        // Each field is written as ";key=value" after "resp=ack", and a missing driver writes
        // empty values so every key is still present.
        data.append("resp=ack").append(";did=").append(driver != null? driver.getId(): "")
                .append(";dfname=").append(driver != null? driver.getFirstName(): "")
                .append(";dlname=").append(driver != null? driver.getLastName(): "");

		name = linkedObc.getVehicleName();
		data.append(";tractornum=").append(StringUtils.isEmpty(name) ? "" : name);
		name = IgnitionGlobals.getLastTrailer().getName();
		data.append(";trailernum=").append(StringUtils.isEmpty(name) ? "" : name);
		name = linkedObc.getObcDeviceId();
		tractor = StringUtils.isEmpty(name) ? null : mFleet.getTractorByAddress(name);
		data.append(";tractorvin=").append(tractor == null ? "" : tractor.getVin());
		name = ApplicationsRuntimeData.getInstance().getCompanyDetails().getName();
		data.append(";carriername=").append(StringUtils.isEmpty(name) ? "" : name);
		data.append(";cusdot=").append(mConfig.getHosModule().getDotNumber());

		IDriverLog driverLog = mDriverLogManager.getDriverLog(); 
		// With no driver log the duty status falls back to 0 before it is turned into a symbol.
		int dutyStatus = driverLog != null ? driverLog.getCurrentDutyStatus() : 0;

		int driveRemainingSeconds = results != null ? results.getDriveSecondsLeftToViolation() : 0;
		int dailyRemainingSeconds = results != null ? results.getOnDutySecondsLeft() : 0;
		// Version "2.0" replaces the drive figure with the lowest of drive, short on-duty and long
		// on-duty time left, and the daily figure with the lower of the two on-duty limits.
		// Example: drive 300 min, short 120 min, long 900 min gives 120 min for both fields.
		if (apiVer.equals("2.0") && results != null) {
			driveRemainingSeconds = Math.min(Math.min(results.getDriveSecondsLeft(),
					results.getEffectiveShortOnDutySecondsLeft()), results.getTotalLongOnDutySecondsLeft());
			dailyRemainingSeconds = Math.min(results.getEffectiveShortOnDutySecondsLeft(),
					results.getTotalLongOnDutySecondsLeft());
		}

        data.append(";hosstatus=").append(DutyStatus.getSymbol(dutyStatus))
			.append(";hosrule=").append(results != null? results.getHosRules().getRuleAbbreviation(): "")
			.append(";leftdtime=")
			.append(results != null? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(driveRemainingSeconds) :
			StringUtils.secondsToTruncatedMinutesPretty(driveRemainingSeconds):"")
			.append(";consectimeoff=")
			.append(results != null? StringUtils.secondsToTruncatedMinutesPretty(results.getConsecSecondsOff()): "")
			.append(";leftweeklytime=")
			.append(results != null? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(results.getTotalLongOnDutySecondsLeft()) :
			StringUtils.secondsToTruncatedMinutesPretty(results.getTotalLongOnDutySecondsLeft()) : "")
			.append(";leftdailytime=")
			.append(results != null? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(dailyRemainingSeconds) :
			StringUtils.secondsToTruncatedMinutesPretty(dailyRemainingSeconds) : "")
			.append(";specialdrivingcondition=");

		String specialCondition = "";
		// This reads the driver log without the null check used above, so a missing driver log
		// fails here rather than reporting duty status 0.
		boolean pcActive = mDriverLogManager.getDriverLog().checkLatestPersonalConveyanceStatus(new DTDateTime());
		boolean ymActive = YardMoveHandler.getInstance().isYardMoveActive();
		// A special driving condition is only reported when HOS results exist, and personal
		// conveyance wins when both specials are active.
		if (results != null) {
			if (pcActive) specialCondition = "personalconveyance";
			else if (ymActive) specialCondition = "yardmove";
		}
		data.append(specialCondition);

		if (apiVer.equals("2.0")) {
            // Time to violation is the lowest of the three remaining timers and the drive time
            // left to violation. Example: 300, 120 and 900 minutes with 90 minutes to violation
            // reports 90 minutes.
            data.append(";timetoviolation=").append(results != null
					? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(Math.min(
							Math.min(Math.min(results.getDriveSecondsLeft(), results.getEffectiveShortOnDutySecondsLeft()),
									results.getTotalLongOnDutySecondsLeft()), results.getDriveSecondsLeftToViolation()))
							:StringUtils.secondsToTruncatedMinutesPretty(Math.min(Math.min(Math.min(results.getDriveSecondsLeft(),
							results.getEffectiveShortOnDutySecondsLeft()), results.getTotalLongOnDutySecondsLeft()),
							results.getDriveSecondsLeftToViolation()))
					: "");
        }

        // From here on every field is for the co-driver, so results switches to the co-driver
        // session; the driver's results are not read again.
        results = coSession.getLastHOSResults();
        data.append(";codid=").append(codriver == null ? "" : codriver.getId())
			.append(";cofname=").append(codriver == null ? "" : codriver.getFirstName())
			.append(";colname=").append(codriver == null ? "" : codriver.getLastName());

		driverLog = mDriverLogManager.getCoDriverLog();
		dutyStatus = (driverLog != null) ? driverLog.getCurrentDutyStatus() : 0;

		driveRemainingSeconds = results != null ? results.getDriveSecondsLeftToViolation() : 0;
		dailyRemainingSeconds = results != null ? results.getOnDutySecondsLeft() : 0;
		if (apiVer.equals("2.0") && results != null) {
			driveRemainingSeconds = Math.min(Math.min(results.getDriveSecondsLeft(),
					results.getEffectiveShortOnDutySecondsLeft()), results.getTotalLongOnDutySecondsLeft());
			dailyRemainingSeconds = Math.min(results.getEffectiveShortOnDutySecondsLeft(),
					results.getTotalLongOnDutySecondsLeft());
		}

		// When a co-driver is present but has no results, the rule field carries the literal text
		// "null", while the other co-driver fields stay empty.
		data.append(";cohosstatus=").append(codriver == null ? "" : DutyStatus.getSymbol(dutyStatus)).append(";cohosrule=")
				.append(codriver == null ? "" : results != null ? results.getHosRules().getRuleAbbreviation() : "null")
				.append(";coleftdtime=")
				.append(results != null
						? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(driveRemainingSeconds) :
								StringUtils.secondsToTruncatedMinutesPretty(driveRemainingSeconds) : "")
				.append(";coconsectimeoff=")
				.append(results != null ? StringUtils.secondsToTruncatedMinutesPretty(results.getConsecSecondsOff()) : "")
				.append(";coleftweeklytime=")
				.append(results != null
						? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(results.getTotalLongOnDutySecondsLeft()) :
								StringUtils.secondsToTruncatedMinutesPretty(results.getTotalLongOnDutySecondsLeft()) : "")
				.append(";coleftdailytime=")
				.append(results != null
						? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(dailyRemainingSeconds) :
								StringUtils.secondsToTruncatedMinutesPretty(dailyRemainingSeconds) : "");

        if (apiVer.equals("2.0")) {
            data.append(";cotimetoviolation=").append(results != null
					? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(
							Math.min(Math.min(Math.min(results.getDriveSecondsLeft(), results.getEffectiveShortOnDutySecondsLeft()),
									results.getTotalLongOnDutySecondsLeft()), results.getDriveSecondsLeftToViolation()))
							: StringUtils.secondsToTruncatedMinutesPretty(Math.min(Math.min(Math.min(results.getDriveSecondsLeft(),
							results.getEffectiveShortOnDutySecondsLeft()), results.getTotalLongOnDutySecondsLeft()),
							results.getDriveSecondsLeftToViolation()))
					: "");
        }
        
		return data.toString();
    }


	
	/**
	 * Determine whether the Unhandled UVA notification should be displayed. 
     *
	 * @return The response telling whether an unhandled UVA exists.
	 */
	private String executeUnhandledUvaExists()
	{
		String data;

        // Error 5 is returned whenever the review cannot be shown, not only when no vehicle is
        // linked, since canShowUvaReview also checks the log, the driver and the duty status.
        if (!canShowUvaReview()) {
            data = MobileAPIApplication.buildResponse(5,
                    "text=Unhandled UVA cannot be retrieved when there is no vehicle linked.");
        } else {
            data = MobileAPIApplication.buildResponse(0,
                    "unhandledUVAExists="+HOSProcessor.getInstance().hasUva());
        }

		return data;
	}



	/**
	 * Determine whether the unhandled UVA review can be shown.
	 * 
	 * @return
	 * True in ELD test mode, or for a non-exempt driver in duty status 3 while in AOBRD mode or one of the
	 * two vehicle states checked below.
	 * False otherwise.
	 */
	public boolean canShowUvaReview()
	{
		// ELD Test mode always meets UVA visibility requirements.
		if (IgnitionGlobals.isEldTest()) {
			return true;
		}

		IDriverLog log = this.mDriverLogManager.getDriverLog();
		if (log == null) {
			return false;
		}

		Driver driver = LoginApplication.getInstance().getDriver();
		if (driver == null) {
			return false;
		}
		
		boolean exempt = driver.isEldExempt();
		int status = log.getCurrentDutyStatus();
        int obcState = VehicleApplication.getInstance().getState();
		// An unhandled UVA can only occur in duty status 3, and then only in AOBRD mode or while
		// the vehicle is in one of the two OBC states checked here.
		boolean unhandledUvaCanOccur = (
		    this.mConfig.getHosModule().isAobrdHostMode()
		    || obcState == 8736
             || obcState == 8466
            )
                && 3 == status;

		// ELD-exempt drivers never see the review, even when the other conditions hold.
		return !exempt && unhandledUvaCanOccur;
	}

	
	
	/**
	 * Checks for unacknowledged edits for the passed in session.
     *
	 * @return The response telling whether there is any unacknowledged edit for the log type.
	 */
	private String executeUnacknowledgedCarrierEditsExist(String apiArgList)
	{
		String data;
		int errorCode = 0;
    	
    	String driverId = StringUtils.getParseValue(apiArgList, "did", "");
    	// A missing did, an unknown session and a log without edit info all give error 1 with the
    	// same text.
    	if (StringUtils.hasContent(driverId))
    	{
        	// Does the requested driver session exist and has content?
        	DriverSession driverSession = LoginApplication.getInstance().getDriverSessionById(driverId);
        	if ((driverSession != null) && (driverSession.getDriver() != null))
        	{
        		boolean primaryDriver = driverSession.getDriver().isPrimaryDriver();
        		IDriverLog driverLog = this.mDriverLogManager.getDriverLog(primaryDriver);
        		// Starts out true so that an edited log is reported only when edit access is
        		// allowed as well.
        		boolean falseEditExists = true;
        		
            	if ((driverLog != null) && (driverLog.getLogEditedInfo() != null))
            	{
            		falseEditExists = driverLog.getLogEditedInfo().isEdited();
            	
	        		// Reports false whenever the driver may not see edits, even if the log has
	        		// been edited.
	        		if (!this.allowAccessToEdits(primaryDriver, false) || !falseEditExists)
	        		{
	        			falseEditExists = false;
	        		}
	        		
					data = "unacknowledgedCarrierEditsExist=" + falseEditExists;
            	}
            	else
            	{
                	data = "Log not found for driver";
                	errorCode = 1;
            	}
        	}
        	else
        	{
            	data = "Log not found for driver";
            	errorCode = 1;
        	}
    	}
    	else
    	{
        	data = "Log not found for driver";
    		errorCode = 1;
    	}
    	
		return MobileAPIApplication.buildResponse(errorCode, data);
	}


	/**
	 * Retrieve the duty statuses and the PC and YM specials the provided driver may choose.
	 *
	 * @param apiArgList Should contain a did value.
	 * @return The response listing the available duty statuses, the special conditions that can be set right now
	 * and the special conditions enabled for the driver.
	 */
	@SuppressWarnings("HardcodedFileSeparator")
	private String executeGetAvailableDutyStatusesCmd(String apiArgList)
	{
		String data;
		// Starts as an error; only finding the driver log switches it to 0.
		int errorCode = 1;
		
		String driverId = StringUtils.getParseValue(apiArgList, "did", "");
		if (StringUtils.hasContent(driverId))
		{
			// Does the requested driver session exist and has content?
			DriverSession driverSession = LoginApplication.getInstance().getDriverSessionById(driverId);
			if ((driverSession == null) || (driverSession.getDriver() == null))
			{
				data = "Log not found for driver";
			}
			else
			{
				Driver driver = driverSession.getDriver();
				boolean primaryDriver = driver.isPrimaryDriver();
				IDriverLog driverLog = this.mDriverLogManager.getDriverLog(primaryDriver);
				
				if (driverLog == null)
				{
					data = "Log not found for driver";
				}
				else
				{
                    errorCode = 0;
					ArrayList<String> availableDutyStatuses = new ArrayList<>();
					ArrayList<String> enabledSpecialConditions = new ArrayList<>();
					ArrayList<String> availableSpecialConditions = new ArrayList<>();

					boolean ymActive = driverLog.checkLatestYardMoveStatus(DTDateTime.now());
					boolean pcActive = PersonalConveyanceHandler.getInstance().isPersonalConveyanceActive();

					boolean hasLinkedObc = isConnectedToVehicle();

					// Off is available when no special is active, or during personal conveyance on a connected vehicle.
					if (!ymActive && !pcActive || pcActive && hasLinkedObc) {
						availableDutyStatuses.add("off");
					}

					// While personal conveyance is active, only off and personal conveyance are
					// offered, and nothing is added to the enabled specials.
					if(pcActive) {
						availableSpecialConditions.add("personalconveyance");
					} else {
						// On is offered outside yard move, or during yard move on a connected
						// vehicle.
						if(!ymActive || ymActive && hasLinkedObc) {
							availableDutyStatuses.add("on");
						}

						// Drive can only be chosen by a non-exempt primary driver on a connected vehicle outside yard move.
						LinkedObc obc = VehicleApplication.getLinkedObc();
						if (!driver.isEldExempt()
								&& driver.isPrimaryDriver()
								&& obc.isAssociatedToDriver()
								&& obc.isConnected()
								&& SystemState.getObcState() == 1
								&& !ymActive) {
							availableDutyStatuses.add("drive");
						}

                        // Sleep only needs a linked OBC, not a connected one, and is never offered
                        // during yard move.
                        if(HOSApplication.canChangeToSB(driverSession) && obc.hasLinkedObc() && !ymActive) {
                            availableDutyStatuses.add("sleep");
                        }

						// Specials are offered only to the primary driver.
						if (primaryDriver) {

							// The specials can only be set right now when the vehicle is associated and connected.
							boolean ymEnableOk = obc.isAssociatedToDriver()
                                    && obc.isConnected()
                                    && SystemState.getObcState() == 1;

							// Personal conveyance must be allowed for the driver and also for the
							// current log day.
							boolean pcEnabled = driverSession.getDriver().isPersonalConveyanceEnabled()
									&& PersonalConveyanceHandler.getInstance().isPcEnabledForLogDay();
							
							boolean ymEnabled = driverSession.getDriver().isYardMoveEnabled();

							if (pcEnabled) {
								availableSpecialConditions.add("personalconveyance");
							}
							
							if (ymEnabled) {
								availableSpecialConditions.add("yardmove");
							}

							// Add the enabled specials when the vehicle is connected and the engine is on.
							if (ymEnableOk && isEngineOn()) {
								if (pcEnabled) {
									enabledSpecialConditions.add("personalconveyance");
								}
								
								if (ymEnabled) {
									enabledSpecialConditions.add("yardmove");
								}
							}
						}
					}
					// The lists are written in a different order than they are named in the
					// format: the second slot receives the enabled list and the third the
					// available list. Keep this order unless the receiving side changes too.
					data = String.format("availableDutyStatuses=%s;availableSpecialConditions=%s;enabledSpecialConditions=%s",
                            TextUtils.join(",", availableDutyStatuses),
                            TextUtils.join(",", enabledSpecialConditions),
                            TextUtils.join(",", availableSpecialConditions)
                    );
				}
			}
		}
		else
		{
			data = "Log not found for driver";
		}
		
		return MobileAPIApplication.buildResponse(errorCode, data);
	}


    public boolean isConnectedToVehicle() {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        return linkedObc.isAssociatedToDriver()
                && linkedObc.isConnected()
                && SystemState.getObcState() == 1;
    }


	/**
	 * Entry point of the duty status change state machine which starts the duty status change workflow.
     *
	 * @param apiArgList 	status - target duty status
	 * 						primary - whether the change is for the primary driver
	 * 						specialconditiontype - none, personalconveyance, yardmove
	 * 						comment - first field comment
	 * 						comment2 - second (optional) field comment
	 */

	@SuppressWarnings("HardcodedFileSeparator")
	private String executeIntegratedDutyStatusChangeCmd(String apiArgList)
	{
		int targetDutyStatus;
		boolean primary;
		int specialDrivingCondition;

		// Clear the previous state so the workflow will start back at the beginning.
		mChangeDutyStatusStateMachine.reset();
		
		// Duty status defaults to 4 and the change defaults to the primary driver when the
		// arguments are absent.
		targetDutyStatus = StringUtils.getParseValue(apiArgList, "status", 4);

		primary = StringUtils.getParseValue(apiArgList, "primary", true);
		
		String specialDrivingConditionStr = StringUtils.getParseValue(apiArgList, "specialconditiontype", "").trim().toLowerCase();
		// Any value other than the two specials, including an empty one, maps to 0, meaning no
		// special condition.
		switch(specialDrivingConditionStr.toLowerCase()) {
			case "personalconveyance": specialDrivingCondition = 1; break;
			case "yardmove": specialDrivingCondition = 2; break;
			default: specialDrivingCondition = 0; break;
		}
		
		Logger.get().d(LOG_TAG, "executeIntegratedDutyStatusChangeCmd(): targetDutyStatus=" + targetDutyStatus + " specialDrivingCondition=" + specialDrivingCondition);
		
        // The comment is lowercased before use, so its original case is not passed to the state
        // machine.
        String comment = StringUtils.getParseValue(apiArgList, "comment", "").trim().toLowerCase();
	    String comment2 = "";
	    // The 4 to 60 character rule applies only when a special condition is requested; with no
	    // special condition any comment, including an empty one, is accepted.
	    if(comment.length() >= 4 && comment.length() <= 60 || specialDrivingCondition == 0) {
		    if (specialDrivingConditionStr.equalsIgnoreCase("yardmove") ) {
			    // A yard move is rejected with error 60 while the engine is off, before the state
			    // machine is given the event.
			    if (!isEngineOn() ) {
				    Logger.get().w(LOG_TAG, "executeIntegratedDutyStatusChangeCmd(): rejected - engine must be on for yard move");
				    return MobileAPIApplication.buildResponse(60, "text=Engine must be on");
			    }
		    }
		    comment2 = StringUtils.getParseValue(apiArgList, "comment2", "").trim().toLowerCase();
	    } else {
		    Logger.get().w(LOG_TAG, "executeIntegratedDutyStatusChangeCmd(): rejected - comment length out of range for special driving condition " + specialDrivingCondition);
		    return MobileAPIApplication.buildResponse(55, "text=comment must be between 4 and 60 characters");
	    }


		ChangeDutyStatusTransitionEvent.ChangeDutyStatusData event = new ChangeDutyStatusTransitionEvent.ChangeDutyStatusData(
                targetDutyStatus,
                specialDrivingCondition,
                primary,
                comment,
                comment2
        );

        // Failures inside the workflow are turned into error 60 with the generic failure text,
        // which is the prefix isChangeDutyStatusChangeFailureResult tests for.
        String data = MobileAPIApplication.processWorkflowStepInfo(
                mChangeDutyStatusStateMachine.processEventSynchronously(event),
                IgnitionApp.getStringByResId(R.string.hos_duty_status_change_generic_failure), 60
        );

        if (isChangeDutyStatusChangeFailureResult(data)) {
                Logger.get().w(LOG_TAG, "executeIntegratedDutyStatusChangeCmd(): duty status change failed");
        }

        return data;
        
	}


    /**
     * Matches only the exact "resp=nack;err=60;" prefix, so other error codes, such as 55 or 61,
     * do not count as a failure here.
     */
    static boolean isChangeDutyStatusChangeFailureResult(String data) {
        return (data != null) && data.startsWith("resp=nack;err=60;");        
    }

    
    private String continueIntegratedDutyStatusChangeCmd(String apiArgList) {
    	
    	String data;
    	
    	// A response is accepted only while the state machine is waiting for input; otherwise
    	// error 61 is returned and nothing is changed.
    	if ((mChangeDutyStatusStateMachine != null) && mChangeDutyStatusStateMachine.isAwaitingInput()) {
    		
    		Map<String, String> args = MobileAPIApplication.getApiArgMap(apiArgList);

            data = MobileAPIApplication.processWorkflowStepInfo(
                    mChangeDutyStatusStateMachine.processEventSynchronously(new WorkflowResponseData(args)),
                     IgnitionApp.getStringByResId(R.string.hos_duty_status_change_generic_failure), 60
            );			

    	} else {
    		data = MobileAPIApplication.buildResponse(61, "text=Cannot continue duty status change as no change is in progress");
    	}
    	
    	return data;
    }


    public void printChangeDutyStatusStateMachine() {
        // Prints a newly built state machine, not the running one, so the current state is not
        // shown.
        FiniteStateMachine.printStateMachine(new ChangeDutyStatusStateMachine());
    }


    /**
     * Returns null unless the active state is a workflow step whose step info is an activity.
     */
    public Bundle getCurrentChangeDutyStatusStateArgs() {
    	
    	Bundle data = null;
    	
    	if (mChangeDutyStatusStateMachine != null) {
    		
    		if (mChangeDutyStatusStateMachine.getActiveState() instanceof WorkflowStepState) {
    			WorkflowStepState stepState = (WorkflowStepState) mChangeDutyStatusStateMachine.getActiveState();
    			if (stepState.getStepInfo() instanceof WorkflowActivityInfo) {
    				data = ((WorkflowActivityInfo) stepState.getStepInfo()).getArgs();
    			}
    		}
    	}

        return data;
    }


    public void setChangeDutyStatusWorkflowResultData(final Intent data)
    {
        // Result data arriving while no change-duty-status flow is active is dropped.
        if (mChangeDutyStatusStateMachine != null)
        {
            mChangeDutyStatusStateMachine.setWorkflowResultIntent(data);
        }
    }


    /**
     * Processes AVL data. This method processes the AVL data and detects rule changes based on
     * the applicable IFTA jurisdiction or country.
     */
    private void processAvlForHosRuleChange(AvlData iftaAvlData, boolean isDspRuleChange)
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if (driverLog == null)
        {
            return;
        }

        // AVL without valid GPS is ignored entirely, so no rule detection of any kind runs.
        if (iftaAvlData != null && iftaAvlData.hasValidGps(true))
        {
            IHosRule rule = mConfig.getHosRules().getRule(driverLog.getLastHosRuleId());

            if (rule != null)
            {
                // ignore all rule change detection logic if the rule is distance based with a radius
                if (rule.isDistanceRestricted() && rule.getMaximumRadiusDistance() > 0)
                {
                    return;
                }

                if (rule.isStateRule() || rule.isUsStateDistance())
                {
                    detectStateRuleChange(driverLog, mDriverLogManager.getCoDriverLog(), rule, iftaAvlData, isDspRuleChange);
                }
                else if (rule.isCanadianFederalRule())
                {
                    detectCanadianFederalRuleChange(driverLog, rule, iftaAvlData, isDspRuleChange);
                }
                else
                {
                    detectRuleChangeWhenCrossingCountry(iftaAvlData, isDspRuleChange);
                }
            }
            else
            {
                // An unknown last rule id is treated like a non-state, non-Canadian-federal rule
                // and goes to border-crossing detection.
                detectRuleChangeWhenCrossingCountry(iftaAvlData, isDspRuleChange);
            }
        }
    }


    /**
     * Detect and handle indirect rule change for a state rule. Result is a change to an equivalent federal HOS rule
     */
    private void detectStateRuleChange(IDriverLog log, IDriverLog coDriverLog, IHosRule previousRule, AvlData avlData, boolean isDspRuleChange)
    {
        if (log != null && previousRule != null && avlData != null)
        {
            int ruleState = previousRule.getRuleJurisdiction();
            int currentState = avlData.getStateCode();
            DTDateTime eventTime = avlData.getDateTime();

            // Only a valid jurisdiction that differs from the rule's jurisdiction counts as
            // leaving the state.
            if (avlData.hasValidJurisdiction() && currentState != ruleState)
            {
                int previousState = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;

                IHosRule lastLoggedRule = mConfig.getHosRules().getRule(log.getLastHosRuleId());

                // Check if need to do nothing : If the last logged rule was a state/province rule, we must know which state/province it was for
                if (lastLoggedRule != null)
                {
                    int lastLoggedState = lastLoggedRule.getRuleJurisdiction();
                    // Only a last logged rule whose jurisdiction is not 255 supplies
                    // previousState. Otherwise previousState stays invalid, and it is used only in
                    // the log message below.
                    if (lastLoggedState != 255)
                    {
                        // A state rule whose country differs from the country of the current
                        // position is handled as a border crossing instead of a state-to-federal
                        // change.
                        if (!AutoFieldData.getCountryNameByStateCode(lastLoggedState).equals(AutoFieldData.getCountryNameByStateCode(currentState)))
                        {
                            // If the map country and the rule country do not match, handle it as a border crossing.
                            detectRuleChangeWhenCrossingCountry(avlData, isDspRuleChange);
                            return;
                        }
                        else
                        {
                            previousState = lastLoggedState;
                        }
                    }
                }

                Logger.get().d(LOG_TAG, String.format(Locale.US, "detectStateRuleChange(): previousState=%1$d, currentState=%2$d, ruleState=%3$d", previousState, currentState, ruleState));

                // Nothing happens unless the driver has at least one federal rule enabled.
                if (mConfig.getHosModule(log.getDriverId()).getEnabledFederalRulesInt().length > 0) // if there is a federal rule available...
                {
                    // find a federal rule that is equivalent
                    int newRuleId = getEquivalentFederalRuleId(log.getDriverId(), previousRule);

                    // When no equivalent federal rule exists, the driver stays on the state rule
                    // and no counters are recalculated.
                    if (newRuleId != -1)
                    {
                        Logger.get().i(LOG_TAG, String.format(Locale.US, "detectStateRuleChange(): changing from rule %1$d to rule %2$d", previousRule.getRuleId(), newRuleId));

                        // A null event time skips the log entry, but counters are still
                        // recalculated below.
                        if (eventTime != null)
                        {
                            mDriverLogUtils.createRuleChangeDriverLogEntry(log, eventTime, newRuleId, previousRule.getRuleId());
                        }

                        // Handle the CoDriver Log
                        if (coDriverLog != null)
                        {
                            // The CoDriver driver id is used
                            String coDriverId = coDriverLog.getDriverId();

                            // Get equivalent rule for the CoDriver
                            int newCoDriverRuleId = getEquivalentFederalRuleId(coDriverId, previousRule);

                            // Get last hos rule for codriver
                            int coDriverLasHosRuleId = coDriverLog.getLastHosRuleId();

                            // Detect if duty status update is needed
                            if (coDriverLasHosRuleId != newCoDriverRuleId && eventTime != null)
                            {
                                mDriverLogUtils.createRuleChangeDriverLogEntry(coDriverLog, eventTime, newCoDriverRuleId, coDriverLasHosRuleId);
                            }
                        }

                        // Now that the rule has been changed, recalculate all counters
                        HOSProcessor.getInstance().recalculateHosAsap();
                    }
                }
            }
        }
    }


    /**
     * Returns the equivalent rule Id.
     * The first match is returned. If no match is found, -1 is returned.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private int getEquivalentFederalRuleId(String driverId, IHosRule previousRule)
    {
        // -1 means no equivalent was found. It is also returned when the enabled rule list is
        // null.
        int newRuleId = -1;
        List<IHosRule> rules = mConfig.getHosRules().getEnabledRules(driverId);

        if (rules != null)
        {
            for (IHosRule rule : rules)
            {
                if (rule.isUsFederalRule() || rule.isUsFederalDistance())
                {
                    // The match requires the same maximum radius, plus either the same long
                    // on-duty time frame or the same maximum total long on-duty seconds.
                    // Enabled-rule order decides which of several matches wins.
                    if ((rule.getLongOnDutyTimeFrameSeconds() == previousRule.getLongOnDutyTimeFrameSeconds()
                            || rule.getMaxTotalLongOnDutySeconds() == previousRule.getMaxTotalLongOnDutySeconds())
                            && rule.getMaximumRadiusDistance() == previousRule.getMaximumRadiusDistance())
                    {
                        newRuleId = rule.getRuleId();
                        break;
                    }
                }
            }
        }
        return newRuleId;
    }


    /**
     * Detect rule changes when operating within Canada due to north/south rule differences.
     * Specifically, different federal cycles when north or south of 60th parallel.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private void detectCanadianFederalRuleChange(IDriverLog log, IHosRule previousRule, AvlData avlData, boolean isDspRuleChange)
    {
        // DSP-driven updates never trigger the north/south switch. A DSP flag therefore skips this
        // whole method, including its border-crossing fallbacks.
        if (log != null && previousRule != null && avlData != null && !isDspRuleChange && avlData.hasValidGps(true))
        {
            int currentState = avlData.getStateCode();
            boolean isCurrentStateCanada = false;

            // State code 255 is never treated as Canada.
            if (currentState != 255 &&
                    AutoFieldData.isStateCodeForCountry(currentState, "Canada"))
            {
                isCurrentStateCanada = true;
            }

            boolean ruleChanged = false;

            DTDateTime eventTime = avlData.getDateTime();
            String driverId = log.getDriverId();
            LoginApplication loginApplication = LoginApplication.getInstance();
            Driver driver = loginApplication.getDriverById(driverId);

            // An unknown driver ends processing before any co-driver handling.
            if (driver == null)
            {
                return;
            }
            IHosRule lastLoggedRule = mConfig.getHosRules().getRule(log.getLastHosRuleId());

            // used when the rule could not be found in the driver log
            if (lastLoggedRule != null)
            {
                boolean isLastLoggedRuleCanada = lastLoggedRule.isCanadianRule();
                boolean isEldExempt = driver.isEldExempt();

                if (isCurrentStateCanada)
                {
                    if (isLastLoggedRuleCanada)
                    {
                        // Check for Canadian Federal "North" rules
                        if (AutoFieldData.isStateCodeNorthOf60(currentState))
                        {
                            IHosRule northOf60Rule = getNorthOf60Rule(driverId, previousRule.getRuleId());
                            // The driver is switched only from a South rule to the North
                            // equivalent. A rule already North, or no equivalent, leaves the
                            // driver as is.
                            if (previousRule.isCanadianFederalSouth() && northOf60Rule != null)
                            {
                                if (!isEldExempt && eventTime != null) // If we are switching rules, as long as we are compliant (non ELD exempt) we will create a rule change
                                {
                                    mDriverLogUtils.createRuleChangeDriverLogEntry(log, eventTime, northOf60Rule.getRuleId(), previousRule.getRuleId());
                                    ruleChanged = true;
                                    Logger.get().i(LOG_TAG, String.format(Locale.US, "detectCanadianFederalRuleChange(): Driver is non ELD exempt, do rule change %1$d (%2$s) -> %3$d (%4$s) for driver %5$s",
                                            previousRule.getRuleId(), previousRule.getRuleAbbreviation(), northOf60Rule.getRuleId(), northOf60Rule.getRuleAbbreviation(), log.getDriverId()));
                                }
                            }

                            // Handle the CoDriver Log
                            IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
                            if (coDriverLog != null)
                            {
                                IHosRule coDriverLastLoggedRule = mConfig.getHosRules().getRule(coDriverLog.getLastHosRuleId());
                                Driver driverCoDriver = loginApplication.getDriverById(coDriverLog.getDriverId());

                                if (driverCoDriver != null)
                                {
                                    boolean isCoDriverEldExempt = driverCoDriver.isEldExempt();
                                    // The co-driver is judged by their own last logged rule, not
                                    // by the driver's previous rule, but receives the rule found
                                    // for the driver.
                                    if (coDriverLastLoggedRule != null && coDriverLastLoggedRule.isCanadianFederalSouth() && northOf60Rule != null)
                                    {
                                        if (!isCoDriverEldExempt && eventTime != null) // If we are switching rules, as long as we are compliant (non ELD exempt) we will create a rule change
                                        {
                                            mDriverLogUtils.createRuleChangeDriverLogEntry(coDriverLog, eventTime, northOf60Rule.getRuleId(), coDriverLastLoggedRule.getRuleId());
                                            ruleChanged = true;
                                            Logger.get().i(LOG_TAG, String.format(Locale.US, "detectCanadianFederalRuleChange(): Co-driver is non ELD exempt, do rule change %1$d (%2$s) -> %3$d (%4$s) for co-driver %5$s",
                                                    coDriverLastLoggedRule.getRuleId(), coDriverLastLoggedRule.getRuleAbbreviation(), northOf60Rule.getRuleId(), northOf60Rule.getRuleAbbreviation(), coDriverLog.getDriverId()));
                                        }
                                    }
                                }
                            }

                            // Counters are recalculated once, after both logs are updated, and
                            // only if at least one entry was created.
                            if (ruleChanged)
                            {
                                HOSProcessor.getInstance().recalculateHosAsap();
                            }
                        }
                        // Check for Canadian Federal "South" rules
                        else if (AutoFieldData.isStateCodeSouthOf60(currentState))
                        {
                            IHosRule southOf60Rule = getSouthOf60Rule(driverId, previousRule.getRuleId());
                            // This is the mirror of the north case: only a North rule is switched
                            // to its South equivalent.
                            if (previousRule.isCanadianFederalNorth() && southOf60Rule != null)
                            {
                                if (!isEldExempt && eventTime != null) // If we are switching rules, as long as we are compliant (non ELD exempt) we will create a rule change
                                {
                                    mDriverLogUtils.createRuleChangeDriverLogEntry(log, eventTime, southOf60Rule.getRuleId(), previousRule.getRuleId());
                                    ruleChanged = true;
                                    Logger.get().i(LOG_TAG, String.format(Locale.US, "detectCanadianFederalRuleChange(): Driver is non ELD exempt, do rule change %1$d (%2$s) -> %3$d (%4$s) for driver %5$s",
                                            previousRule.getRuleId(), previousRule.getRuleAbbreviation(), southOf60Rule.getRuleId(), southOf60Rule.getRuleAbbreviation(), log.getDriverId()));
                                }
                            }

                            // Handle the CoDriver Log
                            IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
                            if (coDriverLog != null)
                            {
                                IHosRule coDriverLastLoggedRule = mConfig.getHosRules().getRule(coDriverLog.getLastHosRuleId());
                                Driver coDriver = loginApplication.getDriverById(coDriverLog.getDriverId());
                                if (coDriver != null)
                                {
                                    boolean isCoDriverEldExempt = coDriver.isEldExempt();
                                    // The co-driver is switched only if their own last rule is a
                                    // North rule.
                                    if (coDriverLastLoggedRule != null && coDriverLastLoggedRule.isCanadianFederalNorth() && southOf60Rule != null)
                                    {
                                        if (!isCoDriverEldExempt && eventTime != null) // If we are switching rules, as long as we are compliant (non ELD exempt) we will create a rule change
                                        {
                                            mDriverLogUtils.createRuleChangeDriverLogEntry(coDriverLog, eventTime, southOf60Rule.getRuleId(), coDriverLastLoggedRule.getRuleId());
                                            ruleChanged = true;
                                            Logger.get().i(LOG_TAG, String.format(Locale.US, "detectCanadianFederalRuleChange(): Co-Driver is non ELD exempt, do rule change %1$d (%2$s) -> %3$d (%4$s) for co-driver %5$s",
                                                    coDriverLastLoggedRule.getRuleId(), coDriverLastLoggedRule.getRuleAbbreviation(), southOf60Rule.getRuleId(), southOf60Rule.getRuleAbbreviation(), coDriverLog.getDriverId()));
                                        }
                                    }
                                }
                            }

                            if (ruleChanged)
                            {
                                HOSProcessor.getInstance().recalculateHosAsap();
                            }
                        }
                    }
                    else // !isLastLoggedRuleCanada && isCurrentStateCanada
                    {
                        // Entering Canada under a non-Canadian rule is treated as a border
                        // crossing. The DSP flag is already known to be false here.
                        detectRuleChangeWhenCrossingCountry(avlData, false);    // Will do all the logic to detect the correct Canadian rule
                    }
                }
                else // Current state is US
                {
                    detectRuleChangeWhenCrossingCountry(avlData, false);        // Will do all the logic to detect the correct US rule
                }
            }
            else
            {
                detectRuleChangeWhenCrossingCountry(avlData, false);    // Will do all the logic to detect the correct rule
            }
        }
    }


    // Used for Canadian Federal rules
    // Get the equivalent Canadian Federal North rule by a given Canadian Federal South rule
    private IHosRule getNorthOf60Rule(String driverId, int cycleChangeRuleId)
    {
        IHosRule northOf60Rule = null;
        Integer[] enabledRules = mConfig.getHosModule(driverId).getEnabledRulesIntWithoutShortHaul();

        // Known south-to-north pairs are 5 to 49 and 6 to 50. Any other id, or a pair missing from
        // config, falls through to the scan of enabled rules below.
        switch (cycleChangeRuleId)
        {
            case 5:
            {
                northOf60Rule = mConfig.getHosRules().getRule(49);
                break;
            }
            case 6:
            {
                northOf60Rule = mConfig.getHosRules().getRule(50);
                break;
            }
            default:
            {
                break;
            }
        }

        if (northOf60Rule == null) // If we didn't find a Canadian Federal Rule, try again looking for a rule of Federal North rule type
        {
            // The first enabled Canadian Federal North rule, excluding short-haul rules, wins. The
            // result is null if none is enabled.
            for (int ruleId : enabledRules)
            {
                IHosRule rule = mConfig.getHosRules().getRule(ruleId);
                if (rule != null)
                {
                    if (rule.isCanadianFederalNorth())
                    {
                        northOf60Rule = rule;
                        break;
                    }
                }
            }
        }

        return northOf60Rule;
    }


    // Used for Canadian Federal rules
    // Get the equivalent rule of a Canadian Federal South rule by a given Canadian Federal North rule
    private IHosRule getSouthOf60Rule(String driverId, int cycleChangeRuleId)
    {
        IHosRule southOf60Rule = null;
        Integer[] enabledRules = mConfig.getHosModule(driverId).getEnabledRulesIntWithoutShortHaul();

        // This is the inverse of the pairs in getNorthOf60Rule: 49 maps to 5 and 50 maps to 6.
        // Other ids fall through to the scan below.
        switch (cycleChangeRuleId)
        {
            case 49:
            {
                southOf60Rule = mConfig.getHosRules().getRule(5);
                break;
            }
            case 50:
            {
                southOf60Rule = mConfig.getHosRules().getRule(6);
                break;
            }
        }

        if (southOf60Rule == null) // If we didn't find a Canadian Federal Rule, try again looking for a rule of Federal South rule type
        {
            // The first enabled Canadian Federal South rule, excluding short-haul rules, wins. The
            // result is null if none is enabled.
            for (int ruleId : enabledRules)
            {
                IHosRule rule = mConfig.getHosRules().getRule(ruleId);
                if (rule != null)
                {
                    if (rule.isCanadianFederalSouth())
                    {
                        southOf60Rule = rule;
                        break;
                    }
                }
            }
        }
        return southOf60Rule;
    }


    /**
     * Detects a rule change when crossing the US/Canadian border and applies it to the driver and,
     * when co-logged in, to the co-driver, as long as they are not ELD exempt.
     * @param avlData The avl data to use to check for a rule change.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private void detectRuleChangeWhenCrossingCountry(AvlData avlData, boolean isDspRuleChange)
    {
        // DSP-driven rule changes are excluded here as well, so callers passing true get no border
        // handling at all.
        if (avlData != null && avlData.hasValidGps(true) && !isDspRuleChange)
        {
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

            if (driverLog == null)
            {
                return;
            }

            String instanceName = "";
            IHosRule lastLoggedRule = mConfig.getHosRules().getRule(driverLog.getLastHosRuleId());

            if (lastLoggedRule != null)
            {
                // With no last logged rule, instanceName stays empty. It then differs from the map
                // country name, so the crossing path is taken.
                instanceName = lastLoggedRule.isCanadianRule() ? "Canada" : "USA";
            }

            int currentState = avlData.getStateCode();
            DTDateTime eventTime = avlData.getDateTime();

            String mapCountryName = AutoFieldData.getCountryNameByStateCode(currentState);
            // A rule change is made only when the map country differs from the country of the last
            // logged rule. Driving within the same country does nothing here.
            if (!instanceName.equals(mapCountryName))
            {
                OperatingZone currentInstance = OperatingZoneUtils.getOperatingZoneFromStateCode(currentState);
                String driverId = driverLog.getDriverId();
                LoginApplication loginApplication = LoginApplication.getInstance();
                Driver driver = loginApplication.getDriverById(driverId);

                if (driver != null && !driver.isEldExempt()) // If we are crossing border, as long as we are compliant (non ELD exempt) we will do a rule change
                {
                    Logger.get().d(LOG_TAG, "detectRuleChangeWhenCrossingCountry(): Driver is non ELD exempt, so rule change will be applied.");
                    doRuleChangeWhenCrossingCountry(driverLog, eventTime, currentInstance);
                }

                if (coDriverLog != null)
                {
                    Driver coDriver = loginApplication.getDriverById(coDriverLog.getDriverId());
                    if (coDriver != null)
                    {
                        boolean isCoDriverEldExempt = coDriver.isEldExempt();
                        // The co-driver is switched only while co-login is active and the
                        // co-driver is not ELD exempt. The primary driver's exemption has no
                        // effect on this.
                        if (LoginApplication.getInstance().isCoLogin() && !isCoDriverEldExempt) // If we are crossing border, as long as we are compliant (non ELD exempt) we will do a rule change
                        {
                            Logger.get().d(LOG_TAG, "detectRuleChangeWhenCrossingCountry(): Co-Driver is non ELD exempt, so rule change will be applied.");
                            doRuleChangeWhenCrossingCountry(coDriverLog, eventTime, currentInstance);
                        }
                    }
                }
            }
        }
    }


    /**
     * Perform rule change when crossing the border .
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private void doRuleChangeWhenCrossingCountry(IDriverLog log, DTDateTime eventTime, OperatingZone currentInstance)
    {
        int ruleId = log.getLastHosRuleId();
        // ruleId stays the previous rule for the whole method and is passed to processRuleChange
        // as the old rule. newRuleId is overwritten on each loop pass.
        boolean isLastLoggedRuleCanada = getInstance().isCanadaRule(ruleId);

        int newRuleId = ruleId;
        OperatingZone lastZone = log.getLastOperatingZoneByTime(DTDateTime.now());

        String driverId = log.getDriverId();
        Integer[] rules = mConfig.getHosModule(driverId).getEnabledRulesIntWithoutShortHaul();

        // At least two rules are required: one Canadian and one US. With fewer, no border rule
        // change is made and only an error is logged.
        if (rules.length >= 2)
        {
            if (currentInstance == OperatingZone.USA && isLastLoggedRuleCanada)
            {
                // Reads the rule in force now rather than the last logged one, so a rule change
                // already recorded for the current date is picked up before the date-change
                // recalculation runs.
                newRuleId = log.getLastHosRuleIdByTime(DTDateTime.now());   // Check for date change before date change recalculation!
                IHosRule newHosRules = mConfig.getHosRules().getRule(newRuleId);

                // Falls back to scanning the enabled rules when the rule in force now is missing,
                // Canadian or a state rule. Only a non-state US rule is acceptable after entering
                // the USA.
                if (newHosRules == null || newHosRules.isCanadianRule() || newHosRules.isStateRule())
                {
                    for (int i = 0; i < rules.length; i++)
                    {
                        newRuleId = rules[i];
                        IHosRule rule = mConfig.getHosRules().getRule(newRuleId);
                        if (rule != null)
                        {
                            if (!rule.isCanadianRule() && !rule.isStateRule())
                            {
                                // With no event time, the loop moves on to the next candidate
                                // without creating an entry. As a result, no rule change happens
                                // at all.
                                if (eventTime != null)
                                {
                                    processRuleChange(lastZone, currentInstance, log, eventTime, ruleId, newRuleId, false);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            Logger.get().e(LOG_TAG, String.format(Locale.US, "doRuleChangeWhenCrossingCountry(): from CAN to US: rule ID %1$d is not in the enabled rules list", newRuleId));
                        }
                    }
                }
                else  // The new rule ID found is a US rule.
                {
                    if (eventTime != null)
                    {
                        processRuleChange(lastZone, currentInstance, log, eventTime, ruleId, newRuleId, false);
                    }
                }
            }
            else
            {
                for (int i = 0; i < rules.length; i++)
                {
                    newRuleId = rules[i];
                    IHosRule rule = mConfig.getHosRules().getRule(newRuleId);
                    if (rule != null)
                    {
                        // This loop only acts when entering Canada from a non-Canadian rule. A
                        // rule that is already Canadian, or any other zone, leaves it without a
                        // change.
                        if (currentInstance == OperatingZone.CANADA_NORTH && !isLastLoggedRuleCanada)
                        {
                            if (rule.isCanadianFederalNorth())
                            {
                                if (eventTime != null)
                                {
                                    processRuleChange(lastZone, currentInstance, log, eventTime, ruleId, newRuleId, false);
                                    break;
                                }
                            }
                        }
                        else if (currentInstance == OperatingZone.CANADA_SOUTH && !isLastLoggedRuleCanada)
                        {
                            if (rule.isCanadianFederalSouth())
                            {
                                if (eventTime != null)
                                {
                                    processRuleChange(lastZone, currentInstance, log, eventTime, ruleId, newRuleId, false);
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        Logger.get().e(LOG_TAG, String.format(Locale.US, "doRuleChangeWhenCrossingCountry(): from US to CAN: rule ID %1$d is not in the enabled rules list", newRuleId));
                    }
                }
            }
        }
        else
        {
            Logger.get().e(LOG_TAG, "doRuleChangeWhenCrossingCountry(): error - need at least 2 rules: one CAN and one US");    // shouldn't happen
        }
    }


    public void processRuleChange(OperatingZone lastZone, OperatingZone currentInstance, IDriverLog log, DTDateTime eventTime, int ruleId, int newRuleId, boolean bSuppress)
    {
        changeRule(newRuleId, log, eventTime);

        // US / Canada rule change confirmation
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        String driverId = log.getDriverId();
        LoginApplication loginApplication = LoginApplication.getInstance();
        Driver driver = loginApplication.getDriverById(driverId);
        IHosRule newRule = mConfig.getHosRules().checkRule(newRuleId);

        // With no last zone given, it is read from the log now. This is done after changeRule()
        // has already run for the new rule.
        if (lastZone == null)
        {
            lastZone = log.getLastOperatingZoneByTime(DTDateTime.now());
        }

        // When no zone is given, it is derived from the new rule. Rule ids 5 and 6 map to
        // CANADA_SOUTH, any other Canadian rule maps to CANADA_NORTH, and everything else maps to
        // USA.
        if (currentInstance == null)
        {
            // No zone given: derive the new operating zone from the rule type
            if (newRule.isCanadianRule())
            {
                if (newRule.getRuleId() == 5
                        || newRule.getRuleId() == 6)
                {
                    currentInstance = OperatingZone.CANADA_SOUTH;
                }
                else // Other Canadian rules
                {
                    currentInstance = OperatingZone.CANADA_NORTH;
                }
            }
            else // If USA...
            {
                currentInstance = OperatingZone.USA;
            }
        }

        // Cycle changes are only checked for drivers who are not ELD exempt. An unknown driver
        // (null) skips this check too.
        if (driver != null && !driver.isEldExempt()) // As long as we are (NOT ELD exempt), check for a cycle change
        {
            IHosRule rule = mConfig.getHosRules().getRule(newRuleId);
            IHosRule oldRule = mConfig.getHosRules().getRule(ruleId);
            if (checkForCycleChange(currentInstance, rule, oldRule))
            {
                // There is a Cycle rule change to apply; let applyCycleChange() take care of the rest
                applyCycleChange(rule, eventTime.getDateOffsetBySeconds(1), "", driver.isPrimaryDriver());
            }
        }

        // A zone change confirmation is raised only when the zone actually changed and the driver
        // is known. Equal zones leave the rule change unconfirmed.
        if (currentInstance != lastZone && driver != null)
        {
            // Create the current Operating Zone Change date/time entry
            OperatingZoneChangeRecord operatingZoneChangeRecord = new OperatingZoneChangeRecord(currentInstance, lastZone, avlData);

            Logger.get().e(LOG_TAG, "processRuleChange(): calling processOperatingZoneChangeConfirmation()");
            processOperatingZoneChangeConfirmation(operatingZoneChangeRecord, newRuleId, RuleSetDetailConfirmationViewModel.getDriverComment(), bSuppress, driver.isPrimaryDriver(), false);
        }
    }


    /**
     * Detects a change rule condition.
     * @param log used for determining the last hos rule id
     * @param isOnline used for determining if online behavior should be applied
     * @param eventDutyStatus used for determining if it is on-duty or off-duty
     */
    public void detectChangeRule(IDriverLog log, boolean isOnline, int eventDutyStatus)
    {
        // Only work duty statuses can trigger a rule change. The change also needs a cycle change
        // to be available for the log.
        if (DutyStatus.isWork(eventDutyStatus))
        {
            if (isCycleChangeAvailable(log, isOnline))
            {
                changeRule(log);
            }
            else
            {
                Logger.get().d(LOG_TAG, "detectChangeRule(): Can't change rule, wait for weekly reset!");
            }
        }
    }

    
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
            ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD).onStart(context);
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


   // Dialog/notification control members
   private static class IncompleteAlertFeedback implements SerializableFeedback
   {
      private static final long serialVersionUID = 740780898759280990L;

      public int processFeedback(int requestId, String acknowledgeOption, boolean manualAck, Object dialogDataObject )
      {
         // Only this acknowledge option re-sends the alert, so dismissing it without display keeps
         // it coming back.
         if( acknowledgeOption.equals( "IBaseContract.NOTIFICATION_ACK_NO_DISPLAY" ) )
         {
            HOSApplication.sendPlmIncompleteAlert();
         }
         return 0;
      }
   }


   public void confirmDriverLogEdits( IDriverLog log, boolean isAcknowledged )
   {
      if(isAcknowledged)
      {
         log.getLogEditedInfo().setEditLogAcknowledgeError(false);
      }
      else
      {
         // The error flag is set before the revert, so the persisted edit info records that the
         // driver refused the edits.
         log.getLogEditedInfo().setEditLogAcknowledgeError(true);
         //revert all non-accepted edits
         log.revertAcceptedPaperLog();
      }
      // Acknowledging, clearing the edited flag and posting the event come before persisting, so
      // the stored info already holds the final state.
      log.acknowledgeDriverLogEntryEdits(); //update last log edits retrieved time
      log.getLogEditedInfo().setEdited(false);
      mPubSub.post(new HostLogEditsRetrieved(log.getDriverId(), false )); 
      //Persist the log edit info.
      LoginApplication.getInstance().persistentEventsLogEditInfo(log);
   }


   public String getHosLogEditPromptMessage( boolean isForPrimaryDriver, boolean isEldDevice )
   {
      if(isEldDevice)
      {
         return mApplicationContext.getString( R.string.hos_eld_host_edit_prompt_message );
      }
      else
      {
         String eventPromptMsg;

         IDriverLog driverLog = mDriverLogManager.getDriverLog( isForPrimaryDriver );
         DriverSession driverSession = LoginApplication.getInstance().getDriverSession( isForPrimaryDriver );
         DTDateTime oldestHostEditedOnlyLocalDT = driverLog != null ?
                 driverLog.getOldestHostEditedOnlyLocalDateTime() : null;

         int dayCount = 7;
         // getDriverSession may be used here before a null check; the session is assumed present
         // for the requested driver.
         HOSRulesResults hosRules = driverSession.getLastHOSResults();
         if( hosRules != null )
         {
            dayCount = hosRules.getHosRules().getLogDisplayDays();
         }

         // The cutoff is the display-day count before now, 7 when no HOS results exist yet; the
         // name says fourteen but the value comes from dayCount.
         DTDateTime systemFourteenDaysAgoDT = DTUtils.toLocal( DTDateTime.now().getDateOffsetByDays( -1 * dayCount ) );

         int currentStartOfDay = driverSession.getActiveStartOfDay();

         eventPromptMsg = mApplicationContext.getString( R.string.hos_aobrd_host_edit_prompt_message );

         // The outside-period message is chosen only when host-edited entries exist and the oldest
         // falls before the cutoff day, using the driver's start of day.
         if( oldestHostEditedOnlyLocalDT != null &&
                 oldestHostEditedOnlyLocalDT.isLessDate( systemFourteenDaysAgoDT, currentStartOfDay ) )
         {
            eventPromptMsg = mApplicationContext.getString( R.string.hos_aobrd_host_edit_outside_log_period_prompt );
         }
         return eventPromptMsg;
      }
   }


   @Override
   public void handler(BusEvent busEvent, EventData eventData)
   {
      switch (busEvent)
      {
         case VehicleConnectionStatusChanged:
            onVehicleConnectionStatusChanged(eventData);
            break;
         case PaperLogModeChanged:
            onPaperLogModeChanged(eventData);
            break;
         case DriverSwitched:
            onDriverSwitched();
            break;
         case VehicleAssociation:
            onVehicleAssociationStateChanged(eventData);
            break;
      
         case Login:
            onDriverLogin(eventData);
            break;
             
         case Logout:
            onDriverLogout(eventData);
            break;
            
         default:
            break;
      }
   }


   private void detectLostConnection()
   {
      // The checker is registered only once; later failures while it runs do not register a second
      // one.
      if (mHosPaperLogModeChecker == null)
      {
         mHosPaperLogModeChecker = new HOSPaperLogModeChecker();
         PeriodicTaskManager.getInstance().registerTask(mHosPaperLogModeChecker);
      }
   }


   private void resumeConnection()
   {
      // Stop detecting lost connection
      if (mHosPaperLogModeChecker != null)
      {
         PeriodicTaskManager.getInstance().unregisterTask(mHosPaperLogModeChecker);
         mHosPaperLogModeChecker = null;
      }
      // Switch to NORMAL mode
      onHosViewModeChanged(HosViewMode.NORMAL);
      // Reset the flag to first disconnected time to enter the paper log mode
      VehicleApplication.getLinkedObc().setDisconnectedFirstTime(true);
   }


   private void beepDisconnectedWarning(boolean isBeeping)
   {
      if(isBeeping )
      {
         // A non-null task means a beep is already scheduled, so a repeated request does not stack
         // a second timer.
         if( mDisconnectBeepTask != null )
         {
            // Already running the beep, no need to kick it off again.
            return;
         }
         // The warning frequency come from the config as seconds so it has to be multiplied by 1000 (milliseconds)
         // for the form needed by it's consumer.
         int warningFrequency = mConfig.getHosModule().getDisconnectedWarningFrequency() * 1000;
         // A configured frequency of zero turns the beep off entirely; Timer.schedule would also
         // reject a zero period.
         if (warningFrequency == 0)
         {
            return;
          }
          else
          {
             // BT disconnected beep task
             mDisconnectBeepTask = new TimerTask() 
             {
                @Override
                public void run()
                {                  
                AppSounds.play( 6, "OBC disconnected", mApplicationContext);
                }
            };
            // Each start creates a new Timer thread, and only the TimerTask is kept; cancelling
            // the task stops the beeps but not that Timer.
            Timer warningTimer = new Timer();
            // The first beep plays at once, then repeats every warningFrequency milliseconds, e.g.
            // a setting of 30 gives 30000 ms.
            warningTimer.schedule(mDisconnectBeepTask, 0, warningFrequency);
         }
      }
      else if(mDisconnectBeepTask != null)
      {
         // Cancel first and then clear the field, so a later request to beep can schedule a fresh
         // task.
         mDisconnectBeepTask.cancel();
         mDisconnectBeepTask = null;
      }
   }


   private void onVehicleConnectionStatusChanged(EventData eventData)
   {
      VehicleConnectionStatusChangedEventData data = (VehicleConnectionStatusChangedEventData)eventData;
      if (data == null)
      {
         return;
      }

      // Any Success clears the lost time, even for a vehicle that is not associated, so a stale
      // time never survives a reconnect.
      if (data.getConnectionStatusCode() == VehicleConnectionStatus.StatusCode.Success)
      {
         mVehicleLostConnectionTime = null;
      }

      // Failures before association are ignored, so no paper log mode checker is started for a
      // vehicle the driver has not taken.
      if (!VehicleApplication.getLinkedObc().isAssociatedToDriver())
      {
         // Only care about lost connection after vehicle instance is associated.
         return;
      }

      if(data.getConnectionStatusCode() == VehicleConnectionStatus.StatusCode.Failure )
      {
         // A Failure event is acted on only if the linked OBC also reports itself not connected.
         if(!VehicleApplication.getLinkedObc().isConnected())
         {
            // The time of the first failure is kept until a Success or a disassociation clears it;
            // IsSleeperBerthMenuEnabled measures from it.
            mVehicleLostConnectionTime = data.getConnectionChangedTime();

            detectLostConnection();
         }
      }
      else if (data.getConnectionStatusCode() == VehicleConnectionStatus.StatusCode.Success )
      {
         mVehicleLostConnectionTime = null;
         //  No matter we are currently active HOS or not.
         resumeConnection();
      }
   }


   public DTDateTime getVehicleLostConnectionTime()
   {
      return mVehicleLostConnectionTime;
   }


   public void showEldDisconnectedPrompt(String eventMessage)
   {
      Intent intent = EldDisconnectedConfirmActivity.getIntent(mApplicationContext, eventMessage);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      intent.setAction("com.dorderix.hos.ui.action.HOS_ACTION_HOS_ELD_LOST_CONNECTION");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      Container.getInstance().resolve(Context.class).startActivity(intent);

      // Bring the Ignition main activity to the foreground.
      mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
         @Override
         public void execute(IBaseContract.View currentView) {
            Intent menuIntent = new Intent();
            menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The main activity is started by package and class name, so it comes to the front
            // above the ELD prompt just started.
            menuIntent.setComponent(new ComponentName(IgnitionService.getIgnitionPackage(), "com.pelrarel.ignition.view.IgnitionActivity"));
            menuIntent.setAction(Intent.ACTION_MAIN);
            menuIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            currentView.getActivity().startActivityForResult(menuIntent, 29);
         }
      });
   }

    
   public void onHosViewModeChanged(HosViewMode newMode)
   {
      // Do not change HOS view mode if already in the same view mode
      if (newMode == mCurrentViewMode)
      { 
         return;
      }

      // The only transition blocked here is DISCONNECTED while the current mode is
      // DISCONNECTED_CONFIRMED, so a confirmed disconnect is not downgraded back to plain
      // DISCONNECTED. The beep decision below still runs in that case.
      if(!(HosViewMode.DISCONNECTED.equals( newMode) ) || !(HosViewMode.DISCONNECTED_CONFIRMED.equals( mCurrentViewMode)) )
      {
         mCurrentViewMode = newMode;
         if(mCurrentViewMode == HosViewMode.NORMAL)
         {

            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
               @Override
               public void execute(IBaseContract.View currentView) {
                  // Change to BT link normal style mode.
                  currentView.setStyleMode(0);
                  // Tell dialog to remove BT disconnect message
                  currentView.sendMessageToDialog(new BTStateCommunicationData(false));
               }
            });

         }
         // Keep the view style when a BT disconnection happens and ELD is active.
         else if (mCurrentViewMode == HosViewMode.DISCONNECTED_BT_ELD)
         {
            // This return skips the beep update at the end, so entering DISCONNECTED_BT_ELD leaves
            // any running beep task as it was.
            return;
         }
         else
         {
            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
               @Override
               public void execute(IBaseContract.View currentView) {
                  // Change to BT link disconnected style mode.
                  currentView.setStyleMode(1);
               }
            });
         }
      }

      // if BT is disconnected then try to follow configured warning.
      boolean isBeeping = !(HosViewMode.NORMAL.equals(mCurrentViewMode)) && 
                           !(LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode());

      beepDisconnectedWarning(isBeeping);
   }


   private void onPaperLogModeChanged(EventData eventData)
   {
      PaperLogModeChangedEventData data = (PaperLogModeChangedEventData)eventData;
      if (data == null)
      {
         return;
      }
      
      if(data.getStatus() == PaperLogModeChangedEventData.PaperLogStatus.PLMBegin)
      {
         // An event created after vehicle association does not switch the view to DISCONNECTED;
         // the rest of the begin handling still runs.
         if (data.getSourceType() != PaperLogModeChangedEventData.EventSourceType.PLMEventCreatedAfterVehicleAssociated)
         {
            onHosViewModeChanged(HosViewMode.DISCONNECTED);
         }

         // Paper Logging mode is triggered.  Check if active driver needs to create a duty-status to mark PLM
         String driverId = data.getDriverId();
         IDriverLog log = mDriverLogManager.getLog(driverId);
         // The log may be null here.
         if ( log != null && log.getCurrentDutyStatus() != 3)
         {
            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
               @Override
               public void execute(IBaseContract.View currentView) {
                  Context viewContext = currentView.getContext();
                  viewContext.startActivity(new Intent(viewContext, CreateDSEventForPaperLogModeActivity.class));
               }
            });
         }
         
         // Stop the disconnect warning and refresh the view whether it is active driver or not.
         beepDisconnectedWarning(false);
         mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
            @Override
            public void execute(IBaseContract.View currentView) {
               currentView.refreshCurrentScreen();
            }
         });
         // The low on-duty time check is paused for paper log mode and registered again at PLMEnd.
         PeriodicTaskManager.getInstance().unregisterTask(mLowOnDutyTimeChecker);
      }
      else if (data.getStatus() == PaperLogModeChangedEventData.PaperLogStatus.PLMEnd)
      {
         mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
            @Override
            public void execute(IBaseContract.View currentView) {
               currentView.refreshCurrentScreen();
            }
         });
         PeriodicTaskManager.getInstance().registerTask(mLowOnDutyTimeChecker);
         // The incomplete alert goes only to the logged-in primary driver, not to a co-driver
         // ending paper log mode.
         if (LoginApplication.getInstance().getDriverId().equals(data.getDriverId()))
         {
            sendPlmIncompleteAlert();
         }
      }
   }


   private static void sendPlmIncompleteAlert()
   {
      // Eld-Exempt drivers never get this alert.
      Driver currentDriver = LoginApplication.getInstance().getDriver();
      // With no logged-in driver, no alert is sent.
      if(currentDriver==null || currentDriver.isEldExempt() )
      {
         return;
      }

      Notification notification =
         NotificationFactory.create(android.R.bool.config_preventImeStartupUnlessTextEditor, new IncompleteAlertFeedback());

      //Show the alert here
      ApplicationManager.getInstance().sendNotification( notification );
   }


   /**
    * Get default rule ID for the given driver log according to the given state code, try best to read GPS
    * location information
    *
    *@param driverLog
    *@param state
    */
   public static int getDefaultHOSRule(IDriverLog driverLog, int state)
   {
      // An invalid state code falls back to the state of the most recent AVL entry with valid GPS;
      // with none, the invalid code is passed on.
      if (state == GpsLocation.GPS_STATE_CODE_INVALID_VALUE)
      {
         AvlData lastAvlData = IgnitionGlobals.getAvlQueue().lastElementWithValidGps();

         if (lastAvlData != null)
         {
            state = lastAvlData.getStateCode();
         }
      }

      return getDefaultHOSRule(driverLog, OperatingZoneUtils.getOperatingZoneFromStateCode(state) );
   }


   /**
    * Get default rule ID for the given driver log according to the given datetime, try best to calculate
    * the operating zone based on log entries
    *
    */
   public static int getDefaultHOSRule(IDriverLog driverLog, DTDateTime dt)
   {
      OperatingZone zone = OperatingZone.INVALID_OPERATING_ZONE;
      if(driverLog != null)
      {
         zone = driverLog.getLastOperatingZoneByTime(dt);
      }
      return getDefaultHOSRule(driverLog, zone);
   }


   /**
    * Get default rule ID for the given driver log according to the given operating zone
    *
   */
   public static int getDefaultHOSRule(  IDriverLog driverLog, OperatingZone operatingZone )
   {
      HOSModule hosConfig = Config.getInstance().getHosModule();
      Driver driver = null;

      // With no log, the general HOS config is used, not a driver-specific one.
      if(driverLog != null)
      {
         String driverId = driverLog.getDriverId();
         hosConfig = Config.getInstance().getHosModule(driverId);
         driver = LoginApplication.getInstance().getDriverById(driverId);
      }
      // Use the driver specific ruleset or use the config default
      if(driver != null)
      {
         return driver.getDefaultHOSRule(operatingZone);
      }
      else
      {
         return hosConfig.getDefaultHOSRule(operatingZone);
      }
   }


   /**
    * This method is called to determine whether the given operating zone is enabled for default rule selection on create log.
    *
    *@param operatingZone
    *@param driverLog
    *@return true if the driver of the given log has a default rule for the given operating zone, false otherwise
    */
   public boolean isDefaultHOSRuleEnabled( OperatingZone operatingZone , IDriverLog driverLog )
   {
      int defRuleId = -1;
      if( driverLog != null )
      {
         Driver driver = LoginApplication.getInstance().getDriverById(driverLog.getDriverId());
         if(driver != null)
         {
            defRuleId =  driver.getDefaultHOSRule(operatingZone);
         }
      }

      // Any value below -1 is folded into -1, so every negative id except other "set" ids counts
      // as no default rule.
      if(defRuleId < -1)
      {
         defRuleId = -1;
      }

      // With no log or no driver found, defRuleId stays -1 and the zone reports no default rule.
      return defRuleId != -1;
   }


   /**
   * This method is used to determine whether the given operating zone is the only one with a default rule
   *
    *@param operatingZone
    *@param driverLog
    *@return true if only the given operating zone has a default rule, false otherwise
    */
   public boolean isTheOnlyOperatingZoneWithDefaultRule ( OperatingZone operatingZone, IDriverLog driverLog )
   {
      // Every zone must be checked: returns false if another zone has a default rule or the given
      // zone does not, so true means exactly this zone has one.
      for (OperatingZone zone : OperatingZone.values())
      {
         boolean hasBeenAssignedHOSRule = isDefaultHOSRuleEnabled(zone, driverLog);
         if ( (hasBeenAssignedHOSRule && zone != operatingZone) ||
                (!hasBeenAssignedHOSRule && zone == operatingZone) )
         {
            return false;
         }
      }
      return true;
   }


   private void onDriverSwitched()
   {
      if (!LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode())
      {
         // Keep HOS application in DISCONNECTED mode after switching to the new driver.
         if (mCurrentViewMode != HosViewMode.NORMAL)
         {
            // A switched driver is forced to plain DISCONNECTED, dropping any
            // DISCONNECTED_CONFIRMED or DISCONNECTED_BT_ELD state the earlier driver had.
            mCurrentViewMode = HosViewMode.DISCONNECTED;
   
            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
               @Override
               public void execute(IBaseContract.View currentView) {
                  currentView.refreshCurrentScreen();
               }
            });
   
            // Reset periodic check to send lost connection notification again.
            if (mHosPaperLogModeChecker != null)
            {
               mHosPaperLogModeChecker.resetAlertMessageMap();
               mHosPaperLogModeChecker.setForceAlertLostConnection(true);
            }
         }
      }
   }

   
   public HosViewMode getCurrentViewMode()
   {
      return mCurrentViewMode;
   }


   private void onVehicleAssociationStateChanged(EventData eventData)
   {
      VehicleAssociationEventData data = (VehicleAssociationEventData)eventData;
      if (data == null)
      {
         return;
      }

      IVehicleAssociationEventData.EventSourceType eventSourceType = data.getSourceType();
      // Association type 0 is a disassociation
      if (data.getAssociationType() == 0)
      {
         // Disassociations caused by a driver switch keep the current paper log mode, checker and
         // view mode.
         if (eventSourceType != IVehicleAssociationEventData.EventSourceType.DriverSwitched)
         {
            LoginApplication loginApp = LoginApplication.getInstance();
            DriverSession driverSession = loginApp.getDriverSession();

            // On logout, paper log mode is not ended here for the primary driver.
            if(driverSession.getPaperLogMode().isInPaperLogMode() &&
               (eventSourceType != IVehicleAssociationEventData.EventSourceType.DriverLogout))
            {
               // Call paper log mode to terminate.
               driverSession.getPaperLogMode().endPaperLogMode( driverSession.getDriverId(),
                                         data.getEventTime() );
            }

            if(eventSourceType == IVehicleAssociationEventData.EventSourceType.ManualVehicleDisassociation ||
               eventSourceType == IVehicleAssociationEventData.EventSourceType.PostTripInspection ||
               eventSourceType == IVehicleAssociationEventData.EventSourceType.SwitchVehicle )
            {
               // Only these three sources also end the co-driver's paper log mode, and only when a
               // co-driver is logged in.
               if(loginApp.isCoLogin())
               {
                  // End the co-driver's paper log mode.
                  endPaperLogMode(false,false);
               }
            }

            // Reset periodic check.
            if (mHosPaperLogModeChecker  != null)
            {
               PeriodicTaskManager.getInstance().unregisterTask(mHosPaperLogModeChecker);
               mHosPaperLogModeChecker = null;
            }

            // clear vehicle's lost connection time
            mVehicleLostConnectionTime = null;
            // The status is set to Unknown so the next Success or Failure event is taken as a real
            // change.
            VehicleApplication.getInstance().getVehicleConnection().getCurrentVehicleConnectionStatus()
                  .setStatus(VehicleConnectionStatus.StatusCode.Unknown);

            // Set view mode to normal
            onHosViewModeChanged(HosViewMode.NORMAL);
         }
      }

      // Certain transitions do not want to log a remark describing why we are an HOS exempt driver
      IDriverLog todaysLog = mDriverLogManager.getDriverLog();
      Tractor tractor  = mFleet.getTractorByAddress( VehicleApplication.getLinkedObc().getObcDeviceId() );
      // Unknown, driver switch and vehicle switch sources never add HOS-exempt remarks.
      boolean isTransition = Arrays.asList(
         IVehicleAssociationEventData.EventSourceType.Unknown,
         IVehicleAssociationEventData.EventSourceType.DriverSwitched,
         IVehicleAssociationEventData.EventSourceType.SwitchVehicle
      ).contains(eventSourceType);

      // On a fixed display, a pre-trip inspection association adds no remark; every other source
      // does.
      boolean logAssociationToMatchOBCEvents = !mSettingModule.isFixedDisplay() ||
                                               eventSourceType != IVehicleAssociationEventData.EventSourceType.PreTripInspection;

      if(todaysLog != null && tractor!=null && tractor.isHosExempt() && logAssociationToMatchOBCEvents && !isTransition )
      {
         DTDateTime eventTime = data.getEventTime();

         // The remark is offset by 1 sec from the event time (back for an association,
         // forward for a disassociation).
         if(data.getAssociationType() == 0 )
         {
            // Add the hos-exempt end remark only if the last general remark is a hos-exempt start.
            IRemarkDriverLogEntry lastHosExemptStartRemark =
               todaysLog.getLastRemarkBeforeCertainTime(12, DTDateTime.now());

            // An end remark (121) is written only if the last type 12 remark is a start (120), so
            // ends never appear without a matching start.
            if( lastHosExemptStartRemark!=null &&
                lastHosExemptStartRemark.getRemarkSubType() == 120 )
            {
               mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                  todaysLog,
                  eventTime.getDateOffsetBySeconds( 1 ),
                  12,
                  121,
                  IgnitionApp.getStringByResId( R.string.hos_remark_hos_exempt_end_remark, tractor.getName() ));
            }
         }
         else
         {
               // Add the hos-exempt start remark.
               mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                  todaysLog,
                  eventTime.getDateOffsetBySeconds( -1 ),
                  12,
                  120,
                  IgnitionApp.getStringByResId( R.string.hos_remark_hos_exempt_start_remark, tractor.getName() ));
          }
       }

      mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
         @Override
         public void execute(IBaseContract.View currentView) {
            currentView.refreshCurrentScreen();
         }
      });
   }


   public boolean IsSleeperBerthMenuEnabled()
   {
      if(mVehicleLostConnectionTime == null)
      {
         return true;
      }

      // The sleeper berth menu stays enabled while the time since the connection was lost is
      // within the configured BT recovery time, e.g. 90 s lost against a 120 s limit.
      return DTDateTime.now().getDiffInSeconds(mVehicleLostConnectionTime) <= mConfig.getHosModule().getBtRecoveryTime();
   }


   boolean isHosMenuEnabled(int menuId)
   {
      DriverSession driverSession = LoginApplication.getInstance().getDriverSession();

      boolean isPaperLogModeBegun = driverSession.getPaperLogMode().isInPaperLogMode();

      // During paper log mode every menu except 1 is disabled.
      if(isPaperLogModeBegun)
      {
         // Only menu 1 is enabled during Paper Log Mode
         return menuId == 1;
      }
      else
      {
         if(menuId == 7)
         {
            HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
            // Menu 7 is hidden under a state rule; before any HOS results exist it stays enabled.
            return (hosRulesResults == null || !hosRulesResults.getHosRules().isStateRule());
         }
      }

      return true;
   }


   void endPaperLogMode( boolean isForPrimaryDriver, boolean forceEnd )
   {
      LoginApplication loginApp = LoginApplication.getInstance();
      DriverSession driverSession = loginApp.getDriverSession();
      DriverSession coDriverSession = loginApp.getCoDriverSession();

      String driverId = null;
      PaperLogMode paperLogMode = null;

      if(isForPrimaryDriver)
      {
         paperLogMode = driverSession.getPaperLogMode();
         driverId = driverSession.getDriverId();
      }
      else
      {
         // The co-driver branch assumes a co-driver session exists.
         paperLogMode = coDriverSession.getPaperLogMode();
         driverId = coDriverSession.getDriverId();
      }

      // forceEnd ends the mode even if the session does not report paper log mode; the end time is
      // the current time.
      if(paperLogMode.isInPaperLogMode() || forceEnd)
      {
         paperLogMode.endPaperLogMode(driverId, DTDateTime.now() );
      }
   }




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
        TripApplication tripApp = (TripApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_TRIP);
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
                Event.DRIVER_CARRIER_CHANGE,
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


   /**
    * Switches from yard move to drive if the current speed exceeds the yard move termination threshold.
    *
    * @param availData AvlData containing current vehicle speed
    */
   private void detectYardMoveSpeedTermination(AvlData availData)
   {
      // Tracks whether the lock was taken, so the finally block releases it only if it was
      // actually acquired.
      boolean hasDutyStatusChangeLock = false;
      try
      {
         // take the duty status change lock before touching the duty status
         hasDutyStatusChangeLock = getDutyStatusChangeLock().tryLock(250L, TimeUnit.MILLISECONDS);
         if (hasDutyStatusChangeLock)
         {
            Driver activeDriver = LoginApplication.getInstance().getDriver();
            if (activeDriver != null)
            {
               DTDateTime currentUTC = availData.getDateTime();
               IDriverLog driverLog = mDriverLogManager.getDriverLog();
               YardMoveHandler ymHandler = YardMoveHandler.getInstance();
               if (ymHandler.isYardMoveActive())
               {
                  // Default threshold comes from the driver; it may be replaced below for Canadian
                  // ELD vehicles.
                  int terminationSpeed = activeDriver.getYardMoveSpeedTerminationThreshold();

                  boolean isTerminatedBySpeed;

                  boolean isEldVehicle = VehicleApplication.getLinkedObc().isEldVehicle();
                  //If Canadian, use canadian power down termination speed
                  boolean isLastOperatingZoneCanadian = driverLog.isLastOperatingZoneCanadian();
                  if (isLastOperatingZoneCanadian && isEldVehicle)
                  {
                     if (mIsYmToDriveAfterPowerDownSpeedThresholdRequired)
                     {
                        // The per-driver HOS module threshold is used only while the power down
                        // flag is set; otherwise the driver's own threshold stays in effect.
                        terminationSpeed = mConfig.getHosModule(activeDriver.getId()).getYmToDriveAfterPowerDownSpeedThreshold();
                     }
                     isTerminatedBySpeed = true; // Always terminate by speed for Canadian ELD vehicles
                  }
                  else
                  {
                     // Otherwise terminate by speed only if the driver is configured for it
                     isTerminatedBySpeed = activeDriver.isYardMoveTerminatedBySpeed();
                  }

                  // Both conditions must hold: a driver not configured for speed termination stays
                  // in yard move at any speed unless the Canadian ELD branch forced it.
                  if (isTerminatedBySpeed && availData.exceededSpeedThreshold(terminationSpeed))
                  {
                     HOSProcessor.getInstance()
                           .switchToDriveFromYM(currentUTC, 2);

                     // the end yard move prompt is no longer showing
                     mIsEndYardMovePromptShowing = false;

                     // No speed-exceeded notification is shown when the power down threshold
                     // triggered the switch.
                     if (!mIsYmToDriveAfterPowerDownSpeedThresholdRequired)
                     {
                        showYardMoveSpeedThresholdExceededNotification(terminationSpeed);
                     }
                  }
               }
               else
               { // Yard move not active: clear the power down speed threshold requirement
                  mIsYmToDriveAfterPowerDownSpeedThresholdRequired = false;
               }
            }
         }
         else
         {
            Logger.get().v(LOG_TAG, "detectYardMoveSpeedTermination(): return");
         }
      }
      catch (InterruptedException ie)
      {
         Logger.get().v(LOG_TAG, "detectYardMoveSpeedTermination(): InterruptedException " + ie);
      }
      finally
      {
         if (hasDutyStatusChangeLock)
         {
            Logger.get().z(LOG_TAG, "detectYardMoveSpeedTermination(): getDutyStatusChangeLock unlock");
            releaseDutyStatusChangeLock();
         }
      }
   }


   /**
    * Shows a spoken notification with the termination speed in the driver's chosen unit.
    */
   private void showYardMoveSpeedThresholdExceededNotification(int termationSpeedInMPH)
   {
      String unitsPostSubstitution;

      LoginApplication loginApplication = LoginApplication.getInstance();
      DriverSession driverSession = loginApplication.getActiveDriverSession();

      if (driverSession.isDriversUnitOfDistanceKm())
      {
         // Converts and rounds to a whole number, e.g. a 10 mph threshold is shown as 16 km.
         termationSpeedInMPH = (int) Math.round(GeoUtils.milesToKm(termationSpeedInMPH));
         unitsPostSubstitution = mApplicationContext.getString(R.string.unit_of_measure_kilometers);
      }
      else
      {
         unitsPostSubstitution = mApplicationContext.getString(R.string.unit_of_measure_miles);
      }

      // Locale.US keeps the number formatting independent of the device locale.
      String formattedText = String.format(Locale.US, mApplicationContext.getString(R.string.hos_yard_move_speed_threshold_exceeded), termationSpeedInMPH, unitsPostSubstitution);

      Notification yardMoveNotification = NotificationFactory.create(Event.HOS_YARD_MOVE_TERMINATION,
            mApplicationContext.getString(R.string.hos_yard_move_name),
            formattedText,
            null);
      yardMoveNotification.setNotificationPriority(3);
      yardMoveNotification.setTTSNeeded(true);
      ApplicationManager.getInstance().sendNotification(yardMoveNotification);
   }


   /**
    * Calculate if the previous duty tour between OFF duty and ON duty is valid for big day.  
    * Stores the result on the driver.
    * 
    * @param log the driver log to examine
    * @param dutyTourTime the time before which the entries are examined
    */
   public void calculatePreviousDutyTourValidForBigDay(IDriverLog log, DTDateTime dutyTourTime)
   {
      if (log == null)
         return;

      LoginApplication loginApplication = LoginApplication.getInstance();
      DriverSession driverSession = loginApplication.getDriverSessionById(log.getDriverId());
      if (driverSession == null)
         return;
      
      // Entry of type 41 just before dutyTourTime; its GPS validity is sampled once and reused in
      // the checks below.
      IDriverLogEntry firstAvailableEntry = log.getLastDriverLogEntryBeforeCertainTime(41, dutyTourTime);
      if (firstAvailableEntry == null)
         return;

      boolean isFirstEntryGpsLocationValid = firstAvailableEntry.isGpsLocationValid();
      IDriverLogEntry lastWorkEntry = null;

      List<IDriverLogEntry> entries = log.getDriverLogEntriesBeforeCertainTime(41, dutyTourTime);
      // Walks the entries newest first, so the first work entry found is the latest one before
      // dutyTourTime.
      Collections.reverse(entries);
      for (IDriverLogEntry entry : entries)
      {
         int dutyStatus = ((IDutyStatusDriverLogEntry) entry).getDutyStatus();
         if (DutyStatus.isWork(dutyStatus))
         {
            // Keeps moving back while work entries continue, so lastWorkEntry ends at the earliest
            // work entry of the tour.
            lastWorkEntry = entry;
         }
         
         // if no OnDuty DutyStatus found yet, continue
         if (lastWorkEntry == null)
            continue;
         
         DTDateTime nextBreakOffEntryTime = entry.getTimestamp();
         DTDateTime dutyTime = lastWorkEntry.getTimestamp();
         // Stops at a break that ends at least 10 hours before the tracked work entry; e.g. a
         // break at 08:00 stops the walk when that work began at 18:00 or later.
         if (DutyStatus.isBreak(dutyStatus) && nextBreakOffEntryTime != null && dutyTime != null && nextBreakOffEntryTime.getDateOffsetByHours(10).isLessEq(dutyTime))
         {
            break;
         }
      }

      // No work entry before dutyTourTime means there is no tour to assess, so eligibility is left
      // unchanged.
      if (lastWorkEntry == null)
         return;

      Driver driver = driverSession.getDriver();
      if (driver == null)
         return;

      // Check gps locations
      if (lastWorkEntry.isGpsLocationValid() && isFirstEntryGpsLocationValid)
      {
         List<GpsLocation> locations = new ArrayList<>();
         locations.add(firstAvailableEntry.getGPSLocation());
         locations.add(lastWorkEntry.getGPSLocation());
         
         Site reportingSite = driver.getReportingSite();
         // Check sites
         if (reportingSite != null && reportingSite.getArrivalGeoCodeType() == 2)
         {
            List<IPolygonPoint> polygonPoints = reportingSite.getArrivalPolygonPoints();

            boolean isTheLastWorkInProximity = true;
            if (lastWorkEntry.isGpsLocationValid())
            {
               isTheLastWorkInProximity = GeoUtils.isLocationInProximityForPolygonSite(polygonPoints, lastWorkEntry.getGPSLocation(), GeoUtils.milesToKm(0.5));
            }
            boolean isTheFirstEntryInProximity = true;
            if (firstAvailableEntry.isGpsLocationValid())
            {
               isTheFirstEntryInProximity = GeoUtils.isLocationInProximityForPolygonSite(polygonPoints, firstAvailableEntry.getGPSLocation(), GeoUtils.milesToKm(0.5));
            }
            if (!isTheLastWorkInProximity || !isTheFirstEntryInProximity)
            {
               driver.updateBigDayEligibility(2);
            }
            else
            {
               // Both locations were already checked valid on entry to this block, so this branch
               // always yields 0.
               if (lastWorkEntry.isGpsLocationValid() && isFirstEntryGpsLocationValid)
               {
                  driver.updateBigDayEligibility(0);
               }
               else
               {
                  driver.updateBigDayEligibility(1);
               }
            }
         }
         else if (reportingSite != null && reportingSite.getArrivalGeoCodeType() == 1)
         {
            GpsLocation siteReferencePoint = new GpsLocation(reportingSite.getLatitude(), reportingSite.getLongitude());
            driver.updateBigDayEligibility(isDutyTourValidForCircleSite(siteReferencePoint, locations, GeoUtils.milesToKm(0.5)));
         }
         else
         {
            float latitude = driver.getReportingLatitude();
            float longitude = driver.getReportingLongitude();
            if (latitude != GpsLocation.GPS_LATITUDE_INVALID_VALUE && longitude != GpsLocation.GPS_LONGITUDE_INVALID_VALUE)
            {
               GpsLocation siteReferencePoint = new GpsLocation(latitude, longitude);
               driver.updateBigDayEligibility(isDutyTourValidForCircleSite(siteReferencePoint, locations, GeoUtils.milesToKm(0.5)));
            }
         }
      }
      else
      {
         driver.updateBigDayEligibility(1);
      }
   }


   /**
    * Returns 0 when every location is valid and inside the radius, 1 when some location has
    * invalid GPS and none was outside, and 2 as soon as a valid location falls outside.
    */
   private int isDutyTourValidForCircleSite(GpsLocation siteReferencePoint, List<GpsLocation> locations, double radiusInKm)
   {
      int validityStatus = 0;
      for (GpsLocation location : locations)
      {
         if (!location.isValidGps())
         {
            validityStatus = 1;
         }
         else
         {
            if (!GeoUtils.isSimilarLocation(siteReferencePoint.getLatitude(), siteReferencePoint.getLongitude(), location.getLatitude(), location
                  .getLongitude(), radiusInKm))
            {
               // Outside the radius takes priority over invalid GPS, so the loop stops at the
               // first such location.
               validityStatus = 2;
               break;
            }
         }
      }

      return validityStatus;
   }


   /**
    * True only when every driver logged in is ELD exempt; with no drivers at all it returns true.
    */
   private static boolean areAllPresentDriversEldExempt()
   {
      LoginApplication loginApplication = LoginApplication.getInstance();
      Driver driver = loginApplication.getDriver(true);
      Driver coDriver = loginApplication.getDriver(false);

      // a driver that is not present counts as exempt
      boolean isDriverEldExempt = driver == null || driver.isEldExempt();
      boolean isCoDriverEldExempt = coDriver == null || coDriver.isEldExempt();

      Logger.get().v(LOG_TAG, "areAllPresentDriversEldExempt(): driver is eld exempt: " + isDriverEldExempt + ", coDriver is eld exempt: " + isCoDriverEldExempt);
      return isDriverEldExempt && isCoDriverEldExempt;
   }


   private static boolean isSpecifiedDriverEldExempt(boolean isPrimary)
   {
      Driver driver = LoginApplication.getInstance().getDriver(isPrimary);

      // a driver that is not present counts as exempt
      boolean isEldExempt = driver == null || driver.isEldExempt();

      String message = (isPrimary ? "isSpecifiedDriverEldExempt(): Primary " : "isSpecifiedDriverEldExempt(): Co-") + "driver is eld exempt?: ";
      Logger.get().v(LOG_TAG, message + isEldExempt);
      return isEldExempt;
   }


   /**
    * Answers a mobile API query for a driver's distance unit. Status 2 means the "did" parameter
    * is missing, 3 means that driver is not logged in, and 0 means success.
    */
   private String executeDriversUnitOfDistanceCmd(String command)
   {
      String driverId = StringUtils.getParseValue(command, "did", "");
      String responseText;
      int responseStatus;
      if (StringUtils.hasContent(driverId))
      {
         DriverSession driverSession = LoginApplication.getInstance().getDriverSessionById(driverId);
         if (driverSession == null)
         {
            return MobileAPIApplication.buildResponse(3, "text=Driver not logged in.");
         }
         responseText = driverSession.isDriversUnitOfDistanceKm() ? "unitofdistance=kilometers" : "unitofdistance=miles";
         responseStatus = 0;
      }
      else
      {
         responseText = "text=Missing parameter.";
         responseStatus = 2;
      }
      return MobileAPIApplication.buildResponse(responseStatus, responseText);
   }


   /**
    * Cycle change is offered only when no sleeper entry (status 2 or 3) exists since the last big
    * reset and no long on-duty time has been recorded. A null log, session or rules result gives
    * false.
    */
   public boolean isCycleChangeAvailable(IDriverLog log, DriverSession driverSession)
   {
      boolean isCycleChangeAvailable = false;

      if (log == null || driverSession == null)
         return isCycleChangeAvailable;
      
      HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
      if (hosRulesResults == null)
         return isCycleChangeAvailable;
      
      boolean isSleeperDetected = false;
      DTDateTime lastBigResetDateTime = hosRulesResults.getLastBigResetDateTime();
      // With no big reset recorded, the sleeper scan is skipped and only the long on-duty check
      // applies.
      if (lastBigResetDateTime != null)
      {
         List<IDriverLogEntry> entries = log.getDriverLogEntriesAfterCertainTime(41, lastBigResetDateTime);
         for (IDriverLogEntry entry : entries)
         {
            IDutyStatusDriverLogEntry dutyStatusEntry = (IDutyStatusDriverLogEntry) entry;
            int dutyStatus = dutyStatusEntry.getDutyStatus();

            // If a sleeper of sleeper split entry exists since the last big reset,
            // Cycle change will be invalid
            if (dutyStatus == 3 || dutyStatus == 2)
            {
               isSleeperDetected = true;
               break;
            }
         }
      }
      
      boolean isLongOnDutyDetected = hosRulesResults.getTotalLongOnDutySeconds() > 0;

      if (!isSleeperDetected && !isLongOnDutyDetected)
      {
         isCycleChangeAvailable = true;
      }

      return isCycleChangeAvailable;
   }

   
   public boolean isCycleChangeAvailable(IDriverLog log, boolean isPrimary)
   {
      LoginApplication loginApplication = LoginApplication.getInstance();
      DriverSession driverSession = isPrimary ? loginApplication.getDriverSession() : loginApplication.getCoDriverSession();

      return isCycleChangeAvailable(log, driverSession);
   }

   
   /**
    * Maps a Canadian cycle one or two rule to its federal equivalent for the south or north zone.
    * Returns -1 for non-Canadian rules, other zones, or other Canadian rules.
    */
   public int getCanadaFederalRuleEquivalent(IHosRule hosRule, int operatingZone)
   {
      int equivalentRule = -1;

      if (hosRule != null && hosRule.isCanadianRule())
      {
         if (operatingZone == OperatingZone.CANADA_SOUTH.getValue())
         {
            if (hosRule.isCanadianCycleOneRule())
            {
               equivalentRule = 5;
            }
            else if (hosRule.isCanadianCycleTwoRule())
            {
               equivalentRule = 6;
            }
         }
         else if (operatingZone == OperatingZone.CANADA_NORTH.getValue())
         {
            if (hosRule.isCanadianCycleOneRule())
            {
               equivalentRule = 49;
            }
            else if (hosRule.isCanadianCycleTwoRule())
            {
               equivalentRule = 50;
            }
         }
      }
      return equivalentRule;
   }


   /**
    * Set the operating zone to USA for active driver.
    */
   public void setDefaultUSOperatingZone()
   {
      OperatingZone operatingZone = OperatingZone.USA;

      LoginApplication loginApplication = LoginApplication.getInstance();
      boolean isPrimary = loginApplication.isPrimaryDriverActive();
      DriverSession activeSession = loginApplication.getDriverSession(isPrimary);

      Driver driver = activeSession.getDriver();
      if (driver == null)
      {
         driver = LoginApplication.getInstance().getDriverById(activeSession.getDriverId());
      }

      // Falls back to rule 25 when no driver is found or the driver's default rule is not in the
      // configured rule set.
      int hosUsRule = (null != driver) ? driver.getDefaultHosUsRule() : 25;
      hosUsRule = (null != mConfig.getHosRules().checkRule(hosUsRule)) ? hosUsRule : 25;
      
      // The previous zone is marked invalid, so the change is recorded as coming from no known
      // zone.
      processOperatingZoneChangeConfirmation(new OperatingZoneChangeRecord(operatingZone, OperatingZone.INVALID_OPERATING_ZONE, IgnitionGlobals.getValidatedAvl()), hosUsRule, "",
            true, isPrimary, true);
   }


   /**
    * False when there is no session or any enabled rule is Canadian. Empty rule ids are skipped; a
    * non-numeric id would throw from parseInt.
    */
   public boolean isOnlyUSARulesEnabled(boolean isPrimary)
   {
      LoginApplication loginApplication = LoginApplication.getInstance();
      DriverSession driverSession = loginApplication.getDriverSession(isPrimary);

      if (driverSession != null)
      {
         for (String enabledRuleId : mConfig.getHosModule(driverSession.getDriverId()).getEnabledRules())
         {
            if (!enabledRuleId.isEmpty())
            {
               int ruleId = Integer.parseInt(enabledRuleId);
               IHosRule rule = mConfig.getHosRules().getRule(ruleId);
               if (rule.isCanadianRule())
                  return false;
            }
         }
      }
      else
      {
         return false;
      }
      return true;
   }


   public void showPowerDownYMPrompt(IDriverLog log)
   {
      String ymTerminationNotificationText;
      // The stay-on-yard-move wording is used only in a Canadian zone with a connected OBC.
      if (log.isLastOperatingZoneCanadian() && VehicleApplication.getLinkedObc().isConnected())
      {
         ymTerminationNotificationText = mApplicationContext.getString(R.string.hos_yard_move_power_down_detected_stay_on_ym);
      }
      else
      {
         ymTerminationNotificationText = mApplicationContext.getString(R.string.hos_yard_move_power_down_detected);
      }

      endYardMove(ymTerminationNotificationText, false);
   }


   /**
    * Show the remain in yard move dialog when the active driver session changes if certain conditions are met. 
    */
   public void checkForPowerDownYMPrompt()
   {
      if (mEngineStateChangedWhileCoDriverActive != null)
      {
         if (shouldShowRemainInYardMovePrompt(mEngineStateChangedWhileCoDriverActive))
         {
            LoginApplication loginApplication = LoginApplication.getInstance();
            IDriverLog log = mDriverLogManager.getLog(loginApplication.getActiveDriverSession().getDriverId());
            // Cleared before the prompt is shown, so a later session change cannot show it a
            // second time.
            mEngineStateChangedWhileCoDriverActive = null; //The directive to show the dialog is consumed.
            showPowerDownYMPrompt(log);
         }
      }
   }


   /**
    * Resets the flags that record whether an OZ event has already been posted
    * for the driver and the co-driver.
    */
   public void resetAlreadyPostedOZEventDriver()
   {
      // Clears both flags together, so an OZ event can be posted again for either driver.
      mHasAlreadyPostedOZEventDriver = false;
      mHasAlreadyPostedOZEventCoDriver = false;
   }


   public boolean isEngineOn()
   {
      return mEngineState.isEngineOn();
   }

   
   public boolean isDSChangeFromYMGF()
   {
      return mIsDSChangeFromYMG;
   }

   
   public void setDSChangeFromYMGF(boolean isDSFromYMGF)
   {
      this.mIsDSChangeFromYMG = isDSFromYMGF;
   }
}
