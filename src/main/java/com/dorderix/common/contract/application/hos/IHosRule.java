package com.dorderix.common.contract.application.hos;

import java.util.List;

/**
 * Rule set for hours-of-service limits; values are exposed both as hours (float) and as seconds
 * (int), and callers must pick the matching unit.
 */
public interface IHosRule extends Comparable<IHosRule>
{
public static final int US_8_70_RULE_ID = 25;
public static final int CAN_SOUTH_7_70_RULE_ID = 5;
public static final int CAN_SOUTH_14_120_RULE_ID = 6;
public static final int CAN_NORTH_7_80_RULE_ID = 49;
public static final int CAN_NORTH_14_120_RULE_ID = 50;
public static final float DEFAULT_ADVERSE_CONDITIONS_HOURS = 2.0f;
public static final int DEFAULT_TOTAL_BIG_DAY_HOURS = 16;

public static final int CAN_CYCLE_1 = 1;
public static final int CAN_CYCLE_2 = 2;

/**
 * Half-hour step, so hour values are rounded to the nearest 0.5.
 */
public static final float HOUR_ROUNDING_FACTOR = 0.5f;

// Driver's Home Terminal Jurisdiction codes
public static final int DFT_JCOD_MEXICO = 252;
/**
 * Home-terminal jurisdiction codes sit at the top of a byte range, 252 to 254.
 */
public static final int DFT_JCOD_CAN = 253;
public static final int DFT_JCOD_USA = 254;

public static final int HOSCALC_US_STD = 0;
public static final int HOSCALC_CAN_STD = 1;

/**
 * Exemption types: 0 is not exempt, 1 exempt but still tracked, 2 exempt and untracked.
 */
public static final int EXEMPT_NONEXEMPT = 0;
public static final int EXEMPT_TRACKED = 1;
public static final int EXEMPT_UNTRACKED = 2;

public static final String SPECIFIED_CONTENT_FOR_2014_RULE = "Dec 2014";

   /**
    * Each constant carries a numeric id; the ids must stay in step with the switch in
    * convertRuleTypeIdToEnum.
    */
   enum RuleTypes
   {
       NotAvailable(0),
       UsFederal(1),
       UsFederalOilField(2),
       UsState(3),
       CanadianFederalSouth(4),
       UsShortHaul(5),
       UsFederalPassenger(6),
       UsShortHaulPassenger(7),
       UsFederalCoDriver(8),
	   UsFedDistanceRestricted(9),
	   UsStateDistanceRestricted(10),
       CanadianExemption(11),
       CanadianFederalNorth(12);

	   private int mRuleType;

       RuleTypes(int ruleType)
       {
           mRuleType = ruleType;
       }

       public int getRuleType()
       {
           return mRuleType;
       }

       /**
        * Maps a stored id back to its constant; any unknown id, including 0 or a negative value,
        * yields NotAvailable rather than throwing.
        */
       public static RuleTypes convertRuleTypeIdToEnum(int ruleTypeId)
       {
           RuleTypes ruleType;

           switch(ruleTypeId)
           {
               case(1):
                   ruleType = UsFederal;
                   break;
               case(2):
                   ruleType = UsFederalOilField;
                   break;
               case(3):
                   ruleType = UsState;
                   break;
               case(4):
                   ruleType = CanadianFederalSouth;
                   break;
               case(5):
                   ruleType = UsShortHaul;
                   break;
               case(6):
                   ruleType = UsFederalPassenger;
                   break;
               case(7):
                   ruleType = UsShortHaulPassenger;
                   break;
               case(8):
                   ruleType = UsFederalCoDriver;
                   break;
               case(9):
                   ruleType = UsFedDistanceRestricted;
                   break;
               case(10):
                   ruleType = UsStateDistanceRestricted;
                   break;
               case(11):
                   ruleType = CanadianExemption;
                   break;
               case(12):
                   ruleType = CanadianFederalNorth;
                   break;
               default:
                   ruleType = NotAvailable;
           }

           return ruleType;
       }
   }

