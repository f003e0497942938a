/*
 * Decodes a driver login reply from a transaction stream into identity, credentials, lockout
 * counters and company ELD settings, and carries the same data between Android components as a
 * Parcelable. readBodyContent uses the response status inherited from HttpResponse to choose which
 * fields to read. A success status reads the full profile, including an optional OTA block that is
 * applied as a side effect. It also reads a keyed "additional" string, which parseAdditionalInfo
 * turns into settings with defaults and a JSON reporting site. The parcel constructor and
 * writeToParcel must handle fields in the same order, with sixteen flags packed into one boolean
 * array.
 */
package com.pelrarel.ignition.http.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.gson.ClassJsonAdapter;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.ota.OTAInfo;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.application.trip.gson.PolygonPointJsonAdapter;
import com.pelrarel.ignition.application.trip.gson.SiteJsonAdapter;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.session.IgnitionSession;

/**
 * Fields are filled either by readBodyContent from the stream or by the private Parcel
 * constructor; most setters are private, so callers outside this class mostly read values.
 */
public class LoginResponse extends HttpResponse implements Parcelable
{
    private boolean mPersonalConveyanceEnabled;
    private boolean mYardMoveEnabled;    
    private boolean mYardMoveConfigurationUpdated;    
    private boolean mPersonalConveyanceConfigurationUpdated;
    private boolean mWillPairConfigurationUpdated;
    private boolean mEldExemptionConfigurationUpdated;
    private boolean mSBWillPair;
    /**
     * Every boolean and int below starts at the Java default of false or 0 until a stream read or
     * a parcel fills it, not at the DFT_ constants further down.
     */
    private boolean mAllowSBPairOverride;
    
    private int mYardMoveSpeedTerminationThreshold;
    private boolean mYardMovePowerCycleTermination;
    private boolean mYardMoveSpeedTermination;
    private boolean mYardMoveGeofenceTermination;    
    private int mMaximumPersonalConveyanceDistance;
    private String  mName;
    private boolean mLoggedIn;
    private String  mFirstName;
    private String  mLastName;
    /**
     * Read as a long on a success status only, and carried through the parcel unchanged.
     */
    private long    mDriverSid;
    private DTDateTime mLastCommunicationTime;
    private String mLastLoggedInPhoneNumber;
    private boolean mEldExempt;   
    private String mCdlNumber;
    private String mCdlState;
    private boolean mForceLogout;
    private String mOrgName;
    private String mOrgId;
    /**
     * Together with mSecondsToUnlockDriver, filled only when the status is 80, which LoginResult
     * maps to DRIVER_LOCKED.
     */
    private int mLeastInvalidPswTimesToLockDriver;
    private int mSecondsToUnlockDriver;
    /**
     * Filled only when the status is 28, which LoginResult maps to PASSWORD_INVALID.
     */
    private int mLeftInvalidPswTimesToLockDriver;
    private String mDid;
    private String mPIN;//driver pin
    private String mToken;
    private boolean mBigDaysAvailable;
    private String mCdlJurisdictionAbbrev;
    private int mDutyToursRemainingForBigDayEligibility;
    /**
     * KWD_ constants are the keys looked up in the "additional" string by
     * StringUtils.getParseValue; they must match the keys the sender writes, so renaming one
     * silently drops that setting to its default.
     */
    private static final String KWD_BIG_DAY_EXEMPTION_AVAILABLE = "mbgd";
    private static final String KWD_ENABLED_PERSONAL_CONVEYANCE = "epcv";
    private static final String KWD_MPCD = "mpcd";
    private static final String KWD_YARD_MOVE_ENABLED = "eyme";  
    private static final String KWD_YARD_MOVE_POWER_CYCLE_TERMINATION_OPTION = "ympct";
    private static final String KWD_YARD_MOVE_SPEED_TERMINATION_OPTION = "ymspt";
    private static final String KWD_YARD_MOVE_GEOFENCE_TERMINATION_OPTION = "ymgft";
    private static final String KWD_YARD_MOVE_SPEED_TERMINATION_THRESHOLD = "ymstt";
    private static final String KWD_ADVERSE_WEATHER_OPTION_ENABLED = "eawo";
    
    private static final String KWD_ELD_YARD_MOVE_CONFIGURATION_UPDATED = "ymupd";
    private static final String KWD_ELD_PERSONAL_CONVEYANCE_CONFIGURATION_UPDATED = "pcupd";
    private static final String KWD_ELD_WILL_PAIR_CONFIGURATION_UPDATED = "wpupd";
    
    private static final String KWD_ELD_EXEMPT_STATUS_UPDATED = "eeupd";    
    
