/*
 * Backs a screen that confirms which hours-of-service rule applies after an operating zone change
 * or a manual rule pick, and previews the clock values that rule would give. init finds the driver
 * log and driver for the side chosen by setPrimaryDriver. It then fills the static
 * mRulesIdNamePairs with candidate rule ids and names, using Canada or USA filters, cycle matching
 * and hard-coded fallback ids. initClockTableValuesCalculation builds a one-minute CountDownTimer,
 * which onItemClick restarts after storing the picked id; each tick runs HOSCalc over recent log
 * entries and queues a view action that draws the US or Canada clock table. resultOk hands the
 * record, rule id and comment to HOSApplication and then runs the ELD-disconnected check, whose
 * callbacks on this listener queue either the prompt or a move to the dashboard. setPrimaryDriver
 * has to run before init, and initClockTableValuesCalculation before onItemClick or onCleared,
 * because those calls use the timer.
 */
package com.pelrarel.ignition.application.hos.view.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.SparseArray;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.OperatingZoneChangeRecord;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.view.IRuleSetDetailConfirmationContract;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerAfterOperatingZoneChangeUseCase;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerRepository;
import com.pelrarel.ignition.session.Driver;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Passed as the prompt listener to the ELD check use case, so onShowPrompt and onDoNotShowPrompt
 * receive its verdict.
 */
public class RuleSetDetailConfirmationViewModel extends BaseViewModel<IRuleSetDetailConfirmationContract.View> implements EldDisconnectedPromptCheckerAfterOperatingZoneChangeUseCase.PromptListener
{
    private static final String LOG_TAG = RuleSetDetailConfirmationViewModel.class.getSimpleName();

    /**
     * Fixed rule ids that pick the Canada south or north clock table and serve as last-resort
     * entries when no configured rule qualifies.
     */
    public final static int US_7_60_RULE_ID = 24;
    public final static int US_8_70_DEC_2020_RULE_ID = 25;
    public final static int CAN_SOUTH_7_70_RULE_ID = 5;
    public final static int CAN_SOUTH_14_120_RULE_ID = 6;
    public final static int CAN_14_180_FERTILIZER_RULE_ID = 47;
    public final static int CAN_NORTH_7_80_RULE_ID = 49;
    public final static int CAN_NORTH_14_120_RULE_ID = 50;
    public final static int NO_CYCLE = 0;
    /**
     * The only request code that result acts on; any other code is logged and ignored.
     */
    private static final int REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE = 0x01;
    /**
     * Static, so it is shared by every instance and read through getDriverComment; each
     * constructor resets it to an empty string and resultOk overwrites it.
     */
    private static String mComment;
    /**
     * Rule chosen in the list; it stays 0 until onItemClick runs, and 0 matches none of the Canada
     * ids, so the US table is drawn for it.
     */
    private int mRuleId;
    /**
     * Copied from the driver in init, false when no driver is found, and passed on to HOSCalc.
     */
    private boolean mSBWillPair;
    private EldDisconnectedPromptCheckerAfterOperatingZoneChangeUseCase mEldDisconnectedPromptCheckerAfterOperatingZoneChange;
    private boolean mIsManual;
    /**
     * Selects the driver or co-driver log and rule; only setPrimaryDriver changes it, so its
     * default false applies if that is not called before init.
     */
    private boolean mIsPrimaryDriver;

    /**
     * Maps rule id to display name for the view. SparseArray keeps keys sorted ascending, so list
     * order follows rule id, not the order of insertion. Each filter method replaces the map
     * whole.
     */
    public static SparseArray<String> mRulesIdNamePairs;

    private final IDriverLogManager mDriverLogManager;
    private IDriverLog mDriverLog;
    private final LoginApplication mLoginApplication;
    private final Config mConfig;
    private final ModHOSRules mHosRules;
    /**
     * Starts as the general module and is replaced by the driver-specific one in init once a
     * driver id is known.
     */
    private HOSModule mHosModule;
    private final HOSApplication mHosApplication;
    private CountDownTimer mRefreshTimer;
    private OperatingZoneChangeRecord mOperatingZoneChangeRecord;
    private Driver mDriver;
    /**
     * Set only in init; it routes init to filterRulesBasedOnChosenZone and makes getCanadaRules
     * skip cycle matching.
     */
    private boolean mIsCycleChangeAvailable;
    /**
     * Thread on which onItemClick restarts the refresh timer; it is started in the constructor and
     * stopped in onCleared.
     */
    private final BackgroundHandler mBackgroundHandler;


