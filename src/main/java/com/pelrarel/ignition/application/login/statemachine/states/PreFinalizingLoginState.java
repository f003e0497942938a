package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.busevents.contract.application.ObcConnecting;
import com.dorderix.container.Container;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.obc.LinkedObc;

/**
 * This state performs all the necessary work upon logging in, when all prerequisite work has been completed.
 * i.e. When a user is logged in and associated to an amss.
 */
public class PreFinalizingLoginState extends LogicState<LoginStateMachine> {
    private static final String LOG_TAG = "FinalizingLoginState";

    public PreFinalizingLoginState(LoginStateMachine stateMachine, int id) {
        super(stateMachine, id, "Pre-finalizing login");
    }

    @Override
    protected TransitionData process() {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();

        LinkedObc connectedObc = VehicleApplication.getLinkedObc();
        IPubSub pubSub = Container.getInstance().resolve(IPubSub.class);

        boolean hasLinkedObc = connectedObc.hasLinkedObc();
        // IVG-capable devices with no linked OBC go to connect the IVG before any AMGC check.
        if (DeviceUtils.isDeviceIvgAbbCapable() && !hasLinkedObc) {
            return new TransitionData<>(new LoginTransitionEvent.ConnectIvg());
        } else if (cachedValues.isAmgcVehicleAssociationDone()) {
            return new TransitionData<>(new LoginTransitionEvent.Success());
        } else {
            // The AMGC counts as connected if the linked OBC is associated to the device
            // or the driver keeps the same vehicle.
            boolean amgcIsAlreadyConnected = (hasLinkedObc &&
                    (connectedObc.isAssociatedToDevice() ||
                            VehicleApplication.getInstance().isKeepSameVehicle(cachedValues.getDriver().getId())));

            // Only connect if primary driver, requires wifi hotspot, it is a black box device, and an amss is not already linked.
            if (cachedValues.isPrimaryDriver()
                    && DeviceUtils.deviceRequiresWifiHotspot()
                    && connectedObc.isBlackBoxDevice()
                    && !amgcIsAlreadyConnected) {
                // Announce that the OBC connection is starting.
                pubSub.post(new ObcConnecting());
                // The connecting event is posted before the transition so listeners know a
                // connection has started before the next state runs.
                return new TransitionData<>(new LoginTransitionEvent.FinishConnectingAmgc());
            }
        }
        // Every other case, including co-drivers and devices that need no hotspot, finishes
        // without connecting.
        return new TransitionData<>(new LoginTransitionEvent.Success());
    }
}
