/*
 * Decides whether to warn a driver who is going on duty too early, and builds that warning prompt.
 * process runs first: it reads the driver log for the driver named in the cached change request
 * and either skips ahead with Success, asks for the prompt by returning null, or fails when data
 * is missing. The prompt's text comes from HOSApplication rather than a string resource.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.xrsmainlibs.R;

public class PromptingIfOnDutyTooEarlyState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
	public PromptingIfOnDutyTooEarlyState(ChangeDutyStatusStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Prompting to continue or not if going on duty too early");
	}

	@Override
	public TransitionData process()
	{
		ChangeDutyStatusStateMachine.CachedValues cache = getStateMachine().getCachedValues();
		IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(cache.getChangeDutyStatusData().isPrimaryDriver());

		if ((cache.getHosRulesResults() != null) && (driverLog != null))
		{
			// The previous status comes from the live driver log, not from the cache's stored
			// previous duty status.
			final int previousDutyStatus = driverLog.getCurrentDutyStatus();
			final int newDutyStatus = cache.getChangeDutyStatusData().getNewDutyStatus();
			// The warning applies only when moving into status 3 from status 1 or 0 and
			// HOSApplication says it is required. From 2 to 3, or when it is not required, the
			// step is skipped.
			if ((newDutyStatus == 3) && ((previousDutyStatus == 1) || (previousDutyStatus == 0))
					&& HOSApplication.getInstance().isEarlyOnDutyWarningRequired())
			{
				// Null leaves the step in place so its prompt is shown.
				return null;
			}
			else
			{
				return new TransitionData<ChangeDutyStatusTransitionEvent.Success>(new ChangeDutyStatusTransitionEvent.Success());
			}
		}
		else
		{
			// Missing HOS results or a missing driver log ends the change with the machine's
			// generic failure.
			return getStateMachine().getGenericFailure();
		}
	}

	@Override
	public WorkflowStepInfo getStepInfo()
	{
		String title = IgnitionApp.getStringByResId(R.string.hos_warn_title);
		String message = HOSApplication.getInstance().getEarlyOnDutyMessage();
		WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);
		promptInfo.setTitle(title);
		promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_yes), 0));
		promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_no), 1));
		return promptInfo;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Prompt;
	}
}
