/*
 * Holds the Setting module's configuration values, read from a command string of keyword
 * parameters and written back under the same keywords. setDefaults loads built-in defaults plus a
 * cached HOS flag from SharedPreferences. initialize always runs setDefaults first, then overrides
 * most fields from the command, so a keyword missing from the command falls back to its default.
 * toInitString serializes the current values again, and getDiagStrings builds labelled rows for
 * diagnostics. Some setters reach beyond their field: the HOS flag and the TLS flag go to a
 * private preferences file, the unit flag goes to IgnitionGlobals, the video flag may rewrite a
 * record store, and initialize pushes the DST values into DTUtils.
 */
package com.pelrarel.ignition.common.module;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.IntDef;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.http.MobileCollectorURLUtils;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.IgnitionSession;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import static com.pelrarel.ignition.common.module.ConfigManager.AddDiagString;

public class SettingModule implements IModuleConfig
{
	/**
	 * The five values allowed by the MobileLogExporterTrigger annotation below; the mletg keyword
	 * carries one of them as a plain int.
	 */
	public static final int DEFAULT = 0;
	public static final int FILE_ROLLOVER = 1;
	public static final int LOGOUT = 2;
	public static final int DOWNLINK = 3;
	public static final int DRIVER = 4;

	/**
	 * Reported by isActive. It starts true and only setActive changes it; setDefaults and
	 * initialize leave it alone.
	 */
	private boolean mActive = true;
	/**
	 * Static, so every instance shares it. setDftLogUploadUrl sets it; setDefaults copies it into
	 * mLogUploadURL and initialize uses it as the luurl fallback. It stays null until
	 * setDftLogUploadUrl runs.
	 */
	private static String dftLogUploadUrl;
	/**
	 * Name of the private SharedPreferences file. It holds both the cached HOS flag and the essl
	 * TLS flag.
	 */
	private static final String SETTING_MODULE_STATE_PREFERENCES_NAME = "com.pelrarel.ignition.common.module.SettingModule";
	private boolean mCreateSharedAVL;
	private boolean mEnabledTimeClock;
	/**
	 * Seconds, per the rtdp diagnostic label; defaults to 300.
	 */
	private int mCommunicationFrequency;
	private boolean mAllowAutoSoftwareUpdates;
	/**
	 * Holds a locale code ("en", "fr" or "es") produced by setDefaultLang, not the language name
	 * found in the command.
	 */
	private String mDefaultLang;
	private boolean mAllowOverrideDeviceSettings;
	private boolean mDisplayWhilePowered;
	private boolean mDisplayWhileBattery;
	private boolean mAllowAddDevices;
	private boolean mAllowAddVehicle;
	private boolean mAllowAddDriver;
	/**
	 * Used instead of mAllowAddDriver when IgnitionGlobals.isDeviceModuleFlag() is true;
	 * initialize fills only one of the two from the adri keyword.
	 */
	private boolean mAllowAddDriverDevice;
	
	private boolean mEnabledApp;
	private boolean mEnabledDVIRApp;
	private boolean mEnabledHOSApp;
	private boolean mEnableMSGApp;
	private boolean mEnableSmartFormApp;
    private boolean mIsTripAppEnabled;
	private boolean mEnableRoadnetApp;
	private boolean mEnableMilesAheadApp;
	private int mMinGapMilesThreshold;

	private boolean mEnableMobileAPI;
	private boolean mEnableVideoApp;
	/**
	 * Minutes; getPeriodicPingIntervalSec multiplies by 60 for callers that need seconds.
	 */
	private int mPeriodicPingInterval;
	/**
	 * Seconds, unlike the periodic interval above.
	 */
	private int mInactivityPingInterval;
	private int mFleetRefreshInterval;
	private int mSendSysLogOnLines;
	/**
	 * false means standard units and true means metric. Only setUnit copies it into
	 * IgnitionGlobals; setDefaults assigns the field directly.
	 */
	private boolean mUnit;
	
	private float mMinGPSSpeedRegardedAsMotion;
	private float mMinECMSpeedRegardedAsMotion;
	private boolean mAutoDutyStatusChangeRegardGPS;
	private boolean mAutoDutyStatusChangeRegardECM;
	private int mRespondSyncRT;
	/**
	 * Accessed through getBtEnableTime and setBtEnableTime under the rbwt keyword, despite the
	 * field's own name.
	 */
	private int mBtEnableOffline;
	/**
	 * Raw comma-separated list of delays kept as one string; this class never splits or checks it.
	 */
	private String mNetworkErrorDelays;
	
	private int mDisassociatedObcConnectionInterval;
	
	// DST related parameters
	private int mStdOffset;
	/**
	 * The start and end dates, together with mStdOffset and mDstOffset, are handed to
	 * DTUtils.setTimeOffsets once initialize has parsed all four.
	 */
	private DTDateTime mStartOfDst;
	private int mDstOffset;
	private DTDateTime mEndOfDst;
	private boolean mFixedDisplay;
	
	private boolean mEnableDepotTimeDisplay;
	private String mDepotTimeDisplayPortraitFormat;
	private String mDepotTimeDisplayLandscapeFormat;
	/**
	 * The depot formats as received, before the dddd/ddd conversion. toInitString and
	 * getDiagStrings emit these, while the public getters return the converted patterns.
	 */
	private String mDepotTimeDisplayPortraitFormatOrig;
	private String mDepotTimeDisplayLandscapeFormatOrig;
	
	private boolean mGpsMotionDetection;
	private boolean mForceMobileUpdate;
	private boolean mDisplayEnterShippingInfo;
	private boolean mAllowCorrectionFixAtLogin;
	private String mUnityGuid;
	
	private String mLogUploadURL;
	private int mLogUploadPort;
	private String mLogUploadUserName;
	private int mLogUploadRetryCount;
	private int mLogUploadRetryInterval;
	private int mLogServerConnectionRetryInterval;
	private int mLogServerConnectionRetryCount;
	
	private boolean mMobileLogArchiveEnabled;
	private int mMobileLogExporterTrigger;
	private int mMobileLogArchiveFileStorageLimit;
	private int mMobileLogArchiveFileRetentionPeriod;
	private String mMobileLogFTPKey;
	
	private int mLoginRetries;
	private int mLoginRetryDelay;
	/**
	 * Returned by getOfflineLoginPingIntervalSec; no command keyword changes it.
	 */
	private static final int DFT_OFFLINE_LOGIN_PING_INTERVAL = 60;
	
	private int mTimeForceLogout;
	
	/**
	 * Replaces both the aasu value and its default whenever IgnitionApp.requestInstallPackages()
	 * returns false, so auto updates stay off in that case.
	 */
	private static final boolean RESTRICTED_AUTO_SOFTWARE_UPDATES = false;

	private static final boolean DFT_CREATE_SHARED_AVL_			= true;
	private static final boolean DFT_TIME_CLOCK_ENABLED_		= false;
	private static final int DFT_COMMU_FREQUENCY_				= 300;		// seconds
	private static final boolean DFT_AUTO_SOFTWARE_UPDATES		= true;
	private static final String DFT_DEFAULT_LANG_				= "English";
	private static final boolean DFT_OVERRIDE_DEVICE_SETTINGS	= false;
	private static final boolean DFT_DISPLAY_WHILE_POWERED		= true;
	private static final boolean DFT_DISPLAY_WHILE_BATTERY		= true;
	private static final boolean DFT_ADD_DEVICES				= true;
	private static final boolean DFT_ADD_VEHICLE				= true;
	private static final boolean DFT_ADD_DRIVER					= false;
	private static final boolean DFT_ENABLED_APP				= true;		// whether the app is enabled or not
	private static final boolean DEF_UNIT						= false;	// false : Standard, true : Metric	
	private static final boolean DFT_ENABLED_DVIR_APP			= false;
	private static final boolean DFT_ENABLED_HOS_APP			= false;
	private static final boolean DFT_ENABLED_MSG_APP			= false;
	private static final boolean DFT_ENABLED_SMART_FORM_APP     = false;
	private static final boolean DFT_ENABLED_TRIP_APP           = false;
	private static final boolean DFT_ENABLED_ROADNET_APP		= false;
	private static final boolean DFT_ENABLED_MILES_AHEAD_APP	= false;
	private static final int DFT_MINIMUM_GAP_MILES_THRESHOLD	= 0;

	private static final boolean DFT_ENABLED_MOBILEAPI_APP		= false;
	private static final boolean DFT_ENABLED_VIDEO_APP		    = false;
	private static final int DFT_PERIODIC_PING_INTERVAL			= 60;		// minutes
	private static final int DFT_INACTIVITY_PING_INTERVAL		= 900;		// seconds
	private static final int DFT_FLEET_REFRESH_INTERVAL			= 0;		// minutes
	private static final int DFT_SEND_SYSLOG_ON_LINES			= 0;		// lines
	private static final float DFT_MIN_GPS_SPEED_REGARDED_AS_MOTION = 5.0f;		//miles/hour
	private static final float DFT_MIN_ECM_SPEED_REGARDED_AS_MOTION = 1.0f;		//miles/hour
	private static final boolean DFT_GPS_MOTION_DETECTION		= false;	//default is false
	private static final int DFT_RESPOND_SYNC_RT				= 5;
	private static final int DFT_ENABLE_BT_TIME					= 0;
	/**
	 * TLS is pinned to this constant. initialize passes it to setEnableTLS and isEnableTLS returns
	 * it, so no command keyword changes the value that is reported.
	 */
	private static final boolean DFT_ENABLE_TLS					= true;		// true if SSL is enabled, else false
	
