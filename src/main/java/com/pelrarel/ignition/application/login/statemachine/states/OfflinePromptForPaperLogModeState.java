/*
 * Prompt step that asks during offline login whether to enter paper log mode. getStepInfo offers
 * OK (id 0) and Cancel (id 1). On exit, the pressed button id is turned into a boolean and stored
 * in the cached values. OfflineRestoringLoginState later reads that value to decide whether to
 * start paper log mode.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResponseData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * Asks the driver during offline login whether to enter paper log mode and stores the answer.
 */
public class OfflinePromptForPaperLogModeState extends WorkflowStepState<LoginStateMachine> {

    public OfflinePromptForPaperLogModeState(LoginStateMachine stateMachine, int id) {
        super(stateMachine, id, "Prompting driver to enter paper log mode during offline login");
    }

    @Override
    public void onExit() {
        // The base exit logic runs first, then the answer is recorded.
        super.onExit();

        // Precondition: a workflow response event is present when this state exits, since
        // getEvent() is dereferenced directly.
        int buttonPressedId = getStateMachine().getWorkflowResponseDataTransitionEvent().getEvent().getButtonPressedId();
        // Example: OK gives id 0, so the value is true. Cancel gives 1, so it is false, and any
        // other id is also false.
        boolean enterPaperMode = (buttonPressedId == 0);
        getStateMachine().getCachedValues().setOfflinePaperLogModeRequired(enterPaperMode);
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        String message = IgnitionApp.getStringByResId(R.string.tip_enter_paper_log_mode);
        WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);
        promptInfo.setTitle(IgnitionApp.getStringByResId(R.string.enter_paper_log_mode_title));
        // These ids must stay in step with the comparison in onExit; swapping them would invert
        // the stored answer.
        promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_ok), 0));
        promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_cancel), 1));
        return promptInfo;
    }
}
