/*
 * Lists the supported camera models, each with a fixed integer code, and converts to and from
 * codes and names.
 */
package com.pelrarel.ignition.application.video.camera;

public enum CameraModel
{
	XRSCAMERA(0), BLACKVUE(1);

	private int mValue;

	CameraModel(int aValue)
	{
		mValue = aValue;
	}

	public int getValue()
	{
		return mValue;
	}

	/**
	 * Codes other than 0 and 1 return null.
	 */
	public static CameraModel fromValue(int aValue)
	{
		CameraModel lCameraModel = null;
		switch (aValue)
		{
			case 0:
				lCameraModel = XRSCAMERA;
				break;
			case 1:
				lCameraModel = BLACKVUE;
				break;
		}

		return lCameraModel;
	}

	/**
	 * Matches names ignoring case. Any other input, including null, returns XRSCAMERA.
	 */
	public static CameraModel fromString(String aString)
	{
		CameraModel lCameraModel = null;
		if (XRSCAMERA.name().equalsIgnoreCase(aString))
		{
			lCameraModel = XRSCAMERA;
		}
		else if (BLACKVUE.name().equalsIgnoreCase(aString))
		{
			lCameraModel = BLACKVUE;
		}
		else
		{
			// by default return XRSCAMERA
			lCameraModel = XRSCAMERA;
		}

		return lCameraModel;
	}
}
