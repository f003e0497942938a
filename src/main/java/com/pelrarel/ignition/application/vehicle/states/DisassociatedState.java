package com.pelrarel.ignition.application.vehicle.states;

import com.dorderix.finitestatemachine.contract.State;

/**
 * State of no vehicle associated to the driver, with no behavior of its own beyond the base State.
 */
public class DisassociatedState extends State
{
    public DisassociatedState(int stateId)
    {
        super (stateId, DisassociatedState.class.getSimpleName());
    }
}
