/*
 * Builds a second yes/no prompt that asks the co-driver to confirm the equipment really is unsafe.
 * It carries the shared change-driver title. Unlike the safe-to-operate prompt, its message takes
 * no format argument, so no driver name appears.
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
 * Asks the co-driver if indeed the combination is unsafe or not.
 *
 */
public class PromptingSureUnsafeState extends WorkflowStepState<ChangeDriverStateMachine>
{
    /**
     * Create a definition of the step
     *
     * @param stateMachine to execute on
     * @param id of the step
     */
    public PromptingSureUnsafeState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Double-checking that codriver wants to mark equipment unsafe");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        // Prompt goes with the WorkflowPromptInfo returned below, which carries the two answer
        // buttons.
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        Context context = IgnitionApp.getContext();
        // A plain resource lookup with no arguments, so the text is fixed apart from localization.
        String message = context.getString(R.string.login_confirm_vehicle_or_combination_unsafe_to_operate_prompt);
        WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);
        String title = context.getString(R.string.login_title_change_driver);
        promptInfo.setTitle(title);

        // Yes takes id 0 and No id 1, matching the button order and ids of the other yes/no
        // prompts in this workflow.
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_yes), 0));
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_no),1));

        return promptInfo;
    }
}
