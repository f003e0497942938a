/*
 * Keeps one vehicle's relay-module configuration as raw text settings, each tied to a short
 * keyword. initialize fills every setting from a key=value line and falls back to per-setting
 * constants when a keyword is missing. toInitString writes the settings back in that keyword form
 * after a "module=RT" header and an update timestamp, and getDiagStrings lists them for display.
 * Host changes are held by setRelayConfig until updateLocalConfig merges them through isConfigName
 * and updateValue and stores the result under "RTModule" plus the linked vehicle name.
 * restoreRelaymodule reads that record back into the shared Config instance.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every setting stays as the text it was parsed or received as. Conversion to numbers or booleans
 * happens only where a value is used, as in getDelay2StopTime and getHeartBeatMonitorTime. A new
 * setting needs its field, its keyword constant, and an entry in initialize, toInitString,
 * getDiagStrings, updateValue and isConfigName. If any of these is missing, the value is dropped
 * on the persist-and-restore round trip, rejected from host updates, or never shown.
 */
public class ObcModule implements IModuleConfig
{
    /**
     * Base value that getHeartBeatMonitorTime uses when no HOS method flag is enabled. It is also
     * passed as toInt's fallback argument whenever d2st or dr2st is converted.
     */
    private static final int DEFAULT_HEARTBEAT_TIME = 300;
    /**
     * Margin that getHeartBeatMonitorTime adds to whichever base it picks, so its result is always
     * the base plus this value. With the base above, that is 300 + 10 = 310.
     */
    private static final int DEFAULT_HEARTBEAT_EXTRA_TIME = 10;

    /**
     * Written only by setActive and read only by isActive. initialize, updateLocalConfig and
     * restoreRelaymodule never touch it, so reloading or merging the configuration does not change
     * whether the module counts as active.
     */
    private boolean mActive;
    /**
     * Raw line last given to initialize. updateLocalConfig does not refresh it, so after a host
     * merge it still holds the earlier text. getLine also rewrites it in place, which changes what
     * getDiagStrings reports afterwards.
     */
    private String mLine;
    /**
     * Non-null once initialize has run, because every branch there either assigns it or keeps an
     * existing non-null value. Within this class it can become null only through
     * setLastUpdatedTime(null). toInitString relies on this because it calls toString on the
     * field.
     */
    private DTDateTime mLatestUpdatedTime;
    /**
     * Written and read only inside getHeartBeatMonitorTime, which recomputes it on every call.
     * Nothing else in the class depends on the value it keeps between calls.
     */
    private int mHeartBeatMonitorTime;

    /**
     * The settings below are stored exactly as parsed or received, with no range or format check.
     * Settings without their own DEFAULT_ constant receive the shared DEFAULT as the fallback
     * argument when initialize looks them up.
     */
    private String mUTCHourOffset;
    private String mDrive2StopTime;
    private String mHardBrakeThreshold;
    private String mHardAcceleratorThreshold;
    private String mEngineOffDwellTime;
    private String mEngineOnDwellTime;
    private String mAccessoryOnDwellTime;
    private String mAccessoryOffDwellTime;
    private String mIgnitionOnDwellTime;
    private String mIgnitionOffDwellTime;
    private String mHOSMethodA1Enable;
    private String mHOSMethodA2Enable;
    private String mHOSMethodA3Enable;
    private String mHOSMethodMSEnable;
    private String mHOSMethodMSCENable;
    /**
     * mSpeedMethodECUEnable is read, written and shown under the spdgpse keyword, and
     * mSpeedMethodGPSEnable under spdecue. The pairing is the same in initialize, toInitString,
     * updateValue and getDiagStrings. Changing either pairing means editing all four places, or a
     * stored line will load into a different field than the one that wrote it.
     */
    private String mSpeedMethodECUEnable;
    private String mSpeedMethodGPSEnable;
    private String mMinimumVehicleSpeed;
    private String mStop2DriveSpeed;
    private String mStop2DriveDistance;
    private String mStop2DriveTimeA1;
    private String mStop2DriveTimeA2;
    private String mStop2DriveTimeA3;
    private String mStopPercentage;
    private String mDrivePercentage;
    private String mMotionPercentage;
    private String mDrive2StopSpeed;
    private String mStop2YardSpeed;
    private String mStop2YardTime;
    private String mYard2StopSpeed;
    private String mYard2StopTime;
    private String mYard2RoadSpeed;
    private String mYard2RoadTime;
    private String mRoad2DelaySpeed;
    private String mRoad2DelayTime;
    private String mDelay2RoadSpeed;
    private String mDelay2RoadTime;
    private String mDelay2StopSpeed;
    private String mDelay2StopTime;
    private String mSpeedBracket1;
    private String mSpeedBracket2;
    private String mSpeedBracket3;
    private String mSpeedBracket4;
    private String mSpeedBracket5;
    private String mSpeedBracket6;
    private String mSpeedBracket7;
    private String mSpeedBracket8;
    private String mSpeedBracket9;
    private String mLowOptimumEngineSpeedLevel;
    private String mHighOptimumEngineSpeedLevel;
    private String mFleetSpeedLimit;
    private String mSpeedingGracePeriod;
    private String mSpeedingGracePercentage;
    private String mRapidSpeedBrakingThreshold;
    private String mWorkCoastThreshold;
    private String mPTOActive2InactiveDwellTimeB1;
    private String mPTOActive2InactiveDwellTimeB2;
    private String mPTOActive2InactiveDwellTimeB3;

    private String mPTOInactive2ActiveDwellTimeA1;
    private String mPTOInactive2ActiveDwellTimeA2;
    private String mPTOInactive2ActiveDwellTimeA3;
    private String mPTOIdleSpeed;
    private String mOperationalSnapshotTriggerPeriod;
    private String mNullEventCreation;
    private String mNullEventTriggerTime;
    private String mAVLSOutputEnable;
    private String mBBEOutputEnable;
    private String mDSRCOutputEnable;
    private String mDTCCOutputEnable;
    private String mEISCOutputEnable;
    private String mHOSSCOutputEnable;
    private String mJCOutputEnable;
    private String mMSCOutputEnable;
    private String mPROFOutputEnable;
    private String mSNAPOutputEnable;
    private String mPEOutputEnable;
    private String mPTOSCOutputEnable;
    private String mRDOutputEnable;
    private String mTRCOutputEnable;
    private String mTVEOutputEnable;
    private String mVEHIDOutputEnable;
    private String mBTConnectionWaitTime;
    private String mBTReadAbortTimeout;
    private String mBTDelayRequestWaitTime;
    private String mBTContinuousModeTimeout;
    private String mBluetoothBaudRate;
    private String mGPSBaudRate;
    private String mCoprocessorBaudRate;
    private String mWatchdogEnable;
    private String mPanicEventEnabled;
    private String mManualEventEnabled;
    private String mWorkAloneEventEnabled;
    private String mPerformanceMonitoringEnable;
    /**
     * Pending host text, kept separate from mLine and left out of toInitString. updateLocalConfig
     * reads it as semicolon-separated name=value pairs, applies the known ones and then resets it
     * to empty.
     */
    private String mRelayConfig;

