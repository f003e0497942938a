/*
 * Runs a driver's offline restore and login on a background thread and queues each UI step onto
 * the view. The constructor starts a background handler and posts offlineLogin. On a device
 * without cellular capability, the view is first asked to connect. result() then routes each
 * returned request code to the next step: reconnect, prompt for paper log mode, or run
 * doOfflineLoginOperation. That operation restores the session and logs in, may associate the
 * vehicle, and then either prompts for on-duty or finishes the view. mConnectionResult and
 * mIsPaperLogNeeded are written by result() and read by the later login run.
 */
package com.pelrarel.ignition.application.login.view.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IEldEventDataCheckManager;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.logger.contract.ILog;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.obc.contract.manager.IDriverCredentialManager;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.xrselddatafile.contract.IEldEventDataCheck;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.InvalidDriverException;
import com.pelrarel.ignition.application.login.view.IRestoreAppContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.ipcevent.PaperLogModeChangedEventData;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class RestoreAppPresenter extends BasePresenter<IRestoreAppContract.View> implements IRestoreAppContract.Presenter {
    /**
     * Set by offlineLogin before any login run. Read by doOfflineLoginOperation so that a
     * successful connect counts only on non-cellular devices.
     */
    private boolean mIsDeviceCellularCapable;
    private static final String LOG_TAG = "RestoreAppPresenter";
    /**
     * Minimum time, in milliseconds, that the offline wait text stays on screen.
     */
    private static final long WAIT_TIME = 3000L;
    private final Context mApplicationContext;
    private final BackgroundHandler mBackgroundHandler;
    private final boolean mIsPrimaryDriver;
    private final Driver mDriver;
    private final String mDriverId;
    /**
     * Set from the paper-log prompt answer. When true and the vehicle is not associated to the
     * driver as an ELD vehicle, paper log mode is started.
     */
    private boolean mIsPaperLogNeeded = false;
    /**
     * Request codes are handed to the view and come back through result(), where each one selects
     * the next step of the flow.
     */
    private static final int REQUEST_CODE_ON_DUTY_PROMPT = 2;
    private static final int REQUEST_CODE_FINISH_CONNECT_AMGC = 3;
    private static final int REQUEST_CODE_FINISH_PROMPT_TRY_RECONNECT = 4;
    private static final int REQUEST_CODE_PROMPT_PAPER_LOG_MODE = 5;
    private final LoginApplication mLoginApplication = LoginApplication.getInstance();
    /**
     * Holds the connect result from the most recent REQUEST_CODE_FINISH_CONNECT_AMGC answer. It
     * stays false until the view reports success.
     */
    private boolean mConnectionResult = false;

    public RestoreAppPresenter(Context context, Driver driver) {
        mApplicationContext = context.getApplicationContext();
        mDriver = driver;
        mIsPrimaryDriver = driver.isPrimaryDriver();
        mDriverId = driver.getId();
        // The handler thread is stopped in onDestroyed. All login work runs on it, not on the
        // caller's thread.
        mBackgroundHandler = new BackgroundHandler("RestoreAppPresenter");
        mBackgroundHandler.start();
        // Posting the work lets the constructor return at once, while restore and login block only
        // the handler thread.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                RestoreAppPresenter.this.offlineLogin();
            }
        });
    }

    private void offlineLogin() {
        boolean isDeviceCellular = DeviceUtils.isDeviceCellularCapable();
        mIsDeviceCellularCapable = isDeviceCellular;
        // A non-cellular device must connect before login. The login run then starts from result()
        // once the connect answer arrives.
        if (!isDeviceCellular) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.connectAmgc(REQUEST_CODE_FINISH_CONNECT_AMGC);
                }
            });
        } else {
            doOfflineLoginOperation();
        }
    }

    /**
     * Blocking work, so it must run on mBackgroundHandler. It may run more than once per presenter
     * after reconnect or paper-log answers.
     */
    private void doOfflineLoginOperation() {
        long currentTime = DTDateTime.now().getTime();
        // Marks the login application as synchronizing until the minimum wait below has passed.
        mLoginApplication.setSynchronizing(true);
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showWaitText(mApplicationContext.getString(R.string.login_wait_txt_offline));
            }
        });

        boolean restoreResult = mLoginApplication.restore(mIsPrimaryDriver);
        List<IUser> editors = SessionCacheManager.getInstance().getEditors(mDriverId);
        IEldEventDataCheck eldEventDataCheck = Container.getInstance().resolve(IEldEventDataCheckManager.class).getEldEventDataCheck(mDriverId);
        List<IUser> users = new ArrayList<IUser>();
        users.add(mDriver);
        eldEventDataCheck.setDriverSid(mDriver.getSid());
        // The user list is rebuilt on every run: cleared, then the driver first, then the editors
        // from the session cache.
        eldEventDataCheck.clearUsers();
        eldEventDataCheck.addUsers(users);
        eldEventDataCheck.addUsers(editors);
        // The short-circuit means driverOfflineLogin is not attempted when restore fails, and
        // loginResult is then false.
        boolean loginResult = restoreResult && login(mDriver);
        // Credentials are stored whether or not restore or login succeeded.
        Container.getInstance().resolve(IDriverCredentialManager.class).set(mDriver.getId(), mDriver.getPassword(), DeviceSession.getInstance().getCompanyId());
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        VehicleApplication vehicleApplication = VehicleApplication.getInstance();
        // This is always false on cellular devices. On non-cellular devices it is true only after
        // the view reported a successful connect.
        boolean connectedAtLogin = !mIsDeviceCellularCapable && mConnectionResult;
        // Only the primary driver with a linked OBC associates a vehicle. It also needs one of
        // three things: the OBC already associated to the device, a connect at login, or
        // keep-same-vehicle set for this driver.
        boolean needAssociateVehicle = mIsPrimaryDriver && linkedObc.hasLinkedObc()
                && (linkedObc.isAssociatedToDevice() || connectedAtLogin || vehicleApplication.isKeepSameVehicle(mDriverId));
        if (needAssociateVehicle) {
            ILog log = Logger.get();
            String str = LOG_TAG;
            log.i(str, "doOfflineLoginOperation(): calling associateVehicle()");
            vehicleApplication.associateVehicle(linkedObc.getObcDeviceId(), 0, IVehicleAssociationEventData.EventSourceType.DriverLogin);
            DvirApplication dvirApplication = (DvirApplication) (ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR));
            // The DVIR application may not be registered, so pre-trip setup is skipped in that
            // case.
            if (dvirApplication != null) {
                log = Logger.get();
                log.i(str, "doOfflineLoginOperation(): calling setupPreTrip()");
                dvirApplication.setupPreTrip();
            }
        }

        // Keep the wait screen up for at least WAIT_TIME
        long deltaTime = DTDateTime.now().getTime() - currentTime;
        // For example, if the work above took 1200 ms, the thread pauses 1800 ms more. If it took
        // 3500 ms, there is no pause.
        if (deltaTime < WAIT_TIME) {
            long pauseTime = WAIT_TIME - deltaTime;
            GenUtils.pause(pauseTime);
        }
        mLoginApplication.setSynchronizing(false);
        boolean isAssociatedToDriver = linkedObc.isAssociatedToDriver();
        boolean isEldVehicle = linkedObc.isEldVehicle();
        // Both checks read the linked OBC after the association step above, so an association made
        // in this run is reflected here.
        if (isAssociatedToDriver && isEldVehicle) {
            // Queued view actions capture this result, so it is final.
            final boolean needToPrompt = HOSApplication.getInstance().shouldPromptForDutyStatusChangeOnLogin(true);
            if (needToPrompt) {
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        boolean isScanVehiclePrompt = true;
                        mView.promptForDutyStatusChange(DutyStatus.ONDUTY, REQUEST_CODE_ON_DUTY_PROMPT, isScanVehiclePrompt);
                    }
                });
            } else {
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.finishDisplay(Activity.RESULT_OK);
                    }
                });
            }
        } else {
            // In this branch a duty-status prompt is never shown, and the result depends only on
            // restore and login.
            VehicleApplication.getInstance().resume();
            if (mIsPaperLogNeeded) {
                PaperLogMode mode = mLoginApplication.getDriverSession().getPaperLogMode();
                // Paper log mode is started only if it is not already active, so a repeated run
                // does not start it twice.
                if (!mode.isInPaperLogMode()) {
                    mode.startPaperLogMode(mLoginApplication.getDriverId(), DTDateTime.now(), PaperLogModeChangedEventData.EventSourceType.ConnectFailedAtVehicleAssociated);
                }
            }
            final boolean result = loginResult;
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    // A failed restore or login finishes with RESULT_CANCELED. Success finishes
                    // with RESULT_OK.
                    if (result) {
                        mView.finishDisplay(Activity.RESULT_OK);
                    } else {
                        mView.finishDisplay(Activity.RESULT_CANCELED);
                    }
                }
            });
        }
    }

    /**
     * Returns the offline login result. It returns false when an InvalidDriverException is caught
     * and logged, while other exceptions propagate to the caller.
     */
    private boolean login(Driver driver) {
        boolean retVal = false;
        try {
            retVal = mLoginApplication.driverOfflineLogin(driver);
        } catch (InvalidDriverException e) {
            ILog log = Logger.get();
            String str = LOG_TAG;
            StringBuilder sb = new StringBuilder();
            sb.append("login(): Exception, driver: ");
            // Guards the log text against a null driver.
            sb.append(driver == null ? "null" : driver.toString());
            log.e(str, sb.toString(), e);
        }

        return retVal;
    }

    @Override
    public void onDestroyed() {
        mBackgroundHandler.stop();
    }

    /**
     * Stops the background thread. Work posted after this call is not expected to run.
     */
    @Override
    public void result(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_FINISH_CONNECT_AMGC:
                // A missing extra reads as false and leads to the reconnect prompt.
                mConnectionResult = data.getBooleanExtra("IScanVehicleContract.KEY_CONNECT_RESULT", false);
                if (!mConnectionResult) {
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.promptReconnectVehicle(REQUEST_CODE_FINISH_PROMPT_TRY_RECONNECT);
                        }
                    });
                } else {
                    // On success the login run is posted back to the background thread, because
                    // result() is entered from the view side.
                    mBackgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doOfflineLoginOperation();
                        }
                    });
                }
                break;
            case REQUEST_CODE_FINISH_PROMPT_TRY_RECONNECT: {
                // Choosing to reconnect sends the flow back to the connect step, which loops until
                // a connect succeeds or the driver declines.
                boolean tryReconnect = resultCode == Activity.RESULT_OK;
                if (tryReconnect) {
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.connectAmgc(REQUEST_CODE_FINISH_CONNECT_AMGC);
                        }
                    });
                } else {
                    // Declining to reconnect leads to the paper-log prompt instead of ending the
                    // flow.
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.promptForPaperLogMode(REQUEST_CODE_PROMPT_PAPER_LOG_MODE);
                        }
                    });
                }
                break;
            }
            case REQUEST_CODE_PROMPT_PAPER_LOG_MODE: {
                // Either answer continues the login run. Only RESULT_OK sets mIsPaperLogNeeded.
                boolean showPaperLog = resultCode == Activity.RESULT_OK;
                mIsPaperLogNeeded = showPaperLog;
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doOfflineLoginOperation();
                    }
                });
                break;
            }
            // The answer to the on-duty prompt is not inspected. The view always finishes with
            // RESULT_OK.
            case REQUEST_CODE_ON_DUTY_PROMPT:
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.finishDisplay(Activity.RESULT_OK);
                    }
                });
                break;
        }
    }
}
