/*
 * Validates a driver's login off the caller's thread once a view attaches, then tells the view to
 * finish with a result code and a data Intent. onViewAttached posts proceedWithLogin to the
 * background handler. That method shows wait text, runs loginValidation (online check with an
 * offline fallback for cached drivers) and passes the result to checkValidationResult, which picks
 * the result code. For a non-demo primary driver with a successful online login,
 * checkDeviceRegistration first adds the phone registration outcome to the Intent. The handler is
 * started in the constructor and stopped in onDestroyed, and every view call goes through
 * mViewManager.
 */
package com.pelrarel.ignition.application.login.view.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.container.Logger;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.LoginValidationResult;
import com.pelrarel.ignition.application.login.view.ILoginValidationContract;
import com.pelrarel.ignition.application.setting.model.DeviceType;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.PhoneRegistrationUtil;
import com.pelrarel.ignition.common.RegistrationStatus;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.http.request.PhoneRegistrationCheckRequest;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.http.response.PhoneRegistrationCheckResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

public class LoginValidationPresenter extends BasePresenter<ILoginValidationContract.View> implements ILoginValidationContract.Presenter
{
    private static final String LOG_TAG = LoginValidationPresenter.class.getSimpleName();

    /**
     * Key under which the wait-text update is handed to mViewManager.withViewUpdate.
     */
    private static final int WAIT_UPDATE = 1;

    private final Context mApplicationContext;
    private final LoginApplication mLoginApplication = LoginApplication.getInstance();
    private final Driver mDriver;
    /**
     * Passed straight to validateDriverInfo so validation can take an earlier on-board
     * connectivity failure into account; false when the two-argument constructor is used.
     */
    private final boolean mObcHttpConnectivityAlreadyFailed;
    /**
     * Runs the posted login work, including the 500 ms pause and the validation and registration
     * calls, instead of running it in onViewAttached's caller.
     */
    private final BackgroundHandler mBackgroundHandler;

    public LoginValidationPresenter(Context applicationContext, Driver driver)
    {
        this(applicationContext, driver, false);
    }

    public LoginValidationPresenter(Context applicationContext, Driver driver, boolean obcFailed)
    {
        // Only the application context is kept, so the presenter holds no reference to an Activity
        // context that could outlive the screen.
        mApplicationContext = applicationContext.getApplicationContext();
        mDriver = driver;
        mObcHttpConnectivityAlreadyFailed = obcFailed;
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        // Started here because onViewAttached posts to it, and that post needs a running handler.
        mBackgroundHandler.start();
    }