    /**
     * Keywords shared by initialize and toInitString, so a line built by toInitString parses back
     * into the same fields. getDiagStrings, updateValue and isConfigName repeat these keywords as
     * string literals instead of using the constants, so renaming a constant here does not change
     * those three methods.
     */
    private final String KWD_UTCOO = "utcoo";
    private final String KWD_HBRK = "hbrk";
    private final String KWD_HACC = "hacc";
    private final String KWD_EOFT = "eoft";
    private final String KWD_EONT = "eont";
    private final String KWD_AONT = "aont";
    private final String KWD_AOFT = "aoft";
    private final String KWD_IONT = "iont";
    private final String KWD_IOFT = "ioft";
    private final String KWD_HOSA1E = "hosa1en";
    private final String KWD_HOSA2E = "hosa2en";
    private final String KWD_HOSA3E = "hosa3en";
    private final String KWD_HOSMSE = "hosmse";
    private final String KWD_HOSMSCEN = "hosmscen";
    private final String KWD_SPDGPSE = "spdgpse";
    private final String KWD_SPDECUE = "spdecue";
    private final String KWD_MINVS = "minvs";
    private final String KWD_S2DS = "s2ds";
    private final String KWD_S2DD = "s2dd";
    private final String KWD_S2DTA1 = "s2dta1";
    private final String KWD_S2DTA2 = "s2dta2";
    private final String KWD_S2DTA3 = "s2dta3";
    private final String KWD_MOTPER = "motper";
    private final String KWD_DRVPER = "drvper";
    private final String KWD_DR2SS = "dr2ss";
    private final String KWD_DR2ST = "dr2st";
    private final String KWD_STPPER = "stpper";
    private final String KWD_S2YS = "s2ys";
    private final String KWD_S2YT = "s2yt";
    private final String KWD_Y2SS = "y2ss";
    private final String KWD_Y2ST = "y2st";
    private final String KWD_Y2RS = "y2rs";
    private final String KWD_Y2RT = "y2rt";
    private final String KWD_R2DS = "r2ds";
    private final String KWD_R2DT = "r2dt";
    private final String KWD_D2RS = "d2rs";
    private final String KWD_D2RT = "d2rt";
    private final String KWD_D2SS = "d2ss";
    private final String KWD_D2ST = "d2st";
    private final String KWD_SPD1 = "spd1";
    private final String KWD_SPD2 = "spd2";
    private final String KWD_SPD3 = "spd3";
    private final String KWD_SPD4 = "spd4";
    private final String KWD_SPD5 = "spd5";
    private final String KWD_SPD6 = "spd6";
    private final String KWD_SPD7 = "spd7";
    private final String KWD_SPD8 = "spd8";
    private final String KWD_SPD9 = "spd9";
    private final String KWD_LRPM = "lrpm";
    private final String KWD_HRPM = "hrpm";
    private final String KWD_FSPL = "fspl";
    private final String KWD_SPGC = "spgc";
    private final String KWD_SPGP = "spgp";
    private final String KWD_RSBT = "rsbt";
    private final String KWD_WCST = "wcst";
    private final String KWD_A2I1 = "a2i1";
    private final String KWD_A2I2 = "a2i2";
    private final String KWD_A2I3 = "a2i3";
    private final String KWD_I2A1 = "i2a1";
    private final String KWD_I2A2 = "i2a2";
    private final String KWD_I2A3 = "i2a3";
    private final String KWD_PTOI = "ptoi";
    private final String KWD_SNPP = "snpp";
    private final String KWD_NECR = "necr";
    private final String KWD_NETT = "nett";
    private final String KWD_AVLSOE = "avlsoe";
    private final String KWD_BBEOE = "bbeoe";
    private final String KWD_DSRCOE = "dsrcoe";
    private final String KWD_DTCCOE = "dtccoe";
    private final String KWD_EISCOE = "eiscoe";
    private final String KWD_HOSSCOE = "hosscoe";
    private final String KWD_JCOE = "jcoe";
    private final String KWD_MSCOE = "mscoe";
    private final String KWD_PROFOE = "profoe";
    private final String KWD_SNAPOE = "snapoe";
    private final String KWD_PEOE = "peoe";
    private final String KWD_PTOSCOE = "ptoscoe";
    private final String KWD_RDOE = "rdoe";
    private final String KWD_TRCOE = "trcoe";
    private final String KWD_TVEOE = "tveoe";
    private final String KWD_VEHIDOE = "vehidoe";
    private final String KWD_BTWT = "btwt";
    private final String KWD_BTRT = "btrt";
    private final String KWD_BTMS = "btms";
    private final String KWD_BTCMT = "btcmt";
    private final String KWD_BTBR = "btbr";
    private final String KWD_GPSB = "gpsb";
    private final String KWD_ECMB = "ecmb";
    private final String KWD_WDEN = "wden";
    private final String KWD_PERFOE = "perfoe";
    private final String KWD_PANICEN = "panicen";
    private final String KWD_MANUALEN = "manualen";
    private final String KWD_WALONEN = "walonen";

    /**
     * Fallbacks passed to getParseValue for settings that have a specific starting value. Settings
     * not listed here fall back to DEFAULT instead.
     */
    private final String DEFAULT_UTCOO = "-5";
    private final String DEFAULT_HBRK = "7";
    private final String DEFAULT_HACC = "7";
    private final String DEFAULT_S2DS = "0";
    private final String DEFAULT_S2DTA1 = "60";
    private final String DEFAULT_DR2SS = "0";
    private final String DEFAULT_Y2RS = "15";
    private final String DEFAULT_Y2RT = "120";
    private final String DEFAULT_SPD1 = "5";
    private final String DEFAULT_SPD2 = "35";
    private final String DEFAULT_SPD3 = "50";
    private final String DEFAULT_SPD4 = "55";
    private final String DEFAULT_SPD5 = "60";
    private final String DEFAULT_SPD6 = "65";
    private final String DEFAULT_SPD7 = "70";
    private final String DEFAULT_SPD8 = "75";
    private final String DEFAULT_SPD9 = "85";
    private final String DEFAULT_LRPM = "1150";
    private final String DEFAULT_HRPM = "1750";
    private final String DEFAULT_FSPL = "65";
    private final String DEFAULT_SPGC = "60";
    private final String DEFAULT_SPGP = "50";
    private final String DEFAULT_RSBT = "50";
    private final String DEFAULT_WCST = "20";
    /**
     * Shared fallback for settings without a specific default. It is also used for the
     * module_update_time lookups in initialize and getLine.
     */
    private final String DEFAULT = "";
    private final String DEFAULT_SNPP = "60";
    private final String DEFAULT_PERFOE = "0";

    /**
     * The only text that isPanicEventEnabled and isManualEventEnabled accept as enabled. The
     * comparison is exact and case-sensitive, so values such as "true", "01" or " 1" count as
     * disabled.
     */
    private final String ENABLED = "1";

