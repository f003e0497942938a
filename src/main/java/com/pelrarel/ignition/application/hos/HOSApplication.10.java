package com.pelrarel.ignition.application.hos;
import android.content.Intent;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.util.OperatingZoneUtils;
import com.pelrarel.ignition.application.hos.view.viewmodel.RuleSetDetailConfirmationViewModel;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("PMD.TooManyMethods")
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
    // region Constants
    private static final String LOG_TAG;
    // endregion Constants

    private ChangeDutyStatusStateMachine mChangeDutyStatusStateMachine;        // state machine for change duty status process

    private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
    private final Config mConfig = Config.getInstance();

    public void setChangeDutyStatusWorkflowResultData(final Intent data)
    {
        // Result data arriving while no change-duty-status flow is active is dropped.
        if (mChangeDutyStatusStateMachine != null)
        {
            mChangeDutyStatusStateMachine.setWorkflowResultIntent(data);
        }
    }

    /**
     * Processes AVL data. This method processes the AVL data and detects rule changes based on
     * the applicable IFTA jurisdiction or country.
     */
    private void processAvlForHosRuleChange(AvlData iftaAvlData, boolean isDspRuleChange)
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if (driverLog == null)
        {
            return;
        }

        // AVL without valid GPS is ignored entirely, so no rule detection of any kind runs.
        if (iftaAvlData != null && iftaAvlData.hasValidGps(true))
        {
            IHosRule rule = mConfig.getHosRules().getRule(driverLog.getLastHosRuleId());

            if (rule != null)
            {
                // ignore all rule change detection logic if the rule is distance based with a radius
                if (rule.isDistanceRestricted() && rule.getMaximumRadiusDistance() > 0)
                {
                    return;
                }

                if (rule.isStateRule() || rule.isUsStateDistance())
                {
                    detectStateRuleChange(driverLog, mDriverLogManager.getCoDriverLog(), rule, iftaAvlData, isDspRuleChange);
                }
                else if (rule.isCanadianFederalRule())
                {
                    detectCanadianFederalRuleChange(driverLog, rule, iftaAvlData, isDspRuleChange);
                }
                else
                {
                    detectRuleChangeWhenCrossingCountry(iftaAvlData, isDspRuleChange);
                }
            }
            else
            {
                // An unknown last rule id is treated like a non-state, non-Canadian-federal rule
                // and goes to border-crossing detection.
                detectRuleChangeWhenCrossingCountry(iftaAvlData, isDspRuleChange);
            }
        }
    }

    /**
     * Detect and handle indirect rule change for a state rule. Result is a change to an equivalent federal HOS rule
     */
    private void detectStateRuleChange(IDriverLog log, IDriverLog coDriverLog, IHosRule previousRule, AvlData avlData, boolean isDspRuleChange)
    {
        if (log != null && previousRule != null && avlData != null)
        {
            int ruleState = previousRule.getRuleJurisdiction();
            int currentState = avlData.getStateCode();
            DTDateTime eventTime = avlData.getDateTime();

            // Only a valid jurisdiction that differs from the rule's jurisdiction counts as
            // leaving the state.
            if (avlData.hasValidJurisdiction() && currentState != ruleState)
            {
                int previousState = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;

                IHosRule lastLoggedRule = mConfig.getHosRules().getRule(log.getLastHosRuleId());

                // Check if need to do nothing : If the last logged rule was a state/province rule, we must know which state/province it was for
                if (lastLoggedRule != null)
                {
                    int lastLoggedState = lastLoggedRule.getRuleJurisdiction();
                    // Only a last logged rule whose jurisdiction is not 255 supplies
                    // previousState. Otherwise previousState stays invalid, and it is used only in
                    // the log message below.
                    if (lastLoggedState != 255)
                    {
                        // A state rule whose country differs from the country of the current
                        // position is handled as a border crossing instead of a state-to-federal
                        // change.
                        if (!AutoFieldData.getCountryNameByStateCode(lastLoggedState).equals(AutoFieldData.getCountryNameByStateCode(currentState)))
                        {
                            // If the map country and the rule country do not match, handle it as a border crossing.
                            detectRuleChangeWhenCrossingCountry(avlData, isDspRuleChange);
                            return;
                        }
                        else
                        {
                            previousState = lastLoggedState;
                        }
                    }
                }

                Logger.get().d(LOG_TAG, String.format(Locale.US, "detectStateRuleChange(): previousState=%1$d, currentState=%2$d, ruleState=%3$d", previousState, currentState, ruleState));

                // Nothing happens unless the driver has at least one federal rule enabled.
                if (mConfig.getHosModule(log.getDriverId()).getEnabledFederalRulesInt().length > 0) // if there is a federal rule available...
                {
                    // find a federal rule that is equivalent
                    int newRuleId = getEquivalentFederalRuleId(log.getDriverId(), previousRule);

                    // When no equivalent federal rule exists, the driver stays on the state rule
                    // and no counters are recalculated.
                    if (newRuleId != -1)
                    {
                        Logger.get().i(LOG_TAG, String.format(Locale.US, "detectStateRuleChange(): changing from rule %1$d to rule %2$d", previousRule.getRuleId(), newRuleId));

                        // A null event time skips the log entry, but counters are still
                        // recalculated below.
                        if (eventTime != null)
                        {
                            mDriverLogUtils.createRuleChangeDriverLogEntry(log, eventTime, newRuleId, previousRule.getRuleId());
                        }

                        // Handle the CoDriver Log
                        if (coDriverLog != null)
                        {
                            // The CoDriver driver id is used
                            String coDriverId = coDriverLog.getDriverId();

                            // Get equivalent rule for the CoDriver
                            int newCoDriverRuleId = getEquivalentFederalRuleId(coDriverId, previousRule);

                            // Get last hos rule for codriver
                            int coDriverLasHosRuleId = coDriverLog.getLastHosRuleId();

                            // Detect if duty status update is needed
                            if (coDriverLasHosRuleId != newCoDriverRuleId && eventTime != null)
                            {
                                mDriverLogUtils.createRuleChangeDriverLogEntry(coDriverLog, eventTime, newCoDriverRuleId, coDriverLasHosRuleId);
                            }
                        }

                        // Now that the rule has been changed, recalculate all counters
                        HOSProcessor.getInstance().recalculateHosAsap();
                    }
                }
            }
        }
    }

    /**
     * Returns the equivalent rule Id.
     * The first match is returned. If no match is found, -1 is returned.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private int getEquivalentFederalRuleId(String driverId, IHosRule previousRule)
    {
        // -1 means no equivalent was found. It is also returned when the enabled rule list is
        // null.
        int newRuleId = -1;
        List<IHosRule> rules = mConfig.getHosRules().getEnabledRules(driverId);

        if (rules != null)
        {
            for (IHosRule rule : rules)
            {
                if (rule.isUsFederalRule() || rule.isUsFederalDistance())
                {
                    // The match requires the same maximum radius, plus either the same long
                    // on-duty time frame or the same maximum total long on-duty seconds.
                    // Enabled-rule order decides which of several matches wins.
                    if ((rule.getLongOnDutyTimeFrameSeconds() == previousRule.getLongOnDutyTimeFrameSeconds()
                            || rule.getMaxTotalLongOnDutySeconds() == previousRule.getMaxTotalLongOnDutySeconds())
                            && rule.getMaximumRadiusDistance() == previousRule.getMaximumRadiusDistance())
                    {
                        newRuleId = rule.getRuleId();
                        break;
                    }
                }
            }
        }
        return newRuleId;
    }

    /**
     * Detect rule changes when operating within Canada due to north/south rule differences.
     * Specifically, different federal cycles when north or south of 60th parallel.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private void detectCanadianFederalRuleChange(IDriverLog log, IHosRule previousRule, AvlData avlData, boolean isDspRuleChange)
    {
        // DSP-driven updates never trigger the north/south switch. A DSP flag therefore skips this
        // whole method, including its border-crossing fallbacks.
        if (log != null && previousRule != null && avlData != null && !isDspRuleChange && avlData.hasValidGps(true))
        {
            int currentState = avlData.getStateCode();
            boolean isCurrentStateCanada = false;

            // State code 255 is never treated as Canada.
            if (currentState != 255 &&
                    AutoFieldData.isStateCodeForCountry(currentState, "Canada"))
            {
                isCurrentStateCanada = true;
            }

            boolean ruleChanged = false;

            DTDateTime eventTime = avlData.getDateTime();
            String driverId = log.getDriverId();
            LoginApplication loginApplication = LoginApplication.getInstance();
            Driver driver = loginApplication.getDriverById(driverId);

            // An unknown driver ends processing before any co-driver handling.
            if (driver == null)
            {
                return;
            }
            IHosRule lastLoggedRule = mConfig.getHosRules().getRule(log.getLastHosRuleId());

            // used when the rule could not be found in the driver log
            if (lastLoggedRule != null)
            {
                boolean isLastLoggedRuleCanada = lastLoggedRule.isCanadianRule();
                boolean isEldExempt = driver.isEldExempt();

                if (isCurrentStateCanada)
                {
                    if (isLastLoggedRuleCanada)
                    {
                        // Check for Canadian Federal "North" rules
                        if (AutoFieldData.isStateCodeNorthOf60(currentState))
                        {
                            IHosRule northOf60Rule = getNorthOf60Rule(driverId, previousRule.getRuleId());
                            // The driver is switched only from a South rule to the North
                            // equivalent. A rule already North, or no equivalent, leaves the
                            // driver as is.
                            if (previousRule.isCanadianFederalSouth() && northOf60Rule != null)
                            {
                                if (!isEldExempt && eventTime != null) // If we are switching rules, as long as we are compliant (non ELD exempt) we will create a rule change
                                {
                                    mDriverLogUtils.createRuleChangeDriverLogEntry(log, eventTime, northOf60Rule.getRuleId(), previousRule.getRuleId());
                                    ruleChanged = true;
                                    Logger.get().i(LOG_TAG, String.format(Locale.US, "detectCanadianFederalRuleChange(): Driver is non ELD exempt, do rule change %1$d (%2$s) -> %3$d (%4$s) for driver %5$s",
                                            previousRule.getRuleId(), previousRule.getRuleAbbreviation(), northOf60Rule.getRuleId(), northOf60Rule.getRuleAbbreviation(), log.getDriverId()));
                                }
                            }

                            // Handle the CoDriver Log
                            IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
                            if (coDriverLog != null)
                            {
                                IHosRule coDriverLastLoggedRule = mConfig.getHosRules().getRule(coDriverLog.getLastHosRuleId());
                                Driver driverCoDriver = loginApplication.getDriverById(coDriverLog.getDriverId());

                                if (driverCoDriver != null)
                                {
                                    boolean isCoDriverEldExempt = driverCoDriver.isEldExempt();
                                    // The co-driver is judged by their own last logged rule, not
                                    // by the driver's previous rule, but receives the rule found
                                    // for the driver.
                                    if (coDriverLastLoggedRule != null && coDriverLastLoggedRule.isCanadianFederalSouth() && northOf60Rule != null)
                                    {
                                        if (!isCoDriverEldExempt && eventTime != null) // If we are switching rules, as long as we are compliant (non ELD exempt) we will create a rule change
                                        {
                                            mDriverLogUtils.createRuleChangeDriverLogEntry(coDriverLog, eventTime, northOf60Rule.getRuleId(), coDriverLastLoggedRule.getRuleId());
                                            ruleChanged = true;
                                            Logger.get().i(LOG_TAG, String.format(Locale.US, "detectCanadianFederalRuleChange(): Co-driver is non ELD exempt, do rule change %1$d (%2$s) -> %3$d (%4$s) for co-driver %5$s",
                                                    coDriverLastLoggedRule.getRuleId(), coDriverLastLoggedRule.getRuleAbbreviation(), northOf60Rule.getRuleId(), northOf60Rule.getRuleAbbreviation(), coDriverLog.getDriverId()));
                                        }
                                    }
                                }
                            }

                            // Counters are recalculated once, after both logs are updated, and
                            // only if at least one entry was created.
                            if (ruleChanged)
                            {
                                HOSProcessor.getInstance().recalculateHosAsap();
                            }
                        }
                        // Check for Canadian Federal "South" rules
                        else if (AutoFieldData.isStateCodeSouthOf60(currentState))
                        {
                            IHosRule southOf60Rule = getSouthOf60Rule(driverId, previousRule.getRuleId());
                            // This is the mirror of the north case: only a North rule is switched
                            // to its South equivalent.
                            if (previousRule.isCanadianFederalNorth() && southOf60Rule != null)
                            {
                                if (!isEldExempt && eventTime != null) // If we are switching rules, as long as we are compliant (non ELD exempt) we will create a rule change
                                {
                                    mDriverLogUtils.createRuleChangeDriverLogEntry(log, eventTime, southOf60Rule.getRuleId(), previousRule.getRuleId());
                                    ruleChanged = true;
                                    Logger.get().i(LOG_TAG, String.format(Locale.US, "detectCanadianFederalRuleChange(): Driver is non ELD exempt, do rule change %1$d (%2$s) -> %3$d (%4$s) for driver %5$s",
                                            previousRule.getRuleId(), previousRule.getRuleAbbreviation(), southOf60Rule.getRuleId(), southOf60Rule.getRuleAbbreviation(), log.getDriverId()));
                                }
                            }

                            // Handle the CoDriver Log
                            IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
                            if (coDriverLog != null)
                            {
                                IHosRule coDriverLastLoggedRule = mConfig.getHosRules().getRule(coDriverLog.getLastHosRuleId());
                                Driver coDriver = loginApplication.getDriverById(coDriverLog.getDriverId());
                                if (coDriver != null)
                                {
                                    boolean isCoDriverEldExempt = coDriver.isEldExempt();
                                    // The co-driver is switched only if their own last rule is a
                                    // North rule.
                                    if (coDriverLastLoggedRule != null && coDriverLastLoggedRule.isCanadianFederalNorth() && southOf60Rule != null)
                                    {
                                        if (!isCoDriverEldExempt && eventTime != null) // If we are switching rules, as long as we are compliant (non ELD exempt) we will create a rule change
                                        {
                                            mDriverLogUtils.createRuleChangeDriverLogEntry(coDriverLog, eventTime, southOf60Rule.getRuleId(), coDriverLastLoggedRule.getRuleId());
                                            ruleChanged = true;
                                            Logger.get().i(LOG_TAG, String.format(Locale.US, "detectCanadianFederalRuleChange(): Co-Driver is non ELD exempt, do rule change %1$d (%2$s) -> %3$d (%4$s) for co-driver %5$s",
                                                    coDriverLastLoggedRule.getRuleId(), coDriverLastLoggedRule.getRuleAbbreviation(), southOf60Rule.getRuleId(), southOf60Rule.getRuleAbbreviation(), coDriverLog.getDriverId()));
                                        }
                                    }
                                }
                            }

                            if (ruleChanged)
                            {
                                HOSProcessor.getInstance().recalculateHosAsap();
                            }
                        }
                    }
                    else // !isLastLoggedRuleCanada && isCurrentStateCanada
                    {
                        // Entering Canada under a non-Canadian rule is treated as a border
                        // crossing. The DSP flag is already known to be false here.
                        detectRuleChangeWhenCrossingCountry(avlData, false);    // Will do all the logic to detect the correct Canadian rule
                    }
                }
                else // Current state is US
                {
                    detectRuleChangeWhenCrossingCountry(avlData, false);        // Will do all the logic to detect the correct US rule
                }
            }
            else
            {
                detectRuleChangeWhenCrossingCountry(avlData, false);    // Will do all the logic to detect the correct rule
            }
        }
    }

    // Used for Canadian Federal rules
    // Get the equivalent Canadian Federal North rule by a given Canadian Federal South rule
    private IHosRule getNorthOf60Rule(String driverId, int cycleChangeRuleId)
    {
        IHosRule northOf60Rule = null;
        Integer[] enabledRules = mConfig.getHosModule(driverId).getEnabledRulesIntWithoutShortHaul();

        // Known south-to-north pairs are 5 to 49 and 6 to 50. Any other id, or a pair missing from
        // config, falls through to the scan of enabled rules below.
        switch (cycleChangeRuleId)
        {
            case 5:
            {
                northOf60Rule = mConfig.getHosRules().getRule(49);
                break;
            }
            case 6:
            {
                northOf60Rule = mConfig.getHosRules().getRule(50);
                break;
            }
            default:
            {
                break;
            }
        }

        if (northOf60Rule == null) // If we didn't find a Canadian Federal Rule, try again looking for a rule of Federal North rule type
        {
            // The first enabled Canadian Federal North rule, excluding short-haul rules, wins. The
            // result is null if none is enabled.
            for (int ruleId : enabledRules)
            {
                IHosRule rule = mConfig.getHosRules().getRule(ruleId);
                if (rule != null)
                {
                    if (rule.isCanadianFederalNorth())
                    {
                        northOf60Rule = rule;
                        break;
                    }
                }
            }
        }

        return northOf60Rule;
    }

    // Used for Canadian Federal rules
    // Get the equivalent rule of a Canadian Federal South rule by a given Canadian Federal North rule
    private IHosRule getSouthOf60Rule(String driverId, int cycleChangeRuleId)
    {
        IHosRule southOf60Rule = null;
        Integer[] enabledRules = mConfig.getHosModule(driverId).getEnabledRulesIntWithoutShortHaul();

        // This is the inverse of the pairs in getNorthOf60Rule: 49 maps to 5 and 50 maps to 6.
        // Other ids fall through to the scan below.
        switch (cycleChangeRuleId)
        {
            case 49:
            {
                southOf60Rule = mConfig.getHosRules().getRule(5);
                break;
            }
            case 50:
            {
                southOf60Rule = mConfig.getHosRules().getRule(6);
                break;
            }
        }

        if (southOf60Rule == null) // If we didn't find a Canadian Federal Rule, try again looking for a rule of Federal South rule type
        {
            // The first enabled Canadian Federal South rule, excluding short-haul rules, wins. The
            // result is null if none is enabled.
            for (int ruleId : enabledRules)
            {
                IHosRule rule = mConfig.getHosRules().getRule(ruleId);
                if (rule != null)
                {
                    if (rule.isCanadianFederalSouth())
                    {
                        southOf60Rule = rule;
                        break;
                    }
                }
            }
        }
        return southOf60Rule;
    }

    /**
     * Detects a rule change when crossing the US/Canadian border and applies it to the driver and,
     * when co-logged in, to the co-driver, as long as they are not ELD exempt.
     * @param avlData The avl data to use to check for a rule change.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private void detectRuleChangeWhenCrossingCountry(AvlData avlData, boolean isDspRuleChange)
    {
        // DSP-driven rule changes are excluded here as well, so callers passing true get no border
        // handling at all.
        if (avlData != null && avlData.hasValidGps(true) && !isDspRuleChange)
        {
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

            if (driverLog == null)
            {
                return;
            }

            String instanceName = "";
            IHosRule lastLoggedRule = mConfig.getHosRules().getRule(driverLog.getLastHosRuleId());

            if (lastLoggedRule != null)
            {
                // With no last logged rule, instanceName stays empty. It then differs from the map
                // country name, so the crossing path is taken.
                instanceName = lastLoggedRule.isCanadianRule() ? "Canada" : "USA";
            }

            int currentState = avlData.getStateCode();
            DTDateTime eventTime = avlData.getDateTime();

            String mapCountryName = AutoFieldData.getCountryNameByStateCode(currentState);
            // A rule change is made only when the map country differs from the country of the last
            // logged rule. Driving within the same country does nothing here.
            if (!instanceName.equals(mapCountryName))
            {
                OperatingZone currentInstance = OperatingZoneUtils.getOperatingZoneFromStateCode(currentState);
                String driverId = driverLog.getDriverId();
                LoginApplication loginApplication = LoginApplication.getInstance();
                Driver driver = loginApplication.getDriverById(driverId);

                if (driver != null && !driver.isEldExempt()) // If we are crossing border, as long as we are compliant (non ELD exempt) we will do a rule change
                {
                    Logger.get().d(LOG_TAG, "detectRuleChangeWhenCrossingCountry(): Driver is non ELD exempt, so rule change will be applied.");
                    doRuleChangeWhenCrossingCountry(driverLog, eventTime, currentInstance);
                }

                if (coDriverLog != null)
                {
                    Driver coDriver = loginApplication.getDriverById(coDriverLog.getDriverId());
                    if (coDriver != null)
                    {
                        boolean isCoDriverEldExempt = coDriver.isEldExempt();
                        // The co-driver is switched only while co-login is active and the
                        // co-driver is not ELD exempt. The primary driver's exemption has no
                        // effect on this.
                        if (LoginApplication.getInstance().isCoLogin() && !isCoDriverEldExempt) // If we are crossing border, as long as we are compliant (non ELD exempt) we will do a rule change
                        {
                            Logger.get().d(LOG_TAG, "detectRuleChangeWhenCrossingCountry(): Co-Driver is non ELD exempt, so rule change will be applied.");
                            doRuleChangeWhenCrossingCountry(coDriverLog, eventTime, currentInstance);
                        }
                    }
                }
            }
        }
    }

    /**
     * Perform rule change when crossing the border .
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private void doRuleChangeWhenCrossingCountry(IDriverLog log, DTDateTime eventTime, OperatingZone currentInstance)
    {
        int ruleId = log.getLastHosRuleId();
        // ruleId stays the previous rule for the whole method and is passed to processRuleChange
        // as the old rule. newRuleId is overwritten on each loop pass.
        boolean isLastLoggedRuleCanada = getInstance().isCanadaRule(ruleId);

        int newRuleId = ruleId;
        OperatingZone lastZone = log.getLastOperatingZoneByTime(DTDateTime.now());

        String driverId = log.getDriverId();
        Integer[] rules = mConfig.getHosModule(driverId).getEnabledRulesIntWithoutShortHaul();

        // At least two rules are required: one Canadian and one US. With fewer, no border rule
        // change is made and only an error is logged.
        if (rules.length >= 2)
        {
            if (currentInstance == OperatingZone.USA && isLastLoggedRuleCanada)
            {
                // Reads the rule in force now rather than the last logged one, so a rule change
                // already recorded for the current date is picked up before the date-change
                // recalculation runs.
                newRuleId = log.getLastHosRuleIdByTime(DTDateTime.now());   // Check for date change before date change recalculation!
                IHosRule newHosRules = mConfig.getHosRules().getRule(newRuleId);

                // Falls back to scanning the enabled rules when the rule in force now is missing,
                // Canadian or a state rule. Only a non-state US rule is acceptable after entering
                // the USA.
                if (newHosRules == null || newHosRules.isCanadianRule() || newHosRules.isStateRule())
                {
                    for (int i = 0; i < rules.length; i++)
                    {
                        newRuleId = rules[i];
                        IHosRule rule = mConfig.getHosRules().getRule(newRuleId);
                        if (rule != null)
                        {
                            if (!rule.isCanadianRule() && !rule.isStateRule())
                            {
                                // With no event time, the loop moves on to the next candidate
                                // without creating an entry. As a result, no rule change happens
                                // at all.
                                if (eventTime != null)
                                {
                                    processRuleChange(lastZone, currentInstance, log, eventTime, ruleId, newRuleId, false);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            Logger.get().e(LOG_TAG, String.format(Locale.US, "doRuleChangeWhenCrossingCountry(): from CAN to US: rule ID %1$d is not in the enabled rules list", newRuleId));
                        }
                    }
                }
                else  // The new rule ID found is a US rule.
                {
                    if (eventTime != null)
                    {
                        processRuleChange(lastZone, currentInstance, log, eventTime, ruleId, newRuleId, false);
                    }
                }
            }
            else
            {
                for (int i = 0; i < rules.length; i++)
                {
                    newRuleId = rules[i];
                    IHosRule rule = mConfig.getHosRules().getRule(newRuleId);
                    if (rule != null)
                    {
                        // This loop only acts when entering Canada from a non-Canadian rule. A
                        // rule that is already Canadian, or any other zone, leaves it without a
                        // change.
                        if (currentInstance == OperatingZone.CANADA_NORTH && !isLastLoggedRuleCanada)
                        {
                            if (rule.isCanadianFederalNorth())
                            {
                                if (eventTime != null)
                                {
                                    processRuleChange(lastZone, currentInstance, log, eventTime, ruleId, newRuleId, false);
                                    break;
                                }
                            }
                        }
                        else if (currentInstance == OperatingZone.CANADA_SOUTH && !isLastLoggedRuleCanada)
                        {
                            if (rule.isCanadianFederalSouth())
                            {
                                if (eventTime != null)
                                {
                                    processRuleChange(lastZone, currentInstance, log, eventTime, ruleId, newRuleId, false);
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        Logger.get().e(LOG_TAG, String.format(Locale.US, "doRuleChangeWhenCrossingCountry(): from US to CAN: rule ID %1$d is not in the enabled rules list", newRuleId));
                    }
                }
            }
        }
        else
        {
            Logger.get().e(LOG_TAG, "doRuleChangeWhenCrossingCountry(): error - need at least 2 rules: one CAN and one US");    // shouldn't happen
        }
    }

    public void processRuleChange(OperatingZone lastZone, OperatingZone currentInstance, IDriverLog log, DTDateTime eventTime, int ruleId, int newRuleId, boolean bSuppress)
    {
        changeRule(newRuleId, log, eventTime);

        // US / Canada rule change confirmation
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        String driverId = log.getDriverId();
        LoginApplication loginApplication = LoginApplication.getInstance();
        Driver driver = loginApplication.getDriverById(driverId);
        IHosRule newRule = mConfig.getHosRules().checkRule(newRuleId);

        // With no last zone given, it is read from the log now. This is done after changeRule()
        // has already run for the new rule.
        if (lastZone == null)
        {
            lastZone = log.getLastOperatingZoneByTime(DTDateTime.now());
        }

        // When no zone is given, it is derived from the new rule. Rule ids 5 and 6 map to
        // CANADA_SOUTH, any other Canadian rule maps to CANADA_NORTH, and everything else maps to
        // USA.
        if (currentInstance == null)
        {
            // No zone given: derive the new operating zone from the rule type
            if (newRule.isCanadianRule())
            {
                if (newRule.getRuleId() == 5
                        || newRule.getRuleId() == 6)
                {
                    currentInstance = OperatingZone.CANADA_SOUTH;
                }
                else // Other Canadian rules
                {
                    currentInstance = OperatingZone.CANADA_NORTH;
                }
            }
            else // If USA...
            {
                currentInstance = OperatingZone.USA;
            }
        }

        // Cycle changes are only checked for drivers who are not ELD exempt. An unknown driver
        // (null) skips this check too.
        if (driver != null && !driver.isEldExempt()) // As long as we are (NOT ELD exempt), check for a cycle change
        {
            IHosRule rule = mConfig.getHosRules().getRule(newRuleId);
            IHosRule oldRule = mConfig.getHosRules().getRule(ruleId);
            if (checkForCycleChange(currentInstance, rule, oldRule))
            {
                // There is a Cycle rule change to apply; let applyCycleChange() take care of the rest
                applyCycleChange(rule, eventTime.getDateOffsetBySeconds(1), "", driver.isPrimaryDriver());
            }
        }

        // A zone change confirmation is raised only when the zone actually changed and the driver
        // is known. Equal zones leave the rule change unconfirmed.
        if (currentInstance != lastZone && driver != null)
        {
            // Create the current Operating Zone Change date/time entry
            OperatingZoneChangeRecord operatingZoneChangeRecord = new OperatingZoneChangeRecord(currentInstance, lastZone, avlData);

            Logger.get().e(LOG_TAG, "processRuleChange(): calling processOperatingZoneChangeConfirmation()");
            processOperatingZoneChangeConfirmation(operatingZoneChangeRecord, newRuleId, RuleSetDetailConfirmationViewModel.getDriverComment(), bSuppress, driver.isPrimaryDriver(), false);
        }
    }

    /**
     * Detects a change rule condition.
     * @param log used for determining the last hos rule id
     * @param isOnline used for determining if online behavior should be applied
     * @param eventDutyStatus used for determining if it is on-duty or off-duty
     */
    public void detectChangeRule(IDriverLog log, boolean isOnline, int eventDutyStatus)
    {
        // Only work duty statuses can trigger a rule change. The change also needs a cycle change
        // to be available for the log.
        if (DutyStatus.isWork(eventDutyStatus))
        {
            if (isCycleChangeAvailable(log, isOnline))
            {
                changeRule(log);
            }
            else
            {
                Logger.get().d(LOG_TAG, "detectChangeRule(): Can't change rule, wait for weekly reset!");
            }
        }
    }
}
