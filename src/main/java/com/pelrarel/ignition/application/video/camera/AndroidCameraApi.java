/*
 * Gives the camera interface inherited from CameraNetwork a fixed, inert implementation.
 * retrieveCameraInformation fills the shared mCameraInformation list once with four placeholder
 * strings, and the make, model, MAC and firmware getters read that list by position. Every other
 * operation returns an empty list, false, zero, -1, null or does nothing, so callers get no time,
 * file or SD card data from it.
 */
package com.pelrarel.ignition.application.video.camera;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.camera.wifi.CameraNetwork;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.entity.Camera;

import java.util.ArrayList;
import java.util.List;

public class AndroidCameraApi extends CameraNetwork
{
	private static final int SD_GENERAL_ERROR = 0xff;
	/**
	 * Positions in mCameraInformation. They must match the order in which
	 * retrieveCameraInformation adds entries: make, model, mac, firmware_version.
	 */
	private static final int MAKE_INDEX = 0;
	private static final int MODEL_INDEX = 1;
	private static final int MAC_INDEX = 2;
	private static final int FIRMWARE_VERSION_INDEX = 3;

	public AndroidCameraApi(Camera aCamera)
	{
		super(aCamera);
	}

	@Override
	public List<String> getCameraInformation()
	{
		// These getters read the list filled by retrieveCameraInformation, so call that first.
		return mCameraInformation;
	}

	@Override
	public String getMake()
	{
		return mCameraInformation.get(MAKE_INDEX);
	}

	@Override
	public String getModel()
	{
		return mCameraInformation.get(MODEL_INDEX);
	}

	@Override
	public String getMacAddress()
	{
		return mCameraInformation.get(MAC_INDEX);
	}

	@Override
	public String getFirmwareVersion()
	{
		return mCameraInformation.get(FIRMWARE_VERSION_INDEX);
	}

	@Override
	public boolean retrieveCameraInformation()
	{
		// Fills the list only when it is null, so repeated calls leave any existing contents as
		// they are.
		if (mCameraInformation == null)
		{
			mCameraInformation = new ArrayList<String>();
			mCameraInformation.add("make");
			mCameraInformation.add("model");
			mCameraInformation.add("mac");
			mCameraInformation.add("firmware_version");
		}

		// Reports false even after filling the placeholders.
		return false;
	}

	@Override
	public long getCameraTimeDeltaInMillisecondsForTime(DTDateTime aDtDateTime)
	{
		return 0;
	}

	@Override
	public List<String> convertCameraLocalTimeFilenamesToUTCFilenames(List<String> aFilenameList, long aTimeZoneOffset)
	{
		return new ArrayList<String>();
	}

	@Override
	public Byte getSdCardIndirectCheckStatus()
	{
		// Returns -1 boxed as a Byte rather than null, for both SD card checks.
		return (byte) -1;
	}

	@Override
	public Byte getSdCardDirectCheckStatus()
	{
		return (byte) -1;
	}

	@Override
	public List<String> getVideoFilesForPeriod(long aTimeOffset, VideoConfig aVideoConfig, DTDateTime aStartTimeUTC, DTDateTime aEndTimeUTC)
	{
		return new ArrayList<String>();
	}

	@Override
	public void applyVideoConfig(VideoConfig aVideoConfig, Camera aCamera)
	{

	}

	@Override
	public boolean downloadFile(String aFileName)
	{
		return false;
	}

	@Override
	public void restart()
	{

	}

	@Override
	public DTDateTime getTime()
	{
		return null;
	}

	@Override
	public void setTime(DTDateTime aDateTime)
	{
	}

	@Override
	public String retrieveEarliestVideoFileName()
	{
		return null;
	}

	@Override
	public String retrieveLatestVideoFileName()
	{
		return null;
	}

	@Override
	public boolean retrieveCameraTime()
	{
		return false;
	}
}
