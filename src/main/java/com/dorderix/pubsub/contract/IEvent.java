package com.dorderix.pubsub.contract;

/**
 * Event listener that receives published events.
 *
 * @param <TParameter>
 *            Type of the received arguments.
 */
public interface IEvent<TParameter> {
    /**
     * Subscribers will receive events via methods that match this signature.
     *
     * @param eventArgs
     *            Generic argument wrapper for the event invocation.
     */
    public abstract void onEvent(final TParameter eventArgs) throws Exception;
}
