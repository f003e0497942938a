/*
 * Defines the shared vocabulary for login validation: string keys for passing the validation
 * result, registration message and registered-device details, string codes naming each outcome of
 * the device registration check, and integer result codes. The View shows progress text and closes
 * with a result code plus an Intent carrying data back, while the Presenter adds nothing beyond
 * IBasePresenter.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * The contract between the {@link LoginValidationPresenter} and the {@link LoginValidationActivity}.
 */
public interface ILoginValidationContract {

    /**
     * Each key is prefixed with the interface name, which keeps it distinct from same-named keys
     * defined elsewhere.
     */
    String KEY_BUNDLE_VALIDATION_RESULT = "ILoginValidationContract.KEY_BUNDLE_VALIDATION_RESULT";
    String KEY_DEVICE_REGISTRATION_MESSAGE = "ILoginValidationContract.KEY_DEVICE_REGISTRATION_MESSAGE";
    String KEY_DEVICE_VALIDATE_RESULT = "ILoginValidationContract.KEY_DEVICE_VALIDATE_RESULT";
    String KEY_DEVICE_REGISTERED_ERROR = "ILoginValidationContract.KEY_DEVICE_REGISTERED_ERROR";
    String KEY_DEVICE_REGISTERED_INFO = "ILoginValidationContract.KEY_DEVICE_REGISTERED_INFO";

    /**
     * Keys for the individual fields of the registered-device details.
     */
    String KEY_REGISTERED_INFO_COMPANY_NAME = "ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_NAME";
    String KEY_REGISTERED_INFO_FEDERATED_URL = "ILoginValidationContract.KEY_REGISTERED_INFO_FEDERATED_URL";
    String KEY_REGISTERED_INFO_ORGANIZATION_NAME = "ILoginValidationContract.KEY_REGISTERED_INFO_ORGANIZATION_NAME";
    String KEY_REGISTERED_INFO_BLUETOOTH_ADDRESS = "ILoginValidationContract.KEY_REGISTERED_INFO_BLUETOOTH_ADDRESS";
    String KEY_REGISTERED_INFO_OS_INFO = "ILoginValidationContract.KEY_REGISTERED_INFO_OS_INFO";
    String KEY_REGISTERED_INFO_COMPANY_ID = "ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_ID";
    String KEY_REGISTERED_INFO_TENANT_ID = "ILoginValidationContract.KEY_REGISTERED_INFO_TENANT_ID";
    String KEY_REGISTERED_INFO_CLIENT_SECRET = "ILoginValidationContract.KEY_REGISTERED_INFO_CLIENT_SECRET";
    String KEY_REGISTERED_INFO_ORGANIZATION_ID = "ILoginValidationContract.KEY_REGISTERED_INFO_ORGANIZATION_ID";
    String KEY_REGISTERED_INFO_HOST_PHONE_NUMBER = "ILoginValidationContract.KEY_REGISTERED_INFO_HOST_PHONE_NUMBER";
    String KEY_REGISTERED_INFO_CONTACT_NUMBER = "ILoginValidationContract.KEY_REGISTERED_INFO_CONTACT_NUMBER";
    String KEY_REGISTERED_INFO_FORCE_LOGOUT = "ILoginValidationContract.KEY_REGISTERED_INFO_FORCE_LOGOUT";

    /**
     * Outcome codes of the device registration check, using the same interface-name prefix as the
     * keys above.
     */
    String COM_CHECK_DEVICE_REGISTERED ="ILoginValidationContract.COM_CHECK_DEVICE_REGISTERED";
    String COM_CHECK_DEVICE_UNREGISTERED_PHONE_NUMBER_FOUND = "ILoginValidationContract.COM_CHECK_DEVICE_UNREGISTERED_PHONE_NUMBER_FOUND";
    String COM_CHECK_DEVICE_BLUETOOTH_NOT_REGISTERED = "ILoginValidationContract.COM_CHECK_DEVICE_BLUETOOTH_NOT_REGISTERED";
    String COM_CHECK_DEVICE_REG_ERROR = "ILoginValidationContract.COM_CHECK_DEVICE_REG_ERROR";
    String COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_USED_BY_OTHERS = "ILoginValidationContract.COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_USED_BY_OTHERS";
    String COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_NOT_SAME = "ILoginValidationContract.COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_NOT_SAME";
    String COM_CHECK_DEVICE_NOT_ACTIVATED = "ILoginValidationContract.COM_CHECK_DEVICE_NOT_ACTIVATED";

    /**
     * Being 2 and 3, these differ from Android's RESULT_OK (-1), RESULT_CANCELED (0) and
     * RESULT_FIRST_USER (1) when passed to finishDisplay.
     */
    int RESULT_DRIVER_INACTIVE = 2;
    int RESULT_INVALID_COMPANY_ID_OR_SETUP_PIN = 3;

    interface View extends IBaseView {
        void showWaitText(String message);
        /**
         * Unlike the finishDisplay of the other contracts here, this one also hands back an
         * Intent, so the caller receives data along with the result code.
         */
        void finishDisplay(int result, Intent data);
    }

    interface Presenter extends IBasePresenter {
    }

}
