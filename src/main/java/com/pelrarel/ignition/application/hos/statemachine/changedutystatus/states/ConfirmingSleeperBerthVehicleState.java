/*
 * Workflow prompt step that asks the driver whether they are still in the linked vehicle before
 * the sleeper berth status goes on. getType marks it as a prompt, and getStepInfo builds the
 * message and its two answer buttons.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.finitestatemachine.contract.Workflow.ButtonInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowPromptInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.xrsmainlibs.R;

public class ConfirmingSleeperBerthVehicleState extends WorkflowStepState<ChangeDutyStatusStateMachine> {

    public ConfirmingSleeperBerthVehicleState(ChangeDutyStatusStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Confirming linked vehicle is correct before entering sleeper berth");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Prompt;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        // The vehicle name comes from the linked OBC each time the step info is built, so the
        // prompt names whatever vehicle is linked at that moment.
        String message = IgnitionApp.getStringByResId(R.string.hos_status_change_warning_sb_are_you_still_in_vehicle, VehicleApplication.getLinkedObc().getVehicleName());
        WorkflowPromptInfo workflowPromptInfo = new WorkflowPromptInfo(message);
        // Yes carries id 0 and No carries id 1. These ids are all that tells the two answers
        // apart, so changing them swaps their meaning.
        workflowPromptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_yes), 0));
        workflowPromptInfo.addButton(new ButtonInfo(IgnitionApp.getStringByResId(R.string.btn_no), 1));
        return workflowPromptInfo;
    }


}
