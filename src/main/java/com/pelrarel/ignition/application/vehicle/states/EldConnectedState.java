/*
 * Finite-state-machine state named after its class, with no enter or exit behaviour of its own.
 */
package com.pelrarel.ignition.application.vehicle.states;

import com.dorderix.finitestatemachine.contract.State;

public class EldConnectedState extends State
{
    public EldConnectedState(int stateId)
    {
        super(stateId, EldConnectedState.class.getSimpleName());
    }
}
