/*
 * Declares the EscState int constants for unknown, off and running engine states.
 */
package com.dorderix.vehicle.contract;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IEngineStateChangeObcEntry {
    /**
     * With source retention the annotation is dropped at compile time, and only its int constants
     * remain usable.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    @interface EscState {
        int ENGINE_STATE_UNKNOWN = 0;
        int ENGINE_STATE_OFF = 1;
        int ENGINE_STATE_RUNNING = 2;
    }
}
