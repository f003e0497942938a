/*
 * Entry-point step of the duty status change workflow. It does no work of its own: it reports its
 * type as EntryPoint and its step info as an alert carrying its display name.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;

public class AwaitingDutyStatusChangeState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
    public AwaitingDutyStatusChangeState(ChangeDutyStatusStateMachine stateMachine, int stateId)
    {
        super(stateMachine, stateId, "Awaiting duty status change");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.EntryPoint;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        // The alert text is the name given to the superclass constructor, so changing that label
        // changes what is shown.
        return new WorkflowAlertInfo(getName());
    }
}