    //ELD Current start of day hour
    private static final String KWD_COMPANY_CURRENT_START_OF_DAY_HOUR = "csod";
    //ELD Previous start of day hour
    private static final String KWD_COMPANY_PREVIOUS_START_OF_DAY_HOUR = "psod";
    private static final String KWD_SB_WILL_PAIR = "wlpr";
    
    private static final String KWD_ALLOW_SB_PAIR_OVERRIDE = "sosp";
    
    private static final String KWD_DEFAULT_REPORTING_LOCATION = "shloc";
    private static final String KWD_DEFAULT_REPORTING_LATITUDE = "shlat";
    private static final String KWD_DEFAULT_REPORTING_LONGITUDE = "shlon";
    private static final String KWD_DUTY_TOURS_REMAINING_FOR_BIG_DAY_ELIGIBILITY = "dtrbgd";
    
    private static final String KWD_DEFAULT_REPORTING_SITE = "site";
    
    private static final String KWD_CAN_RULE = "defaulthosruleca";
    private static final String KWD_US_RULE = "defaulthosruleus";
    
    /**
     * Both start-of-day hours are kept within 0 to 23 by their setters when parsed, but the Parcel
     * constructor assigns them directly without clamping.
     */
    private int mPreviousStartOfDayHour;
    private int mCurrentStartOfDayHour;
    private String mReportingLocation;
    private float mReportingLatitude;
    private float mReportingLongitude;
    private boolean mAdverseWeatherOptionEnabled;
    private Site mReportingSite;
    /**
     * Both default HOS rules hold the parsed value minus one, so a missing key ends up as -2 (see
     * parseAdditionalInfo).
     */
    private int mDefaultHosCanRule;
    private int mDefaultHosUsRule; 
    
    private static final String LOG_TAG = LoginResponse.class.getSimpleName();
   
    /**
     * DFT_ values apply only to keys absent from a non-empty additional string; when the string
     * has no content, parseAdditionalInfo returns early and the fields keep their Java defaults.
     */
    private static final int    DFT_MAX_PERSONAL_CONVEYANCE_DISTANCE = 0;
    private static final boolean DFT_PERSONAL_CONVEYANCE_ENABLED = false;
    private static final boolean DFT_BIG_DAYS_AVAILABLE = false;
    /**
     * The -1 default here differs from the 0 the field holds when no additional string is parsed
     * at all.
     */
    private static final int DFT_DEFAULT_DUTY_TOURS_REMAINING_FOR_BIG_DAY_ELIGIBILITY = -1;
    
    private static final boolean DFT_YARD_MOVE_ENABLED = false;    
    private static final boolean DFT_YARD_MOVE_POWER_CYCLE_TERMINATION_OPTION = true;
    private static final boolean DFT_YARD_MOVE_SPEED_TERMINATION_OPTION = false;
    private static final boolean DFT_YARD_MOVE_GEOFENCE_TERMINATION_OPTION = false;
    /**
     * Used when the additional string has content but lacks
     * KWD_YARD_MOVE_SPEED_TERMINATION_THRESHOLD.
     */
    private static final int DFT_YARD_MOVE_SPEED_TERMINATION_THRESHOLD = 20;    
    private static final boolean DFT_ELD_EXEMPTION_CONFIGURATION_UPDATED = false;
    private static final boolean DFT_SB_WILL_PAIR = false;
    private static final boolean DFT_ALLOW_SB_PAIR_OVERRIDE = false;    
    private static final int    DFT_COMPANY_PREVIOUS_START_OF_DAY_HOUR = 0;
    private static final int    DFT_COMPANY_CURRENT_START_OF_DAY_HOUR = 0;
    
    private static final String DFT_DEFAULT_REPORTING_SITE = "";
    private static final String DFT_DEFAULT_REPORTING_LOCATION = "";
    /**
     * The default reporting coordinates are the GpsLocation invalid-value sentinel, so callers can
     * tell "not configured" apart from a real position.
     */
    private static final float DFT_DEFAULT_REPORTING_LATITUDE = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
    private static final float DFT_DEFAULT_REPORTING_LONGITUDE = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
    private static final boolean DFT_ADVERSE_WEATHER_OPTION = true;
    private static final boolean DFT_ELD_WILL_PAIR_CONFIGURATION_UPDATED = false;
    private static final boolean DFT_ELD_PERSONAL_CONVEYANCE_CONFIGURATION_UPDATED = false;
    private static final boolean DFT_ELD_YARD_MOVE_CONFIGURATION_UPDATED = false;
    
    
    //MobileDid/Pin/Token
    public String getDid() {
        return mDid;
    }
    public void setDid(String mDid) {
        this.mDid = mDid;
    }
    
    public String getPIN() {
        return mPIN;
    }
    public void setPIN(String pin) {
        this.mPIN = pin;
    }
    
