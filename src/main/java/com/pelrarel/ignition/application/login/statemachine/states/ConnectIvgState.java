/*
 * Runs the connect-to-IVG activity as a workflow step with an empty argument bundle. When the
 * state is left, it copies the activity's result intent from the cached values into the OBC
 * connection data so that later states can read it.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;

/**
 * State that starts the connect to IVG activity.
 *
 */
public class ConnectIvgState extends WorkflowStepState<LoginStateMachine>
{
	public ConnectIvgState(LoginStateMachine stateMachine, int stateId)
	{
		super(stateMachine, stateId, "Connecting to IVG");
	}

	/**
	 * Process the on exit to the state saving the return data from the Workflow.
	 */
	@Override
	public void onExit()
	{
		// The base exit handling runs first; then the result intent held in the cached values is
		// stored as the connection data, and a null result is stored as null.
		super.onExit();

		LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
		cachedValues.setObcConnectionData(cachedValues.getWorkflowResultIntent());
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Activity;
	}
	
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		WorkflowActivityInfo activityInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_CONNECT_IVG", 0);
		
		Bundle bundle = new Bundle();
		activityInfo.setArgs(bundle);
		
		return activityInfo;
	}
}
