/*
 * Runs the login workflow step that connects to AMG-C during an offline login, carried out as an
 * external activity launched by an action string. When the step is left, it copies the workflow
 * result intent into the cached OBC connection data. It also sets the flag that makes the offline
 * ELD login prompt required.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;

public class OfflineConnectToAmgcState extends WorkflowStepState<LoginStateMachine> {
    public OfflineConnectToAmgcState(LoginStateMachine parent, int stateID) {
        super(parent, stateID, "Connecting to AMG-C during offline login");
    }

    @Override
    public void onExit() {
        // The base exit logic runs first; the cached values are only changed afterwards.
        super.onExit();

        //cache the OBC connection params from the AMG-C workflow result
        LoginStateMachine parent = getStateMachine();
        LoginStateMachine.CachedValues cachedValues = parent.getCachedValues();
        // The result intent is stored as-is, so whatever the AMG-C activity returned becomes the
        // OBC connection data, even if no result was cached.
        cachedValues.setObcConnectionData(cachedValues.getWorkflowResultIntent());

        //flag that the offline ELD login prompt is required
        cachedValues.setOfflineEldLoginPromptRequired( true );
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        // Activity type matches getStepInfo, which returns an activity description rather than
        // another step kind.
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        WorkflowActivityInfo stepInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_CONNECT_AMGC", 0);
        // The activity gets an empty argument bundle; no login data is passed to it.
        Bundle args = new Bundle();
        stepInfo.setArgs(args);
        return stepInfo;
    }
}