    /**
     * Replaces every setting from line in one pass, so values merged earlier by updateLocalConfig
     * survive only if line is the text that method persisted. Each keyword is looked up on its
     * own, so the order of pairs in line does not matter and pairs with unknown keys are ignored.
     * mRelayConfig and mActive keep their current values.
     */
    @Override
    public void initialize(String line)
    {
        // Must be assigned before the update-time lookup further down, because that lookup reads
        // mLine rather than the line parameter.
        mLine = line;

        // Each assignment looks up one keyword and passes a matching fallback. For example, a line
        // holding hbrk=9 gives mHardBrakeThreshold the text "9", and DEFAULT_HBRK is the fallback
        // used when hbrk is absent.
        mUTCHourOffset = StringUtils.getParseValue(line, KWD_UTCOO, DEFAULT_UTCOO);
        mHardBrakeThreshold = StringUtils.getParseValue(line, KWD_HBRK, DEFAULT_HBRK);
        mHardAcceleratorThreshold = StringUtils.getParseValue(line, KWD_HACC, DEFAULT_HACC);
        mEngineOffDwellTime = StringUtils.getParseValue(line, KWD_EOFT, DEFAULT);
        mEngineOnDwellTime = StringUtils.getParseValue(line, KWD_EONT, DEFAULT);
        mAccessoryOnDwellTime = StringUtils.getParseValue(line, KWD_AONT, DEFAULT);
        mAccessoryOffDwellTime = StringUtils.getParseValue(line, KWD_AOFT, DEFAULT);
        mIgnitionOnDwellTime = StringUtils.getParseValue(line, KWD_IONT, DEFAULT);
        mIgnitionOffDwellTime = StringUtils.getParseValue(line, KWD_IOFT, DEFAULT);
        mHOSMethodA1Enable = StringUtils.getParseValue(line, KWD_HOSA1E, DEFAULT);
        mHOSMethodA2Enable = StringUtils.getParseValue(line, KWD_HOSA2E, DEFAULT);
        mHOSMethodA3Enable = StringUtils.getParseValue(line, KWD_HOSA3E, DEFAULT);
        mHOSMethodMSEnable = StringUtils.getParseValue(line, KWD_HOSMSE, DEFAULT);
        mHOSMethodMSCENable = StringUtils.getParseValue(line, KWD_HOSMSCEN, DEFAULT);
        mSpeedMethodECUEnable = StringUtils.getParseValue(line, KWD_SPDGPSE, DEFAULT);
        mSpeedMethodGPSEnable = StringUtils.getParseValue(line, KWD_SPDECUE, DEFAULT);
        mMinimumVehicleSpeed = StringUtils.getParseValue(line, KWD_MINVS, DEFAULT);
        mStop2DriveSpeed = StringUtils.getParseValue(line, KWD_S2DS, DEFAULT_S2DS);
        mStop2DriveDistance = StringUtils.getParseValue(line, KWD_S2DD, DEFAULT);
        mStop2DriveTimeA1 = StringUtils.getParseValue(line, KWD_S2DTA1, DEFAULT_S2DTA1);
        mStop2DriveTimeA2 = StringUtils.getParseValue(line, KWD_S2DTA2, DEFAULT);
        mStop2DriveTimeA3 = StringUtils.getParseValue(line, KWD_S2DTA3, DEFAULT);
        mMotionPercentage = StringUtils.getParseValue(line, KWD_MOTPER, DEFAULT);
        mDrivePercentage = StringUtils.getParseValue(line, KWD_DRVPER, DEFAULT);
        mDrive2StopSpeed = StringUtils.getParseValue(line, KWD_DR2SS, DEFAULT_DR2SS);
        mDrive2StopTime = StringUtils.getParseValue(line, KWD_DR2ST, DEFAULT);
        mStopPercentage = StringUtils.getParseValue(line, KWD_STPPER, DEFAULT);
        mStop2YardSpeed = StringUtils.getParseValue(line, KWD_S2YS, DEFAULT);
        mStop2YardTime = StringUtils.getParseValue(line, KWD_S2YT, DEFAULT);
        mYard2StopSpeed = StringUtils.getParseValue(line, KWD_Y2SS, DEFAULT);
        mYard2StopTime = StringUtils.getParseValue(line, KWD_Y2ST, DEFAULT);
        mYard2RoadSpeed = StringUtils.getParseValue(line, KWD_Y2RS, DEFAULT_Y2RS);
        mYard2RoadTime = StringUtils.getParseValue(line, KWD_Y2RT, DEFAULT_Y2RT);
        mRoad2DelaySpeed = StringUtils.getParseValue(line, KWD_R2DS, DEFAULT);
        mRoad2DelayTime = StringUtils.getParseValue(line, KWD_R2DT, DEFAULT);
        mDelay2RoadSpeed = StringUtils.getParseValue(line, KWD_D2RS, DEFAULT);
        mDelay2RoadTime = StringUtils.getParseValue(line, KWD_D2RT, DEFAULT);
        mDelay2StopSpeed = StringUtils.getParseValue(line, KWD_D2SS, DEFAULT);
        mDelay2StopTime = StringUtils.getParseValue(line, KWD_D2ST, DEFAULT);
        mSpeedBracket1 = StringUtils.getParseValue(line, KWD_SPD1, DEFAULT_SPD1);
        mSpeedBracket2 = StringUtils.getParseValue(line, KWD_SPD2, DEFAULT_SPD2);
        mSpeedBracket3 = StringUtils.getParseValue(line, KWD_SPD3, DEFAULT_SPD3);
        mSpeedBracket4 = StringUtils.getParseValue(line, KWD_SPD4, DEFAULT_SPD4);
        mSpeedBracket5 = StringUtils.getParseValue(line, KWD_SPD5, DEFAULT_SPD5);
        mSpeedBracket6 = StringUtils.getParseValue(line, KWD_SPD6, DEFAULT_SPD6);
        mSpeedBracket7 = StringUtils.getParseValue(line, KWD_SPD7, DEFAULT_SPD7);
        mSpeedBracket8 = StringUtils.getParseValue(line, KWD_SPD8, DEFAULT_SPD8);
        mSpeedBracket9 = StringUtils.getParseValue(line, KWD_SPD9, DEFAULT_SPD9);
        mLowOptimumEngineSpeedLevel = StringUtils.getParseValue(line, KWD_LRPM, DEFAULT_LRPM);
        mHighOptimumEngineSpeedLevel = StringUtils.getParseValue(line, KWD_HRPM, DEFAULT_HRPM);
        mFleetSpeedLimit = StringUtils.getParseValue(line, KWD_FSPL, DEFAULT_FSPL);
        mSpeedingGracePeriod = StringUtils.getParseValue(line, KWD_SPGC, DEFAULT_SPGC);
        mSpeedingGracePercentage = StringUtils.getParseValue(line, KWD_SPGP, DEFAULT_SPGP);
        mRapidSpeedBrakingThreshold = StringUtils.getParseValue(line, KWD_RSBT, DEFAULT_RSBT);
        mWorkCoastThreshold = StringUtils.getParseValue(line, KWD_WCST, DEFAULT_WCST);
        mPTOActive2InactiveDwellTimeB1 = StringUtils.getParseValue(line, KWD_A2I1, DEFAULT);
        mPTOActive2InactiveDwellTimeB2 = StringUtils.getParseValue(line, KWD_A2I2, DEFAULT);
        mPTOActive2InactiveDwellTimeB3 = StringUtils.getParseValue(line, KWD_A2I3, DEFAULT);
        mPTOInactive2ActiveDwellTimeA1 = StringUtils.getParseValue(line, KWD_I2A1, DEFAULT);
        mPTOInactive2ActiveDwellTimeA2 = StringUtils.getParseValue(line, KWD_I2A2, DEFAULT);
        mPTOInactive2ActiveDwellTimeA3 = StringUtils.getParseValue(line, KWD_I2A3, DEFAULT);
        mPTOIdleSpeed = StringUtils.getParseValue(line, KWD_PTOI, DEFAULT);
        mOperationalSnapshotTriggerPeriod = StringUtils.getParseValue(line, KWD_SNPP, DEFAULT_SNPP);
        mNullEventCreation = StringUtils.getParseValue(line, KWD_NECR, DEFAULT);
        mNullEventTriggerTime = StringUtils.getParseValue(line, KWD_NETT, DEFAULT);
        mAVLSOutputEnable = StringUtils.getParseValue(line, KWD_AVLSOE, DEFAULT);
        mBBEOutputEnable = StringUtils.getParseValue(line, KWD_BBEOE, DEFAULT);
        mDSRCOutputEnable = StringUtils.getParseValue(line, KWD_DSRCOE, DEFAULT);
        mDTCCOutputEnable = StringUtils.getParseValue(line, KWD_DTCCOE, DEFAULT);
        mEISCOutputEnable = StringUtils.getParseValue(line, KWD_EISCOE, DEFAULT);
        mHOSSCOutputEnable = StringUtils.getParseValue(line, KWD_HOSSCOE, DEFAULT);
        mJCOutputEnable = StringUtils.getParseValue(line, KWD_JCOE, DEFAULT);
        mMSCOutputEnable = StringUtils.getParseValue(line, KWD_MSCOE, DEFAULT);
        mPROFOutputEnable = StringUtils.getParseValue(line, KWD_PROFOE, DEFAULT);
        mSNAPOutputEnable = StringUtils.getParseValue(line, KWD_SNAPOE, DEFAULT);
        mPEOutputEnable = StringUtils.getParseValue(line, KWD_PEOE, DEFAULT);
        mPTOSCOutputEnable = StringUtils.getParseValue(line, KWD_PTOSCOE, DEFAULT);
        mRDOutputEnable = StringUtils.getParseValue(line, KWD_RDOE, DEFAULT);
        mTRCOutputEnable = StringUtils.getParseValue(line, KWD_TRCOE, DEFAULT);
        mTVEOutputEnable = StringUtils.getParseValue(line, KWD_TVEOE, DEFAULT);
        mVEHIDOutputEnable = StringUtils.getParseValue(line, KWD_VEHIDOE, DEFAULT);
        mBTConnectionWaitTime = StringUtils.getParseValue(line, KWD_BTWT, DEFAULT);
        mBTReadAbortTimeout = StringUtils.getParseValue(line, KWD_BTRT, DEFAULT);
        mBTDelayRequestWaitTime = StringUtils.getParseValue(line, KWD_BTMS, DEFAULT);
        mBTContinuousModeTimeout = StringUtils.getParseValue(line, KWD_BTCMT, DEFAULT);
        mBluetoothBaudRate = StringUtils.getParseValue(line, KWD_BTBR, DEFAULT);
        mGPSBaudRate = StringUtils.getParseValue(line, KWD_GPSB, DEFAULT);
        mCoprocessorBaudRate = StringUtils.getParseValue(line, KWD_ECMB, DEFAULT);
        mWatchdogEnable = StringUtils.getParseValue(line, KWD_WDEN, DEFAULT);
        // perfoe has its own fallback, DEFAULT_PERFOE. The event flags after it get DEFAULT, which
        // isPanicEventEnabled and isManualEventEnabled report as disabled because it differs from
        // ENABLED.
        mPerformanceMonitoringEnable = StringUtils.getParseValue(line, KWD_PERFOE, DEFAULT_PERFOE);
        mPanicEventEnabled = StringUtils.getParseValue(line, KWD_PANICEN, DEFAULT);
        mManualEventEnabled = StringUtils.getParseValue(line, KWD_MANUALEN, DEFAULT);
        mWorkAloneEventEnabled = StringUtils.getParseValue(line, KWD_WALONEN, DEFAULT);

        // now serves as the parse target. fromString is called on it, and the same object becomes
        // mLatestUpdatedTime only when fromString reports success; otherwise it is discarded.
        DTDateTime now = DTDateTime.now();
        // Reads the timestamp from mLine, which at this point holds the same text as line.
        String updatedTimeString = StringUtils.getParseValue(mLine, "module_update_time", DEFAULT);

        // A missing or empty module_update_time always resets the timestamp to the fixed value,
        // even if an earlier call had stored a real time. Only a value that is present but fails
        // to parse keeps the previous timestamp.
        if (!StringUtils.isEmpty(updatedTimeString))
        {
            // mLatestUpdatedTime is assigned when the stored text parses. If parsing fails, the
            // field keeps whatever it held before this call, or takes the fixed timestamp if unset.
            if (now.fromString(updatedTimeString))
            {
                mLatestUpdatedTime = now;
            }
            else if (mLatestUpdatedTime == null)
            {
                mLatestUpdatedTime = new DTDateTime(2000, 2, 1, 0, 0, 0);
            }
        }
        else
        {
            mLatestUpdatedTime = new DTDateTime(2000, 2, 1, 0, 0, 0);
        }
    }

