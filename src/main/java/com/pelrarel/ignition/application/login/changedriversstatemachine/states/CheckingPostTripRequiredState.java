package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import android.content.Context;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.xrsmainlibs.R;

/**
 * Verifies if the driver has completed the post trip inspection or not.
 *
 */
public class CheckingPostTripRequiredState extends LogicState<ChangeDriverStateMachine>
{
    /**
     * Verifies if the driver has completed the post trip inspection or not.
     *
     * @param stateMachine executing
     * @param id of the state
     */
    public CheckingPostTripRequiredState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Checking if post-trip DVIR required");
    }

    @Override
    public TransitionData process()
    {
        // An OBC that is not connected means summary data is unavailable, which is passed on to
        // the post-trip requirement check.
        boolean summaryDataAvailable = VehicleApplication.getLinkedObc().isConnected();

        if (InspectionState.getInstance().isPostTripRequired(summaryDataAvailable)) //Have not completed post trip
        {
            //Inform the main driver that they need to handle the post trip
            Context context = IgnitionApp.getContext();
            // The message names the primary driver, since the post trip belongs to the driver
            // handing over, not to the co-driver.
            String message = String.format(context.getString(R.string.login_primary_driver_needs_to_complete_post_trip),
                LoginApplication.getInstance().getDriverName());

            return new TransitionData<>(new ChangeDriverTransitionEvent.Failure(message));
        }
        else
        {
            return new TransitionData<>(new ChangeDriverTransitionEvent.Success());
        }
    }
}
