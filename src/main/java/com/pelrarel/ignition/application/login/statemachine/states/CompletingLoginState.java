package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.IgnitionSession;

/**
 * This state performs login completion processing.
 *
 */
public class CompletingLoginState extends LogicState<LoginStateMachine>
{
	private static final String LOG_TAG = CompletingLoginState.class.getSimpleName();
	
	/**
	 * Initialize a new instance of the CompletingLoginState class.
	 * 
	 * @param stateMachine The state machine that owns this state.
	 * @param stateId The state ID.
	 */
	public CompletingLoginState(LoginStateMachine stateMachine,
			int stateId)
	{
		super(stateMachine, stateId, "Completing login");
	}
	
	/**
	 * Completes the login by:
	 *   - Sets up optional applications when offline
	 *   - Sets driver logging in flag to false.
	 *   - Sets this request as completed.
	 *   - Triggers driver login forms.
	 *   - Records the fingerprint and app version log events
	 *   - Sends the login notification and activates the driver session
	 * 
	 * @return TransitionData with the appropriate transition event.
	 */
	@Override
	public TransitionData process()
	{
		LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
		ApplicationManager appMgr = ApplicationManager.getInstance();
		
		// If the device is offline, set the host available flag to false, start the offline check and set up optional applications.
		if (IgnitionSession.getInstance().isOffline(cachedValues.isPrimaryDriver()))
		{
			// When offline, the host is marked unavailable before the offline check task starts,
			// so the task sees the offline state from its first run.
			IgnitionGlobals.setHostAvailable(false);
			cachedValues.getLoginApplication().startOfflineCheckTask();
			appMgr.onSetupOptionalApplications();
		}
	
		cachedValues.getLoginApplication().setDriverLoggingIn(false);

		// Get the driver log
		IDriverLog driverLog = cachedValues.getDriverLogManager().getDriverLog();

        // Complete the driver login.
        cachedValues.getLoginApplication().completeDriverLogin(true);

        // Trigger the appropriate driver login forms.
        cachedValues.getLoginApplication().triggerDriverLoginForms(cachedValues.isPrimaryDriver());

		// The fingerprint entry is written after the login forms are triggered and before any app
		// version event.
		cachedValues.getDriverLogUtils().createFingerprintDriverLogEntry(driverLog);
		
		// Check and create potential needed app version log event.
		createAppVersionUpdateEvent();

		Notification engineOnNotification = NotificationFactory.create(Event.DRIVER_LOGIN);
		appMgr.sendNotification(engineOnNotification);
		
		// Set the driver session active.
		Logger.get().d(LOG_TAG, "startDashboard(): setting the driver session active");
		// The driver session is activated only after every log entry and the notification, so it
		// is the last step of the login.
		cachedValues.getLoginApplication().activeDriverSession();
	
		return new TransitionData<>(new LoginTransitionEvent.Success());
	}
	
	/*
	 * Checks for an app version update, creates an event to the driver log, then clears
	 * the desired fields.
	 */
	private void createAppVersionUpdateEvent()
	{
		LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
		
		// Check for an app version update and reset it.
		IgnitionApp app = (IgnitionApp)IgnitionApp.getContext();
		// Nothing is done unless an update was flagged; a second run after the fields are reset
		// writes no duplicate event.
		if(app.isNeedAppUpdate())
		{
			IDriverLog driverLog = cachedValues.getDriverLogManager().getDriverLog();
			String sNewVer = app.getNewAppVersion();
			// Exception code 5 is written when the stored version code is lower than the running
			// one, and 6 otherwise, including when they are equal.
			if(app.getLastAppVersionCode() < IgnitionApp.getAppVersionCode())
				cachedValues.getDriverLogUtils().createExceptionDriverLogEntry(driverLog, 5, sNewVer);
			else
				cachedValues.getDriverLogUtils().createExceptionDriverLogEntry(driverLog, 6, sNewVer);

			// The flag, the last version code and the pending version string are reset only after
			// the log entry is written.
			app.setNeedUpdateApp(false);
			app.updateLastAppVersionCode(IgnitionApp.getAppVersionCode());
			app.updateNewAppVersion("");
		}
	}
}
