/*
 * Login state that, for the primary driver only, asks the server about this phone's registration
 * and turns the answer into the next login transition. process posts a progress message on the
 * pub-sub bus and then calls checkDeviceRegistration. That method builds a request from the device
 * session's Bluetooth address and device id, a fresh random request id and the linked vehicle id.
 * Registration fields from the response are copied into a Bundle by saveRegisteredInfo and stored
 * in the state machine's cached values, where they stay for later states. A failed request leaves
 * those cached values as they were.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.ConfirmPhoneNumberMismatchData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginFailureData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.setting.model.DeviceType;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.PhoneRegistrationUtil;
import com.pelrarel.ignition.common.RegistrationStatus;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.http.request.PhoneRegistrationCheckRequest;
import com.pelrarel.ignition.http.response.PhoneRegistrationCheckResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

/**
 * This class is the state for checking device registration.
 */

public class CheckingDeviceRegistrationState extends LogicState<LoginStateMachine>
{
    public CheckingDeviceRegistrationState(LoginStateMachine machine, int id)
    {
        super(machine, id, "Checking device registration");
    }

    @Override
    public TransitionData process()
    {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        // Co-drivers skip the registration check entirely and succeed at once, so no request is
        // sent and no feedback is posted for them.
        if (!cachedValues.isPrimaryDriver()) {
            return new TransitionData<>(new LoginTransitionEvent.Success());
        }

        // The feedback is posted before checkDeviceRegistration runs, so it is already on the bus
        // while the request is in progress.
        Container.getInstance().resolve(IPubSub.class).post(new IntegratedWorkflowFeedback(IgnitionApp.getStringByResId(R.string.settings_setup_device_check_registration)));
        return checkDeviceRegistration();
    }

    /**
     * Saves the registration info returned by the server and picks the next transition
     * depending on the registration response returned by the server.
     * @return The transition data for the registration status
     */
    private TransitionData checkDeviceRegistration() {
        // Call service to check device registration

        String bluetoothAddress = DeviceSession.getInstance().getBluetoothAddress();
        String deviceId = DeviceSession.getInstance().getDeviceId();
        // A new random UUID is made on each call, so every check carries a distinct request id.
        String requestId = UUID.randomUUID().toString();
        long vid = VehicleApplication.getLinkedVehicleSid();
        PhoneRegistrationCheckRequest request = new PhoneRegistrationCheckRequest(bluetoothAddress, deviceId, requestId, vid);
        // The empty response is handed to getRegistrationStatus and filled there; every field read
        // below, including the response status used on failure, comes from this object.
        PhoneRegistrationCheckResponse response = new PhoneRegistrationCheckResponse();
        RegistrationStatus registrationStatus = PhoneRegistrationUtil.getRegistrationStatus(request, response);
        Bundle saveRegisterInfo = new Bundle();

        if (registrationStatus == null) // request failed, the deviceRegistrationInfo bundle in the cachedValues is left unchanged.
        {
            // The HTTP response status is mapped to a user-facing message, and the failure
            // transition carries that text in a LoginFailureData.
            String errorMessage = HttpIgnitionErrors.getErrorMessageByResponseCode(response.getResponseStatus());

            return new TransitionData<>(new LoginFailureData(errorMessage));
        }

        TransitionData transitionData;
        switch (registrationStatus)
        {
            // Registered and IVGA both save the registration info and succeed; the IVGA case also
            // sets the IVGA flag on the device session, which is the only difference between them.
            case Registered:
                saveRegisteredInfo(saveRegisterInfo, response);
                transitionData = new TransitionData<>(new LoginTransitionEvent.Success());
                break;

            case IVGA:
                saveRegisteredInfo(saveRegisterInfo, response);
                DeviceSession.getInstance().setIsIvga(true);
                transitionData = new TransitionData<>(new LoginTransitionEvent.Success());
                break;

            // This status saves nothing, so the cached registration info is not updated; the
            // transition is the state machine's failure built from the device_not_active string.
            case Unactivited:
                // Retrieve the message of registration failure.
                transitionData = getStateMachine().getFailure(R.string.device_not_active);
                break;

            // Both unregistered statuses register the response's device type models and save the
            // info before asking the user to confirm registering this device.
            case Unregistered:
            case BluetoothUnregisteredPhoneNumberPreImport:
            {
                DeviceType.addDeviceTypeModels(response.getDeviceTypeModels());
                saveRegisteredInfo(saveRegisterInfo, response);
                transitionData = new TransitionData<>(new LoginTransitionEvent.ConfirmRegisterDevice());
            }
            break;

            // This case adds the device type models but never calls saveRegisteredInfo, so the
            // cached registration info is left unchanged; the support phone number string is the
            // only format argument of the message.
            case BluetoothRegisteredPhoneNumberUsedByOthers:
            {
                // Set failure message content
                DeviceType.addDeviceTypeModels(response.getDeviceTypeModels());
                Object[] formatArgs = new Object[1];
                formatArgs[0] = IgnitionApp.getStringByResId(R.string.startup_support_phone_number);
                String error = IgnitionApp.getStringByResId(R.string.startup_confirm_content_phone_number_used_by_others, formatArgs);
                LoginFailureData loginFailureData = new LoginFailureData(error);
                // The exit-application flag is set only on this failure; the other failure paths
                // in this state leave it unset.
                loginFailureData.setShouldExitApplication(true);
                transitionData = new TransitionData<>(loginFailureData);
                break;
            }
            case BluetoothRegisteredPhoneNumberNotSame:
            {
                saveRegisteredInfo(saveRegisterInfo, response);
                LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
                // The host phone number is added to the bundle returned by
                // getDeviceRegistrationInfo, after saveRegisteredInfo has just stored one. Its
                // value comes from the response's device id, and the same value is carried in the
                // mismatch transition for the user to confirm.
                cachedValues.getDeviceRegistrationInfo().putString("ILoginValidationContract.KEY_REGISTERED_INFO_HOST_PHONE_NUMBER", response.getDeviceId());
                transitionData = new TransitionData<>(new ConfirmPhoneNumberMismatchData(response.getDeviceId()));
            }
            break;

            // Any status not listed above succeeds without saving registration info.
            default:
                transitionData = new TransitionData<>(new LoginTransitionEvent.Success());
        }

        return transitionData;
    }

