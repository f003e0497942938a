/*
 * A prompt step in the login state machine asks whether to go ahead with logging in a driver who
 * the cached login response says is logged in on another device. process() only checks that a
 * login response was cached: without one it ends with a failure carrying a generic login error,
 * and otherwise it returns null so the step waits for an answer. getStepInfo() builds the message
 * from that same cached response and the cached driver's id, and offers confirm and cancel
 * buttons.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.Context;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginFailureData;
import com.pelrarel.xrsmainlibs.R;

/**
 * Prompt to confirm logging in a driver who is already logged in on another device.
 */

public class PromptingDriverLoggedInOnOtherDeviceState extends WorkflowStepState<LoginStateMachine>
{
    public PromptingDriverLoggedInOnOtherDeviceState(LoginStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Prompting driver logged in on other device");
    }

    @Override
    public TransitionData process()
    {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        // A null response means no login reply is available, so the step fails instead of showing
        // a prompt whose text would have to be built from that reply.
        if (cachedValues.getLoginResponse() == null)
        {
            // There was a problem communicating with the server to log in the driver.
            String msg = IgnitionApp.getStringByResId(R.string.login_generic_error);
            return new TransitionData<>(new LoginFailureData(msg));
        }
        // Returning no transition leaves the state machine on this step until the driver presses a
        // button.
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
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();

        // The message depends on both the cached login response and the cached driver, so both
        // have to be set before the step info is requested.
        String message = cachedValues.getLoginApplication().getDriverLoggedInOtherDeviceMessage(cachedValues.getLoginResponse(), cachedValues.getDriver().getId());

        WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(message);
        // Set buttons.
        // DO NOT change the IDs of the buttons unless you know what you're doing.
        Context context = IgnitionApp.getContext();
        // The numeric ids, not the labels, identify the choice in the workflow response: confirm
        // is 0 and cancel is 1.
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_confirm), 0));
        promptInfo.addButton(new ButtonInfo(context.getString(R.string.btn_cancel), 1));
        return promptInfo;
    }
}
