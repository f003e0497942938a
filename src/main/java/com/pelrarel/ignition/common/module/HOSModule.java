/*
 * Holds the hours-of-service settings for one module and moves them between three forms: built-in
 * defaults from setDefaults, a host configuration string read by initialize and written back by
 * toInitString, and labelled entries from getDiagStrings. The constructor and initialize both run
 * setDefaults first, so any key initialize does not find falls back to a default. The static
 * setters for the ETS, yard-move geofence and multi-authority defaults must run before that reset
 * for their values to be copied in. Rule ids are shifted down by one from host numbering on the
 * way in and back up on the way out. Enabled rules, rule history and ELD registrations are parsed
 * into fields that the rule and registration lookups later search, with built-in registration
 * identifiers used when nothing matches.
 */
package com.pelrarel.ignition.common.module;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.module.model.EldRegistration;
import com.pelrarel.ignition.common.module.model.RuleHistory;
import com.pelrarel.ignition.session.model.RuleHistoryJsonAdapter;
import com.pelrarel.ignition.util.CommentInputMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IModuleConfig, which gives the config manager four entry points: reset (setDefaults),
 * load (initialize), save (toInitString) and list (getDiagStrings). Most other members are a
 * getter and a mostly private setter over one field. A few derive or gate their result instead of
 * returning the field, such as isCarrierChangeEnabled, getPlmActivationTime, getUvaRejectionTime
 * and the registration lookups.
 */
public class HOSModule implements IModuleConfig {
    /**
     * Left non-final so setDefaultYmgfDefault can change it. setDefaults and initialize read it
     * each time they run, so a change reaches an existing instance only on its next setDefaults or
     * initialize call.
     */
    private static boolean DEFAULT_YMGF_ENABLED = false;
    /**
     * Assigned the simple class name in the static block at the end of the class and used as the
     * tag for every log call here.
     */
    private static final String LOG_TAG;

    public static final int NO_TIME_ADJUSTMENT = 0;

    /**
     * Matches the literal -1 that getDefaultHOSRule and getHistoricRule return when no rule
     * applies.
     */
    public static final int INVALID_RULE_ID = -1;

    public static final float DISTANCE_TO_CHECK = 0.0568F;

    /**
     * Filled only by setRuleHistory, which clears it first, and searched by getHistoricRule. Its
     * rule ids are already shifted to internal numbering, one less than the host sent.
     */
    private List<RuleHistory> mRuleHistory = new ArrayList<>();

    // Shipping Information Modes
    public static final int SIMM_NONE = 0;              // Shipping information is not collected
    public static final int SIMM_MANIFEST = 1;          // Shipping information via single Free form entry
    public static final int SIMM_ROUTE_NUM = 2;         // Shipping information via single Free form entry AND route # field
    public static final int SIMM_SHIPPING_COMMODITY = 4;// Simple shipping fields, commodity #

    // Shipping Trip Open/Close modes
    public static final int SHOS_FLAG_LOGIN = 0x01;
    /**
     * The trip flags are separate bits (1, 2, 4), so they can be combined. For example, login
     * together with midnight is 0x05, and each flag is tested with a bitwise AND.
     */
    public static final int SHOS_FLAG_LOGOUT = 0x02;
    public static final int SHOS_FLAG_MIDNIGHT = 0x04;

    public static final int COID_FLAG_NONE = 0;
    public static final int COID_FLAG_PRE = 1;
    public static final int COID_FLAG_POST = 2;

    public static final int INMM_ONE_ITEM = 0;
    public static final int INMM_SPLIT_NEAR = 1;
    public static final int INMM_SPLIT_FAR = 2;
    public static final int INMM_SPLIT_FAR_REVERSE = 3;

    // Notify of time adjustment directions (Bitwise)
    public static final int BACKWARD_ONLY  = 0x01;
    public static final int FORWARD_ONLY   = 0x02;
    /**
     * 0x01 | 0x02 gives 0x03, the same value 3 that getManualAdjustmentDSChange documents as
     * Backward & Forward. A mode can therefore be tested with (mode & BACKWARD_ONLY) != 0 or (mode
     * & FORWARD_ONLY) != 0.
     */
    public static final int BACKWARD_AND_FORWARD = (BACKWARD_ONLY | FORWARD_ONLY);

    // ELD host mode options
    private static final int DFT_ELD_HOST_MODE = 3;
    private static final String HOST_MODE_AOBRD = "AOBRD";
    private static final String HOST_MODE_ELD = "ELD";
    private static final String HOST_MODE_MIXED = "MIXED";
    /**
     * Only ever holds 1, 2 or 3: setDefaults stores 3, and setHostMode maps the two known names to
     * 1 and 2 and every other string to 3.
     */
    private int mHostMode;

    // Clock countdown styles
    public static final String ES_CLOCK_COUNTDOWN_STYLE = "ES";
    public static final String XRS_CLOCK_COUNTDOWN_STYLE = "XRS";
    public static final String DFT_CLOCK_COUNTDOWN_STYLE = XRS_CLOCK_COUNTDOWN_STYLE;

    // Negative timers
    private static final boolean DFT_NEGATIVE_HOS_TIMERS = false;

    // AVL configuration
    public static final int DFT_AVL_USEABLE_LIFESPAN = 120; // in days

    private static final int DEFAULT_BIG_DAY_EXTENSION_LIMIT = 360;

    /**
     * The query delay, interval and timeout defaults (30, 10 and 90) appear in getDiagStrings
     * under labels marked in seconds.
     */
    private static final int DFT_ETS_QDEL = 30;
    private static final int DFT_ETS_QINT = 10;
    private static final int DFT_ETS_QTMO = 90;
    private static final int DFT_ETS_MAXCR = 3;
    public static final int DFT_ETS_CONNTO = 20;
    public static final int DFT_ETS_READTO = 60;

    /**
     * The ETS default strings stay null until setETSDefaults runs. setDefaults copies them and
     * initialize passes them as fallbacks, so setETSDefaults has to run before an instance is
     * created or initialized for the values to be picked up.
     */
    private static String defaultEtsPostUrl;
    private static String defaultEtsStatusUrl;
    private static String defaultEtsHealthUrl;
    private static String defaultEtsParams;
    private static String defaultEtsSource;

    public static final int DFT_OPERATING_ZONE = 0;

    private static final boolean DFT_PYMGF = false;
    private static final boolean DFT_RYMGF = false;

    /**
     * 8*60 gives 480. getUvaRejectionTime returns the stored value unless the hidden diagnostics
     * screen supplies a non-zero override.
     */
    public static final int DFT_UVA_REJECTION_TIME = 8*60;

    // XRS Standalone ELD id, registration id and cert id values
    public static final String DEFAULT_XRS_STANDALONE_ELD_ID = "XRSAN1";
    public static final String DFT_XRS_STANDALONE_ELD_REGISTRATION_ID = "7SG3";
    public static final String DFT_XRS_STANDALONE_CERTIFICATION_ID = "1F31";

    /**
     * Non-final and false until setDefaultMultiAuthorityEnabled runs. It is read both as the
     * default that setDefaults copies and as a live gate in isMultiAuthorityEnabled and
     * isCarrierChangeEnabled. While it is false, both of those return false whatever the instance
     * flags hold.
     */
    private static boolean DFT_MULTI_AUTHORITY_ENABLED;

    /**
     * The value 2 is used both as a host code and as a stored comment count, so it means different
     * things on either side of setManualDutyStatusChangeNumberOfCommentsEnabled.
     */
    private static final int DS_CHANGE_TWO_COMMENTS = 2;

    // Miles Ahead integration ELD definition.
    //Realtime ELD identifier with Miles Ahead.
    public static final String DEFAULT_MILES_AHEAD_ELD_ID = "AMG002";
    //Miles Ahead secure ELD registration identifier.
    public static final String DFT_MILES_AHEAD_ELD_REGISTRATION_ID = "V7S9";
    //Miles Ahead secure ELD certification identifier.
    public static final String DFT_MILES_AHEAD_CERTIFICATION_ID = "1F34";

    private static final String DEFAULT_ELD_APP_TYPE = "xrs";

    /**
     * Compared case-insensitively against each registration's app type in the private
     * getEldRegistration. getEldRegistrationAppType picks between the two values.
     */
    private static final String ELD_APP_TYPE_DRIVE = "drive";
    private static final String ELD_APP_TYPE_XRS = "xrs";

    /**
     * Running setDefaults here means every assigned field holds a default before initialize is
     * called.
     */
    public HOSModule() {
        setDefaults();
    }

    /**
     * Resets the configured fields from the static defaults, taking copies of the current static
     * ETS, yard-move geofence and multi-authority defaults. Fields it does not assign keep
     * whatever they held before, or the Java default on a fresh instance. These include the rule
     * history, ELD registration list, ETS retry and timeout values, the yard-move geofence prompt
     * and restriction flags, the On and Drive change thresholds and the time reference source.
     */
    @Override
    public void setDefaults() {
        // The empty check matters because "".split(",") returns a one-element array holding "",
        // which getEnabledRulesInt would fail to parse. An empty default therefore yields zero
        // enabled rules.
        mEnabledRules = DFT_HOS_ENABLES_RULES.isEmpty() ? new String[0] : DFT_HOS_ENABLES_RULES.split(",");
        mPreRuleID = DFT_HOS_RULE_ID;
        mAutoDSChangeTimeON = DFT_AUTO_CHG_ON_TIME;
        mAutoDSChangeTimeDR = DFT_AUTO_CHG_DR_TIME;
        mAutoDSDriveMinSpeed = DFT_AUTO_DRIVING_ADSR;
        mPromptOnDutyOnLogin = DFT_SET_ON_DUTY_AFTER_LOGIN;
        mPromptOffDutyOnLogout = DFT_SET_OFF_DUTY_AFTER_LOGOUT;
        mEnableChangeRule = DFT_ENABLE_CHANGE_RULE;
        mAllowCoDriver = DFT_ALLOW_CO_DRIVER;
        mAllowCoDriverWhileMotion = DFT_ALLOW_CO_DRIVER_WHILE_MOTION;
        mSpeedDToON = DFT_SPEED_DR_TO_ON;
        mManualAdjustmentDSChange = DFT_MANUAL_ADJUSTMENT_TIME;
        mAutoDSChangeProtectionSecs = DFT_DS_PROTECT_SECS;
        mAutoDSDriveSpeedThreshold = DFT_AUTO_DRIVING_ADST;
        mOrgFleetName = "";
        mOrgAddress = "";
        mOrgCity = "";
        mOrgState = "";
        mOrgZipCode = "";
        mDotNumber = "";
        mCarrierName = "";
        mCarrierAddress = "";
        mCombineFleetAddress = "";
        mAutoBigResetSelection = DFT_AUTO_BIG_RESET_SELECTION;
        mFirstNotificationWindow = DFT_FIRST_NOTIFICATION_WINDOW; //default first warning time is 60
        mSecondNotificationWindow = DFT_SECOND_NOTIFICATION_WINDOW; //default second warning time is 30
        mSHRadiusNotifyDistance = DFT_SH_RADIUS_NOTIFY_DISTANCE; // this is in miles
        mRadiusNotifyDistance = DFT_RADIUS_NOTIFY_DISTANCE;
        mBigDayExtensionLimit = DEFAULT_BIG_DAY_EXTENSION_LIMIT;
        mShortHaulEnabled = DFT_SHORT_HAUL_ENABLED;
        mAutoSelectShortHaul = DFT_AUTO_SELECT_SHORTHAUL;
        mShortHaulStartLocation = DFT_SHORTHAUL_START_LOCATION;
        mShortHaulStartLatitude = DFT_SHORTHAUL_START_LATITUDE;
        mShortHaulStartLongitude = DFT_SHORTHAUL_START_LONGITUDE;
        mPromptShortHaulWhenOnDuty = DFT_SHORT_HAUL_PROMPT_ON_DUTY;
        mBtRecoveryTime = DFT_BT_RECOVERY_TIME;
        mPlmActivationTime = DFT_PLM_ACTIVATION_TIME;
        mDisconnectedWarningFrequency = DFT_DISCONNECTED_WARNING_FREQUENCY;
        mMultiAuthorityEnabled = DFT_MULTI_AUTHORITY_ENABLED;
        // Assigned directly, so mCarrierChangeEnabledLiveData is not posted here and keeps its
        // last value. Observers are only updated through setCarrierChangeEnabled.
        mCarrierChangeEnabled = DFT_CARRIER_CHANGE_ENABLED;
        mEldTimeToLive = DFT_ELD_TIME_TO_LIVE;
        mAvlUseableLifespan = DFT_AVL_USEABLE_LIFESPAN; // days
        mPowerMonitoringDistance = DFT_ELD_POWER_MONITORING_DISTANCE;
        mDataRecordingMonitoringAvailableMemoryPercentage = DFT_ELD_DATA_RECORDING_MONITORING_AVAILABLE_MEMORY_PERCENTAGE;
        mDataRecordingAvailableMemoryMalfunctionDuration = DFT_ELD_DATA_RECORDING_AVAILABLE_MEMORY_MALFUNCTION_DURATION;
        mMobileReferenceUnit = DFT_MOBILE_REFERENCE_UNIT;
        mAllowAobrdLogEdit = DFT_ALLOW_AOBRD_LOG_EDIT;
        mTimingComplianceMonitoringInterval = DFT_ELD_TIMING_COMPLIANCE_MONITORING_INTERVAL;
        mHostMode = DFT_ELD_HOST_MODE;
        mDataRecordingMonitoringAvailableStorage = DFT_ELD_DATA_RECORDING_MONITORING_AVAILABLE_STORAGE;

        mEtsQueryDelay = DFT_ETS_QDEL;
        mEtsQueryInterval  = DFT_ETS_QINT;
        mEtsQueryTimeout = DFT_ETS_QTMO;
        // These copies are null when setETSDefaults has not run yet.
        mEtsPostUrl = defaultEtsPostUrl;
        mEtsStatusUrl = defaultEtsStatusUrl;
        mEtsHealthUrl = defaultEtsHealthUrl;
        mEtsParams = defaultEtsParams;
        mEtsSrc = defaultEtsSource;

        mMotionWarningTime = DFT_MOTION_WARNING_TIME;

        mClockCountdownStyle = DFT_CLOCK_COUNTDOWN_STYLE;
        mLogEditorCommentInputMethod = DFT_LOG_EDITOR_COMMENT_IM;
        mManualDutyStatusChangeCommentInputMethod = DFT_MANUAL_DS_CHANGE_COMMENT_IM;
        mRemarkInputMethod = DFT_REMARK_IM;
        mShippingInfoType = DFT_SHIPPING_INFO_TYPE;
        mNegativeHosTimersEnabled = DFT_NEGATIVE_HOS_TIMERS;
        mManualDutyStatusChangeBothCommentsEnabled = false;
        // Passing 2 runs it through the host-code mapping, so the stored count becomes 0, not 2,
        // and areManualDutyStatusChangeBothCommentsEnabled then returns false.
        setManualDutyStatusChangeNumberOfCommentsEnabled(DS_CHANGE_TWO_COMMENTS);
        mEtsDestinationType = DFT_DESTINATION_TYPE;
        mTimeWindowForPastEventsForEmailLogRequest = DFT_TIME_WINDOW_FOR_PAST_EVENTS_LIST_FOR_EMAIL_LOG_REQUEST;

        mOperatingZoneFromHost = DFT_OPERATING_ZONE;
        mDefaultHosCanRule = DFT_CAN_RULE;
        mDefaultHosUsRule = DFT_US_RULE;

        mDrivingEventsExtraProcessingTime = DFT_DRIVING_EVENTS_EXTRA_PROCESSING_TIME;

        // Reads the static default as it is now, so the value set by the most recent
        // setDefaultYmgfDefault call applies.
        setYmgfEnabled(DEFAULT_YMGF_ENABLED);

        mUvaRejectionTime = DFT_UVA_REJECTION_TIME;

    }

