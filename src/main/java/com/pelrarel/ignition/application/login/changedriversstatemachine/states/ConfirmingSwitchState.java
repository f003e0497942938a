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
 * Confirms with the driver that they really do wish to switch drivers.  Primarily used if the wrong
 * button was pressed.
 *
 */
public class ConfirmingSwitchState extends WorkflowStepState<ChangeDriverStateMachine>
{
    /**
     * Create a definition of the step
     *
     * @param stateMachine to execute on
     * @param id of the step
     */
    public ConfirmingSwitchState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Confirming that the drivers want to switch");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        Context context = IgnitionApp.getContext();
        // The co-driver's name goes into the message because the co-driver is the one who becomes
        // the driver.
        String message = context.getString(R.string.login_confirm_notice_change_driver, LoginApplication.getInstance().getCoDriverName());
        WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);
        String title = context.getString(R.string.login_title_change_driver);
        promptInfo.setTitle(title);


        // The button ids are the choices the state machine reads: 0 means yes, which continues the
        // switch, and 1 means no.
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_yes),0));
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_no),1));

        return promptInfo;
    }
}
