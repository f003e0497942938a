/*
 * Drives a driver's logout as a chain of steps for its view. start picks a force-logout, confirm
 * or relay-update screen, or goes straight to doLogout, and each screen reports back through
 * result with the request code it was given. Most follow-up steps are posted to a private
 * background handler. The usual order is doLogout, an optional stop-vehicle check, an optional
 * logout form, FinishLogoutHelper, an optional ELD exemption prompt, then checkForNewVersion,
 * which closes the view with a result code. Separately, mobile GPS fixes feed a speed-based motion
 * state that is pushed to the current view.
 */
package com.pelrarel.ignition.application.login.view.presenter;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.util.FinishLogoutHelper;
import com.pelrarel.ignition.application.login.view.ILogoutProcessContract;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.xrsmainlibs.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The view is never called directly: every screen change is queued with addViewAction, and those
 * calls come both from the caller's thread and from runnables on the background handler.
 */
public class LogoutProcessViewModel extends BaseViewModel<ILogoutProcessContract.View> implements MobileGPSRequestManager.GpsLocationReceiveListener
{
    private static final String LOG_TAG = LogoutProcessViewModel.class.getSimpleName();
    /**
     * Random per instance and used only in log lines, so log output can tell instances apart
     * between construction and onCleared.
     */
    private final UUID mViewModelId;
    /**
     * Public, unlike the other request codes. result treats it as the return from the logout form
     * step and continues with finishLogOutProcess.
     */
    public static final int REQUEST_CODE_FORM_MESSAGE_IS_SENT = 6;

    //Activities request codes
    private static final int REQUEST_CODE_LOGOUT_CONFIRM  = 1;
    private static final int REQUEST_CODE_UPDATE_RELAY    = 2;
    private static final int REQUEST_CODE_UPDATE_CONFIRM  = 3;
    /**
     * Also used as the key for the GPS receiver registration in the constructor and its removal in
     * onCleared.
     */
    private static final int REQUEST_CODE_CHECK_STOP_RELAY = 4;
    private static final int REQUEST_CODE_EXEMPT_CONFIRM  = 5;

    /**
     * Set by start and read by every later step, including background runnables and the GPS
     * callback, so start must run before result is used.
     */
    private boolean mIsPrimaryDriver;
    /**
     * Cleared in doLogout and filled from FinishLogoutHelper's result. checkForNewVersion reads it
     * to decide whether to offer an update.
     */
    private boolean mIsNewAvailableVersion;
    /**
     * Posted rather than set, because its writers include background runnables and the helper's
     * progress callback.
     */
    private final MutableLiveData<String> mWaitText = new MutableLiveData<>();

    private boolean                 mIsInMotion        = false;
    /**
     * Float.MIN_VALUE marks that no earlier speed is known. The first valid fix therefore only
     * records a speed and cannot change mIsInMotion.
     */
    private float                   mLastGpsSpeed      = Float.MIN_VALUE;
    /** Timer task to cancel out motion if no notification of location is received **/
    private Timer                   mMobileGpsLocationTimer = null;
    private final LoginApplication  mLoginApplication;
    private final Config            mConfig;
    private final SettingModule     mSettingModule;
    private final BackgroundHandler mBackgroundHandler;

    public LogoutProcessViewModel(Application application)
    {
        super(application);

        mLoginApplication = LoginApplication.getInstance();
        mConfig           = Config.getInstance();
        mSettingModule    = mConfig.getSettingModule();
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        // Started here and stopped in onCleared. Every post in this class depends on it running
        // while the view model is alive.
        mBackgroundHandler.start();

        mViewModelId  = UUID.randomUUID();
        Logger.get().v(LOG_TAG, "new " + LOG_TAG + "(UUID=" + mViewModelId + ")");

        // From here until onCleared, onLocationReceived gets mobile GPS fixes whenever this view
        // model exists, even before start is called.
        MobileGPSRequestManager.getInstance().registerReceiver(REQUEST_CODE_CHECK_STOP_RELAY, this);
    }
    public LiveData<String> getWaitText() { return mWaitText; }

    @Override
    public void onCleared()
    {
        MobileGPSRequestManager.getInstance().unRegisterReceiver(REQUEST_CODE_CHECK_STOP_RELAY);

        Logger.get().v(LOG_TAG, "onCleared(UUID=" + mViewModelId + ")");
        mBackgroundHandler.stop();
        super.onCleared();
    }

