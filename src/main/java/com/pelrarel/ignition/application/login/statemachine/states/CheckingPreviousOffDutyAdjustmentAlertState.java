/*
 * Alert step that depends on the cached flag saying whether the previous off-duty status was
 * adjusted, a flag set by CheckingOnDutyTooEarlyState. When it was not adjusted, process moves
 * straight on with CheckLogEditsExist; otherwise it returns null. getStepInfo supplies the alert's
 * title and message from string resources.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.xrsmainlibs.R;

public class CheckingPreviousOffDutyAdjustmentAlertState extends WorkflowStepState<LoginStateMachine>
{
    public CheckingPreviousOffDutyAdjustmentAlertState(LoginStateMachine machine, int id)
    {
        super(machine, id, "Checking if alert for previous off-duty adjustment should be shown");
    }

    @Override
    public TransitionData process()
    {
        if (!getStateMachine().getCachedValues().wasPreviousOffDutyAdjusted())
        {
            return new TransitionData<>(new LoginTransitionEvent.CheckLogEditsExist());
        }

        return null;
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Alert;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        WorkflowAlertInfo workflowAlertInfo = new WorkflowAlertInfo(IgnitionApp.getStringByResId(R.string.login_alert_previous_off_duty_adjustment));
        workflowAlertInfo.setTitle(IgnitionApp.getStringByResId(R.string.login_alert_previous_off_duty_adjustment_title));
        return workflowAlertInfo;
    }
}
