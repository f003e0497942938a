/*
 * Resumes unfinished driver sessions when the screen opens, or falls back to the login screen. The
 * constructor loads the cached unfinished sessions on a background thread. startLoadDriverCache
 * and checkIfResumeDriverLoggedInOnOtherDevice then take the drivers one at a time, and a driver
 * that needs confirmation pauses the loop until result() receives the answer. Once the list is
 * empty, either the session is loaded and reconcileAndCompleteResume runs, or the login screen is
 * shown. All view work goes through mViewManager.withViewQueued, and the loop shares
 * mResumeDriversUnderCheck, mCurrentProcessDriver and mHasResumeDriver across threads and calls.
 */
package com.pelrarel.ignition.application.login.view.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.logger.contract.ILog;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.ILoadUnfinishedSessionContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerAfterLoginUseCase;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerRepository;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.Locale;

public class LoadUnfinishedSessionPresenter extends BasePresenter<ILoadUnfinishedSessionContract.View> implements
        ILoadUnfinishedSessionContract.Presenter, EldDisconnectedPromptCheckerAfterLoginUseCase.PromptListener {
    //region Constants

    private static final String LOG_TAG = "LoadUnfinishedSessionPresenter";

    /**
     * Both constants are passed to showConfirmScreenWithKey as keys, not as resolved text.
     */
    private static final String NOTIFICATION_ELD_LOST_CONNECTION_BLUETOOTH = "notification_eld_lost_connection";
    private static final String XATA_IGNITION = "xata_ignition";

    /**
     * Request codes handed to confirm screens and matched in result(); code 1 continues the driver
     * loop, while codes 2, 3 and 4 all end in completeResume().
     */
    private static final int REQUEST_CODE_DRIVER_HAS_LOGGED_IN_OTHER_DEVICE = 1;
    private static final int REQUEST_CODE_PERSONAL_CONVEYANCE_POWER_CYCLE = 2;
    private static final int REQUEST_CODE_END_YARD_MOVE = 3;
    private static final int REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE = 4;

    //endregion

    //region Fields

    private boolean mHasResumeDriver = false;
    /**
     * Works as a queue consumed from index 0, and each driver is removed once it has been checked;
     * null or empty means no driver is left to check.
     */
    private List<Driver> mResumeDriversUnderCheck;
    /**
     * Driver now being checked or waiting for its confirmation answer; it is cleared at every pass
     * of startLoadDriverCache and read by result() and the confirm message.
     */
    private Driver mCurrentProcessDriver;

    private final LoginApplication mLoginApplication;

    private final Context mApplicationContext;
    private final IDriverLogManager mDriverLogManager;
    private final SessionCacheManager mSessionCacheManager;
    private final BackgroundHandler mBackgroundHandler;
    private EldDisconnectedPromptCheckerAfterLoginUseCase mEldDisconnectedPromptCheckerAfterLogin;
    /**
     * Set by onShowPrompt and read on the background thread after the prompt check; when true,
     * completion is left to result() with request code 4.
     */
    private volatile boolean mEldPromptShown = false;

    //endregion

    //region View Lifecycle

    public LoadUnfinishedSessionPresenter(Context context) {
        IPortableIoC container = Container.getInstance();
        mLoginApplication = LoginApplication.getInstance();
        mApplicationContext = context.getApplicationContext();
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mSessionCacheManager = SessionCacheManager.getInstance();

        // The handler thread must be started before anything is posted to it, and onDestroyed
        // stops it.
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        mBackgroundHandler.start();

        // Run this check on a background thread.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reading the cache and the first pass of the loop both run on the background
                // thread, not on the constructor's thread.
                mResumeDriversUnderCheck = mSessionCacheManager.getUnFinishedDriverSession();
                startLoadDriverCache();
            }
        });
    }

    @Override
    public void result(int requestCode, int resultCode, Intent data) {
        Locale locale = Locale.US;
        Logger.get().d(LOG_TAG, String.format(locale, "result(): requestCode=%1$d, resultCode=%2$d", requestCode, resultCode));

        switch (requestCode) {
            case REQUEST_CODE_DRIVER_HAS_LOGGED_IN_OTHER_DEVICE:
                // Either answer moves on to the next driver; only RESULT_OK hands the driver
                // over and counts it as a driver to resume.
                if (resultCode == Activity.RESULT_OK) {
                    // The hand-over uses mCurrentProcessDriver, which still holds the driver that
                    // the confirm screen was shown for.
                    mLoginApplication.processResumingDriverLoggedInOnOtherDevice(mCurrentProcessDriver);
                    mHasResumeDriver = true;
                }
                // This call continues the loop on the thread that delivered result(), not through
                // mBackgroundHandler.
                startLoadDriverCache();
                break;

            case REQUEST_CODE_PERSONAL_CONVEYANCE_POWER_CYCLE:
            case REQUEST_CODE_END_YARD_MOVE:
            case REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE:
                completeResume();
                break;
        }
    }

    @Override
    public void onDestroyed() {
        mBackgroundHandler.stop();
    }

    //endregion

    //region Helpers

    private void startLoadDriverCache() {
        mCurrentProcessDriver = null;
        // Ends the loop; mHasResumeDriver records whether at least one driver was accepted, either
        // with no confirmation needed or with RESULT_OK.
        if (mResumeDriversUnderCheck == null || mResumeDriversUnderCheck.isEmpty()) {
            if (mHasResumeDriver) {
                Logger.get().d(LOG_TAG, "startLoadDriverCache(): mHasResumeDriver is true");
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.showWaitText(mApplicationContext.getString(R.string.login_wait_txt_load_unfinished_session));
                    }
                });

                // A false return drops through to the login screen, even though a driver was
                // accepted.
                if (mLoginApplication.loadUnfinishedSession()) {
                    reconcileAndCompleteResume();
                    return;
                }
            }
            // No session could be resumed, so fall back to the login screen
            Logger.get().d(LOG_TAG, "startLoadDriverCache(): starting LoginActivity");
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showLoginScreen();
                    mView.finishDisplay(Activity.RESULT_CANCELED);
                }
            });
            return;
        }
        // process driver in list
        mCurrentProcessDriver = mResumeDriversUnderCheck.get(0);
        Logger.get().d(LOG_TAG, "startLoadDriverCache(): driver from list is: " + mCurrentProcessDriver.getId());
        checkIfResumeDriverLoggedInOnOtherDevice(mCurrentProcessDriver);
    }

    private void checkIfResumeDriverLoggedInOnOtherDevice(Driver driver) {
        final ILog log = Logger.get();
        final String logTag = LOG_TAG;
        log.d(logTag, "loadUnfinishedSession(): calling checkResumeDriverLoginState()");
        boolean needConfirm = mLoginApplication.checkResumeDriverLoginState(driver);
        // Removing the driver before any confirmation means that when result() re-enters
        // startLoadDriverCache, it picks up the next driver instead of this one.
        mResumeDriversUnderCheck.remove(mCurrentProcessDriver);

        if (needConfirm) {
            Logger.get().d(logTag, "loadUnfinishedSession(): showConfirmScreen: REQUEST_CODE_DRIVER_HAS_LOGGED_IN_OTHER_DEVICE");
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showConfirmScreen(false, mApplicationContext.getString(R.string.xata_ignition),
                            mApplicationContext.getString(R.string.login_confirm_logged_in_other_device_resume_message, mCurrentProcessDriver.getName()),
                            REQUEST_CODE_DRIVER_HAS_LOGGED_IN_OTHER_DEVICE);
                }
            });
        } else {
            Logger.get().d(logTag, "loadUnfinishedSession(): setting mHasResumeDriver=true and calling startLoadDriverCache()");
            mHasResumeDriver = true;
            // Drivers that need no confirmation are handled by recursion, so the call depth grows
            // with the number of such drivers in a row.
            startLoadDriverCache();
        }
    }

    private void completeResume() {
        // Can run on the background thread or on the thread that delivered result(); only the view
        // call is queued.
        mLoginApplication.completeResume();
        Logger.get().d(LOG_TAG, "completeResume(): calling finishDisplay(RESULT_LOAD_SUCCESS)");
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.finishDisplay(Activity.RESULT_OK);
            }
        });
    }
    //endregion

    /***
     * Reconciles the vehicle association record for the driver login, checks whether the
     * ELD Not Connected prompt has to be shown, and then completes the resume.
     *
     * The work is run on a background thread.
     */
    public void reconcileAndCompleteResume() {
        // Passes this presenter as the listener so that onShowPrompt comes back here; the
        // repository gets the driver log, active session and linked OBC as they are at this call.
        mEldDisconnectedPromptCheckerAfterLogin = new EldDisconnectedPromptCheckerAfterLoginUseCase(this,
                new EldDisconnectedPromptCheckerRepository(VehicleApplication.getInstance(),
                        mDriverLogManager.getDriverLog(), mLoginApplication.getActiveDriverSession(),
                        VehicleApplication.getLinkedObc()));

        // post returns false when the handler rejects the work, and in that case reconciliation
        // and the prompt check are both skipped.
        if (!mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                VehicleApplication.getInstance().reconcileVehicleAssociationRecord(
                        IVehicleAssociationEventData.EventSourceType.DriverLogin, true);
                mEldDisconnectedPromptCheckerAfterLogin.checkIfShowEldPromptNotConnectedAfterLogin();
                // When the prompt was shown, completion waits for the driver's answer, which
                // arrives in result() as code 4.
                if (!mEldPromptShown) {
                    completeResume();
                }
            }
        })) {
            // posting failed, so complete the resume directly
            Logger.get().w(LOG_TAG, "reconcileAndCompleteResume(): background handler rejected the"
                    + " reconcile/prompt-check work; completing the resume without it");
            completeResume();
        }
    }

    /***
     * Called when the ELD not connected prompt has to be shown to the driver.
     */
    @Override
    public void onShowPrompt() {
        String notificationMessage = NOTIFICATION_ELD_LOST_CONNECTION_BLUETOOTH;
        // Set before the view work is queued, so the background check sees it without waiting for
        // the view.
        mEldPromptShown = true;

        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showConfirmScreenWithKey(false, XATA_IGNITION, notificationMessage, REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE);
            }
        });
    }
}
