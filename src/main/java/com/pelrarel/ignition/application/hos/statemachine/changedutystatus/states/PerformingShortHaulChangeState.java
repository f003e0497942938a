/*
 * Workflow activity step for the short haul change. getType marks it as an activity step, and
 * getStepInfo builds a WorkflowActivityInfo for a fixed action string with a bundle of arguments.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;

public class PerformingShortHaulChangeState extends WorkflowStepState<ChangeDutyStatusStateMachine>
{
    public PerformingShortHaulChangeState(ChangeDutyStatusStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Performing short haul change");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        Bundle bundle = new Bundle();
        // The adjustment is always 0 minutes.
        bundle.putInt("BUNDLE_ADJUST_MINUTES", 0);
        // This flag is taken from the primary-driver flag in the cached change data.
        bundle.putBoolean("BUNDLE_CURRENT_DRIVER", getStateMachine().getCachedValues().getChangeDutyStatusData().isPrimaryDriver());
        
        WorkflowActivityInfo workflowActivityInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_CHANGE_TO_SHORT_HAUL", 1);
        workflowActivityInfo.setArgs(bundle);
        return workflowActivityInfo;
    }

}
