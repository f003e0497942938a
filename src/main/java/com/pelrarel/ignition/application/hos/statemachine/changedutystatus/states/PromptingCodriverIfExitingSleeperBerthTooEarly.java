/*
 * Builds the yes/no prompt asked of a codriver who is leaving the sleeper berth too early in the
 * change-duty-status workflow. The message embeds the rule's minimum sleeper time in a moving
 * vehicle, read from the HOS rules results cached on the state machine. No process override is
 * shown, so moving past this step is left to the base step state and the machine.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.xrsmainlibs.R;

public class PromptingCodriverIfExitingSleeperBerthTooEarly extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
	public PromptingCodriverIfExitingSleeperBerthTooEarly(ChangeDutyStatusStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Prompting codriver whether to exit sleeper berth too early");
	}

	@Override
	public WorkflowStepInfo getStepInfo()
	{
		HOSRulesResults hosResults = getStateMachine().getCachedValues().getHosRulesResults();

		// Integer division truncates seconds to whole hours: 27000 seconds gives 27000 / 3600 = 7,
		// not 7.5. The cached HOS results must be set before this step is shown.
		String dialogBody = IgnitionApp.getStringByResId(R.string.hos_co_driver_sleeper_berth_exit_too_early_msg, hosResults.getHosRules().getSbMinSleeperInMovingVehicleSeconds() / 3600);

		WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(dialogBody);
		promptInfo.setTitle(IgnitionApp.getStringByResId(R.string.hos_co_driver_sleeper_berth_exit_too_early_title));
		String labelYes = IgnitionApp.getStringByResId(R.string.btn_yes);
		// Button id 0 stands for yes and 1 for no, the same pairing the other prompt states here
		// use.
		promptInfo.addButton(new ButtonInfo(labelYes, 0));
		String labelNo = IgnitionApp.getStringByResId(R.string.btn_no);
		promptInfo.addButton(new ButtonInfo(labelNo, 1));
		return promptInfo;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Prompt;
	}

}
