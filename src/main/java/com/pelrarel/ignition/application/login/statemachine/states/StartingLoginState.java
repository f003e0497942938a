/*
 * Prepares a driver or co-driver login and picks the first branch of the login workflow. process()
 * launches the session and flags the login application as logging in. It then reuses the cached
 * Driver or builds one from the credential event, failing early on duplicate or orphaned logins.
 * It caches the driver and role, saves the credentials with the company id, and disconnects the
 * OBC for a primary driver. Finally it refreshes the cellular initialization condition and chooses
 * the next event from the device and linked-OBC properties.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.obc.contract.manager.IDriverCredentialManager;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginCredentialData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

public class StartingLoginState extends LogicState<LoginStateMachine>
{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = StartingLoginState.class.getSimpleName();

	private final IPortableIoC mContainer = Container.getInstance();

	public StartingLoginState(LoginStateMachine stateMachine, int ordinal)
	{
		super(stateMachine, ordinal, "Starting login");
	}

	@SuppressWarnings("unchecked")
	@Override
	public TransitionData<?> process()
	{
		LoginCredentialData lcData = null;

		// CachedValues is shared across the login states; the driver, role and vehicle name stored
		// here are read by later states.
		LoginStateMachine.CachedValues lvCachedValues = getStateMachine().getCachedValues();
		
		LoginApplication la = lvCachedValues.getLoginApplication();
		
		Driver loginDriver = lvCachedValues.getDriver();

		IgnitionSession session = IgnitionSession.getInstance();
		session.launch();

		la.setDriverLoggingIn(true);
		la.startLoginProcess();
		
		boolean isMobileMode = true;

		la.setIsPerformingLoginProcess(isMobileMode);

		// No driver cached yet: build it from the credentials entered on the login screen
		if (loginDriver == null)
		{
			// A null credential event means there is nothing to build a driver from, so the
			// generic failure is returned.
			lcData = getStateMachine().getLoginCredentialTransitionEvent().getEvent();
			if (lcData == null)
			{
				return getStateMachine().getGenericFailure();
			}

			// check for driver already logged in
			if ((la.isLogin() && lcData.isPrimaryDriver()) || la.isCoLogin())
			{
				// With a co-driver already logged in, every login gets the co-driver message; a
				// primary login while a driver is logged in gets the driver message; a co-driver
				// login with only the driver logged in passes.
				int errorMessageResourceId = (la.isCoLogin()) ? R.string.login_codriver_already_logged_in
						: R.string.login_driver_already_logged_in;
				return getStateMachine().getFailure(errorMessageResourceId);
			}

			// when logging in codriver if there's no driver logged in
			// but get codriver credentials
			if (lcData.isPrimaryDriver() == false)
			{
				// a codriver login needs a logged in driver
				if (!la.isLogin())
				{
					return getStateMachine().getFailure(R.string.login_codriver_no_driver_logged_in);
				}

				// prevent same driver code login to codriver
				if (la.getDriverId().equalsIgnoreCase(lcData.getUsername()))
				{
					return getStateMachine().getFailure(R.string.login_toast_multiply_driver_pin);
				}
			}

			loginDriver = new Driver(lcData.isPrimaryDriver());
			loginDriver.setId(lcData.getUsername());
			loginDriver.setPassword(lcData.getPassword());

			// The vehicle name is cached only when it is non-empty, so an earlier cached name is
			// kept otherwise.
			if (lcData.getVehicleName() != null && !lcData.getVehicleName().isEmpty())
			{
				lvCachedValues.setVehicleName(lcData.getVehicleName());
			}
		}

		// These values are cached before the credentials are saved and before any branch returns,
		// so every outcome below sees the same driver.
		lvCachedValues.setPrimaryDriver(loginDriver.isPrimaryDriver());
		lvCachedValues.setDriver(loginDriver);
		// keep track of whether we own the session
		lvCachedValues.setOwnsRoleSession(true);

		// Save the currently entered driver name & pin
		if (isMobileMode)
		{
			IDriverCredentialManager lvDriverCredentialManager = Container.getInstance().resolve(
					IDriverCredentialManager.class);
			String lvCompanyId = DeviceSession.getInstance().getCompanyId();
			lvDriverCredentialManager.set(loginDriver.getId(), loginDriver.getPassword(), lvCompanyId);
		}

		// Only a primary login drops the current OBC connection; a co-driver login keeps the
		// driver's link.
		if (loginDriver.isPrimaryDriver())
		{
			la.disconnectObc(null);
		}

		// Called before branching so the cellular condition is current whichever event is
		// returned.
		determineCellularCapability();

		LinkedObc lvLinkedOBC = VehicleApplication.getLinkedObc();
		boolean hasLinkedObc = lvLinkedOBC.hasLinkedObc();
		boolean isAssociatedToDevice = lvLinkedOBC.isAssociatedToDevice();
		boolean isBlackBoxDevice = lvLinkedOBC.isBlackBoxDevice();

		// Branch order matters: a co-driver never triggers a scan, and an IVG-capable device wins
		// over a linked Black Box. A fixed Black Box reconnect needs all three OBC flags, and
		// otherwise a hotspot device scans.
		if (!loginDriver.isPrimaryDriver())
		{
			Logger.get().i(LOG_TAG, "start(): starting co-driver login...");
			return new TransitionData<>(new LoginTransitionEvent.Success());
		}
		//don't launch the wifi hotspot device because this is an OBC/IVG capable device
		else if (DeviceUtils.isDeviceIvgAbbCapable())
		{
			Logger.get().i(LOG_TAG, "start(): starting IVG login...");
			return new TransitionData<>(new LoginTransitionEvent.Success());
		}
		else if (hasLinkedObc && isAssociatedToDevice && isBlackBoxDevice)
		{
			Logger.get().i(LOG_TAG, "start() reconnecting to fixed mount Black Box for login...");
			return new TransitionData<>(new LoginTransitionEvent.ScanForFixedAmgc());
		}
		else if (DeviceUtils.deviceRequiresWifiHotspot())
		{
			Logger.get().i(LOG_TAG, "start(): starting Black Box login scan...");
			return new TransitionData<>(new LoginTransitionEvent.AmgcScan());
		}
		else
		{
			Logger.get().i(LOG_TAG, "start(): starting normal login...");
			return new TransitionData<>(new LoginTransitionEvent.Success());
		}
	}

	/**
	 * Adds or clears only the not-cellular initialization condition. It clears it only if that
	 * condition is the current one, and sets it only if no condition is set, so any other
	 * condition is left untouched.
	 */
	private void determineCellularCapability()
	{

		DeviceUtils.determineCellularCapability();
		IgnitionApp lvIgnitionApp = IgnitionApp.getInstance();
		if (DeviceUtils.isDeviceCellularCapable())
		{
			if (lvIgnitionApp.getInitializationCondition() == IgnitionApp.InitializationCondition.DEVICE_NOT_CELLULAR_CAPABLE_CONDITION)
			{
				lvIgnitionApp.setInitializationCondition(null);
			}
		}
		else
		{
			if (lvIgnitionApp.getInitializationCondition() == null)
			{
				lvIgnitionApp.setInitializationCondition(IgnitionApp.InitializationCondition.DEVICE_NOT_CELLULAR_CAPABLE_CONDITION);
			}
		}
	}

}