    /**
     * Resets through setDefaults and then, only when content is non-empty, reads each key with
     * StringUtils.getParseValue, passing the key and a fallback of the field's type. Empty content
     * therefore leaves the module at defaults. Setters then apply their own rules: negative On or
     * Drive thresholds and a negative PLM time are ignored, and the host mode and comment settings
     * are converted. The whole content string is logged at debug level.
     */
    @Override
    public void initialize(String content) {
        setDefaults();

        if (!StringUtils.isEmpty(content)) {
            Logger.get().d(LOG_TAG, content);
            setPromptOnDutyOnLogin( StringUtils.getParseValue(content, KWD_ONLI, DFT_SET_ON_DUTY_AFTER_LOGIN));
            setPromptOffDutyOnLogout( StringUtils.getParseValue(content, KWD_CDO_OFLO, DFT_SET_OFF_DUTY_AFTER_LOGOUT));
            setEnableChangeRule( StringUtils.getParseValue(content, KWD_CRUL, DFT_ENABLE_CHANGE_RULE));
            setEnabledRulesID( StringUtils.getParseValue(content, KWD_ENABLED_RULES_ID, DFT_HOS_ENABLES_RULES));
            setPreHOSRuleID( StringUtils.getParseValue(content, KWD_PREVIOUS_HOS_RULE_ID, DFT_HOS_RULE_ID));
            setAllowCoDriver( StringUtils.getParseValue(content, KWD_ACOD, DFT_ALLOW_CO_DRIVER));
            setAllowCoDriverWhileMotion(StringUtils.getParseValue(content, KWD_ACVM, DFT_ALLOW_CO_DRIVER_WHILE_MOTION));
            setManualAdjustmentDSChange( StringUtils.getParseValue(content, KWD_AMDC, DFT_MANUAL_ADJUSTMENT_TIME));
            setAutoDSChangeProtectionSecs( StringUtils.getParseValue(content, KWD_DSPR, DFT_DS_PROTECT_SECS));
            setAutoDSChangeThresholdON(StringUtils.getParseValue(content, KWD_ADOT, DFT_AUTO_CHG_ON_THRESHOLD));
            setAutoDSChangeThresholdDR( StringUtils.getParseValue(content, KWD_ADDT, DFT_AUTO_CHG_DR_THRESHOLD));
            setAutoDSDriveSpeedThreshold( StringUtils.getParseValue(content, KWD_ADST, DFT_AUTO_DRIVING_ADST));
            setPromptYardMoveInGeofence(StringUtils.getParseValue(content, KWD_PYMGF, DFT_PYMGF));
            setRestrictYardMoveToGeofence(StringUtils.getParseValue(content, KWD_RYMGF, DFT_RYMGF));
            setYmToDriveAfterPowerDownSpeedThreshold(StringUtils.getParseValue(content, KWD_Y2DPD, DFT_Y2DPD_SPEED_THRESHOLD));
            setOrganizationFleetName(StringUtils.getParseValue(content, KWD_HFTN, ""));
            setOrganizationAddress(StringUtils.getParseValue(content, KWD_HADR, ""));
            setOrganizationCity(StringUtils.getParseValue(content, KWD_CITY, ""));
            setOrganizationState(StringUtils.getParseValue(content, KWD_STAT, ""));
            setOrganizationZipCode(StringUtils.getParseValue(content, KWD_ZCOD, ""));
            setDotNumber(StringUtils.getParseValue(content, KWD_DOTN, ""));
            setCombineFleetAddress(StringUtils.getParseValue(content, KWD_COMBINE_ADDR, ""));
            setCarrierName(StringUtils.getParseValue(content, KWD_CNAME, ""));
            setCarrierAddress(StringUtils.getParseValue(content, KWD_CADDR, ""));
            // This call must come before setCarrierChangeEnabled, because that setter consults
            // isMultiAuthorityEnabled. In the other order, carrier change would be judged against
            // the value setDefaults left.
            setMultiAuthorityEnabled(StringUtils.getParseValue(content, KWD_MLTATH, DFT_MULTI_AUTHORITY_ENABLED));
            setCarrierChangeEnabled(StringUtils.getParseValue(content, KWD_CARRIER_CHANGE, DFT_CARRIER_CHANGE_ENABLED));
            setAutoBigResetSelection(StringUtils.getParseValue(content, KWD_AUBR, DFT_AUTO_BIG_RESET_SELECTION));
            setBigDayExtensionLimit(StringUtils.getParseValue(content, KWD_BGLT, DEFAULT_BIG_DAY_EXTENSION_LIMIT));
            setFirstNotificationWindow(StringUtils.getParseValue(content, KWD_FSWN, DFT_FIRST_NOTIFICATION_WINDOW));
            setSecondNotificationWindow(StringUtils.getParseValue(content, KWD_SDWN, DFT_SECOND_NOTIFICATION_WINDOW));
            setSHRadiusNotifyDistance(StringUtils.getParseValue(content, KWD_RDND, DFT_SH_RADIUS_NOTIFY_DISTANCE));
            setRadiusNotifyDistance(StringUtils.getParseValue(content, KWD_CRND, DFT_RADIUS_NOTIFY_DISTANCE));
            setShortHaulEnabled(StringUtils.getParseValue(content, KWD_SHEN, DFT_SHORT_HAUL_ENABLED));
            setAutoSelectShortHaul(StringUtils.getParseValue(content, KWD_AUSH, DFT_AUTO_SELECT_SHORTHAUL));
            setShortHaulStartLocation(StringUtils.getParseValue(content, KWD_SHLOC, DFT_SHORTHAUL_START_LOCATION));
            setShortHaulStartLatitude(StringUtils.getParseValue(content, KWD_SHLAT, DFT_SHORTHAUL_START_LATITUDE));
            setShortHaulStartLongitude(StringUtils.getParseValue(content, KWD_SHLON, DFT_SHORTHAUL_START_LONGITUDE));
            setShortHaulPromptOnDuty(StringUtils.getParseValue(content, KWD_PSHOD, DFT_SHORT_HAUL_PROMPT_ON_DUTY));
            setBtRecoveryTime(StringUtils.getParseValue(content, KWD_BTRT, DFT_BT_RECOVERY_TIME));
            setPlmActivationTime(StringUtils.getParseValue(content, KWD_PLMAT, DFT_PLM_ACTIVATION_TIME));
            setDisconnectedWarningFrequency(StringUtils.getParseValue(content, KWD_DVWF, DFT_DISCONNECTED_WARNING_FREQUENCY));
            setEldTimeToLive(StringUtils.getParseValue(content, KWD_ELD_TIME_TO_LIVE, DFT_ELD_TIME_TO_LIVE));
            setEldPowerComplianceMonitoringDistance(StringUtils.getParseValue(content, KWD_ELD_POWER_MONITORING_DISTANCE, DFT_ELD_POWER_MONITORING_DISTANCE));
            setEldDataRecordingComplianceMonitoringAvailableMemoryPercentage(StringUtils.getParseValue(content, KWD_ELD_DATA_RECORDING_MONITORING_AVAILABLE_MEMORY_PERCENTAGE, DFT_ELD_DATA_RECORDING_MONITORING_AVAILABLE_MEMORY_PERCENTAGE));
            setEldDataRecordingMemoryMalfunctionDuration(StringUtils.getParseValue(content, KWD_ELD_DATA_RECORDING_AVAILABLE_MEMORY_MALFUNCTION_DURATION, DFT_ELD_DATA_RECORDING_AVAILABLE_MEMORY_MALFUNCTION_DURATION));
            setMobileReferenceUnit(StringUtils.getParseValue(content, KWD_MOBILE_REFERENCE_UNIT, DFT_MOBILE_REFERENCE_UNIT));
            setAllowAobrdLogEdit(StringUtils.getParseValue(content, KWD_ALLOW_AOBRD_LOG_EDIT, DFT_ALLOW_AOBRD_LOG_EDIT));
            setEldTimingComplianceMonitoringInterval(StringUtils.getParseValue(content, KWD_ELD_TIMING_COMPLIANCE_MONITORING_INTERVAL, DFT_ELD_TIMING_COMPLIANCE_MONITORING_INTERVAL));
            // setHostMode upper-cases the value, so "eld" becomes 2, "aobrd" becomes 1, and a
            // missing key, which falls back to "MIXED", becomes 3.
            setHostMode(StringUtils.getParseValue(content, KWD_HOST_ELD_MODE, HOST_MODE_MIXED));
            setEldDataRecordingComplianceMonitoringAvailableStorage(StringUtils.getParseValue(content, KWD_ELD_DATA_RECORDING_MONITORING_AVAILABLE_STORAGE, DFT_ELD_DATA_RECORDING_MONITORING_AVAILABLE_STORAGE));
            setTimeReferenceSource(StringUtils.getParseValue(content, KWD_TIME_REFERENCE_SOURCE, DFT_TIME_REFERENCE_SOURCE));
            // An absent key passes "", on which setEldRegistration returns at once. Registrations
            // parsed by an earlier initialize call therefore survive a later one without this key.
            setEldRegistration(StringUtils.getParseValue(content, KWD_ELD_REG, ""));
            // An absent key passes "" to setRuleHistory, which clears the history list before
            // trying to parse.
            setRuleHistory(StringUtils.getParseValue(content, KWD_RULE_HISTORY, ""));
            setEtsPostUrl(StringUtils.getParseValue(content, KWD_ETS_POST_URL, defaultEtsPostUrl));
            setEtsStatusUrl(StringUtils.getParseValue(content, KWD_ETS_STATUS_URL, defaultEtsStatusUrl));
            setEtsHealthUrl(StringUtils.getParseValue(content, KWD_ETS_HEALTH_URL, defaultEtsHealthUrl));
            setEtsQueryDelay(StringUtils.getParseValue(content, KWD_ETS_QDEL, DFT_ETS_QDEL));
            setEtsQueryInterval(StringUtils.getParseValue(content, KWD_ETS_QINT, DFT_ETS_QINT));
            setEtsQueryTimeout(StringUtils.getParseValue(content, KWD_ETS_QTMO, DFT_ETS_QTMO));
            setEtsParams(StringUtils.getParseValue(content, KWD_ETS_PARAMS, defaultEtsParams));
            setEtsSrc(StringUtils.getParseValue(content, KWD_ETS_SRC, defaultEtsSource));
            setEtsMaxConnectionRetries( StringUtils.getParseValue(content, KWD_ETS_MAXCR, DFT_ETS_MAXCR));
            setEtsConnectionTimeout( StringUtils.getParseValue(content, KWD_ETS_CONNTO, DFT_ETS_CONNTO));
            setEtsReadTimeout( StringUtils.getParseValue(content, KWD_ETS_READTO, DFT_ETS_READTO));
            setMotionWarningTime(StringUtils.getParseValue(content, KWD_MOTION_WARNING_TIME, DFT_MOTION_WARNING_TIME));
            setBigDayRequiredDutyTours(StringUtils.getParseValue(content, KWD_BIG_DAY_REQUIRED_DUTY_TOURS, DFT_BIG_DAY_REQUIRED_DUTY_TOURS));
            // The comment input methods travel as enum ordinals, so the default enum is turned
            // into its ordinal here. toInputMethod maps the parsed int back to an enum.
            setLogEditorCommentInputMethod(StringUtils.getParseValue(content, KWD_LOG_EDITOR_COMMENT_IM, DFT_LOG_EDITOR_COMMENT_IM.ordinal()));
            setManualDutyStatusChangeCommentInputMethod(StringUtils.getParseValue(content, KWD_MANUAL_DS_CHANGE_COMMENT_IM, DFT_MANUAL_DS_CHANGE_COMMENT_IM.ordinal()));
            setRemarkInputMethod(StringUtils.getParseValue(content, KWD_REMARK_IM, DFT_REMARK_IM.ordinal()));
            setShippingInfoType(StringUtils.getParseValue(content, KWD_SHIPPING_INFO_TYPE, DFT_SHIPPING_INFO_TYPE));
            setNegativeHosTimersEnabled(StringUtils.getParseValue(content, KWD_ENABLED_NEGATIVE_HOS_TIMERS, DFT_NEGATIVE_HOS_TIMERS));
            // The fallback 2 is a host code, which the setter stores as 0 comments; a host value
            // of 1 would store 2.
            setManualDutyStatusChangeNumberOfCommentsEnabled(StringUtils.getParseValue(content, KWD_MANUAL_DS_CHANGE_NUMBER_OF_COMMENTS_IM, DS_CHANGE_TWO_COMMENTS));
            setTimeWindowForPastEventsForEmailLogRequest(StringUtils.getParseValue(content, KWD_TIME_WINDOW_FOR_PAST_EVENTS_LIST_FOR_EMAIL_LOG_REQUEST, DFT_TIME_WINDOW_FOR_PAST_EVENTS_LIST_FOR_EMAIL_LOG_REQUEST));
            setForceLogout(StringUtils.getParseValue(content, KWD_CDO_OFLO, DFT_FORCE_LOGOUT));
            setEtsDestinationType(StringUtils.getParseValue(content, KWD_ETS_DESTINATION_TYPE, DFT_DESTINATION_TYPE));
            setOperatingZoneFromHost(StringUtils.getParseValue(content, KWD_OPERATING_ZONE, DFT_OPERATING_ZONE));
            // Example: a host value of 25 is stored as 24. A missing key falls back to
            // DFT_CAN_RULE (5) and is stored as 4, after the subtraction here.
            setDefaultHosCanRule(StringUtils.getParseValue(content, KWD_CAN_RULE, DFT_CAN_RULE) - 1); //the rule id starts with 1 from the host but internally starts with 0
            setDefaultHosUsRule(StringUtils.getParseValue(content, KWD_US_RULE, DFT_US_RULE) - 1);
            setClockCountdownStyle(StringUtils.getParseValue(content, KWD_CLOCK_COUNTDOWN_STYLE, DFT_CLOCK_COUNTDOWN_STYLE));
            setDrivingEventsExtraProcessingTime(StringUtils.getParseValue(content, KWD_DRIVING_EVENTS_EXTRA_PROCESSING_TIME, DFT_DRIVING_EVENTS_EXTRA_PROCESSING_TIME));
            setYmgfEnabled(StringUtils.getParseValue(content, KWD_ENABLE_YMGF, DEFAULT_YMGF_ENABLED));
            setUvaRejectionTime(StringUtils.getParseValue(content, KWD_UVA_REJECTION_TIME, DFT_UVA_REJECTION_TIME));
        }
    }

