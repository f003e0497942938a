/*
 * Drives a driver's login from the first connection step through to the dashboard, as a chain of
 * screens and checks. start() picks the first step: resume a cached session, co-driver or IVG
 * login, reconnect to an associated black box on the background thread, a hotspot vehicle scan, or
 * plain validation. Each step that needs the user queues a view action that starts an activity
 * with one of the REQUEST_CODE_* values, and result() routes the returned code to the next step.
 * The usual path runs validation, confirmation, synchronization, the HOS checks (duty-status
 * adjustment, oilfield, short haul, certify, duty-status prompt, log edits), version checks,
 * custom activities, routes, driver confirmation, and then close() to the dashboard or the
 * co-driver finish. Steps share mDriver, mIsPrimaryDriver, the entered credentials and several
 * one-shot prompt flags. Blocking work runs on mBackgroundHandler, and all screen work is deferred
 * through addViewAction so it runs once a view is attached.
 */
package com.pelrarel.ignition.application.login.view.presenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorderix.busevents.contract.application.AssignedCarrierChanged;
import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.busevents.contract.application.DriverLoginStateChanged;
import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverCarrierChangeEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.obc.contract.ObcAuthenticationException;
import com.dorderix.obc.contract.manager.IDriverCredentialManager;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.hos.view.CertifyPreviousDayLogsActivity;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.ObcLoginHotspotWaitHelper;
import com.pelrarel.ignition.application.login.model.LoginValidationResult;
import com.pelrarel.ignition.application.login.view.ILoginConfirmContract;
import com.pelrarel.ignition.application.login.view.ILoginProcessContract;
import com.pelrarel.ignition.application.login.view.ILoginValidationContract;
import com.pelrarel.ignition.application.login.view.LoadUnfinishedSessionActivity;
import com.pelrarel.ignition.application.login.view.LoginConfirmActivity;
import com.pelrarel.ignition.application.login.view.LoginValidationActivity;
import com.pelrarel.ignition.application.login.view.RestoreAppActivity;
import com.pelrarel.ignition.application.login.view.SynchronizeAppActivity;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.ota.worker.ObcVersionCheck;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerAfterLoginUseCase;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerRepository;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.http.response.RetrieveCustomActivitiesResponse;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * View model for the login process screen. It is registered as the HOS calculator listener while
 * calculateHosRuleResults runs, so reset callbacks arrive here during that call. It is also the
 * listener for the disconnected-ELD prompt check built in checkAssociatedVehicleAfterLogin.
 */
