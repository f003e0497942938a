/*
 * Entry step of the logout workflow. It reports the EntryPoint type and does not override
 * process(), so it adds no branching of its own.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import androidx.annotation.NonNull;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;

/**
 * Represents the entry point to the workflow.
 */
public class AwaitingLogoutState extends WorkflowStepState<LogoutStateMachine>
{
	public AwaitingLogoutState(@NonNull LogoutStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Awaiting logout");
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.EntryPoint;
	}

	@NonNull
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		// The alert shows getName() directly, with no localized resource.
		return new WorkflowAlertInfo(getName());
	}
}
