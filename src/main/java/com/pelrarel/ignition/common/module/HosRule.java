/*
 * Holds one hours-of-service rule set as a group of limits and flags, stored mostly in hours or
 * days, and gives them to calculators mostly as whole seconds. A rule can be filled from defaults,
 * copied from another IHosRule, copied from the engine's HOSRule, or parsed from a keyword string
 * that toString writes back out. The calculator id picks the branch: 1 adds the Canadian keywords
 * and 0 uses only the common ones, both for serialization and for diagnostics. Parsing also
 * records how many days back each rule id looks, in a map shared by every instance, and
 * getDriverKeyDay reads that map.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.common.engine.ruleresult.HOSRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Instances are mutable and independent of one another except through the static rule-id map. Two
 * rules parsed with the same id therefore overwrite each other's key-day entry.
 */
public class HosRule implements IHosRule {
    /**
     * Used by setDefaults and as the lodd fallback in fromString. getLongOnDutyTimeFrameSeconds
     * turns these 8 days into 691200 seconds.
     */
    public static final float DFT_LODD_US = 8.0f;
    /**
     * Returned by getLogDisplayDays when the calculator id is 1.
     */
    public static final int LOG_DAYS_FOR_CAN_MAX_LOG_DAYS_BACK = 14;
    /**
     * Returned by getLogDisplayDays for every other calculator id, including ids other than 0.
     */
    public static final int LOG_DAYS_FOR_US_MAX_LOG_DAYS_BACK = 7;

    /**
     * Tag for the log line that fromString writes before parsing.
     */
    private static final String LOG_TAG = HosRule.class.getSimpleName();
    /**
     * Keywords of the serialized rule string. Each one is used by toString and fromString and as
     * the diagnostic key, and some also serve as case labels in getLimitHoursByKeyword. They are
     * final Strings set from literals, so they are constant expressions, which that switch
     * requires. Changing a spelling stops strings saved earlier from parsing into that field.
     */
    private final String KWD_RUID = "ruid";
    private final String KWD_NAME = "name";
    private final String KWD_ABBR = "abbr";
    private final String KWD_CCID = "ccid";
    private final String KWD_LODD = "lodd";
    private final String KWD_LODH = "lodh";
    private final String KWD_DRVH = "drvh";
    private final String KWD_SODH = "sodh";
    private final String KWD_SMRH = "smrh";
    private final String KWD_BGRH = "bgrh";
    private final String KWD_NLOD = "nlod";
    private final String KWD_SODC = "sodc";
    private final String KWD_BGPR = "bgpr";
    private final String KWD_BGIS = "bgis";
    private final String KWD_BGIE = "bgie";
    private final String KWD_BGIC = "bgic";
    private final String KWD_NBPR = "nbpr";
    private final String KWD_XTBR = "xtbr";
    private final String KWD_XTBD = "xtbd";
    private final String KWD_ODMV = "odmv";
    private final String KWD_RUTY = "ruty";
    private final String KWD_EXMT = "exmt";
    private final String KWD_RADI = "radi";
    private final String KWD_ABRD = "abrd";
    private final String KWD_ABON = "abon"; // Allow break on duty
    private final String KWD_ADVON = "advon";
    private final String KWD_ADVH = "advh";
    private final String KWD_BGDH = "bgdh";
    private final String KWD_BGDD = "bgdd";
    private final String KWD_SBON = "sbon";
    private final String KWD_SBMB = "sbmb"; // Minimal sleeper break
    private final String KWD_SBLP = "sblp"; // Longer sleeper period length
    private final String KWD_SBSP = "sbsp"; // Shorter sleeper period length
    private final String KWD_SBTB = "sbtb"; // Total break time required
    private final String KWD_SBTS = "sbts"; // Total sleeper time required
    private final String KWD_SBSA = "sbsa"; // Short on duty hours add
    private final String KWD_SBJF = "sbjf"; // Jump back to first break
    private final String KWD_SBMBE = "sbmbe"; // Exclude break from short ON duty
    private final String KWD_SBMV = "sbmv"; // Min. SB in moving vehicle
    private final String KWD_SBMBC = "sbmbc"; // Min. SB for co-driver
    private final String KWD_SBTSC = "sbtsc"; // Total sleeper time required for co-driver
    /**
     * The keywords from dayb through aldf are written and read only when the calculator id is 1.
     */
    private final String KWD_DAYB = "dayb";
    private final String KWD_DDRH = "ddrh";
    private final String KWD_DONH = "donh";
    private final String KWD_WRKH = "wrkh";
    private final String KWD_DOFH = "dofh";
    private final String KWD_DOFC = "dofc";
    private final String KWD_BLKS = "blks";
    private final String KWD_RQCN = "rqcn";
    private final String KWD_RQBH = "rqbh";
    private final String KWD_RQBD = "rqbd";
    private final String KWD_CYCN = "cycn";
    private final String KWD_CXON = "cxon"; // Canadian: Max extra cumulative hrs for on duty
    private final String KWD_CXOF = "cxof"; // Canadian: Min extra cumulative hrs for off duty
    private final String KWD_SRAD = "srad"; // Canada: Add small reset after number of days
    private final String KWD_SMRHA = "smrha"; // Canada: Number of small reset hours to add
    private final String KWD_ALDF = "aldf";
    /**
     * oilf, oild, oilr and jcod are written and parsed for every calculator id.
     */
    private final String KWD_OILF = "oilf";
    private final String KWD_OILD = "oild";
    private final String KWD_OILR = "oilr";
    private final String KWD_JCOD = "jcod";
    private final String KWD_SBFP = "sbfp";
    private final String KWD_SBIS = "sbis";
    private final String KWD_SBRS = "sbrs";
    /**
     * dnod, dnof and dxdt never appear in the serialized string. They are only keys for
     * getLimitHoursByKeyword, which derives their values from the Canadian daily limits.
     */
    private final String KWD_DNOD = "dnod";
    private final String KWD_DNOF = "dnof";
    private final String KWD_DXDT = "dxdt";

    /**
     * Maps an in-memory rule id to the number of days its calculator looks back. fromString fills
     * it and getDriverKeyDay reads it. Because it is static, it is shared by every HosRule and
     * keeps entries for ids parsed earlier. An entry is replaced only when a later parse has the
     * same id.
     */
    private static final HashMap<Integer, Integer> mRuledMap = new HashMap<>();

    /**
     * Names start empty. The id-based constructor passes its arguments through
     * StringUtils.notNullStr, while setParameters(IHosRule) takes the other rule's values as
     * returned.
     */
    private String mRuleName = "";
    private String mRuleAbbreviation = "";
    private float mLongOnDutyTimeFrame; // in days
    private float mMaxTotalLongOnDuty; // in hrs
    private float mMaxTotalDrive; // in hrs
    private float mMaxShortOnDuty; // in hrs
    private float mSmallReset; // in hrs
    private float mBigReset; // in hrs
    private boolean mNewLongOnDuty;
    private boolean mShortOnDutyCumulative;
    /**
     * Hours. getBigResetMinPeriodSeconds multiplies this by 3600.
     */
    private float mBigResetMinPeriod;
    /**
     * Whole numbers with defaults 1, 5 and 0. This class only stores, serializes and reports them.
     */
    private int mBigResetInclusiveStartHour;
    private int mBigResetInclusiveEndHour;
    private int mBigResetInclusiveCount;
    /**
     * Hours. Together with mMaxTimeBeforeBreakRequired, this value decides
     * hasRestBreakRestriction.
     */
    private float mMinBreakPeriod;
    /**
     * Hours. Zero, the default, makes getMaxTimeBeforeBreakRequiredSeconds return
     * Integer.MAX_VALUE.
     */
    private float mMaxTimeBeforeBreakRequired;
    private boolean mCountOnlyDriveTowardsTimeBeforeBreak;
    /**
     * Hours, converted by getMaxOffDutyInMovingVehicleSeconds.
     */
    private float mMaxOffDutyInMovingVehicle;
    private float mAdverseConditions; //in hrs
    private boolean mAdverseConditionExtendsOnDuty;
    private float mBigDay; //in hrs
    /**
     * Days, not hours: getBigDayPrevDaysSeconds multiplies by 86400, while mBigDay is multiplied
     * by 3600.
     */
    private float mBigDayPrevDays;
    /**
     * The sleeper values that follow are hours and are turned into seconds by their Seconds
     * getters. mSbShortOnDutyHoursAdd is added to the short on duty limit only when
     * getMaxShortOnDutySeconds is asked to include sleeper time.
     */
    private boolean mSbActive;
    private float mSbMinimalBreakPeriodLength;
    private float mSbLongerSleeperPeriodLength;
    private float mSbShorterSleeperPeriodLength;
    private float mSbTotalBreakTimeRequired;
    private float mSbTotalSleeperTimeRequired;
    private float mSbShortOnDutyHoursAdd;
    private boolean mSbJumpBackToFirstBreak;
    private boolean mSbExcludeBreakFromShortOnDuty;
    private float mSbMinSleeperInMovingVehicle;
    private float mSbMinimalBreakPeriodLengthForCoDriver;
    private float mSbTotalSleeperTimeRequiredForCoDriver;
    private float mCanMaxDailyDriveTime; // in hrs
    private float mCanMaxDailyOnDutyTime; // in hrs
    private float mCanMaxAccumulatedWorkTime; // in hrs
    private float mCanMinDailyOffDuty; // in hrs
    private float mCanMinDailyOffDutyChunk; // in hrs
    private float mCanMinOffDutyBlockSize; // in hrs
    /**
     * A plain count with no unit conversion.
     */
    private int mCanMinReqConsecBreakTimeCount;
    private float mCanMinReqConsecBreakTime; // in hrs
    private float mCanMinReqConsecBreakTimeFrame; // in days
    /**
     * Compared with 1 and 2 by the cycle predicates, which also require the Canadian calculator
     * id.
     */
    private int mCanCycleNo;
    private float mCanMaxExtraCumulOnDuty; // in hrs
    private float mCanMinExtraCumulOffDuty; // in hrs
    private int mCanAddSmallResetAfterDays; // in days
    private float mCanSmallResetHoursAdd; // in hrs
    private boolean mCanAllowDeferral;
    /**
     * A whole hour, default 4. This class only stores and reports it.
     */
    private int mCanDayStartHour;
    private boolean mOilActive;
    /**
     * Days. getOilSecondsRequiredForReset multiplies this by 86400.
     */
    private float mOilDaysRequiredForReset; // in days
    private float mOilBigReset; // in hrs
    /**
     * Drives every rule-category predicate near the end of the class and is written out as its
     * numeric id. Those predicates and toString call methods on it, so a null value makes them
     * throw.
     */
    private IHosRule.RuleTypes mRuleType;
    private float mMaximumRadiusDistance;
    /**
     * Jurisdiction code, default 254. It is written under jcod for every calculator id.
     */
    private int mRuleJurisdiction;
    private boolean mAllowBigResetDecline;
    private boolean mAllowBreakOnDuty;
    /**
     * Zero means no exemption; any other value, negative included, makes isExemptRule true.
     */
    private int mExemptionType;

