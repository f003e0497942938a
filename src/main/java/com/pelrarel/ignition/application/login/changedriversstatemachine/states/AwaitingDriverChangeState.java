package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;

/**
 * Entry point of the change driver workflow.
 *
 */
public class AwaitingDriverChangeState extends WorkflowStepState<ChangeDriverStateMachine>
{
    /**
     * Create a definition of the step
     *
     * @param stateMachine to execute on
     * @param id of the step
     */
    public AwaitingDriverChangeState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Awaiting driver change");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        // EntryPoint marks the step where the change driver workflow begins, so there should be
        // one per state machine.
        return WorkflowStepInfo.WorkflowStepType.EntryPoint;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        // The step's own name serves as the alert text, since an entry point shows nothing to the
        // driver.
        return new WorkflowAlertInfo(getName());
    }
}
