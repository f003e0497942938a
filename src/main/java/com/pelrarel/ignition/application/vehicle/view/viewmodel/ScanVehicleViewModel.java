/*
 * Drives the vehicle scan screen. It finds vehicles through VehicleDiscovery, takes a choice from
 * the user or from a mobile API login, connects to the chosen on-board unit, links it to the
 * driver, and ends the screen with a result Intent. The public entry points start, scanClick,
 * menuItemClick and alertButtonClick post their work to mBackgroundHandler, where the connect, RT2
 * and version-check operations run synchronously. The integer mode picks the path: some modes
 * connect at once, while others run discovery and then performVehicleSelect. A successful connect
 * goes through postProcessAvlDataRead, linkObcToMobile and checkObcVersion before finishScan.
 * Every UI effect is queued as a view action, and a shared WaitEvent ties each wait screen's
 * display to its later dismissal.
 */
package com.pelrarel.ignition.application.vehicle.view.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.BluetoothUtils;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.WaitEvent;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.ota.worker.ObcVersionCheck;
import com.pelrarel.ignition.application.setting.worker.CheckRt2;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.discovery.IDiscoveredVehicle;
import com.pelrarel.ignition.application.vehicle.discovery.IVehicleDiscovery;
import com.pelrarel.ignition.application.vehicle.discovery.VehicleDiscovery;
import com.pelrarel.ignition.application.vehicle.view.IScanVehicleContract;
import com.pelrarel.ignition.application.vehicle.view.entity.ScanVehicleListItem;
import com.pelrarel.ignition.application.vehicle.view.entity.VehicleWaitData;
import com.pelrarel.ignition.application.vehicle.worker.ReadAvlData;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * ViewModel class for the "Scan Vehicle" screen
 */
public class ScanVehicleViewModel extends BaseViewModel<IScanVehicleContract.View> implements IVehicleDiscovery.OnVehicleDiscoveryListener {

    private static final String LOG_TAG = "ScanVehicleViewModel";
    /**
     * Suffix added to the driver's name to form the SharedPreferences file that holds that
     * driver's used-vehicle history.
     */
    public static final String VEH_LIST = "vehicleList";
    /**
     * Key in that preferences file whose value is the used-vehicle map as JSON, mapping a UTC time
     * string to a vehicle name.
     */
    public static final String USED_VEHICLES = "UsedVehicles";

    /**
     * Flow selector set by start. start handles modes 8, 6, 2 and 9 directly and scans for any
     * other value. performVehicleSelect branches on 5, 6, 1 and 7, and checkObcVersion runs its
     * check only for 0, 1 and 2.
     */
    private int mMode;
    /**
     * Outcome of the last tryConnect. finishScan reports it, and checkObcVersion requires it to be
     * true. It starts false and only tryConnect changes it.
     */
    private boolean mConnectResult;
    /**
     * Cleared by showWaitScreen and fired once the view has displayed the wait screen, so
     * dismissWaitScreen can wait for the screen to appear before closing it.
     */
    private final WaitEvent mDisplayWait = new WaitEvent();
    /**
     * Address of the unit being linked or checked, reported in the result Intent. Modes 8 and 2,
     * performVehicleSelect and the IVGA branch of linkObcToMobile overwrite it.
     */
    private String mLastCheckedBtAddress = "";
    /**
     * Static, so every instance and every show and finish call use the same wait screen id for the
     * life of the process.
     */
    private static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    /**
     * Set by start. When true on a device that needs a Wi-Fi hotspot, discovery picks the vehicle
     * named mVehicleNameForMobileApiLogin with no user input.
     */
    private boolean mIsMobileApiLogin;
    private String mVehicleNameForMobileApiLogin;

    // The vehicles that we discovered.
    private final List<ScanVehicleListItem> mVehicleList = new ArrayList<>();

    /**
     * A single instance is reused for every wait message and posted again after each change
     * instead of being replaced.
     */
    private final VehicleWaitData mVehicleWaitData;
    /**
     * Always holds mVehicleList itself. The list is changed in place and posted again through
     * updateMenuListLiveData so observers see each change.
     */
    private final MutableLiveData<List<ScanVehicleListItem>> mMenuListLiveData;
    private final MutableLiveData<VehicleWaitData> mVehicleWaitLiveData;

    /**
     * Replaced by start and created lazily by scanTruck. It is destroyed before start makes a new
     * one, when a vehicle is selected, and in onCleared.
     */
    private IVehicleDiscovery mVehicleDiscovery;