	private static final boolean DFT_AUTO_DS_REGARD_GPS			= false;
	private static final boolean DFT_AUTO_DS_REGARD_ECM			= true;
	/**
	 * Six delays in one string; it becomes mNetworkErrorDelays when the command has no nerd
	 * keyword.
	 */
	private static final String DFT_NETWORK_ERROR_DELAYS		= "20,20,30,60,120,300";
	private static final int	DFT_DISASSOCIATED_OBC_CONNECTION_INTERVAL = 15; // 15 min

	private static final int DFT_DST_OFFSET = 0;
	/**
	 * Evaluated once when the class loads. Every later setDefaults call, and every command lacking
	 * dstStart or dstEnd, uses this same instant, 30 days before load time, for both start and
	 * end, so the two default dates are identical.
	 */
	private static final DTDateTime DFT_DST_DATE = DTDateTime.now().getDateOffsetByDays(-1 * 30); // put DST start and end date before 30 days of current date
	
	private static final boolean DFT_ENABLE_DEPOT_TIME_DISPLAY = true;
	/**
	 * Command-style pattern; the format setters turn its dddd into EEEE for Android.
	 */
	private static final String DFT_DEPOT_TIME_DISPLAY_PORTRAIT_FORMAT = "dddd, MMM dd, yyyy    HH:mm";
	private static final String DFT_DEPOT_TIME_DISPLAY_LANDSCAPE_FORMAT = "dddd, MMM dd, yyyy    HH:mm";
	
	private static final boolean DFT_FIXED_DISPLAY = false;
	
	private static final boolean DFT_FORCE_MOBILE_UPDATE  = true;
	private static final boolean DFT_DISPLAY_ENTER_SHIPPING_INFO = true;
	private static final boolean DFT_ALLOW_CORRECTION_FIX_AT_LOGIN = true;
	private static final int DFT_FORCE_LOGOUT_TIME = 5;
	
	private static final int DFT_LOG_UPLOAD_PORT = 22;
	private static final String DFT_LOG_UPLOAD_USER = "XRS_USER";
	private static final int DFT_LOG_UPLOAD_RETRY_COUNT = 3;
	private static final int DFT_LOG_UPLOAD_RETRY_INTERVAL = 300;
	private static final int DFT_LOG_SERVER_CONNECTION_RETRY_INTERVAL = 30;
	private static final int DFT_LOG_SERVER_CONNECTION_RETRY_COUNT = 3;
	
	private static final boolean DFT_MOBILE_LOG_ARCHIVE_ENABLED = true;
	private static final int DFT_MOBILE_LOG_EXPORTER_TRIGGER = 0;
	private static final int DFT_MOBILE_LOG_ARCHIVE_FILE_STORAGE_LIMIT = 250;
	private static final int DFT_MOBILE_LOG_ARCHIVE_FILE_RETENTION_PERIOD = 30;
	private static final String DFT_MOBILE_LOG_FTP_KEY = ""; // empty FTP key
	private static final String DFT_UNITY_GUID					= "";
	private static final int DFT_LOGIN_RETRIES                  = 3;
	private static final int DFT_LOGIN_RETRY_DELAY              = 60;
	private static final int DFT_AVL_VALID_TIME_10_MINUTES      = 10;
	private static final int DFT_AVL_VALID_TIME_5_MINUTES       = 5;
	

	/**
	 * These keywords are used to parse cmd in initialize, to write toInitString and to tag
	 * getDiagStrings rows. Renaming one breaks re-parsing of any string already produced with the
	 * old name.
	 */
	private static final String KWD_PPNG = "ppng";
	private static final String KWD_PING = "ping";
	private static final String KWD_ACFL = "acfl";
	private static final String KWD_AVLD = "avld";
	private static final String KWD_ACLK = "aclk";
	private static final String KWD_ALOD = "alod";
	private static final String KWD_RTDP = "rtdp";
	private static final String KWD_AASU = "aasu";
	private static final String KWD_DLANG = "dlang";
	private static final String KWD_DMWP = "dmwp";
	private static final String KWD_DMWB = "dmwb";
	private static final String KWD_ADEV = "adev";
	private static final String KWD_AVEH = "aveh";
	private static final String KWD_ADRI = "adri";
	private static final String KWD_APPD = "appd";
	private static final String KWD_ARDN = "ardn";
	private static final String KWD_ATRP = "atrp";
	private static final String KWD_AMLS = "amls";
	private static final String KWD_MIGM = "mingapmiles";
	private static final String KWD_AAPI = "aapi";
	/**
	 * The video flag is written under avio, a name that differs from the constant's own.
	 */
	private static final String KWD_AVID = "avio";

	private static final String KWD_ADRG = "adrg";
	private static final String KWD_ADRE = "adre";
	private static final String KWD_GPSMD = "gpsmd";
	private static final String KWD_FUPD = "fupd";
	private static final String KWD_NESI = "nesi";
	
	/**
	 * Keyword for mDstOffset; with stdOffset, dstStart and dstEnd it forms the set passed to
	 * DTUtils.
	 */
	private static final String KWD_FIXED_DSTOFFSET = "fixedDstOffset";
	private static final String KWD_STDOFFSET = "stdOffset";
	private static final String KWD_DSTSTART = "dstStart";
	private static final String KWD_DSTEND = "dstEnd";
	private static final String KWD_FIXED_DISPLAY = "fd";
	
	private static final String KWD_DTEN = "dten";
	private static final String KWD_DFMTP = "dfmtp";
	private static final String KWD_DFMTL = "dfmtl";

	private static final String KWD_CDO_FLGOUT = "flgout";
	
	private static final String KWD_LUURL = "luurl";
	private static final String KWD_LUPORT = "luport";
	private static final String KWD_LUUSER = "luuser";
	private static final String KWD_LURCT = "lurct";
	private static final String KWD_LURINT = "lurint";
	private static final String KWD_LSCRINT = "lscrint";
	private static final String KWD_LSCRCT = "lscrct";
	
	private static final String KWD_MLAEN = "mlaen";
	private static final String KWD_MLETG = "mletg";
	private static final String KWD_MLAFSL = "mlafsl";
	private static final String KWD_MLAFRP = "mlafrp";
	private static final String KWD_MLFTPK = "mlftptk";

	private static final String KWD_FITV = "fitv";
	private static final String KWD_SYSS = "syss";
	
	private static final String KWD_UNIT = "unit";
	private static final String KWD_MGSM = "mgsm";
	private static final String KWD_MESM = "mesm";
	private static final String KWD_MOTM = "motm";

	private static final String KWD_ETLS = "essl";
	private static final String KWD_NERD = "nerd";
	private static final String KWD_DRCI = "drci";
	
	// Respond/Sync in RT 
	private static final String KWD_RSRT = "rsrt";
	
	// Auto Enable BT
	private static final String KWD_RBWT = "rbwt";
	private static final String KWD_AFRM = "afrm";
	private static final String KWD_AMSG = "amsg";
	private static final String KWD_ADVR = "advr";
	private static final String KWD_AHOS = "ahos";
	
	private static final String KWD_UNITY_GUID = "unityguid";
	/**
	 * A preference key, not a command keyword. It stores the last HOS flag so setDefaults can
	 * restore it after a restart.
	 */
	private static final String KEY_LAST_KNOWN_HOS_APP_ENABLED = "last_known_hos_app_enabled";
	private static final String KWD_LOGIN_RETRIES = "loginr";
	private static final String KWD_LOGIN_RETRY_DELAY = "logind";

