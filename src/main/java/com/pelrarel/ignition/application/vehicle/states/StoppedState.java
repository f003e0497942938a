/*
 * Finite-state-machine state with a caller-supplied id and name whose entry does nothing beyond
 * the base class entry.
 */
package com.pelrarel.ignition.application.vehicle.states;

import com.dorderix.finitestatemachine.contract.State;

public class StoppedState extends State
{

    public StoppedState(int stateId, String stateName)
    {
        super(stateId, stateName);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
    }
}
