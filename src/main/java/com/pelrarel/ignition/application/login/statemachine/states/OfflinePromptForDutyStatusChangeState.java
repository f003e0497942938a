/*
 * Activity step that asks for a duty status change during offline login. process asks HOS whether
 * a prompt is needed. If not, it moves straight to Success; otherwise it returns no transition.
 * getStepInfo describes the change-duty-status activity and its argument bundle.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.xrsmainlibs.R;

/**
 * Prompts the driver to change duty status during offline login, when HOS requires it.
 */
public class OfflinePromptForDutyStatusChangeState extends WorkflowStepState<LoginStateMachine> {

    public OfflinePromptForDutyStatusChangeState(LoginStateMachine stateMachine, int id) {
        super(stateMachine, id, "Showing duty status prompt during offline login");
    }

    @Override
    public TransitionData process() {
        // The true argument is passed to HOS as is. A false answer skips the activity with a
        // Success transition, while a null return requests no transition at all.
        if (!HOSApplication.getInstance().shouldPromptForDutyStatusChangeOnLogin(true)) {
            return new TransitionData<>(new LoginTransitionEvent.Success());
        } else {
            return null;
        }
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        // The action string and the bundle keys below are passed verbatim, so renaming any of them
        // must be mirrored wherever they are read. The request code is 0.
        WorkflowActivityInfo activityInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_CHANGE_DUTY_STATUS_WITH_ADJUSTMENT", 0);
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_ADJUST_TITLE", IgnitionApp.getStringByResId(R.string.hos_list_option_change_duty_status));
        // Carries whether this login is for the primary driver, so a co-driver login sends false.
        bundle.putBoolean("BUNDLE_IS_DRIVER", getStateMachine().getCachedValues().isPrimaryDriver());
        // The adjustment mode 1 and new duty status 3 are fixed values passed through unchanged.
        bundle.putInt("BUNDLE_ADJUSTMENT_MODE", 1);
        bundle.putInt("BUNDLE_NEW_DUTY_STATUS", 3);
        bundle.putBoolean("BUNDLE_IS_FROM_LOGIN", true);
        activityInfo.setArgs(bundle);
        return activityInfo;
    }
}
