/*
 * Asks the driver, after a Bluetooth or power cycle, whether to remain in personal conveyance
 * during login. process() only raises the HOS awaiting-confirmation flag and returns null, so the
 * driver's answer is handled later in onExit(). getStepInfo() builds the prompt with a Yes button
 * (id 0) and a No button (id 1). onExit() reads the pressed button id from the state machine's
 * workflow response event: any id other than 0 stops personal conveyance on the cached driver log,
 * and any answer clears the flag.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.Context;

import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResponseData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.logger.contract.ILog;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.xrsmainlibs.R;

public class PromptingToContinuePersonalConveyanceState extends WorkflowStepState<LoginStateMachine> {

    // ----------------------------------------------------------------------
    // DATA MEMBERS
    // ----------------------------------------------------------------------
    private static final String LOG_TAG = PromptingToContinuePersonalConveyanceState.class.getSimpleName();

    // ----------------------------------------------------------------------
    // CONSTRUCTORS
    // ----------------------------------------------------------------------
    public PromptingToContinuePersonalConveyanceState(LoginStateMachine stateMachine, int stateId) {
        super(stateMachine, stateId, "Prompting to continue PC");
    }

    // ----------------------------------------------------------------------
    // METHODS
    // ----------------------------------------------------------------------
    @Override
    public TransitionData process() {
        ILog log = Logger.get();
        String tag = LOG_TAG;

        log.d(tag, "Bluetooth or power cycled. Prompting driver whether to remain in Personal Conveyance");

        // The flag stays true until onExit sees a response event, so HOS can tell that a personal
        // conveyance decision is still pending.
        HOSApplication.getInstance().isAwaitingPcConfirmation(true);

        // No transition data is produced here; the next step depends on the driver's button press,
        // which onExit reads.
        return null;
    }

    @Override
    public void onExit() {
        super.onExit();

        // If the state is left without a response event, personal conveyance is not stopped and
        // the awaiting flag is left set.
        if (getStateMachine().getWorkflowResponseDataTransitionEvent().getEvent() != null) {
            // Driver did not choose to remain in PC, so exit it.
            if (getStateMachine().getWorkflowResponseDataTransitionEvent().getEvent().getButtonPressedId() != 0) {
                // Button id 0 is Yes in getStepInfo, so pressing No (id 1) ends personal
                // conveyance on the driver log held by the cached driver log manager.
                PersonalConveyanceHandler.getInstance().stopPersonalConveyance(getStateMachine().getCachedValues().getDriverLogManager().getDriverLog());
            }
            HOSApplication.getInstance().isAwaitingPcConfirmation(false);
        }
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        Context context = IgnitionApp.getContext();
        // The button ids given here must match the check against 0 in onExit, or the driver's
        // answer would be read the wrong way round.
        WorkflowPromptInfo info = new WorkflowPromptInfo(context.getString(R.string.hos_personal_conveyance_power_down_message));
        info.addButton(new ButtonInfo(context.getString(R.string.btn_yes), 0));
        info.addButton(new ButtonInfo(context.getString(R.string.btn_no), 1));
        return info;
    }
}
