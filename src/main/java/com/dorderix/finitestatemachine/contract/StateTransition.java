/*
 * Record of one outgoing transition: the target state, the event whose class triggers it, and an
 * optional predicate; a null predicate makes the transition unconditional.
 */
package com.dorderix.finitestatemachine.contract;

import com.dorderix.utility.contract.func.IFunction1;

public class StateTransition<T>
{
    private State mNextState;
    private TransitionEvent<T> mTransitionEvent;
    private IFunction1<T, Boolean> mTransitionPredicate;

    /**
     * Package-private, so instances are built within this package, as State.addTransition does.
     */
    StateTransition(State nextState, TransitionEvent<T> transitionEvent, IFunction1<T, Boolean> transitionPredicate)
    {
        mNextState = nextState;
        mTransitionEvent = transitionEvent;
        mTransitionPredicate = transitionPredicate;
    }

    State getNextState()
    {
        return mNextState;
    }

    public TransitionEvent<T> getTransitionEvent()
    {
        return mTransitionEvent;
    }

    IFunction1<T, Boolean> getTransitionPredicate()
    {
        return mTransitionPredicate;
    }
}
