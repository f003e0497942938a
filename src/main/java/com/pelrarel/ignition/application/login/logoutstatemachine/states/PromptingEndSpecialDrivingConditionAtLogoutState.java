/*
 * Prompt step asking the driver whether to end a special driving condition before ELD logout.
 * process() skips the prompt when the vehicle is moving, when the logout is forced, or when the
 * condition is 0. It returns null only when a non-zero condition remains. getStepInfo() then picks
 * the prompt text from that same condition value in the logout params.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.xrsmainlibs.R;

/**
 * Asks the driver whether to end their special driving condition before ELD logout
 */
public class PromptingEndSpecialDrivingConditionAtLogoutState extends WorkflowStepState<LogoutStateMachine>
{
	public PromptingEndSpecialDrivingConditionAtLogoutState(@NonNull LogoutStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Showing end special driving condition prompt before ELD logout");
	}

	@Nullable
	@Override
	public TransitionData process()
	{
		// Motion wins over force, and force wins over the condition check, so a forced logout
		// never reaches the condition test.
		if (VehicleApplication.getInstance().isInMotion())
		{
			return new TransitionData<>(new LogoutTransitionEvent.InMotion());
		}

		LogoutTransitionEvent.LogoutParams logoutParams = getStateMachine().getLogoutParams();
		if (logoutParams.isForce())
		{
			return new TransitionData<>(new LogoutTransitionEvent.ForceSkipped());
		}

		// Condition 0 sends the flow straight to EldLogout without showing anything.
		if (logoutParams.getSpecialDrivingCondition() == 0)
		{
			// no prompt needed, continue to ELD logout
			return new TransitionData<>(new LogoutTransitionEvent.EldLogout());
		}

		// yard move or personal driving. ask if they want to end that status
		return null;
	}

	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Prompt;
	}

	@NonNull
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		// need to prompt for end Special Driving Condition
		int specialDrivingCondition = getStateMachine().getLogoutParams().getSpecialDrivingCondition();

		final Context context = IgnitionApp.getContext();
		// Only the value 2 selects the yard-move text. Any other value, 0 included, gets the
		// personal-conveyance text.
		int promptId = specialDrivingCondition == 2 ?
			R.string.hos_end_yard_move :
			R.string.hos_end_personal_conveyance;
		final WorkflowPromptInfo info = new WorkflowPromptInfo(
			context.getString(promptId));
		info.setTitle(context.getString(R.string.hos_end_special_driving_condition));
		// Yes carries id 0 and No carries id 1, the same pairing as the logout confirmation
		// prompt.
		info.addButton(new ButtonInfo(context.getString(R.string.btn_yes), 0));
		info.addButton(new ButtonInfo(context.getString(R.string.btn_no), 1));

		return info;
	}
}
