/*
 * Holds the settings of one hours-of-service rule as private fields, each read through a getter
 * and replaced through a setter. The fields fall into groups: identity, a calculation selector,
 * general limits and flags, then sleeper-berth, Canada, deferral, oilfield and exemption settings.
 * No method here computes, validates or links fields: each setter stores its argument unchanged
 * and each getter returns the stored value, so ranges and consistency are up to whatever fills and
 * reads the object. Until they are set, numeric fields read 0, booleans false and the two strings
 * null.
 */
package com.pelrarel.ignition.common.engine.ruleresult;

/**
 * Holds specifics for an HOS rule.
 * 
 * 	This class defines the particular constraints of an hours-of-service rule.
 */
@SuppressWarnings("WeakerAccess")
public class HOSRule {
	/**
	 * Equal to 0, the default int value, so a rule whose calc id was never set reports the US
	 * standard calculation.
	 */
	public static final int HOSCALC_US_STD = 0;//US standard calculation
	/**
	 * Equal to 1, the only other calculation value declared in this class.
	 */
	public static final int HOSCALC_CAN_STD = 1;//Canada standard calculation
	
	/**
	 * Stored as given with no uniqueness check; an unset id reads 0.
	 */
	private int mRuleId;
	/**
	 * Null until setRuleName runs, and the setter also accepts null, so readers should not assume
	 * a value is present.
	 */
	private String mRuleName;
	/**
	 * Also null until set, and kept apart from the name, so changing one leaves the other as it
	 * was.
	 */
	private String mRuleAbbreviation;
	/**
	 * A raw int with no mapping to a type; whatever value is stored is returned unchanged.
	 */
	private int mCalcId;
	
	//Global (Non-activity) Rule parameters
	private float mLongOnDutyTimeFrame;
	/**
	 * Like every float limit in this class, stored exactly as passed with no unit conversion or
	 * range check, so writers and readers must agree on the unit.
	 */
	private float mMaxTotalLongOnDuty;
	private float mMaxTotalDrive;
	private float mMaxShortOnDuty;
	/**
	 * The small and big reset values are independent fields; nothing keeps the small one below the
	 * big one.
	 */
	private float mSmallReset;
	private float mBigReset;
	/**
	 * Booleans default to false, so every flag in a freshly built rule is off until its setter is
	 * called.
	 */
	private boolean mNewLongOnDuty;
	private boolean mShortOnDutyCumulative;
	private float mBigResetMinPeriod;
	/**
	 * Start and end are plain ints; nothing here limits them to 0–23 or requires the start to come
	 * before the end, and both default to 0.
	 */
	private int mBigResetInclusiveStartHour;
	private int mBigResetInclusiveEndHour;
	/**
	 * The count is stored independently of the start and end hours, and setting it checks neither
	 * of them.
	 */
	private int mBigResetInclusiveCount;
	private float mMinBreakPeriod;
	private float mMaxTimeBeforeBreakRequired;
	/**
	 * Defaults to false and is stored apart from mMaxTimeBeforeBreakRequired, which keeps its
	 * value whichever way this flag is set.
	 */
	private boolean mCountOnlyDriveTowardsTimeBeforeBreak;
	private float mMaxOffDutyInMovingVehicle;
	private boolean mAdverseConditionExtendsOnDuty;
	/**
	 * The amount is kept even when the flag above is false; setting the flag leaves this value
	 * untouched, and the reverse holds too.
	 */
	private float mAdverseConditions;
	private float mBigDay;
	private float mBigDayPrevDays;
	
	//Sleeper Berth parameters
	private boolean mSbActive;
	/**
	 * Sleeper-berth values are stored and returned whether or not mSbActive is true; clearing the
	 * flag does not reset them.
	 */
	private float mSbMinimalBreakPeriodLength;
	private float mSbLongerSleeperPeriodLength;
	/**
	 * The longer and shorter period lengths are separate fields, and no check keeps the shorter
	 * below the longer.
	 */
	private float mSbShorterSleeperPeriodLength;
	private float mSbTotalBreakTimeRequired;
	private float mSbTotalSleeperTimeRequired;
	private float mSbShortOnDutyHoursAdd;
	private boolean mSbJumpBackToFirstBreak;
	private boolean mSbExcludeBreakFromShortOnDuty;
	private float mSbMinSleeperInMovingVehicle;
	/**
	 * The co-driver variants are separate from mSbMinimalBreakPeriodLength and
	 * mSbTotalSleeperTimeRequired; setting a base value never copies it here, so each must be set
	 * on its own.
	 */
	private float mSbMinimalBreakPeriodLengthForCoDriver;
	private float mSbTotalSleeperTimeRequiredForCoDriver;
	