	int getCalcId();

	int getBigDaySeconds();
	boolean isBigDaySupported();

	int getLogDisplayDays();
	int getTotalBigDayHours();
	float getBigDay();

    float getBigDayPrevDays();
    int getBigDayPrevDaysSeconds();

	String getRuleName();

	String getRuleAbbreviation();

	int getRuleId();

	int getRuleJurisdiction();

	int getExemptionType();

	RuleTypes getRuleType();

	boolean isCanadianFederalSouth();

	float getMaximumRadiusDistance();

	float getMinBreakPeriod();

	int getMinBreakPeriodSeconds();

	float getMaxTotalLongOnDuty();
	int getMaxTotalLongOnDutySeconds();
	
    float getSbMinimalBreakPeriodLength();

    boolean hasRestBreakRestriction();

    boolean isStateRule();

    boolean isOilfieldRule();

    boolean isCanadianRule();

    boolean isShortHaulRule();

    boolean isUsaRule();

    boolean isUsFederalRule();

    boolean isUsStateDistance();

    boolean isUsFederalDistance();

    boolean isExemptRule();

    boolean isDistanceRestricted();

    boolean isCanadianFederalNorth();

    boolean isNewLongOnDuty();

    float getSbShortOnDutyHoursAdd();

    float getMaxTimeBeforeBreakRequired();

    int getMaxTimeBeforeBreakRequiredSeconds();

    boolean isCountOnlyDriveTowardsTimeBeforeBreak();

    float getAdverseConditions();
    
    int getAdverseConditionsSeconds();

    boolean getCanadianAllowDeferral();

    //Canadian
    boolean isCanadianFederalRule();

    boolean isCanadianCycleOneRule();

    boolean isCanadianCycleTwoRule();

    boolean isCanadianExemption();

    boolean isSbActive();

    boolean isAllowBreakOnDuty();

    boolean isSbJumpBackToFirstBreak();

    boolean isAllowBigResetDecline();

    boolean isAdverseConditionExtendsOnDuty();

    // FMCSA Rule Parameters
    float getMaxTotalDrive();

    int getMaxTotalDriveSeconds();

    /**
     * Overload that may add the adverse-conditions extension.
     */
    int getMaxTotalDriveSeconds(boolean includeAdverse);

    float getMaxShortOnDuty();

    int getMaxShortOnDutySeconds();

    /**
     * Limit may be extended by a big day, sleeper-berth hours or adverse conditions; the other
     * overload takes no such flags.
     */
    int getMaxShortOnDutySeconds(boolean includeBigDay, boolean includeSleeper, boolean includeAdverse);

    float getMaxOffDutyInMovingVehicle();

    int getMaxOffDutyInMovingVehicleSeconds();

    float getLongOnDutyTimeFrame();

    int getLongOnDutyTimeFrameSeconds();

    float getSmallReset();

    int getSmallResetSeconds();

    float getBigReset();

    int getBigResetSeconds();

    int getBigResetInclusiveStartHour();

    int getBigResetInclusiveEndHour();

    int getBigResetInclusiveCount();

    float getBigResetMinPeriod();

    int getBigResetMinPeriodSeconds();

    int getOilSecondsRequiredForReset();

    float getOilDaysRequiredForReset();

    float getOilBigReset();

    int getOilBigResetSeconds();

    /**
     * Looks up a limit in hours by a text key; behaviour for an unknown key is up to the
     * implementation.
     */
    float getLimitHoursByKeyword(String name);

    boolean isShortOnDutyCumulative();

    // Shared SB Rule Parameters
    float getSbTotalBreakTimeRequired();

    int getSbTotalBreakTimeSecondsRequired();

    float getSbTotalSleeperRequired();

    int getSbTotalSleeperSecondsRequired();

    int getSbTotalSleeperSecondsRequiredForCoDriver();

    boolean isSbExcludeBreakFromShortOnDuty();

