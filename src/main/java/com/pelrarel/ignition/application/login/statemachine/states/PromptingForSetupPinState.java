/*
 * An activity step asks the driver to enter the device setup PIN and then enter it again.
 * getStepInfo() builds two TextInputConfig objects, one for the first entry with a title and
 * prompt and one for the re-entry with only a prompt. Both require exactly six characters, allow
 * characters, and use the password text variation. The two configs and an extra int go into a
 * Bundle attached to the workflow activity's action.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.xrsmainlibs.R;

/**
 * PromptingForSetupPinState
 * <p/>
 * Driver is asked to provide the device setup PIN.
 */

public class PromptingForSetupPinState extends WorkflowStepState<LoginStateMachine>
{
    public PromptingForSetupPinState(LoginStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Prompting for device setup PIN");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        Context context = IgnitionApp.getContext();
        // config
        String title = context.getString(R.string.startup_phone_number_update_title);
        String prompt = context.getString(R.string.startup_phone_number_update_enter_pin);
        String reenterPrompt = context.getString(R.string.startup_phone_number_update_reenter_pin);

        TextInputConfig config = new TextInputConfig();
        config.setTitle(title);
        config.setPrompt(prompt);
        // Equal minimum and maximum lengths of 6 force exactly six characters; optionalConfig
        // repeats the same limits so both entries accept the same length.
        config.setMinLength(6);
        config.setMaxLength(6);
        config.setMixedInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        config.setAllowCharacters(true);

        // The re-entry config sets no title, only the re-enter prompt, and keeps the same input
        // rules as the first config.
        TextInputConfig optionalConfig = new TextInputConfig();
        optionalConfig.setPrompt(reenterPrompt);
        optionalConfig.setMinLength(6);
        optionalConfig.setMaxLength(6);
        optionalConfig.setAllowCharacters(true);
        optionalConfig.setMixedInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Bundle bundle = new Bundle();
        // The configs are stored under fixed key strings, so the receiving activity has to read
        // the same keys to get them back.
        bundle.putParcelable("com.XATA.Ignition.App.Driver.View.config", config);
        bundle.putParcelable("com.XATA.Ignition.App.Driver.View.configOptional", optionalConfig);
        bundle.putInt("com.XATA.Ignition.App.Driver.View.force.not.empty.tag", 7);

        // The action string selects which workflow activity is launched, and the bundle built
        // above becomes its arguments.
        WorkflowActivityInfo activityInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_PROMPT_FOR_SETUP_PIN", 0);
        activityInfo.setArgs(bundle);
        return activityInfo;
    }
}
