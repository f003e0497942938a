/*
 * Terminal failure step that rolls back the logout flags in LoginApplication and reports a failed
 * result with an optional message.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;

/**
 * Represents that the logout workflow failed, enabling a NOK message
 */
public class LogoutFailedState extends WorkflowStepState<LogoutStateMachine>
{
	public LogoutFailedState(@NonNull LogoutStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Logout failed");
	}

	@Nullable
	@Override
	public TransitionData process()
	{
		LoginApplication app = LoginApplication.getInstance();
		// Clears the mobile API flag and cancels the session logout for the selected driver. A
		// co-driver logout also gets cancelCoDriverLogOut. Returning null picks no further
		// transition.
		app.setIsMobileApiLoggingOut(false);
		app.cancelSessionLogout(getStateMachine().getLogoutParams().isPrimary());
		if (!getStateMachine().getLogoutParams().isPrimary())
		{
			app.cancelCoDriverLogOut();
		}
		// The logout is marked unsuccessful last, after the cancellations.
		app.setIsSuccessfulLogout(false);
		return null;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Result;
	}

	@NonNull
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		String message = null;
		// The message comes from the state machine's failure event when one exists. With none, the
		// result carries a null message.
		if (getStateMachine().getLogoutFailureEvent() != null)
		{
			message = getStateMachine().getLogoutFailureEvent().getMessage();
		}
		return new WorkflowResultInfo(false, message);
	}
}
