/*
 * Holds one vehicle's runtime thresholds: official stop time, the non-road speed limit and its
 * minutes, hard-brake and speeding thresholds, the speeding grace minutes, nine top-speed
 * brackets, the optimum RPM band and the operational snapshot period. setDefaults fills every
 * value from constants. The speed-related values come from a metric or a standard set, picked by
 * the shared Config setting module. initialize resets to those defaults and then overrides each
 * value from keywords in an init string. toInitString writes the same keywords back out, and
 * getDiagStrings lists them with readable labels, so all three methods must stay aligned on one
 * keyword set.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IModuleConfig so a config manager can build, serialize and inspect it through the
 * same calls it uses for other modules; values can only change from outside through setDefaults
 * and initialize because every setter is private.
 */
public class RTConfModule implements IModuleConfig
{
	/**
	 * Speed defaults come in pairs, one per unit system; setDefaults and initialize choose one
	 * side of each pair at call time from isUnitMetric.
	 */
	private static final float DFT_MAX_NON_ROAD_SPEED_METRIC = 25.0F;
	private static final float DFT_MAX_NON_ROAD_SPEED_STANDARD = 15.0F;
	/**
	 * Unit-independent defaults such as this one are used in both branches, so they are assigned
	 * before the unit check.
	 */
	private static final int DFT_MAX_NON_ROAD_SPEED_MIN = 2;
	private static final float DFT_FLEET_HARD_BRAKE_THRESHOULD_METRIC = 7.0F;
	private static final float DFT_FLEET_HARD_BRAKE_THRESHOULD_STANDARD = 11.0F;
	private static final float DFT_FLEET_SPEEDING_THRESHOULD_METRIC = 105.0F;
	private static final float DFT_FLEET_SPEEDING_THRESHOULD_STANDARD = 15.0F;
	private static final int DFT_SPEEDING_GRACE_MIN = 1;
	private static final float DFT_TOP_SPEED_BRACKE1_METRIC = 10.0F;
	/**
	 * The standard top-speed defaults are int constants while the fields are float, so they widen
	 * on assignment; for example, 5 is stored as 5.0F.
	 */
	private static final int DFT_TOP_SPEED_BRACKE1_STANDARD = 5;
	private static final float DFT_TOP_SPEED_BRACKE2_METRIC = 55.0F;
	private static final int DFT_TOP_SPEED_BRACKE2_STANDARD = 35;
	private static final float DFT_TOP_SPEED_BRACKE3_METRIC = 80.0F;
	private static final int DFT_TOP_SPEED_BRACKE3_STANDARD = 50;
	private static final float DFT_TOP_SPEED_BRACKE4_METRIC = 90.0F;
	private static final int DFT_TOP_SPEED_BRACKE4_STANDARD = 55;
	private static final float DFT_TOP_SPEED_BRACKE5_METRIC = 95.0F;
	private static final int DFT_TOP_SPEED_BRACKE5_STANDARD = 60;
	private static final float DFT_TOP_SPEED_BRACKE6_METRIC = 100.0F;
	private static final int DFT_TOP_SPEED_BRACKE6_STANDARD = 65;
	private static final float DFT_TOP_SPEED_BRACKE7_METRIC = 100.0F;
	private static final int DFT_TOP_SPEED_BRACKE7_STANDARD = 70;
	private static final float DFT_TOP_SPEED_BRACKE8_METRIC = 120.0F;
	private static final int DFT_TOP_SPEED_BRACKE8_STANDARD = 75;
	private static final float DFT_TOP_SPEED_BRACKE9_METRIC = 130.0F;
	private static final int DFT_TOP_SPEED_BRACKE9_STANDARD = 85;
	/**
	 * Default optimum RPM band, low edge 1150 and high edge 1750; nothing here checks that a
	 * parsed low value stays below the parsed high value.
	 */
	private static final int DFT_LOW_RPM_THRESHOULD = 1150;
	private static final int DFT_HIGH_RPM_THRESHOULD = 1750;
	private static final int DFT_SNAPSHOT_PERIOD = 60;
	private static final int DFT_OFFICAL_STOP_TIME = 15;
	/**
	 * Keywords shared by initialize, toInitString and getDiagStrings; renaming one changes the key
	 * in all three at once, so existing init strings would stop matching it.
	 */
	private static final String KWD_OSTM = "ostm";
	/**
	 * Unlike the other keywords, this one is upper case; it is read and written through this same
	 * constant, so the spelling stays consistent within this class.
	 */
	private static final String KWD_MNRV = "MNRV";
	private static final String KWD_MNRT = "mnrt";
	private static final String KWD_FHBT = "fhbt";
	private static final String KWD_FSTD = "fstd";
	private static final String KWD_SGMS = "sgms";
	private static final String KWD_TSB1 = "tsb1";
	private static final String KWD_TSB2 = "tsb2";
	private static final String KWD_TSB3 = "tsb3";
	private static final String KWD_TSB4 = "tsb4";
	private static final String KWD_TSB5 = "tsb5";
	private static final String KWD_TSB6 = "tsb6";
	private static final String KWD_TSB7 = "tsb7";
	private static final String KWD_TSB8 = "tsb8";
	private static final String KWD_TSB9 = "tsb9";
	private static final String KWD_LORT = "lort";
	private static final String KWD_HORT = "hort";
	private static final String KWD_SNTP = "sntp";
	
