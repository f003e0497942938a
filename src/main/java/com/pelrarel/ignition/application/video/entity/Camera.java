package com.pelrarel.ignition.application.video.entity;

import com.dorderix.container.Logger;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.camera.AndroidCameraApi;
import com.pelrarel.ignition.application.video.camera.CameraModel;
import com.pelrarel.ignition.application.video.camera.ICameraAPI;
import com.pelrarel.ignition.application.video.camera.blackvue.BlackVueCameraApi;
import com.pelrarel.ignition.application.video.camera.wifi.CameraNetwork;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This represents a camera entity.
 * It contains instance of a camera api to handle communication between
 * the OBC and its attached external camera units.
 */
public class Camera
{
    private ICameraAPI mCameraApi;
    /**
     * Serialization indexes 0 to 9 fix the stored field order; renumbering or reusing an index
     * changes the persisted layout. mCameraSid, mLastCommunicationTime, mIsAvailable and
     * mIsSsidVisible carry no index and are not part of it.
     */
    @IgnitionSerializeIndexAnnotation(actualType = Long.class, type = IgnitionSerializeType.Long, index = 0)
    private long mHostCameraSid;
    @IgnitionSerializeIndexAnnotation(actualType = Long.class, type = IgnitionSerializeType.Long, index = 1)
    private long mVehicleSid;
    @IgnitionSerializeIndexAnnotation(actualType = String.class, type = IgnitionSerializeType.String, index = 2)
    private String mName;
    @IgnitionSerializeIndexAnnotation(actualType = String.class, type = IgnitionSerializeType.String, index = 3)
    private String mModel;
    @IgnitionSerializeIndexAnnotation(actualType = String.class, type = IgnitionSerializeType.String, index = 4)
    private String mConnectionType;
    @IgnitionSerializeIndexAnnotation(actualType = String.class, type = IgnitionSerializeType.String, index = 5)
    private String mSsid;
    @IgnitionSerializeIndexAnnotation(actualType = String.class, type = IgnitionSerializeType.String, index = 6)
    private String mPassword;
    @IgnitionSerializeIndexAnnotation(actualType = Integer.class, type = IgnitionSerializeType.Int, index = 7)
    private int mFrameRate;
    private long mCameraSid;
    private long mLastCommunicationTime;
    private boolean mIsAvailable;
    @IgnitionSerializeIndexAnnotation(actualType = boolean.class, type = IgnitionSerializeType.Boolean, index = 8)
    private boolean mIsDriverFacingEnabled;
    @IgnitionSerializeIndexAnnotation(actualType = String.class, type = IgnitionSerializeType.String, index = 9)
    private String mNewPassword;
    private boolean mIsSsidVisible;
    private static final String DEFAULT_PASSWORD = "<camera-default-password>";

    private static final String LOG_TAG = Camera.class.getSimpleName();

    /**
     * Creates an empty camera.
     */
    public Camera()
    {
	super();

    }

    /**
     * A constructor for class Camera.
     *
     * @param cameraSid Camera SID
     * @param vehicleSID Vehicle SID
     * @param name Camera name
     * @param model Camera model
     * @param connectionType Camera connection type
     * @param ssid Camera ID
     * @param password Camera password
     * @param frameRate Camera frame rate
     * @param lastCommunicationTime Last communication time
     * @param hostCameraSID Host model camera SID
     * @param isAvailable Flag indicates if the camera is available
     * @param isDriverFacingEnabled Flag indicates if the camera is front facing enabled
     * @param newPassword Update camera's password
     * @param isSsidVisible Camera network visibility
     */
    public Camera(long cameraSid, long vehicleSID, String name, String model, String connectionType, String ssid, String password,
                  int frameRate, long lastCommunicationTime, long hostCameraSID, boolean isAvailable, boolean isDriverFacingEnabled, String newPassword, boolean isSsidVisible)
    {
	super();
	this.mCameraSid = cameraSid;
	this.mHostCameraSid = hostCameraSID;

	this.mVehicleSid = vehicleSID;
	this.mName = name;
	this.mModel = model;
	this.mConnectionType = connectionType;
	this.mSsid = ssid;
	this.mPassword = password;
	this.mFrameRate = frameRate;
	this.mLastCommunicationTime = lastCommunicationTime;
	this.mIsAvailable = isAvailable;
	this.mIsDriverFacingEnabled = isDriverFacingEnabled;
	this.mNewPassword = newPassword;
	this.mIsSsidVisible = isSsidVisible;
	// Creating a camera api handler for each camera
	mCameraApi = initializeCameraApi();
    }


    /**
     * Connects to the camera's network.
     *
     * @return Connection result
     */
    public ICameraAPI.ConnectionResult connect()
    {
	// Without an API there is no network to join, so this reports NETWORK_UNAVAILABLE instead of
	// trying.
	if (mCameraApi == null)
	    return ICameraAPI.ConnectionResult.NETWORK_UNAVAILABLE;

	return mCameraApi.connect(getSsid(), getPassword(), getSsidVisibility());
    }