    /**
     * Collaborators come from singletons and the container; the per-driver parts wait for init.
     */
    public RuleSetDetailConfirmationViewModel(Application application)
    {
        super(application);
        Logger.get().d(LOG_TAG, "RuleSetDetailConfirmationViewModel()");
        // Starting the handler here lets onItemClick post to it at any point before onCleared.
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        mBackgroundHandler.start();
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        mLoginApplication = LoginApplication.getInstance();
        mConfig = Config.getInstance();
        mHosModule = mConfig.getHosModule();
        mHosRules = mConfig.getHosRules();
        mHosApplication = HOSApplication.getInstance();
        mComment = "";
    }

    /**
     * Nothing is filled when the log or its driver id is missing, and mRulesIdNamePairs keeps
     * whatever it held. With no record the list holds only manuallySelectedRule. A forced cycle
     * change, an available cycle change or a previous zone of INVALID_OPERATING_ZONE lists every
     * enabled federal rule for the new zone. Otherwise the zone filter also weighs isManual and
     * the driver's current rule. Example: a record from INVALID to CANADA_NORTH takes the second
     * path and lists the enabled Canada north federal rules.
     */
    public void init(OperatingZoneChangeRecord operatingZoneChangeRecord,
                     boolean isManual,
                     boolean isCycleChange,
                     int manuallySelectedRule)
    {
        // Reads mIsPrimaryDriver, so setPrimaryDriver has to run first.
        mDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        mIsManual = isManual;

        if(mDriverLog == null)
        {
            return;
        }

        final String driverId = mDriverLog.getDriverId();
        if (driverId == null)
        {
            return;
        }

        // From here on the module settings are the driver's own, which changes the enabled and
        // historic rules every filter below reads.
        mHosModule = mConfig.getHosModule(driverId);
        mDriver = mLoginApplication.getDriverById(driverId);
        mIsCycleChangeAvailable = mHosApplication.isCycleChangeAvailable(mDriverLog, mIsPrimaryDriver);
        mSBWillPair = null != mDriver && mDriver.getSBWillPair();

        if(mDriverLog == null) return; //if at this point, theres no driver log object, there is no point in continuing.

        this.mOperatingZoneChangeRecord = operatingZoneChangeRecord;
        if (mOperatingZoneChangeRecord == null)
        {
            setManuallySelectedRule(manuallySelectedRule);
        }
        else if(isCycleChange || mIsCycleChangeAvailable || operatingZoneChangeRecord.getPreviousOperatingZone() == OperatingZone.INVALID_OPERATING_ZONE)
        {
            //if previous operating zone is invalid we show just the rules of the chosen operating zone
            filterRulesBasedOnChosenZone(operatingZoneChangeRecord.getCurrentOperatingZone().getValue());
        }
        else
        {
            filterRulesBasedOnOperatingZone(operatingZoneChangeRecord.getCurrentOperatingZone().getValue(), isManual);
        }
    }

