/*
 * Builds the prompt shown during a driver change when an oilfield state is active, asking the
 * driver to confirm ending it. It offers OK and Cancel under the shared change-driver title. Its
 * message reuses the resource of the HOS logout oilfield notification.
 */
package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import android.content.Context;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * Informs the driver that they are in an oilfield state and needing to do something about it
 *
 */
public class PromptingEndOilfieldState extends WorkflowStepState<ChangeDriverStateMachine>
{
    /**
     * Create a definition of the step
     *
     * @param stateMachine to execute on
     * @param id of the step
     */
    public PromptingEndOilfieldState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Prompting the driver for whether they want to end oilfield state");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        // Prompt goes with the WorkflowPromptInfo returned below, which carries buttons, unlike
        // the Alert steps.
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        Context context = IgnitionApp.getContext();
        // The message is read from the HOS logout notification resource, not from a
        // change-driver-specific string.
        String message = context.getString(R.string.notification_hos_logout_oilfiled_content);
        WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);
        String title = context.getString(R.string.login_title_change_driver);
        promptInfo.setTitle(title);

        // OK is added first with id 0 and Cancel second with id 1, the same positive-first
        // numbering as the yes/no prompts of this workflow.
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_ok), 0));
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_cancel), 1));

        return promptInfo;
    }
}