    /**
     * Defaults used by setDefaults and as fallbacks in fromString. The US base values apply to
     * every calculator id, not only to US rules.
     */
    private final float DFT_LODH_US = 70.0f;
    private final float DFT_DRVH_US = 11.0f;
    private final float DFT_SODH_US = 14.0f;
    private final float DFT_SMRH_US = 10.0f;
    private final float DFT_BGRH_US = 34.0f;
    private final boolean DFT_NLOD_US = true;
    private final boolean DFT_SODC_US = false;
    private final IHosRule.RuleTypes DFT_RUTY = IHosRule.RuleTypes.NotAvailable;
    private final float DFT_RADI = 0.0f;
    private final float DFT_BGPR = 0.0f;
    private final int DFT_BGIS = 1;
    private final int DFT_BGIE = 5;
    private final int DFT_BGIC = 0;
    private final float DFT_NBPR = 0.0f;
    private final float DFT_XTBR = 0.0f;
    private final boolean DFT_XTBD = false; //count ALL on duty towards time before break
    private final float DFT_ODMV = 0.0f;
    private final boolean DFT_ABRD = false;
    private final boolean DFT_ABON = false;
    private final boolean DFT_ADVON_US = false;
    private final float DFT_ADVH_US = 2.0f;
    private final float DFT_BGDH_US = 2.0f;
    private final float DFT_BGDD_US = 6.0f;
    private final boolean DFT_SBON = true;
    private final float DFT_SBMB = 2.0f;
    private final float DFT_SBLP = 8.0f;
    private final float DFT_SBSP = 0.0f;
    private final float DFT_SBTB = 10.0f;
    private final float DFT_SBTS = 8.0f;
    private final float DFT_SBSA = 0.0f;
    private final boolean DFT_SBJF = true;
    private final boolean DFT_SBMBE = false;
    private final float DFT_SBMV = 8.0f;
    private final float DFT_SBMBC = 4.0f;
    private final float DFT_SBTSC = 8.0f;

    /**
     * Canadian defaults. setDefaults applies those from dayb onward to every rule, so a US rule
     * still carries Canadian values that it never serializes.
     */
    private final float DFT_LODD_CAN = 7.0f;
    private final float DFT_LODH_CAN = 70.0f;
    private final float DFT_DRVH_CAN = 11.0f;
    private final float DFT_SODH_CAN = 16.0f;
    private final float DFT_SMRH_CAN = 8.0f;
    private final float DFT_BGRH_CAN = 36.0f;
    private final int DFT_DAYB_CAN = 4;
    private final float DFT_DDRH_CAN = 13.0f;
    private final float DFT_DONH_CAN = 14.0f;
    private final float DFT_WRKH_CAN = 14.0f;
    private final float DFT_DOFH_CAN = 10.0f;
    private final float DFT_DOFC_CAN = 8.0f;
    private final float DFT_BLKS_CAN = 0.5f;
    private final int DFT_RQCN_CAN = 1;
    private final float DFT_RQBH_CAN = 24.0f;
    private final float DFT_RQBD_CAN = 14.0f;
    private final int DFT_CYCN_CAN = 1;
    private final float DFT_CXON_CAN = 0.0f;
    private final float DFT_CXOF_CAN = 0.0f;
    private final int DFT_SRAD_CAN = 0;
    private final float DFT_SMRHA_CAN = 0.0f;
    private final boolean DFT_ALDF_CAN = true;

    /**
     * Oilfield and jurisdiction defaults, applied whatever the calculator id.
     */
    private final boolean DFT_OIL_FLAG = false;
    private final float DFT_OIL_DAYS = 8.0f;
    private final float DFT_OIL_RESET = 24.0f;
    private final int DFT_JCOD = 254;

    /**
     * Kept one lower than the ruid value in the serialized string.
     */
    private int mRuleId;
    /**
     * 0 selects the US branch and 1 the Canadian branch. Any other value is kept, but it gets no
     * Canadian keywords in toString or fromString and is flagged in getDiagStrings.
     */
    private int mCalcId;

    /**
     * Starts from setDefaults so that every limit has a value, then overwrites only the identity
     * fields. The ids are stored exactly as given, with no offset. mRuledMap is not touched, so
     * getDriverKeyDay returns 8 for this id unless a parse has recorded it.
     */
    public HosRule(int ruleId, String ruleName, String ruleAbbreviation, int calcId) {
        setDefaults();
        mRuleId = ruleId;
        mRuleName = StringUtils.notNullStr(ruleName);
        mRuleAbbreviation = StringUtils.notNullStr(ruleAbbreviation);
        mCalcId = calcId;
    }

    /**
     * A string without content, as judged by StringUtils.hasContent, leaves the US defaults in
     * place with id 0.
     */
    public HosRule(String rules) {
        fromString(rules);
    }

    /**
     * Resets the identity to id 0, empty names and calculator 0. It then loads the US base limits
     * plus the Canadian, oilfield and jurisdiction defaults through the private setParameters.
     * Exemption type becomes 0, so isExemptRule is false afterwards. The shared key-day map is
     * left as it was.
     */
    public void setDefaults() {
        mRuleId = 0;
        mRuleName = "";
        mRuleAbbreviation = "";
        mCalcId = 0;
        // The arguments follow the private setParameters parameter order exactly. Many
        // neighbouring parameters share a type, so swapping two would still compile; edit this
        // call and that signature together.
        setParameters(DFT_LODD_US, DFT_LODH_US, DFT_DRVH_US,
                DFT_SODH_US, DFT_SMRH_US, DFT_BGRH_US,
                DFT_NLOD_US, DFT_SODC_US, DFT_BGPR,
                DFT_BGIS, DFT_BGIE, DFT_BGIC,
                DFT_NBPR, DFT_XTBR, DFT_XTBD,
                DFT_ODMV, DFT_ADVON_US, DFT_ADVH_US,
                DFT_BGDH_US, DFT_BGDD_US, DFT_SBON,
                DFT_SBMB, DFT_SBLP, DFT_SBSP,
                DFT_SBTB, DFT_SBTS, DFT_SBSA,
                DFT_SBJF, DFT_SBMBE, DFT_SBMV,
                DFT_SBMBC, DFT_SBTSC,
                DFT_DAYB_CAN, DFT_DDRH_CAN, DFT_DONH_CAN,
                DFT_WRKH_CAN, DFT_DOFH_CAN, DFT_DOFC_CAN,
                DFT_BLKS_CAN, DFT_RQCN_CAN, DFT_RQBH_CAN,
                DFT_RQBD_CAN, DFT_CYCN_CAN, DFT_CXON_CAN,
                DFT_CXOF_CAN, DFT_SRAD_CAN, DFT_SMRHA_CAN,
                DFT_ALDF_CAN, DFT_OIL_FLAG, DFT_OIL_DAYS,
                DFT_OIL_RESET, DFT_RUTY, DFT_RADI,
                DFT_JCOD, DFT_ABRD, DFT_ABON,
                0);
    }

    /**
     * Copies every limit from another rule through the private setParameters, plus its name,
     * abbreviation and calculator id. The rule id is not copied, so this rule keeps its own id and
     * its mRuledMap entry. Values arrive in hours and days, as the other rule's raw getters return
     * them.
     */
    @Override
    public void setParameters(IHosRule rule) {
        mRuleName = rule.getRuleName();
        mRuleAbbreviation = rule.getRuleAbbreviation();
        mCalcId = rule.getCalcId();
        // Each getter must line up with the private parameter list. The trailing comments name the
        // keyword that each slot corresponds to.
        setParameters(rule.getLongOnDutyTimeFrame(),               //lodd
                rule.getMaxTotalLongOnDuty(),               //lodh
                rule.getMaxTotalDrive(),                   //drvh
                rule.getMaxShortOnDuty(),                   //sodh
                rule.getSmallReset(),                       //smrh
                rule.getBigReset(),                         //bgrh
                rule.isNewLongOnDuty(),                     // nlod
                rule.isShortOnDutyCumulative(),             // sodc
                rule.getBigResetMinPeriod(),                //bgpr
                rule.getBigResetInclusiveStartHour(),       //bgis
                rule.getBigResetInclusiveEndHour(),         //bgie
                rule.getBigResetInclusiveCount(),           //bgic
                rule.getMinBreakPeriod(),                   //nbpr
                rule.getMaxTimeBeforeBreakRequired(),       //xtbr
                rule.isCountOnlyDriveTowardsTimeBeforeBreak(),   // xtbd
                rule.getMaxOffDutyInMovingVehicle(),        //odmv
                rule.isAdverseConditionExtendsOnDuty(),     //advon
                rule.getAdverseConditions(),                //advh
                rule.getBigDay(),                           //bgdh
                rule.getBigDayPrevDays(),                   //bgdd
                rule.isSbActive(),                          //sbon
                rule.getSbMinimalBreakPeriodLength(),       //sbmb
                rule.getSbLongerSleeperPeriodLength(),      //sblp
                rule.getSbShorterSleeperPeriodLength(),     //sbsp
                rule.getSbTotalBreakTimeRequired(),         //sbtb
                rule.getSbTotalSleeperRequired(),           //sbts
                rule.getSbShortOnDutyHoursAdd(),            //sbsa
                rule.isSbJumpBackToFirstBreak(),            //sbjf
                rule.isSbExcludeBreakFromShortOnDuty(),     //sbmbe
                rule.getSbMinSleeperInMovingVehicle(),      //sbmv
                rule.getSbMinimalBreakPeriodLengthForCoDriver(),    //sbmbc
                rule.getSbTotalSleeperTimeRequiredForCoDriver(),    //sbtsc
                rule.getCanadianDayStartHour(),             //dayb
                rule.getCanadianMaxDailyDrive(),            //ddrh
                rule.getCanadianMaxDailyOnDuty(),           //donh
                rule.getCanadianMaxAccumulatedWork(),       //wrkh
                rule.getCanadianMinDailyOffDuty(),          //dofh
                rule.getCanadianMinDailyOffDutyChunk(),     //dofc
                rule.getCanadianMinOffDutyBlockSize(),      //blks
                rule.getCanadianMinReqConsecBreakTimeCount(),//rqcn
                rule.getCanadianMinReqConsecBreakTime(),    //rqbh
                rule.getCanadianMinReqConsecBreakTimeFrame(),//rqbd
                rule.getCanadianCycleNo(),                  //cycn
                rule.getCanadianMaxExtraCumulOnDuty(),      //cxon
                rule.getCanadianMinExtraCumulOffDuty(),     //cxof
                rule.getCanadianAddSmallResetAfterDays(),   //srad
                rule.getCanadianSmallResetHoursAdd(),       //smrha
                rule.getCanadianAllowDeferral(),
                rule.isOilfieldRule(),                      //oilf
                rule.getOilDaysRequiredForReset(),          //oild
                rule.getOilBigReset(),                      //oilr
                rule.getRuleType(),                         //rule type
                rule.getMaximumRadiusDistance(),
                rule.getRuleJurisdiction(),
                rule.isAllowBigResetDecline(),
                rule.isAllowBreakOnDuty(),
                rule.getExemptionType());
    }