    float getSbTotalSleeperTimeRequiredForCoDriver();

    float getSbShorterSleeperPeriodLength();

    int getSbShorterSleeperPeriodLengthSeconds();

    float getSbLongerSleeperPeriodLength();

    int getSbLongerSleeperPeriodLengthSeconds();

    int getSbMinimalBreakPeriodLengthSeconds();

    float getSbMinimalBreakPeriodLengthForCoDriver();

    int getSbMinimalBreakPeriodLengthSecondsForCoDriver();

    int getSbMinSleeperInMovingVehicleSeconds();

    float getSbMinSleeperInMovingVehicle();

    // Shared CAN Rule Parameters
    // Maximum Accumulated Work, in Seconds
    int getCanadianMaxAccumulatedWorkSeconds();

    // Maximum Accumulated Work, in Simple Hours
    float getCanadianMaxAccumulatedWork();

    // Maximum Daily Allowable Driving, in Seconds
    int getCanadianMaxDailyDriveSeconds();

    // Maximum Daily Allowable Driving, in Simple Hours
    float getCanadianMaxDailyDrive();

    // Maximum Daily Allowable On Duty, in Seconds
    int getCanadianMaxDailyOnDutySeconds();

    // Maximum Daily Allowable On Duty, in Simple Hours
    float getCanadianMaxDailyOnDuty();

    // Cycles In Effect.
    int getCanadianCycleNo();

   // Driver Day Start Hour
   int getCanadianDayStartHour();

    // Minimum Daily Allowable Off Duty, in Seconds
    int getCanadianMinDailyOffDutySeconds();

    // Minimum Daily Allowable Off Duty, in Simple Hours
    float getCanadianMinDailyOffDuty();

    // Day defined as a chunk of time followed by another chunk of time longer than or equal to this value, in Seconds
    int getCanadianMinDailyOffDutyChunkSeconds();

    // Day defined as a chunk of time followed by another chunk of time longer than or equal to this value, in Simple Hours
    float getCanadianMinDailyOffDutyChunk();

    // The minimum block size a chunk of off duty time can be to be counted as an extension towards recovery, in Seconds
    int getCanadianMinOffDutyBlockSizeSeconds();

    // The minimum block size a chunk of off duty time can be to be counted as an extension towards recovery, in Simple Hours
    float getCanadianMinOffDutyBlockSize();

    // Minimum Daily Off Duty Required to Recover the Max Cumulative On Duty, in Seconds
    int getCanadianMinExtraCumulOffDutySeconds();

    // Minimum Daily Off Duty Required to Recover the Max Cumulative On Duty, in Simple Hours
    float getCanadianMinExtraCumulOffDuty();

    // Accumulated Work Hours, that will allow a driver to add additional Hours to their Max Accumulated Work, before needing a 10hr Break, in Seconds
    int getCanadianMaxExtraCumulOnDutySeconds();

    // Accumulated Work Hours, that will allow a driver to add additional Hours to their Max Accumulated Work, before needing a 10hr Break, in Simple Hours
    float getCanadianMaxExtraCumulOnDuty();

    /**
     * Declared public, which is redundant inside an interface; the value is in hours.
     */
    public float getCanadianSmallResetHoursAdd();                           // in hours


    //Canada Min Req Break
    int getCanadianMinReqConsecBreakTimeCount();

    int getCanadianMinReqConsecBreakTimeSeconds();

    float getCanadianMinReqConsecBreakTime();

    float getCanadianMinReqConsecBreakTimeFrame();             // in hours

    int getCanadianMinReqConsecBreakTimeFrameSeconds();

    //canada add small reset after days
    int getCanadianAddSmallResetAfterDays();

    List<String>getDiagStrings();

    /**
     * Maps a rule id to the day that keys the driver's log for that rule.
     */
    int getDriverKeyDay(int ruleId);

	/**
	 * Copies the parameters of another rule into this one.
	 */
	void setParameters(IHosRule newRule);
}
