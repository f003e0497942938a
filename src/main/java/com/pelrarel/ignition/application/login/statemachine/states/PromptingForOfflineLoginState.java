/*
 * A prompt step asks the driver to confirm an offline login, and shows when their last duty status
 * change happened if one is recorded. process() copies the name from the cached login response
 * onto the cached driver, passing it through StringUtils.notNullStr, then returns null so the step
 * waits for Yes (0) or No (1). getStepInfo() looks up the last duty status change time for the
 * cached driver's id, converts it to local time, and picks one of two message formats.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.Context;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * State to prompt the driver for confirming with offline login.
 */

public class PromptingForOfflineLoginState extends WorkflowStepState<LoginStateMachine>
{
    public PromptingForOfflineLoginState(LoginStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Prompting for offline login");
    }

    @Override
    public TransitionData process()
    {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        // This reads the cached login response directly, so a response has to be cached before
        // this step runs.
        cachedValues.getDriver().setName(StringUtils.notNullStr(cachedValues.getLoginResponse().getName()));
        return null;
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        Context context = IgnitionApp.getContext();
        // The timestamp decides the wording below: only a positive value counts as a known last
        // duty status change.
        long timestamp = LoginApplication.getInstance().getLastDSChangeTime(getStateMachine().getCachedValues().getDriver().getId());
        DTDateTime lastDSChangeTime = new DTDateTime(timestamp);
        // The time is converted to local time before formatting, so the driver sees a clock time
        // and a date in the device's zone.
        String strLastDSChangeTime = DTUtils.toLocal(lastDSChangeTime).toString("hh:mm ap on yyyy-MM-dd");

        String format0 = context.getString(R.string.login_confirm_notice_last_ds_change_time_no_countdown);
        String format1 = context.getString(R.string.login_confirm_notice_no_last_ds_change_time_no_countdown);
        // Example: a timestamp of 0 selects format1, which is used as is with no argument; any
        // positive timestamp puts the formatted local time into format0's placeholder.
        String message = timestamp > 0 ? String.format(format0, strLastDSChangeTime) : format1;

        WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);
        // Set buttons.
        // DO NOT change the IDs of the buttons unless you know what you're doing.
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_yes), 0));
        // Yes is id 0 and No is id 1; the ids carry the driver's answer.
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_no), 1));
        return promptInfo;
    }
}
