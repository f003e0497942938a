/*
 * Runs the sync screen shown after a driver logs in, or a new-version check when no driver is
 * given. start() records the driver and takes a snapshot of the session generation. It then posts
 * the work to a private background thread. The synchronization result is turned into one queued
 * view action: finish, retry confirm, vehicle unavailable, IVG or AMGC connect, or the on-duty
 * prompt. The view reports each answer back through result() with the request code it was given.
 * That answer may retry the sync, associate a vehicle, or show the off-duty-adjusted alert. The
 * driver fields set in start() are read by every later step, and the generation snapshot lets
 * vehicle association detect a logout that happened after start().
 */
package com.pelrarel.ignition.application.login.view.presenter;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorderix.busevents.contract.application.ObcConnecting;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.sync.SynchronizeDriverUseCase;
import com.pelrarel.ignition.application.login.view.ILoginProcessContract;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.setting.worker.RetrieveVideoSettings;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.service.task.NetTask;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

/**
 * All blocking work runs on mBackgroundHandler's thread. The view is reached only through
 * IViewAction objects passed to addViewAction, and progress text is published through
 * mProgressLiveData.
 */
public class SynchronizeAppViewModel extends BaseViewModel<ISynchronizeAppContract.View> {
    private static final String LOG_TAG = SynchronizeAppViewModel.class.getSimpleName();
    /**
     * Each request code tags one dialog or screen the view is asked to show. The view returns the
     * same code to result(), whose switch picks the next step, so the values must stay distinct.
     */
    private static final int REQUEST_CODE_SYNCHRONIZING_NET_UNAVAILABLE = 1;
    private static final int REQUEST_CODE_FINISH_ELD_LOGIN = 2;
    private static final int REQUEST_CODE_ON_DUTY_PROMPT = 3;
    private static final int REQUEST_CODE_FINISH_CONNECT_AMGC = 4;
    private static final int REQUEST_PROMPT_DUTY_STATUS_CHANGE_ON = 5;
    private static final int REQUEST_ALERT_PREVIOUS_OFF_DUTY_ADJUSTED = 6;
    private static final int REQUEST_CODE_VEHICLE_UNAVAILABLE = 7;
    private static final int REQUEST_CODE_FINISH_CONNECT_IVG = 8;
    private static final int REQUEST_CODE_IVG_UNAVAILABLE = 9;
    private static final int REQUEST_CODE_BLACKBOX_CONNNECT_FAILED = 10;

    private final IPortableIoC mContainer;
    private final BackgroundHandler mBackgroundHandler;
    private final MutableLiveData<String> mProgressLiveData;
    private final LoginApplication mLoginApplication;
    private final IDriverLogManager mDriverLogManager;
    /**
     * Written by start() on the caller's thread and read later on the background thread by
     * startSynchronize(), checkSynchronizeResult(), the result() branches and
     * associateToVehicle().
     */
    private Driver mDriver;
    private String mDriverId;
    private String mDriverPassword;
    private boolean mIsPrimaryDriver;
    /**
     * Starts at -1 and is overwritten with the last HTTP status only on the retry paths. The
     * queued action reads this field when it executes, not when it is queued.
     */
    private int mHttpResponseCode = -1;
    /**
     * Set in startSynchronize() before the sync call, so it records whether a cached session
     * existed before this attempt. It is one of the three tests for the offline fallback.
     */
    private boolean mHasDriverLoggedInPreviously;
    /**
     * Snapshot from start(). isSessionGenerationCurrent() compares LoginApplication's live value
     * against it to tell whether a logout has happened since.
     */
    private long mExpectedSessionGeneration;

    public SynchronizeAppViewModel(final Application application) {
        super(application);
        mLoginApplication = LoginApplication.getInstance();
        mContainer = Container.getInstance();
        mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
        // The thread is started here because start() and result() both post to it; onCleared()
        // stops it.
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        mBackgroundHandler.start();
        mProgressLiveData = new MutableLiveData<>();
    }

