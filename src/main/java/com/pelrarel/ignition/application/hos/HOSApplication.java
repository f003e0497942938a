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
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.view.ChangeDutyStatusWithAdjustmentActivity;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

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
		return (HOSApplication)ApplicationManager.getInstance().getApplicationById(65552);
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
        // No prompt is shown when the configuration disables it, when the status equals 3, or when
        // personal conveyance is active.
        return canPromptOnLogin && dutyStatus != 3 && !isPersonalConveyanceActive;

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
        // No prompt is shown when the configuration disables it, when the status is 0, or when the
        // driver is ELD exempt.
        return canPromptOnLogout && dutyStatus != 0 && !isEldExempt;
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
        // The adjustment mode is 1 when the next duty status is 3, and 2 for every other status.
        extras.putInt("BUNDLE_ADJUSTMENT_MODE", nextDutyStatus == 3 ? 1
                : 2);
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
}
