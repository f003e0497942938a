/*
 * Sends the host phone number entered on a workflow screen to HostPhoneNumber.update together with
 * the company id, Bluetooth address and device id. It maps the resulting message to a transition.
 * On success it copies the cached device registration values into DeviceSession, so the company
 * and tenant details are in place for the steps after it.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.Intent;
import android.os.Bundle;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.setting.HostPhoneNumber;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.session.DeviceSession;

public class UpdatingHostPhoneNumberState extends LogicState<LoginStateMachine>
{
	public UpdatingHostPhoneNumberState(LoginStateMachine stateMachine, int ordinal)
	{
		super(stateMachine, ordinal, "Updating the host phone number");
	}

	@SuppressWarnings("unchecked")
	@Override
	public TransitionData process()
	{
		Intent intentData = getStateMachine().getCachedValues().getWorkflowResultIntent();
		// Without the workflow result there is no phone number to send, so nothing is updated.
		if (intentData == null)
		{
			return getStateMachine().getGenericFailure();
		}
		
		String lvHostPhoneNumber = StringUtils.notNullStr(intentData.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput"));

		String lvCompanyId;
		Bundle lvDeviceRegistrationInfo = getStateMachine().getCachedValues().getDeviceRegistrationInfo();
		
		// With no registration bundle the update is still attempted, using an empty company id.
		if (lvDeviceRegistrationInfo == null)
		{
			lvCompanyId = "";
		}
		else
		{
			lvCompanyId = getStateMachine().getCachedValues().getDeviceRegistrationInfo()
					.getString("ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_ID");
		}
		
		String lvSetupPin = DeviceSession.getInstance().getDeviceId();

		HostPhoneNumber lvHostPhoneNumberSettingHelper = new HostPhoneNumber();
		// The Bluetooth address goes through StringUtils.toLong with 0 as the fallback value.
		lvHostPhoneNumberSettingHelper.update(lvCompanyId, StringUtils.toLong(DeviceUtils.getBluetoothAddress(), 0), lvSetupPin, lvHostPhoneNumber);

		String lvMessage = lvHostPhoneNumberSettingHelper.getMessage();

		// Outcomes are distinguished only by the message string that update() leaves on the
		// helper.
		if ("HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_SUCCESS".equals(lvMessage))
		{
			// DeviceSession is filled only when a registration bundle exists; success is returned
			// either way.
			lvDeviceRegistrationInfo = getStateMachine().getCachedValues().getDeviceRegistrationInfo();
			if (lvDeviceRegistrationInfo != null)
			{
				DeviceSession theDeviceSession = DeviceSession.getInstance();
				theDeviceSession.setCompanyId(lvDeviceRegistrationInfo
						.getString("ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_ID"));
				theDeviceSession.setCompanyName(lvDeviceRegistrationInfo
						.getString("ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_NAME"));
				theDeviceSession.setOrganizationId(lvDeviceRegistrationInfo
						.getString("ILoginValidationContract.KEY_REGISTERED_INFO_ORGANIZATION_ID"));
				theDeviceSession.setOrganizationName(lvDeviceRegistrationInfo
						.getString("ILoginValidationContract.KEY_REGISTERED_INFO_ORGANIZATION_NAME"));
				theDeviceSession.setTenantId(lvDeviceRegistrationInfo
						.getString("ILoginValidationContract.KEY_REGISTERED_INFO_TENANT_ID"));
				theDeviceSession.setFederatedUrl(lvDeviceRegistrationInfo
						.getString("ILoginValidationContract.KEY_REGISTERED_INFO_FEDERATED_URL"));
				theDeviceSession.setClientSecret(lvDeviceRegistrationInfo
						.getString("ILoginValidationContract.KEY_REGISTERED_INFO_CLIENT_SECRET"));
			}

			return new TransitionData<>(new LoginTransitionEvent.Success());
		}
		// failure
		else if ("HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_FAIL".equals(lvMessage))
		{
			// A FAIL message maps to NetUnavailable and INVALID_PIN to InvalidPin; any other or
			// null message falls through to the generic failure.
			return new TransitionData<>(new LoginTransitionEvent.NetUnavailable());
		}
		else if ("HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_INVALID_PIN".equals(lvMessage))
		{
			return new TransitionData<>(new LoginTransitionEvent.InvalidPin());
		}

		return getStateMachine().getGenericFailure();
	}
}
