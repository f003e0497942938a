/*
 * Starts the logout process in the login application and, when the linked OBC appears to be
 * running, sends it a stop command. process first returns InMotion if the vehicle is moving, then
 * calls startLogoutProcess for the primary or co-driver. It skips the stop with NotNecessary for a
 * co-login, an OBC not associated to the driver, or an OBC state of -1 or 0. Otherwise it posts a
 * waiting message on the pub-sub bus before running the stop workers, and returns Success whether
 * or not the stop succeeded.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.SystemState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.worker.CheckStopObc;
import com.pelrarel.ignition.application.vehicle.worker.StopObc;
import com.pelrarel.xrsmainlibs.R;

/**
 * Stops the OBC.
 */
public class StoppingObcIfNecessaryState extends LogicState<LogoutStateMachine> {

    /**
     * Constructs a new {@link StoppingObcIfNecessaryState}
     * @param machine A {@link LogoutStateMachine}
     * @param stateId An id for the state
     */
    public StoppingObcIfNecessaryState(LogoutStateMachine machine, int stateId) {
        super(machine, stateId, "Stopping OBC if necessary");
    }

    @Override
    public TransitionData process() {
        if (VehicleApplication.getInstance().isInMotion()) {
            return new TransitionData(new LogoutTransitionEvent.InMotion());
        }

        LoginApplication loginApplication = LoginApplication.getInstance();
        // This runs before the OBC checks, so the login application's logout process is started
        // even on the NotNecessary path.
        loginApplication.startLogoutProcess(getStateMachine().getLogoutParams().isPrimary());

        // If the obc is not running, there is no need to stop it.
        int systemState = SystemState.getObcState();
        if (loginApplication.isCoLogin() || !VehicleApplication.getLinkedObc().isAssociatedToDriver()
                || systemState == -1 || systemState == 0) {
            return new TransitionData(new LogoutTransitionEvent.NotNecessary());
        }

        // Send stop command
        IPubSub pubSub = Container.getInstance().resolve(IPubSub.class);
        pubSub.post(new IntegratedWorkflowFeedback(IgnitionApp.getStringByResId(R.string.dvir_force_stop_relay_waiting)));
        StopObc stopObc = new StopObc();
        // CheckStopObc and the status reset run only when StopObc succeeds and the force stop
        // status asks to wait for events; otherwise the status is left as it is.
        if (stopObc.doOperation(null) && VehicleApplication.getLinkedObc().getObcForceStopStatus().isNeedWaitEvents()) {
            CheckStopObc checkStopObc = new CheckStopObc();
            checkStopObc.doOperation();

            // Reset the obc status, after issuing an obc stop
            VehicleApplication.getLinkedObc().getObcForceStopStatus().resetValue();
        }
        return new TransitionData(new LogoutTransitionEvent.Success());
    }
}