    private void setUvaRejectionTime(int uvaRejectionTime) {
        mUvaRejectionTime = uvaRejectionTime;
    }


    /**
     * Builds the string that initialize reads back: the "module=HOS" prefix and then one
     * appendParameter call per key. Where initialize converts a value, this method converts it
     * back to host form: rule ids get +1, the host mode is written as its name, input methods as
     * ordinals, and the comment count as its host code. Feeding the result to initialize therefore
     * restores those converted values.
     */
    @Override
    public String toInitString() {
        StringBuilder initSummary = new StringBuilder();
        // Identify the module first
        initSummary.append("module=HOS");

        // Enabled rules are written comma-joined; for example, the array ["3","25"] becomes
        // "3,25", which setEnabledRulesID splits back.
        StringUtils.appendParameter(initSummary, KWD_ENABLED_RULES_ID, getEnabledRulesStr());
        StringUtils.appendParameter(initSummary, KWD_PREVIOUS_HOS_RULE_ID, mPreRuleID);
        StringUtils.appendParameter(initSummary, KWD_ONLI, mPromptOnDutyOnLogin);
        StringUtils.appendParameter(initSummary, KWD_CDO_OFLO, mPromptOffDutyOnLogout);
        StringUtils.appendParameter(initSummary, KWD_CRUL, mEnableChangeRule);
        StringUtils.appendParameter(initSummary, KWD_ACOD, mAllowCoDriver);
        StringUtils.appendParameter(initSummary, KWD_ACVM, mAllowCoDriverWhileMotion);
        StringUtils.appendParameter(initSummary, KWD_AMDC, mManualAdjustmentDSChange);
        StringUtils.appendParameter(initSummary, KWD_DSPR, mAutoDSChangeProtectionSecs);
        StringUtils.appendParameter(initSummary, KWD_ADOT, mAutoDSChangeThresholdON);
        StringUtils.appendParameter(initSummary, KWD_ADDT, mAutoDSChangeThresholdDR);
        StringUtils.appendParameter(initSummary, KWD_ADST, mAutoDSDriveSpeedThreshold);
        StringUtils.appendParameter(initSummary, KWD_HFTN, mOrgFleetName);
        StringUtils.appendParameter(initSummary, KWD_HADR, mOrgAddress);
        StringUtils.appendParameter(initSummary, KWD_CITY, mOrgCity);
        StringUtils.appendParameter(initSummary, KWD_STAT, mOrgState);
        StringUtils.appendParameter(initSummary, KWD_ZCOD, mOrgZipCode);
        StringUtils.appendParameter(initSummary, KWD_DOTN, mDotNumber);
        StringUtils.appendParameter(initSummary, KWD_CNAME, mCarrierName);
        StringUtils.appendParameter(initSummary, KWD_CADDR, mCarrierAddress);
        StringUtils.appendParameter(initSummary, KWD_MLTATH, mMultiAuthorityEnabled);
        StringUtils.appendParameter(initSummary, KWD_CARRIER_CHANGE, mCarrierChangeEnabled);
        StringUtils.appendParameter(initSummary, KWD_COMBINE_ADDR, mCombineFleetAddress);
        StringUtils.appendParameter(initSummary, KWD_AUBR, mAutoBigResetSelection);
        StringUtils.appendParameter(initSummary, KWD_BGLT, mBigDayExtensionLimit);
        StringUtils.appendParameter(initSummary, KWD_FSWN, mFirstNotificationWindow);
        StringUtils.appendParameter(initSummary, KWD_SDWN, mSecondNotificationWindow);
        StringUtils.appendParameter(initSummary, KWD_RDND, mSHRadiusNotifyDistance);
        StringUtils.appendParameter(initSummary, KWD_CRND, mRadiusNotifyDistance);
        StringUtils.appendParameter(initSummary, KWD_SHEN , mShortHaulEnabled);
        StringUtils.appendParameter(initSummary, KWD_AUSH , mAutoSelectShortHaul);
        StringUtils.appendParameter(initSummary, KWD_SHLOC, mShortHaulStartLocation);
        StringUtils.appendParameter(initSummary, KWD_SHLAT, mShortHaulStartLatitude);
        StringUtils.appendParameter(initSummary, KWD_SHLON, mShortHaulStartLongitude);
        StringUtils.appendParameter(initSummary, KWD_BTRT, mBtRecoveryTime);
        StringUtils.appendParameter(initSummary, KWD_PLMAT, mPlmActivationTime);
        StringUtils.appendParameter(initSummary, KWD_DVWF, mDisconnectedWarningFrequency);
        StringUtils.appendParameter(initSummary, KWD_PSHOD, mPromptShortHaulWhenOnDuty);
        StringUtils.appendParameter(initSummary, KWD_ELD_TIME_TO_LIVE, mEldTimeToLive);
        StringUtils.appendParameter(initSummary, KWD_ELD_REG, mEldRegistration);
        // Writes the raw input kept by setRuleHistory, not the parsed list, so the ids here remain
        // in host numbering.
        StringUtils.appendParameter(initSummary, KWD_RULE_HISTORY, mRuleHistoryData);
        // Adds back the one that initialize subtracted: a stored Canada rule of 24 is written as
        // 25.
        StringUtils.appendParameter(initSummary, KWD_CAN_RULE, mDefaultHosCanRule + 1);
        StringUtils.appendParameter(initSummary, KWD_US_RULE, mDefaultHosUsRule + 1);
        StringUtils.appendParameter(initSummary, KWD_AVL_USEABLE_LIFESPAN, mAvlUseableLifespan);
        StringUtils.appendParameter(initSummary, KWD_ELD_POWER_MONITORING_DISTANCE, mPowerMonitoringDistance);
        StringUtils.appendParameter(initSummary, KWD_ELD_DATA_RECORDING_MONITORING_AVAILABLE_MEMORY_PERCENTAGE, mDataRecordingMonitoringAvailableMemoryPercentage);
        StringUtils.appendParameter(initSummary, KWD_ELD_DATA_RECORDING_AVAILABLE_MEMORY_MALFUNCTION_DURATION, mDataRecordingAvailableMemoryMalfunctionDuration);
        StringUtils.appendParameter(initSummary, KWD_MOBILE_REFERENCE_UNIT, mMobileReferenceUnit);
        StringUtils.appendParameter(initSummary, KWD_ALLOW_AOBRD_LOG_EDIT, mAllowAobrdLogEdit);
        StringUtils.appendParameter(initSummary, KWD_ELD_TIMING_COMPLIANCE_MONITORING_INTERVAL, mTimingComplianceMonitoringInterval);
        // Maps 1 to "AOBRD", 2 to "ELD" and anything else to "MIXED", the names that setHostMode
        // recognises on the way back in.
        StringUtils.appendParameter(initSummary, KWD_HOST_ELD_MODE, isAobrdHostMode() ? HOST_MODE_AOBRD : (isEldHostMode() ? HOST_MODE_ELD : HOST_MODE_MIXED));
        StringUtils.appendParameter(initSummary, KWD_ELD_DATA_RECORDING_MONITORING_AVAILABLE_STORAGE, mDataRecordingMonitoringAvailableStorage);
        StringUtils.appendParameter(initSummary, KWD_ETS_POST_URL, mEtsPostUrl);
        StringUtils.appendParameter(initSummary, KWD_ETS_STATUS_URL, mEtsStatusUrl);
        StringUtils.appendParameter(initSummary, KWD_ETS_HEALTH_URL, mEtsHealthUrl);
        StringUtils.appendParameter(initSummary, KWD_ETS_QDEL, mEtsQueryDelay);
        StringUtils.appendParameter(initSummary, KWD_ETS_QINT, mEtsQueryInterval);
        StringUtils.appendParameter(initSummary, KWD_ETS_QTMO, mEtsQueryTimeout);
        StringUtils.appendParameter(initSummary, KWD_ETS_PARAMS, mEtsParams);
        StringUtils.appendParameter(initSummary, KWD_ETS_SRC, mEtsSrc);
        StringUtils.appendParameter(initSummary, KWD_MOTION_WARNING_TIME, mMotionWarningTime);
        StringUtils.appendParameter(initSummary, KWD_BIG_DAY_REQUIRED_DUTY_TOURS, mBigDayRequiredDutyTours);
        // Ordinals match what toInputMethod indexes into CommentInputMethod.values(), so these
        // round-trip while the enum order stays the same.
        StringUtils.appendParameter(initSummary, KWD_LOG_EDITOR_COMMENT_IM, mLogEditorCommentInputMethod.ordinal());
        StringUtils.appendParameter(initSummary, KWD_MANUAL_DS_CHANGE_COMMENT_IM, mManualDutyStatusChangeCommentInputMethod.ordinal());
        StringUtils.appendParameter(initSummary, KWD_REMARK_IM, mRemarkInputMethod.ordinal());
        StringUtils.appendParameter(initSummary, KWD_SHIPPING_INFO_TYPE, mShippingInfoType);
        StringUtils.appendParameter(initSummary, KWD_ENABLED_NEGATIVE_HOS_TIMERS, mNegativeHosTimersEnabled);
        // Inverse of the setter's mapping: stored 1 is written as 0, stored 2 as 1, and anything
        // else (0) as 2. For example, stored 0 is written as 2, and initialize maps 2 back to 0.
        StringUtils.appendParameter(initSummary, KWD_MANUAL_DS_CHANGE_NUMBER_OF_COMMENTS_IM, mManualDutyStatusChangeNumberOfCommentsEnabled == 1 ? 0 : (mManualDutyStatusChangeNumberOfCommentsEnabled == DS_CHANGE_TWO_COMMENTS ? 1 : DS_CHANGE_TWO_COMMENTS));
        StringUtils.appendParameter(initSummary, KWD_TIME_WINDOW_FOR_PAST_EVENTS_LIST_FOR_EMAIL_LOG_REQUEST, mTimeWindowForPastEventsForEmailLogRequest);
        StringUtils.appendParameter(initSummary, KWD_ETS_DESTINATION_TYPE, mEtsDestinationType);
        StringUtils.appendParameter(initSummary, KWD_OPERATING_ZONE, mOperatingZoneFromHost);
        StringUtils.appendParameter(initSummary, KWD_CLOCK_COUNTDOWN_STYLE, mClockCountdownStyle );
        StringUtils.appendParameter(initSummary, KWD_DRIVING_EVENTS_EXTRA_PROCESSING_TIME, mDrivingEventsExtraProcessingTime );
        StringUtils.appendParameter(initSummary, KWD_PYMGF, mPromptYardMoveInGeofence);
        StringUtils.appendParameter(initSummary, KWD_RYMGF, mRestrictYardMoveToGeofence);
        StringUtils.appendParameter(initSummary, KWD_ENABLE_YMGF, mYmgfEnabled);
        StringUtils.appendParameter(initSummary, KWD_UVA_REJECTION_TIME, mUvaRejectionTime);

        return initSummary.toString();
    }

