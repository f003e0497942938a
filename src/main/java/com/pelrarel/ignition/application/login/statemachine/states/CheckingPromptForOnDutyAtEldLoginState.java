package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

/**
 * Prompt ELD driver for On Duty status change if necessary.
 *
 */
public class CheckingPromptForOnDutyAtEldLoginState extends WorkflowStepState<LoginStateMachine>
{
	/**
	 * Initialize a new instance of the CheckingPromptForOnDutyAtEldLoginState class.
	 * 
	 * @param stateMachine The state machine that owns this state.
	 * @param stateId The state ID.
	 */
	public CheckingPromptForOnDutyAtEldLoginState(LoginStateMachine stateMachine,
			int stateId)
	{
		super(stateMachine, stateId, "Showing on duty prompt after ELD login if appropriate");
	}
	
	/**
	 * Process the state.
	 * 
	 * @return TransitionData with the appropriate transition event, or null to show the duty status activity.
	 */
	@Override
	public TransitionData process()
	{
		// VehicleApplication.getInstance() and HOSApplication.getInstance() may return null and
		// are checked below; loginApplication is used without a null check, so the cached values
		// must hold one.
		LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        LoginApplication loginApplication = getStateMachine().getCachedValues().getLoginApplication();
        VehicleApplication vehicleApp = VehicleApplication.getInstance();
		HOSApplication hosApp = HOSApplication.getInstance();

		// Show the "On Duty" prompt only when the vehicle is not in motion and
		// both the login and HOS applications ask for it.
		if(((vehicleApp == null || !vehicleApp.isInMotion()) &&
				(loginApplication.shouldShowOnDutyPrompt(linkedObc))) &&
                (hosApp != null &&
                 hosApp.shouldPromptForDutyStatusChangeOnLogin(getStateMachine().getCachedValues().isPrimaryDriver())))
		{
			/*
			 * null data will trigger the WorkflowStep Activity flow
			 */
			return null;
		}

		// skip the "On Duty" prompt 
		return new TransitionData<>(new LoginTransitionEvent.Success());
	}
	
	/**
	 * Activity type tells the workflow to launch the activity from getStepInfo() whenever
	 * process() returns null.
	 */
	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Activity;
	}
	
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		// The second argument, 0, is passed as given; any change must match what the receiving
		// workflow activity expects.
		WorkflowActivityInfo activityInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_CHANGE_DUTY_STATUS_WITH_ADJUSTMENT",0);
		
		Bundle bundle = new Bundle();
        // These keys and values are read by the duty status change activity, so renaming a key or
        // changing the mode or status numbers changes what that screen does.
        bundle.putString("BUNDLE_ADJUST_TITLE", IgnitionApp.getStringByResId(R.string.hos_list_option_change_duty_status));
        bundle.putBoolean("BUNDLE_IS_DRIVER", getStateMachine().getCachedValues().isPrimaryDriver());
        bundle.putInt("BUNDLE_ADJUSTMENT_MODE", 1);
        // The prompt pre-selects duty status 3; its meaning is defined by the HOS code, not here.
        bundle.putInt("BUNDLE_NEW_DUTY_STATUS", 3);
        bundle.putBoolean("BUNDLE_IS_FROM_LOGIN", true);
        activityInfo.setArgs(bundle);
		return activityInfo;
	}
}
