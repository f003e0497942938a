/*
 * Builds an activity step of the login workflow that opens the phone number mismatch screen. It
 * passes that screen three values: the number the host registered, taken from the mismatch event
 * data the state machine holds; the device ID from DeviceSession; and the number read from the SIM
 * through DeviceUtils.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.ConfirmPhoneNumberMismatchData;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.session.DeviceSession;

/**
 * State that shows the phone number mismatch confirmation activity.
 * 
 *
 */
public class ConfirmingPhoneNumberMismatchState extends WorkflowStepState<LoginStateMachine>
{
	/**
	 * Initialize a new instance of the ConfirmingPhoneNumberMismatchState class.
	 * 
	 * @param stateMachine
	 *            The state machine that owns this state.
	 * @param stateId
	 *            The state ID.
	 */
	public ConfirmingPhoneNumberMismatchState(LoginStateMachine stateMachine,
			int stateId)
	{
		super(stateMachine, stateId, "Confirming phone number mismatch");
	}
	
	@Override
	public WorkflowStepInfo.WorkflowStepType getType()
	{
		return WorkflowStepInfo.WorkflowStepType.Activity;
	}
	
	@Override
	public WorkflowStepInfo getStepInfo()
	{
		// The registered number comes from the data of the mismatch transition event; when that
		// event carries no data, the value stays null.
		ConfirmPhoneNumberMismatchData recoveredEvent = getStateMachine().getConfirmPhoneNumberMismatchTransitionEvent().getEvent();
		String registeredPhoneNumber = (recoveredEvent!=null)?recoveredEvent.getRegisteredPhoneNumber():null;
		// The local value is the session's device ID, not a number read from the phone hardware.
		String localPhoneNumber = DeviceSession.getInstance().getDeviceId(); 
		String simPhoneNumber = DeviceUtils.getPhoneNumber();
	
		Bundle bundle = new Bundle();
		// Bundle.putString accepts null, so a missing number reaches the activity as a null extra
		// rather than failing here.
		bundle.putString("PhoneNumberMismatchConfirmActivity.HOST_PHONE_NUMBER", registeredPhoneNumber);
		bundle.putString("PhoneNumberMismatchConfirmActivity.LOCAL_PHONE_NUMBER", localPhoneNumber);
		bundle.putString("PhoneNumberMismatchConfirmActivity.SIM_PHONE_NUMBER", simPhoneNumber);
		
		WorkflowActivityInfo activityInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_PHONE_NUMBER_MISMATCH", 0);
		
		activityInfo.setArgs(bundle);
		
		return activityInfo;
	}
}