	/**
	 * SOURCE retention means only compile-time lint checks use this. At runtime
	 * setMobileLogExporterTrigger accepts any int, including whatever mletg parses to.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({DEFAULT, FILE_ROLLOVER, LOGOUT, DOWNLINK, DRIVER})
	public @interface MobileLogExporterTrigger {}

	@Override
	public boolean isActive()
	{
		return mActive;
	}

	@Override
	public void setActive(boolean active)
	{
		mActive = active;
	}

	@Override
	public void setDefaults()
	{
		// Resets the fields listed here to built-in values. initialize calls this first, so any
		// keyword absent from the command leaves its field at the value set here.
		mCreateSharedAVL = DFT_CREATE_SHARED_AVL_;
		mEnabledTimeClock = DFT_TIME_CLOCK_ENABLED_;
		mCommunicationFrequency = DFT_COMMU_FREQUENCY_;
		// When IgnitionApp.requestInstallPackages() is false, auto updates default off instead of
		// on.
		if (IgnitionApp.requestInstallPackages()){
			mAllowAutoSoftwareUpdates = DFT_AUTO_SOFTWARE_UPDATES;
		}else{
			mAllowAutoSoftwareUpdates = RESTRICTED_AUTO_SOFTWARE_UPDATES;
		}
		// Goes through setDefaultLang, so the field ends up as "en" rather than "English".
		setDefaultLang(DFT_DEFAULT_LANG_);
		mAllowOverrideDeviceSettings = DFT_OVERRIDE_DEVICE_SETTINGS;
		mDisplayWhilePowered = DFT_DISPLAY_WHILE_POWERED;
		mDisplayWhileBattery = DFT_DISPLAY_WHILE_BATTERY;
		mAllowAddDevices = DFT_ADD_DEVICES;
		mAllowAddVehicle = DFT_ADD_VEHICLE;
		mAllowAddDriver = DFT_ADD_DRIVER;
		mEnabledApp = DFT_ENABLED_APP;
		mUnit = DEF_UNIT;
		mEnabledDVIRApp = DFT_ENABLED_DVIR_APP;
		// Not a constant default: it reads the value last persisted by setEnabledHOSApp and gets
		// false when nothing is stored or the read throws. It is assigned directly, so nothing is
		// written back to preferences here.
		mEnabledHOSApp = restoreLastKnownHOSAppEnabledState();
		mEnableMSGApp = DFT_ENABLED_MSG_APP;
		mEnableSmartFormApp = DFT_ENABLED_SMART_FORM_APP;
        mIsTripAppEnabled = DFT_ENABLED_TRIP_APP;
		mEnableRoadnetApp = DFT_ENABLED_ROADNET_APP;

		mEnableMilesAheadApp = DFT_ENABLED_MILES_AHEAD_APP;
		mMinGapMilesThreshold = DFT_MINIMUM_GAP_MILES_THRESHOLD;

		mEnableVideoApp = DFT_ENABLED_VIDEO_APP;
		mPeriodicPingInterval = DFT_PERIODIC_PING_INTERVAL;
		mInactivityPingInterval = DFT_INACTIVITY_PING_INTERVAL;
		setFleetRefreshInterval(DFT_FLEET_REFRESH_INTERVAL);
		mMinGPSSpeedRegardedAsMotion = DFT_MIN_GPS_SPEED_REGARDED_AS_MOTION;
		mMinECMSpeedRegardedAsMotion = DFT_MIN_ECM_SPEED_REGARDED_AS_MOTION;
		mAutoDutyStatusChangeRegardGPS = DFT_AUTO_DS_REGARD_GPS;
		mAutoDutyStatusChangeRegardECM = DFT_AUTO_DS_REGARD_ECM;

		mRespondSyncRT = DFT_RESPOND_SYNC_RT;
		mBtEnableOffline = DFT_ENABLE_BT_TIME;
		mNetworkErrorDelays = DFT_NETWORK_ERROR_DELAYS;
		mDisassociatedObcConnectionInterval = DFT_DISASSOCIATED_OBC_CONNECTION_INTERVAL;
		
		// Standard offset 0, and both DST dates set to the class-load date. DTUtils is not told
		// about these here; only initialize calls setTimeOffsets.
		mStdOffset = 0;
		mStartOfDst = DFT_DST_DATE;
		mDstOffset = DFT_DST_OFFSET;
		mEndOfDst = DFT_DST_DATE;
		
		setFixedDisplay(DFT_FIXED_DISPLAY);
		
		mEnableDepotTimeDisplay = DFT_ENABLE_DEPOT_TIME_DISPLAY;
		// Uses the setters so the Orig fields keep the command form and the working fields get the
		// EEEE conversion.
		setDepotTimeDisplayPortraitFormat(DFT_DEPOT_TIME_DISPLAY_PORTRAIT_FORMAT);
		setDepotTimeDisplayLandscapeFormat(DFT_DEPOT_TIME_DISPLAY_LANDSCAPE_FORMAT);

		mGpsMotionDetection = DFT_GPS_MOTION_DETECTION;
		mForceMobileUpdate = DFT_FORCE_MOBILE_UPDATE;
		mDisplayEnterShippingInfo = DFT_DISPLAY_ENTER_SHIPPING_INFO;
		mUnityGuid = DFT_UNITY_GUID;

		// This is null if setDftLogUploadUrl has not been called before this point.
		mLogUploadURL = dftLogUploadUrl;
		mLogUploadPort = DFT_LOG_UPLOAD_PORT;
		mLogUploadUserName = DFT_LOG_UPLOAD_USER;
		mLogUploadRetryCount = DFT_LOG_UPLOAD_RETRY_COUNT;
		mLogUploadRetryInterval = DFT_LOG_UPLOAD_RETRY_INTERVAL;
		mLogServerConnectionRetryInterval = DFT_LOG_SERVER_CONNECTION_RETRY_INTERVAL;
		mLogServerConnectionRetryCount = DFT_LOG_SERVER_CONNECTION_RETRY_COUNT;
		
		mMobileLogArchiveEnabled = DFT_MOBILE_LOG_ARCHIVE_ENABLED;
		// DEFAULT (0), one of the MobileLogExporterTrigger values.
		mMobileLogExporterTrigger = DFT_MOBILE_LOG_EXPORTER_TRIGGER;
		mMobileLogArchiveFileStorageLimit = DFT_MOBILE_LOG_ARCHIVE_FILE_STORAGE_LIMIT;
		mMobileLogArchiveFileRetentionPeriod = DFT_MOBILE_LOG_ARCHIVE_FILE_RETENTION_PERIOD;
		mMobileLogFTPKey = DFT_MOBILE_LOG_FTP_KEY;
	}

	@Override
	public void initialize(String cmd) {
		// Resetting first means an empty cmd leaves every field at its setDefaults value, and a
		// keyword that is absent from a non-empty cmd falls back to a value that matches.
		setDefaults();
		if (!StringUtils.isEmpty(cmd))  {
			// The third argument of each getParseValue call is the fallback for that keyword. Its
			// type (boolean, int, float, String or DTDateTime) selects which overload runs and so
			// how the text is read.
			setCreateSharedAVL(StringUtils.getParseValue(cmd, KWD_AVLD, DFT_CREATE_SHARED_AVL_));
			setEnabledTimeClock(StringUtils.getParseValue(cmd, KWD_ACLK, DFT_TIME_CLOCK_ENABLED_));
			setCommunicationFrequency(StringUtils.getParseValue(cmd, KWD_RTDP, DFT_COMMU_FREQUENCY_));
			// aasu is honoured only when requestInstallPackages() is true. Otherwise the flag is
			// forced off, whatever cmd contains.
			if (IgnitionApp.requestInstallPackages()){
				setAllowAutoSoftwareUpdates(StringUtils.getParseValue(cmd, KWD_AASU, DFT_AUTO_SOFTWARE_UPDATES));
			}else{
				setAllowAutoSoftwareUpdates(RESTRICTED_AUTO_SOFTWARE_UPDATES);
			}
			setDefaultLang(StringUtils.getParseValue(cmd, KWD_DLANG, DFT_DEFAULT_LANG_));
			setAllowOverrideDeviceSettings(StringUtils.getParseValue(cmd, KWD_ALOD, DFT_OVERRIDE_DEVICE_SETTINGS));
			setDisplayWhilePowered(StringUtils.getParseValue(cmd, KWD_DMWP, DFT_DISPLAY_WHILE_POWERED));
			setDisplayWhileBattery(StringUtils.getParseValue(cmd, KWD_DMWB, DFT_DISPLAY_WHILE_BATTERY));
			setAllowAddDevices(StringUtils.getParseValue(cmd, KWD_ADEV, DFT_ADD_DEVICES));
			setAllowAddVehicle(StringUtils.getParseValue(cmd, KWD_AVEH, DFT_ADD_VEHICLE));

			// One adri value feeds either the device variant or the driver variant, chosen by
			// IgnitionGlobals.isDeviceModuleFlag(); the other field keeps the value it already
			// had.
			boolean enableAddDriverAllowed = StringUtils.getParseValue(cmd, KWD_ADRI, DFT_ADD_DRIVER);
			if (IgnitionGlobals.isDeviceModuleFlag()) {
				setAllowAddDriverDevice(enableAddDriverAllowed);
			} else {
				setAllowAddDriver(enableAddDriverAllowed);
			}

			setEnabledApp(StringUtils.getParseValue(cmd, KWD_APPD, DFT_ENABLED_APP));
			// The fallback is the HOS value that setDefaults restored, not a constant, so a
			// command without ahos keeps the last persisted state. The setter then persists the
			// result again.
			setEnabledHOSApp(StringUtils.getParseValue(cmd, KWD_AHOS, mEnabledHOSApp));
			setEnabledDVIRApp(StringUtils.getParseValue(cmd, KWD_ADVR, DFT_ENABLED_DVIR_APP));
			setEnableMSGApp(StringUtils.getParseValue(cmd, KWD_AMSG, DFT_ENABLED_MSG_APP));
			setEnableSmartFormApp(StringUtils.getParseValue(cmd, KWD_AFRM, DFT_ENABLED_SMART_FORM_APP));
            setIsTripAppEnabled(StringUtils.getParseValue(cmd, KWD_ATRP, DFT_ENABLED_TRIP_APP));
			setEnableRoadnetApp(StringUtils.getParseValue(cmd, KWD_ARDN, DFT_ENABLED_ROADNET_APP));
			setEnableMilesAheadApp(StringUtils.getParseValue(cmd, KWD_AMLS, DFT_ENABLED_MILES_AHEAD_APP));
			setMinGapMilesThreshold(StringUtils.getParseValue(cmd, KWD_MIGM, DFT_MINIMUM_GAP_MILES_THRESHOLD));
			setEnabledMobileAPI(StringUtils.getParseValue(cmd, KWD_AAPI, DFT_ENABLED_MOBILEAPI_APP));
			// The setter ignores negative values, so a negative ppng leaves the setDefaults value
			// of 60 minutes in place.
			setPeriodicPingIntervalMin(StringUtils.getParseValue(cmd, KWD_PPNG, DFT_PERIODIC_PING_INTERVAL));
			// The same rule applies here: a negative ping value keeps 900 seconds.
			setInactivityPingIntervalSec(StringUtils.getParseValue(cmd, KWD_PING, DFT_INACTIVITY_PING_INTERVAL));
			setFleetRefreshInterval(StringUtils.getParseValue(cmd, KWD_FITV, DFT_FLEET_REFRESH_INTERVAL));
			setSendSysLogOnLines(StringUtils.getParseValue(cmd, KWD_SYSS, DFT_SEND_SYSLOG_ON_LINES));
			// Goes through setUnit, so IgnitionGlobals.setLenUnitKm also receives the parsed
			// value.
			setUnit(StringUtils.getParseValue(cmd, KWD_UNIT, DEF_UNIT));
			setMinGPSSpeedRegardedAsMotion(StringUtils.getParseValue(cmd, KWD_MGSM, DFT_MIN_GPS_SPEED_REGARDED_AS_MOTION));
			setMinECMSpeedRegardedAsMotion(StringUtils.getParseValue(cmd, KWD_MESM, DFT_MIN_ECM_SPEED_REGARDED_AS_MOTION));

			setAutoDutyStatusChangeRegardGPS(StringUtils.getParseValue(cmd, KWD_ADRG, DFT_AUTO_DS_REGARD_GPS));
			setAutoDutyStatusChangeRegardECM(StringUtils.getParseValue(cmd, KWD_ADRE, DFT_AUTO_DS_REGARD_ECM));
			
			setRespondSyncRT(StringUtils.getParseValue(cmd, KWD_RSRT, DFT_RESPOND_SYNC_RT));
			setBtEnableTime(StringUtils.getParseValue(cmd, KWD_RBWT, DFT_ENABLE_BT_TIME));
			// Always the constant true. The setter stores it in preferences and rebuilds the
			// collector URL on every initialize call with a non-empty cmd.
			setEnableTLS(DFT_ENABLE_TLS);
			setNetworkErrorDelays(StringUtils.getParseValue(cmd, KWD_NERD, DFT_NETWORK_ERROR_DELAYS));
			setDisassociatedObcConnectionInterval(StringUtils.getParseValue(cmd, KWD_DRCI, DFT_DISASSOCIATED_OBC_CONNECTION_INTERVAL));
			// The stdOffset fallback is DFT_DST_OFFSET, which is 0, the same value setDefaults
			// gives mStdOffset.
			setStdOffset(StringUtils.getParseValue(cmd, KWD_STDOFFSET, DFT_DST_OFFSET));

			// The fallback is the class-load date held in DFT_DST_DATE.
			setStartOfDst(StringUtils.getParseValue(cmd, KWD_DSTSTART, DFT_DST_DATE));
			setDstOffset(StringUtils.getParseValue(cmd, KWD_FIXED_DSTOFFSET, DFT_DST_OFFSET));

			// This must come before the DTUtils.setTimeOffsets call that follows, which reads all
			// four DST values back through the getters.
			setEndOfDst(StringUtils.getParseValue(cmd, KWD_DSTEND, DFT_DST_DATE));
			
			// Configure DTUtils 
			DTUtils.setTimeOffsets(getStdOffset(), getStartOfDst(), getDstOffset(), getEndOfDst());

			// IVG/ABB capable devices always use a fixed display.
			setFixedDisplay(DeviceUtils.isDeviceIvgAbbCapable() || StringUtils.getParseValue(cmd, KWD_FIXED_DISPLAY, DFT_FIXED_DISPLAY));

			setEnableDepotTimeDisplay(StringUtils.getParseValue(cmd, KWD_DTEN, DFT_ENABLE_DEPOT_TIME_DISPLAY));
			// The parsed pattern goes through the converting setter. For example, a dfmtp of "ddd
			// HH:mm" is returned by getDepotTimeDisplayPortraitFormat as "EEE HH:mm", while the
			// raw text is kept for toInitString.
			setDepotTimeDisplayPortraitFormat(StringUtils.getParseValue(cmd, KWD_DFMTP, DFT_DEPOT_TIME_DISPLAY_PORTRAIT_FORMAT));
			setDepotTimeDisplayLandscapeFormat(StringUtils.getParseValue(cmd, KWD_DFMTL, DFT_DEPOT_TIME_DISPLAY_LANDSCAPE_FORMAT));
			
			setGpsMotionDetection(StringUtils.getParseValue(cmd, KWD_GPSMD, DFT_GPS_MOTION_DETECTION));
			setAllowCorrectionFixAtLogin(StringUtils.getParseValue(cmd, KWD_ACFL, DFT_ALLOW_CORRECTION_FIX_AT_LOGIN));
			setForceMobileUpdate(StringUtils.getParseValue(cmd, KWD_FUPD, DFT_FORCE_MOBILE_UPDATE));
			setUnityGuid(StringUtils.getParseValue(cmd, KWD_UNITY_GUID, DFT_UNITY_GUID));
			setDisplayShippingInfoEnabled(StringUtils.getParseValue(cmd, KWD_NESI, DFT_DISPLAY_ENTER_SHIPPING_INFO));
			// Falls back to 5 when flgout is absent.
			setTimeForceLogout(StringUtils.getParseValue(cmd, KWD_CDO_FLGOUT, DFT_FORCE_LOGOUT_TIME ));
			
			// The fallback is the static default URL, which is null if setDftLogUploadUrl has not
			// run.
			setLogUploadURL(StringUtils.getParseValue(cmd, KWD_LUURL, dftLogUploadUrl));
			setLogUploadPort(StringUtils.getParseValue(cmd, KWD_LUPORT, DFT_LOG_UPLOAD_PORT));
			setLogUploadUserName(StringUtils.getParseValue(cmd, KWD_LUUSER, DFT_LOG_UPLOAD_USER));
			setLogUploadRetryCount(StringUtils.getParseValue(cmd, KWD_LURCT, DFT_LOG_UPLOAD_RETRY_COUNT));
			setLogUploadRetryInterval(StringUtils.getParseValue(cmd, KWD_LURINT, DFT_LOG_UPLOAD_RETRY_INTERVAL));
			setLogServerConnectionRetryInterval(StringUtils.getParseValue(cmd, KWD_LSCRINT, DFT_LOG_SERVER_CONNECTION_RETRY_INTERVAL));
			setLogServerConnectionRetryCount(StringUtils.getParseValue(cmd, KWD_LSCRCT, DFT_LOG_SERVER_CONNECTION_RETRY_COUNT));
			
			setMobileLogArchiveEnabled(StringUtils.getParseValue(cmd, KWD_MLAEN, DFT_MOBILE_LOG_ARCHIVE_ENABLED));
			// Stored as parsed; nothing here checks that the value is one of the five trigger
			// constants.
			setMobileLogExporterTrigger(StringUtils.getParseValue(cmd, KWD_MLETG, DFT_MOBILE_LOG_EXPORTER_TRIGGER));
			setMobileLogArchiveFileStorageLimit(StringUtils.getParseValue(cmd, KWD_MLAFSL, DFT_MOBILE_LOG_ARCHIVE_FILE_STORAGE_LIMIT));
			setMobileLogArchiveFileRetentionPeriod(StringUtils.getParseValue(cmd, KWD_MLAFRP, DFT_MOBILE_LOG_ARCHIVE_FILE_RETENTION_PERIOD));
			setMobileLogFTPKey(StringUtils.getParseValue(cmd, KWD_MLFTPK, DFT_MOBILE_LOG_FTP_KEY));
			// The login retry count and delay are set only in this branch, with fallbacks of 3 and
			// 60.
			setLoginRetries(StringUtils.getParseValue(cmd, KWD_LOGIN_RETRIES, DFT_LOGIN_RETRIES));
			setLoginRetryDelay(StringUtils.getParseValue(cmd, KWD_LOGIN_RETRY_DELAY, DFT_LOGIN_RETRY_DELAY));
		}
	}

	@Override
	public String toInitString()
	{
		// Starts with the module=Setting header, then appends one keyword parameter per value in a
		// fixed order. The appendParameter overload used depends on the value's type.
		StringBuilder b = new StringBuilder();
		b.append("module=Setting");
		StringUtils.appendParameter(b, KWD_AVLD, isCreateSharedAVL());
		StringUtils.appendParameter(b, KWD_ACLK, isEnabledTimeClock());
		StringUtils.appendParameter(b, KWD_RTDP, getCommunicationFrequency());
		StringUtils.appendParameter(b, KWD_AASU, isAllowAutoSoftwareUpdates());
		// This writes the locale code under dlang. When parsed again, a code such as "fr" is
		// recognised as well as "French".
		StringUtils.appendParameter(b, KWD_DLANG, getDefaultLang());
		StringUtils.appendParameter(b, KWD_ALOD, isAllowOverrideDeviceSettings());
		StringUtils.appendParameter(b, KWD_DMWP, isDisplayWhilePowered());
		StringUtils.appendParameter(b, KWD_DMWB, isDisplayWhileBattery());
		StringUtils.appendParameter(b, KWD_ADEV, isAllowAddDevices());
		StringUtils.appendParameter(b, KWD_AVEH, isAllowAddVehicle());
		// The add-driver variant chosen by the device-module flag is written back under adri, as
		// in initialize.
		StringUtils.appendParameter(b, KWD_ADRI, IgnitionGlobals.isDeviceModuleFlag() ? isAllowAddDriverDevice() : isAllowAddDriver());
		StringUtils.appendParameter(b, KWD_APPD, isEnabledApp());
		// Written under unit from isUnitMetric, where true means metric, matching what setUnit
		// expects on re-parse.
		StringUtils.appendParameter(b, KWD_UNIT, isUnitMetric());
		StringUtils.appendParameter(b, KWD_AHOS, isEnabledHOSApp());
		StringUtils.appendParameter(b, KWD_ADVR, isEnabledDVIRApp());
		StringUtils.appendParameter(b, KWD_AMSG, isEnableMSGApp());
		StringUtils.appendParameter(b, KWD_AFRM, isEnableSmartFormApp());
        StringUtils.appendParameter(b, KWD_ATRP, isTripAppEnabled());
        StringUtils.appendParameter(b, KWD_ARDN, isEnableRoadnetApp());
		StringUtils.appendParameter(b, KWD_AMLS, isEnableMilesAheadApp());
		StringUtils.appendParameter(b, KWD_MIGM, getMinGapMilesThreshold());
		StringUtils.appendParameter(b, KWD_PPNG, getPeriodicPingIntervalMin());
		StringUtils.appendParameter(b, KWD_PING, getInactivityPingIntervalSec());
		StringUtils.appendParameter(b, KWD_FITV, getFleetRefreshInterval());
		StringUtils.appendParameter(b, KWD_SYSS, getSendSysLogOnLines());
		StringUtils.appendParameter(b, KWD_MGSM, getMinGPSSpeedRegardedAsMotion());
		StringUtils.appendParameter(b, KWD_MESM, getMinECMSpeedRegardedAsMotion());
		StringUtils.appendParameter(b, KWD_ADRG, getAutoDutyStatusChangeRegardGPS());
		StringUtils.appendParameter(b, KWD_ADRE, getAutoDutyStatusChangeRegardECM());
		
		StringUtils.appendParameter(b, KWD_RSRT, getRespondSyncRT());
		StringUtils.appendParameter(b, KWD_RBWT, getBtEnableTime());
		// Always the constant from isEnableTLS, never the preference stored by setEnableTLS.
		StringUtils.appendParameter(b, KWD_ETLS, isEnableTLS());
		StringUtils.appendParameter(b, KWD_NERD, getNetworkErrorDelays());
		// Taken from DTDateTime's static monotonic-clock flag, not from a field of this class.
		StringUtils.appendParameter(b, KWD_MOTM, DTDateTime.isUseMonotonicClock());
		StringUtils.appendParameter(b, KWD_DRCI, getDisassociatedObcConnectionInterval());
		StringUtils.appendParameter(b, KWD_STDOFFSET, getStdOffset());
		StringUtils.appendParameter(b, KWD_DSTSTART, getStartOfDst());
		StringUtils.appendParameter(b, KWD_FIXED_DSTOFFSET, getDstOffset());
		StringUtils.appendParameter(b, KWD_DSTEND, getEndOfDst());
		StringUtils.appendParameter(b, KWD_FIXED_DISPLAY, isFixedDisplay());
		StringUtils.appendParameter(b, KWD_DTEN, isEnableDepotTimeDisplay());
		// Writes the unconverted pattern, so feeding this string back into initialize converts it
		// again from the command form rather than from the EEEE form.
		StringUtils.appendParameter(b, KWD_DFMTP, mDepotTimeDisplayPortraitFormatOrig);
		StringUtils.appendParameter(b, KWD_DFMTL, mDepotTimeDisplayLandscapeFormatOrig);
		StringUtils.appendParameter(b, KWD_AVID, isEnableVideoApp());
		StringUtils.appendParameter(b, KWD_GPSMD, isGpsMotionDetectionEnabled());
		StringUtils.appendParameter(b, KWD_FUPD, isForceMobileUpdateEnabled());
		StringUtils.appendParameter(b, KWD_UNITY_GUID, getUnityGuid());
		StringUtils.appendParameter(b, KWD_NESI, isDisplayShippingInfoEnabled());
		
		StringUtils.appendParameter(b, KWD_LUURL, getLogUploadURL());
		StringUtils.appendParameter(b, KWD_LUPORT, getLogUploadPort());
		StringUtils.appendParameter(b, KWD_LUUSER, getLogUploadUserName());
		StringUtils.appendParameter(b, KWD_LURCT, getLogUploadRetryCount());
		StringUtils.appendParameter(b, KWD_LURINT, getLogUploadRetryInterval());
		StringUtils.appendParameter(b, KWD_LSCRINT, getLogServerConnectionRetryInterval());
		StringUtils.appendParameter(b, KWD_LSCRCT, getLogServerConnectionRetryCount());
		
		StringUtils.appendParameter(b, KWD_MLAEN, isMobileLogArchiveEnabled());
		StringUtils.appendParameter(b, KWD_MLETG, getMobileLogExporterTrigger());
		StringUtils.appendParameter(b, KWD_MLAFSL, getMobileLogArchiveFileStorageLimit());
		StringUtils.appendParameter(b, KWD_MLAFRP, getMobileLogArchiveFileRetentionPeriod());
		StringUtils.appendParameter(b, KWD_MLFTPK, getMobileLogFTPKey());
		
		StringUtils.appendParameter(b, KWD_LOGIN_RETRIES, getLoginRetries());
		StringUtils.appendParameter(b, KWD_LOGIN_RETRY_DELAY, getLoginRetryDelay());
		return b.toString();
	}

	@Override
	public List<String> getDiagStrings()
	{
		// Each call passes a keyword, a label and a value to ConfigManager.AddDiagString, which
		// adds to ret.
		List<String> ret = new ArrayList<>();
		AddDiagString(ret, KWD_AVLD, "Create Shared AVL File", isCreateSharedAVL());
		AddDiagString(ret, KWD_ACLK, "Time Clock Enabled", isEnabledTimeClock());
		AddDiagString(ret, KWD_RTDP, "Communication Frequency (sec)", getCommunicationFrequency());
		AddDiagString(ret, KWD_AASU, "Allow Automatic Software Updates", isAllowAutoSoftwareUpdates());
		AddDiagString(ret, KWD_DLANG, "Default Language", getDefaultLang());
		AddDiagString(ret, KWD_ALOD, "Allow Driver Override of Device Settings", isAllowOverrideDeviceSettings());
		AddDiagString(ret, KWD_DMWP, "Display Mode While Powered", isDisplayWhilePowered());
		AddDiagString(ret, KWD_DMWB, "Display Mode While On Battery", isDisplayWhileBattery());
		AddDiagString(ret, KWD_ADEV, "Allow “Add Device” from Mobile", isAllowAddDevices());
		AddDiagString(ret, KWD_AVEH, "Allow “Add Vehicle” from Mobile", isAllowAddVehicle());
		// Both add-driver variants are listed under adri, whichever one initialize actually
		// filled.
		AddDiagString(ret, KWD_ADRI, "Allow “Add Driver” from Mobile (Device)", isAllowAddDriverDevice());
		AddDiagString(ret, KWD_ADRI, "Allow “Add Driver” from Mobile (Driver)", isAllowAddDriver());
		AddDiagString(ret, KWD_APPD, "Mobile Application Enabled", isEnabledApp());
		AddDiagString(ret, KWD_AHOS, "Is HOS application enabled", isEnabledHOSApp());
		AddDiagString(ret, KWD_ADVR, "Is DVIR application enabled", isEnabledDVIRApp());
		AddDiagString(ret, KWD_UNIT, "DefaultUnit False: Standard(Mile/Gallon), True: Metric(Km/Litre)", isUnitMetric());
		AddDiagString(ret, KWD_AMSG, "Is Messaging app enabled", isEnableMSGApp());
		AddDiagString(ret, KWD_AFRM, "Is Smart form app enabled", isEnableSmartFormApp());
		AddDiagString(ret, KWD_ATRP, "Is TRIP app enabled", isTripAppEnabled());
		AddDiagString(ret, KWD_ARDN, "Is Roadnet app enabled", isEnableRoadnetApp());
		AddDiagString(ret, KWD_AMLS, "Is Miles Ahead app enabled", isEnableMilesAheadApp());
		AddDiagString(ret, KWD_MIGM, "Minimum Gap in Miles Threshold", getMinGapMilesThreshold());
		// Shown in seconds: the default of 60 minutes becomes 3600 before secondsToPretty formats
		// it.
		AddDiagString(ret, KWD_PPNG, "Periodic PING itv", StringUtils.secondsToPretty(getPeriodicPingIntervalSec()));
		AddDiagString(ret, KWD_PING, "Inact. PING itv", StringUtils.secondsToPretty(getInactivityPingIntervalSec()));
		AddDiagString(ret, KWD_FITV, "Fleet refresh (min)", getFleetRefreshInterval());
		AddDiagString(ret, KWD_SYSS, "Send SysLog on nn lines", getSendSysLogOnLines());
		AddDiagString(ret, KWD_MGSM, "Min GPS speed reg. as motion", getMinGPSSpeedRegardedAsMotion());
		AddDiagString(ret, KWD_MESM, "minimal ECM speed regarded as motion (default 1.0 mph)", getMinECMSpeedRegardedAsMotion());
		
		AddDiagString(ret, KWD_ADRG, "Auto DR change regards GPS", getAutoDutyStatusChangeRegardGPS());
		AddDiagString(ret, KWD_ADRE, "Auto DR change regards ECM", getAutoDutyStatusChangeRegardECM());
		
		AddDiagString(ret, KWD_RSRT, "Respond/Sync with HOS Status in RT", getRespondSyncRT());
		AddDiagString(ret, KWD_RBWT, "Auto enable BT after turn off", getBtEnableTime());
		AddDiagString(ret, KWD_ETLS, "Is SSL enabled", isEnableTLS());
		AddDiagString(ret, KWD_NERD, "Network Error Delays", getNetworkErrorDelays());
		AddDiagString(ret, KWD_MOTM, "Use Monotonic clock", DTDateTime.isUseMonotonicClock());
		AddDiagString(ret, KWD_DRCI, "Disassociated relay connection interval (min)", getDisassociatedObcConnectionInterval());
		AddDiagString(ret, KWD_STDOFFSET, "Standard offset (min)", getStdOffset());
		AddDiagString(ret, KWD_DSTSTART, "Start of DST (UTC)", getStartOfDst());
		AddDiagString(ret, KWD_FIXED_DSTOFFSET, "DST offset (min)", getDstOffset());
		AddDiagString(ret, KWD_DSTEND, "End of DST (UTC)", getEndOfDst());
		AddDiagString(ret, KWD_FIXED_DISPLAY, "Fixed Display", isFixedDisplay());
		AddDiagString(ret, KWD_DTEN, "Enable depot time display", isEnableDepotTimeDisplay());
		// Shows the command-form pattern, not the EEEE form that the getters return.
		AddDiagString(ret, KWD_DFMTP, "Depot time display (Portrait) format", mDepotTimeDisplayPortraitFormatOrig);
		AddDiagString(ret, KWD_DFMTL, "Depot time display (Landscape) format", mDepotTimeDisplayLandscapeFormatOrig);
		AddDiagString(ret, KWD_AVID, "Is Video app enabled", isEnableVideoApp());
		AddDiagString(ret, KWD_GPSMD, "GPS for motion detection", isGpsMotionDetectionEnabled());
		AddDiagString(ret, KWD_FUPD, "Force Mobile Update", isForceMobileUpdateEnabled());
		AddDiagString(ret, KWD_UNITY_GUID, "Unity GUID", getUnityGuid());
		AddDiagString(ret, KWD_NESI, "Display Enter Shipping Info", isDisplayShippingInfoEnabled());
		
		AddDiagString(ret, KWD_LUURL, "Log Upload URL", getLogUploadURL());
		AddDiagString(ret, KWD_LUPORT, "Log Upload Port", getLogUploadPort());
		AddDiagString(ret, KWD_LUUSER, "Log Upload User Name", getLogUploadUserName());
		AddDiagString(ret, KWD_LURCT, "Log Upload Timeout", getLogUploadRetryCount());
		AddDiagString(ret, KWD_LURINT, "Log Upload Retry Interval", getLogUploadRetryInterval());
		AddDiagString(ret, KWD_LSCRINT, "Log Server Connection Retry Interval", getLogServerConnectionRetryInterval());
		AddDiagString(ret, KWD_LSCRCT, "Log Server Connection Retry Count", getLogServerConnectionRetryCount());
		
		AddDiagString(ret, KWD_MLAEN, "Mobile Log Archive Enabled", isMobileLogArchiveEnabled());
		AddDiagString(ret, KWD_MLETG, "Mobile Log Exporter Trigger", getMobileLogExporterTrigger());
		AddDiagString(ret, KWD_MLAFSL, "Mobile Log Archive File Storage Limit", getMobileLogArchiveFileStorageLimit());
		AddDiagString(ret, KWD_MLAFRP, "Mobile Log Archive File Retention Period", getMobileLogArchiveFileRetentionPeriod());
		AddDiagString(ret, KWD_MLFTPK, "Mobile Log FTP Key", getMobileLogFTPKey());
		AddDiagString(ret, KWD_LOGIN_RETRIES, "Login Retries", getLoginRetries());
		AddDiagString(ret, KWD_LOGIN_RETRY_DELAY, "Login retry delay", getLoginRetryDelay());
		return ret;
	}

	public boolean isCreateSharedAVL()
	{
		return mCreateSharedAVL;
	}

	private void setCreateSharedAVL(boolean createSharedAVL)
	{
		mCreateSharedAVL = createSharedAVL;
	}

	public boolean isEnabledTimeClock()
	{
		return mEnabledTimeClock;
	}

	private void setEnabledTimeClock(boolean enabledTimeClock)
	{
		mEnabledTimeClock = enabledTimeClock;
	}

	public int getCommunicationFrequency()
	{
		return mCommunicationFrequency;
	}

	private void setCommunicationFrequency(int communicationFrequency)
	{
		mCommunicationFrequency = communicationFrequency;
	}

	public boolean isAllowAutoSoftwareUpdates()
	{
		return mAllowAutoSoftwareUpdates;
	}

	private void setAllowAutoSoftwareUpdates(boolean allowAutoSoftwareUpdates)
	{
		mAllowAutoSoftwareUpdates = allowAutoSoftwareUpdates;
	}

	public String getDefaultLang()
	{
		return mDefaultLang;
	}

	/**
	 * Maps the language name sent by the server to a locale code. Only "French" and "Spanish", or
	 * the codes "fr" and "es", are recognised and any other name becomes "en". The match is
	 * case-sensitive. A null argument
	 * would throw on equals.
	 */
	private void setDefaultLang(String defaultLang)
	{
		// default language is sent as "English", "French" or "Spanish"
		// this function will set it to "en", "fr" or "es"
		if (defaultLang.equals("French") || defaultLang.equals("fr")) {
			// For example, "Spanish" or "es" gives "es" below, while "FR", "English" or "German"
			// all fall through to "en".
			mDefaultLang = "fr";
		} else if(defaultLang.equals("Spanish") || defaultLang.equals("es")) {
			mDefaultLang = "es";
		} else {
			mDefaultLang = "en";
		}
	}

