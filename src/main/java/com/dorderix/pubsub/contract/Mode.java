package com.dorderix.pubsub.contract;

/**
 * Mode supported by the naive pubsub class.
 *     Main:
 *         Will execute the subscribed method on the main thread.
 *
 *     Background:
 *         Will pick a thread outside of the main thread to process the subscribed method.
 *
 */
public enum Mode {
    /**
     * Subscriber runs on the main thread; this is the default mode in the Subscribe annotation.
     */
    Main,
    /**
     * Subscriber runs off the main thread, so it must not touch anything bound to the main thread.
     */
    Background
}