    /**
     * Does nothing. The starting values come from the fallback arguments in initialize, so calling
     * this neither resets nor fills any setting.
     */
    @Override
    public void setDefaults()
    {

    }

    /**
     * Serializes the current settings, including any merged by updateLocalConfig, into the keyword
     * form that initialize reads. updateLocalConfig persists this text and restoreRelaymodule
     * feeds it back to initialize. Any setting read in initialize but not appended here reverts to
     * its fallback after that round trip.
     */
    @Override
    public String toInitString()
    {
        StringBuilder initStringBuilder = new StringBuilder();

        // getLine later looks for this header followed by a semicolon when it strips the line.
        initStringBuilder.append("module=RT");
        // Throws a NullPointerException if mLatestUpdatedTime is null. That happens only when
        // initialize has never run or setLastUpdatedTime was given null.
        StringUtils.appendParameter(initStringBuilder, "module_update_time", mLatestUpdatedTime.toString());
        // The order here sets the order of pairs in the stored text. initialize looks keys up by
        // name, so reordering these appends changes the stored text but not how it parses.
        StringUtils.appendParameter(initStringBuilder, KWD_UTCOO, mUTCHourOffset);
        StringUtils.appendParameter(initStringBuilder, KWD_HBRK, mHardBrakeThreshold);
        StringUtils.appendParameter(initStringBuilder, KWD_HACC, mHardAcceleratorThreshold);
        StringUtils.appendParameter(initStringBuilder, KWD_EOFT, mEngineOffDwellTime);
        StringUtils.appendParameter(initStringBuilder, KWD_EONT, mEngineOnDwellTime);
        StringUtils.appendParameter(initStringBuilder, KWD_AONT, mAccessoryOnDwellTime);
        StringUtils.appendParameter(initStringBuilder, KWD_AOFT, mAccessoryOffDwellTime);
        StringUtils.appendParameter(initStringBuilder, KWD_IONT, mIgnitionOnDwellTime);
        StringUtils.appendParameter(initStringBuilder, KWD_IOFT, mIgnitionOffDwellTime);
        StringUtils.appendParameter(initStringBuilder, KWD_HOSA1E, mHOSMethodA1Enable);
        StringUtils.appendParameter(initStringBuilder, KWD_HOSA2E, mHOSMethodA2Enable);
        StringUtils.appendParameter(initStringBuilder, KWD_HOSA3E, mHOSMethodA3Enable);
        StringUtils.appendParameter(initStringBuilder, KWD_HOSMSE, mHOSMethodMSEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_HOSMSCEN, mHOSMethodMSCENable);
        StringUtils.appendParameter(initStringBuilder, KWD_SPDGPSE, mSpeedMethodECUEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_SPDECUE, mSpeedMethodGPSEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_MINVS, mMinimumVehicleSpeed);
        StringUtils.appendParameter(initStringBuilder, KWD_S2DS, mStop2DriveSpeed);
        StringUtils.appendParameter(initStringBuilder, KWD_S2DD, mStop2DriveDistance);
        StringUtils.appendParameter(initStringBuilder, KWD_S2DTA1, mStop2DriveTimeA1);
        StringUtils.appendParameter(initStringBuilder, KWD_S2DTA2, mStop2DriveTimeA2);
        StringUtils.appendParameter(initStringBuilder, KWD_S2DTA3, mStop2DriveTimeA3);
        StringUtils.appendParameter(initStringBuilder, KWD_MOTPER, mMotionPercentage);
        StringUtils.appendParameter(initStringBuilder, KWD_DRVPER, mDrivePercentage);
        StringUtils.appendParameter(initStringBuilder, KWD_DR2SS, mDrive2StopSpeed);
        StringUtils.appendParameter(initStringBuilder, KWD_DR2ST, mDrive2StopTime);
        StringUtils.appendParameter(initStringBuilder, KWD_STPPER, mStopPercentage);
        StringUtils.appendParameter(initStringBuilder, KWD_S2YS, mStop2YardSpeed);
        StringUtils.appendParameter(initStringBuilder, KWD_S2YT, mStop2YardTime);
        StringUtils.appendParameter(initStringBuilder, KWD_Y2SS, mYard2StopSpeed);
        StringUtils.appendParameter(initStringBuilder, KWD_Y2ST, mYard2StopTime);
        StringUtils.appendParameter(initStringBuilder, KWD_Y2RS, mYard2RoadSpeed);
        StringUtils.appendParameter(initStringBuilder, KWD_Y2RT, mYard2RoadTime);
        StringUtils.appendParameter(initStringBuilder, KWD_R2DS, mRoad2DelaySpeed);
        StringUtils.appendParameter(initStringBuilder, KWD_R2DT, mRoad2DelayTime);
        StringUtils.appendParameter(initStringBuilder, KWD_D2RS, mDelay2RoadSpeed);
        StringUtils.appendParameter(initStringBuilder, KWD_D2RT, mDelay2RoadTime);
        StringUtils.appendParameter(initStringBuilder, KWD_D2SS, mDelay2StopSpeed);
        StringUtils.appendParameter(initStringBuilder, KWD_D2ST, mDelay2StopTime);
        StringUtils.appendParameter(initStringBuilder, KWD_SPD1, mSpeedBracket1);
        StringUtils.appendParameter(initStringBuilder, KWD_SPD2, mSpeedBracket2);
        StringUtils.appendParameter(initStringBuilder, KWD_SPD3, mSpeedBracket3);
        StringUtils.appendParameter(initStringBuilder, KWD_SPD4, mSpeedBracket4);
        StringUtils.appendParameter(initStringBuilder, KWD_SPD5, mSpeedBracket5);
        StringUtils.appendParameter(initStringBuilder, KWD_SPD6, mSpeedBracket6);
        StringUtils.appendParameter(initStringBuilder, KWD_SPD7, mSpeedBracket7);
        StringUtils.appendParameter(initStringBuilder, KWD_SPD8, mSpeedBracket8);
        StringUtils.appendParameter(initStringBuilder, KWD_SPD9, mSpeedBracket9);
        StringUtils.appendParameter(initStringBuilder, KWD_LRPM, mLowOptimumEngineSpeedLevel);
        StringUtils.appendParameter(initStringBuilder, KWD_HRPM, mHighOptimumEngineSpeedLevel);
        StringUtils.appendParameter(initStringBuilder, KWD_FSPL, mFleetSpeedLimit);
        StringUtils.appendParameter(initStringBuilder, KWD_SPGC, mSpeedingGracePeriod);
        StringUtils.appendParameter(initStringBuilder, KWD_SPGP, mSpeedingGracePercentage);
        StringUtils.appendParameter(initStringBuilder, KWD_RSBT, mRapidSpeedBrakingThreshold);
        StringUtils.appendParameter(initStringBuilder, KWD_WCST, mWorkCoastThreshold);
        StringUtils.appendParameter(initStringBuilder, KWD_A2I1, mPTOActive2InactiveDwellTimeB1);
        StringUtils.appendParameter(initStringBuilder, KWD_A2I2, mPTOActive2InactiveDwellTimeB2);
        StringUtils.appendParameter(initStringBuilder, KWD_A2I3, mPTOActive2InactiveDwellTimeB3);
        StringUtils.appendParameter(initStringBuilder, KWD_I2A1, mPTOInactive2ActiveDwellTimeA1);
        StringUtils.appendParameter(initStringBuilder, KWD_I2A2, mPTOInactive2ActiveDwellTimeA2);
        StringUtils.appendParameter(initStringBuilder, KWD_I2A3, mPTOInactive2ActiveDwellTimeA3);
        StringUtils.appendParameter(initStringBuilder, KWD_PTOI, mPTOIdleSpeed);
        StringUtils.appendParameter(initStringBuilder, KWD_SNPP, mOperationalSnapshotTriggerPeriod);
        StringUtils.appendParameter(initStringBuilder, KWD_NECR, mNullEventCreation);
        StringUtils.appendParameter(initStringBuilder, KWD_NETT, mNullEventTriggerTime);
        StringUtils.appendParameter(initStringBuilder, KWD_AVLSOE, mAVLSOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_BBEOE, mBBEOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_DSRCOE, mDSRCOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_DTCCOE, mDTCCOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_EISCOE, mEISCOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_HOSSCOE, mHOSSCOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_JCOE, mJCOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_MSCOE, mMSCOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_PROFOE, mPROFOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_SNAPOE, mSNAPOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_PEOE, mPEOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_PTOSCOE, mPTOSCOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_RDOE, mRDOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_TRCOE, mTRCOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_TVEOE, mTVEOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_VEHIDOE, mVEHIDOutputEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_BTWT, mBTConnectionWaitTime);
        StringUtils.appendParameter(initStringBuilder, KWD_BTRT, mBTReadAbortTimeout);
        StringUtils.appendParameter(initStringBuilder, KWD_BTMS, mBTDelayRequestWaitTime);
        StringUtils.appendParameter(initStringBuilder, KWD_BTCMT, mBTContinuousModeTimeout);
        StringUtils.appendParameter(initStringBuilder, KWD_BTBR, mBluetoothBaudRate);
        StringUtils.appendParameter(initStringBuilder, KWD_GPSB, mGPSBaudRate);
        StringUtils.appendParameter(initStringBuilder, KWD_ECMB, mCoprocessorBaudRate);
        StringUtils.appendParameter(initStringBuilder, KWD_WDEN, mWatchdogEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_PERFOE, mPerformanceMonitoringEnable);
        StringUtils.appendParameter(initStringBuilder, KWD_PANICEN, mPanicEventEnabled);
        StringUtils.appendParameter(initStringBuilder, KWD_MANUALEN, mManualEventEnabled);
        StringUtils.appendParameter(initStringBuilder, KWD_WALONEN, mWorkAloneEventEnabled);

        return initStringBuilder.toString();
    }

