/*
 * Workflow activity step that opens the AMG-C scan screen during login. It only supplies the
 * action and its arguments. The bundle marks the scan as part of the login linking process and as
 * not being a mobile API login. It passes the cached vehicle name only when that name is neither
 * null nor empty.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;

public class ScanningForAmgcState extends WorkflowStepState<LoginStateMachine> {

    public ScanningForAmgcState(LoginStateMachine stateMachine, int stateId) {
        super(stateMachine, stateId, "Showing AMG-C scan activity");
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        WorkflowActivityInfo info = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_SHOW_AMGC_SCAN", 0);
        Bundle bundle = new Bundle();
        String vehicleName = getStateMachine().getCachedValues().getVehicleName();
        bundle.putBoolean("IVehicleContract.KEY_AMGC_LINKING_LOGIN_PROCESS", true);
        bundle.putBoolean("ILoginProcessContract.KEY_IS_MOBILE_API_LOGIN", false);
        // When no vehicle name is cached, the key is left out of the bundle entirely rather than
        // stored as null or empty.
        if (!(vehicleName == null || vehicleName.isEmpty())) {
            bundle.putString("IVehicleContract.VEHICLE_NAME_API_COMMAND", vehicleName);
        }
        info.setArgs(bundle);
        return info;
    }
}
