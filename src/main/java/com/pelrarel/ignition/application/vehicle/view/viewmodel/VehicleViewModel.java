/*
 * Drives the vehicle association screen: it connects a vehicle, handles a failed connection with a
 * retry or paper log mode, disconnects after checking duty status, and uploads relay files when
 * the OTA files are valid. The public entry points start, result, alertButtonClick, backPressClick
 * and menuSelectionClick each post their work to one background handler. That handler reads and
 * writes shared fields such as mConnectRequestCode, mReconnectBtAddress and mAlertID. Screen work
 * is queued through addViewAction, and each activity started that way carries a request code that
 * brings its outcome back into result(), which picks the next step. The view gets its state from
 * three LiveData objects: the menu, the wait text and whether back is allowed.
 */
package com.pelrarel.ignition.application.vehicle.view.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.ota.worker.UpgradeRelay;
import com.pelrarel.ignition.application.setting.worker.RetrieveVideoSettings;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.IVehicleContract;
import com.pelrarel.ignition.application.vehicle.view.entity.VehicleWaitData;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.ipcevent.PaperLogModeChangedEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.task.NetTask;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vehicle associating view model.
 */
public class VehicleViewModel extends BaseViewModel<IVehicleContract.View> {
    private static final String LOG_TAG = "VehicleViewModel";

    /**
     * Holds the address from a failed connect attempt (request code 1) so that the retry in
     * request code 2 scans that same device. While it is empty, the retry falls back to the linked
     * OBC device id.
     */
    private String mReconnectBtAddress = "";

    /**
     * Each public entry point posts its body here, so the mutable fields below are read and
     * written in post order on this handler's thread. The handler is started in the constructor
     * and stopped in onCleared.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("VehicleViewModel");

    /**
     * One shared instance is changed in place and then posted again to mVehicleWaitLiveData.
     * Observers therefore get the same object each time, holding the latest title and message.
     */
    private final VehicleWaitData mVehicleWaitData;
    private final MutableLiveData<List<OptionListItem>> mMenuListLiveData;
    private final MutableLiveData<VehicleWaitData> mVehicleWaitLiveData;
    /**
     * Set to false once a relay upload is announced, so the view can block leaving the screen
     * while files upload. Nothing in this class sets it back to true.
     */
    private final MutableLiveData<Boolean> mCanBackLiveData;

    private final ApplicationManager mApplicationManager;
    private final VehicleApplication mVehicleApplication;
    private final DvirApplication mDvirApplication;
    private final HOSApplication mHosApplication;
    private final IDriverLogManager mDriverLogManager;

    /**
     * Computed once when the view model is built, and only when the HOS app is available.
     * alertIfPreviousOffDutyAdjusted reads it to choose between the adjustment alert and the home
     * screen.
     */
    private boolean mPreviousOffDutyWasAdjusted;

    /**
     * Id of the dialog last shown through showAlertDialog, which alertButtonClick uses to decide
     * what a button press means. 1 marks the warning before an upload and starts the upload. Any
     * other value (2 or 3, after an upload) completes the screen.
     */
    private int mAlertID;
    /**
     * Filled from the KEY_CONNECT_RESULT extra when request 9 does not return RESULT_OK, then sent
     * back by cancelAmgcLinkingProcess. If back is pressed before any such result, the int default
     * of 0 is sent.
     */
    private int mMobileApiLoginReasonFailure;

    private String mVehicleNameForMobileApiLogin;
    private boolean mIsMobileApiLogin;
    private boolean mIsForAmgcLinking;
    private String mApiCommand;
    /**
     * Request code passed to the scan activity and used to route its result in result(). start()
     * sets it to 9 for AMGC linking and to 1 otherwise. Until start() has run it is 0, which
     * matches no case in result().
     */
    private int mConnectRequestCode;

    /**
     * Screen mode kept from start(). completeVehicleScreen reads it: mode 2 finishes the screen
     * with a result, and other modes jump home.
     */
    private int mMode;

