/*
 * Closes an active oilfield state as part of a driver change. If the HOS application is present
 * and reports oilfield on, it writes an oilfield-end entry into the driver log and traces it. In
 * every case it returns Success, so the workflow moves on whether or not anything was ended.
 */
package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverTransitionEvent;

/**
 * Ends the oilfield state
 *
 */

public class EndingOilfieldState extends LogicState<ChangeDriverStateMachine>
{

    /**
     * Tag shared by both debug traces in process.
     */
    private static final String LOG_TAG = "EndingOilfieldState";

    /**
     * Create a definition of the step
     *
     * @param stateMachine to execute on
     * @param id           of the step
     */
    public EndingOilfieldState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Ending oilfield state");
    }

    @Override
    public TransitionData process()
    {
        HOSApplication hosa = HOSApplication.getInstance();
        IPortableIoC container = Container.getInstance();
        IDriverLogManager driverLogManager = container.resolve(IDriverLogManager.class);
        IDriverLogUtils driverLogUtilities = container.resolve(IDriverLogUtils.class);
        // If the HOS instance is null or oilfield is off, no log entry is written, but the step
        // still succeeds.
        if (hosa != null && hosa.isOilfieldOn(true))
        {
            // Send END oilfield event (on duty status 3, wait 1).
            driverLogUtilities.createOilfieldDriverLogEntry(driverLogManager.getDriverLog(true), 3, 1, null);
            // This trace appears only when an end entry was written. The trace below is emitted on
            // every pass.
            Logger.get().d(LOG_TAG, "result(): created oilfield end driver log entry");
        }
        Logger.get().d(LOG_TAG, "Oilfield End Evt");

        // Returned unconditionally, so this step has no failure branch.
        return new TransitionData<>(new ChangeDriverTransitionEvent.Success());
    }
}