    /**
     * Assigns every limit, flag and the rule type from its arguments one to one, with no checks or
     * unit conversion, so values stay in hours and days. Rule id, names and calculator id are left
     * to the callers.
     */
    private void setParameters(float lodd, float lodh, float drvh, float sodh, float smrh, float bgrh,
                               boolean nlod, boolean sodc, float bgpr, int bgis, int bgie, int bgic,
                               float nbpr, float xtbr, boolean xtbd, float odmv, boolean advon,
                               float advh, float bgdh, float bgdd,
                               boolean sbon, float sbmb, float sblp, float sbsp,
                               float sbtb, float sbts, float sbsa, boolean sbjf, boolean sbmbe, float sbmv,
                               float sbmbc, float sbtsc,
                               int dayb, float ddrh, float donh, float wrkh,
                               float dofh, float dofc, float blks,
                               int rqcn, float rqbh, float rqbd, int cycn, float cxon, float cxof,
                               int srad, float smrha, boolean aldf,
                               boolean oilf, float oild, float oilr, IHosRule.RuleTypes ruleType,
                               float maximumRadiusDistance, int ruleJurisdiction, boolean allowBigResetDecline,
                               boolean allowBreakOnDuty, int exemptionType) {
        mLongOnDutyTimeFrame = lodd;
        mMaxTotalLongOnDuty = lodh;
        mMaxTotalDrive = drvh;
        mMaxShortOnDuty = sodh;
        mSmallReset = smrh;
        mBigReset = bgrh;
        mNewLongOnDuty = nlod;
        mShortOnDutyCumulative = sodc;
        mBigResetMinPeriod = bgpr;
        mBigResetInclusiveStartHour = bgis;
        mBigResetInclusiveEndHour = bgie;
        mBigResetInclusiveCount = bgic;
        mMinBreakPeriod = nbpr;
        mMaxTimeBeforeBreakRequired = xtbr;
        mCountOnlyDriveTowardsTimeBeforeBreak = xtbd;
        mMaxOffDutyInMovingVehicle = odmv;
        // Rule type, radius, decline, break on duty and exemption come late in the parameter list
        // but are assigned here. The order of assignment does not matter, because no assignment
        // reads another field.
        mRuleType = ruleType;
        mAllowBigResetDecline = allowBigResetDecline;
        mAllowBreakOnDuty = allowBreakOnDuty;
        mExemptionType = exemptionType;
        mMaximumRadiusDistance = maximumRadiusDistance;
        mAdverseConditionExtendsOnDuty = advon;
        mAdverseConditions = advh;
        mBigDay = bgdh;
        mBigDayPrevDays = bgdd;
        mSbActive = sbon;
        mSbMinimalBreakPeriodLength = sbmb;
        mSbLongerSleeperPeriodLength = sblp;
        mSbShorterSleeperPeriodLength = sbsp;
        mSbTotalBreakTimeRequired = sbtb;
        mSbTotalSleeperTimeRequired = sbts;
        mSbShortOnDutyHoursAdd = sbsa;
        mSbJumpBackToFirstBreak = sbjf;
        mSbExcludeBreakFromShortOnDuty = sbmbe;
        mSbMinSleeperInMovingVehicle = sbmv;
        mSbMinimalBreakPeriodLengthForCoDriver = sbmbc;
        mSbTotalSleeperTimeRequiredForCoDriver = sbtsc;
        mCanDayStartHour = dayb;
        mCanMaxDailyDriveTime = ddrh;
        mCanMaxDailyOnDutyTime = donh;
        mCanMaxAccumulatedWorkTime = wrkh;
        mCanMinDailyOffDuty = dofh;
        mCanMinDailyOffDutyChunk = dofc;
        mCanMinOffDutyBlockSize = blks;
        mCanMinReqConsecBreakTimeCount = rqcn;
        mCanMinReqConsecBreakTime = rqbh;
        mCanMinReqConsecBreakTimeFrame = rqbd;
        mCanCycleNo = cycn;
        mCanMaxExtraCumulOnDuty = cxon;
        mCanMinExtraCumulOffDuty = cxof;
        mCanAddSmallResetAfterDays = srad;
        mCanSmallResetHoursAdd = smrha;
        mCanAllowDeferral = aldf;
        mOilActive = oilf;
        mOilDaysRequiredForReset = oild;
        mOilBigReset = oilr;
        mRuleJurisdiction = ruleJurisdiction;
    }

    @Override
    public String toString() {
        // Builds the string through StringUtils.appendParameter in a fixed order. Identity comes
        // first, then the base limits, the rule type id and the sleeper settings. The Canadian
        // block follows only for calculator id 1, and oilfield and jurisdiction come last.
        StringBuilder params = new StringBuilder();
        // ids in the string are offset by one, as fromString reads them
        StringUtils.appendParameter(params, KWD_RUID, mRuleId + 1);
        StringUtils.appendParameter(params, KWD_NAME, mRuleName);
        StringUtils.appendParameter(params, KWD_ABBR, mRuleAbbreviation);
        StringUtils.appendParameter(params, KWD_CCID, mCalcId);
        StringUtils.appendParameter(params, KWD_LODD, mLongOnDutyTimeFrame);
        StringUtils.appendParameter(params, KWD_LODH, mMaxTotalLongOnDuty);
        StringUtils.appendParameter(params, KWD_DRVH, mMaxTotalDrive);
        StringUtils.appendParameter(params, KWD_SODH, mMaxShortOnDuty);
        StringUtils.appendParameter(params, KWD_SMRH, mSmallReset);
        StringUtils.appendParameter(params, KWD_BGRH, mBigReset);
        StringUtils.appendParameter(params, KWD_NLOD, mNewLongOnDuty);
        StringUtils.appendParameter(params, KWD_SODC, mShortOnDutyCumulative);
        StringUtils.appendParameter(params, KWD_BGPR, mBigResetMinPeriod);
        StringUtils.appendParameter(params, KWD_BGIS, mBigResetInclusiveStartHour);
        StringUtils.appendParameter(params, KWD_BGIE, mBigResetInclusiveEndHour);
        StringUtils.appendParameter(params, KWD_BGIC, mBigResetInclusiveCount);
        StringUtils.appendParameter(params, KWD_NBPR, mMinBreakPeriod);
        StringUtils.appendParameter(params, KWD_XTBR, mMaxTimeBeforeBreakRequired);
        StringUtils.appendParameter(params, KWD_XTBD, mCountOnlyDriveTowardsTimeBeforeBreak);
        StringUtils.appendParameter(params, KWD_ODMV, mMaxOffDutyInMovingVehicle);
        // Written as the numeric id from getRuleType. fromString turns it back into the enum with
        // convertRuleTypeIdToEnum.
        StringUtils.appendParameter(params, KWD_RUTY, mRuleType.getRuleType());
        StringUtils.appendParameter(params, KWD_RADI, mMaximumRadiusDistance);
        StringUtils.appendParameter(params, KWD_ABRD, mAllowBigResetDecline);
        StringUtils.appendParameter(params, KWD_ABON, mAllowBreakOnDuty);
        StringUtils.appendParameter(params, KWD_EXMT, mExemptionType);
        StringUtils.appendParameter(params, KWD_ADVON, mAdverseConditionExtendsOnDuty);
        StringUtils.appendParameter(params, KWD_ADVH, mAdverseConditions);
        StringUtils.appendParameter(params, KWD_BGDH, mBigDay);
        StringUtils.appendParameter(params, KWD_BGDD, mBigDayPrevDays);
        StringUtils.appendParameter(params, KWD_SBON, mSbActive);
        StringUtils.appendParameter(params, KWD_SBMB, mSbMinimalBreakPeriodLength);
        StringUtils.appendParameter(params, KWD_SBLP, mSbLongerSleeperPeriodLength);
        StringUtils.appendParameter(params, KWD_SBSP, mSbShorterSleeperPeriodLength);
        StringUtils.appendParameter(params, KWD_SBTB, mSbTotalBreakTimeRequired);
        StringUtils.appendParameter(params, KWD_SBTS, mSbTotalSleeperTimeRequired);
        StringUtils.appendParameter(params, KWD_SBSA, mSbShortOnDutyHoursAdd);
        StringUtils.appendParameter(params, KWD_SBJF, mSbJumpBackToFirstBreak);
        StringUtils.appendParameter(params, KWD_SBMBE, mSbExcludeBreakFromShortOnDuty);
        StringUtils.appendParameter(params, KWD_SBMV, mSbMinSleeperInMovingVehicle);
        StringUtils.appendParameter(params, KWD_SBMBC, mSbMinimalBreakPeriodLengthForCoDriver);
        StringUtils.appendParameter(params, KWD_SBTSC, mSbTotalSleeperTimeRequiredForCoDriver);

        // Canadian calculator
        if (getCalcId() == 1) {
            StringUtils.appendParameter(params, KWD_DAYB, mCanDayStartHour);
            StringUtils.appendParameter(params, KWD_DDRH, mCanMaxDailyDriveTime);
            StringUtils.appendParameter(params, KWD_DONH, mCanMaxDailyOnDutyTime);
            StringUtils.appendParameter(params, KWD_WRKH, mCanMaxAccumulatedWorkTime);
            StringUtils.appendParameter(params, KWD_DOFH, mCanMinDailyOffDuty);
            StringUtils.appendParameter(params, KWD_DOFC, mCanMinDailyOffDutyChunk);
            StringUtils.appendParameter(params, KWD_BLKS, mCanMinOffDutyBlockSize);
            StringUtils.appendParameter(params, KWD_RQCN, mCanMinReqConsecBreakTimeCount);
            StringUtils.appendParameter(params, KWD_RQBH, mCanMinReqConsecBreakTime);
            StringUtils.appendParameter(params, KWD_RQBD, mCanMinReqConsecBreakTimeFrame);
            StringUtils.appendParameter(params, KWD_CYCN, mCanCycleNo);
            StringUtils.appendParameter(params, KWD_CXON, mCanMaxExtraCumulOnDuty);
            StringUtils.appendParameter(params, KWD_CXOF, mCanMinExtraCumulOffDuty);
            StringUtils.appendParameter(params, KWD_SRAD, mCanAddSmallResetAfterDays);
            StringUtils.appendParameter(params, KWD_SMRHA, mCanSmallResetHoursAdd);
            StringUtils.appendParameter(params, KWD_ALDF, mCanAllowDeferral);
        }
        StringUtils.appendParameter(params, KWD_OILF, mOilActive);
        StringUtils.appendParameter(params, KWD_OILD, mOilDaysRequiredForReset);
        StringUtils.appendParameter(params, KWD_OILR, mOilBigReset);
        StringUtils.appendParameter(params, KWD_JCOD, mRuleJurisdiction);
        return params.toString();
    }

