/*
 * Activity step that asks the driver to move to off-duty by launching the
 * change-duty-status-with-adjustment action. process() returns InMotion or ForceSkipped when those
 * apply, checked in that order, and otherwise null so the activity runs. The arguments match
 * PromptingForOffDutyAtEldLogoutState's, with the new duty status fixed at 0.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.xrsmainlibs.R;

/**
 * Prompts the driver to change to the off-duty status.
 */
public class PromptingForOffDutyState extends WorkflowStepState<LogoutStateMachine>
{
	public PromptingForOffDutyState(@NonNull LogoutStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Showing off duty prompt");
	}

	@Nullable
	@Override
	public TransitionData process()
	{
		if (VehicleApplication.getInstance().isInMotion())
		{
			return new TransitionData<>(new LogoutTransitionEvent.InMotion());
		}
		// A forced logout skips this prompt.
		if (getStateMachine().getLogoutParams().isForce())
		{
			return new TransitionData<>(new LogoutTransitionEvent.ForceSkipped());
		}
		return null;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Activity;
	}

	@NonNull
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		// A new WorkflowActivityInfo and Bundle are created on every call, so no arguments carry
		// over between calls.
		WorkflowActivityInfo stepInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_CHANGE_DUTY_STATUS_WITH_ADJUSTMENT", 2);
		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_ADJUST_TITLE", IgnitionApp.getStringByResId(R.string.hos_list_option_change_duty_status));
		// BUNDLE_IS_DRIVER is true for a primary-driver logout and false for a co-driver one.
		bundle.putBoolean("BUNDLE_IS_DRIVER", getStateMachine().getLogoutParams().isPrimary());
		bundle.putInt("BUNDLE_ADJUSTMENT_MODE", 2);
		// duty status 0 is off duty
		bundle.putInt("BUNDLE_NEW_DUTY_STATUS", 0);
		stepInfo.setArgs(bundle);
		return stepInfo;
	}
}