    /**
     * Builds display entries: first the raw line, then one entry per setting with its keyword and
     * a readable label. The keywords are literals rather than the KWD_ constants, so they must be
     * edited by hand when a keyword changes.
     */
    @Override
    public List<String> getDiagStrings()
    {
        ArrayList<String> results = new ArrayList<String>();

        // Shows mLine as it is at call time. After getLine has run, the header and update time are
        // already gone from it. After updateLocalConfig it still shows the line from before the
        // merge, while the entries below show the merged values.
        ConfigManager.AddDiagString(results, "RELAY_LINE", "Raw Config From Host", mLine);
        ConfigManager.AddDiagString(results, "utcoo", "UTC Hour Offset", mUTCHourOffset);
        ConfigManager.AddDiagString(results, "hbrk", "Hard Brake Threshold", mHardBrakeThreshold);
        ConfigManager.AddDiagString(results, "hacc", "Hard Accelerator Threshold", mHardAcceleratorThreshold);
        ConfigManager.AddDiagString(results, "eoft", "Engine Off Dwell Time", mEngineOffDwellTime);
        ConfigManager.AddDiagString(results, "eont", "Engine On Dwell Time", mEngineOnDwellTime);
        ConfigManager.AddDiagString(results, "aont", "Accessory On Dwell Time", mAccessoryOnDwellTime);
        ConfigManager.AddDiagString(results, "aoft", "Accessory Off Dwell Time", mAccessoryOffDwellTime);
        ConfigManager.AddDiagString(results, "iont", "Ignition On Dwell Time", mIgnitionOnDwellTime);
        ConfigManager.AddDiagString(results, "ioft", "Ignition Off Dwell Time", mIgnitionOffDwellTime);
        ConfigManager.AddDiagString(results, "hosa1en", "HOS Method A1 Enable", mHOSMethodA1Enable);
        ConfigManager.AddDiagString(results, "hosa2en", "HOS Method A2 Enable", mHOSMethodA2Enable);
        ConfigManager.AddDiagString(results, "hosa3en", "HOS Method A3 Enable", mHOSMethodA3Enable);
        ConfigManager.AddDiagString(results, "hosmse", "HOS Method MSC Enable", mHOSMethodMSEnable);
        ConfigManager.AddDiagString(results, "hosmscen", "HOS Method MSC Enable", mHOSMethodMSCENable);
        ConfigManager.AddDiagString(results, "spdgpse", "Speed Method ECU Enable", mSpeedMethodECUEnable);
        ConfigManager.AddDiagString(results, "spdecue", "Speed Method GPS Enable", mSpeedMethodGPSEnable);
        ConfigManager.AddDiagString(results, "minvs", "Minimum Vehicle Speed", mMinimumVehicleSpeed);
        ConfigManager.AddDiagString(results, "s2ds", "Stop 2 Drive Speed", mStop2DriveSpeed);
        ConfigManager.AddDiagString(results, "s2dd", "Stop 2 Drive Distance", mStop2DriveDistance);
        ConfigManager.AddDiagString(results, "s2dta1", "Stop 2 Drive Time \u2013 A1", mStop2DriveTimeA1);
        ConfigManager.AddDiagString(results, "s2dta2", "Stop 2 Drive Time \u2013 A2", mStop2DriveTimeA2);
        ConfigManager.AddDiagString(results, "s2dta3", "Stop 2 Drive Time \u2013 A3", mStop2DriveTimeA3);
        ConfigManager.AddDiagString(results, "motper", "Motion Percentage", mMotionPercentage);
        ConfigManager.AddDiagString(results, "drvper", "Drive Percentage", mDrivePercentage);
        ConfigManager.AddDiagString(results, "dr2ss", "Drive 2 Stop Speed", mDrive2StopSpeed);
        ConfigManager.AddDiagString(results, "dr2st", "Drive 2 Stop Time", mDrive2StopTime);
        ConfigManager.AddDiagString(results, "stpper", "Stop Percentage", mStopPercentage);
        ConfigManager.AddDiagString(results, "s2ys", "Stop 2 Yard Speed", mStop2YardSpeed);
        ConfigManager.AddDiagString(results, "s2yt", "Stop 2 Yard Time", mStop2YardTime);
        ConfigManager.AddDiagString(results, "y2ss", "Yard 2 Stop Speed", mYard2StopSpeed);
        ConfigManager.AddDiagString(results, "y2st", "Yard 2 Stop Time", mYard2StopTime);
        ConfigManager.AddDiagString(results, "y2rs", "Yard 2 Road Speed", mYard2RoadSpeed);
        ConfigManager.AddDiagString(results, "y2rt", "Yard 2 Road Time", mYard2RoadTime);
        ConfigManager.AddDiagString(results, "r2ds", "Road 2 Delay Speed", mRoad2DelaySpeed);
        ConfigManager.AddDiagString(results, "r2dt", "Road 2 Delay Time", mRoad2DelayTime);
        ConfigManager.AddDiagString(results, "d2rs", "Delay 2 Road Speed", mDelay2RoadSpeed);
        ConfigManager.AddDiagString(results, "d2rt", "Delay 2 Road Time", mDelay2RoadTime);
        ConfigManager.AddDiagString(results, "d2ss", "Delay 2 Stop Speed", mDelay2StopSpeed);
        ConfigManager.AddDiagString(results, "d2st", "Delay 2 Stop Time", mDelay2StopTime);
        ConfigManager.AddDiagString(results, "spd1", "Speed Bracket 1", mSpeedBracket1);
        ConfigManager.AddDiagString(results, "spd2", "Speed Bracket 2", mSpeedBracket2);
        ConfigManager.AddDiagString(results, "spd3", "Speed Bracket 3", mSpeedBracket3);
        ConfigManager.AddDiagString(results, "spd4", "Speed Bracket 4", mSpeedBracket4);
        ConfigManager.AddDiagString(results, "spd5", "Speed Bracket 5", mSpeedBracket5);
        ConfigManager.AddDiagString(results, "spd6", "Speed Bracket 6", mSpeedBracket6);
        ConfigManager.AddDiagString(results, "spd7", "Speed Bracket 7", mSpeedBracket7);
        ConfigManager.AddDiagString(results, "spd8", "Speed Bracket 8", mSpeedBracket8);
        ConfigManager.AddDiagString(results, "spd9", "Speed Bracket 9", mSpeedBracket9);
        ConfigManager.AddDiagString(results, "lrpm", "Low Optimum Engine Speed Level", mLowOptimumEngineSpeedLevel);
        ConfigManager.AddDiagString(results, "hrpm", "High Optimum Engine Speed Level", mHighOptimumEngineSpeedLevel);
        ConfigManager.AddDiagString(results, "fspl", "Fleet Speed Limit", mFleetSpeedLimit);
        ConfigManager.AddDiagString(results, "spgc", "Speeding Grace Period", mSpeedingGracePeriod);
        ConfigManager.AddDiagString(results, "spgp", "Speeding Grace Percentage", mSpeedingGracePercentage);
        ConfigManager.AddDiagString(results, "rsbt", "Rapid Speed Braking Threshold", mRapidSpeedBrakingThreshold);
        ConfigManager.AddDiagString(results, "wcst", "Work Coast Threshold", mWorkCoastThreshold);
        ConfigManager.AddDiagString(results, "a2i1", "PTO Active 2 Inactive Dwell Time (B1)", mPTOActive2InactiveDwellTimeB1);
        ConfigManager.AddDiagString(results, "a2i2", "PTO Active 2 Inactive Dwell Time (B2)", mPTOActive2InactiveDwellTimeB2);
        ConfigManager.AddDiagString(results, "a2i3", "PTO Active 2 Inactive Dwell Time (B3)", mPTOActive2InactiveDwellTimeB3);
        ConfigManager.AddDiagString(results, "i2a1", "PTO Inactive 2 Active Dwell Time (A1)", mPTOInactive2ActiveDwellTimeA1);
        ConfigManager.AddDiagString(results, "i2a2", "PTO Inactive 2 Active Dwell Time (A2)", mPTOInactive2ActiveDwellTimeA2);
        ConfigManager.AddDiagString(results, "i2a3", "PTO Inactive 2 Active Dwell Time (A3)", mPTOInactive2ActiveDwellTimeA3);
        ConfigManager.AddDiagString(results, "ptoi", "PTO Idle Speed", mPTOIdleSpeed);
        ConfigManager.AddDiagString(results, "snpp", "Operational Snapshot Trigger Period", mOperationalSnapshotTriggerPeriod);
        ConfigManager.AddDiagString(results, "necr", "Null Event Creation", mNullEventCreation);
        ConfigManager.AddDiagString(results, "nett", "Null Event Trigger Time", mNullEventTriggerTime);
        ConfigManager.AddDiagString(results, "avlsoe", "AVLS Output Enable", mAVLSOutputEnable);
        ConfigManager.AddDiagString(results, "bbeoe", "BBE Output Enable", mBBEOutputEnable);
        ConfigManager.AddDiagString(results, "dsrcoe", "DSRC Output Enable", mDSRCOutputEnable);
        ConfigManager.AddDiagString(results, "dtccoe", "DTCC Output Enable", mDTCCOutputEnable);
        ConfigManager.AddDiagString(results, "eiscoe", "EISC Output Enable", mEISCOutputEnable);
        ConfigManager.AddDiagString(results, "hosscoe", "HOSSC Output Enable", mHOSSCOutputEnable);
        ConfigManager.AddDiagString(results, "jcoe", "JC Output Enable", mJCOutputEnable);
        ConfigManager.AddDiagString(results, "mscoe", "MSC Output Enable", mMSCOutputEnable);
        ConfigManager.AddDiagString(results, "profoe", "PROF Output Enable", mPROFOutputEnable);
        ConfigManager.AddDiagString(results, "snapoe", "SNAP Output Enable", mSNAPOutputEnable);
        ConfigManager.AddDiagString(results, "peoe", "PE Output Enable", mPEOutputEnable);
        ConfigManager.AddDiagString(results, "ptoscoe", "PTOSC Output Enable", mPTOSCOutputEnable);
        ConfigManager.AddDiagString(results, "rdoe", "RD Output Enable", mRDOutputEnable);
        ConfigManager.AddDiagString(results, "trcoe", "TRC Output Enable", mTRCOutputEnable);
        ConfigManager.AddDiagString(results, "tveoe", "TVE Output Enable", mTVEOutputEnable);
        ConfigManager.AddDiagString(results, "vehidoe", "VEHID Output Enable", mVEHIDOutputEnable);
        ConfigManager.AddDiagString(results, "btwt", "BT Connection Wait Time", mBTConnectionWaitTime);
        ConfigManager.AddDiagString(results, "btrt", "BT Read Abort Timeout", mBTReadAbortTimeout);
        ConfigManager.AddDiagString(results, "btms", "BT Delay Request Wait Time", mBTDelayRequestWaitTime);
        ConfigManager.AddDiagString(results, "btcmt", "BT Continuous Mode Timeout", mBTContinuousModeTimeout);
        ConfigManager.AddDiagString(results, "btbr", "Bluetooth Baud Rate", mBluetoothBaudRate);
        ConfigManager.AddDiagString(results, "gpsb", "GPS Baud Rate", mGPSBaudRate);
        ConfigManager.AddDiagString(results, "ecmb", "Coprocessor Baud Rate", mCoprocessorBaudRate);
        ConfigManager.AddDiagString(results, "wden", "Watchdog Enable", mWatchdogEnable);
        ConfigManager.AddDiagString(results, "perfoe", "Performance Monitoring Enable", mPerformanceMonitoringEnable);
        ConfigManager.AddDiagString(results, "panicen", "Panic Event Enable", mPanicEventEnabled);
        ConfigManager.AddDiagString(results, "manualen", "Manual Event Enable", mManualEventEnabled);
        ConfigManager.AddDiagString(results, "walonen", "Work Alone Event Enable", mWorkAloneEventEnabled);
        return results;
    }

