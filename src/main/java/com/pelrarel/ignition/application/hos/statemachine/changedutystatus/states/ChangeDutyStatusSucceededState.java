/*
 * Terminal success step: it reports type Result and gives a successful result with no message.
 * Unlike the failed state, it reads nothing from the machine.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;

public class ChangeDutyStatusSucceededState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
    public ChangeDutyStatusSucceededState(ChangeDutyStatusStateMachine stateMachine, int stateId)
    {
        super(stateMachine, stateId, "Change duty status succeeded");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Result;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        // true marks success; the message is null because a successful change has nothing to
        // explain.
        return new WorkflowResultInfo(true, null);
    }
}
