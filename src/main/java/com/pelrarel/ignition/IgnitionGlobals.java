package com.pelrarel.ignition;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.obc.contract.communication.IBluetoothConfig;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.BluetoothUtils;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.datetime.TimeOffsets;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.vehicle.contract.IVehicleInfo;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.util.ValidatedVehicleInfo;
import com.pelrarel.ignition.common.PackageHelper;
import com.pelrarel.ignition.common.Roadnet;
import com.pelrarel.ignition.common.http.NetworkConditions;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.Trailer;
import com.pelrarel.ignition.common.messaging.AutoFieldDataManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.common.sound.BeepsReasons;
import com.pelrarel.ignition.lib.routetracker.APDataStorage;
import com.pelrarel.ignition.lib.routetracker.AVLQueue;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread;
import com.pelrarel.ignition.session.Driver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide static state for the shell: date formats, module and storage names, demo
 * identities, and the latest AVL, trailer and session flags. init() must run before the getters
 * that use mContainer, mNetworkConditions or mAvlQueue.
 */
public class IgnitionGlobals {
	private static final String LOG_TAG = IgnitionGlobals.class.getSimpleName();

	
	public static final String DTF_DATETIME = "yyyy-MM-dd HH:mm:ss";
	public static final String DTF_DATETIME_AP = "yyyy-MM-dd HH:mm:ss ap";
	public static final String DTF_DATE = "yyyy-MM-dd";
	public static final String DTF_TIME = "hh:mm:ss";
	public static final String DTF_TIME_AP = "hh:mm:ss ap";
	public static final String DTF_SHORTTIME_AP = "hh:mm ap";
	public static final String DTF_SHORTTIME = "hh:mm";
	public static final String DTF_DATETIME_MM_DD_YY_HH24_MM_SS = "MM/dd/yyyy HH:mm:ss";
	public static final String DTF_DATETIME_MM_DD_YY_HH_MM_SS = "MM/dd/yyyy hh:mm:ss";
    public static final String DTF_DATETIME_HH12MIAA_MMDDYY = "MM/dd/yyyy hh:mm aa";
	public static final String DTF_DATETIME_HH12MISSAA_MMDDYY = "MM/dd/yyyy hh:mm:ss aa";
	public static final String DTF_DATETIME_HH12MISS_MMDDYY	 = "MM/dd/yyyy hh:mm:ss ap";
    public static final String DTF_DATETIME_HH12MI_MMDD = "MM/dd hh:mm ap";
    public static final String DTF_DATETIME_HH12MI_MMDDYY = "MM/dd/yyyy hh:mm ap";
    public static final String DTF_DATETIME_HH24MI_MMDDYY = "hh:mm MM/dd/yyyy";
	public static final String DTF_DATETIME_UTC = "UTC";
    public static final String DTF_DATE_MMDD = "MM/dd";
    public static final String DTF_DATE_MMDDYYYY = "MM/dd/yyyy";
	public static final String DTF_MONTH_DATE_YEAT = "MM-dd-yyyy";
	public static final String DTF_DATE_SHORTTIME_AP = "yyyy-MM-dd HH:mm ap";
	public static final String DTF_DATE_SHORTDATETIME_AP = "yyyy/MM/dd HH:mm ap";
    public static final String DTF_DATE_MMDDYYYY_WITH_POINT = "MM.dd.yyyy";
    public static final String XRS_DIR_NAME = "Dorderix/XRS";
	public static final String DTF_DATETIMR_YYYYMMDD_HH = "yyyyMMdd_HH";
	public static final String DTF_DUTY_EARLY = "h:mmap MM/dd/yyyy";

	public static final String KEY_DRIVER_HOS = "drId";
	
	public static final int BT_PAUSE_MISC = 0; // Pause is for Miscellaneous uses or not to specify reason.
	public static final int BT_PAUSE_INPUT = 1; // Pause is due to Logs Input and should be paused for duration of the entire screen activity.
	public static final int BT_PAUSE_INSPECTION = 2; // Pause is due to DVIR Inspection and is to only pause during the active buffer event processing.

	public static final String DEMO_USER_ID = "omnidemodriver1";
	public static final String DEMO_USER_NAME = "Omni Demo";
	public static final String DEMO_CO_USER_ID = "omnidemodriver2";
	public static final String DEMO_CO_USER_NAME = "Demo Driver2";
	public static final String DEMO_VEHICLE_ID = "123456";
	public static final String DEMO_VEHICLE_NAME = "omnidemovehicle1";
	
	public final static Driver DEMO_DRIVER = new Driver();
	public final static Driver DEMO_CO_DRIVER = new Driver();

	static {
		DEMO_DRIVER.setId(DEMO_USER_ID);
		DEMO_DRIVER.setName(DEMO_USER_NAME);
		DEMO_DRIVER.setIsPrimaryDriver(true);
		DEMO_CO_DRIVER.setId(DEMO_CO_USER_ID);
		DEMO_CO_DRIVER.setName(DEMO_CO_USER_NAME);
		DEMO_CO_DRIVER.setIsPrimaryDriver(false);
	}

	/**
	 * Sentinel for an unset time; isValidTime() treats a value equal to it as invalid.
	 */
	public static final DTDateTime NONE_DATE_TIME = new DTDateTime("2000-01-01 00:00:00");
	public static final DTDateTime NONE_DATE_TIME_MOBILE = DTUtils.getMinDate();
	
	public static final int TTS_LIMIT_CHARACTERS = 500;
	public static final int DEFAULT_START_OF_DAY_HOUR = 0;

    /**
     * User IDs recorded on events that have no driver; the two values must stay distinct.
     */
    public static final String DEFAULT_UNASSIGNED_EVENT_USER = "-999";
	public static final String DEFAULT_OTHER_POWER_EVENT_USER = "-998";
	
