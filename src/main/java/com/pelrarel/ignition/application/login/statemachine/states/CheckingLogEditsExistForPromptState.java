/*
 * Login alert step that warns about existing log edits when the HOS module runs in AOBRD host
 * mode. process skips the alert by returning the DetectNewVersion transition unless that mode is
 * on and the driver log is missing or edited; in that case it returns null. getStepInfo builds the
 * alert. It clears the home-menu flag, sets up the HOS view data for the driver or co-driver if
 * that has not been done yet, and picks a role-specific title with a message from HOSApplication.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

public class CheckingLogEditsExistForPromptState extends WorkflowStepState<LoginStateMachine>
{
    public CheckingLogEditsExistForPromptState(LoginStateMachine machine, int id)
    {
        super(machine, id, "Checking if alert for log edits existing should be shown");
    }

    @Override
    public TransitionData process()
    {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        IDriverLog driverLog = cachedValues.getDriverLogManager().getDriverLog(cachedValues.isPrimaryDriver());

        // Example: in AOBRD host mode a driver whose log is unedited moves on to DetectNewVersion,
        // while the same driver with an edited log, or with no log at all, gets null.
        if (!Config.getInstance().getHosModule().isAobrdHostMode()
                || (driverLog != null && !driverLog.getLogEditedInfo().isEdited()))
        {
            return new TransitionData<>(new LoginTransitionEvent.DetectNewVersion());
        }

        return null;
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Alert;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        // This is a static field, so the change is seen through BaseActivity as a whole, not only
        // by the activity showing this alert.
        BaseActivity.mHasHomeMenu = false;

        HOSApplication hOSApplication = HOSApplication.getInstance();
        String title;

        boolean isPrimaryDriver = getStateMachine().getCachedValues().isPrimaryDriver();
        if (isPrimaryDriver) {
            // make sure the driver has this inited when login
            if (hOSApplication != null) {
                // Setup runs only when no view data generator exists yet for this role, so calling
                // getStepInfo again does not repeat it.
                if (hOSApplication.getLogViewDataGenerator(true) == null) {
                    hOSApplication.driverOnSetup();
                }
            }

            title = IgnitionApp.getStringByResId(R.string.hos_log_edit_title_for_driver);
        } else {
            // make sure the codriver has this inited when login
            if (hOSApplication != null) {
                if (hOSApplication.getLogViewDataGenerator(false) == null) {
                    hOSApplication.coDriverOnSetup();
                }
            }

            title = IgnitionApp.getStringByResId(R.string.hos_log_edit_title_for_co_driver);
        }

        // The message depends on the driver role and on whether the linked OBC is an ELD vehicle.
        String message = HOSApplication.getInstance().getHosLogEditPromptMessage(
                isPrimaryDriver, VehicleApplication.getLinkedObc().isEldVehicle());
        WorkflowAlertInfo workflowAlertInfo = new WorkflowAlertInfo(message);
        workflowAlertInfo.setTitle(title);

        return workflowAlertInfo;
    }
}