    /**
     * Copies the server's company, organization, tenant, URL, credential, Bluetooth, OS and
     * force-logout fields into the given bundle under fixed string keys, then makes that bundle
     * the cached registration info.
     */
    private void saveRegisteredInfo(Bundle registeredInfo, PhoneRegistrationCheckResponse response) {
        registeredInfo.putString("ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_NAME", response.getCompanyName());
        registeredInfo.putString("ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_ID", response.getCompanyId());
        registeredInfo.putString("ILoginValidationContract.KEY_REGISTERED_INFO_ORGANIZATION_NAME", response.getOrganizationName());
        registeredInfo.putString("ILoginValidationContract.KEY_REGISTERED_INFO_ORGANIZATION_ID", response.getOrganizationId());
        registeredInfo.putString("ILoginValidationContract.KEY_REGISTERED_INFO_TENANT_ID", response.getTenantId());
        registeredInfo.putString("ILoginValidationContract.KEY_REGISTERED_INFO_FEDERATED_URL", response.getFederatedUrl());
        registeredInfo.putString("ILoginValidationContract.KEY_REGISTERED_INFO_CLIENT_SECRET", response.getClientSecret());
        registeredInfo.putString("ILoginValidationContract.KEY_REGISTERED_INFO_BLUETOOTH_ADDRESS", response.getBluetoothAddress());
        registeredInfo.putString("ILoginValidationContract.KEY_REGISTERED_INFO_OS_INFO", response.getOsInfo());
        registeredInfo.putBoolean("ILoginValidationContract.KEY_REGISTERED_INFO_FORCE_LOGOUT", response.getForceLogout());

        // This replaces the bundle instead of merging into it, so any registration bundle cached
        // earlier is swapped for this one.
        getStateMachine().getCachedValues().setDeviceRegistrationInfo(registeredInfo);
    }
}
