package com.pelrarel.ignition.application.video.camera;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.camera.blackvue.BlackVueCameraException;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.entity.Camera;

import java.util.List;

/**
 * Common camera operations. Most queries return boolean, null or empty results instead of
 * throwing, so callers have to check them; only getTime() and setTime() declare
 * BlackVueCameraException.
 */
public interface ICameraAPI
{
	boolean isConnected();

	String getMake();

	String getModel();

	String getMacAddress();

	String getFirmwareVersion();

	/**
	 * The two not-found cases are separate from FAILURE, so callers can tell a missing network
	 * apart from a failed attempt.
	 */
	public enum ConnectionResult
	{
		SUCCESS,
		FAILURE,
		NETWORK_UNAVAILABLE,
		SSID_NOT_FOUND
	}

	/**
	 * Returns the achieved connection result through the ConnectionResult enum
	 * which can return network SSID not found, network unavailable,
	 * success, and failure.
	 *
	 * @param aSsid     The network name for which to attempt connection.
	 * @param aPassword The network password to use.
	 * @return The achieved connection result.
	 */
	ConnectionResult connect(String aSsid, String aPassword, boolean aAreWePairingCamera);

	void disconnect();

	/**
	 * Retrieve various information about an XRSCamera device, including make, model, MAC address, firmware version
	 * These variables will be stored in the parent class mCameraInformation
	 */
	boolean retrieveCameraInformation();

	/**
	 * Query the SDCard on the XRS Camera, especially if it's not installed.
	 */
	Byte getSdCardDirectCheckStatus();

	/**
	 * Query the SDCard on the XRS Camera, especially if it's not installed.
	 */
	Byte getSdCardIndirectCheckStatus();

	/**
	 * Get the time in the internal camera storage
	 */
	DTDateTime getTime() throws BlackVueCameraException;

	void setTime(DTDateTime aDateTime) throws BlackVueCameraException;

	/**
	 * Retrieve specific video footage, given user event or Motion Event, or any combination of two
	 * from the real time constraint it will represent from - to the following search criteria
	 *
	 *
	 * @param aTimeOffset		Time offset applied to the search
	 * @param aVideoConfig		Provided with the video configuration
	 * @param aEventBeginning	Start of the searched period
	 * @param aEventEnd			End of the searched period
     *
	 * @return List<String>	Relevant video footages that match from the camera storage
	 */
	List<String> getVideoFilesForPeriod(long aTimeOffset, VideoConfig aVideoConfig, DTDateTime aEventBeginning, DTDateTime aEventEnd);

	/**
	 * Apply recording settings to the camera unit
	 */
	void applyVideoConfig(VideoConfig aVideoConfig, Camera aCamera);

	/**
	 * To download a specific file from the Camera device
	 */
	boolean downloadFile(String aFileName);

	String getSsid();

	void restart();

	boolean retrieveCameraTime();

	/**
	 * To retrieve the camera time various filename conversion.
	 * Currently converted from camera local time to UTC time.
	 *
	 *
	 * @param aTimestampedFilenames list of files to be transformed
	 * @param aTimeZoneOffset       timezone offset
	 *
	 * @return converted filename list
	 */
	List<String> convertCameraLocalTimeFilenamesToUTCFilenames(List<String> aTimestampedFilenames, long aTimeZoneOffset);

	/**
	 * To retrieve the camera time difference against the mobile
	 */
	long getCameraTimeDeltaInMillisecondsForTime(DTDateTime aDTDateTime);

	/**
	 * To get the earliest video file name from the camera.
	 *
	 */
	String retrieveEarliestVideoFileName();

	/**
	 * To get the latest video file name from the camera.
	 *
	 */
	String retrieveLatestVideoFileName();
}
