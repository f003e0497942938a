/*
 * Chooses where the offline login restore goes next from a single setting. With the HOS
 * application enabled it routes to CheckOnDutyTooEarly; otherwise it goes straight to
 * DetectNewVersion.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.common.module.Config;

public class FinishingOfflineRestoreState extends LogicState<LoginStateMachine>
{

	public FinishingOfflineRestoreState(LoginStateMachine stateMachine, int stateId)
	{
		super(stateMachine, stateId, "Finishing offline login restore");
	}

	@Override
	protected TransitionData process()
	{
		// When the HOS application is disabled, the on-duty-too-early check is skipped for this
		// login.
		if(Config.getInstance().getSettingModule().isEnabledHOSApp())
		{
			return new TransitionData<>(new LoginTransitionEvent.CheckOnDutyTooEarly());
		}

		return new TransitionData<>(new LoginTransitionEvent.DetectNewVersion());

	}

}