    @Override
    public boolean isActive()
    {
        return mActive;
    }

    /**
     * Only this flag changes. No setting is reloaded or persisted as a result.
     */
    @Override
    public void setActive(boolean active)
    {
        mActive = active;
    }

    /**
     * Returns mLine with the header and update-time pair removed, and stores that reduced form
     * back into mLine. Every later reader, including getDiagStrings, therefore sees the stripped
     * text. A second call finds nothing more to remove, and a null or empty line is returned as it
     * is.
     */
    public String getLine()
    {
        // Strips the module header and update time from the stored line
        if (!StringUtils.isEmpty(mLine))
        {
            // Matches only the header when a semicolon follows it, so a line that is exactly
            // "module=RT" keeps its header.
            if (mLine.contains("module=RT;"))
            {
                mLine = mLine.replace("module=RT;", "");
            }

            if (mLine.contains("module_update_time"))
            {
                // Rebuilds the exact pair text from the parsed value: a value X gives
                // "module_update_time=X;". Only that pair with its trailing semicolon is removed,
                // so a pair that ends the line without a semicolon stays in place.
                String s = "module_update_time=" + StringUtils.getParseValue(mLine, "module_update_time", DEFAULT) + ";";
                mLine = mLine.replace(s, "");
            }
        }

        return mLine;
    }