	public static final String CUSTOM_EDIT_BOX_MAX_WIDTH_CALCULATE_WORD = "W";
	public static final String CONNECT_WIFI_SUGGESTION_PERMISSION_WARNING = "com.pelrarel.ignition.IgnitionGlobals."
			+ "IgnitionGlobals.CONNECT_WIFI_SUGGESTION_PERMISSION_WARNING";
	public static final String MOD_RT = "RT";
	public static final String MOD_VIDEO = "VIDEO";
	public static final String MOD_LOGIN = "LOGIN";
	public static final String MOD_SETTING = "SETTING";
	public static final String MOD_TRIPS = "TRIP";
	public static final String MOD_MESSAGING = "MESSAGING";
	public static final String MOD_DVIR = "DVIR";
	public static final String MOD_HOS = "HOS";
	public static final String MOD_HOS_RULE = "HOS_RULE";
	public static final String MOD_CREM = "CREM";
	public static final String MOD_PRIDATRA = "PRIDATRA";
	public static final String MOD_RELAY_CONFIG = "RTCONF";
	public static final String MOD_PREFILLED_COMMENTS = "PFCM";

	public static final String SFN_RELAY_MODULE = "RTModule";
	public static final String SFN_MODULE = "Module";
	public static final String SFN_SHELL_CONFIG = "ShellConfig";
	public static final String SFN_SHARED_AVL = "RTPublic";
	public static final String SFN_Video_MODULE = "Video";
	public static final String SFN_SHELL_STATE = "ShellState";
	
	/**
	 * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which is computed in int arithmetic before
	 * widening and still fits below Integer.MAX_VALUE.
	 */
	public static final long SYNC_TIME_OFFSET = 1000 * 60 * 60 * 24 * 7;  // one week in milliseconds
	public static final long HD_SUCCESSFUL_SELF_TEST_INTERVAL = 15;  // minutes between successful comm tests
	public static final long HD_FAILED_SELF_TEST_INTERVAL = 6;  // minutes between failed comm tests
	
	private static final String INIT_STR_MODULE  = "module";
	private static final String INIT_STR_TRAILER = "trailer";

	/**
	 * STAT_FIRST and STAT_LAST bound the STAT_ range, currently 1 to 11. They must be updated when
	 * a STAT_ value is added at either end.
	 */
	private static final int STAT_FIRST = 1;
	private static final int STAT_RT = 1;
	private static final int STAT_AP = 2;
	private static final int STAT_NET = 3;
	private static final int STAT_UDP = 4;
	private static final int STAT_BT = 5;
	private static final int STAT_VSN = 6;
	private static final int STAT_EVT = 7;
	private static final int STAT_SN = 8;
	private static final int STAT_INOUT = 9;
	private static final int STAT_TRUCK = 10;
	private static final int STAT_HRDWR = 11;
	private static final int STAT_LAST = 11;

	private static BeepsReasons mBeepsReasons;
	private static int mCounter = 0;
	private static int mScreenHeight = 0;
	private static int mScreenWidth = 0;
	private static DTDateTime mStartTime;
	// Forces communication with the relay, e.g. during field diagnostics
	private static boolean mForceCommunicateWithRelay;

	private static boolean mIsHiddenDiagnosticDisplaying = false;

	private static IPortableIoC mContainer;
	private static boolean mDebug = false;
	private static int mDebugMultiplyEvents = 1;

	private static boolean mPremiumAllowed = true;
	private static boolean mIsInitialized = false;
	private static String mPlatformName = "Android";
	private static NetworkConditions mNetworkConditions;
	private static boolean mDemo = false;
	private static boolean mDirty = false;
	private static boolean mIndicatorsVisible = true;
	private static boolean mLenUnitKm = false;
	private static boolean mInObcUpgrade = false;
	private static final Object AVL_LOCK = new Object();
	private static AvlData mLastAvlData = null;
	private static DTDateTime mLastAvlTimestamp = null;

	private static AvlData mDutyStatusChangeAvlData = null;
	private static ITrailer mLastTrailer = null;
	private static String mCustomAvlData = "";
	private static String mDutyStatusChangeAvlBtAddr = ""; // bluetooth address for OBC associated to last duty status change.
	private static String mInvalidFormatMsg = "";

	private static boolean mHostAvailable = false;
	private static boolean mDeviceModuleFlag = true;
	private static int mOptionAfterInstallRouteTrackerWhenSetup = 1;
	private static AVLQueue mAvlQueue = null;
	private static boolean mIsDumpNetworkPayloadToSDCardOn = false;
	private static boolean mDoesShowDetailedLog = false;
    private static boolean mEldTest = false;



    /**
     * Volatile because the flag is read from threads other than the one that sets it.
     */
    private static volatile boolean mIsResumeSession = false; //this flag will be set true when a session is started from existing local data which has not been sent to MCM yet
	private static volatile boolean mIsResumeProcessingComplete = true; //this flag will be set to false at the beginning of processing for resume, true when processing completed
	private static boolean mClearDeviceRegistrationFlag = false; //flag signifies need to clear device registration (set when logging out when phone offline)
	
	private static boolean mAllowDriverPromptForDutyStatusDisplay = false;

    private static final String ELD_MODE_MANUFACTURER = "Example Telematics Co";
    private static final String AOBRD_MODE_MANUFACTURER = "N/A";
    private static final int ELD_VERSION = 5;

    private static Boolean mIsSchneiderContainerAppInstalled = null;


	private static final String AOBRD_MODE_ID = "AOBRD";

	private static boolean mSelfTestDiagnosticActive;
	private static final String MILES_AHEAD_PACKAGE_NAME = "cloud.milesahead.drive";
	private static final String MILES_AHEAD_TEST_PACKAGE_NAME = "com.dorderix.milesaheadwhitebox";
	private static final String SCHNEIDER_APP_PACKAGE_NAME = "com.schneider";
	private static final String SCHNEIDER_TEST_APP_PACKAGE_NAME = "com.dorderix.schneidercontainertestapp";

	/**
	 * Resets runtime state, restores the persisted shell state, then starts geo tag initialization
	 * on a background thread. isInitialized() stays false until that thread finishes, so callers
	 * must not treat init() returning as initialization being complete.
	 */
	public static void init() {
		mContainer = Container.getInstance();
		
		try {
			mPlatformName = StringUtils.notNullStr(Build.MODEL);
			Logger.get().i(LOG_TAG, "init(): " + mPlatformName);
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "init(): Exception", e);
		}
		
		mStartTime = DTDateTime.now();
		mIndicatorsVisible = true;
		mNetworkConditions = new NetworkConditions();
		mLenUnitKm = false;
		mBeepsReasons = new BeepsReasons();
		// Caps the number of beep reasons held. An instance created lazily in getBeepsReasons()
		// before init() does not get this limit.
		mBeepsReasons.setLimit(25);
		mAvlQueue = new AVLQueue();
		
