/*
 * Manages connections to the Wi-Fi video cameras stored in the video database, recording each
 * camera's availability and writing heartbeat and password-change entries to the driver log.
 * tryToConnectToCamera drives one attempt: connectToCamera clears availability, connects and reads
 * the camera time, and the outcome then selects the heartbeat fields, starts or confirms a
 * password rotation, or hands a rejected password to CameraPasswordManager. Whatever happens, the
 * finally block disconnects the camera and saves it. Password-change state lives in
 * CameraPasswordManager and spans calls, so a change started on one successful connect is
 * confirmed on the next.
 */
package com.pelrarel.ignition.application.video;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.video.camera.ICameraAPI;
import com.pelrarel.ignition.application.video.camera.wifi.CameraPasswordManager;
import com.pelrarel.ignition.application.video.camera.wifi.PasswordChangeStatus;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.VideoDatabaseHelper;

import java.util.List;

public class CameraManager {
    private static final String LOG_TAG = CameraManager.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private volatile static CameraManager mInstance;
    /**
     * Guards only mIsCameraConnected.
     */
    private final Object mSyncObject = new Object();

    private final VideoDatabaseHelper mVideoDatabaseHelper;
    private final CameraPasswordManager mCameraPasswordManager;
    private final IDriverLogUtils mDriverLogUtils;
    private final IDriverLogManager mDriverLogManager;

    /**
     * One flag for all cameras: true only between a fully successful connectToCamera and the
     * matching disconnect, so it reflects the latest attempt.
     */
    private boolean mIsCameraConnected = false;

    private CameraManager() {
        IPortableIoC container = Container.getInstance();
        mVideoDatabaseHelper = VideoDatabaseHelper.getInstance();
        mCameraPasswordManager = CameraPasswordManager.getInstance();
        mDriverLogUtils = container.resolve(IDriverLogUtils.class);
        mDriverLogManager = container.resolve(IDriverLogManager.class);
    }

    public static CameraManager getInstance() {
        if (mInstance == null) {
            synchronized (CameraManager.class) {
                // Checked again under the lock so two threads that both passed the first check
                // still create only one instance.
                if (mInstance == null) {
                    mInstance = new CameraManager();
                }
            }
        }
        return mInstance;
    }

    public boolean isCameraConnected() {
        synchronized (mSyncObject) {
            return mIsCameraConnected;
        }
    }

    private void setIsCameraConnected(boolean aIsCameraConnected) {
        synchronized (mSyncObject) {
            mIsCameraConnected = aIsCameraConnected;
        }
    }

    /**
     * Rechecks VideoManager.canRun before each camera and stops at the first refusal; already
     * available cameras are skipped, and no heartbeat is written.
     */
    public void tryToConnectToUnavailableCameras() {
        for (Camera camera : getAllCameras()) {
            if (!VideoManager.getInstance().canRun()) {
                return;
            }
            if (!camera.isAvailable()) {
                tryToConnectToCamera(camera, false);
            }
        }
    }

