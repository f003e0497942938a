/*
 * Holds one driver's login identity, licence details, organization and per-driver
 * hours-of-service, yard-move and personal-conveyance settings, and passes them between Android
 * components as a Parcelable and to IUser consumers. Setters store raw values, while some getters
 * combine them: yard move and personal conveyance read as off for ELD-exempt drivers, and the
 * default HOS rule falls back to Config's HOS module keyed by the driver id. The three yard-move
 * termination choices share one int bitmask, and big-day eligibility is a countdown that
 * updateBigDayEligibility advances. writeToParcel and the private Parcel constructor must keep the
 * same field order, and toString can mask the name and licence fields.
 */
package com.pelrarel.ignition.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.common.module.Config;

import java.util.Locale;

/**
 * The Driver object. It holds a reference to all information needed for a driver to login.
 */
public class Driver implements Parcelable, IUser {

    /**
     * Login identifier. It is also returned as the IUser username and is the key used to look up
     * Config's HOS module for rule defaults and the big-day tour count.
     */
    private String mId;
    /**
     * Carried through copies and parcels but left out of both toString forms.
     */
    private String mPassword;
    private String mName;
    private String mFirstName;
    private String mLastName;
    private String mOrgId;
    private String mOrgName;
    private String mCdlNumber;
    private String mCdlState;
    private String mCdlJurisdictionAbbrev;
    /**
     * mLoginTime and mActiveTime start at zero and change only through their setters. The copy
     * constructor does not carry them over.
     */
    private long mLoginTime;
    private long mActiveTime;
    /**
     * Exposed to IUser callers through getUserSid.
     */
    private long mSid;
    private boolean mIsPrimaryDriver;
    private boolean mIsActive;
    /**
     * When true, isYardMoveEnabled and isPersonalConveyanceEnabled report false whatever the
     * stored flags say.
     */
    private boolean mEldExempt;
    private boolean mBigDaysAvailable;
    private boolean mPersonalConveyanceEnabled;
    private boolean mYardMoveEnabled;
    private boolean mYardMoveConfigurationUpdated;
    private boolean mPersonalConveyanceConfigurationUpdated;
    private boolean mWillPairConfigurationUpdated;
    private boolean mShowExemptStatus;
    private boolean mAdverseWeatherOptionEnabled;
    private boolean mAllowSBPairOverride;
    private boolean mSBWillPair;
    /**
     * Neither written to nor read from a Parcel, so an unparcelled Driver has false here. The copy
     * constructor reads it from IgnitionGlobals rather than from the source driver.
     */
    private boolean mDriversUnitOfDistanceKm;
    /**
     * Per-driver HOS rule ids that getDefaultHOSRule returns for Canada and US zones in place of
     * the configured default. An unset value is 0 and is still returned.
     */
    private int mDefaultHosCanRule;
    private int mDefaultHosUsRule;
    private int mMaximumPersonalConveyanceDistance;

    private int mCurrentStartOfDay;
    private int mPreviousStartOfDay;
    private int mActiveStartOfDay;
    private String mReportingLocation;
    /**
     * The reporting position starts at the GPS invalid markers so that an unset position can be
     * told apart. The Parcel constructor overwrites both with whatever was written.
     */
    private float mReportingLatitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
    private float mReportingLongitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
    /**
     * Held by reference: the copy constructor shares the same Site object. It is not parcelled, so
     * it is null after unparcelling.
     */
    private Site mReportingSite;

    /**
     * One int holds all three yard-move termination choices. The per-choice setters can only add
     * bits, so setYardMoveTerminationOptions is the only way to clear them.
     */
    private int mYardMoveTerminationOptions;
    private int mYardMoveSpeedTerminationThreshold;
    /**
     * Countdown of duty tours still needed before a big day is allowed. A positive value means
     * tours remain, 0 means the requirement is met, and -1 means the count could not be verified.
     */
    private int mDutyToursRemainingForBigDayEligibility;
    /**
     * Timestamp rendered through DTDateTime in toString. It is set to 0 by the main constructor
     * and is not copied by the copy constructor.
     */
    private long mNextIntermediateEventsTime;

