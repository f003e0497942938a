package com.dorderix.hos.contract.vehicleselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.utility.datetime.DTDateTime;

/**
 *  Vehicle, Trailer and Distance DVIR questions for vehicle pre-select.
 */
public class VehicleTrailerDistance implements Parcelable
{
	private DTDateTime mDateLocal;
	private boolean mNeedVehicle;
	private boolean mNeedTrailer;
	private boolean mNeedDistance;
	
	private boolean mVehicleExists;
	private boolean mTrailerExists;
	private boolean mDistanceFixExists;

	/**
	 * Constructor
	 * 
	 * @param dateLocal -- The date local for the DVIR questions
	 * @param needVehicle -- A value indicating whether a vehicle ID question needs to be displayed on the
	 * DVIR screen.
	 * @param needTrailer -- A value indicating whether a trailer ID question needs to be displayed on the
	 * DVIR screen.
	 * @param needDistance -- A value indicating whether a odometer (distance) question needs to be displayed on the
	 * DVIR screen.
	 * @param vehicleRecordExists -- A value indicating whether a vehicle ID record exists for the DVIR
	 * @param trailerRecordExists -- A value indicating whether a trailer ID record exists for the DVIR
	 * @param distanceFixExists  -- A value indicating whether a distance record exists for the DVIR
	 * exists.
	 */
	public VehicleTrailerDistance(DTDateTime dateLocal, boolean needVehicle, boolean needTrailer,
			boolean needDistance, boolean vehicleRecordExists, boolean trailerRecordExists,
			boolean distanceFixExists)
	{
		mDateLocal = dateLocal;
		mNeedVehicle = needVehicle;
		mNeedTrailer = needTrailer;
		mNeedDistance = needDistance;
		mVehicleExists = vehicleRecordExists;
		mTrailerExists = trailerRecordExists;
		mDistanceFixExists = distanceFixExists;
	}

	/**
	 * Returns the date-local for which the DVIR questions are asked.
	 * 
	 * @return Date and time in local time.
	 */
	public DTDateTime getDateLocal()
	{
		return mDateLocal;
	}

	/**
	 * Returns a boolean indicating if a vehicle ID question needs to be displayed on the
	 * DVIR screen.
	 * 
	 * @return true if a vehicle ID question needs to be displayed on the
	 * DVIR screen; false otherwise.
	 */
	public boolean isNeedVehicle()
	{
		return mNeedVehicle;
	}

	/**
	 * Returns a boolean indicating if a trailer ID question needs to be displayed on the
	 * DVIR screen.
	 * 
	 * @return true if a trailer ID question needs to be displayed on the
	 * DVIR screen; false otherwise.
	 */
	public boolean isNeedTrailer()
	{
		return mNeedTrailer;
	}

	/**
	 * Returns a boolean indicating if a distance question needs to be displayed on the
	 * DVIR screen.
	 * 
	 * @return true if a distance question needs to be displayed on the DVIR screen;
	 * false otherwise.
	 */
	public boolean isNeedDistance()
	{
		return mNeedDistance;
	}

	/**
	 * Returns a boolean indicating if a vehicle ID record exists for the DVIR.
	 * 
	 * @return true if a vehicle ID record exists for the DVIR; false otherwise.
	 */
	public boolean isVehicleExists()
	{
		return mVehicleExists;
	}

	/**
	 * Returns a boolean indicating if a trailer ID record exists for the DVIR.
	 * 
	 * @return true if a trailer ID record exists for the DVIR; false otherwise.
	 */
	public boolean isTrailerExists()
	{
		return mTrailerExists;
	}

	/**
	 * Returns a boolean indicating if a distance record exists for the DVIR.
	 * 
	 * @return true if a distance record exists for the DVIR; false otherwise.
	 */
	public boolean isDistanceFixExists()
	{
		return mDistanceFixExists;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The fields are written in a fixed order: a long for the date, then six bytes for the
		// flags. The parcel constructor must read them back in exactly this order, so a new field
		// has to be added at the same position in both places.
		parcel.writeLong(mDateLocal.getTime());
		// Booleans go out as single bytes, 1 for true and 0 for false, because the reader tests
		// each byte against zero.
		parcel.writeByte((byte) (mNeedVehicle ? 1 : 0));
		parcel.writeByte((byte) (mNeedTrailer ? 1 : 0));
		parcel.writeByte((byte) (mNeedDistance ? 1 : 0));
		parcel.writeByte((byte) (mVehicleExists ? 1 : 0));
		parcel.writeByte((byte) (mTrailerExists ? 1 : 0));
		parcel.writeByte((byte) (mDistanceFixExists ? 1 : 0));
	}

	/**
	 * Android needs this public static CREATOR field to rebuild the object from a parcel; renaming
	 * it or making it non-static stops unparceling.
	 */
	public static final Parcelable.Creator<VehicleTrailerDistance> CREATOR = new Parcelable.Creator<VehicleTrailerDistance>()
	{
		@Override
		public VehicleTrailerDistance createFromParcel(Parcel source)
		{
			return new VehicleTrailerDistance(source);
		}

		@Override
		public VehicleTrailerDistance[] newArray(int size)
		{
			return new VehicleTrailerDistance[size];
		}
	};

	/**
	 * Parcel Constructor
	 */
	private VehicleTrailerDistance(Parcel source)
	{
		// The local date is rebuilt from the epoch value written by writeToParcel, so only what
		// getTime() returned survives the round trip.
		mDateLocal = new DTDateTime(source.readLong());
		// Any non-zero byte counts as true, which matches the 1 written for true.
		mNeedVehicle = source.readByte() != 0;
		mNeedTrailer = source.readByte() != 0;
		mNeedDistance = source.readByte() != 0;
		mVehicleExists = source.readByte() != 0;
		mTrailerExists = source.readByte() != 0;
		mDistanceFixExists = source.readByte() != 0;
	}
	@Override
	public int describeContents()
	{
		// No file descriptors are written into the parcel, so no content flags are reported.
		return 0;
	}
}