		// Cleared before the background thread starts so that a second init() call reports
		// not-initialized until its own geo tag pass completes.
		mIsInitialized = false;
			
		// Runs synchronously, before the geo tag thread starts, so the linked OBC and last trailer
		// are already restored when other code first reads them.
		restore(); //first restore what we have saved

		Thread geoTagThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PerformanceTimer timer = new PerformanceTimer();
                timer.start();
                mContainer.resolve(IGeoTag.class).initialize();
                Logger.get().d(LOG_TAG, String.format(Locale.US, "init(): total geo tag initialization time: %1$.6f seconds",
                        timer.getElapsedTimeAtThisPointFromStart()));
                // Set only after IGeoTag.initialize() returns. If it throws, the flag is never set
                // on this thread.
                mIsInitialized = true;
            }
        });
		geoTagThread.start();
	}

	/**
	 * Writes the shell state as the SFN_SHELL_STATE text storage. The dirty flag is cleared even
	 * when the write fails or throws, so the return value is the only sign of failure.
	 */
	public synchronized static boolean save() {
		boolean result = false;
		try {
			result = RecStoreUtils.getInstance(IgnitionApp.getContext()).writeTextStorage(SFN_SHELL_STATE, toInitStrings());
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "save(): Exception", e);
		}
		setDirty(false);
		return result; 
	}

	/**
	 * Sets the flag indicating that the hotspot permission warning prompt
	 * has been confirmed.
	 */
	public static void setConnectWiFiHotspotPermissionWarningConfirmed(boolean warningConfirmed) {
		Context appContext = IgnitionApp.getContext();
		SharedPreferences inspectionStatePreferences =
				appContext.getSharedPreferences("DvirApplication.INSPECTION_STATE_PREFERENCES_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor dvirSettingsEditor = inspectionStatePreferences.edit();
		dvirSettingsEditor.putBoolean(CONNECT_WIFI_SUGGESTION_PERMISSION_WARNING, warningConfirmed);
		dvirSettingsEditor.apply();
	}

	/**
	 * Gets the flag indicating if the notification about hotspot and location permission runtime prompt has been confirmed.
	 *
	 * @return The flag indicating if the notification about hotspot and location runtime permission prompt has been confirmed.
	 */
	public static boolean isConnectWiFiHotspotPermissionWarningConfirmed() {
		// The runtime permission is checked first. A denied CHANGE_WIFI_STATE forces false even if
		// the stored flag says the warning was confirmed, so revoking the permission brings the
		// warning back.
		Context appContext = IgnitionApp.getContext();
		//The state of WiFi hotspot permission takes precedence over the stored flag
		if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CHANGE_WIFI_STATE)
				== PackageManager.PERMISSION_DENIED) {
			Logger.get().w(LOG_TAG, "isConnectWiFiHotspotPermissionWarningConfirmed(): WiFi hotspot permission has "
					+ "been manually denied.");
			return false;
		}

		// The preferences file name is the literal string shown, not the value of a constant. It
		// must match the name used in setConnectWiFiHotspotPermissionWarningConfirmed.
		SharedPreferences inspectionStatePreferences =
				appContext.getSharedPreferences("DvirApplication.INSPECTION_STATE_PREFERENCES_NAME", Context.MODE_PRIVATE);
		return inspectionStatePreferences.getBoolean(CONNECT_WIFI_SUGGESTION_PERMISSION_WARNING, false);
	}

	/**
	 * Reads back what save() wrote. A missing or empty storage leaves the current state untouched.
	 * Any exception is logged and swallowed, so startup continues with defaults.
	 */
	private synchronized static void restore() {
		try {
			List<String> strings = RecStoreUtils.getInstance(IgnitionApp.getContext()).readTextStorage(SFN_SHELL_STATE);
			if(null != strings && strings.size() > 0) {
				for(int i = 0; i < strings.size(); i++) {
					Logger.get().v("restore(): from: ", strings.get(i));
				}
				fromInitStrings(strings);
			}
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "restore(): Exception", e);
		}
	}

	/**
	 * Builds one section: the module tag, a ';' separator, the linked OBC init string, then the
	 * trailer parameter. fromInitStrings() finds this section by its module tag, so the tag value
	 * and parameter names must stay in step between the two methods.
	 */
	private static List<String> toInitStrings() {
		List<String> strings = new ArrayList<String>(2);

		StringBuilder moduleParams = new StringBuilder();
		StringUtils.appendParameter(moduleParams, INIT_STR_MODULE, "SHELLSTATE");
		//LinkedObc Bluetooth & WiFi
		moduleParams.append(";"); //add separator
		// The OBC string is appended raw rather than as a named parameter, so the linked OBC's own
		// parser reads its fields directly out of the whole section.
		moduleParams.append(VehicleApplication.getLinkedObc().toInitString());
		
		// Trailer
		StringUtils.appendParameter(moduleParams, INIT_STR_TRAILER, getLastTrailer().toString());
		
		strings.add(moduleParams.toString());
		return strings; 
	}
	
	/**
	 * Only sections whose module tag is SHELLSTATE (compared case-insensitively) are applied;
	 * others are skipped. A missing trailer parameter parses as an empty string.
	 */
	private static void fromInitStrings(List<String> strings) {
		try {
			String section;
			String trailerString;
			for(Iterator<String> it = strings.iterator(); it.hasNext();) {
				section = it.next();
				String type = StringUtils.getParseValue(section, INIT_STR_MODULE, "");
				
				if(type.equalsIgnoreCase("SHELLSTATE")) {
					Logger.get().v(LOG_TAG, "fromInitStrings(): restore linked OBC from: " + section);
					VehicleApplication.getLinkedObc().fromInitStrings(section);
					// restore the last trailer
					trailerString = StringUtils.getParseValue(section, INIT_STR_TRAILER, "");
					// Restores into the object returned by getLastTrailer(), which may be a new
					// Trailer if none exists yet.
					getLastTrailer().fromString(trailerString);
				}
			}
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "fromInitStrings(): Exception", e);
		}
	}

	public static NetworkConditions getNetworkConditionsProvider() {
		return mNetworkConditions;
	}
	
	public static void setScreenHeight(int screenHeight) {
		IgnitionGlobals.mScreenHeight = screenHeight;
	}

	public static int getScreenHeight() {

		return mScreenHeight;
	}

	public static void setScreenWidth(int screenWidth) {
		IgnitionGlobals.mScreenWidth = screenWidth;
	}

	public static int getScreenWidth() {
		return mScreenWidth;
	}
	
    public static boolean isDebug() {
      	return mDebug;
  	}
	
	public static void setDebug(boolean debug) {
		IgnitionGlobals.mDebug = debug;
	}

    /**
     * Case-insensitive match against either demo driver ID. A null ID gives false.
     */
    public static boolean isDemo(String driverId) {
        return(IgnitionGlobals.DEMO_USER_ID.equalsIgnoreCase(driverId) ||
                IgnitionGlobals.DEMO_CO_USER_ID.equalsIgnoreCase(driverId));
    }

	
    public static boolean isDemo() {
    	return mDemo;
	}

    public static void setDemo(boolean demo) {
        IgnitionGlobals.mDemo = demo;
    }

    public static void setDemo(String driverId) {
        mDemo = (IgnitionGlobals.DEMO_USER_ID.equalsIgnoreCase(driverId) ||
                IgnitionGlobals.DEMO_CO_USER_ID.equalsIgnoreCase(driverId));
    }

    public static int getDebugMultiplyEvents() {
    	return mDebugMultiplyEvents;
	}
	
	public static void setDebugMultiplyEvents(int debugMultiplyEvents) {
		IgnitionGlobals.mDebugMultiplyEvents = debugMultiplyEvents;
	}

	private static boolean isPremiumAllowed() {
  		return mPremiumAllowed;
	}

	public static void setPremiumAllowed(boolean premiumAllowed) {
		IgnitionGlobals.mPremiumAllowed = premiumAllowed;
	}
	
	public static DTDateTime getStartTime() {
		return mStartTime;
	}

	/**
	 * Whole minutes since init(); mStartTime is null before init() runs.
	 */
	public static long getUpTime() {
		return new DTTimeSpan(mStartTime).getTotalMinutes();
	}
	
	public static String getPlatformName() {
		return mPlatformName;
	}

	public static void toggleIndicatorsVisibility() {
		mIndicatorsVisible = !mIndicatorsVisible;
	}
	
	public static boolean areIndicatorsVisible() {
		return mIndicatorsVisible;
	}

	public static BeepsReasons getBeepsReasons() {
		if (mBeepsReasons == null) {
			mBeepsReasons = new BeepsReasons();
		}
		return mBeepsReasons;
	}
	
	public static boolean isLenUnitKm() {
		return mLenUnitKm;
	}
	
	public static String getLenUnitSymbol() {
		return isLenUnitKm() ? "km" : "mi";
	}
	
	public static void setLenUnitKm(boolean lenUnitKM) {
		IgnitionGlobals.mLenUnitKm = lenUnitKM;
	}
	
	public static List<String> getDiagAppSettings() {
		List<String> strings = new ArrayList<String>();

		IBluetoothConfig bluetoothConfig = mContainer.resolve(IBluetoothConfig.class);
		DTDateTime tNow = DTDateTime.now();
		DTTimeSpan tsRunning = new DTTimeSpan(tNow, getStartTime());	
		try {
			strings.add("[General]");

			strings.add("Bluetooth address: " + BluetoothUtils.convertLongToBtAddress(bluetoothConfig.getBtAddress()));
			strings.add("Platform: " + getPlatformName());
			strings.add("Application: " + IgnitionApp.getAppName());
			strings.add("Version: XRSAndroid_" + IgnitionApp.getAppVersion());
			String hosEngineVersion = HOSCalc.getHosEngineVersion();
			if (hosEngineVersion == null) {
				hosEngineVersion = "N/A";
			}
			strings.add("HOS Engine Version: " + hosEngineVersion);
			// Debug mode is always reported as "No" here, whatever isDebug() returns.
			strings.add("Debug mode: " + StringUtils.bToYesNo(false));
			strings.add("Demo mode: " + StringUtils.bToYesNo(isDemo()));
			strings.add("Emulator: " + StringUtils.bToYesNo(GenUtils.isEmulator()));
			strings.add("Company dist. unit: " + getLenUnitSymbol());
			strings.add("DTDateTime: " + tNow.toUniversalString());
			strings.add("Local time: " + DTUtils.toLocal(tNow).toUniversalString());
			// The running span is truncated to int minutes before formatting.
			strings.add("UpTime (d h:mm): " + StringUtils.minutesToPretty((int)tsRunning.getTotalMinutes(), true));
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "getDiagAppSettings(): Exception", e);
		}

		return strings;
	}
	
	public static List<String> getDiagAppState() {
		List<String> strings = new ArrayList<String>();
		
		IDriverLogDatabaseManager logDatabaseManager = mContainer.resolve(IDriverLogDatabaseManager.class);
		ObcCommunicationDispatchThread obcCommThread = ObcCommunicationDispatchThread.getInstance();

		try {
			strings.add("[Phone resources]");
			strings.add("Total mem: " + StringUtils.longToPretty(Runtime.getRuntime().totalMemory()));
			strings.add("Free mem: " + StringUtils.longToPretty(Runtime.getRuntime().freeMemory()));
			strings.add("Threads: " + Thread.activeCount());
			strings.add("-");
			strings.add("[Stats]");
			strings.add("Events to send/sent: " + logDatabaseManager.getDispositionState());
			strings.add("Conn: " + ConnectStats.statString());
			strings.add("AccessPoint: " + APDataStorage.statString(IgnitionApp.getContext()));
			strings.add("Net thread: " +
					NetDispatchThread.getInstance().getThreadID() + "/" +
					NetDispatchThread.getInstance().getCycleCount());
			strings.add("Net thread step: " +
					NetDispatchThread.getInstance().getThreadStep());
			strings.add("OBC thread: " +
					obcCommThread.getThreadID() + "/" +
					obcCommThread.getCycleCount());
			strings.add("OBC thread step: " +
					obcCommThread.getThreadStep());
			strings.add("-");
			strings.add("[Common]");
			StringUtils.addToList(strings, IgnitionGlobals.getDiagStrings());
			strings.add("-");
			strings.add("[Vehicles]");
			strings.add("Fleet size: " + Fleet.getInstance().getFleetSize());
			StringUtils.addToList(strings, InspectionState.getInstance().getDiagStrings());
			strings.add("-");
			strings.add("[OBC]");
			strings.add("Last OBC serial: " + (getLastAvlData() == null ? "null" : getLastAvlData().getSerialNo()));
			strings.add("Last AVL: " + (getLastAvlData() == null ? "null" : getLastAvlData().toString()));
			strings.add("-");
			strings.add("[Access Point]");
			strings.add("Num of files: " + APDataStorage.getCount(true, IgnitionApp.getContext()));
			strings.add("Used space: " + APDataStorage.usedSpace(IgnitionApp.getContext()));
			strings.add("Max. file chunk: " + APDataStorage.getMaxChunkSize());
			strings.add("Stats: " + APDataStorage.statString(IgnitionApp.getContext()));
			StringUtils.addToList(strings, APDataStorage.listFiles(IgnitionApp.getContext()));
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "getDiagAppState(): Exception", e);
		}

		return strings;
	}
	
	private static List<String> getDiagStrings() {
		List<String> strings = new ArrayList<String>();

		IBluetoothConfig bluetoothConfig = mContainer.resolve(IBluetoothConfig.class);
        try {
			strings.add("Bluetooth address: " + BluetoothUtils.convertLongToBtAddress(bluetoothConfig.getBtAddress()));
			strings.add("Platform: \"" + getPlatformName() + "\"");

			LoginApplication session = LoginApplication.getInstance();
			strings.add("Driver ID: \"" + session.getDriverId() + "\"");
			strings.add("CoDriver ID: \"" + session.getCoDriverId() + "\"");

			LinkedObc obc = VehicleApplication.getLinkedObc();
			strings.add("Linked OBC device ID: \"" + obc.getObcDeviceId() + "\"");
			strings.add("Linked OBC name: \"" + obc.getVehicleName() + "\"");

			TimeOffsets offsets = DTUtils.getTimeOffsets();
			strings.add("Start of DST (UTC): " + offsets.getStartOfDst().toUniversalString());
			strings.add("End of DST (UTC): " + offsets.getEndOfDst().toUniversalString());
			strings.add("Standard offset (min): " + offsets.getStdOffset());
			strings.add("DST offset (min): " + offsets.getDstOffset());

			strings.add("Demo mode: " + StringUtils.bToYesNo(isDemo()));
			strings.add("Debug mode: " + StringUtils.bToYesNo(false));
			strings.add("Emulator: " + StringUtils.bToYesNo(GenUtils.isEmulator()));
			// Premium is always reported as "Yes"; the mPremiumAllowed value is not shown.
			strings.add("Premium: " + StringUtils.bToYesNo(true));
			strings.add("Last AVL: " + (getLastAvlData() == null ? "null" : getLastAvlData().toString()));
			strings.add("AVL time: " + (mLastAvlTimestamp == null ? "null" : mLastAvlTimestamp.toUniversalString()));
			strings.add("Custom AVL: " + mCustomAvlData);
			strings.add("Settings dirty: " + StringUtils.bToYesNo(mDirty));
			strings.add("Is resume session: " + StringUtils.bToYesNo(mIsResumeSession));
			strings.add("Is resume processing complete: " + StringUtils.bToYesNo(mIsResumeProcessingComplete));
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "getDiagStrings(): Exception", e);
		}
        
		return strings;
	}
	
	/**
	 * @return True if the session is being resumed
	 */
	public static boolean isResumeSession() {
		return mIsResumeSession;
	}
	
	/**
	 * Set resume session flag
	 * @param resume true we are resuming
	 */
	public static void setIsResumeSession(boolean resume) {
		mIsResumeSession = resume;
	}
	
	/**
	 * @return True if resume session processing is complete (released)
	 */
	public static boolean isResumeProcessingComplete() {
		return mIsResumeProcessingComplete;
	}
	
	/**
	 * Sets flag indicating if resume session processing is complete (released)
	 * @param value new value
	 */
	public static void setIsResumeProcessingComplete(boolean value) {
		mIsResumeProcessingComplete = value;
	}
	
	/**
	 * Whether or not local settings changed and need to be persisted
	 * @return True if settings have changed and need to be persisted, false otherwise
	 */
	public static boolean isDirty() {
		return mDirty;
	}
	
	/**
	 * Mark settings as having changed or as having been persisted
	 * @param isDirty True if settings have changed and need to be persisted, false if they have been persisted
	 */
	public static void setDirty(boolean isDirty) {
		mDirty = isDirty;
	}
	
	/**
	 * Set the in obc upgrade flag.
	 * @param inUpgrade True if system is executing an upgrade, false otherwise
	 */
	public static void setInObcUpgrade(boolean inUpgrade) {
		mInObcUpgrade = inUpgrade;
	}
	
	/**
	 * Is the shell initialized?
	 * @return True if the initialization routine has ended (completed successfully or not)
	 */
	public static boolean isInitialized() {
		return mIsInitialized;
	}

	public static boolean isInObcUpgrade() {
		return mInObcUpgrade;
	}

	/**
	 * Get recent avl if possible (v1 implementation)
	 * @return the recent avl
	 */
	@Deprecated
	public static AvlData getRecentAVLData() {
		AvlData data = null;
		if (getLastAvlData() == null) {
			return null;
		}
		
		if (getLastAvlData().getEventVersion() < 5) {
			if (isRecentAVLDataValid()) {
				data = getLastAvlData();
			}
		} else {	
			data = getValidatedAvl();
		}
		
		return data;
	}

	/**
	 * Get AVL location if avl passes criteria
	 * @return the location
	 */
	public static GpsLocation getValidGeoLocation() {
		AvlData v2 = getValidatedAvl();
		if (v2 != null && v2.hasValidGps()) {
			return new GpsLocation(v2.getLatitude(),v2.getLongitude(),v2.getStateCode());
		}
		
		return null;
	}

	/**
	 * Checks whether the last AVL data is recent enough to be used.
	 * @return True if the last AVL data is within the configured valid time
	 */
	public static boolean isRecentAVLDataValid() {
		if(getLastAvlData() != null && getLastAvlDataTimestamp() != null) {

			int validTimeInMinutes = 0;
			if (mLastAvlData.isGpsLocationCachedInAVL()) {
				validTimeInMinutes = Config.getInstance().getSettingModule().getAVLValidTime5Minutes();
			} else {
				validTimeInMinutes = Config.getInstance().getSettingModule().getAVLValidTime10Minutes();
			}
			if(validTimeInMinutes ==0){
				return true;
			}else{	
				DTTimeSpan span = new DTTimeSpan(getLastAvlDataTimestamp());
				return (span.getTotalMinutes() <= validTimeInMinutes);
			}
		}
		return false;
	}

	public static AvlData getLastAvlData() {
		return mLastAvlData;
	}

	public static DTDateTime getLastAvlDataTimestamp() {
		return mLastAvlTimestamp;
	}

	/**
	 * Returns the data and its receive time read together under AVL_LOCK, so they always belong to
	 * the same update. Returns null only if setLastAvlData() was never called. After
	 * clearCachedAvlData() the snapshot exists but holds null data.
	 */
	public static AvlSnapshot getLastAvlSnapshot() {
		synchronized (AVL_LOCK) {
			if (mLastAvlTimestamp == null) {
				return null;
			}
			return new AvlSnapshot(mLastAvlData, mLastAvlTimestamp);
		}
	}

	/**
	 * Both fields are replaced under AVL_LOCK so snapshots never pair new data with an old
	 * timestamp. A null argument still stamps the current time. The field-data hand-off and
	 * logging run outside the lock and are skipped for null.
	 */
	public static void setLastAvlData(AvlData avlData) {
		synchronized (AVL_LOCK) {
			mLastAvlData = avlData;
			mLastAvlTimestamp = DTDateTime.now();
		}

		if (avlData != null) {
			AutoFieldDataManager.getInstance().setLastAvlData(avlData);

			String message = String.format(
					Locale.US,
					"setLastAvlData(): AVL Updated: lat=%1$.6f, lon=%2$.6f, stateCode=%3$d, sn=%4$s",
					avlData.getLatitude(),
					avlData.getLongitude(),
					avlData.getStateCode(),
					avlData.getSerialNo());
			Logger.get().v(LOG_TAG, message);
		}
	}

	/**
	 * Get AVL data at duty status change - may be null
	 */
	public static AvlData getDSChangeAVLData() {
		return mDutyStatusChangeAvlData;
	}

	/**
	 * Get AVL bd addr at duty status change - may be empty
	 */
	public static String getDSChangeAVLBdAddr() {
		return mDutyStatusChangeAvlBtAddr;
	} 
	
	/**
	 * Set AVL data at duty status change
	 * @param avlData the AVL data at duty status change
	 */
	public static void setDSChangeAVLData(AvlData avlData)
	{
		mDutyStatusChangeAvlData = avlData;
	}
	
	/**
	 * Unlike isRecentAVLDataValid(), the age is taken from the AVL's own date-time, and the
	 * 10-minute setting is always used. A setting of 0 accepts any age. Returns null when the data
	 * or its date-time is missing.
	 */
	public static AvlData getRecentDSChangeAVLData() {
		AvlData data = null;
		if (mDutyStatusChangeAvlData != null && mDutyStatusChangeAvlData.getDateTime() != null) {
			int validTimeInMinutes = Config.getInstance().getSettingModule().getAVLValidTime10Minutes();

			if (validTimeInMinutes ==0) {
				data = mDutyStatusChangeAvlData;
			} else {
				

				// Make sure we have a valid time stamp
				DTTimeSpan span = new DTTimeSpan(mDutyStatusChangeAvlData.getDateTime());
				if (span.getTotalMinutes() <= validTimeInMinutes) {
					data = mDutyStatusChangeAvlData;
				}
			}
		}
		return data;
	} 
	/**
	 * Get the last trailer
	 * @return the last trailer
	 */
	public static ITrailer getLastTrailer() {
		if (mLastTrailer == null) {
			mLastTrailer = new Trailer();
		} else {
			LoginApplication session = LoginApplication.getInstance();
			if (session.isLogin()) {
				String driverId = StringUtils.notNullStr(session.getDriverId()); 
				// Stays empty when no co-driver is logged in, so only the primary driver ID can
				// match.
				String coDriverId = "";
				if (session.isCoLogin()) {
					coDriverId = session.getCoDriverId();
				}
				// If the trailer is currently associated with a different driver, bias towards creating a new trailer
				if (!(StringUtils.isEmpty(mLastTrailer.getDriverId())) && 
						!driverId.equals(mLastTrailer.getDriverId()) && 
						!coDriverId.equals(mLastTrailer.getDriverId())) {
				    mLastTrailer = new Trailer();
				}
			}
		}
		return mLastTrailer;
	}
	
	/**
	 * Set the last trailer
	 * @param mTrailer the last trailer
	 */
	public static void setLastTrailer(ITrailer mTrailer) {
		mLastTrailer = mTrailer;

		LoginApplication session = LoginApplication.getInstance();
		if (session.isLogin()) {
			mLastTrailer.setDriverId(session.getDriverId());
		}
	}

	/**
	 * Get the invalid format message.
	 * @return The message.
	 */
	public static String getInvalidFormatMsg() {
		return mInvalidFormatMsg;
	}
	
	/**
	 * Set the message for invalid session data.
	 * @param message The message.
	 */
	public static void setInvalidFormatMsg(String message) {
		mInvalidFormatMsg = message;
	}
	
	/**
	 * Forces download of the AVL at the earliest possible time
	 */
	public static void downloadAvlDataNow() {
		try {
			SystemState.resetObcAvlState();
			ObcCommunicationDispatchThread.getInstance().downloadAVLDataASAP();
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "downloadAvlDataNow(): Exception", e);
		}
	}
	
	/**
	 * Forces download of the all Data at the earliest possible time
	 */
	public static void downloadAllDataNow() {
		downloadAvlDataNow();
	}
	
	/**
	 * Pause the internal bluetooth communications
	 * Note that many activities do not require Bluetooth and stopping
	 * bluetooth operations before these events (and starting them again when the user exits)
	 * can improve performance.
	 * @param pauseType The pause type.
	 * @param pauseReason The pause duration passed to the OBC communication thread.
	 */
	public static void pauseBluetooth(int pauseType, int pauseReason) {
		if (pauseType != BT_PAUSE_MISC) {
			pauseReason = 0;
		}
		
		if ((pauseReason > 0)) {
			try {
				ObcCommunicationDispatchThread.getInstance().pauseCommunication(pauseReason);
			} catch (Exception e) {
				Logger.get().e(LOG_TAG, "pauseBluetooth(): Exception", e);
			}
		}
	}

	/**
	 * Is an internet connection available?
	 * @return True if an internet connection is available.
	 */
	public static boolean isHostAvailable() {
		return mHostAvailable;
	}
	
	/**
	 * Set the flag indicating if we have a network connection
	 * @param hostAvailable true if host is available, false otherwise
	 */
	public static void setHostAvailable(boolean hostAvailable)
	{
		mHostAvailable = hostAvailable;
	}

	public static AVLQueue getAvlQueue() {
		return mAvlQueue;
	}

	public static boolean isHiddenDiagnosticDisplaying() {
		return mIsHiddenDiagnosticDisplaying;
	}

	public static void setIsHiddenDiagnosticDisplaying(boolean isHiddenDiagnosticDisplaying) {
		mIsHiddenDiagnosticDisplaying = isHiddenDiagnosticDisplaying;
	}

	public static int getCounter() {
		return mCounter;
	}

	public static void increaseCounter() {
		mCounter ++;
	}

	public static void initCounter() {
		mCounter = 0;
	}



	public static boolean isSelfTestDiagnosticActive() {
		return mSelfTestDiagnosticActive;
	}

	public static void setSelfTestDiagnosticActive(boolean value) {
		mSelfTestDiagnosticActive = value;
	}

	/**
	 * Rejects null, the epoch-zero time and NONE_DATE_TIME, all of which mark a time as unset.
	 */
	public static boolean isValidTime(DTDateTime dtTime) {
		return (
				(dtTime != null) && (!new DTDateTime(0L).isEq(dtTime)) && (!NONE_DATE_TIME.isEq(dtTime))
				);
	}
	
	public static void setDeviceModuleFlag(boolean isDeviceModuleFlag) {
		mDeviceModuleFlag = isDeviceModuleFlag;
	}
	
	public static boolean isDeviceModuleFlag() {
		return mDeviceModuleFlag;
	}
	
	public static void setAddDriverAfterInstallRouteTrackerWhenSetup(int Option) {
		mOptionAfterInstallRouteTrackerWhenSetup = Option;
	}
	
	/**
	 * Read-once value: each call returns the stored option and resets it to 1, so a second call
	 * returns 1 unless the setter runs again.
	 */
	public static int getAddDriverAfterInstallRouteTrackerWhenSetup() {
		int tmp = mOptionAfterInstallRouteTrackerWhenSetup;
		mOptionAfterInstallRouteTrackerWhenSetup = 1;
		return tmp;
	}

	public static boolean isDumpNetworkPayloadToSDCardOn() {
		return mIsDumpNetworkPayloadToSDCardOn;
	}
	
	public static void setDumpNetworkPayloadToSDCardOn(boolean isOn) {
		mIsDumpNetworkPayloadToSDCardOn = isOn;
	}

	public static boolean isForceCommunicateWithObc() {
		return mForceCommunicateWithRelay;
	}
	
	/**
	 * This flag is intended to be set during field diagnostics.  During
	 * self-test the overall system is tested, but when it fails it may be
	 * useful to explicitly test the RT/Relay or OBC/Bluetooth to isolate 
	 * the problem.  This flag can be set to force the issue.
	 * @param value true to force communication
	 */
	public static void setForceCommunicateWithRelay(boolean value) {
		mForceCommunicateWithRelay = value;
	}
	
	/**
	 * Gates OBC bluetooth communication; communication is always allowed.
	 * @return always true
	 */
	public static boolean allowCommunicateWithRelay() {
		return true;
	}
	
	public static boolean getShowDetailedLogFlag() {
		return mDoesShowDetailedLog;
	}
	
	public static void setShowDetailedLogFlag(boolean showDetailedLog) {
		mDoesShowDetailedLog = showDetailedLog;
	}
	
	/**
	 * Clearing through setLastAvlData(null) also updates the receive timestamp, so
	 * getLastAvlSnapshot() still returns a snapshot afterwards.
	 */
	public static void clearCachedAvlData() {
		IgnitionGlobals.setLastAvlData(null);
		IgnitionGlobals.getAvlQueue().clear();
	}
	
	/**
	 * The last AVL data is validated in the following ways: 
	 *      (1) Data is not null
	 *     	(2) Data is not expired
	 *     	(3) Data yields validated vehicle info
	 * @return The AVL data or null.
	 */
	
	public static AvlData getValidatedAvl() {
		AvlData validAvlData = null;
		AvlData lastAvl = IgnitionGlobals.getLastAvlData(); 
		if (lastAvl != null) {
			// Lifespan in minutes from the HOS module, defaulting to 120 when no HOS module is
			// configured. Example: an AVL stamped at 10:00 with the default lifespan is rejected
			// after 12:00.
			int avlUseableLifespan;
			HOSModule hosModule = Config.getInstance().getHosModule();			
			if(hosModule != null){
				avlUseableLifespan = hosModule.getAvlUseableLifespan();		
			}else{
				avlUseableLifespan = 2*60;
			}
			// The expiry is measured from the AVL's own date-time. A null date-time here would
			// throw.
			if (lastAvl.getDateTime().getDateOffsetByMinutes(avlUseableLifespan).isLess(DTDateTime.now())) {
				return null;
			}
			ValidatedVehicleInfo validatedInfo = getValidatedVehicleInfo(lastAvl);
			if (validatedInfo != null) {
				validAvlData = lastAvl;
			}
		}
		return validAvlData; 
	}
	
	/** called before driving time update (pre trip/roadnet) to set custom avl data **/
	public static void setCustomAvlData(String custom) {
		mCustomAvlData = StringUtils.notNullStr(custom);
	}
	
	
	/**
	 * Convenience method for validating data from AVL.
	 * @param vehicleInfo the vehicle info to validate
	 * @return the validated vehicle info, or null if none of its values is valid
	 */
	public static ValidatedVehicleInfo getValidatedVehicleInfo(IVehicleInfo vehicleInfo)
	{
		if (vehicleInfo == null)
		{
			return null;
		}
		
		ValidatedVehicleInfo validatedVehicleInfo = null;
		int timeToLive = 30;
		HOSModule hosModule = Config.getInstance().getHosModule();
		if (hosModule != null) {
			timeToLive = hosModule.getEldTimeToLive();
		}
		// Passes true when no position-compliance diagnostic is active; ValidatedVehicleInfo
		// receives this as its third argument.
		boolean noPositionCompliance = (!DiagnosticMalfunctionMonitorThread.getInstance().isPositionComplianceDiagnosticActive());
		
		ValidatedVehicleInfo vInfo = new ValidatedVehicleInfo(vehicleInfo, timeToLive, noPositionCompliance);
		GpsLocation location = new GpsLocation(vInfo.getLatitude(), vInfo.getLongitude());
		if (location.isValidGps() 
				|| vInfo.getEngineHours() != -1
				|| vInfo.getElapsedHoursSinceEngineOn() != -1
				|| vInfo.getOdometerMiles() != -1
				|| vInfo.getAccumulatedMilesSinceEngineOn() != -1) {
			validatedVehicleInfo = vInfo;
		}
		return validatedVehicleInfo;
	}
	
	/** Gets the ELD manufacturer for the current host mode **/
	public static String getEldManufacturer() {
		String manufacturer = AOBRD_MODE_MANUFACTURER;
		
		HOSModule hosModule = Config.getInstance().getHosModule();
		if (hosModule != null) {
			if (hosModule.isAobrdHostMode()) {
				manufacturer = AOBRD_MODE_MANUFACTURER;
			} else {
				LinkedObc linkedObc = VehicleApplication.getLinkedObc();
				if (hosModule.isEldHostMode() 
						|| (linkedObc.isAssociatedToDriver() && linkedObc.isEldVehicle())) {
					manufacturer = ELD_MODE_MANUFACTURER;
				} else {
					manufacturer = AOBRD_MODE_MANUFACTURER;
				}
			}
		}
		return manufacturer;
	}
	
	public static void setEldTest(boolean value) {
		mEldTest = value;
	}
	
    public static boolean isEldTest() {
        return mEldTest;
    }

    /**
     * Checks whether the container app or its test app is installed.
     * The result is cached after the first check.
     * @return boolean indicating if the container app is installed.
     */
    public static boolean isSchneiderContainerAppInstalled() {
        if (mIsSchneiderContainerAppInstalled == null) {
            mIsSchneiderContainerAppInstalled = PackageHelper.isApplicationInstalled(IgnitionApp.getContext(),
                    SCHNEIDER_APP_PACKAGE_NAME) || PackageHelper.isApplicationInstalled(
                            IgnitionApp.getContext(),
                            SCHNEIDER_TEST_APP_PACKAGE_NAME);
        }
        return mIsSchneiderContainerAppInstalled;
    }

    /**
     * Gets the Miles Ahead package name.
     *
     * @return Miles Ahead package name
     */
	public static String getMilesAheadPackageName() {
		return MILES_AHEAD_PACKAGE_NAME;
	}

    /**
     * Not cached; each call queries the package manager.
     */
    public static boolean isMilesAheadAppInstalled() {
        return PackageHelper.isApplicationInstalled(IgnitionApp.getContext(),
                getMilesAheadPackageName());
    }

    public static boolean isRoadnetMobileAppInstalled() {
        return PackageHelper.isPackageAvailableForLaunch(Roadnet.getPackageName(),
                IgnitionApp.getContext());
    }

    public static boolean isWorkflowIntegrationEnabled() {
        return isMilesAheadIntegrationEnabled() || isRoadnetMobileIntegrationEnabled();
    }

    public static boolean isWorkflowAppInstalled() {
        return isMilesAheadAppInstalled() || isRoadnetMobileAppInstalled();
    }

    /**
     * Checks if workflow integration of Miles Ahead is enabled
     *
     * @return True if the platform setting is set to link to Miles Ahead AND the app
     * is installed on the device
     */
    public static boolean isMilesAheadIntegrationEnabled() {
        return Config.getInstance().getSettingModule().isEnableMilesAheadApp()
                && isMilesAheadAppInstalled();
    }

    /**
     * @return True if the platform setting is set to link to RoadnetMobile AND the app
     * is installed on the device
     */
    public static boolean isRoadnetMobileIntegrationEnabled() {
        return Config.getInstance().getSettingModule().isEnableRoadnetApp()
                && isRoadnetMobileAppInstalled();
    }

    /**
     * Checks if workflow integration of Miles Ahead is enabled
     * while this app is not in the foreground.
     *
     * @return True if Miles Ahead integration is enabled and this app is not in the foreground
     */
    public static boolean isMilesAheadIntegrationEnabledAndForeground() {
        return isMilesAheadIntegrationEnabled() && !IgnitionApp.getInstance().isAppInForeground();
    }

    /**
     * Gets flag that is set when logging out when the phone is offline.  {@code True} signifies
     * that the device registration needs to be cleared on successful login.
     * @return the flag
     */
    public static boolean getClearDeviceRegistrationFlag() {
    	return mClearDeviceRegistrationFlag;
    }
    
    /**
     * Sets flag that is set when logging out when the phone is offline.
     * @param value the flag
     */
    public static void setClearDeviceRegistrationFlag(boolean value) {
    	mClearDeviceRegistrationFlag = value;
    }
    
    /**
     * Always false, so the V1 log request path is never selected through this method.
     */
    public static boolean useV1LogRequest() {
		return false;
	}

	/**
	 * Gets the "Allow Driver Prompt for Duty Status Display" setting.
	 * @return whether Driver Prompt for Duty Status Display is allowed.
	 */
	public static boolean isDriverPromptForDutyStatusDisplayAllowed() {
		return mAllowDriverPromptForDutyStatusDisplay;
	}

	/**
	 * Sets whether the duty status prompt display is allowed or not.
	 */
	public static void setDriverPromptForDutyStatusDisplayAllowed(boolean allowPrompt) {
		mAllowDriverPromptForDutyStatusDisplay = allowPrompt;
	}

    public static final class AvlSnapshot {
		private final AvlData mAvlData;
		private final DTDateTime mReceivedAt;

		public AvlSnapshot(AvlData data, DTDateTime receivedAt) {
			mAvlData = data;
			mReceivedAt = receivedAt;
		}

		public AvlData getAvlData() {
			return mAvlData;
		}

		public DTDateTime getReceivedAt() {
			return mReceivedAt;
		}
	}
}