	public boolean isAllowOverrideDeviceSettings()
	{
		return mAllowOverrideDeviceSettings;
	}

	private void setAllowOverrideDeviceSettings(boolean allowOverrideDeviceSettings)
	{
		mAllowOverrideDeviceSettings = allowOverrideDeviceSettings;
	}

	public boolean isDisplayWhilePowered()
	{
		return mDisplayWhilePowered;
	}

	private void setDisplayWhilePowered(boolean displayWhilePowered)
	{
		mDisplayWhilePowered = displayWhilePowered;
	}

	public boolean isDisplayWhileBattery()
	{
		return mDisplayWhileBattery;
	}

	private void setDisplayWhileBattery(boolean displayWhileBattery)
	{
		mDisplayWhileBattery = displayWhileBattery;
	}

	public boolean isAllowAddDevices()
	{
		return mAllowAddDevices;
	}

	public void setAllowAddDevices(boolean allowAddDevices)
	{
		mAllowAddDevices = allowAddDevices;
	}

	public boolean isAllowAddVehicle()
	{
		return mAllowAddVehicle;
	}	

	public void setAllowAddVehicle(boolean allowAddVehicle) 
	{
		mAllowAddVehicle = allowAddVehicle;
	}

	public boolean isAllowAddDriverDevice() 
	{
		return mAllowAddDriverDevice;
	}

