/*
 * Logic step that runs FinishLogoutHelper for the driver being logged out and posts its progress
 * messages to the pub/sub bus as IntegratedWorkflowFeedback. If the helper reports an ELD
 * exemption change, the message is cached on the state machine for AlertingEldExemptStatusChanged
 * and that alert is chosen. Otherwise the workflow goes to Success.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.login.util.FinishLogoutHelper;

/**
 * Lets the application finish up the rest of the logout operation.
 */
public class FinishingLogoutState extends LogicState<LogoutStateMachine>
{
	/**
	 * Resolved when the state is constructed, so IPubSub must already be registered in the
	 * container by then.
	 */
	private final IPubSub mPubSub = Container.getInstance().resolve(IPubSub.class);

	public FinishingLogoutState(@NonNull LogoutStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Finishing logout process");
	}

	@Nullable
	@Override
	protected TransitionData process()
	{
		FinishLogoutHelper.FinishLogoutResult result = new FinishLogoutHelper(getStateMachine().getLogoutParams().isPrimary(), new FinishLogoutHelper.IFinishLogoutListener()
			{
				@Override
				public void onFinishLogoutProgress(String message)
				{
					mPubSub.post(new IntegratedWorkflowFeedback(message));
				}
			})
			.finishLogOutProcess();
		if (result.getEldExemptionChangedMessage() != null)
		{
			// The message is cached before the transition is returned, so the alert step can find
			// it when it builds its info.
			getStateMachine().getCachedValues().setEldExemptionChangedMessage(result.getEldExemptionChangedMessage());
			return new TransitionData<>(new LogoutTransitionEvent.AlertExemptionChange());
		}
		else
		{
			return new TransitionData<>(new LogoutTransitionEvent.Success());
		}
	}
}
