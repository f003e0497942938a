package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverTransitionEvent;
import com.pelrarel.ignition.common.inspect.InspectionState;

/**
 * Checks to see if we have any inspections requiring a safe to operate confirm back during
 * a change driver.
 *
 */
public class CheckingSafeToOperateRequiredState extends LogicState<ChangeDriverStateMachine>
{
    /**
     * Checks to see if we have any inspections requiring a safe to operate confirm back during
     * a change driver.
     *
     * @param stateMachine executing
     * @param id of the state
     */
    public CheckingSafeToOperateRequiredState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Checking if safe-to-operate is required at switch");
    }

    @Override
    public TransitionData process()
    {
        // 65537 identifies the inspection application
        if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR) &&
            InspectionState.getInstance().hasPendingInspectionsWithPreTripOn())
        {
            // SafeToOperateRequired sends the flow to the safe-to-operate prompt before the
            // switch. ChangeDriver skips that prompt.
            return new TransitionData<>(new ChangeDriverTransitionEvent.SafeToOperateRequired());
        }
        else
        {
            return new TransitionData<>(new ChangeDriverTransitionEvent.ChangeDriver());
        }
    }
}
