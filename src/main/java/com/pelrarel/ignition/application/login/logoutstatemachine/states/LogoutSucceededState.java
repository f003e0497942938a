/*
 * Terminal success step that updates LoginApplication's logout flags and reports a successful
 * result with no message.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.worker.ProcessPendingEntriesTask;

/**
 * Represents that the logout workflow succeeded
 */
public class LogoutSucceededState extends WorkflowStepState<LogoutStateMachine>
{
	public LogoutSucceededState(@NonNull LogoutStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Logout succeeded");
	}

	@Nullable
	@Override
	public TransitionData process()
	{
		LoginApplication loginApp = LoginApplication.getInstance();
		loginApp.setIsMobileApiLoggingOut(false);
		loginApp.setIsSuccessfulLogout(true);
		// When LoginApplication no longer reports a login, the view state is marked invalid and a
		// ProcessPendingEntriesTask is started with a null second argument. If a login remains,
		// only the active driver is reset.
		if (!loginApp.isLogin())
		{
			IgnitionApp.getInstance().setApplicationViewStateInvalid(true);

			ProcessPendingEntriesTask processPendingTask = new ProcessPendingEntriesTask(loginApp, null);
			processPendingTask.start();
		}
		else
		{
			loginApp.resetActiveDriver();
		}

		// Returning null picks no further transition from this result step.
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
		// Success carries no message, unlike LogoutFailedState, which may pass one.
		return new WorkflowResultInfo(true, null);
	}
}
