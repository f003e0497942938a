/*
 * Runs the first-start setup wizard that checks whether this phone number is registered, confirms,
 * activates or updates it, and then offers to add a vehicle and a driver. Background workers
 * report outcomes to processFeedback as event-context strings, and most outcomes open a confirm or
 * input screen under a request code. onActivityResult then routes the user's answer to the next
 * step, so the flow alternates between these two methods until it hands off, finishes or exits.
 * The device identifier, the last registration map, the registered number, the PIN and the retry
 * level are fields carried across these round trips. A wait view must be inflated before any step
 * updates it, which initialize does first.
 */
package com.pelrarel.ignition.application.setting.view.setup;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.setting.view.AddDriverActivity;
import com.pelrarel.ignition.application.setting.worker.CheckDeviceRegisterWorker;
import com.pelrarel.ignition.application.setting.worker.DeviceActivateWorker;
import com.pelrarel.ignition.application.setting.worker.UpdatePhoneNumberWorker;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;

/**
 * Implements IFeedbackSink so the workers it creates can call processFeedback on it, and disables
 * the back key so the wizard leaves only through its own screens.
 */
public class SetupWizardActivity
    extends TitleBarActivity
    implements IFeedbackSink
{
    
    private static final String LOG_TAG = SetupWizardActivity.class.getSimpleName();
    
    /**
     * When the launching intent carries this action, initialize skips the registration check and
     * goes straight to the add-vehicle or add-driver prompts.
     */
    public static final String ACTION_SYNCHRONIZING = "com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.synchronizing";
    public static final String FORCE_LOGOUT = "com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.FORCE_LOGOUT";
    public static final String FORCE_LOGOUT_PREFERENCE = "ForceLogoutPreference";
    public static final String WANT_ADD_DRIVER = "com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.want_add_driver";
    /**
     * Read as an int extra in initialize; only the value -1 opens the add-vehicle screen, and the
     * default 0 goes to the add-driver prompt.
     */
    public static final String WANT_ADD_VEHICLE = "com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.want_add_vehicle";
    public static final String PRIVACY_POLICY_CONSENT_DONE = "com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.PRIVACY_POLICY_CONSENT_DONE";
    /**
     * Boolean extra read in initialize; when true, the wizard only checks registration, stores the
     * force-logout flag and finishes, and exitApplication keeps the session.
     */
    public static final String INTENT_EXTRA_ONLY_SEND_CHECK_REGISTRATION_REQUEST = "SetupWizardActivity.INTENT_EXTRA_ONLY_SEND_CHECK_REGISTRATION_REQUEST";
    /**
     * Request codes tag each started screen so onActivityResult can tell which answer came back;
     * the values must stay distinct because one switch dispatches on all of them.
     */
    private static final int REQUEST_PROMPT_SCREEN                  = 1;
    private static final int REQUEST_NET_ERROR_SCREEN               = 2;
    private static final int REQUEST_CONTACT_SUPPORT_PHONE          = 3;
    private static final int REQUEST_SHOW_SETUP_DEVICE_CONFIRM      = 4;
    private static final int REQUEST_EDIT_PHONE_NUMBER_CONTENT      = 5;
    private static final int REQUEST_SHOW_ACTIVATE_DEVICE_CONFIRM   = 6;
    private static final int REQUEST_CONFIRM_REG                    = 7;
    private static final int REQUEST_CONFIRM_PHONE_NUMBER_NOT_SAME  = 8;
    private static final int REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER  = 9;
    private static final int REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_OR_ACTIVATE_SUCCESS = 10;
    private static final int REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_FAIL = 11;
    private static final int REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_INVALID_PIN = 12;
    private static final int REQUEST_CONFIRM_REGISTRATION_PHONE_NUMBER_NOT_SAME = 13;
    private static final int REQUEST_ADD_DRIVER_CONFIRM             = 14;
    private static final int REQUEST_ADD_VEHICLE_CONFIRM            = 15;
    private static final int REQUEST_ADD_DRIVER                     = 16;
    private static final int REQUEST_ADD_VEHICLE                    = 17;
    private static final int REQUEST_UNACTIVATED_DEVICE             = 18;
    private static final int REQUEST_CHANGE_PHONE_NUMBER_SUCCESS_ADD_DRIVER = 19;
    private static final int REQUEST_PRIVACY_POLICY_CONSENT_REQUIRED = 20;
    /**
     * Extra key under which the manual-entry screen returns the typed phone number to the
     * REQUEST_EDIT_PHONE_NUMBER_CONTENT branch.
     */
    protected static final String EDIT_PHONE_NUMBER = "edit_phone_number";
    /**
     * Phone number used as the device id; taken from the session in onCreate, then from
     * DeviceUtils, or typed by the user, and stored in the session once registration is confirmed.
     */
    private String mDeviceIdentifier;
    /**
     * Last map reported by a worker; its entries fill the confirm texts, the organization argument
     * for activation and update, and the session in saveRegistrationInfoToCache.
     */
    private HashMap<String, String> mRegistrationInfo;
    /**
     * Assigned only when setWaitScreen inflates a new layout; updatePhoneNumber and the activation
     * branch call updateView on it without a null check.
     */
    public CommonWaitView mWaitView;
    /**
     * Six-character PIN from the input screen; set to an empty string when the result holds none,
     * and reused unchanged when an update is retried.
     */
    private String mSetupPin;
    /**
     * Number the server has on record; an empty string when the not-same event arrives without a
     * map, and then shown as the empty placeholder.
     */
    private String mRegisteredNumber;
    /**
     * Tells checkDeviceRegister whether to inflate a fresh wait layout (true) or reuse the current
     * one (false).
     */
    private boolean newWaitScreen;
    /**
     * Chooses the retry after a network error: 0 repeats the full check with a fresh wait screen,
     * 1 repeats only the settings check.
     */
    private int netErrorLevel;
    /**
     * Bluetooth address passed to the workers; read from the session in onCreate and replaced by
     * the live DeviceUtils value on every registration check.
     */
    private String mBtAddress;

    /** When activity is launched with this parameter, only the registration check request is sent. */
    private boolean mOnlySendCheckRegistrationRequest;

    /**
     * Receives every worker callback; only FT_COM events are handled, and the event-context string
     * picks the outcome. It always returns 0, and most branches end by opening a screen whose
     * request code decides what onActivityResult does next.
     */
    @Override
    public int processFeedback(int eventType, String eventContext, boolean bSuccess, Object data) {
        int nResult = 0;
        String companyName = "";
        String organizationName = "";
        switch (eventType) {
            case IFeedbackSink.FT_COM:
                Logger.get().d(LOG_TAG, "processFeedback() type == IFeedbackSink.FT_COM message: " + eventContext);
                switch (eventContext) {
                    //Device registration
                    case "com.pelrarel.ignition.application.setting.woker.reg":
                        // Registration found; the map is kept so the later confirm branch can save
                        // it to the session.
                        if (data instanceof HashMap<?,?>) {
                            mRegistrationInfo = Objects.uncheckedCast(data);
                        }
                        // In check-only mode no dialog is shown: the force-logout entry is copied
                        // to the session and the activity closes. Boolean.valueOf on a missing
                        // entry yields false.
                        if (mOnlySendCheckRegistrationRequest) {
                            DeviceSession deviceSession = DeviceSession.getInstance();
                            deviceSession.setForceLogout(Boolean.valueOf(mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_FORCE_LOGOUT")));
                            finish();
                            return nResult;
                        }
                        // The confirm dialog appears only when a map arrived; without one, nothing
                        // further happens in this branch.
                        if (data instanceof HashMap<?,?>) {
                            companyName = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_NAME");
                            organizationName = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_ORGANIZATION_NAME");
                            // confirm 
                            showConfirmSetupDialog(StringUtils.notNullStr(mDeviceIdentifier), companyName, organizationName, REQUEST_SHOW_SETUP_DEVICE_CONFIRM);
                        }
                        break;
                    // The server holds a different number for this device; the map supplies names
                    // and the registered number, and a Yes later saves the info and shows both
                    // numbers for comparison.
                    case "com.pelrarel.ignition.application.setting.woker.reg.phonenumber.notsame":
                        if (data instanceof HashMap<?,?>) {
                            mRegistrationInfo = Objects.uncheckedCast(data);
                            companyName = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_NAME");
                            organizationName = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_ORGANIZATION_NAME");
                            String deviceId = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_PHONE_NUMBER");
                            mRegisteredNumber = deviceId;
                        }
                        else {
                            mRegisteredNumber = "";
                        }
                        // Company and organization stay empty strings when no map came, so the
                        // dialog still formats with three arguments.
                        showConfirmSetupDialog(mDeviceIdentifier, companyName, organizationName, REQUEST_CONFIRM_REGISTRATION_PHONE_NUMBER_NOT_SAME);
                        break;
                    // Settings-only check finished; control passes to ApplicationManager.onStart
                    // and the wizard closes.
                    case "com.pelrarel.ignition.application.setting.woker.reg.dosettings.only":
                        ApplicationManager.getInstance().onStart(this);
                        finish();
                        break;
                    // Number is known but not yet activated; a Yes starts DeviceActivateWorker in
                    // the REQUEST_SHOW_ACTIVATE_DEVICE_CONFIRM branch.
                    case "com.pelrarel.ignition.application.setting.woker.reg.phonenumber.found":
                        String title = getString(R.string.xata_ignition);
                        if (data instanceof HashMap<?,?>) {
                            mRegistrationInfo = Objects.uncheckedCast(data);
                            organizationName = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_ORGANIZATION_NAME");
                            companyName = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_NAME");
                        }
                        String deviceId = StringUtils.notNullStr(mDeviceIdentifier);
                        Object[] objs = {deviceId, companyName, organizationName};
                        startConfirmActivityCannotGoBack(false,
                                title,
                                null,
                                false,
                                getString(R.string.startup_confirm_device_activate_certify_content, objs),
                                getString(R.string.btn_yes),
                                getString(R.string.btn_no),
                                REQUEST_SHOW_ACTIVATE_DEVICE_CONFIRM,
                                true);
                        break;
                    // Activation result; on success the registration info and device id go to the
                    // session before any prompt, so they are stored even if the user declines
                    // every later step.
                    case "DeviceActivateWorker.DOACTIVATION":
                        if (bSuccess) {
                            //success, save the registration info
                            saveRegistrationInfoToCache();
                            DeviceSession.getInstance().setDeviceId(mDeviceIdentifier);
                            String title2 = getString(R.string.xata_ignition);
                            // With vehicles allowed, the user picks Yes for the add-vehicle screen
                            // or No for the add-driver prompt; otherwise a notice without button
                            // labels leads to the add-driver prompt on OK.
                            if(Config.getInstance().getSettingModule().isAllowAddVehicle()){
                                startConfirmActivityCannotGoBack(
                                        false, //hasHeader,
                                        title2, //title,
                                        null, //icon,
                                        false, //horizontalButton, 
                                        getString(R.string.settings_setup_device_edit_completion_msg), //body, 
                                        getString(R.string.btn_yes), //yesBtn,
                                        getString(R.string.btn_no), //noBtn,
                                        REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_OR_ACTIVATE_SUCCESS, //tag,
                                        true); //withTag
                            } else {
                                startConfirmActivityCannotGoBack(
                                        false, //hasHeader,
                                        title2, //title,
                                        null, //icon,
                                        true, //horizontalButton, 
                                        getString(R.string.startup_phone_number_activate_success_only), //body, 
                                        null, //yesBtn,
                                        null, //noBtn,
                                        REQUEST_CHANGE_PHONE_NUMBER_SUCCESS_ADD_DRIVER, //tag,
                                        true); //withTag
                            }
                        } else {
                            // Failure: data is cast to String as the error message, and level 0
                            // makes Retry run the full check again with a new wait screen.
                            netErrorLevel = 0;
                            startConfirmActivityCannotGoBack(false,
                                    getString(R.string.xata_ignition),
                                    null,
                                    false,
                                    StringUtils.notNullStr((String)data),
                                    getString(R.string.btn_retry),
                                    getString(R.string.btn_cancel),
                                    REQUEST_NET_ERROR_SCREEN,
                                    true);
                        }
                        break;
                        
                    // Generic check error at retry level 0; the default network text is replaced
                    // by a response-code message when the map holds a code, e.g. the entry "404"
                    // parses to 404 and is looked up in HttpIgnitionErrors.
                    case "com.pelrarel.ignition.application.setting.woker.error": 
                        netErrorLevel = 0;
                        String errorMsg = getString(R.string.settings_setup_device_check_registration_net_error);
                        if (data instanceof HashMap<?,?>) {
                            mRegistrationInfo = Objects.uncheckedCast(data);
                            String httpResponseCode = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_HTTP_RESPONSE_CODE");
                            if (httpResponseCode != null) {
                                // Integer.parseInt throws NumberFormatException if the code entry
                                // is not a decimal integer.
                                errorMsg = HttpIgnitionErrors.getErrorMessageByResponseCode(Integer.parseInt(httpResponseCode));
                            }
                        }
                        startConfirmActivityCannotGoBack(false,
                                getString(R.string.xata_ignition),
                                null,
                                false,
                                StringUtils.notNullStr(errorMsg),
                                getString(R.string.btn_retry),
                                getString(R.string.btn_cancel),
                                REQUEST_NET_ERROR_SCREEN,
                                true);
                        break;
                        
                    // Same message logic as the generic error, but level 1 makes Retry repeat only
                    // the settings check.
                    case "com.pelrarel.ignition.application.setting.woker.reg.dosettings.neterror":
                        netErrorLevel = 1;
                        String errorMessage = getString(R.string.settings_setup_device_check_registration_net_error);
                        if (data instanceof HashMap<?,?>) {
                            mRegistrationInfo = Objects.uncheckedCast(data);
                            String httpResponseCode = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_HTTP_RESPONSE_CODE");
                            if (httpResponseCode != null) {
                                errorMessage = HttpIgnitionErrors.getErrorMessageByResponseCode(Integer.parseInt(httpResponseCode));
                            }
                        }
                        startConfirmActivityCannotGoBack(false,
                                getString(R.string.xata_ignition),
                                null,
                                false,
                                StringUtils.notNullStr(errorMessage),
                                getString(R.string.btn_retry),
                                getString(R.string.btn_cancel),
                                REQUEST_NET_ERROR_SCREEN,
                                true);                   
                        break;
                    //phone number registered by other company
                    case "com.pelrarel.ignition.application.setting.woker.reg.phonenumber.usedbyothers":

                        // Number is registered to another company; the message embeds the support
                        // phone number, and any answer exits through
                        // REQUEST_CONTACT_SUPPORT_PHONE.
                        String title4 = getString(R.string.xata_ignition);
                        String content4 = getString(R.string.startup_confirm_content_phone_number_used_by_others,
                                new Object[] {getString(R.string.startup_support_phone_number)});
                        startConfirmActivityCannotGoBack(false, 
                                title4, 
                                null, 
                                true, 
                                content4, 
                                null, 
                                null, 
                                REQUEST_CONTACT_SUPPORT_PHONE, 
                                true);
                        break;
                    
                    // Phone-number update accepted; the registration map was already saved when
                    // the user confirmed the mismatch, so only the device id is set here.
                    case "HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_SUCCESS":
                        DeviceSession deviceSession = DeviceSession.getInstance();
                        deviceSession.setDeviceId(mDeviceIdentifier);
                        String title6 = getString(R.string.xata_ignition);
                        if(Config.getInstance().getSettingModule().isAllowAddVehicle()){
                            startConfirmActivityCannotGoBack(false, 
                                    title6, 
                                    null, 
                                    false, 
                                    getString(R.string.startup_phone_number_update_success), 
                                    getString(R.string.btn_yes), 
                                    getString(R.string.btn_no),
                                    REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_OR_ACTIVATE_SUCCESS, 
                                    true);
                        } else {
                            // Vehicles not allowed: Yes goes to the add-driver prompt and No runs
                            // the settings-only check.
                            startConfirmActivityCannotGoBack(false, 
                                    title6, 
                                    null, 
                                    false, 
                                    getString(R.string.startup_phone_number_update_success_only), 
                                    getString(R.string.btn_yes), 
                                    getString(R.string.btn_no),
                                    REQUEST_CHANGE_PHONE_NUMBER_SUCCESS_ADD_DRIVER, 
                                    true);
                        }
                        break;
                    // Update failed; data is shown as the message, Retry calls updatePhoneNumber
                    // again with the same PIN and Cancel exits.
                    case "HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_FAIL":
                        startConfirmActivityCannotGoBack(false,
                                getString(R.string.xata_ignition),
                                null,
                                false,
                                StringUtils.notNullStr((String)data),
                                getString(R.string.btn_retry),
                                getString(R.string.btn_cancel),
                                REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_FAIL,
                                true);
                        break;
                    // Wrong PIN; whatever the user answers, the PIN input screen opens again.
                    case "HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_INVALID_PIN":
                        startConfirmActivityCannotGoBack(false,
                                getString(R.string.xata_ignition),
                                null,
                                true,
                                getString(R.string.startup_phone_number_update_invalid_pin),
                                null,
                                null,
                                REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_INVALID_PIN,
                                true);
                        break;
                    // Device not activated; the login-failed notice exits the application on any
                    // answer.
                    case "com.pelrarel.ignition.application.setting.woker.number.notact":
                        String deviceNotActivate = getString(R.string.device_not_active);
                        startConfirmActivityCannotGoBack(
                                false,
                                getString(R.string.notification_sys_login_failed_title), 
                                null, 
                                true, 
                                deviceNotActivate, 
                                null, 
                                null, 
                                REQUEST_UNACTIVATED_DEVICE, 
                                true);
                        break;
                    // Bluetooth device not registered; OK moves to SetupDeviceActivity and any
                    // other answer exits.
                    case "com.pelrarel.ignition.application.setting.woker.bluetooth.notreg":
                        String message = getString(R.string.settings_setup_device_sure_register);
                        startConfirmActivityCannotGoBack(false,
                                getString(R.string.xata_ignition),
                                null,
                                false,
                                message,
                                getString(R.string.btn_ok),
                                getString(R.string.btn_cancel),
                                REQUEST_CONFIRM_REG,
                                true);
                        break;
                        
                    // A device without cellular support skips the wizard the same way as a
                    // finished settings-only check.
                    case "com.pelrarel.ignition.application.setting.woker.device.notcelluar.capable":
                        //device is not cellular capable
                        ApplicationManager.getInstance().onStart(this);
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return nResult;
    }

    /**
     * Continues the wizard after a screen closes; each request code maps the user's answer to the
     * next screen, a worker run, or exit.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {   
                case REQUEST_PROMPT_SCREEN:
                    Logger.get().i( LOG_TAG, "onActivityResult() case REQUEST_PROMPT_SCREEN");
                    exitApplication();
                break;
                    
                case REQUEST_NET_ERROR_SCREEN:
                    Logger.get().i( LOG_TAG, "onActivityResult() case REQUEST_NET_ERROR_SCREEN");
                    
                    // Result codes other than OK and CANCELED are ignored, leaving the wizard
                    // waiting on its current view.
                    if (resultCode == RESULT_OK) {
                        if (netErrorLevel == 0) {
                            newWaitScreen = true;
                            checkDeviceRegister(false);
                        } else {
                            checkDeviceRegister(true);
                        }
                    }
                    else if (resultCode == RESULT_CANCELED) {
                        exitApplication();
                    }
                    break;
                    
                case REQUEST_CONTACT_SUPPORT_PHONE:
                    Logger.get().i( LOG_TAG, "onActivityResult() case REQUEST_CONTACT_SUPPORT_PHONE");
                    exitApplication();
                break;
                
                // Registration confirmed: registration info and device id go to the session, then
                // the vehicle/driver prompts begin; Cancel shows the support notice, which exits.
                case REQUEST_SHOW_SETUP_DEVICE_CONFIRM:
                    if(resultCode == RESULT_OK) {
                        Logger.get().d(LOG_TAG, "onActivityResult() case REQUEST_SHOW_SETUP_DEVICE_CONFIRM resultCode == RESULT_OK");
                        saveRegistrationInfoToCache();
                        DeviceSession deviceSession = DeviceSession.getInstance();
                        deviceSession.setDeviceId(mDeviceIdentifier);
                        showAddVehicleConfirmDialog();
                    } else if (resultCode == RESULT_CANCELED) {
                        Logger.get().i(LOG_TAG, "onActivityResult() case REQUEST_SHOW_SETUP_DEVICE_CONFIRM resultCode == RESULT_CANCELED");
                        showSetupCanceledContactSupportScreen();
                    }
                    break;
                    
                // Manual entry returned a number, which replaces the device id before a full
                // check; if the result intent has no extras, nothing happens.
                case REQUEST_EDIT_PHONE_NUMBER_CONTENT:
                    if(resultCode == RESULT_OK) {
                        Logger.get().d(LOG_TAG, "onActivityResult() case REQUEST_EDIT_PHONE_NUMBER_CONTENT resultCode == RESULT_OK");
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            mDeviceIdentifier = bundle.getString(EDIT_PHONE_NUMBER);
                            checkDeviceRegister(false);
                        }
                    } else {
                        Logger.get().i(LOG_TAG, "onActivityResult() case REQUEST_EDIT_PHONE_NUMBER_CONTENT resultCode != RESULT_OK");
                        exitApplication();
                    }
                break;
                
                // Activation confirmed: the company-id entry of the map is passed as the worker's
                // organization argument, or an empty string when no map is held; the worker
                // reports back through DOACTIVATION.
                case REQUEST_SHOW_ACTIVATE_DEVICE_CONFIRM:
                    if (resultCode == RESULT_OK) {
                        Logger.get().d(LOG_TAG, "onActivityResult() case REQUEST_SHOW_ACTIVATE_DEVICE_CONFIRM resultCode == RESULT_OK");
                        mWaitView.updateView(getString(R.string.startup_worker_activate_msg));
                        String organizationId = "";
                        if (mRegistrationInfo != null) {
                            organizationId = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_ID");
                        }
                        // The current Bluetooth address and device id go with the request; the
                        // outcome arrives in processFeedback.
                        new DeviceActivateWorker(this, organizationId, mBtAddress, mDeviceIdentifier).execute();
                    } else {
                        Logger.get().i(LOG_TAG, "onActivityResult() case REQUEST_SHOW_ACTIVATE_DEVICE_CONFIRM resultCode != RESULT_OK");
                        showSetupCanceledContactSupportScreen();
                    }
                break;
                
                // OK hands over to SetupDeviceActivity, which also closes this wizard; any other
                // answer exits.
                case REQUEST_CONFIRM_REG:
                    if (resultCode == RESULT_OK) {
                        Logger.get().d(LOG_TAG, "onActivityResult() case REQUEST_CONFIRM_REG resultCode == RESULT_OK");
                        goDeviceSetup();
                    }
                    else {
                        Logger.get().i(LOG_TAG, "onActivityResult() case REQUEST_CONFIRM_REG resultCode != RESULT_OK");
                        exitApplication();
                    }
                break;    
                // Yes asks for a PIN to move the registration to this number; No keeps the
                // server's number as the session device id and continues to the vehicle/driver
                // prompts.
                case REQUEST_CONFIRM_PHONE_NUMBER_NOT_SAME:
                    if(resultCode == RESULT_OK) {
                        Logger.get().d(LOG_TAG, "onActivityResult() case REQUEST_CONFIRM_PHONE_NUMBER_NOT_SAME resultCode == RESULT_OK");
                        buildPinInputScreen(
                                getString(R.string.startup_phone_number_update_title),
                                getString(R.string.startup_phone_number_update_enter_pin),
                                getString(R.string.startup_phone_number_update_reenter_pin),
                                REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER);
                    } else {
                        Logger.get().d(LOG_TAG, "onActivityResult() case REQUEST_CONFIRM_PHONE_NUMBER_NOT_SAME resultCode != RESULT_OK");
                        DeviceSession deviceSession = DeviceSession.getInstance();
                        //mRegisteredNumber is the registered phone number
                        deviceSession.setDeviceId(mRegisteredNumber);
                        showAddVehicleConfirmDialog();
                    }
                break;
                
                // The PIN is read from the text-input result key; Cancel returns to the mismatch
                // screen, so the user loops between the two until entering a PIN or answering No.
                case REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER:
                    if (resultCode == RESULT_OK) { 
                        Logger.get().d(LOG_TAG, "onActivityResult() case REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER resultCode == RESULT_OK");
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            mSetupPin = bundle.getString("com.XATA.Ignition.App.Driver.View.textInput");
                            if (mSetupPin == null) {
                                mSetupPin = "";
                            }
                            updatePhoneNumber();
                        }
                    }
                    else {
                        Logger.get().i(LOG_TAG, "onActivityResult() case REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER resultCode != RESULT_OK");
                        showConfirmPhoneNumberChangedScreen();
                    }
                break;
                
                // Retry resends the update with the stored PIN; anything else exits.
                case REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_FAIL:
                    if (resultCode == RESULT_OK) {
                        updatePhoneNumber(); 
                    } else {
                        exitApplication();
                    }
                    break;
                // Both codes share this handling: Yes opens the add-vehicle screen and No moves to
                // the add-driver prompt.
                case REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_OR_ACTIVATE_SUCCESS:
                case REQUEST_ADD_VEHICLE_CONFIRM:
                    if (resultCode == RESULT_OK) {
                        goAddVehicle();
                    } else {
                        showAddDriverConfirmDialog();
                    }
                    break;
                    
                // The result code is not checked; the PIN screen reopens after the invalid-PIN
                // notice.
                case REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_INVALID_PIN:
                    buildPinInputScreen(
                            getString(R.string.startup_phone_number_update_title),
                            getString(R.string.startup_phone_number_update_enter_pin),
                            getString(R.string.startup_phone_number_update_reenter_pin),
                            REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER);
                    break;                    
                // Yes saves the registration map before asking to replace the number, so the
                // session holds company data even before the PIN update succeeds.
                case REQUEST_CONFIRM_REGISTRATION_PHONE_NUMBER_NOT_SAME:
                    if (resultCode == RESULT_OK) {
                        saveRegistrationInfoToCache();
                        showConfirmPhoneNumberChangedScreen();
                    } else {
                        showSetupCanceledContactSupportScreen();
                    }
                    break;
                // No skips driver setup and runs the settings-only registration check.
                case REQUEST_ADD_DRIVER_CONFIRM:
                    if (resultCode == RESULT_OK){
                        goAddDriver();
                    } else {
                        checkDeviceRegister(true);
                    }
                    break;
                case REQUEST_UNACTIVATED_DEVICE:
                    Logger.get().i(LOG_TAG, "onActivityResult() case REQUEST_UNACTIVATED_DEVICE");
                    exitApplication();
                    break;
                case REQUEST_CHANGE_PHONE_NUMBER_SUCCESS_ADD_DRIVER:
                    if (resultCode == RESULT_OK){
                        showAddDriverConfirmDialog();
                    } else {
                        checkDeviceRegister(true);
                    }
                    break;
                // Whatever the add-driver screen returns, the wizard continues with the
                // settings-only check.
                case REQUEST_ADD_DRIVER:
                    checkDeviceRegister(true);
                    break;
                // With a result intent, OK leads to adding a driver and anything else to the
                // settings-only check.
                case REQUEST_ADD_VEHICLE:
                    if (data != null) {
                        if (resultCode == RESULT_OK) {
                            goAddDriver();
                        } else {
                            checkDeviceRegister(true);
                        }
                    } else {
                        // Without a result intent, a global setting decides: -1 opens the
                        // add-driver screen, 0 skips it, and any other value such as 1 asks first.
                        int afterInstall = IgnitionGlobals.getAddDriverAfterInstallRouteTrackerWhenSetup();
                        if(afterInstall == -1) {
                            // Go to add driver screen.
                            goAddDriver();
                        } else if (afterInstall == 0) {
                            // Don't go to add driver screen.
                            checkDeviceRegister(true);
                        } else {
                            // Notify the user and ask if they want to add a driver.
                            showAddDriverConfirmDialog();
                        }
                    }
                    break;

                // Consent given: in check-only mode the registration check is started and finish
                // is requested before consent is stored.
                case REQUEST_PRIVACY_POLICY_CONSENT_REQUIRED:
                    if (resultCode == RESULT_OK) {
                        if (mOnlySendCheckRegistrationRequest) {
                            checkDeviceRegister(false);
                            finish();
                        }

                        // Stored consent makes initialize skip this screen on later launches.
                        DeviceSession.getInstance().setPrivacyPolicyConsentConfirmed(true);
                        askForPhoneNumberAddress();
                    } else if (resultCode == RESULT_CANCELED) {
                        // User did not consent to the privacy policy. Clear device session and logogut.
                        exitApplication();
                    }
                    break;
                // Unknown request codes are only logged.
                default:
                    Logger.get().i(LOG_TAG, "onActivityResult(): default case. Unhandled requestCode: " + requestCode);
                break;                  
            }   
    }  

    /**
     * Reads the Bluetooth address and stored device id from the session before initialize uses
     * them.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Logger.get().d(LOG_TAG, "onCreate()");
        // Must run before initialize, because window features have to be requested before
        // setContentView is called in setWaitScreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DeviceSession deviceSession = DeviceSession.getInstance();
        mBtAddress = deviceSession.getBluetoothAddress();
        setIsMenuVisible(false);
        //get deviceId, the phone number 
        mDeviceIdentifier = deviceSession.getDeviceId();
        initialize();
    }
    
    /**
     * Picks the entry path: check-only, synchronizing, privacy consent, or the normal phone-number
     * lookup.
     */
    private void initialize() {
        Logger.get().d(LOG_TAG, "initialize()");
        
        // The first wait screen always inflates the layout, so mWaitView is set before any later
        // step reuses it.
        newWaitScreen = true;
        setWaitScreen(getString(R.string.settings_setup_device_check_registration_multi_steps), newWaitScreen);

        Intent intent = getIntent();
        mOnlySendCheckRegistrationRequest =
            intent.getBooleanExtra(INTENT_EXTRA_ONLY_SEND_CHECK_REGISTRATION_REQUEST, false);
        Logger.get().d(LOG_TAG, String.format(
            "initialize(): mOnlySendCheckRegistrationRequest=%1$b",
            mOnlySendCheckRegistrationRequest));

        // Check-only mode returns right after starting the check or the consent screen, skipping
        // the other paths.
        if (mOnlySendCheckRegistrationRequest) {
            if (DeviceSession.getInstance().isPrivacyPolicyConsentConfirmed()) {
                Logger.get().d(LOG_TAG, "initialize(): privacy policy consent not needed");
                checkDeviceRegister(false);
            } else {
                Logger.get().d(LOG_TAG, "initialize(): privacy policy consent needed");
                showPrivacyPolicyConfirmScreen();
            }

            return;
        }

        // Synchronizing: add-vehicle only when the extra is -1 and vehicles are allowed; every
        // other case goes to the add-driver prompt.
        if (ACTION_SYNCHRONIZING.equals(intent.getAction())) {
            if (getIntent().getIntExtra(WANT_ADD_VEHICLE, 0) == -1) {
                if(Config.getInstance().getSettingModule().isAllowAddVehicle()) {
                    goAddVehicle();
                } else {
                    showAddDriverConfirmDialog();
                }
            } else {
                showAddDriverConfirmDialog();
            }
        } else if (!DeviceSession.getInstance().isPrivacyPolicyConsentConfirmed()) {
            showPrivacyPolicyConfirmScreen();
        } else {
            Logger.get().i(LOG_TAG, "initialize() !ACTION_SYNCHRONIZING.equals(getIntent().getAction()) calling askForPhoneNumberAddress()...");
            askForPhoneNumberAddress();
        }
    }
    
    /**
     * Formats device id, company and organization into one confirm text; the caller's request code
     * decides which branch handles the answer.
     */
    private void showConfirmSetupDialog(String deviceId, String companyName, String organizationName, int requestCode) {
        startConfirmActivityCannotGoBack(false, 
                getString(R.string.xata_ignition), 
                null, 
                false, 
                getString(R.string.startup_confirm_device_certify_content, 
                        new Object[] {deviceId, companyName, organizationName}), 
                getString(R.string.btn_yes), 
                getString(R.string.btn_no), 
                requestCode, 
                true);
    }

    /**
     * First step of the post-registration chain; when vehicles are not allowed it drops to the
     * driver prompt, which may drop further to the settings-only check.
     */
    private void showAddVehicleConfirmDialog() {
        if (Config.getInstance().getSettingModule().isAllowAddVehicle()) {
            Logger.get().d(LOG_TAG, "showAddVehicleConfirmDialog() Config.getInstance().getSettingModule().isAllowAddVehicle()");
            startConfirmActivityCannotGoBack(false, 
            getString(R.string.startup_wizard_add_vehicle_title),
            null,
            false,
            getString(R.string.startup_wizard_add_vehicle_content),
            getString(R.string.btn_yes),
            getString(R.string.btn_no),
            REQUEST_ADD_VEHICLE_CONFIRM,
            true);
        } else {
            Logger.get().i(LOG_TAG, "showAddVehicleConfirmDialog() !Config.getInstance().getSettingModule().isAllowAddVehicle()");
            showAddDriverConfirmDialog();
        }
    }

    /**
     * When drivers cannot be added, the chain ends in the settings-only check without showing a
     * screen.
     */
    private void showAddDriverConfirmDialog() {
        if(Config.getInstance().getSettingModule().isAllowAddDriverDevice()) {
            Logger.get().d(LOG_TAG, "showAddDriverConfirmDialog() Config.getInstance().getSettingModule().isAllowAddDriverDevice()");
            startConfirmActivityCannotGoBack(false, 
                    getString(R.string.startup_wizard_add_driver_title),
                    null,
                    false,
                    getString(R.string.startup_wizard_add_driver_content),
                    getString(R.string.btn_yes),
                    getString(R.string.btn_no),
                    REQUEST_ADD_DRIVER_CONFIRM,
                    true);
        } else {
            Logger.get().i(LOG_TAG, "showAddDriverConfirmDialog() !Config.getInstance().getSettingModule().isAllowAddDriverDevice()");
            checkDeviceRegister(true);
        }
    }

    /**
     * Shows the registered number next to this device's number, each replaced by the empty
     * placeholder when blank; Yes leads to PIN entry.
     */
    private void showConfirmPhoneNumberChangedScreen() {
        String registeredNumber = mRegisteredNumber;
        String deviceId = mDeviceIdentifier;
        if (StringUtils.isEmpty(registeredNumber)) {
            registeredNumber = getString(R.string.startup_confirm_phone_number_empty);
        }
        if (StringUtils.isEmpty(mDeviceIdentifier)) {
            deviceId = getString(R.string.startup_confirm_phone_number_empty);
        }
        startConfirmActivityCannotGoBack(
                false, 
                getString(R.string.xata_ignition),
                null, 
                false, 
                getString(R.string.startup_confirm_content_phone_number_not_same, 
                        new Object[] {registeredNumber, deviceId}), 
                getString(R.string.btn_yes), 
                getString(R.string.btn_no), 
                REQUEST_CONFIRM_PHONE_NUMBER_NOT_SAME, 
                true);
    }

    /**
     * The parameter shadows the field; with false the current view is only updated, so mWaitView
     * must already exist from an earlier true call.
     */
    public void setWaitScreen(String waitMessage, boolean newWaitScreen) {
        if (newWaitScreen) {
            setContentView(R.layout.common_wait);
            initTitleBar(false,
                    getString(R.string.wait_title),
                    null);
            mWaitView  = (CommonWaitView)findViewById(R.id.common_wait_view);  
        }
        mWaitView.updateView(waitMessage);
    }
    
    /**
     * The live Bluetooth address replaces the stored one on each call, and the worker reports back
     * through processFeedback; doSettingsOnly true selects the post-setup check.
     */
    private void checkDeviceRegister(boolean doSettingsOnly) {
        Logger.get().d(LOG_TAG, "checkDeviceRegister() doSettingsOnly: " + doSettingsOnly);
        mBtAddress = DeviceUtils.getBluetoothAddress();
        setWaitScreen(getString(R.string.settings_setup_device_check_registration_multi_steps),
                newWaitScreen);
        new CheckDeviceRegisterWorker(this, mBtAddress, mWaitView, doSettingsOnly, mDeviceIdentifier, true).execute();
    }

    /**
     * Looks up the number in order: stored device id, then DeviceUtils, then manual entry; a found
     * number reuses the wait layout from initialize.
     */
    private void askForPhoneNumberAddress() {
        if (StringUtils.isEmpty(mDeviceIdentifier)) {
            mDeviceIdentifier = DeviceUtils.getPhoneNumber();
        }
        if (!StringUtils.isEmpty(mDeviceIdentifier)) {
            newWaitScreen = false;
            checkDeviceRegister(false);
        } else {
            goEnterManually();
        }
    }

    /**
     * The entered number comes back under EDIT_PHONE_NUMBER in the
     * REQUEST_EDIT_PHONE_NUMBER_CONTENT branch.
     */
    private void goEnterManually() {
        Intent intent = new Intent(this, SetupWizardEditContentActivity.class);
        startActivityForResult(intent, REQUEST_EDIT_PHONE_NUMBER_CONTENT);
    }
    
    /**
     * Passes the phone number on and finishes, so the wizard is not left behind
     * SetupDeviceActivity.
     */
    private void goDeviceSetup() {
        Intent intent = new Intent(this, SetupDeviceActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.setting.view.setup.phoneNumber", mDeviceIdentifier);
        startActivity(intent);
        finish();
    }

    /**
     * Started for a result so REQUEST_ADD_DRIVER can continue with the settings-only check
     * afterwards.
     */
    private void goAddDriver(){
        Intent intent = new Intent(this, AddDriverActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.setting.view.AddDriverActivity.ignoreMotion", true);
        startActivityForResult(intent, REQUEST_ADD_DRIVER);
    }

    /**
     * Started for a result; REQUEST_ADD_VEHICLE handles both a returned intent and none.
     */
    private void goAddVehicle(){
        Intent intent = new Intent(this, AddVehicleActivity.class);
        intent.putExtra("KEY_SETUP_FLAG", true);
        startActivityForResult(intent, REQUEST_ADD_VEHICLE);
    }

    /**
     * Clears the device session before exiting, except in check-only mode, so a check-only launch
     * leaves an existing registration intact.
     */
    public void exitApplication(){
        if (!mOnlySendCheckRegistrationRequest) {
            DeviceSession.getInstance().clear();
        }
        ApplicationManager.getInstance().exitApplication();
    }
    
    /**
     * Builds two password-masked configs, one for the PIN and one for the re-entry prompt, each
     * fixed to exactly six characters by equal minimum and maximum lengths.
     */
    private void buildPinInputScreen(String title, String prompt, String optionalprompt, int requestCode){
        TextInputConfig config = new TextInputConfig();
        config.setTitle(title);
        config.setPrompt(prompt);
        config.setMinLength(6);
        config.setMaxLength(6);
        int text = InputType.TYPE_TEXT_VARIATION_PASSWORD;
        config.setMixedInputType(text);
        config.setAllowCharacters(true);
        
        TextInputConfig configOptional = new TextInputConfig();
        configOptional.setPrompt(optionalprompt);
        configOptional.setMinLength(6);
        configOptional.setMaxLength(6);
        int text2 = InputType.TYPE_TEXT_VARIATION_PASSWORD;
        configOptional.setMixedInputType(text2);
        configOptional.setAllowCharacters(true);
  
        
        showPinInputScreen(config, configOptional, requestCode);
    }
    /**
     * Both configs travel as extras to TextInputActivity, whose result returns to the given
     * request code.
     */
    private void showPinInputScreen(TextInputConfig config, TextInputConfig configOptional, int requestCode) {
        Intent intent = new Intent(this, TextInputActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.configOptional", configOptional);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.force.not.empty.tag", 7);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Copies every registration entry into the device session and clears the initialization
     * requirement; keys missing from the map yield null, and force-logout then parses to false.
     * With no map, nothing is stored.
     */
    private void saveRegistrationInfoToCache() {
        // Store the registration info, if any, in the device session
        if (mRegistrationInfo != null) {
            Logger.get().d(LOG_TAG, "saveRegistrationInfoToCache() mRegistrationInfo != null. Storing device session info...");
            String companyName = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_NAME");
            String companyId = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_ID");
            String secondaryCompanyId = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_SECONDARY_COMPANY_ID");
            String organizationName = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_ORGANIZATION_NAME");
            String organizationId = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_ORGANIZATION_ID");
            String tenantId = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_TENANT_ID");
            String federatedUrl = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_FEDERATED_URL");
            String clientSecret = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_CLIENT_SECRET");
            String bluetoothAddress = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_BLUETOOTH_ADDRESS");
            String osInfo = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_OS_INFO");
            boolean forceLogout = Boolean.parseBoolean(mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_FORCE_LOGOUT"));
            DeviceSession deviceSession = DeviceSession.getInstance();
            deviceSession.setCompanyName(companyName);
            deviceSession.setCompanyId(companyId);
            deviceSession.setSecondaryCompanyId(secondaryCompanyId);
            deviceSession.setOrganizationName(organizationName);
            deviceSession.setOrganizationId(organizationId);
            deviceSession.setTenantId(tenantId);
            deviceSession.setFederatedUrl(federatedUrl);
            deviceSession.setClientSecret(clientSecret);
            deviceSession.setBluetoothAddress(bluetoothAddress);
            deviceSession.setOsInfo(osInfo);
            deviceSession.setForceLogout(forceLogout);
            IgnitionApp.getInstance().setInitializationRequirement(
                    IgnitionApp.InitializationRequirement.NONE);
        }
    }
    
    /**
     * Sends the stored PIN with the company-id entry as organization argument (empty when no map),
     * the current Bluetooth address and device id; the worker reports back through the
     * HostPhoneNumber events.
     */
    private void updatePhoneNumber() {
        mWaitView.updateView(getString(R.string.startup_phone_number_update_prompt_msg));
        String organizationId = "";
        if (mRegistrationInfo != null) {
            organizationId = mRegistrationInfo.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_ID");
        }
        
        new UpdatePhoneNumberWorker(this, mSetupPin, organizationId, mBtAddress, mDeviceIdentifier).execute();
    }
    
    /**
     * Shows the support number; any answer exits through REQUEST_CONTACT_SUPPORT_PHONE.
     */
    private void showSetupCanceledContactSupportScreen() {
        String title = getString(R.string.xata_ignition);
        String content = getString(R.string.startup_canceled_contact_support,
                new Object[] {getString(R.string.startup_support_phone_number)});
        startConfirmActivityCannotGoBack(false, 
                title, 
                null, 
                true, 
                content,
                null,
                null, 
                REQUEST_CONTACT_SUPPORT_PHONE, 
                true);
    }

    /**
     * Shows the privacy policy consent confirmation screen.
     *
     * If the user confirms privacy policy consent, {@link #REQUEST_PRIVACY_POLICY_CONSENT_REQUIRED} is returned as request code.
     * Otherwise, if the user cancels, then the application exits.
     */
    private void showPrivacyPolicyConfirmScreen() {
        // Unlike the other screens, this call has a header, an icon value and no trailing withTag
        // argument; its answer arrives under REQUEST_PRIVACY_POLICY_CONSENT_REQUIRED.
        startConfirmActivityCannotGoBack(
            true, // hasHeader
            getString(R.string.notification_privacy_policy_consent_title), // title
            Integer.valueOf(0), // icon
            false, // horizontalButton
            getString(R.string.notification_privacy_policy_consent_body), // message
            getString(R.string.btn_accept), // leftButton
            getString(R.string.btn_cancel), // rightButton
            REQUEST_PRIVACY_POLICY_CONSENT_REQUIRED // tag
        );
    }

    /**
     * The empty body ignores the back key, so the wizard cannot be left between steps.
     */
    @Override
    public void onBackPressed() {
        // Disable back pressed.
    }
}
