/*
 * Builds the alert shown during a driver change when the vehicle or combination is reported unsafe
 * to operate. The message and the change-driver title are read from localized resources through
 * the application-wide context. The Alert step type goes with the WorkflowAlertInfo returned,
 * which, unlike the Prompt steps, has no buttons.
 */
package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import android.content.Context;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * Alerts the driver that the vehicle combination is unsafe to operate.
 *
 */
public class AlertingVehicleComboUnsafeState extends WorkflowStepState<ChangeDriverStateMachine>
{
    /**
     * Create a definition of the step
     *
     * @param stateMachine to execute on
     * @param id of the step
     */
    public AlertingVehicleComboUnsafeState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Alerting that the vehicle combination is unsafe");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Alert;
    }

    /**
     * Builds a new alert on every call, so the text always follows the current resources and
     * locale.
     */
    @Override
    public WorkflowStepInfo getStepInfo()
    {
        Context context = IgnitionApp.getContext();
        String message = context.getString(R.string.login_vehicle_or_combination_unsafe_to_operate);
        WorkflowAlertInfo alertInfo = new WorkflowAlertInfo(message);
        // This title is the same change-driver title that the prompt steps use, so every screen of
        // this workflow carries one heading.
        String title = context.getString(R.string.login_title_change_driver);
        alertInfo.setTitle(title);
        return alertInfo;
    }
}
