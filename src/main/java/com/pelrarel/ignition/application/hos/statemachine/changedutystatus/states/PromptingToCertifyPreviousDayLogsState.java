/*
 * Opens the activity where the driver certifies the previous day's logs, passing along which
 * driver the duty status change is for. There is no process override, so showing the step and
 * handling its result are left to the base class and the machine.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;

public class PromptingToCertifyPreviousDayLogsState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
	public PromptingToCertifyPreviousDayLogsState(ChangeDutyStatusStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Prompting driver to certify previous day logs");
	}

	@Override
	public WorkflowStepInfo getStepInfo()
	{
		// The action string picks the certify activity; 1 is the same value passed by the other
		// activity states here.
		WorkflowActivityInfo workflowInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_CERTIFY_PREVIOUS_DAY_LOGS", 1);
	
		Bundle bundle = new Bundle();
		// The key is a literal string; the activity must read this exact key.
		bundle.putBoolean("IBaseContract.KEY_IS_PRIMARY_DRIVER", getStateMachine().getCachedValues().getChangeDutyStatusData().isPrimaryDriver());
		workflowInfo.setArgs(bundle);
		
		return workflowInfo;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Activity;
	}
}