    /**
     * Constructor.
     *
     * @param application app.
     */
    public VehicleViewModel(Application application) {
        super(application);

        // Started before any entry point can post to it. Posts made before start() would not run.
        mBackgroundHandler.start();
        mVehicleWaitData = new VehicleWaitData();
        mMenuListLiveData = new MutableLiveData<>();
        mVehicleWaitLiveData = new MutableLiveData<>();
        mCanBackLiveData = new MutableLiveData<>();

        mApplicationManager = ApplicationManager.getInstance();
        mVehicleApplication = (VehicleApplication) mApplicationManager.getApplicationById(ApplicationID.APP_ID_VEHICLE);
        mDvirApplication = (DvirApplication) mApplicationManager.getApplicationById(ApplicationID.APP_ID_DVIR);
        mHosApplication = HOSApplication.getInstance();

        // Resolved once from the container. doPreDisconnectCheck and request code 10 in result()
        // read the driver log through it.
        mDriverLogManager = mContainer.resolve(IDriverLogManager.class);

        // setValue runs synchronously and must be called on the main thread, so these first values
        // assume the constructor runs there. Later updates come from the background handler and
        // use postValue instead.
        mMenuListLiveData.setValue(new ArrayList<>());
        mVehicleWaitLiveData.setValue(mVehicleWaitData);
        mCanBackLiveData.setValue(true);

        // Without the HOS app, mPreviousOffDutyWasAdjusted stays false and the adjustment alert is
        // never shown.
        if (mApplicationManager.isAppAvailable(ApplicationID.APP_ID_HOS)) {
            mPreviousOffDutyWasAdjusted = false;
            IDriverLogManager driverLogManager = mContainer.resolve(IDriverLogManager.class);
            // getDriverLog() may return null here, for example with no driver log loaded. In that
            // case the flag keeps its false value.
            if (driverLogManager.getDriverLog() != null) {
                mPreviousOffDutyWasAdjusted = driverLogManager.getDriverLog().checkPreviousDutyStatusOfTypeWasAdjusted(0);
            }
        }
    }

    /**
     * Return menu list LiveData.
     *
     * @return menu list LiveData
     */
    public LiveData<List<OptionListItem>> getMenuListLiveData() {
        return mMenuListLiveData;
    }

    /**
     * Return vehicle wait LiveData.
     *
     * @return vehicle wait LiveData
     */
    public LiveData<VehicleWaitData> getVehicleWaitLiveData() {
        return mVehicleWaitLiveData;
    }

    /**
     * Return can back LiveData.
     *
     * @return can back LiveData
     */
    public LiveData<Boolean> getCanBackLiveData() {
        return mCanBackLiveData;
    }

