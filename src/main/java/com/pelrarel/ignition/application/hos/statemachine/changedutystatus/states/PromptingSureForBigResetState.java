/*
 * Builds a confirmation prompt shown to a driver who declined a Big Reset, asking whether they are
 * sure. The message embeds the effective rule's Big Reset length in hours, taken from the HOS
 * results cached on the state machine. The title matches the one on the first Big Reset prompt.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.xrsmainlibs.R;

public class PromptingSureForBigResetState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
	public PromptingSureForBigResetState(ChangeDutyStatusStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Prompting driver sure to not accept Big Reset");
	}
	
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		// Integer division gives whole hours: 122400 seconds gives 34. The cached HOS results must
		// already be present.
		String message = IgnitionApp.getStringByResId(R.string.hos_manual_big_reset_selection_sure_msg, 
				getStateMachine().getCachedValues().getHosRulesResults().getEffectiveRuleBigResetSeconds() / 3600);

		WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);

		// override default title with something more specific
		promptInfo.setTitle(IgnitionApp.getStringByResId(R.string.hos_manual_big_reset_selection_title));

		// add buttons & render it
		promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_yes), 0));
		// Yes is id 0 and no is id 1, as on the other prompts.
		promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_no), 1));
		return promptInfo;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Prompt;
	}
}
