/*
 * Alert step of the login state machine that confirms the host phone number update succeeded. It
 * builds a plain WorkflowAlertInfo from two localized strings, the application title and the
 * success message. It reads no cached state, so the same text is shown every time this step is
 * reached.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * An alerting state that is used to communicate to the user that the phone number update was
 * successful.
 */
public class AlertingHostPhoneNumberUpdateSuccessState
        extends WorkflowStepState<LoginStateMachine> {

    public AlertingHostPhoneNumberUpdateSuccessState( LoginStateMachine stateMachine, int id ) {
        super( stateMachine, id, "Alerting that the host phone number update was successful" );
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Alert;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        final String title = IgnitionApp.getStringByResId( R.string.xata_ignition );
        final String message = IgnitionApp.getStringByResId( R.string.startup_phone_number_update_success_only );

        // Unlike the invalid PIN alert, this step uses WorkflowAlertInfo directly rather than the
        // prompt subtype.
        final WorkflowAlertInfo info = new WorkflowAlertInfo( message );
        info.setTitle( title );
        return info;
    }
}