    public String getToken() {
        return mToken;
    }
    public void setToken(String token) {
        this.mToken = token;
    }

    /**
     * mName is the only field given a non-null value before any read, so getName returns "" on a
     * fresh instance.
     */
    public LoginResponse()
    {
        mName           = "";
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }
    
    /**
     * Never returns null: a missing first name becomes "" and surrounding whitespace is trimmed,
     * so " Ann " reads as "Ann".
     */
    public String getFirstName()
    {
        return (mFirstName == null) ? "" : mFirstName.trim();
    }
    
    /**
     * Same null-to-empty and trim handling as getFirstName.
     */
    public String getLastName()
    {
        return (mLastName == null) ? "" : mLastName.trim();
    }
    
    public String getDriverOrgName()
    {
        return mOrgName;
    }
    public String getDriverOrgId() {
    	return mOrgId;
    }

    public void setLeastInvalidPswTimesToLockDriver(int leastInvalidPswTimesToLockDriver)
    {
        this.mLeastInvalidPswTimesToLockDriver = leastInvalidPswTimesToLockDriver;
    }

    public int getLeastInvalidPswTimesToLockDriver()
    {
        return mLeastInvalidPswTimesToLockDriver;
    }

    public void setSecondsToUnlockDriver(int secondsToUnlockDriver)
    {
        this.mSecondsToUnlockDriver = secondsToUnlockDriver;
    }

    public int getSecondsToUnlockDriver()
    {
        return mSecondsToUnlockDriver;
    }

    public void setLeftInvalidPswTimesToLockDriver(int leftInvalidPswTimesToLockDriver)
    {
        this.mLeftInvalidPswTimesToLockDriver = leftInvalidPswTimesToLockDriver;
    }

    public int getLeftInvalidPswTimesToLockDriver()
    {
        return mLeftInvalidPswTimesToLockDriver;
    }

    public boolean isLoggedIn()
    {
        return mLoggedIn;
    }
    
    public DTDateTime getLastCommunicationTime()
    {
        return mLastCommunicationTime;
    }

    public String getLastLoggedInPhoneNumber() {
        return mLastLoggedInPhoneNumber;
    }   
    
    public boolean isEldExempt() {
        return mEldExempt;
    }    
    
    public String getCdlNumber()
    {
        return mCdlNumber;
    }
    
    public String getCdlState()
    {
        return mCdlState;
    }
    
    public long getDriverSid()
    {
        return mDriverSid;
    }

    /**
     * @return the jurisdiction code
     */
    public String getCdlJurisdictionAbbrev()
    {
        return mCdlJurisdictionAbbrev;
    }
    
    /**
     * Whether or not big days are available to the driver
     * */
    public boolean areBigDaysAvailable()
    {
        return mBigDaysAvailable;
    }

    private void setBigDaysAvailable(boolean bigDaysAvailable)
    {
        this.mBigDaysAvailable = bigDaysAvailable;
    }
    
    private void setDutyToursRemainingForBigDayEligibility(int dutyToursRemainingForBigDayEligibility)
    {
        this.mDutyToursRemainingForBigDayEligibility = dutyToursRemainingForBigDayEligibility;
    }

    public int getDutyToursRemainingForBigDayEligibility()
    {
        return mDutyToursRemainingForBigDayEligibility;
    }
    
    /**
     * Whether or not personal conveyance is enabled
     * */
    public boolean isPersonalConveyanceEnabled()
    {
        return mPersonalConveyanceEnabled;
    }
    
    /**
     * Set Whether or not personal conveyance is enabled
     * */
    private void setPersonalConveyanceEnabled(boolean personalConveyanceEnabled)
    {
        this.mPersonalConveyanceEnabled = personalConveyanceEnabled;
    } 
    
    public int getMaximumPersonalConveyanceDistance()
    {
        return mMaximumPersonalConveyanceDistance;
    }
    
    private void setMaximumPersonalConveyanceDistance(int maximumPersonalConveyanceDistance)
    {
        this.mMaximumPersonalConveyanceDistance = maximumPersonalConveyanceDistance;
    } 
    
    public boolean isYardMoveEnabled()
    {
        return mYardMoveEnabled;
    }
    
    private void setYardMoveEnabled(boolean yardMoveEnabled)
    {
        this.mYardMoveEnabled = yardMoveEnabled;
    }
    
    public boolean isYardMoveTerminatedByPowerCycle()
    {
        return mYardMovePowerCycleTermination;
    }    
    
    private void setYardMovePowerCycleTerminationOption(boolean powerCycleTermination)
    {
        this.mYardMovePowerCycleTermination = powerCycleTermination;
    }
    
    public boolean isYardMoveTerminatedBySpeed()
    {
        return mYardMoveSpeedTermination;
    }
    
