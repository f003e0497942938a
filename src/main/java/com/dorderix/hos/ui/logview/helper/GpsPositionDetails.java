/*
 * Immutable value holder that bundles one entry's latitude, longitude and accuracy byte, so
 * EldDataHelper reads them the same way across entry types.
 */
package com.dorderix.hos.ui.logview.helper;

class GpsPositionDetails
{
	private final float mLat;
	private final float mLon;
	private final byte mVehicleAccuracy;

	public GpsPositionDetails(final float latitude, final float longitude, final byte vehicleAccuracy)
	{
		mLat = latitude;
		mLon = longitude;
		mVehicleAccuracy = vehicleAccuracy;
	}

	public float getLat()
	{
		return mLat;
	}

	public float getLon()
	{
		return mLon;
	}

	public byte getVehicleAccuracy()
	{
		return mVehicleAccuracy;
	}
}
