/*
 * Base machine for workflows. States hand their next TransitionData to postEvent, which forwards
 * the event's data to the machine's pub/sub channel. Subclasses supply input waiting and the
 * failure events.
 */
package com.dorderix.finitestatemachine.contract.Workflow;

import com.dorderix.finitestatemachine.contract.FiniteStateMachine;
import com.dorderix.finitestatemachine.contract.TransitionData;

public abstract class WorkflowStateMachine extends FiniteStateMachine
{
    public void postEvent(TransitionData pEvent)
    {
        getPubSub().post(pEvent.getData());
    }

    /**
     * True only when the active state is a WorkflowStepState whose step info is non-null and
     * requires input. Logic states and result steps report false.
     */
    public boolean isAwaitingInput()
    {
        boolean isAwaitingInput = false;

        if (getActiveState() instanceof WorkflowStepState)
        {
            WorkflowStepState state = (WorkflowStepState)getActiveState();
            if (state.getStepInfo() != null)
            {
                isAwaitingInput = state.getStepInfo().requiresInput();
            }
        }

        return isAwaitingInput;
    }

    public abstract void awaitInput(WorkflowStepInfo pStepInfo);
    public abstract TransitionData getFailure(int pMessageResId);
    public abstract TransitionData getGenericFailure();
}
