/*
 * Drives the ignition sequence. start() asks the view to open the initialization screen. Each
 * activity result then comes back through result(), which dispatches on the request code. After
 * initialization, processInitialization reads IgnitionApp's current requirement and chooses the
 * next step: start login, show a phone-number confirmation, open device setup, exit, show a
 * Bluetooth prompt, or launch the setup wizard to resend the registration check. Screen changes
 * are queued as view actions. Session writes, synchronization and exits run on the view model's
 * own background thread.
 */
package com.pelrarel.ignition.view.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.view.IIgnitionContract;
import com.pelrarel.xrsmainlibs.R;

public class IgnitionViewModel extends BaseViewModel<IIgnitionContract.View> {

    private static final String LOG_TAG = IgnitionViewModel.class.getSimpleName();
    /**
     * Runs the session, synchronization and exit work from result() off the main thread. It lives
     * as long as the view model.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("IgnitionViewModel");

    /**
     * These request codes must stay distinct, because result() dispatches purely on the request
     * code it receives from the activity.
     */
    public static final int REQUEST_INITIALIZE = 7;
    public static final int REQUEST_FINISHED_IGNITION = 8;// Finished ignition and go login.
    private static final int REQUEST_RESEND_REGISTRATION_CHECK = 9;//Not finished ignition and go to SetupWizardActivity.

    private static final int REQUEST_CONFIRM_CACHED_AND_DEVICE_PHONE_NUMBER_NOT_MATCH = 1;
    private static final int REQUEST_PROMPT_SCREEN = 2;
    private static final int REQUEST_CONTACT_SUPPORT_PHONE = 3;
    private static final int REQUEST_NET_ERROR_SCREEN = 4;

    public IgnitionViewModel(Application application) {
        super(application);

        mBackgroundHandler.start();
    }

    @Override
    public void onCleared() {
        mBackgroundHandler.stop();
        super.onCleared();
    }

    /**
     * Queued as a view action so that the initialization screen opens when the view is attached.
     * The activity calls this only on its first creation.
     */
    public void start() {
        addViewAction(new IViewAction<IIgnitionContract.View>() {
            @Override
            public void execute(IIgnitionContract.View view) {
                view.showInitializeScreen();
            }
        });
    }

