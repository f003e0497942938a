/*
 * Runs one device registration call off the UI thread and reports the outcome as a string key, a
 * success flag and a message. The caller puts the form values in a Bundle, and a constructor flag
 * picks one of two paths: pre-registration, which only checks the values and builds a confirmation
 * text naming the company and organization, or self-registration, which on success also fills the
 * shared DeviceSession singleton. Each outcome, including an exception, calls the feedback sink
 * once from doInBackground, so the sink runs on the worker thread; onPostExecute adds nothing.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.setting.model.DeviceType;
import com.pelrarel.ignition.application.setting.view.setup.SetupDeviceActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.PhoneRegistrationUtil;
import com.pelrarel.ignition.common.PhoneValidationResult;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.http.response.PreRegisterResponse;
import com.pelrarel.ignition.http.response.SelfRegisterResponse;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

/**
 * The Boolean parameters passed to execute are ignored; the Bundle and the flag given to the
 * constructor drive the run.
 */
public class DeviceSetupWorker extends AsyncTask<Boolean, Void, Void>{

    private static final String LOG_TAG = "DeviceSetupWorker";
    /**
     * These keys go to the feedback sink as the second argument, so the receiver can tell outcomes
     * apart. Pre-registration and self-registration share the UNACTIVITED key, and only
     * self-registration uses OVER_BUDGET.
     */
    public final static String PREREGISTRATION_INVALID_PIN = "preregistration_invalid_pin";
    public final static String PREREGISTRATION_INVALID_PHONE_NUMBER = "preregistration_invalid_phone_number";
    public final static String REREGISTRATION_OVER_BUDGET = "preregistration_over_budget";
    public final static String REREGISTRATION_UNACTIVITED = "preregistration_unactivited";
    public static final String PREREGISTRATION_SUCCESS = "preregistration_success";
    public static final String DOREGISTRATION_SUCCESS = "doregisteration_success";
    public static final String DOACTIVATION = "doactivation";
    public static final String DOREGISTRATION = "doregistration";
    public static final String PREREGISTRATION_REGISTERED = "preregisteration_registered";
    public static final String DOREGISTRATION_REPEAT = "doregisteration_repeat_error";
    public static final String DOREGISTRATION_FAIL = "registeration_fail";
    public static final String PREREGISTRATION_FAIL = "preregisteration_fail";
    public static final String DOREGISTRATION_INVALID_PIN = "doregisteration_inavlid_pin";
    public static final String DOREGISTRATION_INVALID_PHONE_NUMBER = "doregisteration_invalid_phone_number";

    /**
     * Holds the keys customer, pin, phoneNumber, deviceType, cellularCarrier and bluetooth, read
     * once in doInBackground.
     */
    private Bundle mDeviceData;
    private boolean mIsPreRegistration;
    private PhoneValidationResult mValidationResult;
    private IFeedbackSink mFeedback;
    /**
     * Starts false and is set to true only on the success branches, so paths that never assign it
     * still report false.
     */
    private boolean mResult;
    /**
     * Starts empty, so a branch that sets no text passes an empty message, as self-registration
     * does on success.
     */
    private String mTipMessage = "";

    /**
     * Stores the references without checking them, so a null Bundle or sink only fails later on
     * the worker thread.
     */
    public DeviceSetupWorker(IFeedbackSink feedback, Bundle data,boolean preRegistration)
    {
        mDeviceData = data;
        mFeedback = feedback;
        mIsPreRegistration = preRegistration;
    }


