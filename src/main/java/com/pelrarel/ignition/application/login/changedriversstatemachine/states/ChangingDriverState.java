package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverTransitionEvent;

/**
 * Updates the Driver Session to reflect the change of drivers.
 *
 */
public class ChangingDriverState extends LogicState<ChangeDriverStateMachine>
{
    /**
     * Create a definition of the step
     *
     * @param stateMachine to execute on
     * @param id of the step
     */
    public ChangingDriverState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Changing driver");
    }

    @Override
    public TransitionData process()
    {
        // The outcome rests wholly on switchDriver(). A false return gives the generic failure,
        // which carries no specific reason.
        if (LoginApplication.getInstance().switchDriver())
        {
            return new TransitionData<>(new ChangeDriverTransitionEvent.Success());
        }
        else
        {
            return getStateMachine().getGenericFailure();
        }
    }
}
