package com.dorderix.pubsub.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methods having this annotation will be provided as event subscribers to the PubSub.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
    /**
     * Mode of operation for this subscriber method, one of:
     * <ul>
     *     <li>Mode.Background: Executes in a background thread.</li>
     *     <li>Mode.Main: Executes in the main thread.</li>
     * </ul>
     *
     * @return mode.
     */
    Mode mode() default Mode.Main;

    /**
     * The queue to join, defaults to "global" queue.
     *
     * @return queue
     */
    String queue() default "global";
}
