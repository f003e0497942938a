/*
 * Prepares a pending software download during login. For the primary driver, when the OTA
 * application reports that a download is needed, it sets the OTA defaults if the file is absent.
 * The state always ends with Success.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.ota.OTAApplication;

/**
 * State for detecting any new XRS version to download.
 */
public class DetectingNewVersionState extends LogicState<LoginStateMachine>
{

	public DetectingNewVersionState(LoginStateMachine stateMachine, int stateId)
	{
		super(stateMachine, stateId, "Detecting new version");
	}
	
	@Override
	public TransitionData process()
	{
		// Co-driver logins never query OTAApplication, because the condition short-circuits on the
		// primary-driver check.
		if (getStateMachine().getCachedValues().isPrimaryDriver() && OTAApplication.getInstance().isNeedDownloadXrs())
		{
			OTAApplication.getInstance().setDefaultsIfFileNotPresent();
		}
		
		return new TransitionData<>(new LoginTransitionEvent.Success());
	}

}
