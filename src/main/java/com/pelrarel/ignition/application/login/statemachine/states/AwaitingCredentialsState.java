package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;

/**
 * Workflow waits here for the driver to enter credentials.
 */
public class AwaitingCredentialsState extends WorkflowStepState<LoginStateMachine>
{
    /**
     * Parameterized constructor.
     *
     * @param userData Login state machine
     * @param stateNumber The current state number
     * @param name The state name
     */

    public AwaitingCredentialsState(LoginStateMachine userData, int stateNumber, String name)
    {
        // The name comes from the caller, unlike the other states, which hard-code their names.
        super(userData, stateNumber, name);
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
    	// EntryPoint: the workflow stops here and waits for the driver to enter credentials.
    	return WorkflowStepInfo.WorkflowStepType.EntryPoint;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        return new WorkflowAlertInfo(getName());
    }
}