	//Canada specific parameters
	private int mCan_dayStartHour;
	/**
	 * Canada values are kept whatever the calc id, so a rule set to HOSCALC_US_STD can still carry
	 * them; the class never clears them.
	 */
	private float mCan_maxDailyDriveTime;
	private float mCan_maxDailyOnDutyTime;
	private float mCan_maxAccumulatedWorkTime;
	private float mCan_minDailyOffDuty;
	/**
	 * The daily chunk and block size are distinct fields with no check between them or against
	 * mCan_minDailyOffDuty.
	 */
	private float mCan_minDailyOffDutyChunk;
	private float mCan_minOffDutyBlockSize;
	/**
	 * An int count, while the time and time frame beside it are floats; the three are set
	 * separately with no check between them.
	 */
	private int mCan_minReqConsecBreakTimeCount;
	private float mCan_minReqConsecBreakTime;
	private float mCan_minReqConsecBreakTimeFrame;
	/**
	 * Stored as any int; nothing limits it to a particular set of cycle numbers.
	 */
	private int mCan_cycleNo;
	/**
	 * The extra on-duty maximum and extra off-duty minimum are stored separately, and the class
	 * does not relate them.
	 */
	private float mCan_maxExtraCumulOnDuty;
	private float mCan_minExtraCumulOffDuty;
	private int mCan_addSmallResetAfterDays;
	private float mCan_smallResetHoursAdd;

	//Canada deferral parameters
	private boolean mCan_allowDeferral;
	
	//Oilfield parameters
	private boolean mOilActive;
	private boolean mAllowedBigResetDecline;
	private float mOilDaysRequiredForReset;
	/**
	 * Separate from mBigReset; setting one leaves the other unchanged.
	 */
	private float mOilBigReset;

	//Exemption parameters
	private boolean mAllowBreakOnDuty;

	public int getRuleId() {
		return mRuleId;
	}

	public void setRuleId(int ruleId) {
		mRuleId = ruleId;
	}

	public String getRuleName() {
		return mRuleName;
	}

	public void setRuleName(String ruleName) {
		mRuleName = ruleName;
	}

	public String getRuleAbbreviation() {
		return mRuleAbbreviation;
	}

	/**
	 * Stores the string reference itself; no trimming, length check or case change is done.
	 */
	public void setRuleAbbreviation( String ruleAbbreviation ) {
		mRuleAbbreviation = ruleAbbreviation;
	}

	/**
	 * @return the calculation id, e.g. HOSCALC_US_STD or HOSCALC_CAN_STD
	 */
	public int getCalcId() {
		return mCalcId;
	}

	public void setCalcId( int calcId ) {
		// Stores any int unchecked, so values other than HOSCALC_US_STD and HOSCALC_CAN_STD are
		// kept and returned as they are.
		mCalcId = calcId;
	}

	public float getLongOnDutyTimeFrame() {
		return mLongOnDutyTimeFrame;
	}

	public void setLongOnDutyTimeFrame( float longOnDutyTimeFrame ) {
		mLongOnDutyTimeFrame = longOnDutyTimeFrame;
	}

	public float getMaxTotalLongOnDuty() {
		return mMaxTotalLongOnDuty;
	}

	public void setMaxTotalLongOnDuty( float maxTotalLongOnDuty ) {
		mMaxTotalLongOnDuty = maxTotalLongOnDuty;
	}

	public float getMaxTotalDrive() {
		return mMaxTotalDrive;
	}

	public void setMaxTotalDrive( float maxTotalDrive ) {
		mMaxTotalDrive = maxTotalDrive;
	}

	public float getMaxShortOnDuty() {
		return mMaxShortOnDuty;
	}

	public void setMaxShortOnDuty( float maxShortOnDuty ) {
		mMaxShortOnDuty = maxShortOnDuty;
	}

	public float getSmallReset() {
		return mSmallReset;
	}

	public void setSmallReset( float smallReset ) {
		mSmallReset = smallReset;
	}

	public float getBigReset() {
		return mBigReset;
	}

	public void setBigReset( float bigReset ) {
		mBigReset = bigReset;
	}

	public boolean isNewLongOnDuty() {
		return mNewLongOnDuty;
	}

	public void setNewLongOnDuty( boolean newLongOnDuty ) {
		mNewLongOnDuty = newLongOnDuty;
	}