    /**
     * Returns the pending host text. It is empty right after a successful updateLocalConfig, or
     * null if setRelayConfig has never been called.
     */
    public String getRelayConfig()
    {
        return mRelayConfig;
    }

    /**
     * Only stores the text. No setting changes until updateLocalConfig runs, and a second call
     * before that replaces the first text rather than adding to it.
     */
    public void setRelayConfig(String relayConfig)
    {
        mRelayConfig = relayConfig;
    }

    /**
     * Returns the stored object itself, so the caller shares it with toInitString.
     */
    public DTDateTime getLastUpdatedTime()
    {
        return mLatestUpdatedTime;
    }

    /**
     * Converts d2st on every call, with DEFAULT_HEARTBEAT_TIME as toInt's fallback argument.
     * Unlike getHeartBeatMonitorTime, it adds no margin and ignores the HOS flags.
     */
    public int getDelay2StopTime()
    {
        return StringUtils.toInt(mDelay2StopTime, DEFAULT_HEARTBEAT_TIME);
    }

    /**
     * Sets the timestamp that toInitString writes next. Passing null makes toInitString throw. A
     * later initialize call replaces this value from the line's module_update_time.
     */
    public void setLastUpdatedTime(DTDateTime updatedTime)
    {
        mLatestUpdatedTime = updatedTime;
    }

    /**
     * Merges the pending host text into the current settings, persists the merged state and clears
     * the pending text. Each piece between semicolons must split on '=' into exactly two parts and
     * name a known keyword. For example, "hbrk=9;xyz=1;spd1" changes only mHardBrakeThreshold,
     * because xyz fails isConfigName and spd1 has no value part. Empty pending text skips
     * everything, including the storage write.
     */
    public void updateLocalConfig()
    {
        // The vehicle name becomes part of the storage key, which must match the key
        // restoreRelaymodule reads later.
        String obcName = VehicleApplication.getLinkedObc().getVehicleName();

        if (!StringUtils.isEmpty(mRelayConfig))
        {
            // Each piece is handled on its own, so a malformed piece does not stop the pieces
            // after it from being applied.
            String[] tmpSections = StringUtils.split(mRelayConfig, ';');
            for (int i = 0; i < tmpSections.length; i++)
            {
                String pairs = tmpSections[i];
                String[] tmpPair = StringUtils.split(pairs, '=');

                // Values are taken as given, with no format or range check. A later piece with the
                // same name overwrites an earlier one, so "hbrk=8;hbrk=9" leaves "9".
                if (tmpPair.length == 2 && isConfigName(tmpPair[0]))
                    updateValue(tmpPair[0], tmpPair[1]);
            }

            // Persists the full serialized state rather than mRelayConfig itself, so the stored
            // record is a complete line that initialize can read back. mLine is not updated here.
            List<String> strList = new ArrayList<String>();
            strList.add(toInitString());
            // Writes under "RTModule" plus the vehicle name, the same key restoreRelaymodule
            // reads. If the linked vehicle's name differs at restore time, a different record is
            // read.
            RecStoreUtils.getInstance(IgnitionApp.getContext())
                    .writeTextStorage("RTModule" + obcName, strList);

            // Clearing the pending text makes a repeated call do nothing until setRelayConfig
            // supplies new text. If the storage write throws, this line is not reached and the
            // pending text stays in place.
            mRelayConfig = "";
        }
    }

    /**
     * Assigns value to the field for keyword name. There is no default branch, so an unknown name
     * changes nothing. Its cases must list the same keywords as isConfigName, which
     * updateLocalConfig checks first.
     */
    private void updateValue(String name, String value)
    {
        switch (name)
        {
            case "utcoo":
                mUTCHourOffset = value;
                break;
            case "hbrk":
                mHardBrakeThreshold = value;
                break;
            case "hacc":
                mHardAcceleratorThreshold = value;
                break;
            case "eoft":
                mEngineOffDwellTime = value;
                break;
            case "eont":
                mEngineOnDwellTime = value;
                break;
            case "aont":
                mAccessoryOnDwellTime = value;
                break;
            case "aoft":
                mAccessoryOffDwellTime = value;
                break;
            case "iont":
                mIgnitionOnDwellTime = value;
                break;
            case "ioft":
                mIgnitionOffDwellTime = value;
                break;
            case "hosa1en":
                mHOSMethodA1Enable = value;
                break;
            case "hosa2en":
                mHOSMethodA2Enable = value;
                break;
            case "hosa3en":
                mHOSMethodA3Enable = value;
                break;
            case "hosmse":
                mHOSMethodMSEnable = value;
                break;
            case "hosmscen":
                mHOSMethodMSCENable = value;
                break;
            case "spdgpse":
                mSpeedMethodECUEnable = value;
                break;
            case "spdecue":
                mSpeedMethodGPSEnable = value;
                break;
            case "minvs":
                mMinimumVehicleSpeed = value;
                break;
            case "s2ds":
                mStop2DriveSpeed = value;
                break;
            case "s2dd":
                mStop2DriveDistance = value;
                break;
            case "s2dta1":
                mStop2DriveTimeA1 = value;
                break;
            case "s2dta2":
                mStop2DriveTimeA2 = value;
                break;
            case "s2dta3":
                mStop2DriveTimeA3 = value;
                break;
            case "motper":
                mMotionPercentage = value;
                break;
            case "drvper":
                mDrivePercentage = value;
                break;
            case "dr2ss":
                mDrive2StopSpeed = value;
                break;
            // dr2st is the base for getHeartBeatMonitorTime when any A flag is enabled and
            // hosmscen is not, so changing it here moves that result on the next call.
            case "dr2st":
                mDrive2StopTime = value;
                break;
            case "stpper":
                mStopPercentage = value;
                break;
            case "s2ys":
                mStop2YardSpeed = value;
                break;
            case "s2yt":
                mStop2YardTime = value;
                break;
            case "y2ss":
                mYard2StopSpeed = value;
                break;
            case "y2st":
                mYard2StopTime = value;
                break;
            case "y2rs":
                mYard2RoadSpeed = value;
                break;
            case "y2rt":
                mYard2RoadTime = value;
                break;
            case "r2ds":
                mRoad2DelaySpeed = value;
                break;
            case "r2dt":
                mRoad2DelayTime = value;
                break;
            case "d2rs":
                mDelay2RoadSpeed = value;
                break;
            case "d2rt":
                mDelay2RoadTime = value;
                break;
            case "d2ss":
                mDelay2StopSpeed = value;
                break;
            // d2st feeds getDelay2StopTime and the hosmscen branch of getHeartBeatMonitorTime, so
            // an update here changes both on their next call.
            case "d2st":
                mDelay2StopTime = value;
                break;
            case "spd1":
                mSpeedBracket1 = value;
                break;
            case "spd2":
                mSpeedBracket2 = value;
                break;
            case "spd3":
                mSpeedBracket3 = value;
                break;
            case "spd4":
                mSpeedBracket4 = value;
                break;
            case "spd5":
                mSpeedBracket5 = value;
                break;
            case "spd6":
                mSpeedBracket6 = value;
                break;
            case "spd7":
                mSpeedBracket7 = value;
                break;
            case "spd8":
                mSpeedBracket8 = value;
                break;
            case "spd9":
                mSpeedBracket9 = value;
                break;
            case "lrpm":
                mLowOptimumEngineSpeedLevel = value;
                break;
            case "hrpm":
                mHighOptimumEngineSpeedLevel = value;
                break;
            case "fspl":
                mFleetSpeedLimit = value;
                break;
            case "spgc":
                mSpeedingGracePeriod = value;
                break;
            case "spgp":
                mSpeedingGracePercentage = value;
                break;
            case "rsbt":
                mRapidSpeedBrakingThreshold = value;
                break;
            case "wcst":
                mWorkCoastThreshold = value;
                break;
            case "a2i1":
                mPTOActive2InactiveDwellTimeB1 = value;
                break;
            case "a2i2":
                mPTOActive2InactiveDwellTimeB2 = value;
                break;
            case "a2i3":
                mPTOActive2InactiveDwellTimeB3 = value;
                break;
            case "i2a1":
                mPTOInactive2ActiveDwellTimeA1 = value;
                break;
            case "i2a2":
                mPTOInactive2ActiveDwellTimeA2 = value;
                break;
            case "i2a3":
                mPTOInactive2ActiveDwellTimeA3 = value;
                break;
            case "ptoi":
                mPTOIdleSpeed = value;
                break;
            case "snpp":
                mOperationalSnapshotTriggerPeriod = value;
                break;
            case "necr":
                mNullEventCreation = value;
                break;
            case "nett":
                mNullEventTriggerTime = value;
                break;
            case "avlsoe":
                mAVLSOutputEnable = value;
                break;
            case "bbeoe":
                mBBEOutputEnable = value;
                break;
            case "dsrcoe":
                mDSRCOutputEnable = value;
                break;
            case "dtccoe":
                mDTCCOutputEnable = value;
                break;
            case "eiscoe":
                mEISCOutputEnable = value;
                break;
            case "hosscoe":
                mHOSSCOutputEnable = value;
                break;
            case "jcoe":
                mJCOutputEnable = value;
                break;
            case "mscoe":
                mMSCOutputEnable = value;
                break;
            case "profoe":
                mPROFOutputEnable = value;
                break;
            case "snapoe":
                mSNAPOutputEnable = value;
                break;
            case "peoe":
                mPEOutputEnable = value;
                break;
            case "ptoscoe":
                mPTOSCOutputEnable = value;
                break;
            case "rdoe":
                mRDOutputEnable = value;
                break;
            case "trcoe":
                mTRCOutputEnable = value;
                break;
            case "tveoe":
                mTVEOutputEnable = value;
                break;
            case "vehidoe":
                mVEHIDOutputEnable = value;
                break;
            case "btwt":
                mBTConnectionWaitTime = value;
                break;
            case "btrt":
                mBTReadAbortTimeout = value;
                break;
            case "btms":
                mBTDelayRequestWaitTime = value;
                break;
            case "btcmt":
                mBTContinuousModeTimeout = value;
                break;
            case "btbr":
                mBluetoothBaudRate = value;
                break;
            case "gpsb":
                mGPSBaudRate = value;
                break;
            case "ecmb":
                mCoprocessorBaudRate = value;
                break;
            case "wden":
                mWatchdogEnable = value;
                break;
            case "perfoe":
                mPerformanceMonitoringEnable = value;
                break;
            case "panicen":
                mPanicEventEnabled = value;
                break;
            case "manualen":
                mManualEventEnabled = value;
                break;
            case "walonen":
                mWorkAloneEventEnabled = value;
                break;
        }
    }

