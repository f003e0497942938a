/*
 * Builds the yes/no prompt that asks whether the vehicle or combination is safe to operate before
 * the driver change continues. The co-driver's name is inserted into the localized message. The
 * prompt carries the shared change-driver title.
 */
package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import android.content.Context;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * Asks the co-driver if the combination is safe to operate before starting the
 * change of driver process.
 *
 */
public class PromptingSafeToOperateState extends WorkflowStepState<ChangeDriverStateMachine>
{
    /**
     * Create a definition of the step
     *
     * @param stateMachine to execute on
     * @param id of the step
     */
    public PromptingSafeToOperateState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Prompting codriver for whether the equipment is safe to operate");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        // Prompt goes with the WorkflowPromptInfo built below and its two buttons.
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {

        Context context = IgnitionApp.getContext();
        // The co-driver name is read from LoginApplication each time the step info is built, so it
        // reflects whoever is co-logged-in at that moment. getString formats it into the resource.
        String message = context.getString(R.string.login_confirm_vehicle_or_combination_safe_to_operate, LoginApplication.getInstance().getCoDriverName());
        WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);
        String title = context.getString(R.string.login_title_change_driver);
        promptInfo.setTitle(title);

        // Yes is added first with id 0 and No second with id 1. The ids are the only thing that
        // tells the two choices apart apart from their labels.
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_yes), 0));
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_no),1));

        return promptInfo;
    }
}
