/*
 * Wraps an IEvent receiver with its delivery mode and queue name, finds its onEvent method by
 * reflection, and bundles that method, mode and queue into the SubscriberCallback given out by
 * getSubscriberCallback. The event type is the one passed in or, when that is null, the type of
 * onEvent's first parameter. Equality and hashing use only the receiver, so the same receiver with
 * another mode or queue counts as equal.
 */
package de.halfbit.tinybus.impl;

import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.Mode;

import java.lang.reflect.Method;

/**
 * Class encapsulates an {@code IEvent} event receiver
 *
 */
public class EventSubscribe<T> {

    private ObjectsMeta.SubscriberCallback mSubscriberCallback;

    private IEvent<T> mEventReceiver;

    private Class<?> mEventType;

    private Mode mMode;

    private String mQueue;


    public EventSubscribe(IEvent<T> eventReceiver, Class<T> eventType,
                          Mode mode, String queue) {
        mEventReceiver = eventReceiver;
        mMode = mode;
        mQueue = queue;
        mEventType = eventType;
        Method[] methods = eventReceiver.getClass().getDeclaredMethods();
        Method onEventMethod = null;
        // The first onEvent declared on the receiver's concrete class that is neither bridge nor
        // synthetic wins, so the erased onEvent(Object) added for generics is not picked.
        for (Method m : methods) {
            if (m.getName().equals("onEvent") && !m.isBridge() && !m.isSynthetic()) {
                onEventMethod = m;
                break;
            }
        }
        if (onEventMethod != null) {
            Class[] params = onEventMethod.getParameterTypes();
            // An explicit eventType takes precedence. With null and onEvent(String) the type
            // becomes String, while a no-argument onEvent is rejected.
            if (mEventType == null) {
                if (params.length > 0) {
                    mEventType = params[0];
                } else {
                    throw new IllegalArgumentException(
                            "The eventReceiver should have an onEvent method with the event parameter");
                }
            }
        } else {
            throw new IllegalArgumentException("The eventReceiver should have an onEvent method");
        }
        mSubscriberCallback = new ObjectsMeta.SubscriberCallback(
                onEventMethod,
                mode,
                queue
        );
    }


    public Class<?> getEventType() {
        return mEventType;
    }


    public IEvent<?> getEventReceiver() {
        return mEventReceiver;
    }


    public ObjectsMeta.SubscriberCallback getSubscriberCallback() {
        return mSubscriberCallback;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EventSubscribe) {
            IEvent<?> eventReceiver = ((EventSubscribe) obj).getEventReceiver();
            return mEventReceiver.equals(eventReceiver);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mEventReceiver.hashCode();
    }
}
