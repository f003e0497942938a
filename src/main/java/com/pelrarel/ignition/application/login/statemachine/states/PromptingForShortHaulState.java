/*
 * A prompt step asks the driver whether to take the short haul exemption, under a short haul
 * title, with Yes and No buttons. It only supplies the prompt. In
 * ProcessingShortHaulExemptionState, button id 0 enables short haul rules, and any other id
 * reverts a reported short haul rule to the fallback rule.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.Context;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * Prompt the user with choice to exempt or not exempt short haul rules.
 */

public class PromptingForShortHaulState extends WorkflowStepState<LoginStateMachine>
{
    public PromptingForShortHaulState(LoginStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Prompting for short haul exemption");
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
        WorkflowPromptInfo message = new WorkflowPromptInfo(context.getString(R.string.hos_short_haul_ask_exemption));
        message.setTitle(context.getString(R.string.hos_short_haul_title));
        // DO NOT change the IDs of the buttons unless you know what you're doing.
        message.addButton(new ButtonInfo(context.getString(R.string.btn_yes), 0));
        // ProcessingShortHaulExemptionState switches on the pressed id: 0 takes the yes path and
        // every other id, including 1, takes the no path, so swapping these ids would invert the
        // driver's answer.
        message.addButton(new ButtonInfo(context.getString(R.string.btn_no), 1));
        return message;
    }
}
