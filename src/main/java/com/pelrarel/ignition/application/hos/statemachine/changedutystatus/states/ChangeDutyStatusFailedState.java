/*
 * Terminal failure step of the workflow. When asked for its step info, it reads the message from
 * the event stored in the machine's failure transition, logs it as a warning together with the
 * step name, and returns an unsuccessful result carrying that message.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;

public class ChangeDutyStatusFailedState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
    private static final String LOG_TAG = ChangeDutyStatusFailedState.class.getSimpleName();

    public ChangeDutyStatusFailedState(ChangeDutyStatusStateMachine stateMachine, int stateId)
    {
        super(stateMachine, stateId, "Change duty status failed");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Result;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        String message = null;
        // The stored transition may hold no event; the message then stays null, and both the log
        // line and the result are built with null.
        if (getStateMachine().getFailureTransitionEvent().getEvent() != null)
            message = getStateMachine().getFailureTransitionEvent().getEvent().getMessage();
        Logger.get().w(LOG_TAG, this.getName() + ": failure message=" + message);

        // false marks the outcome as failed; the message is passed through whether or not one was
        // found.
        return new WorkflowResultInfo(false, message);
    }
}
