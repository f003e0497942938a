/*
 * Handles the switch to yard move by registering special condition 2 as pending with the request's
 * comments, then deciding whether the switch may go ahead. When the HOS module limits yard move to
 * geofences and no geofence site is active, it fails and also shows a toast. A driver whose
 * previous status was 3 succeeds at once; anyone else needs a ready OBC and engine state 2 before
 * moving to the generic duty-status check. Every failure path resets the pending condition to
 * null, while the success paths leave it set.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import android.widget.Toast;

import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.SystemState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.engine.EngineState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

public class StartingYardMoveSwitchState extends LogicState<ChangeDutyStatusStateMachine>
{
    public StartingYardMoveSwitchState(ChangeDutyStatusStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Starting switch to Yard Move");
    }

    @Override
    public TransitionData process()
    {
        ChangeDutyStatusStateMachine stateMachine = getStateMachine();
        ChangeDutyStatusStateMachine.CachedValues cachedValues = stateMachine.getCachedValues();
        ChangeDutyStatusTransitionEvent.ChangeDutyStatusData eventData = cachedValues.getChangeDutyStatusData();
        HOSApplication hosApplication = HOSApplication.getInstance();
        // Both yard move geofence flags come from the HOS module config and must be true for the
        // geofence restriction to apply.
        HOSModule module = Config.getInstance().getHosModule();

        hosApplication.setPendingSpecialDrivingCondition(new SpecialDrivingCondition(
                2,
                eventData.getFirstComment(),
                eventData.getSecondComment()));

        // check to make sure were in a geofence
        if(module.isYmgfEnabled() && module.getRestrictYardMoveToGeofence() && !GeoFenceHandler.getInstance().isInGeoFenceSiteActive())
        {
            // The same string resource is used twice: once in a long toast shown right away, and
            // once as the state machine's failure reason.
            hosApplication.setPendingSpecialDrivingCondition(null);
            Toast.makeText(IgnitionApp.getContext(), R.string.hos_yard_move_restricted_to_geofences, Toast.LENGTH_LONG).show();
            return getStateMachine().getFailure(R.string.hos_yard_move_restricted_to_geofences);
        }

        // Status 3 is the one whose branch in the start state routes condition 2 here, so a driver
        // already in it skips the OBC and engine checks.
        if(cachedValues.getPreviousDutyStatus() == 3)
        {
            return new TransitionData<>(new ChangeDutyStatusTransitionEvent.Success());
        }
        else
        {
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            boolean isObcReady = linkedObc.isAssociatedToDriver() && linkedObc.isConnected()
                    && SystemState.getObcState() == 1;
            if(isObcReady)
            {
                // The engine check runs only once the OBC is ready; an OBC that is not ready
                // reports the missing-link failure instead, whatever the engine state.
                if(EngineState.getInstance().getCurrentState() != 2)
                {
                    hosApplication.setPendingSpecialDrivingCondition(null);
                    return getStateMachine().getFailure(R.string.hos_yard_move_must_be_powered_on);
                }
                return new TransitionData<>(new ChangeDutyStatusTransitionEvent.CheckDutyStatusChangeData());
            }
            hosApplication.setPendingSpecialDrivingCondition(null);
            return getStateMachine().getFailure(R.string.hos_begin_yard_move_must_have_rtlink);
        }

    }
}
