/*
 * Stand-in for part of the TinyBus event bus library (de.halfbit:tinybus), which no registry serves.
 * Written from its callers in this project (EventSubscribe, TinyBus): what the bus knows of a receiver.
 */
package de.halfbit.tinybus.impl;

import com.dorderix.pubsub.contract.Mode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ObjectsMeta {

    /** A subscriber method with the thread mode and the queue it runs in. */
    public static class SubscriberCallback {
        public final Method method;
        public final Mode mode;
        public final String queue;

        public SubscriberCallback(Method method, Mode mode, String queue) {
            this.method = method;
            this.mode = mode;
            this.queue = queue;
            method.setAccessible(true);
        }

        public void dispatchEvent(Object receiver, Object event) throws Exception {
            try {
                method.invoke(receiver, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw e;
            }
        }
    }
}