    @Override
    public List<String> getDiagStrings() {
        // Builds one labelled entry per setting through ConfigManager.AddDiagString, using the
        // same groups as toString. Unlike toString, it shows the rule id as stored, without the +1
        // offset.
        List<String> diagList = new ArrayList<>();
        ConfigManager.AddDiagString(diagList, KWD_RUID, "Rule ID", getRuleId());
        ConfigManager.AddDiagString(diagList, KWD_NAME, "Rule name", getRuleName());
        ConfigManager.AddDiagString(diagList, KWD_ABBR, "Rule abbr.", getRuleAbbreviation());
        ConfigManager.AddDiagString(diagList, KWD_CCID, "Calculator ID", getCalcId());
        ConfigManager.AddDiagString(diagList, KWD_LODD, "Long on duty days", mLongOnDutyTimeFrame);
        ConfigManager.AddDiagString(diagList, KWD_LODH, "Long on duty limit h", mMaxTotalLongOnDuty);
        ConfigManager.AddDiagString(diagList, KWD_DRVH, "Max. drive hours", mMaxTotalDrive);
        ConfigManager.AddDiagString(diagList, KWD_SODH, "Short on duty limit h", mMaxShortOnDuty);
        ConfigManager.AddDiagString(diagList, KWD_SMRH, "Small reset hours", mSmallReset);
        ConfigManager.AddDiagString(diagList, KWD_BGRH, "Big reset", mBigReset);
        ConfigManager.AddDiagString(diagList, KWD_NLOD, "New LOD", mNewLongOnDuty);
        ConfigManager.AddDiagString(diagList, KWD_SODC, "SOD cumulative", mShortOnDutyCumulative);
        ConfigManager.AddDiagString(diagList, KWD_BGPR, "Min. period before next big reset h", mBigResetMinPeriod);
        ConfigManager.AddDiagString(diagList, KWD_BGIS, "Big reset inclusive start hour", mBigResetInclusiveStartHour);
        ConfigManager.AddDiagString(diagList, KWD_BGIE, "Big reset inclusive end hour", mBigResetInclusiveEndHour);
        ConfigManager.AddDiagString(diagList, KWD_BGIC, "Big reset inclusive time count", mBigResetInclusiveCount);
        ConfigManager.AddDiagString(diagList, KWD_NBPR, "Min. break period for allowing drive", mMinBreakPeriod);
        ConfigManager.AddDiagString(diagList, KWD_XTBR, "Max. time before break required", mMaxTimeBeforeBreakRequired);
        ConfigManager.AddDiagString(diagList, KWD_XTBD, "Only count DR towards before break time", mCountOnlyDriveTowardsTimeBeforeBreak);
        ConfigManager.AddDiagString(diagList, KWD_ODMV, "Max. time off-duty in moving vehicle", mMaxOffDutyInMovingVehicle);
        ConfigManager.AddDiagString(diagList, KWD_RUTY, "Rule type", mRuleType.getRuleType());
        ConfigManager.AddDiagString(diagList, KWD_RADI, "Maximum radius distance", mMaximumRadiusDistance);
        ConfigManager.AddDiagString(diagList, KWD_ABRD, "Allow Big Reset Decline", mAllowBigResetDecline);
        ConfigManager.AddDiagString(diagList, KWD_ABON, "Allow Break ON Duty", mAllowBreakOnDuty);
        ConfigManager.AddDiagString(diagList, KWD_EXMT, "Exemption Type", mExemptionType);
        ConfigManager.AddDiagString(diagList, KWD_ADVON, "WTX Adverse cond. extends On Duty", mAdverseConditionExtendsOnDuty);
        ConfigManager.AddDiagString(diagList, KWD_ADVH, "WTX Adverse cond. +hours", mAdverseConditions);
        ConfigManager.AddDiagString(diagList, KWD_BGDH, "WTX Big Day +hours", mBigDay);
        ConfigManager.AddDiagString(diagList, KWD_BGDD, "WTX Big Day prev.days", mBigDayPrevDays);
        ConfigManager.AddDiagString(diagList, KWD_SBON, "SB active", mSbActive);
        ConfigManager.AddDiagString(diagList, KWD_SBMB, "SB minimal break length", mSbMinimalBreakPeriodLength);
        ConfigManager.AddDiagString(diagList, KWD_SBLP, "SB longer SB period", mSbLongerSleeperPeriodLength);
        ConfigManager.AddDiagString(diagList, KWD_SBSP, "SB shorter SB period", mSbShorterSleeperPeriodLength);
        ConfigManager.AddDiagString(diagList, KWD_SBTB, "SB total break required", mSbTotalBreakTimeRequired);
        ConfigManager.AddDiagString(diagList, KWD_SBTS, "SB total SB required", mSbTotalSleeperTimeRequired);
        ConfigManager.AddDiagString(diagList, KWD_SBSA, "SB short on duty hours add", mSbShortOnDutyHoursAdd);
        ConfigManager.AddDiagString(diagList, KWD_SBJF, "SB jump back", mSbJumpBackToFirstBreak);
        ConfigManager.AddDiagString(diagList, KWD_SBMBE, "SB Exclude break from short ON duty", mSbExcludeBreakFromShortOnDuty);
        ConfigManager.AddDiagString(diagList, KWD_SBMV, "SB Min. SB in moving vehicle", mSbMinSleeperInMovingVehicle);
        ConfigManager.AddDiagString(diagList, KWD_SBMBC, "SB minimal break length for co-driver", mSbMinimalBreakPeriodLengthForCoDriver);
        ConfigManager.AddDiagString(diagList, KWD_SBTSC, "SB total SB required for co-driver", mSbTotalSleeperTimeRequiredForCoDriver);

        // Canadian entries are added only for calculator id 1, and 0 adds nothing here. Any other
        // id adds a single line; for example, calculator id 3 gives "UNK calc ID: 3".
        switch (getCalcId()) {
            case 1: // Canadian calculator
                ConfigManager.AddDiagString(diagList, KWD_DAYB, "CAN Day start hour", mCanDayStartHour);
                ConfigManager.AddDiagString(diagList, KWD_DDRH, "CAN Max. day drive h", mCanMaxDailyDriveTime);
                ConfigManager.AddDiagString(diagList, KWD_DONH, "CAN Max. day OnDuty h", mCanMaxDailyOnDutyTime);
                ConfigManager.AddDiagString(diagList, KWD_WRKH, "CAN Max. cum. work h", mCanMaxAccumulatedWorkTime);
                ConfigManager.AddDiagString(diagList, KWD_DOFH, "CAN Min. day OffDuty h", mCanMinDailyOffDuty);
                ConfigManager.AddDiagString(diagList, KWD_DOFC, "CAN Min. OffDuty chunk h", mCanMinDailyOffDutyChunk);
                ConfigManager.AddDiagString(diagList, KWD_BLKS, "CAN Min. OFF block size h", mCanMinOffDutyBlockSize);
                ConfigManager.AddDiagString(diagList, KWD_RQCN, "CAN Min. req consec break count", mCanMinReqConsecBreakTimeCount);
                ConfigManager.AddDiagString(diagList, KWD_RQBH, "CAN Req. consec. break h", mCanMinReqConsecBreakTime);
                ConfigManager.AddDiagString(diagList, KWD_RQBD, "CAN Req. time frame d", mCanMinReqConsecBreakTimeFrame);
                ConfigManager.AddDiagString(diagList, KWD_CYCN, "CAN Cycle Number", mCanCycleNo);
                ConfigManager.AddDiagString(diagList, KWD_CXON, "CAN Max. extra ON h", mCanMaxExtraCumulOnDuty);
                ConfigManager.AddDiagString(diagList, KWD_CXOF, "CAN Min. extra OFF h", mCanMinExtraCumulOffDuty);
                ConfigManager.AddDiagString(diagList, KWD_SRAD, "CAN add small reset after d", mCanAddSmallResetAfterDays);
                ConfigManager.AddDiagString(diagList, KWD_SMRHA, "CAN small reset time to add after srad h", mCanSmallResetHoursAdd);
                ConfigManager.AddDiagString(diagList, KWD_ALDF, "CAN allow deferral", mCanAllowDeferral);
                break;
            case 0: // US calculator
                break;
            default:
                diagList.add("UNK calc ID: " + getCalcId());
        }
        ConfigManager.AddDiagString(diagList, KWD_OILF, "Oilfield exemption active", mOilActive);
        ConfigManager.AddDiagString(diagList, KWD_OILD, "Oilfield req. days", mOilDaysRequiredForReset);
        ConfigManager.AddDiagString(diagList, KWD_OILR, "Oilfield big reset h", mOilBigReset);
        ConfigManager.AddDiagString(diagList, KWD_JCOD, "Identify the jurisdiction of the rule set for states", mRuleJurisdiction);
        return diagList;
    }

