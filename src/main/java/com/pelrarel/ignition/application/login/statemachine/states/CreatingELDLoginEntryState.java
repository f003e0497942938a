/*
 * Writes an ELD login entry to the driver log for a co-driver only; nothing is written for the
 * primary driver. The driver log manager and utilities are resolved from the IoC container. The
 * primary or co-driver choice comes from the login application's active driver, not from the
 * cached primary flag. The state always ends with Success.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;

public class CreatingELDLoginEntryState extends LogicState<LoginStateMachine>
{
	private static final String LOG_TAG = CreatingELDLoginEntryState.class.getSimpleName();

	/**
	 * Initialize a new instance of the CreatingELDLoginEntryState class.
	 */
	public CreatingELDLoginEntryState(LoginStateMachine stateMachine, int stateId)
	{
		super(stateMachine, stateId, "Creating ELD login log entry if necessary");
	}

	@Override
	public TransitionData process()
	{
		IPortableIoC ioc = Container.getInstance();
		IDriverLogManager driverLogManager = ioc.resolve(IDriverLogManager.class);
		IDriverLogUtils driverLogUtils = ioc.resolve(IDriverLogUtils.class);

		LoginApplication application = getStateMachine().getCachedValues().getLoginApplication();
		// This one flag decides both which log getDriverLog returns and whether an entry is
		// written at all.
		boolean isPrimary = application.isPrimaryDriverActive();
		IDriverLog driverLog = driverLogManager.getDriverLog(isPrimary);

		// If this is a co-driver, create the ELD login log entry.
		if (!isPrimary)
		{
			if (null == driverLog)
			{
				// A missing co-driver log is only logged as an error; the workflow still continues
				// with Success.
				Logger.get().e(LOG_TAG, "process(): no co-driver log available, ELD login event not created.");
			}
			else
			{
				Logger.get().d(LOG_TAG, "Creating ELD login event for co-driver: " + driverLog.getDriverId());
				DTDateTime dtDateTime = DTDateTime.now();
				// The entry is stamped with the current time at the moment this state runs.
				driverLogUtils.createEldLoginLogoutDriverLogEntry(driverLog, dtDateTime, 1, "");
			}
		}

		return new TransitionData<>(new LoginTransitionEvent.Success());
	}

}
