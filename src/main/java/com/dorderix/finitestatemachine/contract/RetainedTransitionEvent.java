/*
 * Transition event that keeps the last payload it received and can run an optional action before
 * forwarding it to the machine; the retained value is null when nothing is held.
 */
package com.dorderix.finitestatemachine.contract;

import com.dorderix.utility.contract.action.IAction1;

public class RetainedTransitionEvent<T> extends TransitionEvent<T>
{
    private T mEvent = null;
    private IAction1<T> mEventAction = null;

    public RetainedTransitionEvent(Class<T> eventType)
    {
        super(eventType);
    }

    public RetainedTransitionEvent(Class<T> eventType, IAction1<T> eventAction)
    {
        this(eventType);
        mEventAction = eventAction;
    }

    /**
     * The value is stored and the action run before the machine is notified, so processing sees
     * the event already retained.
     */
    @Override
    public void onEvent(T event) throws Exception
    {
        mEvent = event;
        if (mEventAction != null)
        {
            mEventAction.call(event);
        }

        super.onEvent(event);
    }

    public boolean hasEventFired()
    {
        return mEvent != null;
    }

    public void clearRetainedEvent()
    {
        mEvent = null;
    }

    public T getEvent()
    {
        return mEvent;
    }

    public void setEvent(T event)
    {
        mEvent = event;
    }
}
