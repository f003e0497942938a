/*
 * Asks the driver a yes/no question about taking a Big Reset and records on the shared cache that
 * the question has been asked. The flag is set in process, before the prompt from getStepInfo is
 * shown, so later states can check it and avoid asking again.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.xrsmainlibs.R;

public class PromptingForBigResetState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
	public PromptingForBigResetState(ChangeDutyStatusStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Prompting for Big Reset");
	}
		
	@Override
	public TransitionData process()
	{
		// Flag that we have prompted for this at least once.
		getStateMachine().getCachedValues().setBigResetAlreadyPrompted(true);
		// Returning null, as the other states here do when they want their step shown rather than
		// skipped, lets the prompt appear after the flag is set.
		return null;
	}
	
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(IgnitionApp.getStringByResId(R.string.hos_manual_big_reset_selection_msg));

		// override default title with something more specific
		promptInfo.setTitle(IgnitionApp.getStringByResId(R.string.hos_manual_big_reset_selection_title));

		// add buttons & render it
		promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_yes), 0));
		// The yes and no button ids, 0 and 1, are what the machine receives as the driver's
		// answer.
		promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_no), 1));
		return promptInfo;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Prompt;
	}
}
