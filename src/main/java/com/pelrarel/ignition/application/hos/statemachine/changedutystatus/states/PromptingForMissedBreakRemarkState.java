/*
 * Hands off to an activity, reached by an action string, where the driver enters a missed rest
 * break remark. It reads only whether the change is for the primary driver from the shared cache.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;

public class PromptingForMissedBreakRemarkState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
	public PromptingForMissedBreakRemarkState(ChangeDutyStatusStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Prompting for missed break remark");
	}

	@Override
	public WorkflowStepInfo getStepInfo()
	{
		// The second argument, 1, goes with the action string; the other activity states here pass
		// the same value.
		WorkflowActivityInfo workflowInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_INPUT_MISSED_BREAK_REMARK", 1);

		Bundle args = new Bundle();
		// Tells the activity which of the two drivers the remark is for, taken from the change
		// request.
		args.putBoolean("BUNDLE_CURRENT_DRIVER", getStateMachine().getCachedValues().getChangeDutyStatusData().isPrimaryDriver());
		workflowInfo.setArgs(args);

		return workflowInfo;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Activity;
	}

}
