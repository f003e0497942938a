/*
 * Runs driver synchronization as a blocking login step. process() marks the login application as
 * synchronizing, posts a progress message, and calls synchronizeWithRetries for the cached driver
 * on the calling thread, logging the result and elapsed time. The result is mapped to Success, to
 * a cancellation failure when a logout superseded the sync, or to SynchronizationFailure.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginFailureData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.login.sync.ISynchronizeDriver;
import com.pelrarel.ignition.application.login.sync.SynchronizeDriverUseCase;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

public class SynchronizeDriverState extends LogicState<LoginStateMachine>
{
	private static final String LOG_TAG = SynchronizeDriverState.class.getSimpleName();

	public SynchronizeDriverState(LoginStateMachine stateMachine, int ordinal)
	{
		super(stateMachine, ordinal, "Synchronizing driver");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TransitionData process()
	{
		LoginStateMachine.CachedValues lvCachedValues = getStateMachine().getCachedValues();
		LoginApplication la = lvCachedValues.getLoginApplication();
		// Set before the blocking call; this state does not clear the flag on any path.
		la.setSynchronizing(true);

		IPubSub lvMessageBus = Container.getInstance().resolve(IPubSub.class);
		lvMessageBus.post(new IntegratedWorkflowFeedback(
				IgnitionApp.getStringByResId(R.string.login_synchronize_message_api)));

		ISynchronizeDriver lvSynchronizeDriverUseCase = SynchronizeDriverUseCase.getInstance();

		Logger.get().i(LOG_TAG,
				String.format(Locale.US, "process(): starting synchronize() on thread=%1$s", Thread.currentThread().getName()));
		// Started immediately before the call so the logged elapsed time covers only
		// synchronizeWithRetries.
		PerformanceTimer lvPerformanceLogger = new PerformanceTimer();
		lvPerformanceLogger.start();
		// Blocks this thread for the whole sync including retries; the driver is the one
		// StartingLoginState cached.
		ISynchronizeAppContract.SyncRequestResult lvResult = lvSynchronizeDriverUseCase.synchronizeWithRetries(lvCachedValues.getDriver());
		Logger.get().i(LOG_TAG, 
				String.format(Locale.US, "process(): completed with result=%1$s after %2$.3fs [thread=%3$s]", 
						lvResult, lvPerformanceLogger.getElapsedTimeAtThisPointFromStart(), Thread.currentThread().getName()));

		if (lvResult == ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS)
		{
			Logger.get().i(LOG_TAG, "process(): posting Success transition");
			return new TransitionData<>(new LoginTransitionEvent.Success());
		}

		if (lvResult == ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_ABORTED)
		{
			Logger.get().i(LOG_TAG, "process(): synchronization superseded by logout");
			// Recorded in the shared cached values so later states can tell a logout cancellation
			// from an ordinary failure.
			lvCachedValues.setSupersededByLogout(true);
			return new TransitionData<>(new LoginFailureData(
					IgnitionApp.getStringByResId(R.string.login_cancelled_by_user)));
		}

		// Any other result, including null, is reported as a synchronization failure.
		Logger.get().i(LOG_TAG, "process(): returning SynchronizationFailure transition");
		return new TransitionData<>(new LoginTransitionEvent.SynchronizationFailure());
	}
}
