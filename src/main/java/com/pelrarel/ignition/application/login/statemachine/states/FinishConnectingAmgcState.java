/*
 * Copies the workflow result intent into the OBC connection data after the AMG-C connect step. It
 * then picks the next event from that result: FinishConnectingAmgc when a result exists, otherwise
 * Success.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;

/**
 * State that updates the cached values with the workflow connection results.
 */
public class FinishConnectingAmgcState extends LogicState<LoginStateMachine>
{
	public FinishConnectingAmgcState(LoginStateMachine stateMachine, int stateId)
	{
		super(stateMachine, stateId, "Finishing connecting to AMG-C");
	}

	@Override
	public TransitionData<?> process()
	{
		LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();

		// The copy happens before the null check, so a null result also overwrites any connection
		// data stored earlier with null.
		cachedValues.setObcConnectionData(cachedValues.getWorkflowResultIntent());

		if(cachedValues.getWorkflowResultIntent() != null)
		{
			return new TransitionData<>(new LoginTransitionEvent.FinishConnectingAmgc());
		}

		return new TransitionData<>(new LoginTransitionEvent.Success());
	}


}