    /**
     * Runs the work posted by start, scanClick, menuItemClick and alertButtonClick. It is started
     * in the constructor and stopped in onCleared.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("ScanVehicleViewModel");

    /**
     * Upper bound in milliseconds that dismissWaitScreen waits for the wait screen to be shown.
     */
    private static final long DISPLAY_WAIT_TIMEOUT = 2000;

    private final IObcManager mObcManager;
    private final VehicleApplication mVehicleApplication;

    /**
     * Can be null; each use below checks for that first.
     */
    private final DvirApplication mDvirApplication;


    /**
     * Starts the background handler before any start call can post to it. Both LiveData objects
     * are seeded with setValue, which LiveData allows only on the main thread, so observers get
     * the empty list and wait data at once.
     */
    public ScanVehicleViewModel(Application application) {
        super(application);
        mBackgroundHandler.start();

        mVehicleWaitData = new VehicleWaitData();
        mMenuListLiveData = new MutableLiveData<>();
        mVehicleWaitLiveData = new MutableLiveData<>();

        mObcManager = mContainer.resolve(IObcManager.class);
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        mVehicleApplication = (VehicleApplication)applicationManager.getApplicationById(ApplicationID.APP_ID_VEHICLE);
        mDvirApplication = (DvirApplication)applicationManager.getApplicationById(ApplicationID.APP_ID_DVIR);

        mMenuListLiveData.setValue(mVehicleList);
        mVehicleWaitLiveData.setValue(mVehicleWaitData);
    }

    public LiveData<List<ScanVehicleListItem>> getMenuListLiveData() {
        return mMenuListLiveData;
    }

    public LiveData<VehicleWaitData> getVehicleWaitLiveData() {
        return mVehicleWaitLiveData;
    }

    /**
     * Records the launch parameters on the background handler and chooses the flow by mode. Any
     * earlier discovery is destroyed first so only the newest instance reports vehicles. Modes 8,
     * 2 and 9 go through tryConnect, mode 6 goes through tryConnectRt2, and any other mode starts
     * a scan.
     */
    public void start(final int mode, final String lastCheckedBtAddress, final boolean isMobileApiLogin, final String vehicleNameForMobileApiLogin) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mMode = mode;
                mLastCheckedBtAddress = lastCheckedBtAddress;
                mIsMobileApiLogin = isMobileApiLogin;
                mVehicleNameForMobileApiLogin = vehicleNameForMobileApiLogin;
                if(mVehicleDiscovery != null){
                    mVehicleDiscovery.destroy();
                }
                mVehicleDiscovery = new VehicleDiscovery(mApplicationContext, mMode);

