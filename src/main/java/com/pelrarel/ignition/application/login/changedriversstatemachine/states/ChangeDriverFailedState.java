package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverTransitionEvent;

/**
 * Change driver process has failed, inform the driver and end the workflow.
 *
 */
public class ChangeDriverFailedState extends WorkflowStepState<ChangeDriverStateMachine>
{
    /**
     * Create a definition of the step
     *
     * @param stateMachine to execute on
     * @param id of the step
     */
    public ChangeDriverFailedState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Change driver failed");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Result;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        // The event is cast to Failure without a type check, so whatever stored the failure event
        // must store a Failure. When no event is stored, the message is null.
        String message = getStateMachine().getFailureTransitionEvent().getEvent() != null ?
            getStateMachine().getFailureTransitionEvent().getEvent().getMessage() : null;
        // The false flag marks the workflow as ended in failure, and the message, possibly null,
        // is shown to the driver.
        return new WorkflowResultInfo(false, message);
    }
}
