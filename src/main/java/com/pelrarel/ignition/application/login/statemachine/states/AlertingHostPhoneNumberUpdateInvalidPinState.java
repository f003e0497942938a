/*
 * Alert step of the login state machine shown when the PIN entered during a host phone number
 * update is rejected. It returns a fixed localized message with the application title and reads no
 * cached state, so its output does not depend on earlier steps.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * Notifies the user that their PIN number was invalid when updating the host phone number.
 */
public class AlertingHostPhoneNumberUpdateInvalidPinState
        extends WorkflowStepState<LoginStateMachine> {

    public AlertingHostPhoneNumberUpdateInvalidPinState( LoginStateMachine stateMachine, int id ) {
        super( stateMachine, id, "Alerting PIN invalid during host phone number update" );
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Alert;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        final String message = IgnitionApp.getStringByResId(R.string.startup_phone_number_update_invalid_pin );

        // The info is built as a WorkflowPromptInfo, a subtype of WorkflowAlertInfo, while getType
        // still reports the Alert step type.
        final WorkflowAlertInfo info = new WorkflowPromptInfo( message );
        info.setTitle( IgnitionApp.getStringByResId( R.string.xata_ignition ) );
        return info;
    }
}
