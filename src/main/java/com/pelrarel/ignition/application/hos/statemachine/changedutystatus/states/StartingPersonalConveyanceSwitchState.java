/*
 * Handles the switch to personal conveyance by registering special condition 1 as pending with the
 * request's comments, then deciding whether the switch may go ahead. A personal conveyance
 * distance violation fails at once; a driver whose previous status was 0 succeeds without more
 * checks, and anyone else needs a ready OBC before moving to the generic duty-status check. Every
 * failure path resets the pending condition to null, while the success paths leave it set for
 * later states.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.SystemState;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

public class StartingPersonalConveyanceSwitchState extends LogicState<ChangeDutyStatusStateMachine>
{

    public StartingPersonalConveyanceSwitchState(ChangeDutyStatusStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Starting switch to Personal Conveyance");
    }

    @Override
    public TransitionData process()
    {
        ChangeDutyStatusStateMachine stateMachine = getStateMachine();
        ChangeDutyStatusStateMachine.CachedValues cachedValues = stateMachine.getCachedValues();
        // Relies on StartingDutyStatusChangeState having cached the request and the previous
        // status before routing here.
        ChangeDutyStatusTransitionEvent.ChangeDutyStatusData eventData = cachedValues.getChangeDutyStatusData();
        HOSApplication hosApplication = HOSApplication.getInstance();

        hosApplication.setPendingSpecialDrivingCondition(new SpecialDrivingCondition(
                1,
                eventData.getFirstComment(),
                eventData.getSecondComment()));


        //If were in violation we can't start pc
        if (hosApplication.isPCInViolation())
        {
            hosApplication.setPendingSpecialDrivingCondition(null);
            return getStateMachine().getFailure(R.string.notification_pc_distance_violation_title);
        }
        // Status 0 is the one whose branch in the start state routes condition 1 here, so a driver
        // already in it skips the OBC check.
        if(cachedValues.getPreviousDutyStatus() == 0)
        {
            return new TransitionData<>(new ChangeDutyStatusTransitionEvent.Success());
        }
        else
        {
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            // Same readiness test as the start state, with an added null check on the linked OBC.
            if (linkedObc != null && linkedObc.isAssociatedToDriver() && linkedObc.isConnected() && SystemState.getObcState() == 1)
            {
                return new TransitionData<>(new ChangeDutyStatusTransitionEvent.CheckDutyStatusChangeData());
            }
            hosApplication.setPendingSpecialDrivingCondition(null);
            return getStateMachine().getFailure(R.string.hos_begin_personal_conveyance_must_have_rtlink);
        }
    }
}