    private void setYardMoveSpeedTerminationOption(boolean speedTermination)
    {
        this.mYardMoveSpeedTermination = speedTermination;
    }
    
    public boolean isYardMoveTerminatedByGeofence()
    {
        return mYardMoveGeofenceTermination;
    }
    
    private void setYardMoveGeofenceTerminationOption(boolean geofenceTermination)
    {
        this.mYardMoveGeofenceTermination = geofenceTermination;
    }
    
    public int getYardMoveSpeedTerminationThreshold()
    {
        return mYardMoveSpeedTerminationThreshold;
    }    
    
    private void setYardMoveSpeedTerminationThreshold(int yardMoveSpeedTerminationThreshold)
    {
        this.mYardMoveSpeedTerminationThreshold = yardMoveSpeedTerminationThreshold;
    }  
    
    public boolean isYardMoveConfigurationUpdated() {
        return mYardMoveConfigurationUpdated;
    }  
    
    private void setYardMoveConfigurationUpdated(boolean updated) {
        this.mYardMoveConfigurationUpdated = updated;
    }
    
    public boolean isPersonalConveyanceConfigurationUpdated() {
        return mPersonalConveyanceConfigurationUpdated;
    }  
    
    private void setPersonalConveyanceConfigurationUpdated(boolean updated) {
        this.mPersonalConveyanceConfigurationUpdated = updated;
    }
    
    public boolean isWillPairConfigurationUpdated() {
        return mWillPairConfigurationUpdated;
    }  
    
    private void setWillPairConfigurationUpdated(boolean updated) {
        this.mWillPairConfigurationUpdated = updated;
    }
        
    public boolean isEldExemptionConfigurationUpdated() {
        return mEldExemptionConfigurationUpdated;
    }  
    
    public void setEldExemptionConfigurationUpdated(boolean updated) {
        this.mEldExemptionConfigurationUpdated = updated;
    }
    
    public String getReportingLocation() {
        return mReportingLocation;
    }
    
    public void setReportingLocation(String reportingLocation) {
        this.mReportingLocation = reportingLocation;
    }
    
    public float getReportingLatitude() {
        return mReportingLatitude;
    }
    
    public void setReportingLatitude(float reportingLatitude) {
        this.mReportingLatitude = reportingLatitude;
    }
    
    public float getReportingLongitude() {
        return mReportingLongitude;
    }
    
    public void setReportingLongitude(float reportingLongitude) {
        this.mReportingLongitude = reportingLongitude;
    }
    
    public boolean isAdverseWeatherOptionEnabled() {
        return mAdverseWeatherOptionEnabled;
    }
    
    public void setAdverseWeatherOptionEnabled(boolean adverseWeatherOptionEnabled) {
        this.mAdverseWeatherOptionEnabled = adverseWeatherOptionEnabled;
    }
    
    public int getCurrentStartOfDayHour() {
        return mCurrentStartOfDayHour;
    }
    
    /**
     * Clamps the hour into 0 to 23: -5 becomes the default 0, 30 becomes 23, and 7 stays 7.
     */
    private void setCurrentStartOfDayHour(int currentStartOfDayHour) {
        
        if(currentStartOfDayHour < 0)
        {
            currentStartOfDayHour = DFT_COMPANY_CURRENT_START_OF_DAY_HOUR;
        }
        else if(currentStartOfDayHour > 23)
        {
            currentStartOfDayHour = 23;
        }
        
        this.mCurrentStartOfDayHour = currentStartOfDayHour;
    }   
    
    public int getPreviousStartOfDayHour() {
        return mPreviousStartOfDayHour;
    }    
    
    /**
     * Same clamping as setCurrentStartOfDayHour: negatives fall back to 0 and values above 23 are
     * capped at 23.
     */
    private void setPreviousStartOfDayHour(int previousStartOfDayHour) {
        
        if(previousStartOfDayHour < 0)
        {
            previousStartOfDayHour = DFT_COMPANY_PREVIOUS_START_OF_DAY_HOUR;
        }
        else if(previousStartOfDayHour > 23)
        {
            previousStartOfDayHour = 23;
        }
        
        this.mPreviousStartOfDayHour = previousStartOfDayHour;
    }   
    
    /*
     * @return Whether admin allows password override for SB pairing ? 
     */
    public boolean getAllowSBPairOverride()
    {
        return mAllowSBPairOverride;
    }

    private void setAllowSBPairOverride(boolean allowSBPairOverride)
    {
        this.mAllowSBPairOverride = allowSBPairOverride;
    }
    
    public boolean getSBWillPair()
    {
        return mSBWillPair;
    }

    private void setSBWillPair(boolean sBWillPair)
    {
        this.mSBWillPair = sBWillPair;
    }
    