	public boolean isShortOnDutyCumulative() {
		return mShortOnDutyCumulative;
	}

	public void setShortOnDutyCumulative( boolean shortOnDutyCumulative ) {
		mShortOnDutyCumulative = shortOnDutyCumulative;
	}

	public float getBigResetMinPeriod() {
		return mBigResetMinPeriod;
	}

	public void setBigResetMinPeriod( float bigResetMinPeriod ) {
		mBigResetMinPeriod = bigResetMinPeriod;
	}

	public int getBigResetInclusiveStartHour() {
		return mBigResetInclusiveStartHour;
	}

	public void setBigResetInclusiveStartHour(int bigResetInclusiveStartHour ) {
		mBigResetInclusiveStartHour = bigResetInclusiveStartHour;
	}

	public int getBigResetInclusiveEndHour() {
		return mBigResetInclusiveEndHour;
	}

	public void setBigResetInclusiveEndHour(int bigResetInclusiveEndHour ) {
		mBigResetInclusiveEndHour = bigResetInclusiveEndHour;
	}

	public int getBigResetInclusiveCount() {
		return mBigResetInclusiveCount;
	}

	public void setBigResetInclusiveCount( int bigResetInclusiveCount ) {
		mBigResetInclusiveCount = bigResetInclusiveCount;
	}

	public float getMinBreakPeriod() {
		return mMinBreakPeriod;
	}

	public void setMinBreakPeriod( float minBreakPeriod ) {
		mMinBreakPeriod = minBreakPeriod;
	}

	public float getMaxTimeBeforeBreakRequired() {
		return mMaxTimeBeforeBreakRequired;
	}

	public void setMaxTimeBeforeBreakRequired( float maxTimeBeforeBreakRequired ) {
		mMaxTimeBeforeBreakRequired = maxTimeBeforeBreakRequired;
	}

	public boolean isCountOnlyDriveTowardsTimeBeforeBreak() {
		return mCountOnlyDriveTowardsTimeBeforeBreak;
	}

	public void setCountOnlyDriveTowardsTimeBeforeBreak(boolean countOnlyDriveTowardsTimeBeforeBreak ) {
		mCountOnlyDriveTowardsTimeBeforeBreak = countOnlyDriveTowardsTimeBeforeBreak;
	}

	public float getMaxOffDutyInMovingVehicle() {
		return mMaxOffDutyInMovingVehicle;
	}

	public void setMaxOffDutyInMovingVehicle(float maxOffDutyInMovingVehicle ) {
		mMaxOffDutyInMovingVehicle = maxOffDutyInMovingVehicle;
	}

	public boolean isAdverseConditionExtendsOnDuty() {
		return mAdverseConditionExtendsOnDuty;
	}

	public void setAdverseConditionExtendsOnDuty(boolean adverseConditionExtendsOnDuty ) {
		mAdverseConditionExtendsOnDuty = adverseConditionExtendsOnDuty;
	}

	public float getAdverseConditions() {
		return mAdverseConditions;
	}

	public void setAdverseConditions(float adverseConditions ) {
		mAdverseConditions = adverseConditions;
	}

	public float getBigDay() {
		return mBigDay;
	}

	public void setBigDay( float bigDay ) {
		mBigDay = bigDay;
	}

	public float getBigDayPrevDays() {
		return mBigDayPrevDays;
	}

	public void setBigDayPrevDays( float bigDayPrevDays ) {
		mBigDayPrevDays = bigDayPrevDays;
	}

	public boolean isSbActive() {
		return mSbActive;
	}

	public void setSbActive( boolean sbActive ) {
		mSbActive = sbActive;
	}

	public float getSbMinimalBreakPeriodLength() {
		return mSbMinimalBreakPeriodLength;
	}

	public void setSbMinimalBreakPeriodLength( float sbMinimalBreakPeriodLength ) {
		mSbMinimalBreakPeriodLength = sbMinimalBreakPeriodLength;
	}

	public float getSbLongerSleeperPeriodLength() {
		return mSbLongerSleeperPeriodLength;
	}

	public void setSbLongerSleeperPeriodLength(float sbLongerSleeperPeriodLength ) {
		mSbLongerSleeperPeriodLength = sbLongerSleeperPeriodLength;
	}

	public float getSbShorterSleeperPeriodLength() {
		return mSbShorterSleeperPeriodLength;
	}

	public void setSbShorterSleeperPeriodLength(float sbShorterSleeperPeriodLength ) {
		mSbShorterSleeperPeriodLength = sbShorterSleeperPeriodLength;
	}

