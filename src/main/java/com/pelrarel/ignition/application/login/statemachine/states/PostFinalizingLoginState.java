/*
 * Logic step after login finalization. When the HOS app setting is enabled, it resets accumulated
 * driving seconds for the primary driver or co-driver. Continuous off time is recalculated only
 * for the primary driver, and demo builds with demo user tag 90 overwrite the zero with 122400. It
 * then routes to EldLogin if the linked OBC is associated to the driver and is an ELD vehicle.
 * Every other case returns Success.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.LinkedObc;

/**
 * Resets the HOS accumulated driving time for the logged-in driver and decides whether
 * an ELD login is needed.
 */
public class PostFinalizingLoginState extends LogicState<LoginStateMachine> {
    public PostFinalizingLoginState(LoginStateMachine stateMachine, int id) {
        super(stateMachine, id, "Post-finalizing login");
    }

    @Override
    public TransitionData process() {
        HOSProcessor hosProcessor;
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        // With the HOS app disabled, neither the reset nor the ELD check runs, and the step goes
        // straight to Success.
        if(Config.getInstance().getSettingModule().isEnabledHOSApp()) {
            hosProcessor = HOSProcessor.getInstance();

            if(cachedValues.isPrimaryDriver()) {
                // The primary driver's counter is zeroed before continuous off time is
                // recalculated; the co-driver branch only resets its own counter.
                hosProcessor.setDriverAccumulateSeconds(0);
                hosProcessor.calculateContinuousOffTime();
                // The demo override runs after the reset, so for tag 90 the 0 is replaced by
                // 122400; any other tag keeps 0.
                if (IgnitionGlobals.isDemo()) {
                    if (cachedValues.getLoginApplication().getDemoUserTag() == 90) {
                        hosProcessor.setDriverAccumulateSeconds(122400);
                    }
                }
            } else {
                hosProcessor.setCoDriverAccumulateSeconds(0);
                if (IgnitionGlobals.isDemo()) {
                    if (cachedValues.getLoginApplication().getDemoUserTag() == 90) {
                        hosProcessor.setCoDriverAccumulateSeconds(122400);
                    }
                }
            }

            LinkedObc linkedObcInfo = VehicleApplication.getLinkedObc();
            // This check sits inside the HOS-enabled branch, so with HOS disabled even a
            // driver-associated ELD vehicle ends in Success.
            if ((linkedObcInfo.isAssociatedToDriver()) && (linkedObcInfo.isEldVehicle())) {
                return new TransitionData<>(new LoginTransitionEvent.EldLogin());
            }
        }
        return new TransitionData<>(new LoginTransitionEvent.Success());
    }
}