    /**
     * Always starts from setDefaults, so a key missing from the string takes the fallback passed
     * to getParseValue, not the object's previous value. Calling it twice with different strings
     * therefore does not merge them.
     */
    public void fromString(String rules) {
        setDefaults();
        // Without content the object stays at its defaults and mRuledMap is not updated. With
        // content, a missing ruid reads as 0 and becomes id -1 after the offset below.
        if (StringUtils.hasContent(rules)) {
            Logger.get().z(LOG_TAG, "fromString(): " + rules);

            // ids in the string are offset by one
            mRuleId = StringUtils.getParseValue(rules, KWD_RUID, 0) - 1;
            // A missing name or abbreviation gets a fixed US label instead of the empty string
            // that setDefaults leaves.
            mRuleName = StringUtils.getParseValue(rules, KWD_NAME, "US 8 day default");
            mRuleAbbreviation = StringUtils.getParseValue(rules, KWD_ABBR, "US 8/70 hrs");
            // Read before the switch below, because the calculator id decides which extra keys are
            // parsed and what goes into mRuledMap.
            mCalcId = StringUtils.getParseValue(rules, KWD_CCID, 0);
            mLongOnDutyTimeFrame = StringUtils.getParseValue(rules, KWD_LODD, DFT_LODD_US);
            mMaxTotalLongOnDuty = StringUtils.getParseValue(rules, KWD_LODH, DFT_LODH_US);
            mMaxTotalDrive = StringUtils.getParseValue(rules, KWD_DRVH, DFT_DRVH_US);
            mMaxShortOnDuty = StringUtils.getParseValue(rules, KWD_SODH, DFT_SODH_US);
            mSmallReset = StringUtils.getParseValue(rules, KWD_SMRH, DFT_SMRH_US);
            mBigReset = StringUtils.getParseValue(rules, KWD_BGRH, DFT_BGRH_US);
            mNewLongOnDuty = StringUtils.getParseValue(rules, KWD_NLOD, DFT_NLOD_US);
            mShortOnDutyCumulative = StringUtils.getParseValue(rules, KWD_SODC, DFT_SODC_US);
            mBigResetMinPeriod = StringUtils.getParseValue(rules, KWD_BGPR, DFT_BGPR);
            mBigResetInclusiveStartHour = StringUtils.getParseValue(rules, KWD_BGIS, DFT_BGIS);
            mBigResetInclusiveEndHour = StringUtils.getParseValue(rules, KWD_BGIE, DFT_BGIE);
            mBigResetInclusiveCount = StringUtils.getParseValue(rules, KWD_BGIC, DFT_BGIC);
            mMinBreakPeriod = StringUtils.getParseValue(rules, KWD_NBPR, DFT_NBPR);
            mMaxTimeBeforeBreakRequired = StringUtils.getParseValue(rules, KWD_XTBR, DFT_XTBR);
            mCountOnlyDriveTowardsTimeBeforeBreak = StringUtils.getParseValue(rules, KWD_XTBD, DFT_XTBD);
            mMaxOffDutyInMovingVehicle = StringUtils.getParseValue(rules, KWD_ODMV, DFT_ODMV);
            // The stored id is passed to convertRuleTypeIdToEnum as read. The fallback is the id
            // of the NotAvailable type.
            mRuleType = IHosRule.RuleTypes.convertRuleTypeIdToEnum(StringUtils.getParseValue(rules, KWD_RUTY, DFT_RUTY.getRuleType()));
            mMaximumRadiusDistance = StringUtils.getParseValue(rules, KWD_RADI, DFT_RADI);
            mAllowBigResetDecline = StringUtils.getParseValue(rules, KWD_ABRD, DFT_ABRD);
            mAllowBreakOnDuty = StringUtils.getParseValue(rules, KWD_ABON, DFT_ABON);
            // Defaults to 0, so a string without exmt never gives an exempt rule.
            mExemptionType = StringUtils.getParseValue(rules, KWD_EXMT, 0);
            mAdverseConditionExtendsOnDuty = StringUtils.getParseValue(rules, KWD_ADVON, DFT_ADVON_US);
            mAdverseConditions = StringUtils.getParseValue(rules, KWD_ADVH, DFT_ADVH_US);
            mBigDay = StringUtils.getParseValue(rules, KWD_BGDH, DFT_BGDH_US);
            mBigDayPrevDays = StringUtils.getParseValue(rules, KWD_BGDD, DFT_BGDD_US);
            mSbActive = StringUtils.getParseValue(rules, KWD_SBON, DFT_SBON);
            mSbMinimalBreakPeriodLength = StringUtils.getParseValue(rules, KWD_SBMB, DFT_SBMB);
            mSbLongerSleeperPeriodLength = StringUtils.getParseValue(rules, KWD_SBLP, DFT_SBLP);
            mSbShorterSleeperPeriodLength = StringUtils.getParseValue(rules, KWD_SBSP, DFT_SBSP);
            mSbTotalBreakTimeRequired = StringUtils.getParseValue(rules, KWD_SBTB, DFT_SBTB);
            mSbTotalSleeperTimeRequired = StringUtils.getParseValue(rules, KWD_SBTS, DFT_SBTS);
            mSbShortOnDutyHoursAdd = StringUtils.getParseValue(rules, KWD_SBSA, DFT_SBSA);
            mSbJumpBackToFirstBreak = StringUtils.getParseValue(rules, KWD_SBJF, DFT_SBJF);
            mSbExcludeBreakFromShortOnDuty = StringUtils.getParseValue(rules, KWD_SBMBE, DFT_SBMBE);
            mSbMinSleeperInMovingVehicle = StringUtils.getParseValue(rules, KWD_SBMV, DFT_SBMV);
            mSbMinimalBreakPeriodLengthForCoDriver = StringUtils.getParseValue(rules, KWD_SBMBC, DFT_SBMBC);
            mSbTotalSleeperTimeRequiredForCoDriver = StringUtils.getParseValue(rules, KWD_SBTSC, DFT_SBTSC);

            // Days of history for this rule, stored in mRuledMap. The starting 8 is kept for any
            // calculator id other than 0 or 1.
            int maxCycle = 8;
            switch (getCalcId()) {
                case 1: // Canadian calculator
                    mCanDayStartHour = StringUtils.getParseValue(rules, KWD_DAYB, DFT_DAYB_CAN);
                    mCanMaxDailyDriveTime = StringUtils.getParseValue(rules, KWD_DDRH, DFT_DDRH_CAN);
                    mCanMaxDailyOnDutyTime = StringUtils.getParseValue(rules, KWD_DONH, DFT_DONH_CAN);
                    mCanMaxAccumulatedWorkTime = StringUtils.getParseValue(rules, KWD_WRKH, DFT_WRKH_CAN);
                    mCanMinDailyOffDuty = StringUtils.getParseValue(rules, KWD_DOFH, DFT_DOFH_CAN);
                    mCanMinDailyOffDutyChunk = StringUtils.getParseValue(rules, KWD_DOFC, DFT_DOFC_CAN);
                    mCanMinOffDutyBlockSize = StringUtils.getParseValue(rules, KWD_BLKS, DFT_BLKS_CAN);
                    mCanMinReqConsecBreakTimeCount = StringUtils.getParseValue(rules, KWD_RQCN, DFT_RQCN_CAN);
                    mCanMinReqConsecBreakTime = StringUtils.getParseValue(rules, KWD_RQBH, DFT_RQBH_CAN);
                    mCanMinReqConsecBreakTimeFrame = StringUtils.getParseValue(rules, KWD_RQBD, DFT_RQBD_CAN);
                    mCanCycleNo = StringUtils.getParseValue(rules, KWD_CYCN, DFT_CYCN_CAN);
                    mCanMaxExtraCumulOnDuty = StringUtils.getParseValue(rules, KWD_CXON, DFT_CXON_CAN);
                    mCanMinExtraCumulOffDuty = StringUtils.getParseValue(rules, KWD_CXOF, DFT_CXOF_CAN);
                    mCanAddSmallResetAfterDays = StringUtils.getParseValue(rules, KWD_SRAD, DFT_SRAD_CAN);
                    mCanSmallResetHoursAdd = StringUtils.getParseValue(rules, KWD_SMRHA, DFT_SMRHA_CAN);
                    mCanAllowDeferral = StringUtils.getParseValue(rules, KWD_ALDF, DFT_ALDF_CAN);

                    // Truncated to whole days: rqbd 14 gives 14, and 14.9 would also give 14.
                    maxCycle = (int) mCanMinReqConsecBreakTimeFrame;
                    break;
                case 0: // US calculator
                    // Taken from lodd: the default 8 gives 8, and lodd 7 gives 7.
                    maxCycle = (int) mLongOnDutyTimeFrame;
                    break;
                default:
            }
            // Stored under the in-memory id (ruid minus one), replacing any earlier entry for that
            // id from any HosRule instance.
            mRuledMap.put(mRuleId, maxCycle);

            // Parsed for every calculator id, matching toString.
            mOilActive = StringUtils.getParseValue(rules, KWD_OILF, DFT_OIL_FLAG);
            mOilDaysRequiredForReset = StringUtils.getParseValue(rules, KWD_OILD, DFT_OIL_DAYS);
            mOilBigReset = StringUtils.getParseValue(rules, KWD_OILR, DFT_OIL_RESET);
            mRuleJurisdiction = StringUtils.getParseValue(rules, KWD_JCOD, DFT_JCOD);
        }
    }