	public float getSbTotalBreakTimeRequired() {
		return mSbTotalBreakTimeRequired;
	}

	public void setSbTotalBreakTimeRequired(float sbTotalBreakTimeRequired ) {
		mSbTotalBreakTimeRequired = sbTotalBreakTimeRequired;
	}

	public float getSbTotalSleeperTimeRequired() {
		return mSbTotalSleeperTimeRequired;
	}

	public void setSbTotalSleeperTimeRequired(float sbTotalSleeperTimeRequired ) {
		mSbTotalSleeperTimeRequired = sbTotalSleeperTimeRequired;
	}

	public float getSbShortOnDutyHoursAdd() {
		return mSbShortOnDutyHoursAdd;
	}

	public void setSbShortOnDutyHoursAdd(float sbShortOnDutyHoursAdd ) {
		mSbShortOnDutyHoursAdd = sbShortOnDutyHoursAdd;
	}

	public boolean isSbJumpBackToFirstBreak() {
		return mSbJumpBackToFirstBreak;
	}

	public void setSbJumpBackToFirstBreak(boolean sbJumpBackToFirstBreak ) {
		mSbJumpBackToFirstBreak = sbJumpBackToFirstBreak;
	}

	public boolean isSbExcludeBreakFromShortOnDuty() {
		return mSbExcludeBreakFromShortOnDuty;
	}

	public void setSbExcludeBreakFromShortOnDuty(boolean sbExcludeBreakFromShortOnDuty ) {
		mSbExcludeBreakFromShortOnDuty = sbExcludeBreakFromShortOnDuty;
	}

	public float getSbMinSleeperInMovingVehicle() {
		return mSbMinSleeperInMovingVehicle;
	}

	public void setSbMinSleeperInMovingVehicle(float sbMinSleeperInMovingVehicle ) {
		mSbMinSleeperInMovingVehicle = sbMinSleeperInMovingVehicle;
	}

	public float getSbMinimalBreakPeriodLengthForCoDriver() {
		return mSbMinimalBreakPeriodLengthForCoDriver;
	}

	public void setSbMinimalBreakPeriodLengthForCoDriver(float sbMinimalBreakPeriodLengthForCoDriver ) {
		mSbMinimalBreakPeriodLengthForCoDriver = sbMinimalBreakPeriodLengthForCoDriver;
	}

	public float getSbTotalSleeperTimeRequiredForCoDriver() {
		return mSbTotalSleeperTimeRequiredForCoDriver;
	}

	public void setSbTotalSleeperTimeRequiredForCoDriver(float sbTotalSleeperTimeRequiredForCoDriver ) {
		mSbTotalSleeperTimeRequiredForCoDriver = sbTotalSleeperTimeRequiredForCoDriver;
	}

	public int getCanDayStartHour() {
		return mCan_dayStartHour;
	}

	/**
	 * Accepts any int, so an out-of-range hour is stored as it is.
	 */
	public void setCanDayStartHour(int canDayStartHour ) {
		mCan_dayStartHour = canDayStartHour;
	}

	public float getCanMaxDailyDriveTime() {
		return mCan_maxDailyDriveTime;
	}

	public void setCanMaxDailyDriveTime(float canMaxDailyDriveTime ) {
		mCan_maxDailyDriveTime = canMaxDailyDriveTime;
	}

	public float getCanMaxDailyOnDutyTime() {
		return mCan_maxDailyOnDutyTime;
	}

	public void setCanMaxDailyOnDutyTime(float canMaxDailyOnDutyTime ) {
		mCan_maxDailyOnDutyTime = canMaxDailyOnDutyTime;
	}

	public float getCanMaxAccumulatedWorkTime() {
		return mCan_maxAccumulatedWorkTime;
	}

	public void setCanMaxAccumulatedWorkTime(float canMaxAccumulatedWorkTime ) {
		mCan_maxAccumulatedWorkTime = canMaxAccumulatedWorkTime;
	}

	public float getCanMinDailyOffDuty() {
		return mCan_minDailyOffDuty;
	}

	public void setCanMinDailyOffDuty(float canMinDailyOffDuty ) {
		mCan_minDailyOffDuty = canMinDailyOffDuty;
	}

	public float getCanMinDailyOffDutyChunk() {
		return mCan_minDailyOffDutyChunk;
	}

	public void setCanMinDailyOffDutyChunk(float canMinDailyOffDutyChunk ) {
		mCan_minDailyOffDutyChunk = canMinDailyOffDutyChunk;
	}

