/*
 * Asks the driver being logged out to confirm the logout with a Yes/No prompt, unless a check in
 * process() settles the outcome first. process() stores the driver's name in mDriverId, and
 * getStepInfo() formats the prompt with it. process() must therefore run before getStepInfo(), or
 * the name is null.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

public class ConfirmingLogoutState extends WorkflowStepState<LogoutStateMachine>
{
	/**
	 * Name of the driver being logged out, set only when process() picks no transition.
	 */
	private String mDriverId;

	public ConfirmingLogoutState(@NonNull LogoutStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Prompting the driver for whether they want to logout");
	}

	@Nullable
	@Override
	public TransitionData process()
	{
		TransitionData result = null;

		LoginApplication loginApp = LoginApplication.getInstance();
		// The primary flag from the logout params selects which driver and which session are
		// checked below.
		boolean isPrimaryDriver = getStateMachine().getLogoutParams().isPrimary();
		Driver driver = loginApp.getDriver(isPrimaryDriver);

		// duty status 2 is driving
		if (loginApp.getDriverSession(isPrimaryDriver).getSelectedDutyStatus() == 2)
		{
			result = new TransitionData<>(new LogoutTransitionEvent.InDriveStatus());
		}
		else if (VehicleApplication.getInstance().isInMotion())
		{
			result = new TransitionData<>(new LogoutTransitionEvent.InMotion());
		}
		else if (getStateMachine().getLogoutParams().isForce() ||
			getStateMachine().getLogoutParams().skipConfirmation())
		{
			result = new TransitionData<>(new LogoutTransitionEvent.ForceSkipped());
		}
		else if (driver == null)
		{
			result = getStateMachine().getGenericFailure();
		}

		// A null result here means driver was non-null, so getName() is never called on a null
		// driver.
		if (result == null)
		{
			mDriverId = driver.getName();
		}

		return result;
	}

	@NonNull
	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Prompt;
	}

	@NonNull
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		Context context = IgnitionApp.getContext();
		WorkflowPromptInfo info = new WorkflowPromptInfo(context.getString(R.string.login_logout_confirm_message, mDriverId));
		info.setTitle(context.getString(R.string.login_title_logout));
		// Yes carries id 0 and No carries id 1.
		info.addButton(new ButtonInfo(context.getString(R.string.btn_yes), 0));
		info.addButton(new ButtonInfo(context.getString(R.string.btn_no), 1));
		return info;
	}
}
