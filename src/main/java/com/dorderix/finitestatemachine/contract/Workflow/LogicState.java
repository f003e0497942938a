/*
 * A state that runs its own logic on entry instead of waiting for input. onEnter calls the
 * subclass's process and posts the resulting TransitionData to the owning WorkflowStateMachine.
 * When process returns null, the machine's generic failure is posted in its place.
 */
package com.dorderix.finitestatemachine.contract.Workflow;

import com.dorderix.finitestatemachine.contract.State;
import com.dorderix.finitestatemachine.contract.TransitionData;

public abstract class LogicState<T extends WorkflowStateMachine> extends State
{
    private final T mParentStateMachine;

    public LogicState(T pParentStateMachine, int pId, String pName)
    {
        super(pId, pName);
        mParentStateMachine = pParentStateMachine;
    }

    public void onEnter()
    {
        super.onEnter();

        TransitionData returnValue = process();

        // A null result still moves the machine on, through its failure event, so entering this
        // state always posts something.
        returnValue = (returnValue == null) ? mParentStateMachine.getGenericFailure() : returnValue;
        mParentStateMachine.postEvent(returnValue);
    }

    public T getStateMachine()
    {
        return mParentStateMachine;
    }

    protected abstract TransitionData process();
}