    /**
     * Start process.
     *
     * @param mode                         screen mode; 2 uploads the relay files
     * @param isForAmgcLinking             whether the screen is used for AMGC linking
     * @param isMobileApiLogin             whether the screen is used for a mobile API login
     * @param vehicleNameForMobileApiLogin vehicle name used for the mobile API login
     * @param apiCommand                   API command to run, or null
     * @param btAddress                    Bluetooth address used by the "truck" API command
     */
    public void start(final int mode, final boolean isForAmgcLinking, final boolean isMobileApiLogin, final String vehicleNameForMobileApiLogin,
                      final String apiCommand, final String btAddress) {

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The arguments are copied into fields inside the posted task, so any result(),
                // alertButtonClick() or menu click posted after start() sees these values.
                mMode = mode;
                mIsForAmgcLinking = isForAmgcLinking;
                mIsMobileApiLogin = isMobileApiLogin;
                mVehicleNameForMobileApiLogin = vehicleNameForMobileApiLogin;
                mApiCommand = apiCommand;

                String truckAddress = null;
                // Mode 2 drops the API command, so onCleared sends no completion broadcast for it.
                // truckAddress stays null because the API branch is skipped.
                if (mode == 2) {
                    mApiCommand = null;
                } else {
                    if (mApiCommand != null) {
                        // The match is case-insensitive, so "Truck" and "TRUCK" also pass
                        // btAddress on to connectVehicle below.
                        if (mApiCommand.equalsIgnoreCase("truck")) {
                            truckAddress = btAddress;
                        }
                    }
                }

                // For example, isForAmgcLinking true gives 9, so the scan result comes back to
                // case 9 in result(), and the Wi-Fi scan uses flags 7. When it is false the code
                // is 1 and the flags are 0.
                mConnectRequestCode = (isForAmgcLinking)
                        ? 9
                        : 1;

                // In mode 2 no menu is shown: if the OBC-to-OBC files are valid the upload warning
                // appears, otherwise the screen finishes with RESULT_OK through
                // completeVehicleScreen.
                if (mode == 2) {
                    if (OTAApplication.getInstance().isObcToObcFilesValid()) {
                        popupUpgradeRelay();
                    } else {
                        completeVehicleScreen();
                    }
                } else {
                    // posted with postValue because this runs on the background handler thread,
                    // not the main thread.
                    List<OptionListItem> menuList = mVehicleApplication.getVehicleMenuList(mIsForAmgcLinking);
                    mMenuListLiveData.postValue(menuList);

                    // A mobile API login on a device that needs a Wi-Fi hotspot starts the scan at
                    // once with flags 7 and the given vehicle name, without waiting for a menu
                    // choice.
                    if (mIsMobileApiLogin && DeviceUtils.deviceRequiresWifiHotspot()) {
                        addViewAction(new IViewAction<IVehicleContract.View>() {
                            @Override
                            public void execute(IVehicleContract.View view) {
                                VehicleApplication.startVehicleScanForMobileApiLogin(
                                        view.getActivity(),
                                        mConnectRequestCode,
                                        7,
                                        mVehicleNameForMobileApiLogin);
                            }
                        });
                    }

                    // Reads the apiCommand parameter, not the field. For example, apiCommand
                    // "truck" with btAddress set queues a scan for that address under
                    // mConnectRequestCode. "deselecttruck" runs the same duty-status check as the
                    // disconnect menu item.
                    if (apiCommand != null) {
                        if (apiCommand.equalsIgnoreCase("truck")) {
                            connectVehicle(truckAddress);
                        } else if (apiCommand.equalsIgnoreCase("deselecttruck")) {
                            doPreDisconnectCheck();
                        }
                    }
                }
            }
        });
    }

    /**
     * Processes results from Activities used by this view model.
     *
     * @param requestCode request code used in call to startActivityForResult( Intent, int )
     * @param resultCode  result code produced by Activity
     * @param data        payload Intent from Activity
     */
    public void result(final int requestCode, final int resultCode, final Intent data) {
        // Logged on the calling thread before posting. The real handling runs later on the
        // background handler, in the order results arrive.
        Logger.get().d(LOG_TAG, "result(): Request code: " + requestCode + " result code: " + resultCode);

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Looked up once per result. Several cases below call it without a null check;
                // only case 2 checks it for null.
                final LoginApplication loginApplication = LoginApplication.getInstance();
                switch (requestCode) {
                    case IBaseContract.REQUEST_WIFI_HOT_SPOT_ACCEPTED: {
                        // Scan for vehicles after the Wi-Fi suggested networks warning
                        final int scanFlags = (mConnectRequestCode == 9)
                                ? 7 : 0;
                        addViewAction(new IViewAction<IVehicleContract.View>() {
                            @Override
                            public void execute(IVehicleContract.View view) {
                                VehicleApplication.startVehicleScan(view.getActivity(),
                                        mConnectRequestCode,
                                        scanFlags);
                            }
                        });
                        break;
                    }

                    case 1: {
                        // Request code 1 is the ordinary scan or connect result. RESULT_OK shows
                        // the wait text first so the user sees progress while the association
                        // steps run on this thread.
                        if (resultCode == Activity.RESULT_OK) {
                            mVehicleWaitData.setTitle(mApplicationContext.getString(R.string.wait_title));
                            mVehicleWaitData.setMessage(mApplicationContext.getString(R.string.wait_message));
                            mVehicleWaitLiveData.postValue(mVehicleWaitData);

                            String btAddress;
                            boolean isConnected;
                            // With no Intent, the result counts as connected with an empty
                            // address. A non-null Intent without the connect extra counts as not
                            // connected, because the default is false.
                            if (data != null) {
                                btAddress = data.getStringExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS");
                                isConnected = data.getBooleanExtra("IScanVehicleContract.KEY_CONNECT_RESULT", false);
                            } else {
                                btAddress = "";
                                isConnected = true;
                            }

                            if (isConnected) {
                                // Run before associateVehicle, so the net task timestamp is
                                // adjusted before association events are produced.
                                NetTask.adjustLastEventSendTimeStamp(-1L);
                                mVehicleApplication.associateVehicle(btAddress, 1,
                                        IVehicleAssociationEventData.EventSourceType.ManualVehicleAssociation);
                                if (mDvirApplication != null) {
                                    mDvirApplication.setupPreTrip();
                                }
                                // After the DVIR pre-trip setup. It fetches video settings only
                                // when the video app is permitted.
                                retrieveVideoSettingList();

                                // When HOS asks for a duty status change, the prompt returns under
                                // request code 5, whose case calls alertIfPreviousOffDutyAdjusted.
                                // So both branches end at the adjustment alert or the home screen.
                                HOSApplication hosApplication = null;
                                boolean promptDutyStatus = false;
                                if (mApplicationManager.isAppAvailable(ApplicationID.APP_ID_HOS)) {
                                    hosApplication = (HOSApplication) mApplicationManager.getApplicationById(ApplicationID.APP_ID_HOS);
                                    promptDutyStatus = hosApplication.shouldPromptForDutyStatusChangeOnLogin(true);
                                }
                                if (hosApplication != null && promptDutyStatus) {
                                    final HOSApplication promptHosApplication = hosApplication;
                                    addViewAction(new IViewAction<IVehicleContract.View>() {
                                        @Override
                                        public void execute(IVehicleContract.View view) {
                                            promptHosApplication.promptForDutyStatusChange(view.getActivity(), DutyStatus.ONDUTY, 5, true);
                                        }
                                    });
                                } else {
                                    alertIfPreviousOffDutyAdjusted();
                                }
                            } else {
                                // Saved before the retry dialog so that case 2 can rescan the same
                                // device. The dialog uses request code 2, and its cancel button
                                // gives case 2 a result other than OK.
                                mReconnectBtAddress = btAddress;
                                addViewAction(new IViewAction<IVehicleContract.View>() {
                                    @Override
                                    public void execute(IVehicleContract.View view) {
                                        view.startConfirmActivityCannotGoBack(true,
                                                mApplicationContext.getString(R.string.vehicle_scan_connect_failed),
                                                null,
                                                false,
                                                mApplicationContext.getString(R.string.vehicle_scan_connect_try_again_msg),
                                                null, mApplicationContext.getString(R.string.btn_cancel),
                                                2);
                                    }
                                });
                            }
                        } else {
                            // Any result other than RESULT_OK from the scan, such as back, leaves
                            // the screen for home without associating.
                            addViewAction(new IViewAction<IVehicleContract.View>() {
                                @Override
                                public void execute(IVehicleContract.View view) {
                                    view.jumpToHomeScreen();
                                }
                            });
                        }
                        break;
                    }

                    case 9: {
                        if (resultCode == Activity.RESULT_OK) {
                            // Only the Bluetooth address is forwarded to the caller; data is
                            // dereferenced without a null check in this branch.
                            Intent intent = new Intent();
                            intent.putExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS",
                                    data.getStringExtra(
                                            "IScanVehicleContract.KEY_BLUETOOTH_ADDRESS"));

                            addViewAction(new IViewAction<IVehicleContract.View>() {
                                @Override
                                public void execute(IVehicleContract.View view) {
                                    // Finishes the screen and hands the selected address back to
                                    // the activity that started the AMGC link, instead of
                                    // associating the vehicle here.
                                    view.finishDisplayWithData(Activity.RESULT_OK, intent);
                                }
                            });
                        } else {
                            // When the scan returns no Intent, or the Intent lacks the extra, the
                            // failure reason is 2. cancelAmgcLinkingProcess then finishes with
                            // RESULT_CANCELED and this reason.
                            mMobileApiLoginReasonFailure = (data != null)
                                    ? data.getIntExtra("IScanVehicleContract.KEY_CONNECT_RESULT", 2)
                                    : 2;
                            cancelAmgcLinkingProcess();
                        }
                        break;
                    }

                    case 2: {
                        if (resultCode == Activity.RESULT_OK) {
                            // Retry after a failed connect. The scan is started with request code
                            // 1, so its outcome runs the association steps of case 1 again.
                            String btAddress = StringUtils.hasContent(mReconnectBtAddress)
                                    ? mReconnectBtAddress
                                    : VehicleApplication.getLinkedObc().getObcDeviceId();
                            addViewAction(new IViewAction<IVehicleContract.View>() {
                                @Override
                                public void execute(IVehicleContract.View view) {
                                    VehicleApplication.startVehicleScan(view.getActivity(),
                                            1,
                                            2,
                                            btAddress);
                                }
                            });
                        } else {
                            // When the user declines the retry and HOS is enabled, a non-exempt
                            // driver (or no login application) is offered paper log mode under
                            // request 3. An ELD-exempt driver gets a notice under request 8, which
                            // returns home. With HOS disabled, no action is queued and the screen
                            // stays as it is.
                            if (Config.getInstance().getSettingModule().isEnabledHOSApp()) {
                                if (loginApplication == null || !loginApplication.getDriver().isEldExempt()) {
                                    addViewAction(new IViewAction<IVehicleContract.View>() {
                                        @Override
                                        public void execute(IVehicleContract.View view) {
                                            view.startConfirmActivityCannotGoBack(true,
                                                    mApplicationContext.getString(R.string.enter_paper_log_mode_title),
                                                    null,
                                                    false,
                                                    mApplicationContext.getString(R.string.tip_enter_paper_log_mode),
                                                    null, mApplicationContext.getString(R.string.btn_cancel),
                                                    3);
                                        }
                                    });
                                } else {
                                    // ELD exempt drivers are asked to select a different vehicle instead of paper log mode.
                                    addViewAction(new IViewAction<IVehicleContract.View>() {
                                        @Override
                                        public void execute(IVehicleContract.View view) {
                                            view.startConfirmActivityCannotGoBack(true,
                                                    mApplicationContext.getString(R.string.vehicle_scan_connect_failed),
                                                    null, true,
                                                    mApplicationContext.getString(R.string.tip_select_different_vehicle),
                                                    null, null,
                                                    8);
                                        }
                                    });
                                }
                            }
                        }
                        break;
                    }

                    // Associates the vehicle even though the connection failed, using the linked
                    // OBC id, and then puts the drivers into paper log mode.
                    case 3: {
                        // User confirmed entering paper log mode.
                        if (resultCode == Activity.RESULT_OK) {
                            mVehicleApplication.associateVehicle(VehicleApplication.getLinkedObc().getObcDeviceId(),
                                    1,
                                    IVehicleAssociationEventData.EventSourceType.ManualVehicleAssociation);
                            if (mDvirApplication != null) {
                                mDvirApplication.setupPreTrip();
                            }
                            // One timestamp is used for both drivers, so the driver and the
                            // co-driver enter paper log mode at the same instant. A driver already
                            // in paper log mode is left as is.
                            DTDateTime eventDateTime = DTDateTime.now();
                            PaperLogMode paperLogMode = loginApplication.getDriverSession().getPaperLogMode();
                            if (!paperLogMode.isInPaperLogMode()) {
                                paperLogMode.startPaperLogMode(loginApplication.getDriverId(), eventDateTime, PaperLogModeChangedEventData.EventSourceType.ConnectFailedAtVehicleAssociated);
                            }
                            if (loginApplication.isCoLogin()) {
                                paperLogMode = loginApplication.getCoDriverSession().getPaperLogMode();
                                if (!paperLogMode.isInPaperLogMode()) {
                                    paperLogMode.startPaperLogMode(loginApplication.getCoDriverId(), eventDateTime, PaperLogModeChangedEventData.EventSourceType.ConnectFailedAtVehicleAssociated);
                                }
                            }

                            // As in case 1, video settings are fetched after association, and then
                            // the screen goes home. Declining (the else branch) goes home without
                            // associating.
                            retrieveVideoSettingList();
                            addViewAction(new IViewAction<IVehicleContract.View>() {
                                @Override
                                public void execute(IVehicleContract.View view) {
                                    view.jumpToHomeScreen();
                                }
                            });
                        } else {
                            addViewAction(new IViewAction<IVehicleContract.View>() {
                                @Override
                                public void execute(IVehicleContract.View view) {
                                    view.jumpToHomeScreen();
                                }
                            });
                        }
                        break;
                    }

                    // Result of the stop-OBC screen that disconnectVehicle opens with request code
                    // 4. Any result except RESULT_CANCELED disassociates the vehicle, and
                    // RESULT_OK is not required.
                    case 4: {
                        if (resultCode != Activity.RESULT_CANCELED) {
                            mVehicleWaitData.setTitle(mApplicationContext.getString(R.string.wait_title));
                            mVehicleWaitData.setMessage(mApplicationContext.getString(R.string.wait_message));
                            mVehicleWaitLiveData.postValue(mVehicleWaitData);

                            if (mDvirApplication != null) {
                                mDvirApplication.setupPostTrip(false);
                            }
                            mVehicleApplication.disassociateVehicle(1,
                                    IVehicleAssociationEventData.EventSourceType.ManualVehicleDisassociation);

                            // After disassociating, valid OBC-to-OBC files lead to the relay
                            // upload. Otherwise the screen completes according to mMode.
                            if (OTAApplication.getInstance().isObcToObcFilesValid()) {
                                popupUpgradeRelay();
                            } else {
                                completeVehicleScreen();
                            }
                        } else {
                            addViewAction(new IViewAction<IVehicleContract.View>() {
                                @Override
                                public void execute(IVehicleContract.View view) {
                                    view.jumpToHomeScreen();
                                }
                            });
                        }
                        break;
                    }

                    // Result of the duty-status prompt started by promptForDutyStatusChange with
                    // request code 10. On RESULT_OK, a current duty status of 0 stops personal
                    // conveyance and 3 stops yard move, and then the disconnect continues. Any
                    // other result leaves the vehicle connected.
                    case 10: {
                        if (resultCode == Activity.RESULT_OK) {
                            boolean isPrimary = loginApplication.isPrimaryDriverActive();
                            IDriverLog driverLog = mDriverLogManager.getDriverLog(isPrimary);
                            if (driverLog != null) {
                                if (driverLog.getCurrentDutyStatus() == 0) {
                                    // The driver log used here comes from getDriverLog() with no
                                    // argument, while the status check above used the active
                                    // driver's log from getDriverLog(isPrimary).
                                    PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog(), DTDateTime.now(), null, true);
                                } else if (driverLog.getCurrentDutyStatus() == 3) {
                                    YardMoveHandler.getInstance().stopYardMove(driverLog);
                                }
                            }
                            disconnectVehicle();
                        }
                        break;
                    }

                    case 5: {
                        alertIfPreviousOffDutyAdjusted();
                        break;
                    }

                    // Same branch as mode 2 in start() and the disassociation in case 4: the relay
                    // upload if the files are valid, otherwise completeVehicleScreen.
                    case 6: {
                        if (OTAApplication.getInstance().isObcToObcFilesValid()) {
                            popupUpgradeRelay();
                        } else {
                            completeVehicleScreen();
                        }
                        break;
                    }
                    // Request code 7 comes from the off-duty adjustment alert and 8 from the
                    // select-a-different-vehicle notice. Both only need acknowledging, so both go
                    // home whatever the result.
                    case 7:
                    case 8:
                        addViewAction(new IViewAction<IVehicleContract.View>() {
                            @Override
                            public void execute(IVehicleContract.View view) {
                                view.jumpToHomeScreen();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Leave the vehicle screen: in relay upload mode the screen finishes with a result,
     * otherwise it jumps to the home screen.
     */
    private void completeVehicleScreen() {
        // Mode 2 finishes with RESULT_OK and an empty Intent, so the caller gets no extras.
        if (mMode == 2) {
            final Intent intent = new Intent();
            addViewAction(new IViewAction<IVehicleContract.View>() {
                @Override
                public void execute(IVehicleContract.View view) {
                    view.finishDisplayWithData(Activity.RESULT_OK, intent);
                }
            });
        } else {
            addViewAction(new IViewAction<IVehicleContract.View>() {
                @Override
                public void execute(IVehicleContract.View view) {
                    view.jumpToHomeScreen();
                }
            });
        }
    }

    /**
     * Announces the upload: it blocks back, shows the prepare text, and shows the warning with
     * alert id 1. The upload itself starts only when alertButtonClick sees that id.
     */
    private void popupUpgradeRelay() {
        Logger.get().d(LOG_TAG, "popupUpgradeRelay(): vehicle ID: " + VehicleApplication.getLinkedObc().getObcDeviceId());
        mCanBackLiveData.postValue(false);
        mVehicleWaitData.setTitle(mApplicationContext.getString(R.string.vehicle_title_name));
        mVehicleWaitData.setMessage(mApplicationContext.getString(R.string.ota_app_prepare_for_uploading_files));
        mVehicleWaitLiveData.postValue(mVehicleWaitData);

        final String dialogTitle = mApplicationContext.getString(R.string.msg_warn_txt_big);
        final String dialogContent = mApplicationContext.getString(R.string.ota_app_relay_upload_in_progress);
        showAlertDialog(dialogTitle, dialogContent, 1);
    }

    /**
     * Runs the upload synchronously on the background handler thread. Each progress message
     * replaces the wait text and is posted again. Success stamps the linked OBC's update time and
     * shows alert 3, and failure shows alert 2. Both ids differ from 1, so the next button press
     * completes the screen.
     */
    private void startUpgradeRelay() {
        Boolean isSuccess = new UpgradeRelay().doOperation(new IOnUpdateMessage() {
            @Override
            public void updateMessage(String message) {
                mVehicleWaitData.setMessage(message);
                mVehicleWaitLiveData.postValue(mVehicleWaitData);
            }
        });
        if (isSuccess) {
            VehicleApplication.getLinkedObc().setLastUpdateTime(DTDateTime.now());
            OTAApplication.getInstance().createUpdateExceptionEvent();
            final String dialogTitle = mApplicationContext.getString(R.string.ota_app_upload_complete);
            final String dialogContent = mApplicationContext.getString(R.string.ota_app_obc_all_done);
            showAlertDialog(dialogTitle, dialogContent, 3);
        } else {
            final String dialogTitle = mApplicationContext.getString(R.string.ota_app_update_error);
            final String dialogContent = mApplicationContext.getString(R.string.ota_app_update_error_text);
            showAlertDialog(dialogTitle, dialogContent, 2);
        }
    }

    /**
     * Last step after association or the HOS prompt. When the previous off-duty status was
     * adjusted, the alert's result comes back under request code 7, which goes home. Otherwise the
     * screen goes home at once.
     */
    private void alertIfPreviousOffDutyAdjusted() {
        if (mPreviousOffDutyWasAdjusted) {
            addViewAction(new IViewAction<IVehicleContract.View>() {
                @Override
                public void execute(IVehicleContract.View view) {
                    view.startConfirmActivityCannotGoBack(false,
                            mApplicationContext.getString(R.string.login_alert_previous_off_duty_adjustment_title), null, true,
                            mApplicationContext.getString(R.string.login_alert_previous_off_duty_adjustment), null, null,
                            7);
                }
            });
        } else {
            addViewAction(new IViewAction<IVehicleContract.View>() {
                @Override
                public void execute(IVehicleContract.View view) {
                    view.jumpToHomeScreen();
                }
            });
        }
    }

    /**
     * RetrieveVideoSettings is built with 1 and runs synchronously with a null callback, so
     * nothing here uses its result. It is skipped when the video app is not permitted.
     */
    private void retrieveVideoSettingList() {
        boolean videoPermission = mApplicationManager.isAppPermitted(ApplicationID.APP_ID_VIDEO);
        if (videoPermission) {
            RetrieveVideoSettings retrieveVideoSettings = new RetrieveVideoSettings(1);
            retrieveVideoSettings.doOperation(null);
        }
    }

    /**
     * Scans with flags 2 for the given address under mConnectRequestCode. The address can be null
     * when start() got the "truck" command with no Bluetooth address.
     */
    private void connectVehicle(String address) {
        final String btAddress = address;
        addViewAction(new IViewAction<IVehicleContract.View>() {
            @Override
            public void execute(IVehicleContract.View view) {
                VehicleApplication.startVehicleScan(view.getActivity(),
                        mConnectRequestCode,
                        2, btAddress);
            }
        });
    }

    /**
     * Stops the video heartbeat and sets up the DVIR post trip before the queued stop-OBC screen
     * can act. Its result comes back under request code 4, where disassociation happens.
     */
    private void disconnectVehicle() {
        // stop video heartbeat thread
        mApplicationManager.stopVideoHeartbeatThread();
        addViewAction(new IViewAction<IVehicleContract.View>() {
            @Override
            public void execute(IVehicleContract.View view) {
                view.showCheckStopObcScreen(view, 4);
            }
        });
        if (mDvirApplication != null) {
            mDvirApplication.setupPostTrip(false);
        }
    }

    /**
     * Finishes the screen with RESULT_CANCELED and the last failure reason from
     * mMobileApiLoginReasonFailure. It is reached from a failed request 9 or from back during AMGC
     * linking.
     */
    private void cancelAmgcLinkingProcess() {
        final Intent intent = new Intent();
        intent.putExtra("IScanVehicleContract.KEY_CONNECT_RESULT",
                mMobileApiLoginReasonFailure);
        addViewAction(new IViewAction<IVehicleContract.View>() {
            @Override
            public void execute(IVehicleContract.View view) {
                view.finishDisplayWithData(Activity.RESULT_CANCELED, intent);
            }
        });
    }

    /**
     * The id is stored before the dialog is queued, so a button press that follows sees the id of
     * this dialog. A second call before the press replaces it.
     */
    private void showAlertDialog(final String dialogTitle, final String dialogContent, int alertID) {
        mAlertID = alertID;
        addViewAction(new IViewAction<IVehicleContract.View>() {
            @Override
            public void execute(IVehicleContract.View view) {
                view.showAlertDialog(dialogTitle, dialogContent);
            }
        });
    }

    /**
     * Process alert dialog button clicks which are taken care of within this class.
     */
    @SuppressWarnings("unused")
    public void alertButtonClick() {
        // Posted like the other entry points, so it runs after work already queued, such as the
        // upload warning from popupUpgradeRelay.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAlertID != 1) {
                    completeVehicleScreen();
                } else {
                    // The warning is removed before the upload starts, because the upload blocks
                    // this thread until it ends. The outcome dialog then replaces the warning.
                    addViewAction(new IViewAction<IVehicleContract.View>() {
                        @Override
                        public void execute(IVehicleContract.View view) {
                            view.removeAlertDialog();
                        }
                    });
                    startUpgradeRelay();
                }
            }
        });
    }

    /**
     * Process back button clicks which are taken care of within this class.
     */
    @SuppressWarnings("unused")
    public void backPressClick() {
        // Outside AMGC linking, back does nothing here and leaves handling to the view.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsForAmgcLinking) {
                    // User cancels selecting a vehicle during AMGC linking.
                    cancelAmgcLinkingProcess();
                }
            }
        });
    }

    /**
     * Menu selection click.
     *
     * @param selectedOptionListItem OptionListItem
     */
    public void menuSelectionClick(final OptionListItem selectedOptionListItem) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Menu item ids: 3 runs the disconnect check, 1 reconnects to the linked OBC, and
                // 2 scans, with the Wi-Fi hotspot warning shown first when needed. Unavailable
                // items show their reason under request code -1, which result() ignores.
                int id = selectedOptionListItem.getItemId();
                if (selectedOptionListItem.isAvailable()) {
                    switch (id) {
                        case 3:
                            doPreDisconnectCheck();
                            break;
                        case 1: {
                            String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
                            connectVehicle(btAddress);
                            break;
                        }
                        case 2:
                            // The resolved manager is not used in this branch.
                            IWiFiNetworkManager wifiManager = Container.getInstance().resolve(IWiFiNetworkManager.class);
                            // The warning is shown only on devices that need a hotspot and only
                            // until it has been confirmed. Its result comes back as
                            // REQUEST_WIFI_HOT_SPOT_ACCEPTED, which starts the same scan as the
                            // else branch.
                            if (!IgnitionGlobals.isConnectWiFiHotspotPermissionWarningConfirmed() && DeviceUtils.deviceRequiresWifiHotspot()) {
                                addViewAction(new IViewAction<IVehicleContract.View>() {
                                    @Override
                                    public void execute(IVehicleContract.View view) {
                                        IHosUi ui = mContainer.resolve(IHosUi.class);
                                        ui.showAllowWiFiSuggestedNetworksWarning(view.getContext(), IBaseContract.REQUEST_WIFI_HOT_SPOT_ACCEPTED);
                                    }
                                });
                            } else {
                                final int scanFlags = (mConnectRequestCode == 9)
                                        ? 7 : 0;
                                addViewAction(new IViewAction<IVehicleContract.View>() {
                                    @Override
                                    public void execute(IVehicleContract.View view) {
                                        VehicleApplication.startVehicleScan(view.getActivity(),
                                                mConnectRequestCode,
                                                scanFlags);
                                    }
                                });
                            }
                            break;

                        default:
                            break;
                    }
                } else {
                    final String titleBarTitleName = selectedOptionListItem.getNotAvailableReasonTitle();
                    final String confirmMessage = selectedOptionListItem.getNotAvailableReasonMessage();
                    addViewAction(new IViewAction<IVehicleContract.View>() {
                        @Override
                        public void execute(IVehicleContract.View view) {
                            view.startConfirmActivityCannotGoBack(true,
                                    titleBarTitleName,
                                    null, true,
                                    confirmMessage,
                                    null, null, -1);
                        }
                    });
                }
            }
        });
    }

    /**
     * Without a driver log, both checks stay false and the vehicle disconnects at once. An active
     * yard move is checked first and asks for ON DUTY. Active personal conveyance asks for OFF
     * DUTY. The prompt's result comes back under request code 10.
     */
    private void doPreDisconnectCheck() {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        LoginApplication loginApplication = LoginApplication.getInstance();
        boolean isPrimary = loginApplication.isPrimaryDriverActive();
        boolean activePCTime = false;
        boolean isYardMoveActive = false;
        if (driverLog != null) {
            activePCTime = driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now());
            isYardMoveActive = YardMoveHandler.getInstance().isYardMoveActive();
        }
        if (isYardMoveActive) {
            promptForDutyStatusChange(isPrimary, DutyStatus.ONDUTY);
        } else if (activePCTime) {
            promptForDutyStatusChange(isPrimary, DutyStatus.OFFDUTY);
        } else {
            disconnectVehicle();
        }
    }

    /**
     * When mHosApplication is null, no prompt is queued and the disconnect does not continue.
     */
    private void promptForDutyStatusChange(final boolean isPrimary, final int dutyStatus) {
        if (mHosApplication != null) {
            addViewAction(new IViewAction<IVehicleContract.View>() {
                @Override
                public void execute(IVehicleContract.View view) {
                    mHosApplication.promptForDutyStatusChange(view.getActivity(), dutyStatus,
                            10,
                            isPrimary);
                }
            });
        }
    }

    @Override
    public void onCleared() {
        // A broadcast is sent only when an API command is still set. It reports the command in
        // KEY_VEHICLE_API_COMMAND so the sender learns that the screen has closed. Mode 2 cleared
        // it, so no broadcast is sent in that mode.
        if (mApiCommand != null) {
            LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(new Intent()
                    .setAction("IVehicleContract.VEHICLE_API_COMPLETED_ACTION")
                    .putExtra("IVehicleContract.KEY_VEHICLE_API_COMMAND", mApiCommand));
        }
        // The handler is stopped before super.onCleared(), so this class queues no work after the
        // view model is cleared.
        mBackgroundHandler.stop();
        super.onCleared();
    }
}