	/**
	 * Public, unlike setAllowAddDriver. initialize calls it only when the device-module flag is
	 * on.
	 */
	public void setAllowAddDriverDevice(boolean allowAddDriverDevice)
	{
		mAllowAddDriverDevice = allowAddDriverDevice;
	}

	public boolean isAllowAddDriver()
	{
		return mAllowAddDriver;
	}

	private void setAllowAddDriver(boolean allowAddDriver) 
	{
		mAllowAddDriver = allowAddDriver;
	}

	public boolean isEnabledApp()
	{
		return mEnabledApp;
	}

	private void setEnabledApp(boolean enabledApp)
	{
		mEnabledApp = enabledApp;
	}

	public boolean isUnitMetric()
	{
		return mUnit;
	}	

	public void setUnit(boolean unit) 
	{
		mUnit = unit;
		// setDefaults assigns mUnit directly, so the global is updated only when this setter runs,
		// as initialize does for the unit keyword.
		IgnitionGlobals.setLenUnitKm(unit);
	}

	public boolean isEnabledDVIRApp()
	{
		return mEnabledDVIRApp;
	}	

	private void setEnabledDVIRApp(boolean enabledDVIRApp) 
	{
		mEnabledDVIRApp = enabledDVIRApp;
	}

	public boolean isEnabledHOSApp()
	{
		return mEnabledHOSApp;
	}

