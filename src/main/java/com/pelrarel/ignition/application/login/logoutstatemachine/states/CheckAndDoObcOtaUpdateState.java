/*
 * Decides whether to launch an OBC OTA update activity during logout and, if so, describes that
 * activity. process() checks motion first, then the force flag, then four preconditions on the
 * linked OBC, the OTA files and the primary-driver flag. Only when all of them pass does it return
 * null, leaving the Activity step from getStepInfo to run.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;

/**
 * Performs an OBC OTA update before logout when the primary driver is logging out from an
 * associated OBC and valid OBC update files are available.
 */
public class CheckAndDoObcOtaUpdateState extends WorkflowStepState<LogoutStateMachine> {
    public CheckAndDoObcOtaUpdateState(@NonNull LogoutStateMachine stateMachine, int id) {
        super(stateMachine, id, "Performing OBC OTA update if necessary");
    }

    @Nullable
    @Override
    public TransitionData process() {
        TransitionData result = null;

        // Motion is checked before the force flag, so a forced logout in a moving vehicle still
        // yields InMotion.
        if (VehicleApplication.getInstance().isInMotion()) {
            result = new TransitionData<>(new LogoutTransitionEvent.InMotion());
        } else if (getStateMachine().getLogoutParams().isForce()) {
            result = new TransitionData<>(new LogoutTransitionEvent.ForceSkipped());
        } else {
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();

            // Any single failed condition skips the update, and the null check short-circuits
            // before isAssociatedToDriver is called. For example, a co-driver logout (isPrimary
            // false) with an associated OBC and valid files still yields NotNecessary.
            if(linkedObc == null ||
                    !linkedObc.isAssociatedToDriver() ||
                    !OTAApplication.getInstance().isObcToObcFilesValid() ||
                    !getStateMachine().getLogoutParams().isPrimary()) {
                result = new TransitionData<>(new LogoutTransitionEvent.NotNecessary());
            }

        }

        return result;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        // The activity is identified by an action string, and the request and its arguments bundle
        // are built fresh on each call.
        WorkflowActivityInfo stepInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_PERFORM_OBC_OTA",
                2);
        Bundle bundle = new Bundle();
        bundle.putInt("IVehicleContract.KEY_VEHICLE_MODE", 2);
        stepInfo.setArgs(bundle);

        return stepInfo;
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }
}
