/*
 * Workflow activity step that shows the log edits screen during login for the cached driver,
 * primary or not, and reports the outcome to HOS when the step ends. getStepInfo() passes the time
 * of the driver log's oldest host-only edit and the primary flag to the screen. onExit() confirms
 * the edits as accepted only when the workflow result's ResultCode is RESULT_OK.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.app.Activity;
import android.os.Bundle;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;

public class ShowingLogEditsPromptState extends WorkflowStepState<LoginStateMachine> {

    public ShowingLogEditsPromptState(LoginStateMachine stateMachine, int stateId) {
        super(stateMachine, stateId, "Prompting for log edits");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        boolean primaryDriver = cachedValues.isPrimaryDriver();
        // The primary flag chooses which driver's log is read, and the same flag is sent to the
        // screen, so the screen and onExit act on the same log.
        DTDateTime oldestHostEdit = cachedValues.getDriverLogManager().getDriverLog(primaryDriver).getOldestHostEditedOnlyUtcDateTime();

        Bundle bundle = new Bundle();
        bundle.putLong("OldestHostEdit", oldestHostEdit.getTime());
        bundle.putBoolean("IsPrimary", primaryDriver);

        WorkflowActivityInfo info = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_SHOW_LOG_EDITS", 0);
        info.setArgs(bundle);

        return info;
    }

    @Override
    public void onExit() {
        super.onExit();

        // If the state is left without a workflow response, HOS is not told anything about the
        // edits.
        if (getStateMachine().getWorkflowResponseDataTransitionEvent().getEvent() == null) {
            return;
        }

        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        IDriverLog driverLog = cachedValues.getDriverLogManager().getDriverLog(cachedValues.isPrimaryDriver());
        // A result intent without a ResultCode defaults to RESULT_CANCELED, so the edits are then
        // confirmed as not accepted.
        int resultCode = cachedValues.getWorkflowResultIntent().getIntExtra("ResultCode", Activity.RESULT_CANCELED);

        HOSApplication.getInstance().confirmDriverLogEdits(driverLog, resultCode == Activity.RESULT_OK);
    }
}
