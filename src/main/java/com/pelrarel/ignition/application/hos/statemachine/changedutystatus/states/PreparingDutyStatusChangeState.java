package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.DriverSession;

/**
 * Logic state that runs just before the new duty status is written. It applies oilfield wait or
 * exemption remarks, may divert to a missed-break remark, and always resets the driver time offset
 * before leaving.
 */
public class PreparingDutyStatusChangeState extends LogicState<ChangeDutyStatusStateMachine>
{
	private static final String LOG_TAG = PreparingDutyStatusChangeState.class.getSimpleName();
	
	public PreparingDutyStatusChangeState(ChangeDutyStatusStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Preparing duty status update");
	}

	@Override
	public TransitionData process()
	{
		ChangeDutyStatusStateMachine.CachedValues cache = getStateMachine().getCachedValues();
		boolean primaryDriver = cache.getChangeDutyStatusData().isPrimaryDriver();
		int fromDutyStatus = cache.getPreviousDutyStatus();
		int newDutyStatus = cache.getChangeDutyStatusData().getNewDutyStatus();
		// The log, session and HOS results all belong to the same driver as the state machine's
		// primary flag, so a co-driver change never touches the primary driver's log.
		IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(primaryDriver);
		HOSRulesResults hosResults = cache.getHosRulesResults();
		DriverSession driverSession = LoginApplication.getInstance().getDriverSession(primaryDriver);
		IDriverLogUtils mainUtils = Container.getInstance().resolve(IDriverLogUtils.class);
		
		// Only one of the three branches runs. A driver already on the oilfield rule takes
		// precedence over a newly chosen oilfield exemption.
		if (cache.wasUsingOilfieldRule())
		{

			if (DutyStatus.isWork(newDutyStatus) && hosResults != null)
			{
				// This reads the session's last HOS results, not the cached hosResults, so both
				// must be present for this path to run.
				if (driverSession.getLastHOSResults().isOilfieldWaitOn())
				{
					driverSession.setSelectedDutyStatus(newDutyStatus, DTDateTime.now(), false);
					// Oilfield wait is on; end it unless the new duty status is 2
					if (newDutyStatus != 2)
					{

						// Insert oilfield remark eventstatus change
						mainUtils.createOilfieldDriverLogEntry(driverLog, 3, 1, null);
						Logger.get().d(LOG_TAG, "terminateOilfieldWait(): oilfield end remark created");

						// tell hos processor its time to recalc because
						// oilfield
						// remark doesn't do that.
						HOSProcessor.getInstance().recalculateHosAsap();
					}
				}
			}

			// A primary driver coming from duty status 2 may need a missed rest break remark
			if (primaryDriver && fromDutyStatus == 2)
			{
				// driverLog may be null here. The null check keeps that case on the normal Success
				// path instead of throwing.
				if (driverLog != null && driverLog.isNeedRestBreakRemark(DTDateTime.now()))
				{
					// The offset and the validated status are stored before the missed-break
					// branch returns early, so both exits leave the same state behind.
					setDriverTimeOffset(newDutyStatus, primaryDriver);
					return new TransitionData<ChangeDutyStatusTransitionEvent.MissedBreakData>(new ChangeDutyStatusTransitionEvent.MissedBreakData());
				}
			}
		}
		else if (cache.isUsingOilfieldExemption())
		{
			// Insert oilfield remark eventstatus change
			mainUtils.createOilfieldDriverLogEntry(driverLog, 3, 0, null);
			// Creating the oilfield remark does not trigger a recalculation by itself, so one is
			// requested explicitly.
			HOSProcessor.getInstance().recalculateHosAsap();
			Logger.get().d(LOG_TAG, "processOilfieldExceptionDS(): oilfield begin remark created");
		}
		else
		{
			
			// if for any reason this is not set set it false to be on the
			// safe-side but tell the processor too.
			driverSession.getLastHOSResults().setOilfieldWaitOn(false);

			// let hos processor know its time to recalc because we
			// might need to change some attributes
			HOSProcessor.getInstance().recalculateHosAsap();
		}

		// now that we've performed a few tasks, set Driver Time offset
		setDriverTimeOffset(newDutyStatus, primaryDriver);

		// if success, return that we can write it
		return new TransitionData<ChangeDutyStatusTransitionEvent.Success>(new ChangeDutyStatusTransitionEvent.Success());
	}

	/**
	 * Store the validated new duty status and reset the driver time offset in the HOS processor.
	 * 
	 * @param newDutyStatus
	 * @param primaryDriver
	 */
	private void setDriverTimeOffset(int newDutyStatus, boolean primaryDriver)
	{
		// clean it up since we'll use it to verify this is a valid duty status
		newDutyStatus = DutyStatus.validDutyStatus(newDutyStatus);

		// The cleaned value replaces the requested status in the shared cache, so later states and
		// the final write see the validated status, not the raw input.
		getStateMachine().getCachedValues().getChangeDutyStatusData().setNewDutyStatus(newDutyStatus);

		// The offset is always reset to zero for the driver whose status is changing.
		HOSProcessor.getInstance().setDriverTimeOffset(0, primaryDriver);
	}
}
