package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResponseData;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.DriverSession;

/**
 * ProcessingShortHaulExemptionState
 * Process user's selection to enable and assign short haul rules or not enable and revert to the fallback rule.
 * Check whether short haul should be disabled automatically.
 *
 */
public class ProcessingShortHaulExemptionState extends LogicState<LoginStateMachine> 
{
    public ProcessingShortHaulExemptionState(LoginStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Processing short haul exemption");
    }

    @Override
    public TransitionData process()
    {
        // Get cached values from login's state machine.
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        
        // Get workflow responses from previous state.
        WorkflowResponseData data = getStateMachine().getWorkflowResponseDataTransitionEvent().getEvent();
                
        // Get some other cached values needed for processing.
        final boolean isPrimaryDriver = cachedValues.isPrimaryDriver();
        IDriverLog driverLog = cachedValues.getDriverLogManager().getDriverLog(isPrimaryDriver);
        DriverSession driverSession = cachedValues.getLoginApplication().getDriverSession(isPrimaryDriver);
        HOSApplication hosApplication = HOSApplication.getInstance();
        // Every collaborator must be present; if any is missing the state skips all rule changes
        // and ends in the generic failure below.
        if(driverLog != null && driverSession != null && hosApplication != null && data != null)
        {
            HOSRulesResults rulesResults = driverSession.getLastHOSResults();
            // With no last HOS result or rule, no rule change is made, but the auto-disable check
            // below still runs.
            if(rulesResults != null)
            {
                IHosRule hosRule = rulesResults.getHosRules();
                if(hosRule != null)
                {
                    // Whether the last reported rule is enabled for this driver.
                    final boolean ruleEnabled = Config.getInstance().getHosModule(driverLog.getDriverId()).isRuleEnabled(hosRule.getRuleId());                
    
                    // Evaluate based on response (button).
                    switch(data.getButtonPressedId())
                    {
                        // User indicated to enable short haul rules.
                        case 0:
                        {
                            // If the reported rule is short haul but not enabled, change to the enabled short haul rule.
                            if(hosRule.isShortHaulRule())
                            {
                                // A short haul rule that is already enabled for this driver is
                                // left as it is.
                                if(!ruleEnabled)
                                {
                                    IHosRule shortHaulRule = Config.getInstance().getHosRules().getEnabledShortHaulRule();
                                    // When no short haul rule is enabled in the configuration, the
                                    // current rule is kept.
                                    if(shortHaulRule != null)
                                    {
                                        hosApplication.changeRule(shortHaulRule.getRuleId(), driverLog, null);
                                    }
                                }
                            }
                            // else if the last reported rule was not short haul, change to short haul only from a US federal rule.
                            else 
                            {
                                // Get rule type to decide whether to use the short haul rule.
                                IHosRule.RuleTypes ruleType = hosRule.getRuleType();
                                // Any other rule type stays unchanged even though short haul was
                                // chosen.
                                if(ruleType.equals(IHosRule.RuleTypes.UsFederal) || ruleType.equals(IHosRule.RuleTypes.UsFederalPassenger))
                                {
                                    IHosRule shortHaulRule = Config.getInstance().getHosRules().getEnabledShortHaulRule();
                                    if(shortHaulRule != null)
                                    {
                                        hosApplication.changeRule(shortHaulRule.getRuleId(), driverLog, null);
                                    }
                                }
                            }
                            break;
                        }
                        // User did not indicate to turn on short haul rules, fall back on the primary rule
                        // when current rule being reported is short haul.
                        default:
                        {
                            if(hosRule.isShortHaulRule())
                            {
                                // Any button other than 0 counts as declining, including cancel or
                                // an unexpected ID.
                                hosApplication.switchToFallbackRule(isPrimaryDriver, null);
                            }
                            break;
                        }
                    }
                }
            }
            // This runs after any rule change, so it checks the rule in effect now; only a true
            // result moves on to the duty status change check.
            if(getStateMachine().checkAutoDisableShortHaul(driverLog, driverSession, hosApplication))
            {
                return new TransitionData<>(new LoginTransitionEvent.CheckDutyStatusChange());
            }
        }
        
        // Any other outcome ends in a generic failure.
        return getStateMachine().getGenericFailure();
    }
}
