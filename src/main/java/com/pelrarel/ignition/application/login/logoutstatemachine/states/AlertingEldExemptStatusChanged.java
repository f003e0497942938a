/*
 * Final alert step of the logout workflow, showing the driver the ELD exemption change message.
 * The message is read from the state machine's cached values. FinishingLogoutState stores it there
 * before it fires AlertExemptionChange, so this step relies on that state running first.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;

/**
 * Notify driver in a separate dialog that their ELD exemption has changed
 */
public class AlertingEldExemptStatusChanged extends WorkflowStepState<LogoutStateMachine>
{
	public AlertingEldExemptStatusChanged(@NonNull LogoutStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Alerting driver that their ELD exempt status has changed");
	}

	@Nullable
	@Override
	public TransitionData process()
	{
		// A forced logout skips the alert. Otherwise null picks no transition, which leaves the
		// alert built by getStepInfo for the driver.
		TransitionData result = null;
		if (getStateMachine().getLogoutParams().isForce())
		{
			result = new TransitionData<>(new LogoutTransitionEvent.ForceSkipped());
		}
		return result;
	}

	@NonNull
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		return new WorkflowAlertInfo(getStateMachine().getCachedValues().getEldExemptionChangedMessage());
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Alert;
	}
}
