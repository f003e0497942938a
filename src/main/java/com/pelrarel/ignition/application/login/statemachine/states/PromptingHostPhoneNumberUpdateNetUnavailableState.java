/*
 * A prompt step is shown when the host phone number update could not reach the network. It offers
 * Retry and Cancel under the application title. Its strings are read through
 * IgnitionApp.getStringByResId rather than a Context.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * This state is used when the network is unavailable when trying to update the host phone number.
 */

public class PromptingHostPhoneNumberUpdateNetUnavailableState extends WorkflowStepState<LoginStateMachine>
{
    public PromptingHostPhoneNumberUpdateNetUnavailableState(LoginStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Prompting for retry after net unavailable during host phone number update");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        String message = IgnitionApp.getStringByResId(R.string.startup_phone_number_update_fail);
        WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);
        promptInfo.setTitle(IgnitionApp.getStringByResId(R.string.xata_ignition));
        // Retry is id 0 and Cancel is id 1, in the same order as the other prompts, where the
        // first button means go ahead.
        promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_retry), 0));
        promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_cancel), 1));
        return promptInfo;
    }
}