                switch (mMode) {
                    // Reconnects to the black box address stored on the linked OBC with the device
                    // type saved there. That address is also kept for the result Intent.
                    case 8: {
                        String msg = mApplicationContext.getString(R.string.vehicle_try_connecting_msg);
                        String address = VehicleApplication.getLinkedObc().getBlackBoxAddress();
                        mLastCheckedBtAddress = address;
                        IObc.TelematicsDeviceType deviceType = VehicleApplication.getLinkedObc().getTelematicsDeviceType();

                        mObcManager.set(deviceType, address, mApplicationContext);

                        tryConnect(address, msg);
                        break;
                    }
                    // Uses the address the caller passed in, always with the XRSRelay type.
                    case 6: {
                        mObcManager.set(IObc.TelematicsDeviceType.XRSRelay, mLastCheckedBtAddress, mApplicationContext);
                        tryConnectRt2(mLastCheckedBtAddress, mApplicationContext.getString(R.string.vehicle_try_reconnecting_msg));
                        break;
                    }
                    // Connects to the address the caller passed in. The device type decides
                    // whether the address is also stored as the black box address before
                    // connecting.
                    case 2: {
                        showWaitScreen(mApplicationContext.getString(R.string.wait_message));
                        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
                        String msg;
                        IObc.TelematicsDeviceType deviceType;
                        // The linked and the inspection OBC could be the same. Or could potentially be different.
                        if (BluetoothUtils.isSameBtAddress(linkedObc.getObcDeviceId(), mLastCheckedBtAddress)) {
                            //This is the OBC we are already connected to. Use the telematics device type
                            //we have retrieved from the server.
                            msg = mApplicationContext.getString(R.string.vehicle_try_reconnecting_msg);
                            deviceType = linkedObc.getTelematicsDeviceType();
                        } else {
                            //The inspected OBC is different from the linked one. In this case we have no
                            // other choice but to use the tractor's telematics device type.
                            msg = mApplicationContext.getString(R.string.vehicle_try_connecting_msg);
                            Tractor tractor = Fleet.getInstance().getTractorByAddress(mLastCheckedBtAddress);
                            if (tractor != null) {
                                deviceType = tractor.getTelematicsDeviceType();
                            } else {
                                //It should never happen. But just in case
                                deviceType = IObc.TelematicsDeviceType.Unknown;
                            }
                        }

                        // For a black box type the address is written to the linked OBC and
                        // persisted with IgnitionGlobals.save before the manager is pointed at it.
                        if (IObc.TelematicsDeviceType.isBlackBox(deviceType)) {
                            linkedObc.setBlackBoxAddress(mLastCheckedBtAddress);
                            IgnitionGlobals.save();
                            //We know what type of OBC we are inspecting. Use it.
                            mObcManager.set(deviceType, mLastCheckedBtAddress, mApplicationContext);
                        } else {
                            //If the OBC is not a black box or its type could not be determined, treat it as a relay.
                            mObcManager.set(IObc.TelematicsDeviceType.XRSRelay, mLastCheckedBtAddress, mApplicationContext);
                        }
                        // tryConnect dismisses the generic wait screen shown above and shows its
                        // own connecting message.
                        tryConnect(mLastCheckedBtAddress, msg);
                        break;
                    }
                    // Connects using this device's own Bluetooth address with the IVGA type.
                    // linkObcToMobile later replaces that address with its hex form.
                    case 9: {
                        showWaitScreen(mApplicationContext.getString(R.string.wait_message));
                        String msg = mApplicationContext.getString(R.string.vehicle_try_connecting_msg);
                        String address = DeviceUtils.getBluetoothAddress();
                        mObcManager.set(IObc.TelematicsDeviceType.IVGA, address, mApplicationContext);
                        tryConnect(address, msg);
                        break;
                    }
                    default: {
                        //Reset the flag that OBC information was shown.
                        mVehicleApplication.setShowObcInformationDetail(false);
                        // scanTruck clears the list and starts discovery. The selection then
                        // arrives through menuItemClick, or automatically in onVehicleDiscovered.
                        scanTruck();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Handles a chosen vehicle, whether the user tapped it or it was matched automatically for a
     * mobile API login. It first records the choice in the driver's used-vehicle history. It then
     * routes by mode to an RT2 check, a scan-only finish, a register-and-finish, or a full
     * connect.
     */
    private void performVehicleSelect(IDiscoveredVehicle selectedItem) {
        // History is kept only while a driver is logged in. Any failure while reading or writing
        // it is logged and does not stop the selection.
        if (LoginApplication.getInstance().getDriver() != null) {
            try {
                String driverName = LoginApplication.getInstance().getDriver().getName();
                SharedPreferences preferences = mApplicationContext.getSharedPreferences(driverName + VEH_LIST, Context.MODE_PRIVATE);
                String prevVehicleList = preferences.getString(USED_VEHICLES, "");

                // Reads the stored JSON map, and uses a new empty map when nothing parses into
                // one. Each selection adds one entry keyed by the current UTC time string, and no
                // entry is removed here. So picking the same vehicle twice adds two entries, while
                // two picks with the same time string keep only the later one.
                HashMap<String, String> itemList = new Gson().fromJson(prevVehicleList, HashMap.class);
                HashMap<String, String> usedVehicles = new HashMap<>();
                Gson vehicleGson = new Gson();
                if(itemList == null){
                    itemList = new HashMap<>();
                }
                usedVehicles.put(DTDateTime.now().toUniversalString(), selectedItem.getName());
                itemList.putAll(usedVehicles);
                String vehicleList= vehicleGson.toJson(itemList);
                preferences.edit().putString(USED_VEHICLES, vehicleList).apply();
            } catch (Exception e) {
                Logger.get().e(LOG_TAG, e.toString());
            }
        }

        // Set first so every branch below, and the result Intent, use the selected address.
        mLastCheckedBtAddress = selectedItem.getAddress();
        IObc.TelematicsDeviceType deviceType = selectedItem.getDeviceType();
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        switch (mMode) {
            // Mode 5 first dismisses the wait screen shown by menuItemClick, then shares the mode
            // 6 path. In that path tryConnectRt2 shows its own screen and postProcessRt2Talk
            // dismisses it.
            case 5:
                dismissWaitScreen();
                // fall through
            case 6: {
                mObcManager.set(IObc.TelematicsDeviceType.XRSRelay, mLastCheckedBtAddress, mApplicationContext);
                tryConnectRt2(mLastCheckedBtAddress, mApplicationContext.getString(R.string.setting_update_rt2_start));
                break;
            }
            // Only reports the address. The OBC manager and the linked OBC are left unchanged.
            case 1: {
                dismissWaitScreen();
                finishScanOnly(mLastCheckedBtAddress);
                break;
            }
            // Registers the chosen unit as the linked OBC with its reported type and name, but
            // does not connect to it.
            case 7: {
                dismissWaitScreen();
                mObcManager.set(deviceType, mLastCheckedBtAddress, mApplicationContext);
                linkedObc.registerObc(selectedItem.getAddress(), selectedItem.getName());
                linkedObc.setTelematicsDeviceType(deviceType);
                finishScanOnly(mLastCheckedBtAddress);
                break;
            }
            default: {
                // Full connect: drops any connection to a different previously linked unit, points
                // the manager at the new address, and connects.
                Logger.get().d(LOG_TAG, String.format("performVehicleSelect(): linkedBtAddress=%1$s, btAddress=%2$s", linkedObc.getObcDeviceId(), mLastCheckedBtAddress));

                // do they have a previously linked(connected) OBC
                //  and the OBC in the list is different from the linked obc
                if (StringUtils.hasContent(linkedObc.getObcDeviceId()) &&
                        !BluetoothUtils.isSameBtAddress(linkedObc.getObcDeviceId(), mLastCheckedBtAddress)) {
                    IObc obc = mObcManager.get();
                    if (obc != null) {
                        disconnectObc(obc);
                    }
                }

                // Black box types keep their own type, and their address is stored as the black
                // box address. Any type that isBlackBox rejects is handled as XRSRelay.
                if (IObc.TelematicsDeviceType.isBlackBox(deviceType)) {
                    linkedObc.setBlackBoxAddress(mLastCheckedBtAddress);
                    mObcManager.set(deviceType, mLastCheckedBtAddress, mApplicationContext);
                } else {
                    mObcManager.set(IObc.TelematicsDeviceType.XRSRelay, mLastCheckedBtAddress, mApplicationContext);
                }
                String msg = mApplicationContext.getString(R.string.vehicle_try_connecting_msg);
                tryConnect(mLastCheckedBtAddress, msg);
                break;
            }
        }
    }

    /**
     * Disconnects only while holding the OBC lock, and releases the lock even if disconnect
     * throws. Before the call it marks the linked OBC disconnected and calls
     * ConnectStats.incObcConnections(false). If the lock cannot be obtained, nothing changes and
     * only an error is logged.
     */
    private void disconnectObc(IObc obc) {
        if (obc.waitForLock()) {
            try {
                ConnectStats.incObcConnections(false);
                VehicleApplication.getLinkedObc().setConnected(false);
                obc.disconnect();
            } finally {
                obc.releaseLock();
            }
        } else {
            Logger.get().e(LOG_TAG, "disconnectObc(): failed to obtain OBC lock. Unable to disconnect from the OBC");
        }
    }

    /**
     * Ends a scan-only flow (modes 1 and 7) with the given address and a connect result of false,
     * because no connection is tried on this path.
     */
    private void finishScanOnly(String address) {
        Intent data = new Intent();
        data.putExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS", address);
        data.putExtra("IScanVehicleContract.KEY_CONNECT_RESULT", false);
        data.putExtra("IScanVehicleContract.KEY_MODE", mMode);

        IObc obc = Container.getInstance().resolve(IObcManager.class).get();
        // On Android 10 (API 29) with a hotspot-providing OBC, a Wi-Fi alert is shown instead of
        // finishing. The alert button later calls alertButtonClick, which runs finishScan. A
        // scan-only mode may run with no OBC set yet.
        if(obc != null && obc.providesWifiHotspot() && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            addViewAction(new IViewAction<IScanVehicleContract.View>() {
                @Override
                public void execute(IScanVehicleContract.View view) {
                    view.showWifiAlertDialog();
                }
            });
        }else{
            addViewAction(new IViewAction<IScanVehicleContract.View>() {
                @Override
                public void execute(IScanVehicleContract.View view) {
                    view.finishDisplayWithData(Activity.RESULT_OK, data);
                }
            });
        }
    }

    /**
     * Ends the RT2 flow. The result Intent carries the CheckRt2 outcome as the connect result and
     * always uses RESULT_OK, so the caller must read the extra to learn whether the check passed.
     */
    private void postProcessRt2Talk(final boolean connectResult) {
        dismissWaitScreen();
        final Intent data = new Intent();
        data.putExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS", mLastCheckedBtAddress);
        data.putExtra("IScanVehicleContract.KEY_CONNECT_RESULT", connectResult);
        data.putExtra("IScanVehicleContract.KEY_MODE", mMode);
        addViewAction(new IViewAction<IScanVehicleContract.View>() {
            @Override
            public void execute(IScanVehicleContract.View view) {
                view.finishDisplayWithData(Activity.RESULT_OK, data);
            }
        });
    }

    /**
     * tryConnect calls this only after a successful read, so success is true there. Any exception
     * from linking, including from the version check that follows, is logged and the screen is
     * closed with finishScan instead of staying on the wait screen.
     */
    private void postProcessAvlDataRead(boolean success, AvlData avl) {
        try {
            Logger.get().i(LOG_TAG,
                    String.format(Locale.US, "postProcessAvlDataRead(): success=%1$b, avl=%2$s",
                            success,
                            (avl == null ? "null" : avl.toString())));

            if (success) {
                linkObcToMobile(avl);
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "postProcessAvlDataRead(): Exception", e);
            dismissWaitScreen();
            finishScan();
        }
    }

    /**
     * Runs the OTA version check synchronously, only for modes 0, 1 and 2 after a good connect,
     * and shows a checking message in the wait data first. When a download is needed, a one-button
     * dialog is shown and this method does not call finishScan. In every other case the screen
     * finishes.
     */
    private void checkObcVersion() {
        // Start OTA
        if ((mMode == 1 || mMode == 0 || mMode == 2) && mConnectResult) {
            mVehicleWaitData.setMessage(mApplicationContext.getString(R.string.ota_app_check_latest_version));
            mVehicleWaitData.setTitle(mApplicationContext.getString(R.string.wait_title));
            mVehicleWaitLiveData.postValue(mVehicleWaitData);
            ObcVersionCheck checker = new ObcVersionCheck();
            boolean downLoadNeeded = checker.doOperation(null);

            if (downLoadNeeded) {
                addViewAction(new IViewAction<IScanVehicleContract.View>() {
                    @Override
                    public void execute(IScanVehicleContract.View view) {
                        view.startDialogBox(
                                mApplicationContext.getString(R.string.ota_app_relay_download_in_progress),
                                mApplicationContext.getString(R.string.ota_app_relay_download_in_background),
                                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, null, null);
                    }
                });
            } else {
                finishScan();
            }
        } else {
            finishScan();
        }
    }

    /**
     * Builds a fresh LinkedObc for the connected unit and makes it the linked OBC. The address
     * comes from the manager's device. IVGB, SR4, SR5 and AMGC use the device id as both the
     * address and the black box address. IVGA uses the hex form of this device's address. Relay,
     * unknown or missing devices keep mLastCheckedBtAddress. For the named types the info entry is
     * copied from the old link, and the vehicle name is taken from the discovered list.
     */
    private void linkObcToMobile(AvlData avl) {
        LinkedObc updatedObc = new LinkedObc();
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();

        String btAddress;
        IObc obc = mObcManager.get();
        if (obc != null) {
            switch (obc.getDeviceType()) {
                case Unknown: {
                    Logger.get().e(LOG_TAG, "linkObcToMobile(): OBC is unknown.");
                    btAddress = mLastCheckedBtAddress;
                    updatedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.Unknown);
                    break;
                }
                case IVGA: {
                    //Use the hex version of the device's Bluetooth address and save it in mLastCheckedBtAddress.
                    btAddress = DeviceUtils.getBluetoothAddressHexVersion();
                    // Stored back so the result Intent carries the same hex address that is
                    // linked.
                    mLastCheckedBtAddress = btAddress;
                    updatedObc.setInfoObcEntry(linkedObc.getInfoObcEntry());
                    updatedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.IVGA);
                    setLinkedObcVehicleName(updatedObc, btAddress);
                    break;
                }
                case IVGB: {
                    btAddress = obc.getDeviceId();
                    updatedObc.setBlackBoxAddress(btAddress);
                    updatedObc.setInfoObcEntry(linkedObc.getInfoObcEntry());
                    updatedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.IVGB);
                    setLinkedObcVehicleName(updatedObc, btAddress);
                    break;
                }
                case SR4: {
                    btAddress = obc.getDeviceId();
                    updatedObc.setBlackBoxAddress(btAddress);
                    updatedObc.setInfoObcEntry(linkedObc.getInfoObcEntry());
                    updatedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.SR4);
                    setLinkedObcVehicleName(updatedObc, btAddress);
                    break;
                }
                case SR5: {
                    btAddress = obc.getDeviceId();
                    updatedObc.setBlackBoxAddress(btAddress);
                    updatedObc.setInfoObcEntry(linkedObc.getInfoObcEntry());
                    updatedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.SR5);
                    setLinkedObcVehicleName(updatedObc, btAddress);
                    break;
                }
                case AMGC:
                {
                    btAddress = obc.getDeviceId();
                    updatedObc.setBlackBoxAddress(btAddress);
                    updatedObc.setInfoObcEntry(linkedObc.getInfoObcEntry());
                    updatedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.AMGC);
                    setLinkedObcVehicleName(updatedObc, btAddress);
                    break;
                }
                case XRSRelay:
                default: {
                    btAddress = mLastCheckedBtAddress;
                    updatedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.XRSRelay);
                    break;
                }
            }
        } else {
            Logger.get().e(LOG_TAG, "linkObcToMobile(): OBC is null.");
            btAddress = mLastCheckedBtAddress;
            updatedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.Unknown);
        }

        // Reconnecting to a device whose address equals the old link's device id keeps the old
        // vehicle name. Otherwise the unit is registered by address alone.
        if (StringUtils.hasContent(linkedObc.getObcDeviceId()) && btAddress.equals(linkedObc.getObcDeviceId()))
            updatedObc.registerObc(btAddress, linkedObc.getVehicleName());
        else
            updatedObc.registerObc(btAddress);
        updatedObc.setDriverId(LoginApplication.getInstance().getDriverId());

        Fleet fleet = Fleet.getInstance();
        // The fleet's serial number wins unless it is 0 and an AVL record was read, in which case
        // the AVL serial is used. Example: fleet 0 with AVL serial 12345 gives 12345, while fleet
        // 777 gives 777 whatever the AVL holds.
        Long serialNumber = fleet.getSerialNumber(btAddress);
        String fleetSerialNo = String.valueOf(serialNumber);
        if (serialNumber == 0 && avl != null) {
            updatedObc.setSerialNumber(avl.getSerialNo());
        } else {
            updatedObc.setSerialNumber(fleetSerialNo);
        }

        // A tractor known for that serial overrides the device type chosen above.
        Tractor tractor = fleet.getTractor(serialNumber);
        if (tractor != null) {
            updatedObc.setTelematicsDeviceType(tractor.getTelematicsDeviceType());
        }

        boolean isRelink = false;
        // A read AVL record is stored, saved, and starts a full data download. A mismatch between
        // the fleet and AVL serials is only logged.
        if (avl != null) {
            IgnitionGlobals.setLastAvlData(avl);
            IgnitionGlobals.save();
            IgnitionGlobals.downloadAllDataNow();

            //If the information retrieved both from the backend (by the fleet object before this comment)
            //and from the OBC is not the same
            if(StringUtils.hasContent(fleetSerialNo) && !fleetSerialNo.equals(avl.getSerialNo())) {
                Logger.get().w(LOG_TAG, String.format(Locale.US, "linkObcToMobile(): Serial number retrieved from the AVL: '%1$s' does not match the one from the fleet: '%2$s'", avl.getSerialNo(), fleetSerialNo));
            }
        }else{
            IgnitionGlobals.save();
        }

        // If the old link was associated to the driver, this is a vehicle switch. Post-trip setup
        // and disassociation run against the old link before the new one is set. Association and
        // pre-trip setup then run against the new address. Without an association the new link is
        // set with neither step.
        if (linkedObc.hasLinkedObc()) {
            if (linkedObc.isAssociatedToDriver()) {
                isRelink = true;
                if (mDvirApplication != null) {
                    mDvirApplication.setupPostTrip(false);
                }

                mVehicleApplication.disassociateVehicle(0, IVehicleAssociationEventData.EventSourceType.SwitchVehicle);
            }
        }

        VehicleApplication.setLinkedObc(updatedObc);
        if (isRelink) {
            mVehicleApplication.associateVehicle(btAddress,0, IVehicleAssociationEventData.EventSourceType.SwitchVehicle);
            if (mDvirApplication != null) {
                mDvirApplication.setupPreTrip();
            }
        }
        //Set fact that the user can see information about the OBC.
        mVehicleApplication.setShowObcInformationDetail(true);
        dismissWaitScreen();

        // Continues to the version check and finish. Any exception thrown from here is caught in
        // postProcessAvlDataRead.
        checkObcVersion();
    }

    /**
     * Copies the name of the first discovered vehicle whose address equals btAddress exactly. With
     * no match, the name is left unset.
     */
    private void setLinkedObcVehicleName(LinkedObc updatedObc, String btAddress) {
        for (ScanVehicleListItem scanListItem : mVehicleList) {
            if (scanListItem.getVehicle().getAddress().equals(btAddress)) {
                updatedObc.setVehicleName(scanListItem.getVehicle().getName());
                break;
            }
        }
    }

    /**
     * Closes the screen with RESULT_OK even after a failed connect. The connect result extra, read
     * from mConnectResult, carries the outcome.
     */
    private void finishScan() {
        final Intent data = new Intent();
        data.putExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS", mLastCheckedBtAddress);
        data.putExtra("IScanVehicleContract.KEY_CONNECT_RESULT", mConnectResult);
        data.putExtra("IScanVehicleContract.KEY_MODE", mMode);
        addViewAction(new IViewAction<IScanVehicleContract.View>() {
            @Override
            public void execute(IScanVehicleContract.View view) {
                view.finishDisplayWithData(Activity.RESULT_OK, data);
            }
        });
    }

    private void updateMenuListLiveData() {
        // postValue allows this to be called off the main thread. It posts the same list instance
        // again.
        mMenuListLiveData.postValue(mVehicleList);
    }

    /**
     * Connects by running ReadAvlData synchronously after replacing any wait screen with one that
     * shows msg. On success the AVL record goes on to linking. On failure the manager and the
     * linked OBC are cleared and the screen closes with a false connect result. An empty address
     * returns without showing or finishing anything.
     */
    private void tryConnect(String address, String msg) {
        if (StringUtils.hasContent(address)) {
            dismissWaitScreen();

            showWaitScreen(msg);
            Logger.get().v(LOG_TAG, "tryConnect(): trying to connect to OBC at: " + address);
            ReadAvlData reader = new ReadAvlData(false);
            Tuple<Boolean, AvlData> result = reader.doOperation(null);

            mConnectResult = result.getFirst();
            Logger.get().v(LOG_TAG, "tryConnect(): first:" + result.getFirst() + " second: " + result.getSecond());
            if (mConnectResult) {
                postProcessAvlDataRead(result.getFirst(), result.getSecond());
            } else {
                Logger.get().w(LOG_TAG, "tryConnect():failed to connect to OBC at: " + address);
                // Clearing both stops a unit that failed to connect from staying the current or
                // the linked OBC.
                mObcManager.clear();
                VehicleApplication.clearLinkedObc();
                dismissWaitScreen();
                finishScan();
            }
        }
    }

    /**
     * Blocks the caller for a fixed 200 ms pause, then for up to DISPLAY_WAIT_TIMEOUT until
     * showWaitScreen's view action fires the event, and only then finishes the view with the
     * shared id. The worst case is about 2.2 seconds.
     */
    private void dismissWaitScreen() {
        // if the dialog doesnt get shown yet and it is called to close.
        // the dialog poses as hung. to avoid that wait for few moments
        GenUtils.pause(200);

        mDisplayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT);
        AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
    }


    /**
     * Shows msg, runs the CheckRt2 operation synchronously, and finishes with its result. An empty
     * address returns without doing anything.
     */
    private void tryConnectRt2(String address, String msg) {
        if (StringUtils.hasContent(address)) {
            showWaitScreen(msg);
            CheckRt2 checkRT2 = new CheckRt2();
            boolean rt2Ok = checkRT2.doOperation(null);
            postProcessRt2Talk(rt2Ok);
        }
    }

    /**
     * Restarts discovery on the background handler using the mode set by start.
     */
    public void scanClick() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                scanTruck();
            }
        });
    }

    /**
     * For a mobile API login on a device that needs a Wi-Fi hotspot, a wait screen covers the
     * automatic search. The selection path or onVehicleDiscoveryFinished closes it later.
     */
    private void scanTruck(){
        if(mIsMobileApiLogin){
            //Range extender (wifi)
            if(DeviceUtils.deviceRequiresWifiHotspot()){
                showWaitScreen(mApplicationContext.getString(R.string.vehicle_scan_progress));
            }
        }
        // Old results are dropped before a new search so the list shows only vehicles found in
        // this run.
        mVehicleList.clear();
        updateMenuListLiveData();

        addViewAction(new IViewAction<IScanVehicleContract.View>() {
            @Override
            public void execute(IScanVehicleContract.View view) {
                view.setVisibilityForDiscovery(true);
            }
        });

        if (mVehicleDiscovery == null) {
            mVehicleDiscovery = new VehicleDiscovery(mApplicationContext, mMode);
        }
        // Removing before adding keeps this listener registered once even when scanClick repeats
        // the scan on the same discovery object.
        mVehicleDiscovery.removeOnDiscoverObcListener(this);
        mVehicleDiscovery.addOnDiscoverObcListener(this);
        mVehicleDiscovery.discover();
    }

    @Override
    public void onVehicleDiscovered(IDiscoveredVehicle vehicle) {
        Logger.get().v(LOG_TAG, String.format("onVehicleDiscovered(): valid vehicle added - friendly name: %s name: %s, address: %s", vehicle.getFriendlyName(), vehicle.getName(), vehicle.getAddress()));
        mVehicleList.add(new ScanVehicleListItem(vehicle));
        updateMenuListLiveData();

        //If the mobile API came here it is because a vehicle selection must be made automatically and only make the selection
        //if it is a range extender (wifi)
        if(mIsMobileApiLogin && DeviceUtils.deviceRequiresWifiHotspot()){
            String vehicleName = vehicle.getName();
            if(StringUtils.hasContent(vehicleName) && vehicleName.equals(mVehicleNameForMobileApiLogin)){
                //Stop discovery
                if(mVehicleDiscovery != null){
                    mVehicleDiscovery.destroy();
                }

                //Select this vehicle
                performVehicleSelect(vehicle);
            }
        }
    }

    @Override
    public void onVehicleDiscoveryFinished(boolean failed) {
        if(mVehicleDiscovery != null)
        {
            mVehicleDiscovery.removeOnDiscoverObcListener(this);
        }
        addViewAction(new IViewAction<IScanVehicleContract.View>() {
            @Override
            public void execute(IScanVehicleContract.View view) {
                view.setVisibilityForDiscovery(false);
            }
        });

        if(mIsMobileApiLogin && DeviceUtils.deviceRequiresWifiHotspot()){
            dismissWaitScreen();

            //Scan did not select the requested vehicle, finish with a failure result
            final Intent data = new Intent();
            data.putExtra("IScanVehicleContract.KEY_CONNECT_RESULT", 5);

            addViewAction(new IViewAction<IScanVehicleContract.View>() {
                @Override
                public void execute(IScanVehicleContract.View view) {
                    view.finishDisplayWithData(Activity.RESULT_CANCELED, data);
                }
            });
        }
    }

    /**
     * Shows the wait screen from the calling thread before posting, so it appears at once.
     * Stopping discovery and the selection itself run on the background handler.
     */
    public void menuItemClick(final ScanVehicleListItem selectedScanVehicleListItem) {
        showWaitScreen(mApplicationContext.getString(R.string.wait_message));

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                //Stop discovery
                if(mVehicleDiscovery != null)
                {
                    mVehicleDiscovery.destroy();
                }

                //Select this vehicle
                performVehicleSelect(selectedScanVehicleListItem.getVehicle());
            }
        });
    }

    /**
     * Reached from the Wi-Fi alert that finishScanOnly shows. finishScan reports
     * mLastCheckedBtAddress, which performVehicleSelect set to the address that finishScanOnly
     * received.
     */
    public void alertButtonClick() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                    finishScan();
            }
        });
    }

    /**
     * Returns true when it has handled back itself. On a device that needs a Wi-Fi hotspot,
     * outside a mobile API login, it cancels with an extra set for the AMGC linking login process.
     * Otherwise it returns false and leaves back handling to the caller.
     */
    public boolean checkAmgcBackPressed(){
        if(DeviceUtils.deviceRequiresWifiHotspot() && !mIsMobileApiLogin) {
            final Intent data = new Intent();
            data.putExtra("IVehicleContract.KEY_AMGC_LINKING_LOGIN_PROCESS", true);
            addViewAction(new IViewAction<IScanVehicleContract.View>() {
                @Override
                public void execute(IScanVehicleContract.View view) {
                    view.finishDisplayWithData(Activity.RESULT_CANCELED, data);
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Clears the shown event first so the next dismissWaitScreen waits for this screen. The event
     * is fired only after the view has displayed it.
     */
    private void showWaitScreen(final String msg) {
        mDisplayWait.clearEvent();

        addViewAction(new IViewAction<IScanVehicleContract.View>() {
            @Override
            public void execute(IScanVehicleContract.View view) {
                view.showWaitScreen(msg, WAIT_SCREEN_VIEW_ID);
                mDisplayWait.fireEvent();
            }
        });
    }

    @Override
    public void onCleared() {
        dismissWaitScreen();
        if(mVehicleDiscovery != null)
        {
            mVehicleDiscovery.destroy();
        }
        mBackgroundHandler.stop();
        super.onCleared();
    }
}