    @Override
    protected Void doInBackground(Boolean... arg0) {
        // Bundle.getString returns null for a missing key and getInt returns 0, so absent fields
        // reach the registration call as null or 0 rather than failing here.
        String customer = mDeviceData.getString("customer");
        String pin = mDeviceData.getString("pin");
        String phonenumber =  mDeviceData.getString("phoneNumber");
        int deviceType = mDeviceData.getInt("deviceType");
        int carrier = mDeviceData.getInt("cellularCarrier");
        String bluetooth = mDeviceData.getString("bluetooth");


        if(mIsPreRegistration)
        {
            try
            {
                PreRegisterResponse response = new PreRegisterResponse();
                // A fresh PreRegisterResponse is filled by the call and read by the branches
                // below. Each attempt sends a new random UUID together with the linked vehicle id.
                mValidationResult = PhoneRegistrationUtil.preRegistration(bluetooth, phonenumber, customer, pin, response, UUID.randomUUID().toString(), VehicleApplication.getLinkedVehicleSid());
                // Each branch sets the message, reports once and returns, so exactly one feedback
                // call is made per pre-registration run.
                if( mValidationResult == PhoneValidationResult.CanRegisterd )
                {
                    String prix = IgnitionApp.getContext().getString(R.string.settings_setup_device_preregister_completion_msg_prefix);
                    String suffix = IgnitionApp.getContext().getString(R.string.settings_setup_device_preregister_completion_msg_suffix);
                    // The prefix is joined with a space but the suffix is not. For a prefix P,
                    // company C, organization O and suffix S, the text is "P C/OS".
                    mTipMessage = prix + " "+ response.getCompanyName()+ "/"+ response.getOrganizationName() + suffix;
                    mResult = true;
                    mFeedback.processFeedback(6, PREREGISTRATION_SUCCESS, mResult, mTipMessage);
                    return null;
                }
                else if( mValidationResult == PhoneValidationResult.Unactivited )
                {
                    mResult = false;
                    mTipMessage = IgnitionApp.getContext().getString(R.string.device_not_active);
                    mFeedback.processFeedback(6, REREGISTRATION_UNACTIVITED, mResult, mTipMessage);
                    return null;
                }
                else if( mValidationResult == PhoneValidationResult.Registered )
                {
                    mResult = false;
                    mTipMessage = IgnitionApp.getContext().getString(R.string.settings_setup_device_edit_repeat_register_error);
                    mFeedback.processFeedback(6, PREREGISTRATION_REGISTERED, mResult, mTipMessage);
                    return null;
                }
                else if( mValidationResult == PhoneValidationResult.InvalidPin )
                {
                    mTipMessage = IgnitionApp.getContext().getString(R.string.settings_setup_device_registration_invalid_pin_msg);
                    mFeedback.processFeedback(6, PREREGISTRATION_INVALID_PIN, mResult, mTipMessage);
                    return null;
                }
                else if( mValidationResult == PhoneValidationResult.InvalidPhoneNumber )
                {
                    // The support phone number string is passed as the format argument of the
                    // used-by-others message.
                    String messge = IgnitionApp.getContext().getString(R.string.startup_confirm_content_phone_number_used_by_others, IgnitionApp.getContext().getString(R.string.startup_support_phone_number));
                    mTipMessage = messge;
                    mFeedback.processFeedback(6, PREREGISTRATION_INVALID_PHONE_NUMBER, mResult, mTipMessage);
                    return null;
                }
                else
                {
                    // Any other result waits one second, then turns the response status code into
                    // a message through HttpIgnitionErrors.
                    Thread.sleep(1000);
                    mResult = false;
                    mTipMessage = HttpIgnitionErrors.getErrorMessageByResponseCode(response.getResponseStatus());
                    mFeedback.processFeedback(6, PREREGISTRATION_FAIL, mResult, mTipMessage);
                    return null;
                }
            }
            catch(Exception e)
            {
                mResult = false;
                mTipMessage = "system error";
                SysLog.error(SysLog.SL_MODULE_SETTINGS, LOG_TAG, "Device Wizard Error.", e);
                mFeedback.processFeedback(6, PREREGISTRATION_FAIL, mResult, mTipMessage);
            }
        }
        else
        {
            try
            {
                SelfRegisterResponse response = new SelfRegisterResponse();
                // Unlike pre-registration, this call also sends the device type and carrier ids
                // taken from the Bundle.
                mValidationResult = PhoneRegistrationUtil.selfRegistration(bluetooth,phonenumber, customer, pin, deviceType, carrier, response, UUID.randomUUID().toString(), VehicleApplication.getLinkedVehicleSid());
                // Both a fresh registration and an existing one store the server's company and
                // organization data in the session and report success.
                if(mValidationResult == PhoneValidationResult.CanRegisterd || mValidationResult == PhoneValidationResult.Registered)
                {
                    DeviceSession deviceSession = DeviceSession.getInstance();

                    // For a device that is already registered, the id comes from the phone number
                    // in the response; otherwise it is the number the user entered.
                    String deviceid = mValidationResult == PhoneValidationResult.Registered ? response.getPhoneNumber(): phonenumber;
                    deviceSession.setCompanyId(response.getCompanyId());
                    deviceSession.setCompanyName(response.getCompanyName());
                    deviceSession.setOrganizationId(response.getOrganizationId());
                    deviceSession.setOrganizationName(response.getOrganizationName());
                    // Both lookups convert the numeric ids into names before storing them, so the
                    // session holds names rather than ids.
                    deviceSession.setCellularCarrier(SetupDeviceActivity.Carrier.getCarrierById(carrier).mName);
                    deviceSession.setDeviceType(DeviceType.getDeviceTypeById(deviceType).getName());
                    deviceSession.setDeviceId(deviceid);
                    deviceSession.setBluetoothAddress(bluetooth);
                    mResult = true;
                    // The message is still the empty initial value here, because no success text
                    // is built on this path.
                    mFeedback.processFeedback(6, DOREGISTRATION_SUCCESS, mResult, mTipMessage);
                }
                else if(mValidationResult == PhoneValidationResult.InvalidPin)
                {
                    mTipMessage = IgnitionApp.getContext().getString(R.string.settings_setup_device_registration_invalid_pin_msg);
                    mFeedback.processFeedback(6, DOREGISTRATION_INVALID_PIN, mResult, mTipMessage);
                }
                else if(mValidationResult == PhoneValidationResult.InvalidPhoneNumber)
                {
                    mTipMessage = IgnitionApp.getContext().getString(R.string.settings_setup_device_registration_invalid_phone_number_msg);
                    mFeedback.processFeedback(6, DOREGISTRATION_INVALID_PHONE_NUMBER, mResult, mTipMessage);
                }
                else if(mValidationResult == PhoneValidationResult.Unactivited)
                {
                    mResult = false;
                    mTipMessage = IgnitionApp.getContext().getString(R.string.device_not_active);
                    mFeedback.processFeedback(6, REREGISTRATION_UNACTIVITED, mResult, mTipMessage);
                }
                else if(mValidationResult == PhoneValidationResult.OverBudget)
                {
                    mResult = false;
                    mTipMessage = IgnitionApp.getContext().getString(R.string.device_over_budget);
                    mFeedback.processFeedback(6, REREGISTRATION_OVER_BUDGET, mResult, mTipMessage);
                }
                else
                {
                    // Any unhandled result waits one second, logs without an exception and reports
                    // DOREGISTRATION_REPEAT with a message derived from the response status code.
                    Thread.sleep(1000);
                    mResult = false;
                    mTipMessage = HttpIgnitionErrors.getErrorMessageByResponseCode(response.getResponseStatus());
                    SysLog.error(SysLog.SL_MODULE_SETTINGS, LOG_TAG, "Device Wizard Error.", null);
                    mFeedback.processFeedback(6, DOREGISTRATION_REPEAT, mResult, mTipMessage);
                }

            }catch(Exception e)
            {
                mResult = false;
                mTipMessage = "system error";
                SysLog.error(SysLog.SL_MODULE_SETTINGS, LOG_TAG, "Device Wizard Error for Exception.", e);
                mFeedback.processFeedback(6, DOREGISTRATION_FAIL, mResult, mTipMessage);
            }
        }

        // Reached after every self-registration branch and after a pre-registration exception; the
        // task returns no result to onPostExecute.
        return null;
    }

    /**
     * Calls only the superclass, because every report has already been sent from doInBackground.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);


    }


}