    @Override
    public void onViewAttached(IBaseView view)
    {
        super.onViewAttached(view);
        // Each attach posts a new run, so attaching a view again repeats the whole validation and
        // ends with another finishDisplay.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                proceedWithLogin();
            }
        });
    }

    private void proceedWithLogin()
    {
        mViewManager.withViewUpdate(WAIT_UPDATE, new Runnable() {
            @Override
            public void run() {
                mView.showWaitText(mApplicationContext.getString(R.string.login_wait_txt_validate));
            }
        });

        // A null driver ends the screen with RESULT_CANCELED and no data, before any validation or
        // network call.
        if (mDriver == null)
        {
            finishDisplay(Activity.RESULT_CANCELED, null);
            return;
        }
        LoginValidationResult result = loginValidation();
        checkValidationResult(result);
    }

    private LoginValidationResult loginValidation()
    {
        LoginValidationResult loginValidationResult = null;
        // Fixed 500 ms delay on the background handler before the validation call starts.
        GenUtils.pause(500);
        loginValidationResult = mLoginApplication.validateDriverInfo(mDriver, mObcHttpConnectivityAlreadyFailed);
        // The offline fallback is considered only when a result exists and reports no network;
        // otherwise the online result is returned unchanged.
        if (loginValidationResult != null && loginValidationResult.isNetAvailable() == false)
        {
            String driverId = mDriver.getId();
            String driverPwd = mDriver.getPassword();
            // Offline acceptance needs three checks in turn: the id and password match a cached
            // driver, that driver's offline time limit has not run out, and the driver can be
            // loaded by id.
            if(mLoginApplication.isDriverCached(driverId, driverPwd))
            {
                //Driver is valid offline if it has logged in successfully before and the offline time limit has not run out since the last login
                if (mLoginApplication.isTimeOutForOffline(driverId) == false)
                {
                    Driver driver = mLoginApplication.getDriverById(driverId);
                    if (driver != null)
                    {
                        // The cached driver's name (empty string if null) is copied into the login
                        // response, and the result is marked offline so the caller can tell it
                        // apart from an online login.
                        loginValidationResult.getLoginResponse().setName(StringUtils.notNullStr(driver.getName()));
                        loginValidationResult.setOffline(true);
                    }
                }
            }
        }

        return loginValidationResult;
    }


    private void checkValidationResult(LoginValidationResult result)
    {
        //if login information is valid, check whether this device is registered or not.
        Bundle bundle = new Bundle();
        // The validation result is nested as a Parcelable inside a Bundle, and that Bundle sits
        // inside the Intent alongside the driver; all keys are literal strings.
        bundle.putParcelable("ILoginValidationContract.KEY_DEVICE_VALIDATE_RESULT", result);

        final Intent data = new Intent();
        data.putExtra("ILoginValidationContract.KEY_BUNDLE_VALIDATION_RESULT", bundle);
        data.putExtra("LoginAppConstant.KEY_DRIVER", mDriver);

        LoginResponse lgResp = result.getLoginResponse();

        // Branch order matters: the registration check runs only when all four conditions hold,
        // and only then do its extras reach the caller. For example, a secondary driver with a
        // successful online login skips the check and finishes with RESULT_OK. Failing that,
        // response status 37 or 81 maps to its contract result code.
        if (IgnitionGlobals.isDemo(mDriver.getId()) == false &&
                mDriver.isPrimaryDriver() &&
                result.isNetAvailable() && lgResp != null &&
                lgResp.loginResult() == LoginResponse.LoginResult.SUCCESS)
        {
            checkDeviceRegistration(data);
        }
        else if (lgResp != null && lgResp.getResponseStatus() == 37)
        {
            finishDisplay(ILoginValidationContract.RESULT_INVALID_COMPANY_ID_OR_SETUP_PIN, data);
        }
        else if (lgResp != null && lgResp.getResponseStatus() == 81)
        {
            finishDisplay(ILoginValidationContract.RESULT_DRIVER_INACTIVE, data);
        }
        else
        {
            finishDisplay(Activity.RESULT_OK, data);
        }
    }

    private void checkDeviceRegistration(Intent data)
    {
        String message = "";
        boolean registered = false;
        String errorMessage = "";

        String bluetoothAddress = DeviceSession.getInstance().getBluetoothAddress();
        String deviceId = DeviceSession.getInstance().getDeviceId();

        // Each registration check sends a new random UUID as the request's xid.
        String xid = UUID.randomUUID().toString();
        PhoneRegistrationCheckRequest request = new PhoneRegistrationCheckRequest(bluetoothAddress,
                                                                                  deviceId,
                                                                                  xid,
                                                                                  VehicleApplication.getLinkedVehicleSid());

        PhoneRegistrationCheckResponse response = new PhoneRegistrationCheckResponse();
        // The response object is created empty and its fields are read after this call, both on
        // the error path and in saveRegisteredInfo.
        RegistrationStatus registrationStatus = PhoneRegistrationUtil.getRegistrationStatus(request, response);


        Bundle info = new Bundle();

        // A null status takes the error path: registered stays false, so the Intent gets an error
        // text looked up from the response status instead of the info bundle.
        if (registrationStatus == null)
        {
            message = "ILoginValidationContract.COM_CHECK_DEVICE_REG_ERROR";
            errorMessage = HttpIgnitionErrors.getErrorMessageByResponseCode(response.getResponseStatus());
        }
        else
        {
            // IVGA also marks the device session as IVGA. The Unactivited and default cases add
            // nothing to info, yet registered still becomes true, so an empty info bundle is sent.
            switch (registrationStatus)
            {
                case Unactivited:
                    message = "ILoginValidationContract.COM_CHECK_DEVICE_NOT_ACTIVATED";
                    break;

                case IVGA:
                    DeviceSession.getInstance().setIsIvga(true);
                    message = "ILoginValidationContract.COM_CHECK_DEVICE_REGISTERED";

                    saveRegisteredInfo(info, response);
                    break;

                case Registered:
                    message = "ILoginValidationContract.COM_CHECK_DEVICE_REGISTERED";

                    saveRegisteredInfo(info, response);
                    break;

                case Unregistered:
                    message = "ILoginValidationContract.COM_CHECK_DEVICE_BLUETOOTH_NOT_REGISTERED";
                    saveDeviceTypeModels(response);
                    break;

                case BluetoothUnregisteredPhoneNumberPreImport:
                    message = "ILoginValidationContract.COM_CHECK_DEVICE_UNREGISTERED_PHONE_NUMBER_FOUND";
                    saveRegisteredInfo(info, response);
                    saveDeviceTypeModels(response);
                    break;

                case BluetoothRegisteredPhoneNumberUsedByOthers:
                    message = "ILoginValidationContract.COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_USED_BY_OTHERS";
                    // Only this status adds the contact number, and only the next one adds the
                    // host phone number (taken from the response's device id); both are added next
                    // to the common registered info.
                    info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_CONTACT_NUMBER",
                                   response.getContactNumber());
                    saveRegisteredInfo(info, response);
                    break;

                case BluetoothRegisteredPhoneNumberNotSame:
                    message = "ILoginValidationContract.COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_NOT_SAME";
                    info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_HOST_PHONE_NUMBER",
                                   response.getDeviceId());
                    saveRegisteredInfo(info, response);
                    break;

                default:
                    break;
            }

            Logger.get().d(LOG_TAG, "checkDeviceRegistration() registrationStatus = " + registrationStatus + " message: " + message);
            // any received status passes the info bundle on
            registered = true;
        }


        // The message is set on every path, so the caller can read it even when the lookup failed.
        data.putExtra("ILoginValidationContract.KEY_DEVICE_REGISTRATION_MESSAGE", message);

        if (registered)
        {
            data.putExtra("ILoginValidationContract.KEY_DEVICE_REGISTERED_INFO", info);
        }
        else
        {
            data.putExtra("ILoginValidationContract.KEY_DEVICE_REGISTERED_ERROR", errorMessage);
        }

        // Every registration outcome finishes with RESULT_OK; the caller tells them apart by the
        // message and by whether the info or error extra is present.
        finishDisplay(Activity.RESULT_OK, data);
    }

    /**
     * Copies nine string fields of the response into info under fixed keys. The cases that call it
     * reuse the same key set, so the caller can read them the same way.
     */
    private void saveRegisteredInfo(Bundle info, PhoneRegistrationCheckResponse response)
    {
        Logger.get().d(LOG_TAG, "saveRegisteredInfo()");
        info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_NAME",
                response.getCompanyName());
        info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_ID",
                response.getCompanyId());
        info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_ORGANIZATION_NAME",
                response.getOrganizationName());
        info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_ORGANIZATION_ID",
                response.getOrganizationId());
        info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_TENANT_ID",
                response.getTenantId());
        info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_FEDERATED_URL",
                response.getFederatedUrl());
        info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_CLIENT_SECRET",
                response.getClientSecret());
        info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_BLUETOOTH_ADDRESS",
                response.getBluetoothAddress());
        info.putString("ILoginValidationContract.KEY_REGISTERED_INFO_OS_INFO",
                response.getOsInfo());
    }

    private void saveDeviceTypeModels(PhoneRegistrationCheckResponse response)
    {
        // Hands the response's device type models to DeviceType's static store, outside this
        // presenter's Intent; only the Unregistered and PreImport cases call it.
        DeviceType.addDeviceTypeModels(response.getDeviceTypeModels());
    }

    private void finishDisplay(final int resultCode, final Intent dataIntent)
    {
        // Queued through the view manager rather than calling mView directly, so the finish
        // request runs as the view manager dispatches it instead of on the background handler.
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.finishDisplay(resultCode, dataIntent);
            }
        });
    }

    @Override
    public void onDestroyed()
    {
        // Pairs with start() in the constructor; the handler is stopped when the presenter is
        // destroyed.
        mBackgroundHandler.stop();
    }
}