    /**
     * Returns false when a password change has just started or an exception occurs; otherwise it
     * returns the camera's availability flag, which connectToCamera sets true only after both the
     * connect and the time read succeed. The heartbeat fields start as unavailable, SSID not
     * visible, SD card status -1 and empty strings, and only the matching switch case overwrites
     * them.
     */
    public boolean tryToConnectToCamera(Camera aCamera, boolean aUpdateHeartbeat) {
        String logPrefix = aCamera.getSsid();
        String driverId = "";
        int currentDutyStatus = 0;
        // 0 = unavailable, 1 = available, 2 = network unavailable
        byte availabilityStatus = 0;
        // 0 = SSID not visible, 1 = SSID visible
        byte ssidVisibility = 0;
        byte sdCardDirectCheckStatus = -1;
        byte sdCardIndirectCheckStatus = -1;
        String macAddress = "";
        String model = "";
        String firmwareVersion = "";
        String latestVideoFileName = "";

        // Without a driver log the driver id stays empty and the duty status stays 0.
        IDriverLog driverLog = mDriverLogManager.getDriverLog(true);
        if (driverLog != null) {
            driverId = driverLog.getDriverId();
            currentDutyStatus = driverLog.getCurrentDutyStatus();
        }
        // Passwords are captured only while no change is pending, so during a rotation the old
        // password recorded here stays the pre-change one that the confirmation event reports.
        if (!mCameraPasswordManager.isPasswordChangeRequested()) {
            mCameraPasswordManager.setOldPassword(aCamera.getPassword());
            mCameraPasswordManager.setNewPassword(aCamera.getNewPassword());
        }
        try {
            ICameraAPI.ConnectionResult connectResult = connectToCamera(aCamera);
            VideoConfig config = VideoManager.getInstance().getConfigFromSharedPreferences();
            switch (connectResult) {
                case SUCCESS:
                    // First success with a new password pending: the configuration is pushed and
                    // the camera restarted, and finally still disconnects and saves it. On the
                    // next success the flag is set, so a NORMAL event is logged instead and this
                    // case continues.
                    if (isPasswordChangeRequested(aCamera, driverId, config)) {
                        // NOTE: Returning false here because the camera will be restarted.
                        log(logPrefix, "tryToConnectToCamera(): Password change requested. Updating configuration file and restarting camera");
                        return false;
                    }
                    availabilityStatus = 1;
                    ssidVisibility = 1;
                    // These reads need the live connection, and the configuration is applied only
                    // after them.
                    latestVideoFileName = aCamera.retrieveLatestVideoFileName();
                    sdCardDirectCheckStatus = aCamera.getSdCardDirectCheckStatus();
                    sdCardIndirectCheckStatus = aCamera.getSdCardIndirectCheckStatus();
                    macAddress = aCamera.getMacAddress();
                    model = aCamera.getModel();
                    firmwareVersion = aCamera.getFirmwareVersion();
                    aCamera.applyVideoConfiguration(config);
                    break;
                // The SSID was seen but the password was rejected. Every status except
                // NETWORK_UNAVAILABLE is logged as an event. FAIL gives an event plus availability
                // 2; NETWORK_UNAVAILABLE gives availability 2 without an event; any other status
                // leaves availability 0.
                case FAILURE:
                    ssidVisibility = 1;
                    PasswordChangeStatus passwordChangeStatus = mCameraPasswordManager.handlePasswordsOutOfSync(aCamera, config);
                    if (passwordChangeStatus != PasswordChangeStatus.NETWORK_UNAVAILABLE) {
                        mDriverLogUtils.createCameraPasswordChangeEvent(aCamera.getVehicleSid(),
                                aCamera.getHostCameraSid(),
                                driverId,
                                mCameraPasswordManager.getOldPassword(),
                                aCamera.getPassword(),
                                passwordChangeStatus.getValue());
                    }
                    if ((passwordChangeStatus == PasswordChangeStatus.FAIL) || (passwordChangeStatus == PasswordChangeStatus.NETWORK_UNAVAILABLE)) {
                        log(logPrefix, "tryToConnectToCamera(): Is not available");
                        // Uses the visibility stored on the camera rather than assuming 1.
                        ssidVisibility = (byte) (aCamera.getSsidVisibility() ? 1 : 0);
                        availabilityStatus = 2;
                    }
                    break;
                case SSID_NOT_FOUND:
                    ssidVisibility = 0;
                    availabilityStatus = 2;
                    break;
                case NETWORK_UNAVAILABLE:
                    ssidVisibility = 1;
                    availabilityStatus = 2;
                    break;
            }
            // Written for every connection result; it is skipped only on the password-change
            // return or an exception. Ignition state stays 0 when no validated AVL sample exists.
            if (aUpdateHeartbeat) {
                byte ignitionState = 0;
                AvlData avlData = IgnitionGlobals.getValidatedAvl();
                if (avlData != null) {
                    ignitionState = (byte) avlData.getIgnitionState();
                }
                mDriverLogUtils.createVideoHeartbeatLogEntry(driverId,
                        ssidVisibility,
                        availabilityStatus,
                        DTDateTime.now(),
                        (byte) -1,
                        latestVideoFileName,
                        sdCardDirectCheckStatus,
                        ignitionState,
                        macAddress,
                        model,
                        firmwareVersion,
                        (byte) 0,
                        (byte) currentDutyStatus,
                        sdCardIndirectCheckStatus);
            }
        } catch (Exception ex) {
            // No heartbeat is written, but finally still disconnects and saves the camera.
            log(logPrefix, "tryToConnectToCamera(): Exception: ", ex);
            return false;
        } finally {
            disconnectFromCamera(aCamera);
        }
        return aCamera.isAvailable();
    }

    /**
     * Both flags are cleared first so every early return leaves the camera unavailable. FAILURE
     * and SSID_NOT_FOUND record SSID visibility, NETWORK_UNAVAILABLE leaves it unchanged, and only
     * full success saves the camera here.
     */
    public ICameraAPI.ConnectionResult connectToCamera(Camera aCamera) {
        String logPrefix = aCamera.getSsid();
        setIsCameraConnected(false);
        aCamera.setAvailable(false);
        log(logPrefix, "connectToCamera(): Attempting to connect to camera");
        try {
            ICameraAPI.ConnectionResult connectResult = aCamera.connect();
            switch (connectResult) {
                case SUCCESS:
                    log(logPrefix, "connectToCamera(): Connected");
                    aCamera.setSsidVisibility(true);
                    break;
                case FAILURE:
                    log(logPrefix, "connectToCamera(): Unable to connect using current password");
                    aCamera.setSsidVisibility(true);
                    return connectResult;
                case SSID_NOT_FOUND:
                    log(logPrefix, "connectToCamera(): Camera SSID was not found");
                    aCamera.setSsidVisibility(false);
                    return connectResult;
                case NETWORK_UNAVAILABLE:
                    log(logPrefix, "connectToCamera(): Could not switch from the data network to the camera hotspot");
                    return connectResult;
            }
            // A connected camera whose time can't be read is reported as NETWORK_UNAVAILABLE and
            // stays unavailable.
            if (!aCamera.retrieveCameraTime()) {
                log(logPrefix, "connectToCamera(): Unable to retrieve camera time");
                return ICameraAPI.ConnectionResult.NETWORK_UNAVAILABLE;
            }
            aCamera.setAvailable(true);
            setIsCameraConnected(true);
            // Stored as the local-time value of the current moment.
            aCamera.setLastCommunicationTime(DTUtils.toLocal(DTDateTime.now()).getTime());
            updateCameraBySid(aCamera);
            return connectResult;
        } catch (Exception ex) {
            log(logPrefix, "connectToCamera(): Exception: ", ex);
            // Any exception is mapped to NETWORK_UNAVAILABLE, so callers treat the camera as
            // unreachable instead of handling the error.
            return ICameraAPI.ConnectionResult.NETWORK_UNAVAILABLE;
        }
    }

