/*
 * Prompt step shown when the AMGC connection fails during offline login. It offers OK and Cancel
 * buttons under a connect-failed title. The state overrides no process or onExit, so it stores
 * nothing about which button was chosen.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * Prompts user to try again or cancel in the case of the embedded AMGC connection failing
 * during offline login.
 */
public class OfflineAmgcPromptForReconnectState extends WorkflowStepState<LoginStateMachine> {

    public OfflineAmgcPromptForReconnectState(LoginStateMachine stateMachine, int id) {
        super(stateMachine, id, "Prompting to reconnect to AMGC during offline login");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        String message = IgnitionApp.getStringByResId(R.string.vehicle_scan_connect_try_again_msg);
        WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);
        promptInfo.setTitle(IgnitionApp.getStringByResId(R.string.vehicle_scan_connect_failed));
        // Button ids 0 and 1 are what a response reports as the pressed button id. Whatever reads
        // the response must use these same values.
        promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_ok), 0));
        promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_cancel), 1));
        return promptInfo;
    }
}
