/*
 * Finite-state-machine state that, on exit, ends personal conveyance in the primary driver log if
 * it is active at that moment, and then runs the base exit.
 */
package com.pelrarel.ignition.application.vehicle.states;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.State;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;

public class AobrdState extends State
{

    public AobrdState(int stateId)
    {
        super(stateId, AobrdState.class.getSimpleName());
    }


    @Override
    public void onExit()
    {
        IDriverLog log = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog();
        // The status is checked at the exit time, and stopPersonalConveyance is called only when
        // that check returns true.
        if (log.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
            PersonalConveyanceHandler.getInstance().stopPersonalConveyance(log);

        super.onExit();
    }
}
