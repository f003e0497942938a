/*
 * Reads the result of the manual location activity from the intent cached on the state machine and
 * acts on its result code. On a saved entry it stores the location and the time the status change
 * takes effect in the driver's session, then reports Success. On a cancel it clears any pending
 * special driving condition and fails with a user-cancelled message; any other code, or a missing
 * intent or extras, gives the generic failure.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.hos.view.HOSDSManualLocationActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

public class SavingManualLocationState extends LogicState<ChangeDutyStatusStateMachine>
{
	private static final String LOG_TAG = SavingManualLocationState.class.getSimpleName();
	public SavingManualLocationState(ChangeDutyStatusStateMachine stateMachine, int id)
	{
		super(stateMachine, id, "Saving manual location");
	}

	@Override
	public TransitionData process()
	{
		ChangeDutyStatusStateMachine.CachedValues cache = getStateMachine().getCachedValues();
		Intent workflowIntent = cache.getWorkflowResultIntent();

		// No result intent means there is no outcome to read, so the change fails.
		if (workflowIntent == null)
		{
			return getStateMachine().getGenericFailure();
		}

		Bundle bundle = workflowIntent.getExtras();

		if (bundle == null)
		{
			return getStateMachine().getGenericFailure();
		}

		// A missing key reads as -1. Activity.RESULT_CANCELED is 0, so a missing code is never
		// treated as a cancel and goes to the generic failure unless it matches the saved-entry
		// code.
		int resultCode = bundle.getInt("ResultCode", -1);

		// result code of a saved manual location entry
		if (resultCode == HOSDSManualLocationActivity.RESULT_HOS_MANUAL_LOCATION)
		{
			/**
			 * Save manual location to session along with the date time the change in duty status should occur.
			 */
			String manualLocation = bundle.getString("BUNDLE_MANUAL_LOCATION");
			// When the activity sends no deferred time, the change takes effect now.
			long deferredDateTime = bundle.getLong("BUNDLE_DEFERRED_DSCHANGE", DTDateTime.now().getTime());
			DriverSession session = LoginApplication.getInstance().getDriverSession(cache.getChangeDutyStatusData().isPrimaryDriver());
			// The location and time are stored together on the session of the driver the change is
			// for.
			session.setManualLocationAndTime(manualLocation, new DTDateTime(deferredDateTime));
			return new TransitionData<ChangeDutyStatusTransitionEvent.Success>(new ChangeDutyStatusTransitionEvent.Success());
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			// clear any pending special driving condition
			HOSApplication.getInstance().setPendingSpecialDrivingCondition(null);
			return getStateMachine().getFailure(R.string.hos_change_duty_status_canceled_by_user);
		}
		else
		{
			// Any other code is only logged at verbose level and treated as a generic failure.
			Logger.get().v(LOG_TAG, "onActivityResult(): Unhandled result code from Manual Location entry=" + resultCode);
			return getStateMachine().getGenericFailure();
		}
	}
}