    /**
     * Stores the driver role and sets the initial wait text, then picks the first step. Force
     * logout takes precedence over showConfirm, and both show a screen that answers with
     * REQUEST_CODE_LOGOUT_CONFIRM. Without showConfirm, doLogout runs at once on the caller's
     * thread.
     */
    public void start(final boolean isPrimaryDriver, boolean showConfirm, boolean isForceLogout)
    {
        mIsPrimaryDriver = isPrimaryDriver;
        mWaitText.postValue(mApplicationContext.getString(R.string.login_logout_message));
        if(isForceLogout)
        {
            addViewAction(new IViewAction<ILogoutProcessContract.View>()
            {
                @Override
                public void execute(ILogoutProcessContract.View view)
                {
                    view.showForceLogoutScreen(mIsPrimaryDriver,
                            REQUEST_CODE_LOGOUT_CONFIRM);
                }
            });
        }
        else if(showConfirm)
        {
            // A primary driver whose logout comes from the mobile API in silent command mode gets
            // no confirmation. The relay OTA screen is shown only if the linked OBC is associated
            // and the OTA files are valid; otherwise logout starts immediately.
            if(mIsPrimaryDriver && mLoginApplication.isMobileApiLoggingOut() &&
                    mLoginApplication.isCommandSilentMode())
            {
                if(VehicleApplication.getLinkedObc().isAssociatedToDriver() &&
                        OTAApplication.getInstance().isObcToObcFilesValid())
                {
                    addViewAction(new IViewAction<ILogoutProcessContract.View>()
                    {
                        @Override
                        public void execute(ILogoutProcessContract.View view)
                        {
                            view.showVehicleRelayOtaScreen(REQUEST_CODE_UPDATE_RELAY);
                        }
                    });
                }
                else
                {
                    doLogout();
                }
            }
            else
            {
                addViewAction(new IViewAction<ILogoutProcessContract.View>()
                {
                    @Override
                    public void execute(ILogoutProcessContract.View view)
                    {
                        view.showLogoutConfirmScreen(mIsPrimaryDriver,
                                REQUEST_CODE_LOGOUT_CONFIRM);
                    }
                });
            }
        }
        else
        {
            doLogout();
        }
    }