	/**
	 * Starts true and is never touched by setDefaults or initialize, so re-initializing does not
	 * reactivate a module that setActive(false) turned off.
	 */
	private boolean mActive = true;	
    private int mOfficialStopTime;
    private float mMaxNonRoadSpeed;
    private int mMaxNonRoadSpeedMinutes;
    private float mFleetHardBrakeThreshold;
    private float mFleetSpeedingThreshold;
    private int mSpeedingGraceMinutes;
    private float mTopSpeedBracket1;
    private float mTopSpeedBracket2;
    private float mTopSpeedBracket3;
    private float mTopSpeedBracket4;
    private float mTopSpeedBracket5;
    private float mTopSpeedBracket6;
    private float mTopSpeedBracket7;
    private float mTopSpeedBracket8;
    private float mTopSpeedBracket9;
    private int mLowOptimumRPMThreshold;
    private int mHighOptimumRPMThreshold;
    /**
     * Stored as long, although its default and the parsed value come from int sources and widen on
     * assignment, so 60 becomes 60L.
     */
    private long mOperationalSnapshotTransmissionPeriod;
	
	/**
	 * All numeric fields stay at Java's zero defaults until setDefaults or initialize runs, so the
	 * getters return 0 on a freshly constructed instance.
	 */
	public RTConfModule()
	{
	}

	/**
	 * Resets every numeric field, but not mActive, to its default constant; speed values depend on
	 * the unit setting at the moment of the call.
	 */
	@Override
	public void setDefaults()
	{
        // The stop time, grace minutes and non-road minutes do not depend on units, so they are
        // set the same way whichever branch follows.
        mOfficialStopTime                           = DFT_OFFICAL_STOP_TIME;
        mSpeedingGraceMinutes                       = DFT_SPEEDING_GRACE_MIN;
		mMaxNonRoadSpeedMinutes                     = DFT_MAX_NON_ROAD_SPEED_MIN;
		
        // Read from the shared Config singleton each time, so a later unit change does not convert
        // values already stored; only the next setDefaults or initialize applies it.
        if (Config.getInstance().getSettingModule().isUnitMetric())
        {
	        mMaxNonRoadSpeed          			 = DFT_MAX_NON_ROAD_SPEED_METRIC;
	        mFleetHardBrakeThreshold             = DFT_FLEET_HARD_BRAKE_THRESHOULD_METRIC;
	        mFleetSpeedingThreshold              = DFT_FLEET_SPEEDING_THRESHOULD_METRIC;
	        mTopSpeedBracket1                    = DFT_TOP_SPEED_BRACKE1_METRIC;
	        mTopSpeedBracket2                    = DFT_TOP_SPEED_BRACKE2_METRIC;
	        mTopSpeedBracket3                    = DFT_TOP_SPEED_BRACKE3_METRIC;
	        mTopSpeedBracket4                    = DFT_TOP_SPEED_BRACKE4_METRIC;
	        mTopSpeedBracket5                    = DFT_TOP_SPEED_BRACKE5_METRIC;
	        mTopSpeedBracket6                    = DFT_TOP_SPEED_BRACKE6_METRIC;
	        mTopSpeedBracket7                    = DFT_TOP_SPEED_BRACKE7_METRIC;
	        mTopSpeedBracket8                    = DFT_TOP_SPEED_BRACKE8_METRIC;
	        mTopSpeedBracket9                    = DFT_TOP_SPEED_BRACKE9_METRIC;      	
        }
        else
        {
	        // Standard branch: for example, the non-road limit becomes 15.0F here instead of the
	        // metric 25.0F.
	        mMaxNonRoadSpeed                     = DFT_MAX_NON_ROAD_SPEED_STANDARD;
	        mFleetHardBrakeThreshold             = DFT_FLEET_HARD_BRAKE_THRESHOULD_STANDARD;
	        mFleetSpeedingThreshold              = DFT_FLEET_SPEEDING_THRESHOULD_STANDARD;
	        mTopSpeedBracket1                    = DFT_TOP_SPEED_BRACKE1_STANDARD;
	        mTopSpeedBracket2                    = DFT_TOP_SPEED_BRACKE2_STANDARD;
	        mTopSpeedBracket3                    = DFT_TOP_SPEED_BRACKE3_STANDARD;
	        mTopSpeedBracket4                    = DFT_TOP_SPEED_BRACKE4_STANDARD;
	        mTopSpeedBracket5                    = DFT_TOP_SPEED_BRACKE5_STANDARD;
	        mTopSpeedBracket6                    = DFT_TOP_SPEED_BRACKE6_STANDARD;
	        mTopSpeedBracket7                    = DFT_TOP_SPEED_BRACKE7_STANDARD;
	        mTopSpeedBracket8                    = DFT_TOP_SPEED_BRACKE8_STANDARD;
	        mTopSpeedBracket9                    = DFT_TOP_SPEED_BRACKE9_STANDARD;
        }
        
        // The RPM band and snapshot period have no metric or standard variant.
        mLowOptimumRPMThreshold                     = DFT_LOW_RPM_THRESHOULD;
        mHighOptimumRPMThreshold                    = DFT_HIGH_RPM_THRESHOULD;
        mOperationalSnapshotTransmissionPeriod      = DFT_SNAPSHOT_PERIOD;
	}

