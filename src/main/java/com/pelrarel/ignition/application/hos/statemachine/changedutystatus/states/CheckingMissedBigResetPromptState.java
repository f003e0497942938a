/*
 * Prompt step that asks whether to apply a missed big reset. process goes to PromptBigResetData
 * when the driver session holds a valid manual big reset time and the cached values show the
 * prompt has not been shown yet; otherwise it goes to Success. getStepInfo builds a titled yes/no
 * prompt from string resources.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

public class CheckingMissedBigResetPromptState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
    public CheckingMissedBigResetPromptState(ChangeDutyStatusStateMachine stateMachine, int stateId)
    {
        super(stateMachine, stateId, "Prompting for big reset if necessary");
    }

    @Override
    public TransitionData process()
    {
        // Prompt for the missed big reset if it is available and the user has not
        // already seen the big reset prompt.
        ChangeDutyStatusStateMachine.CachedValues cv = getStateMachine().getCachedValues();
        ChangeDutyStatusTransitionEvent.ChangeDutyStatusData changeDutyStatusData = cv.getChangeDutyStatusData();
        boolean isPrimaryDriver = changeDutyStatusData.isPrimaryDriver();
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(isPrimaryDriver);

        // Both conditions must hold. A valid reset time with the already-prompted flag set goes
        // straight to Success, so the question is not repeated once the cached values record that
        // it was shown.
        if ((driverSession.getValidManualBigResetTime() != null) && (!cv.wasBigResetAlreadyPrompted()))
            return new TransitionData<>(new ChangeDutyStatusTransitionEvent.PromptBigResetData());

        return new TransitionData<>(new ChangeDutyStatusTransitionEvent.Success());
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        // The message and title come from string resources, so their wording is localized outside
        // this class.
        WorkflowPromptInfo promptInfo = new WorkflowPromptInfo(IgnitionApp.getStringByResId(R.string.hos_manual_big_reset_selection_msg));
        promptInfo.setTitle(IgnitionApp.getStringByResId(R.string.hos_manual_big_reset_selection_title));
        // Yes maps to button id 0 and No to id 1; whatever handles the answer has to use the same
        // ids.
        promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_yes), 0));
        promptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_no), 1));
        return promptInfo;
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }
}
