/*
 * Wraps a Callable and records the event type it yields, read by reflection from the return type
 * of the callable's call method. Equality and hashing use only the wrapped callable, so two
 * wrappers around the same callable count as one.
 */
package de.halfbit.tinybus.impl;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Class encapsulates a {@code Callable} event producer
 *
 */
public class EventProducer<T> {

    private Method mProducerMethod;

    private Callable<T> mEventProducer;

    private Class<?> mEventType;


    public EventProducer(Callable<T> eventProducer) {
        mEventProducer = eventProducer;
        // Only methods declared on the callable's concrete class are searched. Bridge and
        // synthetic methods are skipped, so for an anonymous Callable<String> the call returning
        // String is chosen over the bridge returning Object, and the event type is String.
        Method[] methods = eventProducer.getClass().getDeclaredMethods();
        Method onEventMethod = null;
        for (Method m : methods) {
            if (m.getName().equals("call") && !m.isBridge() && !m.isSynthetic()) {
                onEventMethod = m;
                break;
            }
        }
        if (onEventMethod != null) {
            mEventType = onEventMethod.getReturnType();
        } else {
            throw new IllegalArgumentException("The eventProducer should have an onEvent method");
        }
    }


    public Class<?> getEventType() {
        return mEventType;
    }


    public Callable<?> getEventProducer() {
        return mEventProducer;
    }

    public Method getProducerMethod() {
        return mProducerMethod;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EventProducer) {
            Callable<?> eventProducer = ((EventProducer) obj).getEventProducer();
            return mEventProducer.equals(eventProducer);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mEventProducer.hashCode();
    }
}