    @Override
    public int getDriverKeyDay(int ruleId) {
        // Looks up the given id, not this rule's own id, in the shared map, so any instance can
        // answer for any rule parsed so far. Ids never parsed, or parsed only from empty input,
        // give 8. For example, after parsing ruid=5, ccid=1 and rqbd=14, getDriverKeyDay(4)
        // returns 14.
        int keyDay = 8;

        if (mRuledMap.containsKey(ruleId)) {
            Integer temp = mRuledMap.get(ruleId);
            // HashMap allows null values, so the result is checked before unboxing, and a null
            // value falls back to 8.
            keyDay = (temp != null) ? temp : 8;
        }
        return keyDay;
    }

    public int getRuleId() { return mRuleId; }

    public void setRuleId(int ruleId) {
        mRuleId = ruleId;
    }

    public String getRuleAbbreviation() {
        return mRuleAbbreviation;
    }

    public String getRuleName() {
        return mRuleName;
    }

    public int getCalcId() {
        return mCalcId;
    }

    public void setCalcId(int calcId) {
        mCalcId = calcId;
    }

    /**
     * Converts hours to whole seconds, truncating: 70 hours gives 252000. Java's float-to-int
     * narrowing saturates, so anything above about 596523 hours yields Integer.MAX_VALUE rather
     * than wrapping.
     */
    public int getMaxTotalLongOnDutySeconds() {
        return (int)(mMaxTotalLongOnDuty * 3600.0f);
    }

    /**
     * Adds getAdverseConditionsSeconds whenever includeAdverse is true, whatever
     * mAdverseConditionExtendsOnDuty holds. With the defaults of 11 and 2 hours, it gives 39600
     * without adverse time and 46800 with it.
     */
    public int getMaxTotalDriveSeconds(boolean includeAdverse) {
        float ret = (mMaxTotalDrive * 3600.0f);
        if (includeAdverse) {
            ret += getAdverseConditionsSeconds();
        }
        return (int)ret;
    }

    public int getMaxTotalDriveSeconds() {
        return getMaxTotalDriveSeconds(false);
    }

    /**
     * Adds each requested extension to the base short on duty hours, then truncates once. Adverse
     * time needs both includeAdverse and mAdverseConditionExtendsOnDuty. With the defaults (14 h
     * base, big day 2 h, sleeper add 0, adverse flag false), all three flags true give 50400 +
     * 7200 + 0 = 57600 seconds.
     */
    public int getMaxShortOnDutySeconds(boolean includeBigDay, boolean includeSleeper, boolean includeAdverse) {
        float ret = (mMaxShortOnDuty * 3600.0f);

        if (includeBigDay) {
            ret += getBigDaySeconds();
        }

        if (includeSleeper) {
            ret += (mSbShortOnDutyHoursAdd * 3600.0f);
        }

        if (mAdverseConditionExtendsOnDuty && includeAdverse) {
            ret += (mAdverseConditions * 3600.0f);
        }
        return (int)ret;
    }

    /**
     * Base limit only: 14 hours, or 50400 seconds, with the defaults.
     */
    public int getMaxShortOnDutySeconds() {
        return getMaxShortOnDutySeconds(false, false, false);
    }

    /**
     * The default 10 hours gives 36000 seconds.
     */
    public int getSmallResetSeconds() {
        return (int)(mSmallReset * 3600.0f);
    }

    /**
     * The default 34 hours gives 122400 seconds.
     */
    public int getBigResetSeconds() {
        return (int)(mBigReset * 3600.0f);
    }

    public boolean isNewLongOnDuty() {
        return mNewLongOnDuty;
    }

    public void setNewLongOnDuty(boolean newLongOnDuty) {
        mNewLongOnDuty = newLongOnDuty;
    }

    public boolean isShortOnDutyCumulative() {
        return mShortOnDutyCumulative;
    }

    public void setShortOnDutyCumulative(boolean shortOnDutyCumulative) {
        mShortOnDutyCumulative = shortOnDutyCumulative;
    }

    /**
     * Hours; the default 0 gives 0 seconds.
     */
    public int getBigResetMinPeriodSeconds() {
        return (int)(mBigResetMinPeriod * 3600.0f);
    }

    public int getBigResetInclusiveStartHour() {
        return mBigResetInclusiveStartHour;
    }

    public int getBigResetInclusiveEndHour() {
        return mBigResetInclusiveEndHour;
    }

    public int getBigResetInclusiveCount() {
        return mBigResetInclusiveCount;
    }

    /**
     * Hours to seconds; 0.5 hours gives 1800.
     */
    public int getMinBreakPeriodSeconds() {
        return (int)(mMinBreakPeriod * 3600.0f);
    }

    /**
     * Zero or negative hours, including the default 0, become Integer.MAX_VALUE, so no int elapsed
     * time can exceed the limit. A setting of 8 hours gives 28800.
     */
    public int getMaxTimeBeforeBreakRequiredSeconds() {
        int timeBeforeBreakS = (int)(mMaxTimeBeforeBreakRequired * 3600.0f);
        if (timeBeforeBreakS <= 0) timeBeforeBreakS = Integer.MAX_VALUE;

        return timeBeforeBreakS;
    }

    public int getMaxOffDutyInMovingVehicleSeconds() {
        return (int)(mMaxOffDutyInMovingVehicle * 3600.0f);
    }

    /**
     * Hours; the default 2 gives 7200.
     */
    public int getAdverseConditionsSeconds() {
        return (int)(mAdverseConditions * 3600.0f);
    }

    /**
     * Hours; the default 2 gives 7200, which getMaxShortOnDutySeconds adds when includeBigDay is
     * true.
     */
    public int getBigDaySeconds() {
        return (int)(mBigDay * 3600.0f);
    }

    /**
     * Days times 86400: the default 6 gives 518400.
     */
    public int getBigDayPrevDaysSeconds() {
        return (int)(mBigDayPrevDays * 86400.0f);
    }

    /**
     * Days times 86400: the default 8 gives 691200. The cast saturates above about 24855 days.
     */
    public int getLongOnDutyTimeFrameSeconds() {
        return (int)(mLongOnDutyTimeFrame * 86400.0f);
    }

    public int getCanadianDayStartHour() {
        return mCanDayStartHour;
    }

    /**
     * Canadian limits stored in hours convert at 3600 seconds per hour. The defaults give 46800
     * for 13 h of drive, 50400 for 14 h on duty and 36000 for 10 h off duty.
     */
    public int getCanadianMaxDailyDriveSeconds() {
        return (int)(mCanMaxDailyDriveTime * 3600.0f);
    }

    public int getCanadianMaxDailyOnDutySeconds() {
        return (int)(mCanMaxDailyOnDutyTime * 3600.0f);
    }

    public int getCanadianMaxAccumulatedWorkSeconds() {
        return (int)(mCanMaxAccumulatedWorkTime * 3600.0f);
    }

    public int getCanadianMinDailyOffDutySeconds() {
        return (int)(mCanMinDailyOffDuty * 3600.0f);
    }

    /**
     * The default 8 hours gives 28800.
     */
    public int getCanadianMinDailyOffDutyChunkSeconds() {
        return (int)(mCanMinDailyOffDutyChunk * 3600.0f);
    }

    /**
     * The default 0.5 hours gives 1800.
     */
    public int getCanadianMinOffDutyBlockSizeSeconds() {
        return (int)(mCanMinOffDutyBlockSize * 3600.0f);
    }

    /**
     * The default 24 hours gives 86400.
     */
    public int getCanadianMinReqConsecBreakTimeSeconds() {
        return (int)(mCanMinReqConsecBreakTime * 3600.0f);
    }

    /**
     * Days times 86400: the default 14 gives 1209600.
     */
    public int getCanadianMinReqConsecBreakTimeFrameSeconds() {
        return (int)(mCanMinReqConsecBreakTimeFrame * 86400.0f);
    }

    public int getCanadianCycleNo() {
        return mCanCycleNo;
    }

    /**
     * As with the break limit, zero or negative becomes Integer.MAX_VALUE. Since the default cxon
     * is 0, this returns Integer.MAX_VALUE unless a value is set; 2 hours would give 7200.
     */
    public int getCanadianMaxExtraCumulOnDutySeconds() {
        int extraOnDutyS = (int)(mCanMaxExtraCumulOnDuty * 3600.0f);
        if(extraOnDutyS <= 0) extraOnDutyS = Integer.MAX_VALUE;

        return extraOnDutyS;
    }

    /**
     * Not clamped: 0 stays 0.
     */
    public int getCanadianMinExtraCumulOffDutySeconds() {
        return (int)(mCanMinExtraCumulOffDuty * 3600.0f);
    }

    /**
     * Raw hour values. setParameters(IHosRule) reads these when the source is a HosRule, and
     * getLimitHoursByKeyword returns them.
     */
    public float getCanadianMaxExtraCumulOnDuty() {
        return mCanMaxExtraCumulOnDuty;
    }

    public float getCanadianMinExtraCumulOffDuty() {
        return mCanMinExtraCumulOffDuty;
    }
    
    public float getCanadianMaxDailyDrive() {
        return mCanMaxDailyDriveTime;
    }

    public float getCanadianMaxDailyOnDuty() {
        return mCanMaxDailyOnDutyTime;
    }

    public float getCanadianMaxAccumulatedWork() {
        return mCanMaxAccumulatedWorkTime;
    }

    public float getCanadianMinDailyOffDuty() {
        return mCanMinDailyOffDuty;
    }

    public float getCanadianMinDailyOffDutyChunk() {
        return mCanMinDailyOffDutyChunk;
    }

    public float getCanadianMinOffDutyBlockSize() {
        return mCanMinOffDutyBlockSize;
    }

    public int getCanadianMinReqConsecBreakTimeCount() {
        return mCanMinReqConsecBreakTimeCount;
    }

