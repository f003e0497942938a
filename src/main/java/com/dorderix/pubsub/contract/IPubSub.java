package com.dorderix.pubsub.contract;

import java.util.concurrent.Callable;

/**
 * Event bus contract: listeners join a named queue and receive posted objects according to their
 * event type. Subscribe overloads without a queue use the queue the implementation treats as
 * default; the Subscribe annotation names it "global". Mode picks the thread a subscriber runs on.
 */
public interface IPubSub {

    /**
     * Unregister all subscribers and producers in all queues.
     */
    public abstract void destroy();

    /**
     * Registers all @Subscribe annotated methods of "target".
     *
     * It is good practice to make registration/subscription calls during initialization.
     *
     * @param target Object implementing at least one @Subscribe annotated method or produce.
     */
    public abstract void register(Object target);

    /**
     * Determines whether the subscriber has been registered.
     *
     * @param subscriber Subscriber to check.
     * @return True when the subscriber is registered.
     */
    public abstract boolean hasRegistered(final Object subscriber);

    /**
     * Unregisters an object registered with "register."
     *
     * @param target The subscriber to unregister.
     */
    public abstract void unregister(Object target);

    /**
     * Adds a producer implementation that can be used to produce events in the future.
     *
     * @param producer An instance of a producer.
     */
    public abstract <T> void addProducer(Callable<T> producer);

    /**
     * Removes a producer implementation.
     *
     * @param producer An instance of a producer previously registered with addProducer.
     */
    public abstract <T> void removeProducer(Callable<T> producer);

    /**
     * Registrations objects with the pubsub to subscribe to events posted by ".post."
     *
     * It is good practice to make registration/subscription calls during initialization.
     *
     * @param listener A pubsub.contract.Event interface reference.
     * @param mode Mode specifying whether the subscriber method is run on the ui or background thread.
     * @param queue The queue to join.
     */
    public abstract <T> void subscribe(IEvent<T> listener, Mode mode, String queue);

    /**
     * Adds subscribers to a particular queue.
     * <p/>
     * It is good practice to make registration/subscription calls during initialization.
     *
     * @param listener A pubsub.contract.Event interface reference.
     * @param eventType A class type of events we want to observe.
     * @param mode  Mode specifying whether the subscriber method is run on the ui or background thread.
     * @param queue The queue to join.
     */
    public abstract <T> void subscribe(IEvent<T> listener, Class<T> eventType, Mode mode, String queue);

    /**
     * Registrations objects with the pubsub to subscribe to events posted by ".post."
     * <p/>
     * It is good practice to make registration/subscription calls during initialization.
     *
     * @param listener A pubsub.contract.Event interface reference.
     * @param mode Mode specifying whether the subscriber method is run on the ui or background thread.
     */
    public abstract <T> void subscribe(IEvent<T> listener, Mode mode);

    /**
     * Adds subscribers to a particular queue.
     * <p/>
     * It is good practice to make registration/subscription calls during initialization.
     *
     * @param listener A pubsub.contract.Event interface reference.
     * @param eventType A class type of events we want to observe.
     * @param mode  Mode specifying whether the subscriber method is run on the ui or background thread.
     */
    public abstract <T> void subscribe(IEvent<T> listener, Class<T> eventType, Mode mode);

    /**
     * Adds subscribers to a particular queue.
     * <p/>
     * It is good practice to make registration/subscription calls during initialization.
     *
     * @param listener A pubsub.contract.Event interface reference.
     */
    public abstract <T> void subscribe(IEvent<T> listener);


    /**
     * Removes subscribers from a particular queue.
     *
     * @param listener A pubsub.contract.Event interface reference.
     * @param eventType A class type of events we want to observe.
     */
    public abstract <T> void unsubscribe(IEvent listener, Class<T> eventType);

    /**
     * Removes subscribers from a particular queue.
     *
     * @param listener A pubsub.contract.Event interface reference.
     */
    public abstract <T> void unsubscribe(IEvent<T> listener);



    /**
     * Posts eventArgs to all Subscribers registered in queue.
     *
     * @param eventArgs        Event arguments to send to all subscribers.
     */
    public abstract void post(Object eventArgs);


    /**
     * Posts eventArgs to all Subscribers registered in queue after a delay.
     *
     * @param eventArgs Event arguments to send to all subscribers.
     * @param delayMilliseconds Time in milliseconds to delay the event.
     */
    public abstract void postDelayed(Object eventArgs, long delayMilliseconds);

    /**
     * Removes all delayed events that were posted with postDelayed(..) that remain in queue.
     *
     * @param cls the class type of the event args.
     */
    public abstract void cancelDelayed(final Class<?> cls);
}
