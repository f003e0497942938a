/*
 * An activity step may ask a driver to certify previous day logs during login. process() picks the
 * primary or co-driver log using the cached flag. If that log exists and its current duty status
 * is 3, it returns null so the certify activity is shown; otherwise it moves on with Success.
 * getStepInfo() passes the same primary-driver flag to the activity in a bundle.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;

/**
 * State used by login state machine as part of asking the driver to certify their logs
 * for unconfirmed day logs.
 */

public class PromptingToCertifyPreviousDayLogsLoginState extends WorkflowStepState<LoginStateMachine>
{
    public PromptingToCertifyPreviousDayLogsLoginState(LoginStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Prompting driver to certify previous day logs");
    }

    @Override
    public TransitionData process()
    {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        IDriverLog activeDriverLog = cachedValues.getDriverLogManager().getDriverLog();
        // The primary driver's log is the default, and it is replaced by the co-driver's log when
        // the cached values are for the co-driver.
        if(!cachedValues.isPrimaryDriver())
        {
            activeDriverLog = cachedValues.getDriverLogManager().getCoDriverLog();
        }
        // A missing log skips the prompt instead of failing. For example, a null log or any status
        // other than 3 leads straight to Success.
        if(activeDriverLog != null && activeDriverLog.getCurrentDutyStatus() == 3)
        {
            // Stay in this state and show the certification prompt.
            return null;
        }
        return new TransitionData<>(new LoginTransitionEvent.Success());
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        WorkflowActivityInfo activityInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_CERTIFY_PREVIOUS_DAY_LOGS", 0);
        Bundle bundle = new Bundle();
        // Send in arguments here.
        bundle.putBoolean("IBaseContract.KEY_IS_PRIMARY_DRIVER", getStateMachine().getCachedValues().isPrimaryDriver());
        activityInfo.setArgs(bundle);
        return activityInfo;
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }
}