    /**
     * Field-by-field copy of another driver. Login time, active time, the active flag and the next
     * intermediate events time are not copied and keep their defaults of 0 or false. The
     * unit-of-distance flag comes from IgnitionGlobals, and the strings and the Site are shared
     * references. A new field has to be added here by hand.
     */
    public Driver(Driver driver) {
        mIsPrimaryDriver = driver.mIsPrimaryDriver;
        mId = driver.mId;
        mName = driver.mName;
        mFirstName = driver.mFirstName;
        mLastName = driver.mLastName;
        mSid = driver.mSid;
        mCdlNumber = driver.mCdlNumber;
        mCdlState = driver.mCdlState;
        mCdlJurisdictionAbbrev = driver.mCdlJurisdictionAbbrev;
        mPassword = driver.mPassword;
        mOrgName = driver.mOrgName;
        mOrgId = driver.mOrgId;
        mEldExempt = driver.mEldExempt;
        mBigDaysAvailable = driver.mBigDaysAvailable;
        mDutyToursRemainingForBigDayEligibility = driver.mDutyToursRemainingForBigDayEligibility;
        mPersonalConveyanceEnabled = driver.mPersonalConveyanceEnabled;
        mMaximumPersonalConveyanceDistance = driver.mMaximumPersonalConveyanceDistance;
        mYardMoveEnabled = driver.mYardMoveEnabled;
        mYardMoveConfigurationUpdated = driver.mYardMoveConfigurationUpdated;
        mPersonalConveyanceConfigurationUpdated = driver.mPersonalConveyanceConfigurationUpdated;
        mWillPairConfigurationUpdated = driver.mWillPairConfigurationUpdated;
        mShowExemptStatus = driver.mShowExemptStatus;
        mAdverseWeatherOptionEnabled = driver.mAdverseWeatherOptionEnabled;
        mAllowSBPairOverride = driver.mAllowSBPairOverride;
        mSBWillPair = driver.mSBWillPair;
        mDriversUnitOfDistanceKm = IgnitionGlobals.isLenUnitKm();
        mDefaultHosCanRule = driver.mDefaultHosCanRule;
        mDefaultHosUsRule = driver.mDefaultHosUsRule;
        mCurrentStartOfDay = driver.mCurrentStartOfDay;
        mPreviousStartOfDay = driver.mPreviousStartOfDay;
        mActiveStartOfDay = driver.mActiveStartOfDay;
        mReportingLocation = driver.mReportingLocation;
        mReportingLatitude = driver.mReportingLatitude;
        mReportingLongitude = driver.mReportingLongitude;
        mReportingSite = driver.mReportingSite;
        mYardMoveTerminationOptions = driver.mYardMoveTerminationOptions;
        mYardMoveSpeedTerminationThreshold = driver.mYardMoveSpeedTerminationThreshold;
    }

    /**
     * Main constructor that the other two delegate to. Id, name and password pass through
     * StringUtils.notNullStr. Every other field keeps its Java default, except the reporting
     * coordinates, which keep their invalid-GPS initial values.
     */
    public Driver(String id, String name, String password, boolean isPrimaryDriver) {
        mId = StringUtils.notNullStr(id);
        mName = StringUtils.notNullStr(name);
        mPassword = StringUtils.notNullStr(password);
        mIsPrimaryDriver = isPrimaryDriver;
        mActiveTime = 0;
        mLoginTime = 0;
        mNextIntermediateEventsTime = 0;
        mEldExempt = false;
    }

    /**
     * Default to be the primary driver
     */
    public Driver() {
        this(true);
    }

    /**
     * Chains to the main constructor with null id, name and password, which are then handled by
     * notNullStr there.
     */
    public Driver(boolean isPrimaryDriver) {
        this(null, null, null, isPrimaryDriver);
    }

    /**
     * Always asks Config for the HOS module keyed by mId first. It then replaces that answer with
     * the driver's own Canada rule for CANADA_SOUTH or CANADA_NORTH, or with the US rule for USA.
     * Any other zone gets the configured default. For example, zone USA with mDefaultHosUsRule
     * still at 0 returns 0, not the configured rule.
     */
    public int getDefaultHOSRule(OperatingZone zone) {
        int hosRule = Config.getInstance().getHosModule(mId).getDefaultHOSRule(zone);
        if (zone == OperatingZone.CANADA_SOUTH || zone == OperatingZone.CANADA_NORTH) {
            hosRule = mDefaultHosCanRule;
        } else if (zone == OperatingZone.USA) {
            hosRule = mDefaultHosUsRule;
        }

        return hosRule;
    }

    public boolean isPrimaryDriver() {
        return mIsPrimaryDriver;
    }