    /**
     * Returns one entry per setting, each built by ConfigManager.AddDiagString from a key, a label
     * and a value, in the order listed. Most values come through getters, so gated or overridden
     * results show their effective value. Examples are isCarrierChangeEnabled and
     * getUvaRejectionTime. The host mode is shown as its number 1 to 3 here, unlike the name
     * written by toInitString.
     */
    @Override
    public List<String> getDiagStrings() {
        ArrayList<String> diagStrings = new ArrayList<>();

        ConfigManager.AddDiagString(diagStrings, KWD_ENABLED_RULES_ID,  "Enabled HOS Rules", getEnabledRulesStr());
        ConfigManager.AddDiagString(diagStrings, KWD_PREVIOUS_HOS_RULE_ID, "Previous HOS Rule",  getPreHOSRuleId());
        ConfigManager.AddDiagString(diagStrings, KWD_ONLI,      "Prompt ON DUTY on login", getPromptOnDutyOnLogin());
        ConfigManager.AddDiagString(diagStrings, KWD_OFLO,      "Prompt OFF DUTY on logout", getPromptOffDutyOnLogout());
        ConfigManager.AddDiagString(diagStrings, KWD_CRUL,     "Enable Change Rule", getEnableChangeRule());
        ConfigManager.AddDiagString(diagStrings, KWD_ACOD,      "Allow Co-Drivers", isAllowCoDriver());
        ConfigManager.AddDiagString(diagStrings, KWD_ACVM,      "Allow Co-Driver use while vehicle in motion", isAllowCoDriverWhileMotion());
        ConfigManager.AddDiagString(diagStrings, KWD_AMDC,      "Allow Manual Time Adjustment of Duty Status Changes. 0 - No; 1 - Backward Only (default); 2 - Forward Only; 3 - Backward & Forward", getManualAdjustmentDSChange());
        ConfigManager.AddDiagString(diagStrings, KWD_DSPR,      "Duty Status protection secs", getAutoDSChangeProtectionSecs());
        ConfigManager.AddDiagString(diagStrings, KWD_ADOT,      "Auto ON change threshold", getAutoDSChangeThresholdON());
        ConfigManager.AddDiagString(diagStrings, KWD_ADDT,      "Auto DR change threshold", getAutoDSChangeThresholdDR());
        ConfigManager.AddDiagString(diagStrings, KWD_ADST,      "Auto DR change speed threshold", getAutoDSDriveSpeedThreshold());
        ConfigManager.AddDiagString(diagStrings, KWD_HFTN,      "Organization Fleet Name", getOrganizationFleetName());
        ConfigManager.AddDiagString(diagStrings, KWD_COMBINE_ADDR,     "Organization Fleet Address include city, state and code", getCombineFleetAddress());
        ConfigManager.AddDiagString(diagStrings, KWD_HADR,      "Organization Fleet Address not include city, state and code", getOrganizationAddress());
        ConfigManager.AddDiagString(diagStrings, KWD_CITY,      "Organization City", getOrganizationCity());
        ConfigManager.AddDiagString(diagStrings, KWD_STAT,      "Organization State", getOrganizationState());
        ConfigManager.AddDiagString(diagStrings, KWD_ZCOD,     "Organization Zip/Postal Code", getOrganizationZipCode());
        ConfigManager.AddDiagString(diagStrings, KWD_DOTN,     "Organization Dot number", getDotNumber());
        ConfigManager.AddDiagString(diagStrings, KWD_CNAME, "Organization Carrier name", getCarrierName());
        // getMultiAuthorityEnabled returns the instance flag alone, without the static gate that
        // isMultiAuthorityEnabled adds.
        ConfigManager.AddDiagString(diagStrings, KWD_MLTATH, "Allow Multi Authority",getMultiAuthorityEnabled());
        ConfigManager.AddDiagString(diagStrings, KWD_CARRIER_CHANGE, "Allow Carrier Change", isCarrierChangeEnabled());
        ConfigManager.AddDiagString(diagStrings, KWD_CADDR, "Organization Carrier address", getCarrierAddress());
        ConfigManager.AddDiagString(diagStrings, KWD_DOTN,     "Organization Dot number", getDotNumber());
        ConfigManager.AddDiagString(diagStrings, KWD_AUBR,      "Auto Big Reset Selection", getAutoBigResetSelection());
        ConfigManager.AddDiagString(diagStrings, KWD_FSWN,      "First notification warning limit", getFirstNotificationWindow());
        ConfigManager.AddDiagString(diagStrings, KWD_SDWN,      "Second notification warning limit", getSecondNotificationWindow());
        ConfigManager.AddDiagString(diagStrings, KWD_RDND,     "Short Haul radius notify distance", getSHRadiusNotifyDistance());
        ConfigManager.AddDiagString(diagStrings, KWD_CRND,     "Radius notify distance", getRadiusNotifyDistance());
        ConfigManager.AddDiagString(diagStrings, KWD_SHEN,      "Short Haul enabled", mShortHaulEnabled);
        ConfigManager.AddDiagString(diagStrings, KWD_AUSH,      "Automatically select Short Haul when enabled and valid", mAutoSelectShortHaul);
        ConfigManager.AddDiagString(diagStrings, KWD_SHLOC,     "Short Haul starting geocode location", mShortHaulStartLocation);
        ConfigManager.AddDiagString(diagStrings, KWD_SHLAT,     "Short Haul starting geocode latitude", mShortHaulStartLatitude);
        ConfigManager.AddDiagString(diagStrings, KWD_SHLON,     "Short Haul starting geocode longitude", mShortHaulStartLongitude);
        ConfigManager.AddDiagString(diagStrings, KWD_BTRT,      "BT recovery time", mBtRecoveryTime);
        ConfigManager.AddDiagString(diagStrings, KWD_PLMAT,     "Paper Log Mode activation time", mPlmActivationTime);
        ConfigManager.AddDiagString(diagStrings, KWD_DVWF,      "Disconnected View Warning Frequency", mDisconnectedWarningFrequency);
        ConfigManager.AddDiagString(diagStrings, KWD_PSHOD,      "Prompt Short Haul When ON Duty", mPromptShortHaulWhenOnDuty);
        ConfigManager.AddDiagString(diagStrings, KWD_ELD_TIME_TO_LIVE, "ELD Time To Live", getEldTimeToLive());
        ConfigManager.AddDiagString(diagStrings, KWD_AVL_USEABLE_LIFESPAN, "AVL Useable Lifespan", getAvlUseableLifespan());
        ConfigManager.AddDiagString(diagStrings, KWD_ELD_POWER_MONITORING_DISTANCE, "ELD Power Compliance Monitoring Distance", getEldPowerComplianceMonitoringDistance());
        ConfigManager.AddDiagString(diagStrings, KWD_ELD_DATA_RECORDING_MONITORING_AVAILABLE_MEMORY_PERCENTAGE, "ELD Data Recording Compliance Monitoring available memory Percentage", getEldDataRecordingComplianceMonitoringAvailableMemoryPercentage());
        ConfigManager.AddDiagString(diagStrings, KWD_ELD_DATA_RECORDING_AVAILABLE_MEMORY_MALFUNCTION_DURATION, "ELD Data Recording Compliance Monitoring Available Memory Malfunction Duration Period", getEldDataRecordingAvailableMemoryMalfunctionDuration());
        ConfigManager.AddDiagString(diagStrings, KWD_ELD_REG, "ELD Registration", mEldRegistration);
        ConfigManager.AddDiagString(diagStrings, KWD_MOBILE_REFERENCE_UNIT, "Mobile as a Reference Unit", isMobileReferenceUnit());
        ConfigManager.AddDiagString(diagStrings, KWD_ALLOW_AOBRD_LOG_EDIT, "Allow AOBRD Log Edit", isAllowAobrdLogEdit());
        ConfigManager.AddDiagString(diagStrings, KWD_ELD_TIMING_COMPLIANCE_MONITORING_INTERVAL, "ELD Timing Compliance Monitoring Interval", getEldTimingComplianceMonitoringInterval());
        // getHostMode returns the stored number, so this entry shows 1, 2 or 3.
        ConfigManager.AddDiagString(diagStrings, KWD_HOST_ELD_MODE, "Host ELD mode", getHostMode());
        ConfigManager.AddDiagString(diagStrings, KWD_ELD_DATA_RECORDING_MONITORING_AVAILABLE_STORAGE, "ELD Data Recording Compliance Monitoring Available Storage", getEldDataRecordingComplianceMonitoringAvailableStorage());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_POST_URL, "ETS Server POST URL", getEtsPostUrl());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_STATUS_URL, "ETS Server STATUS URL", getEtsStatusUrl());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_HEALTH_URL, "ETS Server HEALTH URL", getEtsHealthUrl());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_QDEL, "ETS Server query delay (s)", getEtsQueryDelay());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_QINT, "ETS Server query interval (s)", getEtsQueryInterval());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_QTMO, "ETS Server query timeout (s)", getEtsQueryTimeout());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_PARAMS, "ETS server environment parameters", getEtsParamsString());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_SRC, "ETS Source", getEtsSrc());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_MAXCR, "ETS Max Connection Retries", getEtsMaxConnectionRetries());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_CONNTO, "ETS Connection Timeout", getEtsConnectionTimeout());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_READTO, "ETS Read Timeout", getEtsReadTimeout());
        ConfigManager.AddDiagString(diagStrings, KWD_MOTION_WARNING_TIME, "In-Motion Mobile Warning Time (s)", getMotionWarningTime());
        ConfigManager.AddDiagString(diagStrings, KWD_BIG_DAY_REQUIRED_DUTY_TOURS, "Duty Tours Required for Big Day Eligibility", getBigDayRequiredDutyTours());
        // Input methods are shown through the enum's toString, not the ordinal that toInitString
        // writes.
        ConfigManager.AddDiagString(diagStrings, KWD_LOG_EDITOR_COMMENT_IM, "Log editor comment input method", getLogEditorCommentInputMethod().toString());
        ConfigManager.AddDiagString(diagStrings, KWD_MANUAL_DS_CHANGE_COMMENT_IM, "Manual duty status change comment input method", getManualDutyStatusChangeCommentInputMethod().toString());
        ConfigManager.AddDiagString(diagStrings, KWD_REMARK_IM, "Remark input method", getRemarkInputMethod().toString());
        ConfigManager.AddDiagString(diagStrings, KWD_SHIPPING_INFO_TYPE, "Shipping info type", getShippingInfoType());
        ConfigManager.AddDiagString(diagStrings, KWD_ENABLED_NEGATIVE_HOS_TIMERS, "Negative HOS Timers Enabled", isNegativeHosTimersEnabled());
        // Shows the stored count of 0, 1 or 2, not the host code; for example, host code 0 appears
        // here as 1.
        ConfigManager.AddDiagString(diagStrings, KWD_MANUAL_DS_CHANGE_NUMBER_OF_COMMENTS_IM, "Number of Duty Status Comments", getManualDutyStatusChangeNumberOfCommentsEnabled());
        ConfigManager.AddDiagString(diagStrings, KWD_TIME_WINDOW_FOR_PAST_EVENTS_LIST_FOR_EMAIL_LOG_REQUEST, "Time window to collect Event List for Email Driver Log Request", getTimeWindowForPastEventsForEmailLogRequest());
        ConfigManager.AddDiagString(diagStrings, KWD_ETS_DESTINATION_TYPE, "Destination type", getEtsDestinationType());
        ConfigManager.AddDiagString(diagStrings, KWD_OPERATING_ZONE, "Operating Zone", getOperatingZoneFromHost());
        ConfigManager.AddDiagString(diagStrings, KWD_CLOCK_COUNTDOWN_STYLE, "Clock countdown Style", getClockCountdownStyle());
        ConfigManager.AddDiagString(diagStrings, KWD_CLOCK_COUNTDOWN_STYLE, "Clock countdown Style", getClockCountdownStyle());
        ConfigManager.AddDiagString(diagStrings, KWD_PYMGF, "Prompt for YM in Geofence", getPromptYardMoveInGeofence());
        ConfigManager.AddDiagString(diagStrings, KWD_RYMGF, "Restrict YM use to Geofence", getRestrictYardMoveToGeofence());
        ConfigManager.AddDiagString(diagStrings, KWD_ENABLE_YMGF, "Enable YM  Geofence feature", isYmgfEnabled());
        // Shows the effective time, including any non-zero hidden diagnostics override, and not
        // necessarily the configured field.
        ConfigManager.AddDiagString(diagStrings, KWD_UVA_REJECTION_TIME, "UVA rejection time", getUvaRejectionTime());

        return diagStrings;
    }

    private static final int DFT_DRIVING_EVENTS_EXTRA_PROCESSING_TIME = 10;

    /**
     * These three defaults are assigned in the static block at the end of the class: FreeForm for
     * the log editor and remarks, and None for manual duty status changes.
     */
    private static final CommentInputMethod DFT_LOG_EDITOR_COMMENT_IM;
    private static final CommentInputMethod DFT_MANUAL_DS_CHANGE_COMMENT_IM;
    private static final CommentInputMethod DFT_REMARK_IM;

    public String getClockCountdownStyle() {
        return mClockCountdownStyle;
    }
    private String mClockCountdownStyle;

    public int getDrivingEventsExtraProcessingTime() {
        return mDrivingEventsExtraProcessingTime;
    }
    private int mDrivingEventsExtraProcessingTime;

    /**
     * 0 is the "No" option in the list that getManualAdjustmentDSChange documents.
     */
    private static final int DFT_MANUAL_ADJUSTMENT_TIME = 0;            // Default manual adjustment option
    private static final int DFT_SPEED_DR_TO_ON = 0;                    // Default speed requirement enabled to allow DR-ON transitions
    /**
     * Seconds, per the getAutoDSChangeProtectionSecs documentation: 180 gives three minutes during
     * which auto duty status changes are held off.
     */
    private static final int DFT_DS_PROTECT_SECS = 180;
    private static final int DFT_BT_RECOVERY_TIME = 5 * 60;         // 5 minutes
    /**
     * Stored in minutes; getPlmActivationTime multiplies by 60, so this default becomes 1800
     * seconds.
     */
    private static final int DFT_PLM_ACTIVATION_TIME = 30;          // minutes
    private static final int DFT_DISCONNECTED_WARNING_FREQUENCY = 0;// no disconnected view warning by default
    public static final int DFT_ELD_TIME_TO_LIVE = 30;             // days
    public static final int DFT_ELD_POWER_MONITORING_DISTANCE = 15; // Power compliance monitoring distance
    public static final int DFT_ELD_DATA_RECORDING_MONITORING_AVAILABLE_MEMORY_PERCENTAGE = 15;  // ELD malfunctions data recording compliance monitoring available memory
    public static final int DFT_ELD_DATA_RECORDING_AVAILABLE_MEMORY_MALFUNCTION_DURATION = 5;    // ELD malfunctions data recording compliance monitoring duration period
    private static final boolean DFT_MOBILE_REFERENCE_UNIT = false;
    private static final boolean DFT_ALLOW_AOBRD_LOG_EDIT = false;
    public static final int DFT_ELD_TIMING_COMPLIANCE_MONITORING_INTERVAL = 60; // ELD timing malfunctions compliance monitoring interval
    public static final int DFT_ELD_DATA_RECORDING_MONITORING_AVAILABLE_STORAGE = 100; // ELD malfunctions data recording compliance monitoring available storage
    private static final int DFT_MOTION_WARNING_TIME = 15;          // motion warning time

    private static final int DFT_BIG_DAY_REQUIRED_DUTY_TOURS = 5;
    private static final int DFT_TIME_WINDOW_FOR_PAST_EVENTS_LIST_FOR_EMAIL_LOG_REQUEST = 5;
    public static final int DFT_DISTANCE_SINCE_LAST_VALID_GPS = 5;
    /**
     * getEtsDestinationTypeValue has no branch for this string, so the default reaches the else
     * branch and yields 4.
     */
    private static final String DFT_DESTINATION_TYPE = "ccmtaEmailDriver";

    //predefined keyword list for parse initialize String
    private static final String KWD_ENABLED_RULES_ID = "ruid";
    private static final String KWD_PREVIOUS_HOS_RULE_ID = "hosrule";
    private static final String KWD_ONLI = "onli";
    private static final String KWD_CDO_OFLO = "oflo";
    private static final String KWD_OFLO = "oflo";
    private static final String KWD_CRUL = "crul";
    private static final String KWD_ACOD = "acod";
    private static final String KWD_ACVM = "acvm";
    private static final String KWD_AMDC = "amdc";
    private static final String KWD_DSPR = "dspr";
    private static final String KWD_ADOT = "adot";
    private static final String KWD_ADDT = "addt";
    private static final String KWD_ADST = "adst";
    private static final String KWD_HFTN = "hftn";
    private static final String KWD_HADR = "hadr";
    private static final String KWD_CITY = "city";
    private static final String KWD_STAT = "stat";
    private static final String KWD_ZCOD = "zcod";
    private static final String KWD_DOTN = "dotn";
    private static final String KWD_CNAME = "cname";
    private static final String KWD_CADDR = "caddr";
    private static final String KWD_MLTATH = "mltath";
    private static final String KWD_CARRIER_CHANGE = "adrcar";
    private static final String KWD_AUBR = "aubr";
    private static final String KWD_COMBINE_ADDR = "faddr";
    private static final String KWD_BGLT = "bglt";
    private static final String KWD_FSWN = "fswn";
    private static final String KWD_SDWN = "sdwn";
    private static final String KWD_RDND = "rdnd";
    private static final String KWD_CRND = "crnd";
    private static final String KWD_SHEN = "shen";
    private static final String KWD_AUSH = "aush";
    private static final String KWD_SHLOC = "shloc";
    private static final String KWD_SHLAT = "shlat";
    private static final String KWD_SHLON = "shlon";
    private static final String KWD_BTRT = "btrt";
    private static final String KWD_PLMAT = "mmtm";
    private static final String KWD_DVWF = "dvwf";
    private static final String KWD_CAN_RULE = "defaulthosruleca";
    private static final String KWD_US_RULE = "defaulthosruleus";

    private static final String KWD_AVL_USEABLE_LIFESPAN = "auls";
    private static final String KWD_ELD_POWER_MONITORING_DISTANCE = "pcmd";
    private static final String KWD_ELD_DATA_RECORDING_MONITORING_AVAILABLE_MEMORY_PERCENTAGE = "drmp";
    private static final String KWD_ELD_DATA_RECORDING_AVAILABLE_MEMORY_MALFUNCTION_DURATION = "drammdp";
    private static final String KWD_MOBILE_REFERENCE_UNIT = "refu";
    private static final String KWD_ALLOW_AOBRD_LOG_EDIT = "aale";
    private static final String KWD_ELD_TIMING_COMPLIANCE_MONITORING_INTERVAL = "tcmi";
    private static final String KWD_HOST_ELD_MODE = "hostmode";
    private static final String KWD_ELD_DATA_RECORDING_MONITORING_AVAILABLE_STORAGE = "drmas";
    private static final String KWD_TIME_REFERENCE_SOURCE = "tmref";
    private static final String KWD_ELD_TIME_TO_LIVE = "ettl";
    private static final String KWD_MOTION_WARNING_TIME = "mmwt";
    private static final String KWD_BIG_DAY_REQUIRED_DUTY_TOURS = "bgdrdt";
    private static final String KWD_LOG_EDITOR_COMMENT_IM = "mepf";
    private static final String KWD_MANUAL_DS_CHANGE_COMMENT_IM = "dspf";
    private static final String KWD_REMARK_IM = "mrpf";
    private static final String KWD_SHIPPING_INFO_TYPE = "shpg";
    private static final String KWD_MANUAL_DS_CHANGE_NUMBER_OF_COMMENTS_IM = "ddstcmt";
    private static final String KWD_ENABLED_NEGATIVE_HOS_TIMERS = "enht";
    private static final String KWD_ELD_REG = "eldreg";
    private static final String KWD_TIME_WINDOW_FOR_PAST_EVENTS_LIST_FOR_EMAIL_LOG_REQUEST = "twcpelelr";

    private static final String KWD_CLOCK_COUNTDOWN_STYLE = "clcd";
    private static final String KWD_DRIVING_EVENTS_EXTRA_PROCESSING_TIME = "dept";
    private static final String KWD_RULE_HISTORY = "RuleHist";
    private static final String KWD_PSHOD = "pshod";
    private static final String KWD_PYMGF = "pymgf";
    private static final String KWD_RYMGF = "rymgf";
    private static final String KWD_Y2DPD = "y2dpd";

    public static final String KWD_OPERATING_ZONE = "opzone";

    private static final String KWD_ENABLE_YMGF = "enymgf";
    private static final String KWD_UVA_REJECTION_TIME = "uvart";

    /**
     * Used only as initialize's fallback for the y2dpd key; setDefaults does not assign the
     * threshold.
     */
    private static final int DFT_Y2DPD_SPEED_THRESHOLD = 5; //Y2DPD to DRIVE activation threshold

    private static final String KWD_ETS_POST_URL = "etsposturl";
    private static final String KWD_ETS_STATUS_URL = "etsstatusurl";
    private static final String KWD_ETS_HEALTH_URL = "etshealthurl";
    private static final String KWD_ETS_QDEL = "etsqdel";
    private static final String KWD_ETS_QINT = "etsqint";
    private static final String KWD_ETS_QTMO = "etsqtmo";
    private static final String KWD_ETS_PARAMS = "etsparams";
    private static final String KWD_ETS_SRC = "etssrc";
    private static final String KWD_ETS_DESTINATION_TYPE = "etsccmtadesttype";
    private static final String KWD_ETS_MAXCR = "etsmaxcr";
    private static final String KWD_ETS_CONNTO = "etsconnto";
    private static final String KWD_ETS_READTO = "etsreadto";

    /**
     * Starts true, and neither setDefaults nor initialize touches it; only setActive changes it.
     */
    private boolean mActive = true;
    /**
     * Starts true and setDefaults leaves it alone. initialize sets it only when content is
     * non-empty, and then DFT_FORCE_LOGOUT (false) is the fallback.
     */
    private boolean mForceLogout = true;
    private int mSpeedDToON;
    /**
     * Holds rule ids as strings in host-config order. setDefaults always assigns an array here,
     * empty when no rules are configured.
     */
    private String[] mEnabledRules;
    private boolean mPromptOnDutyOnLogin; //default is false
    private boolean mPromptOffDutyOnLogout; //default is true
    private boolean mEnableChangeRule;  //if change rule enabled
    private int mPreRuleID; //default is 25
    private boolean mAllowCoDriver;       // flag to allow Co-Drivers
    private boolean mAllowCoDriverWhileMotion; // flag to enable/disable Co-Drivers while vehicle in motion
    private int mManualAdjustmentDSChange;    // 0 - No; 1 - Backward Only (default); 2 - Forward Only; 3 - Backward & Forward
    private int mAutoDSChangeTimeDR;
    private int mAutoDSChangeTimeON;
    private int mAutoDSDriveMinSpeed;
    private int mAutoDSChangeProtectionSecs;
    private float mAutoDSChangeThresholdON;
    private float mAutoDSChangeThresholdDR;
    private float mAutoDSDriveSpeedThreshold;
    private boolean mPromptYardMoveInGeofence; // flag to enable/disable prompt to activate YM for drivers within a geofence
    private boolean mRestrictYardMoveToGeofence; // flag to enable/disable restrict YM activation only when inside a geofence
    /**
     * Assigned only from initialize's y2dpd key, so before a non-empty initialize it holds the
     * Java default 0.
     */
    private int mYmToDriveAfterPowerDownSpeedThreshold;  //The speed to which Y2DPD must transition to DRIVE when coming out of power down
    private boolean mYmgfEnabled;
    private String mOrgFleetName;
    private String mOrgAddress;
    private String mOrgCity;
    private String mOrgState;
    private String mOrgZipCode;
    private String mDotNumber;
    private String mCarrierName;
    private String mCarrierAddress;
    private boolean mMultiAuthorityEnabled;
    private boolean mCarrierChangeEnabled;
    private String mCombineFleetAddress;
    private boolean mAutoBigResetSelection;
    private int mBigDayExtensionLimit;
    private int mFirstNotificationWindow;
    private int mSecondNotificationWindow;
    private float mSHRadiusNotifyDistance;  // Short Haul notification distance
    private float mRadiusNotifyDistance; // regular notification distance
    private boolean mShortHaulEnabled;
    private boolean mAutoSelectShortHaul;
    private String mShortHaulStartLocation;
    private float mShortHaulStartLatitude;
    private float mShortHaulStartLongitude;
    private boolean mPromptShortHaulWhenOnDuty; // flag to enable/disable prompt shorthaul when in duty status On
    private int mBtRecoveryTime; //time to wait for the Bluetooth connection recovery mechanism
    private int mPlmActivationTime; //time, in minutes, to activate PLM after transmission stopped
    private int mDisconnectedWarningFrequency; //reminder repeat period to activate PLM while the tablet is disconnected from the ELD
    private int mEldTimeToLive;
    /**
     * Parsed entries from the "elds" array that both registration lookups search. The raw JSON is
     * kept separately in mEldRegistration so that toInitString can write it back unchanged.
     */
    private List<EldRegistration> mEldRegistrationList = new ArrayList<>();
    private String mEldRegistration;
    private int mAvlUseableLifespan;
    private int mPowerMonitoringDistance;
    private int mDataRecordingMonitoringAvailableMemoryPercentage;
    private int mDataRecordingAvailableMemoryMalfunctionDuration;
    private boolean mMobileReferenceUnit;
    private boolean mAllowAobrdLogEdit;
    private int mTimingComplianceMonitoringInterval;
    private int mDataRecordingMonitoringAvailableStorage;
    private int mEtsQueryDelay;
    private int mEtsQueryInterval;
    private int mEtsQueryTimeout;
    private String mEtsPostUrl;
    private String mEtsStatusUrl;
    private String mEtsHealthUrl;
    private String mEtsParams;
    private String mEtsSrc;
    private int mEtsMaxConnectionRetries;
    private int mEtsConnectionTimeout;
    private int mEtsReadTimeout;
    private int mTimeReferenceSource;
    private int mMotionWarningTime;
    private int mBigDayRequiredDutyTours;
    private CommentInputMethod mLogEditorCommentInputMethod;
    private CommentInputMethod mManualDutyStatusChangeCommentInputMethod;
    private CommentInputMethod mRemarkInputMethod;
    private int mShippingInfoType;
    private boolean mNegativeHosTimersEnabled;
    private boolean mManualDutyStatusChangeBothCommentsEnabled;
    /**
     * After the setter it holds 0, 1 or 2, the stored comment count.
     */
    private int mManualDutyStatusChangeNumberOfCommentsEnabled;
    private int mTimeWindowForPastEventsForEmailLogRequest;
    private String mEtsDestinationType;
    private int mOperatingZoneFromHost;
    private int mUvaRejectionTime;


    /**
     * Held in internal numbering, one less than the host value, once initialize has run;
     * toInitString adds the one back.
     */
    private int mDefaultHosCanRule;

    private int getDefaultHosCanRule() {
        return mDefaultHosCanRule;
    }

    private void setDefaultHosCanRule(int defaultHosCanRule) {
        mDefaultHosCanRule = defaultHosCanRule;
    }

    private int mDefaultHosUsRule;

    private int getDefaultHosUsRule() {
        return mDefaultHosUsRule;
    }

    private void setDefaultHosUsRule(int defaultHosUsRule) {
        mDefaultHosUsRule = defaultHosUsRule;
    }

    private void setClockCountdownStyle(String clockCountdownStyle) {
        mClockCountdownStyle = clockCountdownStyle;
    }
    private void setDrivingEventsExtraProcessingTime(int drivingEventsExtraProcessingTime) {
        mDrivingEventsExtraProcessingTime = drivingEventsExtraProcessingTime;
    }


    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public void setActive(boolean active) {
        mActive = active;
    }

    public int getAutoDSChangeTimeON() {
        return mAutoDSChangeTimeON;
    }

    public int getAutoDSChangeTimeDR() {
        return mAutoDSChangeTimeDR;
    }

    public int getAutoDSDriveMinSpeedRequired() {
        return mAutoDSDriveMinSpeed;
    }

    /**
     * Retrieve a list of the rule IDs that are enabled. These are the only ones that a user should
     * be allowed to view and change between.
     *
     * @return a list of the rules id's that are enabled.
     */
    public String[] getEnabledRules() {
        // Returns the internal array itself, not a copy, so writing into it changes what every
        // other method here sees.
        return mEnabledRules;
    }

    /**
     * Gets the user's operating zone configuration which comes from the host.
     */
    public int getOperatingZoneFromHost() {
        return mOperatingZoneFromHost;
    }

    public void setOperatingZoneFromHost(int zone) {
        mOperatingZoneFromHost = zone;
    }
    
    /**
     * Retrieve a list of the US federal rule IDs that are enabled.
     *
     * @return an enumerable list of enabled US federal rule IDs.
     */
    public Integer[] getEnabledFederalRulesInt() {
        // Parses each enabled id, looks its rule up in the HOS rule set from the Config singleton,
        // and keeps the ids whose rule reports a US federal rule, in their configured order. Every
        // id must parse as an int, or Integer.parseInt throws NumberFormatException.
        List<Integer> ret = new ArrayList<>();
        int ruleId = 0;
        for ( String id : mEnabledRules ) {
            ruleId = Integer.parseInt(id);
            IHosRule rule = Config.getInstance().getHosRules().getRule(ruleId);
            if ( rule.isUsFederalRule() ) {
                ret.add(Integer.parseInt(id));
            }
        }
        return ret.toArray(new Integer[ret.size()]);
    }

    /**
     * Determine whether any of the US state rule IDs is enabled.
     *
     * @return true if a US state rule module is enabled.
     */
    public boolean isStateRuleEnabled() {
        // Builds the full filtered array and only checks its length, so each call repeats the rule
        // lookups.
        return getEnabledStateRulesInt().length > 0;
    }

    /**
     * Retrieve a list of the US state rule IDs that are enabled.
     *
     * @return an enumerable list of enabled US state rule IDs.
     */
    public Integer[] getEnabledStateRulesInt() {
        // Same walk as getEnabledFederalRulesInt, but keeps ids whose rule reports a state rule.
        List<Integer> ret = new ArrayList<>();
        int ruleId = 0;
        for ( String id : mEnabledRules ) {
            ruleId = Integer.parseInt(id);
            IHosRule rule = Config.getInstance().getHosRules().getRule(ruleId);
            if ( rule.isStateRule() ) {
                ret.add(Integer.parseInt(id));
            }
        }
        return ret.toArray(new Integer[ret.size()]);
    }

    /**
     * Keeps every enabled id whose rule is not a short haul rule. For example, with ids 3 and 25
     * where only 25 is short haul, the result is [3].
     */
    public Integer[] getEnabledRulesIntWithoutShortHaul() {
        List<Integer> ret = new ArrayList<>();
        int ruleId = 0;
        for ( String id : mEnabledRules ) {
            ruleId = Integer.parseInt(id);
            IHosRule rule = Config.getInstance().getHosRules().getRule(ruleId);
            if (!rule.isShortHaulRule()) ret.add(Integer.parseInt(id));
        }
        return ret.toArray(new Integer[ret.size()]);
    }
    
    /**
     * Parses the ids in order without any rule lookup; ["3","25"] gives [3, 25].
     */
    public Integer[] getEnabledRulesInt() {
        Integer[] enabledRules = new Integer[mEnabledRules.length];
        for ( int i=0; i < enabledRules.length; i++ ) {
            enabledRules[i] = Integer.parseInt(mEnabledRules[i]);
        }
        return enabledRules;
    }
    
    /**
     * Rebuilds and reparses the whole array on every call, which is a linear scan over the enabled
     * ids.
     */
    public boolean isRuleEnabled(int id) {
        for ( Integer enabledRuleId : getEnabledRulesInt() ) {
            // The Integer is unboxed for ==, so values are compared rather than references.
            if (id == enabledRuleId) return true;
        }
        return false;
    }

    /**
     * A separator goes after every element but the last; an empty array gives "" and a single id
     * gives just that id.
     */
    public String getEnabledRulesStr() {
        StringBuilder strEnabledRules = new StringBuilder();
        for ( int i=0; i < mEnabledRules.length; i++ ) {
            strEnabledRules.append(mEnabledRules[i]);
            if ( i < mEnabledRules.length-1 ) {
                strEnabledRules.append(',');
            }
        }
        return strEnabledRules.toString();
    }

    public void setEnabledRulesID( String strEnabledRules )
    {
        Logger.get().d(LOG_TAG, "setEnabledRulesID(): " + strEnabledRules);
        // Empty input gives a zero-length array, the same result setDefaults produces from its
        // empty default.
        mEnabledRules = StringUtils.isEmpty(strEnabledRules) ? new String[0] : StringUtils.split(strEnabledRules, ',');
    }
    /**
     * Whether the driver should be prompted for On Duty on login.
     *
     * @return true if the driver is prompted for On Duty on login.
     */
    public boolean getPromptOnDutyOnLogin(){
        return mPromptOnDutyOnLogin;
    }
    private void setPromptOnDutyOnLogin(boolean isPrompt){
        mPromptOnDutyOnLogin = isPrompt;
    }

    /**
     * Whether the driver should be prompted for Off Duty on logout.
     *
     * @return true if the driver is prompted for Off Duty on logout.
     */
    public boolean getPromptOffDutyOnLogout(){
        return mPromptOffDutyOnLogout;
    }
    private void setPromptOffDutyOnLogout(boolean isPrompt){
        mPromptOffDutyOnLogout = isPrompt;
    }

    /**
     * Whether rule change is enabled to allow user to change rule.
     *
     * @return true if the rule changes are enabled; false if the rule changes should be disabled.
     */
    public boolean getEnableChangeRule(){
        return mEnableChangeRule;
    }
    private void setEnableChangeRule(boolean isEnable){
        mEnableChangeRule = isEnable;
    }

    /**
     * Encapsulate default HOS rules selections depending by country
     * @param oz is the operating zone based on country
     * */
    public int getDefaultHOSRule(OperatingZone oz) {
        // Canada South and Canada North both take the Canada default, USA takes the US default,
        // and any other zone, including null, gets -1. The returned ids are in whatever numbering
        // the default fields currently hold.
        int defHosRule = -1;

        if (oz == OperatingZone.CANADA_SOUTH || oz == OperatingZone.CANADA_NORTH) {
            defHosRule = getDefaultHosCanRule();
        } else if (oz == OperatingZone.USA) {
            defHosRule = getDefaultHosUsRule();
        }

        return defHosRule;
    }
    /**
     * Retrieve the identifier of the previous rule.
     *
     * @return the previous rule identifier.
     */
    public int getPreHOSRuleId() {
        return mPreRuleID;
    }
    /**
     * Public, unlike most setters here, and logs each new id at debug level.
     */
    public void setPreHOSRuleID(int id) {
        Logger.get().d(LOG_TAG, "setPreHOSRuleID(): " + id);
        mPreRuleID = id;
    }

    /**
     * Whether driver is allowed to add a co-driver.
     * @return true if the user can add co-drivers; false if the user may not add co-drivers.
     */
    public boolean isAllowCoDriver() {
        return mAllowCoDriver;
    }
    private void setAllowCoDriver(boolean allowCoDriver) {
        mAllowCoDriver = allowCoDriver;
    }

    /**
     * Whether driver is allowed to use a co-driver while vehicle is in motion
     *
     * @return true if the user can use co-driver while vehicle is in motion; false otherwise
     */
    public boolean isAllowCoDriverWhileMotion() {
        return mAllowCoDriverWhileMotion;
    }
    private void setAllowCoDriverWhileMotion(boolean allowCoDriverWhileMotion) {
        mAllowCoDriverWhileMotion = allowCoDriverWhileMotion;
    }

    public int getSpeedDToON() {
        return mSpeedDToON;
    }

    /**
     * @return the manual adjustment option setting for duty status changes.
     * 0 - No; 1 - Backward Only (default); 2 - Forward Only; 3 - Backward & Forward
     */
    public int getManualAdjustmentDSChange() {
        return mManualAdjustmentDSChange;
    }
    private void setManualAdjustmentDSChange(int manualAdjustmentOption) {
        mManualAdjustmentDSChange = manualAdjustmentOption;
    }

    /**
     * @return the length of time, in seconds, for which auto duty status transitions will NOT work.
     */
    public int getAutoDSChangeProtectionSecs() {
        return mAutoDSChangeProtectionSecs;
    }
    private void setAutoDSChangeProtectionSecs(int secs) {
        mAutoDSChangeProtectionSecs = secs;
    }

    /**
     * @return the threshold used to test for auto On status transitions.
     */
    public float getAutoDSChangeThresholdON() {
        return mAutoDSChangeThresholdON;
    }
    /**
     * A negative speed is ignored and the field keeps whatever it held, which setDefaults does not
     * reset.
     */
    private void setAutoDSChangeThresholdON(float speed) {
        if ( speed >= 0F ) mAutoDSChangeThresholdON = speed;
    }

    public float getAutoDSChangeThresholdDR() {
        return mAutoDSChangeThresholdDR;
    }
    /**
     * Same rule as the On threshold: negative values are dropped and the earlier value stays.
     */
    private void setAutoDSChangeThresholdDR(float speed) {
        if ( speed >= 0F ) mAutoDSChangeThresholdDR = speed;
    }

    public float getAutoDSDriveSpeedThreshold() {
        return mAutoDSDriveSpeedThreshold;
    }
    private void setAutoDSDriveSpeedThreshold(float speed) {
        mAutoDSDriveSpeedThreshold = speed;
    }

    public boolean getPromptYardMoveInGeofence()
    {
        return mPromptYardMoveInGeofence;
    }

    public void setPromptYardMoveInGeofence( boolean enabled )
    {
        mPromptYardMoveInGeofence = enabled;
    }
    
    public boolean getRestrictYardMoveToGeofence()
    {
        return mRestrictYardMoveToGeofence;
    }

    public void setRestrictYardMoveToGeofence( boolean enabled )
    {
        mRestrictYardMoveToGeofence = enabled;
    }

    public int getYmToDriveAfterPowerDownSpeedThreshold()
    {
        return mYmToDriveAfterPowerDownSpeedThreshold;
    }

    public void setYmToDriveAfterPowerDownSpeedThreshold( int speed )
    {
        mYmToDriveAfterPowerDownSpeedThreshold = speed;
    }

    /**
     * Retrieve the name of the organization operating the vehicle.
     *
     * @return the current organization name.
     */
    public String getOrganizationFleetName() {
        return mOrgFleetName;
    }
    private void setOrganizationFleetName(String name) {
        mOrgFleetName = name;
    }

    /**
     * Retrieve the fleet address of the organization operating the vehicle.
     *
     * @return the current organization address.
     */
    public String getOrganizationAddress() {
        return mOrgAddress;
    }
    private void setOrganizationAddress(String address) {
        mOrgAddress = address;
    }

    /**
     * Retrieve the city where the fleet address of the organization operating the vehicle is located.
     *
     * @return the current organization city.
     */
    public String getOrganizationCity() {
        return mOrgCity;
    }
    private void setOrganizationCity(String city) {
        mOrgCity = city;
    }

    /**
     * Retrieve the state where the fleet address of the organization operating the vehicle is located.
     *
     * @return the current organization state.
     */
    public String getOrganizationState() {
        return mOrgState;
    }
    private void setOrganizationState(String state) {
        mOrgState = state;
    }

    /**
     * Retrieve the zip code where the fleet address of the organization operating the vehicle is located.
     *
     * @return the current organization zip code.
     */
    public String getOrganizationZipCode() {
        return mOrgZipCode;
    }
    private void setOrganizationZipCode(String zipCode) {
        mOrgZipCode = zipCode;
    }

    /**
     * Retrieve the fleet DOT number.
     *
     * @return the current organization dot number.
     */
    public String getDotNumber() {
        return mDotNumber;
    }
    private void setDotNumber(String dotNumber) {
        mDotNumber = dotNumber;
    }

    /**
     * Retrieve the carrier name.
     *
     * @return the current carrier name.
     */
    public String getCarrierName() {
        return mCarrierName;
    }
    private void setCarrierName(String name) {
        mCarrierName = name;
    }

    /**
     * Retrieve the carrier address.
     *
     * @return the current carrier's address.
     */
    public String getCarrierAddress() {
        return mCarrierAddress;
    }
    private void setCarrierAddress(String address) {
        mCarrierAddress = address;
    }

    /**
     * Does not recompute mCarrierChangeEnabled, so turning multi-authority off later leaves that
     * field as it was. isCarrierChangeEnabled still returns false through its own check of this
     * flag.
     */
    public void setMultiAuthorityEnabled(boolean enabled)
    {
        mMultiAuthorityEnabled = enabled;
    }

    private boolean getMultiAuthorityEnabled()
    {
        return mMultiAuthorityEnabled;
    }

    /**
     * Forces the flag to false unless multi-authority is enabled both statically and for this
     * instance, so the multi-authority setting must be applied first. The resulting value is
     * posted to the live data every time, even when it has not changed.
     */
    public void setCarrierChangeEnabled(boolean enabled)
    {
        if ( !isMultiAuthorityEnabled() )
        {
            mCarrierChangeEnabled = false;
        }
        else
        {
            mCarrierChangeEnabled = enabled;
        }

        // postValue may be called off the main thread. Observers receive the value later on the
        // main thread, and if several posts happen before that, only the last one is delivered.
        mCarrierChangeEnabledLiveData.postValue(mCarrierChangeEnabled);
    }

    /**
     * Exposed as read-only LiveData so that observers cannot change the value; only
     * setCarrierChangeEnabled posts to it.
     */
    public LiveData<Boolean> getCarrierChangeEnabledLiveData()
    {
        return mCarrierChangeEnabledLiveData;
    }

    /**
     * Starts with DFT_CARRIER_CHANGE_ENABLED (false) and is declared as an instance initializer,
     * so it exists before the constructor's setDefaults call runs.
     */
    private final MutableLiveData<Boolean> mCarrierChangeEnabledLiveData = new MutableLiveData<>(DFT_CARRIER_CHANGE_ENABLED);

    /**
     * True only when the static multi-authority default, the instance multi-authority flag and the
     * carrier change flag are all true. If any one is false, for example when
     * setDefaultMultiAuthorityEnabled(false) is called after loading, the result is false.
     */
    public boolean isCarrierChangeEnabled()
    {
        return DFT_MULTI_AUTHORITY_ENABLED && getMultiAuthorityEnabled() && mCarrierChangeEnabled;
    }

    public String getCombineFleetAddress() {
        return mCombineFleetAddress;
    }
    private void setCombineFleetAddress(String str) {
        mCombineFleetAddress = str;
    }
    
    public boolean getAutoBigResetSelection() {
        return mAutoBigResetSelection;
    }
    private void setAutoBigResetSelection(boolean isAuto) {
        mAutoBigResetSelection = isAuto;
    }
    
    /**
     * Retrieve the time (in minutes) prior to the first notification of a transition to or from OFF duty.
     *
     * @return time in minutes prior to transition event.
     */
    public int getFirstNotificationWindow() {
        return mFirstNotificationWindow;
    }
    private void setFirstNotificationWindow( int minutes ) {
        mFirstNotificationWindow = minutes;
    }
    
    public int getBigDayExtensionLimit() {
        return mBigDayExtensionLimit;
    }
    private void setBigDayExtensionLimit( int minutes ) {
        mBigDayExtensionLimit = minutes;
    }

    /**
     * Retrieve the time (in minutes) prior to a second notification for a transition to or from OFF duty.
     *
     * @return time in minutes prior to transition event.
     */
    public int getSecondNotificationWindow() {
        return mSecondNotificationWindow;
    }
    private void setSecondNotificationWindow( int minutes ) {
        mSecondNotificationWindow = minutes;
    }

    /**
     * Retrieve the regular distance at which the user should get a timed notification.
     *
     * @return distance in miles.
     */
    public float getRadiusNotifyDistance() {
        return mRadiusNotifyDistance;
    }
    private void setRadiusNotifyDistance(float distance) {
        mRadiusNotifyDistance = distance;
    }

    /**
     * Retrieve the distance (for Short Haul) from a Short Haul destination that the user should get a timed notification.
     *
     * @return distance in miles.
     */
    public float getSHRadiusNotifyDistance() {
        return mSHRadiusNotifyDistance;
    }
    private void setSHRadiusNotifyDistance(float distance) {
        mSHRadiusNotifyDistance = distance;
    }
    
    /**
     * With the defaults, a short haul rule gets 20 miles and any other rule gets 10. Only the
     * rule's isShortHaulRule answer decides which distance is used.
     */
    public float getNotificationAlertDistance(IHosRule rule)
    {
        float distance = mRadiusNotifyDistance;
        
        if ( rule.isShortHaulRule() ) distance = mSHRadiusNotifyDistance;
        
        return distance;
    }

    /**
     * Retrieve the current status of the AutoShortHaulSelectionEnable config setting.
     *
     * @return true if short haul rule is to be auto selected if they are enabled.
     */
    public boolean isAutoSelectShortHaul() {
        return mAutoSelectShortHaul;
    }
    private void setAutoSelectShortHaul(boolean autoSelectShortHaul) {
        mAutoSelectShortHaul = autoSelectShortHaul;
    }

    /**
     * Retrieve the starting location category location for Short Haul rules.
     *
     * @return the starting location category value.
     */
    public String getShortHaulStartLocation() {
        return mShortHaulStartLocation;
    }
    private void setShortHaulStartLocation(String location) {
        mShortHaulStartLocation = location;
    }

    /**
     * Retrieve the starting latitude of a vehicle for Short Haul rules.
     *
     * @return the starting latitude of a vehicle.
     */
    public float getShortHaulStartLatitude() {
        return mShortHaulStartLatitude;
    }
    private void setShortHaulStartLatitude(float latitude) {
        mShortHaulStartLatitude = latitude;
    }

    /**
     * Retrieve the starting longitude of a vehicle for Short Haul rules.
     *
     * @return the starting longitude of a vehicle.
     */
    public float getShortHaulStartLongitude() {
        return mShortHaulStartLongitude;
    }
    private void setShortHaulStartLongitude(float longitude) {
        mShortHaulStartLongitude = longitude;
    }

    public boolean isShortHaulEnabled() {
        return mShortHaulEnabled;
    }

    public void setShortHaulEnabled(boolean shortHaulEnabled)  { mShortHaulEnabled = shortHaulEnabled; }

    private void setShortHaulPromptOnDuty(boolean shortHaulPromptOnDuty){
        mPromptShortHaulWhenOnDuty = shortHaulPromptOnDuty;
    }

    public boolean promptShortHaulWhenOnDuty(){
        return mPromptShortHaulWhenOnDuty;
    }

    public int getBtRecoveryTime() { return mBtRecoveryTime; }
    private void setBtRecoveryTime(int btRecoveryTime) { mBtRecoveryTime = btRecoveryTime; }

    /**
     * @return time, in seconds after transmission stopped, to activate or change Paper Log Mode
     */
    public int getPlmActivationTime() { return mPlmActivationTime * 60; }
    /**
     * Stored in minutes. A negative value is ignored, leaving the previous value (30 after
     * setDefaults). getPlmActivationTime multiplies by 60, so 30 becomes 1800 seconds.
     */
    private void setPlmActivationTime(int plmActivationTime)
    {
        if ( plmActivationTime >= 0 ) mPlmActivationTime = plmActivationTime;
    }

    /**
     * @return the frequency for which we should repeat the warning to activate PLM while the tablet is disconnected from the ELD
     */
    public int getDisconnectedWarningFrequency() { return mDisconnectedWarningFrequency; }
    private void setDisconnectedWarningFrequency(int disconnectedWarningFrequency) { mDisconnectedWarningFrequency = disconnectedWarningFrequency; }

    /** sets and gets the PLM alert repeat time */
    private int mPLMAlertInDOrSBKeepTime = 600;

    public int getPLMAlertInDOrSBKeepTime() {
        return mPLMAlertInDOrSBKeepTime;
    }

    public void setPLMAlertInDOrSBKeepTime(int time) {
        mPLMAlertInDOrSBKeepTime = time;
    }

    public int getEldTimeToLive() {
        return mEldTimeToLive;
    }
    private void setEldTimeToLive(int eldTimeToLive) {
        mEldTimeToLive = eldTimeToLive;
    }

    public int getAvlUseableLifespan() {
        return mAvlUseableLifespan;
    }
    private void setAvlUseableLifespan(int avlUseableLifespan) {
        mAvlUseableLifespan = avlUseableLifespan;
    }

    public int getEldPowerComplianceMonitoringDistance() {
        return mPowerMonitoringDistance;
    }
    private void setEldPowerComplianceMonitoringDistance(int powerMonitoringDistance) {
        mPowerMonitoringDistance = powerMonitoringDistance;
    }

    public int getEldDataRecordingComplianceMonitoringAvailableMemoryPercentage() {
        return mDataRecordingMonitoringAvailableMemoryPercentage;
    }
    public void setEldDataRecordingComplianceMonitoringAvailableMemoryPercentage(int percentage) {
        mDataRecordingMonitoringAvailableMemoryPercentage = percentage;
    }

    public int getEldDataRecordingAvailableMemoryMalfunctionDuration() {
        return mDataRecordingAvailableMemoryMalfunctionDuration;
    }
    public void setEldDataRecordingMemoryMalfunctionDuration(int memoryMalfunctionDuration) {
        mDataRecordingAvailableMemoryMalfunctionDuration = memoryMalfunctionDuration;
    }

    public boolean isMobileReferenceUnit() {
        return mMobileReferenceUnit;
    }
    public void setMobileReferenceUnit(boolean mobileReferenceUnit) {
        mMobileReferenceUnit = mobileReferenceUnit;
    }

    public boolean isAllowAobrdLogEdit() {
        return mAllowAobrdLogEdit;
    }
    private void setAllowAobrdLogEdit(boolean allowAobrdLogEdit) {
        mAllowAobrdLogEdit = allowAobrdLogEdit;
    }

    public int getEldTimingComplianceMonitoringInterval() {
        return mTimingComplianceMonitoringInterval;
    }
    private void setEldTimingComplianceMonitoringInterval(int timingComplianceMonitoringInterval) {
        mTimingComplianceMonitoringInterval = timingComplianceMonitoringInterval;
    }

    // Host modes: 1 - AOBRD only, 2 - ELD only, 3 - mixed
    public int getHostMode() {
        return mHostMode;
    }
    public boolean isAobrdHostMode() {
        return (mHostMode == 1);
    }
    public boolean isEldHostMode() {
        return (mHostMode == 2);
    }
    public boolean isMixedHostMode() {
        return (mHostMode == 3);
    }
    /**
     * Upper-cases before comparing, so the match ignores case: "aobrd" gives 1, "Eld" gives 2, and
     * "mixed" or any unknown string gives 3.
     */
    private void setHostMode(String mode) {
        mode = mode.toUpperCase();
        if (mode.equals(HOST_MODE_AOBRD)) {
            mHostMode = 1;
        } else if (mode.equals(HOST_MODE_ELD)) {
            mHostMode = 2;
        } else {
            mHostMode = 3;
        }
    }

    public int getEldDataRecordingComplianceMonitoringAvailableStorage() {
        return mDataRecordingMonitoringAvailableStorage;
    }
    private void setEldDataRecordingComplianceMonitoringAvailableStorage(int dataRecordingMonitoringAvailableStorage) {
        mDataRecordingMonitoringAvailableStorage = dataRecordingMonitoringAvailableStorage;
    }

    /**
     * @return the time reference source indicator
     */
    public int getTimeReferenceSource() { return mTimeReferenceSource; }
    private void setTimeReferenceSource(int timeReferenceSource) { mTimeReferenceSource = timeReferenceSource; }

    /**
     * Only updates the static defaults. Existing instances keep their copies until their next
     * setDefaults or initialize call.
     */
    public static void setETSDefaults(String postUrl, String statusUrl, String healthUrl, String params, String src) {
        defaultEtsPostUrl = postUrl;
        defaultEtsStatusUrl = statusUrl;
        defaultEtsHealthUrl = healthUrl;
        defaultEtsParams = params;
        defaultEtsSource = src;
    }

    /**
     * Changes the static default for the yard-move geofence flag, which instances copy on their
     * next setDefaults or initialize call.
     */
    public static void setDefaultYmgfDefault( boolean enabled )
    {
        DEFAULT_YMGF_ENABLED = enabled;
    }

    /**
     * Affects existing instances immediately through isMultiAuthorityEnabled and
     * isCarrierChangeEnabled, which read this static value on every call. It is also copied as the
     * default on the next setDefaults call.
     */
    public static void setDefaultMultiAuthorityEnabled(boolean b)
    {
        DFT_MULTI_AUTHORITY_ENABLED = b;
    }

    /**
     * Requires both the static default and the instance flag, so a host setting of true has no
     * effect while the static default is false.
     */
    public boolean isMultiAuthorityEnabled()
    {
        return DFT_MULTI_AUTHORITY_ENABLED && getMultiAuthorityEnabled();
    }

    public String getEtsPostUrl() {
        return mEtsPostUrl;
    }
    private void setEtsPostUrl(String postUrl) {
        mEtsPostUrl = postUrl;
    }

    public String getEtsStatusUrl() {
        return mEtsStatusUrl;
    }
    private void setEtsStatusUrl(String statusUrl) {
        mEtsStatusUrl = statusUrl;
    }

    public String getEtsHealthUrl() {
        return mEtsHealthUrl;
    }
    private void setEtsHealthUrl(String healthUrl) {
        mEtsHealthUrl = healthUrl;
    }

    public int getEtsQueryDelay() {
        return mEtsQueryDelay;
    }
    private void setEtsQueryDelay(int delay) {
        mEtsQueryDelay = delay;
    }

    public int getEtsQueryInterval() {
        return mEtsQueryInterval;
    }
    private void setEtsQueryInterval(int interval) {
        mEtsQueryInterval = interval;
    }

    public int getEtsMaxConnectionRetries() {
        return mEtsMaxConnectionRetries;
    }
    private void setEtsMaxConnectionRetries(int maxConnectionRetries) {
        mEtsMaxConnectionRetries = maxConnectionRetries;
    }
    public int getEtsConnectionTimeout() {
        return mEtsConnectionTimeout;
    }
    private void setEtsConnectionTimeout(int timeout) {
        mEtsConnectionTimeout = timeout;
    }
    public int getEtsReadTimeout() {
        return mEtsReadTimeout;
    }
    private void setEtsReadTimeout(int timeout) {
        mEtsReadTimeout = timeout;
    }


    public int getEtsQueryTimeout() {
        return mEtsQueryTimeout;
    }
    private void setEtsQueryTimeout(int timeout) {
        mEtsQueryTimeout = timeout;
    }

    /**
     * Splits the parameter string on commas into entries and each entry on colons, keeping only
     * the first two parts. For example, "a:1,b:2" gives (a,1),(b,2), and "k:v:w" gives (k,v) with
     * w dropped. Every entry must contain a colon, including the single entry produced by an empty
     * string, or keyValue[1] is out of bounds.
     */
    public ArrayList<Tuple<String, String>> getEtsParams() {
        String[] params = mEtsParams.split(",");
        ArrayList<Tuple<String, String>> keyValuePairs = new ArrayList<>();
        for (String param: params) {
            String[] keyValue = param.split(":");
            keyValuePairs.add(new Tuple<>(keyValue[0], keyValue[1]));
        }
        return keyValuePairs;
    }
    public String getEtsParamsString() { return mEtsParams; }
    private void setEtsParams(String params) {
        mEtsParams = params;
    }

    public String getEtsSrc() {
        return mEtsSrc;
    }
    private void setEtsSrc(String src) {
        mEtsSrc = src;
    }

    public int getMotionWarningTime() {
        return mMotionWarningTime;
    }
    private void setMotionWarningTime(int motionWarningTime) {
        mMotionWarningTime = motionWarningTime;
    }

    public int getBigDayRequiredDutyTours() {
        return mBigDayRequiredDutyTours;
    }
    private void setBigDayRequiredDutyTours(int bigDayRequiredDutyTours) {
        mBigDayRequiredDutyTours = bigDayRequiredDutyTours;
    }

    /**
     * Raw rule history text as received, written back by toInitString; getHistoricRule searches
     * the parsed list instead.
     */
    private String mRuleHistoryData;

    /**
     * Clears the list first, so a failed parse never mixes new entries with the earlier history.
     * Entries added before a JSONException stay in the list.
     */
    private void setRuleHistory(String input) {
        mRuleHistory.clear();
        // Extract the JSON array from the raw rule history data before parsing it.

        String data = RuleHistoryJsonAdapter.extractJsonArrayFromRawRuleHistory(input);

        // Stored before parsing, so toInitString writes back the raw input even when parsing
        // fails.
        mRuleHistoryData = input;
        try {
            // Malformed text, a non-object element, or a missing RuleId or Zone key all throw
            // JSONException, which is caught and logged below.
            JSONArray ruleHistoryArray = new JSONArray(data);

            for (int eldCount = 0; eldCount < ruleHistoryArray.length(); ++eldCount) {
                JSONObject jsonObject = ruleHistoryArray.getJSONObject(eldCount);
                // Subtract one from the host rule id
                String ruleId = String.valueOf(jsonObject.getInt("RuleId") - 1);
                // For example, {"RuleId":26,"Zone":"0"} becomes a RuleHistory with zone "0" and
                // rule id "25". That matches the internal string ids held in mEnabledRules, which
                // getHistoricRule compares against.
                mRuleHistory.add(new RuleHistory(jsonObject.getString("Zone"), ruleId));
            }
        } catch (JSONException e) {
            Logger.get().e(LOG_TAG, "setRuleHistory failed to parse registration array", e);
        }

    }

    /**
     * Empty input returns early and keeps any earlier registration string and list. Parsed entries
     * replace the earlier list.
     */
    private void setEldRegistration(String input) {
        if(StringUtils.isEmpty(input)){
            return;
        }
        // The raw string is kept before parsing and the list is cleared only after the empty
        // check. A parse failure therefore keeps the new raw text together with whatever entries
        // were parsed before the failure.
        mEldRegistration = input;
        mEldRegistrationList.clear();
        try {
            JSONObject jsonObject = new JSONObject(input);

            // Expects a top-level object with an "elds" array; a missing key throws JSONException.
            JSONArray eldRegJsonArray = jsonObject.getJSONArray("elds");

            for (int eldCount = 0; eldCount < eldRegJsonArray.length(); ++eldCount) {
                // Each array element is turned back into JSON text and deserialized by Gson into
                // an EldRegistration, matching fields by name. A new Gson instance is created for
                // each element.
                Gson gson = new Gson();
                String regString = eldRegJsonArray.getJSONObject(eldCount).toString();
                mEldRegistrationList.add(gson.fromJson(regString, EldRegistration.class));
            }
        } catch (JSONException e) {
            Logger.get().e(LOG_TAG, "setEldRegistration failed to parse registration array", e);
        }

    }

    /**
     * @param operatingZone check against the rule list received with the rule for each enabled operating zone
     * @return historic rule if operating zone is valid and was enabled, otherwise return -1
     * */
    public int getHistoricRule(int operatingZone) {
        // Walks the history in order. For each entry whose zone matches, it returns the entry's
        // rule id if that id is among the enabled rules; otherwise it logs and keeps looking. It
        // returns -1 when the history is empty or no enabled match exists. For example, with
        // history zone 0 rule "25" and enabled ["3","25"], a query for zone 0 returns 25.
        int historicOperatingZone;
        if(mRuleHistory.isEmpty()) {
            Logger.get().d(LOG_TAG, " The rule history was empty");
            return -1;
        }

        for(RuleHistory rule : mRuleHistory) {
            // The stored zone must be numeric, or parseInt throws NumberFormatException, which is
            // not caught here.
            historicOperatingZone = Integer.parseInt(rule.getOperatingZone());

            if(historicOperatingZone == operatingZone) {
                // Check if historical rule is enabled for operating zone
                for (String enabledRule : mEnabledRules) {
                    // Plain string equality, so "25" and "025" count as different ids.
                    if (enabledRule.equals(rule.getRuleId())){
                        return Integer.parseInt(rule.getRuleId());
                    }
                }
                Logger.get().d(LOG_TAG, " The rule " + rule.getRuleId() + " for Operating Zone " + operatingZone + " was not enabled");

            }

        }

        return -1;
    }

    /**
     * Looks the tractor up in the Fleet singleton by serial number to get its telematics device
     * type, using Unknown and logging a warning when the tractor is not found. It then searches
     * registrations by that type and the current app type.
     */
    public EldRegistration getEldRegistration(long serialNumber)
    {
        // find registration based on the tractor's telematics device type
        IObc.TelematicsDeviceType obcType = IObc.TelematicsDeviceType.Unknown;
        Tractor tractor = Fleet.getInstance().getTractor(serialNumber);
        if (tractor != null)
        {
            obcType = tractor.getTelematicsDeviceType();
        }
        else
        {
            Logger.get().w(LOG_TAG, "getEldRegistration() Unknown tractor. Serial number: " + serialNumber);
        }

        return getEldRegistration(obcType, getEldRegistrationAppType());
    }

    /**
     * Compares each registration's ELD id case-insensitively. The loop does not break, so when
     * several entries match, the last one wins. If none matches, it logs an error and returns a
     * new registration built from the given id and the default registration and certification ids.
     */
    public EldRegistration getEldRegistration(String eldId)
    {
        EldRegistration foundReg = null;

        for ( EldRegistration eldRegistration : mEldRegistrationList ) {

            if (eldId.compareToIgnoreCase(eldRegistration.getEldId()) == 0)
            {
                foundReg = eldRegistration;
            }
        }
        
        if ( foundReg == null )
        {
            Logger.get().e(LOG_TAG, "getEldRegistration() Invalid ELD ID. Unable to find ELD registration for " + eldId);

            // The fallback has an Unknown device type and empty strings in the other fields. The
            // default ids come from the static getters, which depend on the integration flag in
            // IgnitionGlobals.
            foundReg = new EldRegistration(eldId, "", "",
                                            IObc.TelematicsDeviceType.Unknown.toString(),
                                            getDefaultEldRegistrationId(),
                                            "",
                                            getDefaultCertificationId());
        }
        
        return foundReg;
    }

    /**
     * Returns ELD_APP_TYPE_DRIVE when the IgnitionGlobals integration flag is on, and
     * ELD_APP_TYPE_XRS otherwise.
     */
    private String getEldRegistrationAppType()
    {
        String appType = ELD_APP_TYPE_XRS;
        if(IgnitionGlobals.isMilesAheadIntegrationEnabled())
        {
            appType = ELD_APP_TYPE_DRIVE;
        }

        return appType;
    }

    /**
     * Get the default ELD ID, XRSAN1 without or AMG002 with Miles Ahead integration.
     * @return Default ELD identifier.
     */
    public static String getDefaultEldId() {
        if (IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
            return DEFAULT_MILES_AHEAD_ELD_ID;
        }
        return DEFAULT_XRS_STANDALONE_ELD_ID;
    }

    /**
     * Get the default ELD registration ID, 7SG3 without or V7S9 with Miles Ahead integration.
     * @return Default ELD registration identifier.
     */
    public static String getDefaultEldRegistrationId() {
        if (IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
            return DFT_MILES_AHEAD_ELD_REGISTRATION_ID;
        }
        return DFT_XRS_STANDALONE_ELD_REGISTRATION_ID;
    }

    /**
     * Get the default ELD certification ID, 1F31 without or 1F34 with Miles Ahead integration.
     * @return Default ELD certification identifier.
     */
    public static String getDefaultCertificationId() {
        if (IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
            return DFT_MILES_AHEAD_CERTIFICATION_ID;
        }
        return DFT_XRS_STANDALONE_CERTIFICATION_ID;
    }

    /**
     * Returns the first registration whose converted device type equals obcType and whose app type
     * matches eldRegAppType, ignoring case. If none matches, it logs an error and returns a new
     * registration built from the default ELD id, the requested app type and device type, and the
     * default registration and certification ids.
     */
    private EldRegistration getEldRegistration(IObc.TelematicsDeviceType obcType, String eldRegAppType)
    {
        EldRegistration foundReg = null;
        
        for ( EldRegistration eldRegistration : mEldRegistrationList ) {
            // The stored device type is a string, so it is converted to the enum before comparing
            // with equals.
            IObc.TelematicsDeviceType regObcType     = IObc.TelematicsDeviceType.convertTelematicsDeviceTypeToEnum(eldRegistration.getObcType());
            String                    regEldRegId    = eldRegistration.getAppType();

            // check for matching obc type and app type
            if ( obcType.equals(regObcType) && eldRegAppType.compareToIgnoreCase(regEldRegId) == 0 ) {
                foundReg = eldRegistration;
                break;
            }
        }
        
        if ( foundReg == null )
        {
            Logger.get().e(LOG_TAG, "getEldRegistration() Invalid ELD. Unable to find ELD registration for obc: " + obcType + " app: " + eldRegAppType);

            foundReg = new EldRegistration(getDefaultEldId(),
                                            eldRegAppType,
                                            "",
                                            obcType.toString(),
                                            getDefaultEldRegistrationId(),
                                            "",
                                            getDefaultCertificationId());
        }
        
        return foundReg;
    }

    public CommentInputMethod getLogEditorCommentInputMethod() {
        return mLogEditorCommentInputMethod;
    }
    private void setLogEditorCommentInputMethod(int inputMethod) {
        mLogEditorCommentInputMethod = toInputMethod(inputMethod);
    }

    public CommentInputMethod getManualDutyStatusChangeCommentInputMethod() {
        return mManualDutyStatusChangeCommentInputMethod;
    }
    private void setManualDutyStatusChangeCommentInputMethod(int inputMethod) {
        mManualDutyStatusChangeCommentInputMethod = toInputMethod(inputMethod);
    }

    public CommentInputMethod getRemarkInputMethod() {
        return mRemarkInputMethod;
    }
    private void setRemarkInputMethod(int inputMethod) {
        mRemarkInputMethod = toInputMethod(inputMethod);
    }
    /**
     * Ordinals at or above the enum's length fall back to FreeForm instead of indexing past the
     * end of values().
     */
    public CommentInputMethod toInputMethod(int ordinal) {
        if (ordinal < CommentInputMethod.values().length) {
            return CommentInputMethod.values()[ordinal];
        } else {
            return CommentInputMethod.FreeForm;
        }
    }

    public int getShippingInfoType() {
        return mShippingInfoType;
    }
    private void setShippingInfoType(int shippingInfoType) {
        mShippingInfoType = shippingInfoType;
    }

    public boolean isNegativeHosTimersEnabled() {
        return mNegativeHosTimersEnabled;
    }

    private void setNegativeHosTimersEnabled(boolean enabled) {
        mNegativeHosTimersEnabled = enabled;
    }

    /**
     * True only when the stored count is 2, which happens for host code 1 or any unrecognised
     * code.
     */
    public boolean areManualDutyStatusChangeBothCommentsEnabled() {
        return mManualDutyStatusChangeNumberOfCommentsEnabled == DS_CHANGE_TWO_COMMENTS;
    }

    // Maps the host value to the number of comments: 0 -> 1, 1 -> 2, 2 -> 0, anything else -> 2
    public void setManualDutyStatusChangeNumberOfCommentsEnabled(int number) {
        switch (number) {
            case 0:
                mManualDutyStatusChangeNumberOfCommentsEnabled = 1;
                break;
            case 1:
                mManualDutyStatusChangeNumberOfCommentsEnabled = DS_CHANGE_TWO_COMMENTS;
                break;
            case DS_CHANGE_TWO_COMMENTS:
                mManualDutyStatusChangeNumberOfCommentsEnabled = 0;
                break;
            default:
                mManualDutyStatusChangeNumberOfCommentsEnabled = DS_CHANGE_TWO_COMMENTS;
                break;
        }
    }

    public int getManualDutyStatusChangeNumberOfCommentsEnabled() {
        return mManualDutyStatusChangeNumberOfCommentsEnabled;
    }


    public int getTimeWindowForPastEventsForEmailLogRequest() {
        return mTimeWindowForPastEventsForEmailLogRequest;
    }

    private void setTimeWindowForPastEventsForEmailLogRequest(int timeWindowForPastEventsForEmailLogRequest) {
        mTimeWindowForPastEventsForEmailLogRequest = timeWindowForPastEventsForEmailLogRequest;
    }

    public void setForceLogout(boolean enabled) {
        mForceLogout = enabled;
    }

    public boolean isForceLogout() {
        return mForceLogout;
    }

    public String getEtsDestinationType() {
        return mEtsDestinationType;
    }

    /**
     * Compares exact, case-sensitive strings. "ccmtaEmail" gives 3, "email" gives 2 and "ws" gives
     * 1. Any other value, including the default DFT_DESTINATION_TYPE, gives 4.
     */
    public int getEtsDestinationTypeValue() {

        if(mEtsDestinationType.equals("ccmtaEmail")) {
            return 3; // CcmtaEmail
        } else if(mEtsDestinationType.equals("email")) {
            return 2; // DriverEmail
        } else if(mEtsDestinationType.equals("ws")) {
            return 1; // WS
        } else {
            return 4; // CcmtaEmailDriver
        }

    }

    public void setEtsDestinationType(String destinationType) {
        mEtsDestinationType = destinationType;
    }

    public boolean isYmgfEnabled() {
        return mYmgfEnabled;
    }

    // A non-zero rejection time from the hidden diagnostics overrides the configured one
    public int getUvaRejectionTime() {
        // The override is read from HiddenDiagnosticsActivity on every call, so it takes effect
        // without reloading the configuration. With no override and default settings, the result
        // is 480.
        int uvaLengthRejectionTime = HiddenDiagnosticsActivity.getUvaLengthRejectionTime();
        return uvaLengthRejectionTime == 0 ? mUvaRejectionTime : uvaLengthRejectionTime;
    }

    private void setYmgfEnabled(boolean enabled) {
        mYmgfEnabled = enabled;
    }


    private static final int DFT_AUTO_CHG_ON_TIME = 120;

    public static final int DFT_CAN_RULE = 5;
    public static final int DFT_US_RULE = 25;

    private static final int DFT_FIRST_NOTIFICATION_WINDOW = 60; //initial warning time

    private static final int DFT_SHIPPING_INFO_TYPE = 0;

    private static final String DFT_HOS_ENABLES_RULES = "";
    private static final int DFT_HOS_RULE_ID = 25;
    /**
     * Read by initialize as the fallback for the adot key; setAutoDSChangeThresholdON accepts it
     * because it is not negative.
     */
    private static final float DFT_AUTO_CHG_ON_THRESHOLD = 0.1F; // threshold required for changes to ON
    private static final int DFT_AUTO_CHG_DR_TIME = 60;
    private static final float DFT_AUTO_CHG_DR_THRESHOLD = 0.8F; // threshold required for changes to DR
    private static final int DFT_AUTO_DRIVING_ADSR = 0;     // Driving speed not required by default
    private static final boolean DFT_ENABLE_CHANGE_RULE = true;
    private static final boolean DFT_ALLOW_CO_DRIVER = true;
    private static final boolean DFT_ALLOW_CO_DRIVER_WHILE_MOTION = true;
    private static final float DFT_AUTO_DRIVING_ADST = 0.2F;

    private static final String DFT_SHORTHAUL_START_LOCATION = "";
    /**
     * The invalid-location values from GpsLocation are used as defaults, so until the host sends
     * coordinates the short haul start position holds these values.
     */
    private static final float DFT_SHORTHAUL_START_LATITUDE = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
    private static final float DFT_SHORTHAUL_START_LONGITUDE = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
    private static final boolean DFT_SHORT_HAUL_ENABLED = false;  // short haul rule default is not enabled
    private static final boolean DFT_AUTO_SELECT_SHORTHAUL = false;  // short haul rule is not selected by default
    private static final boolean DFT_SHORT_HAUL_PROMPT_ON_DUTY = false;  // disable prompting for short haul when On Duty
    private static final float DFT_SH_RADIUS_NOTIFY_DISTANCE = 20F; //20 miles driver notified is set by default
    private static final float DFT_RADIUS_NOTIFY_DISTANCE = 10F; //10 miles is set by default for regular notification distance
    private static final int DFT_SECOND_NOTIFICATION_WINDOW = 30; // will support second warning time value

    private static final boolean DFT_CARRIER_CHANGE_ENABLED = false;
    private static final boolean DFT_SET_ON_DUTY_AFTER_LOGIN = false;
    private static final boolean DFT_SET_OFF_DUTY_AFTER_LOGOUT = true;
    private static final boolean DFT_AUTO_BIG_RESET_SELECTION = true;     // big reset selection is automatic by default
    private static final boolean DFT_FORCE_LOGOUT = false;

    /**
     * Used only as initialize's fallback for the tmref key; setDefaults does not assign the time
     * reference source.
     */
    public  static final int DFT_TIME_REFERENCE_SOURCE = 1;

    static {
        LOG_TAG = HOSModule.class.getSimpleName();
        DFT_LOG_EDITOR_COMMENT_IM = CommentInputMethod.FreeForm;
        DFT_MANUAL_DS_CHANGE_COMMENT_IM = CommentInputMethod.None;
        DFT_REMARK_IM = CommentInputMethod.FreeForm;
    }

}