    /**
     * Starts synchronizing the given driver, or checks for a new version when there is no driver.
     *
     * @param driver the driver who login or re-login
     */
    public void start(final Driver driver) {
        // The fields are assigned before the runnable is posted, so the background thread sees the
        // values for this call.
        mDriver = driver;
        if (mDriver != null) {
            mIsPrimaryDriver = mDriver.isPrimaryDriver();
            mDriverId = mDriver.getId();
            mDriverPassword = mDriver.getPassword();
        } else {
            // No driver: only the new version check runs.
            mIsPrimaryDriver = true;
            // Empty id and password keep later string uses non-null. From start(), this path never
            // reaches startSynchronize().
            mDriverId = "";
            mDriverPassword = "";
        }
        // Remember the session generation so that work finishing after a logout
        // sees isSessionGenerationCurrent() go false and skips.
        mExpectedSessionGeneration = mLoginApplication.getSessionGeneration(mIsPrimaryDriver);

        // The branch is chosen inside the runnable, so both the one-second wait and the network
        // sync stay off the caller's thread.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDriver == null) {
                    startDetectingNewVersion();
                } else {
                    startSynchronize();
                }
            }
        });
    }

    /**
     * Shows the OTA download message and makes sure the default OTA file exists. It then waits one
     * second and finishes the display with RESULT_OK.
     */
    private void startDetectingNewVersion() {
        try {
            // postValue is used because this runs on the background thread; LiveData hands the
            // value to observers on the main thread.
            mProgressLiveData.postValue(mApplicationContext.getString(R.string.login_wait_txt_ota_download_msg));

            // Ensure the default OTA file is in place.
            OTAApplication.getInstance().setDefaultsIfFileNotPresent();

            // If this sleep is interrupted, the catch only logs, and no finish action is queued.
            Thread.sleep(1000);

            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                @Override
                public void execute(final ISynchronizeAppContract.View view) {
                    view.finishDisplay(RESULT_OK);
                }
            });
        } catch (InterruptedException ex) {
            Logger.get().e(LOG_TAG, "doDetectNewVersionOperation()", ex);
        }
    }

    private void startSynchronize() {
        // The synchronizing flag covers both the sync call and the handling of its result. It is
        // cleared after checkSynchronizeResult() returns.
        mLoginApplication.setSynchronizing(true);

        mProgressLiveData.postValue(mApplicationContext.getString(R.string.login_synchronize_message));

        // Test to see whether this driver has logged in to this device previously.
        mHasDriverLoggedInPreviously = SessionCacheManager.getInstance().doesDriverSessionExist(mDriverId);
        Logger.get().i(LOG_TAG, String.format("startSynchronize(): driver %1$s %2$s logged in previously", mDriverId, mHasDriverLoggedInPreviously ? "has" : "has not"));

        // synchronizeWithRetries blocks this background thread until it yields one
        // SyncRequestResult.
        final ISynchronizeAppContract.SyncRequestResult result = SynchronizeDriverUseCase.getInstance().synchronizeWithRetries(mDriver);
        checkSynchronizeResult(result);

        mLoginApplication.setSynchronizing(false);
    }

    /**
     * Every branch below queues exactly one view action; the success branch also copies the
     * current duty status into the session first. The result values are compared by identity in a
     * fixed order, and any value not listed falls into the final else.
     */
    private void checkSynchronizeResult(ISynchronizeAppContract.SyncRequestResult result) {
        if(result == ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_ABORTED) {
            // A logout superseded this synchronization while it was running. Its
            // outcome is stale, so do not act on it - just end the load.
            Logger.get().i(LOG_TAG, "checkSynchronizeResult(): synchronization superseded by logout");
            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                @Override
                public void execute(ISynchronizeAppContract.View view) {
                    view.finishDisplay(ILoginProcessContract.RESULT_CODE_SUPERSEDED_BY_LOGOUT);
                }
            });
        } else if (result == ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED) {
            // A plain failure asks the driver to confirm a retry. A RESULT_OK answer comes back
            // through result() and reruns startSynchronize() on the background thread.
            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                @Override
                public void execute(ISynchronizeAppContract.View view) {
                    view.showLoginConfirm(REQUEST_CODE_SYNCHRONIZING_NET_UNAVAILABLE, RESULT_OK);
                }
            });
        } else if(result == ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_VEHICLE_UNAVAILABLE){
            // The vehicle-unavailable dialog's answer returns as REQUEST_CODE_VEHICLE_UNAVAILABLE,
            // and result() then finishes with RESULT_CANCELED.
            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                @Override
                public void execute(ISynchronizeAppContract.View view) {
                    view.showVehicleUnavailable(REQUEST_CODE_VEHICLE_UNAVAILABLE, R.string.vehicle_unavailable_title, R.string.vehicle_unavailable_message);
                }
            });
        } else if (result == ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_DRIVER_LOG ||
                result == ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_FLEET) {
            // The driver may go on offline only when all three tests hold: a session for this id
            // existed before the sync, the id and password match the cache, and the offline time
            // limit for this id has not run out. For example, a returning cached driver within the
            // limit finishes at once, while a first-time driver gets the retry confirm.
            if (mHasDriverLoggedInPreviously && mLoginApplication.isDriverCached(mDriverId, mDriverPassword) && !mLoginApplication.isTimeOutForOffline(mDriverId)) {
                addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                    @Override
                    public void execute(ISynchronizeAppContract.View view) {
                        view.finishDisplay(REQUEST_CODE_FINISH_CONNECT_AMGC);
                    }
                });
            } else {
                // The status is read from the last response HttpRequest recorded, before the
                // confirm action is queued.
                mHttpResponseCode = HttpRequest.getLastHttpResponse().getResponseStatus();
                addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                    @Override
                    public void execute(ISynchronizeAppContract.View view) {
                        view.showLoginConfirm(REQUEST_CODE_SYNCHRONIZING_NET_UNAVAILABLE, mHttpResponseCode);
                    }
                });
            }
        } else if (result == ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS) {
            // Take over the current duty status from the driver log into the session.
            IDutyStatusDriverLogEntry utcEntry;
            // Only the session of the driver being synchronized is updated: the primary driver
            // from getDriverLog(), a co-driver from getCoDriverLog(). With no current entry, the
            // status is set to 0 at the current time and marked as not auto changed. With a null
            // log, nothing is set.
            if (mIsPrimaryDriver) {
                Logger.get().d(LOG_TAG, "checkSynchronizeResult() result == SYNCHRONIZE_REQUESTS_SUCCESS mIsPrimaryDriver calling mDriverLogManager.getDriverLog()...");
                IDriverLog driverLog = mDriverLogManager.getDriverLog();
                if (driverLog != null) {
                    utcEntry = driverLog.getCurrentDutyStatusDriverLogEntry();
                    if (utcEntry == null) {
                        mLoginApplication.getDriverSession().setSelectedDutyStatus(0, DTDateTime.now(), false);
                    } else {
                        mLoginApplication.getDriverSession().setSelectedDutyStatus(
                                utcEntry.getDutyStatus(), utcEntry.getTimestamp(), utcEntry.isAutoChanged());
                    }
                }
            } else if (mDriverLogManager.getCoDriverLog() != null) {
                utcEntry = mDriverLogManager.getCoDriverLog().getCurrentDutyStatusDriverLogEntry();
                if (utcEntry == null) {
                    mLoginApplication.getCoDriverSession().setSelectedDutyStatus(0, DTDateTime.now(), false);
                } else {
                    mLoginApplication.getCoDriverSession().setSelectedDutyStatus(
                            utcEntry.getDutyStatus(), utcEntry.getTimestamp(), utcEntry.isAutoChanged());
                }
            }

            // The linked OBC state picks the next screen. The tests run in order, so the IVG check
            // takes precedence over the associated-driver check.
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();

            // An IVG-capable device with no linked OBC must connect one first. The connect
            // screen's answer comes back as REQUEST_CODE_FINISH_CONNECT_IVG.
            if(DeviceUtils.isDeviceIvgAbbCapable() && !linkedObc.hasLinkedObc()) {
                // No OBC has been linked yet, connect the IVG first
                addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                    @Override
                    public void execute(ISynchronizeAppContract.View view) {
                        view.connectIvg(REQUEST_CODE_FINISH_CONNECT_IVG);
                    }
                });
            } else if (linkedObc.isAssociatedToDriver() && mLoginApplication.shouldShowOnDutyPrompt(linkedObc)) {
                if (mIsPrimaryDriver && HOSApplication.getInstance().shouldPromptForDutyStatusChangeOnLogin(true)) {
                    addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                        @Override
                        public void execute(ISynchronizeAppContract.View view) {
                            view.promptForDutyStatusChange(DutyStatus.ONDUTY, REQUEST_CODE_ON_DUTY_PROMPT, true);
                        }
                    });
                } else {
                    addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                        @Override
                        public void execute(ISynchronizeAppContract.View view) {
                            view.finishDisplay(RESULT_OK);
                        }
                    });
                }
            } else {
                // A primary driver, on a device that needs the Wi-Fi hotspot, with a black-box
                // OBC, is sent to connect it. An ObcConnecting event is posted on the IPubSub bus
                // before the connect action is queued.
                if (mIsPrimaryDriver && DeviceUtils.deviceRequiresWifiHotspot() && linkedObc.isBlackBoxDevice()) {
                    mContainer.resolve(IPubSub.class).post(new ObcConnecting());

                    addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                        @Override
                        public void execute(ISynchronizeAppContract.View view) {
                            view.connectAmgc(REQUEST_CODE_FINISH_CONNECT_AMGC);
                        }
                    });
                } else {
                    addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                        @Override
                        public void execute(ISynchronizeAppContract.View view) {
                            view.finishDisplay(RESULT_OK);
                        }
                    });
                }
            }
        } else {
            // Any other result, including a value not named above, uses the same three-part
            // offline test as the driver log and fleet failures.
            if (mHasDriverLoggedInPreviously && mLoginApplication.isDriverCached(mDriverId, mDriverPassword) && !mLoginApplication.isTimeOutForOffline(mDriverId)) {
                addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                    @Override
                    public void execute(ISynchronizeAppContract.View view) {
                        view.finishDisplay(8);
                    }
                });
            } else {
                // Same as the fallback above: the last HTTP status is captured for the retry
                // confirm.
                mHttpResponseCode = HttpRequest.getLastHttpResponse().getResponseStatus();
                addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                    @Override
                    public void execute(ISynchronizeAppContract.View view) {
                        view.showLoginConfirm(REQUEST_CODE_SYNCHRONIZING_NET_UNAVAILABLE, mHttpResponseCode);
                    }
                });
            }
        }
    }

    @Override
    public void onCleared() {
        // The background thread is stopped before the base class clears its own state.
        mBackgroundHandler.stop();
        super.onCleared();
    }

    /**
     * Routes the view's answer for a request code back into the flow. Request codes not listed in
     * the switch are ignored. data is read only by the two connect branches.
     */
    public void result(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SYNCHRONIZING_NET_UNAVAILABLE:
                // Only RESULT_OK and RESULT_CANCELED are handled here; any other result code
                // leaves the screen as it is. A retry reruns the whole sync, including the
                // logged-in-previously test.
                switch (resultCode) {
                    case RESULT_OK:
                        mBackgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startSynchronize();
                            }
                        });
                        break;
                    case RESULT_CANCELED:
                        addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                            @Override
                            public void execute(ISynchronizeAppContract.View view) {
                                view.finishDisplay(RESULT_CANCELED);
                            }
                        });
                        break;
                }
                break;

            case REQUEST_CODE_FINISH_ELD_LOGIN:
                // Makes the same on-duty prompt choice as the associated-OBC path of
                // checkSynchronizeResult().
                if (mIsPrimaryDriver && HOSApplication.getInstance().shouldPromptForDutyStatusChangeOnLogin(true)) {
                    addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                        @Override
                        public void execute(ISynchronizeAppContract.View view) {
                            view.promptForDutyStatusChange(DutyStatus.ONDUTY, REQUEST_CODE_ON_DUTY_PROMPT, true);
                        }
                    });
                } else {
                    addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                        @Override
                        public void execute(ISynchronizeAppContract.View view) {
                            view.finishDisplay(RESULT_OK);
                        }
                    });
                }
                break;

            // Once the on-duty prompt or the off-duty-adjusted alert is answered, the flow ends
            // with RESULT_OK, whatever the answer was.
            case REQUEST_CODE_ON_DUTY_PROMPT:
            case REQUEST_ALERT_PREVIOUS_OFF_DUTY_ADJUSTED:
                addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                    @Override
                    public void execute(ISynchronizeAppContract.View view) {
                        view.finishDisplay(RESULT_OK);
                    }
                });
                break;
            // Comes back from the on-duty prompt queued by finishVehicleAssociation(). The
            // off-duty check then runs on the background thread because it reads the driver log.
            case REQUEST_PROMPT_DUTY_STATUS_CHANGE_ON:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        alertIfPreviousOffDutyAdjusted();
                    }
                });
                break;
            case REQUEST_CODE_FINISH_CONNECT_AMGC:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean finished = false;
                        // The connect screen reports through intent extras. A missing boolean
                        // reads as false and is treated as a failed connection.
                        final boolean connected = data.getBooleanExtra("IScanVehicleContract.KEY_CONNECT_RESULT", false);
                        if (connected) {
                            final String address = data.getStringExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS");
                            // finishVehicleAssociation() returns true when it queued the duty
                            // status prompt or the off-duty check's action. In that case that
                            // action, not this branch, finishes the display.
                            finished = finishVehicleAssociation(address);
                        } else {
                            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                                @Override
                                public void execute(ISynchronizeAppContract.View view) {
                                    view.showVehicleUnavailable(REQUEST_CODE_BLACKBOX_CONNNECT_FAILED, R.string.login_title_fail_login, R.string.notification_cannot_connect_vehicle_content);
                                }
                            });
                            // The failure dialog's answer returns as
                            // REQUEST_CODE_BLACKBOX_CONNNECT_FAILED and finishes with
                            // RESULT_CANCELED, so no finish is queued here.
                            finished = true;
                        }

                        if (!finished) {
                            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                                @Override
                                public void execute(ISynchronizeAppContract.View view) {
                                    view.finishDisplay(RESULT_OK);
                                }
                            });
                        }
                    }
                });
                break;
            case REQUEST_CODE_FINISH_CONNECT_IVG:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean doNotFinish = false;
                        final boolean connected = data.getBooleanExtra("IScanVehicleContract.KEY_CONNECT_RESULT", false);
                        if (connected) {

                            // On a successful IVG connect, the linked OBC's device id is looked up
                            // as a tractor address in the fleet. A missing or unavailable tractor
                            // queues the vehicle-unavailable dialog.
                            LinkedObc obc = VehicleApplication.getLinkedObc();
                            Tractor tractor = Fleet.getInstance().getTractorByAddress(obc.getObcDeviceId());

                            if(tractor == null || !tractor.isAvailableToDriver()){
                                Logger.get().i(LOG_TAG, String.format("performOperation(): Unavailable vehicle for driver %1$s with device %2$s", mDriverId, obc.getObcDeviceId()));

                                addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                                    @Override
                                    public void execute(ISynchronizeAppContract.View view) {
                                        view.showVehicleUnavailable(REQUEST_CODE_VEHICLE_UNAVAILABLE, R.string.vehicle_unavailable_title, R.string.vehicle_unavailable_message);
                                    }
                                });
                            }

                            final String address = data.getStringExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS");
                            doNotFinish = finishVehicleAssociation(address);
                        } else {
                            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                                @Override
                                public void execute(ISynchronizeAppContract.View view) {
                                    view.showVehicleUnavailable(REQUEST_CODE_IVG_UNAVAILABLE, R.string.vehicle_ivgabb_unavailable_title, R.string.vehicle_ivgabb_unavailable_message);
                                }
                            });
                            // The IVG-unavailable dialog's answer finishes with RESULT_CANCELED
                            // through result(), so this branch queues no finish of its own.
                            doNotFinish = true;
                        }

                        if (!doNotFinish) {
                            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                                @Override
                                public void execute(ISynchronizeAppContract.View view) {
                                    view.finishDisplay(RESULT_OK);
                                }
                            });
                        }
                    }
                });
                break;
            // Answering any one of these three failure dialogs ends the flow with RESULT_CANCELED.
            case REQUEST_CODE_VEHICLE_UNAVAILABLE:
            case REQUEST_CODE_IVG_UNAVAILABLE:
            case REQUEST_CODE_BLACKBOX_CONNNECT_FAILED:
                addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                    @Override
                    public void execute(ISynchronizeAppContract.View view) {
                        view.finishDisplay(RESULT_CANCELED);
                    }
                });
        }
    }

    /**
     *
     * @param address blue tooth address for a tractor
     * @return true if the duty status prompt or the off-duty check's view action was queued
     */
    private boolean finishVehicleAssociation(final String address) {
        // This runs on the background thread after a successful connect, so the progress text goes
        // through postValue.
        mProgressLiveData.postValue(mApplicationContext.getString(R.string.wait_message));

        NetTask.adjustLastEventSendTimeStamp(-1);

        // Association runs before the video settings fetch and the HOS check. It may skip or
        // revert itself if the session has changed, and this method goes on either way.
        associateToVehicle(address);
        boolean alertShown = false;

        ApplicationManager manager = ApplicationManager.getInstance();
        // Video settings are fetched only when the video application is permitted.
        if (manager.isAppPermitted(ApplicationID.APP_ID_VIDEO)) {
            new RetrieveVideoSettings(1).doOperation(null);
        }

        HOSApplication hosApp = null;
        boolean hosPrompt = false;
        // The HOS application is fetched and cast only when it is available; otherwise hosPrompt
        // stays false and the else branch runs.
        if (manager.isAppAvailable(ApplicationID.APP_ID_HOS)) {
            hosApp = (HOSApplication) manager.getApplicationById(ApplicationID.APP_ID_HOS);
            hosPrompt = hosApp.shouldPromptForDutyStatusChangeOnLogin(true);
        }

        if (hosApp != null && hosPrompt) {
            // The off duty adjusted alert follows once the duty status prompt returns.
            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                @Override
                public void execute(ISynchronizeAppContract.View view) {
                    view.promptForDutyStatusChange(DutyStatus.ONDUTY, REQUEST_PROMPT_DUTY_STATUS_CHANGE_ON, true);
                }
            });
            alertShown = true;
        } else {
            // Show the off duty adjusted alert here.
            alertIfPreviousOffDutyAdjusted();
            // alertIfPreviousOffDutyAdjusted() has already queued either the alert or the
            // finish, so callers must not queue another finishDisplay(RESULT_OK).
            alertShown = true;
        }
        // Both branches above set alertShown to true, so this method returns true on every path.
        return alertShown;
    }

    /**
     * Alerts the driver if the previous off duty status was adjusted, otherwise finishes the display.
     */
    private void alertIfPreviousOffDutyAdjusted() {
        // offDutyAdjusted stays false when HOS is not available or getDriverLog() returns null. In
        // that case the display finishes with RESULT_OK.
        boolean offDutyAdjusted = false;
        if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_HOS)) {
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            if (driverLog != null) {
                offDutyAdjusted = driverLog.checkPreviousDutyStatusOfTypeWasAdjusted(0);
            }
        }
        if (offDutyAdjusted) {
            // Do not finish the display yet, alert that the off duty status was adjusted
            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                @Override
                public void execute(ISynchronizeAppContract.View view) {
                    view.displayOffDutyAdjusted(REQUEST_ALERT_PREVIOUS_OFF_DUTY_ADJUSTED);
                }
            });
        } else {
            addViewAction(new IViewAction<ISynchronizeAppContract.View>() {
                @Override
                public void execute(ISynchronizeAppContract.View view) {
                    view.finishDisplay(RESULT_OK);
                }
            });
        }
    }

    private void associateToVehicle(String address) {
        // The session generation is checked both before and after associateVehicle(), because a
        // logout can land while that call is running.
        if (!isSessionGenerationCurrent()) {
            // A logout already ended this request's session while the vehicle
            // connect was pending, so there is nothing left to associate or set up.
            Logger.get().w(LOG_TAG, String.format(Locale.US, "associateToVehicle(): skipping, driver %1$s logged out while the vehicle association was pending", mDriverId));
            return;
        }

        Logger.get().i(LOG_TAG, "associateToVehicle(): calling associateVehicle()");
        // The returned lastConnection is kept so that, after a logout, claimAssociationTeardown()
        // can tell whether this request still owns the live association.
        long lastConnection = VehicleApplication.getInstance().associateVehicle(address, 1, IVehicleAssociationEventData.EventSourceType.DriverLogin);

        // While the session is still current, the DVIR pre-trip is set up, but only when the DVIR
        // application exists.
        if (isSessionGenerationCurrent()) {
            DvirApplication dvirApp = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
            if (dvirApp != null) {
                Logger.get().i(LOG_TAG, "associateToVehicle(): calling setupPreTrip()");
                dvirApp.setupPreTrip();
            }
        } else {
            // The session ended while the association was committing. Revert it only
            // if this request still owns the live association; otherwise its owner
            // tears it down.
            if (!VehicleApplication.getInstance().claimAssociationTeardown(lastConnection)) {
                Logger.get().w(LOG_TAG, String.format(Locale.US, "associateToVehicle(): driver %1$s logged out while the association was committing, but it is no longer the live association - leaving it to its owner", mDriverId));
                return;
            }

            Logger.get().w(LOG_TAG, String.format(Locale.US, "associateToVehicle(): reverting association, driver %1$s logged out while it was committing", mDriverId));
            // The revert uses the driver id captured in start() and a DriverLogout event source,
            // mirroring the DriverLogin source of the association.
            VehicleApplication.getInstance().disassociateVehicle(mDriverId, 1, IVehicleAssociationEventData.EventSourceType.DriverLogout);
        }
    }

    /**
     * True only when LoginApplication's current generation for this slot, primary driver or
     * co-driver, still equals the snapshot taken in start().
     */
    private boolean isSessionGenerationCurrent() {
        return mLoginApplication.isSessionGenerationCurrent(mIsPrimaryDriver, mExpectedSessionGeneration);
    }

    /**
     * The view observes this for the progress message. Every value is posted from the background
     * thread.
     */
    public final LiveData<String> getProgressLiveData() {
        return mProgressLiveData;
    }
}
