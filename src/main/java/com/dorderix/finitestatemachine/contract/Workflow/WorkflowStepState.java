/*
 * A state that shows a step to the user. On entry it calls process: a null result makes the
 * machine await input for getStepInfo, while a non-null result is posted as the next event.
 */
package com.dorderix.finitestatemachine.contract.Workflow;

import com.dorderix.finitestatemachine.contract.State;
import com.dorderix.finitestatemachine.contract.TransitionData;

public abstract class WorkflowStepState<T extends WorkflowStateMachine> extends State
{
    private T mParentStateMachine;

    public WorkflowStepState(T pParentStateMachine, int pId, String pName)
    {
        super(pId, pName);
        mParentStateMachine = pParentStateMachine;
    }

    public void onEnter()
    {
        super.onEnter();

        TransitionData returnValue = process();

        if (returnValue == null)
        {
            getStateMachine().awaitInput(getStepInfo());
        }
        else
        {
            getStateMachine().postEvent(returnValue);
        }
    }

    /**
     * Returns null by default, so a step waits for input unless a subclass computes an immediate
     * transition.
     */
    public TransitionData process()
    {
        return null;
    }

    public abstract WorkflowStepInfo.WorkflowStepType getType();
    public abstract WorkflowStepInfo getStepInfo();

    public T getStateMachine()
    {
        return mParentStateMachine;
    }
}