    /**
     * Connects to the camera's network using the new password.
     *
     * @return Connection result
     */
    public ICameraAPI.ConnectionResult connectWithNewPassword()
    {
	// Same SSID and visibility as connect(); only the password source differs, here the pending
	// new password.
	if (mCameraApi == null)
	    return ICameraAPI.ConnectionResult.NETWORK_UNAVAILABLE;

	return mCameraApi.connect(getSsid(), getNewPassword(), getSsidVisibility());
    }

    /**
     * Connects to the camera's network using the default password.
     *
     * @return Connection result
     */
    public ICameraAPI.ConnectionResult connectWithDefaultPassword()
    {
	// Same as connect() but with the fixed default password, which is the same for every Camera
	// instance.
	if (mCameraApi == null)
	    return ICameraAPI.ConnectionResult.NETWORK_UNAVAILABLE;

	return mCameraApi.connect(getSsid(), getDefaultPassword(), getSsidVisibility());
    }

    /**
     * Disconnects from the camera's network.
     */
    public void disconnect()
    {
	if (mCameraApi != null)
	    mCameraApi.disconnect();
    }


    /**
     * Retrieves the camera's time.
     *
     * @return true if successfully retrieves the camera time, otherwise false
     */
    public boolean retrieveCameraTime()
    {
	if (mCameraApi != null)
	    return mCameraApi.retrieveCameraTime();
	else
	    return false;
    }

    /**
     * Check's that camera api is active and connected.
     *
     * @return True if network is connected
     */
    public boolean isConnected()
    {
	if (mCameraApi != null)
	    return mCameraApi.isConnected();
	else
	    return false;
    }

    /**
     * Applies the video configuration to the camera.
     */
    public void applyVideoConfiguration(VideoConfig videoConfig)
    {
	if (mCameraApi != null)
	    mCameraApi.applyVideoConfig(videoConfig, this);
    }


    /**
     * Retrieves the name of the latest video from the list of all the video files
     * on the camera.
     *
     * @return name of the latest name
     */
    public String retrieveLatestVideoFileName()
    {
        if (mCameraApi == null)
            return "";

        return mCameraApi.retrieveLatestVideoFileName();
    }


    /**
     * Gets the latest direct sd card check status from the memory card. -1 is returned if there is no camera api.
     *
     * @return current sd card status
     */
    public Byte getSdCardDirectCheckStatus()
    {
        // With no API the boxed value -1 stands for an unknown status, distinct from any status
        // the API returns.
        if (mCameraApi == null)
            return  -1;

        return mCameraApi.getSdCardDirectCheckStatus();
    }


    /**
     * Gets the latest indirect sd card check status from the memory card. -1 is returned if there is no camera api.
     *
     * @return current sd card status
     */
    public Byte getSdCardIndirectCheckStatus()
    {
        if (mCameraApi == null)
            return  -1;

        return mCameraApi.getSdCardIndirectCheckStatus();
    }


    /**
     * Gets the mac address of the camera unit. Returns empty string if there is no camera api.
     *
     * @return mac address of the camera unit
     */
    public String getMacAddress()
    {
        if (mCameraApi == null)
            return "";

        return mCameraApi.getMacAddress();
    }


    /**
     * Gets the model of the camera unit.
     *
     * @return model of the camera unit
     */
    public String getModel()
    {
        // Returns the model reported by the API, not mModel; use getHostModel for the configured
        // model string.
        if (mCameraApi == null)
            return "";

        return mCameraApi.getModel();
    }


    /**
     * Gets the firmware version of the camera unit.
     *
     * @return firmware version of the camera unit
     */
    public String getFirmwareVersion()
    {
        if (mCameraApi == null)
            return "";

        return mCameraApi.getFirmwareVersion();
    }


    /**
     * Download video file from the camera unit to the tablet
     *
     * @param videoFileName File name
     * @return true if successful, otherwise false
     */
    public boolean downloadFile(String videoFileName)
    {
        if (mCameraApi != null)
            return mCameraApi.downloadFile(videoFileName);
        else
            return false;
    }


    public List<String> getVideoFilesForPeriod(long timeOffset, VideoConfig videoConfig, DTDateTime startDateTime, DTDateTime endDateTime)
    {
	// A fresh empty list is returned so callers can add to it without sharing state.
	if (mCameraApi == null)
	    return new ArrayList<>();

	return mCameraApi.getVideoFilesForPeriod(timeOffset, videoConfig, startDateTime, endDateTime);
    }


    /**
     * Retrieves the name of the earliest video from the list of all the video files
     * on the camera.
     *
     * @return Filename
     */
    public String retrieveEarliestVideoFileName()
    {
        if (mCameraApi == null)
            return "";

        return mCameraApi.retrieveEarliestVideoFileName();
    }


    /**
     * Retrieves the API specific time delta (difference between camera/ obc time) in milliseconds
     *
     * @param obcTime OBC time
     * @return Time delta in milliseconds
     */
    public long getCameraTimeDeltaInMillisecondsForTime(DTDateTime obcTime)
    {
        // Zero delta means camera and OBC times are treated as equal when no API exists.
        if (mCameraApi == null)
            return 0;

        return mCameraApi.getCameraTimeDeltaInMillisecondsForTime(obcTime);
    }


