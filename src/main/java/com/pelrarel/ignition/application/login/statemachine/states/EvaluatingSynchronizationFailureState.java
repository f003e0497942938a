package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.logger.contract.ILog;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;

/**
 * This state evaluates a synchronization failure. If a session already
 * exists for this driver, the driver is cached and the offline login has not
 * timed out, the driver is prompted to continue logging in offline; otherwise
 * the network is treated as unavailable.
 * 
 */
public class EvaluatingSynchronizationFailureState extends LogicState<LoginStateMachine>
{
	/**
	 * Constant for log tag info.
	 */
	private static final String LOG_TAG = EvaluatingSynchronizationFailureState.class.getSimpleName();
	
	/**
	 * Initialize a new instance of the EvaluatingSynchronizationFailureState class.
	 */
	public EvaluatingSynchronizationFailureState(LoginStateMachine stateMachine, int stateId)
	{
		super(stateMachine, stateId, "Evaluating synchronization failure");
	}
	
	/**
	 * Routes to: PromptForOfflineLogin or NetUnavailable
	 * 
	 * @return TransitionData with the appropriate event.
	 */
	@Override
	public TransitionData process()
	{
		// Do the following:
		//
		// 1. Abandon a premature login that still owns the role session.
		// 2. If session exists and the driver is cached, check the offline timeout.
		// 3. Allow offline login if we have not timed out for OFFLINE.
		//
		SessionCacheManager sessionCacheManager = SessionCacheManager.getInstance();
		LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
		Driver driver = cachedValues.getDriver();
		LoginApplication application = cachedValues.getLoginApplication();
		
		// Synchronizing is cleared first, so the flag is reset whichever route is taken.
		application.setSynchronizing(false);
		
		// drivers role session has been alloted but the login has not completed
		if (cachedValues.ownsRoleSession() && !cachedValues.isSupersededByLogout())
		{
			//  then abandon the premature login session.
			application.abandonPrematureLogin(driver.getId(), cachedValues.isPrimaryDriver());
		}
		
		boolean sessionExists = sessionCacheManager.doesDriverSessionExist(driver.getId());
		// Boolean objects let the log line show "not evaluated" for checks skipped by
		// short-circuiting.
		Boolean driverCached = null;
		Boolean timeOutForOffline = null;
		
		// If the user has logged in before, then they can log in offline.
		if (sessionExists)
		{
			driverCached = application.isDriverCached(driver.getId(), driver.getPassword());
			
			// Only check the offline timeout when the driver is cached.
			if (driverCached)
			{
				timeOutForOffline = application.isTimeOutForOffline(driver.getId());
			}
		}
		
		Logger.get().i(LOG_TAG, String.format("process(): evaluating synchronization failure; sessionExists=%1$b, driverCached=%2$s, offlineTimedOut=%3$s", sessionExists, (null != driverCached ? driverCached : "not evaluated"), (null != timeOutForOffline ? timeOutForOffline : "not evaluated")));
		
		// A null timeout counts as not timed out, but it can only be null here when driverCached
		// is false, so offline login still requires all checks to pass.
		if (sessionExists && Boolean.TRUE.equals(driverCached) && !Boolean.TRUE.equals(timeOutForOffline))
		{
			Logger.get().i(LOG_TAG, "process(): routing to PromptForOfflineLogin");
			return new TransitionData<>(new LoginTransitionEvent.PromptForOfflineLogin());
		}
		else
		{
			Logger.get().i(LOG_TAG, "process(): routing to NetUnavailable");
			return new TransitionData<>(new LoginTransitionEvent.NetUnavailable());
		}
	}
}
