/*
 * Finite-state-machine state with no behaviour of its own; the caller supplies its id and name.
 */
package com.pelrarel.ignition.application.vehicle.states;

import com.dorderix.finitestatemachine.contract.State;

public class InMotionState extends State
{

    public InMotionState(int stateId, String stateName)
    {
        super(stateId, stateName);
    }
}