    /**
     * Continues the flow for whichever screen reported back; unknown request codes are ignored.
     * Every case except REQUEST_CODE_UPDATE_CONFIRM hands its work to the background handler. That
     * case runs on the caller's thread, and checkForNewVersion also calls it directly from the
     * background thread.
     */
    public void result(final int requestCode, final int resultCode)
    {
        switch(requestCode)
        {
            case REQUEST_CODE_LOGOUT_CONFIRM:
            {
                mBackgroundHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Any result other than RESULT_OK counts as a refusal.
                        if(resultCode == Activity.RESULT_OK)
                        {
                            doLogout();
                        }
                        else
                        {
                            // The co-driver cancel applies only when this is not the primary
                            // driver. The session logout is then cancelled for the same driver
                            // role before the view closes as cancelled.
                            cancelCoDriverLogout();
                            mLoginApplication.cancelSessionLogout(mIsPrimaryDriver);
                            addViewAction(new IViewAction<ILogoutProcessContract.View>()
                            {
                                @Override
                                public void execute(ILogoutProcessContract.View view)
                                {
                                    view.finishDisplay(Activity.RESULT_CANCELED);
                                }
                            });
                        }
                    }
                });
            }
            break;
            case REQUEST_CODE_UPDATE_CONFIRM:
            {
                switch(resultCode)
                {
                    case Activity.RESULT_OK: // update now
                    {
                        // Records the running version code, flags that an update is needed and
                        // stores the latest OTA version name. Only then are views closed with the
                        // install result code.
                        IgnitionApp ignitionApp = (IgnitionApp)getApplication();
                        ignitionApp.updateLastAppVersionCode(IgnitionApp.getAppVersionCode());
                        ignitionApp.setNeedUpdateApp(true);
                        ignitionApp.updateNewAppVersion(OTAApplication.getInstance().getLastAppVersionName());
                        AppViewHandler.getInstance().finishViewsUntilGivenView(this);
                        addViewAction(new IViewAction<ILogoutProcessContract.View>()
                        {
                            @Override
                            public void execute(ILogoutProcessContract.View view)
                            {
                                view.finishDisplay(ILogoutProcessContract.RESULT_LOGOUT_SUCCESS_INSTALL_APK);
                            }
                        });
                    }
                        break;

                    case Activity.RESULT_CANCELED: // update later
                    {
                        AppViewHandler.getInstance().finishViewsUntilGivenView(this);
                        addViewAction(new IViewAction<ILogoutProcessContract.View>()
                        {
                            @Override
                            public void execute(ILogoutProcessContract.View view)
                            {
                                view.finishDisplay(ILogoutProcessContract.RESULT_LOGOUT_SUCCESS);
                            }
                        });
                    }
                        break;

                    // Any other result queues no finish action, so the view stays open.
                    default:
                        break;
                }
            }
            break;
            // Whatever the relay OTA screen returns, logout proceeds.
            case REQUEST_CODE_UPDATE_RELAY:
            {
                mBackgroundHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        doLogout();
                    }
                });
            }
            break;
            case REQUEST_CODE_CHECK_STOP_RELAY:
            {
                // Motion is read from VehicleApplication at the moment the result arrives, not
                // from the GPS-derived mIsInMotion kept here. If the vehicle is still moving, the
                // logout is cancelled and the view closes as cancelled; otherwise the form step
                // follows.
                if(VehicleApplication.getInstance().isInMotion())
                {
                    mBackgroundHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mLoginApplication.cancelSessionLogout(mIsPrimaryDriver);
                            addViewAction(new IViewAction<ILogoutProcessContract.View>()
                            {
                                @Override
                                public void execute(ILogoutProcessContract.View view)
                                {
                                    view.finishDisplay(Activity.RESULT_CANCELED);
                                }
                            });

                        }
                    });
                }
                else
                {
                    mBackgroundHandler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            startLogoutProcess();
                        }
                    });
                }
            }
            break;
            // Resumes at the version check, because finishLogOutProcess already ran before the
            // exemption prompt was shown.
            case REQUEST_CODE_EXEMPT_CONFIRM:
            {
                //Always continue the log out process
                mBackgroundHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkForNewVersion();
                    }
                });
            }
            break;
            // Runs the closing helper steps on the background thread after the trigger form has
            // been handled.
            case REQUEST_CODE_FORM_MESSAGE_IS_SENT:
            {
                mBackgroundHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finishLogOutProcess();
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * Tells LoginApplication to start and begin the session logout synchronously, then checks the
     * OBC state on the background thread. The stop-check screen appears only when this is not a
     * co-login, the linked OBC is associated to a driver, and the state is neither -1 nor 0. For
     * example, a state of 2 outside co-login shows the screen, while the same state during
     * co-login goes straight to startLogoutProcess.
     */
    private void doLogout()
    {
        mLoginApplication.startLogoutProcess(mIsPrimaryDriver);
        mLoginApplication.beginSessionLogout(mIsPrimaryDriver);
        // Reset so that a flag left from an earlier run cannot trigger the update prompt before
        // FinishLogoutHelper sets it again.
        mIsNewAvailableVersion = false;

        mBackgroundHandler.post(new Runnable()
        {
            @Override public void run()
            {
                int currentMotionState = SystemState.getObcState();

                if((!mLoginApplication.isCoLogin())
                    && (VehicleApplication.getLinkedObc().isAssociatedToDriver())
                    && (currentMotionState != -1)
                    && (currentMotionState != 0))
                {
                    addViewAction(new IViewAction<ILogoutProcessContract.View>()
                    {
                        @Override
                        public void execute(ILogoutProcessContract.View view)
                        {
                            view.showCheckStopObcScreen(REQUEST_CODE_CHECK_STOP_RELAY);
                        }
                    });
                }
                else
                {
                    startLogoutProcess();
                }
            }
        });
    }
    /**
     * When LoginApplication supplies a trigger form, the form screen takes over and the flow
     * resumes through REQUEST_CODE_FORM_MESSAGE_IS_SENT. When it supplies null, finishing runs
     * immediately on the current thread.
     */
    private void startLogoutProcess()
    {
        final IFormTemplate iFormTemplate = mLoginApplication.getTriggerDriverLogoutForms();
        if (iFormTemplate != null)
        {
            addViewAction(new IViewAction<ILogoutProcessContract.View>()
            {
                @Override
                public void execute(ILogoutProcessContract.View view)
                {
                    view.showFormMessageActivity(iFormTemplate);
                }
            });
        }
        else
        {
            finishLogOutProcess();
        }
    }
    /**
     * Runs FinishLogoutHelper synchronously on the calling thread and relays each of its progress
     * messages to mWaitText. Every path that reaches this method runs on the background handler.
     */
    private void finishLogOutProcess()
    {
        FinishLogoutHelper.FinishLogoutResult result = new FinishLogoutHelper(mIsPrimaryDriver, new FinishLogoutHelper.IFinishLogoutListener()
        {
            @Override
            public void onFinishLogoutProgress(String strMessage)
            {
                mWaitText.postValue(strMessage);
            }
        }).finishLogOutProcess();

        // A non-null message triggers the exemption prompt. Its answer comes back as
        // REQUEST_CODE_EXEMPT_CONFIRM and continues at checkForNewVersion; a null message skips
        // straight there.
        final String eldExemptionChangedMessage = result.getEldExemptionChangedMessage();
        mIsNewAvailableVersion = result.isNewVersionAvailable();

        // Prompt for view and resulting action will continue processing logout
        if(eldExemptionChangedMessage != null)
        {
            addViewAction(new IViewAction<ILogoutProcessContract.View>()
            {
                @Override
                public void execute(ILogoutProcessContract.View view)
                {
                    view.showMessageForEldExemption(eldExemptionChangedMessage, REQUEST_CODE_EXEMPT_CONFIRM);
                }
            });

        }
        else
        {
            checkForNewVersion();
        }
    }
    /**
     * Final step of the flow: each branch either closes the view with a result code or shows the
     * update screen. For the primary driver, co-login takes precedence over a new version. A
     * non-primary driver always ends with RESULT_CO_DRIVER_LOGOUT_SUCCESS, whatever the version
     * flag says.
     */
    private void checkForNewVersion()
    {
        if(mIsPrimaryDriver)
        {
            if(mLoginApplication.isCoLogin())
            {
                AppViewHandler.getInstance().finishViewsUntilGivenView(this);

                addViewAction(new IViewAction<ILogoutProcessContract.View>()
                {
                    @Override
                    public void execute(ILogoutProcessContract.View view)
                    {
                        view.finishDisplay(ILogoutProcessContract.RESULT_CO_DRIVER_LOGOUT_SUCCESS);
                    }
                });
            }
            else if(mIsNewAvailableVersion)
            {
                if(mSettingModule.isForceMobileUpdateEnabled())
                {
                    // With forced updates on, a true first value from checkForUpdate is handled as
                    // if the user chose "update now", replayed through result. A false first value
                    // shows the install screen with the second value as its message.
                    final Tuple<Boolean, String> updatedValues =
                            OTAApplication.getInstance().checkForUpdate();
                    if(updatedValues.getFirst())
                    {
                        result(REQUEST_CODE_UPDATE_CONFIRM, Activity.RESULT_OK);
                    }
                    else
                    {
                        addViewAction(new IViewAction<ILogoutProcessContract.View>()
                        {
                            @Override
                            public void execute(ILogoutProcessContract.View view)
                            {
                                view.showNewVersionInstallScreen(REQUEST_CODE_UPDATE_CONFIRM, updatedValues.getSecond());
                            }
                        });
                    }
                }
                else
                {
                    // Without forced updates, the install screen uses the fixed resource text, and
                    // its answer arrives as REQUEST_CODE_UPDATE_CONFIRM.
                    addViewAction(new IViewAction<ILogoutProcessContract.View>()
                    {
                        @Override
                        public void execute(ILogoutProcessContract.View view)
                        {
                            view.showNewVersionInstallScreen(REQUEST_CODE_UPDATE_CONFIRM, getApplication().getString(R.string.login_confirm_msg_install_new_version));
                        }
                    });
                }
            }
            else
            {
                // Reclaim database storage space if no driver remains logged in
                if(!mLoginApplication.isLogin())
                {
                    // isLogin is read after FinishLogoutHelper has run, so a co-driver still
                    // signed in prevents the space reclaim.
                    Logger.get().d(LOG_TAG, "checkForNewVersion(): reclaiming database storage space");
                    RecStoreUtils.getInstance(mApplicationContext).reclaimSpace();
                }
                AppViewHandler.getInstance().finishViewsUntilGivenView(this);
                addViewAction(new IViewAction<ILogoutProcessContract.View>()
                {
                    @Override
                    public void execute(ILogoutProcessContract.View view)
                    {
                        view.finishDisplay(ILogoutProcessContract.RESULT_LOGOUT_SUCCESS);  // Driver logout
                    }
                });
            }
        }
        else
        {
            AppViewHandler.getInstance().finishViewsUntilGivenView(this);
            addViewAction(new IViewAction<ILogoutProcessContract.View>()
            {
                @Override
                public void execute(ILogoutProcessContract.View view)
                {
                    view.finishDisplay(ILogoutProcessContract.RESULT_CO_DRIVER_LOGOUT_SUCCESS); // secondary driver logout
                }
            });
        }
    }

    /**
     * Reached only from the cancel path of the logout confirmation, before cancelSessionLogout.
     */
    private void cancelCoDriverLogout()
    {
        // This accounts for the CoDriver logout process only.
        if (!mIsPrimaryDriver)
        {
            mLoginApplication.cancelCoDriverLogOut();
        }
    }

    /**
     * Null or invalid fixes are ignored and do not restart the timer. With GPS motion detection
     * off, the state is reset to not moving and any timer is cancelled, without notifying the
     * view. Otherwise motion is tracked only for the primary driver, or when co-drivers may not
     * act while moving; in other cases the fix is ignored.
     */
    @Override public void onLocationReceived(GpsLocation gpsLocation)
    {
        if(gpsLocation != null)
        {
            if(gpsLocation.isValidGps())
            {
                if(!mSettingModule.isGpsMotionDetectionEnabled())
                {
                    mLastGpsSpeed = Float.MIN_VALUE;
                    mIsInMotion = false;
                    if(mMobileGpsLocationTimer != null)
                    {
                        mMobileGpsLocationTimer.cancel();
                        mMobileGpsLocationTimer = null;
                    }
                }
                else
                {
                    boolean isAllowCoDriverWhileMotion = mConfig.getHosModule().isAllowCoDriverWhileMotion();

                    if(mIsPrimaryDriver || !isAllowCoDriverWhileMotion)
                    {
                        if(mMobileGpsLocationTimer != null)
                        {
                            mMobileGpsLocationTimer.cancel();
                        }

                        // Each tracked fix replaces the timer, so the timeout counts from the
                        // latest fix. If fixes stop arriving, the task below runs once.
                        mMobileGpsLocationTimer = new Timer();
                        TimerTask locationNotReceivedTask = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                //If we were last in motion, indicate we are not in motion.
                                if (mIsInMotion)
                                {
                                    // Runs on the Timer's own thread, so the view is reached
                                    // through postToCurrentView rather than addViewAction.
                                    Logger.get().v(LOG_TAG, "locationNotReceivedTask.run(): mobile GPS wait time has expired - indicating we are not in motion");
                                    mLastGpsSpeed = Float.MIN_VALUE;
                                    mIsInMotion = false;
                                    AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                                    {
                                        @Override
                                        public void execute(IBaseContract.View view)
                                        {
                                            view.onMotionStateChanged(mIsInMotion);
                                        }
                                    });
                                }
                            }
                        };
                        // The age limit is multiplied into milliseconds; for example, 30 becomes
                        // 30000. The 1000L makes the multiplication long, so large limits do not
                        // overflow int.
                        final long mobileGpsAgeLimitMillis = (MobileGPSRequestManager.getInstance().getMobileGpsAgeLimit() * 1000L);
                        mMobileGpsLocationTimer.schedule(locationNotReceivedTask, mobileGpsAgeLimitMillis);

                        // Motion changes only when the previous and current speeds agree. With a
                        // threshold of 5 mph, readings of 3 then 7 keep the old state, a following
                        // 8 sets moving, and later readings of 4 then 2 set stopped.
                        boolean isInMotionBefore = mIsInMotion;
                        float currentGpsSpeedMph = gpsLocation.getGpsSpeedMph();
                        if(mLastGpsSpeed != Float.MIN_VALUE)
                        {
                            float minGPSSpeedRegardedAsMotion = mSettingModule.getMinGPSSpeedRegardedAsMotion();
                            if(mLastGpsSpeed >= minGPSSpeedRegardedAsMotion && currentGpsSpeedMph >= minGPSSpeedRegardedAsMotion) // moving
                            {
                                mIsInMotion = true;
                            }
                            else if(mLastGpsSpeed < minGPSSpeedRegardedAsMotion && currentGpsSpeedMph < minGPSSpeedRegardedAsMotion) // stop
                            {
                                mIsInMotion = false;
                            }
                        }

                        // Stored after the comparison, so the next fix is compared against this
                        // one.
                        mLastGpsSpeed = currentGpsSpeedMph;

                        // The view is notified only when the state flips, not on every fix.
                        if(isInMotionBefore != mIsInMotion)
                        {
                            AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                            {
                                @Override
                                public void execute(IBaseContract.View view)
                                {
                                    view.onMotionStateChanged(mIsInMotion);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String s)
    {
        // Stub required by interface
    }

    @Override
    public void onProviderEnabled(String s)
    {
        // Stub required by interface
    }
}
