/*
 * Engine-state contract that adds on/off, current and previous state queries to the EscState
 * constants inherited from IEngineStateChangeObcEntry.
 */
package com.dorderix.vehicle.contract;

public interface IEngineState extends IEngineStateChangeObcEntry {
    boolean isEngineOn();

    int getCurrentState();

    int getPreviousState();
}