	private void setEnabledHOSApp(boolean enabledHOSApp)
	{
		mEnabledHOSApp = enabledHOSApp;
		// Every call writes the flag to preferences, so the next setDefaults restores it even if a
		// later command omits ahos.
		persistLastKnownHOSAppEnabledState(enabledHOSApp);
	}

	private boolean restoreLastKnownHOSAppEnabledState() {
		try {
			// Any exception thrown while getting the context or reading preferences is logged and
			// yields false, the same result as a missing key.
			SharedPreferences cachePref = IgnitionApp.getContext().getSharedPreferences(SETTING_MODULE_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
			return cachePref.getBoolean(KEY_LAST_KNOWN_HOS_APP_ENABLED, false);
		} catch (Exception ex) {
			Logger.get().w("SettingsModule", "restoreLastKnownHOSAppEnabledState(): unable to restore cached HOS state", ex);
		}
		return false;
	}

	private void persistLastKnownHOSAppEnabledState(boolean enabledHOSApp) {
		try {
			SharedPreferences cachePref = IgnitionApp.getContext().getSharedPreferences(SETTING_MODULE_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = cachePref.edit();
			prefsEditor.putBoolean(KEY_LAST_KNOWN_HOS_APP_ENABLED, enabledHOSApp);
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so a restore later in the same process already sees the new value.
			prefsEditor.apply();
		} catch (Exception ex) {
			Logger.get().w("SettingsModule", "persistLastKnownHOSAppEnabledState(): unable to persist cached HOS state", ex);
		}
	}

	public boolean isEnableMSGApp() 
	{
		return mEnableMSGApp;
	}

	private void setEnableMSGApp(boolean enableMSGApp) 
	{
		mEnableMSGApp = enableMSGApp;
	}

	public boolean isEnableSmartFormApp()
	{
		return mEnableSmartFormApp;
	}

	public void setEnableSmartFormApp(boolean enableSmartFormApp)
	{
		mEnableSmartFormApp = enableSmartFormApp;
	}

    public boolean isTripAppEnabled()
    {
        return mIsTripAppEnabled;
    }

    public void setIsTripAppEnabled(boolean enableTrip)
    {
        mIsTripAppEnabled = enableTrip;
    }

	public boolean isEnableRoadnetApp()
	{
		return mEnableRoadnetApp;
	}

	private void setEnableRoadnetApp(boolean enableRoadnetApp) 
	{
		mEnableRoadnetApp = enableRoadnetApp;
	}

	public boolean isEnableMilesAheadApp() 
	{
		return mEnableMilesAheadApp;
	}

	private void setEnableMilesAheadApp(boolean enableMilesAheadApp) 
	{
		mEnableMilesAheadApp = enableMilesAheadApp;
	}

	public int getMinGapMilesThreshold() 
	{
		return mMinGapMilesThreshold;
	}
	
	public int getAVLValidTime10Minutes(){
		// Fixed at 10; no command keyword changes it and toInitString does not write it.
		return DFT_AVL_VALID_TIME_10_MINUTES;
	}
	
	public int getAVLValidTime5Minutes(){
		// Fixed at 5, in the same way as the 10-minute value above.
		return DFT_AVL_VALID_TIME_5_MINUTES;
	}

	private void setMinGapMilesThreshold(int minGapMilesThreshold)
	{
		mMinGapMilesThreshold = minGapMilesThreshold;
	}	

	public boolean isEnableMobileAPI() 
	{
		return mEnableMobileAPI;
	}

	private void setEnabledMobileAPI(boolean enableMobileAPI) 
	{
		mEnableMobileAPI = enableMobileAPI;
	}

	public boolean isEnableVideoApp()
	{
		return mEnableVideoApp;
	}

	public void setEnableVideoApp(boolean enableVideoApp) {
		mEnableVideoApp = enableVideoApp;
		// The flag is saved only while the session is not offline. The Video record store is
		// deleted and rewritten with one entry, "true" or "false", then read back for the log
		// line. When offline, only the field changes.
		if(!IgnitionSession.getInstance().isOffline(true)){
			RecStoreUtils.getInstance(IgnitionApp.getContext()).deleteRecordStore("Video");
			List<String> list = new ArrayList<String>();
			list.add("" + mEnableVideoApp);
			RecStoreUtils.getInstance(IgnitionApp.getContext()).writeTextStorage("Video", list);
			CommonUtils.printLog("enableVideoApp = " + RecStoreUtils.getInstance(IgnitionApp.getContext()).readTextStorage("Video").get(0) + " save to DB");
		}
	}

	public int getOfflineLoginPingIntervalSec() {
		// Always 60, independent of the ppng and ping keywords.
		return DFT_OFFLINE_LOGIN_PING_INTERVAL;
	}
	
	public boolean isTripManagementEnabled()
	{
		// True only when both the trip flag and the smart form flag are on. For example, atrp true
		// with afrm false gives false.
		return mIsTripAppEnabled && mEnableSmartFormApp;
	}

	// Minutes
	public int getPeriodicPingIntervalMin()
	{
		return mPeriodicPingInterval;
	}

	public int getPeriodicPingIntervalSec()
	{
		// Converts minutes to seconds: 60 gives 3600. The arithmetic is int, so values above
		// 35,791,394 minutes overflow.
		return mPeriodicPingInterval * 60;
	}

	private void setPeriodicPingIntervalMin(int periodicPingInterval)
	{
		// Negative input is dropped and the previous value stays; 0 is accepted.
		if(periodicPingInterval >= 0) {
			mPeriodicPingInterval = periodicPingInterval;
		}
	}

	public int getInactivityPingIntervalSec()
	{
		return mInactivityPingInterval;
	}

	private void setInactivityPingIntervalSec(int inactivityPingIntervalSec)
	{
		// Same rule as the periodic setter: negative input is ignored and 0 is stored.
		if(inactivityPingIntervalSec >= 0) {
			mInactivityPingInterval = inactivityPingIntervalSec;
		}
	}

	public boolean getAllowCorrectionFixAtLogin() {
		return mAllowCorrectionFixAtLogin;
	}

	private void setAllowCorrectionFixAtLogin(boolean allowCorrectionFixAtLogin) {
		mAllowCorrectionFixAtLogin = allowCorrectionFixAtLogin;
	}

	public int getFleetRefreshInterval()
	{
		return mFleetRefreshInterval;
	}

	private void setFleetRefreshInterval(int fleetRefreshInterval)
	{
		mFleetRefreshInterval = fleetRefreshInterval;
	}



	public int getSendSysLogOnLines()
	{
		return mSendSysLogOnLines;
	}

	private void setSendSysLogOnLines(int sendSysLogOnLines)
	{
		mSendSysLogOnLines = sendSysLogOnLines;
	}

	public float getMinGPSSpeedRegardedAsMotion()
	{
		return mMinGPSSpeedRegardedAsMotion;
	}

	private void setMinGPSSpeedRegardedAsMotion(float minGPSSpeedRegardedAsMotion)
	{
		mMinGPSSpeedRegardedAsMotion = minGPSSpeedRegardedAsMotion;
	}

	public float getMinECMSpeedRegardedAsMotion()
	{
		return mMinECMSpeedRegardedAsMotion;
	}
	
	private void setMinECMSpeedRegardedAsMotion(float minECMSpeedRegardedAsMotion)
	{
		mMinECMSpeedRegardedAsMotion = minECMSpeedRegardedAsMotion;
	}
	
	public boolean getAutoDutyStatusChangeRegardGPS()
	{
		return mAutoDutyStatusChangeRegardGPS;
	}
	
	private void setAutoDutyStatusChangeRegardGPS(boolean autoDutyStatusChangeRegardGPS )
	{
		mAutoDutyStatusChangeRegardGPS = autoDutyStatusChangeRegardGPS;
	}

	public boolean getAutoDutyStatusChangeRegardECM()
	{
		return mAutoDutyStatusChangeRegardECM;
	}

	private void setAutoDutyStatusChangeRegardECM(boolean autoDutyStatusChangeRegardECM )
	{
		mAutoDutyStatusChangeRegardECM = autoDutyStatusChangeRegardECM;
	}	

	public int getRespondSyncRT()
	{
		return mRespondSyncRT;
	}

	private void setRespondSyncRT( int  respondSyncRT )
	{
		mRespondSyncRT = respondSyncRT;
	}
	
	public int getBtEnableTime()
	{
		return mBtEnableOffline;
	}

	private void setBtEnableTime( int btEnable )
	{
		mBtEnableOffline = btEnable;
	}	

	private void setEnableTLS(boolean enableTLS)
	{
		// Writes the flag under the essl keyword into the same private preferences file as the HOS
		// cache.
		SharedPreferences prefs = IgnitionApp.getContext().getSharedPreferences(SETTING_MODULE_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(KWD_ETLS, enableTLS);
		prefsEditor.apply();

		// Runs after apply(), whose in-memory update is immediate, so anything reading essl during
		// this rebuild sees the new value. The hostname comes from MobileCollectorURLUtils at call
		// time.
		HttpRequest.buildMobileCollectorURL(MobileCollectorURLUtils.getInstance().getHostname());
	}

	public boolean isEnableTLS()
	{
		// Returns the constant, not the value stored in preferences.
		return DFT_ENABLE_TLS;
	}

	public String getNetworkErrorDelays() {
		return mNetworkErrorDelays;
	}

	private void setNetworkErrorDelays(String networkErrorDelays) {
		mNetworkErrorDelays = networkErrorDelays;
	}
	
	public int getDisassociatedObcConnectionInterval() {
		return mDisassociatedObcConnectionInterval;
	}

	private void setDisassociatedObcConnectionInterval(int disassociatedObcConnectionInterval) {
		mDisassociatedObcConnectionInterval = disassociatedObcConnectionInterval;
	}

	public int getStdOffset() {
		return mStdOffset;
	}

	private void setStdOffset(int stdOffset) {
		// Stored only. DTUtils picks it up only when initialize calls setTimeOffsets after
		// parsing.
		mStdOffset = stdOffset;
	}

	public DTDateTime getStartOfDst() {
		return mStartOfDst;
	}

	private void setStartOfDst(DTDateTime startOfDst) {
		mStartOfDst = startOfDst;
	}

	public int getDstOffset() {
		return mDstOffset;
	}

	private void setDstOffset(int dstOffset) {
		mDstOffset = dstOffset;
	}

	public DTDateTime getEndOfDst() {
		return mEndOfDst;
	}

	private void setEndOfDst(DTDateTime endOfDst) {
		mEndOfDst = endOfDst;
	}

	public boolean isFixedDisplay() {
		return mFixedDisplay;
	}

	private void setFixedDisplay(boolean fixedDisplay) {
		mFixedDisplay = fixedDisplay;
	}
	
	public boolean isEnableDepotTimeDisplay() {
		return mEnableDepotTimeDisplay;
	}

	private void setEnableDepotTimeDisplay(boolean enableDepotTimeDisplay) {
		mEnableDepotTimeDisplay = enableDepotTimeDisplay;
	}

	public String getDepotTimeDisplayPortraitFormat() {
		return mDepotTimeDisplayPortraitFormat;
	}

	private void setDepotTimeDisplayPortraitFormat(String depotTimeDisplayPortraitFormat) {
		// the format uses dddd and ddd for long and short day names; convert them to the
		// EEEE and EEE patterns used on Android
		mDepotTimeDisplayPortraitFormatOrig = depotTimeDisplayPortraitFormat;
		String androidFormat = StringUtils.replace(depotTimeDisplayPortraitFormat, "dddd", "EEEE"); // long format for day name
		androidFormat = StringUtils.replace(androidFormat, "ddd", "EEE"); // short format for day name

		// Worked example with the default: "dddd, MMM dd, yyyy    HH:mm" becomes "EEEE, MMM dd,
		// yyyy    HH:mm". The ddd pass then finds nothing, because only dd remains.
		mDepotTimeDisplayPortraitFormat = androidFormat;
	}

	public String getDepotTimeDisplayLandscapeFormat() {
		return mDepotTimeDisplayLandscapeFormat;
	}

	private void setDepotTimeDisplayLandscapeFormat(String depotTimeDisplayLandscapeFormat) {
		// the format uses dddd and ddd for long and short day names; convert them to the
		// EEEE and EEE patterns used on Android
		mDepotTimeDisplayLandscapeFormatOrig = depotTimeDisplayLandscapeFormat;
		String androidFormat = StringUtils.replace(depotTimeDisplayLandscapeFormat, "dddd", "EEEE"); // long format for day name
		// Order matters: replacing ddd first would turn dddd into EEEd, so the four-letter pass
		// must run first, as in the portrait setter.
		androidFormat = StringUtils.replace(androidFormat, "ddd", "EEE"); // short format for day name

		mDepotTimeDisplayLandscapeFormat = androidFormat;
	}

	public boolean isGpsMotionDetectionEnabled() {
		return mGpsMotionDetection;
	}
	
	public void setGpsMotionDetection(boolean enabled) {
		mGpsMotionDetection = enabled;
	}
	
	public boolean isForceMobileUpdateEnabled() {
		return mForceMobileUpdate;
	}
	
	private void setForceMobileUpdate(boolean forceMobileUpdate) {
		mForceMobileUpdate = forceMobileUpdate;
	}
	
	public boolean isDisplayShippingInfoEnabled() {
		return mDisplayEnterShippingInfo;
	}
	
	public void setDisplayShippingInfoEnabled(boolean displayEnterShippingInfo) {
		mDisplayEnterShippingInfo = displayEnterShippingInfo;
	}

	public String getUnityGuid() {
		return mUnityGuid;
	}
	private void setUnityGuid(String unityGuid) {
		mUnityGuid = unityGuid;
	}

	public int getTimeForceLogout() {
		return mTimeForceLogout;
	}
	
	public void setTimeForceLogout(int timeForceLogout) {
		mTimeForceLogout = timeForceLogout;
	}

	public static void setDftLogUploadUrl(String logUpUrl) {
		// Affects only later setDefaults or initialize calls; an mLogUploadURL that is already set
		// keeps its value.
		dftLogUploadUrl = logUpUrl;
	}

	public String getLogUploadURL() {
		return mLogUploadURL;
	}

	public void setLogUploadURL(String mLogUploadURL) {
		this.mLogUploadURL = mLogUploadURL;
	}

	public int getLogUploadPort() {
		return mLogUploadPort;
	}

	public void setLogUploadPort(int mLogUploadPort) {
		this.mLogUploadPort = mLogUploadPort;
	}

	public String getLogUploadUserName() {
		return mLogUploadUserName;
	}

	public void setLogUploadUserName(String mLogUploadUserName) {
		this.mLogUploadUserName = mLogUploadUserName;
	}

	public int getLogUploadRetryCount() {
		return mLogUploadRetryCount;
	}

	public void setLogUploadRetryCount(int mLogUploadRetryCount) {
		this.mLogUploadRetryCount = mLogUploadRetryCount;
	}

	public int getLogUploadRetryInterval() {
		return mLogUploadRetryInterval;
	}

	public void setLogUploadRetryInterval(int mLogUploadRetryInterval) {
		this.mLogUploadRetryInterval = mLogUploadRetryInterval;
	}

	public int getLogServerConnectionRetryInterval() {
		return mLogServerConnectionRetryInterval;
	}

	public void setLogServerConnectionRetryInterval(int logServerConnectionRetryInterval) {
		this.mLogServerConnectionRetryInterval = logServerConnectionRetryInterval;
	}

	public int getLogServerConnectionRetryCount() {
		return mLogServerConnectionRetryCount;
	}

	public void setLogServerConnectionRetryCount(int logServerConnectionRetryCount) {
		this.mLogServerConnectionRetryCount = logServerConnectionRetryCount;
	}
	
	public boolean isMobileLogArchiveEnabled() {
		return mMobileLogArchiveEnabled;
	}

	public void setMobileLogArchiveEnabled(boolean mobileLogArchiveEnabled) {
		this.mMobileLogArchiveEnabled = mobileLogArchiveEnabled;
	}

	public @MobileLogExporterTrigger int getMobileLogExporterTrigger() {
		return mMobileLogExporterTrigger;
	}

	public void setMobileLogExporterTrigger(@MobileLogExporterTrigger int logExporterTrigger) {
		// Accepts any int; the annotation is a compile-time hint only.
		this.mMobileLogExporterTrigger = logExporterTrigger;
	}

	public int getMobileLogArchiveFileStorageLimit() {
		return mMobileLogArchiveFileStorageLimit;
	}

	public void setMobileLogArchiveFileStorageLimit(int mobileLogArchiveFileStorageLimit) {
		// Falls back to 250 via mlafsl in initialize; stored as given.
		this.mMobileLogArchiveFileStorageLimit = mobileLogArchiveFileStorageLimit;
	}

	public int getMobileLogArchiveFileRetentionPeriod() {
		return mMobileLogArchiveFileRetentionPeriod;
	}

	public void setMobileLogArchiveFileRetentionPeriod(int mobileLogArchiveFileRetentionPeriod) {
		// Falls back to 30 via mlafrp in initialize; stored as given.
		this.mMobileLogArchiveFileRetentionPeriod = mobileLogArchiveFileRetentionPeriod;
	}

	public String getMobileLogFTPKey() {
		return mMobileLogFTPKey;
	}

	public void setMobileLogFTPKey(String mobileLogFTPKey) {
		// Stored as given, with an empty default from setDefaults and mlftptk.
		this.mMobileLogFTPKey = mobileLogFTPKey;
	}

	public int getLoginRetries() {
		return mLoginRetries;
	}

	public void setLoginRetries(int loginRetries) {
		// Filled from the loginr keyword in initialize and written back under it by toInitString.
		this.mLoginRetries = loginRetries;
	}

	public int getLoginRetryDelay() {
		return mLoginRetryDelay;
	}

	public void setLoginRetryDelay(int retryDelay) {
		// Filled from the logind keyword with a fallback of 60 and written back under it by
		// toInitString.
		this.mLoginRetryDelay = retryDelay;
	}
}