    private void setDefaultHosCanRule(int defaultHosCanRule)
    {
        this.mDefaultHosCanRule = defaultHosCanRule;
    }
    
    public int getDefaultHosCanRule()
    {
        return mDefaultHosCanRule;
    }
    
    private void setDefaultHosUsRule(int defaultHosUsRule)
    {
        this.mDefaultHosUsRule = defaultHosUsRule;
    }
    
    public int getDefaultHosUsRule()
    {
        return mDefaultHosUsRule;
    }
    
    public void setReportingSite(Site reportingSite) {
        this.mReportingSite = reportingSite;
    }
    
    public Site getReportingSite() {
        return mReportingSite;
    }
    
    /**
     * Serializes only mName, and only for status 0; any other status leaves body null, so callers
     * must handle a null array.
     */
    @Override
    public byte[] bodyToBytes()
    {
        final int status = getResponseStatus();
        byte[] body = null;
        switch(status)
        {
            case 0:
                body = ByteConvertor.stringToBytes(mName);
                break;
        }
        
        return body;
    }
    
    /**
     * Mirrors bodyToBytes for logging: status 0 gives "mName=" plus the name, any other status
     * gives an empty string.
     */
    @Override
    public String bodyToString() 
    {
        final StringBuilder sbuf = new StringBuilder();
        final int status = getResponseStatus();
        switch(status)
        {
            case 0:
                sbuf.append("mName=").append(mName);
                break;
        }
        return sbuf.toString();
    }
    
    
    
    /**
     * The stream is positional, so the reads for each status must keep exactly this order and
     * count; adding, removing or reordering a read shifts every later field. Statuses other than
     * 0, 80 and 28 read no body at all.
     */
    @Override
    protected void readBodyContent(ITransactionStream in)
    {
        final int status = getResponseStatus();
        switch(status)
        {
            case 0:
                mName           = in.readString();
                mOrgId = in.readString();
                mOrgName = in.readString();
                mFirstName      = in.readString();
                mLastName       = in.readString();
                // An OTA block follows only when this count is positive; otherwise nothing is read
                // for it and the next value is mLoggedIn.
                int otaSize   = in.readInt();
                if(otaSize > 0) {
                    try {
                        OTAInfo ota = in.readClass(OTAInfo.class);
                        LoginApplication loginApp = LoginApplication.getInstance();
                        // The OTA info is applied and saved only when no login is active or the
                        // session reports offline, so a reply arriving while the driver is logged
                        // in and online reads the block but discards it.
                        if(!loginApp.isLogin() || IgnitionSession.getInstance().isOffline(true)) {
                            OTAApplication.getInstance().initAppOta(ota, true);
                            ota.save();
                        }
                    } catch(Exception e) {
                        SysLog.error(268439809, LOG_TAG, "Error When Parse OTA info", e);
                    }
                }
                
                mLoggedIn           = in.readBoolean();
                mLastCommunicationTime   = in.readDateTime();
                mLastLoggedInPhoneNumber   = in.readString();
                
                mEldExempt          = in.readBoolean();
                mCdlNumber          = in.readString();
                mCdlState           = in.readString();
                mDriverSid          = in.readLong();
                // Settings travel as one keyed string rather than separate stream fields;
                // parseAdditionalInfo extracts each key.
                String additional = in.readString();
                parseAdditionalInfo(additional);
                
                mCdlJurisdictionAbbrev = in.readString();
                //MobileDid/Pin/Token                
                mDid = in.readString();
                mPIN = in.readString();
                mToken = in.readString();
                
                // Boolean.parseBoolean yields true only for "true" in any letter case; null or any
                // other text gives false.
                mForceLogout = Boolean.parseBoolean(in.readString());
                break;
            // Locked reply: only the lockout threshold and unlock delay are sent.
            case 80:
                mLeastInvalidPswTimesToLockDriver   = in.readInt();
                mSecondsToUnlockDriver              = in.readInt();
                break;
            // Invalid-password reply: only the number of attempts left before lockout is sent.
            case 28:
                mLeftInvalidPswTimesToLockDriver    = in.readInt();
                break;
        }
    }