    public float getCanadianMinReqConsecBreakTime() {
        return mCanMinReqConsecBreakTime;
    }

    public float getCanadianMinReqConsecBreakTimeFrame() {
        return mCanMinReqConsecBreakTimeFrame;
    }

    public int getCanadianAddSmallResetAfterDays() {
        return mCanAddSmallResetAfterDays;
    }

    public float getCanadianSmallResetHoursAdd() {
        return mCanSmallResetHoursAdd;
    }

    public boolean getCanadianAllowDeferral() {
        return mCanAllowDeferral;
    }

    public boolean isSbActive() {
        return mSbActive;
    }

    /**
     * The default 2 hours gives 7200.
     */
    public int getSbMinimalBreakPeriodLengthSeconds() {
        return (int)(mSbMinimalBreakPeriodLength * 3600.0f);
    }

    /**
     * The default 8 hours gives 28800.
     */
    public int getSbLongerSleeperPeriodLengthSeconds() {
        return (int)(mSbLongerSleeperPeriodLength * 3600.0f);
    }

    public int getSbShorterSleeperPeriodLengthSeconds() {
        return (int)(mSbShorterSleeperPeriodLength * 3600.0f);
    }

    /**
     * The default 10 hours gives 36000.
     */
    public int getSbTotalBreakTimeSecondsRequired() {
        return (int)(mSbTotalBreakTimeRequired * 3600.0f);
    }

    /**
     * The default 8 hours gives 28800.
     */
    public int getSbTotalSleeperSecondsRequired() {
        return (int)(mSbTotalSleeperTimeRequired * 3600.0f);
    }

    public float getSbShortOnDutyHoursAdd() {
        return mSbShortOnDutyHoursAdd;
    }

    public boolean isSbJumpBackToFirstBreak() {
        return mSbJumpBackToFirstBreak;
    }

    public boolean isSbExcludeBreakFromShortOnDuty() {
        return mSbExcludeBreakFromShortOnDuty;
    }

    /**
     * The default 8 hours gives 28800.
     */
    public int getSbMinSleeperInMovingVehicleSeconds() {
        return (int)(mSbMinSleeperInMovingVehicle * 3600.0f);
    }

    /**
     * The co-driver default of 4 hours gives 14400.
     */
    public int getSbMinimalBreakPeriodLengthSecondsForCoDriver() {
        return (int)(mSbMinimalBreakPeriodLengthForCoDriver * 3600.0f);
    }

    /**
     * The co-driver default of 8 hours gives 28800.
     */
    public int getSbTotalSleeperSecondsRequiredForCoDriver() {
        return (int)(mSbTotalSleeperTimeRequiredForCoDriver * 3600.0f);
    }

    /**
     * These hour-valued getters are what setParameters(IHosRule) reads when the source rule is a
     * HosRule.
     */
    public float getSbMinimalBreakPeriodLength() { return mSbMinimalBreakPeriodLength; }

    public float getSbLongerSleeperPeriodLength() { return mSbLongerSleeperPeriodLength; }

    public float getSbShorterSleeperPeriodLength() { return mSbShorterSleeperPeriodLength; }

    public float getSbTotalBreakTimeRequired() { return mSbTotalBreakTimeRequired; }

    public float getSbTotalSleeperRequired() { return mSbTotalSleeperTimeRequired; }

    public float getSbMinSleeperInMovingVehicle() { return mSbMinSleeperInMovingVehicle; }

    public float getSbMinimalBreakPeriodLengthForCoDriver() { return mSbMinimalBreakPeriodLengthForCoDriver; }

    public float getSbTotalSleeperTimeRequiredForCoDriver() { return mSbTotalSleeperTimeRequiredForCoDriver; }

    /**
     * Takes hours, not seconds, and does no checks. The Seconds getter reflects the change at
     * once.
     */
    public void setSBMinimalBreakPeriodLength(float value) {
        mSbMinimalBreakPeriodLength = value;
    }

    public void setSBTotalBreakTimeRequired(float value) { mSbTotalBreakTimeRequired = value; }

    @Override
    public RuleTypes getRuleType() {
        return mRuleType;
    }

    /**
     * Changes which category predicates return true. A null value here makes those predicates and
     * toString throw.
     */
    public void setRuleType(final RuleTypes ruleType) {
        mRuleType = ruleType;
    }

    @Override
    public float getMaximumRadiusDistance() { return mMaximumRadiusDistance; }

    public void setMaximumRadiusDistance(final float distance) {
        mMaximumRadiusDistance = distance;
    }

    @Override
    public boolean isOilfieldRule() {
        return mOilActive;
    }

    /**
     * Days times 86400: the default 8 gives 691200.
     */
    @Override
    public int getOilSecondsRequiredForReset() {
        return (int)(mOilDaysRequiredForReset * 86400.0f);
    }

    /**
     * Hours: the default 24 gives 86400.
     */
    @Override
    public int getOilBigResetSeconds() {
        return (int)(mOilBigReset * 3600.0f);
    }

    @Override
    public int compareTo(IHosRule o) {
        // Orders by rule id alone, ascending; two rules with equal ids compare as 0 even if every
        // limit differs. It compares instead of subtracting, so ids near the int limits cannot
        // overflow the result.
        if(this.mRuleId > o.getRuleId())
            return 1;
        else if(this.mRuleId == o.getRuleId())
            return 0;
        return -1;
    }

    /**
     * Only calculator id 1. Ids other than 0 and 1 make both this and isUsaRule false.
     */
    @Override
    public boolean isCanadianRule() { return (mCalcId == 1); }

    @Override
    public boolean isUsaRule() { return  (mCalcId == 0); }

    @Override
    public boolean isAllowBreakOnDuty() {
        return mAllowBreakOnDuty;
    }

    @Override
    public boolean isAllowBigResetDecline() {
        return mAllowBigResetDecline;
    }

    /**
     * Copies limits from the engine's HOSRule in the same hours and days units. Fields it does not
     * assign keep their current values: the ids, names, rule type, xtbd, advon, sbsa, sbmbe, rqcn,
     * srad, smrha, aldf, radius, decline, break on duty, exemption and jurisdiction. mRuledMap is
     * not updated.
     */
    public void setFromHosCoreData(HOSRule rule) {
        mLongOnDutyTimeFrame = rule.getLongOnDutyTimeFrame();				//"lodd"
        mMaxTotalLongOnDuty = rule.getMaxTotalLongOnDuty();					//"lodh"
        mMaxTotalDrive = rule.getMaxTotalDrive();							//"drvh"
        mMaxShortOnDuty = rule.getMaxShortOnDuty();							//"sodh"
        mSmallReset = rule.getSmallReset();									//"smrh"
        mBigReset = rule.getBigReset();										//"bgrh"
        mNewLongOnDuty = rule.isNewLongOnDuty();							//"nlod"
        mShortOnDutyCumulative = rule.isShortOnDutyCumulative();			//"sodc"
        mBigResetMinPeriod = rule.getBigResetMinPeriod();					//"bgpr"
        mBigResetInclusiveStartHour = rule.getBigResetInclusiveStartHour();	//"bgis"
        mBigResetInclusiveEndHour = rule.getBigResetInclusiveEndHour();		//"bgie"
        mBigResetInclusiveCount = rule.getBigResetInclusiveCount();			//"bgic"
        mMinBreakPeriod = rule.getMinBreakPeriod();							//"nbpr"
        mMaxTimeBeforeBreakRequired = rule.getMaxTimeBeforeBreakRequired();	//"xtbr"
        mMaxOffDutyInMovingVehicle = rule.getMaxOffDutyInMovingVehicle();	//"odmv"
        mAdverseConditions = rule.getAdverseConditions();					//"advh"
        mBigDay = rule.getBigDay();											//"bgdh"
        mBigDayPrevDays = rule.getBigDayPrevDays();							//"bgdd"
        mSbActive = rule.isSbActive();										//"sbon"
        mSbMinimalBreakPeriodLength = rule.getSbMinimalBreakPeriodLength();	//"sbmb"
        mSbLongerSleeperPeriodLength = rule.getSbLongerSleeperPeriodLength();//"sblp"
        mSbShorterSleeperPeriodLength = rule.getSbShorterSleeperPeriodLength();//"sbsp"
        mSbTotalBreakTimeRequired = rule.getSbTotalBreakTimeRequired();		//"sbtb"
        mSbTotalSleeperTimeRequired = rule.getSbTotalSleeperTimeRequired();	//"sbts"
        mSbJumpBackToFirstBreak = rule.isSbJumpBackToFirstBreak();			//"sbjf"
        mSbMinSleeperInMovingVehicle = rule.getSbMinSleeperInMovingVehicle();//"sbmv"
        mSbMinimalBreakPeriodLengthForCoDriver = rule.getSbMinimalBreakPeriodLengthForCoDriver();	//"sbmbc"
        mSbTotalSleeperTimeRequiredForCoDriver = rule.getSbTotalSleeperTimeRequiredForCoDriver();	//"sbtsc"
        mCanDayStartHour = rule.getCanDayStartHour();						//"dayb"
        mCanMaxDailyDriveTime = rule.getCanMaxDailyDriveTime();				//"ddrh"
        mCanMaxDailyOnDutyTime = rule.getCanMaxDailyOnDutyTime();			//"donh"
        mCanMaxAccumulatedWorkTime = rule.getCanMaxAccumulatedWorkTime();	//"wrkh"
        mCanMinDailyOffDuty = rule.getCanMinDailyOffDuty();					//"dofh"
        mCanMinDailyOffDutyChunk = rule.getCanMinDailyOffDutyChunk();		//"dofc"
        mCanMinOffDutyBlockSize = rule.getCanMinOffDutyBlockSize();			//"blks"
        mCanMinReqConsecBreakTime = rule.getCanMinReqConsecBreakTime();		//"rqbh"
        mCanMinReqConsecBreakTimeFrame = rule.getCanMinReqConsecBreakTimeFrame();	//"rqbd"
        mCanCycleNo = rule.getCanCycleNo();									//"cycn"
        mCanMaxExtraCumulOnDuty = rule.getCanMaxExtraCumulOnDuty();			//"cxon"
        mCanMinExtraCumulOffDuty = rule.getCanMinExtraCumulOffDuty();		//"cxof"
        mOilActive = rule.isOilActive();									//"oilf"
        mOilDaysRequiredForReset = rule.getOilDaysRequiredForReset();		//"oild"
        mOilBigReset = rule.getOilBigReset();								//"oilr"
    }

