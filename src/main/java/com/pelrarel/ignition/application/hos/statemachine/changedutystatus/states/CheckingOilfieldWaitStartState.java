/*
 * Logic step that decides whether the new status may be the start of an oilfield wait. It acts
 * only when the driver's current rule is an oilfield rule. In that case it clears the oilfield
 * exemption flag and prompts when the cached HOS results say the big day does not affect oilfield
 * and the change goes from a work status to a break status. Other oilfield cases mark the oilfield
 * rule as in use. Every path that does not prompt ends in Success.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;

public class CheckingOilfieldWaitStartState extends LogicState<ChangeDutyStatusStateMachine>
{
    public CheckingOilfieldWaitStartState(ChangeDutyStatusStateMachine stateMachine, int stateId)
    {
        super(stateMachine, stateId, "Checking if status could be beginning of oilfield wait");
    }

    @Override
    public TransitionData process()
    {
        ChangeDutyStatusTransitionEvent.ChangeDutyStatusData changeDutyStatusData = getStateMachine().getCachedValues().getChangeDutyStatusData();
        boolean isPrimaryDriver = changeDutyStatusData.isPrimaryDriver();

        if ( HOSApplication.getInstance().isCurrentRuleOilfield(isPrimaryDriver) )
        {
            ChangeDutyStatusStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
            // Reset before the decision, so the flag starts false on every path under an oilfield
            // rule.
            cachedValues.setUsingOilfieldExemption(false);
            HOSRulesResults hosRulesResults = cachedValues.getHosRulesResults();

            int newDutyStatus = changeDutyStatusData.getNewDutyStatus();
            int oldDutyStatus = cachedValues.getPreviousDutyStatus();
            // Reads the HOS results cached by an earlier check state. For example, going from a
            // work status to a break status with isBigDayAffectOilfield false prompts; the same
            // change with that flag true, or a change between two work statuses, marks the
            // oilfield rule as used instead.
            if ((!hosRulesResults.isBigDayAffectOilfield()) && DutyStatus.isBreak(newDutyStatus) && (DutyStatus.isWork(oldDutyStatus)))
            {
                return new TransitionData<>(new ChangeDutyStatusTransitionEvent.PromptOilfieldData());
            }
            else
            {
                // Set only on the non-prompt branch under an oilfield rule; under other rules this
                // flag is left as it was.
                getStateMachine().getCachedValues().setWasUsingOilfieldRule(true);
            }
        }

        return new TransitionData<>(new ChangeDutyStatusTransitionEvent.Success());
    }
}
