/*
 * Event carrying one driver's settings as twenty-one values fixed at construction: identity, ELD
 * exemption, HOS rule choices for the US and Canada, personal conveyance and yard move options,
 * several HOS exemption toggles, pairing and carrier change. All fields are final and there are no
 * setters, so a changed setting needs a new event.
 */
package com.dorderix.busevents.contract.application;

/**
 * Individual Driver Settings
 */
public class DriverSettingsEvent
{
    /**
     * Numeric driver identifier; mDriverID holds a separate string ID, and the class does not
     * check that the two refer to the same driver.
     */
    private final long mDriverSID;
    private final String mDriverID;
    private final boolean mIsELDExempt;
    /**
     * Despite its name this is a String, not a boolean, and the class does not parse it.
     */
    private final String mEnableHOSRule;
    private final String mDefaultHOSRuleUs;
    private final String mDefaultHOSRuleCa;
    private final boolean mEnablePersonalConveyance;
    /**
     * Distance limit as a plain int; the unit is not recorded here.
     */
    private final int mMaxConveyanceDistance;
    private final boolean mEnableYardMove;
    /**
     * An int form of yard move termination settings, kept alongside the three boolean termination
     * flags below; the class does not check that the two agree.
     */
    private final int mYardMoveTerminationOptions;
    private final boolean mEnableBigDay;
    private final boolean mEnableShortHaulExemption;
    private final boolean mEnableAdverseWeather;
    private final boolean mEnableSplitBerth;
    private final boolean mWillPair;
    private final boolean mYardMoveTerminationBySpeed;
    private final boolean mYardMoveTerminationByGeoFence;
    private final boolean mYardMoveTerminationByPowerCycle;
    private final boolean mRestrictYardMoveToGeoFencedYards;
    private final boolean mPromptForYardMoveInGeoFencedYards;
    private final boolean mEnableCarrierChange;

    /**
     * Twenty-one positional arguments, fourteen of them booleans with eleven in one unbroken run,
     * so swapping two neighbouring booleans still compiles; follow the order of the field
     * declarations when calling.
     */
    public DriverSettingsEvent(long driverSID, String driverID, boolean isELDExempt,
                               String enableHOSRule, String defaultHOSRuleUs, String defaultHOSRuleCa,
                               boolean enablePersonalConveyance, int maxConveyanceDistance,
                               boolean enableYardMove, int yardMoveTerminationOptions,
                               boolean enableBigDay, boolean enableShortHaulExemption,
                               boolean enableAdverseWeather, boolean enableSplitBerth, boolean willPair,
                               boolean yardMoveTerminationBySpeed, boolean yardMoveTerminationByGeoFence,
                               boolean yardMoveTerminationByPowerCycle, boolean restrictYardMoveToGeoFencedYards,
                               boolean promptForYardMoveInGeoFencedYards, boolean enableCarrierChange)
    {
        mDriverSID = driverSID;
        mDriverID = driverID;
        mIsELDExempt = isELDExempt;
        mEnableHOSRule = enableHOSRule;
        mDefaultHOSRuleUs = defaultHOSRuleUs;
        mDefaultHOSRuleCa = defaultHOSRuleCa;
        mEnablePersonalConveyance = enablePersonalConveyance;
        mMaxConveyanceDistance = maxConveyanceDistance;
        mEnableYardMove = enableYardMove;
        mYardMoveTerminationOptions = yardMoveTerminationOptions;
        mEnableBigDay = enableBigDay;
        mEnableShortHaulExemption = enableShortHaulExemption;
        mEnableAdverseWeather = enableAdverseWeather;
        mEnableSplitBerth = enableSplitBerth;
        mWillPair = willPair;
        mYardMoveTerminationBySpeed = yardMoveTerminationBySpeed;
        mYardMoveTerminationByGeoFence = yardMoveTerminationByGeoFence;
        mYardMoveTerminationByPowerCycle = yardMoveTerminationByPowerCycle;
        mRestrictYardMoveToGeoFencedYards = restrictYardMoveToGeoFencedYards;
        mPromptForYardMoveInGeoFencedYards = promptForYardMoveInGeoFencedYards;
        mEnableCarrierChange = enableCarrierChange;
    }

    /**
     * One plain getter per field, with no defaults or derived values.
     */
    public long getDriverSID(){ return mDriverSID; }
    public String getDriverID() { return mDriverID; }
    public boolean isELDExempt() { return mIsELDExempt; }
    public String getEnableHOSRule() { return mEnableHOSRule; }
    public String getDefaultHOSRuleUs() { return mDefaultHOSRuleUs; }
    public String getDefaultHOSRuleCa() { return mDefaultHOSRuleCa; }
    public boolean isEnablePersonalConveyance() { return mEnablePersonalConveyance; }
    public int getMaxConveyanceDistance() { return mMaxConveyanceDistance; }
    public boolean isEnableYardMove() { return mEnableYardMove; }
    public int getYardMoveTerminationOptions() { return mYardMoveTerminationOptions; }
    public boolean isEnableBigDay() { return mEnableBigDay; }
    public boolean isEnableShortHaulExemption() { return mEnableShortHaulExemption; }
    public boolean isEnableAdverseWeather() { return mEnableAdverseWeather; }
    public boolean isEnableSplitBerth() { return mEnableSplitBerth; }
    public boolean isWillPair() { return mWillPair; }
    public boolean isYardMoveTerminationBySpeed() { return mYardMoveTerminationBySpeed; }
    public boolean isYardMoveTerminationByGeoFence() { return mYardMoveTerminationByGeoFence; }
    public boolean isYardMoveTerminationByPowerCycle() { return mYardMoveTerminationByPowerCycle; }
    public boolean isRestrictYardMoveToGeoFencedYards() { return mRestrictYardMoveToGeoFencedYards; }
    public boolean isPromptForYardMoveInGeoFencedYards() { return mPromptForYardMoveInGeoFencedYards; }
    public boolean isEnableCarrierChange() { return mEnableCarrierChange; }
}