    /***
     * Store the ruleId from the selected rule.
     * @param ruleName name of the selected rule
     */
    public void onItemClick(String ruleName)
    {
        // ruleName must be a value currently in mRulesIdNamePairs; its key becomes the rule
        // previewed on the next tick and the rule sent by resultOk.
        final int indexOfRule = mRulesIdNamePairs.indexOfValue(ruleName);
        mRuleId = mRulesIdNamePairs.keyAt(indexOfRule);
        Logger.get().d(LOG_TAG, String.format(Locale.US, "onItemClick(): selected ruleId [%d]", mRuleId));
        // Cancelling and then starting makes the preview recompute for the new rule at once,
        // instead of waiting out the rest of the current minute; the timer must already exist from
        // initClockTableValuesCalculation.
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            /**
             * Cancel and restart the timer
             */
            public void run()
            {
                // Restart timer every time a rule is selected
                mRefreshTimer.cancel();
                mRefreshTimer.start();
            }
        });
    }

    /******************************************************************************************************************
     * CALCULATE CLOCK TABLE VALUES
     *****************************************************************************************************************/
    private void calculateClockTableValues(int ruleId)
    {
        // Ids 5, 6 and 47 give the south Canada table, 49 and 50 the north one, and every other
        // id, including an unclicked 0, gives the US table.
        switch (ruleId)
        {
            case CAN_SOUTH_7_70_RULE_ID:
            case CAN_SOUTH_14_120_RULE_ID:
            case CAN_14_180_FERTILIZER_RULE_ID:
                calculateCanadaClockTableValues(ruleId, true);
                break;

            case CAN_NORTH_7_80_RULE_ID:
            case CAN_NORTH_14_120_RULE_ID:
                calculateCanadaClockTableValues(ruleId, false);
                break;

            default:
                calculateUSAClockTableValues(ruleId);
                break;
        }
    }

    private void calculateUSAClockTableValues(final int ruleId)
    {
        // The HOS calculation runs inside execute, so it happens when the queued action runs for a
        // view, not when the tick fires; nothing is drawn if the rule or its results are null.
        addViewAction(new IViewAction<IRuleSetDetailConfirmationContract.View>()
        {
            @Override
            public void execute(IRuleSetDetailConfirmationContract.View view)
            {
                IHosRule ruleData = mHosRules.getRule(ruleId);
                HOSRulesResults results = calculateRuleResults(ruleData);
                if (ruleData != null && results != null)
                {
                    view.updateUSAClockTableValues(ruleData, results, mHosModule.isNegativeHosTimersEnabled());
                }
            }
        });
    }

    private void calculateCanadaClockTableValues(final int ruleId, final boolean southRuleCalculation)
    {
        // Same as the US path, except that southRuleCalculation tells the view which Canada layout
        // to fill.
        addViewAction(new IViewAction<IRuleSetDetailConfirmationContract.View>()
        {
            @Override
            public void execute(IRuleSetDetailConfirmationContract.View view)
            {
                IHosRule ruleData = mHosRules.getRule(ruleId);
                HOSRulesResults results = calculateRuleResults(ruleData);
                if (ruleData != null && results != null)
                {
                    view.updateCanadaClockTableValues(ruleData, results, mHosModule.isNegativeHosTimersEnabled(), southRuleCalculation);
                }
            }
        });
    }

    /**
     * Builds a one-entry list from the given id, or an empty list when that id has no rule data;
     * no fallback is added here.
     */
    private void setManuallySelectedRule(int ruleId)
    {
        Logger.get().d(LOG_TAG, String.format(Locale.US, "filterRulesBasedOnCycle(): to host rule [%d]", ruleId));
        final ModHOSRules hosRules = mConfig.getHosRules();
        final SparseArray<String> rules = new SparseArray<>(1);

        final IHosRule ruleData = hosRules.getRule(ruleId);
        if (ruleData != null)
        {
            rules.put(ruleId, ruleData.getRuleName());
        }

        mRulesIdNamePairs = rules;
    }

    /**
     * Function needed only for rule calculation
     */
    private HOSRulesResults calculateRuleResults(IHosRule rule)
    {
        // Fetches the log again if init left it null.
        if (mDriverLog == null)
        {
            mDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        }
        HOSCalc hosCalc = new HOSCalc(rule);
        DTDateTime endDate = DTDateTime.now();
        // Entries are taken up to now. The earliest of them bounds the window over which the log's
        // distinct rules are gathered, so HOSCalc sees the rules in force across the same span it
        // calculates.
        List<IDriverLogEntry> calcEntries = mDriverLog.getHosEngineCalcEntries(endDate, 2);
        DTDateTime dateMinEntriesDateTime = IDriverLog.getEarliestDt(calcEntries);
        return hosCalc.calculate(mDriverLog.getUniqueHosRules(dateMinEntriesDateTime, endDate),
                calcEntries,
                endDate,
                DTUtils.getTimeOffsets(),
                mDriverLog.getDayStartHour(),
                mSBWillPair,
                false);
    }

    /**
     * Stop timer to release resources
     */
    @Override
    public void onCleared()
    {
        // Stopping the thread and the timer keeps further ticks from queuing view actions once the
        // view model is gone; the timer must have been created by initClockTableValuesCalculation.
        mBackgroundHandler.stop();
        mRefreshTimer.cancel();
        super.onCleared();
    }

    /*
     *  ===========================================================================================
     *  Code for creation of rules list
     *  ===========================================================================================
     */
    private void filterRulesBasedOnChosenZone(int operatingZoneValue)
    {
        // Either Canada zone lists the enabled federal rules for that zone; any other value, USA
        // or unknown, gets the US manual options.
        if (operatingZoneValue == OperatingZone.CANADA_SOUTH.getValue() || operatingZoneValue == OperatingZone.CANADA_NORTH.getValue())
        {
            mRulesIdNamePairs = getCanadaFederalRulesForManualOZChange(mHosRules, operatingZoneValue);
        }

        else
        {
            mRulesIdNamePairs = getUsaRulesOptionsForOperatingZoneChange(mHosRules);
        }
        Logger.get().d(LOG_TAG, "filterRulesBasedOnChosenZone(): " + operatingZoneValue);
    }

    /***
     * Determines the rule set for the given operating zone and driver in state.
     * 1) Determine the rule for the operating zone and driver.
     * 2) Check if it's a Canada rule.
     * THEN filter the rules for Canada
     * ELSE filter the rules for USA
     * @param operatingZoneValue operating zone value
     * @param isManual - True if the operating zone change is manual, false if the operating zone change is automatic
     */
    private void filterRulesBasedOnOperatingZone(final int operatingZoneValue, final boolean isManual)
    {
        // If the host default is absent, getHardCodedFallbackRule gives 5 for Canada south, 49 for
        // Canada north, and 24 for USA or any other value.
        int defaultRule = HOSApplication.getDefaultHOSRule(mDriverLog, OperatingZone.getZone(operatingZoneValue));
        final ModHOSRules rules = mConfig.getHosRules();
        if (rules.checkRule(defaultRule) == null)
        {
            Logger.get().i(LOG_TAG, "filterRulesBasedOnOperatingZone(): The default rule in host was not found or invalid");
            defaultRule = getHardCodedFallbackRule(operatingZoneValue, US_7_60_RULE_ID);
        }
        // ruleData only gates the Canada branch: when it is null, a Canadian zone goes to the US
        // lists below.
        final IHosRule ruleData = mHosRules.getRule(defaultRule);
        // The current rule of the driver or co-driver, chosen by mIsPrimaryDriver, decides the
        // manual Canada case.
        final IHosRule driverRule = mIsPrimaryDriver ? mHosApplication.getDriverHosRule() : mHosApplication.getCoDriverHosRule();

        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "filterRulesBasedOnOperatingZone(): default host rule for driver %1$s: [%2$d], isPrimaryDriver: %3$s, toOperatingZone: %4$s",
                null != mDriver ? mDriver.getId() : "null",
                defaultRule,
                mIsPrimaryDriver,
                OperatingZone.getZone(operatingZoneValue))
        );
        if ((operatingZoneValue == OperatingZone.CANADA_NORTH.getValue() || operatingZoneValue == OperatingZone.CANADA_SOUTH.getValue())
                && ruleData != null)
        {
            // The second else below pairs with if(isManual), not with the inner if, because the
            // inner if already has its own else. So a manual change with a state rule gets the
            // enabled federal rules for the zone, while a manual change without one and every
            // automatic change go through getCanadaRules.
            if(isManual)
                // Check the state rule from the driver and only if the driver/codriver has a state rule then
                // filter the federal rules from that state for the rule detail review
                if(driverRule!= null && driverRule.isStateRule())
                {
                        mRulesIdNamePairs = getCanadaFederalRulesForManualOZChange(rules, operatingZoneValue);
                }
                else
                {
                    mRulesIdNamePairs = getCanadaRules(rules, operatingZoneValue);
                }

            else
                mRulesIdNamePairs = getCanadaRules(rules, operatingZoneValue);
        }
        else
        {
            // Manual US changes get the full option list; automatic ones get a single historic or
            // default rule when one is found.
            if(isManual)
            {
                mRulesIdNamePairs = getUsaRulesOptionsForOperatingZoneChange(rules);
            }
            else
            {
                mRulesIdNamePairs = getUsaRulesOptionsForOperatingZoneAutoChange(rules);
            }
        }
    }

    /**
     * Starts with the default USA rule, or 24 when the host does not know it, then adds each
     * enabled rule that is a US federal rule. put replaces on equal keys, so a default that is
     * also enabled appears once. Example: default 25 with enabled 24 and 25 gives two entries,
     * ordered 24 then 25. If nothing qualifies, 24 is added when its data exists, so the result
     * can still be empty.
     */
    private SparseArray<String> getUsaRulesOptionsForOperatingZoneChange(final ModHOSRules rules)
    {
        final SparseArray<String> ruleNames = new SparseArray<>();
        int defaultRuleId = HOSApplication.getDefaultHOSRule(mDriverLog, OperatingZone.USA);

        // validate if the default rule is valid
        if (null == mConfig.getHosRules().checkRule(defaultRuleId))
        {
            Logger.get().w(LOG_TAG, "getUsaRulesOptionsForOperatingZoneChange(): The default rule in host was not found or is invalid");
            defaultRuleId = getHardCodedFallbackRule(OperatingZone.USA.getValue(), US_7_60_RULE_ID);
        }

        final IHosRule defaultRuleData = rules.getRule(defaultRuleId);
        if (null != defaultRuleData)
        {
            ruleNames.put(defaultRuleId, defaultRuleData.getRuleName());
        }



        final Integer[] enabledModuleRules = mHosModule.getEnabledRulesIntWithoutShortHaul();
        Logger.get().d(LOG_TAG, String.format(Locale.US, "getUsaRulesOptionsForOperatingZoneChange(): Number of enabled rules: [%d]", enabledModuleRules.length));
        for (int ruleId : enabledModuleRules)
        {
            IHosRule iHosRule = mHosRules.getRule(ruleId);
            if (iHosRule != null && iHosRule.isUsFederalRule())
            {
                ruleNames.put(ruleId, iHosRule.getRuleName());
            }
        }

        // If there is no valid rule to show in the list we will add the 7/60 2014 rule
        if (ruleNames.size() == 0)
        {
            Logger.get().w(LOG_TAG, "getUsaRulesOptionsForOperatingZoneChange(): No valid rule was found. Thus, adding 7/60 2014 rule");
            IHosRule ruleData = rules.getRule(US_7_60_RULE_ID);
            if (null != ruleData)
            {
                ruleNames.put(US_7_60_RULE_ID, ruleData.getRuleName());
            }
        }

        return ruleNames;
    }

    /**
     * Returns at most one rule: the module's historic USA rule if it has data, else the default
     * USA rule or its fallback 24, else the full manual list. -1 marks a missing rule. Example:
     * historic -1 and a default of 25 with data give just 25.
     */
    private SparseArray<String> getUsaRulesOptionsForOperatingZoneAutoChange(final ModHOSRules rules)
    {
        final SparseArray<String> ruleNames = new SparseArray<>(1);

        final int historicHOSRule = mHosModule.getHistoricRule(OperatingZone.USA.getValue());
        int defaultHOSRule = HOSApplication.getDefaultHOSRule(mDriverLog, OperatingZone.USA);

        IHosRule defaultRuleData = mConfig.getHosRules().checkRule(defaultHOSRule);
        if (null == defaultRuleData)
        {
            Logger.get().w(LOG_TAG, "getUsaRulesOptionsForOperatingZoneAutoChange(): The default rule in host was not found or invalid");
            defaultHOSRule = getHardCodedFallbackRule(OperatingZone.USA.getValue(), US_7_60_RULE_ID);
        }

        if (-1 != historicHOSRule)
        {
            final IHosRule ruleData = rules.getRule(historicHOSRule);
            if (null != ruleData)
            {
                ruleNames.put(historicHOSRule, ruleData.getRuleName());
                return ruleNames;
            }
        }

        if (-1 != defaultHOSRule)
        {
            final IHosRule ruleData = rules.getRule(defaultHOSRule);
            if (null != ruleData)
            {
                ruleNames.put(defaultHOSRule, ruleData.getRuleName());
                return ruleNames;
            }
        }

        //default to showing all the rules if theres no available auto-change rule found
        return getUsaRulesOptionsForOperatingZoneChange(rules);
    }

    /**
     * Unlike getCanadaRules, this does no cycle matching or federal mapping: an enabled rule
     * qualifies only by being federal north for CANADA_NORTH or federal south for CANADA_SOUTH.
     * When none is found, 5 is added for south and 49 for north; any other zone gives an empty
     * result.
     */
    private SparseArray<String> getCanadaFederalRulesForManualOZChange(final ModHOSRules rules, final int operatingZone)
    {
        //since this is used to do a manual OZ change. we do not need to filter the rules by cycle
        final SparseArray<String> ruleNames = new SparseArray<>();
        final Integer[] enabledModuleRules = mHosModule.getEnabledRulesIntWithoutShortHaul();
        for (int ruleId : enabledModuleRules)
        {
            IHosRule iHosRule = mHosRules.getRule(ruleId);
            if (iHosRule != null )
            {
                if (operatingZone == OperatingZone.CANADA_NORTH.getValue() && iHosRule.isCanadianFederalNorth())
                {
                    ruleNames.put(ruleId, iHosRule.getRuleName());
                }
                else if(operatingZone == OperatingZone.CANADA_SOUTH.getValue() && iHosRule.isCanadianFederalSouth())
                {
                    ruleNames.put(ruleId, iHosRule.getRuleName());
                }

            }
        }
        if (ruleNames.size() == 0)
        {
            if (operatingZone == OperatingZone.CANADA_SOUTH.getValue())
            {
                IHosRule ruleData = rules.getRule(CAN_SOUTH_7_70_RULE_ID);
                if (ruleData != null)
                {
                    ruleNames.put(CAN_SOUTH_7_70_RULE_ID, ruleData.getRuleName());
                }
            }

            if (operatingZone == OperatingZone.CANADA_NORTH.getValue())
            {
                IHosRule ruleData = rules.getRule(CAN_NORTH_7_80_RULE_ID);
                if (ruleData != null)
                {
                    ruleNames.put(CAN_NORTH_7_80_RULE_ID, ruleData.getRuleName());
                }
            }
        }

        return ruleNames;
    }

    public void resultOk(String comment, boolean isManual)
    {
        // Stored in the static field, so getDriverComment returns it afterwards.
        mComment = comment;
        mIsManual = isManual;
        // mOperatingZoneChangeRecord is null when init took the manual-rule path, in which case
        // the log shows "null". mRuleId stays 0 unless an item was clicked.
        Logger.get().e(LOG_TAG, "resultOk(): Process Operating Zone Change Confirmation: " + String.valueOf(mOperatingZoneChangeRecord));
        // The record goes with mRuleId, the comment, the manual flag and the driver side; the ELD
        // check starts only after this hand-off.
        HOSApplication.getInstance().processOperatingZoneChangeConfirmation(mOperatingZoneChangeRecord, mRuleId, mComment,
                mIsManual, mIsPrimaryDriver, true);

        checkIfShowEldPromptNotConnected();
    }

    /**
     * A new repository and use case are built on each call from the current log, active session
     * and linked OBC; this view model is the listener, so the outcome arrives in onShowPrompt or
     * onDoNotShowPrompt.
     */
    private void checkIfShowEldPromptNotConnected()
    {
        EldDisconnectedPromptCheckerRepository repository = new EldDisconnectedPromptCheckerRepository(VehicleApplication.getInstance(), mDriverLog, LoginApplication.getInstance().getActiveDriverSession(), VehicleApplication.getLinkedObc());
        mEldDisconnectedPromptCheckerAfterOperatingZoneChange = new EldDisconnectedPromptCheckerAfterOperatingZoneChangeUseCase(this, repository);
        mEldDisconnectedPromptCheckerAfterOperatingZoneChange.checkIfShowPromptEldNotConnectedAfterOperatingZoneChange();
    }

    /**
     * Only REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE is handled, and it sends the view to the
     * dashboard whatever resultCode is; data is not read.
     */
    public void result(int requestCode, int resultCode, Intent data)
    {
        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "result(): requestCode=%1$d, resultCode=%2$d",
                requestCode, resultCode));

        switch (requestCode)
        {
            case REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE:
            {
                addViewAction(new IViewAction<IRuleSetDetailConfirmationContract.View>()
                {
                    @Override
                    public void execute(IRuleSetDetailConfirmationContract.View view)
                    {
                        view.goToDashboard();
                    }
                });
            }
            break;

            default:
                break;
        }
    }

    /**
     * Listener callback that queues the disconnected ELD prompt on the view.
     */
    @Override
    public void onShowPrompt()
    {
        addViewAction(new IViewAction<IRuleSetDetailConfirmationContract.View>()
        {
            @Override
            public void execute(IRuleSetDetailConfirmationContract.View view)
            {
                view.showDisconnectedEldPrompt();
            }
        });
    }

    /**
     * Listener callback: when no prompt is needed, the screen goes straight to the dashboard.
     */
    @Override
    public void onDoNotShowPrompt()
    {
        addViewAction(new IViewAction<IRuleSetDetailConfirmationContract.View>()
        {
            @Override
            public void execute(IRuleSetDetailConfirmationContract.View view)
            {
                view.goToDashboard();
            }
        });
    }

    /**
     * Must be called before init, which fetches the log for this side; it also selects which
     * current rule filterRulesBasedOnOperatingZone reads and which side resultOk confirms.
     */
    public void setPrimaryDriver(boolean isPrimaryDriver)
    {
        this.mIsPrimaryDriver = isPrimaryDriver;
    }

    /*********************************************************************************************************************
     * RULES LIST RELATED OPERATIONS
     *********************************************************************************************************************/
    /**
     * Returns the rules for the selected Canada operating zone and use case
     * @param rules the HOS rules
     * @param operatingZone the target operating zone value
     * @return the rule ids mapped to their names
     */
    private SparseArray<String> getCanadaRules(final ModHOSRules rules, final int operatingZone)
    {
        // With a valid zone, the cycle flag picks the filter, and an empty result gets the zone
        // default or fallback; an invalid zone skips the filters and takes the Canada south
        // default or fallback.
        final SparseArray<String> ruleNames = new SparseArray<>(1);
        // Validate Operating Zone
        if (OperatingZone.isOperatingZoneValid(operatingZone))
        {
            if(mIsCycleChangeAvailable)
            {
                addCanadaRulesOutsideCycle(rules, operatingZone, ruleNames);
            }
            else
            {
                addCanadaRulesInsideCycle(rules, operatingZone, ruleNames);
            }

            //if we have not found a valid rule within our enabled rules, add the default rule for the new operating zone
            //if the default rule is not found, add a hard-coded backup rule
            if (ruleNames.size() == 0)
            {
                addDefaultOrFallbackCanadaRule(rules, operatingZone, ruleNames);
            }
        }
        else
        {
            //default to canada south rules if the operating zone is not valid
            Logger.get().w(LOG_TAG, "getCanadaRules(): The operating zone was not valid");
            addDefaultOrFallbackCanadaRule(rules, OperatingZone.CANADA_SOUTH.getValue(), ruleNames);
        }

        return ruleNames;
    }

    /**
     * Each enabled id is a string and must parse as an int, or parseInt throws. Canada south
     * accepts federal south rules and exemptions; Canada north accepts only federal north rules.
     * Ids with no valid rule are logged and skipped, and keys come from the rule data itself.
     */
    private void addCanadaRulesOutsideCycle(final ModHOSRules rules, final int operatingZone, final SparseArray<String> ruleNames)
    {
        //Do not filter by rule cycle here, a cycle change is available
        final String[] enabledModuleRules = mHosModule.getEnabledRules();
        for( String id : enabledModuleRules)
        {
            final IHosRule ruleData = rules.checkRule(Integer.parseInt(id));
            if (null != ruleData)
            {
                if (operatingZone == OperatingZone.CANADA_SOUTH.getValue() && (ruleData.isCanadianFederalSouth() || ruleData.isCanadianExemption()))
                {
                    //Canadian South map to southern rules, or exemptions
                    ruleNames.put(ruleData.getRuleId(), ruleData.getRuleName());
                }
                else if (operatingZone == OperatingZone.CANADA_NORTH.getValue() && ruleData.isCanadianFederalNorth())
                {
                    ruleNames.put(ruleData.getRuleId(), ruleData.getRuleName());
                }
            }
            else
            {
                Logger.get().w(LOG_TAG, "addCanadaRulesOutsideCycle(): The enabled rule was not valid");
            }
        }
    }

    /**
     * Finds the rule whose cycle the driver is on, then offers only enabled rules in that same
     * cycle. The cycle rule is the first id other than -1 among: the log's last Canada federal
     * rule, the zone's historic rule if it is Canadian, the module default, and the hard-coded
     * fallback. Example: no last federal rule (-1) and a Canadian historic 47 give 47. If the
     * chosen id has no valid data, nothing is added here.
     */
    private void addCanadaRulesInsideCycle(final ModHOSRules rules, final int operatingZone, final SparseArray<String> ruleNames)
    {
        final String[] enabledModuleRules = mHosModule.getEnabledRules();
        int ruleId = mDriverLog.getLastCanadaFederalRuleId();
        //check if the historic rule and the module rule are valid canada rules
        final int historicRuleId = mHosModule.getHistoricRule(operatingZone);
        IHosRule ruleData = mHosRules.checkRule(historicRuleId);
        final int historicRule = (ruleData != null && ruleData.isCanadianRule()) ? historicRuleId : -1;
        final int moduleRule = mHosModule.getDefaultHOSRule(OperatingZone.getZone(operatingZone));
        final int fallbackRule = getHardCodedFallbackRule(operatingZone, CAN_SOUTH_7_70_RULE_ID);
        // The nested ternaries read left to right, and the first candidate that is not -1 wins.
        ruleId = ruleId != -1? ruleId : historicRule != -1 ? historicRule : moduleRule != -1 ? moduleRule : fallbackRule ;
        final IHosRule cycleRuleData = rules.checkRule(ruleId);

        if(cycleRuleData != null)
        {
            for (String id : enabledModuleRules)
            {
                final int enabledRuleId = Integer.parseInt(id);
                final IHosRule enabledRuleData = mHosRules.checkRule(enabledRuleId);
                if (enabledRuleData != null)
                {

                    // && binds tighter than ||, so a rule matches when both it and the cycle rule
                    // are cycle one rules, or both are cycle two rules.
                    if (cycleRuleData.isCanadianCycleOneRule() && enabledRuleData.isCanadianCycleOneRule() ||
                            cycleRuleData.isCanadianCycleTwoRule() && enabledRuleData.isCanadianCycleTwoRule())
                    {

                        // if the rule is a federal rule, map it to the correct rule
                        if(enabledRuleData.isCanadianFederalRule())
                        {
                            //Take the enabled rule and map the possibly southern rule to northern, or vice/versa
                            final int mappedFederalRule = mHosApplication.getCanadaFederalRuleEquivalent(mHosRules.checkRule(enabledRuleId), operatingZone);
                            // Federal rules are swapped for their equivalent in the target zone,
                            // so two enabled rules that map to the same id yield one entry, and a
                            // mapping without valid data adds nothing.
                            final IHosRule mappedFederalRuleData = mHosRules.checkRule(mappedFederalRule);
                            if(mappedFederalRuleData != null)
                            {
                                ruleNames.put(mappedFederalRule, mappedFederalRuleData.getRuleName());
                            }
                        }
                        //if not, its a non-federal rule
                        else if(enabledRuleData.isCanadianExemption() )
                        {
                            //exemptions are only offered in Canada South
                            if(operatingZone == OperatingZone.CANADA_SOUTH.getValue())
                            {
                                // Exemptions keep their own id and are offered only in Canada
                                // south; in Canada north they are dropped.
                                ruleNames.put(enabledRuleId,  enabledRuleData.getRuleName());
                            }
                        }

                    }
                }
            }
            //if we have not found a valid rule within our enabled rules, add the default rule for the new operating zone
            //if the default rule is not found, add a hard-coded backup rule
            if(ruleNames.size() == 0)
            {
                //if the current rule is a federal rule. Add the southern/northern equivalent
                if(cycleRuleData.isCanadianFederalRule())
                {
                    // With no enabled match, a federal cycle rule is offered as its zone
                    // equivalent, or as the default or fallback when that equivalent is invalid.
                    final int mappedFederalRule = mHosApplication.getCanadaFederalRuleEquivalent(mHosRules.checkRule(ruleId), operatingZone);
                    final IHosRule mappedFederalRuleData = mHosRules.checkRule(mappedFederalRule);
                    if(mappedFederalRuleData != null)
                    {
                        ruleNames.put(mappedFederalRule, mappedFederalRuleData.getRuleName());
                    }
                    else
                    {
                        addDefaultOrFallbackCanadaRule(rules, operatingZone, ruleNames);
                    }
                }

                //for an exemption, add the default or fallback rule along with the exemption itself
                else if(cycleRuleData.isCanadianExemption())
                {
                    // An exemption cycle rule is offered alongside the default or fallback. A
                    // cycle rule that is neither federal nor an exemption leaves the list empty
                    // for getCanadaRules to fill.
                    addDefaultOrFallbackCanadaRule(rules, operatingZone, ruleNames);
                    ruleNames.put(ruleId,  cycleRuleData.getRuleName());
                }
            }
        }
    }


    /**
     * The module default for the zone is mapped to its federal equivalent there. If that gives no
     * valid rule, the hard-coded id is used instead: 5 for south, 49 for north, and 5 for any
     * other zone. Nothing is added if even the fallback has no data.
     */
    private void addDefaultOrFallbackCanadaRule(final ModHOSRules rules, final int operatingZone, final SparseArray<String> ruleNames)
    {
        final int defaultRule = mHosModule.getDefaultHOSRule(OperatingZone.getZone(operatingZone));
        final int fallbackRule = getHardCodedFallbackRule(operatingZone, CAN_SOUTH_7_70_RULE_ID);
        final int mappedDefaultRule =  mHosApplication.getCanadaFederalRuleEquivalent(rules.checkRule(defaultRule), operatingZone);
        final IHosRule mappedRuleData = mHosRules.checkRule(mappedDefaultRule);
        if (mappedRuleData != null)
        {
            ruleNames.put(mappedDefaultRule, mappedRuleData.getRuleName());
        }
        else
        {
            final IHosRule fallbackRuleData = mHosRules.checkRule(fallbackRule);
            if(fallbackRuleData != null)
            {
                ruleNames.put(fallbackRule, fallbackRuleData.getRuleName());
            }
        }
    }

    //this is just a backup in case the default rule and current rules can't be found
    private int getHardCodedFallbackRule(int operatingZone, int invalidOZFallbackRule)
    {
        // Known zones always get their fixed id and ignore the second argument; only an
        // unrecognised value returns it, so each caller picks 24 or 5 for that case. Example:
        // CANADA_NORTH gives 49 whatever is passed.
        if (operatingZone == OperatingZone.CANADA_SOUTH.getValue())
        {
            return CAN_SOUTH_7_70_RULE_ID;
        }
        else if(operatingZone == OperatingZone.CANADA_NORTH.getValue())
        {
            return CAN_NORTH_7_80_RULE_ID;
        }
        else if(operatingZone == OperatingZone.USA.getValue())
        {
            return US_7_60_RULE_ID;
        }
        else
        {
            Logger.get().e(LOG_TAG, "getHardCodedDefaultRule(): The Operating Zone was not valid.");
            return invalidOZFallbackRule;
        }
    }

    /**
     * Creates the timer but does not start it; the first onItemClick does. With Integer.MAX_VALUE
     * ms (about 24.8 days) as its length and a 60,000 ms interval, it ticks once a minute and
     * recomputes for whatever mRuleId holds at that tick.
     */
    public void initClockTableValuesCalculation() {

        // Timer for calculation of rule values preview
        mRefreshTimer = new CountDownTimer(Integer.MAX_VALUE, TimeUnit.SECONDS.toMillis(60))
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                calculateClockTableValues(mRuleId);
            }

            @Override
            public void onFinish() {}
        };
    }

    /**
     * Static access to the last comment stored by resultOk, or to the empty string set by the most
     * recent constructor.
     */
    public static String getDriverComment()
    {
        return mComment;
    }
}