    /**
     * Converts the raw camera's local time filenames to OBC UTC time value by accounting for
     * the API time difference specification.
     *
     * @param cameraLocalTimeFilenames Filenames
     * @param cameraTimeDeltaMilliseconds Camera time delta in milliseconds
     * @return Filenames converted into UTC time
     */
    public List<String> convertCameraLocalTimeFilenamesToUTCFilenames(List<String> cameraLocalTimeFilenames, long cameraTimeDeltaMilliseconds)
    {
	if (mCameraApi == null)
	    return new ArrayList<>();

	return mCameraApi.convertCameraLocalTimeFilenamesToUTCFilenames(cameraLocalTimeFilenames, cameraTimeDeltaMilliseconds);
    }


    /**
     * Initialize the respective api for this camera based on the camera model passed in.
     *
     * @return Camera API
     */
    private ICameraAPI initializeCameraApi()
    {
        CameraNetwork cameraApi;

        // An empty or null model yields no API rather than an exception, so every delegating
        // method below must keep its null check.
        if (StringUtils.isEmpty(getHostModel()))
        {
            Logger.get().i(LOG_TAG, "createForCamera(): Camera model is empty");
            CommonUtils.printLog("createForCamera(): Camera model is empty");
            return null;
        }

        switch (CameraModel.fromString(getHostModel()))
        {
            case BLACKVUE:
                // BlackVue cameras get their handler from getInstance rather than a new object,
                // while XRS cameras get a fresh handler per Camera.
                cameraApi = BlackVueCameraApi.getInstance(this);
                break;

            case XRSCAMERA:
                cameraApi = new AndroidCameraApi(this);
                break;

            // Any model CameraModel does not map to one of the two cases leaves the camera without
            // an API; connect then reports NETWORK_UNAVAILABLE.
            default:
                return null;
        }

        return cameraApi;
    }

    public long getCameraSid() {
	return mCameraSid;
    }

    public void setCameraSid(long cameraSid) {
	this.mCameraSid = cameraSid;
    }

    public boolean getSsidVisibility()
    {
	return mIsSsidVisible;
    }

    public void setSsidVisibility(boolean isSsidVisible)
    {
	this.mIsSsidVisible = isSsidVisible;
    }

    public long getLastCommunicationTime()
    {
	return mLastCommunicationTime;
    }

    public void setLastCommunicationTime(long lastCommunicationTime)
    {
	this.mLastCommunicationTime = lastCommunicationTime;
    }

    public boolean isAvailable()
    {
	return mIsAvailable;
    }

    public void setAvailable(boolean isAvailable)
    {
	this.mIsAvailable = isAvailable;
    }

    public void setHostCameraSid(long hostCameraSid)
    {
	this.mHostCameraSid = hostCameraSid;
    }

    public long getHostCameraSid()
    {
	return mHostCameraSid;
    }

    public long getVehicleSid()
    {
        return mVehicleSid;
    }

    public void setVehicleSid(long vehicleSID) {
     	this.mVehicleSid = vehicleSID;
    }

    public String getName() {
	return mName;
    }

    public void setName(String name)
    {
	this.mName = name;
    }

    /**
     * This getter returns mModel, the configured model that selects the API in
     * initializeCameraApi.
     */
    public String getHostModel() {
	return mModel;
    }

    public void setModel(String model)
    {
	this.mModel = model;
    }

    public String getConnectionType()
    {
	return mConnectionType;
    }

    public void setConnectionType(String connectionType)
    {
	this.mConnectionType = connectionType;
    }

    public String getSsid() {
	return mSsid;
    }

    public void setSsid(String ssid) {
	this.mSsid = ssid;
    }

    public String getPassword()
    {
	return mPassword;
    }

    public void setPassword(String password)
    {
	this.mPassword = password;
    }

    public int getFrameRate() {
	return mFrameRate;
    }

    public void setFrameRate(int frameRate)
    {
	this.mFrameRate = frameRate;
    }

    public boolean isDriverFacingEnabled()
    {
        return mIsDriverFacingEnabled;
    }

    public void setDriverFacingEnabled(boolean isDriverFacingEnabled)
    {
	this.mIsDriverFacingEnabled = isDriverFacingEnabled;
    }

    public String getNewPassword()
    {
        return mNewPassword;
    }

    public void setNewPassword(String newPassword)
    {
	this.mNewPassword = newPassword;
    }

    public String getDefaultPassword()
    {
	return DEFAULT_PASSWORD;
    }

    @Override
    public String toString() {
	return "Camera [HostCameraSID=" + mHostCameraSid + ", VehicleSID=" + mVehicleSid + ", Name=" + mName + ", Model="
		+ mModel + ", ConnectionType=" + mConnectionType + ", SSID=" + mSsid + ", password=" + mPassword
		+ ", FrameRate=" + mFrameRate  + ", CameraSID=" + mCameraSid + ", LastCommunicationTime="
		+ mLastCommunicationTime + ", IsAvailable=" + mIsAvailable + ", IsDriverFacingEnabled="
		+ mIsDriverFacingEnabled + ", NewPassword=" + mNewPassword + "]";
    }

}
