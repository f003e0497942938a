/*
 * Workflow activity step that decides whether login should show the change-duty-status screen.
 * process returns a Success transition unless the early on-duty check applies. When that check
 * applies, it returns null for a co-driver, and also for a primary driver whose linked OBC is not
 * associated to a driver. getStepInfo describes the activity to launch: an intent action plus a
 * Bundle of arguments marked as coming from login. The early check needs the HOS app to be
 * available, its login-prompt rule to agree for this driver role, and the demo-tag exclusion to
 * pass.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

public class CheckingDutyStatusPromptState extends WorkflowStepState<LoginStateMachine>
{
    public CheckingDutyStatusPromptState(LoginStateMachine machine, int id)
    {
        super(machine, id, "Showing duty status prompt if appropriate");
    }

    @Override
    public TransitionData process()
    {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        boolean isPrimaryDriver = getStateMachine().getCachedValues().isPrimaryDriver();

        // Example: when the early check is true, a primary driver whose OBC is already associated
        // to a driver still falls through to Success, while a co-driver in the same case gets
        // null.
        if (isNeedDetectOnDutyEarly())
        {
            if (isPrimaryDriver && !linkedObc.isAssociatedToDriver())
            {
                return null;
            }
            else if (!isPrimaryDriver)
            {
                return null;
            }
        }

        return new TransitionData(new LoginTransitionEvent.Success());
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        // The driver role placed in the arguments is read from the cached values, the same source
        // process uses; the numeric values are passed to the activity unchanged.
        WorkflowActivityInfo workflowActivityInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_CHANGE_DUTY_STATUS_WITH_ADJUSTMENT",
                0);
        Bundle activityParentData = new Bundle();
        activityParentData.putString("BUNDLE_ADJUST_TITLE", IgnitionApp.getStringByResId(R.string.hos_list_option_change_duty_status));
        activityParentData.putBoolean("BUNDLE_IS_DRIVER", getStateMachine().getCachedValues().isPrimaryDriver());
        activityParentData.putInt("BUNDLE_ADJUSTMENT_MODE", 1);
        activityParentData.putInt("BUNDLE_NEW_DUTY_STATUS", 3);
        activityParentData.putBoolean("BUNDLE_IS_FROM_LOGIN", true);
        workflowActivityInfo.setArgs(activityParentData);
        return workflowActivityInfo;
    }

    /**
     * Returns true if the HOS application is available and should prompt for a duty status change
     * on login, and the demo account does not skip that prompt; otherwise returns false.
     * @return true if the duty status prompt should be checked, otherwise false.
     */
    private boolean isNeedDetectOnDutyEarly()
    {
        // Checked first so HOSApplication is not consulted when the HOS app is unavailable; a null
        // HOS instance below also gives false.
        if(!ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_HOS))
        {
            return false;
        }

        boolean isPrimaryDriver = getStateMachine().getCachedValues().isPrimaryDriver();
        HOSApplication hosApplication = HOSApplication.getInstance();
        return hosApplication != null
                && hosApplication.shouldPromptForDutyStatusChangeOnLogin(isPrimaryDriver)
                && isDemoNotOnDutyEarly();
    }

    /**
     * Returns false only in demo mode when the demo user tag is 90, 76, 80 or in the inclusive
     * range 40 to 47. For example, tag 43 in demo mode gives false, tag 48 gives true, and any tag
     * outside demo mode gives true.
     */
    private boolean isDemoNotOnDutyEarly()
    {
        LoginApplication loginApp = getStateMachine().getCachedValues().getLoginApplication();
        boolean isDemo = IgnitionGlobals.isDemo();

        return !(isDemo
                    && (loginApp.getDemoUserTag() == 90
                        || loginApp.getDemoUserTag() == 76
                        || (loginApp.getDemoUserTag() >= 40
                            && loginApp.getDemoUserTag() <= 47)
                        || loginApp.getDemoUserTag() == 80));
    }
}