    public void setIsPrimaryDriver(boolean isPrimaryDriver) {
        mIsPrimaryDriver = isPrimaryDriver;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setIsActive(boolean isActive) {
        mIsActive = isActive;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * IUser view of this driver: the username is the login id, the account type is always DRIVER,
     * and the user sid is mSid.
     */
    @Override
    public String getUsername() {
        return getId();
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.DRIVER;
    }

    @Override
    public long getUserSid() {
        return getSid();
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    @Override
    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public long getLoginTime() {
        return mLoginTime;
    }

    public void setLoginTime(long loginTime) {
        mLoginTime = loginTime;
    }

    public long getActiveTime() {
        return mActiveTime;
    }

    public void setActiveTime(long activeTime) {
        mActiveTime = activeTime;
    }

    public String getOrgId() {
        return mOrgId;
    }

    public void setOrgId(String orgId) {
        mOrgId = orgId;
    }

    public String getOrgName() {
        return mOrgName;
    }

    public void setOrgName(String orgName) {
        mOrgName = orgName;
    }

    public boolean areBigDaysAvailable() {
        return mBigDaysAvailable;
    }

    public void setBigDaysAvailable(boolean bigDaysAvailable) {
        mBigDaysAvailable = bigDaysAvailable;
    }

    /**
     * Effective yard-move state, with the stored flag overridden to false for ELD-exempt drivers.
     * getYardMoveEnabled returns the raw configured flag instead.
     */
    public boolean isYardMoveEnabled() {
        return mYardMoveEnabled && !mEldExempt;
    }

    public boolean getYardMoveEnabled() {
        return mYardMoveEnabled;
    }

    public boolean getPersonalConveyanceEnabled() {
        return mPersonalConveyanceEnabled;
    }

    public void setYardMoveEnabled(boolean yardMoveEnabled) {
        mYardMoveEnabled = yardMoveEnabled;
    }

    public int getYardMoveTerminationOption() {
        return mYardMoveTerminationOptions;
    }

    public void setYardMoveTerminationOptions(int yardMoveTerminationOptions) {
        mYardMoveTerminationOptions = yardMoveTerminationOptions;
    }

    // Termination option bits: 0 = power cycle, 1 = speed, 2 = geofence
    public boolean isYardMoveTerminatedByPowerCycle() {
        return NumberUtils.isBitSet(mYardMoveTerminationOptions, 0);
    }

    /**
     * Passing true sets bit 0, but passing false leaves the mask unchanged rather than clearing
     * the bit. For example, with bits 0 and 1 set, calling this with false keeps bit 0 set.
     */
    public void setYardMovePowerCycleTerminationOption(boolean enabled) {
        mYardMoveTerminationOptions = enabled
                ? NumberUtils.setBit(mYardMoveTerminationOptions, 0)
                : mYardMoveTerminationOptions;
    }

    public boolean isYardMoveTerminatedBySpeed() {
        return NumberUtils.isBitSet(mYardMoveTerminationOptions, 1);
    }

    /**
     * Same add-only behaviour on bit 1. The speed limit paired with this choice is kept separately
     * in mYardMoveSpeedTerminationThreshold.
     */
    public void setYardMoveSpeedTerminationOption(boolean enabled) {
        mYardMoveTerminationOptions = enabled
                ? NumberUtils.setBit(mYardMoveTerminationOptions, 1)
                : mYardMoveTerminationOptions;
    }

    public boolean isYardMoveTerminatedByGeofence() {
        return NumberUtils.isBitSet(mYardMoveTerminationOptions, 2);
    }

    /**
     * Add-only on bit 2, like the other two termination setters.
     */
    public void setYardMoveGeofenceTerminationOption(boolean enabled) {
        mYardMoveTerminationOptions = enabled
                ? NumberUtils.setBit(mYardMoveTerminationOptions, 2)
                : mYardMoveTerminationOptions;
    }

    public int getYardMoveSpeedTerminationThreshold() {
        return mYardMoveSpeedTerminationThreshold;
    }

    public void setYardMoveSpeedTerminationThreshold(int yardMoveSpeedTerminationThreshold) {
        mYardMoveSpeedTerminationThreshold = yardMoveSpeedTerminationThreshold;
    }

    /**
     * Effective personal-conveyance state, forced to false when the driver is ELD exempt.
     * getPersonalConveyanceEnabled returns the stored flag.
     */
    public boolean isPersonalConveyanceEnabled() {
        return mPersonalConveyanceEnabled && !mEldExempt;
    }

    public void setPersonalConveyanceEnabled(boolean personalConveyanceEnabled) {
        mPersonalConveyanceEnabled = personalConveyanceEnabled;
    }

    public int getMaximumPersonalConveyanceDistance() {
        return mMaximumPersonalConveyanceDistance;
    }

    public void setMaximumPersonalConveyanceDistance(int maximumPersonalConveyanceDistance) {
        mMaximumPersonalConveyanceDistance = maximumPersonalConveyanceDistance;
    }

    public boolean isYardMoveConfigurationUpdated() {
        return mYardMoveConfigurationUpdated;
    }

    public void setYardMoveConfigurationUpdated(boolean yardMoveConfigurationUpdated) {
        mYardMoveConfigurationUpdated = yardMoveConfigurationUpdated;
    }

    public boolean isPersonalConveyanceConfigurationUpdated() {
        return mPersonalConveyanceConfigurationUpdated;
    }

    public void setPersonalConveyanceConfigurationUpdated(boolean personalConveyanceConfigurationUpdated) {
        mPersonalConveyanceConfigurationUpdated = personalConveyanceConfigurationUpdated;
    }

    public boolean isWillPairConfigurationUpdated() {
        return mWillPairConfigurationUpdated;
    }

    public void setWillPairConfigurationUpdated(boolean willPairConfigurationUpdated) {
        mWillPairConfigurationUpdated = willPairConfigurationUpdated;
    }

    public boolean isShowExemptStatus() {
        return mShowExemptStatus;
    }

    public void setShowExemptStatus(boolean mShowExemptStatus) {
        this.mShowExemptStatus = mShowExemptStatus;
    }

    public boolean isAdverseWeatherOptionEnabled() {
        return mAdverseWeatherOptionEnabled;
    }

    public void setAdverseWeatherOptionEnabled(boolean adverseWeatherOptionEnabled) {
        mAdverseWeatherOptionEnabled = adverseWeatherOptionEnabled;
    }

    public boolean getAllowSBPairOverride() {
        return mAllowSBPairOverride;
    }

    public void setAllowSBPairOverride(boolean allowSBPairOverride) {
        mAllowSBPairOverride = allowSBPairOverride;
    }

    public boolean getSBWillPair() {
        return mSBWillPair;
    }

    public void setSBWillPair(boolean SBWillPair) {
        mSBWillPair = SBWillPair;
    }

    public void setDefaultHosCanRule(int defaultHosCanRule) {
        mDefaultHosCanRule = defaultHosCanRule;
    }

    public int getDefaultHosCanRule() {
        return mDefaultHosCanRule;
    }

    public void setDefaultHosUsRule(int defaultHosUsRule) {
        mDefaultHosUsRule = defaultHosUsRule;
    }

    public int getDefaultHosUsRule() {
        return mDefaultHosUsRule;
    }

    /**
     * Delegates with masking off, so names and licence fields appear in plain text.
     */
    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean obfuscated) {
        String str = "";
        // Any exception from formatting or from building the DTDateTime is swallowed, leaving str
        // at its initial value.
        try {
            str = String.format(Locale.US,
                    "[Driver] : ["
                            + "Driver Name: %1$s, "
                            + "Driver Id: %2$s, "
                            + "Is Primary: %3$b, "
                            + "First Name: %4$s, "
                            + "Last Name: %5$s, "
                            + "Organization Id: %6$s, "
                            + "Organization Name: %7$s, "
                            + "ELD Exempt: %8$b, "
                            + "Big Days Available: %9$b, "
                            + "Yard Move Enabled: %10$b, "
                            + "Personal Conveyance Enabled: %11$b, "
                            + "Maximum Personal Conveyance Distance: %12$d, "
                            + "Yard Move Configuration Updated: %13$b, "
                            + "Personal Conveyance Configuration Updated: %14$b, "
                            + "Will Pair Configuration Updated: %15$b, "
                            + "Eld Exemption Configuration Updated: %16$b, "
                            + "Driver License Number: %17$s, "
                            + "Diver License State: %18$s, "
                            + "Driver License State Abbreviation: %19$s, "
                            + "Current Start Of Day: %20$d, "
                            + "Previous Start Of Day: %21$d, "
                            + "Active Start Of Day: %22$d, "
                            + "Default Reporting Location: %23$s, "
                            + "Default Reporting Latitude: %24$f, "
                            + "Default Reporting Longitude: %25$f, "
                            + "Adverse Weather Option Enabled: %26$b, "
                            + "Yard Move Termination Options: %27$d, "
                            + "Yard Move Power Cycle Termination Option: %28$b, "
                            + "Yard Move Speed Termination Option: %29$b, "
                            + "Yard Move Geofence Termination Option: %30$b, "
                            + "Yard Move Speed Termination Threshold: %31$d, "
                            + "Duty Tours Required for Big Day: %32$d, "
                            + "Allow SB Pair Override: %33$b, "
                            + "SB Will Pair: %34$b, "
                            + "Unit of Distance Km: %35$b, "
                            + "Next Intermediate Events Timestamp: %36$s, "
                            + "Default CAN Rule: %37$d, "
                            + "Default US Rule: %38$d"
                            + "]",

                    obfuscated ? StringUtils.maskString(mName) : mName,
                    mId,
                    mIsPrimaryDriver,
                    obfuscated ? StringUtils.maskString(mFirstName) : mFirstName,
                    obfuscated ? StringUtils.maskString(mLastName) : mLastName,
                    mOrgId,
                    mOrgName,
                    mEldExempt,
                    mBigDaysAvailable,
                    mYardMoveEnabled,
                    mPersonalConveyanceEnabled,
                    mMaximumPersonalConveyanceDistance,
                    mYardMoveConfigurationUpdated,
                    mPersonalConveyanceConfigurationUpdated,
                    mWillPairConfigurationUpdated,
                    mShowExemptStatus,
                    obfuscated ? StringUtils.maskString(mCdlNumber) : mCdlNumber,
                    obfuscated ? StringUtils.maskString(mCdlState) : mCdlState,
                    obfuscated ? StringUtils.maskString(mCdlJurisdictionAbbrev) : mCdlJurisdictionAbbrev,
                    mCurrentStartOfDay,
                    mPreviousStartOfDay,
                    mActiveStartOfDay,
                    mReportingLocation,
                    mReportingLatitude,
                    mReportingLongitude,
                    mAdverseWeatherOptionEnabled,
                    mYardMoveTerminationOptions,
                    isYardMoveTerminatedByPowerCycle(),
                    isYardMoveTerminatedBySpeed(),
                    isYardMoveTerminatedByGeofence(),
                    mYardMoveSpeedTerminationThreshold,
                    mDutyToursRemainingForBigDayEligibility,
                    mAllowSBPairOverride,
                    mSBWillPair,
                    mDriversUnitOfDistanceKm,
                    new DTDateTime(mNextIntermediateEventsTime),
                    mDefaultHosCanRule,
                    mDefaultHosUsRule
            );
        } catch (Exception exception) {
             //  ignored
        }
        return str;
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: strings, longs and ints first,
     * then the 13 flags packed into one boolean array. Parcel reads are positional, so any change
     * to the order or types in one method must be mirrored in the other. mReportingSite and
     * mDriversUnitOfDistanceKm are not read and stay null and false.
     */
    private Driver(Parcel parcel) {
        mId = parcel.readString();
        mPassword = parcel.readString();
        mName = parcel.readString();
        mFirstName = parcel.readString();
        mLastName = parcel.readString();
        mOrgId = parcel.readString();
        mOrgName = parcel.readString();
        mCdlNumber = parcel.readString();
        mCdlState = parcel.readString();
        mCdlJurisdictionAbbrev = parcel.readString();
        mLoginTime = parcel.readLong();
        mActiveTime = parcel.readLong();
        mSid = parcel.readLong();
        mMaximumPersonalConveyanceDistance = parcel.readInt();
        mCurrentStartOfDay = parcel.readInt();
        mPreviousStartOfDay = parcel.readInt();
        mActiveStartOfDay = parcel.readInt();
        mReportingLocation = parcel.readString();
        mReportingLatitude = parcel.readFloat();
        mReportingLongitude = parcel.readFloat();
        mYardMoveTerminationOptions = parcel.readInt();
        mYardMoveSpeedTerminationThreshold = parcel.readInt();
        mDutyToursRemainingForBigDayEligibility = parcel.readInt();
        mNextIntermediateEventsTime = parcel.readLong();
        mDefaultHosCanRule = parcel.readInt();
        mDefaultHosUsRule = parcel.readInt();
        // The array length must equal the count written by writeToParcel, because Android's
        // readBooleanArray throws on a length mismatch. Adding a flag means changing this size,
        // the index assignments below and the written array together.
        boolean[] booleanArray = new boolean[13];
        parcel.readBooleanArray(booleanArray);
        mIsPrimaryDriver = booleanArray[0];
        mIsActive = booleanArray[1];
        mEldExempt = booleanArray[2];
        mBigDaysAvailable = booleanArray[3];
        mPersonalConveyanceEnabled = booleanArray[4];
        mYardMoveEnabled = booleanArray[5];
        mYardMoveConfigurationUpdated = booleanArray[6];
        mPersonalConveyanceConfigurationUpdated = booleanArray[7];
        mWillPairConfigurationUpdated = booleanArray[8];
        mShowExemptStatus = booleanArray[9];
        mAdverseWeatherOptionEnabled = booleanArray[10];
        mAllowSBPairOverride = booleanArray[11];
        mSBWillPair = booleanArray[12];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format shared with the private Parcel constructor, and
        // the two must stay in step field for field.
        dest.writeString(mId);
        dest.writeString(mPassword);
        dest.writeString(mName);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mOrgId);
        dest.writeString(mOrgName);
        dest.writeString(mCdlNumber);
        dest.writeString(mCdlState);
        dest.writeString(mCdlJurisdictionAbbrev);
        dest.writeLong(mLoginTime);
        dest.writeLong(mActiveTime);
        dest.writeLong(mSid);
        dest.writeInt(mMaximumPersonalConveyanceDistance);
        dest.writeInt(mCurrentStartOfDay);
        dest.writeInt(mPreviousStartOfDay);
        dest.writeInt(mActiveStartOfDay);
        dest.writeString(mReportingLocation);
        dest.writeFloat(mReportingLatitude);
        dest.writeFloat(mReportingLongitude);
        dest.writeInt(mYardMoveTerminationOptions);
        dest.writeInt(mYardMoveSpeedTerminationThreshold);
        dest.writeInt(mDutyToursRemainingForBigDayEligibility);
        dest.writeLong(mNextIntermediateEventsTime);
        dest.writeInt(mDefaultHosCanRule);
        dest.writeInt(mDefaultHosUsRule);
        // The flags go out as one array whose element order is the index mapping the reader uses:
        // element 0 is the primary flag and element 12 is SB will pair.
        dest.writeBooleanArray(new boolean[]{
                mIsPrimaryDriver,
                mIsActive,
                mEldExempt,
                mBigDaysAvailable,
                mPersonalConveyanceEnabled,
                mYardMoveEnabled,
                mYardMoveConfigurationUpdated,
                mPersonalConveyanceConfigurationUpdated,
                mWillPairConfigurationUpdated,
                mShowExemptStatus,
                mAdverseWeatherOptionEnabled,
                mAllowSBPairOverride,
                mSBWillPair,
        });
    }

    /**
     * Factory the Android Parcelable mechanism uses to rebuild Driver objects and arrays of them
     * from a Parcel.
     */
    public static final Creator<Driver> CREATOR = new Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel in) {
            return new Driver(in);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };

    /**
     * Valid Driver object must be primary Driver and have Dispatcher ID
     */
    public boolean isValidDriver() {
        // This check and isValidCoDriver split on mIsPrimaryDriver with the same id test, so a
        // driver whose id has content passes exactly one of them.
        return mIsPrimaryDriver && StringUtils.hasContent(mId);
    }

    /**
     * Valid Codriver must be secondary Driver and have Dispatcher ID
     */
    public boolean isValidCoDriver() {
        return !mIsPrimaryDriver && StringUtils.hasContent(mId);
    }

    public void setSid(long sid) {
        this.mSid = sid;
    }

    public long getSid() {
        return mSid;
    }

    public void setCdlNumber(String cdlNumber) {
        this.mCdlNumber = cdlNumber;
    }

    public String getCdlNumber() {
        return mCdlNumber;
    }

    public void setCdlState(String cdlState) {
        this.mCdlState = cdlState;
    }

    public String getCdlState() {
        return mCdlState;
    }

    public String getCdlJurisdictionAbbrev() {
        return mCdlJurisdictionAbbrev;
    }

    public void setCdlJurisdictionAbbrev(String mCdlJurisdictionAbbrev) {
        this.mCdlJurisdictionAbbrev = mCdlJurisdictionAbbrev;
    }

    /**
     * Changing this immediately changes what isYardMoveEnabled and isPersonalConveyanceEnabled
     * return, without touching their stored flags.
     */
    public void setEldExempt(boolean mEldExempt) {
        this.mEldExempt = mEldExempt;
    }

    public boolean isEldExempt() {
        return mEldExempt;
    }

    public int getCurrentStartOfDay() {
        return mCurrentStartOfDay;
    }

    public void setCurrentStartOfDay(int startOfDay) {
        mCurrentStartOfDay = startOfDay;
    }

    public int getPreviousStartOfDay() {
        return mPreviousStartOfDay;
    }

    public void setPreviousStartOfDay(int startOfDay) {
        mPreviousStartOfDay = startOfDay;
    }

    public int getActiveStartOfDay() {
        return mActiveStartOfDay;
    }

    public void setActiveStartOfDay(int startOfDay) {
        mActiveStartOfDay = startOfDay;
    }

    public String getReportingLocation() {
        return mReportingLocation;
    }

    public void setReportingLocation(String reportingLocation) {
        mReportingLocation = reportingLocation;
    }

    public float getReportingLatitude() {
        return mReportingLatitude;
    }

    public void setReportingLatitude(float reportingLatitude) {
        mReportingLatitude = reportingLatitude;
    }

    public float getReportingLongitude() {
        return mReportingLongitude;
    }

    public void setReportingLongitude(float reportingLongitude) {
        mReportingLongitude = reportingLongitude;
    }

    /**
     * The test is <= 0, so -1 (unverifiable) also counts as met.
     * unableToValidateDutyToursForBigDay separates that case.
     */
    public boolean hasRequiredDutyToursForBigDay() {
        return mDutyToursRemainingForBigDayEligibility <= 0;
    }

    public boolean unableToValidateDutyToursForBigDay() {
        return mDutyToursRemainingForBigDayEligibility == -1;
    }

    /**
     * Accepts any value. -1 is the only negative that unableToValidateDutyToursForBigDay
     * recognises, while hasRequiredDutyToursForBigDay treats every non-positive value as met.
     */
    public void setDutyToursRemainingForBigDayEligibility(int remainingDutyTours) {
        mDutyToursRemainingForBigDayEligibility = remainingDutyTours;
    }

    public int getDutyToursRemainingForBigDayEligibility() {
        return mDutyToursRemainingForBigDayEligibility;
    }

    // event 0 decreases the remaining tours, 1 decreases or marks them as unverifiable (-1),
    // 2 reloads the required count from the HOS configuration
    public void updateBigDayEligibility(int event) {
        // Event 0 decrements only while tours remain, so the count never goes below 0 this way: 3
        // becomes 2, and 0 stays 0.
        if ((event == 0) && (mDutyToursRemainingForBigDayEligibility > 0)) {
            --mDutyToursRemainingForBigDayEligibility;
        } else if (event == 1) {
            if (mDutyToursRemainingForBigDayEligibility <= 1) {
                mDutyToursRemainingForBigDayEligibility = -1;
            } else {
                --mDutyToursRemainingForBigDayEligibility;
            }
        }
        // This check is separate from the ones above, but event 2 cannot match them. It replaces
        // the count with the HOS module's required tours for this driver id. Any other event value
        // leaves the count unchanged.
        if (event == 2) {
            mDutyToursRemainingForBigDayEligibility =
                    Config.getInstance().getHosModule(mId).getBigDayRequiredDutyTours();
        }
    }

    public void setReportingSite(Site site) {
        mReportingSite = site;
    }

    public Site getReportingSite() {
        return mReportingSite;
    }

    /**
     * Returns the value held by this object, which is not parcelled, while copies take it from
     * IgnitionGlobals.
     */
    public boolean isDriversUnitOfDistanceKm() {
        return mDriversUnitOfDistanceKm;
    }

    public void setDriversUnitOfDistanceKm(boolean driversUnitOfDistanceKm) {
        mDriversUnitOfDistanceKm = driversUnitOfDistanceKm;
    }

    public long getNextIntermediateEventsTime() {
        return mNextIntermediateEventsTime;
    }

    public void setNextIntermediateEventsTime(long nextIntermediateEventsTime) {
        this.mNextIntermediateEventsTime = nextIntermediateEventsTime;
    }
}
