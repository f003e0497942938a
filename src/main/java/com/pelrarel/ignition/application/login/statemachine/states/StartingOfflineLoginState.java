/*
 * Begins an offline login after the online path could not complete. It posts a waiting message on
 * the message bus, restores the application configuration and marks the offline ELD login prompt
 * as required. It then chooses between restoring the offline login and asking for a reconnection.
 * Only a primary driver on a hotspot-requiring device with a Black Box OBC can be asked to
 * reconnect.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

public class StartingOfflineLoginState extends LogicState<LoginStateMachine>
{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = StartingOfflineLoginState.class.getSimpleName();

	public StartingOfflineLoginState(LoginStateMachine stateMachine, int ordinal)
	{
		super(stateMachine, ordinal, "Starting offline login");
	}

	@SuppressWarnings(
	{ "unchecked", "rawtypes" })
	@Override
	public TransitionData process()
	{
		IPubSub lvMessageBus = Container.getInstance().resolve(IPubSub.class);
		
		LoginStateMachine.CachedValues lvCachedValues = getStateMachine().getCachedValues();
		
		lvMessageBus.post(new IntegratedWorkflowFeedback(
				IgnitionApp.getStringByResId(R.string.login_wait_txt_offline)));

		// Restore the application configuration
		ConfigManager.restoreAppConfig();
		
		// Set before branching so both outcomes carry the prompt requirement.
		lvCachedValues.setOfflineEldLoginPromptRequired(true);
		
		LinkedObc lvLinkedObc = VehicleApplication.getLinkedObc();
		if (lvCachedValues.isPrimaryDriver() && DeviceUtils.deviceRequiresWifiHotspot() && lvLinkedObc.isBlackBoxDevice())
		{
			// A successful OBC connection restores the offline login, as does a failed connection
			// where the OBC reported no internet. A failed connection where the OBC did report
			// internet prompts for reconnection.
			if (lvCachedValues.getObcConnectionResult() == true)
			{
				return new TransitionData<>(new LoginTransitionEvent.RestoreOfflineLogin());
			}
			else if (lvCachedValues.isObcReportedInternet() == false)
			{
				return new TransitionData<>(new LoginTransitionEvent.RestoreOfflineLogin());
			}
			else
			{
				return new TransitionData<>(new LoginTransitionEvent.PromptForOfflineReconnection());
			}
		}
		else
		{
			return new TransitionData<>(new LoginTransitionEvent.RestoreOfflineLogin());
		}
	}
}