    /**
     * Returns true for the same keywords that updateValue handles, which are the keywords
     * initialize parses. module_update_time and any other name return false, so host text cannot
     * set the timestamp through updateLocalConfig. String switch matching is case-sensitive, so
     * "HBRK" is rejected.
     */
    public boolean isConfigName(String name)
    {
        switch (name)
        {
            case "utcoo":
            case "hbrk":
            case "hacc":
            case "eoft":
            case "eont":
            case "aont":
            case "aoft":
            case "iont":
            case "ioft":
            case "hosa1en":
            case "hosa2en":
            case "hosa3en":
            case "hosmse":
            case "hosmscen":
            case "spdgpse":
            case "spdecue":
            case "minvs":
            case "s2ds":
            case "s2dd":
            case "s2dta1":
            case "s2dta2":
            case "s2dta3":
            case "motper":
            case "drvper":
            case "dr2ss":
            case "dr2st":
            case "stpper":
            case "s2ys":
            case "s2yt":
            case "y2ss":
            case "y2st":
            case "y2rs":
            case "y2rt":
            case "r2ds":
            case "r2dt":
            case "d2rs":
            case "d2rt":
            case "d2ss":
            case "d2st":
            case "spd1":
            case "spd2":
            case "spd3":
            case "spd4":
            case "spd5":
            case "spd6":
            case "spd7":
            case "spd8":
            case "spd9":
            case "lrpm":
            case "hrpm":
            case "fspl":
            case "spgc":
            case "spgp":
            case "rsbt":
            case "wcst":
            case "a2i1":
            case "a2i2":
            case "a2i3":
            case "i2a1":
            case "i2a2":
            case "i2a3":
            case "ptoi":
            case "snpp":
            case "necr":
            case "nett":
            case "avlsoe":
            case "bbeoe":
            case "dsrcoe":
            case "dtccoe":
            case "eiscoe":
            case "hosscoe":
            case "jcoe":
            case "mscoe":
            case "profoe":
            case "snapoe":
            case "peoe":
            case "ptoscoe":
            case "rdoe":
            case "trcoe":
            case "tveoe":
            case "vehidoe":
            case "btwt":
            case "btrt":
            case "btms":
            case "btcmt":
            case "btbr":
            case "gpsb":
            case "ecmb":
            case "wden":
            case "perfoe":
            case "panicen":
            case "manualen":
            case "walonen":
                return true;
        }

        return false;
    }

    /**
     * Reloads the shared instance returned by Config.getInstance().getObcModule() from the record
     * updateLocalConfig wrote for the linked vehicle. It does not affect any other ObcModule
     * object a caller holds.
     */
    public static void restoreRelaymodule()
    {
        String obcName = VehicleApplication.getLinkedObc().getVehicleName();
        // Without a vehicle name there is no storage key, so the shared module keeps its current
        // settings.
        if (StringUtils.isEmpty(obcName)) return;

        // The next line handles both a null result and an empty list.
        List<String> tmpStrList = RecStoreUtils.getInstance(IgnitionApp.getContext())
                .readTextStorage("RTModule" + obcName);
        // A missing or empty record becomes an empty line, and initialize still runs on it. Every
        // setting then gets its fallback argument, and the update time gets the fixed timestamp.
        // Only the first stored string is used, which matches the single-element list that
        // updateLocalConfig writes.
        String currentRelayModule = tmpStrList != null && !tmpStrList.isEmpty() ? tmpStrList.get(0) : "";

        Config.getInstance().getObcModule().initialize(currentRelayModule);
    }

    /**
     * Chooses a base time from the HOS flags and adds DEFAULT_HEARTBEAT_EXTRA_TIME. It also stores
     * the result in mHeartBeatMonitorTime.
     */
    public int getHeartBeatMonitorTime()
    {
        // Each flag is converted with false as the fallback argument. hosmse is not read here;
        // only hosmscen and the three A flags decide the branch.
        boolean hosMethodA1Enable = StringUtils.toBoolean(mHOSMethodA1Enable, false);
        boolean hosMethodA2Enable = StringUtils.toBoolean(mHOSMethodA2Enable, false);
        boolean hosMethodA3Enable = StringUtils.toBoolean(mHOSMethodA3Enable, false);
        boolean hosMethodMSCEnable = StringUtils.toBoolean(mHOSMethodMSCENable, false);

        // hosmscen outranks the A flags. If both hosmscen and hosa1en are enabled, d2st is used
        // and dr2st is ignored. Example: hosmscen enabled with d2st "120" gives 120 + 10 = 130,
        // and no flag enabled gives 300 + 10 = 310.
        if (hosMethodMSCEnable)
            mHeartBeatMonitorTime = StringUtils.toInt(mDelay2StopTime, DEFAULT_HEARTBEAT_TIME);
        else if (hosMethodA1Enable || hosMethodA2Enable || hosMethodA3Enable)
            mHeartBeatMonitorTime = StringUtils.toInt(mDrive2StopTime, DEFAULT_HEARTBEAT_TIME);
        else
            mHeartBeatMonitorTime = DEFAULT_HEARTBEAT_TIME;

        // Applied after every branch, so even the fallback base is raised by the margin.
        // DEFAULT_HEARTBEAT_TIME alone is never returned.
        mHeartBeatMonitorTime = mHeartBeatMonitorTime + DEFAULT_HEARTBEAT_EXTRA_TIME;

        return mHeartBeatMonitorTime;
    }

    public boolean isPanicEventEnabled()
    {
        // Requires mPanicEventEnabled to have been set by initialize or updateValue first, because
        // equals is called on the field and throws if it is null. The DEFAULT fallback returns
        // false.
        return mPanicEventEnabled.equals(ENABLED);
    }

    public boolean isManualEventEnabled()
    {
        // Same rule as isPanicEventEnabled. initialize or updateValue must have set
        // mManualEventEnabled, and only the exact text "1" returns true.
        return mManualEventEnabled.equals(ENABLED);
    }
}
