package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;

/**
 * Change driver process has succeeded, inform the driver and end the workflow.
 *
 */
public class ChangeDriverSucceededState extends WorkflowStepState<ChangeDriverStateMachine>
{
    /**
     * Create a definition of the step
     *
     * @param stateMachine to execute on
     * @param id of the step
     */
    public ChangeDriverSucceededState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Change driver succeeded");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Result;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        // The true flag marks success. No message is passed, so the driver sees the default result
        // text.
        return new WorkflowResultInfo(true, null);
    }
}