    /**
     * Each setting is looked up by its KWD_ key, and a missing key yields the matching DFT_
     * default. A null or empty string skips every assignment, so the fields keep whatever values
     * they already had.
     */
    private void parseAdditionalInfo(String additional) {
        if(StringUtils.hasContent(additional)) {
            setBigDaysAvailable(StringUtils.getParseValue(additional, KWD_BIG_DAY_EXEMPTION_AVAILABLE, DFT_BIG_DAYS_AVAILABLE));
            setPersonalConveyanceEnabled(StringUtils.getParseValue(additional, KWD_ENABLED_PERSONAL_CONVEYANCE, DFT_PERSONAL_CONVEYANCE_ENABLED));
            setMaximumPersonalConveyanceDistance(StringUtils.getParseValue(additional, KWD_MPCD, DFT_MAX_PERSONAL_CONVEYANCE_DISTANCE));  
            setYardMoveEnabled(StringUtils.getParseValue(additional, KWD_YARD_MOVE_ENABLED, DFT_YARD_MOVE_ENABLED));  
            setYardMovePowerCycleTerminationOption(StringUtils.getParseValue(additional, KWD_YARD_MOVE_POWER_CYCLE_TERMINATION_OPTION, DFT_YARD_MOVE_POWER_CYCLE_TERMINATION_OPTION));
            setYardMoveSpeedTerminationOption(StringUtils.getParseValue(additional, KWD_YARD_MOVE_SPEED_TERMINATION_OPTION, DFT_YARD_MOVE_SPEED_TERMINATION_OPTION));
            setYardMoveGeofenceTerminationOption(StringUtils.getParseValue(additional, KWD_YARD_MOVE_GEOFENCE_TERMINATION_OPTION, DFT_YARD_MOVE_GEOFENCE_TERMINATION_OPTION));
            setYardMoveSpeedTerminationThreshold(StringUtils.getParseValue(additional, KWD_YARD_MOVE_SPEED_TERMINATION_THRESHOLD, DFT_YARD_MOVE_SPEED_TERMINATION_THRESHOLD));  
            setYardMoveConfigurationUpdated(StringUtils.getParseValue(additional, KWD_ELD_YARD_MOVE_CONFIGURATION_UPDATED, DFT_ELD_YARD_MOVE_CONFIGURATION_UPDATED));
            setPersonalConveyanceConfigurationUpdated(StringUtils.getParseValue(additional, KWD_ELD_PERSONAL_CONVEYANCE_CONFIGURATION_UPDATED, DFT_ELD_PERSONAL_CONVEYANCE_CONFIGURATION_UPDATED));
            setWillPairConfigurationUpdated(StringUtils.getParseValue(additional, KWD_ELD_WILL_PAIR_CONFIGURATION_UPDATED, DFT_ELD_WILL_PAIR_CONFIGURATION_UPDATED));
            setEldExemptionConfigurationUpdated(StringUtils.getParseValue(additional, KWD_ELD_EXEMPT_STATUS_UPDATED, DFT_ELD_EXEMPTION_CONFIGURATION_UPDATED));
            setCurrentStartOfDayHour(StringUtils.getParseValue(additional, KWD_COMPANY_CURRENT_START_OF_DAY_HOUR, DFT_COMPANY_CURRENT_START_OF_DAY_HOUR));
            setPreviousStartOfDayHour(StringUtils.getParseValue(additional, KWD_COMPANY_PREVIOUS_START_OF_DAY_HOUR, DFT_COMPANY_PREVIOUS_START_OF_DAY_HOUR));
            setReportingLocation(StringUtils.getParseValue(additional, KWD_DEFAULT_REPORTING_LOCATION, DFT_DEFAULT_REPORTING_LOCATION));
            setReportingLatitude(StringUtils.getParseValue(additional, KWD_DEFAULT_REPORTING_LATITUDE, DFT_DEFAULT_REPORTING_LATITUDE));
            setReportingLongitude(StringUtils.getParseValue(additional, KWD_DEFAULT_REPORTING_LONGITUDE, DFT_DEFAULT_REPORTING_LONGITUDE)); 
            setAdverseWeatherOptionEnabled(StringUtils.getParseValue(additional, KWD_ADVERSE_WEATHER_OPTION_ENABLED, DFT_ADVERSE_WEATHER_OPTION));  
            setDutyToursRemainingForBigDayEligibility(StringUtils.getParseValue(additional, KWD_DUTY_TOURS_REMAINING_FOR_BIG_DAY_ELIGIBILITY, DFT_DEFAULT_DUTY_TOURS_REMAINING_FOR_BIG_DAY_ELIGIBILITY));
            setAllowSBPairOverride(StringUtils.getParseValue(additional, KWD_ALLOW_SB_PAIR_OVERRIDE, DFT_ALLOW_SB_PAIR_OVERRIDE));           
            setSBWillPair(StringUtils.getParseValue(additional, KWD_SB_WILL_PAIR, DFT_SB_WILL_PAIR));

            // The parsed rule is shifted down by one: a value of 3 is stored as 2, and a missing
            // key gives the default -1 minus 1, which is -2.
            final int defaultHosCaRule = StringUtils.getParseValue(additional, KWD_CAN_RULE, -1) - 1;
            setDefaultHosCanRule(defaultHosCaRule);
            final int defaultHosUsRule = StringUtils.getParseValue(additional, KWD_US_RULE, -1) - 1;
            setDefaultHosUsRule(defaultHosUsRule);
   
            // json deserialization
            String siteJson = StringUtils.getParseValue( additional, KWD_DEFAULT_REPORTING_SITE, DFT_DEFAULT_REPORTING_SITE);
            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                
                final ClassJsonAdapter<Site> classJsonAdapter =
                        new ClassJsonAdapter<Site>("Site");
                classJsonAdapter.registerClassType("Site", Site.class);
                // Site and IPolygonPoint need custom adapters because Gson cannot build the point
                // interface type on its own.
                gsonBuilder.registerTypeAdapter(Site.class, new SiteJsonAdapter())
                        .registerTypeAdapter(IPolygonPoint.class, new PolygonPointJsonAdapter());
                
                Gson gson = gsonBuilder.create();                
                
                // On a JSON syntax or IO error the catch blocks only log, so mReportingSite keeps
                // its previous value; other runtime exceptions are not caught here.
                setReportingSite(gson.fromJson(siteJson, Site.class));                
            } catch (JsonSyntaxException e) {
                Logger.get().e(LOG_TAG, "parseAdditionalInfo(): JsonSyntaxException", e);
            } catch (JsonIOException e) {
                Logger.get().e(LOG_TAG, "parseAdditionalInfo(): JsonIOException", e);
            } 
        }
    }
    
    /**
     * Maps the numeric response status to a named outcome; only the six listed codes have their
     * own constant.
     */
    public enum LoginResult
    {
        SUCCESS(0),
        PASSWORD_INVALID(28),
        DRIVER_NOT_FOUND(30),
        DRIVERS_NOT_GROUPED(41),
        DRIVER_LOCKED(80),
        DRIVER_INACTIVE(81),
        OTHER_ERROR(-1);
        
        /**
         * Enum constants are single shared instances, so setResponseCode changes the code for
         * every holder of that constant; valueOf switches on literal numbers and is not affected.
         */
        private int mResponseCode;
        
        LoginResult(int responseCode)
        {
            mResponseCode = responseCode;
        }
        
        public int getResponseCode()
        {
            return mResponseCode;
        }
        
        public void setResponseCode(int responseCode)
        {
            this.mResponseCode = responseCode;
        }
        
        /**
         * Any code not listed, including -1, returns OTHER_ERROR; for example, status 30 gives
         * DRIVER_NOT_FOUND and status 99 gives OTHER_ERROR.
         */
        static LoginResult valueOf(int responseCode)
        {
            switch (responseCode)
            {
                case 0:
                    return SUCCESS;
                    
                case 28:
                    return PASSWORD_INVALID;
                
                case 30:
                    return DRIVER_NOT_FOUND;
                    
                case 41:
                    return DRIVERS_NOT_GROUPED;
                    
                case 80:
                    return DRIVER_LOCKED;
                    
                case 81:
                    return DRIVER_INACTIVE;
                    
                default:
                    return OTHER_ERROR;
            }
        }
    }
    
    /**
     * Derives the outcome from the status set by the stream read or the parcel, so call it only
     * after one of those has run.
     */
    public LoginResult loginResult()
    {
        return LoginResult.valueOf(getResponseStatus());
    }
    
    public boolean isForceLogout()
    {
        return mForceLogout;
    }

    public void setForceLogout(boolean forceLogout)
    {
        this.mForceLogout = forceLogout;
    }
    
    /**
     * Required by Parcelable; delegates to the private Parcel constructor, which must read in the
     * same order writeToParcel writes.
     */
    public static final Creator<LoginResponse> CREATOR =
        new Creator<LoginResponse>()
    {
        
        @Override
        public LoginResponse[] newArray(int size)
        {
            return new LoginResponse[size];
        }
        
        @Override
        public LoginResponse createFromParcel(Parcel in)
        {
            return new LoginResponse(in);
        }
    };
    
    @Override
    public int describeContents()
    {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, starting with the response
     * status so loginResult works on the copy.
     */
    private LoginResponse(Parcel in)
    {
        setResponseStatus(in.readInt());
        this.mName = in.readString();
        this.mOrgId = in.readString();
        this.mOrgName = in.readString();
        this.mFirstName = in.readString();
        this.mLastName = in.readString();
        this.mLastLoggedInPhoneNumber = in.readString();
        this.mCdlNumber = in.readString();
        this.mCdlState = in.readString();
        this.mCdlJurisdictionAbbrev = in.readString();
        //MobileDid/Pin/Token
        this.mDid = in.readString();
        this.mPIN = in.readString();
        this.mToken = in.readString();
        
        this.mLeastInvalidPswTimesToLockDriver = in.readInt();
        this.mLeftInvalidPswTimesToLockDriver = in.readInt();
        this.mSecondsToUnlockDriver =  in.readInt();
        
        long time = in.readLong();
        // writeToParcel encodes a null time as 0, so any value of 0 or below is restored as null
        // rather than as a DTDateTime.
        this.mLastCommunicationTime = time > 0 ? new DTDateTime(time) : null;
        
        this.mDriverSid          = in.readLong();
        this.mMaximumPersonalConveyanceDistance = in.readInt();
        // The array length must equal the length written, which is sixteen flags;
        // Parcel.readBooleanArray throws on a length mismatch, so adding a flag means changing
        // both this size and the written array.
        boolean[] booleanArray = new boolean[16];
        in.readBooleanArray(booleanArray);
        
        // Each index++ consumes the next flag in write order, so the assignments below must follow
        // the same sequence as the array in writeToParcel.
        int index = 0;
        mLoggedIn = booleanArray[index++];        
        
        mEldExempt = booleanArray[index++];
        mBigDaysAvailable = booleanArray[index++];
        mPersonalConveyanceEnabled = booleanArray[index++];
        
        mPersonalConveyanceConfigurationUpdated = booleanArray[index++];
        mYardMoveEnabled = booleanArray[index++];
        
        mYardMoveConfigurationUpdated = booleanArray[index++];
        mYardMovePowerCycleTermination = booleanArray[index++];
        mYardMoveSpeedTermination = booleanArray[index++];
        mYardMoveGeofenceTermination = booleanArray[index++];
        
        mWillPairConfigurationUpdated = booleanArray[index++];
        mEldExemptionConfigurationUpdated = booleanArray[index++];
        mAdverseWeatherOptionEnabled = booleanArray[index++];
        mAllowSBPairOverride = booleanArray[index++];
        mSBWillPair = booleanArray[index++];
        
        mForceLogout = booleanArray[index++];
        
        // Values after the flag array are read in the same order writeToParcel appends them after
        // the array.
        mPreviousStartOfDayHour = in.readInt();
        mCurrentStartOfDayHour = in.readInt();
        mReportingLocation = in.readString();
        mReportingLatitude = in.readFloat();
        mReportingLongitude = in.readFloat();
        mYardMoveSpeedTerminationThreshold = in.readInt();
        mDutyToursRemainingForBigDayEligibility = in.readInt();
        mDefaultHosCanRule = in.readInt();
        mDefaultHosUsRule = in.readInt();
    }
    
    /**
     * Write order defines the parcel layout read by the private constructor; any change here must
     * be matched there field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(getResponseStatus());
        dest.writeString(mName);
        dest.writeString(mOrgId);
        dest.writeString(mOrgName);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mLastLoggedInPhoneNumber);
        dest.writeString(mCdlNumber);
        dest.writeString(mCdlState);
        dest.writeString(mCdlJurisdictionAbbrev);
        //MobileDid/Pin/Token
        dest.writeString(mDid);
        dest.writeString(mPIN);
        dest.writeString(mToken);
        
        dest.writeInt(mLeastInvalidPswTimesToLockDriver);
        dest.writeInt(mLeftInvalidPswTimesToLockDriver);
        dest.writeInt(mSecondsToUnlockDriver);
        // A null time is written as 0, which the reader turns back into null.
        dest.writeLong(mLastCommunicationTime == null ? 0 : mLastCommunicationTime.getTime());
        dest.writeLong(mDriverSid);
        dest.writeInt(mMaximumPersonalConveyanceDistance);
        
        // Packs sixteen flags into one array; their order is the layout the private constructor
        // indexes into.
        dest.writeBooleanArray(new boolean[] {
                mLoggedIn,
                mEldExempt,
                mBigDaysAvailable,
                mPersonalConveyanceEnabled,
                
                mPersonalConveyanceConfigurationUpdated,
                mYardMoveEnabled,
                
                mYardMoveConfigurationUpdated,
                mYardMovePowerCycleTermination,
                mYardMoveSpeedTermination,
                mYardMoveGeofenceTermination,
                
                mWillPairConfigurationUpdated,
                mEldExemptionConfigurationUpdated,
                mAdverseWeatherOptionEnabled,
                
                mAllowSBPairOverride,
                mSBWillPair,
                mForceLogout });
        // The remaining ints, strings and floats follow the flag array in this fixed order.
        dest.writeInt(mPreviousStartOfDayHour);
        dest.writeInt(mCurrentStartOfDayHour);
        dest.writeString(mReportingLocation);
        dest.writeFloat(mReportingLatitude);
        dest.writeFloat(mReportingLongitude);
        dest.writeInt(mYardMoveSpeedTerminationThreshold);
        dest.writeInt(mDutyToursRemainingForBigDayEligibility);
        dest.writeInt(mDefaultHosCanRule);
        dest.writeInt(mDefaultHosUsRule);
    }    
}
