/*
 * Shows a trigger logout form as a workflow activity step when the driver has one. process stops
 * with InMotion while the vehicle moves; otherwise it fetches the form template from the login
 * application and stores it in mFormTemplate. With no form it emits NotNecessary, and with a form
 * it returns null so no event is raised. getStepInfo then builds the show-form activity from the
 * template's id, so it relies on process having run and stored a non-null template.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import android.os.Bundle;

import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

/**
 * Shows any trigger logout forms that the driver is assigned.
 */
public class ShowingLogoutFormIfNecessaryState extends WorkflowStepState<LogoutStateMachine> {

    private static final String LOG_TAG = "ShowingLogoutFormIfNecessaryState";
    /**
     * Set only by process, this holds the form whose id getStepInfo passes on, and it stays null
     * until process runs.
     */
    private IFormTemplate mFormTemplate;

    /**
     * Constructs a new {@link ShowingLogoutFormIfNecessaryState}
     * @param machine A {@link LogoutStateMachine}
     * @param stateId An ID for the state
     */
    public ShowingLogoutFormIfNecessaryState(LogoutStateMachine machine, int stateId) {
        super(machine, stateId, "Showing logout forms if necessary");
    }

    @Override
    public TransitionData process() {
        if (VehicleApplication.getInstance().isInMotion()) {
            return new TransitionData(new LogoutTransitionEvent.InMotion());
        }
        mFormTemplate = LoginApplication.getInstance().getTriggerDriverLogoutForms();
        if (mFormTemplate == null) {
            Logger.get().d(LOG_TAG, "No logout forms to show");
            return new TransitionData(new LogoutTransitionEvent.NotNecessary());
        }
        return null;
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        WorkflowActivityInfo workflowActivityInfo =
                new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_SHOW_FORM_MESSAGE", 2);
        Bundle args = new Bundle();
        // The form is passed by its template id under the literal key FormId, not as the template
        // object.
        args.putLong("FormId", mFormTemplate.getFormTemplateId());
        workflowActivityInfo.setArgs(args);
        return workflowActivityInfo;
    }
}