    /**
     * Builds the configuration from an init string of keywords; each keyword lookup receives the
     * same default that setDefaults used, as its fallback argument.
     */
    @Override
    public void initialize(String modInit)
    {
        // Runs first so that every field holds a unit-appropriate default even when the string is
        // empty and the parsing block is skipped.
        setDefaults();

        // With an empty string, the object is left exactly as setDefaults left it.
        if (!StringUtils.isEmpty(modInit))
        {
        	//Parse Off. Stop Time config
        	setOfficialStopTime(StringUtils.getParseValue(modInit, RTConfModule.KWD_OSTM, DFT_OFFICAL_STOP_TIME));
        	
            // Parse max non-road speed and minutes
        	setMaxNonRoadSpeedMinutes(StringUtils.getParseValue(modInit, RTConfModule.KWD_MNRT, DFT_MAX_NON_ROAD_SPEED_MIN));
        	
            // The unit setting is queried again here; the chosen branch decides which default each
            // lookup receives, so it matches the values setDefaults just chose unless the setting
            // changes in between.
            if (Config.getInstance().getSettingModule().isUnitMetric())
            {
	            setMaxNonRoadSpeed(StringUtils.getParseValue(modInit, RTConfModule.KWD_MNRV, DFT_MAX_NON_ROAD_SPEED_METRIC));
	            setFleetHardBrakeThreshold(StringUtils.getParseValue(modInit, RTConfModule.KWD_FHBT, DFT_FLEET_HARD_BRAKE_THRESHOULD_METRIC));
	            setFleetSpeedingThreshold(StringUtils.getParseValue(modInit, RTConfModule.KWD_FSTD, DFT_FLEET_SPEEDING_THRESHOULD_METRIC));
	            setTopSpeedBracket1(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB1, DFT_TOP_SPEED_BRACKE1_METRIC));
	            setTopSpeedBracket2(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB2, DFT_TOP_SPEED_BRACKE2_METRIC));
	            setTopSpeedBracket3(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB3, DFT_TOP_SPEED_BRACKE3_METRIC));
	            setTopSpeedBracket4(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB4, DFT_TOP_SPEED_BRACKE4_METRIC));
	            setTopSpeedBracket5(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB5, DFT_TOP_SPEED_BRACKE5_METRIC));
	            setTopSpeedBracket6(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB6, DFT_TOP_SPEED_BRACKE6_METRIC));
	            setTopSpeedBracket7(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB7, DFT_TOP_SPEED_BRACKE7_METRIC));
	            setTopSpeedBracket8(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB8, DFT_TOP_SPEED_BRACKE8_METRIC));
	            setTopSpeedBracket9(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB9, DFT_TOP_SPEED_BRACKE9_METRIC));
            }
            else
            {
	            // Same keywords as the metric branch; only the fallback constants differ, so one
	            // init string is read identically under either unit system apart from the fallback
	            // values.
	            setMaxNonRoadSpeed(StringUtils.getParseValue(modInit, RTConfModule.KWD_MNRV, DFT_MAX_NON_ROAD_SPEED_STANDARD));
	            setFleetHardBrakeThreshold(StringUtils.getParseValue(modInit, RTConfModule.KWD_FHBT, DFT_FLEET_HARD_BRAKE_THRESHOULD_STANDARD));
	            setFleetSpeedingThreshold(StringUtils.getParseValue(modInit, RTConfModule.KWD_FSTD, DFT_FLEET_SPEEDING_THRESHOULD_STANDARD));
	            setTopSpeedBracket1(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB1, DFT_TOP_SPEED_BRACKE1_STANDARD));
	            setTopSpeedBracket2(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB2, DFT_TOP_SPEED_BRACKE2_STANDARD));
	            setTopSpeedBracket3(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB3, DFT_TOP_SPEED_BRACKE3_STANDARD));
	            setTopSpeedBracket4(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB4, DFT_TOP_SPEED_BRACKE4_STANDARD));
	            setTopSpeedBracket5(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB5, DFT_TOP_SPEED_BRACKE5_STANDARD));
	            setTopSpeedBracket6(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB6, DFT_TOP_SPEED_BRACKE6_STANDARD));
	            setTopSpeedBracket7(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB7, DFT_TOP_SPEED_BRACKE7_STANDARD));
	            setTopSpeedBracket8(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB8, DFT_TOP_SPEED_BRACKE8_STANDARD));
	            setTopSpeedBracket9(StringUtils.getParseValue(modInit, RTConfModule.KWD_TSB9, DFT_TOP_SPEED_BRACKE9_STANDARD));
            }
            
            // Parse speeding grace, low and high Optimum RPM thresholds, and Operational Snapshot Transmission Period
        	setSpeedingGraceMinutes(StringUtils.getParseValue(modInit, RTConfModule.KWD_SGMS, DFT_SPEEDING_GRACE_MIN));
        	// The low and high RPM edges are set independently, and nothing orders them against
        	// each other.
        	setLowOptimumRPMThreshold(StringUtils.getParseValue(modInit, RTConfModule.KWD_LORT, DFT_LOW_RPM_THRESHOULD));
        	setHighOptimumRPMThreshold(StringUtils.getParseValue(modInit, RTConfModule.KWD_HORT, DFT_HIGH_RPM_THRESHOULD));
        	setOperationalSnapshotTransmissionPeriod(StringUtils.getParseValue(modInit, RTConfModule.KWD_SNTP, DFT_SNAPSHOT_PERIOD));
        }
    }

    /**
     * Produces an init string that starts with the module name and then lists all 18 keywords that
     * initialize reads, so the output can be fed back into initialize.
     */
    @Override
    public String toInitString()
    {
        StringBuilder builder = new StringBuilder();

        // The module tag comes first, before any keyword parameter is appended.
        builder.append("module=RTConfig");
        
        // Each pair is appended in a fixed order; the values come from the getters, so the low RPM
        // edge is passed as a float.
        StringUtils.appendParameter(builder, RTConfModule.KWD_OSTM, getOfficialStopTime());
        StringUtils.appendParameter(builder, RTConfModule.KWD_MNRV, getMaxNonRoadSpeed());
        StringUtils.appendParameter(builder, RTConfModule.KWD_MNRT, getMaxNonRoadSpeedMinutes());
        StringUtils.appendParameter(builder, RTConfModule.KWD_FHBT, getFleetHardBrakeThreshold());
        StringUtils.appendParameter(builder, RTConfModule.KWD_FSTD, getFleetSpeedingThreshold());
        StringUtils.appendParameter(builder, RTConfModule.KWD_SGMS, getSpeedingGraceMinutes());
        
        // The brackets are written from 1 to 9 in a block, in the same sequence initialize reads
        // them.
        StringUtils.appendParameter(builder, RTConfModule.KWD_TSB1, getTopSpeedBracket1());
        StringUtils.appendParameter(builder, RTConfModule.KWD_TSB2, getTopSpeedBracket2());
        StringUtils.appendParameter(builder, RTConfModule.KWD_TSB3, getTopSpeedBracket3());
        StringUtils.appendParameter(builder, RTConfModule.KWD_TSB4, getTopSpeedBracket4());
        StringUtils.appendParameter(builder, RTConfModule.KWD_TSB5, getTopSpeedBracket5());
        StringUtils.appendParameter(builder, RTConfModule.KWD_TSB6, getTopSpeedBracket6());
        StringUtils.appendParameter(builder, RTConfModule.KWD_TSB7, getTopSpeedBracket7());
        StringUtils.appendParameter(builder, RTConfModule.KWD_TSB8, getTopSpeedBracket8());
        StringUtils.appendParameter(builder, RTConfModule.KWD_TSB9, getTopSpeedBracket9());
        
        StringUtils.appendParameter(builder, RTConfModule.KWD_LORT, getLowOptimumRPMThreshold());
        StringUtils.appendParameter(builder, RTConfModule.KWD_HORT, getHighOptimumRPMThreshold());
        StringUtils.appendParameter(builder, RTConfModule.KWD_SNTP, getOperationalSnapshotTransmissionPeriod());


        return builder.toString();
    }

    /**
     * Returns one diagnostic entry per keyword, with a human-readable label, for the same 18
     * values that toInitString writes.
     */
    @Override
    public List<String> getDiagStrings()
    {
        // A new list is built on every call, so callers can modify it without affecting this
        // object.
        ArrayList<String> retList = new ArrayList<String>();

        // Entries are added in the same order as in toInitString, starting with the official stop
        // time.
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_OSTM, "Official Stop Time", getOfficialStopTime());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_MNRV, "Maximum Non-Road Speed", getMaxNonRoadSpeed());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_MNRT, "Maximum Non-Road Speed Minutes", getMaxNonRoadSpeedMinutes());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_FHBT, "Fleet Hard Brake Threshold", getFleetHardBrakeThreshold());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_FSTD, "Fleet Speeding Threshold", getFleetSpeedingThreshold());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_SGMS, "Speeding Grace Minutes", getSpeedingGraceMinutes());
        
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_TSB1, "Top Speed - Bracket 1", getTopSpeedBracket1());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_TSB2, "Top Speed - Bracket 2", getTopSpeedBracket2());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_TSB3, "Top Speed - Bracket 3", getTopSpeedBracket3());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_TSB4, "Top Speed - Bracket 4", getTopSpeedBracket4());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_TSB5, "Top Speed - Bracket 5", getTopSpeedBracket5());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_TSB6, "Top Speed - Bracket 6", getTopSpeedBracket6());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_TSB7, "Top Speed - Bracket 7", getTopSpeedBracket7());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_TSB8, "Top Speed - Bracket 8", getTopSpeedBracket8());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_TSB9, "Top Speed - Bracket 9", getTopSpeedBracket9());
        
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_LORT, "Low Optimum RPM Threshold", getLowOptimumRPMThreshold());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_HORT, "High Optimum RPM Threshold", getHighOptimumRPMThreshold());
        ConfigManager.AddDiagString(retList, RTConfModule.KWD_SNTP, "Operational Snapshot Transmission Period", getOperationalSnapshotTransmissionPeriod());

        return retList;
    }

	/**
	 * Reports only the flag kept by setActive; it does not check whether any values were loaded.
	 */
	@Override
	public boolean isActive()
	{
		return mActive;
	}

	/**
	 * Only this method changes mActive; initialize and setDefaults leave it alone.
	 */
	@Override
	public void setActive(boolean active)
	{
		mActive = active;
	}

	/**
	 * Official stop time; the default is 15 unless overridden by the ostm keyword.
	 */
	public int getOfficialStopTime() {
		return mOfficialStopTime;
	}

	/**
	 * Private like every setter here, so the value changes only through setDefaults or initialize.
	 */
	private void setOfficialStopTime(int officialStopTime) {
		mOfficialStopTime = officialStopTime;
	}

	public float getMaxNonRoadSpeed() {
		return mMaxNonRoadSpeed;
	}

	private void setMaxNonRoadSpeed(float maxNonRoadSpeed) {
		mMaxNonRoadSpeed = maxNonRoadSpeed;
	}

	public int getMaxNonRoadSpeedMinutes() {
		return mMaxNonRoadSpeedMinutes;
	}

	private void setMaxNonRoadSpeedMinutes(int maxNonRoadSpeedMinutes) {
		mMaxNonRoadSpeedMinutes = maxNonRoadSpeedMinutes;
	}

	public float getFleetHardBrakeThreshold() {
		return mFleetHardBrakeThreshold;
	}

	private void setFleetHardBrakeThreshold(float fleetHardBrakeThreshold) {
		mFleetHardBrakeThreshold = fleetHardBrakeThreshold;
	}

	public float getFleetSpeedingThreshold() {
		return mFleetSpeedingThreshold;
	}

	private void setFleetSpeedingThreshold(float fleetSpeedingThreshold) {
		mFleetSpeedingThreshold = fleetSpeedingThreshold;
	}

	public int getSpeedingGraceMinutes() {
		return mSpeedingGraceMinutes;
	}

	private void setSpeedingGraceMinutes(int speedingGraceMinutes) {
		mSpeedingGraceMinutes = speedingGraceMinutes;
	}

	public float getTopSpeedBracket1() {
		return mTopSpeedBracket1;
	}

	private void setTopSpeedBracket1(float topSpeedBracket1) {
		mTopSpeedBracket1 = topSpeedBracket1;
	}

	public float getTopSpeedBracket2() {
		return mTopSpeedBracket2;
	}

	private void setTopSpeedBracket2(float topSpeedBracket2) {
		mTopSpeedBracket2 = topSpeedBracket2;
	}

	public float getTopSpeedBracket3() {
		return mTopSpeedBracket3;
	}

	private void setTopSpeedBracket3(float topSpeedBracket3) {
		mTopSpeedBracket3 = topSpeedBracket3;
	}

	public float getTopSpeedBracket4() {
		return mTopSpeedBracket4;
	}

	private void setTopSpeedBracket4(float topSpeedBracket4) {
		mTopSpeedBracket4 = topSpeedBracket4;
	}

	public float getTopSpeedBracket5() {
		return mTopSpeedBracket5;
	}

	private void setTopSpeedBracket5(float topSpeedBracket5) {
		mTopSpeedBracket5 = topSpeedBracket5;
	}

	public float getTopSpeedBracket6() {
		return mTopSpeedBracket6;
	}

	private void setTopSpeedBracket6(float topSpeedBracket6) {
		mTopSpeedBracket6 = topSpeedBracket6;
	}

	public float getTopSpeedBracket7() {
		return mTopSpeedBracket7;
	}

	private void setTopSpeedBracket7(float topSpeedBracket7) {
		mTopSpeedBracket7 = topSpeedBracket7;
	}

	public float getTopSpeedBracket8() {
		return mTopSpeedBracket8;
	}

	private void setTopSpeedBracket8(float topSpeedBracket8) {
		mTopSpeedBracket8 = topSpeedBracket8;
	}

	public float getTopSpeedBracket9() {
		return mTopSpeedBracket9;
	}

	private void setTopSpeedBracket9(float topSpeedBracket9) {
		mTopSpeedBracket9 = topSpeedBracket9;
	}

	/**
	 * Returns the int field widened to float, so the default arrives as 1150.0F; toInitString and
	 * getDiagStrings therefore receive a float for this value and an int for the high edge.
	 */
	public float getLowOptimumRPMThreshold() {
		return mLowOptimumRPMThreshold;
	}

	private void setLowOptimumRPMThreshold(int lowOptimumRPMThreshold) {
		mLowOptimumRPMThreshold = lowOptimumRPMThreshold;
	}

	public int getHighOptimumRPMThreshold() {
		return mHighOptimumRPMThreshold;
	}

	private void setHighOptimumRPMThreshold(int highOptimumRPMThreshold) {
		mHighOptimumRPMThreshold = highOptimumRPMThreshold;
	}

	/**
	 * Returned as long, matching the field; the default is 60L after widening from the int
	 * constant.
	 */
	public long getOperationalSnapshotTransmissionPeriod() {
		return mOperationalSnapshotTransmissionPeriod;
	}

	/**
	 * Takes a long, so the int result of the parse call widens on the way in.
	 */
	private void setOperationalSnapshotTransmissionPeriod(
			long operationalSnapshotTransmissionPeriod) {
		mOperationalSnapshotTransmissionPeriod = operationalSnapshotTransmissionPeriod;
	}
}
