/*
 * Pub/sub subscriber for one event class that forwards each delivered event to the machine bound
 * by setUp; the machine subscribes it on start and unsubscribes it on stop.
 */
package com.dorderix.finitestatemachine.contract;

import com.dorderix.pubsub.contract.IEvent;

public class TransitionEvent<T> implements IEvent<T>
{
    private Class<T> mEventType;
    private FiniteStateMachine mFiniteStateMachine;

    public TransitionEvent(Class<T> eventType)
    {
        mEventType = eventType;
    }

    public void setUp(FiniteStateMachine finiteStateMachine)
    {
        mFiniteStateMachine = finiteStateMachine;
    }

    public Class<T> getEventType()
    {
        return mEventType;
    }

    @Override
    public void onEvent(T event) throws Exception
    {
        // setUp must have run first, since the machine reference is null until then.
        mFiniteStateMachine.processEvent(event);
    }
}
