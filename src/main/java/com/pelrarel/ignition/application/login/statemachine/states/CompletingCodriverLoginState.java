package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;

/**
 * This state performs login completion processing that is specific to a
 * co-driver login.
 * 
 */
public class CompletingCodriverLoginState extends LogicState<LoginStateMachine>
{
	/**
	 * Initialize a new instance of the CompletingCodriverLoginState class.
	 * 
	 * @param stateMachine
	 *            The state machine that owns this state.
	 * @param stateId
	 *            The state ID.
	 */
	public CompletingCodriverLoginState(LoginStateMachine stateMachine,
			int stateId)
	{
		super(stateMachine, stateId, "Completing codriver login");
	}

	/**
	 * Completes the login by performing the following actions: Sets this
	 * request as completed. Sets driver logging in flag to false. Triggers
	 * driver login forms, send a login notification.
	 * 
	 * @return TransitionData with the appropriate transition event.
	 */
	@Override
	public TransitionData process()
	{
		LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
		LoginApplication loginApp = cachedValues.getLoginApplication();

		// Complete the driver login.
		loginApp.completeDriverLogin(false);
		// The logging-in flag is cleared only after completeDriverLogin(false), so the login is
		// finished before the flag drops.
		loginApp.setDriverLoggingIn(false);

		// Trigger the appropriate driver login forms.
		loginApp.triggerDriverLoginForms(cachedValues.isPrimaryDriver());

		// Notification 65541 is sent for a co-driver login; the primary driver path in
		// CompletingLoginState sends 65537 instead.
		Notification engineOnNotification = NotificationFactory.create(Event.DRIVER_CO_LOGIN);
		ApplicationManager.getInstance().sendNotification(engineOnNotification);
		
		// Set the co-driver session active.
		loginApp.activeCoDriverSession();

		return new TransitionData<>(new LoginTransitionEvent.Success());
	}
}