    // Handles the results of activities started for result.
    public void result(int requestCode, int resultCode) {
        // The result code matters only for the phone-number confirmation and network-error cases.
        // The other cases ignore it.
        final IgnitionApp ignitionAppInstance = IgnitionApp.getInstance();

        switch (requestCode) {
            case REQUEST_INITIALIZE:
                Logger.get().d(LOG_TAG, "result() case REQUEST_INITIALIZE");
                // The requirement is evaluated whatever result code the initialization screen
                // returned.
                processInitialization();
                break;

            case REQUEST_FINISHED_IGNITION: // Finished ignition and go to login
                Logger.get().d(LOG_TAG, "result() case REQUEST_FINISHED_IGNITION");
                break;

            case REQUEST_RESEND_REGISTRATION_CHECK:
                Logger.get().d(LOG_TAG, "result(): case REQUEST_RESEND_REGISTRATION_CHECK");//Not finished ignition and go to SetupWizardActivity.
                // The requirement is reset to NONE before processInitialization runs, so the NONE
                // branch is the one that starts login once the setup wizard returns.
                ignitionAppInstance.setInitializationRequirement(IgnitionApp.InitializationRequirement.NONE);
                processInitialization();
                break;

            case REQUEST_CONFIRM_CACHED_AND_DEVICE_PHONE_NUMBER_NOT_MATCH:
                Logger.get().d(LOG_TAG, "result() case REQUEST_CONFIRM_CACHED_AND_DEVICE_PHONE_NUMBER_NOT_MATCH");
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // RESULT_OK means the user chose the device's phone number, which then
                        // replaces the cached device ID. Any other result keeps the cached ID.
                        // Synchronization starts in both cases.
                        if (resultCode == Activity.RESULT_OK) {
                            // Write to device session as new phone number.
                            String deviceId = DeviceUtils.getPhoneNumber();
                            DeviceSession.getInstance().setDeviceId(deviceId);
                        }

                        // After the user decides what phone # to use, ready to use it.
                        ignitionAppInstance.initiateGlobalSettingSynchronization();
                    }
                });
                break;

            // Both request codes exit the application regardless of which button produced the
            // result.
            case REQUEST_PROMPT_SCREEN:
            case REQUEST_CONTACT_SUPPORT_PHONE:
                Logger.get().d(LOG_TAG, "result() case REQUEST_CONTACT_SUPPORT_PHONE || REQUEST_PROMPT_SCREEN");
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        exitApplication();
                    }
                });
                break;

            case REQUEST_NET_ERROR_SCREEN:
                Logger.get().d(LOG_TAG, "result() case REQUEST_NET_ERROR_SCREEN");
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only OK and CANCELED act. Any other result code neither synchronizes nor
                        // exits, which leaves the user on the current screen.
                        if (resultCode == Activity.RESULT_OK) {
                            ignitionAppInstance.initiateGlobalSettingSynchronization();
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            // User cancelled, so clear the session and exit.
                            DeviceSession.getInstance().clear();
                            exitApplication();
                        }
                    }
                });
                break;
        }

    }

    /**
     * A null requirement, or an enum value without a case here, queues nothing, so the ignition
     * screen stays as it is.
     */
    private void processInitialization() {
        Logger.get().d(LOG_TAG, "processInitialization()");
        final IgnitionApp ignitionAppInstance = IgnitionApp.getInstance();
        final IgnitionApp.InitializationRequirement requirement = ignitionAppInstance.getInitializationRequirement();

        if (requirement != null) {
            Logger.get().d(LOG_TAG, "processInitialization() initializationRequirement: " + requirement);
            switch (requirement) {
                case NONE:

                    // The condition is only logged. It does not change the outcome, which is
                    // always to start login.
                    if (ignitionAppInstance.getInitializationCondition() != null) {
                        Logger.get().d(LOG_TAG, "processInitialization() InitializationRequirement: case NONE. InitializationCondition: " + ignitionAppInstance.getInitializationCondition());
                    }

                    addViewAction(new IViewAction<IIgnitionContract.View>() {
                        @Override
                        public void execute(IIgnitionContract.View view) {
                            view.onStartLogin();
                        }
                    });
                    break;

                case PHONE_NUMBER_VERIFICATION_REQUIREMENT:
                    // A null cached ID becomes empty, and an empty ID is shown as the placeholder
                    // text. For example, with no cached ID and device number N, the notice shows
                    // the placeholder next to N.
                    String deviceId = StringUtils.notNullStr(DeviceSession.getInstance().getDeviceId());
                    String phoneId = DeviceUtils.getPhoneNumber();
                    final String deviceIdFinal = StringUtils.isEmpty(deviceId) ? mApplicationContext.getString(R.string.startup_confirm_phone_number_empty) : deviceId;
                    final String notice = mApplicationContext.getString(R.string.startup_confirm_cached_and_device_not_match, deviceIdFinal, phoneId);
                    addViewAction(new IViewAction<IIgnitionContract.View>() {
                        @Override
                        public void execute(IIgnitionContract.View view) {
                            // The answer returns as
                            // REQUEST_CONFIRM_CACHED_AND_DEVICE_PHONE_NUMBER_NOT_MATCH, and
                            // result() uses it to decide which number to store.
                            view.startConfirmActivityCannotGoBack(false, mApplicationContext.getString(R.string.startup_confirm_cached_and_device_not_match_title), Integer.valueOf(0),
                                    false, notice, mApplicationContext.getString(R.string.btn_yes), mApplicationContext.getString(R.string.btn_no),
                                    REQUEST_CONFIRM_CACHED_AND_DEVICE_PHONE_NUMBER_NOT_MATCH);
                        }
                    });
                    break;

                case CACHED_INFO_REQUIREMENT:
                    addViewAction(new IViewAction<IIgnitionContract.View>() {
                        @Override
                        public void execute(IIgnitionContract.View view) {
                            // Opens device setup first, then closes this display.
                            // startDeviceSetupScreen itself also finishes the ignition request.
                            view.startDeviceSetupScreen();
                            view.finishDisplay();
                        }
                    });
                    break;

                case APP_PERMISSIONS_REQUIREMENT:
                    addViewAction(new IViewAction<IIgnitionContract.View>() {
                        @Override
                        public void execute(IIgnitionContract.View view) {
                            // Queued as a view action like the other branches, although it makes
                            // no call on the view.
                            exitApplication();
                        }
                    });
                    break;

                case BLUETOOTH_CAPABLE_REQUIREMENT:
                    addViewAction(new IViewAction<IIgnitionContract.View>() {
                        @Override
                        public void execute(IIgnitionContract.View view) {
                            // Whichever button is pressed, the result returns as
                            // REQUEST_PROMPT_SCREEN, and result() exits the application.
                            view.startConfirmActivityCannotGoBack(false, mApplicationContext.getString(R.string.xata_ignition), null,
                                    true, mApplicationContext.getString(R.string.settings_setup_device_can_not_get_bt_address),
                                    mApplicationContext.getString(R.string.btn_no), mApplicationContext.getString(R.string.btn_ok), REQUEST_PROMPT_SCREEN);
                        }
                    });
                    break;

                case SSO_INFO_MISSING:
                    addViewAction(new IViewAction<IIgnitionContract.View>() {
                        @Override
                        public void execute(IIgnitionContract.View view) {
                            Intent intent = new Intent(view.getContext(), SetupWizardActivity.class);
                            // The wizard's result returns as REQUEST_RESEND_REGISTRATION_CHECK,
                            // which clears the requirement and runs this method again.
                            intent.putExtra("SetupWizardActivity.INTENT_EXTRA_ONLY_SEND_CHECK_REGISTRATION_REQUEST", true);
                            view.startActivityForResult(intent, REQUEST_RESEND_REGISTRATION_CHECK);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Every exit path goes through here and is delegated to ApplicationManager.
     */
    private void exitApplication() {
        ApplicationManager.getInstance().exitApplication();
    }
}
