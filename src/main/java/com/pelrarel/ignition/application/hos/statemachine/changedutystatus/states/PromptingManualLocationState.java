/*
 * A duty-status change goes through this state, which skips itself when a location is already
 * known. Otherwise getStepInfo launches the manual location activity, whose result
 * SavingManualLocationState then reads.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.DriverSession;

/**
 * Prompt for a manual location. This state only prompts
 * if there is no manual location entered and no mobile GPS location.
 */
public class PromptingManualLocationState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
	public PromptingManualLocationState(ChangeDutyStatusStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Prompting for manual location");
	}
	
	@Override
	public TransitionData process()
	{
		// The session is chosen by whether the change is for the primary driver.
		DriverSession session = LoginApplication.getInstance().getDriverSession(getStateMachine().getCachedValues().getChangeDutyStatusData().isPrimaryDriver());
		
		// see if we should short-circuit
		if (StringUtils.isEmpty(session.getManualLocation()) && (HOSApplication.getDutyStatusEventMobileGpsLocation() == null))
		{
			// return null so we get prompted for a manual location
			return null;
		}
		else
		{
			// A stored manual location or a mobile GPS fix is enough: Success moves on without
			// opening the activity. Only when both are missing (an empty location string and a
			// null GPS fix) is the step shown.
			return new TransitionData<ChangeDutyStatusTransitionEvent.Success>(new ChangeDutyStatusTransitionEvent.Success());
		}
	}

	@Override
	public WorkflowStepInfo getStepInfo()
	{
		WorkflowActivityInfo workflowInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_GET_MANUAL_LOCATION", 1);
		
		Bundle args = new Bundle();
		// The activity gets an input timeout of 0 and is allowed to be cancelled. A cancel comes
		// back as Activity.RESULT_CANCELED, which SavingManualLocationState turns into a
		// user-cancel failure.
		args.putInt("BUNDLE_INPUT_TIMEOUT", 0);
		args.putBoolean("BUNDLE_MANUAL_LOCATION_CANCELLABLE", true);
		workflowInfo.setArgs(args);

		return workflowInfo;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Activity;
	}
}
