/*
 * Decides whether the logout workflow must show the activity for certifying the previous day's
 * logs, and describes that activity. process checks motion first and then the force flag in the
 * machine's logout params, and each check emits an event that moves the machine on. When neither
 * applies, it returns null so no event is raised, and getStepInfo then supplies the activity
 * action with the primary-driver flag as its argument.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

/**
 * Prompts to certify logs from the previous day.
 */
public class PromptingToCertifyPreviousDayLogsState extends WorkflowStepState<LogoutStateMachine> {

    /**
     * Constructs a new {@link PromptingToCertifyPreviousDayLogsState}
     * @param machine A {@link LogoutStateMachine}
     * @param stateId An id for the state
     */
    public PromptingToCertifyPreviousDayLogsState(LogoutStateMachine machine, int stateId) {
        super(machine, stateId, "Prompting driver to certify previous day logs");
    }

    @Override
    public TransitionData process() {
        // Motion is checked before the force flag, so a forced logout while the vehicle moves
        // still reports InMotion rather than ForceSkipped.
        if (VehicleApplication.getInstance().isInMotion()) {
            return new TransitionData(new LogoutTransitionEvent.InMotion());
        }
        else if (getStateMachine().getLogoutParams().isForce()) {
            return new TransitionData(new LogoutTransitionEvent.ForceSkipped());
        }
        return null;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        WorkflowActivityInfo workflowActivityInfo =
                new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_CERTIFY_PREVIOUS_DAY_LOGS", 2);
        Bundle args = new Bundle();
        // The key is a literal string, so the receiving activity must read exactly this text; the
        // value tells it whether the logout is for the primary driver.
        args.putBoolean("IBaseContract.KEY_IS_PRIMARY_DRIVER", getStateMachine().getLogoutParams().isPrimary());
        workflowActivityInfo.setArgs(args);
        return workflowActivityInfo;
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }
}