    /**
     * The camera is saved even when it was never connected, which persists the flags set during
     * the failed attempt.
     */
    public void disconnectFromCamera(Camera aCamera) {
        String logPrefix = aCamera.getSsid();
        if (aCamera.isConnected()) {
            log(logPrefix, "disconnectFromCamera(): Disconnecting");
            aCamera.disconnect();
            setIsCameraConnected(false);
            log(logPrefix, "disconnectFromCamera(): Disconnected");
        }
        updateCameraBySid(aCamera);
    }

    public void deleteAllCameras() {
        mVideoDatabaseHelper.deleteAllCameras();
    }

    public List<Camera> getAllCameras() {
        return mVideoDatabaseHelper.getAllCameras();
    }

    public boolean hasCameras() {
        return !getAllCameras().isEmpty();
    }

    /**
     * Compares the count of all stored cameras with the count of active ones; with no cameras both
     * are 0, so this returns true.
     */
    public boolean areAllCamerasAvailable() {
        return (getAllCameras().size() == getAllAvailableCameras().size()) ? true : false;
    }

    public boolean areAnyCamerasAvailable() {
        return (getAllAvailableCameras().size() > 0) ? true : false;
    }

    public Camera getCameraBySsid(String aSsid) {
        return mVideoDatabaseHelper.getCameraBySsid(aSsid);
    }

    public void updateCameraBySid(Camera aCamera) {
        mVideoDatabaseHelper.updateCameraBySid(aCamera);
    }

    public List<Camera> getAllAvailableCameras() {
        return mVideoDatabaseHelper.getAllActiveCameras();
    }

    public long saveCamera(Camera aCamera) {
        return mVideoDatabaseHelper.saveCamera(aCamera);
    }

    /**
     * Returns true only when a new change starts. If a change was already pending, the successful
     * connect confirms it, a NORMAL event is logged, the flag is cleared and false is returned so
     * normal processing continues.
     */
    private boolean isPasswordChangeRequested(Camera aCamera, String aDriverId, VideoConfig aConfig) {
        String logPrefix = aCamera.getSsid();
        if (mCameraPasswordManager.isPasswordChangeRequested()) {
            log(logPrefix, "isPasswordChangeRequested(): Camera password successfully updated. Creating password change event");
            mDriverLogUtils.createCameraPasswordChangeEvent(aCamera.getVehicleSid(),
                    aCamera.getHostCameraSid(),
                    aDriverId,
                    mCameraPasswordManager.getOldPassword(),
                    aCamera.getPassword(),
                    PasswordChangeStatus.NORMAL.getValue());
            // Clearing the flag lets the next tryToConnectToCamera capture the passwords again.
            mCameraPasswordManager.setIsPasswordChangeRequested(false);
        } else if (StringUtils.hasContent(aCamera.getNewPassword())) {
            log(logPrefix, "isPasswordChangeRequested(): Password change has been requested");
            mCameraPasswordManager.setIsPasswordChangeRequested(true);
            // The configuration is applied before disconnecting so the camera receives the new
            // password before it restarts.
            aCamera.applyVideoConfiguration(aConfig);
            aCamera.disconnect();
            aCamera.setAvailable(false);
            log(logPrefix, "isPasswordChangeRequested(): Updating password");
            return true;
        }
        return false;
    }

    /**
     * Prefixes the message with the SSID in brackets and sends it to both the print log and the
     * debug log.
     */
    private void log(String aSsid, String aMessage) {
        aMessage = String.format("[%1$s] %2$s", aSsid, aMessage);
        CommonUtils.printLog(aMessage);
        Logger.get().d(LOG_TAG, aMessage);
    }

    /**
     * Same prefix, but logged at error level with the throwable, and its stack trace is also
     * printed.
     */
    private void log(String aSsid, String aMessage, Throwable aThrowable) {
        aMessage = String.format("[%1$s] %2$s", aSsid, aMessage);
        CommonUtils.printLog(aMessage);
        Logger.get().e(LOG_TAG, aMessage, aThrowable);
        CommonUtils.printStackTrace(aThrowable);
    }
}
