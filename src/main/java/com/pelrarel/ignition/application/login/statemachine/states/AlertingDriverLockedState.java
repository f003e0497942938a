/*
 * Alert step of the login state machine that tells the driver the account is locked. It reads the
 * lock details from the login response held in the machine's cached values. getStepInfo builds the
 * wait-time text and passes it, together with the attempt count, into a localized string resource.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.xrsmainlibs.R;

/**
 * Alerts the user that their account has been temporarily locked due to repeated attempted logins.
 */
public class AlertingDriverLockedState
        extends WorkflowStepState<LoginStateMachine> {

    public AlertingDriverLockedState( LoginStateMachine machine, int id ) {
        super( machine, id, "Alerting driver locked" );
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Alert;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        final LoginResponse loginResponse = getStateMachine().getCachedValues().getLoginResponse();
        int invalidPinAttempts = 0;
        int secondsToUnlockDriver = 0;
        // With no cached login response both values stay zero, so the message shows 0 attempts and
        // falls through to the 5 second fallback below.
        if ( loginResponse != null ) {
            invalidPinAttempts = loginResponse.getLeastInvalidPswTimesToLockDriver();
            secondsToUnlockDriver = loginResponse.getSecondsToUnlockDriver();
        }

        /* As a back-up plan, set the lock time to at least something to avoid gibberish */
        if ( secondsToUnlockDriver <= 0 ) {
            secondsToUnlockDriver = 5;
        }

        final StringBuilder builder = new StringBuilder();

        // Splits the wait into whole minutes and leftover seconds and leaves out any part that is
        // zero. For example, 125 gives "2 mins 5 seconds ", 120 gives "2 mins ", and the 5 second
        // fallback gives "5 seconds ". The text keeps a trailing space.
        int minutes = secondsToUnlockDriver / 60;
        if ( minutes != 0 ) {
            builder.append( minutes ).append( " mins " );
        }

        int seconds = secondsToUnlockDriver % 60;
        if ( seconds != 0 ) {
            builder.append( seconds ).append( " seconds " );
        }

        final String message = IgnitionApp.getStringByResId(
                R.string.login_confirm_notice_driver_locked_failure,
                String.valueOf( invalidPinAttempts ),
                builder.toString() );

        return new WorkflowAlertInfo( message );
    }
}
