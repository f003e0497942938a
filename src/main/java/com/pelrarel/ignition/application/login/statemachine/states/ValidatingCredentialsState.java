/*
 * Checks the cached driver's credentials and chooses the next login step. process() posts a
 * progress message and calls loginValidation, which calls validateDriverInfo in a retry loop while
 * the network is unreachable. If the network stays unreachable, it falls back to a cached driver
 * record. checkValidationResult stores the response and result in the cached values and maps them
 * to an event or a failure message.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.LoginValidationResult;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

public class ValidatingCredentialsState extends LogicState<LoginStateMachine>
{
	private static final String LOG_TAG = ValidatingCredentialsState.class.getSimpleName();

	public ValidatingCredentialsState(LoginStateMachine stateMachine, int ordinal)
	{
		super(stateMachine, ordinal, "Validating credentials");
	}

	@SuppressWarnings("unchecked")
	@Override
	public TransitionData process()
	{
		IPubSub lvMessageBus = Container.getInstance().resolve(IPubSub.class);
		
		lvMessageBus.post(new IntegratedWorkflowFeedback(
				IgnitionApp.getStringByResId(R.string.worker_checking_driver_id_msg)));

		LoginValidationResult lr = loginValidation();

		return checkValidationResult(lr);
	}

	// Validates the driver, retrying while the network is unavailable
	private LoginValidationResult loginValidation()
	{
		LoginValidationResult lr;
		int offlineRetriesCount = 0;
		long loginMaxRetries;
		long loginRetryDelaySeconds;
		
		LoginStateMachine.CachedValues lvCachedValues = getStateMachine().getCachedValues();
		LoginApplication la = lvCachedValues.getLoginApplication();

		loginMaxRetries = la.getLoginMaxRetries();
		loginRetryDelaySeconds = la.getLoginRetryDelaySeconds();

		Driver loginDriver = lvCachedValues.getDriver();
		boolean obcHttpConnectivityFailure = lvCachedValues.isObcHttpConnectivityFailure();

		do
		{
			lr = la.validateDriverInfo(loginDriver, obcHttpConnectivityFailure);
			offlineRetriesCount++;

			if (!lr.isNetAvailable())
			{
				//If there is a failure offline functionality, no need to hang around and try again.
				if (obcHttpConnectivityFailure)
					break;
				
				//On a device without a hotspot, assume we did not connect and all retries would be
				//a waste of time, and we could be sitting around a long time.
				else if (!Container.getInstance().resolve(IWiFiNetworkManager.class).isHotspotAvailable())
					break;
				else
					try
					{
						// The delay is configured in seconds; an interrupt is logged and the loop
						// goes on to the next check.
						Thread.sleep(loginRetryDelaySeconds * 1000);
					}
				catch (InterruptedException e)
				{
					Logger.get().e(LOG_TAG, e.getLocalizedMessage(), e);
				}
			}
		}
		while (!lr.isNetAvailable() && offlineRetriesCount < loginMaxRetries);
		
		// If still network not available, try to get the driver name from cache
		// But only if not past the time-out.
		if (!lr.isNetAvailable() && la.isDriverCached(loginDriver.getId(), loginDriver.getPassword()) &&
				!la.isTimeOutForOffline(loginDriver.getId()))
		{
			Driver bindDriver = la.getDriverById(loginDriver.getId());
			if (bindDriver != null)
			{
				lr.getLoginResponse().setName(StringUtils.notNullStr(bindDriver.getName()));
				lr.setOffline(true);
			}
		}

		return lr;
	}

	@SuppressWarnings("unchecked")
	private TransitionData checkValidationResult(LoginValidationResult lr)
	{
		LoginResponse lresponse = lr.getLoginResponse();

		LoginStateMachine.CachedValues lvCachedValues = getStateMachine().getCachedValues();
		
		// Stored before the null check, so later states see the outcome even when the generic
		// failure is returned.
		lvCachedValues.setLoginResponse(lr.getLoginResponse());
		lvCachedValues.setLoginValidationResult(lr);

		if (lresponse == null)
		{
			return getStateMachine().getGenericFailure();
		}
		
		if (lresponse.loginResult() == LoginResponse.LoginResult.SUCCESS)
		{
			// The name is copied onto the cached driver before updateDriver receives both driver
			// and response.
			lvCachedValues.getDriver().setName(lresponse.getName());

			lvCachedValues.getLoginApplication().updateDriver(lvCachedValues.getDriver(), lresponse);

			if (lresponse.isLoggedIn())
			{
				return new TransitionData<>(new LoginTransitionEvent.DriverLoggedInOnOtherDevice());
			}
			else
			{
				return new TransitionData<>(new LoginTransitionEvent.CheckDeviceRegistration());
			}
		}
		else if (!lr.isNetAvailable())
		{
			// Offline is set only by the cached-driver fallback; without it an unreachable network
			// gives the HTTP failure message.
			if (lr.isOffline())
			{
				return new TransitionData<>(new LoginTransitionEvent.PromptForOfflineLogin());
			}

			return getStateMachine().getFailure(R.string.login_confirm_http_connection_failure);
		}
		else if (lresponse.getResponseStatus() == 37)
		{
			return getStateMachine().getFailure(R.string.company_or_setup_pin_invalid);
		}
		else if (lresponse.getResponseStatus() == 81)
		{
			return getStateMachine().getFailure(R.string.login_confirm_dialog_msg_driver_not_active);
		}
		else if ((lresponse.loginResult() == LoginResponse.LoginResult.DRIVER_NOT_FOUND) ||
				(lresponse.loginResult() == LoginResponse.LoginResult.PASSWORD_INVALID))
		{
			return getStateMachine().getFailure(R.string.login_confirm_notice_pin_invalid);
		}
		else if (lresponse.loginResult() == LoginResponse.LoginResult.DRIVERS_NOT_GROUPED)
		{
			return getStateMachine().getFailure(R.string.login_confirm_notice_drivers_not_grouped);
		}
		else if (lresponse.loginResult() == LoginResponse.LoginResult.DRIVER_LOCKED)
		{
			return new TransitionData<>(new LoginTransitionEvent.DriverLocked());
		}
		else if (lresponse.loginResult() == LoginResponse.LoginResult.OTHER_ERROR)
		{
			return new TransitionData<>(new LoginTransitionEvent.NetUnavailable());
		}

		// Any login result not matched above ends in the generic failure.
		return getStateMachine().getGenericFailure();
	}
}