    /**
     * Days, as in lodd. mRuledMap keeps the key-day count from the last parse, so getDriverKeyDay
     * does not reflect this change.
     */
    public void setLongOnDutyTimeFrame(float longOnDutyTimeFrame) {
        this.mLongOnDutyTimeFrame = longOnDutyTimeFrame;
    }

    public void setMaxTotalLongOnDuty(float maxTotalLongOnDuty) {
        this.mMaxTotalLongOnDuty = maxTotalLongOnDuty;
    }

    public void setMaxTotalDrive(float mMaxTotalDrive) {
        this.mMaxTotalDrive = mMaxTotalDrive;
    }

    public void setBigResetMinPeriod(float bigResetMinPeriod) {
        this.mBigResetMinPeriod = bigResetMinPeriod;
    }

    public void setMinBreakPeriod(float minBreakPeriod) {
        this.mMinBreakPeriod = minBreakPeriod;
    }

    /**
     * Zero or less makes the seconds getter return Integer.MAX_VALUE and hasRestBreakRestriction
     * return false.
     */
    public void setMaxTimeBeforeBreakRequired(float maxTimeBeforeBreakRequired) {
        this.mMaxTimeBeforeBreakRequired = maxTimeBeforeBreakRequired;
    }

    public void setRuleJurisdiction(int ruleJurisdiction) { mRuleJurisdiction = ruleJurisdiction; }

    public void setAllowBigResetDecline(boolean abrd) {
        mAllowBigResetDecline = abrd;
    }

    public void setAllowBreakONDuty (boolean allowBreakOnDuty) { mAllowBreakOnDuty = allowBreakOnDuty; }

    @Override
    public boolean isShortHaulRule() {
        // Matches the two short haul types, which isDistanceRestricted also counts.
        return mRuleType.equals(RuleTypes.UsShortHaul) || mRuleType.equals(RuleTypes.UsShortHaulPassenger);
    }

    @Override
    public boolean isStateRule() {
        return mRuleType.equals(RuleTypes.UsState);
    }

    @Override
    public boolean isUsFederalRule() {
        // Three federal types. The federal distance-restricted type is separate and not included.
        return mRuleType.equals(RuleTypes.UsFederal) ||
                mRuleType.equals(RuleTypes.UsFederalOilField) ||
                mRuleType.equals(RuleTypes.UsFederalPassenger);
    }

    @Override
    public boolean isUsFederalDistance() {
        return mRuleType.equals(RuleTypes.UsFedDistanceRestricted);
    }

    @Override
    public boolean isUsStateDistance() {
        return mRuleType.equals(RuleTypes.UsStateDistanceRestricted);
    }

    @Override
    public boolean isDistanceRestricted() {
        // Four types: both distance-restricted types and both short haul types. Plain UsFederal is
        // not included.
        return mRuleType.equals(RuleTypes.UsStateDistanceRestricted) ||
                mRuleType.equals(RuleTypes.UsFedDistanceRestricted) ||
                mRuleType.equals(RuleTypes.UsShortHaul) ||
                mRuleType.equals(RuleTypes.UsShortHaulPassenger);

    }

    @Override
    public boolean isCanadianFederalRule() {
        // Depends only on the rule type, not on the calculator id, so a rule with calculator id 0
        // and a Canadian type still returns true.
        return mRuleType.equals(RuleTypes.CanadianFederalSouth) || mRuleType.equals(RuleTypes.CanadianFederalNorth);
    }

    @Override
    public boolean isCanadianFederalSouth() {
        return mRuleType.equals(RuleTypes.CanadianFederalSouth);
    }

    @Override
    public boolean isCanadianFederalNorth() {
        return mRuleType.equals(RuleTypes.CanadianFederalNorth);
    }

    @Override
    public boolean isCanadianExemption() {
        return mRuleType.equals(RuleTypes.CanadianExemption);
    }

    @Override
    public boolean hasRestBreakRestriction() {
        // True only when both the minimum break and the time before break differ from 0 within
        // GenUtils.isSimilar. Either one at 0 turns the restriction off, and with the defaults
        // both are 0, so the result is false.
        return !(GenUtils.isSimilar(mMinBreakPeriod, 0.0) || GenUtils.isSimilar(mMaxTimeBeforeBreakRequired, 0.0));
    }

    @Override
    public boolean isExemptRule() {
        return mExemptionType != 0;
    }

    @Override
    public float getOilBigReset() { return mOilBigReset; }

    @Override
    public float getOilDaysRequiredForReset() { return mOilDaysRequiredForReset; }

    @Override
    public float getBigDayPrevDays() { return mBigDayPrevDays; }

    @Override
    public float getBigDay() { return mBigDay; }

    /**
     * Uses the truncated seconds, so 0.0002 hours (0.72 s, which truncates to 0) counts as
     * unsupported.
     */
    @Override
    public boolean isBigDaySupported() { return getBigDaySeconds() > 0; }

    @Override
    public int getTotalBigDayHours() {
        // Base short on duty plus big day, in whole hours by integer division. The defaults 14 + 2
        // give 57600 / 3600 = 16, and 14.5 + 2 gives 59400 / 3600 = 16, dropping the half hour.
        // Returns 0, not the base limit, when big day is unsupported.
        return (isBigDaySupported()) ? getMaxShortOnDutySeconds(true,false,false) / 3600 : 0;
    }

    @Override
    public boolean isAdverseConditionExtendsOnDuty() {
        return mAdverseConditionExtendsOnDuty;
    }

    @Override
    public float getAdverseConditions() {
        return mAdverseConditions;
    }

    @Override
    public float getMaxOffDutyInMovingVehicle() {
        return mMaxOffDutyInMovingVehicle;
    }

    @Override
    public float getMaxTimeBeforeBreakRequired() {
        return mMaxTimeBeforeBreakRequired;
    }

    @Override
    public boolean isCountOnlyDriveTowardsTimeBeforeBreak() {
        return mCountOnlyDriveTowardsTimeBeforeBreak;
    }

    @Override
    public float getMinBreakPeriod() {
        return mMinBreakPeriod;
    }

    @Override
    public float getBigResetMinPeriod() {
        return mBigResetMinPeriod;
    }

    @Override
    public float getBigReset() {
        return mBigReset;
    }

    @Override
    public float getSmallReset() {
        return mSmallReset;
    }

    @Override
    public float getMaxShortOnDuty() {
        return mMaxShortOnDuty;
    }

    @Override
    public float getMaxTotalDrive() {
        return mMaxTotalDrive;
    }

    @Override
    public float getMaxTotalLongOnDuty() {
        return mMaxTotalLongOnDuty;
    }

    @Override
    public float getLongOnDutyTimeFrame() {
        return mLongOnDutyTimeFrame;
    }

    @Override
    public int getRuleJurisdiction() { return mRuleJurisdiction; }

    @Override
    public int getLogDisplayDays() {
        // Calculator id 1 gives 14 days; any other id gives 7.
        return (getCalcId() == 1) ? HosRule.LOG_DAYS_FOR_CAN_MAX_LOG_DAYS_BACK : HosRule.LOG_DAYS_FOR_US_MAX_LOG_DAYS_BACK;
    }

    @Override
    public int getExemptionType() {
        return mExemptionType;
    }

    @Override
    public float getLimitHoursByKeyword(String keyWd) {
        // Maps a keyword to a limit in hours. Unknown keywords leave Integer.MAX_VALUE as a float,
        // about 2.147e9. A null keyword throws NullPointerException, as any String switch does.
        float result = (float) Integer.MAX_VALUE;
        switch (keyWd) {
            // The d-prefixed keywords are derived values. dxdt is twice the Canadian daily drive
            // (13 h gives 26), dnod is twice the daily off duty (10 gives 20) and dnof is the off
            // duty chunk (8).
            case KWD_DXDT:
                result = 2.0f * getCanadianMaxDailyDrive();
                break;
            case KWD_DNOD:
                result = 2.0f * getCanadianMinDailyOffDuty();
                break;
            case KWD_DNOF:
                result = getCanadianMinDailyOffDutyChunk();
                break;
            // Returns the extended day, base plus big day (14 + 2 = 16), not the big day hours
            // alone.
            case KWD_BGDH:
                result = getMaxShortOnDuty() + getBigDay();
                break;
            case KWD_NBPR:
                result = getMinBreakPeriod();
                break;
            case KWD_RQBH:
                result = getCanadianMinReqConsecBreakTime();
                break;
            case KWD_SODH:
                result = getMaxShortOnDuty();
                break;
            case KWD_LODH:
                result = getMaxTotalLongOnDuty();
                break;
            case KWD_DRVH:
                result = getMaxTotalDrive();
                break;
            case KWD_DOFH:
                result = getCanadianMinDailyOffDuty();
                break;
            case KWD_DDRH:
                result = getCanadianMaxDailyDrive();
                break;
            case KWD_DONH:
                result = getCanadianMaxDailyOnDuty();
                break;
            case KWD_WRKH:
                result = getCanadianMaxAccumulatedWork();
                break;
            // Returns the raw hours, so the default 0 comes back as 0 here.
            // getCanadianMaxExtraCumulOnDutySeconds turns that same 0 into Integer.MAX_VALUE.
            case KWD_CXON:
                result = getCanadianMaxExtraCumulOnDuty();
                break;
        }
        return result;
    }

    @Override
    public boolean isCanadianCycleOneRule() {
        // False for any non-Canadian calculator id, whatever mCanCycleNo holds. US rules keep the
        // default cycle 1 from setDefaults, and this guard hides it.
        return isCanadianRule() ? (mCanCycleNo == 1) : false;
    }

    @Override
    public boolean isCanadianCycleTwoRule() {
        // Same guard as above. Cycle numbers other than 1 and 2 make both cycle predicates false.
        return isCanadianRule() ? (mCanCycleNo == 2) : false;
    }
}
