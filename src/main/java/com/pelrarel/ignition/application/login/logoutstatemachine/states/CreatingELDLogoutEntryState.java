/*
 * Logic step that writes an ELD logout entry to the co-driver's log, then chooses between
 * certifying logs and prompting for a duty status change. Nothing is written while the vehicle is
 * moving. Otherwise the entry is written before the HOS application is consulted, so it is
 * recorded whichever branch follows. process() always returns a transition.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

/**
 * If the co-driver is being logged out from an ELD, create an ELD logout event in their logs
 */
public class CreatingELDLogoutEntryState extends LogicState<LogoutStateMachine>
{
	/**
	 * Tag for debug logging, taken from the class's simple name.
	 */
	private static final String LOG_TAG = CreatingELDLogoutEntryState.class.getSimpleName();

	public CreatingELDLogoutEntryState(@NonNull LogoutStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Creating ELD logout log entry if necessary");
	}

	@Nullable
	@Override
	public TransitionData process()
	{
		TransitionData result;

		if (VehicleApplication.getInstance().isInMotion())
		{
			result = new TransitionData<>(new LogoutTransitionEvent.InMotion());
		}
		else
		{
			IPortableIoC container = Container.getInstance();
			// Both helpers come from the shared container. The driver log is looked up for
			// whichever driver the logout params select, though it is used only in the co-driver
			// branch.
			IDriverLogUtils jdUtils = container.resolve(IDriverLogUtils.class);
			boolean logoutPrimaryDriver = getStateMachine().getLogoutParams().isPrimary();
			IDriverLog driverLog = container.resolve(IDriverLogManager.class).getDriverLog(logoutPrimaryDriver);

			// only need to make the LOGOUT entry for the co-driver
			if (!logoutPrimaryDriver)
			{
				Logger.get().d(LOG_TAG, "Creating ELD logout event for co-driver: " + driverLog.getDriverId());
				DTDateTime forceTimestamp = getStateMachine().getLogoutParams().getForceTimestamp();
				// A timestamp supplied through the logout params overrides the current time, so
				// the entry can be dated at a given moment. Without one, DTDateTime.now() is used.
				jdUtils.createEldLoginLogoutDriverLogEntry(driverLog, forceTimestamp == null ? DTDateTime.now() : forceTimestamp, 2, "");
			}

			HOSApplication hosApp = (HOSApplication)(ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_HOS));
			// A missing HOS application is treated like one that needs no prompt, so the flow goes
			// to CertifyLogs.
			if (hosApp == null || !hosApp.shouldPromptForDutyStatusChangeOnLogout(logoutPrimaryDriver))
			{
				result = new TransitionData<>(new LogoutTransitionEvent.CertifyLogs());
			}
			else
			{
				result = new TransitionData<>(new LogoutTransitionEvent.PromptForDutyStatusChange());
			}
		}

		return result;
	}
}