	public float getCanMinOffDutyBlockSize() {
		return mCan_minOffDutyBlockSize;
	}

	public void setCanMinOffDutyBlockSize(float canMinOffDutyBlockSize ) {
		mCan_minOffDutyBlockSize = canMinOffDutyBlockSize;
	}

	public int getCanMinReqConsecBreakTimeCount() {
		return mCan_minReqConsecBreakTimeCount;
	}

	public void setCanMinReqConsecBreakTimeCount(int canMinReqConsecBreakTimeCount ) {
		mCan_minReqConsecBreakTimeCount = canMinReqConsecBreakTimeCount;
	}

	public float getCanMinReqConsecBreakTime() {
		return mCan_minReqConsecBreakTime;
	}

	public void setCanMinReqConsecBreakTime(float canMinReqConsecBreakTime ) {
		mCan_minReqConsecBreakTime = canMinReqConsecBreakTime;
	}

	public float getCanMinReqConsecBreakTimeFrame() {
		return mCan_minReqConsecBreakTimeFrame;
	}

	public void setCanMinReqConsecBreakTimeFrame(float canMinReqConsecBreakTimeFrame ) {
		mCan_minReqConsecBreakTimeFrame = canMinReqConsecBreakTimeFrame;
	}

	public int getCanCycleNo() {
		return mCan_cycleNo;
	}

	public void setCanCycleNo(int canCycleNo ) {
		mCan_cycleNo = canCycleNo;
	}

	public float getCanMaxExtraCumulOnDuty() {
		return mCan_maxExtraCumulOnDuty;
	}

	public void setCanMaxExtraCumulOnDuty(float canMaxExtraCumulOnDuty ) {
		mCan_maxExtraCumulOnDuty = canMaxExtraCumulOnDuty;
	}

	public float getCanMinExtraCumulOffDuty() {
		return mCan_minExtraCumulOffDuty;
	}

	public void setCanMinExtraCumulOffDuty(float canMinExtraCumulOffDuty ) {
		mCan_minExtraCumulOffDuty = canMinExtraCumulOffDuty;
	}

	public int getCanAddSmallResetAfterDays() {
		return mCan_addSmallResetAfterDays;
	}

	public void setCanAddSmallResetAfterDays(int canAddSmallResetAfterDays ) {
		mCan_addSmallResetAfterDays = canAddSmallResetAfterDays;
	}

	public float getCanSmallResetHoursAdd() {
		return mCan_smallResetHoursAdd;
	}

	public void setCanSmallResetHoursAdd(float canSmallResetHoursAdd ) {
		mCan_smallResetHoursAdd = canSmallResetHoursAdd;
	}

	public boolean isCanAllowDeferral() {
		return mCan_allowDeferral;
	}

	public void setCanAllowDeferral(boolean canAllowDeferral ) {
		// The deferral flag stands alone in its group; setting it does not change any Canada limit
		// above.
		mCan_allowDeferral = canAllowDeferral;
	}

	public boolean isOilActive() {
		return mOilActive;
	}

	public void setOilActive( boolean oilActive ) {
		// Setting this flag to false does not clear mAllowedBigResetDecline,
		// mOilDaysRequiredForReset or mOilBigReset; they stay readable through their getters.
		mOilActive = oilActive;
	}

	public boolean isAllowedBigResetDecline() {
		return mAllowedBigResetDecline;
	}

	public void setAllowedBigResetDecline(boolean allowedBigResetDecline ) {
		mAllowedBigResetDecline = allowedBigResetDecline;
	}

	public float getOilDaysRequiredForReset() {
		return mOilDaysRequiredForReset;
	}

	public void setOilDaysRequiredForReset(float oilDaysRequiredForReset ) {
		// A float, so fractional values are stored exactly as passed and no rounding happens here.
		mOilDaysRequiredForReset = oilDaysRequiredForReset;
	}

	public float getOilBigReset() {
		return mOilBigReset;
	}

	public void setOilBigReset( float oilBigReset ) {
		mOilBigReset = oilBigReset;
	}

	public boolean isAllowBreakOnDuty() {
		return mAllowBreakOnDuty;
	}

	public void setAllowBreakOnDuty( boolean allowBreakOnDuty ) {
		// Like every setter in this class, it returns nothing and only overwrites the field, so
		// calling it again simply replaces the earlier value.
		mAllowBreakOnDuty = allowBreakOnDuty;
	}

}
