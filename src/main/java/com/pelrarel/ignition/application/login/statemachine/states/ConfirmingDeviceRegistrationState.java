/*
 * Defines a prompt step in the login workflow that shows the restart notice with two buttons. It
 * has no process logic of its own, so the workflow framework relies on getType to decide how to
 * present the step and on getStepInfo for its text and buttons.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.Context;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * Prompts the user to confirm device registration.
 *
 */
public class ConfirmingDeviceRegistrationState extends WorkflowStepState<LoginStateMachine>
{
	/**
	 * Initializes a new instance of the ConfirmingDeviceRegistrationState
	 * class.
	 * 
	 * @param stateMachine
	 *            The state machine that owns this state.
	 * @param stateId
	 *            The state ID.
	 */
	public ConfirmingDeviceRegistrationState(LoginStateMachine stateMachine,
			int stateId)
	{
		super(stateMachine, stateId, "Confirming device registration");
	}
	
	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		// Prompt type tells the workflow framework to render the WorkflowPromptInfo from
		// getStepInfo instead of launching an activity.
		return WorkflowStepInfo.WorkflowStepType.Prompt;
	}
	
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		Context context = IgnitionApp.getContext();
		WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(
				context.getString(R.string.login_confirm_notice_restart_xrs)
				);

		// OK is added first with value 0 and Cancel second with value 1; the value of the chosen
		// button is what the prompt reports back.
		promptInfo.addButton(new ButtonInfo(
				context.getString(R.string.btn_ok),
				0
				)
		);
		
		promptInfo.addButton(new ButtonInfo(
				context.getString(R.string.btn_cancel),
				1
				)
		);

		return promptInfo;
	}
}