public class LoginProcessViewModel extends BaseViewModel<ILoginProcessContract.View>
                                   implements iHOSCalcEvents, EldDisconnectedPromptCheckerAfterLoginUseCase.PromptListener {
    private static final String LOG_TAG = "LoginProcessViewModel";

    /**
     * Same value as the -1 that displayCannotConnectMessage and onShowPrompt pass as a request
     * code. result() has no case for it, so such dialogs end in the default branch and start no
     * further step.
     */
    private static final int REQUEST_CODE_NOT_NEEDED = -1;

    /**
     * Each request code tags one launched screen or dialog so result() can pick the next step. The
     * values must stay distinct because they are matched as case labels in one switch. Only the
     * public ones can be referenced outside this class.
     */
    private static final int REQUEST_CODE_VALIDATION = 1;

    private static final int REQUEST_CODE_SYNCHRONIZATION = 2;

    private static final int REQUEST_CODE_RESTORATION = 3;

    private static final int REQUEST_CODE_CONFIRMATION = 4;

    private static final int REQUEST_CODE_LOG_EDIT_PROMPT = 5;

    private static final int REQUEST_CODE_LOG_EDIT_VIEW = 6;

    private static final int REQUEST_CODE_CONFIRM_REGISTER_DEVICE = 7;

    private static final int REQUEST_CODE_DOWNLOADING_NEW_VERSION = 8;

    private static final int REQUEST_CODE_UNACTIVATED_DEVICE = 9;

    private static final int REQUEST_CODE_COMPANY_INVALID = 10;

    private static final int REQUEST_CODE_DRIVER_INACTIVE = 11;

    private static final int REQUEST_CODE_RETRIEVE_ROUTES = 12;

    private static final int REQUEST_CODE_PERSONAL_CONVEYANCE_POWER_CYCLE = 13;

    private static final int REQUEST_CODE_DRIVER_LOGGED_IN_OTHER_DEVICE_CONFIRM = 14;

    private static final int REQUEST_CODE_ASK_SHORT_HAUL_EXEMPTION = 15;

    private static final int REQUEST_CODE_END_YARD_MOVE = 16;

    public static final int REQUEST_CODE_PROMPT_DUTY_STATUS_CHANGE = 17;

    private static final int REQUEST_CODE_ALERT_PREVIOUS_OFF_DUTY_ADJUSTED = 18;

    private static final int REQUEST_CODE_END_PERSONAL_CONVEYANCE = 19;

    private static final int REQUEST_CODE_LOAD_UNFINISHED_SESSION          = 20;

    private static final int REQUEST_CODE_NOT_CELLULAR_CAPABLE_ASSOCIATE_VEHICLE = 21;

    public static final int REQUEST_CODE_FORM_MESSAGE_IS_SENT = 22;

    private static final int REQUEST_CODE_DRIVER_CONFIRMATION = 23;

    private static final int REQUEST_CODE_CERTIFY_LOG = 24;

    private static final int REQUEST_CODE_CERTIFY_LOGS = 25;


    /**
     * Final and set to false in the constructor. It gates both the log-edit prompt in
     * checkLogEditsExist and the log-view launch for REQUEST_CODE_LOG_EDIT_PROMPT.
     */
    private final boolean mShowPromptForEditedLogs;


    /**
     * Starts true and is cleared once the routes screen is launched or the co-driver trip check
     * rules it out. This lets retrieveRoutes open the routes screen at most once per view model.
     */
    boolean                             mRetrieveRoutes = true;
    private boolean                     mIsPrimaryDriver;

    /**
     * The entered credentials are kept so that connectAmgc, the retry branch and
     * retrieveCustomActivities can reuse them after the first call to start.
     */
    private String                      mEnteredDriverId;
    private String                      mEnteredPassword;

    /**
     * Set only for logins driven through the mobile API. doAmgcScan forwards the vehicle name to
     * the scan screen.
     */
    private String                      mVehicleNameForMobileApiLogin;
    /**
     * Holds the connect result returned by a cancelled vehicle scan. It stays 0 until set, and
     * loginFailed and cancelConnectionToDevice report it only during a mobile API login.
     */
    private int                         mLoginResultMobileApi;

    /**
     * Set by connectAmgc when authentication succeeded but the hotspot was not reached. doLogin
     * reads it and clears it again, so only the next validation screen is told to start offline.
     */
    private boolean                     mObcHttpConnectivityAlreadyFailed;

    /**
     * Created in doLogin or the retry branch, then replaced by the driver parcel that validation
     * returns. Its id is later used by the offline restore branches, close() and
     * checkCarrierChangeExists, so those steps rely on it being set first.
     */
    private Driver mDriver;


    /**
     * Validation result intent kept for later use. It is shown again in confirmation after the
     * other-device prompt, and it is rewritten as offline when synchronization returns 4.
     */
    private Intent                      mValidationResultIntent;

    /**
     * Lets showDriverConfirmation queue its dialog only once, even though several paths reach it.
     */
    private boolean                     mShowWarningContent                 = true;
    /**
     * Progress text shown by the view. It is updated with postValue from background work and from
     * pub/sub feedback.
     */
    private final MutableLiveData<String> mWaitText                         = new MutableLiveData<>();
    /**
     * Whether the view offers a cancel button while connecting. start() enables it, and every
     * connectAmgc outcome and cancelConnectionToDevice disable it.
     */
    private final MutableLiveData<Boolean> mCanCancelConnection           = new MutableLiveData<>();
    private boolean                     mIsMobileApiLogin;

    private final ApplicationManager    mApplicationManager                 = ApplicationManager.getInstance();
    private final LoginApplication      mLoginApplication                   = LoginApplication.getInstance();
    private final HOSModule             mHosModule                          = Config.getInstance().getHosModule();
    /**
     * These initializers use mContainer from the base class, so they run only after the super
     * constructor has set it up.
     */
    private final IDriverLogManager     mDriverLogManager                   = mContainer.resolve(IDriverLogManager.class);
    private final IDriverLogUtils       mDriverLogUtils                     = mContainer.resolve(IDriverLogUtils.class);
    private final IPubSub               mPubSub                             = mContainer.resolve(IPubSub.class);
    private final SettingModule         mSettingModule                      = Config.getInstance().getSettingModule();
    /**
     * Forwards integrated workflow progress text into mWaitText. It uses postValue because the
     * event may arrive off the main thread. The constructor subscribes it and onCleared
     * unsubscribes it.
     */
    private final IEvent<IntegratedWorkflowFeedback> mWorkflowFeedbackHandler = workflowFeedback ->
        mWaitText.postValue(workflowFeedback.getProgressText());
    /**
     * Set by checkOnDutyTooEarly. When true, answering the duty-status prompt first shows the
     * previous-off-duty adjustment alert before the log edit check.
     */
    private boolean                     mPreviousOffDutyWasAdjusted;

    /**
     * One-shot flag: promptForCertifyLogs clears it on first use, and detectOilfield uses it to
     * choose between certify and the duty-status prompt.
     */
    private boolean                     mShowPromptToCertifyLogs;

    /**
     * One-shot flag: promptForDutyStatusChange clears it, after which
     * shouldPromptToDutyStatusChange always returns false.
     */
    private boolean                     mShowPromptOnDuty;

    /**
     * Worker that runs the blocking login steps off the main thread. It is started in the
     * constructor and stopped in onCleared, so work posted after clearing is not expected to run.
     */
    private final BackgroundHandler mBackgroundHandler;

    /**
     * Random id that appears only in log lines, to tell apart view model instances across
     * re-creation.
     */
    private final UUID mViewModelId;

    /**
     * Outcome of determinePostAuthenticationConnectivity. CONNECTED continues normally, and
     * OFFLINE_ELIGIBLE makes the next validation start offline.
     */
    enum PostAuthenticationConnectivity {
        CONNECTED,
        OFFLINE_ELIGIBLE
    }


    /**
     * Constructor.
     */
    public LoginProcessViewModel(@Nonnull Application application) {
        super(application);


        // Subscribing here pairs with the unsubscribe in onCleared, so progress text is collected
        // for this instance's whole lifetime.
        mPubSub.subscribe(mWorkflowFeedbackHandler);

        mPreviousOffDutyWasAdjusted = false;
        mShowPromptToCertifyLogs = true;
        // The flags are set here rather than at their declarations. mShowPromptForEditedLogs is
        // final and must be assigned exactly once in the constructor.
        mShowPromptForEditedLogs = false;

        mShowPromptOnDuty = true;
        mBackgroundHandler = new BackgroundHandler("LoginProcessViewModel");
        // The handler must be started before anything posts to it. start() and result() both post
        // work, so the constructor is the place to do it.
        mBackgroundHandler.start();

        mViewModelId = UUID.randomUUID();

        Logger.get().v(LOG_TAG, "new LoginProcessViewModel(UUID=" + mViewModelId + ")");
    }

    /**
     * Returns the mutable instance itself, so callers can also post to it.
     * cancelConnectionToDevice uses it that way.
     */
    public MutableLiveData<Boolean> getCanCancelConnection(){
        return mCanCancelConnection;
    }

    public LiveData<String> getWaitText(){
        return mWaitText;
    }

    /**
     * Removes the feedback subscription before stopping the worker. After this no progress text
     * reaches a cleared instance, and queued login steps are abandoned with the handler.
     */
    @Override
    public void onCleared() {
        Logger.get().z(LOG_TAG, "onCleared(UUID=" + mViewModelId + ")");
        mPubSub.unsubscribe(mWorkflowFeedbackHandler);
        mBackgroundHandler.stop();
        super.onCleared();
    }

    /**
     * Entry point called by the view with the entered credentials. It uses setValue on LiveData,
     * which Android requires on the main thread, so callers must invoke it there.
     */
    public void start(boolean isPrimaryDriver, String driverId, String password, boolean resumeUnfinishedSession,
                      boolean isMobileApiLogin, String vehicleNameForMobileApiLogin) {
        mWaitText.setValue(mApplicationContext.getString(R.string.wait_message_or_cancel_and_select_other_vehicle));
        // postValue makes the cancel option visible asynchronously. Connection failures in
        // connectAmgc turn it off again.
        mCanCancelConnection.postValue(true);

        mIsPrimaryDriver = isPrimaryDriver;
        mEnteredDriverId = driverId;
        mEnteredPassword = password;
        mVehicleNameForMobileApiLogin = vehicleNameForMobileApiLogin;
        mIsMobileApiLogin = isMobileApiLogin;

        // Only the primary driver's id, password and the device company id go into the credential
        // manager, which the OBC authentication path may later need. A co-driver login leaves it
        // untouched.
        if (isPrimaryDriver) {
            IDriverCredentialManager cm =
                    mContainer.resolve(IDriverCredentialManager.class);
            cm.set(mEnteredDriverId, mEnteredPassword, DeviceSession.getInstance().getCompanyId());
        }

        // Updates the app's initialization condition before a path is chosen, so later steps see
        // the current cellular capability.
        determineCellularCapability();
        LinkedObc obcInstance = VehicleApplication.getLinkedObc();
        boolean isLinkedObc = obcInstance.hasLinkedObc();
        boolean isAssociated = obcInstance.isAssociatedToDevice();
        boolean isBlackBox = obcInstance.isBlackBoxDevice();

        // The branch order decides precedence. For example, a primary driver on an IVG-capable
        // device logs in directly even when a linked, associated black box exists, because the IVG
        // test comes before the black box test.
        if (resumeUnfinishedSession) {
            // Resuming an unfinished session.
            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                @Override
                public void execute(ILoginProcessContract.View view) {
                    startToLoadUnfinishedSession(view);
                }
            });
        } else if (!isPrimaryDriver) {

            // co-driver login never initializes or attempts reconnection to AMG-C
            Logger.get().i(LOG_TAG, "start() starting co-driver login...");
            doLogin(driverId, password);
        } else if (DeviceUtils.isDeviceIvgAbbCapable()) {

            // IVG device: continue login without any initialization
            Logger.get().i(LOG_TAG, "start() starting IVG login...");
            doLogin(driverId, password);
        } else if (isLinkedObc && isAssociated && isBlackBox) {

            // Primary driver with an associated fixed mount black box: reconnect to it.
            // The reconnect is done on the background thread as it is a long running task.
            Logger.get().i(LOG_TAG, "start() reconnecting to fixed mount Black Box for login...");
            // The OBC manager must be pointed at the linked device before connectAmgc runs,
            // because connectAmgc reads obcManager.get() and fails with OBC_INSTANCE_NULL when
            // nothing was set.
            mContainer.resolve(IObcManager.class)
                    .set(obcInstance.getTelematicsDeviceType(),
                            obcInstance.getObcDeviceId(),
                            mApplicationContext);
            // Authentication and the hotspot wait block, so they run on the worker. connectAmgc
            // ends in doLogin or in a cancel.
            mBackgroundHandler.post(() -> connectAmgc());
        } else if (DeviceUtils.deviceRequiresWifiHotspot()) {

            // scan form for mobile-mounted AMG-C it will also perform the initialization
            Logger.get().i(LOG_TAG, "start() starting AMG-C login scan...");
            // The scan screen links and initializes the vehicle unit. Its result comes back as
            // REQUEST_CODE_NOT_CELLULAR_CAPABLE_ASSOCIATE_VEHICLE and either resumes at
            // connectAmgc or cancels.
            doAmgcScan();
        } else {
            //no device scanning required just perform driver login
            Logger.get().i(LOG_TAG, "start() starting normal login...");
            doLogin(driverId, password);
        }
    }

    /**
     * Determine if the device is cellular capable and
     * updates the application accordingly.
     */
    private void determineCellularCapability() {

        DeviceUtils.determineCellularCapability();

        // Get the singleton
        IgnitionApp appl = IgnitionApp.getInstance();

        // Only the not-cellular condition is cleared when the device turns out to be capable. Any
        // other condition already set is kept.
        if (DeviceUtils.isDeviceCellularCapable()){
            if (appl.getInitializationCondition() ==
                    IgnitionApp.InitializationCondition.DEVICE_NOT_CELLULAR_CAPABLE_CONDITION) {
                appl.setInitializationCondition(null);
            }
        } else {
            // Check if initialization condition is already set.  If not set it to not cellular capable condition
            if (appl.getInitializationCondition() == null) {
                appl.setInitializationCondition(IgnitionApp.InitializationCondition.DEVICE_NOT_CELLULAR_CAPABLE_CONDITION);
            }
        }
    }


    /**
     * Runs after the version download step or the log edit check. The OBC version check happens
     * only for a fixed display with a linked, device-associated OBC and vehicle pre-inspection
     * off. Custom activity retrieval always follows, on the same thread.
     */
    private void checkObcVersion() {
        Logger.get().d(LOG_TAG, "checkObcVersion()");
        Config module = Config.getInstance();
        SettingModule sm = module.getSettingModule();
        boolean isFixedDisplay = sm.isFixedDisplay();
        LinkedObc obcInstance = VehicleApplication.getLinkedObc();
        boolean isLinkedObc = obcInstance.hasLinkedObc();
        boolean isAssociated = obcInstance.isAssociatedToDevice();
        boolean isVIOPreTrip = module.getDvirModule().isVehiclePreInspectionOFF();

        if (isFixedDisplay && isLinkedObc && isAssociated && isVIOPreTrip) {
            mWaitText.postValue(mApplicationContext.getString(R.string.ota_app_check_latest_version));
            // The version check is invoked with a null argument, and its outcome does not change
            // which step runs next.
            new ObcVersionCheck().doOperation(null);
        }
        retrieveCustomActivities(mEnteredDriverId);
    }

    /**
     * Dispatches every activity or dialog result of the login chain. Work that touches storage,
     * HOS or the network is posted to the worker. Direct view changes are queued with
     * addViewAction.
     */
    public void result(final int requestCode, final int resultCode, final Intent data) {

        String intentExtra = "null";
        if (data != null && data.getExtras() != null){
            intentExtra = data.getExtras().toString();
        }
        Logger.get().v(LOG_TAG, String.format(Locale.US, "result(%1$d, %2$d, %3$s)",
                requestCode, resultCode, intentExtra));

        // Any result for this request code continues to the dashboard.
        if (requestCode == IBaseContract.REQUEST_START_YARD_MOVE_BY_GEOFENCE_ENTRY) {
            continueWithDashboard();
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_VALIDATION: {
                // An invalid company or setup PIN, or an inactive driver, is shown as a dialog
                // with no back option. Its own request code then ends the screen.
                if(resultCode == ILoginValidationContract.RESULT_INVALID_COMPANY_ID_OR_SETUP_PIN) {
                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                        @Override
                        public void execute(ILoginProcessContract.View view) {
                            view.startConfirmActivityCannotGoBack(false, mApplicationContext.getString(R.string.xata_ignition),
                                    null, true, mApplicationContext.getString(R.string.company_or_setup_pin_invalid),
                                    null, null, REQUEST_CODE_COMPANY_INVALID);
                        }
                    });
                } else if(resultCode == ILoginValidationContract.RESULT_DRIVER_INACTIVE) {
                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                        @Override
                        public void execute(ILoginProcessContract.View view) {
                            view.startConfirmActivityCannotGoBack(false, mApplicationContext.getString(R.string.xata_ignition),
                                    null, true, mApplicationContext.getString(R.string.login_confirm_dialog_msg_driver_not_active),
                                    null, null, REQUEST_CODE_DRIVER_INACTIVE);
                        }
                    });
                } else if(resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK without data does nothing, and the login screen stays waiting.
                    if (data != null) {
                        mBackgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String deviceRegistrationMessage = data.getStringExtra("ILoginValidationContract.KEY_DEVICE_REGISTRATION_MESSAGE");
                                // Either of these two registration messages asks the user to
                                // confirm a restart. The OK or cancel answer returns as
                                // REQUEST_CODE_CONFIRM_REGISTER_DEVICE.
                                if ("ILoginValidationContract.COM_CHECK_DEVICE_BLUETOOTH_NOT_REGISTERED".equals(deviceRegistrationMessage)
                                        || "ILoginValidationContract.COM_CHECK_DEVICE_UNREGISTERED_PHONE_NUMBER_FOUND".equals(deviceRegistrationMessage)) {
                                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                        @Override
                                        public void execute(ILoginProcessContract.View view) {
                                            view.startConfirmActivityCannotGoBack(false, mApplicationContext.getString(R.string.xata_ignition),
                                                    null, false, mApplicationContext.getString(R.string.login_confirm_notice_restart_xrs),
                                                    mApplicationContext.getString(R.string.btn_ok), mApplicationContext.getString(R.string.btn_cancel),
                                                    REQUEST_CODE_CONFIRM_REGISTER_DEVICE);
                                        }
                                    });
                                } else if ("ILoginValidationContract.COM_CHECK_DEVICE_NOT_ACTIVATED".equals(
                                        deviceRegistrationMessage)) {
                                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                        @Override
                                        public void execute(ILoginProcessContract.View view) {
                                            view.startConfirmActivityCannotGoBack(false, mApplicationContext.getString(R.string.notification_sys_login_failed_title),
                                                    null, true, mApplicationContext.getString(R.string.device_not_active),
                                                    null, null, REQUEST_CODE_UNACTIVATED_DEVICE);
                                        }
                                    });
                                } else {
                                    // Validation succeeded with a normal registration state.
                                    // requireNonNull throws if the validation bundle is missing,
                                    // while a missing result parcel just leaves resultResponse
                                    // null.
                                    Intent validateResultIntent = data;
                                    Bundle bundle = validateResultIntent.getBundleExtra("ILoginValidationContract.KEY_BUNDLE_VALIDATION_RESULT");
                                    LoginValidationResult validateResult =
                                            Objects.requireNonNull(bundle).getParcelable("ILoginValidationContract.KEY_DEVICE_VALIDATE_RESULT");
                                    mDriver = validateResultIntent.getParcelableExtra("LoginAppConstant.KEY_DRIVER");
                                    LoginResponse resultResponse = null;

                                    if (validateResult !=null) {
                                        resultResponse = validateResult.getLoginResponse();
                                    }

                                    // The intent is stored before any prompt, because the
                                    // other-device confirmation and synchronization result 4 both
                                    // reuse it later.
                                    mValidationResultIntent = validateResultIntent;

                                    //Check onlineLoginResponse parameter values
                                    if(resultResponse != null && resultResponse.isLoggedIn()) {
                                        String msg = mLoginApplication.getDriverLoggedInOtherDeviceMessage(resultResponse, mEnteredDriverId);

                                        addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                            @Override
                                            public void execute(ILoginProcessContract.View view) {
                                                view.startConfirmActivityCanGoBack(true, mApplicationContext.getString(R.string.xata_ignition),
                                                        null, false, msg, mApplicationContext.getString(R.string.btn_confirm),
                                                        mApplicationContext.getString(R.string.btn_cancel), false,
                                                        REQUEST_CODE_DRIVER_LOGGED_IN_OTHER_DEVICE_CONFIRM);
                                            }
                                        });
                                    } else {
                                        addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                            @Override
                                            public void execute(ILoginProcessContract.View view) {
                                                askDriverConfirm(data, view);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
                break;
            }
            case REQUEST_CODE_DRIVER_LOGGED_IN_OTHER_DEVICE_CONFIRM: {
                // Confirming marks the forced logout, which close() resets later. Confirmation
                // then reuses the saved validation intent. Declining cancels on the worker with
                // the co-driver/primary split of cancelDriverLogin.
                if (resultCode == Activity.RESULT_OK) {
                    //userLogout if logged in other device
                    mLoginApplication.setHasInitiatedForceLogout(true);
                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                        @Override
                        public void execute(ILoginProcessContract.View view) {
                            askDriverConfirm(mValidationResultIntent, view);
                        }
                    });
                } else {
                    mBackgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cancelDriverLogin();
                        }
                    });
                }
                break;
            }
            case REQUEST_CODE_SYNCHRONIZATION:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A logout superseded synchronization, so the screen finishes with GO_BACK
                        // instead of continuing the chain.
                        if (resultCode == ILoginProcessContract.RESULT_CODE_SUPERSEDED_BY_LOGOUT) {
                            // Synchronization was superseded by a logout: return to the login screen.
                            Logger.get().i(LOG_TAG, "result(): synchronization superseded by logout, returning to the login screen");
                            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                @Override
                                public void execute(ILoginProcessContract.View view) {
                                    view.finishDisplay(ILoginProcessContract.RESULT_CODE_GO_BACK);
                                }
                            });
                        } else if (resultCode == 4) {
                            if (mValidationResultIntent != null) {
                                Intent validateResultIntent = mValidationResultIntent;
                                Bundle bundle = validateResultIntent.getBundleExtra("ILoginValidationContract.KEY_BUNDLE_VALIDATION_RESULT");
                                LoginValidationResult validateResult = Objects.requireNonNull(bundle).getParcelable("ILoginValidationContract.KEY_DEVICE_VALIDATE_RESULT");
                                if (validateResult != null) {
                                    // Mark the validation result as offline without network
                                    validateResult.setOffline(true);
                                    validateResult.setNetAvailable(false);
                                    bundle = new Bundle();
                                    bundle.putParcelable("ILoginValidationContract.KEY_DEVICE_VALIDATE_RESULT", validateResult);
                                    validateResultIntent.putExtra("ILoginValidationContract.KEY_BUNDLE_VALIDATION_RESULT", bundle);

                                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                        @Override
                                        public void execute(ILoginProcessContract.View view) {
                                            askDriverConfirm(mValidationResultIntent, view);
                                        }
                                    });

                                }
                            }
                        } else if (resultCode == 8) {

                            final Driver offlineDriver =
                                    mLoginApplication.getDriverById(mDriver.getId());
                            if (offlineDriver != null) {
                                offlineDriver.setIsPrimaryDriver(mIsPrimaryDriver);
                            } else {
                                Logger.get().e(LOG_TAG, "result(): Offline driver is null!");
                            }

                            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                @Override
                                public void execute(ILoginProcessContract.View view) {
                                    Intent intent = new Intent(view.getContext(), RestoreAppActivity.class);
                                    intent.putExtra("LoginAppConstant.KEY_DRIVER", offlineDriver);
                                    view.startActivityForResult(intent, REQUEST_CODE_RESTORATION);
                                }
                            });
                        } else {
                            HOSProcessor processor;
                            String loggedInDriverId;
                            // With the HOS app enabled, an OK result resets the accumulated
                            // seconds for the logging-in role. Only the primary driver also
                            // recomputes continuous off time.
                            if(mSettingModule.isEnabledHOSApp()) {
                                if(resultCode == Activity.RESULT_OK) {
                                    processor = HOSProcessor.getInstance();

                                    IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
                                    loggedInDriverId = (driverLog != null)
                                            ? driverLog.getDriverId()
                                            : null;
                                    if(mIsPrimaryDriver) {
                                        processor.setDriverAccumulateSeconds(0);
                                        processor.calculateContinuousOffTime();
                                        // In demo mode with demo user tag 90, the accumulated
                                        // seconds are set to 122400 instead of being left at zero.
                                        if(IgnitionGlobals.isDemo() && (mLoginApplication.getDemoUserTag() == 90)) {
                                            processor.setDriverAccumulateSeconds(122400);
                                        }
                                    } else {
                                        processor.setCoDriverAccumulateSeconds(0);
                                        if(IgnitionGlobals.isDemo() && (mLoginApplication.getDemoUserTag() == 90)) {
                                            processor.setCoDriverAccumulateSeconds(122400);
                                        }
                                    }

                                    // Duty status handling is enabled only for a driver log that
                                    // resolves to an id. With no log this step is skipped and the
                                    // chain still continues.
                                    if(loggedInDriverId != null) {
                                        processor.getDutyStatusHandler().setEnabled(loggedInDriverId, true);
                                    }
                                    // When a configuration-change alert is queued, the chain
                                    // resumes from its REQUEST_CODE_CERTIFY_LOG result. Otherwise
                                    // the HOS checks start now.
                                    if(!checkForConfigurationChangesRequiringDriverAlert()){
                                        checkOnDutyTooEarly();
                                    }
                                } else if(resultCode == Activity.RESULT_CANCELED){
                                    loginFailed();
                                }
                            } else {
                                // Without the HOS app, the HOS checks are skipped and an OK goes
                                // straight to the version steps. Result codes other than OK and
                                // CANCELED end the chain here.
                                if(resultCode == Activity.RESULT_OK) {
                                    detectNewVersion();
                                } else if(resultCode == Activity.RESULT_CANCELED){
                                    loginFailed();
                                }
                            }

                        }
                    }

                });

                break;

            case REQUEST_CODE_RESTORATION:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Also reached after the certify screen when HOS asked for a duty-status
                        // prompt on login, because promptForCertifyLogs then uses this request
                        // code.
                        if (mSettingModule.isEnabledHOSApp()) {
                            checkOnDutyTooEarly();
                        } else {
                            detectNewVersion();
                        }
                    }
                });

                break;

            case REQUEST_CODE_CONFIRMATION:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (resultCode) {
                            case Activity.RESULT_CANCELED: {
                                loginFailed();
                                break;
                            }
                            case ILoginConfirmContract.RESULT_CODE_VALIDATE_CONFIRM_OK: {
                                if (data != null) {
                                    // A missing driver parcel or missing data ends this result
                                    // without any further step.
                                    final Driver driver = data.getParcelableExtra("LoginAppConstant.KEY_DRIVER");
                                    if (driver == null) {
                                        break;
                                    }

                                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                        @Override
                                        public void execute(ILoginProcessContract.View view) {
                                            Intent intent = new Intent(view.getContext(), SynchronizeAppActivity.class);
                                            intent.putExtra("LoginAppConstant.KEY_DRIVER", driver);
                                            view.startActivityForResult(intent, REQUEST_CODE_SYNCHRONIZATION);
                                        }
                                    });
                                }
                                break;
                            }

                            case ILoginConfirmContract.RESULT_CODE_CANCEL_RETRY: {
                                addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                    @Override
                                    public void execute(ILoginProcessContract.View view) {
                                        view.finishDisplay(ILoginProcessContract.RESULT_CODE_GO_BACK);
                                    }
                                });
                                break;
                            }

                            case ILoginConfirmContract.RESULT_CODE_OFFLINE_OK: {
                                if (data == null) {
                                    break;
                                }

                                // The offline driver is looked up by mDriver's id, not taken from
                                // the returned data. If no stored driver matches, the chain stops
                                // without a message.
                                final Driver driver = mLoginApplication.getDriverById(mDriver.getId());
                                if (driver == null) {
                                    break;
                                }


                                driver.setIsPrimaryDriver(mIsPrimaryDriver);

                                addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                    @Override
                                    public void execute(ILoginProcessContract.View view) {
                                        Intent intent = new Intent(view.getContext(), RestoreAppActivity.class);
                                        intent.putExtra("LoginAppConstant.KEY_DRIVER", driver);
                                        view.startActivityForResult(intent, REQUEST_CODE_RESTORATION);
                                    }
                                });

                                break;
                            }

                            case ILoginConfirmContract.RESULT_CODE_EXIT_APPLICATION: {
                                addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                    @Override
                                    public void execute(ILoginProcessContract.View view) {
                                        view.finishDisplay(ILoginProcessContract.RESULT_CODE_EXIT_APPLICATION);
                                    }
                                });
                                break;
                            }

                            case ILoginConfirmContract.RESULT_CODE_RETRY_LOGIN: {
                                // A retry reuses mDriver when present. Otherwise it rebuilds one
                                // from the entered credentials, so validation always receives a
                                // driver.
                                if (mDriver == null) {
                                    mDriver = new Driver(mIsPrimaryDriver);
                                    mDriver.setId(mEnteredDriverId);
                                    mDriver.setPassword(mEnteredPassword);
                                }
                                addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                    @Override
                                    public void execute(ILoginProcessContract.View view) {
                                        Intent intent = new Intent(view.getContext(), LoginValidationActivity.class);
                                        intent.putExtra("LoginAppConstant.KEY_DRIVER", mDriver);
                                        view.startActivityForResult(intent, REQUEST_CODE_VALIDATION);
                                    }
                                });
                                break;
                            }

                            case ILoginConfirmContract.RESULT_CODE_VALIDATE_CONFIRM_CANCEL: {
                                // A cancelled co-driver finishes with the confirm-cancel code. A
                                // cancelled primary driver goes through loginFailed, which carries
                                // the mobile API result when applicable.
                                if (!mIsPrimaryDriver) {
                                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                        @Override
                                        public void execute(ILoginProcessContract.View view) {
                                            view.finishDisplay(ILoginProcessContract.RESULT_CODE_VALIDATE_CONFIRM_CANCEL);
                                        }
                                    });
                                    break;
                                }
                                loginFailed();
                                break;
                            }

                            default:
                                break;
                        }
                    }
                });

                break;

            case REQUEST_CODE_LOG_EDIT_PROMPT:
                // Opens the HOS log view with option 2 starting at the oldest host-edited date.
                // Its result comes back as REQUEST_CODE_LOG_EDIT_VIEW.
                if (mShowPromptForEditedLogs) {
                    // Show the edited log entries for review
                    final IHosUi hosUi = mContainer.resolve(IHosUi.class);
                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                        @Override
                        public void execute(ILoginProcessContract.View view) {
                            hosUi.showHosLogView(view.getContext(), REQUEST_CODE_LOG_EDIT_VIEW
                                    , 2, getOldestEditDate());
                        }
                    });
                }
                break;

            case REQUEST_CODE_LOG_EDIT_VIEW:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Called when the log edit view is finished
                        IDriverLog log = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
                        // OK keeps the reviewed edits and any other result rejects them. Then the
                        // chain resumes at custom activities, skipping the version checks.
                        // requireNonNull throws if the driver log is gone.
                        boolean isRetain = (resultCode == Activity.RESULT_OK);
                        HOSApplication.getInstance().confirmDriverLogEdits(Objects.requireNonNull(log), isRetain);
                        retrieveCustomActivities(mEnteredDriverId);
                    }
                });
                break;

            case REQUEST_CODE_CONFIRM_REGISTER_DEVICE: {
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The device session is cleared on both answers. OK finishes into device
                        // setup, and any other answer exits the application.
                        DeviceSession.getInstance().clear();
                        if (resultCode == Activity.RESULT_OK) {
                            startSetupDeviceScreen();
                        } else {
                            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                @Override
                                public void execute(ILoginProcessContract.View view) {
                                    view.finishDisplay(ILoginProcessContract.RESULT_CODE_EXIT_APPLICATION);
                                }
                            });
                        }
                    }
                });

                break;
            }

            case REQUEST_CODE_DOWNLOADING_NEW_VERSION: {
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only an OK download continues to the OBC version check. Any other result
                        // leaves the chain waiting.
                        if (resultCode == Activity.RESULT_OK) {
                            checkObcVersion();
                        }
                    }
                });
                break;
            }

            case REQUEST_CODE_UNACTIVATED_DEVICE: {
                addViewAction(new IViewAction<ILoginProcessContract.View>() {
                    @Override
                    public void execute(ILoginProcessContract.View view) {
                        view.finishDisplay(ILoginProcessContract.RESULT_CODE_EXIT_APPLICATION);
                    }
                });
                break;
            }

            case REQUEST_CODE_COMPANY_INVALID: {
                addViewAction(new IViewAction<ILoginProcessContract.View>() {
                    @Override
                    public void execute(ILoginProcessContract.View view) {
                        view.finishDisplay(ILoginProcessContract.RESULT_CODE_EXIT_APPLICATION);
                    }
                });
                break;
            }

            case REQUEST_CODE_DRIVER_INACTIVE: {
                addViewAction(new IViewAction<ILoginProcessContract.View>() {
                    @Override
                    public void execute(ILoginProcessContract.View view) {
                        view.finishDisplay(ILoginProcessContract.RESULT_CODE_LOGIN_FAILED);
                    }
                });
                break;
            }

            // Runs on the calling thread whatever the routes screen returned.
            // checkAssociatedVehicleAfterLogin itself posts its work to the worker.
            case REQUEST_CODE_RETRIEVE_ROUTES: {
                showDriverConfirmation();
                checkAssociatedVehicleAfterLogin();
                break;
            }

            // All three end-of-special-driving prompts lead to startDashboard, which may still
            // show the geofence yard move prompt.
            case REQUEST_CODE_PERSONAL_CONVEYANCE_POWER_CYCLE:
            case REQUEST_CODE_END_YARD_MOVE:
            case REQUEST_CODE_END_PERSONAL_CONVEYANCE: {
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startDashboard();
                    }
                });
                break;
            }

            case REQUEST_CODE_ASK_SHORT_HAUL_EXEMPTION: {
                // User has responded to prompt asking if they are exempt from the Short Haul rules.  Set the rule
                //  and whether they can use the short haul rules.
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IDriverLog log = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
                        DriverSession session = mLoginApplication.getDriverSession(mIsPrimaryDriver);
                        HOSApplication hosApp = HOSApplication.getInstance();
                        // Without a driver log or HOS application the login fails. The session
                        // returned for the role is used without a null check.
                        if (log != null && hosApp != null) {
                            HOSRulesResults lastResults = session.getLastHOSResults();
                            if (lastResults != null) {
                                IHosRule hosRules = lastResults.getHosRules();
                                // Whether the driver's HOS module has the current rule id enabled;
                                // only that case skips switching to the short haul rule.
                                boolean wasShortHaulPreviously = Config.getInstance().
                                        getHosModule(session.getDriverId()).isRuleEnabled(hosRules.getRuleId());
                                // Traced: the driver answers yes while on a US Federal rule, so
                                // the enabled short haul rule is applied if one exists. A yes
                                // while already on a short haul rule switches only when that rule
                                // was not enabled before. A no while on a short haul rule falls
                                // back to the role's fallback rule.
                                if (resultCode == Activity.RESULT_OK) {
                                    if (hosRules.isShortHaulRule()) {
                                        if (!wasShortHaulPreviously) {
                                            IHosRule shortHaulRule = Objects.requireNonNull(Config.getInstance().getHosRules()).getEnabledShortHaulRule();
                                            if (shortHaulRule != null) {
                                                hosApp.changeRule(shortHaulRule.getRuleId(), log, null);
                                            }
                                        }
                                    } else {
                                        IHosRule.RuleTypes ruleType = hosRules.getRuleType();

                                        // if rule was US Federal, use the short haul rule
                                        if (ruleType.equals(IHosRule.RuleTypes.UsFederal) ||
                                                ruleType.equals(IHosRule.RuleTypes.UsFederalPassenger)) {
                                            IHosRule shortHaulRule = Objects.requireNonNull(Config.getInstance().getHosRules()).getEnabledShortHaulRule();
                                            if (shortHaulRule != null) {
                                                hosApp.changeRule(shortHaulRule.getRuleId(), log, null);
                                            }
                                        }
                                    }
                                } else {
                                    if (hosRules.isShortHaulRule()) {
                                        hosApp.switchToFallbackRule(mIsPrimaryDriver, null);
                                    }
                                }
                            }

                            // After the answer, the automatic short haul disable runs. When it
                            // succeeds the chain goes to the duty-status prompt or to certify.
                            // When it fails nothing further is queued.
                            if (checkAutoDisableShortHaul(log, session, hosApp)) {
                                if (shouldPromptToDutyStatusChange()) {
                                    promptForDutyStatusChange();
                                } else {
                                    promptForCertifyLogs();
                                }
                            }

                        } else {
                            loginFailed();
                        }

                    }
                });

                break;
            }

            case REQUEST_CODE_PROMPT_DUTY_STATUS_CHANGE:
            {
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
                        // An adjusted previous off-duty period is announced first. Its
                        // acknowledgement returns as REQUEST_CODE_ALERT_PREVIOUS_OFF_DUTY_ADJUSTED
                        // and only then reaches the log edit check.
                        if (mPreviousOffDutyWasAdjusted) {
                            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                                @Override
                                public void execute(ILoginProcessContract.View view) {
                                    view.startConfirmActivityCannotGoBack(false,
                                            mApplicationContext.getString(R.string.login_alert_previous_off_duty_adjustment_title),
                                            null, true,
                                            mApplicationContext.getString(R.string.login_alert_previous_off_duty_adjustment),
                                            null, null,
                                            REQUEST_CODE_ALERT_PREVIOUS_OFF_DUTY_ADJUSTED);
                                }
                            });
                        } else {
                            checkLogEditsExist(driverLog);
                        }
                    }
                });
                break;
            }

            case REQUEST_CODE_ALERT_PREVIOUS_OFF_DUTY_ADJUSTED:
            {
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
                        checkLogEditsExist(driverLog);
                    }
                });
                break;
            }

            // REQUEST_CODE_CERTIFY_LOG runs on the calling thread; REQUEST_CODE_CERTIFY_LOGS posts
            // to mBackgroundHandler.
            case REQUEST_CODE_CERTIFY_LOG:{
                promptForCertifyLogs();
                break;
            }

            case REQUEST_CODE_CERTIFY_LOGS: {
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
                        checkLogEditsExist(driverLog);
                    }
                });
                break;
            }

            case REQUEST_CODE_LOAD_UNFINISHED_SESSION: {
                // The unfinished session result maps onto the two load outcomes the caller of this
                // screen receives.
                if (resultCode == Activity.RESULT_OK) {
                    // this sends back the result code 9
                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                        @Override
                        public void execute(ILoginProcessContract.View view) {
                            view.finishDisplay(ILoginProcessContract.RESULT_CODE_LOAD_UNFINISHED_SESSION_COMPLETE);
                        }
                    });
                } else {
                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                        @Override
                        public void execute(ILoginProcessContract.View view) {
                            view.finishDisplay(ILoginProcessContract.RESULT_CODE_LOAD_UNFINISHED_SESSION_FAILED);
                        }
                    });
                }
                break;
            }

            case REQUEST_CODE_DRIVER_CONFIRMATION: {
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The driver name confirmation is the last prompt before close() finishes
                        // the login on the worker.
                        close();
                    }
                });
                break;
            }

            case REQUEST_CODE_NOT_CELLULAR_CAPABLE_ASSOCIATE_VEHICLE: {
                // OK means the vehicle was linked, so connectAmgc authenticates with the device
                // the scan set up.
                if (resultCode == Activity.RESULT_OK) {
                    // User chose to associate the vehicle.  The login process will resume from the connectAmgc method
                    mBackgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectAmgc();
                        }
                    });
                } else {
                    // If user chose to cancel login process then the result data has an extra value, the enum output from that process.
                    if (data != null) {
                        // A cancelled scan may carry its connect result. It defaults to 2 when the
                        // extra is absent and is stored for the mobile API failure report.
                        mLoginResultMobileApi = data.getIntExtra("IScanVehicleContract.KEY_CONNECT_RESULT", 2);
                    }

                    mBackgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cancelDriverLogin();
                        }
                    });
                }

                break;
            }

            case REQUEST_CODE_FORM_MESSAGE_IS_SENT:{
                // After a trigger form has been sent the login screen finishes directly. Runs on
                // the calling thread.
                finishDriverLogInDisplay();
                break;
            }

            default:
                break;

        }
    }

    /**
     * Attempts to initialize and connect to an AMG-C device.
     */
    private void connectAmgc() {
        // Reconnects to the OBC and authenticates the driver, then decides if validation must
        // start offline and calls doLogin. Every failure shows a message, cancels the login and
        // hides the cancel button, and the method then returns without calling doLogin. It runs on
        // the worker thread.
        new PerformanceTimer().start();
        Logger.get().v(LOG_TAG, "connectAmgc(): begin");

        // attempt to reconnect to black box
        IObcManager obcManager = mContainer.resolve(IObcManager.class);
        IObc obc = obcManager.get();

        // protected operations
        try {
            // No OBC instance means the manager was never set for this login, and that is reported
            // as OBC_INSTANCE_NULL.
            if (obc == null)
            {
                Logger.get().e(LOG_TAG, "connectAmgc(): obc is null.");
                cancelAmgcConnection(new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.OBC_INSTANCE_NULL));
                mCanCancelConnection.postValue(false);
                return;
            }
            // protected operations
            else if (obc.waitForLock())
            {
                // Authentication runs only while holding the OBC lock. The finally block releases
                // the lock even when authenticate throws, so later users of the OBC are not
                // blocked.
                try
                {
                    obc.authenticate();
                }
                finally {
                    obc.releaseLock();
                }
            // catch if we cant get the lock
            }
            else
            {
                // waitForLock returned false, so authentication is not attempted. It is reported
                // as a lock timeout.
                Logger.get().e(LOG_TAG, "connectAmgc(): Timeout waiting for OBC");
                cancelAmgcConnection(new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.LOCK_OBC_TIMEOUT_FAILED));
                mCanCancelConnection.postValue(false);
                return;
            }
        }
        // catch if we can't authenticate
        catch (ObcAuthenticationException e)
        {
            Logger.get().e(LOG_TAG, "connectAmgc(): authentication failed.", e);
            cancelAmgcConnection(e);
            mCanCancelConnection.postValue(false);
            return;
        }

        // wait for the hotspot after authentication when the OBC reported Internet access
        try {
            // The WiFi manager is resolved only when the OBC reported Internet access, because
            // only then does determinePostAuthenticationConnectivity wait for the hotspot.
            boolean reportedInternet = obc.lastAuthenticationReportedInternet();
            IWiFiNetworkManager wifiNwManager = reportedInternet
                    ? mContainer.resolve(IWiFiNetworkManager.class)
                    : null;
            PostAuthenticationConnectivity connectivity =
                    determinePostAuthenticationConnectivity(obc, reportedInternet,
                            wifiNwManager, DeviceUtils.deviceRequiresWifiHotspot());
            // OFFLINE_ELIGIBLE means authentication worked but no network path was confirmed.
            // doLogin then asks validation to start offline rather than failing the login.
            if (connectivity == PostAuthenticationConnectivity.OFFLINE_ELIGIBLE) {
                // doLogin() passes this on so the validation starts in offline mode
                mObcHttpConnectivityAlreadyFailed = true;
            }
            mCanCancelConnection.postValue(false);
        } catch (ObcAuthenticationException e) {
            cancelAmgcConnection(e);
            mCanCancelConnection.postValue(false);
            return;
        }

        // proceed to the driver login
        doLogin(mEnteredDriverId, mEnteredPassword);
    }

    /**
     * Static and package-private so it can be called without a view model instance. It returns
     * OFFLINE_ELIGIBLE right away when no network was expected. Otherwise it waits for the hotspot
     * with the 120000L limit given to the helper, and returns CONNECTED on success. A
     * WIFI_CONNECTION_FAILED also becomes OFFLINE_ELIGIBLE, while any other failure reason is
     * thrown to the caller.
     */
    static PostAuthenticationConnectivity determinePostAuthenticationConnectivity(
            @Nonnull IObc obc,
            boolean expectAuthenticateOnNetwork,
            @Nullable IWiFiNetworkManager wifiNwManager,
            boolean requiresWifiHotspot) throws ObcAuthenticationException {
        // wifiNwManager may be null only on this path, because the wait below is skipped when no
        // network was expected.
        if (!expectAuthenticateOnNetwork) {
            Logger.get().i(LOG_TAG, "connectAmgc(): OBC reported no Internet after " +
                    "authentication - skipping hotspot wait and proceeding to offline login " +
                    "eligibility check");
            return PostAuthenticationConnectivity.OFFLINE_ELIGIBLE;
        }
        try {
            ObcLoginHotspotWaitHelper.waitForHotspotAfterAuthentication(obc, wifiNwManager,
                    requiresWifiHotspot, 120000L,
                    "connectAmgc()");
            return PostAuthenticationConnectivity.CONNECTED;
        } catch (ObcAuthenticationException e) {
            // Only a WiFi connection failure falls through to offline login eligibility.
            if (e.getAuthenticationFailureReason()
                    != ObcAuthenticationException.AuthenticationFailureReason.WIFI_CONNECTION_FAILED) {
                Logger.get().e(LOG_TAG, "connectAmgc(): hotspot wait after authentication failed.", e);
                throw e;
            }
            Logger.get().i(LOG_TAG, "connectAmgc(): hotspot wait timed out after successful " +
                    "authentication - proceeding to offline login eligibility check");
            return PostAuthenticationConnectivity.OFFLINE_ELIGIBLE;
        }
    }

    /**
     * Cancel the wait for connecting to the AMG-C
     */
    private void cancelAmgcConnection(ObcAuthenticationException e) {
        // bubble up an error message to the driver
        logAmgcConnectionFailed(e);
        // The user-facing text comes from the login application per failure reason. The readable
        // text from convertReadableMsgException goes only to the debug log.
        String message = mLoginApplication.getObcAuthFailureMessage(mApplicationContext,
                (e).getAuthenticationFailureReason());
        String title;

        // Every failure reason, including the three listed ones, ends with the same failed-login
        // title.
        switch (e.getAuthenticationFailureReason()) {
            case BLUETOOTH_AUTHENTICATION_CONNECTION_FAILED:
            case SECURE_PROTOCOL_NEGOTIATION_FAILED:
            case SECURE_PROTOCOL_AUTH_NEGOTIATION_FAILED:
            default:
                title = mApplicationContext.getString(R.string.login_title_fail_login);
                break;
        }

        // The message dialog is queued before the cancel, so the view runs it first. For a primary
        // driver loginFailed then finishes the screen with the mobile API result.
        displayCannotConnectMessage(title, message);
        cancelDriverLogin();
    }

    /**
     * Log the AMG-C connection failure.
     * @param e         Exception.
     */
    private void logAmgcConnectionFailed(ObcAuthenticationException e) {
        // Example log line: a DRIVER_INACTIVE_DRIVER failure with response code 3 logs "Driver
        // inactive., response result code: 3".
        String debugMsg = String.format(Locale.US, "%1$s, response result code: %2$d",
                convertReadableMsgException(e), e.getResponseResultCode());
        Logger.get().d(LOG_TAG, debugMsg);
    }

    /**
     * Display dialog message about not being able to connect to the Black Box.
     * @param title Title for message.
     * @param message Body of message.
     */
    private void displayCannotConnectMessage(String title, String message) {
        addViewAction(new IViewAction<ILoginProcessContract.View>() {
            @Override
            public void execute(ILoginProcessContract.View view) {
                // Request code -1 has no case in result(), so dismissing this dialog does not move
                // the login on.
                view.startConfirmActivityCannotGoBack(false, title, null, true, message, null, null, -1);
            }
        });
    }

    private void startToLoadUnfinishedSession(ILoginProcessContract.View lv) {
        // Both resume flags are set before launching the loader, so code running during the load
        // already sees a resuming session.
        IgnitionGlobals.setIsResumeSession(true);

        // Flag that xrs is resuming from cache.
        mLoginApplication.setIsXrsResumingFromCache(true);

        Intent i = new Intent(lv.getContext(), LoadUnfinishedSessionActivity.class);
        lv.startActivityForResult(i, REQUEST_CODE_LOAD_UNFINISHED_SESSION);
    }

    /**
     * Forwards the validation bundle, driver and registration message to the confirmation screen,
     * whose answer returns as REQUEST_CODE_CONFIRMATION. Registered device info is copied only
     * when a registration message exists and is not the registration error. Otherwise a null
     * bundle is passed.
     */
    private void askDriverConfirm(Intent intent, ILoginProcessContract.View lv) {
        Bundle loginValidationResult = intent.getBundleExtra("ILoginValidationContract.KEY_BUNDLE_VALIDATION_RESULT");
        Driver driver = intent.getParcelableExtra("LoginAppConstant.KEY_DRIVER");
        String deviceRegistrationMessage = intent.getStringExtra("ILoginValidationContract.KEY_DEVICE_REGISTRATION_MESSAGE");
        Bundle bundle = null;

        if ((deviceRegistrationMessage != null) &&
                !deviceRegistrationMessage.equals("ILoginValidationContract.COM_CHECK_DEVICE_REG_ERROR")) {
            bundle = intent.getParcelableExtra("ILoginValidationContract.KEY_DEVICE_REGISTERED_INFO");
        }

        Intent i = new Intent(lv.getContext(), LoginConfirmActivity.class);
        i.putExtra("ILoginValidationContract.KEY_BUNDLE_VALIDATION_RESULT", loginValidationResult);
        i.putExtra("LoginAppConstant.KEY_DRIVER", driver);
        i.putExtra("ILoginValidationContract.KEY_DEVICE_REGISTRATION_MESSAGE", deviceRegistrationMessage);
        i.putExtra("ILoginValidationContract.KEY_DEVICE_REGISTERED_INFO", bundle);
        lv.startActivityForResult(i, REQUEST_CODE_CONFIRMATION);
    }




    /**
     * A co-driver cancel just closes the screen with RESULT_CANCELED. A primary driver cancel goes
     * through loginFailed, which reports the mobile API connect result when one applies.
     */
    private void cancelDriverLogin(){
        if(!mIsPrimaryDriver) {
            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                @Override
                public void execute(ILoginProcessContract.View view) {
                    view.finishDisplay(Activity.RESULT_CANCELED);
                }
            });
        } else {
            loginFailed();
        }
    }

    /**
     * First HOS step after synchronization or restoration. It records whether the previous duty
     * status of type 0 was adjusted, computes HOS results and stores them in the session. Then it
     * runs small reset handling and continues to detectOilfield. A missing log or missing results
     * fails the login.
     */
    private void checkOnDutyTooEarly() {
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        DriverSession session = mLoginApplication.getDriverSession(mIsPrimaryDriver);

        if(driverLog != null) {
            mPreviousOffDutyWasAdjusted =
                    driverLog.checkPreviousDutyStatusOfTypeWasAdjusted(0);
            HOSRulesResults results = calculateHosRuleResults(driverLog);
            if(results != null) {
                session.setLastHOSResults(results);
                //detect small resets
                HOSProcessor.getInstance().getDutyStatusHandler().checkSmallResetHandling(driverLog);
                detectOilfield(driverLog, session, results);
            } else {
                loginFailed();
            }
        } else {
            loginFailed();
        }
    }

    /**
     * Runs for the primary driver from close(). It ends personal conveyance when the latest entry
     * is personal conveyance, the current duty status is not 0 and the OBC is not associated with
     * the driver. Otherwise it ends an active yard move when the duty status is not 3. It always
     * continues to startDashboard.
     */
    private void detectSpecialDrivingConditions() {
        // These calls use the default getDriverLog() without a role argument, unlike the
        // role-based lookups elsewhere in the chain.
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if(driverLog != null) {
            if(driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now())
                    && (driverLog.getCurrentDutyStatus() != 0)) {
                LinkedObc obcInstance = VehicleApplication.getLinkedObc();
                if(!obcInstance.isAssociatedToDriver()) {
                    PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog());
                }
            } else if(YardMoveHandler.getInstance().isYardMoveActive()
                    && (driverLog.getCurrentDutyStatus() != 3)) {
                YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
            }
        }
        startDashboard();
    }

    private void detectOilfield(IDriverLog driverLog, DriverSession session, HOSRulesResults results) {
        // Should not be null because of check before calling here
        if(results == null) {
            return;
        }

        // When the results show oilfield wait on, an oilfield driver log entry is written with
        // arguments 3 and 1 before any short haul handling.
        if(results.isOilfieldWaitOn()) {
            mDriverLogUtils.createOilfieldDriverLogEntry(driverLog, 3, 1, null);
            Logger.get().d(LOG_TAG, "detectOilfield(): created oilfield end driver log entry");
        }

        LinkedObc obcInstance = VehicleApplication.getLinkedObc();
        HOSApplication hosApp = HOSApplication.getInstance();

        if(driverLog != null && session != null && hosApp != null) {

            // The short haul question is asked only when the HOS module wants it on duty and HOS
            // allows short haul for this driver. It is asked as a dialog only for a non-ELD
            // vehicle or an OBC not associated with the device. An associated ELD vehicle goes
            // through the automatic disable path instead.
            if(mHosModule.promptShortHaulWhenOnDuty() &&
                    hosApp.checkWhetherShortHaulAllowedAfterOnDuty(mIsPrimaryDriver, session.getLastHOSResults(), driverLog)) {
                if (!obcInstance.isEldVehicle() || (!obcInstance.isAssociatedToDevice())) {
                    addViewAction(new IViewAction<ILoginProcessContract.View>() {
                        @Override
                        public void execute(ILoginProcessContract.View view) {
                            view.startConfirmActivityCannotGoBack(false,
                                    mApplicationContext.getString(R.string.hos_short_haul_title), null, false,
                                    mApplicationContext.getString(R.string.hos_short_haul_ask_exemption), mApplicationContext.getString(R.string.btn_yes), mApplicationContext.getString(R.string.btn_no),
                                    REQUEST_CODE_ASK_SHORT_HAUL_EXEMPTION);
                        }
                    });
                } else {
                    // Common continuation after short haul handling. Certify comes first while its
                    // flag is still set. Otherwise the chain goes to the duty-status prompt if
                    // needed, or else to the version check. A failed automatic disable fails the
                    // login.
                    if (checkAutoDisableShortHaul(driverLog, session, hosApp)) {
                        if (mShowPromptToCertifyLogs) {
                            promptForCertifyLogs();
                        } else {
                            // prompt for duty status change.
                            if (shouldPromptToDutyStatusChange()) {
                                promptForDutyStatusChange();
                            } else {
                                checkObcVersion();
                            }
                        }
                    } else {
                        loginFailed();
                    }
                }
            } else {
                 if (checkAutoDisableShortHaul(driverLog, session, hosApp)) {
                     if (mShowPromptToCertifyLogs) {
                         promptForCertifyLogs();
                     } else {
                     // prompt for duty status change.
                     if (shouldPromptToDutyStatusChange()) {
                         promptForDutyStatusChange();
                     } else {
                         checkObcVersion();
                     }
                    }
                 } else {
                     loginFailed();
                 }
            }
        } else {
            loginFailed();
        }
    }

    /**
     * Returns false when the login application fakes the automatic disable, which callers treat
     * like a failed recalculation. If HOS disables short haul, the results are recalculated under
     * the updated rule id and stored, returning false only if that recalculation gives null. If
     * nothing was disabled it returns true.
     */
    private boolean checkAutoDisableShortHaul(IDriverLog driverLog, DriverSession session, HOSApplication hosApp) {
        if(mLoginApplication.isFakeAutoDisableShortHaul()) {
            return false;
        }
        boolean isAutoDisable = hosApp.autoDisableShortHaul(mIsPrimaryDriver, session.getLastHOSResults());
        if(isAutoDisable) {
            // re-calculate the results with the proper ruleset since the rule id has updated
            HOSRulesResults finalResults = calculateHosRuleResults(driverLog);
            if(finalResults != null) {
                session.setLastHOSResults(finalResults);
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean shouldPromptToDutyStatusChange(){
        LinkedObc obcInstance = VehicleApplication.getLinkedObc();
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        boolean shouldPromptToChangeDutyStatus = false;

        if (driverLog != null && mShowPromptOnDuty) {
            int dutyStatus = driverLog.getCurrentDutyStatus();
            // 0 when a primary driver's OBC is associated with the driver, otherwise 1. A prompt
            // therefore needs a co-driver or a primary driver without that association, together
            // with a duty status other than 2 and an HOS request for the prompt.
            int isPrimaryAssociated = (mIsPrimaryDriver && obcInstance.isAssociatedToDriver()) ? 0 : 1;

            if (isNeedDetectOnDutyEarly() && (isPrimaryAssociated != 0) && (dutyStatus != 2)) {
                shouldPromptToChangeDutyStatus = true;

            }
        }
        return shouldPromptToChangeDutyStatus;
    }

    private void promptForDutyStatusChange(){
        if (mShowPromptOnDuty) {

            // Cleared before the dialog is queued, so repeated calls queue at most one duty-status
            // prompt per view model.
            mShowPromptOnDuty = false;

            Logger.get().d(LOG_TAG, "promptForDutyStatusChange()");
            final HOSApplication hosApplication = HOSApplication.getInstance();
            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                @Override
                public void execute(ILoginProcessContract.View view) {
                    // The HOS application shows the prompt from the activity. Its answer returns
                    // here as REQUEST_CODE_PROMPT_DUTY_STATUS_CHANGE.
                    hosApplication.promptForDutyStatusChange(
                            view.getActivity(), DutyStatus.ONDUTY, REQUEST_CODE_PROMPT_DUTY_STATUS_CHANGE, mIsPrimaryDriver);
                }
            });
        }
    }

    private void promptForCertifyLogs() {
        if (mShowPromptToCertifyLogs){

            // Cleared first so certify is prompted once. The home menu is turned off while the
            // certify screen is shown.
            mShowPromptToCertifyLogs = false;
            BaseActivity.mHasHomeMenu = false;

            HOSApplication hosApplication = HOSApplication.getInstance();
            // When HOS will prompt for a duty-status change on login, the certify result comes
            // back as REQUEST_CODE_RESTORATION and runs checkOnDutyTooEarly again. Otherwise it
            // returns as REQUEST_CODE_CERTIFY_LOGS and moves to the log edit check.
            final int requestCodeCertifyLogs = (hosApplication.shouldPromptForDutyStatusChangeOnLogin(mIsPrimaryDriver))
                    ? REQUEST_CODE_RESTORATION
                    : REQUEST_CODE_CERTIFY_LOGS;

            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                @Override
                public void execute(ILoginProcessContract.View view) {
                    Intent intent = new Intent(view.getContext(), CertifyPreviousDayLogsActivity.class);
                    intent.putExtra("IBaseContract.KEY_IS_PRIMARY_DRIVER", mIsPrimaryDriver);
                    view.startActivityForResult(intent, requestCodeCertifyLogs);
                }
            });

        }
    }

    /**
     * True only when the HOS app is available, the HOS application asks for a duty-status prompt
     * on login for this role, and the demo exclusions do not apply.
     */
    private boolean isNeedDetectOnDutyEarly() {
        ApplicationManager appMgr = ApplicationManager.getInstance();

        if(!appMgr.isAppAvailable(ApplicationID.APP_ID_HOS)) {
            return false;
        }

        HOSApplication hosApplication = HOSApplication.getInstance();

        if((hosApplication != null)
                && hosApplication.shouldPromptForDutyStatusChangeOnLogin(mIsPrimaryDriver)) {
            if(isDemoNotOnDutyEarly()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True outside demo mode. In demo mode it is true unless the demo user tag is 90, 76, 80 or in
     * 40 to 47 inclusive. For example, tag 45 gives false and tag 50 gives true.
     */
    private boolean isDemoNotOnDutyEarly() {
        if((!IgnitionGlobals.isDemo())
                || ((mLoginApplication.getDemoUserTag() != 90) && (mLoginApplication.getDemoUserTag() != 76)
                && ((mLoginApplication.getDemoUserTag() < 40) || (mLoginApplication.getDemoUserTag() > 47))
                && (mLoginApplication.getDemoUserTag() != 80))) {
            return true;
        }
        return false;
    }

    private void retrieveCustomActivities(String driverId) {
        IgnitionSession session = IgnitionSession.getInstance();
        // Online sessions with the trip app fetch custom activities first and then go to routes.
        // Offline sessions, or logins without the trip app, go straight to the driver confirmation
        // and vehicle check.
        if(!session.isOffline(mIsPrimaryDriver) && mSettingModule.isTripAppEnabled()) {
            mWaitText.postValue(mApplicationContext.getString(R.string.trip_retrieve_custom_activities_content));
            RetrieveCustomActivitiesResponse response =
                    TripApplication.getInstance().sendRetrieveCustomActivitiesRequest(driverId);
            // Activities are saved only for response status 0. Any other status keeps the stored
            // ones, and the chain continues either way.
            if(response.getResponseStatus() == 0) {
                saveRetrievedCustomActivities(response.getCustomActivities());
            }
            mWaitText.postValue(mApplicationContext.getString(R.string.wait_message));
            retrieveRoutes();
        } else {
            showDriverConfirmation();
            checkAssociatedVehicleAfterLogin();
        }
    }

    /**
     * Once logged in check associated vehicle of that new driver and display popup dialog if vehicle
     * is disconnected.
     * The vehicle association reconcile runs before the prompt check, both on the background thread.
     */
    private void checkAssociatedVehicleAfterLogin() {
        // The use case captures the default driver log and active session at this moment, on the
        // calling thread. The reconcile and prompt check then run later on the worker.
        final EldDisconnectedPromptCheckerAfterLoginUseCase eldDisconnectedPromptCheckerAfterLogin =
                new EldDisconnectedPromptCheckerAfterLoginUseCase(this,
                        new EldDisconnectedPromptCheckerRepository(VehicleApplication.getInstance(),
                                this.mDriverLogManager.getDriverLog(), this.mLoginApplication.getActiveDriverSession(),
                                VehicleApplication.getLinkedObc()));
        boolean posted = mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reconcile the vehicle association record before the prompt check
                VehicleApplication.getInstance().reconcileVehicleAssociationRecord(
                        IVehicleAssociationEventData.EventSourceType.DriverLogin, true);
                eldDisconnectedPromptCheckerAfterLogin.checkIfShowEldPromptNotConnectedAfterLogin();
            }
        });
        if (!posted) {
            // The work is dropped if the background handler rejects it; warn so the drop is visible in logs.
            Logger.get().w(LOG_TAG, "checkAssociatedVehicleAfterLogin(): "
                    + "background handler rejected the reconcile/prompt-check work; it will not run");
        }
    }

    /**
     * Shows the ELD lost connection prompt.
     */
    @Override
    public void onShowPrompt() {
        final Context context = mApplicationContext;
        // With the integration enabled, the lost-connection notice is also published as a driver
        // action event. The local dialog below is queued in both cases.
        if(IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
            mPubSub.post(new DriverActionRequired("", null,
                    3,
                    context.getString(R.string.system_state_warn),
                    context.getString(R.string.notification_eld_lost_connection),
                    context.getString(R.string.btn_ok),
                    null));
        }

        addViewAction(new IViewAction<ILoginProcessContract.View>() {
            @Override
            public void execute(ILoginProcessContract.View view) {

                // Request code -1 makes dismissing this dialog a no-op in result().
                view.startConfirmActivityCannotGoBack(false,
                        context.getString(R.string.xata_ignition),
                        null,
                        true,
                        context.getString(R.string.notification_eld_lost_connection),
                        null, null, -1);
            }
        });

    }
    /**
     * Syncs stored custom activities with the server list. A null or empty list deletes all stored
     * activities. Traced: stored SIDs {1,2,3} and retrieved {2,3,4} delete rows 2 and 3, save 2, 3
     * and 4, then logically delete 1 through the trip manager.
     */
    private void saveRetrievedCustomActivities(List<CustomActivity> retrievedCustomActivities) {
        TripDatabaseHelper dbHelper = TripDatabaseHelper.getInstance();
        if(retrievedCustomActivities == null || retrievedCustomActivities.isEmpty()) {
            dbHelper.deleteAllCustomActivities();
            return;
        }

        List<Long> currentCustomActivitySids = dbHelper.getAllCustomActivitySIDs();
        List<Long> activitySidsToBeDeleted = new ArrayList<>();
        for(CustomActivity entry : retrievedCustomActivities) {
            if(currentCustomActivitySids.contains(entry.getCustomActivitySID())) {
                // Long.valueOf makes List.remove remove the matching element instead of treating
                // the SID as an index.
                currentCustomActivitySids.remove(Long.valueOf(entry.getCustomActivitySID()));
                activitySidsToBeDeleted.add(Long.valueOf(entry.getCustomActivitySID()));
            }
        }
        dbHelper.deleteCustomActivitiesBySIDs(activitySidsToBeDeleted);
        dbHelper.saveCustomActivities(retrievedCustomActivities);

        TripManager manager = TripManager.getInstance();
        manager.deleteCustomActivitiesLogicallyBySIDs(currentCustomActivitySids);
    }



    private void retrieveRoutes() {
        // A co-driver without multiple-trip support is sent to routes only when there is no active
        // trip and every queued trip has status 5. One queued trip with another status, or an
        // active trip, skips routes.
        if (!mIsPrimaryDriver && !Config.getInstance().getTripModule().isAllowMultipleTrips()) {
            boolean allSuspended = true;
            List<ITripDetail> queuedTrips = TripApplication.getInstance().getQueuedTrips();
        if (queuedTrips != null) {
            for (ITripDetail entry : queuedTrips) {
                if (entry.getStatus() != 5) {
                    allSuspended = false;
                    break;
                }
            }
        }
        if (TripApplication.getInstance().getActiveTrip() != null || !allSuspended) {
                Logger.get().d(LOG_TAG, "No active trips or one of queued trips is not suspended");
                mRetrieveRoutes = false;
            }
        }
        if (mRetrieveRoutes) {
            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                @Override
                public void execute(ILoginProcessContract.View view) {
                    Intent intent = new Intent(view.getContext(), TripRetrieveRoutesActivity.class);
                    intent.putExtra("com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.intent_data_driver_id", mEnteredDriverId);
                    view.startActivityForResult(intent, REQUEST_CODE_RETRIEVE_ROUTES);
                    // Cleared inside the view action, so the flag stays set until a view actually
                    // launches the routes screen. Its result returns as
                    // REQUEST_CODE_RETRIEVE_ROUTES.
                    mRetrieveRoutes = false;
                }
            });

        } else {

            showDriverConfirmation();
            checkAssociatedVehicleAfterLogin();
        }
    }

    private void close() {
        Logger.get().v(LOG_TAG, String.format(Locale.US, "close(): mIsPrimaryDriver: %1$b", mIsPrimaryDriver));
        // The forced logout flag set during validation is reset here, as the login is about to
        // finish.
        mLoginApplication.setHasInitiatedForceLogout(false);
        if (mIsPrimaryDriver) {
            // Publishes the primary driver's login state change using mDriver's id, then handles
            // special driving before the dashboard. A co-driver instead finishes through
            // coDriverLogin.
            mPubSub.post(new DriverLoginStateChanged(
                    mDriver.getId(),
                    14,
                    true,
                    0
            ));

            detectSpecialDrivingConditions();
        } else {
            coDriverLogin();
        }
    }

    private void startDashboard() {
        LinkedObc obcInstance = VehicleApplication.getLinkedObc();

        // The geofence yard move check runs only with a connected OBC and an HOS application,
        // using the current engine state. Otherwise the dashboard continues directly.
        if(obcInstance.isConnected()) {
            HOSApplication app = HOSApplication.getInstance();
            if(app != null) {
                checkForYardMoveStartByGeoFenceEntry(app.isEngineOn());
                return;
            }
        }
        continueWithDashboard();
    }

    @Override
    public void checkForYardMoveStartByGeoFenceEntry(boolean isEngineOn) {
        GeoFenceHandler geoFenceHandler = GeoFenceHandler.getInstance();
        // When a prompt is needed, neither branch continues the login here. The view prompt's
        // result returns as REQUEST_START_YARD_MOVE_BY_GEOFENCE_ENTRY, and result() then calls
        // continueWithDashboard.
        if (geoFenceHandler.isYardMoveStartPromptNeeded(isEngineOn)) {
            if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()) {
                mPubSub.post(new DriverActionRequired(
                        "",
                        "com.dorderix.hos.ui.action.HOS_SHOW_PROMPT_START_YARD_MOVE",
                        3));
            } else {
                addViewAction(new IViewAction<ILoginProcessContract.View>() {
                    @Override
                    public void execute(ILoginProcessContract.View view) {
                        //start yard move activity
                        view.showYardMoveStartPromptByGeoFenceEntry();
                    }
                });
            }
        } else {
            continueWithDashboard();
        }
    }

    private void continueWithDashboard() {
        IgnitionSession session = IgnitionSession.getInstance();
        // An offline session marks the host unavailable, forces the offline check task and sets up
        // optional applications before login completes.
        if(session.isOffline(mIsPrimaryDriver)) {
            // Offline session: disable the data server connection.
            IgnitionGlobals.setHostAvailable(false);

            // Forcing to run offline check task.
            mLoginApplication.startOfflineCheckTask();

            mApplicationManager.onSetupOptionalApplications();
        }

        // The steps run in this order: clear the logging-in flag, complete the primary login,
        // trigger login forms, write the fingerprint entry and any version change entry, notify,
        // and activate the session. Only after that is the trigger form queued or the screen
        // finished.
        mLoginApplication.setDriverLoggingIn(false);
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        mLoginApplication.completeDriverLogin(true);
        mLoginApplication.triggerDriverLoginForms(mIsPrimaryDriver);
        mDriverLogUtils.createFingerprintDriverLogEntry(driverLog);
        createAppVersionUpdateEvent();

        Notification notify = NotificationFactory.create(Event.DRIVER_LOGIN);
        mApplicationManager.sendNotification(notify);

        Logger.get().d(LOG_TAG, "startDashboard(): setting the driver session active");
        mLoginApplication.activeDriverSession();

        IFormTemplate triggerForms = mLoginApplication.getTriggerDriverLoginForms();
        // A pending login form is shown first. Its sent result, REQUEST_CODE_FORM_MESSAGE_IS_SENT,
        // then finishes the screen.
        if (triggerForms != null){
            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                @Override
                public void execute(ILoginProcessContract.View view) {
                    view.showFormMessageActivity(triggerForms);
                }
            });
        } else {
            finishDriverLogInDisplay();
        }
    }

    private void showDriverConfirmation() {
        if (!mShowWarningContent) {
            return;
        }

        Driver      currentDriver = mLoginApplication.getDriver(mIsPrimaryDriver);
        // A missing driver gives an empty name, so the dialog still opens. Its dismissal returns
        // as REQUEST_CODE_DRIVER_CONFIRMATION and runs close().
        String      driverName = (currentDriver == null) ? "" : currentDriver.getName();

        addViewAction(new IViewAction<ILoginProcessContract.View>() {
            @Override
            public void execute(ILoginProcessContract.View view) {
                view.startConfirmActivityCannotGoBack(false, driverName, null, true,
                        view.getContext().getString(R.string.login_confirm_notice_driver_name), null, null, REQUEST_CODE_DRIVER_CONFIRMATION);
            }
        });

        mShowWarningContent = false;
    }



    private void finishDriverLogInDisplay(){
        addViewAction(new IViewAction<ILoginProcessContract.View>() {
            @Override
            public void execute(ILoginProcessContract.View view) {
                view.finishDisplay(ILoginProcessContract.RESULT_CODE_DRIVER_LOGIN);
            }
        });
    }

    /**
     * Writes one exception driver log entry when an app version change is pending. It uses 5 when
     * the stored last version code is lower than the running one and 6 otherwise. It then clears
     * the pending flag, stores the current code and empties the new version name so the entry is
     * not written twice.
     */
    private void createAppVersionUpdateEvent() {
        IgnitionApp appl = (IgnitionApp) IgnitionApp.getContext();
        if (appl.isNeedAppUpdate()) {
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            String versionName = appl.getNewAppVersion();
            if (appl.getLastAppVersionCode() < IgnitionApp.getAppVersionCode()) {
                // application has been updated
                mDriverLogUtils.createExceptionDriverLogEntry(driverLog, 5, versionName);
            } else {
                // application has been downgraded
                mDriverLogUtils.createExceptionDriverLogEntry(driverLog, 6, versionName);
            }
            appl.setNeedUpdateApp(false);
            appl.updateLastAppVersionCode(IgnitionApp.getAppVersionCode());
            appl.updateNewAppVersion("");
        }
    }

    /**
     * Co-driver counterpart of continueWithDashboard. It completes the login with false, triggers
     * forms, sends the co-driver notification and activates the co-driver session. It then
     * finishes with the co-driver result and shows no dashboard prompts.
     */
    private void coDriverLogin() {

        Logger.get().d(LOG_TAG, "coDriverLogin() is primaryDriver:" + mIsPrimaryDriver);

        mLoginApplication.completeDriverLogin(false);

        mLoginApplication.setDriverLoggingIn(false);

        mLoginApplication.triggerDriverLoginForms(mIsPrimaryDriver);

        Notification notify = NotificationFactory.create(Event.DRIVER_CO_LOGIN);
        mApplicationManager.sendNotification(notify);


        mLoginApplication.activeCoDriverSession();

        addViewAction(new IViewAction<ILoginProcessContract.View>() {
            @Override
            public void execute(ILoginProcessContract.View view) {
                view.finishDisplay(ILoginProcessContract.RESULT_CODE_CO_DRIVER_LOGIN);
            }
        });
    }

    /**
     * Builds HOS results for the driver log's last rule at the current time. If that rule no
     * longer exists, the version step runs and null is returned to the caller.
     */
    private HOSRulesResults calculateHosRuleResults(IDriverLog driverLog) {
        DTDateTime now = DTDateTime.now();
        int ruleSetId = driverLog.getLastHosRuleId();

        IHosRule rule = Objects.requireNonNull(Config.getInstance().getHosRules()).getRule(ruleSetId);
        if (rule == null) {
            detectNewVersion();
            return null;
        }
        DriverSession session = mLoginApplication.getDriverSession(mIsPrimaryDriver);
        int startOfDay = session.getActiveStartOfDay();

        Driver d = session.getDriver();
        boolean pairingWoSb = (d != null && d.getSBWillPair());
        HOSCalc calculator = new HOSCalc(rule);
        // This view model is registered as listener only for the duration of calculate, so the big
        // reset and shift reset callbacks fire during this call.
        calculator.addHOSCalcEvents(this);

        List<IDriverLogEntry> entries = driverLog.getHosEngineCalcEntries(now, 2);
        // The calculation covers the unique rules between the earliest fetched entry and now. It
        // uses the session's active start of day and the driver's sleeper will-pair setting, which
        // is false when the session has no driver.
        HOSRulesResults results = calculator.calculate(driverLog.getUniqueHosRules(IDriverLog.getEarliestDt(entries), now), entries, now, DTUtils.getTimeOffsets(), startOfDay, pairingWoSb, false);
        calculator.removeHOSCalcEvents(this);

        return results;
    }

    private void detectNewVersion() {
        Logger.get().d(LOG_TAG, "detectNewVersion()");
        OTAApplication otaApp = OTAApplication.getInstance();
        // Only a primary driver downloads a new application version, through the synchronization
        // screen with REQUEST_CODE_DOWNLOADING_NEW_VERSION. Everyone else goes straight to the OBC
        // version check.
        if (mIsPrimaryDriver && otaApp.isNeedDownloadXrs()) {
            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                @Override
                public void execute(ILoginProcessContract.View view) {
                    view.startActivityForResult(new Intent(view.getContext(), SynchronizeAppActivity.class), REQUEST_CODE_DOWNLOADING_NEW_VERSION);
                }
            });
        } else {
            checkObcVersion();
        }
    }

    private void startSetupDeviceScreen() {
        addViewAction(new IViewAction<ILoginProcessContract.View>() {
            @Override
            public void execute(ILoginProcessContract.View view) {
                view.finishDisplay(ILoginProcessContract.RESULT_CODE_DEVICE_SETUP);
            }
        });
    }
    /**
     * Shows the log edit notice for the role. It first sets up HOS log view data when no generator
     * exists yet, so the log view opened from REQUEST_CODE_LOG_EDIT_PROMPT has data.
     */
    private void promptLogEditsExist() {
        // Post a notice to the user of edits that occurred.
        BaseActivity.mHasHomeMenu = false;
        HOSApplication app = HOSApplication.getInstance();

        String titleStr;

        if (mIsPrimaryDriver) {
            if (app != null && app.getLogViewDataGenerator(true) == null) {
                app.driverOnSetup();
            }
            titleStr = mApplicationContext.getString(R.string.hos_log_edit_title_for_driver);
        } else {
            if (app != null && app.getLogViewDataGenerator(false) == null) {
                app.coDriverOnSetup();
            }
            titleStr = mApplicationContext.getString(R.string.hos_log_edit_title_for_co_driver);
        }

        LinkedObc obcInstance = VehicleApplication.getLinkedObc();
        String confirmMsg = HOSApplication.getInstance().getHosLogEditPromptMessage(mIsPrimaryDriver, obcInstance.isEldVehicle());
        final String title = titleStr;
        addViewAction(new IViewAction<ILoginProcessContract.View>() {
            @Override
            public void execute(ILoginProcessContract.View view) {
                view.startConfirmActivityCannotGoBack(false, title, null, true, confirmMsg, null, null, REQUEST_CODE_LOG_EDIT_PROMPT);
            }
        });
    }

    /**
     * Check if edited logs exist that the user needs to review.  If not, then detect new version of application
     */
    private void checkLogEditsExist(IDriverLog driverLog) {
        // only occurs in aOBRD host mode
        if (mHosModule.isAobrdHostMode() && driverLog.getLogEditedInfo().isEdited()) {
            if (mShowPromptForEditedLogs) {
                Logger.get().d(LOG_TAG, "checkLogEditsExist() mNeedProptForEditedLogs=true");
                promptLogEditsExist();
            } else {
                Logger.get().d(LOG_TAG, "checkLogEditsExist() detectNewVersion");
                detectNewVersion();
            }
        } else {
            Logger.get().d(LOG_TAG, "checkLogEditsExist() detectNewVersion");
            detectNewVersion();
        }
    }

    @Nullable
    private DTDateTime getOldestEditDate() {
        final IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        return driverLog == null ? null : driverLog.getOldestHostEditedOnlyUtcDateTime();
    }

    /**
     * Collects one-time configuration notices for the logging-in driver into a single dialog. Each
     * flag is cleared after its text is appended, so it is shown only once. Returns true only when
     * a dialog was queued, and its acknowledgement resumes at REQUEST_CODE_CERTIFY_LOG. A session
     * without a driver returns false.
     */
    private boolean checkForConfigurationChangesRequiringDriverAlert(){

        final boolean isEldHostMode = mHosModule.isMixedHostMode() || mHosModule.isEldHostMode();
        StringBuilder contentMessage = new StringBuilder("");
        DriverSession driverSession = mLoginApplication.getDriverSession(mIsPrimaryDriver);
        Driver driver = driverSession.getDriver();

        if (driver != null){
            if(driver.isShowExemptStatus()) {
                String exemptStatus = (driver.isEldExempt())
                        ? mApplicationContext.getString(R.string.hos_eld_exempt_value)
                        : mApplicationContext.getString(R.string.hos_eld_non_exempt_value);
                // The exemption notice is formatted with first name, last name and exempt status,
                // using the device default locale.
                contentMessage.append(String.format(mApplicationContext.getString(R.string.hos_eld_exemption_configuration_enabled_log_in),
                        driver.getFirstName(), driver.getLastName(), exemptStatus));

                driver.setShowExemptStatus(false);
            }

            // Personal conveyance, yard move and will-pair changes are reported only in ELD or
            // mixed host mode and only for non-exempt drivers. For exempt drivers their update
            // flags stay set.
            if (isEldHostMode && !driver.isEldExempt()) {
                if(driver.isPersonalConveyanceConfigurationUpdated()) {
                    contentMessage.append((driver.isPersonalConveyanceEnabled())
                            ? mApplicationContext.getString(R.string.hos_personal_conveyance_configuration_changed_enabled)
                            : mApplicationContext.getString(R.string.hos_personal_conveyance_configuration_changed_disabled));
                    driver.setPersonalConveyanceConfigurationUpdated(false);
                }

                if(driver.isYardMoveConfigurationUpdated()) {
                    contentMessage.append((driver.isYardMoveEnabled())
                            ? mApplicationContext.getString(R.string.hos_yard_move_configuration_changed_enabled)
                            : mApplicationContext.getString(R.string.hos_yard_move_configuration_changed_disabled));
                    driver.setYardMoveConfigurationUpdated(false);
                }

                if(driver.isWillPairConfigurationUpdated()) {
                    contentMessage.append((driver.getSBWillPair())
                            ? mApplicationContext.getString(R.string.hos_will_pair_configuration_changed_enabled)
                            : mApplicationContext.getString(R.string.hos_will_pair_configuration_changed_disabled));
                    driver.setWillPairConfigurationUpdated(false);
                }
            }

            // This call also publishes the carrier change event, so it runs even when no other
            // notice exists.
            String carrierChangeText = checkCarrierChangeExists();
            if(carrierChangeText != null) {
                contentMessage.append(carrierChangeText);
            }

            if (contentMessage.length() > 0){
                final String message = contentMessage.toString();
                addViewAction(new IViewAction<ILoginProcessContract.View>() {
                    @Override
                    public void execute(ILoginProcessContract.View view) {
                        view.startConfirmActivityCannotGoBack(false, mApplicationContext.getString(R.string.hos_configuration_updated_title),
                                null, true, message, null, null,
                                REQUEST_CODE_CERTIFY_LOG);
                    }
                });
                return true;
            }

        }
        return false;
    }

    /**
     * Get the carrier change message if any new carrier change has occurred since logout.
     * @return The carrier change message or null.
     */
    @Nullable
    private String checkCarrierChangeExists() {
        // Returns the notice text for a carrier change recorded since the last logout, or null
        // when there is no log, no entry or no timestamp. As a side effect it posts
        // AssignedCarrierChanged with mDriver's id.
        final IDriverLog log = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        final IDriverCarrierChangeEntry entry = (log == null) ? null : log.getCarrierChangeSinceLogout();
        final DTDateTime effectiveTime = (entry == null) ? null : entry.getTimestamp();

        if (effectiveTime != null) {
            final String carrier = entry.getCarrierIdentity().toString();

            // Publish the carrier change event
            mPubSub.post(new AssignedCarrierChanged(mDriver.getId(), carrier, effectiveTime, true));

            // Return info for the config changes alert
            return HOSApplication.getCarrierChangeNotificationText(mApplicationContext, carrier, effectiveTime);
        }
        return null;
    }

    /**
     * Queues validation on the worker thread. It marks the driver as logging in and starts the
     * login process, then fills mDriver with the entered credentials, creating it only if it is
     * missing.
     */
    private void doLogin(String enteredDriverId, String enteredPassword) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoginApplication.setDriverLoggingIn(true);
                mLoginApplication.startLoginProcess();
                mLoginApplication.setIsPerformingLoginProcess(true);

                if (mDriver == null){
                    mDriver = new Driver(mIsPrimaryDriver);
                }

                mDriver.setId(enteredDriverId);
                mDriver.setPassword(enteredPassword);

                addViewAction(new IViewAction<ILoginProcessContract.View>() {
                    @Override
                    public void execute(ILoginProcessContract.View view) {
                        // The offline flag is read and cleared when the view action runs, so only
                        // this one validation launch starts offline.
                        boolean goOffline = mObcHttpConnectivityAlreadyFailed;
                        mObcHttpConnectivityAlreadyFailed = false;
                        Intent intent = new Intent(view.getContext(), LoginValidationActivity.class);
                        intent.putExtra("LoginAppConstant.KEY_DRIVER", mDriver);
                        intent.putExtra("LoginAppConstant.KEY_OBC_HTTP_CONNECTIVITY_FAILED", goOffline);
                        view.startActivityForResult(intent, REQUEST_CODE_VALIDATION);
                    }
                });

            }
        });
    }

    private void doAmgcScan() {
        // scan form for mobile-mounted AMG-C it will also perform the initialization
        addViewAction(new IViewAction<ILoginProcessContract.View>() {
            @Override
            public void execute(ILoginProcessContract.View lv) {
                Intent intent = new Intent(lv.getContext(), VehicleActivity.class);
                // The vehicle screen is told it runs inside the login process. Mobile API details
                // are added only for a mobile API login on a hotspot device.
                intent.putExtra("IVehicleContract.KEY_AMGC_LINKING_LOGIN_PROCESS", true);

                if (mIsMobileApiLogin && DeviceUtils.deviceRequiresWifiHotspot()) {
                    intent.putExtra("IVehicleContract.VEHICLE_NAME_API_COMMAND", mVehicleNameForMobileApiLogin);
                    intent.putExtra("ILoginProcessContract.KEY_IS_MOBILE_API_LOGIN", mIsMobileApiLogin);
                }
                lv.startActivityForResult(intent, REQUEST_CODE_NOT_CELLULAR_CAPABLE_ASSOCIATE_VEHICLE);
            }
        });
    }

    /**
     * Finishes the screen with the login-failed code. During a mobile API login it attaches the
     * stored connect result, which is 0 if no scan result was recorded.
     */
    private void loginFailed() {
        addViewAction(new IViewAction<ILoginProcessContract.View>() {
            @Override
            public void execute(ILoginProcessContract.View view) {

                Intent data = new Intent();

                // In a login via the mobile API the reason for failure
                // is stored in the data value for this intent.
                if (mLoginApplication.isMobileApiLoggingIn()) {
                    data.putExtra("IScanVehicleContract.KEY_CONNECT_RESULT", mLoginResultMobileApi);
                }
                view.finishDisplayWithData(ILoginProcessContract.RESULT_CODE_LOGIN_FAILED, data);
            }
        });
    }



    /**
     * Big reset lists are not used during login, so this callback does nothing.
     */
    @Override
    public void onBigResetsEvent(HOSCalc c, ArrayList<DTDateTime> bigResets) {}

    /**
     * Called by HOSCalc during calculateHosRuleResults. Automatic selection writes a remark entry
     * of type 4 at the reset time. Otherwise only the first reset seen is kept as the manual big
     * reset time. Either way HOS then looks for a new active start of day.
     */
    @Override
    public void onNewBigResetEvent(HOSCalc c, DTDateTime reset) {
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        DriverSession session = mLoginApplication.getDriverSession(mIsPrimaryDriver);

        if(driverLog != null) {
            if (mHosModule.getAutoBigResetSelection()) {

                mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, reset, 4, "");
            } else {
                if (session.getManualBigResetTime() == null) {
                    session.setManualBigResetTime(reset);
                }
            }

            HOSApplication.getInstance().detectNewActiveStartOfDay(session);
        }
    }

    @Override
    public void onCanadianDeferralViolation(HOSCalc c, DTDateTime t, int violationType) {

    }

    /**
     * Called by the view when the user cancels while connecting. A co-driver simply finishes as
     * cancelled. A primary driver finishes with the cancel-connection code plus the mobile API
     * result when applicable. The cancel option is hidden in both cases.
     */
    public void cancelConnectionToDevice(){
        if(!mIsPrimaryDriver) {
            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                @Override
                public void execute(ILoginProcessContract.View view) {
                    view.finishDisplay(Activity.RESULT_CANCELED);
                }
            });
        } else {
            addViewAction(new IViewAction<ILoginProcessContract.View>() {
                @Override
                public void execute(ILoginProcessContract.View lv) {
                    Intent data = new Intent();
                    if (mLoginApplication.isMobileApiLoggingIn()) {
                        data.putExtra("IScanVehicleContract.KEY_CONNECT_RESULT", mLoginResultMobileApi);
                    }

                    lv.finishDisplayWithData(ILoginProcessContract.RESULT_CODE_CANCEL_AMG_CONNECTION, data);
                }
            });
        }
        getCanCancelConnection().postValue(false);
    }

    /**
     * Marks the session's shift reset once. Later reset events leave it as it is, and a missing
     * driver log leaves it unset.
     */
    @Override
    public void onShiftResetEvent(HOSCalc c, DTDateTime e) {
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        DriverSession session = mLoginApplication.getDriverSession(mIsPrimaryDriver);

        if(driverLog != null && !session.isShiftReset()) {
            session.setShiftReset(true);
        }
    }

    /**
     * Converts the authentication failure reason to a human readable message.
     * @param  exception The authentication failure reason.
     * @return Readable message of the authentication failure reason,
     */
    private String convertReadableMsgException(ObcAuthenticationException exception) {
        // These texts are used only in the debug log from logAmgcConnectionFailed. Any reason not
        // listed maps to the generic text.
        String str;
        switch (exception.getAuthenticationFailureReason()) {
            case BLUETOOTH_AUTHENTICATION_CONNECTION_FAILED:
                str = "The device linking channel fails to connect.";
                break;
            case SECURE_PROTOCOL_NEGOTIATION_FAILED:
                str = "Protocol negotiation command failed.";
                break;
            case SECURE_PROTOCOL_AUTH_NEGOTIATION_FAILED:
                str = "Authentication protocol error.";
                break;
            case DRIVER_INVALID_COMPANY:
                str = "Device authentication command failed.";
                break;
            case DEVICE_AUTHENTICATION_FAILED:
                str = "Device authentication error.";
                break;
            case DRIVER_AUTHENTICATION_FAILED:
                str = "Driver authentication failed.";
                break;
            case DRIVER_INVALID_DRIVER_ID:
                str = "Invalid driver ID.";
                break;
            case DRIVER_INVALID_CREDENTIALS:
                str = "Invalid driver credentials.";
                break;
            case DRIVER_VEHICLE_NOT_AUTHORIZED:
                str = "Driver not authorized for this vehicle.";
                break;
            case DRIVER_INACTIVE_DRIVER:
                str = "Driver inactive.";
                break;
            case RECONNECT_FAILED:
                str = "Reconnect command failed.";
                break;
            case SET_CONTINUOUS_MODE_FAILED:
                str = "Failed to enter continuous mode.";
                break;
            case SET_CONTINUOUS_MODE_FAILED_RECONNECT:
                str = "Failed to enter continuous mode during a reconnect.";
                break;
            case BLUETOOTH_DATA_CONNECTION_FAILED:
                str = "Bluetooth data connection failed.";
                break;
            default:
                str = "Authorization fails.";
                break;
        }
        return str;
    }
}
