/*
 * Finite-state-machine state named after its class, with no enter or exit behaviour of its own.
 */
package com.pelrarel.ignition.application.vehicle.states;

import com.dorderix.finitestatemachine.contract.State;

public class AssociatedState extends State
{
    public AssociatedState(int stateId)
    {
        super (stateId, AssociatedState.class.getSimpleName());
    }
}
