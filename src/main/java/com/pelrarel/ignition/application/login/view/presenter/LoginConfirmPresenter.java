/*
 * Drives the login confirmation screen. After a login check, it picks which screen the view shows.
 * For a primary driver, it settles device registration before returning to login. The constructor
 * posts the first initScreen run to a background handler thread, and every view call is queued
 * through mViewManager.withViewQueued so it runs once a view is available. Dialog answers come
 * back through result(), keyed by the REQUEST_ codes this class hands out; each answer either ends
 * the display with a result code or opens the next dialog, while a phone number update runs
 * HostPhoneNumber on the worker thread behind a wait screen.
 */
package com.pelrarel.ignition.application.login.view.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.container.Logger;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.WaitEvent;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.LoginValidationResult;
import com.pelrarel.ignition.application.login.view.ILoginConfirmContract;
import com.pelrarel.ignition.application.setting.HostPhoneNumber;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

/**
 * Holds the driver, validation message, registration bundle and login outcome given at
 * construction; all are final except the PIN entered during a phone number update.
 */
public class LoginConfirmPresenter extends BasePresenter<ILoginConfirmContract.View>
        implements ILoginConfirmContract.Presenter {

    private static final String LOG_TAG = LoginConfirmPresenter.class.getSimpleName();

    /**
     * Only the application context is kept; it serves string lookups from both the worker thread
     * and queued view calls.
     */
    private final Context mApplicationContext;

    /**
     * Request codes passed out with dialogs and returned to result(); they must stay distinct so
     * result() can tell which dialog answered.
     */
    private static final int REQUEST_CONTACT_SUPPORT_PHONE = 1;
    private static final int REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER = 2;
    private static final int REQUEST_CONFIRM_UPDATE_PHONE_NUMBER_SUCCESS = 3;
    private static final int REQUEST_CONFIRM_UPDATE_PHONE_NUMBER_FAIL = 4;
    private static final int REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_INVALID_PIN = 5;
    private static final int REQUEST_CONFIRM_PHONE_NUMBER_MISMATCH = 6;
    private static final int REQUEST_RESET_PASSWORD = 7;

    /**
     * Created once per class load, so every instance in the process shares this id; it names the
     * wait screen so processUpdatePhone can close it through AppViewHandler.
     */
    private static final UUID WAITING_SCREEN_VIEW_ID = UUID.randomUUID();
    /**
     * Upper bound in milliseconds that processUpdatePhone waits for the wait screen to be shown
     * before closing it anyway.
     */
    private static final long DISPLAY_WAIT_TIMEOUT = 2000L;

    /**
     * Handshake between the queued view call that shows the wait screen and the worker run that
     * closes it; fired right after the screen is shown.
     */
    private final WaitEvent mDisplayWait = new WaitEvent();

    /**
     * Shared login application instance, used here to update the driver from the login response.
     */
    private final LoginApplication mLoginApplication = LoginApplication.getInstance();
    /**
     * Single worker thread for the initial screen choice and the phone update call; started in the
     * constructor and stopped in onDestroyed.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("LoginConfirmPresenter");

    /**
     * May be null; then the constructor cancels the display and most flows below do nothing.
     */
    private final Driver mDriver;
    private final String mMessage;
    private final Bundle mRegisteredInfo;
    private final LoginValidationResult mLoginValidationResult;
    /**
     * PIN last entered in the PIN input dialog, kept so a retry after a failed update reuses it;
     * empty until one is entered.
     */
    private String mSetupPin;
    /**
     * True until the first view attach; the constructor has already posted initScreen for it.
     */
    private boolean mFirstAttach = true;

    public LoginConfirmPresenter(Context context, Driver userLoginDriver, String message, Bundle registeredInfo,
                                 LoginValidationResult loginValidationResult) {
        // Started first so the post below has a running thread to land on.
        mBackgroundHandler.start();

        mApplicationContext = context.getApplicationContext();

        this.mDriver = userLoginDriver;
        this.mMessage = message;
        this.mRegisteredInfo = registeredInfo;
        this.mLoginValidationResult = loginValidationResult;
        mSetupPin = "";
        // With both inputs present, the driver is updated from the login response and then
        // initScreen picks the screen on the worker thread; without them the display ends with
        // RESULT_CANCELED once a view is available.
        if (userLoginDriver != null && loginValidationResult != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginResponse loginResponse = mLoginValidationResult.getLoginResponse();
                    mLoginApplication.updateDriver(mDriver, loginResponse);
                    initScreen(mLoginValidationResult);
                }
            });
        } else {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.finishDisplay(Activity.RESULT_CANCELED);
                }
            });
        }
    }

    @Override
    public void onDestroyed() {
        // Stops the worker thread started in the constructor.
        mBackgroundHandler.stop();
    }

    @Override
    public void onViewAttached(IBaseView view) {
        super.onViewAttached(view);
        // A presenter built without a driver or result posted nothing, so its attaches need no
        // screen setup.
        if (mDriver == null || mLoginValidationResult == null) {
            return;
        }
        // The first attach is served by the run the constructor posted.
        if (mFirstAttach) {
            mFirstAttach = false;
            return;
        }
        // Runs initScreen again on every later attach, for example after recreation, so it can run
        // more than once. Each run queues its view calls again.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                initScreen(mLoginValidationResult);
            }
        });
    }

    @Override
    public void result(int requestCode, int resultCode, Intent data) {
        // Request codes with no case here get no action.
        switch (requestCode) {
            case REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER:
                // A positive answer carries the PIN in the intent extra, with null text turned
                // into an empty string before the update. Any other answer returns to the mismatch
                // screen with the registered phone number, or an empty one when there is no
                // bundle.
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    mSetupPin = StringUtils.notNullStr(
                            data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput"));
                    updateHostPhoneNumber(mSetupPin);
                } else {
                    final String hostPhoneNumber = mRegisteredInfo == null ?
                            "" : mRegisteredInfo.getString("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_PHONE_NUMBER");
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.showPhoneNumberMismatchConfirmScreen(hostPhoneNumber, REQUEST_CONFIRM_PHONE_NUMBER_MISMATCH);
                        }
                    });
                }
                break;
            // The result code is not checked here, so any dismissal of the success confirm saves
            // the registration data and returns to login.
            case REQUEST_CONFIRM_UPDATE_PHONE_NUMBER_SUCCESS:
                saveRegistrationInfo();
                backToLogin();
                break;
            case REQUEST_CONFIRM_UPDATE_PHONE_NUMBER_FAIL:
                // Positive means retry with the PIN kept in mSetupPin; any other answer reopens
                // PIN input for a new entry.
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    updateHostPhoneNumber(mSetupPin);
                } else {
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            String title = mApplicationContext.getString(R.string.startup_phone_number_update_title);
                            String enterPin = mApplicationContext.getString(R.string.startup_phone_number_update_enter_pin);
                            String reenterPin = mApplicationContext.getString(R.string.startup_phone_number_update_reenter_pin);
                            mView.showSetupPinInput(title, enterPin, reenterPin, REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER);
                        }
                    });
                }
                break;
            // After the invalid PIN notice, PIN input reopens whatever the answer.
            case REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_INVALID_PIN:
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        String title = mApplicationContext.getString(R.string.startup_phone_number_update_title);
                        String enterPin = mApplicationContext.getString(R.string.startup_phone_number_update_enter_pin);
                        String reenterPin = mApplicationContext.getString(R.string.startup_phone_number_update_reenter_pin);
                        mView.showSetupPinInput(title, enterPin, reenterPin, REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER);
                    }
                });
                break;
            // Each listed code maps to one action: finish with 5, adopt the registered number
            // locally, return to login, cancel, or open PIN input to update the host number;
            // unlisted codes do nothing.
            case REQUEST_CONFIRM_PHONE_NUMBER_MISMATCH: {
                // Result codes of the phone number mismatch screen
                switch (resultCode) {
                    case 5:
                        mViewManager.withViewQueued(new Runnable() {
                            @Override
                            public void run() {
                                mView.finishDisplay(5);
                            }
                        });
                        break;
                    case 4098:
                        // Copies the registered number into the device session, then returns to
                        // login.
                        updateLocalPhoneNumber();
                        break;
                    case 4099:
                        backToLogin();
                        break;
                    case 4100:
                        mViewManager.withViewQueued(new Runnable() {
                            @Override
                            public void run() {
                                mView.finishDisplay(Activity.RESULT_CANCELED);
                            }
                        });
                        break;
                    case 4097:
                        mViewManager.withViewQueued(new Runnable() {
                            @Override
                            public void run() {
                                String title = mApplicationContext.getString(R.string.startup_phone_number_update_title);
                                String enterPin = mApplicationContext.getString(R.string.startup_phone_number_update_enter_pin);
                                String reenterPin = mApplicationContext.getString(R.string.startup_phone_number_update_reenter_pin);
                                mView.showSetupPinInput(title, enterPin, reenterPin, REQUEST_INPUT_PIN_UPDATE_PHONE_NUMBER);
                            }
                        });
                        break;
                }
                break;
            }
            // Answer to the used-by-others confirm; any answer ends the display with code 5.
            case REQUEST_CONTACT_SUPPORT_PHONE:
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.finishDisplay(5);
                    }
                });
                break;
        }
    }

    @Override
    public void confirmLogin() {
        // Demo builds ask for a demo tag instead; the tag is then handled by processDemoTagInput.
        if (IgnitionGlobals.isDemo()) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showDemoTagAlertScreen();
                }
            });
        } else if (mDriver != null) {
            // The name comes from the stored login response, so mLoginValidationResult must be
            // non-null whenever mDriver is.
            mDriver.setName(mLoginValidationResult.getLoginResponse().getName());
            // Only a primary driver goes through the device registration checks; other drivers
            // return to login directly.
            if (mDriver.isPrimaryDriver()) {
                Logger.get().d(LOG_TAG, "confirmLogin() !IgnitionGlobals.isDemo() mDriver != null mDriver.isPrimaryDriver()");
                processLoginValidation(mMessage, mRegisteredInfo);
            } else {
                Logger.get().d(LOG_TAG, "confirmLogin() !IgnitionGlobals.isDemo() mDriver != null !mDriver.isPrimaryDriver()");
                backToLogin();
            }
        }
    }

    @Override
    public void retryLogin() {
        // Retry and cancel end the display with codes 6 and 7; initScreen also uses 7 for an
        // unrecognized login result.
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.finishDisplay(6);
            }
        });
    }

    @Override
    public void cancelLogin() {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.finishDisplay(7);
            }
        });
    }

    @Override
    public void resetPassword() {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showResetPasswordScreen(REQUEST_RESET_PASSWORD);
            }
        });
    }

    @Override
    public void processDemoTagInput(String input) {
        // Non-numeric input, including null, falls back to tag 0; for example "12" gives 12 and
        // "ab" gives 0.
        int tag;
        try {
            tag = Integer.parseInt(input);
        } catch (NumberFormatException e) {
            tag = 0;
        }
        LoginApplication.getInstance().setDemoUserTag(tag);

        // Unlike confirmLogin, the demo path skips processLoginValidation and returns straight to
        // login.
        if (mDriver != null && mLoginValidationResult != null) {
            mDriver.setName(mLoginValidationResult.getLoginResponse().getName());
            backToLogin();
        }
    }

    private void saveRegistrationInfo() {
        // Copies seven registration values from the bundle into the DeviceSession singleton; keys
        // missing from the bundle give null values. With no bundle nothing is saved.
        if (mRegisteredInfo != null) {
            // Device Session
            final DeviceSession deviceSession = DeviceSession.getInstance();
            deviceSession.setCompanyId(
                    mRegisteredInfo.getString("ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_ID"));
            deviceSession.setCompanyName(
                    mRegisteredInfo.getString("ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_NAME"));
            deviceSession.setOrganizationId(
                    mRegisteredInfo.getString("ILoginValidationContract.KEY_REGISTERED_INFO_ORGANIZATION_ID"));
            deviceSession.setOrganizationName(
                    mRegisteredInfo.getString("ILoginValidationContract.KEY_REGISTERED_INFO_ORGANIZATION_NAME"));
            deviceSession.setTenantId(
                    mRegisteredInfo.getString("ILoginValidationContract.KEY_REGISTERED_INFO_TENANT_ID"));
            deviceSession.setFederatedUrl(
                    mRegisteredInfo.getString("ILoginValidationContract.KEY_REGISTERED_INFO_FEDERATED_URL"));
            deviceSession.setClientSecret(
                    mRegisteredInfo.getString("ILoginValidationContract.KEY_REGISTERED_INFO_CLIENT_SECRET"));
        }
    }

    private void updateLocalPhoneNumber() {
        // Without a bundle the device id is left unchanged, but the display still returns to
        // login.
        if (mRegisteredInfo != null) {
            final String hostPhoneNumber = mRegisteredInfo.getString(
                    "ILoginValidationContract.KEY_REGISTERED_INFO_HOST_PHONE_NUMBER");
            // The registered host number becomes this device's id in the session.
            DeviceSession.getInstance().setDeviceId(hostPhoneNumber);
        }
        backToLogin();
    }

    private void backToLogin() {
        Logger.get().d(LOG_TAG, "backToLogin()");
        // The driver travels back in the result intent together with result code 2.
        final Intent dataIntent = new Intent();
        dataIntent.putExtra("LoginAppConstant.KEY_DRIVER", mDriver);
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.finishDisplay(2, dataIntent);
            }
        });
    }

    private void initScreen(final LoginValidationResult loginValidationResult) {
        // Runs on the worker thread, from the constructor or a later attach, and only queues view
        // calls. Without a network, offline mode shows the offline screen when a cached session
        // exists for this driver and a network failure screen otherwise; without offline mode the
        // paper log screen is shown.
        if (!loginValidationResult.isNetAvailable()) {
            if (loginValidationResult.isOffline()) {
                // Looked up here, before queuing, so the queued view call only reads the result.
                final boolean validDriver
                        = SessionCacheManager.getInstance().doesDriverSessionExist(mDriver.getId());
                mDriver.setName(
                        StringUtils.notNullStr(loginValidationResult.getLoginResponse().getName()));
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        if (validDriver) {
                            mView.initOfflineScreen();
                        } else {
                            mView.initFailValidateScreen(
                                    mApplicationContext.getString(R.string.network_unavailable_message));
                        }
                    }
                });
            } else {
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.initPaperLogScreen();
                    }
                });
            }
        } else {
            // With a network, the login result alone picks the screen.
            final LoginResponse response = loginValidationResult.getLoginResponse();
            switch (response.loginResult()) {
                // Success goes straight on to confirmLogin, which runs as queued view work rather
                // than on the worker thread.
                case SUCCESS:
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            confirmLogin();
                        }
                    });
                    break;
                // Not-found and inactive drivers get the same invalid PIN notice.
                case DRIVER_NOT_FOUND:
                case DRIVER_INACTIVE:
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.initFailValidateScreen(
                                    mApplicationContext.getString(R.string.login_confirm_notice_pin_invalid));
                        }
                    });
                    break;
                case PASSWORD_INVALID:
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.initInvalidPasswordScreen(
                                    mApplicationContext.getString(R.string.login_confirm_notice_pin_invalid));
                        }
                    });
                    break;
                case DRIVERS_NOT_GROUPED:
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.initFailValidateScreen(
                                    mApplicationContext.getString(R.string.login_confirm_notice_drivers_not_grouped));
                        }
                    });
                    break;
                // Builds the unlock time text from seconds, replacing a non-positive value with 5.
                // For example, 125 gives "2 mins 5 seconds ", 60 gives "1 mins " and 45 gives "45
                // seconds ". This text and the attempt count fill the locked message.
                case DRIVER_LOCKED: {
                    final int psw = response.getLeastInvalidPswTimesToLockDriver();
                    int sum = response.getSecondsToUnlockDriver();
                    if (sum <= 0) {
                        sum = 5;   // fall back to a default unlock time
                    }
                    StringBuilder builder = new StringBuilder();
                    int temp = sum / 60;
                    if (temp != 0) {
                        builder.append(temp).append(" mins ");
                    }
                    temp = sum % 60;
                    if (temp != 0) {
                        builder.append(temp).append(" seconds ");
                    }
                    final String messageBody = mApplicationContext.getString(
                            R.string.login_confirm_notice_driver_locked,
                            String.valueOf(psw), builder.toString());
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.initDriverLockedScreen(messageBody);
                        }
                    });
                    break;
                }
                // The error text is chosen from the response status code.
                case OTHER_ERROR:
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.initNetUnavailableScreen(
                                    HttpIgnitionErrors.getErrorMessageByResponseCode(response.getResponseStatus()));
                        }
                    });
                    break;
                // Any other login result ends the display with 7, the same code cancelLogin uses.
                default:
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.finishDisplay(7);
                        }
                    });
                    break;
            }
        }
    }

    private void updateHostPhoneNumber(final String setUpPin) {
        // Cleared before the wait screen is queued, so a fire left over from an earlier update
        // cannot let processUpdatePhone close the new screen before it is shown.
        mDisplayWait.clearEvent();
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showWaitScreen(
                        mApplicationContext.getString(R.string.startup_phone_number_update_prompt_msg),
                        WAITING_SCREEN_VIEW_ID);
                mDisplayWait.fireEvent();
            }
        });

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The company id comes from the registration bundle, or is empty without one.
                // HostPhoneNumber.update receives it with the Bluetooth address converted to a
                // long (0 as fallback), the current device id and the PIN.
                final String companyId = mRegisteredInfo == null ?
                        "" : mRegisteredInfo.getString("ILoginValidationContract.KEY_REGISTERED_INFO_COMPANY_ID");
                final String hostPhoneNumber = DeviceSession.getInstance().getDeviceId();
                final HostPhoneNumber manager = new HostPhoneNumber();
                manager.update(companyId,
                        StringUtils.toLong(DeviceUtils.getBluetoothAddress(), 0L),
                        hostPhoneNumber, setUpPin);
                // Runs on the worker thread, so the wait inside processUpdatePhone blocks only
                // that thread.
                processUpdatePhone(manager.getMessage());
            }
        });
    }

    private void processLoginValidation(String message, final Bundle webMethodsCallBackValue) {
        // A null message or the plain registered message means registration is in order, so the
        // data is saved and the display returns to login. Used-by-others shows the support number,
        // not-same opens the mismatch screen, a registration error returns to login without
        // saving, and any other message does nothing.
        if (message == null || "ILoginValidationContract.COM_CHECK_DEVICE_REGISTERED".equals(message)) {
            Logger.get().d(LOG_TAG, "processLoginValidation() message == null || COM_CHECK_DEVICE_REGISTERED.equals(message)");
            saveRegistrationInfo();
            backToLogin();
        } else if ("ILoginValidationContract.COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_USED_BY_OTHERS".equals(message)) {
            Logger.get().w(LOG_TAG,
                    "processLoginValidation() COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_USED_BY_OTHERS.equals(message)");
            // The support phone number resource is inserted into the content text.
            final String title = mApplicationContext.getString(R.string.xata_ignition);
            final String content = mApplicationContext.getString(
                    R.string.startup_confirm_content_phone_number_used_by_others,
                    mApplicationContext.getString(R.string.startup_support_phone_number));
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    // call showConfirmScreen to contact support
                    mView.showConfirmScreen(title, content, true, null, null,
                            REQUEST_CONTACT_SUPPORT_PHONE);
                }
            });
        } else if ("ILoginValidationContract.COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_NOT_SAME".equals(message)) {
            Logger.get().w(LOG_TAG,
                    "processLoginValidation() COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_NOT_SAME.equals(message)");
            final String hostPhoneNumber = webMethodsCallBackValue == null
                    ? "" : webMethodsCallBackValue.getString("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_PHONE_NUMBER");
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showPhoneNumberMismatchConfirmScreen(
                            hostPhoneNumber, REQUEST_CONFIRM_PHONE_NUMBER_MISMATCH);
                }
            });
        } else if ("ILoginValidationContract.COM_CHECK_DEVICE_REG_ERROR".equals(message)) {
            backToLogin();
        }
    }

    private void processUpdatePhone(String message) {
        // Waits until the wait screen has been shown, or at most 2000 ms, before closing it by id,
        // so the close is not issued ahead of the show.
        mDisplayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT);
        AppViewHandler.getInstance().finishView(WAITING_SCREEN_VIEW_ID);
        // Each outcome opens a confirm whose request code routes the answer back to result().
        // Success leads to saving and returning to login, fail offers retry or cancel, and an
        // invalid PIN reopens PIN input. An unknown message only closes the wait screen.
        if ("HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_SUCCESS".equals(message)) {
            final String title = mApplicationContext.getString(R.string.xata_ignition);
            final String content = mApplicationContext.getString(R.string.startup_phone_number_update_success_only);
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showConfirmScreen(title, content, true,
                            mApplicationContext.getString(R.string.btn_ok), null,
                            REQUEST_CONFIRM_UPDATE_PHONE_NUMBER_SUCCESS);
                }
            });
        } else if ("HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_FAIL".equals(message)) {
            final String title = mApplicationContext.getString(R.string.xata_ignition);
            final String content = mApplicationContext.getString(R.string.startup_phone_number_update_fail);
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showConfirmScreen(title, content, false,
                            mApplicationContext.getString(R.string.btn_retry),
                            mApplicationContext.getString(R.string.btn_cancel),
                            REQUEST_CONFIRM_UPDATE_PHONE_NUMBER_FAIL);
                }
            });
        } else if ("HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_INVALID_PIN".equals(message)) {
            final String title = mApplicationContext.getString(R.string.xata_ignition);
            final String content = mApplicationContext.getString(R.string.startup_phone_number_update_invalid_pin);
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showConfirmScreen(title, content, true, null, null,
                            REQUEST_CONFIRM_PHONE_NUMBER_UPDATE_INVALID_PIN);
                }
            });
        }
    }
}
