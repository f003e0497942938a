package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;

/**
 * Finalizes the login workflow by enabling the duty status handler for the
 * driver and restoring the selected duty status of the driver session.
 * 
 */
public class FinalizingLoginState extends LogicState<LoginStateMachine>
{
	private static final String LOG_TAG = FinalizingLoginState.class.getSimpleName();

	/**
	 * Initialize a new instance of the FinalizingLoginState class.
	 */
	public FinalizingLoginState(LoginStateMachine stateMachine, int stateId)
	{
		super(stateMachine, stateId, "Finalizing login");
	}
	
	/**
	 * Routes to: Success.
	 * 
	 * @return TransitionData with the appropriate transition event.
	 */
	@Override
	public TransitionData<?> process()
	{
		LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
		// Synchronizing is cleared on this path too, matching the synchronization failure path.
		cachedValues.getLoginApplication().setSynchronizing(false);
		HOSProcessor hosProcessor = HOSProcessor.getInstance();

		if (cachedValues.isPrimaryDriver())
		{
			IDriverLog driverLog = cachedValues.getDriverLogManager().getDriverLog();
			// If the driver log is missing, neither the handler nor the session duty status is
			// changed.
			if (null != driverLog)
			{
				String driverID = driverLog.getDriverId();
				if (null != driverID)
				{
					// Enable the duty status handler for this driver.
					hosProcessor.getDutyStatusHandler().setEnabled(driverID, true);
				}

				IDutyStatusDriverLogEntry dsLog = driverLog.getCurrentDutyStatusDriverLogEntry();
				if (null != dsLog)
				{
					cachedValues.getLoginApplication().getDriverSession().setSelectedDutyStatus(dsLog.getDutyStatus(), dsLog.getTimestamp(), dsLog.isAutoChanged());															 								 			
				}
				else
				{
					// if we didn't have previous statuses then we're off duty
					cachedValues.getLoginApplication().getDriverSession().setSelectedDutyStatus(0, DTDateTime.now(), false);															 								 			
				}
			}
		}
		else
		{
			// The co-driver path reads getCoDriverLog() and writes to the co-driver session; the
			// two branches must stay parallel.
			IDriverLog driverLog = cachedValues.getDriverLogManager().getCoDriverLog();
			
			if (null != driverLog)
			{
				String driverID = driverLog.getDriverId();
				if (driverID != null)
				{
					// Enable the duty status handler for this driver.
					hosProcessor.getDutyStatusHandler().setEnabled(driverID, true);
				}
				 
				IDutyStatusDriverLogEntry dsLog = driverLog.getCurrentDutyStatusDriverLogEntry();
				if (null != dsLog)
				{								 								 			
					cachedValues.getLoginApplication().getCoDriverSession().setSelectedDutyStatus(dsLog.getDutyStatus(), dsLog.getTimestamp(), dsLog.isAutoChanged());															 								 			
				}
				else
				{
					// if we didn't have previous statuses then we're off duty
					cachedValues.getLoginApplication().getCoDriverSession().setSelectedDutyStatus(0, DTDateTime.now(), false);
				}
			}

		}

		return new TransitionData<>(new LoginTransitionEvent.Success());

	}
}
