/*
 * Shows a fixed yes/no prompt about the oilfield exemption, with a specific title and message from
 * string resources. It reads no state from the machine's cache, so the prompt is the same every
 * time it is shown.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.xrsmainlibs.R;

public class PromptingForOilfieldWaitState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
	public PromptingForOilfieldWaitState(ChangeDutyStatusStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Prompting for oilfield wait");
	}

	@Override
	public WorkflowStepInfo getStepInfo()
	{
		WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(IgnitionApp.getStringByResId(R.string.hos_oilfield_exemption_msg));

		// override default title with something more specific
		promptInfo.setTitle(IgnitionApp.getStringByResId(R.string.hos_oilfield_exemption_title));

		// add buttons & render it
		promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_yes), 0));
		// Id 0 is yes and id 1 is no; the workflow uses the id to tell the driver's answer apart.
		promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_no), 1));
		return promptInfo;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Prompt;
	}

}
